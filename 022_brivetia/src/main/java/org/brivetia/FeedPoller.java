/*
 * Polls configured RSS/Atom feeds on a single scheduler thread, stores every parsed entry as its
 * own JSON file, and queues newly seen entries as webhook deliveries that are posted with retries
 * and backoff. Each tick copies the persisted state, drops feeds and deliveries no longer in the
 * config, polls due feeds (which append to the copy's pending array), writes the copy if it
 * changed, then delivers from the swapped-in state. publishStatus then rebuilds a read-only
 * snapshot and a sorted entry history that status(), entries() and testSend() read. The
 * constructor must load the archive before migrating old state so already-archived entries are not
 * rewritten. The delivery log is shared and guarded by locking on the deque itself.
 */
package org.brivetia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.FutureResponseListener;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;

final class FeedPoller implements AutoCloseable {

    /**
     * Response body cap for feed fetches: 5 × 1024 × 1024 = 5,242,880 bytes, passed to send as the
     * buffering limit.
     */
    private static final int MAX_FEED_BYTES = 5 * 1024 * 1024;

    private final ConfigStore configs;
    private final Path path;
    private final Clock clock;
    private final HttpClient client = new HttpClient();
    private final FeedIcons icons;
    /**
     * Feed URL to site link, shared with FeedIcons through the siteLinks::get lookup; seeded from
     * saved state in the constructor and updated by each successful poll.
     */
    private final Map<String, String> siteLinks = new ConcurrentHashMap<>();
    /**
     * One thread with a fixed delay, so ticks never overlap one another.
     */
    private final ScheduledExecutorService scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Persisted delivery state: a "feeds" object keyed by feed URL and a "pending" array of queued
     * deliveries; tick replaces it with a modified copy, while deliver edits it in place.
     */
    private ObjectNode state;
    /**
     * Rebuilt wholesale by publishStatus and published by a single volatile write, so readers see
     * either the old or the new view.
     */
    private volatile ObjectNode status = JsonFiles.JSON.createObjectNode();
    /**
     * Archive records without their "key" field, sorted newest first; an immutable list replaced
     * only when historyDirty is set.
     */
    private volatile List<ObjectNode> history = List.of();
    /**
     * Names accepted as archived entries: 64 lowercase hex characters followed by ".json", the
     * form expected of entry ids.
     */
    private static final Pattern ENTRY_FILE = Pattern.compile("[0-9a-f]{64}\\.json");
    private final Path entriesDirectory;
    /**
     * In-memory copy of every valid record in entriesDirectory, keyed by entry id.
     */
    private final java.util.Map<String, ObjectNode> archive = new HashMap<>();
    /**
     * Starts true so the first publishStatus builds history from the loaded archive.
     */
    private boolean historyDirty = true;
    /**
     * The config object the archive was last pruned for; compared by identity, so any new config
     * instance triggers a prune.
     */
    private AppConfig archivedFor;
    /**
     * Maximum number of delivery records kept in memory and written to the log file.
     */
    static final int LOG_LIMIT = 500;
    private final Path logPath;
    /**
     * Delivery records, newest first; every access locks on this deque.
     */
    private final java.util.ArrayDeque<ObjectNode> log = new java.util.ArrayDeque<>();

    FeedPoller(ConfigStore configs) throws Exception {
        this(configs, Clock.systemUTC());
    }

