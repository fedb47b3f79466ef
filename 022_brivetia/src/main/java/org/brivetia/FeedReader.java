package org.brivetia;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.XMLOutputter;

/**
 * Reads RSS 2.0, RSS 1.0 (RDF) and Atom documents into entries that carry a stable key and the
 * JSON payload sent to webhooks.
 */
final class FeedReader {
    private static final Namespace RSS1 = Namespace.getNamespace("http://purl.org/rss/1.0/");
    private static final Namespace RDF = Namespace.getNamespace("http://www.w3.org/1999/02/22-rdf-syntax-ns#");
    private static final Namespace CONTENT = Namespace.getNamespace("http://purl.org/rss/1.0/modules/content/");
    private static final Namespace DC = Namespace.getNamespace("http://purl.org/dc/elements/1.1/");
    private static final DateTimeFormatter RFC822_NAMED_ZONE = DateTimeFormatter.ofPattern("[EEE, ]d MMM yyyy HH:mm[:ss] z", Locale.ENGLISH);

    record Entry(String key, ObjectNode payload) {}

    record Document(String title, String link, List<Entry> entries) {}

    private FeedReader() {}

    static Document read(String feedUrl, byte[] content) throws IOException {
        Element root = parse(content); URI base = URI.create(feedUrl);
        List<Entry> entries = new ArrayList<>();
        switch (root.getName()) {
            case "rss", "RDF" -> {
                Namespace ns = root.getName().equals("RDF") ? RSS1 : root.getNamespace();
                Element channel = root.getChild("channel", ns);
                if (channel == null) throw new IOException("RSS feed has no channel");
                String title = text(channel, "title", ns);
                // RSS 2.0 items sit in the channel, RSS 1.0 items beside it.
                for (Element item : (root.getName().equals("RDF") ? root : channel).getChildren("item", ns))
                    entries.add(rssEntry(item, ns, feedUrl, title, base));
                return new Document(title, resolve(base, text(channel, "link", ns)), entries);
            }
            case "feed" -> {
                Namespace ns = root.getNamespace(); String title = text(root, "title", ns);
                for (Element entry : root.getChildren("entry", ns)) entries.add(atomEntry(entry, ns, feedUrl, title, base));
                return new Document(title, atomLink(root, ns, base), entries);
            }
            default -> throw new IOException("Not an RSS or Atom feed: root element " + root.getName());
        }
    }

    /** The feed's own title, or null when it has none. */
    static String title(byte[] content) throws IOException {
        Element root = parse(content);
        Namespace ns = root.getName().equals("RDF") ? RSS1 : root.getNamespace();
        Element holder = root.getName().equals("feed") ? root : root.getChild("channel", ns);
        return holder == null ? null : text(holder, "title", ns);
    }

    /** SHA-256 of the UTF-8 text as 64 lowercase hex characters. */
    static String hash(String value) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static Entry rssEntry(Element item, Namespace ns, String feedUrl, String feedTitle, URI base) {
        ObjectNode payload = payload(feedUrl, feedTitle);
        Element guid = item.getChild("guid", ns);
        String id = guid != null ? guid.getTextTrim() : item.getAttributeValue("about", RDF);
        String link = resolve(base, text(item, "link", ns));
        // A guid is a permalink unless it says otherwise, so it stands in for a missing link.
        if (link == null && guid != null && !"false".equalsIgnoreCase(guid.getAttributeValue("isPermaLink"))) link = resolve(base, id);
        String published = date(text(item, "pubDate", ns)); if (published == null) published = date(text(item, "date", DC));
        String author = text(item, "author", ns); if (author == null) author = text(item, "creator", DC);
        put(payload, "id", id); put(payload, "title", text(item, "title", ns)); put(payload, "link", link);
        put(payload, "summary", text(item, "description", ns)); put(payload, "content", text(item, "encoded", CONTENT));
        put(payload, "author", author); put(payload, "publishedAt", published);
        item.getChildren("category", ns).forEach(category -> payload.withArray("categories").add(category.getTextTrim()));
        return new Entry(key(id, link, payload), payload);
    }

