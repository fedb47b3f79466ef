package com.ixvovex.pro.web.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.testwar.TestWars;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The launcher reads its environment, so it runs in a JVM of its own. */
@Timeout(120)
class AwsWarLauncherTest {

    @TempDir
    Path tmp;

    private Process launch(Map<String, String> env) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), AwsWarLauncher.class.getName())
                .redirectErrorStream(true).redirectOutput(tmp.resolve("launcher.log").toFile());
        builder.environment().remove("WEB_PORT");
        builder.environment().remove("WAR_PATH");
        builder.environment().putAll(env);
        return builder.start();
    }

    @Test
    void servesTheOneWar() throws Exception {
        Path war = tmp.resolve("app.war");
        TestWars.write(war, "single-app", false);
        int port = TestWars.freePort();
        Process process = launch(Map.of("WEB_PORT", Integer.toString(port), "WAR_PATH", war.toString()));
        try {
            HttpClient http = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/any/path")).build();
            String body = null;
            for (long end = System.currentTimeMillis() + 30_000; body == null && System.currentTimeMillis() < end; ) {
                try {
                    body = http.send(request, HttpResponse.BodyHandlers.ofString()).body();
                } catch (java.io.IOException notYetUp) {
                    assertTrue(process.isAlive(), "launcher died");
                    Thread.sleep(100);
                }
            }
            assertEquals("single-app /any/path", body);
        } finally {
            process.destroy();
            assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        }
    }

    @Test
    void exitsWithMinusOneWhenAVariableIsMissingOrEmpty() throws Exception {
        for (Map<String, String> env : new Map[]{Map.of("WAR_PATH", "x.war"), Map.of("WEB_PORT", "8080", "WAR_PATH", "")}) {
            Process process = launch(env);
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            assertEquals(255, process.exitValue(), env.toString());
        }
    }
}
