/*
 * Drives a firmware-upgrade web page hosted in a JxBrowser frame, with one FwuTab object per page
 * tab kept in a shared static map keyed by tab id. Page scripts call the @JsAccessible methods to
 * create, remove and query tabs, and Java calls back into the page through executeJavaScript. Tabs
 * must be registered through createFwuTab before the per-tab methods can find them. Background
 * threads poll that map to finish work on newly added tabs, and they also scan the network for
 * device IPs that they add to each tab's host list. The static HID device list and tab map are
 * shared by every controller instance.
 */
package com.belnozo.controller.upgrade;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.Model;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.firmware.ControllerMonitor;
import com.belnozo.model.firmware.FwuMonitor;
import com.belnozo.model.firmware.FwuTab;
import com.belnozo.model.firmware.configuration.UpgradeConfigItem;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.Log;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsAccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.connection.socket.NP40ProtocolParameter;

import org.hid4java.HidDevice;

public class FwuController {    
    private static final String CLASS_NAME = FwuController.class.getSimpleName();
    public static final int threadPoolSize = 4;
    /**
     * Fixed pool of four worker threads; stopExecutorService is the shown way to shut it down.
     */
    public ThreadPoolExecutor executorService =(ThreadPoolExecutor) Executors.newFixedThreadPool(threadPoolSize);
    /**
     * Static, so HID devices marked in use are shared by all controllers; entries are matched by
     * path when removed.
     */
    public static List<HidDevice> hidDevicesInUse = new ArrayList<HidDevice>();
    /**
     * LinkedHashMap keeps tabs in creation order, so log output and the per-tab loops below visit
     * tabs in the order they were added.
     */
    public static Map<String, FwuTab> fwuTabsMap = Collections.synchronizedMap(new LinkedHashMap<String, FwuTab>());
    
    public Frame FWU_PAGE_FRAME = null;
    public Document PAGE_DOCUMENT = null;
    public Element PAGE_ELEMENT = null;
    public ControllerMonitor controllerMonitor = null;
    private boolean isDeveloperMode = false;
    /**
     * Starts true; the scan loop keeps running while this is true, and a TCP hit, a stop request
     * or a single-scan run sets it to false.
     */
    private volatile boolean isIpScanning = true;
    private String currentId;
    // Loaded from the configuration on demand
    boolean testEnable = false;
    
    private DeviceConnectionDetectAndMonitor deviceConnectionMonitor;
    
    /**
     * Takes the page's document and root element once, at construction, and hands the frame,
     * document and element to every FwuTab created later.
     */
    public FwuController(Frame pageFrame) {
        FWU_PAGE_FRAME = pageFrame;
        FWU_PAGE_FRAME.document().ifPresent(document -> {
            PAGE_DOCUMENT = document;
        });
        PAGE_DOCUMENT.documentElement().ifPresent(element -> {
            PAGE_ELEMENT = element;
        });
        controllerMonitor = new ControllerMonitor(FWU_PAGE_FRAME);
    }
    
    /**
     * Two-phase shutdown that can block the caller for up to 120 seconds: 60 for queued work to
     * finish, then 60 more after interrupting running tasks.
     */
    public void stopExecutorService() {
        // Disable new tasks from being submitted
        executorService.shutdown();
        try {
            // Wait a while for existing tasks to terminate
            if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                executorService.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!executorService.awaitTermination(60, TimeUnit.SECONDS))
                    Log.error(CLASS_NAME, "ExecutorService did not terminate");
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            executorService.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }
    /**
     * Once the configuration reports true, the value stays cached; while it is false, the
     * configuration is read again on every call.
     */
    public boolean isTestEnable() {
        if (!testEnable){
            testEnable = ConfigProps.get().getTestEnable();
        }
        return testEnable;
    }
    
