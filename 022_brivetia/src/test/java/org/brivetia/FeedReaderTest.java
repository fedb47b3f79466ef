package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeedReaderTest {
    @Test
    void readsRssItemsWithKeysLinksAndDates() throws Exception {
        String rss = """
                <?xml version="1.0"?>
                <rss version="2.0" xmlns:content="http://purl.org/rss/1.0/modules/content/" xmlns:dc="http://purl.org/dc/elements/1.1/">
                <channel><title> News </title><link>/home</link>
                <item><title>One</title><link>/one</link><guid isPermaLink="false">id-1</guid><pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate>
                  <description>Short</description><content:encoded><![CDATA[<p>Long</p>]]></content:encoded><dc:creator>Ann</dc:creator><category>a</category></item>
                <item><guid>https://site.test/two</guid><title>Two</title></item>
                <item><title>Three</title><description>No id, no link</description></item>
                </channel></rss>""";
        FeedReader.Document document = FeedReader.read("https://site.test/feed.xml", rss.getBytes(StandardCharsets.UTF_8));
        assertEquals("News", document.title());
        assertEquals("https://site.test/home", document.link());
        FeedReader.Entry one = document.entries().get(0);
        assertEquals("id-1", one.key());
        assertEquals("https://site.test/one", one.payload().get("link").asText());
        assertEquals("2003-06-10T04:00:00Z", one.payload().get("publishedAt").asText());
        assertEquals("<p>Long</p>", one.payload().get("content").asText());
        assertEquals("Ann", one.payload().get("author").asText());
        assertEquals("News", one.payload().get("feedTitle").asText());
        // A permalink guid stands in for the missing link.
        assertEquals("https://site.test/two", document.entries().get(1).payload().get("link").asText());
        // Without guid and link the key is a hash of the content, the same on every read.
        String key = document.entries().get(2).key();
        assertEquals(key, FeedReader.read("https://site.test/feed.xml", rss.getBytes(StandardCharsets.UTF_8)).entries().get(2).key());
        assertEquals(" News ".trim(), FeedReader.title(rss.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void readsAtomEntries() throws Exception {
        String atom = """
                <feed xmlns="http://www.w3.org/2005/Atom"><title>Blog</title>
                <link rel="self" href="https://blog.test/atom.xml"/><link href="https://blog.test/"/>
                <entry><id>tag:blog.test,2024:1</id><title type="html">First &amp; best</title>
                  <link rel="alternate" href="posts/1"/><published>2024-01-02T03:04:05+01:00</published><updated>2024-01-03T00:00:00Z</updated>
                  <summary type="xhtml"><div xmlns="http://www.w3.org/1999/xhtml"><b>bold</b></div></summary>
                  <author><name>Bob</name></author><category term="news"/></entry>
                </feed>""";
        FeedReader.Document document = FeedReader.read("https://blog.test/atom.xml", atom.getBytes(StandardCharsets.UTF_8));
        assertEquals("Blog", document.title());
        assertEquals("https://blog.test/", document.link());
        FeedReader.Entry entry = document.entries().get(0);
        assertEquals("tag:blog.test,2024:1", entry.key());
        assertEquals("First & best", entry.payload().get("title").asText());
        assertEquals("https://blog.test/posts/1", entry.payload().get("link").asText());
        assertEquals("2024-01-02T02:04:05Z", entry.payload().get("publishedAt").asText());
        assertEquals("2024-01-03T00:00:00Z", entry.payload().get("updatedAt").asText());
        assertEquals("Bob", entry.payload().get("author").asText());
        assertEquals("news", entry.payload().get("categories").get(0).asText());
        assertEquals(true, entry.payload().get("summary").asText().contains("bold"));
    }

    @Test
    void refusesWhatIsNoFeedAndLoadsNoExternalEntity(@TempDir Path directory) throws Exception {
        assertThrows(IOException.class, () -> FeedReader.read("https://x.test/", "<html><body/></html>".getBytes(StandardCharsets.UTF_8)));
        assertThrows(IOException.class, () -> FeedReader.read("https://x.test/", "not xml".getBytes(StandardCharsets.UTF_8)));
        Path secret = Files.writeString(directory.resolve("secret.txt"), "TOP-SECRET");
        String hostile = "<?xml version=\"1.0\"?><!DOCTYPE rss [<!ENTITY x SYSTEM \"" + secret.toUri() + "\">]>"
                + "<rss><channel><title>t</title><item><title>&x;</title><guid>g</guid></item></channel></rss>";
        try {
            FeedReader.Document document = FeedReader.read("https://x.test/", hostile.getBytes(StandardCharsets.UTF_8));
            assertFalse(document.entries().get(0).payload().toString().contains("TOP-SECRET"));
        } catch (IOException refused) {
            // Refusing the document is as good as not reading the file.
        }
    }
}