    /**
     * Setup order matters: archive before state migration, state before log, then the HTTP client
     * is started before FeedIcons receives it, and publishStatus runs last because it needs both
     * icons and state.
     */
    FeedPoller(ConfigStore configs, Clock clock) throws Exception {
        this.configs = configs;
        this.path = configs.statePath();
        this.entriesDirectory = configs.entriesDirectory();
        this.clock = clock;
        loadArchive();
        Path legacy = configs.legacyStatePath();
        // The legacy file is used only when the current state file is absent; if both exist the
        // legacy one is left alone.
        boolean fromLegacy = !Files.exists(path) && Files.exists(legacy);
        if (!Files.exists(path) && !fromLegacy) {
            state = JsonFiles.JSON.createObjectNode();
            // A fresh state is written immediately so later runs take the load-and-validate
            // branch.
            state.putObject("feeds"); state.putArray("pending"); JsonFiles.write(path, state);
        } else {
            // Validation runs before the cast, so a malformed file fails construction instead of
            // breaking later ticks.
            JsonNode loaded = JsonFiles.read(fromLegacy ? legacy : path); validateState(loaded); state = (ObjectNode) loaded;
            boolean migrated = migrateEntries();
            if (migrated || fromLegacy) JsonFiles.write(path, state);
            // The legacy file is deleted only after the migrated state was written to the new
            // path.
            if (fromLegacy) { Files.delete(legacy); System.out.println("Moved delivery state from " + legacy.getFileName() + " to " + path.getFileName()); }
        }
        this.logPath = configs.logPath();
        Path legacyLog = configs.legacyLogPath();
        if (!Files.exists(logPath) && Files.exists(legacyLog)) {
            // Falls back to a plain move when the file system cannot move atomically.
            try { Files.move(legacyLog, logPath, java.nio.file.StandardCopyOption.ATOMIC_MOVE); }
            catch (java.nio.file.AtomicMoveNotSupportedException e) { Files.move(legacyLog, logPath); }
            System.out.println("Moved webhook log from " + legacyLog.getFileName() + " to " + logPath.getFileName());
        }
        loadLog();
        client.setUserAgentField(new HttpField(HttpHeader.USER_AGENT, "RSS-to-Webhook/1.0"));
        client.setConnectTimeout(10_000); client.start();
        // Seeds site links from saved state so icon lookups work before the first poll of each
        // feed.
        state.get("feeds").properties().forEach(feed -> {
            if (feed.getValue().path("siteUrl").isTextual()) siteLinks.put(feed.getKey(), feed.getValue().get("siteUrl").asText());
        });
        this.icons = new FeedIcons(configs.resourceDirectory(), client, siteLinks::get);
        publishStatus(null);
    }

    /**
     * Runs immediately, then one second after each tick finishes; each tick decides per feed
     * whether a poll is due.
     */
    void start() { scheduler.scheduleWithFixedDelay(this::tick, 0, 1, TimeUnit.SECONDS); }

    /**
     * Synchronized on this poller; the exception handler covers state and archive failures, while
     * per-feed fetch errors are caught inside poll.
     */
    synchronized void tick() {
        try {
            // Working on a deep copy means an exception before the write leaves the persisted
            // state untouched.
            AppConfig config = configs.get(); ObjectNode next = state.deepCopy(); reconcile(next, config);
            if (config != archivedFor) { removeEntriesOfDeletedFeeds(config); archivedFor = config; }
            long now = clock.millis(); ObjectNode feeds = (ObjectNode) next.get("feeds");
            for (AppConfig.Feed feed : config.feeds()) {
                if (!feed.enabled()) continue;
                ObjectNode saved = (ObjectNode) feeds.get(feed.url());
                // A new feed starts uninitialized, so its first successful poll only marks the
                // current entries as seen and queues nothing.
                if (saved == null) { saved = feeds.putObject(feed.url()); saved.put("initialized", false); saved.putObject("seen"); saved.put("archived", true); }
                // A missing nextPollAt reads as 0, so a new feed is polled in the same tick.
                if (now >= saved.path("nextPollAt").asLong()) poll(feed, saved, (ArrayNode) next.get("pending"), config, now);
            }
            // Icons are requested for all configured feeds, disabled ones included.
            config.feeds().forEach(feed -> icons.ensure(feed.url()));
            // Writes only when the copy differs, then swaps it in so deliver sees the new pending
            // entries.
            if (!next.equals(state)) { JsonFiles.write(path, next); state = next; }
            deliver(config, now);
            publishStatus(null);
        } catch (Exception e) {
            // Restores the interrupt flag so the scheduler thread can notice shutdownNow.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            System.err.println("Polling/state error: " + e.getMessage());
            publishStatus("Polling/state error: " + e.getMessage());
        }
    }

