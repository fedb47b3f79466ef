/*
 * Binds one firmware-upgrade tab of an embedded browser page to Java code. For the tab named by
 * `id`, it looks up DOM elements whose ids end in "_" + id, caches them in fields, and registers
 * click and change listeners on them. buildConfigItemMaps must run after PAGE_ELEMENT and id are
 * set; it fills three id-keyed UpgradeConfigItem registers and then calls onUpgradeButtons, which
 * reads one of them. initializePortSelectionElement rebuilds the port drop-down and fills
 * portNameToDevId. Long work runs on the firmware page controller's shared executor behind a modal
 * progress monitor, and any failure is reported as FAIL through tabMonitor.
 */
package com.belnozo.model.firmware;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.Model;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.firmware.FirmwareEnum.UpgradeItemType;
import com.belnozo.model.firmware.configuration.DeveloperConfiguration;
import com.belnozo.model.firmware.configuration.UpgradeConfigItem;
import com.belnozo.utilities.Log;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.event.Observer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import javax.swing.JFrame;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;

/**
 * One instance serves one tab. Every element lookup is scoped by the id suffix, so several tabs on
 * the same page never resolve each other's elements.
 */
public class FwuTab {
    private static final String CLASS_NAME = FwuTab.class.getSimpleName();
    
    /**
     * Suffix for every element id searched on the page. It must be set before any lookup method
     * runs; if it is null, string concatenation makes the code search for ids ending in "null".
     */
    public String id;
    
    /**
     * Root element for every findElementById call. It is null until assigned, and each lookup
     * method dereferences it directly.
     */
    private Element PAGE_ELEMENT = null;
    
    /**
     * Receives the message and FAIL status when a background task throws.
     */
    private FwuMonitor tabMonitor = null;
    
    /**
     * Created only when a dev_config_content element exists. The logging and timeout setters in
     * buildConfigItemMaps call methods on it.
     */
    private DeveloperConfiguration developerConfiguration = null;
    // Config Input register
    private LinkedHashMap<String /* id */, UpgradeConfigItem> upgradeConfigItems = new LinkedHashMap<>();
    // Config Output register
    private LinkedHashMap<String /* id */, UpgradeConfigItem> upgradeReleaseInfoItems = new LinkedHashMap<>();
    // Upgrade Button register
    private LinkedHashMap<String /* id */, UpgradeConfigItem> upgradeButtonItems = new LinkedHashMap<>();
    
    // Input element
    private Element mJxElementInputLoadFile = null;
    private Element mJxElementInputTestLoadFile = null;
    // Label element
    private Element mJxElementLblDevice = null;
    private Element mJxElementTabName = null;
    private Element mJxElementLblSwRelease = null;
    private Element mJxElementLblBootVersion = null;
    private Element mJxElementLblPID = null;
    // Upgrade options
    private Element mJxElementInputCheckVersion = null;
    
    private Element element_inputBulkTransfer = null;
    private Element mJxElementInputFWUPackageUpdate = null;
    private Element mJxElementInputCheckApp = null;
    private Element mJxElementInputCheckBoot = null;
    private Element mJxElementInputCheckAppEth = null;
    private Element mJxElementInputCheckBackupEth = null;
    // Port 
    private Element mJxElementSelectPort = null;
    // Upgrade buttons
    private Element mJxElementBtnUpgradeViaUSB = null;
    private Element mJxElementBtnUpgradeViaRS232NonSTD = null;
    // Ethernet infomation
    private Element mElementSelectHost = null;
    private Element mJxElementInputHost = null;
    private Element mJxElementBtnUpgradeViaEth = null;
    private Element mJxElementBtnRemoteUpgradeViaEth = null;

    private Element mElementDir = null;
    
    // Maps the selected port name to the detected device on that port
    private LinkedHashMap<String /* Port Name */, DeviceId /* dev ID for UpgradeDevId*/> portNameToDevId = new LinkedHashMap<>();
    
    /**
     * A field initializer, so it is read once when the tab object is built; later changes in the
     * engine do not reach this tab.
     */
    private boolean isDeveloperMode = ChromiumEngine.getInstance().IsDeveloperMode();
    
