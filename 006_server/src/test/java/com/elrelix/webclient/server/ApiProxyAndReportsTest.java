package com.elrelix.webclient.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The XML/JSON proxy at /api/* and the two-step PDF report servlets. */
class ApiProxyAndReportsTest {

    private static String body(String request, String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Body><Request>" + request + "</Request>" + inner + "</Body>";
    }

    @Test
    void proxyForwardsXmlAndJsonAndKeepsTheTokenCookie() throws Exception {
        WebClientEnv.Browser browser = new WebClientEnv.Browser(WebClientEnv.get().base);
        String login = browser.post("/api/xml", body("CreateSession", "<userName>demo</userName><key>demo</key>")).body();
        Matcher m = Pattern.compile("<sessionID>([^<]+)</sessionID>").matcher(login);
        assertTrue(m.find(), login);
        String sid = m.group(1);
        assertNotNull(browser.authCookie(), "the FW server's token is handed on as a cookie");

        HttpResponse<String> json = browser.post("/api/json", body("GetCompanies", "<sessionID>" + sid + "</sessionID>"));
        assertEquals("application/json", json.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        assertTrue(json.body().startsWith("{\"Body\":") && json.body().contains("\"name\":\"Acme Ltd\""), json.body());

        WebClientEnv.Browser stranger = new WebClientEnv.Browser(WebClientEnv.get().base);
        String refused = stranger.post("/api/xml", body("GetCompanies", "<sessionID>" + sid + "</sessionID>")).body();
        assertTrue(refused.contains("<isExpiredSession>1</isExpiredSession>"), "no cookie, no access: " + refused);

        browser.post("/api/xml", body("Disconnect", "<sessionID>" + sid + "</sessionID>"));
        assertNull(browser.authCookie(), "a cleared token clears the cookie");
    }

    @Test
    void proxyRefusesGetAndUnknownFormats() throws Exception {
        WebClientEnv.Browser browser = new WebClientEnv.Browser(WebClientEnv.get().base);
        assertEquals(403, browser.get("/api/xml").statusCode());
        assertEquals(400, browser.post("/api/yaml", body("GetServerInfo", "")).statusCode());
    }

    @Test
    void aReportIsStoredOnceAndStreamedOnce() throws Exception {
        WebClientEnv.Browser browser = new WebClientEnv.Browser(WebClientEnv.get().base);
        String sid = browser.login("demo", "demo");
        String query = "?type=1&sessionID=" + URLEncoder.encode(sid, StandardCharsets.UTF_8) + "&report=daily&day=" + LocalDate.now();
        HttpResponse<byte[]> stored = browser.get("/webclient/callsheetReport" + query);
        assertEquals(200, stored.statusCode());
        String id = new String(stored.body(), StandardCharsets.UTF_8);

        HttpResponse<byte[]> pdf = browser.get("/webclient/callsheetReport?type=2&id=" + id);
        assertEquals(200, pdf.statusCode());
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
        assertTrue(new String(pdf.body(), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        assertTrue(pdf.headers().firstValue("Content-Disposition").orElse("").contains("attachment"));

        assertEquals(404, browser.get("/webclient/callsheetReport?type=2&id=" + id).statusCode());
        assertEquals(400, browser.get("/webclient/callsheetReport?type=1&sessionID=" + sid).statusCode(), "report missing");
        assertNotEquals(200, browser.get("/webclient/callsheetReport?type=7").statusCode());
    }
}
