package com.belnozo.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.Model;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.view.jxbrowser.swing.HomePage;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The desktop start behind the main.js digest check (which no test can pass: the original front
 * end is not here): the flags merged with config.properties, the log4j file rewritten, the HTTPS
 * server answering on its port with the front-end folder, and the home window shown. Needs a
 * display (Xvfb).
 */
class MainClassTest {

    @TempDir
    static Path tmp;
    static String savedUserDir;
    static KeyStore keyStore;

    /** A start that hangs (a modal error dialog, a child process) fails here in bounded time. */
    @BeforeAll
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    static void startBehindTheCheck() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under Xvfb");
        Path install = Files.createDirectories(tmp.resolve("install"));
        Path appData = Files.createDirectories(tmp.resolve("appdata"));
        Files.createDirectories(appData.resolve("datalogic-aladdin"));
        Files.writeString(appData.resolve("datalogic-aladdin/index.html"), "<html>front end</html>");
        Files.createDirectories(appData.resolve("resource"));
        Files.copy(Paths.get("app/appdata/resource/log4j2.properties"), appData.resolve("resource/log4j2.properties"));
        // the configuration turns the remote-debugging (Selenium) ports on, the flags developer mode
        Files.writeString(appData.resolve("config.properties"),
                "SeleniumEnable=true\nDeveloperMode=false\nLogEnable=true\nJxBrowserExtractPath=default\n"
                        + "AutomaticUpdates=false\nPrimaryZoomLevel=100\nSecondaryZoomLevel=100\nThirdZoomLevel=100\nFWUZoomLevel=100\n");
        keyStore = makeKeys(install.resolve("keys"));

        // a fresh engine and configuration, as at a real start (other tests may have made them)
        if (ChromiumEngine.getInstance().isRunning()) {
            ChromiumEngine.getInstance().shutdown();
        }
        ChromiumEngine.removeInstance();
        savedUserDir = System.getProperty("user.dir");
        System.setProperty("user.dir", install.toString());
        AppDataProps.get().setAppDataPath(appData.toString());
        Field singleton = ConfigProps.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);

        MainClass.startApplication(new String[] {"+D"});
    }

    @AfterAll
    static void restore() {
        // stops the home page's connection-alive loop (closing the window would end the JVM)
        HomePage home = Model.getInstance().getHomePage();
        if (home != null) {
            home.mIsStarted = false;
        }
        if (savedUserDir != null) {
            System.setProperty("user.dir", savedUserDir);
        }
    }

    @Test
    void mergesFlagsWithTheConfiguration() throws Exception {
        assertTrue(ChromiumEngine.getInstance().IsDeveloperMode(), "+D flag");
        assertEquals(9222, ChromiumEngine.getInstance().getPrimaryEngine().options().remoteDebuggingPort().orElse(-1),
                "SeleniumEnable from config.properties");
        String log4j = Files.readString(tmp.resolve("appdata/resource/log4j2.properties"));
        assertTrue(log4j.contains("appender.rolling.fileName = " + tmp.resolve("appdata").toRealPath().toString().replace('\\', '/') + "/aladdin.log"), log4j);
    }

    @Test
    void servesTheFrontEndOverHttpsOnItsPort() throws Exception {
        int port = MainClass.httpPort;
        assertTrue(port >= 8080 && port <= 9090, "port " + port);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("localhost", keyStore.getCertificate("localhost"));
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpClient client = HttpClient.newBuilder().sslContext(ssl).followRedirects(HttpClient.Redirect.NORMAL).build();

        HttpResponse<String> root = client.send(HttpRequest.newBuilder(URI.create("https://localhost:" + port + "/")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, root.statusCode());
        assertEquals("<html>front end</html>", root.body());
        HttpResponse<String> missing = client.send(HttpRequest.newBuilder(URI.create("https://localhost:" + port + "/none.js")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(404, missing.statusCode());
    }

    @Test
    void showsTheHomeWindow() throws Exception {
        HomePage home = Model.getInstance().getHomePage();
        assertNotNull(home);
        assertTrue(home.mIsStarted);
        boolean[] visible = new boolean[1];
        SwingUtilities.invokeAndWait(() -> visible[0] = home.mJFrameMain != null && home.mJFrameMain.isVisible());
        assertTrue(visible[0]);
        assertEquals("https://localhost:" + MainClass.httpPort + "/", home.mJxBrowser.url());
    }

    /** A fresh self-signed pair for localhost, written as the PEM files the start reads. */
    private static KeyStore makeKeys(Path dir) throws Exception {
        Files.createDirectories(dir);
        File p12 = dir.resolve("test.p12").toFile();
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", p12.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, "changeit".toCharArray());
        }
        Certificate cert = ks.getCertificate("localhost");
        Key key = ks.getKey("localhost", "changeit".toCharArray());
        Base64.Encoder b64 = Base64.getMimeEncoder(64, "\n".getBytes());
        Files.writeString(dir.resolve("localhost.pem"),
                "-----BEGIN CERTIFICATE-----\n" + b64.encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        Files.writeString(dir.resolve("localhost-key.pem"),
                "-----BEGIN PRIVATE KEY-----\n" + b64.encodeToString(key.getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        return ks;
    }
}
