/*
 * Holds the state of one firmware-upgrade tab shown in an embedded browser page: the loaded
 * firmware file, the chosen port and connection, and the config, release-info and button items
 * whose visibility depends on that file. The main path is loadFirmwareFile. It picks a file and
 * stores it in one typed field by extension, then waits for the tab's buttons to exist and filters
 * item visibility. It then fills the page through setupGUI and, in macro mode, macroSetupGUI, and
 * finally runs page scripts for connection ratios. usingFWFileType reads the typed fields in a
 * fixed priority and drives both the filtering and the setup. The page and element fields are used
 * without null checks, so they must be set before a file is loaded.
 */
package com.belnozo.model.firmware;
import com.belnozo.controller.macro.MacroConfigManager;
import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.Model;
import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.firmware.FirmwareData.S37FirmwareData;
import com.belnozo.model.firmware.FirmwareData.ZipFirmwareData;
import com.belnozo.model.firmware.configuration.DeveloperConfiguration;
import com.belnozo.model.firmware.configuration.UpgradeConfigItem;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.Log;
import com.belnozo.view.jxbrowser.swing.FirmwareUpgradePage;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.frame.Frame;
import java.io.File;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.stream.Stream;
import javax.swing.JFrame;
import javax.swing.JPanel;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.FileUtil;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;
import org.dom4j.DocumentException;

public class FwuTab {
    /**
     * Simple class name, used as the tag on every log line written here.
     */
    private static final String CLASS_NAME = FwuTab.class.getSimpleName();

    /**
     * Suffix appended to every element id and key looked up here, and passed to page scripts, so
     * each tab finds only its own elements and items.
     */
    public String id;
    /**
     * PAGE_FRAME runs JavaScript in the page, PAGE_DOCUMENT creates new option elements, and
     * PAGE_ELEMENT is the root searched by element id.
     */
    private Frame PAGE_FRAME = null;
    private Document PAGE_DOCUMENT = null;
    private Element PAGE_ELEMENT = null;

    /**
     * Set for any extension the load switch does not name (for example dfw or dfx); when non-null
     * it takes priority over every other type in usingFWFileType.
     */
    private FirmwareData firmwareData = null;
    private S37FirmwareData s37FirmwareData = null;
    private ZipFirmwareData zipFirmwareData = null;
    /**
     * Despite its name, this holds the chosen file whatever its extension; getFirmwareFilePath and
     * the DAT setup read it.
     */
    private File swuFirmwareData = null;
    private File dfwFirmwareData = null;
    private File datFirmwareData = null;

    private FwuMonitor tabMonitor = null;
    private DeveloperConfiguration developerConfiguration = null;
    /**
     * Maps are keyed by element id with the tab id as suffix, for example "configItem_rs232btn_" +
     * id; insertion order is kept, so filtering and logging walk items in that order.
     */
    private LinkedHashMap<String, UpgradeConfigItem> upgradeConfigItems = new LinkedHashMap<>();
    private LinkedHashMap<String, UpgradeConfigItem> upgradeReleaseInfoItems = new LinkedHashMap<>();
    private LinkedHashMap<String, UpgradeConfigItem> upgradeButtonItems = new LinkedHashMap<>();

    private Element mJxElementInputLoadFile = null;
    private Element mJxElementTabName = null;
    private Element mJxElementInputCheckApp = null;
    private Element mJxElementInputCheckBoot = null;
    private Element mJxElementInputCheckAppEth = null;
    private Element mJxElementInputCheckBackupEth = null;

    /**
     * Port select element; the option selected in it is copied into the two fields below by
     * selectPortOptionClick.
     */
    private Element mJxElementSelectPort = null;
    /**
     * Receives the absolute path of the loaded file as its inner text.
     */
    private Element mElementDir = null;

    /**
     * Written from two places: addSelectOption stores the option text, while selectPortOptionClick
     * stores the option value.
     */
    private String currentPortSelected = "";
    /**
     * Holds the selected option text, or "USB-HID" after a DFW-type file is parsed.
     */
    private String selectedConnection = "";

