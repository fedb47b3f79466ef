/*
 * Collects candidate icons for a web page from its HTML head and from a web app manifest, then
 * orders them by preference. fromHtml scans the head with a lenient tokenizer (headTags,
 * attributes, decodeEntities). It tracks the first base href and the first manifest link, and
 * passes each icon link or tile meta to add. add either decodes an inline data URI into bytes or
 * resolves the href into a normalized http(s) URI, dropping declared types and file extensions
 * that are not decodable. fromManifest sends manifest icons through the same add path, and rank
 * sorts any candidate list into a new list.
 */
package org.brivetia;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class IconDiscovery {
    /**
     * Size threshold used by rank: known sizes at or above it sort first.
     */
    static final int TARGET_SIZE = 128;
    /**
     * Marker for a missing or unparseable size, which keeps it below every real size in
     * largestSize's max.
     */
    private static final int UNKNOWN = -1;
    /**
     * Checked against both link type attributes and data URI headers; an empty type attribute is
     * not filtered.
     */
    private static final Set<String> DECODABLE_TYPES = Set.of(
            "image/png", "image/x-icon", "image/vnd.microsoft.icon", "image/ico",
            "image/icon", "image/svg+xml");
    private static final List<String> UNSUPPORTED_EXTENSIONS = List.of(".jpg", ".jpeg", ".gif", ".webp", ".avif", ".bmp");

    /**
     * Exactly one of uri and data is set: data holds decoded inline bytes, uri an http(s) address.
     * A size of UNKNOWN means no usable size was declared.
     */
    record Candidate(URI uri, byte[] data, int size, boolean maskable, boolean vector) {}

    record Page(List<Candidate> icons, URI manifest) {}

    private IconDiscovery() {}

    static Page fromHtml(URI page, String html) {
        // base starts as the page URI and changes at most once. Links are resolved against
        // whichever base is in force when they appear in document order.
        URI base = page, manifest = null; List<Candidate> icons = new ArrayList<>(); boolean baseSet = false;
        for (Tag tag : headTags(html)) {
            Map<String, String> attributes = tag.attributes;
            // Only the first base with an href counts. baseSet is set even when it resolves to a
            // non-http URI, so a later base cannot take over.
            if (tag.name.equals("base") && !baseSet && attributes.containsKey("href")) {
                URI resolved = resolve(page, attributes.get("href"));
                URI http = httpUri(resolved); if (http != null) base = http;
                baseSet = true;
            } else if (tag.name.equals("link") && attributes.containsKey("href")) {
                // rel is a space-separated token list, so "shortcut icon" matches "icon".
                Set<String> rel = Set.copyOf(List.of(attributes.getOrDefault("rel", "").toLowerCase(Locale.ROOT).trim().split("\\s+")));
                if (rel.contains("manifest")) {
                    // Only the first manifest link is kept; a later one is ignored even if the
                    // first failed to resolve.
                    if (manifest == null) manifest = httpUri(resolve(base, attributes.get("href")));
                    continue;
                }
                boolean touch = rel.contains("apple-touch-icon") || rel.contains("apple-touch-icon-precomposed");
                if (!touch && !rel.contains("icon")) continue;
                int size = largestSize(attributes.get("sizes"));
                // Touch icons with no usable sizes are treated as 180 so they are not ranked as
                // unknown.
                if (size == UNKNOWN && touch) size = 180;
                add(icons, base, attributes.get("href"), attributes.get("type"), size, false);
            } else if (tag.name.equals("meta")
                    && "msapplication-tileimage".equalsIgnoreCase(attributes.getOrDefault("name", ""))
                    && attributes.containsKey("content")) {
                // The tile image carries no size attribute, so it is given a fixed size of 144.
                add(icons, base, attributes.get("content"), null, 144, false);
            }
        }
        return new Page(icons, manifest);
    }

    static List<Candidate> fromManifest(URI manifest, JsonNode root) {
        List<Candidate> icons = new ArrayList<>();
        for (JsonNode icon : root.path("icons")) {
            // Entries whose src is missing or not a string are skipped.
            if (!icon.path("src").isTextual()) continue;
            // A missing purpose defaults to "any". An empty purpose string splits to a single ""
            // token, which the next line also treats as any.
            Set<String> purpose = Set.copyOf(List.of(icon.path("purpose").asText("any").toLowerCase(Locale.ROOT).trim().split("\\s+")));
            // Only any and maskable are accepted, so a purpose such as "monochrome" alone is
            // skipped. The candidate is marked maskable only when it is not also usable as any:
            // "any maskable" gives maskable false.
            boolean any = purpose.contains("any") || purpose.contains(""), maskable = purpose.contains("maskable");
            if (any || maskable) add(icons, manifest, icon.get("src").asText(), icon.path("type").asText(null),
                    largestSize(icon.path("sizes").asText(null)), !any);
        }
        return icons;
    }

    static List<Candidate> rank(List<Candidate> candidates) {
        List<Candidate> ranked = new ArrayList<>(candidates);
        // Order: sizeGroup, then non-maskable before maskable, then within the group. At 128 or
        // more the smallest comes first (192 before 256). Below 128 the key is negated, so the
        // largest comes first (64 gives -64, which sorts before -32). Unknown sizes all share key
        // 1 and keep their input order, as List.sort is stable.
        ranked.sort(Comparator
                .comparingInt(IconDiscovery::sizeGroup)
                .thenComparing(Candidate::maskable)
                .thenComparingInt(candidate -> candidate.size() >= TARGET_SIZE ? candidate.size() : -candidate.size()));
        return ranked;
    }

    private static int sizeGroup(Candidate candidate) {
        if (candidate.vector()) return 1;
        // Vector wins over any declared size. Groups are: 0 for at least TARGET_SIZE, 1 for
        // vector, 2 for unknown, 3 for small known sizes.
        return candidate.size() >= TARGET_SIZE ? 0 : candidate.size() == UNKNOWN ? 2 : 3;
    }

    private static void add(List<Candidate> icons, URI base, String href, String type, int size, boolean maskable) {
        String value = href.trim();
        // Data URIs skip the type attribute and extension checks. dataUri checks its own header
        // instead and returns null for anything it cannot decode.
        if (value.regionMatches(true, 0, "data:", 0, 5)) {
            byte[] bytes = dataUri(value);
            if (bytes != null) icons.add(new Candidate(null, bytes, size, maskable, value.toLowerCase(Locale.ROOT).startsWith("data:image/svg+xml")));
            return;
        }
        // Parameters after ';' are dropped, so "image/png; charset=x" is compared as "image/png".
        String mediaType = type == null ? "" : type.toLowerCase(Locale.ROOT).split(";")[0].trim();
        if (!mediaType.isEmpty() && !DECODABLE_TYPES.contains(mediaType)) return;
        // resolve returns null on a malformed href, and httpUri passes null through, so both
        // failures end here.
        URI uri = httpUri(resolve(base, value));
        if (uri == null) return;
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        // The lowercased path is matched, so query strings do not hide the extension but ".PNG"
        // and ".png" are treated alike.
        if (UNSUPPORTED_EXTENSIONS.stream().anyMatch(path::endsWith)) return;
        icons.add(new Candidate(uri, null, size, maskable,
                mediaType.equals("image/svg+xml") || path.endsWith(".svg") || path.endsWith(".svgz")));
    }

    private static byte[] dataUri(String value) {
        int comma = value.indexOf(','); if (comma < 0) return null;
        // The header starts after the five characters of "data:" and ends at the first comma.
        String header = value.substring(5, comma).toLowerCase(Locale.ROOT); String[] parts = header.split(";");
        String mediaType = parts[0].trim();
        if (!DECODABLE_TYPES.contains(mediaType)) return null;
        // Without a base64 flag, only SVG is accepted, as percent-encoded text. Other plain-text
        // image types yield null.
        if (!List.of(parts).contains("base64")) return mediaType.equals("image/svg+xml") ? percentDecode(value.substring(comma + 1)) : null;
        // Whitespace inside the payload, such as line breaks in an attribute, is stripped before
        // decoding.
        String encoded = value.substring(comma + 1).replaceAll("\\s+", "");
        // Base64 length of at most 2 MiB of decoded data
        if (encoded.length() > 2796204) return null;
        try { return Base64.getDecoder().decode(encoded); } catch (IllegalArgumentException error) { return null; }
    }

    private static byte[] percentDecode(String text) {
        // Texts over this limit yield null rather than being decoded.
        if (text.length() > 2097152) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()) {
                // A '%' followed by two hex digits becomes one byte. Anything else, including bad
                // hex, falls through and is written literally.
                try { bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16)); i += 2; continue; }
                catch (NumberFormatException ignored) {}
            }
            // Unescaped characters are written as their UTF-8 bytes.
            byte[] encoded = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            bytes.write(encoded, 0, encoded.length);
        }
        return bytes.toByteArray();
    }

    static int largestSize(String sizes) {
        int largest = UNKNOWN;
        if (sizes == null) return largest;
        // Each token is WxH and contributes the smaller side. "16x16 48x32" gives max(16, 32) =
        // 32. Tokens with no 'x', or with 'x' first or last (such as "any" or "x16"), are skipped.
        for (String size : sizes.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            int cross = size.indexOf('x');
            if (cross <= 0 || cross == size.length() - 1) continue;
            try { largest = Math.max(largest, Math.min(Integer.parseInt(size.substring(0, cross)), Integer.parseInt(size.substring(cross + 1)))); }
            catch (NumberFormatException ignored) {}
        }
        return largest;
    }

    private static URI resolve(URI base, String href) {
        // Any exception, including a malformed href, yields null.
        try { return base.resolve(new URI(encode(href.trim()))); }
        catch (Exception error) { return null; }
    }

    private static String encode(String href) {
        StringBuilder result = new StringBuilder(href.length());
        for (char c : href.toCharArray()) {
            // Spaces and characters that java.net.URI rejects are percent-encoded as UTF-8. '%' is
            // kept, so escapes already in the href pass through unchanged.
            if (c == ' ') result.append("%20");
            else if (c > 0x20 && c <= 0x7e && "\"<>\\^`{|}".indexOf(c) < 0) result.append(c);
            else for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) result.append('%').append(String.format("%02X", b & 0xff));
        }
        return result.toString();
    }

    private static boolean isHttp(URI uri) {
        // Requires an absolute http or https URI with a host and no user info.
        return uri.isAbsolute()
                && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                && uri.getHost() != null && uri.getRawUserInfo() == null;
    }

    static URI httpUri(URI uri) {
        if (uri == null || !isHttp(uri)) return null;
        try {
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            return new URI(uri.getScheme() + "://" + uri.getRawAuthority() + path
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())).normalize();
        } catch (Exception error) { return null; }
    }

    // Collects base, link and meta tags until the head ends or the body starts
    private static List<Tag> headTags(String html) {
        List<Tag> tags = new ArrayList<>();
        int length = html.length();
        for (int i = 0; i < length;) {
            int open = html.indexOf('<', i);
            // Stops when no '<' remains or '<' is the final character.
            if (open < 0 || open + 1 >= length) break;
            if (html.startsWith("<!--", open)) {
                int end = html.indexOf("-->", open + 4);
                i = end < 0 ? length : end + 3;
                continue;
            }
            char first = html.charAt(open + 1);
            // Closing tags other than head are stepped over. The max guarantees progress even when
            // nameEnd returns its start.
            if (first == '/') {
                int nameEnd = nameEnd(html, open + 2);
                if (html.substring(open + 2, nameEnd).equalsIgnoreCase("head")) break;
                i = Math.max(nameEnd, open + 2);
                continue;
            }
            // Doctype, processing instructions and stray '<' are skipped up to the next '>'.
            if (!Character.isLetter(first)) {
                int end = html.indexOf('>', open + 1);
                i = end < 0 ? length : end + 1;
                continue;
            }
            int nameEnd = nameEnd(html, open + 1);
            String name = html.substring(open + 1, nameEnd).toLowerCase(Locale.ROOT);
            if (name.equals("body")) break;
            Map<String, String> attributes = new HashMap<>();
            // Attributes are parsed for every start tag, even ignored ones, so that '>' inside
            // quoted values does not end the tag early.
            i = attributes(html, nameEnd, attributes);
            if (name.equals("link") || name.equals("meta") || name.equals("base")) tags.add(new Tag(name, attributes));
            else if (Set.of("script", "style", "template", "textarea", "title", "noscript").contains(name)) {
                // Skip raw text content up to the closing tag
                int close = indexOfIgnoreCase(html, "</" + name, i);
                // Without a closing tag, the rest of the document is treated as raw text and
                // scanning ends.
                i = close < 0 ? length : close;
            }
        }
        return tags;
    }

    private static int nameEnd(String html, int start) {
        int i = start;
        while (i < html.length() && !Character.isWhitespace(html.charAt(i)) && html.charAt(i) != '>' && html.charAt(i) != '/') i++;
        return i;
    }

    /**
     * Fills the map from start onward and returns the index just past the tag's '>', or the length
     * if the tag never closes.
     */
    private static int attributes(String html, int start, Map<String, String> attributes) {
        int i = start, length = html.length();
        while (i < length) {
            char c = html.charAt(i);
            if (c == '>') return i + 1;
            if (Character.isWhitespace(c) || c == '/') { i++; continue; }
            int nameStart = i;
            while (i < length && !Character.isWhitespace(html.charAt(i)) && "=>/".indexOf(html.charAt(i)) < 0) i++;
            String name = html.substring(nameStart, i).toLowerCase(Locale.ROOT), value = "";
            while (i < length && Character.isWhitespace(html.charAt(i))) i++;
            if (i < length && html.charAt(i) == '=') {
                i++;
                while (i < length && Character.isWhitespace(html.charAt(i))) i++;
                if (i < length && (html.charAt(i) == '"' || html.charAt(i) == '\'')) {
                    char quote = html.charAt(i);
                    int end = html.indexOf(quote, i + 1);
                    // An unterminated quote takes the rest of the document as the value.
                    if (end < 0) end = length;
                    value = html.substring(i + 1, end);
                    i = Math.min(length, end + 1);
                } else {
                    int valueStart = i;
                    while (i < length && !Character.isWhitespace(html.charAt(i)) && html.charAt(i) != '>') i++;
                    value = html.substring(valueStart, i);
                }
            }
            // Duplicate attributes keep their first value, and values are entity-decoded before
            // they are stored.
            if (!name.isEmpty()) attributes.putIfAbsent(name, decodeEntities(value));
        }
        return length;
    }

    private static int indexOfIgnoreCase(String text, String needle, int from) {
        // Returns the first case-insensitive match at or after from, or -1.
        for (int i = from; i <= text.length() - needle.length(); i++)
            if (text.regionMatches(true, i, needle, 0, needle.length())) return i;
        return -1;
    }

    private static String decodeEntities(String value) {
        if (value.indexOf('&') < 0) return value;
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length();) {
            char c = value.charAt(i); int semicolon = c == '&' ? value.indexOf(';', i) : -1;
            // Only entities whose name is at most ten characters before ';' are tried. Unknown
            // ones are copied unchanged, so "&copy;" stays literal while "a&amp;b" becomes "a&b".
            if (semicolon > i && semicolon - i <= 10) {
                String entity = value.substring(i + 1, semicolon), decoded = switch (entity.toLowerCase(Locale.ROOT)) {
                    case "amp" -> "&"; case "quot" -> "\""; case "apos" -> "'"; case "lt" -> "<"; case "gt" -> ">";
                    default -> numericEntity(entity); };
                if (decoded != null) { result.append(decoded); i = semicolon + 1; continue; }
            }
            result.append(c); i++;
        }
        return result.toString();
    }

    private static String numericEntity(String entity) {
        try {
            if (entity.startsWith("#x") || entity.startsWith("#X"))
                return Character.toString(Integer.parseInt(entity.substring(2), 16));
            if (!entity.startsWith("#")) return null;
            return Character.toString(Integer.parseInt(entity.substring(1)));
        } catch (IllegalArgumentException error) { return null; }
    }

    /**
     * The name is lowercased, and attribute names in the map are lowercase.
     */
    private record Tag(String name, Map<String, String> attributes) {}
}