    // Used for JmProgressMonitor
    private JFrame jFrameMain = null;
    /**
     * Assigned only by the RS232 path. Each call replaces it, and its callbacks and finally block
     * then act on the newest monitor.
     */
    private JmProgressMonitor progressMonitor = null;
    /**
     * Kept so the next refresh can remove it before adding a new one, which leaves exactly one
     * change handler on the port select.
     */
    private Observer<Event> portChangeListener;


    /**
     * Set by the manual-reset callback. While it is true, the RS232 task's finally block leaves
     * the monitor open.
     */
    private boolean isManualReset = false;



    
    /**
     * Missing elements are skipped silently through ifPresent. Repeated calls write into the same
     * maps and fields, overwriting entries that have the same id.
     */
    public void buildConfigItemMaps() {
        
        // Items are keyed by their id attribute. An item that repeats an id replaces the earlier
        // value but keeps the first one's place in iteration order.
        PAGE_ELEMENT.findElementById("config_content_" + id).ifPresent(e -> e.findElementsByClassName("fwu_item")
            .forEach(item -> upgradeConfigItems.put(item.attributes().get("id"), new UpgradeConfigItem(item, UpgradeItemType.CONFIG)))
        );
        
        // Developer configuration items only appear in developer mode
        if (isDeveloperMode) {
            // Developer items are added after the regular config items, so iteration order is
            // regular first, then developer.
            PAGE_ELEMENT.findElementById("dev_config_content_" + id).ifPresent(e -> e.findElementsByClassName("fwu_item")
                .forEach(item -> upgradeConfigItems.put(item.attributes().get("id"), new UpgradeConfigItem(item, UpgradeItemType.CONFIG)))
            );
        }
        
        // Right side put the output Config
        PAGE_ELEMENT.findElementById("releaseInfoTable_" + id).ifPresent(table -> table.findElementsByClassName("fwu_item")
            .forEach(tr -> upgradeReleaseInfoItems.put(tr.attributes().get("id"), new UpgradeConfigItem(tr, UpgradeItemType.RELEASE_INFO)))
        );
        
        // onUpgradeButtons later reads "configItem_rs232btn_" + id from this register, so it must
        // be filled before that call at the end of this method.
        PAGE_ELEMENT.findElementById("upgradeButtonItems_" + id).ifPresent(group -> group.findElementsByClassName("fwu_item")
            .forEach(btn -> upgradeButtonItems.put(btn.attributes().get("id"), new UpgradeConfigItem(btn, UpgradeItemType.UPGRADE_BUTTON)))
        );
        
        // Runs whether or not developer mode is on. It must come before the logging and timeout
        // setters below, which call into developerConfiguration.
        PAGE_ELEMENT.findElementById("dev_config_content_" + id).ifPresent(el -> developerConfiguration = new DeveloperConfiguration(id, el));
        PAGE_ELEMENT.findElementById("btnLoadFile_" + id).ifPresent(btnElement -> {
            // The listener is added only when the button has no click listeners yet, so calling
            // this method again does not stack handlers on this button.
            if (btnElement.eventListeners(EventType.CLICK, false).size() == 0) {
                btnElement.addEventListener(EventType.CLICK,
                    clickEvent ->   _lambda$buildConfigItemMaps$42(clickEvent), false
                );
            }
        });
        
        PAGE_ELEMENT.findElementById("inputTestLoadFile_" + id).ifPresent(btnElement -> {
            mJxElementInputTestLoadFile = btnElement;
        });
        
        PAGE_ELEMENT.findElementById("btnTestLoadFile_" + id).ifPresent(btnElement -> {
            if (btnElement.eventListeners(EventType.CLICK, false).size() == 0) {
                btnElement.addEventListener(EventType.CLICK,
                    clickEvent ->   _lambda$buildConfigItemMaps$45(clickEvent), false
                    );
            }
        });
        
        PAGE_ELEMENT.findElementById("btnSaveMacro_" + id).ifPresent(btnElement -> {
            btnElement.addEventListener(EventType.CLICK,
                clickEvent ->   _lambda$buildConfigItemMaps$47(clickEvent), false
            );
        });
        
        PAGE_ELEMENT.findElementById("inputFWULoadDFWFile_" + id).ifPresent(btnElement -> {
            mJxElementInputLoadFile = btnElement;
        });
        
        PAGE_ELEMENT.findElementById("lblFWUDevice_" + id).ifPresent(btnElement -> {
            mJxElementLblDevice = btnElement;
            // The device label starts disabled.
            disableElement(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("lblFWUSwRelease_" + id).ifPresent(btnElement -> {
            mJxElementLblSwRelease = btnElement;
        });
        
        PAGE_ELEMENT.findElementById("tabName_" + id).ifPresent(tabElement -> {
            mJxElementTabName = tabElement;
        });
        
        PAGE_ELEMENT.findElementById("lblFWUBootVersion_" + id).ifPresent(btnElement -> {
            mJxElementLblBootVersion = btnElement;
        });
        
        PAGE_ELEMENT.findElementById("lblFWUPID_" + id).ifPresent(btnElement -> {
            mJxElementLblPID = btnElement;
        });


        PAGE_ELEMENT.findElementById("info_dir_" + id).ifPresent(el -> {
            mElementDir = el;
        });
        
        // The next five lookups hand each developer setting element to developerConfiguration.
        // They run in every mode, even though the group holding them is hidden outside developer
        // mode.
        PAGE_ELEMENT.findElementById("config_ele_logging_" + id).ifPresent(btnElement -> {
            developerConfiguration.setElementLogging(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("config_ele_line_timeout_" + id).ifPresent(btnElement -> {
            developerConfiguration.setElementHDLTimeout(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("config_ele_final_line_timeout_" + id).ifPresent(btnElement -> {
            developerConfiguration.setElementHDLFinalLineTimeout(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("config_ele_submit_timeout_" + id).ifPresent(btnElement -> {
            developerConfiguration.setElementSubmitUpdaterTimeout(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("config_ele_verify_status_" + id).ifPresent(btnElement -> {
            developerConfiguration.setElementVerifyStatusTime(btnElement);
        });
        
        // Outside developer mode the developer group and the save-macro button are hidden. Their
        // elements and listeners, registered above, are still in place.
        PAGE_ELEMENT.findElementById("dev_config_group_" + id).ifPresent(devGroup -> {
            if (!isDeveloperMode) hideElement(devGroup);
        });
        PAGE_ELEMENT.findElementById("btnSaveMacro_" + id).ifPresent(macroElement -> {
            if (!isDeveloperMode) hideElement(macroElement);
        });
        
        PAGE_ELEMENT.findElementById("input_bulk_transfer_" + id).ifPresent(el -> {
            element_inputBulkTransfer = el;
            // Reacts to changes of the bulk-transfer input through its change event, which fires
            // when the user commits a new value.
            element_inputBulkTransfer.addEventListener(EventType.CHANGE,
                changeEvent -> _lambda$buildConfigItemMaps$63(changeEvent), false);
        });
        
        PAGE_ELEMENT.findElementById("inputFWUCheckVERSION_" + id).ifPresent(btnElement -> {
            mJxElementInputCheckVersion = btnElement;
        });
        
        PAGE_ELEMENT.findElementById("inputFWUPackageUpdate_" + id).ifPresent(btnElement -> {
            mJxElementInputFWUPackageUpdate = btnElement;
        });
        
        // The four upgrade-part checkboxes all start disabled.
        PAGE_ELEMENT.findElementById("inputFWUCheckUpgradeApp_" + id).ifPresent(btnElement -> {
            mJxElementInputCheckApp = btnElement;
            disableElement(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("inputFWUCheckUpgradeBoot_" + id).ifPresent(btnElement -> {
            mJxElementInputCheckBoot = btnElement;
            disableElement(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("inputFWUCheckUpgradeAppEth_" + id).ifPresent(btnElement -> {
            mJxElementInputCheckAppEth = btnElement;
            disableElement(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("inputFWUCheckUpgradeBackupEth_" + id).ifPresent(btnElement -> {
            mJxElementInputCheckBackupEth = btnElement;
            disableElement(btnElement);
        });
        
        // Runs last because onUpgradeButtons needs upgradeButtonItems, which is filled above.
        onHostSelection();
        onUpgradeButtons();
    }

    /**
     * Each call rebuilds the select from scratch in this order: remove the old options, clear and
     * reload the port list, add the default entry, then add one option per port or detected
     * device. portNameToDevId is not cleared here, so its entries from earlier calls remain.
     * Example: with portNames {"COM1","COM3"} and a detected device reporting "COM3", COM1 shows
     * its bare name unselected, while COM3 shows the device's name and connection, is marked
     * selected, and maps to that device.
     */
    public void initializePortSelectionElement() {
        PAGE_ELEMENT.findElementById("selectFWUPort_" + id).ifPresent(btnElement -> {

            mJxElementSelectPort = btnElement;
            // Clear everything before update for new content
            mJxElementSelectPort.children().forEach(item -> {
                // Every existing option is removed, so old entries never mix with the new list.
                mJxElementSelectPort.removeChild(item);
            });
            
            // 0: Clear stored list of connectable ports
            HHRSerialUtility.clearPortList();
            // 1: Read the machine's COM ports into the port list
            ConnectionLine.readParamList();
            
            // 2: Insert default item
            addSelectOption(mJxElementSelectPort, "", LRes.getString("FIRMWARE_UPGRADE_LBL_DEFAULT_COM_PORT"), true);
            
            // 3a: Add PortDev for RS232, Ethernet
            if (!usingFWFileType().equals(FirmwareType.DAT)) {
                // The serial branch is used for every firmware type except DAT.
                for (int i = 0 ; i < ConnectionLine.portNames.length ; i++ ){
                    
                    // Text displayed in the UI select list, replaced by the device info if a device is found on the port
                    String portSelectDisplay = ConnectionLine.portNames[i];
                    
                    Boolean defaultSelection = false;
                    // If the detected list is null or empty, each port keeps its bare name and
                    // stays unselected.
                    if (DeviceConnectionDetectAndMonitor.detectedDevIdList != null && DeviceConnectionDetectAndMonitor.detectedDevIdList.size() > 0) {
                        for (int j = 0 ; j < DeviceConnectionDetectAndMonitor.detectedDevIdList.size() ; j++) { 
                            
                            List<DeviceId> listTmp = new ArrayList<>(DeviceConnectionDetectAndMonitor.detectedDevIdList.values());
                            DeviceId id = listTmp.get(j);
                            // Exact, case-sensitive text match. If several devices report the same
                            // port, the last one in iteration order sets both the label and the
                            // map entry.
                            if (portSelectDisplay.contentEquals(id.getPortName())) {
                                // Insert the device model, SW Ver.
                                portSelectDisplay = id.getNameAndConnection();
                                defaultSelection = true;
                                // The key is the raw port name, the same value the option carries,
                                // not the display text.
                                portNameToDevId.put(ConnectionLine.portNames[i], id);
                            }
                        }
                    }
                    
                    // The option value is always the port name; only the visible text changes when
                    // a device is found.
                    addSelectOption(mJxElementSelectPort, ConnectionLine.portNames[i], portSelectDisplay, defaultSelection);

                }
            } 
            else {
                // 3b: Add PortDev for USB-OEM devices
                LinkedHashMap<String, DeviceId> detectedOEMs = DeviceConnectionDetectAndMonitor.getDetectedOEMs();
                if (detectedOEMs != null && detectedOEMs.size() > 0) {
                    
                    Set<String> keys = detectedOEMs.keySet();
                    for (String key: keys) {
                        // Each map key becomes both the option value and the portNameToDevId key.
                        // Every detected OEM device is added with the selected flag.
                        DeviceId id = detectedOEMs.get(key);
                        // The text is product name, firmware release and a "[USB-OEM]" suffix. For
                        // example, product "X" with release "1.2" shows "X 1.2 [USB-OEM]".
                        String portSelectDisplay = id.getProductName() + " " + id.getFirmwareRelease() + " [USB-OEM]";
                        portNameToDevId.put(key, id);
                        addSelectOption(mJxElementSelectPort, key, portSelectDisplay, true);
                    }
                }
                
            }
            
            if (portChangeListener != null) {
                // Removal needs the same listener instance and capture flag that were used when it
                // was added.
                mJxElementSelectPort.removeEventListener(EventType.CHANGE, portChangeListener, false);
            }
            
            portChangeListener = new Observer<Event>() {
                @Override
                public void on(Event event) {
                    try {
                        // Pauses the handling thread for 100 ms before the selection is processed.
                        Thread.sleep(100);
                        selectPortOptionClick();
                    }
                    catch (Exception e) {
                        // Any failure, including an interrupted sleep, is logged and not rethrown.
                        Log.error(CLASS_NAME, e.getMessage());
                    }
                }
            };
            
            mJxElementSelectPort.addEventListener(EventType.CHANGE, portChangeListener , false);
            
        });    
    }
    
    /**
     * Empties the host drop-down and disables it. No options are added here.
     */
    private void onHostSelection() {
        PAGE_ELEMENT.findElementById("selectFWUHost_" + id).ifPresent(btnElement -> {

            mElementSelectHost = btnElement;
            mElementSelectHost.children().forEach(item -> {
                mElementSelectHost.removeChild(item);
            });
            disableElement(btnElement);
        });    
    }
    
    /**
     * Each button registers its click handler first and is then disabled, so the buttons start
     * unusable.
     */
    private void onUpgradeButtons() {
        PAGE_ELEMENT.findElementById("btnFWUUpgradeViaUSB_" + id).ifPresent(btnElement -> {
            mJxElementBtnUpgradeViaUSB = btnElement;
            
            mJxElementBtnUpgradeViaUSB.addEventListener(EventType.CLICK,
                    clickEvent -> _lambda$onUpgradeButtons$75(clickEvent),
                    false
                );
            
            disableElement(btnElement);
        });
        
        // Unlike the other buttons, this one comes from the upgradeButtonItems register, not from
        // a direct page lookup. The element is captured and passed to its handler.
        Element rs232Btn = upgradeButtonItems.get("configItem_rs232btn_" + id).getButtonElement();
        rs232Btn.addEventListener(EventType.CLICK, 
                clickEvent -> _lambda$onUpgradeButtons$78(rs232Btn, clickEvent),
                false
            );
        
        PAGE_ELEMENT.findElementById("btnFWUUpgradeViaRS232NonSTD_" + id).ifPresent(btnElement -> {
            mJxElementBtnUpgradeViaRS232NonSTD = btnElement;
            
            mJxElementBtnUpgradeViaRS232NonSTD.addEventListener(EventType.CLICK,
                    clickEvent -> _lambda$onUpgradeButtons$80(clickEvent),
                    false
                );
            disableElement(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("inputFWUHost_" + id).ifPresent(btnElement -> {
            mJxElementInputHost = btnElement;
            disableElement(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("btnFWUUpgradeViaEthernet_" + id ).ifPresent(btnElement -> {
            mJxElementBtnUpgradeViaEth = btnElement;
            
            Log.info(CLASS_NAME, ">>>>>> btnFWUUpgradeViaEthernet is found <<<<<<<");
            
            mJxElementBtnUpgradeViaEth.addEventListener(EventType.CLICK,
                    clickEvent -> _lambda$onUpgradeButtons$84(clickEvent),
                false
                );
            disableElement(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("btnFWURemoteUpgradeViaEthernet_" + id ).ifPresent(btnElement -> {
            mJxElementBtnRemoteUpgradeViaEth = btnElement;
            
            Log.info(CLASS_NAME, ">>>>>> btnFWURemoteUpgradeViaEthernet is found <<<<<<<");
            
            mJxElementBtnRemoteUpgradeViaEth.addEventListener(EventType.CLICK,
                    clickEvent -> _lambda$onUpgradeButtons$87(clickEvent),
                false
                );
            disableElement(btnElement);
        });

    }
    
    /**
     * Opens a modal monitor, then returns at once while the task runs on the shared executor. Any
     * Throwable becomes a FAIL status with its message, and the finally block always closes the
     * monitor. A null message shows "Working...".
     */
    private void runAsyncWithProgress(String initialMessage, Runnable task) {
        JmProgressMonitor localMonitor = ProgressUtil.createModalProgressMonitor(jFrameMain, true, false);
        localMonitor.setCurrent(initialMessage != null ? initialMessage : "Working...");
        Model.getInstance().getFirmwareUpgradePage().fwuController.executorService.submit(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                tabMonitor.setMonitor(t.getMessage(), FwuMonitorInterface.STATUS.FAIL);
                t.printStackTrace();
            } finally {
                ProgressUtil.stopMonitor(localMonitor);
            }
        });
    }
    
    /**
     * The pre-check runs under the monitor, and the monitor closes before upgradeTask starts.
     * upgradeTask then runs on the same worker thread with no monitor and no catch of its own. It
     * runs even when preCheck threw, after that failure has been reported.
     */
    private void runAsyncWithProgressThenUpgrade(String initialMessage, Runnable preCheck, Runnable upgradeTask) {
        JmProgressMonitor localMonitor = ProgressUtil.createModalProgressMonitor(jFrameMain, true, false);
        localMonitor.setCurrent(initialMessage != null ? initialMessage : "Working...");
        Model.getInstance().getFirmwareUpgradePage().fwuController.executorService.submit(() -> {
            try {
                preCheck.run();
            } catch (Throwable t) {
                tabMonitor.setMonitor(t.getMessage(), FwuMonitorInterface.STATUS.FAIL);
                t.printStackTrace();
            } finally {
                ProgressUtil.stopMonitor(localMonitor);
            }
            
            // A throw here is not caught in this method; submit stores it in the returned Future,
            // which is not kept.
            upgradeTask.run();
        });
    }
    
    // Progress monitor for RS232 upgrades, with manual reset and stop listeners to cancel the upgrade in progress
    private void runAsyncWithProgressRS232(String initialMessage, Runnable task) {        
        // Stored in the field rather than a local so the reset and stop callbacks and the finally
        // block all reach the same monitor.
        progressMonitor = ProgressUtil.createModalProgressMonitorManualReset(jFrameMain, Integer.MAX_VALUE, true, 200, true, false, true);
        
        // A manual reset raises two flags: isManualReset keeps the finally block from closing the
        // monitor, and isSinglePortSearchFinish marks the single-port search as finished.
        progressMonitor.setOnManualReset(() -> {
            try {
                // Mark manual set of the flag and stop for both status
                isManualReset = true;
                DeviceConnectionDetectAndMonitor.isSinglePortSearchFinish = true;
            }
            catch (Exception ex) {
                // Logged through the platform System.Logger with no message text, only the
                // exception.
                System.getLogger(FwuTab.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
            }
            
        });
        
        progressMonitor.setOnStop(() -> {
            // The search is marked finished before stopUpgrade runs, so the flag is set even if
            // stopUpgrade is interrupted.
            DeviceConnectionDetectAndMonitor.isSinglePortSearchFinish = true;
            try {
                stopUpgrade(LRes.getString("FWU_CON_REFUSE"));
            }
            catch (InterruptedException ex) {
                // An interruption during stopUpgrade is logged at info level and not rethrown.
                Log.info(CLASS_NAME, ex.getMessage());
            }
        });
        
        progressMonitor.setCurrent(initialMessage != null ? initialMessage : "Working...");
        Model.getInstance().getFirmwareUpgradePage().fwuController.executorService.submit(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                tabMonitor.setMonitor(t.getMessage(), FwuMonitorInterface.STATUS.FAIL);
                t.printStackTrace();
            } finally {
                // A manually reset monitor is not stopped here
                if (!isManualReset) {
                    // Reached after success or failure. It is skipped only when a manual reset
                    // happened during this task.
                    ProgressUtil.stopMonitor(progressMonitor);
                }
            }
        });
    }
    
    /**
     * Compares the executor's active thread count with a fixed limit. For example, 4 active
     * threads give true and 3 give false.
     */
    private boolean isFullThreadPool() {
        int max = 4;
        int size = Model.getInstance().getFirmwareUpgradePage().fwuController.executorService.getActiveCount();
        
        Log.info(CLASS_NAME, "Pool size: " + size + "/" + max);
        
        if (size >= max ) {
            return true;
        }
        
        return false;
    }
}