    /**
     * Container searched for the tab's ethernet trigger, which the DAT and ZIP setups hide.
     */
    private String htmlTabContainerId = "";
    /**
     * Read once when the tab is created, so later mode changes in the engine do not affect this
     * tab.
     */
    private boolean isDeveloperMode = ChromiumEngine.getInstance().IsDeveloperMode();

    private JFrame jFrameMain = null;

    // Maps a parity name or letter to its single-letter form, "N" when unknown
    private String mapParityToLetter(String parityToken) {
        if (parityToken == null) {
            return "N";
        }
        // Trimming and upper-casing first lets input such as " odd" map to "O"; any value other
        // than even, odd, E or O falls to "N".
        String normalized = parityToken.trim().toUpperCase();
        switch (normalized) {
            case "EVEN":
            case "E":
                return "E";
            case "ODD":
            case "O":
                return "O";
            default:
                return "N";
        }
    }

    /**
     * A null element makes this a no-op; the element is cast to SelectElement, so it must be a
     * select element.
     */
    private void addSelectOption(Element element, String val, String text, Boolean defaultSelection) {
        if (element == null) {
            return;
        }
        SelectElement selectElement = (SelectElement) element;
        OptionElement opt = (OptionElement) PAGE_DOCUMENT.createElement("option");
        opt.attributes().put("value", val);
        opt.textContent(text);


        selectElement.appendChild(opt);
        // Only the default option becomes selected, and only non-empty text overwrites
        // currentPortSelected, so an empty default keeps the previous port.
        if (defaultSelection) {
            opt.select();
            if (!text.isEmpty()) {
                this.currentPortSelected = text;
            }
        }



    }

    public String getCurrentPortSelected() {
        return currentPortSelected;
    }

    public String getSelectedConnection() {
        return this.selectedConnection;
    }

    /**
     * Walks every option and copies the selected one's value and text into the port and connection
     * fields; if none is selected both keep their old values, and any error, including an unset
     * select element, is only logged.
     */
    public void selectPortOptionClick() {

        try {

            SelectElement selectElement = (SelectElement) mJxElementSelectPort;
            selectElement.options().forEach((Option) -> {

                try {
                    if (Option.isSelected()) {
                        String val = Option.attributes().get("value");
                        String text = Option.textContent();

                        this.currentPortSelected = val;
                        this.selectedConnection = text;

                    }
                } catch (Exception e1) {
                    Log.info(CLASS_NAME, e1.getMessage());
                }

            });
        } catch (Exception e) {
            Log.info(CLASS_NAME, e.getMessage());
        }


    }

    /**
     * Priority is DFW, then S37, ZIP, SWU, DAT; null means no file is loaded, and both visibility
     * filtering and GUI setup branch on the result.
     */
    public FirmwareType usingFWFileType() {
        if (this.firmwareData != null) {
            return FirmwareType.DFW;
        } else if (this.s37FirmwareData != null) {
            return FirmwareType.S37;
        } else if (this.zipFirmwareData != null) {
            return FirmwareType.ZIP;
        } else if (this.swuFirmwareData != null) {
            return FirmwareType.SWU;
        } else if (this.datFirmwareData != null) {
            return FirmwareType.DAT;
        }
        return null;
    }

    /**
     * Outside developer mode, hides every div in this tab's content whose "*ngIf" attribute equals
     * developerMode, ignoring case.
     */
    private void hideTabContentElement() {
        if (!isDeveloperMode) {
            PAGE_ELEMENT.findElementById("tab_content_page_" + this.id).ifPresent(divContainer -> {
                divContainer.findElementsByTagName("div").forEach(devMode -> {
                    if (devMode.attributes().get("*ngIf").
                            equalsIgnoreCase("developerMode"))
                        hideElement(devMode);
                });
            });
        }
    }

