package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppConfigTest {
    private static AppConfig parse(String json) throws Exception { return AppConfig.parse(JsonFiles.JSON.readTree(json)); }

    private static String error(String json) {
        return assertThrows(IllegalArgumentException.class, () -> parse(json)).getMessage();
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
