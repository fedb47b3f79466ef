/*
 * Connects a device terminal UI to the currently selected device: the embedded browser home page
 * and a separate expandable terminal page. Background runnables run on two TerminalThread
 * instances and poll the device. They turn received bytes into lines, apply display options and
 * push each line to the page through JavaScript or the expandable page's appendLine. Send paths
 * take typed commands, turn quoted ASCII into hex for FRS devices, refuse restricted, sealed or
 * secure writes and then send the bytes. Custom buttons run built-in queries or raw hex commands;
 * their echoes and results go into mSynStringList, and the polling loops drain that list. The
 * monitor's comunicationChannelBusy flag pauses polling while a button holds the channel, and two
 * property-change events pass responses on to other listeners.
 */
package com.belnozo.controller.terminal;

import com.belnozo.model.data.formating.EnhancedStatsLogFRS;
import com.belnozo.model.data.formating.EventLogFRS;
import com.belnozo.model.data.formating.ReadIdentificationFRS;
import com.belnozo.model.data.formating.ReadVersionFRS;
import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.CustomButton;
import com.belnozo.utilities.CharsUtil;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.notification.AngularNotification;
import com.belnozo.utilities.notification.NotificationInterface;
import com.belnozo.view.jxbrowser.swing.ExpandableTerminalPage;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.DomKeyCode;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.frame.Frame;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.configuration.parametertype.ParameterIntEnum;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Extends the JGoodies binding Model so that firePropertyChange can notify listeners of the two
 * update properties declared below.
 */
public class TerminalManagement extends Model {

    /**
     * Tag passed to every Log call in this class.
     */
    private static final String CLASS_NAME = TerminalManagement.class.getSimpleName();

    // Private field
    private boolean stopTerminalSend = false;
    /**
     * Renders raw bytes as hex text for non-FRS devices when the non-printable option is on, in
     * both polling loops and the device-logger output.
     */
    private CharsUtil charsUtil = new CharsUtil();
    /**
     * Set through setProductPageNotification and used only by terminalCommandSend to report
     * refused commands on the home page; it stays null until that setter is called.
     */
    private AngularNotification mProductNotification = null;

    // Terminal State Management
    private final TerminalState terminalState = new TerminalState();

    /**
     * Set when a smart battery command has been sent
     */
    public boolean smartBatteryCmdSent = false;

    /**
     * Commands sent for the statistic page
     */
    public List<String> statisticPageCmdSent = new ArrayList<>();

    /**
     * Lines queued for display in the terminal (custom button commands and results)
     */
    public List<String> mSynStringList = null;

    /**
     * Separate terminal threads for different pages
     */
    public TerminalThread homePageTerminalThread = new TerminalThread();
    /**
     * Runs the expandable page's polling loop; both manageTerminalEditor (expandablePage true) and
     * startExpandableTerminalThread install their runnable on this one thread object.
     */
    public TerminalThread expandablePageTerminalThread = new TerminalThread();

    /**
     * Text collected from the terminal before saving it to a file
     */
    private String textToWrite = "";

    /**
     * Terminal page for expanded mode
     */
    private ExpandableTerminalPage expandableTerminalPage;

    /**
     * The page set here is the target of appendLine, warnings, clearing and saving; every use
     * checks it for null, and most also require isOpen.
     */
    public void setExpandableTerminalPage(ExpandableTerminalPage page) {
        this.expandableTerminalPage = page;
    }

    /**
     * Property fired with the device response to a smart battery command
     */
    public static final String TERMINAL_MANAGEMENT_SMART_BATTERY_UPDATE = "TERMINAL_MANAGEMENT_SMART_BATTERY_UPDATE";

    /*
     * Statistic Page
     */
    public static final String TERMINAL_MANAGEMENT_STATISTIC_PAGE_UPDATE = "TERMINAL_MANAGEMENT_STATISTIC_PAGE_UPDATE";

    /**
     * Terminal State Management
     */
    
    public TerminalState getTerminalState() {
        // The expandable polling loop reads its checkbox values from this shared state instead of
        // from DOM inputs, so updates made here take effect on the next response it handles.
        return terminalState;
    }

    public boolean isLogEnabled() {
        return terminalState.isLogEnabled();
    }

    public boolean isShowNonPrintable() {
        return terminalState.isShowNonPrintable();
    }

    public boolean isReformatEnabled() {
        return terminalState.isReformatEnabled();
    }

    public String getBreaklineText() {
        return terminalState.getBreaklineText();
    }

    /**
     * Update checkbox states from the UI.
     */
    public void updateCheckboxStates(boolean logEnabled, boolean showNonPrintable, 
                                     boolean reformatEnabled, String breaklineText) {
        // Called from the UI whenever a checkbox or the break-line text changes; the values are
        // read again on each loop pass rather than cached.
        terminalState.updateCheckboxStates(logEnabled, showNonPrintable, reformatEnabled, breaklineText);
    }

    /**
     * Getter of Custom buttons Default Terminal string
     *
     * @return list of custom buttons
     */
    public List<CustomButton> getCustomButtonsList() {
        // Returns an empty list unless the selected device is FRS, so non-FRS pages get "[]" from
        // the JSON builders below.
        List<CustomButton> buttons = new ArrayList<>();

        DeviceManager deviceManager =
                DeviceManagerList.get().getDeviceManagerSelected();
        if (deviceManager != null && deviceManager.isFRS()) {
            // The second argument is the command string that manageCollapsibleTerminalButton and
            // executeCustomButton compare against to pick a built-in query; these five must stay
            // in step with those if/else chains.
            buttons.add(new CustomButton(LRes.getString("ACT_TERMINAL_COMMAND_GET_VERSION"),
                    "getVersionButton",
                    0,
                    0));
            buttons.add(new CustomButton(LRes.getString("ACT_TERMINAL_COMMAND_GET_IDENTIFICATION"),
                    "getIdentificationButton",
                    0,
                    0));
            buttons.add(new CustomButton(LRes.getString("ACT_TERMINAL_COMMAND_GET_RAW_EVENT_LOG"),
                    "getRawEventLogButton",
                    0,
                    0));
            buttons.add(new CustomButton(LRes.getString("ACT_TERMINAL_COMMAND_GET_ENHANCED_STATISTICS"),
                    "getEnhancedStatisticsButton",
                    0,
                    0));
            buttons.add(new CustomButton(LRes.getString("ACT_TERMINAL_COMMAND_GET_ENHANCED_EVENTS"),
                    "getEnhancedEventsButton",
                    0,
                    0));
            // Configured buttons are appended after the five built-ins; if the stored text cannot
            // be parsed, the exception is swallowed and only the built-ins are returned.
            try {
                List<CustomButton> customButtons = CustomButton.convertStringToCustomButtons(ConfigProps.get().getFRSCustomButtons());
                buttons.addAll(customButtons);
            } catch (Exception e) {
                // ignore
            }
        }

        return buttons;
    }