    /**
     * Returns false only when a zip file is chosen on Linux; every other outcome, including a
     * cancelled dialog or an error already reported to the user, returns true.
     */
    public boolean loadFirmwareFile(String fwFileFullPath, boolean inputElementEditable) {
        // The upgrade page is shown before anything else, so the file dialog and the progress
        // monitor appear over it.
        Model.getInstance().getFirmwareUpgradePage().showPage(null);
        // Data from a previous DFW-type load is cleared before any new file is chosen.
        if (this.firmwareData != null) {
            clearDfwData();
        }
        try {
            // Extensions offered by the file dialog.
            String[] ext = {"dfw", "dfx", "S37", "swu", "zip", "dat"};

            String lastFile = ConfigProps.get().getLastFirmwareFile();
            if (lastFile != null) {
                // The saved folder carries a "/." suffix (see the save below), which is stripped
                // before use as the start folder; for example "/fw/." becomes "/fw".
                lastFile = lastFile.replace("/.", "");
            }
            this.jFrameMain = FirmwareUpgradePage.jFrameMain;
            try {
                // A non-empty path is used directly without a dialog; if this throws, the catch
                // below opens the dialog again with no start folder.
                if (!fwFileFullPath.isEmpty()) {
                    this.dfwFirmwareData = new File(fwFileFullPath);
                } else {
                    this.dfwFirmwareData = JUtil.getFileOpen(ext, "firmware", lastFile);
                }

            } catch (Exception exp) {
                exp.printStackTrace();
                this.dfwFirmwareData = JUtil.getFileOpen(ext, "firmware", null);

            }

            // A null file means the dialog was cancelled; nothing is changed and the method
            // returns true.
            if (dfwFirmwareData != null) {
                Log.info(CLASS_NAME, this.id + " loaded file: " + dfwFirmwareData.getAbsolutePath());
                // Saves the parent folder with a "/." suffix, which is stripped on the next load.
                ConfigProps.get().setLastFirmwareFile(dfwFirmwareData.getParentFile().getAbsolutePath() + "/.");
                ConfigProps.get().Save();

                JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor();
                monitor.setCurrent(LRes.getString("FIRMWARE_LOADING_FILE"));

                try {
                    String extension = FileUtil.getExtension(dfwFirmwareData);
                    // The typed fields are cleared so usingFWFileType reflects only the new file.
                    this.firmwareData = null;
                    this.swuFirmwareData = null;
                    this.s37FirmwareData = null;
                    this.zipFirmwareData = null;
                    this.mElementDir.innerText(dfwFirmwareData.getAbsolutePath());

                    // Case labels match exact lower-case strings; any other extension, including
                    // dfw and dfx, goes to the default branch and is parsed as FirmwareData.
                    switch (extension) {
                        case "s37":

                            this.s37FirmwareData = new S37FirmwareData(dfwFirmwareData);
                            this.developerConfiguration.setFwId(this.s37FirmwareData.pid);
                            break;
                        case "swu":
                            this.swuFirmwareData = dfwFirmwareData;

                            break;
                        case "zip":
                            // Zip data is parsed only when os.name is not exactly "Linux"; on
                            // Linux a warning is shown and false is returned, while the finally
                            // block still stops the monitor.
                            if (!System.getProperty("os.name").equals("Linux")) {
                                this.zipFirmwareData = new ZipFirmwareData(dfwFirmwareData);
                            } else {
                                tabMonitor.showNotification(LRes.getString("ZIP_FILE_NOT_ALLOWED_TITLE"), LRes.getString("ZIP_FILE_NOT_ALLOWED"), FwuMonitorInterface.NOTI_LEVEL.WARNING);
                                return false;
                            }
                            break;
                        case "dat":
                            this.datFirmwareData = dfwFirmwareData;

                            break;
                        default:
                            this.firmwareData = new FirmwareData(dfwFirmwareData,true);
                            this.developerConfiguration.setFwId(this.firmwareData.pid);
                            // The connection is forced to "USB-HID" here, but the later
                            // selectPortOptionClick overwrites it if a port option is selected.
                            this.selectedConnection = "USB-HID";
                            // A dfx reader error stops the upgrade with a message, but GUI setup
                            // below still runs.
                            if (this.firmwareData.dfxReader.isError()) {
                                stopUpgrade(LRes.getString("FIRMWARE_FILE_DWX_ERROR"));
                            }
                            break;
                    }
                    // Polls up to 10 times at 500 ms, about 5 seconds in all, for the RS232 button
                    // element to exist; after 10 polls the exception below is reported as a load
                    // error.
                    int numberOfLoops = 0;

                    while (this.upgradeButtonItems.get("configItem_rs232btn_" + this.id).getButtonElement() == null && numberOfLoops < 10) {
                        Thread.sleep(500);
                        numberOfLoops++;
                    }
                    if (numberOfLoops >= 10) {
                        throw new Exception("Unable to identify firmware update buttons");
                    }
                    if (!MacroConfigManager.getInstance().isMacro()) {
                        hideTabContentElement();
                    }
                    // Filtering must follow the typed-field assignment, because it calls
                    // usingFWFileType for every item.
                    filterVisibleItems(this.upgradeConfigItems);
                    filterVisibleItems(this.upgradeReleaseInfoItems);
                    filterVisibleItems(this.upgradeButtonItems);

                    //enable ports
                    initializePortSelectionElement();

                    setupGUI();

                    // Swaps the drag-and-drop area for the tab content once setup is done.
                    hiddenDragDrop();

                    if (MacroConfigManager.getInstance().isMacro()) {
                        macroSetupGUI(inputElementEditable);
                    }
                    // Called after macroSetupGUI, which reads values from MacroConfigManager.
                    MacroConfigManager.getInstance().resetAll();

                    JPanel transparentPanel = Model.getInstance().getFirmwareUpgradePage().transparentPanel;
                    // Turns off the drop target of the overlay panel once a file is loaded.
                    transparentPanel.getDropTarget().setActive(false);

                    this.developerConfiguration.setValueGUI();

                    //enable connection ratios
                    selectPortOptionClick();
                    // The delays set the order: at 50 ms the ratios for the selected connection
                    // are shown, and at 120 ms the ratio controls are set up and synced; the id is
                    // placed inside single quotes, so it must not contain one.
                    this.PAGE_FRAME.executeJavaScript(
                            "setTimeout(() => { " +
                                    "  const selectedConnection = getSelectedConnection('" + this.id + "'); " +
                                    "  showConnectionRatiosForConnection('" + this.id + "', selectedConnection, true); " +
                                    "}, 50);" +
                                    "setTimeout(() => { " +
                                    "  initializeConnectionRatioControls('" + this.id + "'); " +
                                    "  syncConnectionRatiosToBackend('" + this.id + "'); " +
                                    "}, 120);"
                    );

                    return true;
                } catch (Exception x) {
                    x.printStackTrace();
                    tabMonitor.showNotification("LOAD FILE ERROR", x.getMessage(), FwuMonitorInterface.NOTI_LEVEL.ERROR);

                } finally {
                    Log.info(CLASS_NAME, "=== config items filtered ===");
                    ProgressUtil.stopMonitor(monitor);
                }
                return true;
            }
            return true;
        } catch (Exception x) {
            // Failures outside the inner block set the tab monitor to FAIL with the exception
            // message.
            tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);
            x.printStackTrace();
            return true;
        }


    }

    /**
     * Path of the chosen file of any type; null until a file has been chosen.
     */
    public String getFirmwareFilePath() {
        if (dfwFirmwareData != null) {
            return dfwFirmwareData.getAbsolutePath();
        }
        return null;
    }

    /**
     * Logs every config item in insertion order.
     */
    private void printConfigItems() {
        Set<String> keys = this.upgradeConfigItems.keySet();
        for (String key : keys) {
            UpgradeConfigItem item = upgradeConfigItems.get(key);
            Log.info(CLASS_NAME, item.toString());
        }
    }

    /**
     * Both class attributes are replaced outright, so any other classes on these two elements are
     * removed.
     */
    private void hiddenDragDrop() {
        PAGE_ELEMENT.findElementById("drag_drop_page_" + this.id).ifPresent(
                dragdropElement -> {
                    dragdropElement.attributes().put("class", " hidden");
                });
        PAGE_ELEMENT.findElementById("tab_content_page_" + this.id).ifPresent(
                tabcontetnElement -> {
                    tabcontetnElement.attributes().put("class", " display");
                });
    }

    /**
     * Sets each item's visibility in three stages, each able to overwrite the one before: file
     * format, then mode, then, for DFW-type files only, firmware protocol.
     */
    private void filterVisibleItems(LinkedHashMap<String, UpgradeConfigItem> items) throws Exception {
        FirmwareType fileType = usingFWFileType();
        Set<String> keys = items.keySet();
        for (String key : keys) {
            UpgradeConfigItem item = items.get(key);
            // Visible in this stage when the item lists the loaded type or ALL among its formats.
            boolean matchType = item.getFileFormat().stream().
                    filter(i -> (i.equals(fileType) || i.equals(FirmwareType.ALL)))
                    .findAny().isPresent();
            if (matchType) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
            // In developer mode the first stage's result stands; otherwise DEVELOPER items are
            // hidden and all other matching items stay visible.
            if (item.isVisible()) {
                if (isDeveloperMode) {
                    if (item.getMode().equals(UpgradeConfigItem.Mode.DEVELOPER)) {
                        item.setVisible(true);
                    }
                } else {
                    if (item.getMode().equals(UpgradeConfigItem.Mode.DEVELOPER)) {
                        item.setVisible(false);
                    } else {
                        item.setVisible(true);
                    }
                }

            }
            // Protocol filtering applies only to items still visible and only when the loaded file
            // is DFW type.
            if (item.isVisible() && usingFWFileType().equals(FirmwareType.DFW)) {

                //filter Protocol
                String fileProtocolStr = firmwareData.protocol;
                FirmwareProtocol fileProtocol = null;

                // Matches the file's protocol string against each enum's toString, ignoring case;
                // the last match wins.
                for (FirmwareProtocol fp : FirmwareProtocol.values()
                ) {
                    if (fileProtocolStr.equalsIgnoreCase(fp.toString())) {
                        fileProtocol = fp;
                    }
                }
                // Outside developer and macro mode with a 1.1 or 1.2 file, _1D_1_1 items are
                // hidden, ALL items are shown, and other items keep their visibility; for example,
                // a _1D_1_0 item stays visible.
                if (isDeveloperMode == false && !MacroConfigManager.getInstance().isMacro()) {
                    if (fileProtocol.equals(FirmwareProtocol._1D_1_1) || fileProtocol.equals(FirmwareProtocol._1D_1_2)) {
                        if (item.getProtocol().equals(FirmwareProtocol._1D_1_1)) {
                            item.setVisible(false);
                        } else {
                            if (item.getProtocol().equals(FirmwareProtocol.ALL)) {
                                item.setVisible(true);
                            }

                        }
                    } else {
                        // A _1D_1_0 file shows only _1D_1_0 and ALL items; any other protocol
                        // shows only ALL items, the same as in the developer or macro branch
                        // below.
                        if (fileProtocol.equals(FirmwareProtocol._1D_1_0)) {
                            if (item.getProtocol().equals(FirmwareProtocol._1D_1_0) || item.getProtocol().equals(FirmwareProtocol.ALL)) {
                                item.setVisible(true);
                            } else {
                                item.setVisible(false);
                            }
                        } else {
                            if (item.getProtocol().equals(FirmwareProtocol.ALL)) {
                                item.setVisible(true);
                            } else {
                                item.setVisible(false);
                            }

                        }
                    }
                } else {
                    // In developer or macro mode with a 1.1 or 1.2 file, only _1D_1_0 items are
                    // hidden and all other items are shown.
                    if (fileProtocol.equals(FirmwareProtocol._1D_1_1) || fileProtocol.equals(FirmwareProtocol._1D_1_2)) {
                        if (item.getProtocol().equals(FirmwareProtocol._1D_1_0)) {
                            item.setVisible(false);
                        } else {
                            item.setVisible(true);
                        }
                    } else {
                        if (fileProtocol.equals(FirmwareProtocol._1D_1_0)) {
                            if (item.getProtocol().equals(FirmwareProtocol._1D_1_0) || item.getProtocol().equals(FirmwareProtocol.ALL)) {
                                item.setVisible(true);
                            } else {
                                item.setVisible(false);
                            }
                        } else {
                            if (item.getProtocol().equals(FirmwareProtocol.ALL)) {
                                item.setVisible(true);
                            } else {
                                item.setVisible(false);
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Sets the RS232 button label for the loaded type, then runs that type's page setup; this is
     * reached only after the button element has been found in loadFirmwareFile.
     */
    private void setupGUI() throws Exception {
        switch (usingFWFileType()) {
            case DFW:
                // For DFW the page script runs before setupGuiDFW.
                String exeStr = "dfwSetupByJs('" + this.id + "')";
                upgradeButtonItems.get("configItem_rs232btn_" + this.id).getButtonElement()
                        .innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_RS232"));
                PAGE_FRAME.executeJavaScript(exeStr);
                setupGuiDFW();

                break;
            case S37:

                upgradeButtonItems.get("configItem_rs232btn_" + this.id).getButtonElement()
                        .innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_S37"));
                String[] curiePids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x47);//"CURIE",(byte)0x47
                String[] apolloPids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x45);//"APOLLO",(byte)0x45
                String[] apolloBPids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x46);//"APOLLOB",(byte)0x46
                String[] frs99Pids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x41);//"FRS99",(byte)0x41
                String[] frs96Pids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x40);//"FRS96",(byte)0x40
                String[] GEMINI_3600iPids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x48);//"GEMINI",(byte)0x48
                String[] GEMINI_3700iPids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x49);//"GEMINI",(byte)0x49
                // Joins the PIDs listed under the scanner-type keys above into one array.
                String[] allPids = Stream.of(curiePids, apolloPids, apolloBPids, frs99Pids, frs96Pids, GEMINI_3600iPids, GEMINI_3700iPids)
                        .flatMap(Arrays::stream)
                        .toArray(String[]::new);
                // If the file's PID matches any of them, ignoring case, the bulk config item is
                // checked; otherwise it is left as it was.
                for (short i = 0; i < allPids.length; i++) {
                    if (this.s37FirmwareData.pid.equalsIgnoreCase(allPids[i])) {
                        upgradeConfigItems.get("config_ele_bulk_" + this.id).setInputElementChecked(true);
                    }
                }
                setupGuiS37();
                break;
            case SWU:
                upgradeButtonItems.get("configItem_rs232btn_" + this.id).getButtonElement()
                        .innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_SWU"));
                setupGuiSWU();
                break;
            // DAT hides the tab's ethernet trigger, shows the file name, sets the tab name to
            // "DAT_" and enables port selection.
            case DAT:
                upgradeButtonItems.get("configItem_rs232btn_" + this.id).getButtonElement()
                        .innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_DAT"));
                PAGE_ELEMENT.findElementById(this.htmlTabContainerId)
                        .ifPresent(divContainer -> {
                            divContainer.findElementById("ethernet_trigger_" + this.id).ifPresent(element ->
                                    hideElement(element));
                        });
                setElementText(mJxElementInputLoadFile, dfwFirmwareData.getName());
                setElementText(mJxElementTabName, "DAT_");
                enableElement(mJxElementSelectPort);
                break;
            // ZIP hides the same ethernet trigger before running its own setup.
            case ZIP:
                upgradeButtonItems.get("configItem_rs232btn_" + this.id).getButtonElement()
                        .innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_RS232"));
                PAGE_ELEMENT.findElementById(this.htmlTabContainerId)
                        .ifPresent(divContainer -> {
                            divContainer.findElementById("ethernet_trigger_" + this.id).ifPresent(element ->
                                    hideElement(element));
                        });
                setupGuiZIP();
                break;
            default:
                break;
        }
    }

    /**
     * Reads firmwareData, so it expects a DFW-type file to be loaded; it applies macro settings
     * only when the macro's md5 is present and accepted by isMD5OK.
     */
    private void macroSetupGUI(boolean inputElementEditable) throws MalformedURLException {
        try {

            String md5 = MacroConfigManager.getInstance().getValue("md5");
            if (md5 != null && firmwareData.isMD5OK(md5)) {
                setElementText(mJxElementTabName, "[MACRO] DFW_");

                // Disables every input whose id contains both "inputFWU" and this tab's id, so the
                // user cannot change values the macro sets.
                PAGE_ELEMENT.findElementsByTagName("input").forEach(inputElement -> {
                    if (inputElement.attributes().get("id").contains("inputFWU") && inputElement.attributes().
                            get("id").contains(this.id)) {
                        Log.info(CLASS_NAME, inputElement.attributes().get("id"));
                        disableElement(inputElement);
                    }
                });

                // Six flags are read from the macro config and written to the matching checkboxes
                // below, the PID check through its config item and the rest directly.
                boolean checkPid = MacroConfigManager.getInstance().getConfigValueByName("CheckPID");
                boolean checkVersion = MacroConfigManager.getInstance().getConfigValueByName("CheckVERSION");
                boolean checkUpgradeApp = MacroConfigManager.getInstance().getConfigValueByName("CheckUpgradeApp");
                boolean checkUpgradeBoot = MacroConfigManager.getInstance().getConfigValueByName("CheckUpgradeBoot");
                boolean CheckUpgradeAppEth = MacroConfigManager.getInstance().getConfigValueByName("CheckUpgradeAppEth");
                boolean CheckUpgradeBackupEth = MacroConfigManager.getInstance().getConfigValueByName("CheckUpgradeBackupEth");

                this.upgradeConfigItems.get("configItem_checkPid_" + this.id).setInputElementChecked(checkPid);
                PAGE_ELEMENT.findElementById("inputFWUCheckVERSION_" + this.id).ifPresent(
                        btnElement -> {
                            setElementCheck(btnElement, checkVersion);
                        });
                setElementCheck(mJxElementInputCheckBoot, checkUpgradeBoot);
                setElementCheck(mJxElementInputCheckApp, checkUpgradeApp);

                setElementCheck(mJxElementInputCheckAppEth, CheckUpgradeAppEth);
                setElementCheck(mJxElementInputCheckBackupEth, CheckUpgradeBackupEth);
                // Application and boot pages are processed only when the protocol string is
                // exactly "1D-1.1" or "1D-1.2".
                if (firmwareData.protocol.contentEquals("1D-1.1")
                        || firmwareData.protocol.contentEquals("1D-1.2")) {
                    processFirmwarePages(firmwareData.getApplicationPages());
                    processFirmwarePages(firmwareData.getBootPages());
                }


            } else {
                // A missing or mismatched md5 hides developer-only content and shows an error, so
                // none of the macro values are applied.
                hideTabContentElement();
                tabMonitor.showNotification("MACRO  FILE ERROR", "Failed to apply the macro file. MD5 checksum mismatch detected!!!", FwuMonitorInterface.NOTI_LEVEL.ERROR);
            }
        } catch (DocumentException ex) {
            // A DocumentException from the calls above is reported in the same way, and its
            // message is also logged.
            hideTabContentElement();
            tabMonitor.showNotification("MACRO  FILE ERROR", "Failed to apply the macro file!!!", FwuMonitorInterface.NOTI_LEVEL.ERROR);
            Log.error(CLASS_NAME, ex.getMessage());

        }
    }

}
