package com.ixvovex.net.webserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.armi.ARMI;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.jetty.WsClientTransport;
import com.ixvovex.pro.armi.api.Api.IAuthenticationService;
import com.ixvovex.pro.server.ProServerStandIn;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The module's web.xml in a Jetty 9.4 container on 127.0.0.1, with the job server stand-in behind it. */
@Timeout(120)
class WebServerTest {

    @TempDir
    static Path tmp;

    private static ProServerStandIn proServer;
    private static Server jetty;
    private static String base;
    private static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        proServer = new ProServerStandIn(0, "ann", "secret");
        Path root = Files.createDirectories(tmp.resolve("webroot/app"));
        Files.writeString(root.resolve("index.html"),
                "<html>\n<head>\n<base href=\"static/\">\n</head>\n<body>runtime=«runtime»</body>\n</html>");
        Path config = tmp.resolve("webserver.properties");
        Files.writeString(config, String.join("\n",
                "com.ixvovex.net.webserver.root=" + tmp.resolve("webroot"),
                "com.ixvovex.webui.runtime=app/index.html",
                "com.ixvovex.webui.mode=developer",
                "com.ixvovex.net.webserver.storage.path=" + tmp.resolve("storage"),
                "com.ixvovex.net.webserver.storage.type=FS",
                "com.ixvovex.pro.server.uri=" + proServer.getUri(), ""));
        System.setProperty("com.ixvovex.webserver.config.file", config.toString());

        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        jetty.setHandler(webapp);
        jetty.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        proServer.stop();
        System.clearProperty("com.ixvovex.webserver.config.file");
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesTheBootPageOfTheRuntimeAndRefusesPathsOutsideTheRoot() throws Exception {
        HttpResponse<String> page = send(HttpRequest.newBuilder(URI.create(base + "/boot")));
        assertEquals(200, page.statusCode());
        assertEquals("<html>\n<head>\n\n</head>\n<body>runtime=/runtime-static/app/static/</body>\n</html>", page.body().trim());
        assertTrue(page.headers().firstValue("Set-Cookie").orElse("").startsWith("com.ixvovex.webui.mode=developer"));

        HttpResponse<String> outside = send(HttpRequest.newBuilder(URI.create(base + "/boot?runtime=../webserver.properties")));
        assertEquals(403, outside.statusCode());
        assertTrue(outside.body().contains("This runtime may not be opened."), outside.body());
    }

