/*
 * Stand-in for the remote update server of 020_launcher (the address-echo page and the version
 * form that the launcher's version checker calls). Listens on 127.0.0.1 only.
 */
package local.stubs.update;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * {@code GET /ip} answers the caller's address; {@code POST /form} records the posted form and
 * answers the latest announced version as {@code CurVer(x)}.
 */
public class UpdateServer {

    private final HttpServer server;
    private final List<String> posts = new CopyOnWriteArrayList<>();

    public UpdateServer(int port, String latestVersion) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ip", exchange ->
                answer(exchange, exchange.getRemoteAddress().getAddress().getHostAddress()));
        server.createContext("/form", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posts.add(URLDecoder.decode(form, StandardCharsets.UTF_8));
            answer(exchange, "<html><body>Thanks. CurVer(" + latestVersion + ")</body></html>");
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The forms posted so far, URL-decoded. */
    public List<String> posts() {
        return posts;
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port (default 8011), latest version (default 0.2). */
    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 8011,
                args.length > 1 ? args[1] : "0.2");
        System.out.println("update server on http://127.0.0.1:" + server.port() + "/ip and /form");
    }
}
