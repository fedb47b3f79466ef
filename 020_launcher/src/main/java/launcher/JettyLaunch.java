/*
 * Builds an embedded Jetty server that listens only on the loopback interface and serves a bundled
 * web application at the root path, plus a file-serving servlet under /grab. newJettyServer copies
 * the .war resource from the classpath into a temporary file and puts the servlet and the web app
 * each in its own context handler. A ContextHandlerCollection routes requests between them by
 * context path, and the server is returned unstarted. main starts it on port 8010 and blocks until
 * it stops.
 */
package launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;

import launcher.servlet.GrabFileServlet;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hosts the desktop-version of the player on a local port.
 * <p>
 * This class sets up a local webserver to serve the player web application
 * together with a servlet that hands out local files.
 */
public class JettyLaunch {
    static Logger logger = LoggerFactory.getLogger(JettyLaunch.class);
    
    public static void main(String[] args) {
        try {
            // 8010 matches the JETTY_PORT that SwingLauncher uses when it builds browser URLs, so
            // this standalone entry point serves the same URLs.
            Server server = newJettyServer(8010);
            server.start();
            // join blocks the main thread until the server's thread pool stops; start alone
            // returns once the server is listening.
            server.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Server newJettyServer(int port) throws Exception {
        // Binding to "localhost" rather than a wildcard address means only connections made from
        // this machine reach the server.
        Server server = new Server(new InetSocketAddress("localhost", port));

        // Create a temporary copy of the .war, and point to that. 
        File tmpWar = File.createTempFile("InteractiveTranscript", "war");
        // The copy is removed when the JVM ends normally.
        tmpWar.deleteOnExit();
        logger.info("Copying .war to: " + tmpWar.getAbsolutePath());
        // copy closes both streams itself. The temporary file is fully written before the web app
        // context reads it, which happens when the server starts.
        copy( JettyLaunch.class.getClassLoader().getResourceAsStream("InteractiveTranscript.war"), new FileOutputStream(tmpWar));
        
        // ContextHandlerCollection matches the longest context path, so requests under /grab go to
        // the servlet and all other paths fall through to the web app at "/".
        server.setHandler(
                handlers(
                        servletHandler("/grab",new GrabFileServlet() ),
                        webApp("/", tmpWar.getAbsolutePath() )
                )
                );
        
        // limit the pool to 20 threads
        server.setThreadPool(new QueuedThreadPool(20));
        return server;
    }

    private static Handler servletHandler(String path, HttpServlet servlet) {
        logger.info("adding servlet "+ servlet +"...");
        ServletContextHandler handler = new ServletContextHandler( ServletContextHandler.SESSIONS);
        handler.setContextPath( path );
        handler.addServlet(new ServletHolder(servlet), "/*");
        return handler;
    }

    private static WebAppContext webApp(String path, String war) {
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath(path);
        webapp.setWar(war);
        return webapp;
    }

    private static ContextHandlerCollection handlers(Handler... children) {
        ContextHandlerCollection handlers = new ContextHandlerCollection();
        handlers.setHandlers(children);
        return handlers;
    }
    
    /**
     * Reads up to 1024 bytes per pass and writes only the count actually read, stopping when read
     * returns -1. The finally block closes both streams on success and on failure.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] bytes = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(bytes)) != -1) {
                out.write(bytes, 0, bytesRead);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
