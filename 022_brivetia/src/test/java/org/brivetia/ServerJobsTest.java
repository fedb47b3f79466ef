package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;

import local.stubs.feedwebhook.FeedWebhookServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin server as main builds it, with the poller ticked by hand on a clock the test moves. */
class ServerJobsTest {
    static final class MovableClock extends Clock {
        volatile long millis = System.currentTimeMillis();
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
        @Override public Instant instant() { return Instant.ofEpochMilli(millis); }
        @Override public long millis() { return millis; }
    }

    @TempDir Path directory;
    private final MovableClock clock = new MovableClock();
    private final HttpClient http = HttpClient.newHttpClient();
    private FeedWebhookServer remote;
    private ConfigStore configs;
    private FeedPoller poller;
    private Server server;
    private String base, cookie, feedUrl, hookUrl;

    @BeforeEach
    void start() throws Exception {
        remote = FeedWebhookServer.start(0);
        remote.addEntry("First");
        feedUrl = remote.baseUrl() + "feed.xml"; hookUrl = remote.baseUrl() + "hook";
        configs = new ConfigStore(directory.resolve("rss-to-webhook.json"));
        poller = new FeedPoller(configs, clock);
        server = RSStoWebhookMain.createServer("127.0.0.1", 0, configs, poller, "pw");
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
        HttpResponse<String> login = send("POST", "login", "{\"password\":\"pw\"}");
        assertEquals(200, login.statusCode());
        cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    @AfterEach
    void stop() throws Exception {
        server.stop(); poller.close(); remote.close();
    }

    private HttpResponse<String> send(String method, String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (cookie != null) request.header("Cookie", cookie);
        if (json != null) request.header("Content-Type", "application/json");
        request.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private JsonNode json(String method, String path, String body) throws Exception {
        HttpResponse<String> response = send(method, path, body);
        assertEquals(200, response.statusCode(), response.body());
        return JsonFiles.JSON.readTree(response.body());
    }

    private void configure() throws Exception {
        json("PUT", "api/config", "{\"feeds\":[{\"url\":\"" + feedUrl + "\",\"intervalSeconds\":60}],\"webhooks\":[{\"url\":\"" + hookUrl + "\"}]}");
    }

    @Test
    void signInNeedsThePasswordAndLocksOutAfterFiveFailures() throws Exception {
        String session = cookie; cookie = null;
        HttpResponse<String> page = send("GET", "", null);
        assertTrue(page.body().contains("login.js"), "the login page for a visitor");
        assertEquals(401, send("GET", "api/config", null).statusCode());
        for (int i = 0; i < 5; i++) assertEquals(401, send("POST", "login", "{\"password\":\"wrong\"}").statusCode());
        HttpResponse<String> locked = send("POST", "login", "{\"password\":\"pw\"}");
        assertEquals(429, locked.statusCode());
        assertTrue(locked.headers().firstValue("Retry-After").isPresent());
        cookie = session;
        assertTrue(send("GET", "", null).body().contains("app.js"), "the admin page once signed in");
        assertEquals(200, send("POST", "logout", null).statusCode());
        assertEquals(401, send("GET", "api/config", null).statusCode());
    }

    @Test
    void configIsSavedThroughTheApiAndKeepsThePublicUrl() throws Exception {
        json("PUT", "api/settings", "{\"publicUrl\":\"http://127.0.0.1:9/rss\"}");
        configure();
        JsonNode saved = JsonFiles.read(directory.resolve("rss-to-webhook.json"));
        assertEquals(feedUrl, saved.get("feeds").get(0).get("url").asText());
        assertEquals(hookUrl, saved.get("webhooks").get(0).get("url").asText());
        assertEquals("http://127.0.0.1:9/rss/", saved.get("publicUrl").asText());
        HttpResponse<String> bad = send("PUT", "api/config", "{\"feeds\":[{\"url\":\"file:///etc/passwd\"}]}");
        assertEquals(400, bad.statusCode());
        assertTrue(bad.body().contains("feeds[0].url"));
        assertEquals(1, json("GET", "api/config", null).get("feeds").size(), "a refused config changes nothing");
    }

    @Test
    void firstPollMarksEntriesSeenThenNewEntriesAreDeliveredAndRetried() throws Exception {
        configure();
        poller.tick();
        assertEquals(List.of(), remote.received(), "the first poll only marks entries seen");
        assertEquals(1, json("GET", "api/entries", null).get("total").asInt());

        remote.addEntry("Second");
        remote.failNext(1);
        clock.millis += 60_000;
        poller.tick();
        assertEquals(List.of(), remote.received());
        JsonNode status = json("GET", "api/status", null);
        assertEquals(1, status.get("pendingCount").asInt());
        assertEquals("Webhook returned HTTP 500", status.get("failures").get(0).get("error").asText());

        clock.millis += 30_000;
        poller.tick();
        FeedWebhookServer.Delivery delivery = remote.received().get(0);
        String key = remote.baseUrl() + "items/2";
        assertEquals(FeedReader.hash(feedUrl + "\n" + key + "\n" + hookUrl), delivery.deliveryId());
        assertEquals("Second", JsonFiles.JSON.readTree(delivery.body()).get("title").asText());
        JsonNode log = json("GET", "api/deliveries", null).get("deliveries");
        assertEquals(2, log.size());
        assertTrue(log.get(0).get("success").asBoolean());
        assertEquals(2, log.get(0).get("attempt").asInt());
        assertEquals(1, json("GET", "api/deliveries?failed=true", null).get("total").asInt());
        assertEquals(0, json("GET", "api/status", null).get("pendingCount").asInt());
    }

    @Test
    void testSendAndFeedTitle() throws Exception {
        configure();
        poller.tick();
        String entryId = json("GET", "api/entries", null).get("entries").get(0).get("id").asText();
        JsonNode sent = json("POST", "api/test-send", "{\"entryId\":\"" + entryId + "\",\"webhookUrl\":\"" + hookUrl + "\"}");
        assertEquals(204, sent.get("statusCode").asInt());
        assertTrue(remote.received().get(0).deliveryId().startsWith("test-"));
        assertEquals(400, send("POST", "api/test-send", "{\"entryId\":\"" + entryId + "\",\"webhookUrl\":\"http://127.0.0.1:9/other\"}").statusCode());
        assertEquals("Local news", json("POST", "api/feed-title", "{\"url\":\"" + feedUrl + "\"}").get("title").asText());
        assertEquals(502, send("POST", "api/feed-title", "{\"url\":\"" + remote.baseUrl() + "missing\"}").statusCode());
    }

    @Test
    void feedIconIsFetchedFromTheSiteAndServed() throws Exception {
        configure();
        poller.tick();
        String name = FeedReader.hash(feedUrl) + ".png";
        Path icon = directory.resolve("res").resolve(name);
        for (int i = 0; i < 100 && !Files.exists(icon); i++) Thread.sleep(50);
        poller.tick();
        assertEquals("res/" + name, json("GET", "api/status", null).get("feedIcons").get(feedUrl).asText());
        HttpResponse<byte[]> png = http.send(HttpRequest.newBuilder(URI.create(base + "res/" + name)).header("Cookie", cookie).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, png.statusCode());
        assertEquals("image/png", png.headers().firstValue("Content-Type").orElse(""));
        IconRaster raster = IconRaster.decode(png.body());
        assertNotNull(raster);
        assertEquals(128, raster.width());
        // The stand-in site's icon is orange: the middle pixel shows it came through.
        assertEquals(0xfff26522, raster.pixels()[64 * 128 + 64]);
    }
}
