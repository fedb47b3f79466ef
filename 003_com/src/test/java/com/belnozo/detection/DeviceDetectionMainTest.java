package com.belnozo.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import legacy.smart.hhr.connection.ScannerStandIn;
import local.stubs.addpdevice.AddpDeviceStandIn;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The detection program as the desktop tool runs it: a child JVM started in its working folder,
 * reading the JSON lines it prints. The Ethernet scanner is the stand-in (SimpleServer) on
 * 127.0.0.1, announced by the ADDP device stand-in on 127.0.0.1.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DeviceDetectionMainTest {

    private static int scannerPort;

    @TempDir
    Path work;

    @BeforeAll
    static void setUp() throws Exception {
        scannerPort = ScannerStandIn.start();
        // the install folder's settings (see app/install.sh): keep the working folder, app data in it
        File installSettings = new File("target/resource/appdata.properties");
        if (!installSettings.exists()) {
            installSettings.getParentFile().mkdirs();
            Files.writeString(installSettings.toPath(), "isApplication=false\nAppDataPath=appdata\n");
        }
    }

    private List<String> detect(int addpPort, List<String> out, String... args) throws Exception {
        Path res = work.resolve("appdata/resource");
        Files.createDirectories(res);
        Files.writeString(res.resolve("application.properties"), "socketDevicePort=" + scannerPort + "\n");
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Daddp.port=" + addpPort, "-Daddp.address=" + System.getProperty("addp.address"),
                "-Ddiscovery.address=" + System.getProperty("discovery.address"), "-cp", System.getProperty("java.class.path"),
                DeviceDetectionMain.class.getName(), "--timeout=30"));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(work.toFile()).redirectErrorStream(true);
        Process p = pb.start();
        List<String> json = new ArrayList<>();
        for (String line : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            out.add(line);
            if (line.startsWith("{")) {
                json.add(line);
            }
        }
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), String.join("\n", out));
        return json;
    }

    @Test
    void findsTheEthernetScannerAndPrintsOneJsonLine() throws Exception {
        try (AddpDeviceStandIn addp = new AddpDeviceStandIn(0, "SCANNER-1",
                new byte[] {0x00, 0x40, (byte) 0x9D, 0x00, 0x00, 0x01})) {
            List<String> out = new ArrayList<>();
            List<String> json = detect(addp.getPort(), out, "--enable-ethernet");
            assertEquals(1, json.size(), String.join("\n", out));
            String d = json.get(0);
            assertTrue(d.contains("\"productName\":\"QS 100\""), d);
            assertTrue(d.contains("\"firmwareVersion\":\"1.00\""), d);
            assertTrue(d.contains("\"connectionLine\":\"ETHERNET:127.0.0.1:" + scannerPort + "\""), d);
            // read with $nS after the identification, which carries no serial of its own
            assertTrue(d.contains("\"serialNumber\":\"QS100-0001\""), d);
            assertTrue(d.contains("\"macAddress\":\"00:40:9D:00:00:01\""), d);
        }
    }

    /** The serial scanner: a pty (socat) bridged to a second stand-in; "tty" in the port name. */
    @Test
    void findsTheSerialScannerOnAPty() throws Exception {
        Assumptions.assumeTrue(new File("/usr/bin/socat").canExecute(), "socat (Debian package socat) is missing");
        int serialSide = ScannerStandIn.start();
        String tty = work.resolve("ttySCAN0").toString();
        Process socat = new ProcessBuilder("/usr/bin/socat", "PTY,link=" + tty + ",raw,echo=0,ignoreeof",
                "TCP:127.0.0.1:" + serialSide).redirectErrorStream(true).start();
        try {
            for (int i = 0; i < 100 && !new File(tty).exists(); i++) {
                Thread.sleep(50);
            }
            List<String> out = new ArrayList<>();
            List<String> json = detect(0, out, "--ports=" + tty, "--detection-mode=default");
            assertEquals(1, json.size(), String.join("\n", out));
            assertTrue(json.get(0).contains("\"productName\":\"QS 100\""), json.get(0));
            assertTrue(json.get(0).contains("\"connectionLine\":\"RS232:" + tty + ":115200:N:8:1\""), json.get(0));
        } finally {
            socat.destroy();
        }
    }

    @Test
    void noDeviceGivesNoLineAndExitCodeZero() throws Exception {
        int silent;
        try (DatagramSocket s = new DatagramSocket(0)) {
            silent = s.getLocalPort();
        }
        List<String> out = new ArrayList<>();
        assertTrue(detect(silent, out, "--enable-ethernet").isEmpty(), String.join("\n", out));
    }
}
