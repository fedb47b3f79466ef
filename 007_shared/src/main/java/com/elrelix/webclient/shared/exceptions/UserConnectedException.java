/*
 * Checked exception marked IsSerializable so GWT RPC can carry it, built either empty or with a
 * message.
 */
package com.elrelix.webclient.shared.exceptions;

import com.google.gwt.user.client.rpc.IsSerializable;

public class UserConnectedException extends Exception implements IsSerializable {

	private static final long serialVersionUID = -6969867443659465460L;

	public UserConnectedException() {
	}

	public UserConnectedException(String msg) {
		super(msg);
	}
}
