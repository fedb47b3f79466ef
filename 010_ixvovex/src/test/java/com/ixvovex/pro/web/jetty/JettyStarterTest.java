package com.ixvovex.pro.web.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixvovex.testwar.TestCerts;
import com.ixvovex.testwar.TestWars;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class JettyStarterTest {

    @TempDir
    Path tmp;

    @Test
    void servesHttpsFromAPkcs12KeyStore() throws Exception {
        TestCerts certs = new TestCerts();
        Path keyStore = tmp.resolve("server.p12");
        certs.writePkcs12(keyStore, "secret");
        Path war = tmp.resolve("app.war");
        TestWars.write(war, "secure-app", false);
        WebAppContext handler = new WebAppContext();
        handler.setWar(war.toString());
        int port = TestWars.freePort();

        JettyStarter.start(new JettyConfig().withHttpPort(0).withHttpsPort(port)
                .withKeyStoreFile(keyStore.toString()).withKeyStorePassword("secret"), handler);
        try {
            HttpClient https = HttpClient.newBuilder().sslContext(certs.clientContext()).build();
            HttpResponse<String> response = https.send(
                    HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + "/hello")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals("secure-app /hello", response.body());
            assertFalse(response.headers().firstValue("Server").isPresent());
        } finally {
            JettyStarter.stop();
        }
    }
}
