package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppConfigTest {
    private static AppConfig parse(String json) throws Exception { return AppConfig.parse(JsonFiles.JSON.readTree(json)); }

    private static String error(String json) {
        return assertThrows(IllegalArgumentException.class, () -> parse(json)).getMessage();
    }

    @Test
    void parsesDefaultsAndRoundTrips() throws Exception {
        AppConfig config = parse("""
                {"feeds":[{"url":" https://a.test/feed "},{"url":"https://b.test/rss","enabled":false,"intervalSeconds":60}],
                 "webhooks":[{"url":"https://hook.test/x","feeds":["https://b.test/rss"]},{"url":"https://hook.test/all"}],
                 "publicUrl":"https://me.test/rss"}""");
        AppConfig.Feed first = config.feeds().get(0);
        assertEquals("https://a.test/feed", first.url());
        assertTrue(first.enabled());
        assertEquals(AppConfig.DEFAULT_INTERVAL_SECONDS, first.intervalSeconds());
        assertEquals("https://me.test/rss/", config.publicUrl());
        assertTrue(config.webhooks().get(0).receives("https://b.test/rss"));
        assertFalse(config.webhooks().get(0).receives("https://a.test/feed"));
        assertTrue(config.webhooks().get(1).receives("https://a.test/feed"));
        assertEquals(config, AppConfig.parse(config.toJson()));
    }

    @Test
    void reportsWhatIsWrong() {
        assertTrue(error("[]").contains("JSON object"));
        assertTrue(error("{\"feeds\":{}}").contains("feeds must be an array"));
        assertTrue(error("{\"feeds\":[{\"url\":\"ftp://a.test/\"}]}").contains("feeds[0].url"));
        assertTrue(error("{\"feeds\":[{\"url\":\"http:///nohost\"}]}").contains("host"));
        assertTrue(error("{\"feeds\":[{\"url\":\"http://a.test/\",\"intervalSeconds\":\"5s\"}]}").contains("intervalSeconds"));
        assertTrue(error("{\"feeds\":[{\"url\":\"http://a.test/\",\"enabled\":\"yes\"}]}").contains("enabled"));
    }

    @Test
    void publicUrlIsABaseOrEmpty() {
        assertEquals("", AppConfig.validatePublicUrl("  "));
        assertEquals("http://me.test/", AppConfig.validatePublicUrl("http://me.test"));
        assertThrows(IllegalArgumentException.class, () -> AppConfig.validatePublicUrl("http://me.test/?a=1"));
        assertThrows(IllegalArgumentException.class, () -> AppConfig.validateUrl("javascript:alert(1)"));
    }
}