    /**
     * Called from the page for each new tab; a repeated id returns early, so the existing tab
     * keeps its state and the page is not reinitialised.
     */
    @JsAccessible
    public void createFwuTab(String id) {
        if(fwuTabsMap.containsKey(id)) {
            return;
        }
        // The config item maps are built and the tab is translated before it goes into the map, so
        // pollers waiting on this id only ever see a fully prepared tab.
        FwuTab tab = new FwuTab(id, FWU_PAGE_FRAME, PAGE_DOCUMENT, PAGE_ELEMENT);
        tab.buildConfigItemMaps();
        tab.translateTab();
        fwuTabsMap.put(id, tab);
        Log.info(CLASS_NAME, "Create FWU " + id);
        // Refreshes the page's host search UI each time a tab is added.
        FWU_PAGE_FRAME.executeJavaScript("setupGUIHostSearch()");
        Set<String> keys = fwuTabsMap.keySet();
        String out = "FWU tabs: ";
        for(String key : keys) {
            out += key + " ";
        }
        Log.info(CLASS_NAME, out);
        boolean testEnable = isTestEnable();
        if (testEnable) {
            FWU_PAGE_FRAME.executeJavaScript("TestEnableMode()");
        }
    }
    
    /**
     * Clears the tab's DFW data before dropping it from the map, so the tab's data is released as
     * the tab is removed.
     */
    @JsAccessible
    public void removeFwuTab(String id) {
        FwuTab removeTab = fwuTabsMap.get(id);
        removeTab.clearDfwData();
        fwuTabsMap.remove(id);
        Log.info(CLASS_NAME, "Remove FWU " + id);
        Set<String> keys = fwuTabsMap.keySet();
        String out = "FWU tabs: ";
        for(String key : keys) {
            out += key + " ";
        }
        Log.info(CLASS_NAME, out);
    }
    
    /**
     * Clears each tab's data first and then empties the map in one step, rather than removing
     * entries while iterating over the key set.
     */
    public void removeAllTabs() {
        Set<String> keys = fwuTabsMap.keySet();
        for(String key : keys) {
            FwuTab tab = fwuTabsMap.get(key);
            tab.clearDfwData();
        }
        fwuTabsMap.clear();
    }
    
    // Returns the connection selected in the given tab, or an empty string if the tab does not exist
    @JsAccessible
    public String getSelectedConnectionByJava(String id) {
        FwuTab tab = fwuTabsMap.get(id);
        if(tab != null) {
            return tab.getSelectedConnection();
        }
        return "";
    }
    
    /**
     * An unknown id reports PRE_UPGRADE, the same as a fresh tab; for example, a tab that was
     * already removed still reads as "PRE_UPGRADE" to the page.
     */
    @JsAccessible
    public String getTabStateByJava(String id) {
        FwuMonitor.STATE state = FwuMonitor.STATE.PRE_UPGRADE;
        FwuTab tab = fwuTabsMap.get(id);
        if(tab != null) {
            state = tab.getState();
        }
        switch (state) {
        case PRE_UPGRADE:
            return "PRE_UPGRADE";
        case UPGRADING:
            return "UPGRADING";
        case UPGRADED_PASS:
            return "UPGRADED_PASS";
        case UPGRADED_FAIL:
            return "UPGRADED_FAIL";
        }
        // Reached only if FwuMonitor.STATE gains a value with no case above.
        throw new AssertionError();
    }
    
