package com.ixvovex.pro.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.base.Optional;
import com.ixvovex.pro.api.config.ServerConfig;
import com.ixvovex.pro.web.jetty.JettyConfig;
import com.ixvovex.pro.web.jetty.JettyStarter;
import com.ixvovex.testwar.TestCerts;
import com.ixvovex.testwar.TestWars;
import com.ixvovex.warl.pro.WarLauncher;
import com.ixvovex.warl.pro.config.WebConfig;
import com.ixvovex.warl.pro.handler.IxvovexHandler;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client tunnel: a local TCP port whose bytes travel as WebSocket frames to
 * /ws-proxy/backend, which in the test ws-proxy WAR sends them back in upper case.
 */
@Timeout(60)
class TunnelTest {

    @TempDir
    Path tmp;

    /** Sends text through the tunnel's local TCP end and reads the answer. */
    private static void assertRelays(TCPProxyWrapper tunnel) throws Exception {
        tunnel.start();
        try {
            URI local = tunnel.getEndpoint();
            assertEquals("tcp", local.getScheme());
            try (Socket socket = new Socket(local.getHost(), local.getPort())) {
                socket.setSoTimeout(10_000);
                OutputStream out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                for (String text : new String[]{"hello tunnel", "second message"}) {
                    out.write(text.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    byte[] answer = new byte[text.length()];
                    in.readFully(answer);
                    assertEquals(text.toUpperCase(), new String(answer, StandardCharsets.US_ASCII));
                }
            }
        } finally {
            tunnel.stop();
        }
    }

    @Test
    void relaysOverWsThroughTheWarLauncher() throws Exception {
        int port = TestWars.prepareWarLauncher(tmp);
        WarLauncher.start(new String[0]);
        try {
            assertRelays(new TCPProxyWrapper("ws://127.0.0.1:" + port, Optional.absent()));
        } finally {
            WarLauncher.stop();
            System.clearProperty("com.ixvovex.pro.PROInstallDirectory");
            System.clearProperty("com.ixvovex.pro.PRODataDirectory");
        }
    }

    @Test
    void relaysOverWssTrustingThePemCertificate() throws Exception {
        TestCerts certs = new TestCerts();
        Path keyStore = tmp.resolve("server.p12");
        certs.writePkcs12(keyStore, "secret");
        Path pem = tmp.resolve("server.pem");
        certs.writePem(pem);
        WebConfig web = new WebConfig();
        web.setAppDir(tmp.resolve("install").toString());
        web.setTempDir(tmp.resolve("web").toString());
        TestWars.writeAll(tmp.resolve("install"));
        int port = TestWars.freePort();
        JettyStarter.start(new JettyConfig().withHttpPort(0).withHttpsPort(port)
                .withKeyStoreFile(keyStore.toString()).withKeyStorePassword("secret"), new IxvovexHandler(web));
        try {
            ServerConfig config = new ServerConfig("user", "password", "test", "wss://127.0.0.1:" + port);
            config.setCertFile(pem.toString());
            assertRelays(new TCPProxyWrapper(config.getEndpoint(), config.getCertFile()));
        } finally {
            JettyStarter.stop();
        }
    }
}