    /**
     * Getter of Custom buttons Default Terminal string
     *
     * @return JSON string of custom buttons
     */
    public String buildCustomButtonsJsonRaw() {
        // Relies on CustomButton.toString producing one JSON object per button; for example two
        // buttons give "[a, b]" and no buttons give "[]".
        List<CustomButton> buttons = getCustomButtonsList();

        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < buttons.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(buttons.get(i).toString());
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Getter of Custom buttons Default Terminal string (with escaped double-quotes)
     *
     * @return JSON string of custom buttons
     */
    public String buildCustomButtonsJsonEscaped() {
        // Puts a backslash before every double quote so the array can sit inside a double-quoted
        // string literal; for example {"x":1} becomes {\"x\":1}.
        return buildCustomButtonsJsonRaw().replace("\"", "\\\"");
    }

    // =========================================================================
    // Thread Management Methods
    // =========================================================================

    /**
     * Stop all terminal threads. Should be called during cleanup.
     */
    public void stopAllTerminalThreads() {
        // Stops both loops so that at most one of them polls the device; both start paths call
        // this or stop the other thread first.
        homePageTerminalThread.stopTerminalThread();
        expandablePageTerminalThread.stopTerminalThread();
    }

    /**
     * Unified method to manage terminal editor for both home page and expandable page.
     *
     * @param documentElement  The HTML document element
     * @param frame            The JxBrowser frame
     * @param jframe           The Swing JFrame
     * @param document         The DOM document
     * @param deviceConnectionMonitor Device connection monitor
     * @param expandablePage   true = expandable page context, false = home page context
     */
    public void manageTerminalEditor(
            Element documentElement,
            Frame frame,
            JFrame jframe,
            Document document,
            com.belnozo.model.connection.DeviceConnectionDetectAndMonitor deviceConnectionMonitor,
            boolean expandablePage) {

        // Everything in this block depends on the terminalSend element: without it no polling
        // thread starts and no send listener is attached, although the save, clear and key
        // handlers below are still wired.
        documentElement.findElementById("terminalSend").ifPresent(findElement -> {

            documentElement.findElementById("notprintchars").ifPresent(notprintchars -> {
                // For FRS devices the non-printable checkbox is forced on and its parent is
                // hidden, so the user cannot turn it off. For other devices it starts unchecked
                // and visible.
                DeviceManager selectedManager = DeviceManagerList.get().getDeviceManagerSelected();
                if (selectedManager != null && selectedManager.isFRS()) {
                    ((InputElement) notprintchars).check();
                    ((Element) notprintchars.parent().get()).attributes().put("hidden", "true");
                } else {
                    ((InputElement) notprintchars).uncheck();
                    ((Element) notprintchars.parent().get()).attributes().remove("hidden");
                }
            });

            // Polling loop for this page. The nested ifPresent calls mean the loop runs only when
            // terminalText, log and terminalCommand all exist; any exception outside the per-pass
            // catch is swallowed.
            Runnable runnable = () -> {
                try {
                    documentElement.findElementById("terminalText").ifPresent(terminalText -> {
                        documentElement.findElementById("log").ifPresent(log -> {
                            documentElement.findElementById("terminalCommand").ifPresent(terminalCommand -> {
                                // The loop ends when the window is no longer displayable, when
                                // stopTerminalSend is set (see the unsupported-device branch) or
                                // when the thread is interrupted. Errors inside one pass are
                                // logged and polling continues.
                                while (jframe.isDisplayable() && !stopTerminalSend && !Thread.currentThread().isInterrupted()) {
                                    try {
                                        // Fixed 100 ms pause per pass; a queued synthetic line
                                        // therefore appears at most one pass later.
                                        Thread.sleep(100);

                                        // Skips the whole pass while a custom button holds the
                                        // channel, so its synchronous sendReceive is not raced by
                                        // this receive.
                                        if (!deviceConnectionMonitor.comunicationChannelBusy) {

                                            DeviceManager devManager = DeviceManagerList.get().getDeviceManagerSelected();

                                            if (devManager != null && (devManager.isMuseo() || devManager.isFRS())) {
                                                // Receive Data FROM device
                                                String response = "";
                                                byte[] responseBytes = null;
                                                if (devManager.isFRS()) {
                                                    DeviceFRS dev = (DeviceFRS) devManager.getDevice();
                                                    // FRS responses arrive as one block and are reshaped
                                                    // into the "Hex Response / ASCII Response" text
                                                    // before splitting.
                                                    responseBytes = dev.receive();
                                                    if (responseBytes != null && responseBytes.length > 0) {
                                                        response = createFRSTerminalResponseString(responseBytes);
                                                    }
                                                } else {
                                                    // Non-FRS responses may come in pieces. After the
                                                    // first non-empty read, the loop sleeps and reads
                                                    // again until a read comes back empty, then joins
                                                    // everything. For example, chunks of 20 and 12 bytes
                                                    // followed by an empty read give 32 bytes after two
                                                    // sleeps.
                                                    responseBytes = devManager.getConnection().receive();

                                                    if (responseBytes != null && responseBytes.length > 0) {
                                                        int waitTime = 50;
                                                        if (statisticPageCmdSent.size() > 0) {
                                                            // Waits longer between reads while the statistic
                                                            // page has commands outstanding: 500 ms instead of
                                                            // 50 ms.
                                                            waitTime = 500;
                                                        }
                                                        while (responseBytes != null && responseBytes.length > 0) {
                                                            Thread.sleep(waitTime);
                                                            byte[] moreResponseBytes = devManager.getConnection().receive();
                                                            if (moreResponseBytes != null && moreResponseBytes.length > 0) {
                                                                responseBytes = ArrayUtils.addAll(responseBytes, moreResponseBytes);
                                                            } else {
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    // Decoded with the platform default charset.
                                                    if (responseBytes != null) {
                                                        response = new String(responseBytes);
                                                    }
                                                }

                                                if (!response.contentEquals("")) {
                                                    Log.info(CLASS_NAME, "[terminal] from device: " + response);

                                                    String[] lines = null;
                                                    // check initial condition to split...if msg begin for "\n\r" else "\n"
                                                    if (response.contains("\n\r")) {
                                                        lines = response.split("\n\r");
                                                    } else if (response.contains("\n")) {
                                                        lines = response.split("\n");
                                                    } else
                                                        lines = response.split("\r");

                                                    boolean displayNonPrintableChars = devManager.isFRS();
                                                    // Display options are read from the page inputs on
                                                    // every response, so toggling a checkbox affects the
                                                    // next response handled.
                                                    displayNonPrintableChars = ((InputElement) documentElement.findElementById("notprintchars").get()).isChecked();
                                                    boolean breaklineFormat = ((InputElement) documentElement.findElementById("reformat_checkbox").get()).isChecked();
                                                    String breaklineText = ((InputElement) documentElement.findElementById("input-break-line-text").get()).value();

                                                    // For non-FRS devices with non-printable display on,
                                                    // the whole raw byte block is shown as a single
                                                    // hex-text line and the split lines are not used.
                                                    if (!devManager.isFRS() && displayNonPrintableChars && (responseBytes != null && responseBytes.length > 0)) {
                                                        String reponseHexText = charsUtil.replaceHexTextString(responseBytes, 0, responseBytes.length);
                                                        addLineToTerminal(reponseHexText, document, frame, terminalText, expandablePage);
                                                    } else {
                                                        if (lines != null) {
                                                            boolean asciiStarted = false;

                                                            for (String line : lines) {
                                                                // For FRS output, lines after the one starting with
                                                                // "ASCII" (the header that
                                                                // createFRSTerminalResponseString writes) go through
                                                                // makePrintableString; the header and the hex lines
                                                                // before it are left as they are.
                                                                if (displayNonPrintableChars && devManager.isFRS()) {
                                                                    if (asciiStarted) {
                                                                        line = SmartUtil.makePrintableString(line.getBytes());
                                                                    } else {
                                                                        if (line.startsWith("ASCII")) {
                                                                            asciiStarted = true;
                                                                        }
                                                                    }
                                                                }

                                                                // Each occurrence of the user's break-line text is
                                                                // replaced by a real newline, which
                                                                // addLineToTerminal then escapes as \n for the
                                                                // script.
                                                                if (devManager.isFRS() && breaklineFormat && (responseBytes != null && responseBytes.length > 0)) {
                                                                    line = line.replace(breaklineText, "\n");
                                                                }

                                                                addLineToTerminal(line, document, frame, terminalText, expandablePage);
                                                            }
                                                        }
                                                    }

                                                    // The "$>" marker is removed only for the listeners
                                                    // below; the terminal has already shown the
                                                    // unmodified lines.
                                                    response = response.replace("$>", "");
                                                    //Set reply the smart battery cmd to smart battery module
                                                    if (smartBatteryCmdSent && StringUtils.isNotBlank(response)) {
                                                        // Passing null as the old value means the event
                                                        // fires even when the response repeats the previous
                                                        // one.
                                                        firePropertyChange(TERMINAL_MANAGEMENT_SMART_BATTERY_UPDATE, null, response);
                                                    }

                                                    // Fires while any statistic-page command is
                                                    // recorded; this class only reads that list's size
                                                    // and never changes it.
                                                    if (statisticPageCmdSent.size() > 0 && StringUtils.isNotBlank(response)) {
                                                        firePropertyChange(TERMINAL_MANAGEMENT_STATISTIC_PAGE_UPDATE, null, response);
                                                    }
                                                }// != ""

                                                // Adds to the GUI terminal the strings got by mSynStringList
                                                if (mSynStringList != null) {
                                                    // Only one queued line is shown per pass, so a queue
                                                    // of five lines takes about five 100 ms passes to
                                                    // appear. Writers in manageCollapsibleTerminalButton
                                                    // lock the same list.
                                                    synchronized (mSynStringList) {
                                                        if (!mSynStringList.isEmpty()) {
                                                            String s = mSynStringList.remove(0);
                                                            addLineToTerminal(s, document, frame, terminalText, expandablePage);
                                                        }
                                                    }
                                                }

                                                boolean displayNonPrintableChars = devManager.isFRS();
                                                displayNonPrintableChars = ((InputElement) documentElement.findElementById("notprintchars").get()).isChecked();

                                                // When the log checkbox is on, the device's
                                                // accumulated terminal strings are split on "<br>"
                                                // and each piece is added as a line. The buffer is
                                                // then emptied so the same text is not shown on the
                                                // next pass.
                                                if (((InputElement) log).isChecked()) {
                                                    // Add strings from device logger
                                                    if (!devManager.getDevice().getTerminalStrings().contentEquals("")) {
                                                        String[] lines = devManager.getDevice().getTerminalStrings().split("<br>");

                                                        for (String line : lines) {
                                                            // Same hex rendering rule as for responses: non-FRS
                                                            // devices with non-printable display on show each
                                                            // logger line as hex text.
                                                            if (!devManager.isFRS() && displayNonPrintableChars) {
                                                                addLineToTerminal(charsUtil.replaceHexTextString(line.getBytes(), 0, line.getBytes().length), document, frame, terminalText, expandablePage);
                                                            } else
                                                                addLineToTerminal(line, document, frame, terminalText, expandablePage);
                                                        }
                                                        devManager.getDevice().setTerminalStrings("");
                                                    }
                                                }

                                            } else {
                                                // An unselected or unsupported device ends the loop
                                                // through the flag checked in the while condition.
                                                stopTerminalSend = true;
                                            }
                                        }

                                    } catch (Exception f) {
                                        // Per-pass failures, including missing inputs or a null
                                        // read, are logged and the loop goes on to its next pass.
                                        Log.info(CLASS_NAME, f.toString());
                                    }
                                }
                                // Clears the stop flag when the loop exits so that a later call
                                // can start a new loop.
                                stopTerminalSend = false;
                            });
                        });
                    });
                } catch (Exception e) {
                    // ignore
                }
            };


            // Stop all terminal threads before starting the new one
            stopAllTerminalThreads();

            // Start the thread that manage the data terminal
            if (expandablePage) {
                // After both threads were stopped above, the runnable goes to the thread for this
                // context, so home and expandable loops never poll at the same time.
                expandablePageTerminalThread.setRunnable(runnable);
                expandablePageTerminalThread.startTerminalThread();
            } else {
                homePageTerminalThread.setRunnable(runnable);
                homePageTerminalThread.startTerminalThread();
            }

            // Main Terminal Send Block Management
            // Execute the click event of send button which will send commands to connected device
            if (findElement.eventListeners(EventType.CLICK, false).size() == 0) {
                // Attached only when the button has no click listener yet, so calling
                // manageTerminalEditor again for the same page does not stack handlers.
                findElement.addEventListener(EventType.CLICK, clickEvent -> {
                    onSendButtonClick(documentElement, jframe, frame, document, expandablePage);
                }, false);
            }
        });

        // Terminal Save Text Management
        documentElement.findElementById("terminalSaveText").ifPresent(terminalSaveText -> {
            // Guarded the same way as the send button, for the same reason.
            if (terminalSaveText.eventListeners(EventType.CLICK, false).size() == 0) {
                terminalSaveText.addEventListener(EventType.CLICK, clickEvent -> {
                    documentElement.findElementById("terminalText").ifPresent(terminalText -> {
                        // The field is reset on each click and then filled with the textContent of
                        // every div row under terminalText, each followed by CRLF.
                        textToWrite = "";
                        terminalText.findElementsByTagName("div").forEach(findElement -> {
                            textToWrite += findElement.textContent() + "\r\n";
                        });
                        saveTerminalTextManagement(textToWrite, jframe);
                    });
                }, false);
            }
        });

        // Terminal Clear Text Management
        documentElement.findElementById("terminalClearText").ifPresent(terminalSaveText -> {
            if (terminalSaveText.eventListeners(EventType.CLICK, false).size() == 0) {
                terminalSaveText.addEventListener(EventType.CLICK, clickEvent -> {
                    documentElement.findElementById("terminalText").ifPresent(terminalText -> {
                        // Clears the page's own terminal model through productComponent inside its
                        // zone so the page sees the change.
                        String exeScript = "window.productComponent.zone.run(" +
                                "() => { window.productComponent.clearTerminalContent(); });";
                        frame.executeJavaScript(exeScript);

                        // If it is the expandable page then also clear the terminal text element
                        if (expandablePage) {
                            // On the expandable page the appended div rows live directly in this
                            // element, so they are removed as well.
                            terminalText.textContent("");
                        }
                    });
                }, false);
            }
        });

        // Wires Enter-key sending for the same three elements.
        manageTerminalKeyEvents(documentElement, jframe, frame, document, expandablePage);
    }

    /**
     * Sends the command typed in the terminal command box
     */
    public void onSendButtonClick(
            Element documentElement,
            JFrame jframe,
            Frame frame,
            Document document,
            boolean expandablePage) {
        // Requires all three elements; an empty command box or an unselected or unsupported device
        // means nothing is sent.
        documentElement.findElementById("terminalText").ifPresent(terminalText -> {
            documentElement.findElementById("log").ifPresent(log -> {
                documentElement.findElementById("terminalCommand").ifPresent(terminalCommand -> {
                    DeviceManager devManager = DeviceManagerList.get().getDeviceManagerSelected();

                    if (devManager != null && (devManager.isMuseo() || devManager.isFRS())) {
                        String cmdToSend = ((InputElement) terminalCommand).value();
                        boolean isEmptyInput = cmdToSend.isEmpty();
                        if (isEmptyInput) {
                            return;
                        }
                        terminalCommandSend(terminalCommand, log, terminalText, devManager, cmdToSend, jframe, document, frame, expandablePage);
                    }
                });
            });
        });
    }

    /**
     * Manage key events for terminal edit box
     * Sends the typed command to the connected device when Enter is pressed
     */
    public void manageTerminalKeyEvents(
            Element documentElement, JFrame jframe, Frame frame, Document document, boolean expandablePage) {

        documentElement.findElementById("terminalText").ifPresent(terminalText -> {
            documentElement.findElementById("log").ifPresent(log -> {
                documentElement.findElementById("terminalCommand").ifPresent(terminalCommand -> {
                    // Send the command to the connected device on Enter
                    if (terminalCommand.eventListeners(EventType.KEY_DOWN, false).size() == 0) {
                    terminalCommand.addEventListener(EventType.KEY_DOWN, event -> {
                        String cmdToSend = ((InputElement) terminalCommand).value();

                        if (event instanceof com.teamdev.jxbrowser.dom.event.KeyEvent keyEvent) {
                            DomKeyCode keyCode = keyEvent.domKeyCode();
                            // Both the main Enter key and the numeric keypad Enter send the
                            // command.
                            if (keyCode.equals(DomKeyCode.ENTER) || (keyCode.equals(DomKeyCode.NUMPAD_ENTER))) {
                                boolean isEmptyInput = cmdToSend.isEmpty();
                                if (isEmptyInput) {
                                    return;
                                }

                                // The device is looked up at key-press time, so a switch of the
                                // selected device between presses is respected.
                                DeviceManager devManager = DeviceManagerList.get().getDeviceManagerSelected();
                                if (devManager != null && (devManager.isMuseo() || devManager.isFRS())) {

                                    terminalCommandSend(terminalCommand, log, terminalText, devManager, cmdToSend, jframe, document, frame, expandablePage);
                                }// if devManager
                            }//if enter key was pressed
                        }//if event is a key event
                    }, false);
                    }
                });
            });
        });
    }

    /**
     * Replaces each double-quoted segment with the hex text that CharsUtil.asciiStringToHexString
     * returns for its contents and leaves the rest unchanged. Text without quotes is returned as
     * is.
     */
    public static String convertAsciiInQuotes (String cmdToSend) throws Exception {
        if (cmdToSend.contains("\"")) {

            // Positions of every double quote, in order, so quotes can be paired first with
            // second, third with fourth, and so on.
            List<Integer> quotationIndices = new ArrayList();
            for (int i = 0; i < cmdToSend.length(); i++) {
                char c = cmdToSend.charAt(i);
                if (c == '"') {
                    quotationIndices.add(i);
                }
            }

            // An odd count, such as a single quote, throws; callers log the message and do not
            // send the command.
            if (quotationIndices.size() % 2 != 0) {
                throw new Exception("Quotation marks in message are unbalanced.");
            }

            HashMap<String, String> replacements = new HashMap();
            // Takes pairs from the front: indices [0, 3, 7, 9] give the segments 0..3 and 7..9.
            // subList keeps only the remaining indices after each step.
            while (quotationIndices.size() > 0) {
                int start = quotationIndices.get(0);
                int end = quotationIndices.get(1);
                quotationIndices = quotationIndices.subList(2, quotationIndices.size());

                // The key keeps both quote characters, so only the quoted form is replaced later;
                // the value is built from the text between them.
                String quotedText = cmdToSend.substring(start, end + 1);
                replacements.put(quotedText, CharsUtil.asciiStringToHexString(quotedText.substring(1, quotedText.length() - 1)));
            }

            // Each key is replaced everywhere in the command, so identical quoted segments share
            // one map entry and are all converted.
            for (Map.Entry<String, String> replace : replacements.entrySet()) {
                cmdToSend = cmdToSend.replace(replace.getKey(), replace.getValue());
            }
        }

        return cmdToSend;
    }

    /**
     * Shared send path for the button click and the Enter key on both pages. FRS commands are
     * normalised and checked before sending; Museo commands are sent as typed. After a send, the
     * command is echoed and the input box is cleared.
     */
    private void terminalCommandSend(Element terminalCommand, Element log, Element terminalText, DeviceManager devManager, String cmdToSend, JFrame jframe, Document doc, Frame frame, boolean expandablePage) {
        try {
            // Send Data TO device
            if (devManager.isFRS()) {
                DeviceFRS dev = (DeviceFRS) devManager.getDevice();
                // Quoted ASCII is converted before whitespace is stripped; the other order would
                // remove spaces inside quotes. For example "01 02" and "0102" send the same bytes.
                cmdToSend = convertAsciiInQuotes(cmdToSend);
                cmdToSend = cmdToSend.replaceAll("\\s", "");

                // Outside secure mode, a command whose upper-cased text starts with any restricted
                // prefix is refused. The expandable page gets a dialog and the home page gets an
                // error notification; nothing is sent and the input is kept.
                if (!com.belnozo.controller.system.ChromiumEngine.getInstance().IsSecureMode()
                        && StringUtils.startsWithAny(cmdToSend.toUpperCase(), DeviceFRS.restrictedCommands)) {
                    if (expandablePage) {
                        if (expandableTerminalPage != null) {
                            String title = LRes.getString("HOME_PAGE_INFORMATION_TITLE");
                            String message = LRes.getString("ACT_TERMINAL_FRS_RESTRICTED");
                            expandableTerminalPage.showWarning(title, message);
                        }
                    } else {
                        mProductNotification.show(NotificationInterface.TYPE.ERROR, LRes.getString("ACT_TERMINAL_FRS_RESTRICTED"));
                    }
                    return;
                }
                // At least eight characters are needed because characters 4 to 7 of the hex text
                // are read as the parameter code; for "AABB0102FF" that code is "0102".
                if (cmdToSend.length() >= 8) {
                    boolean isSealedTag = (cmdToSend.startsWith(SmartUtil.byteArrayToHexString(DeviceFRS.WRITE_CONFIGURATION_ITEM))) &&
                            com.belnozo.model.Model.getInstance().getCommonData().getCryptographyUtil().isSealedTag(cmdToSend.substring(4, 8));
                    String protection = null;
                    if (cmdToSend.startsWith(SmartUtil.byteArrayToHexString(DeviceFRS.WRITE_CONFIGURATION_ITEM))) {
                        Parameter param = devManager.getConf().getParameterByCode(cmdToSend.substring(4, 8));
                        if (param != null) {
                            protection = param.getProtection();
                        }
                    }
                    // A write to a sealed tag or to a parameter marked SECURE is refused unless
                    // super-user mode is active for this frame; the warning goes to the page that
                    // sent it.
                    if ((isSealedTag || (protection != null && protection.contentEquals("SECURE")))
                            && !com.belnozo.controller.system.ChromiumEngine.getInstance().isSuperUserMode(frame)) {
                        if (expandablePage) {
                            if (expandableTerminalPage != null) {
                                String title = LRes.getString("HOME_PAGE_INFORMATION_TITLE");
                                String message = LRes.getString("ACT_TERMINAL_REQ_SUPER");
                                expandableTerminalPage.showWarning(title, message);
                            }
                        } else {
                            mProductNotification.show(NotificationInterface.TYPE.WARNING, LRes.getString("ACT_TERMINAL_REQ_SUPER"));
                        }
                        return;
                    }
                }
                // The command must be plain hex text by now; conversion errors are caught below
                // and logged.
                byte[] byteCmd = SmartUtil.hexStringToByteArray(cmdToSend);
                dev.sendBytes(byteCmd);
            } else
                devManager.getConnection().send(cmdToSend);// Museo

            ((InputElement) terminalCommand).value("");
            // Escape special characters for JavaScript string
            String escapedCmd = cmdToSend.replace("\\", "\\\\")
                                         .replace("\r", "\\r")
                                         .replace("\n", "\\n")
                                         .replace("'", "\\'");
            // Echoes the command into the page's terminal. Backslashes are escaped first so the
            // backslashes added for quotes and line breaks are not doubled; for example a'b
            // becomes a\'b inside the script string.
            String exeScript = "window.productComponent.zone.run(" +
                    "() => { window.productComponent.setTerminalContent('" + escapedCmd + "'); });";
            frame.executeJavaScript(exeScript);

            if (expandablePage) {
                // The expandable page also keeps its own div row per line, which its save and
                // clear handlers rely on.
                Element terminalRow = doc.createElement("div");
                terminalRow.textContent(cmdToSend);
                terminalText.appendChild(terminalRow);
            }
            // For OEM scan engines, a command containing "$HA00" or "$AE" is followed after a
            // 2-second pause by a "$S" command sent through this same method.
            if ((cmdToSend.contains("$HA00") || cmdToSend.contains("$AE")) && devManager.isOemScanEngine()) {
                Thread.sleep(2000);
                terminalCommandSend(terminalCommand, log, terminalText, devManager, "$S", jframe, doc, frame, expandablePage);
            }

        } catch (Exception e) {
            // Any failure, including unbalanced quotes or bad hex, is only logged; the input is
            // then not cleared.
            Log.error(CLASS_NAME, e.getMessage());
        }
    }

    /**
     * Appends a line of text to the terminal display.
     *
     * @param line The text line to append to the terminal
     * @param doc The DOM document
     * @param frame The JxBrowser frame for JavaScript execution
     * @param terminalText The terminal text element
     * @param expandablePage true if this is for the expanded terminal page
     */
    private void addLineToTerminal(String line, Document doc, Frame frame, Element terminalText, boolean expandablePage) {
        // Escape special characters for JavaScript string
        String modifiedLine = line.replace("\\", "\\\\")
                                  .replace("\r", "\\r")
                                  .replace("\n", "\\n")
                                  .replace("'", "\\'");

        // Sends the escaped line to productComponent.setTerminalContent inside its zone; without
        // the escaping, a quote or line break in device output would break the script string.
        String exeScript = "window.productComponent.zone.run(" +
                "() => { window.productComponent.setTerminalContent('" + modifiedLine + "'); });";
        frame.executeJavaScript(exeScript);

        //Adds the line to UI
        if (expandablePage) {
            // Keep the terminal automatically scroll down
            Element terminalRow = doc.createElement("div");
            // textContent sets the row as text, so device output is never parsed as markup.
            terminalRow.textContent(line);
            terminalText.appendChild(terminalRow);
            // Scrolling each new row into view keeps the expandable terminal showing the latest
            // output.
            terminalRow.scrollIntoView(com.teamdev.jxbrowser.dom.Element.AlignTo.TOP);
        } else {
            // The home page scrolls by setting the terminal's scrollTop to its scrollHeight after
            // each line.
            exeScript = "window.productComponent.zone.run(" +
                    "() => { var t = window.document.getElementById(\"terminalText\"); t.scrollTop = t.scrollHeight; });";
            frame.executeJavaScript(exeScript);
        }
    }

    /**
     * Terminal - Get saved text file
     * @param terminalText String
     * @param jframe JFrame
     */
    private void saveTerminalTextManagement (String terminalText, JFrame jframe) {
        // Writes the text collected by the save click to a file the user picks. Failures,
        // including a cancelled or unwritable file, are only logged.
        try {
            String fileExtension = ".txt";

            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Save");
            fileChooser.setFileFilter(new FileNameExtensionFilter(fileExtension, fileExtension.replace(".","")));
            int userSelection = fileChooser.showSaveDialog(jframe);

            if (userSelection == JFileChooser.APPROVE_OPTION) {
                File fileToSave = fileChooser.getSelectedFile();
                BufferedWriter writer;
                // A path ending in ".txt" is used as it is; otherwise ".txt" is appended, so "log"
                // becomes "log.txt".
                if (fileToSave.getAbsolutePath().endsWith(".txt")) {
                    writer = new BufferedWriter(new FileWriter(new File(fileToSave.getAbsolutePath())));
                } else {
                    writer = new BufferedWriter(new FileWriter(new File(fileToSave.getAbsolutePath() + fileExtension)));
                }

                try {
                    writer.write(terminalText);
                } finally {
                    writer.close();
                }

                Log.info(CLASS_NAME, "Save Terminal Text file as file: " + fileToSave.getAbsolutePath() +
                        ", imgFilePath = " + fileToSave.getAbsolutePath() + ", fileExtension = " + fileExtension);
            }
        } catch (Exception ex) {
            Log.info(CLASS_NAME, ex.toString());
        }
    }

    /**
     * Binds a click handler to each element with id collapsibleTerminalButton inside the custom
     * button container. The command comes from its data-command attribute and the number of bytes
     * to prompt for from data-promptForNBytes.
     */
    public void manageCollapsibleTerminalButton(
            Element startingElement,
            JFrame jframe,
            com.belnozo.model.connection.DeviceConnectionDetectAndMonitor deviceConnectionMonitor) {

        startingElement.findElementById("custom_buttons_container").ifPresent(btnContainer -> {
            btnContainer.findElementsById("collapsibleTerminalButton").forEach(buttonElement -> {
                if (buttonElement.eventListeners(EventType.CLICK, false).size() == 0) {
                    buttonElement.addEventListener(EventType.CLICK, clickEvent -> {
                        Log.info(CLASS_NAME, ">>>>>> " + buttonElement.textContent() + " is clicked <<<<<<");

                        try {
                            // Pauses the polling loop for the whole command; the finally block
                            // clears the flag again even after an error.
                            deviceConnectionMonitor.comunicationChannelBusy = true;
                            DeviceManager devManager = DeviceManagerList.get().getDeviceManagerSelected();
                            String cmd = buttonElement.attributes().get("data-command");
                            // A missing or non-numeric attribute throws here; the exception is
                            // ignored, so the click does nothing.
                            int promptForNBytes = Integer.parseInt(buttonElement.attributes().get("data-promptForNBytes"));

                            if (devManager != null && devManager.isFRS()) {
                                // ------ SEND TO DEVICE SYNC ---------
                                String result = null;

                                // Allow for some built in commands as well
                                if (cmd.contentEquals("getRawEventLogButton")) {
                                    // These command names match the built-in buttons created in
                                    // getCustomButtonsList.
                                    result = getEventLog();
                                } else if (cmd.contentEquals("getEnhancedEventsButton")) {
                                    result = getEnhancedEventLog();
                                } else if (cmd.contentEquals("getEnhancedStatisticsButton")) {
                                    result = getEnhancedStatistics();
                                } else if (cmd.contentEquals("getVersionButton")) {
                                    result = getVersion();
                                } else if (cmd.contentEquals("getIdentificationButton")) {
                                    result = getIdentification();
                                } else {
                                    DeviceFRS dev = (DeviceFRS) devManager.getDevice();
                                    // Any other command is treated as hex text and sent as raw
                                    // bytes.
                                    byte[] cmdBytes = SmartUtil.hexStringToByteArray(cmd);

                                    // The user's hex input must decode to exactly promptForNBytes
                                    // bytes after spaces are removed. For example, with 2
                                    // requested, "01 02" becomes "0102", which is 2 bytes and is
                                    // appended. A mismatch shows an error and throws, so nothing
                                    // is sent.
                                    if (promptForNBytes > 0) {
                                        // Prompt user for some number of bytes
                                        String prompt = MessageFormat.format(LRes.getString("ACT_TERMINAL_INPUT_PROMPT"), promptForNBytes);
                                        String inputValue = JOptionPane.showInputDialog(jframe, prompt);
                                        inputValue = inputValue.replace(" ", "");
                                        byte[] valueBytes = SmartUtil.hexStringToByteArray(inputValue);
                                        if (valueBytes.length != promptForNBytes) {
                                            String errorMessage = MessageFormat.format(LRes.getString("ACT_TERMINAL_INCORRECT_BYTES"), promptForNBytes, valueBytes.length);
                                            JOptionPane.showMessageDialog(jframe, errorMessage, LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);
                                            throw new Exception(errorMessage);
                                        }
                                        // The text form is extended as well, so the queued echo
                                        // shows the full command that was sent.
                                        cmd += inputValue;
                                        cmdBytes = ArrayUtils.addAll(cmdBytes, valueBytes);
                                    }

                                    // The echo is queued before the send so the polling loop shows
                                    // the command ahead of its result.
                                    if (mSynStringList != null) {
                                        synchronized (mSynStringList) {
                                            mSynStringList.add(cmd);
                                        }
                                    }

                                    // Blocks until the device answers; this is why polling was
                                    // paused above.
                                    byte[] responseBytes = dev.sendReceive(cmdBytes);
                                    if (responseBytes != null) {
                                        result = createFRSTerminalResponseString(responseBytes);
                                    }

                                }

                                // Queues the result of both built-in and raw commands. A raw
                                // command that returned no bytes leaves result as null.
                                if (mSynStringList != null) {
                                    synchronized (mSynStringList) {
                                        mSynStringList.add(result);
                                    }
                                }

                            } else {
                                // -- model not supported
                                MessageFormat mfErr = new MessageFormat(LRes.getString("HOME_PAGE_NOT_SUPPORTED_DEVICE_ERROR"));
                                // Non-FRS devices get an information dialog naming the device
                                // instead of a command.
                                Object[] objErr = {devManager.getDeviceId().getName()};
                                String errMsg = mfErr.format(objErr);

                                JOptionPane.showMessageDialog(jframe, errMsg,
                                        LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
                            }
                        } catch (Exception e) {
                            // ignore
                        } finally {
                            deviceConnectionMonitor.comunicationChannelBusy = false;
                        }

                    }, false);
                }
            });
        });
    }

    /**
     * Requests event-log entries one index at a time, starting at 0, until the device reports the
     * last record, and builds a fixed-width table. The byte index wraps after 127 to -128; the
     * same bit pattern is sent, so indices 0 to 255 go out in order.
     */
    private String getEventLog() throws Exception {
        byte i = 0;
        boolean done = false;
        List<String> lines = new ArrayList<>();
        // Left-justified columns, for example "%-6s" pads "Type" to six characters; the hours and
        // count columns are right-justified to 9 and 7.
        String formatString = "%-6s %-8s %-6s %-8s:%-8s %9s %7s";

        lines.add("");
        lines.add(String.format(formatString, "Type", "Module", "Code", "Event", "ExEvent", "Hours", "Count"));

        DeviceFRS dev = (DeviceFRS) DeviceManagerList.get().getDeviceManagerSelected().getDevice();

        do {
            byte[] getEventMsg = ArrayUtils.addAll(DeviceFRS.GET_EVENT_LOG_ENTRY_N, new byte[]{i});
            byte[] response = dev.sendReceive(getEventMsg);

            // EventLogFRS parses one reply; an entry whose fields cannot be read is logged as hex
            // and skipped, and the loop moves to the next index.
            EventLogFRS log = new EventLogFRS(response);
            i++;

            if (log.lastRecord()) {
                done = true;
            } else {
                try {
                    String eventType = log.typeOfCode();
                    String module = log.module();
                    String moduleCode = log.moduleCode();
                    String eventData = log.eventData();
                    String additionalEventData = log.additionalEventData();
                    String hours = log.hours();
                    String count = log.eventCount();

                    lines.add(String.format(formatString, eventType, module, moduleCode, eventData, additionalEventData, hours, count));
                } catch (Exception ex) {
                    Log.info(CLASS_NAME, "Error with event log: " + SmartUtil.byteArrayToHexString(response));
                }
            }
        } while (!done);

        lines.add("");

        // The empty first and last entries give blank lines around the table when joined with
        // "\n".
        return String.join("\n", lines);
    }

    /**
     * Requests enhanced event entries by index until a reply shorter than 2 bytes arrives,
     * treating each reply as text. The byte index wraps the same way as in getEventLog.
     */
    private String getEnhancedEventLog() throws Exception {
        byte i = 0;
        boolean done = false;
        List<String> lines = new ArrayList<>();

        lines.add("\n");

        DeviceFRS dev = (DeviceFRS) DeviceManagerList.get().getDeviceManagerSelected().getDevice();

        do {
            byte[] getEventMsg = ArrayUtils.addAll(DeviceFRS.GET_EVENT_LOG_ENTRY_N_ENHANCED, new byte[]{i});
            byte[] response = dev.sendReceive(getEventMsg);

            i++;

            // A reply of 0 or 1 byte is taken as the end of the log.
            if (response.length < 2) {
                done = true;
            } else {
                try {
                    lines.add(new String(response));
                } catch (Exception ex) {
                    Log.info(CLASS_NAME, "Error with event log: " + SmartUtil.byteArrayToHexString(response));
                }
            }
        } while (!done);

        lines.add("\n");

        // Joined with no separator, so each entry's own text supplies any line breaks; only the
        // "\n" entries at start and end are added.
        return String.join("", lines);
    }

    /**
     * Builds a table of enhanced statistics. A BEL or CAN reply to the count request means none
     * are listed. The count reply is only compared with those two; iteration stops on each
     * statistic's continue flag or on an empty reply.
     */
    private String getEnhancedStatistics() throws Exception {
        List<String> lines = new ArrayList<>();

        lines.add("\n");

        boolean done = false;
        char i = 0;

        DeviceFRS dev = (DeviceFRS) DeviceManagerList.get().getDeviceManagerSelected().getDevice();

        byte[] numStatsResponse = dev.sendReceive(DeviceFRS.GET_NUMBER_OF_STATISTICS_ENHANCED);

        if (numStatsResponse != null && numStatsResponse.length > 0) {
            done = Arrays.equals(numStatsResponse, DeviceFRS.BEL) || Arrays.equals(numStatsResponse, DeviceFRS.CAN);

            if (!done)
                lines.add(String.format(EnhancedStatsLogFRS.formatString, "Index", "Id", "Value", "Description"));

            while (!done) {
                // The index goes out as two big-endian bytes, ByteBuffer's default order: i = 1
                // gives {0x00, 0x01} and i = 258 gives {0x01, 0x02}.
                ByteBuffer bb = ByteBuffer.allocate(2);
                bb.putChar(i);
                byte[] index = bb.array();

                byte[] statResponse = dev.sendReceive(ArrayUtils.addAll(DeviceFRS.READ_STATISTIC_ENHANCED, index));
                i++;

                if (statResponse != null && statResponse.length > 0) {
                    EnhancedStatsLogFRS stat = new EnhancedStatsLogFRS(statResponse);
                    // The entry that clears the continue flag ends the loop and is not added to
                    // the table.
                    done = !stat.getContinue();

                    if (!done) {
                        lines.add(stat.eventMessage());
                    }
                } else {
                    // A null or empty reply in mid-list adds a failure line and stops.
                    lines.add("Failed to retrieve further statistics.");
                    done = true;
                }
            }
        } else {
            lines.add("Failed to retrieve enhanced statistics.");
        }

        return String.join("\n", lines);
    }

    /**
     * Builds a "label:value" report. The application version, date and time are always present;
     * the device fields depend on READ_VERSION. If reading or parsing that reply fails, one "Is
     * Connected?: False" line follows the local lines. Each optional field has its own try, so one
     * failure does not hide later fields.
     */
    private String getVersion() throws Exception {
        List<String> lines = new ArrayList<>();

        DeviceManager dm = DeviceManagerList.get().getDeviceManagerSelected();
        DeviceFRS dev = (DeviceFRS) dm.getDevice();
        // Labels are left-justified to 21 characters before the colon, so "Scale" is followed by
        // 16 spaces.
        String formatString = "%-21s:%s";

        lines.add(String.format(formatString, "Aladdin Version", ARes.getVersion()));

        LocalDateTime dateTime = LocalDateTime.now();
        // Full weekday and month names in the default locale; the time uses a 12-hour clock with
        // an AM/PM marker.
        String datePattern = "EEEE, MMMM dd yyyy";
        String timePattern = "hh:mm:ss a";
        String date = dateTime.format(DateTimeFormatter.ofPattern(datePattern));
        String time = dateTime.format(DateTimeFormatter.ofPattern(timePattern));

        lines.add(String.format(formatString, "Current Date", date));
        lines.add(String.format(formatString, "Current Time", time));
        lines.add("");

        try {
            byte[] response = dev.sendReceive(DeviceFRS.READ_VERSION);
            ReadVersionFRS versionInfo = new ReadVersionFRS(response);

            try {
                // The scanner type is taken from the second byte of the decoded scannerType hex
                // and looked up in scannerTypeToText, defaulting to "Unknown".
                byte scannerType = SmartUtil.hexStringToByteArray(versionInfo.scannerType())[1];
                String scannerString = FRSScannerTypes.scannerTypeToText.getOrDefault(scannerType, "Unknown");
                lines.add(String.format(formatString, "Scanner", scannerString));

                // The scale is reported as present only for types listed in canHaveScale whose
                // selected scale interface is not "00FF"; every other case prints false.
                boolean canHaveScale = ArrayUtils.contains(FRSScannerTypes.canHaveScale, scannerType);

                boolean scale = false;

                if (canHaveScale) {
                    scale = !versionInfo.scaleInterfaceSelected().contentEquals("00FF");
                }

                lines.add(String.format(formatString, "Scale", scale));
            } catch (Exception e) {
                // ignore
            }

            try {
                String interfaceStr = versionInfo.scannerInterfaceSelected();
                // The interface name is found by looking up the interface value in the view list
                // of configuration parameter "0001"; any failure is logged and the line omitted.
                ParameterIntEnum interfaceParam = (ParameterIntEnum) dm.getConf().getParameterByCode("0001");
                ViewValue viewValue = (ViewValue) interfaceParam.listForView.get(interfaceStr);
                String interfaceName = viewValue.getView();
                lines.add(String.format(formatString, "Interface", interfaceName));
            } catch (Exception e) {
                Log.info(CLASS_NAME, e.getMessage());
            }

            lines.add(String.format(formatString, "Version", versionInfo.softwareVersionNumber()));
            try {
                lines.add(String.format(formatString, "Configuration", dev.getConfigurationID()));
            } catch (Exception e) {
                // ignore
            }

            lines.add(String.format(formatString, "ROM", versionInfo.applicationCode()));
            lines.add(String.format(formatString, "MCF", versionInfo.r99VersionForMCF()));
            // Reaching this line means the version reply parsed, so the connection is reported as
            // true.
            lines.add(String.format(formatString, "Is Connected?", "True"));
            lines.add(String.format(formatString, "Comet", versionInfo.cometROMNumber()));

            try {
                lines.add(String.format(formatString, "Configuration Marker", dev.getConfigurationMarker()));
            } catch (Exception e) {
                // ignore
            }

            try {
                // The compile-time string is read from the device at the address given in the
                // version reply.
                byte[] compileTimeAddress = SmartUtil.hexStringToByteArray(versionInfo.compileTimeStringAddress());
                lines.add(String.format(formatString, "Compile Time", dev.getCompileTime(compileTimeAddress)));
            } catch (Exception e) {
                // ignore
            }

            lines.add(String.format(formatString, "ScannerModel", versionInfo.scannerType()));
            lines.add(String.format(formatString, "CPLD", versionInfo.cpldRevisionNumber()));
            lines.add(String.format(formatString, "Scale IF", versionInfo.scaleInterfaceHardware()));

            try {
                lines.add(String.format(formatString, "Model", dev.getModel()));
            } catch (Exception e) {
                // ignore
            }

            try {
                lines.add(String.format(formatString, "Serial", dev.getSerial()));
            } catch (Exception e) {
                // ignore
            }

            try {
                lines.add(String.format(formatString, "Board", dev.getBoardSerial()));
            } catch (Exception e) {
                // ignore
            }
        } catch (Exception e) {
            lines.add(String.format(formatString, "Is Connected?", "False"));

        }

        return String.join("\n", lines);
    }

    /**
     * Formats FRS bytes as "Hex Response:\n", the spaced hex, "\nASCII Response:\n" and the
     * printable form. The polling loops split on those line breaks and detect the "ASCII" header;
     * null or empty input gives "".
     */
    public static String createFRSTerminalResponseString(byte[] responseBytes) {
        String hexResponse = "";
        String asciiResponse = "";
        if (responseBytes != null && responseBytes.length > 0) {
            hexResponse = SmartUtil.byteArrayToHexStringWithSpaces(responseBytes);

            StringBuilder sb = new StringBuilder();
            sb.append("Hex Response:\n");
            sb.append(hexResponse);
            sb.append("\nASCII Response:\n");
            asciiResponse = SmartUtil.makePrintableString(responseBytes);
            sb.append(asciiResponse);

            return sb.toString();
        } else return "";
    }

    /**
     * Returns the identification text parsed from the READ_IDENTIFICATION reply, or "" after
     * logging if the request or parsing fails.
     */
    public String getIdentification() {
        DeviceManager dm = DeviceManagerList.get().getDeviceManagerSelected();
        DeviceFRS dev = (DeviceFRS) dm.getDevice();
        String formatString = "%-40s:%s";

        try {
            byte[] response = dev.sendReceive(DeviceFRS.READ_IDENTIFICATION);
            ReadIdentificationFRS identificationFRSInfo = new ReadIdentificationFRS(response);
            return identificationFRSInfo.getIdentificationContent();
        } catch (Exception e) {
            Log.info(CLASS_NAME, e.getMessage());
            return "";
        }
    }
    /**
     * Needed before any home-page send is refused, since terminalCommandSend shows its messages
     * through this notification.
     */
    public void setProductPageNotification(AngularNotification notification) {
        mProductNotification = notification;
    }

    // =========================================================================
    // Thread Management Methods
    // =========================================================================

    /**
     * Lightweight terminal routine for expandable page.
     * Runs on expandablePageTerminalThread.
     */
    public void startExpandableTerminalThread(
            Frame frame,
            JFrame jframe,
            Document doc,
            com.belnozo.model.connection.DeviceConnectionDetectAndMonitor deviceConnectionMonitor) {

        // Stop home page thread to avoid conflicts
        homePageTerminalThread.stopTerminalThread();

        // Reset stop flag
        stopTerminalSend = false;

        // Expandable-page polling loop. It is stopped through the TerminalThread's stop request
        // rather than stopTerminalSend, reads its options from terminalState, and writes only
        // while the page is open, so output received while it is closed is dropped.
        Runnable runnable = () -> {
            Log.info(CLASS_NAME, "[ExpandableTerminal] Thread started");

            try {
                // The loop runs while the window is displayable, no stop is requested and the
                // thread is not interrupted.
                while (jframe.isDisplayable() && !expandablePageTerminalThread.isStopRequested() && !Thread.currentThread().isInterrupted()) {

                    // Same pause rule as the home loop: nothing is read while a button holds the
                    // channel, but queued synthetic lines below are still drained.
                    if (!deviceConnectionMonitor.comunicationChannelBusy) {

                        DeviceManager devManager = DeviceManagerList.get().getDeviceManagerSelected();

                        if (devManager != null && (devManager.isMuseo() || devManager.isFRS())) {
                            byte[] responseBytes = null;
                            String response = "";
                            if (devManager.isFRS()) {
                                DeviceFRS dev = (DeviceFRS) devManager.getDevice();
                                responseBytes = dev.receive();
                                if (responseBytes != null && responseBytes.length > 0) {
                                    response = createFRSTerminalResponseString(responseBytes);
                                }
                            } else {
                                responseBytes = devManager.getConnection().receive();

                                if (responseBytes != null && responseBytes.length > 0) {
                                    int waitTime = 50;
                                    // Same accumulation as the home loop, with a fixed 50 ms wait
                                    // between reads.
                                    while (true) {
                                        Thread.sleep(waitTime);
                                        byte[] moreResponseBytes = devManager.getConnection().receive();
                                        if (moreResponseBytes != null && moreResponseBytes.length > 0) {
                                            responseBytes = ArrayUtils.addAll(responseBytes, moreResponseBytes);
                                        } else {
                                            break;
                                        }
                                    }
                                    response = new String(responseBytes);
                                }
                            }

                            if (response != null && !response.isEmpty()) {
                                String[] lines = null;
                                // Same split priority as the home loop: "\n\r", then "\n", then
                                // "\r".
                                if (response.contains("\n\r")) {
                                    lines = response.split("\n\r");
                                } else if (response.contains("\n")) {
                                    lines = response.split("\n");
                                } else {
                                    lines = response.split("\r");
                                }

                                // Read checkbox values from shared terminal state
                                boolean displayNonPrintableChars = terminalState.isShowNonPrintable();
                                // Values come from terminalState, which the UI updates through
                                // updateCheckboxStates.
                                boolean breaklineFormat = terminalState.isReformatEnabled();
                                String breaklineText = terminalState.getBreaklineText();

                                // Non-FRS raw bytes become one hex-text line when the
                                // non-printable option is on, as in the home loop.
                                if (!devManager.isFRS() && displayNonPrintableChars && (responseBytes != null && responseBytes.length > 0)) {
                                    String responseHexText = charsUtil.replaceHexTextString(responseBytes, 0, responseBytes.length);
                                    if (expandableTerminalPage != null && expandableTerminalPage.isOpen) {
                                        expandableTerminalPage.appendLine(responseHexText);
                                    }
                                } else {
                                    if (lines != null) {
                                        boolean asciiStarted = false;
                                        for (String line : lines) {
                                            // Lines after the "ASCII" header are made printable;
                                            // this works because FRS responses were formatted by
                                            // createFRSTerminalResponseString.
                                            if (displayNonPrintableChars && devManager.isFRS()) {
                                                if (asciiStarted) {
                                                    line = SmartUtil.makePrintableString(line.getBytes());
                                                } else if (line.startsWith("ASCII")) {
                                                    asciiStarted = true;
                                                }
                                            }

                                            // Unlike the home loop, this check only needs FRS and
                                            // the option; a response here is never empty.
                                            if (devManager.isFRS() && breaklineFormat) {
                                                line = line.replace(breaklineText, "\n");
                                            }

                                            if (expandableTerminalPage != null && expandableTerminalPage.isOpen) {
                                                expandableTerminalPage.appendLine(line);
                                            }
                                        }
                                    }
                                }
                            }

                            // Device logger strings
                            if (terminalState.isLogEnabled()) {
                                // Device logger output, split on "<br>", is appended and then
                                // cleared from the device so it is not repeated.
                                String terminalStrings = devManager.getDevice().getTerminalStrings();
                                if (terminalStrings != null && !terminalStrings.isEmpty()) {
                                    String[] logLines = terminalStrings.split("<br>");
                                    for (String logLine : logLines) {
                                        if (!devManager.isFRS() && terminalState.isShowNonPrintable()) {
                                            logLine = charsUtil.replaceHexTextString(logLine.getBytes(), 0, logLine.getBytes().length);
                                        }
                                        if (expandableTerminalPage != null && expandableTerminalPage.isOpen) {
                                            expandableTerminalPage.appendLine(logLine);
                                        }
                                    }
                                    // Cleared even when the page is closed, so logger text
                                    // received then is dropped.
                                    devManager.getDevice().setTerminalStrings("");
                                }
                            }
                        }
                    }

                    // Synthetic command responses (drain ALL pending)
                    if (mSynStringList != null) {
                        // Drains every queued line in one pass, unlike the home loop's one line
                        // per pass; the lock matches the writers in
                        // manageCollapsibleTerminalButton.
                        synchronized (mSynStringList) {
                            while (!mSynStringList.isEmpty()) {
                                String s = mSynStringList.remove(0);
                                if (expandableTerminalPage != null && expandableTerminalPage.isOpen) {
                                    expandableTerminalPage.appendLine(s);
                                }
                            }
                        }
                    }
                }
                // Reached when a while condition ends the loop, for example a stop request or the
                // window closing.
                Log.info(CLASS_NAME, "[ExpandableTerminal] Thread loop exited normally");
            } catch (InterruptedException e) {
                Log.info(CLASS_NAME, "[ExpandableTerminal] Thread interrupted, stopping");
                // Restores the interrupt flag so TerminalThread can still see that the thread was
                // interrupted.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Any other exception ends this loop; unlike the home loop there is no per-pass
                // catch.
                Log.error(CLASS_NAME, e.getMessage());
            }
        };

        // Start on separate thread for expandable page
        expandablePageTerminalThread.setRunnable(runnable);
        expandablePageTerminalThread.startTerminalThread();
    }

    /**
     * Send command from the expandable terminal page
     */
    public void sendCommandFromExpandable(String command, JFrame jframe, com.belnozo.model.connection.DeviceConnectionDetectAndMonitor deviceConnectionMonitor) {
        // Sends a command typed on the expandable page. Nothing is sent for an unselected or
        // unsupported device; the reply is shown later by the expandable polling loop.
        DeviceManager devManager = DeviceManagerList.get().getDeviceManagerSelected();

        if (devManager != null && (devManager.isMuseo() || devManager.isFRS())) {
            try {
                // Echo command locally
                if (expandableTerminalPage != null && expandableTerminalPage.isOpen) {
                    // The command is echoed before the checks, so a refused command still appears
                    // in the terminal.
                    expandableTerminalPage.appendLine(command);
                }

                // Send command to device
                if (devManager.isFRS()) {
                    DeviceFRS dev = (DeviceFRS) devManager.getDevice();

                    // Same normalisation order as terminalCommandSend: quoted ASCII to hex, then
                    // all whitespace removed.
                    String cmdToSend = convertAsciiInQuotes(command);
                    cmdToSend = cmdToSend.replaceAll("\\s","");

                    // FRS Restricted commands
                    if (!com.belnozo.controller.system.ChromiumEngine.getInstance().IsSecureMode() &&
                        StringUtils.startsWithAny(cmdToSend.toUpperCase(), DeviceFRS.restrictedCommands)) {
                        // Refused commands produce a warning dialog on the expandable page, and
                        // the method returns before anything is sent.
                        if (expandableTerminalPage != null) {
                            String title = LRes.getString("HOME_PAGE_INFORMATION_TITLE");
                            String message = LRes.getString("ACT_TERMINAL_FRS_RESTRICTED");
                            expandableTerminalPage.showWarning(title, message);
                        }
                        return;
                    }

                    // Check for sealed tags
                    if (cmdToSend.length() >= 8) {
                        // Characters 4 to 7 are read as the parameter code, as in
                        // terminalCommandSend; the length check above keeps substring in range.
                        boolean isSealedTag = (cmdToSend.startsWith(SmartUtil.byteArrayToHexString(DeviceFRS.WRITE_CONFIGURATION_ITEM))) &&
                                com.belnozo.model.Model.getInstance().getCommonData().getCryptographyUtil().isSealedTag(cmdToSend.substring(4,8));
                        String protection = null;
                        if (cmdToSend.startsWith(SmartUtil.byteArrayToHexString(DeviceFRS.WRITE_CONFIGURATION_ITEM))) {
                            Parameter param = devManager.getConf().getParameterByCode(cmdToSend.substring(4,8));
                            if (param != null) {
                                protection = param.getProtection();
                            }
                        }
                        // Super-user mode is checked against the expandable page's own frame, not
                        // the home frame.
                        if ((isSealedTag || (protection != null && protection.contentEquals("SECURE"))) && expandableTerminalPage != null && !com.belnozo.controller.system.ChromiumEngine.getInstance().isSuperUserMode(expandableTerminalPage.getExpandableFrame())) {
                            String title = LRes.getString("HOME_PAGE_INFORMATION_TITLE");
                            String message = LRes.getString("ACT_TERMINAL_REQ_SUPER");
                            expandableTerminalPage.showWarning(title, message);
                            return;
                        }
                    }

                    // Bytes go out with no synchronous read; the polling loop picks up the reply.
                    byte[] byteCmd = SmartUtil.hexStringToByteArray(cmdToSend);
                    dev.sendBytes(byteCmd);
                } else {
                    // MUSEO
                    devManager.getConnection().send(command);
                }

                // Note: Response will be received by the startExpandableTerminalThread loop

            } catch (Exception e) {
                Log.error(CLASS_NAME, e.getMessage());
            }
        }
    }

    /**
     * Execute a custom button command (e.g., custom FRS buttons)
     */
    public void executeCustomButton(String command, int promptForNBytes, JFrame jframe,
                                     com.belnozo.model.connection.DeviceConnectionDetectAndMonitor deviceConnectionMonitor) {
        // Runs a button command for the expandable page. Built-in names go to the same query
        // methods, and other commands are sent as hex with sendReceive. The result is appended
        // directly to the page, not queued in mSynStringList.
        DeviceManager devManager = DeviceManagerList.get().getDeviceManagerSelected();

        if (devManager != null && devManager.isFRS()) {
            try {
                deviceConnectionMonitor.comunicationChannelBusy = true;
                String result = null;

                // Handle built-in command types
                if (command.equals("getRawEventLogButton")) {
                    // Names match the built-in buttons from getCustomButtonsList.
                    result = getEventLog();
                } else if (command.equals("getEnhancedEventsButton")) {
                    result = getEnhancedEventLog();
                } else if (command.equals("getEnhancedStatisticsButton")) {
                    result = getEnhancedStatistics();
                } else if (command.equals("getVersionButton")) {
                    result = getVersion();
                } else if (command.equals("getIdentificationButton")) {
                    result = getIdentification();
                } else {
                    // Custom command with optional byte input
                    DeviceFRS dev = (DeviceFRS) devManager.getDevice();
                    byte[] cmdBytes = SmartUtil.hexStringToByteArray(command);

                    // Hex input of any length is appended; a cancelled or empty prompt sends the
                    // command alone.
                    if (promptForNBytes > 0) {
                        String prompt = MessageFormat.format(LRes.getString("ACT_TERMINAL_INPUT_PROMPT"), promptForNBytes);
                        String inputValue = JOptionPane.showInputDialog(jframe, prompt);

                        if (inputValue != null && !inputValue.isEmpty()) {
                            cmdBytes = ArrayUtils.addAll(cmdBytes, SmartUtil.hexStringToByteArray(inputValue));
                        }
                    }

                    byte[] responseBytes = dev.sendReceive(cmdBytes);
                    // A null or empty reply formats as "", which the check below does not display.
                    result = createFRSTerminalResponseString(responseBytes);
                }

                // Display the result in the terminal
                if (result != null && !result.isEmpty() && expandableTerminalPage != null && expandableTerminalPage.isOpen) {
                    expandableTerminalPage.appendLine(result);
                }

            } catch (Exception e) {
                // Errors, for example bad hex input, are logged and nothing is displayed.
                Log.error(CLASS_NAME, e.getMessage());
            } finally {
                deviceConnectionMonitor.comunicationChannelBusy = false;
            }
        }
    }

    /**
     * Clear terminal content in the UI
     */
    public void clearTerminal() {
        // Does nothing unless the expandable page is set and open; the home page is cleared
        // through its own button handler.
        if (expandableTerminalPage != null && expandableTerminalPage.isOpen) {
            expandableTerminalPage.clearTerminal();
        }
    }

    /**
     * Save terminal content to a file using a save dialog
     */
    public void saveTerminalToFile(JFrame jframe) {
        // Saves the expandable page's lines. With no open page, or no lines, no dialog is shown.
        List<String> contents = new ArrayList<>();

        if (expandableTerminalPage != null && expandableTerminalPage.isOpen) {
            contents = expandableTerminalPage.getContentsFromUI();
        }

        if (contents.isEmpty()) {
            return;
        }

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle(LRes.getString("TERMINAL.SAVE-TEXT"));
        fileChooser.setFileFilter(new FileNameExtensionFilter("Text Files (*.txt)", "txt"));
        // Offers "terminalLog.txt" as the default name in the save dialog.
        fileChooser.setSelectedFile(new File("terminalLog.txt"));

        int result = fileChooser.showSaveDialog(jframe);

        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            // Appends ".txt" unless the chosen name already ends with it, ignoring case; for
            // example "out" becomes "out.txt" and "OUT.TXT" is kept.
            if (!file.getName().toLowerCase().endsWith(".txt")) {
                file = new File(file.getAbsolutePath() + ".txt");
            }

            // Lines are separated by the platform line separator with none after the last line;
            // try-with-resources closes the writer even when a write fails.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                for (int i = 0; i < contents.size(); i++) {
                    writer.write(contents.get(i));
                    if (i < contents.size() - 1) {
                        writer.newLine();
                    }
                }
            } catch (Exception e) {
                Log.error(CLASS_NAME, e.getMessage());
            }
        }
    }
}