    private static Entry atomEntry(Element entry, Namespace ns, String feedUrl, String feedTitle, URI base) {
        ObjectNode payload = payload(feedUrl, feedTitle);
        String id = text(entry, "id", ns), link = atomLink(entry, ns, base);
        Element author = entry.getChild("author", ns);
        put(payload, "id", id); put(payload, "title", atomText(entry.getChild("title", ns))); put(payload, "link", link);
        put(payload, "summary", atomText(entry.getChild("summary", ns))); put(payload, "content", atomText(entry.getChild("content", ns)));
        put(payload, "author", author == null ? null : text(author, "name", ns));
        put(payload, "publishedAt", date(text(entry, "published", ns))); put(payload, "updatedAt", date(text(entry, "updated", ns)));
        entry.getChildren("category", ns).forEach(category -> payload.withArray("categories").add(category.getAttributeValue("term", "")));
        return new Entry(key(id, link, payload), payload);
    }

    private static ObjectNode payload(String feedUrl, String feedTitle) {
        ObjectNode payload = JsonFiles.JSON.createObjectNode().put("feedUrl", feedUrl);
        put(payload, "feedTitle", feedTitle);
        return payload;
    }

    /** The id when there is one, else the link, else a hash of what the entry says. */
    private static String key(String id, String link, ObjectNode payload) {
        if (id != null) return id;
        if (link != null) return link;
        return "sha256:" + hash(payload.path("title").asText("") + "\n" + payload.path("summary").asText("") + "\n" + payload.path("publishedAt").asText(""));
    }

    private static String atomLink(Element element, Namespace ns, URI base) {
        for (Element link : element.getChildren("link", ns)) {
            String rel = link.getAttributeValue("rel", "alternate");
            if (rel.equals("alternate") && link.getAttributeValue("href") != null) return resolve(base, link.getAttributeValue("href"));
        }
        return null;
    }

    /** Atom text constructs: xhtml content is kept as markup, text and html as their text. */
    private static String atomText(Element element) {
        if (element == null) return null;
        if ("xhtml".equals(element.getAttributeValue("type"))) return blank(new XMLOutputter().outputString(element.getContent()).trim());
        return blank(element.getTextTrim());
    }

    private static String text(Element parent, String name, Namespace ns) {
        Element child = parent.getChild(name, ns);
        return child == null ? null : blank(child.getTextTrim());
    }

    private static String blank(String value) { return value == null || value.isEmpty() ? null : value; }

    private static void put(ObjectNode payload, String name, String value) { if (value != null) payload.put(name, value); }

    private static String resolve(URI base, String href) {
        if (href == null) return null;
        try { return base.resolve(href.trim()).toString(); } catch (IllegalArgumentException e) { return href; }
    }

    /** RFC 822 (RSS) and ISO 8601 (Atom, Dublin Core) dates become ISO instants; others are dropped. */
    static String date(String value) {
        if (value == null) return null;
        for (DateTimeFormatter format : List.of(DateTimeFormatter.RFC_1123_DATE_TIME, RFC822_NAMED_ZONE))
            try { return ZonedDateTime.parse(value, format).toInstant().toString(); } catch (DateTimeParseException ignored) {}
        try { return OffsetDateTime.parse(value).toInstant().toString(); } catch (DateTimeParseException ignored) {}
        try { return Instant.parse(value).toString(); } catch (DateTimeParseException ignored) {}
        try { return LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant().toString(); } catch (DateTimeParseException ignored) {}
        return null;
    }

    /** External entities and DTDs are never loaded. */
    private static Element parse(byte[] content) throws IOException {
        SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try { return builder.build(new ByteArrayInputStream(content)).getRootElement(); }
        catch (JDOMException e) { throw new IOException("Not a valid RSS or Atom document: " + e.getMessage(), e); }
    }
}
