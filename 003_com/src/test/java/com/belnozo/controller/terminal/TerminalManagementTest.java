package com.belnozo.controller.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.frame.Frame;

import java.awt.GraphicsEnvironment;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ScannerStandIn;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.device.DeviceMuseo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A terminal session: the command typed in the terminal goes to the scanner stand-in (SimpleServer
 * on 127.0.0.1, replies from standin/scanner-replies.txt) and its reply comes back as a terminal
 * row. Needs a display (the terminal runs while its window is displayable).
 */
class TerminalManagementTest {

    TerminalManagement terminal;
    JFrame window;
    DeviceManager manager;

    @Test
    void sendsTheTypedCommandAndShowsTheReply() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under Xvfb");
        int port = ScannerStandIn.start();

        DeviceMuseo device = new DeviceMuseo();
        Connection connection = null;
        for (int i = 0; i < 50 && connection == null; i++) {
            connection = Connection.get("ETHERNET:127.0.0.1:" + port, false);
            if (connection == null) {
                Thread.sleep(100);
            }
        }
        assertNotNull(connection, "connection to the scanner stand-in");
        device.setConnection(connection);
        manager = new DeviceManager(device, null);
        DeviceManagerList.get().addDeviceManager(manager);
        DeviceManagerList.get().setDeviceManagerSelected(manager);

        Frame frame = Engine.newInstance(RenderingMode.OFF_SCREEN).newBrowser().mainFrame().get();
        Document doc = frame.document().get();
        Element root = doc.documentElement().get();
        Element terminalText = add(doc, root, "div", "terminalText");
        add(doc, root, "button", "terminalSend");
        add(doc, add(doc, root, "div", "notprintcharsBox"), "input", "notprintchars");
        add(doc, root, "input", "log");
        add(doc, root, "input", "reformat_checkbox");
        ((InputElement) add(doc, root, "input", "input-break-line-text")).value("{0x0A}");
        InputElement command = (InputElement) add(doc, root, "input", "terminalCommand");

        SwingUtilities.invokeAndWait(() -> {
            window = new JFrame("terminal");
            window.pack();
        });
        DeviceConnectionDetectAndMonitor monitor = new DeviceConnectionDetectAndMonitor();
        terminal = new TerminalManagement();
        terminal.manageTerminalEditor(root, frame, window, doc, monitor, true);
        command.value("i");
        terminal.onSendButtonClick(root, window, frame, doc, true);

        assertEquals("", command.value());
        String rows = "";
        for (int i = 0; i < 100 && !rows.contains("SQS100"); i++) {
            Thread.sleep(100);
            rows = terminalText.children().stream().map(n -> n.textContent()).collect(Collectors.joining("|"));
        }
        assertTrue(rows.startsWith("i|"), rows);
        assertTrue(rows.contains("SQS100-0001;A1.00"), rows);
    }

    @AfterEach
    void stop() throws Exception {
        if (terminal != null) {
            terminal.stopAllTerminalThreads();
        }
        if (manager != null) {
            DeviceManagerList.get().setDeviceManagerSelected(null);
            DeviceManagerList.get().removeDeviceManger(manager);
        }
        if (window != null) {
            SwingUtilities.invokeAndWait(window::dispose);
        }
    }

    private static Element add(Document doc, Element parent, String tag, String id) {
        Element e = doc.createElement(tag);
        e.attributes().put("id", id);
        parent.appendChild(e);
        return e;
    }
}
