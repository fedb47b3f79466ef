/*
 * Picks the servlet flavor of handler factory: the EE10 factory when the system property
 * appengine.use.EE10 equals "true" (any case), otherwise the EE8 one.
 */
package com.google.apphosting.runtime.jetty;

import com.google.apphosting.runtime.AppVersion;
import com.google.apphosting.runtime.jetty.ee10.EE10AppVersionHandlerFactory;
import com.google.apphosting.runtime.jetty.ee8.EE8AppVersionHandlerFactory;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;

public interface AppVersionHandlerFactory {
  static AppVersionHandlerFactory newInstance(Server server, String serverInfo) {
    if (Boolean.getBoolean("appengine.use.EE10"))
      return new EE10AppVersionHandlerFactory(server, serverInfo);
    return new EE8AppVersionHandlerFactory(server, serverInfo);
  }

  Handler createHandler(AppVersion appVersion) throws Exception;
}
