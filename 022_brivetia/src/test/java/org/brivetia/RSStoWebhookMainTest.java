package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program the way a user starts it, in its own JVM. */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class RSStoWebhookMainTest {
    @TempDir Path directory;

    private Process start(Path workingDirectory, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), RSStoWebhookMain.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(workingDirectory.toFile()).redirectErrorStream(true).start();
    }

    private static String finish(Process process, int exitCode) throws Exception {
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(exitCode, process.exitValue(), output);
        return output;
    }

    /** Waits for the start line, then asks the server for GET path. */
    private static HttpResponse<String> get(Process process, int port, String path) throws Exception {
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = output.readLine()) != null; ) if (line.startsWith("RSS to Webhook admin:")) break;
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    @Test
    void helpBadFlagsAndAnOpenListenerWithoutPassword() throws Exception {
        assertTrue(finish(start(directory, "--help"), 0).contains("usage: rss-to-webhook"));
        assertTrue(finish(start(directory, "--no-such-flag"), 2).contains("Unrecognized option"));
        assertTrue(finish(start(directory, "-p", "70000"), 2).contains("Port must be between 1 and 65535"));
        assertTrue(finish(start(directory, "--bind-address", "0.0.0.0", "-d", directory.toString()), 1)
                .contains("A password is required when listening outside localhost"));
    }

    @Test
    void startsInTheLaunchDirectoryAndMigratesTheLegacyConfig() throws Exception {
        Files.writeString(directory.resolve(".rss-to-webhook.json"), "{\"feeds\":[{\"url\":\"http://127.0.0.1:9/feed\",\"enabled\":false}]}");
        Files.writeString(directory.resolve(".rss-to-webhook.json.state.json"), "{\"feeds\":{},\"pending\":[]}");
        int port = freePort();
        Process process = start(directory, "-p", Integer.toString(port));
        try {
            HttpResponse<String> config = get(process, port, "/api/config");
            assertEquals(200, config.statusCode());
            assertTrue(config.body().contains("http://127.0.0.1:9/feed"), config.body());
            assertTrue(Files.exists(directory.resolve(".rss-to-webhook/rss-to-webhook.json")));
            assertTrue(Files.exists(directory.resolve(".rss-to-webhook/state.json")));
        } finally {
            process.destroy(); process.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void startsWithAConfigDirectoryAndPassword() throws Exception {
        int port = freePort();
        Process process = start(directory, "-p", Integer.toString(port), "-d", directory.resolve("conf").toString(), "--password", "pw");
        try {
            assertEquals(401, get(process, port, "/api/config").statusCode());
            assertTrue(Files.exists(directory.resolve("conf/state.json")));
        } finally {
            process.destroy(); process.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
