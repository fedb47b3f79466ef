package com.ixvovex.testwar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the small WARs that the launchers serve in tests and runs: each holds NameServlet, which
 * answers with the WAR's name; the ws-proxy WAR also has UpperCaseServlet at /ws-proxy/backend.
 * Run main with a folder to write web-router.war, ixvovex-pro-ws-proxy.war and
 * ixvovex-pro-web-portal.war there.
 */
public class TestWars {

    public static void main(String[] args) throws IOException {
        writeAll(Paths.get(args[0]));
    }

    public static void writeAll(Path dir) throws IOException {
        Files.createDirectories(dir);
        write(dir.resolve("web-router.war"), "web-router", false);
        write(dir.resolve("ixvovex-pro-ws-proxy.war"), "ixvovex-pro-ws-proxy", true);
        write(dir.resolve("ixvovex-pro-web-portal.war"), "ixvovex-pro-web-portal", false);
    }

    public static void write(Path war, String name, boolean withBackend) throws IOException {
        StringBuilder xml = new StringBuilder()
                .append("<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"6.0\">\n")
                .append(servlet("name", NameServlet.class, "/", "<init-param><param-name>name</param-name><param-value>" + name + "</param-value></init-param>"));
        if (withBackend) {
            xml.append(servlet("backend", UpperCaseServlet.class, "/ws-proxy/backend", ""));
        }
        xml.append("</web-app>\n");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(war))) {
            zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            zip.write(xml.toString().getBytes("UTF-8"));
            for (Class<?> c : new Class<?>[]{NameServlet.class, UpperCaseServlet.class, UpperCaseServlet.Socket.class}) {
                String file = c.getName().replace('.', '/') + ".class";
                zip.putNextEntry(new ZipEntry("WEB-INF/classes/" + file));
                try (InputStream in = TestWars.class.getClassLoader().getResourceAsStream(file)) {
                    in.transferTo(zip);
                }
            }
        }
    }

    private static String servlet(String id, Class<?> type, String pattern, String params) {
        return "<servlet><servlet-name>" + id + "</servlet-name><servlet-class>" + type.getName()
                + "</servlet-class>" + params + "</servlet>\n<servlet-mapping><servlet-name>" + id
                + "</servlet-name><url-pattern>" + pattern + "</url-pattern></servlet-mapping>\n";
    }

    /** A port that was free a moment ago on 127.0.0.1 (the launchers take 0 as "off"). */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /**
     * Sets up what WarLauncher reads: the three WARs in tmp/install, Config/warlauncher.properties
     * in tmp/data with a free port, and the two system properties; returns the port.
     */
    public static int prepareWarLauncher(Path tmp) throws IOException {
        writeAll(tmp.resolve("install"));
        int port = freePort();
        writeLauncherConfig(tmp.resolve("data"), Integer.toString(port));
        System.setProperty("com.ixvovex.pro.PROInstallDirectory", tmp.resolve("install").toString());
        System.setProperty("com.ixvovex.pro.PRODataDirectory", tmp.resolve("data").toString());
        return port;
    }

    /** Writes the launcher's Config/warlauncher.properties under the data directory. */
    public static void writeLauncherConfig(Path dataDir, String port) throws IOException {
        Files.createDirectories(dataDir.resolve("Config"));
        try (OutputStream out = Files.newOutputStream(dataDir.resolve("Config/warlauncher.properties"))) {
            out.write(("port=" + port + "\noutputBufferSize=32768\nrequestHeaderSize=8192\nresponseHeaderSize=8192\n").getBytes("UTF-8"));
        }
    }
}
