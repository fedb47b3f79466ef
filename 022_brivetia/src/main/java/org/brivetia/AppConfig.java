package org.brivetia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The feeds, the webhooks and the public URL, as stored in rss-to-webhook.json and exchanged on
 * /api/config. Instances are immutable; parse checks everything the poller relies on.
 */
record AppConfig(List<Feed> feeds, List<Webhook> webhooks, String publicUrl) {
    static final int DEFAULT_INTERVAL_SECONDS = 300;
    static final AppConfig EMPTY = new AppConfig(List.of(), List.of(), "");

    record Feed(String url, String title, boolean enabled, int intervalSeconds) {}

    /** A webhook with an empty feed list receives every feed. */
    record Webhook(String url, boolean enabled, List<String> feeds) {
        boolean receives(String feedUrl) { return feeds.isEmpty() || feeds.contains(feedUrl); }
    }

    AppConfig {
        feeds = List.copyOf(feeds); webhooks = List.copyOf(webhooks);
    }

    AppConfig withPublicUrl(String url) { return new AppConfig(feeds, webhooks, url); }

    static AppConfig parse(JsonNode root) {
        if (root == null || !root.isObject()) throw new IllegalArgumentException("Configuration must be a JSON object");
        List<Feed> feeds = new ArrayList<>();
        JsonNode feedList = array(root, "feeds");
        for (int i = 0; i < feedList.size(); i++) {
            String where = "feeds[" + i + "]"; JsonNode feed = object(feedList.get(i), where);
            String url = url(feed, where);
            JsonNode interval = feed.path("intervalSeconds");
            if (!interval.isMissingNode() && (!interval.canConvertToInt() || !interval.isIntegralNumber()))
                throw new IllegalArgumentException(where + ".intervalSeconds must be a whole number");
            feeds.add(new Feed(url, text(feed, where, "title"), bool(feed, where), interval.asInt(DEFAULT_INTERVAL_SECONDS)));
        }
        List<Webhook> webhooks = new ArrayList<>();
        JsonNode webhookList = array(root, "webhooks");
        for (int i = 0; i < webhookList.size(); i++) {
            String where = "webhooks[" + i + "]"; JsonNode webhook = object(webhookList.get(i), where);
            String url = url(webhook, where);
            Set<String> selected = new LinkedHashSet<>(); JsonNode list = webhook.path("feeds");
            if (!list.isMissingNode() && !list.isArray()) throw new IllegalArgumentException(where + ".feeds must be an array of feed URLs");
            for (JsonNode feed : list) {
                if (!feed.isTextual()) throw new IllegalArgumentException(where + ".feeds must be an array of feed URLs");
                String feedUrl = validateUrl(feed.asText());
                selected.add(feedUrl);
            }
            webhooks.add(new Webhook(url, bool(webhook, where), List.copyOf(selected)));
        }
        return new AppConfig(feeds, webhooks, validatePublicUrl(text(root, "configuration", "publicUrl")));
    }

    ObjectNode toJson() {
        ObjectNode root = JsonFiles.JSON.createObjectNode();
        ArrayNode feedList = root.putArray("feeds");
        for (Feed feed : feeds) feedList.addObject().put("url", feed.url()).put("title", feed.title())
                .put("enabled", feed.enabled()).put("intervalSeconds", feed.intervalSeconds());
        ArrayNode webhookList = root.putArray("webhooks");
        for (Webhook webhook : webhooks) {
            ObjectNode item = webhookList.addObject().put("url", webhook.url()).put("enabled", webhook.enabled());
            webhook.feeds().forEach(item.putArray("feeds")::add);
        }
        root.put("publicUrl", publicUrl);
        return root;
    }

    /** Accepts an absolute http(s) URL with a host; returns it trimmed. */
    static String validateUrl(String value) {
        String url = value == null ? "" : value.trim();
        if (url.isEmpty()) throw new IllegalArgumentException("A URL is required");
        URI uri;
        try { uri = new URI(url); } catch (URISyntaxException e) { throw new IllegalArgumentException("Invalid URL: " + url); }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) throw new IllegalArgumentException("URL must start with http:// or https://: " + url);
        if (uri.getHost() == null) throw new IllegalArgumentException("URL must include a host: " + url);
        return url;
    }

    /**
     * An empty value clears the public URL. Otherwise it is the base under which the feed icons
     * ("res/...png") are published, so it gets a trailing slash and may have no query or fragment.
     */
    static String validatePublicUrl(String value) {
        if (value == null || value.isBlank()) return "";
        String url = validateUrl(value);
        URI uri = URI.create(url);
        if (uri.getRawQuery() != null || uri.getRawFragment() != null) throw new IllegalArgumentException("Public URL must not have a query or fragment");
        return url.endsWith("/") ? url : url + "/";
    }


    private static JsonNode array(JsonNode root, String name) {
        JsonNode value = root.path(name);
        if (value.isMissingNode()) return JsonFiles.JSON.createArrayNode();
        if (!value.isArray()) throw new IllegalArgumentException(name + " must be an array");
        return value;
    }

    private static JsonNode object(JsonNode value, String where) {
        if (!value.isObject()) throw new IllegalArgumentException(where + " must be an object");
        return value;
    }

    private static String url(JsonNode node, String where) {
        if (!node.path("url").isTextual()) throw new IllegalArgumentException(where + ".url is required");
        try { return validateUrl(node.get("url").asText()); }
        catch (IllegalArgumentException e) { throw new IllegalArgumentException(where + ".url: " + e.getMessage()); }
    }

    private static String text(JsonNode node, String where, String name) {
        JsonNode value = node.path(name);
        if (value.isMissingNode() || value.isNull()) return "";
        if (!value.isTextual()) throw new IllegalArgumentException(where + "." + name + " must be a string");
        return value.asText().trim();
    }

    private static boolean bool(JsonNode node, String where) {
        JsonNode value = node.path("enabled");
        if (value.isMissingNode()) return true;
        if (!value.isBoolean()) throw new IllegalArgumentException(where + ".enabled must be true or false");
        return value.asBoolean();
    }
}
