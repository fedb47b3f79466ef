package org.brivetia;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;

/**
 * Keeps one 128x128 PNG per feed in the resource directory, named after the hash of the feed URL.
 * The icon is looked up on the feed's web site (HTML link tags, the web manifest, then
 * /favicon.ico) on a background thread, so ensure never blocks a poll.
 */
final class FeedIcons implements AutoCloseable {
    private static final int MAX_PAGE_BYTES = 1024 * 1024;
    private static final int MAX_ICON_BYTES = 2 * 1024 * 1024;
    private static final long RETRY_MILLIS = 6L * 60L * 60L * 1000L;

    private final Path directory;
    private final HttpClient client;
    private final Function<String, String> siteLinks;
    private final Map<String, Long> attempts = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "rss-to-webhook-icons"); thread.setDaemon(true); return thread;
    });

    FeedIcons(Path directory, HttpClient client, Function<String, String> siteLinks) {
        this.directory = directory; this.client = client; this.siteLinks = siteLinks;
    }

    /**
     * Starts a lookup when the feed has no icon yet. The site link is null until the feed's first
     * successful poll, and empty when the feed names no site; then the feed URL's own host is used.
     * A failed lookup is tried again after six hours.
     */
    void ensure(String feedUrl) {
        if (Files.isRegularFile(file(feedUrl))) return;
        String site = siteLinks.apply(feedUrl);
        if (site == null) return;
        long now = System.currentTimeMillis(); Long last = attempts.get(feedUrl);
        if (last != null && now - last < RETRY_MILLIS) return;
        attempts.put(feedUrl, now);
        try { executor.execute(() -> fetch(feedUrl, site)); } catch (RejectedExecutionException closed) { /* shutting down */ }
    }

    /** The icon's path relative to the admin root or the public URL, or null when there is none. */
    String relativePath(String feedUrl) {
        return Files.isRegularFile(file(feedUrl)) ? "res/" + file(feedUrl).getFileName() : null;
    }

    /** Feed URL to relative icon path, for the feeds that have an icon. */
    ObjectNode available(List<AppConfig.Feed> feeds) {
        ObjectNode result = JsonFiles.JSON.createObjectNode();
        for (AppConfig.Feed feed : feeds) { String path = relativePath(feed.url()); if (path != null) result.put(feed.url(), path); }
        return result;
    }

    private Path file(String feedUrl) { return directory.resolve(FeedReader.hash(feedUrl) + ".png"); }

    private void fetch(String feedUrl, String site) {
        try {
            URI page = null;
            try { if (!site.isEmpty()) page = IconDiscovery.httpUri(URI.create(site)); } catch (IllegalArgumentException ignored) {}
            if (page == null) page = IconDiscovery.httpUri(URI.create(feedUrl).resolve("/"));
            List<IconDiscovery.Candidate> candidates = new ArrayList<>();
            ContentResponse html = get(page, MAX_PAGE_BYTES);
            if (html != null) {
                URI base = html.getRequest().getURI();
                IconDiscovery.Page found = IconDiscovery.fromHtml(base, html.getContentAsString());
                candidates.addAll(found.icons()); page = base;
                ContentResponse manifest = found.manifest() == null ? null : get(found.manifest(), MAX_PAGE_BYTES);
                if (manifest != null) {
                    try { candidates.addAll(IconDiscovery.fromManifest(found.manifest(), JsonFiles.JSON.readTree(manifest.getContent()))); }
                    catch (IOException e) { System.err.println("Ignoring unreadable web manifest " + found.manifest() + ": " + e.getMessage()); }
                }
            }
            candidates.add(new IconDiscovery.Candidate(page.resolve("/favicon.ico"), null, -1, false, false));
            for (IconDiscovery.Candidate candidate : IconDiscovery.rank(candidates)) {
                byte[] data = candidate.data();
                if (data == null) { ContentResponse icon = get(candidate.uri(), MAX_ICON_BYTES); if (icon == null) continue; data = icon.getContent(); }
                try { store(feedUrl, IconRaster.decode(data)); return; }
                catch (IOException | RuntimeException e) { System.err.println("Skipping feed icon " + (candidate.uri() == null ? "data URI" : candidate.uri()) + ": " + e.getMessage()); }
            }
            System.err.println("No usable icon found for feed " + feedUrl);
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            System.err.println("Feed icon lookup failed (" + feedUrl + "): " + e.getMessage());
        }
    }

    /** A 200 response, or null for any other status or a failed request. */
    private ContentResponse get(URI uri, int maxBytes) throws InterruptedException {
        try {
            ContentResponse response = FeedPoller.send(client.newRequest(uri).timeout(30, TimeUnit.SECONDS), maxBytes);
            return response.getStatus() == 200 ? response : null;
        } catch (InterruptedException e) { throw e; }
        catch (Exception e) { System.err.println("Unable to fetch " + uri + ": " + e.getMessage()); return null; }
    }

    /** Written to a hidden temporary file first, so the servlet never serves a partial PNG. */
    private void store(String feedUrl, IconRaster raster) throws IOException {
        Files.createDirectories(directory);
        Path temporary = Files.createTempFile(directory, ".icon-", ".tmp");
        try {
            raster.writePng(temporary);
            try { Files.move(temporary, file(feedUrl), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temporary, file(feedUrl), StandardCopyOption.REPLACE_EXISTING); }
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    @Override public void close() throws InterruptedException {
        executor.shutdownNow();
        executor.awaitTermination(5, TimeUnit.SECONDS);
    }
}
