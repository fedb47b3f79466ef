package legacy.smart.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.belnozo.model.Model;
import com.belnozo.model.resource.AppDataProps;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.socket.SimpleServer;
import legacy.smart.remote.client.AladdinClient;
import legacy.smart.remote.client.XMLCLient;
import legacy.smart.remote.command.InitCommand;
import legacy.smart.remote.command.ListCommportCommand;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.remote.command.RestoreDefaultCommand;
import legacy.smart.remote.command.StatusCommand;
import legacy.smart.remote.command.cfg.ReadCfgCommand;
import legacy.smart.remote.command.report.ModifiedParamsCommand;
import legacy.smart.remote.command.report.NotDefaultParams;
import legacy.smart.remote.command.search.SearchOnConnectionCommand;
import legacy.smart.util.ARes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The remote-control server on 127.0.0.1, driven by its own Java client. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class AladdinMultiServerTest {

    static int port;

    static int scannerPort;

    @TempDir
    static Path appData;

    /**
     * The application data folder of the runs: the stand-in scanner's configuration in its
     * repository, the application settings beside it.
     */
    public static void prepareAppData(Path dir) throws Exception {
        Path repo = dir.resolve("datalogic-aladdin/assets/data/ConfigRepository");
        try (Stream<Path> files = Files.walk(Paths.get("standin/repository"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = repo.resolve(Paths.get("standin/repository").relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Files.createDirectories(dir.resolve("resource"));
        try (InputStream in = AladdinMultiServerTest.class.getResourceAsStream("/resource/application.properties")) {
            Files.copy(in, dir.resolve("resource/application.properties"), StandardCopyOption.REPLACE_EXISTING);
        }
        // as in the install folder's settings: the remote server listens on 127.0.0.1
        Files.writeString(dir.resolve("resource/application.properties"), "\nremoteBindAddress=127.0.0.1\n",
                StandardOpenOption.APPEND);
        AppDataProps.get().setAppDataPath(dir.toString());
        ConfigRepository.get().reload();
    }

    /** Starts the stand-in scanner (SimpleServer with its replies) on 127.0.0.1, returns its port. */
    public static int startScanner() throws Exception {
        int p;
        try (ServerSocket free = new ServerSocket(0)) {
            p = free.getLocalPort();
        }
        String[] args = { "standin/scanner-replies.txt", Integer.toString(p) };
        Thread t = new Thread(() -> {
            try {
                SimpleServer.main(args);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "scanner stand-in");
        t.setDaemon(true);
        t.start();
        waitForPort(p);
        return p;
    }

    static void waitForPort(int p) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", p)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        prepareAppData(appData);
        // the server runs without the desktop tool's home page (the window tests of this JVM leave theirs)
        Model.getInstance().setHomePage(null);
        scannerPort = startScanner();
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ARes.setString("remotePort", Integer.toString(port));
        AladdinMultiServer.start();
        waitForPort(port);
    }

    @AfterAll
    static void stopServer() {
        AladdinMultiServer.stop();
    }

    /** A session without a device: INIT, the port list (a long task), the NACKs of the device commands, BYE. */
    @Test
    void sessionWithoutDevice() throws Exception {
        AladdinClient ac = new AladdinClient();
        RemoteCommand init = ac.init();
        assertInstanceOf(InitCommand.class, init);
        assertNotNull(ac.getSessionId());

        RemoteCommand ports = ac.listPort();
        assertInstanceOf(ListCommportCommand.class, ports);
        assertNotNull(ports.getIdRequest(), "the final reply names the command it ends");

        RemoteCommand rd = ac.restoreDefault();
        assertInstanceOf(RestoreDefaultCommand.class, rd);
        assertTrue(rd.getMessage().contains("<NACK/>"));
        assertEquals("NO DEVICE CONNECTED", rd.getValue("MESSAGE"));

        RemoteCommand modified = ac.modifiedParams();
        assertInstanceOf(ModifiedParamsCommand.class, modified);
        assertEquals("NO DEVICE CONNECTED", modified.getValue("MESSAGE"));

        RemoteCommand bye = ac.bye();
        assertTrue(bye.getMessage().contains("<ACK/>"));
    }

    /**
     * A session on the stand-in scanner: search, connect, read, report, scanner command, write,
     * restore defaults, CCF read, disconnect.
     */
    @Test
    void sessionOnScanner() throws Exception {
        AladdinClient ac = new AladdinClient();
        ac.init();
        RemoteCommand found = ac.searchonConnection("ETHERNET:127.0.0.1:" + scannerPort);
        assertInstanceOf(SearchOnConnectionCommand.class, found);
        String name = found.getValue("ITEM");
        assertEquals("QS 100 1.00", name);

        assertTrue(ac.connect(name).getMessage().contains("<ACK/>"));

        RemoteCommand read = ac.readConfig();
        assertInstanceOf(ReadCfgCommand.class, read);
        String content = read.getXMLValue("CONTENT");
        assertTrue(content.contains("<value code=\"0001\">19</value>"), content);

        RemoteCommand notDefault = ac.notDefaultParams();
        assertInstanceOf(NotDefaultParams.class, notDefault);
        assertTrue(notDefault.getMessage().contains("[Interface]"), notDefault.getMessage());

        RemoteCommand answer = ac.scannerCommand("$hA");
        assertEquals("$>00", answer.getValue("RESPONSE"));

        RemoteCommand version = ac.scanVersion();
        assertEquals("1.00", version.getValue("SCANVERSION"));

        String stream = content.substring(content.indexOf("<device"), content.lastIndexOf("</device>") + "</device>".length())
                .replace("<value code=\"0003\">00</value>", "<value code=\"0003\">02</value>")
                .replace("<value code=\"0006\">02</value>", "<value code=\"0006\">00</value>");
        RemoteCommand write = ac.writeConfig(stream);
        assertTrue(write.getMessage().contains("<ACK/>"), write.getMessage());

        assertTrue(ac.configReport().getMessage().contains("<REPORT>"));

        RemoteCommand restore = ac.restoreDefault();
        assertTrue(restore.getMessage().contains("<ACK/>"), restore.getMessage());
        Path ccf = appData.resolve("scanner.ccf");
        RemoteCommand readCcf = ac.readCCF(ccf.toString());
        assertTrue(readCcf.getMessage().contains("<ACK/>"), readCcf.getMessage());
        String rows = Files.readString(ccf);
        // the configuration id ($yF) and the interfaces the scanner names ($hA, $hN, $hU)
        assertTrue(rows.contains("$YF43464730303031; CONFIGURATION ID : CFG0001"), rows);
        assertTrue(rows.contains("$HA05               ; Set not active default interface to USB"), rows);
        assertTrue(rows.contains("$HA00               ; Set active default interface to RS-232 standard"), rows);
        assertTrue(ac.disconnect().getMessage().contains("<ACK/>"));
        assertTrue(ac.bye().getMessage().contains("<ACK/>"));
    }

    /** A client that waits does not hold up another one; a client that leaves without BYE ends its session. */
    @Test
    void sessionsDoNotBlockEachOther() throws Exception {
        try (Socket idle = new Socket("127.0.0.1", port); Socket other = new Socket("127.0.0.1", port)) {
            PrintWriter idleOut = new PrintWriter(idle.getOutputStream(), true);
            BufferedReader idleIn = new BufferedReader(new InputStreamReader(idle.getInputStream()));
            RemoteUtil.sendMessage(idleOut, "<INIT>a</INIT>");
            assertInstanceOf(InitCommand.class, RemoteUtil.getCommand(idleIn));

            other.setSoTimeout(5000);
            PrintWriter out = new PrintWriter(other.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(other.getInputStream()));
            RemoteUtil.sendMessage(out, "<INIT>b</INIT>");
            assertInstanceOf(InitCommand.class, RemoteUtil.getCommand(in));
        }
        long end = System.currentTimeMillis() + 5000;
        while (!AladdinRemoteSession.clientSessionList.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(AladdinRemoteSession.clientSessionList.isEmpty(), "sessions of closed clients end");
    }

    /** The test client (fixed port 4440) shows a reply once and frees its buttons when the server closes. */
    @Test
    void xmlClientEndsWhenTheServerCloses() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        try (ServerSocket server = new ServerSocket(4440, 1, InetAddress.getByName("127.0.0.1"))) {
            XMLCLient[] client = new XMLCLient[1];
            List<Component> parts = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                client[0] = new XMLCLient();
                collect(client[0].getContentPane(), parts);
                parts.stream().filter(c -> c instanceof JTextField && "localhost".equals(((JTextField) c).getText()))
                        .forEach(c -> ((JTextField) c).setText("127.0.0.1"));
            });
            JTextArea rx = (JTextArea) parts.stream().filter(c -> c instanceof JTextArea && ((JTextArea) c).getText().isEmpty())
                    .findFirst().get();
            AbstractButton send = (AbstractButton) parts.stream()
                    .filter(c -> c instanceof AbstractButton && "send".equals(((AbstractButton) c).getText())).findFirst().get();
            try {
                SwingUtilities.invokeAndWait(() -> parts.stream()
                        .filter(c -> c instanceof AbstractButton && "connect".equals(((AbstractButton) c).getText()))
                        .forEach(c -> ((AbstractButton) c).doClick()));
                try (Socket s = server.accept()) {
                    RemoteUtil.sendMessage(new PrintWriter(s.getOutputStream(), true), "<INIT><ACK/></INIT>");
                }
                long end = System.currentTimeMillis() + 5000;
                while (send.isEnabled() && System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                }
                String[] shown = new String[1];
                SwingUtilities.invokeAndWait(() -> shown[0] = rx.getText());
                assertFalse(send.isEnabled(), "still connected after the server closed");
                assertEquals(1, shown[0].split("</DOCUMENT>", -1).length - 1, shown[0]);
                assertFalse(shown[0].contains("null"), shown[0]);
            } finally {
                SwingUtilities.invokeAndWait(() -> client[0].dispose());
            }
        }
    }

    private static void collect(Container c, List<Component> into) {
        for (Component k : c.getComponents()) {
            into.add(k);
            if (k instanceof Container) {
                collect((Container) k, into);
            }
        }
    }

    /** HOSTFILEREAD of a bare file name sends that file of the temporary folder, Base64-encoded. */
    @Test
    void hostFileReadSendsAFileOfTheTemporaryFolder() throws Exception {
        Path file = Files.createTempFile("hostfile", ".txt");
        Files.writeString(file, "report");
        try (Socket s = new Socket("127.0.0.1", port)) {
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            RemoteUtil.sendMessage(out, "<HOSTFILEREAD><FILENAME>" + file.getFileName() + "</FILENAME></HOSTFILEREAD>");
            String reply = RemoteUtil.readMessage(in);
            assertTrue(reply.contains("<ACK/>") && reply.contains("cmVwb3J0"), reply);
        } finally {
            Files.delete(file);
        }
    }

    /** Unknown tags and bad XML get the NACK of WRONGCOMMAND; STATUS of an unknown id its error marker. */
    @Test
    void wrongCommandAndUnknownStatus() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));

            RemoteUtil.sendMessage(out, "<PDFBARCODE/>");
            String reply = RemoteUtil.readMessage(in);
            assertTrue(reply.contains("<WRONGCOMMAND>") && reply.contains("<NACK/>"), reply);

            out.println("<?xml version=\"1.0\"?><DOCUMENT><NOTACOMMAND>x</DOCUMENT>");
            reply = RemoteUtil.readMessage(in);
            assertTrue(reply.contains("<WRONGCOMMAND>") && reply.contains("WRONG COMMAND"), reply);

            RemoteUtil.sendMessage(out, "<INIT>t</INIT>");
            assertInstanceOf(InitCommand.class, RemoteUtil.getCommand(in));
            RemoteUtil.sendMessage(out, "<STATUS><COMMANDID>99999</COMMANDID></STATUS>");
            RemoteCommand status = RemoteUtil.getCommand(in);
            assertInstanceOf(StatusCommand.class, status);
            assertEquals("COMMANDID_ERRROR", status.getValue("NAMEDSTATUS"));
        }
    }
}
