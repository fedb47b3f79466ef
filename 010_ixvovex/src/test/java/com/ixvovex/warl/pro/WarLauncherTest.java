package com.ixvovex.warl.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.pro.web.jetty.JettyConfig;
import com.ixvovex.pro.web.jetty.JettyStarter;
import com.ixvovex.testwar.TestWars;
import com.ixvovex.warl.pro.config.WebConfig;
import com.ixvovex.warl.pro.handler.IxvovexHandler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Handler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class WarLauncherTest {

    @TempDir
    Path tmp;

    @AfterEach
    void clear() {
        System.clearProperty("com.ixvovex.pro.PROInstallDirectory");
        System.clearProperty("com.ixvovex.pro.PRODataDirectory");
    }

    @Test
    void servesEachPathFromItsWarAndCleansTempOnFirstRun() throws Exception {
        int port = TestWars.prepareWarLauncher(tmp);
        Path data = tmp.resolve("data");
        Files.createFile(data.resolve("Config/firstrun"));
        Path stale = Files.createDirectories(data.resolve("web/old")).resolve("stale.txt");
        Files.writeString(stale, "from an earlier install");

        WarLauncher.start(new String[0]);
        try {
            HttpClient http = HttpClient.newHttpClient();
            String base = "http://127.0.0.1:" + port;
            for (String[] pathAndWar : new String[][]{
                    {"/apps/x", "web-router"}, {"/RUNTIME", "web-router"}, {"/session-resources/a/b", "web-router"},
                    {"/ws-proxy/x", "ixvovex-pro-ws-proxy"}, {"/ws-proxy", "ixvovex-pro-web-portal"},
                    {"/appsx", "ixvovex-pro-web-portal"}, {"/", "ixvovex-pro-web-portal"}}) {
                HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(base + pathAndWar[0])).build(),
                        HttpResponse.BodyHandlers.ofString());
                assertEquals(200, response.statusCode(), pathAndWar[0]);
                assertEquals(pathAndWar[1] + " " + pathAndWar[0], response.body());
            }
            assertFalse(Files.exists(data.resolve("Config/firstrun")));
            assertFalse(Files.exists(stale));
            assertTrue(Files.isDirectory(data.resolve("web")));
            assertEquals("production", System.getProperty("run.mode"));
        } finally {
            WarLauncher.stop();
        }
    }

    @Test
    void turnsSessionIdRewritingOffInEveryWar() throws Exception {
        WebConfig web = new WebConfig();
        web.setAppDir(tmp.resolve("install").toString());
        web.setTempDir(tmp.resolve("web").toString());
        TestWars.writeAll(tmp.resolve("install"));
        IxvovexHandler handler = new IxvovexHandler(web);
        JettyStarter.start(new JettyConfig().withHttpPort(TestWars.freePort()), handler);
        try {
            for (Handler context : handler.getHandlers()) {
                assertNull(((WebAppContext) context).getSessionHandler().getSessionIdPathParameterName());
            }
        } finally {
            JettyStarter.stop();
        }
    }

    @Test
    void refusesASizeBelowOne() throws Exception {
        Path data = tmp.resolve("data");
        TestWars.writeLauncherConfig(data, "0");
        WebConfig config = new WebConfig();
        config.setWarLauncherConfigFile(data.resolve("Config/warlauncher.properties").toString());

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> JettyStarterWrapper.start(config));
        assertEquals("port must be bigger than 0", e.getMessage());
    }
}
