/*
 * Two serializable authentication modes; User falls back to KEY when none is set.
 */
package com.elrelix.webclient.shared.user;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum AuthMode implements IsSerializable {
  COOKIE,
  KEY;
}