    private void poll(AppConfig.Feed feed, ObjectNode saved, ArrayNode pending, AppConfig config, long now) {
        // The next poll is scheduled before fetching, so a failed fetch still waits a full
        // interval; for example 300 seconds gives now + 300,000 ms.
        saved.put("lastCheckedAt", now); saved.put("nextPollAt", now + feed.intervalSeconds() * 1000L);
        try {
            Request request = feedRequest(feed.url());
            // Conditional headers are sent only once the feed is marked archived, so a feed not
            // yet archived gets a full response and every entry can be stored.
            boolean archived = saved.path("archived").asBoolean();
            if (archived && saved.hasNonNull("etag")) request.headers(h -> h.put(HttpHeader.IF_NONE_MATCH, saved.get("etag").asText()));
            if (archived && saved.hasNonNull("lastModified")) request.headers(h -> h.put(HttpHeader.IF_MODIFIED_SINCE, saved.get("lastModified").asText()));
            ContentResponse response = send(request, MAX_FEED_BYTES);
            // A 304 counts as success only after initialization; before that it falls through to
            // the non-200 branch and is treated as an error.
            if (response.getStatus() == 304 && saved.path("initialized").asBoolean()) { saved.put("lastSuccessAt", now); saved.remove("error"); return; }
            if (response.getStatus() != 200) {
                // Retry-After can only postpone the next poll beyond the interval, never bring it
                // earlier.
                if (response.getStatus() == 429 || response.getStatus() == 503) saved.put("nextPollAt", Math.max(saved.get("nextPollAt").asLong(), retryAfter(response, now)));
                throw new java.io.IOException("Feed returned HTTP " + response.getStatus());
            }
            FeedReader.Document document = FeedReader.read(feed.url(), response.getContent()); List<FeedReader.Entry> entries = document.entries();
            // A feed with no link stores an empty site URL.
            String siteUrl = document.link() == null ? "" : document.link().trim(); saved.put("siteUrl", siteUrl); siteLinks.put(feed.url(), siteUrl);
            ObjectNode seen = (ObjectNode) saved.get("seen"); boolean initialized = saved.path("initialized").asBoolean();
            // Walks entries from last to first, so pending deliveries are appended in reverse of
            // document order.
            for (int i = entries.size() - 1; i >= 0; i--) {
                FeedReader.Entry entry = entries.get(i);
                // Archiving is checked independently of "seen", so an entry seen earlier but
                // absent from the archive is still written.
                if (!archive.containsKey(entryId(feed.url(), entry.key()))) writeEntry(feed.url(), entry.key(), entry.payload(), now);
                if (seen.has(entry.key())) continue; seen.put(entry.key(), true);
                // On the first successful poll entries are only recorded as seen, never queued.
                if (!initialized) continue;
                for (AppConfig.Webhook webhook : config.webhooks()) {
                    if (!webhook.enabled() || !webhook.receives(feed.url())) continue;
                    ObjectNode delivery = pending.addObject();
                    delivery.put("feedUrl", feed.url()); delivery.put("webhookUrl", webhook.url());
                    // The id depends only on feed, entry key and webhook, so it stays the same
                    // across retries and is sent as X-RSS-Delivery-ID.
                    delivery.put("deliveryId", FeedReader.hash(feed.url() + "\n" + entry.key() + "\n" + webhook.url()));
                    // nextAttemptAt of now makes the delivery eligible in this same tick's
                    // deliver.
                    delivery.set("payload", entry.payload()); delivery.put("attempts", 0); delivery.put("nextAttemptAt", now);
                }
            }
            saved.put("initialized", true);
            saved.put("archived", true);
            // Headers absent from the response are stored as JSON null, which the hasNonNull
            // checks above skip.
            saved.put("etag", response.getHeaders().get(HttpHeader.ETAG)); saved.put("lastModified", response.getHeaders().get(HttpHeader.LAST_MODIFIED));
            saved.put("lastSuccessAt", now); saved.remove("error");
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            // Falls back to the exception class name when there is no message; nextPollAt set
            // above is kept.
            saved.put("error", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            System.err.println("Feed fetch failed (" + feed.url() + "): " + saved.get("error").asText());
        }
    }

    /**
     * One-off fetch that reads only the title and changes no state; returns an empty string when
     * the feed has none.
     */
    String feedTitle(String url) throws Exception {
        ContentResponse response = send(feedRequest(url), MAX_FEED_BYTES);
        if (response.getStatus() != 200) throw new java.io.IOException("Feed returned HTTP " + response.getStatus());
        String title = FeedReader.title(response.getContent());
        return title == null ? "" : title.trim();
    }

    /**
     * Each feed request is limited to 30 seconds and advertises RSS, Atom and generic XML types.
     */
    private Request feedRequest(String url) {
        return client.newRequest(url).timeout(30, TimeUnit.SECONDS).headers(h -> h.put(HttpHeader.ACCEPT,
                "application/rss+xml, application/atom+xml, application/xml, text/xml;q=0.9"));
    }

    /**
     * Sends at most 20 attempts per tick; items skipped because they are not due or not routable
     * do not count toward that limit.
     */
    private void deliver(AppConfig config, long now) throws Exception {
        Set<String> activeFeeds = new HashSet<>(); Map<String, AppConfig.Webhook> activeWebhooks = new HashMap<>();
        config.feeds().stream().filter(AppConfig.Feed::enabled).forEach(feed -> activeFeeds.add(feed.url()));
        config.webhooks().stream().filter(AppConfig.Webhook::enabled).forEach(webhook -> activeWebhooks.put(webhook.url(), webhook));
        ArrayNode pending = (ArrayNode) state.get("pending"); int attempted = 0;
        // The index advances only when an item stays; removing a delivered item shifts the next
        // one into position i.
        for (int i = 0; i < pending.size() && attempted < 20; ) {
            ObjectNode delivery = (ObjectNode) pending.get(i); String feedUrl = delivery.get("feedUrl").asText();
            AppConfig.Webhook webhook = activeWebhooks.get(delivery.get("webhookUrl").asText());
            // Deliveries for disabled feeds or webhooks stay queued untouched; reconcile only
            // drops those absent from the config.
            if (!activeFeeds.contains(feedUrl) || webhook == null || !webhook.receives(feedUrl) || now < delivery.get("nextAttemptAt").asLong()) { i++; continue; }
            // Wall-clock start time is recorded for the log, while nanoTime measures the duration.
            attempted++; boolean success = false; long retryAt = 0; long startedAt = clock.millis(); long started = System.nanoTime(); Integer statusCode = null; String error = null;
            // The outgoing body is built once so the log records exactly what was sent.
            JsonNode body = outgoing(delivery.get("payload"), config, feedUrl);
            try {
                // Redirects are not followed, and the webhook response body is capped at 64 KiB.
                ContentResponse response = send(client.newRequest(delivery.get("webhookUrl").asText()).method("POST").followRedirects(false)
                        .timeout(30, TimeUnit.SECONDS).headers(h -> h.put("X-RSS-Delivery-ID", delivery.get("deliveryId").asText()))
                        .body(new StringRequestContent("application/json", JsonFiles.JSON.writeValueAsString(body))), 64 * 1024);
                statusCode = response.getStatus();
                if (response.getStatus() < 200 || response.getStatus() >= 300) {
                    if (response.getStatus() == 429 || response.getStatus() == 503) retryAt = retryAfter(response, clock.millis());
                    throw new java.io.IOException("Webhook returned HTTP " + response.getStatus());
                }
                success = true;
            } catch (Exception e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                // Backoff doubles from 30 seconds with the exponent capped at 7 and the delay at
                // one hour: attempt 1 waits 30 s, 2 waits 60 s, 5 waits 480 s, 7 waits 1920 s, and
                // 8 onwards would be 3840 s, cut to 3600 s.
                int attempts = Math.min(30, delivery.get("attempts").asInt() + 1); long delay = Math.min(3600L, 30L << Math.min(attempts - 1, 7));
                // retryAt is 0 unless a 429 or 503 supplied Retry-After, so only a later
                // server-requested time overrides the backoff.
                delivery.put("attempts", attempts); delivery.put("nextAttemptAt", Math.max(clock.millis() + delay * 1000L, retryAt));
                error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); delivery.put("error", error);
                System.err.println("Webhook delivery failed (" + delivery.get("webhookUrl").asText() + "): " + error);
            }
            // On success the counter was not incremented, so the attempt number is attempts + 1;
            // on failure it already holds the new count.
            record(delivery.get("feedUrl").asText(), delivery.get("webhookUrl").asText(), delivery.get("deliveryId").asText(), body, false,
                    success ? delivery.get("attempts").asInt() + 1 : delivery.get("attempts").asInt(), statusCode, error, startedAt, started);
            if (success) pending.remove(i); else i++;
            // Persisting after each attempt records every outcome before the next delivery is
            // tried.
            JsonFiles.write(path, state);
        }
    }

