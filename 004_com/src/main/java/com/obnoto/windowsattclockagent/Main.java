/*
 * Starts the local fingerprint agent. It wires device-hub and driver-hub events to WebSocket
 * pushes, starts the scan-result pool and the device hub, then runs a Jetty server that hosts the
 * WebSocket endpoint and a Jersey API under /api. Main blocks in server.join until the server
 * stops or something throws, and the finally block then stops the pool and hub and disposes all
 * enrollers and drivers. The process calls System.exit only when the failure traces back to an
 * address-in-use bind error.
 */
package com.obnoto.windowsattclockagent;

import com.obnoto.windowsattclockagent.errors.ExceptUtils;
import com.obnoto.windowsattclockagent.fingerprint.FingerjetEnroller;
import com.obnoto.windowsattclockagent.fingerprint.FingerprintDevice;
import com.obnoto.windowsattclockagent.fingerprint.FingerprintDeviceHub;
import com.obnoto.windowsattclockagent.fingerprint.FingerprintReaderDriver;
import com.obnoto.windowsattclockagent.fingerprint.FingerprintReaderDriverHub;
import com.obnoto.windowsattclockagent.fingerprint.FingerprintScanResultPool;
import com.obnoto.windowsattclockagent.fingerprint.ScanFingerprintRequestHandler;
import com.obnoto.windowsattclockagent.networking.FingerprintDeviceResponseEntity;
import com.obnoto.windowsattclockagent.networking.WebSocketEndpoint;

import jakarta.servlet.ServletContext;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.server.ServerContainer;

import java.net.BindException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.ee11.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

  private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

  public static void main(String[] args) throws Exception {
    Integer exitCode = null;
    try {
      // Requests with this action name are routed to the scan handler, registered before the
      // server starts so it is in place before any client connects.
      WebSocketEndpoint.registerRequestHandler(
          "fingerprint/driver/scanFingerprint", new ScanFingerprintRequestHandler());

      // Each disposed driver produces one fingerprintDriverDisposed message carrying its device
      // id.
      FingerprintReaderDriverHub.get()
          .addDisposeListener(
              new Consumer<>() {
                @Override
                public void accept(Set<FingerprintReaderDriver> drivers) {
                  for (FingerprintReaderDriver driver : drivers) {
                    WebSocketEndpoint.pushMessage(
                        "fingerprintDriverDisposed", driver.getDevice().getId());
                  }
                }
              });

      FingerprintScanResultPool.get().start();

      FingerprintDeviceHub deviceHub = FingerprintDeviceHub.get();
      deviceHub.addListener(
          new Consumer<>() {
            @Override
            public void accept(FingerprintDeviceHub.DevicesChangeEvent event) {
              FingerprintReaderDriverHub fingerprintReaderDriverHub =
                  FingerprintReaderDriverHub.get();

              for (FingerprintDevice device : event.getAddedDevices()) {
                LOGGER.info("Added device: " + device);
                WebSocketEndpoint.pushMessage(
                    "fingerprintDeviceConnected", new FingerprintDeviceResponseEntity(device));
              }

              // Removed devices first have their driver disposed by device id, and only then is
              // the disconnect message pushed.
              for (FingerprintDevice device : event.getRemovedDevices()) {
                LOGGER.info("Removed device: " + device);

                fingerprintReaderDriverHub.dispose(device.getId());

                WebSocketEndpoint.pushMessage(
                    "fingerprintDeviceDisconnected", new FingerprintDeviceResponseEntity(device));
              }
            }
          });
      // The listener is attached before start so it is in place for any change the hub reports
      // once running.
      deviceHub.start();

      Server server = new Server();
      ServerConnector serverConnector = new ServerConnector(server);
      serverConnector.setHost("127.0.0.1");
      // Port 5555 unless the system property agent.port names another one.
      serverConnector.setPort(Integer.getInteger("agent.port", 5555));
      server.addConnector(serverConnector);

      ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
      context.setContextPath("/");
      server.setHandler(context);

      JakartaWebSocketServletContainerInitializer.configure(
          context,
          new JakartaWebSocketServletContainerInitializer.Configurator() {
            @Override
            public void accept(ServletContext servletContext, ServerContainer serverContainer)
                throws DeploymentException {
              serverContainer.addEndpoint(WebSocketEndpoint.class);
            }
          });

      ServletHolder jerseyServlet = context.addServlet(ServletContainer.class, "/api/*");
      jerseyServlet.setInitOrder(0);
      jerseyServlet.setInitParameter(
          "jakarta.ws.rs.Application",
          "com.obnoto.windowsattclockagent.networking.ApiApplication");
      jerseyServlet.setInitParameter("com.sun.jersey.config.feature.DisableWADL", "true");
      jerseyServlet.setInitParameter("jersey.config.server.wadl.disableWadl", "true");

      server.start();

      LOGGER.info(
          "Fingerprint Agent started and ready, osArch="
              + System.getProperty("os.arch")
              + ", java.vm.name="
              + System.getProperty("java.vm.name"));
      // Blocks the main thread until the server stops, so the cleanup in finally runs only at
      // shutdown or on failure.
      server.join();
    } catch (Exception ex) {
      // Walks the exception and its cause chain for a BindException whose message starts with
      // 'Address already in use', which is how an occupied port shows up.
      boolean failedBecauseOfBindError =
          ExceptUtils.isOrWasCausedByExceptionMatching(
              ex,
              new Predicate<>() {
                @Override
                public boolean test(Throwable candidate) {
                  if (candidate instanceof BindException bindException) {
                    String message = bindException.getMessage();
                    return message != null && message.startsWith("Address already in use");
                  }

                  return false;
                }
              });
      if (failedBecauseOfBindError) {
        exitCode = 1;
      }

      LOGGER.error("Error in main", ex);
    } finally {
      // Runs on success and failure alike; scanning and device monitoring are stopped before
      // enrollers and drivers are disposed.
      FingerprintScanResultPool.get().stop();
      FingerprintDeviceHub.get().stop();

      FingerjetEnroller.disposeAll();
      FingerprintReaderDriverHub.get().disposeAll();
    }

    // exitCode is set only for the bind failure, so other errors end main without an explicit
    // exit.
    if (exitCode != null) {
      System.exit(1);
    }
  }
}
