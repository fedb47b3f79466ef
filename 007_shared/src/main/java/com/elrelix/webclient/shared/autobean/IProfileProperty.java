/*
 * Holds one profile setting as key and value strings, plus a third string via getNa.
 */
package com.elrelix.webclient.shared.autobean;

import com.google.gwt.user.client.rpc.IsSerializable;

public interface IProfileProperty extends IsSerializable {

	String getKey();

	void setKey(String key);

	String getValue();

	void setValue(String value);

	String getNa();

	void setNa(String value);

}
