/*
 * Opens a separate Swing window that hosts a secondary Chromium browser showing the web app's
 * expandable-terminal route, and keeps it in step with the terminal on the home page frame.
 * openPage builds the window once. When the page finishes loading, onFrameLoadFinised installs
 * Java callbacks on window, pushes the starting state as JSON and starts the expandable terminal
 * thread. While the page is open, appendLine, clearTerminal, showWarning and getContentsFromUI
 * reach window.expandableTerminal through executeJavaScript, and each does so only when the frame
 * is set and isOpen is true. closePage undoes all of it: it copies a state snapshot back to the
 * home frame, swaps the terminal threads, unhides the home elements and disposes the browser and
 * window.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.terminal.TerminalManagement;
import com.belnozo.controller.terminal.TerminalState;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.utilities.Log;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.js.JsArray;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;

public class ExpandableTerminalPage extends Model {

    private static final String CLASS_NAME = ExpandableTerminalPage.class.getSimpleName();

    /**
     * Property name that the listener in registerJavaScriptBridge waits for on EditButtonsPage
     * before it refreshes the custom buttons on both pages.
     */
    public static final String EDIT_BUTTONS_PAGE_CLOSED = "EDIT_BUTTONS_PAGE_CLOSED";

    /**
     * Null means no window exists yet; openPage checks this to decide whether to build one, and
     * closePage sets it back to null.
     */
    private JFrame mJFrameMain = null;
    private Frame mJFrameParent = null;
    /**
     * Home page frame passed in by the caller; closePage syncs state back into it, and the
     * edit-buttons callback refreshes its custom buttons.
     */
    private com.teamdev.jxbrowser.frame.Frame mAngularBaseFrame = null;
    /**
     * Main frame of the secondary browser, set on the first finished load and cleared in
     * closePage, so the public script methods do nothing before load or after close.
     */
    private com.teamdev.jxbrowser.frame.Frame mExpandableFrame = null;
    private Browser mJxBrowser = null;
    private Document mJxDocument = null;

    private TerminalManagement terminalManagement = null;

    /**
     * Limits the setup in onFrameLoadFinised to the first load that has a document, since
     * LoadFinished can fire again for later navigations; closePage resets it.
     */
    private boolean initialized = false;

    private String msURL = "";
    private String msPageTitle = "";
    private String httpServerPath = "";

    private Element headTerminal = null;
    private Element collapseTerminal = null;

    /**
     * Set in openPage and cleared first thing in closePage, so calls that arrive during teardown
     * skip their scripts.
     */
    public boolean isOpen = false;

    private DeviceConnectionDetectAndMonitor deviceConnectionDetectAndMonitor = null;
    private TerminalState terminalState = null;

    /**
     * Lines sent as the "contents" array of the state JSON when the page first loads.
     */
    private List<String> initialContents = new ArrayList<>();

    /**
     * Only stores references; no browser or window exists until openPage is called.
     */
    public ExpandableTerminalPage(Frame parent, TerminalManagement terminalManagement,
                                  DeviceConnectionDetectAndMonitor deviceConnectionDetectAndMonitor,
                                  com.teamdev.jxbrowser.frame.Frame mJxFrame,
                                  String httpServerPath,
                                  TerminalState terminalState) {
        this.mJFrameParent = parent;
        this.mAngularBaseFrame = mJxFrame;

        this.terminalManagement = terminalManagement;
        this.deviceConnectionDetectAndMonitor = deviceConnectionDetectAndMonitor;
        this.httpServerPath = httpServerPath;
        this.terminalState = terminalState;

    }

    public void setInitialContents(List<String> contents) {
        // Stores a copy, and null becomes an empty list, so the state JSON always has an array. It
        // takes effect only if called before the first load finishes.
        this.initialContents = contents != null ? new ArrayList<>(contents) : new ArrayList<>();
    }

    /**
     * Stores the two home page elements so that closePage can remove their hidden attribute. If
     * the window already exists, only the flag and the elements are updated.
     */
    public void openPage(boolean modal, Element headTerminal, Element collapseTerminal) {
        this.isOpen = true;
        this.headTerminal = headTerminal;
        this.collapseTerminal = collapseTerminal;

        if (mJFrameMain == null) {
            initializeComponents(mJFrameParent, modal);
        }
    }

    /**
     * The order matters: the expandable thread stops before the snapshot is read, so no new lines
     * arrive while the home terminal is rebuilt, and the home thread restarts only after the sync.
     */
    public void closePage(int errCode) {
        try {
            this.isOpen = false;

            // When the home custom-button toggle reports this status string, it is clicked once to
            // change it.
            if (HomePage.showCustomButtonStatus.equalsIgnoreCase("terminal_icon btn-default")) {
                HomePage.showCustomButtonToggle.click();
            }

            terminalManagement.expandablePageTerminalThread.stopTerminalThread();
            Log.debug(CLASS_NAME, "Stopped terminal thread");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs in finally, so sync and teardown happen even if stopping the thread
            // throws; both frames are needed because the snapshot is read from one and written to
            // the other.
            if (mExpandableFrame != null && mAngularBaseFrame != null) {
                try {
                    // Evaluates to null when the page lacks getStateSnapshot, which skips the
                    // sync. The returned text is spliced as a literal expression, so it must be
                    // valid JavaScript such as a JSON object.
                    String snapshotJson = (String) mExpandableFrame.executeJavaScript(
                            "window.expandableTerminal && window.expandableTerminal.getStateSnapshot ? " +
                                    "window.expandableTerminal.getStateSnapshot() : null");

                    if (snapshotJson != null) {
                        // The script runs inside productComponent's zone so the home page sees the
                        // updates. It clears the home terminal, replays each snapshot line, then
                        // copies the three checkboxes and the break-line text into the controls by
                        // id, with a default when breaklineText is empty or missing.
                        StringBuilder js = new StringBuilder();
                        js.append("if(window.productComponent){");
                        js.append("window.productComponent.zone.run(() => { ");
                        js.append("var snapshot = ").append(snapshotJson).append(";");
                        js.append("window.productComponent.clearTerminalContent();");
                        js.append("if(snapshot.contents){");
                        js.append("snapshot.contents.forEach(function(line){");
                        js.append("window.productComponent.setTerminalContent(line);");
                        js.append("});}");
                        js.append("document.getElementById('log').checked=snapshot.logEnabled;");
                        js.append("document.getElementById('notprintchars').checked=snapshot.showNonPrintable;");
                        js.append("document.getElementById('reformat_checkbox').checked=snapshot.reformatEnabled;");
                        js.append("document.getElementById('input-break-line-text').value=snapshot.breaklineText||'{0x0A}';");
                        js.append(" });}");

                        mAngularBaseFrame.executeJavaScript(js.toString());

                    }
                } catch (Exception ex) {
                    Log.error(CLASS_NAME, "[ExpandableTerminal] Failed to sync state back to home terminal: " + ex.getMessage());
                }
            }

            terminalManagement.homePageTerminalThread.startTerminalThread();
            Log.debug(CLASS_NAME, "Started home page thread");

            headTerminal.attributes().remove("hidden");
            collapseTerminal.attributes().remove("hidden");

            // Clearing the frame, flag and browser makes the next openPage create a fresh browser
            // and window and run the load setup again.
            mExpandableFrame = null;
            initialized = false;
            mJxBrowser.close();
            mJxBrowser = null;
            Log.debug(CLASS_NAME, "mJFrameMain == null: " + (mJFrameMain == null));
            mJFrameParent.setEnabled(true);
            // The window can still be null if the page is closed before the Swing task in
            // initializeComponents has run.
            if (mJFrameMain != null) {
                mJFrameMain.setVisible(false);
                mJFrameMain.dispose();
                Log.debug(CLASS_NAME, "Disposed mJFrameMain");
                mJFrameMain = null;
            }
            System.gc();
        }
    }

    public com.teamdev.jxbrowser.frame.Frame getExpandableFrame() {
        return mExpandableFrame;
    }

    /**
     * The text is escaped for a single-quoted script literal, so a title such as It's becomes
     * It\'s. The call is ignored if the page has no showWarning function.
     */
    public void showWarning(String title, String message) {
        if (mExpandableFrame != null && this.isOpen) {
            try {
                String escapedTitle = escapeJson(title);
                String escapedMessage = escapeJson(message);
                String script = "if(window.expandableTerminal && window.expandableTerminal.showWarning){" +
                        "window.expandableTerminal.showWarning('" + escapedTitle + "', '" + escapedMessage + "');" +
                        "}";
                mExpandableFrame.executeJavaScript(script);
            } catch (Exception e) {
                Log.error(CLASS_NAME, "[ExpandableTerminal] Error showing warning: " + e.getMessage());
            }
        }
    }

    /**
     * The LoadFinished listener is registered before loadUrl so that the first load is not missed.
     * If the engine returns no secondary browser, a NullPointerException is thrown before any
     * window is made.
     */
    private void initializeComponents(Frame parent, boolean modal) {

        // Start Angular's expandable terminal route in secondary browser
        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(ExpandableTerminalPage.class.getName());

        if (mJxBrowser != null) {
            mJxBrowser.navigation().on(LoadFinished.class, loadEvent -> onFrameLoadFinised(loadEvent));
        } else {
            throw new NullPointerException("Secondary browser is null.");
        }

        // Create Swing JFrame with JXBrowser view
        SwingUtilities.invokeLater(() -> {
            BrowserView view = BrowserView.newInstance(mJxBrowser);
            view.dragAndDrop().disable();
            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(view, BorderLayout.CENTER);

            mJFrameMain = new JFrame();
            // A modal page disables the parent window while the expanded window is shown.
            parent.setEnabled(!modal);

            if (msPageTitle.isEmpty()) {
                msPageTitle = "Expanded Terminal";
            }
            mJFrameMain.setTitle(msPageTitle);
            // Closing the window by its title bar runs the same teardown as closePage.
            mJFrameMain.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    closePage(1);
                }
            });
            mJFrameMain.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            mJFrameMain.add(panelBody, BorderLayout.CENTER);
            mJFrameMain.setLocationRelativeTo(parent);
            // The 900 by 700 size is what the window restores to when it is taken out of the
            // maximized state set below.
            mJFrameMain.setSize(900, 700);
            mJFrameMain.setIconImage(parent.getIconImage());
            mJFrameMain.setVisible(true);
            mJFrameMain.setExtendedState(JFrame.MAXIMIZED_BOTH);
        });

        // The route is a hash fragment on the server path, so the server only serves the app root
        // and the app picks the expandable view.
        mJxBrowser.navigation().loadUrl(httpServerPath + "/#/expandable-terminal");
    }

    /**
     * Adds window.expandableTerminalPage.isFRS and the window functions named *FromJs. These
     * callbacks run on the browser's thread; most pass their work to the Swing event thread and
     * return null at once, so page scripts never wait on dialogs or device I/O.
     */
    private void registerJavaScriptBridge(com.teamdev.jxbrowser.frame.Frame frame) {
        JsObject window = (JsObject) frame.executeJavaScript("window");

        JsObject pageObj = (JsObject) frame.executeJavaScript("({})");
        pageObj.putProperty("isFRS", (JsFunctionCallback) args -> {
            return isFRS();
        });
        window.putProperty("expandableTerminalPage", pageObj);

        // Register Java callbacks - delegating to shared TerminalManagement methods
        window.putProperty("sendCommandFromJs", (JsFunctionCallback) args -> {
            // The first argument must be a JavaScript string; any other type throws
            // ClassCastException inside the callback.
            String command = (String) args[0];
            SwingUtilities.invokeLater(() -> {
                terminalManagement.sendCommandFromExpandable(command, mJFrameMain, deviceConnectionDetectAndMonitor);
            });
            return null;
        });

        window.putProperty("clearTerminalFromJs", (JsFunctionCallback) args -> {
            SwingUtilities.invokeLater(() -> {
                terminalManagement.clearTerminal();
            });
            return null;
        });

        window.putProperty("saveTerminalFromJs", (JsFunctionCallback) args -> {
            SwingUtilities.invokeLater(() -> {
                terminalManagement.saveTerminalToFile(mJFrameMain);
            });
            return null;
        });

        window.putProperty("customButtonClickFromJs", (JsFunctionCallback) args -> {
            String command = (String) args[0];
            // JavaScript numbers arrive as Number, so the value goes through intValue; for example
            // 4.0 becomes 4.
            int promptForNBytes = ((Number) args[1]).intValue();
            SwingUtilities.invokeLater(() -> {
                terminalManagement.executeCustomButton(command, promptForNBytes, mJFrameMain, deviceConnectionDetectAndMonitor);
            });
            return null;
        });

        window.putProperty("onCheckboxChangeFromJs", (JsFunctionCallback) args -> {
            boolean logEnabled = (Boolean) args[0];
            boolean showNonPrintable = (Boolean) args[1];
            boolean reformatEnabled = (Boolean) args[2];
            String breaklineText = (String) args[3];
            // Unlike the other callbacks, this one updates terminal settings directly on the
            // callback thread.
            terminalManagement.updateCheckboxStates(logEnabled, showNonPrintable, reformatEnabled, breaklineText);
            return null;
        });

        // Opens a modal EditButtonsPage owned by the expanded window, with the FRS flag of the
        // selected device. When it closes, both pages get fresh button data and the home
        // collapsible-terminal button is rebuilt; the cast requires the parent to be a JFrame.
        window.putProperty("editButtonsFromJs", (JsFunctionCallback) args -> {
            SwingUtilities.invokeLater(() -> {
                DeviceManager dm = DeviceManagerList.get().getDeviceManagerSelected();
                EditButtonsPage editPage = new EditButtonsPage(mJFrameMain, dm != null && dm.isFRS());
                editPage.addPropertyChangeListener(ExpandableTerminalPage.EDIT_BUTTONS_PAGE_CLOSED, evt -> {
                    refreshCustomButtons();
                    if (mAngularBaseFrame != null) {
                        String buttonData = terminalManagement.buildCustomButtonsJsonEscaped();
                        // The escaped JSON variant is used because the data is placed inside a
                        // single-quoted string literal here, while refreshCustomButtons inserts
                        // raw JSON as an object literal.
                        mAngularBaseFrame.executeJavaScript("window.productComponent.zone.run(() => {window.productComponent.terminal_getCustomButtons('" + buttonData + "')});");
                        if (collapseTerminal != null) {
                            terminalManagement.manageCollapsibleTerminalButton(collapseTerminal, (JFrame) mJFrameParent, deviceConnectionDetectAndMonitor);
                        }
                    }
                });
                editPage.openPage(true);
            });
            return null;
        });
    }

    private void refreshCustomButtons() {
        if (mExpandableFrame != null && this.isOpen) {
            String buttonData = terminalManagement.buildCustomButtonsJsonRaw();
            String script = "if(window.expandableTerminal && window.expandableTerminal.refreshCustomButtons){" +
                    "window.expandableTerminal.refreshCustomButtons(" + buttonData + ");" +
                    "}";
            mExpandableFrame.executeJavaScript(script);
        }
    }

    /**
     * Builds one JSON object such as
     * {"contents":["a","b"],"customButtons":[...],"logEnabled":true,"showNonPrintable":false,"reformatEnabled":true,"breaklineText":"..."}.
     * Booleans are appended as bare true or false, and null contents gives an empty array.
     */
    private String buildTerminalStateJson(List<String> contents) {
        StringBuilder json = new StringBuilder();
        json.append("{");

        json.append("\"contents\":[");
        if (contents != null) {
            for (int i = 0; i < contents.size(); i++) {
                if (i > 0) json.append(",");
                json.append("\"").append(escapeJsonValue(contents.get(i))).append("\"");
            }
        }
        json.append("],");

        json.append("\"customButtons\":").append(terminalManagement.buildCustomButtonsJsonRaw()).append(",");

        json.append("\"logEnabled\":").append(terminalState.isLogEnabled()).append(",");
        json.append("\"showNonPrintable\":").append(terminalState.isShowNonPrintable()).append(",");
        json.append("\"reformatEnabled\":").append(terminalState.isReformatEnabled()).append(",");
        json.append("\"breaklineText\":\"").append(escapeJsonValue(terminalState.getBreaklineText())).append("\"");

        json.append("}");
        return json.toString();
    }

    /**
     * Backslashes are replaced first so the backslashes added by later steps are not doubled
     * again. Double quotes are left alone because the result goes inside single quotes, and null
     * becomes an empty string.
     */
    private String escapeJson(String input) {
        if (input == null) return "";
        return input.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\t", "\\t");
    }

    /**
     * This is the double-quoted counterpart of escapeJson, for JSON string values; for example
     * a"b\c becomes a\"b\\c.
     */
    private String escapeJsonValue(String input) {
        if (input == null) return "";
        return input.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\t", "\\t");
    }

    /**
     * Runs on every finished load, but setup happens once, when the main frame has a document and
     * initialized is false.
     */
    private void onFrameLoadFinised(LoadFinished event) {
        event.navigation().browser().mainFrame().ifPresent(frame -> {
            frame.document().ifPresent(document -> {
                if (!initialized) {
                    mJxDocument = document;
                    mExpandableFrame = frame;

                    registerJavaScriptBridge(frame);

                    String stateJson = buildTerminalStateJson(initialContents);
                    JsObject window = (JsObject) frame.executeJavaScript("window");
                    // The state goes over as a window property instead of being spliced into the
                    // script, so the whole JSON never needs escaping as a script literal. The
                    // property is cleared afterwards.
                    window.putProperty("__terminalStateJson", stateJson);
                    frame.executeJavaScript(
                        "if(window.expandableTerminal && window.expandableTerminal.syncState){" +
                        "  window.expandableTerminal.syncState(window.__terminalStateJson);" +
                        "}" +
                        "window.__terminalStateJson = null;"
                    );

                    // Starts the expandable terminal thread with the live frame, window and
                    // document once the bridge and state are in place.
                    terminalManagement.startExpandableTerminalThread(frame, mJFrameMain, mJxDocument, deviceConnectionDetectAndMonitor);

                    initialized = true;
                    Log.debug(CLASS_NAME, "Expandable terminal initialized with Angular route");
                }
            });
        });
    }

    /**
     * The call is ignored before the first load or after close, and script errors are logged, not
     * thrown.
     */
    public void appendLine(String line) {
        if (mExpandableFrame != null && this.isOpen) {
            try {
                String escapedLine = escapeJson(line);
                mExpandableFrame.executeJavaScript("if(window.expandableTerminal && window.expandableTerminal.appendLine){window.expandableTerminal.appendLine('" + escapedLine + "');}");
            } catch (Exception e) {
                Log.error(CLASS_NAME, "[ExpandableTerminal] Error executing appendLine script: " + e.getMessage());
            }
        }
    }

    /**
     * Unlike the other script methods, a script failure here reaches the caller.
     */
    public void clearTerminal() {
        if (mExpandableFrame != null && this.isOpen) {
            mExpandableFrame.executeJavaScript("if(window.expandableTerminal){window.expandableTerminal.clear();}");
        }
    }

    /**
     * Returns false when no device is selected. The page also calls it through
     * expandableTerminalPage.isFRS.
     */
    public boolean isFRS() {
        DeviceManager dm = DeviceManagerList.get().getDeviceManagerSelected();
        return dm != null && dm.isFRS();
    }

    public boolean isDeveloperMode() {
        return ChromiumEngine.getInstance().IsDeveloperMode();
    }

    /**
     * Returns an empty list when the page is not open or lacks getContents. Null array items are
     * skipped, and other items are turned into text with toString.
     */
    public List<String> getContentsFromUI() {
        List<String> contents = new ArrayList<>();
        if (mExpandableFrame != null && this.isOpen) {
            try {
                Object result = mExpandableFrame.executeJavaScript(
                    "window.expandableTerminal && window.expandableTerminal.getContents ? " +
                    "window.expandableTerminal.getContents() : []");
                if (result instanceof JsArray) {
                    JsArray arr = (JsArray) result;
                    for (int i = 0; i < arr.length(); i++) {
                        Object item = arr.get(i);
                        if (item != null) {
                            contents.add(item.toString());
                        }
                    }
                }
            } catch (Exception e) {
                Log.error(CLASS_NAME, "[ExpandableTerminal] Error getting contents from UI: " + e.getMessage());
            }
        }
        return contents;
    }
}