    @Test
    void storesReturnsListsAndDeletesAnObject() throws Exception {
        String url = base + "/storage/docs/note.txt";
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/plain")
                .header("Serial", "2").PUT(HttpRequest.BodyPublishers.ofString("hello"))).statusCode());

        HttpResponse<String> stored = send(HttpRequest.newBuilder(URI.create(url)));
        assertEquals("hello", stored.body());
        assertEquals("text/plain", stored.headers().firstValue("Content-Type").orElse(""));
        assertEquals("2", stored.headers().firstValue("Serial").orElse(""));
        assertTrue(send(HttpRequest.newBuilder(URI.create(base + "/storage/docs/"))).body().contains("note.txt"));

        assertEquals(409, send(HttpRequest.newBuilder(URI.create(url)).header("Serial", "1")
                .PUT(HttpRequest.BodyPublishers.ofString("older"))).statusCode());
        assertEquals("hello", send(HttpRequest.newBuilder(URI.create(url))).body());

        assertEquals(200, send(HttpRequest.newBuilder(URI.create(url)).DELETE()).statusCode());
        assertEquals(404, send(HttpRequest.newBuilder(URI.create(url))).statusCode());
    }

    @Test
    void storageStartsWithoutAConfigurationFile() throws Exception {
        String configFile = System.clearProperty("com.ixvovex.webserver.config.file");
        System.setProperty(StorageServlet.PROP_NAME_STORAGE_PATH, tmp.resolve("fallback-storage").toString());
        ServletContext context = new ServletContextHandler().getServletContext();
        StorageServlet servlet = new StorageServlet();
        try {
            servlet.init(new ServletConfig() {
                public String getServletName() { return "storage"; }
                public ServletContext getServletContext() { return context; }
                public String getInitParameter(String name) { return null; }
                public Enumeration<String> getInitParameterNames() { return Collections.emptyEnumeration(); }
            });
            servlet.destroy();
        } finally {
            System.clearProperty(StorageServlet.PROP_NAME_STORAGE_PATH);
            System.setProperty("com.ixvovex.webserver.config.file", configFile);
        }
    }

    @Test
    void listsAFolderWithCapitalsAndBracketsAsJson() throws Exception {
        String folder = base + "/storage/Shared%20(1)/";
        for (String name : List.of("Notes/a.txt", "say%20%22hi%22.txt")) {
            assertEquals(200, send(HttpRequest.newBuilder(URI.create(folder + name)).header("Content-Type", "text/plain")
                    .PUT(HttpRequest.BodyPublishers.ofString("x"))).statusCode());
        }
        HttpResponse<String> list = send(HttpRequest.newBuilder(URI.create(folder)).header("Accept", "application/json"));
        assertEquals(200, list.statusCode(), list.body());
        assertTrue(list.body().contains("{\"uri\": \"Notes/\", \"contentType\": \"application/vnd.ixvovex.folder\"}"), list.body());
        assertTrue(list.body().contains("{\"uri\": \"say \\\"hi\\\".txt\", \"contentType\": \"text/plain\"}"), list.body());
        assertEquals(2, list.body().split("\\{").length - 1, list.body());
    }

    @Test
    void forwardsArmiOverWebSocketToTheJobServer() throws Exception {
        WsClientTransport ws = new WsClientTransport();
        ICore client = ARMI.createInstance(ARMI.createDefaultResourceResolver());
        client.registerTransportProtocol(ws);
        try {
            IRemoteObject ro = client.getRemoteObjectRegister(base.replace("http:", "ws:") + "/armi/")
                    .lookupRemoteObject("API-AuthenticationService-1.0");
            IAuthenticationService auth = IAuthenticationService.Factory.getInstance().create(ro);
            assertFalse(auth.Login("host", "test", "ann", "secret").isEmpty());
        } finally {
            client.shutdown();
            ws.stop();
        }
    }

    /**
     * The PRO client in a JVM of its own (its tunnel needs Jetty 12): a ws:// endpoint makes it
     * tunnel its ARMI bytes as binary frames to the proxy servlet, which forwards them to the job
     * server. A file of 300 KB goes to the storage and comes back equal.
     */
    @Test
    void runsAJobThroughTheClientTunnelAndTheProxy() throws Exception {
        byte[] content = new byte[300 * 1024];
        new Random(1).nextBytes(content);
        Path file = Files.write(tmp.resolve("upload.bin"), content);
        Path stub = Path.of("../stubs/ixvovex-pro-server/target");
        String classpath = stub.resolve("test-classes") + File.pathSeparator + stub.resolve("classes")
                + File.pathSeparator + Files.readString(stub.resolve("test-classpath.txt")).trim();
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath, "com.ixvovex.pro.server.RunJob", base.replace("http:", "ws:") + "/armi/", "ann", "secret",
                file.toString())
                .redirectOutput(tmp.resolve("client.out").toFile()).redirectError(tmp.resolve("client.log").toFile()).start();
        try {
            assertTrue(client.waitFor(90, TimeUnit.SECONDS));
        } finally {
            client.destroyForcibly();
        }
        String output = Files.readString(tmp.resolve("client.out"));
        assertEquals(0, client.exitValue(), output + Files.readString(tmp.resolve("client.log")));
        // the client's log lines (time stamp first) share its standard output
        assertEquals(List.of("ProcedureCall", "solve", "Finished"),
                output.lines().filter(line -> !line.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} .*")).toList());
        assertArrayEquals(content, Files.readAllBytes(tmp.resolve("upload.bin.copy")));
    }
}