    /**
     * True as soon as any registered tab is in the UPGRADING state; an empty map gives false.
     */
    public boolean hasTabUpgrading() {
        Set<String> keys = fwuTabsMap.keySet();
        for(String key : keys) {
            FwuTab tab = fwuTabsMap.get(key);
            if(tab.getState().equals(FwuMonitor.STATE.UPGRADING)) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isIsDeveloperMode() {
        return isDeveloperMode;
    }

    public void setIsDeveloperMode(boolean isDeveloperMode) {
        this.isDeveloperMode = isDeveloperMode;
    }
    
    // Remove a device when Usb disconnect
    public static void removeItem_hidDevicesInUse(HidDevice device) {
        String path = device.getPath();
        for(int i=0; i<hidDevicesInUse.size(); i++) {
            HidDevice _device = hidDevicesInUse.get(i);
            if(_device.getPath().equalsIgnoreCase(path)) {
                hidDevicesInUse.remove(_device);
            }
            
        }
    }
    
    /**
     * For each tab, ends its USB HID task (arguments 5000 and 50) and suspends device finding; a
     * failure on one tab is logged and the loop moves on to the next.
     */
    public void clear_hidDevicesInUse() {
        Set<String> keys = fwuTabsMap.keySet();
        String out = "FWU tabs: ";
        for(String key : keys) {
            FwuTab tab = fwuTabsMap.get(key);
            try {
                tab.getUsbHidTask().end(5 * 1000, 50);
                tab.getUsbHidTask().setSuspendFind(true);
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            }
        }

        // Empties the shared list only after every tab's HID task has been told to stop.
        hidDevicesInUse.removeAll(hidDevicesInUse);
    }
    
    // ---------- Scan IP ----------
    @JsAccessible
    public void scanIpByJava(boolean isScanOnce) {
        setIsIpScanning(true);
        scanIp(isScanOnce);
    }
    
    /**
     * Only clears the flag; a scan already running stops when its loop next checks the flag, so a
     * search in progress still completes first.
     */
    @JsAccessible
    public void stopScanIpByJava() {
        setIsIpScanning(false);
    }
    
    /**
     * Rebuilds and re-enables port selection on every tab except those in UPGRADING, so a running
     * upgrade keeps its port.
     */
    @JsAccessible
    public void updatePortConnectionByJava() {
        Set<String> keys = fwuTabsMap.keySet();
        for(String key : keys) {
            FwuTab tab = fwuTabsMap.get(key);
            if(tab.getState().equals(FwuMonitor.STATE.UPGRADING)) {
                continue;
            }
            tab.initializePortSelectionElement();
            tab.enablePortSelection();
            tab.selectPortOptionClick();
        }
    }
    
    @JsAccessible
    public boolean isDevMode() {
        boolean bDevMode = false;
        bDevMode = ChromiumEngine.getInstance().IsDeveloperMode();
        return bDevMode;
    }

    // Check whether a device is using Protocol_1_1 or Protocol_1_2
    public static boolean hasRunningTabWithProtocol_1_1or1_2() {
        Set<String> keys = fwuTabsMap.keySet();
        for(String key : keys) {
            FwuTab tab = fwuTabsMap.get(key);
            if(tab.isRunningProtocol_1_1or1_2()) {
            	return true;
            }
        }
        return false;
    }
    
    @JsAccessible
    public void setCurrentTabId(String id) {
        currentId = id;
    }
    
    // Get an ID which is the current selected tab
    public String getCurrentTabId() {
        return currentId;
    }
    
    /**
     * Drop target is active only when the tab is still in PRE_UPGRADE and has no firmware file
     * type chosen; any other state turns it off.
     */
    @JsAccessible
    public void enableDrag_Drop(String id) throws Exception {
        FwuTab tab = fwuTabsMap.get(id);
        JPanel transparentPanel = Model.getInstance().getFirmwareUpgradePage().transparentPanel;
        if (tab.getState() == FwuMonitor.STATE.PRE_UPGRADE && tab.usingFWFileType() == null) {
            transparentPanel.getDropTarget().setActive(true);
        } else {
            transparentPanel.getDropTarget().setActive(false);
        }
    }
    
    /**
     * Opens a new page tab and, if the old tab has a firmware file, loads that file into it and
     * copies the old tab's checkbox choices across.
     */
    @JsAccessible
    public void repeatUpgradeTabByJava(String _id) {
        FwuTab tab = fwuTabsMap.get(_id);
        FWU_PAGE_FRAME.executeJavaScript("addNewTab()");
        Log.info(CLASS_NAME, "New tab ready to upgrade!");

        // The page's id for the new tab reaches this callback as its result; the rest of the work
        // happens only after it arrives.
        FWU_PAGE_FRAME.executeJavaScript("getLatestTabId()", result -> {
            String tabId = result.toString();
            String path = tab.getFirmwareFilePath();
            if (!path.isEmpty()) {
                // A new single-thread executor per call keeps the polling loop off the callback
                // thread.
                ExecutorService pollExecutor = Executors.newSingleThreadExecutor();
                pollExecutor.execute(new Runnable() {
                    public void run() {
                        FwuTab newTab = null;

                        // Wait until the new tab has been registered
                        while (newTab == null) {
                            newTab = fwuTabsMap.get(tabId);

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {
                                Log.error(CLASS_NAME, ex.getMessage());
                            }
                        }

                        if (newTab != null) {
                        	newTab.loadFirmwareFile(path, true);
                            LinkedHashMap<String, UpgradeConfigItem> oldTabConfigItems = tab.getUpgradeConfigItems();
                            Set<String> configIds = oldTabConfigItems.keySet();
                            for (String id : configIds) {
                                UpgradeConfigItem olTabItem = oldTabConfigItems.get(id);

                                // Config ids are rebuilt for the new tab by keeping the text
                                // before "_tab-" and appending the new tab id; for example, if the
                                // new tab id is "tab-5", the old id "opt_tab-2" maps to
                                // "opt_tab-5".
                                String[] oldIdArr = id.split("_tab-");
                                String newId = oldIdArr[0] + "_" + newTab.id;

                                UpgradeConfigItem newTabItem = newTab.getUpgradeConfigItems().get(newId);

                                if (newTabItem != null) {
                                    // Only visible items that have an input element pass their
                                    // checked state on; other items keep the new tab's defaults.
                                    if (olTabItem.isVisible() && olTabItem.getInputElement() != null) {
                                        newTabItem.setInputElementChecked(olTabItem.isInputElementChecked());
                                    }
                                } else {
                                    // A config id with no counterpart in the new tab is logged and
                                    // skipped, so the copy continues with the remaining items.
                                    Log.info(CLASS_NAME, "Can not find config item id=" + id + " in " + newTab.id);
                                }
                            }
                        } else {
                            Log.error(CLASS_NAME, "Failed to retrieve the tab with ID: " + tabId);
                        }
                    }
                });
                pollExecutor.shutdown();
            }
        });

    }


    
    /**
     * A missing tab id is ignored without logging; otherwise the serial settings are passed to the
     * tab as strings, along with the fixed-ratio flag.
     */
    @JsAccessible
    public void setConnectionRatiosForTab(String tabId, String baudRate, String parity, String dataBits, String stopBits, boolean useFixedRatio) {

        FwuTab tab = fwuTabsMap.get(tabId);
        if (tab != null) {
            tab.setConnectionRatios(baudRate, parity, dataBits, stopBits,useFixedRatio);
            Log.info(CLASS_NAME, "Set connection ratios for tab " + tabId + ": " + "BaudRate=" + baudRate + ", Parity=" + parity + ", DataBits=" + dataBits + ", StopBits=" + stopBits + ", UseFixedRatio=" + useFixedRatio);
        }
    }


    @JsAccessible
    public String getConnectionRatiosForTab(String tabId) {
        FwuTab tab = fwuTabsMap.get(tabId);
        if (tab != null) {
            return tab.getConnectionRatiosAsJson();
        }
        // An unknown tab yields an empty JSON object, so the page can still parse the result.
        return "{}";
    }

    /**
     * Static check across all tabs for any that is running OEM work; an empty map gives false.
     */
    public static boolean hasRunningOEMTab() {
    	Set<String> keys = fwuTabsMap.keySet();
        for(String key : keys) {
            FwuTab tab = fwuTabsMap.get(key);
            if(tab.isRunningOEM() ) {
            	return true;
            }
        }
        return false;
	}

	/**
	 * Reports a port as busy only when a tab is upgrading on it, the port names match without
	 * regard to case, and that tab's connection is not "USB-HID".
	 */
	public boolean isDoingFwuPort(String port) {
        Set<String> keys = fwuTabsMap.keySet();
        for (String key : keys) {
            FwuTab tab = fwuTabsMap.get(key);
            boolean isUpgrading = tab.getState().equals(FwuMonitor.STATE.UPGRADING);
            boolean isUsedPort = tab.getCurrentPortSelected().equalsIgnoreCase(port);
            String seletectedConnectionFwuTab = tab.getSelectedConnection();

            if (
                isUpgrading 
                && isUsedPort
                && !seletectedConnectionFwuTab.equals("USB-HID")
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the creation and start of the thread are synchronized; the scan itself runs on a new
     * thread each call, so two calls can run two scans at the same time.
     */
    public synchronized void scanIp(boolean isScanOnce) {
        Thread scanSocketTask = new Thread() {
            public void run() {
                try {
                    // Each pass runs TCP, UDP and mDNS searches in turn, gathers every IP they
                    // return, and adds them to each tab's host list.
                    while (isIpScanning) {
                        boolean bExit = false;
                        List<String> ipList = new ArrayList<String>();
                        Set<String> keys = fwuTabsMap.keySet();
                        List<String> gettedIps = new ArrayList<String>();

                        // Resets the page's host search UI at the start of every pass.
                        FWU_PAGE_FRAME.executeJavaScript("setupGUIHostSearch()");

                        Log.info(CLASS_NAME, ">> Start scanning IP <<");
                        HHRSocket.searchSyncByTCPSocket(ipList);

                        if (!ipList.isEmpty()) {
                            for (String ip : ipList) {
                                // Addresses starting with "0." are dropped; any other TCP hit also
                                // clears the scan flag, so no further pass starts.
                                if (!ip.startsWith("0.")) {
                                    isIpScanning = false;
                                    Log.info(CLASS_NAME, "[scanIP] ip: " + ip);
                                    gettedIps.add(ip);
                                }
                            }
                            // Any TCP reply, even one made only of "0." addresses, ends the loop
                            // after this pass.
                            bExit = true;
                        }

                        List<String> udpInfoList = new ArrayList<String>();
                        HHRSocket.searchSyncByUDPSocket(udpInfoList);
                        if (!udpInfoList.isEmpty()) {
                            for (String info : udpInfoList) {
                                // Each UDP entry is split on ':'; only entries whose first field
                                // matches the subservice constant (case ignored) give an IP, taken
                                // from the second field.
                                String[] params = info.split(":");
                                if (params[0].equalsIgnoreCase(NP40ProtocolParameter.constSubservice1)) {
                                    final String ip = HHRSocket.getIp(params[1]);
                                    gettedIps.add(ip);
                                }
                            }
                            // Any UDP reply also makes this the last pass, whether or not an entry
                            // matched.
                            bExit = true;
                        }

                        List<String> mDNSInfoList = new ArrayList<String>();
                        List<DeviceId> mDNSInfoListUpdated = new ArrayList<DeviceId>();
                        HHRSocket.searchDeviceByMDNS(mDNSInfoList, mDNSInfoListUpdated);
                        if (mDNSInfoList.isEmpty()) {
                            Log.info(CLASS_NAME, "-- DEVICE IS NOT FOUND WITH mDNS on ssh --");
                        } else {
                            for (String ip : mDNSInfoList) {
                                gettedIps.add(ip);
                            }
                        }

                        if (mDNSInfoListUpdated.isEmpty()) {
                            Log.info(CLASS_NAME, "-- DEVICE IS NOT FOUND WITH mDNS on datalogicscanner --");
                        } else {
                            for (DeviceId id : mDNSInfoListUpdated) {
                                // Devices found under the second mDNS name add an IP only when
                                // their connection line yields one; a null IP is skipped.
                                String ip = HHRSocket.getIpByConnectionLine(id.getConnectionLine());
                                if (ip != null) {
                                    gettedIps.add(ip);
                                }
                            }
                        }

                        List<String> tabKeys;
                        synchronized (fwuTabsMap) {
                            tabKeys = new ArrayList<String>(keys);
                        }
                        for(String key : tabKeys) {
                            FwuTab tab = fwuTabsMap.get(key);
                            if (tab == null) {
                                continue;
                            }
                            Element elementSelectHost = tab.getElementSelectHost();
                            // With nothing found, the per-tab loop stops at the first tab, so no
                            // tab gets options.
                            if(gettedIps.isEmpty()) {
                                break;
                            }
                            for(int i=0; i<gettedIps.size(); i++) {
                                if(elementSelectHost != null) {
                                    // Every gathered IP is offered to each tab that has a host
                                    // select element; tabs without one are skipped.
                                    tab.addIpSelectOption(elementSelectHost, gettedIps.get(i), gettedIps.get(i), false);
                                }
                            }
                        }

                        // A pass that got TCP or UDP replies ends the scan; otherwise the thread
                        // waits one second before the single-scan check.
                        if (bExit) {
                            break;
                        } else {
                            Thread.sleep(1000);
                        }

                        // The single-scan check is reached only on a pass with no TCP or UDP
                        // reply, so a single scan stops here after one empty pass.
                        if (isScanOnce) {
                            setIsIpScanning(false);
                            break;
                        }
                    }
                } catch (Exception x) {
                    // An exception ends the scan loop; the finally block still tells the page the
                    // scan is done.
                    x.printStackTrace();
                } finally {
                    // Always runs when the thread ends, so the page gets finishScanIpByJs however
                    // the scan stopped.
                    FWU_PAGE_FRAME.executeJavaScript("finishScanIpByJs()");
                    Log.info(CLASS_NAME, "[UpgradeController] Stop scanning IP");
                }
            }
        };
        scanSocketTask.start();
    }
    
    public void setIsIpScanning(boolean value) {
        isIpScanning = value;
    }
    
    /**
     * Same new-tab flow as repeatUpgradeTabByJava, but it loads the given path with the given
     * editable flag and copies no settings; a blank path still adds the tab but loads no file.
     */
    public void createTabWithFileLoaded(String path, boolean inputElementEditable) {
        FWU_PAGE_FRAME.executeJavaScript("addNewTab()");
        Log.info(CLASS_NAME, "New tab ready to upgrade!");

        FWU_PAGE_FRAME.executeJavaScript("getLatestTabId()", result -> {
            String id = result.toString();
            if (!path.isEmpty()) {
                ExecutorService pollExecutor = Executors.newSingleThreadExecutor();
                pollExecutor.execute(new Runnable() {
                    public void run() {
                        FwuTab tab = null;

                        while (tab == null) {
                            tab = fwuTabsMap.get(id);

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {
                                Log.error(CLASS_NAME, ex.getMessage());
                            }
                        }

                        if (tab != null) {
                            tab.loadFirmwareFile(path, inputElementEditable);
                            // After the file is loaded, the monitor's stored firmware path is
                            // cleared.
                            resetFirmwarePath();
                        } else {
                            Log.error(CLASS_NAME, "Failed to retrieve the tab with ID: " + id);
                        }
                    }
                });
                pollExecutor.shutdown();
            }
        });
    }

    /**
     * Does nothing when no connection monitor has been set.
     */
    private void resetFirmwarePath() {
        if (deviceConnectionMonitor != null) {
            deviceConnectionMonitor.setFirmwarePath("");
        }
    }

}