    /** Sends a request with a hard body limit and always bounded wall-clock time. */
    static ContentResponse send(Request request, int maxBytes) throws Exception {
        // The listener buffers the response content up to maxBytes.
        FutureResponseListener listener = new FutureResponseListener(request, maxBytes);
        request.send(listener);
        try {
            // The 35-second wait exceeds the 30-second request timeouts used by callers, so those
            // normally fire first.
            return listener.get(35, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Any failure, including this wait timing out or being interrupted, aborts the
            // in-flight request before rethrowing.
            request.abort(e);
            throw e;
        }
    }

    /**
     * Returns an absolute time in milliseconds, or now when the header is absent or unparseable;
     * "120" gives now + 120,000, and both seconds and HTTP dates are clamped to at most one day
     * ahead.
     */
    private static long retryAfter(ContentResponse response, long now) {
        String value = response.getHeaders().get(HttpHeader.RETRY_AFTER); if (value == null) return now;
        try {
            long seconds = Long.parseLong(value.trim());
            return now + Math.min(86_400L, Math.max(0L, seconds)) * 1000L;
        } catch (NumberFormatException e) {
            try {
                long date = java.time.ZonedDateTime.parse(value, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                return Math.min(now + 86_400_000L, Math.max(now, date));
            } catch (java.time.format.DateTimeParseException invalid) {
                System.err.println("Ignoring invalid Retry-After header: " + value); return now;
            }
        }
    }

    /**
     * Removes feed state and queued deliveries whose feed or webhook URL is no longer configured
     * at all, enabled or not.
     */
    private static void reconcile(ObjectNode state, AppConfig config) {
        Set<String> feeds = new HashSet<>(), webhooks = new HashSet<>(); config.feeds().forEach(f -> feeds.add(f.url())); config.webhooks().forEach(w -> webhooks.add(w.url()));
        Iterator<String> names = state.get("feeds").fieldNames(); while (names.hasNext()) if (!feeds.contains(names.next())) names.remove();
        ArrayNode pending = (ArrayNode) state.get("pending");
        // Iterates backwards so removals do not shift elements not yet visited.
        for (int i = pending.size() - 1; i >= 0; i--) if (!feeds.contains(pending.get(i).get("feedUrl").asText()) || !webhooks.contains(pending.get(i).get("webhookUrl").asText())) pending.remove(i);
    }

    /**
     * Returns a copy so callers cannot alter the published snapshot.
     */
    ObjectNode status() { return status.deepCopy(); }

    /**
     * Pages the newest-first history, optionally filtered to one feed; total is the filtered
     * count, so an offset past the end yields an empty page with the real total.
     */
    ObjectNode entries(int offset, int limit, String feedUrl) {
        if (offset < 0 || limit < 1 || limit > 100)
            throw new IllegalArgumentException("offset must be nonnegative and limit must be between 1 and 100");
        // History is sorted when the status is published; serving only filters and pages it.
        List<ObjectNode> filtered = history.stream()
                .filter(entry -> feedUrl == null || feedUrl.equals(entry.get("feedUrl").asText()))
                .toList();
        ObjectNode result = JsonFiles.JSON.createObjectNode();
        result.put("total", filtered.size()).put("offset", offset).put("limit", limit);
        ArrayNode entries = result.putArray("entries");
        // Computed in long so offset + limit cannot overflow int; with offset 5, limit 10 and 8
        // matches, end is 8 and three entries are returned.
        int end = (int) Math.min((long) offset + limit, filtered.size());
        for (int i = offset; i < end; i++) entries.add(filtered.get(i).deepCopy());
        return result;
    }

    /**
     * Adds iconUrl only when a public URL is configured, an icon path exists and the payload is an
     * object; the copy keeps the queued payload unchanged.
     */
    private JsonNode outgoing(JsonNode payload, AppConfig config, String feedUrl) {
        String icon = config.publicUrl().isEmpty() ? null : icons.relativePath(feedUrl);
        if (icon == null || !payload.isObject()) return payload;
        ObjectNode body = ((ObjectNode) payload).deepCopy(); body.put("iconUrl", config.publicUrl() + icon);
        return body;
    }

    /**
     * Posts one archived entry to a configured webhook (enabled or not), bypassing the queue; it
     * runs outside tick's lock and records the attempt as a test either way.
     */
    ObjectNode testSend(String entryId, String webhookUrl) throws Exception {
        if (configs.get().webhooks().stream().noneMatch(w -> w.url().equals(webhookUrl))) throw new IllegalArgumentException("Select a configured webhook endpoint");
        ObjectNode imported = history.stream().filter(entry -> entry.get("id").asText().equals(entryId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Imported entry not found"));
        // A random id keeps test deliveries distinct from the deterministic ids of queued
        // deliveries.
        String deliveryId = "test-" + java.util.UUID.randomUUID(); JsonNode payload = outgoing(imported.get("payload"), configs.get(), imported.get("feedUrl").asText());
        long startedAt = clock.millis(); long started = System.nanoTime(); Integer statusCode = null;
        try {
            ContentResponse response = send(client.newRequest(webhookUrl).method("POST").followRedirects(false)
                    .timeout(30, TimeUnit.SECONDS).headers(h -> h.put("X-RSS-Delivery-ID", deliveryId).put("X-RSS-Test", "true"))
                    .body(new StringRequestContent("application/json", JsonFiles.JSON.writeValueAsString(payload))), 64 * 1024);
            statusCode = response.getStatus();
            if (response.getStatus() < 200 || response.getStatus() >= 300) throw new java.io.IOException("Test webhook returned HTTP " + statusCode);
            record(imported.get("feedUrl").asText(), webhookUrl, deliveryId, payload, true, 1, statusCode, null, startedAt, started);
        } catch (Exception e) {
            // The failure is logged with attempt 1 and then rethrown to the caller.
            record(imported.get("feedUrl").asText(), webhookUrl, deliveryId, payload, true, 1, statusCode, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(), startedAt, started);
            throw e;
        }
        return JsonFiles.JSON.createObjectNode().put("statusCode", statusCode).put("entryId", entryId)
                .put("webhookUrl", webhookUrl).put("deliveryId", deliveryId);
    }

    /**
     * Filters the log under its lock into an immutable list, then pages outside the lock; results
     * are newest first.
     */
    ObjectNode deliveries(int offset, int limit, String webhookUrl, boolean failedOnly) {
        if (offset < 0 || limit < 1 || limit > 100)
            throw new IllegalArgumentException("offset must be nonnegative and limit must be between 1 and 100");
        List<ObjectNode> filtered;
        synchronized (log) {
            filtered = log.stream()
                    .filter(item -> webhookUrl == null || webhookUrl.equals(item.path("webhookUrl").asText()))
                    .filter(item -> !failedOnly || !item.path("success").asBoolean()).toList();
        }
        ObjectNode result = JsonFiles.JSON.createObjectNode();
        result.put("total", filtered.size()).put("offset", offset).put("limit", limit);
        ArrayNode items = result.putArray("deliveries");
        int end = (int) Math.min((long) offset + limit, filtered.size());
        for (int i = offset; i < end; i++) items.add(filtered.get(i).deepCopy());
        return result;
    }

    /**
     * Builds one log record where success means error is null, prepends it, trims to LOG_LIMIT,
     * and rewrites the whole log file.
     */
    private void record(String feedUrl, String webhookUrl, String deliveryId, JsonNode payload, boolean test,
            int attempt, Integer statusCode, String error, long startedAt, long startedNanos) {
        ObjectNode item = JsonFiles.JSON.createObjectNode();
        item.put("id", java.util.UUID.randomUUID().toString()).put("at", startedAt)
                .put("durationMs", (System.nanoTime() - startedNanos) / 1_000_000L).put("feedUrl", feedUrl)
                .put("webhookUrl", webhookUrl).put("deliveryId", deliveryId).put("title", payload.path("title").asText(""))
                .put("link", payload.path("link").asText("")).put("test", test).put("attempt", attempt)
                .put("success", error == null);
        if (statusCode != null) item.put("statusCode", statusCode);
        if (error != null) item.put("error", error);
        synchronized (log) {
            // Newest first, so trimming drops the oldest records.
            log.addFirst(item); while (log.size() > LOG_LIMIT) log.removeLast();
            // A failure to persist the log is reported but does not fail the caller.
            try {
                ArrayNode entries = JsonFiles.JSON.createArrayNode(); log.forEach(entries::add); JsonFiles.write(logPath, entries);
            } catch (java.io.IOException e) {
                System.err.println("Unable to write webhook log: " + e.getMessage());
            }
        }
    }

    /**
     * Loads records that have the required fields, in file order, up to LOG_LIMIT; an unreadable
     * file leaves the log empty.
     */
    private void loadLog() {
        if (!Files.exists(logPath)) return;
        try {
            JsonNode loaded = JsonFiles.read(logPath); if (!loaded.isArray()) throw new java.io.IOException("expected a JSON array");
            for (JsonNode item : loaded) if (item.isObject() && item.path("at").canConvertToLong() && item.path("webhookUrl").isTextual()
                    && item.path("success").isBoolean() && log.size() < LOG_LIMIT) log.addLast((ObjectNode) item);
        } catch (java.io.IOException e) { System.err.println("Ignoring unreadable webhook log " + logPath + ": " + e.getMessage()); }
    }

    /**
     * Sort time for an entry: publishedAt, then updatedAt, as ISO-8601 instants, falling back to
     * importedAt when neither parses.
     */
    private static long entryTime(ObjectNode entry) {
        for (String field : List.of("publishedAt", "updatedAt")) {
            JsonNode value = entry.path("payload").path(field);
            if (value.isTextual()) try { return java.time.Instant.parse(value.asText()).toEpochMilli(); } catch (java.time.format.DateTimeParseException ignored) {}
        }
        return entry.get("importedAt").asLong();
    }

    /**
     * Archive id: hash of feed URL and entry key joined by a newline, which also names the entry
     * file.
     */
    private static String entryId(String feedUrl, String key) { return FeedReader.hash(feedUrl + "\n" + key); }

    /**
     * The file is written before the map is updated, so a write failure leaves the in-memory
     * archive unchanged.
     */
    private void writeEntry(String feedUrl, String key, JsonNode payload, long importedAt) throws java.io.IOException {
        String id = entryId(feedUrl, key);
        ObjectNode record = JsonFiles.JSON.createObjectNode();
        record.put("id", id).put("feedUrl", feedUrl).put("key", key).put("importedAt", importedAt); record.set("payload", payload);
        JsonFiles.write(entriesDirectory.resolve(id + ".json"), record);
        archive.put(id, record); historyDirty = true;
    }

    /**
     * Reads every well-formed entry file; invalid files are reported and skipped, while
     * dot-prefixed .tmp leftovers are deleted.
     */
    private void loadArchive() throws java.io.IOException {
        if (!Files.isDirectory(entriesDirectory)) return;
        try (java.util.stream.Stream<Path> files = Files.list(entriesDirectory)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                if (name.startsWith(".") && name.endsWith(".tmp")) { Files.deleteIfExists(file); continue; }
                if (!ENTRY_FILE.matcher(name).matches()) continue;
                try {
                    JsonNode record = JsonFiles.read(file);
                    String id = name.substring(0, name.length() - ".json".length());
                    // A record must match its file name and the hash of its own feedUrl and key,
                    // so renamed or altered files are rejected.
                    if (!record.isObject() || !id.equals(record.path("id").asText()) || !record.path("feedUrl").isTextual() || !record.path("key").isTextual()
                            || !id.equals(entryId(record.get("feedUrl").asText(), record.get("key").asText()))
                            || !record.path("importedAt").isIntegralNumber() || !record.path("importedAt").canConvertToLong() || !record.path("payload").isObject())
                        throw new java.io.IOException("not a valid imported entry");
                    archive.put(id, (ObjectNode) record);
                } catch (java.io.IOException e) { System.err.println("Ignoring imported entry " + file + ": " + e.getMessage()); }
            }
        }
    }

    /**
     * Moves per-feed "entries" objects from the state into entry files and marks those feeds
     * archived; returns true if any feed had them, so the caller rewrites the state.
     */
    private boolean migrateEntries() throws java.io.IOException {
        boolean changed = false;
        for (Map.Entry<String, JsonNode> feed : state.get("feeds").properties()) {
            ObjectNode saved = (ObjectNode) feed.getValue();
            if (!saved.has("entries")) continue;
            for (Map.Entry<String, JsonNode> entry : saved.get("entries").properties())
                if (!archive.containsKey(entryId(feed.getKey(), entry.getKey())))
                    writeEntry(feed.getKey(), entry.getKey(), entry.getValue().get("payload"), entry.getValue().get("importedAt").asLong());
            saved.remove("entries"); saved.put("archived", true); changed = true;
        }
        return changed;
    }

    /**
     * Deletes files and records of feeds no longer configured; disabled feeds keep their entries.
     */
    private void removeEntriesOfDeletedFeeds(AppConfig config) throws java.io.IOException {
        Set<String> feeds = new HashSet<>(); config.feeds().forEach(feed -> feeds.add(feed.url()));
        Iterator<ObjectNode> records = archive.values().iterator();
        while (records.hasNext()) {
            ObjectNode record = records.next();
            if (feeds.contains(record.get("feedUrl").asText())) continue;
            Files.deleteIfExists(entriesDirectory.resolve(record.get("id").asText() + ".json"));
            records.remove(); historyDirty = true;
        }
    }

    /**
     * Builds the status view: per-feed state with the seen map replaced by its count, queue size,
     * failing deliveries and an optional tick error.
     */
    private void publishStatus(String error) {
        ObjectNode view = JsonFiles.JSON.createObjectNode();
        view.set("feedIcons", icons.available(configs.get().feeds()));
        ObjectNode feeds = view.putObject("feeds");
        state.get("feeds").fields().forEachRemaining(entry -> {
            // Drops the seen map and archived flag, exposing only the number of seen entries.
            ObjectNode feed = ((ObjectNode) entry.getValue()).deepCopy(); feed.remove(List.of("seen", "archived")); feed.put("seenCount", entry.getValue().get("seen").size());
            feeds.set(entry.getKey(), feed);
        });
        if (historyDirty) {
            List<ObjectNode> imported = new ArrayList<>(archive.size());
            for (ObjectNode record : archive.values()) { ObjectNode item = record.deepCopy(); item.remove("key"); imported.add(item); }
            // The reversed comparator orders by entry time descending, then importedAt, then id,
            // both also descending.
            imported.sort(java.util.Comparator.comparingLong(FeedPoller::entryTime).thenComparingLong(entry -> entry.get("importedAt").asLong())
                    .thenComparing(entry -> entry.get("id").asText()).reversed());
            history = List.copyOf(imported); historyDirty = false;
        }
        view.put("pendingCount", state.get("pending").size());
        ArrayNode failures = view.putArray("failures");
        // Only pending deliveries with an error are listed, without their payloads.
        for (JsonNode delivery : state.get("pending")) if (delivery.has("error"))
            failures.addObject().put("webhookUrl", delivery.get("webhookUrl").asText()).put("error", delivery.get("error").asText())
                    .put("nextAttemptAt", delivery.get("nextAttemptAt").asLong());
        if (error != null) view.put("error", error);
        status = view;
    }

    /**
     * Checks the shape of a loaded state file, including legacy per-feed entries and pending
     * deliveries with attempts from 0 to 30.
     */
    private static void validateState(JsonNode state) throws java.io.IOException {
        if (!state.isObject() || !state.path("feeds").isObject() || !state.path("pending").isArray()) throw new java.io.IOException("Invalid delivery state file");
        for (JsonNode feed : state.get("feeds")) {
            if (!feed.isObject() || !feed.path("initialized").isBoolean() || !feed.path("seen").isObject()) throw new java.io.IOException("Invalid feed state");
            for (String field : List.of("nextPollAt", "lastCheckedAt", "lastSuccessAt"))
                if (feed.has(field) && (!feed.get(field).isIntegralNumber() || !feed.get(field).canConvertToLong())) throw new java.io.IOException("Invalid feed state timestamp");
            if (feed.has("archived") && !feed.get("archived").isBoolean()) throw new java.io.IOException("Invalid feed state field: archived");
            for (String field : List.of("etag", "lastModified", "error", "siteUrl")) if (feed.hasNonNull(field) && !feed.get(field).isTextual()) throw new java.io.IOException("Invalid feed state field: " + field);
            if (feed.has("entries")) {
                if (!feed.get("entries").isObject()) throw new java.io.IOException("Invalid imported entry history");
                for (JsonNode entry : feed.get("entries")) if (!entry.isObject() || !entry.path("payload").isObject() || !entry.path("importedAt").isIntegralNumber() || !entry.path("importedAt").canConvertToLong()) throw new java.io.IOException("Invalid imported entry");
            }
        }
        for (JsonNode delivery : state.get("pending")) if (!delivery.isObject() || !delivery.path("payload").isObject() || !delivery.path("feedUrl").isTextual()
                || !delivery.path("webhookUrl").isTextual() || !delivery.path("deliveryId").isTextual() || !delivery.path("attempts").isIntegralNumber()
                || !delivery.path("attempts").canConvertToInt() || delivery.path("attempts").asInt() < 0 || delivery.path("attempts").asInt() > 30
                || !delivery.path("nextAttemptAt").isIntegralNumber() || !delivery.path("nextAttemptAt").canConvertToLong()
                || (delivery.has("error") && !delivery.get("error").isTextual())) throw new java.io.IOException("Invalid queued webhook state");
    }

    /**
     * Idempotent: only the first call shuts down, interrupting a running tick and waiting up to 35
     * seconds before stopping icons and the HTTP client.
     */
    @Override public void close() throws Exception {
        if (!closed.compareAndSet(false, true)) return;
        scheduler.shutdownNow();
        if (!scheduler.awaitTermination(35, TimeUnit.SECONDS)) System.err.println("Feed scheduler did not stop within 35 seconds");
        icons.close();
        client.stop();
    }
}
