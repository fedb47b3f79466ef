// Stand-in for the remote servers that 022_brivetia talks to: a news site with an RSS 2.0 feed and
// a favicon, and a webhook receiver. It listens on 127.0.0.1 only.
package local.stubs.feedwebhook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

/**
 * Routes:
 * GET /             the site page, naming /icon.png as its icon
 * GET /icon.png     a 32x32 orange square
 * GET /feed.xml     the feed, newest entry first
 * POST /add?title=T adds an entry to the feed
 * POST /hook        the webhook receiver; answers 500 while failures are set
 * POST /fail?count=N makes the next N webhook calls fail
 * GET /received     one line per delivery received: its X-RSS-Delivery-ID, a tab, the body
 */
public final class FeedWebhookServer implements AutoCloseable {
    public record Delivery(String deliveryId, String body) {}

    private record Item(int number, String title, ZonedDateTime published) {}

    private final HttpServer server;
    private final List<Item> items = new ArrayList<>();
    private final List<Delivery> received = new ArrayList<>();
    private final AtomicInteger failures = new AtomicInteger();

    private FeedWebhookServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static FeedWebhookServer start(int port) throws IOException { return new FeedWebhookServer(port); }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public synchronized void addEntry(String title) {
        items.add(0, new Item(items.size() + 1, title, ZonedDateTime.now(ZoneOffset.UTC).withNano(0)));
    }

    public void failNext(int count) { failures.set(count); }

    public synchronized List<Delivery> received() { return List.copyOf(received); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
            if (method.equals("GET") && path.equals("/")) {
                send(exchange, 200, "text/html", ("<!DOCTYPE html><html><head><title>Local news</title>"
                        + "<link rel=\"icon\" type=\"image/png\" sizes=\"32x32\" href=\"/icon.png\"></head><body>Local news</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals("/icon.png")) {
                BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
                for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) image.setRGB(x, y, 0xfff26522);
                ByteArrayOutputStream png = new ByteArrayOutputStream(); ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            } else if (method.equals("GET") && path.equals("/feed.xml")) {
                send(exchange, 200, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && path.equals("/add")) {
                String title = parameter(query, "title"); addEntry(title == null ? "Entry " + (items.size() + 1) : title);
                send(exchange, 200, "text/plain", "added\n".getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && path.equals("/fail")) {
                String count = parameter(query, "count"); failNext(count == null ? 1 : Integer.parseInt(count));
                send(exchange, 200, "text/plain", "ok\n".getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && path.equals("/hook")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) { send(exchange, 500, "text/plain", "failing on purpose\n".getBytes(StandardCharsets.UTF_8)); return; }
                String id = exchange.getRequestHeaders().getFirst("X-RSS-Delivery-ID");
                synchronized (this) { received.add(new Delivery(id, body)); }
                System.out.println("Webhook received " + id + ": " + body);
                send(exchange, 204, null, null);
            } else if (method.equals("GET") && path.equals("/received")) {
                StringBuilder text = new StringBuilder();
                for (Delivery delivery : received()) text.append(delivery.deliveryId()).append('\t').append(delivery.body()).append('\n');
                send(exchange, 200, "text/plain", text.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private synchronized String feed() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Local news</title><link>" + baseUrl() + "</link><description>Test feed</description>\n");
        for (Item item : items)
            xml.append("<item><title>").append(escape(item.title())).append("</title><link>").append(baseUrl()).append("items/").append(item.number())
                    .append("</link><guid>").append(baseUrl()).append("items/").append(item.number()).append("</guid><pubDate>")
                    .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(item.published())).append("</pubDate><description>")
                    .append(escape("Entry number " + item.number())).append("</description></item>\n");
        return xml.append("</channel></rss>\n").toString();
    }

    private static String escape(String text) { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    @Override public void close() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        FeedWebhookServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.addEntry("Welcome");
        System.out.println("Feed:    " + server.baseUrl() + "feed.xml   (POST " + server.baseUrl() + "add?title=... adds an entry)");
        System.out.println("Webhook: " + server.baseUrl() + "hook       (POST " + server.baseUrl() + "fail?count=N fails the next N; GET " + server.baseUrl() + "received lists them)");
    }
}
