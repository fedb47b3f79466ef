/*
 * Finds connected scanner devices on serial ports, Ethernet and NP40 links. It keeps a shared map
 * from connection line to DeviceId and mirrors that map, the port list and the search status into
 * the embedded browser page through JavaScript calls. A search starts from startDeviceSearchWorker
 * or startSearchDeviceOnPorts, which move searchDeviceStatus from Closed to Loading, run detection
 * on a thread pool and return to Closed in a finally block; stopSearchDevice moves Loading to
 * Stopping and cancels the tracked futures. Each accepted device is put into detectedDevIdList,
 * the device list is redrawn, and a firmware upgrade may be offered. Background loops watch for
 * newly plugged ports, for devices that vanish and for port list changes.
 */
package com.belnozo.model.connection;

import com.belnozo.controller.detection.OEMDetectionController;
import com.belnozo.controller.updater.ResourceUpdater;
import com.belnozo.model.Model;
import com.belnozo.model.data.configuration.JSonProductParameter;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.Callback;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;
import com.belnozo.utilities.notification.AngularNotification;
import com.belnozo.utilities.notification.NotificationInterface;
import com.belnozo.utilities.notification.NotificationResult;
import com.belnozo.view.jxbrowser.swing.FirmwareUpgradePage;
import com.belnozo.view.jxbrowser.swing.HomePage;
import com.teamdev.jxbrowser.dom.Element;

import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;

import jssc.SerialPortList;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.connection.socket.NP40ProtocolParameter;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Implements Callback so searchNewProductFirmware can pass this object to
 * FirmwareUpgradePage.showPage; the page later calls onComplete, which loads the chosen firmware
 * file.
 */
public class DeviceConnectionDetectAndMonitor implements Callback {

    /**
     * class name (for tracing purpose)
     */
    private static final String CLASS_NAME = DeviceConnectionDetectAndMonitor.class.getSimpleName();

    /**
     * The Home page instance
     */
    private HomePage homePage = null;

    /**
     * Search device status
     */
    public String searchDeviceStatus = SEARCH_DEVICE_CLOSED;

    /**
     * The search status holds one of these three constants and is always compared with equals.
     * Start methods require Closed, stopSearchDevice requires Loading, and the detection loops
     * give up as soon as they see Stopping or Closed.
     */
    public static final String SEARCH_DEVICE_LOADING = "Loading";
    public static final String SEARCH_DEVICE_STOPPING = "Stopping";
    public static final String SEARCH_DEVICE_CLOSED = "Closed";

    /**
     * Detected devices
     */
    public static LinkedHashMap<String, DeviceId> detectedDevIdList = new LinkedHashMap<>();

    /**
     * Busy
     */
    public boolean comunicationChannelBusy = false;

    /**
     * Save list of device already checked for SW.
     */
    private List<String> firmwareChecked = new ArrayList<>();

    /**
     * While true, detect() sleeps in 500 ms steps before each connection line. No code in this
     * class sets it to true, so it is driven through the public field.
     */
    public boolean pauseDeviceDetection = false;
    /**
     * Raw map from port name to an Integer count of consecutive failed alive checks. It is used
     * for non-FRS devices while a product page is open. The entry is removed when the serial port
     * shows up again, and once the count is above 3 the device is treated as disconnected.
     */
    private Map retryCheckNumber = new LinkedHashMap();

    /**
     * Rebuilt from scratch by every sendCurrentDevicesToFromJs call. It is a field rather than a
     * local because the forEach lambda that appends each device cannot reassign a local variable.
     */
    private String responseDetectedDeviceToRemote = "";

    /**
     * Ports that have already been scanned or are being scanned. checkNewPortAddIn probes only
     * ports missing from this set. checkDeviceConnectionAlive removes a port when its device
     * disconnects, so the port is probed again once it returns.
     */
    public static LinkedHashSet<String> livingPortList = new LinkedHashSet<>();

    /**
     * Connections being used in the FWU
     */
    public static List<String> mConnectionsInFWU = new ArrayList<>();

    /**
     * Makes checkDeviceConnectionAlive push an empty device list to the page once per empty
     * stretch instead of every second; it is cleared again as soon as the map holds devices.
     */
    private boolean alreadyUpdateEmptyDetection = false;

    /**
     * Last selection string sent to the page. It starts at a text that getSelectedPortsFromUI does
     * not normally return, so the first sendCurrentPortsToUI call pushes the port list.
     */
    private String currentSelectedPortsFromUI = "The_initial_string";

    /**
     * When true, getSelectedPortsFromUI builds the selection from the system port list instead of
     * reading it from the page. Full searches set it true; searches on chosen ports set it false.
     */
    public static boolean isSelectAll = true;

    /**
     * Set false when a single-port firmware-upgrade search starts and true in its finally block.
     * The loops also check it before each line, so setting it true from elsewhere skips the lines
     * that remain.
     */
    public static boolean isSinglePortSearchFinish = false;
    /**
     * Used by searchNewProductFirmware to show the upgrade confirmation. It must be set through
     * setHeaderNotification before a check reaches the prompt; otherwise the call throws, and the
     * catch block logs the error and clears firmwareFilePath.
     */
    private AngularNotification headerNotification = null;
    /**
     * An empty value means no upgrade is pending. searchNewProductFirmware prompts only while the
     * value is empty and stores the found file on confirmation. onComplete hands the value to the
     * upgrade controller, and setFirmwarePath lets other code set or reset it.
     */
    private String firmwareFilePath = "";
    /**
     * True while an upgrade confirmation is on screen. Other firmware checks wait in 500 ms sleeps
     * until it is false, so only one prompt is shown at a time.
     */
    private volatile boolean askingUpdate = false;

    // Thread pool for parallel operations
    private ExecutorService threadPool;
    /**
     * Computed once when the class loads: twice the processor count, so a 4-core machine gets 8
     * threads.
     */
    private static final int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2;

    // Track active search tasks for cancellation
    private List<CompletableFuture<Void>> activeSearchTasks = new ArrayList<>();

    /**
     * constructor
     * @param _homePage home page instance
     */
    public DeviceConnectionDetectAndMonitor(HomePage _homePage) {
        // The GUI paths need this home page. startDeviceSearchWorker, startSearchDeviceOnPorts,
        // the polling loops and sendCurrentPortsToUI dereference homePage without a null check.
        this.homePage = _homePage;
    }

    /**
     * Leaves homePage null. The methods that check for null then only record devices in
     * detectedDevIdList, and only when ARes.IsAladdinServiceEnabled() is true, without touching
     * any page.
     */
    public DeviceConnectionDetectAndMonitor() {
    }

    /**
     * Starts an unforced search; passing a null map searches every known port.
     */
    public void startDeviceSearchWorker(Map mapPorts) {
        startDeviceSearchWorker(mapPorts, false);
    }

    /**
     * Refuses to start while a search is not Closed, unless forceToTrigger is set. Even a forced
     * start waits in its worker until the current search returns to Closed, so two searches never
     * overlap.
     */
    public void startDeviceSearchWorker(Map mapPorts, boolean forceToTrigger) {
        // Only start a new search if one is not already in progress (unless forced)
        if (!searchDeviceStatus.equals(SEARCH_DEVICE_CLOSED) && !forceToTrigger) {
            return; // Exit if search is already running
        }
        
        SwingWorker worker = new SwingWorker() {
            @Override
            public Object construct() {
                // All the work runs inside the browser's main frame callback. If no main frame is
                // present, nothing runs and the status stays Closed.
                homePage.mJxBrowser.mainFrame().ifPresent(frame -> {

                    try {
                        //wait for stopping search if needed
                        while (!searchDeviceStatus.equals(SEARCH_DEVICE_CLOSED)) {
                            // Needed for forced starts: a Stopping or Loading search must finish
                            // before this one claims the status.
                            Thread.sleep(700);
                        }
                        // search device loading
                        searchDeviceStatus = SEARCH_DEVICE_LOADING;
                        // clear port list
                        HHRSerialUtility.clearPortList();
                        // read all configuration
                        ConnectionLine.readParamList();
                        // select all as default
                        isSelectAll = true;
                        // send current ports to related box view
                        sendCurrentPortsToUI(ConnectionLine.portNames);
                        // Tells the page that the status is now Loading. The status is placed
                        // inside a single-quoted JavaScript literal, and none of the three status
                        // constants contains a quote.
                        frame.executeJavaScript("window.homeComponent.zone.run(() => { window.homeComponent.setSearchDeviceStatus('" + searchDeviceStatus + "'); });");

                        // A null map means a full search over ConnectionLine.portNames. Otherwise
                        // the map goes from a port name to a list of connection-line strings to
                        // try on that port.
                        if (mapPorts == null) {
                            executeSearchThreads();
                        } else {
                            searchDeviceOnPorts(mapPorts);
                        }
                    } catch (Exception ex) {
                        Log.error(CLASS_NAME, ex.getMessage());
                    } finally {
                        // search device is finished
                        searchDeviceStatus = SEARCH_DEVICE_CLOSED;
                        // The status is already Closed at this point; any page error is swallowed
                        // so that it cannot escape the frame callback.
                        try {
                            frame.executeJavaScript("window.homeComponent.zone.run(() => { window.homeComponent.setSearchDeviceStatus('" + searchDeviceStatus + "'); });");
                        } catch (Exception e) {

                        }
                    }

                });

                return null;
            }
        };
        worker.start();
    }

    /**
     * Acts only on a Loading search. Switching to Stopping first makes the detect loops and the
     * Ethernet loops return at their next status check, before the futures are cancelled.
     */
    public void stopSearchDevice() {
        // status must be running to prepare the stop
        if (searchDeviceStatus.equals(SEARCH_DEVICE_LOADING)) {
            searchDeviceStatus = SEARCH_DEVICE_STOPPING;
            homePage.mJxBrowser.mainFrame().ifPresent(frame -> frame.executeJavaScript("window.homeComponent.zone.run(() => { window.homeComponent.setSearchDeviceStatus('" + searchDeviceStatus + "'); });"));
            // The cancellation runs in its own worker, so the caller returns at once while the
            // futures and detection processes are torn down.
            SwingWorker worker = new SwingWorker() {
                @Override
                public Object construct() {
                    try {
                        //  Cancel all active search tasks
                        Log.info(CLASS_NAME, "[STOP SEARCH] Starting cleanup of active search tasks and JAR processes...");
                        
                        // Locked because executeSearchThreads and startSearchDeviceOnPorts add
                        // futures to and clear this list from other threads.
                        synchronized (activeSearchTasks) {
                            Log.info(CLASS_NAME, "[STOP SEARCH] Cancelling " + activeSearchTasks.size() + " active search tasks");
                            for (CompletableFuture<Void> task : activeSearchTasks) {
                                try {
                                    // For a CompletableFuture the interrupt flag does not stop the
                                    // running task. The future completes as cancelled, which makes
                                    // the starter's waiting get() throw, so the starter goes to
                                    // its catch block and clears its tasks.
                                    task.cancel(true);
                                } catch (Exception e) {
                                    Log.error(CLASS_NAME, "[STOP SEARCH] Error cancelling task: " + e.getMessage());
                                }
                            }
                            activeSearchTasks.clear();
                        }
                        
                        // Terminate all JAR processes
                        DeviceDetectionJarService.getInstance().terminateAllJarProcesses();
                        
                        //  Set status to closed
                        searchDeviceStatus = SEARCH_DEVICE_CLOSED;
                        // Closed lets new searches start. The start worker's finally block sets
                        // Closed again when its own get() returns.
                        homePage.mJxBrowser.mainFrame().ifPresent(frame -> frame.executeJavaScript("window.homeComponent.zone.run(() => { window.homeComponent.setSearchDeviceStatus('" + searchDeviceStatus + "'); });"));
                        
                        Log.info(CLASS_NAME, "[STOP SEARCH] Cleanup completed, search stopped");
                    } catch (Exception ex) {
                        Log.error(CLASS_NAME, "[STOP SEARCH] Error during cleanup: " + ex.getMessage());
                        Log.error(CLASS_NAME, ex.getMessage());
                        // Even when cleanup fails the status is forced to Closed; otherwise every
                        // later start would be refused.
                        searchDeviceStatus = SEARCH_DEVICE_CLOSED;
                        homePage.mJxBrowser.mainFrame().ifPresent(frame -> frame.executeJavaScript("window.homeComponent.zone.run(() => { window.homeComponent.setSearchDeviceStatus('" + searchDeviceStatus + "'); });"));
                    }
                    return null;
                }
            };
            worker.start();
        }
    }

    /**
     * Executes the search threads
     */
    public void executeSearchThreads() {
        // clear current detected devices list
        synchronized (detectedDevIdList) {
            // Empties the shared map and pushes the empty list, so the page clears old devices
            // before new results arrive.
            detectedDevIdList.clear();
            sendCurrentDevicesToFromJs();
        }
        // Clears the IP-to-MAC cache so that MAC lines shown for Ethernet devices come only from
        // this search.
        HHRSocket.mapIPpAndMacAddress.clear();
        
        try {
            // short delay before reading the port list
            Thread.sleep(1500);
            //clear all port names
            HHRSerialUtility.clearPortList();
            //read all connection line information
            ConnectionLine.readParamList();
            
            // Reset living port list
            resetLivingPortList();
            
            // Clear any existing active search tasks
            synchronized (activeSearchTasks) {
                // Drops futures left over from an earlier search, so stopSearchDevice cancels only
                // the tasks of this run.
                activeSearchTasks.clear();
            }
            
            // Create list to hold all search tasks
            List<CompletableFuture<Void>> searchTasks = new ArrayList<>();
            
            // Prepare COM port search task with JAR-based service
            List<String> portsToSearch = new ArrayList<>();
            // Ports taken by a firmware upgrade are skipped, so detection never opens a port that
            // an upgrade is using.
            for (String portName : ConnectionLine.portNames) {
                if (!mConnectionsInFWU.contains(portName)) {
                    portsToSearch.add(portName);
                }
            }
            
            // Pre-add all ports to living port list to prevent duplicate scanning
            synchronized (livingPortList) {
                // Marks every port to be searched as living before the monitor task starts. The
                // monitor's checkNewPortAddIn then treats these ports as known and does not probe
                // them at the same time as the main search.
                for (String portName : portsToSearch) {
                    if (!livingPortList.contains(portName)) {
                        livingPortList.add(portName);
                        Log.info(CLASS_NAME, "[EXECUTE SEARCH] Pre-added " + portName + " to living port list to prevent duplicate scanning");
                    }
                }
            }
            
            // Use JAR-based device detection service
            CompletableFuture<Void> comPortSearch = CompletableFuture.runAsync(() -> {
                // Any failure of the serial search is logged here, so the future completes
                // normally and allOf below still returns.
                try {
                    
                    // Use JAR service directly without livingPortList loop
                    LinkedHashMap<String, DeviceId> detectedSerialDevices = DeviceDetectionJarService.getInstance()
                        .detectDevicesUsingJar(portsToSearch, (detectedDevice) -> {
                            // Callback for real-time device detection during JAR progress
                            Log.info(CLASS_NAME, "[REAL-TIME] Immediately processing device: " + detectedDevice.getProductName() + " on " + detectedDevice.getPortName());
                            // Called for each device as detection reports it, so devices appear on
                            // the page one by one instead of all at the end.
                            handleImmediateDeviceDetection(detectedDevice);
                        }, true, true, mConnectionsInFWU);
                    
                    // Final pass - add any devices that might have been missed in the callback
                    synchronized (detectedDevIdList) {
                        // Map keys are connection lines, so devices the callback already recorded
                        // are skipped and only missed ones go through the same handling.
                        for (Map.Entry<String, DeviceId> entry : detectedSerialDevices.entrySet()) {
                            DeviceId deviceId = entry.getValue();
                            
                            if (!detectedDevIdList.containsKey(deviceId.getConnectionLine())) {
                                handleImmediateDeviceDetection(deviceId);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.error(CLASS_NAME, "Error in serial device detection: " + e.getMessage());
                }
            }, getThreadPool());
            // Only the port search goes into the list that is waited on. The monitor task is left
            // out because its loop runs as long as the status is Loading.
            searchTasks.add(comPortSearch);
            
            // Track the task for potential cancellation
            synchronized (activeSearchTasks) {
                activeSearchTasks.add(comPortSearch);
            }
                         
            // Start port monitoring in background
            CompletableFuture<Void> monitorTask = CompletableFuture.runAsync(() -> {
                try {
                    // Polls every 2 s for ports plugged in during the search. Cancelling the
                    // future does not end the loop; it stops when the status leaves Loading, which
                    // happens in the start worker's finally block or in stopSearchDevice.
                    while (this.searchDeviceStatus.equals(SEARCH_DEVICE_LOADING)) {
                        checkNewPortAddIn();
                        Thread.sleep(2000);
                    }
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag, which is set again when cleanup() shuts the
                    // pool down with shutdownNow.
                    Thread.currentThread().interrupt();
                } catch (Exception ex) {
                }
            }, getThreadPool());
            
            //  Track monitor task for cancellation
            synchronized (activeSearchTasks) {
                activeSearchTasks.add(monitorTask);
            }
            
            // Wait for all tasks to complete
            CompletableFuture.allOf(searchTasks.toArray(new CompletableFuture[0])).get();
            
            // cancel monitor task after all search tasks complete
            try {
                // Marks the monitor future cancelled and removes it from tracking; its loop itself
                // ends once the status is no longer Loading.
                monitorTask.cancel(true);
                synchronized (activeSearchTasks) {
                    activeSearchTasks.remove(monitorTask);
                }
            } catch (Exception cancelEx) {
                Log.info(CLASS_NAME, "[EXECUTE SEARCH] Error cancelling monitor task: " + cancelEx.getMessage());
            }
            
            //Ensure all completed tasks are removed from activeSearchTasks
            synchronized (activeSearchTasks) {
                // Every tracked task has finished or been cancelled by now, so the list is emptied
                // for the next search.
                activeSearchTasks.clear();
            }

        } catch (Exception ex) {
            // Also reached when stopSearchDevice cancels the port search, because the waiting
            // get() then throws.
            Log.error(CLASS_NAME, ex.getMessage());
            
            //  Clear all tasks even if there's an exception
            synchronized (activeSearchTasks) {
                activeSearchTasks.clear();
            }
        }
    }

    /**
     * Static accessor for the same tab map that the other methods reach through
     * homePage.mProductTabMap.
     */
    public static Map getProductTabMap() {
        return HomePage.mProductTabMap;
    }

    /**
     * Reset living port list
     */
    public void resetLivingPortList(){
        // Rebuilds the set from ConnectionLine.portNames in their order, leaving out ports that
        // are in a firmware upgrade; an exception on one entry is logged and the remaining entries
        // are still added.
        livingPortList.clear();
        for (int i = 0; i < ConnectionLine.portNames.length; i++) {
            try {
                // add port unless already present or in FWU
                if(!livingPortList.contains(ConnectionLine.portNames[i]) && !mConnectionsInFWU.contains(ConnectionLine.portNames[i]))
                    livingPortList.add(ConnectionLine.portNames[i]);
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            }
        }
    }

    /**
     * Runs the same 2 s polling loop as the monitor task in executeSearchThreads. If the status is
     * not Loading when the worker starts, it returns at once.
     */
    public void startCheckNewPortAddIn() {
        SwingWorker worker = new SwingWorker() {
            @Override
            public Object construct() {
                try {
                    while (searchDeviceStatus.equals(SEARCH_DEVICE_LOADING)) {
                        checkNewPortAddIn();
                        Thread.sleep(2000);
                    }
                } catch (Exception ex) {
                    Log.error(CLASS_NAME, ex.getMessage());
                }

                return null;
            }
        };
        worker.start();
    }

    /**
     * Compares the live system port list with livingPortList and runs detection only on ports seen
     * for the first time. It calls the detection service even when the list of new ports is empty.
     */
    public void checkNewPortAddIn() {
        String[] currentPortNames = SerialPortList.getPortNames();
        List<String> portsToCheck = new ArrayList<>();
        
        // First pass: identify new ports that need to be checked
        for (String portName : currentPortNames) {
            // Only check port that is not added to our system yet AND not in FWU zone
            if (!livingPortList.contains(portName) && !mConnectionsInFWU.contains(portName)) {
                // A port in a firmware upgrade is neither probed nor marked living, so it is
                // picked up again after the upgrade releases it.
                portsToCheck.add(portName);
                Log.info(CLASS_NAME, "[NEW PORT CHECK] Found new port: " + portName);
            }
        }
        
        try {
            // Use JAR-based device detection for batch processing
            LinkedHashMap<String, DeviceId> detectedSerialDevices = DeviceDetectionJarService.getInstance()
                .detectDevicesUsingJar(portsToCheck, (detectedDevice) -> {
                    // Callback for real-time device detection during JAR progress
                    synchronized (detectedDevIdList) {
                        // The duplicate check sits inside the lock, so a device already recorded
                        // by the main search is not added or redrawn a second time.
                        if (!detectedDevIdList.containsKey(detectedDevice.getConnectionLine())) {
                            Log.info(CLASS_NAME, "[REAL-TIME NEW PORT] Immediately processing new device: " + detectedDevice.getProductName() + " on " + detectedDevice.getPortName());
                            handleImmediateDeviceDetection(detectedDevice);
                        }
                    }
                }, false, true, mConnectionsInFWU);
            
            // Final pass - add any devices that might have been missed in the callback
            synchronized (detectedDevIdList) {
                // Same final pass as the full search: only connection lines that are not yet map
                // keys are handled.
                for (Map.Entry<String, DeviceId> entry : detectedSerialDevices.entrySet()) {
                    DeviceId deviceId = entry.getValue();
                    if (!detectedDevIdList.containsKey(deviceId.getConnectionLine())) {
                        Log.info(CLASS_NAME, "[NEW PORT CHECK] Final processing for device: " + deviceId.getProductName() + " on " + deviceId.getPortName());
                        handleImmediateDeviceDetection(deviceId);
                    }
                }
            }
            
            // Add all processed ports to living list
            for (String portName : portsToCheck) {
                // Ports are marked living only after detection returns. If detection throws, they
                // stay new and are probed again at the next 2 s poll.
                this.livingPortList.add(portName);
                Log.info(CLASS_NAME, "[NEW PORT CHECK] Added " + portName + " to living port list");
            }
            
        } catch (Exception ex) {
            Log.error(CLASS_NAME, "[NEW PORT CHECK] Error checking new ports: " + ex.getMessage());
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    /**
     * Add a list of device Id to detected device ids list
     * @param ids list of Ids
     */
    public void addDevIdsToDetected(List<DeviceId> ids) {
        // With a page and document, each id is recorded, the list is redrawn after every id and a
        // firmware check runs. Without a page, ids are recorded only when the service flag is set.
        // With a page but no document, the ids are dropped.
        for (DeviceId devId : ids) {
            if(homePage != null) {
                if (homePage.mJxDocElement != null) {
                    synchronized (detectedDevIdList) {
                        detectedDevIdList.put(devId.getConnectionLine(), devId);
                        sendCurrentDevicesToFromJs();
                    }

                    // Runs outside the map lock because it can block on the upgrade prompt.
                    searchNewProductFirmware(devId);
                }
            } else {
                if(ARes.IsAladdinServiceEnabled())
                {
                    synchronized (detectedDevIdList) {
                       detectedDevIdList.put(devId.getConnectionLine(), devId);
                    }
                }
            }
        }
    }

    /**
     * search device on selected ports
     *
     * @param mapPorts list of port names
     */
    private void searchDeviceOnPorts(Map mapPorts) {
        // clear current detected devices list
        synchronized (detectedDevIdList) {
            // Empties the shared map and pushes it, so the page shows only the devices found on
            // the chosen ports.
            detectedDevIdList.clear();
            sendCurrentDevicesToFromJs();
        }
        HHRSocket.mapIPpAndMacAddress.clear();

        // set channel is busy
        comunicationChannelBusy = true;

        // prepare selected port names
        if (mapPorts != null) {
            // Raw map entries: the key is a port name, and the value is a list of connection-line
            // strings tried in order.
            Iterator portEntries = mapPorts.entrySet().iterator();
            while (portEntries.hasNext()) {
                // get the map entry
                Map.Entry m = (Map.Entry) portEntries.next();
                String portName = (String) m.getKey();
                List connectionLines = (List) m.getValue();
                // search device on each port
                try {
                    for (Object connectionLine : connectionLines) {
                        try {
                            DeviceId deviceId;
                            // The kind of port is chosen by substring: names containing COM or tty
                            // (any case) are probed over serial, names containing ETHERNET go
                            // through a network search, and any other name is skipped.
                            if (portName.contains("COM") || portName.toLowerCase().contains("tty")) {
                                // The connection is closed before the reply is checked, so the
                                // port is released whether or not the device answered.
                                Connection connectionMuseo = Connection.get((String) connectionLine);
                                connectionMuseo.setMuseo(true);
                                String ids;
                                try {
                                    ids = Connection.readIdentification(connectionMuseo);
                                } finally {
                                    connectionMuseo.close();
                                }
                                // A non-empty identification means the device answered on this
                                // line. The break that follows skips the remaining baud and parity
                                // lines for this port.
                                if (StringUtils.isNotEmpty(ids)) {
                                    deviceId = new DeviceId(ids, connectionMuseo.getConnectionLine());
                                    // This path dereferences homePage without a null check, so it
                                    // needs the page constructor.
                                    if (homePage.mJxDocElement != null) {
                                        synchronized (detectedDevIdList) {
                                            detectedDevIdList.put(deviceId.getConnectionLine(), deviceId);
                                            sendCurrentDevicesToFromJs();
                                        }

                                        searchNewProductFirmware(deviceId);
                                    }
                                    // device found, skip the remaining lines of this port
                                    break;
                                }
                            } else if (portName.contains("ETHERNET")) {
                                Log.info(CLASS_NAME, "-- ON ETHERNET PORT >> " + portName);
                                Log.info(CLASS_NAME, "-- ON ETHERNET LINE >> " + connectionLine);
                                // One Ethernet line can yield several devices; each one is
                                // recorded and checked for firmware.
                                List<DeviceId> listDeviceId = Connection.searchDevice((String) connectionLine);
                                for (DeviceId devId : listDeviceId) {
                                    Log.info(CLASS_NAME,"-- ON ETHERNET >> " + devId.getName());
                                    if (homePage.mJxDocElement != null) {
                                        synchronized (detectedDevIdList) {
                                            detectedDevIdList.put(devId.getConnectionLine(), devId);
                                            sendCurrentDevicesToFromJs();
                                        }
                                        searchNewProductFirmware(devId);

                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // set channel is not busy
                            comunicationChannelBusy = false;
                            // A failure on one line is logged and the loop goes on to the next
                            // line of the same port.
                            Log.error(CLASS_NAME, ex.getMessage());
                        }
                    }

                } catch (Exception e) {
                    // set channel is not busy
                    comunicationChannelBusy = false;
                }
            }
        }

        // set channel is not busy
        comunicationChannelBusy = false;
    }

    /**
     * Detects Aladdin compatible device
     * @param portName port name
     * @param connectionLines list of connection lines
     * @return device id
     */
    public DeviceId detect(String portName, List connectionLines) {
        // Full detection that is not limited to FRS devices; Ethernet hits are recorded in the map
        // as a side effect.
        return detect(portName, connectionLines, false);
    }


    /**
     * Detects Aladdin compatible device
     * @param portName port name
     * @param connectionLines list of connection lines
     * @param frsOnly is FRS-only scope
     * @return device id
     */
    private DeviceId detect(String portName, List connectionLines, boolean frsOnly) {

        // Stays null unless a serial line answers or an NP40 line is parsed. Ethernet results are
        // recorded directly and are never returned.
        DeviceId deviceId = null;
        // search device on each port
        try {
            // Lines are tried in list order. For serial ports the first line that answers ends the
            // method, so putting common settings first shortens the scan.
            for (Object connectionLine1 : connectionLines) {
                // Checked before each line, so stopSearchDevice ends a long baud and parity scan
                // after the current line.
                if(searchDeviceStatus.equals(SEARCH_DEVICE_STOPPING) || searchDeviceStatus.equals(SEARCH_DEVICE_CLOSED))
                    break;
                
                // Busy-waits with 500 ms sleeps while detection is paused; the stop check above is
                // not repeated during the wait.
                while(pauseDeviceDetection)
                {
                    Thread.sleep(500);
                }

                // set channel is busy
                comunicationChannelBusy = true;

                String connectionLine = (String) connectionLine1;
                
                // get device id
                try {
                    if (portName.contains("COM") || portName.toLowerCase().contains("tty")) {
                        Connection connectionMuseo = Connection.get(connectionLine);
                        // A null connection ends detection for the whole port with null instead of
                        // moving on to the next line.
                        if (connectionMuseo == null) {
                            return null;
                        }
                        connectionMuseo.setMuseo(true);
                        Log.info(CLASS_NAME,"---------- Scan on port line = " + connectionMuseo.getConnectionLine());

                        String ids;
                        // A new executor is created for each line. future.get() has no timeout, so
                        // the thread waits until readIdentification returns, and shutdownNow in
                        // the finally block interrupts the task if the wait itself fails.
                        ExecutorService executor = Executors.newCachedThreadPool();
                        Callable<String> task = new Callable<String>() {
                            public String call() {
                                try {
                                    // Errors inside the task become a null result logged at info
                                    // level, which the caller treats as no reply.
                                    return Connection.readIdentification(connectionMuseo);
                                } catch (Exception ex) {
                                    Log.info(CLASS_NAME,ex.getMessage());
                                    return null;
                                }
                            }
                        };
                        Future<String> future = executor.submit(task);
                        try {
                            ids = future.get();
                        } catch (Exception ex) {
                            // Reached if the waiting thread is interrupted or the task fails; the
                            // pending read is cancelled and treated as no reply.
                            future.cancel(true);
                            Log.info(CLASS_NAME,ex.getMessage());
                            ids = null;
                        } finally {
                            executor.shutdownNow();
                        }

                        // Closed before the result is examined, so the next line can open the same
                        // port.
                        connectionMuseo.close();
                        if (ids == null) {
                            Log.info(CLASS_NAME,"---------- ids >> null -- For the port " + portName);
                        } else {
                            Log.info(CLASS_NAME,"---------- ids >> " + ids);

                            // A null or empty reply moves on to the next line; a non-empty reply
                            // builds the DeviceId from the identification text and the line that
                            // worked.
                            if (StringUtils.isNotEmpty(ids)) {
                                deviceId = new DeviceId(ids, connectionMuseo.getConnectionLine());
                                return deviceId;
                            }
                        }
                    } else if (portName.contains("ETHERNET")) {
                        Log.info(CLASS_NAME, "-- ON ETHERNET PORT >> " + portName);
                        Log.info(CLASS_NAME, "-- ON ETHERNET LINE >> " + connectionLine);
                        List<DeviceId> deviceIds;
                        // frsOnly is passed as true only by the mDNS search, which restricts the
                        // Ethernet probe to FRS devices.
                        if (frsOnly) {
                            deviceIds = Connection.searchDeviceFRS(connectionLine);
                        } else {
                            deviceIds = Connection.searchDevice(connectionLine, false);
                        }
                        // Every device found on the line is recorded here. Because deviceId stays
                        // null, the Ethernet branch always returns null, and callers such as
                        // searchDeviceOnEthernet ignore the result.
                        for (DeviceId devId : deviceIds) {
                            Log.info(CLASS_NAME, "-- ON ETHERNET >> " + devId.getName());
                            if (homePage != null) {
                                if (homePage.mJxDocElement != null) {
                                    synchronized (detectedDevIdList) {
                                        detectedDevIdList.put(devId.getConnectionLine(), devId);
                                        sendCurrentDevicesToFromJs();
                                    }
                                    searchNewProductFirmware(devId);
                                }
                            } else if (ARes.IsAladdinServiceEnabled()) {
                                synchronized (detectedDevIdList) {
                                    detectedDevIdList.put(devId.getConnectionLine(), devId);
                                }
                            }
                        }
                    } else if (portName.contains("NP40")) {
                        // The line is parsed as NP40 data. The DeviceId gets the module's model
                        // name and the connection line NP40: followed by the module description,
                        // and it is returned without being recorded; handleNP40Device records it.
                        NP40ProtocolParameter module = new NP40ProtocolParameter(connectionLine);
                        DeviceId devId = new DeviceId(module.modelName, "", null);
                        devId.setConnectionLine("NP40:" + module.getModuleDescription());
                        return devId;
                    }
                } catch (Exception ex) {
                    // set channel is not busy
                    comunicationChannelBusy = false;
                    // Unlike a null reply, an exception on any line aborts the whole port and
                    // returns null.
                    Log.error(CLASS_NAME, ex.getMessage());
                    return null;
                }

                // set channel is not busy
                comunicationChannelBusy = false;

            }

        } catch (Exception e) {
            // set channel is not busy
            comunicationChannelBusy = false;
        }

        // set channel is not busy
        comunicationChannelBusy = false;

        return deviceId;
    }

    /**
     * The port is the second colon-separated field, taken only when there are at least three
     * fields: RS232:COM3:115200:N:8:1 yields COM3 and is probed again. Any port that is not
     * serial, or a line with fewer than three fields, counts as detected without a probe; an
     * exception gives false.
     */
    public static boolean checkDetectedDeviceConnection(String connectionLine) {
        boolean bIsDeviceDetected = false;
        try {
            String[] portNames = null;
            String portName = "";
            portNames = connectionLine.split(":");
            if (portNames.length > 2) {
                portName = portNames[1];
            }
            if (portName.contains("COM") || portName.toLowerCase().contains("tty")) {
                Connection connectionMuseo = Connection.get(connectionLine);
                connectionMuseo.setMuseo(true);
                Log.info(CLASS_NAME,"---------- Scan on port line = " + connectionMuseo.getConnectionLine());
                String ids = Connection.readIdentification(connectionMuseo);
                connectionMuseo.close();
                Log.info(CLASS_NAME,"---------- ids >> " + ids);
                if (StringUtils.isNotEmpty(ids)) {
                    bIsDeviceDetected = true;
                }
            } else {
                bIsDeviceDetected = true;
            }
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return bIsDeviceDetected;
    }

    /**
     * send current detected devices to the DOM from JS
     */
    public void sendCurrentDevicesToFromJs() {

        // Nothing is built or sent unless the home page and its document exist.
        if (this.homePage != null) {
            if (this.homePage.mJxDocElement != null) {

                // Each call rebuilds the whole array from the map, so the page always receives the
                // full list rather than a change.
                responseDetectedDeviceToRemote = "[";

                // Iterates the live map; the callers in this class mostly call this method while
                // holding the map's lock.
                detectedDevIdList.forEach((key, element)->{

                    String comPort = element.getPortName();

                    String imgSrc = element.getImage();

                    // When the device has no image, the model is taken as the first word of the
                    // product name (for example ABC 123 gives ABC) and translated through the FRS
                    // scanner table. For a known model, the image path points to its newest
                    // software release folder.
                    if (imgSrc.isEmpty()) {
                        String deviceModel = element.getProductName();
                        if (deviceModel.contains(" ")) {
                            deviceModel = deviceModel.split(" ")[0];
                        }
                        if (FRSScannerTypes.scannerTextToXmlText.containsKey(deviceModel)) {
                            deviceModel = FRSScannerTypes.scannerTextToXmlText.get(deviceModel);
                        }

                        List listModel = JSonProductParameter.getInstance().getModelList();

                        if (listModel.contains(deviceModel)) {
                            List listSwRelease = JSonProductParameter.getInstance().getSwReleaseList(deviceModel);
                            // Sorting and then reversing puts the greatest release, under the
                            // elements' natural ordering, at index 0.
                            Collections.sort(listSwRelease);
                            Collections.reverse(listSwRelease);

                            String deviceSwRelease = listSwRelease.get(0).toString();

                            imgSrc = "assets/data/ConfigRepository/" + deviceModel + "_" + deviceSwRelease + "/device.png";
                        }
                    }

                    // Falls back to a generic image when no image could be derived.
                    if (imgSrc.isEmpty()) {
                        imgSrc = "assets/images/unknown_device.png";
                    }

                    String detectedOnStr = LRes.getString("DETECTED_ON_LABEL");
                    String textContentConnection = detectedOnStr + " " + StringEscapeUtils.escapeHtml(comPort);

                    String id = element.getId(); 
                    String serialNo = element.getSerialNumber(); 
                   
                    if(id == null) id =""; 
                    if(serialNo == null) serialNo =""; 
                    
                    // The serial number line is added only when both the id and the serial number
                    // are non-empty; null values were turned into empty strings above.
                    if (id.length() > 0 && serialNo.length() > 0) {
                        textContentConnection = textContentConnection + "<br>" + LRes.getString("IP_CONFIG_DIALOG_SERIAL_NAME") + ": " + StringEscapeUtils.escapeHtml(element.getSerialNumber());
                    }
                    
                    // A MAC address carried by the DeviceId itself is shown for any kind of
                    // connection.
                    String macAddr = element.getMacAddress();
                    if(macAddr != null && !macAddr.isEmpty()){
                         textContentConnection = textContentConnection + "<br>" + LRes.getString("IP_CONFIG_DIALOG_MAC_NAME") + ": " + StringEscapeUtils.escapeHtml(macAddr); 
                    }

                    // Ethernet devices also get a MAC address and a host name from the socket
                    // caches. Both are matched on the part of the port name before its first
                    // colon; a port host:port is looked up by host.
                    if (element.getConnectionLine().startsWith("ETHERNET")) {
                        // get MAC address from HHRSocket.mapIPpAndMacAddress to display on GUI
                        if (HHRSocket.mapIPpAndMacAddress != null && !HHRSocket.mapIPpAndMacAddress.isEmpty()) {
                            for (String ipKey : HHRSocket.mapIPpAndMacAddress.keySet()) {
                                if (ipKey.equals(comPort.split(":")[0])) {
                                    String macAddress = HHRSocket.mapIPpAndMacAddress.get(ipKey);
                                    if (macAddress != null && !macAddress.isEmpty()) {
                                        textContentConnection = textContentConnection + "<br>" + LRes.getString("IP_CONFIG_DIALOG_MAC_NAME") + " " + StringEscapeUtils.escapeHtml(macAddress);
                                    }
                                }
                            }
                        }

                        // get host name from HHRSocket.mapHostName
                        if (HHRSocket.mapHostName != null && !HHRSocket.mapHostName.isEmpty()) {
                            for (String ipKey : HHRSocket.mapHostName.keySet()) {
                                if (ipKey.equals(comPort.split(":")[0])) {
                                    String hostName = HHRSocket.mapHostName.get(ipKey);
                                    if (hostName != null && !hostName.isEmpty()) {
                                        textContentConnection = textContentConnection + "<br>" + LRes.getString("IP_CONFIG_DIALOG_HOST_NAME") + ": " + StringEscapeUtils.escapeHtml(hostName);
                                    }
                                }
                            }
                        }
                    }

                    // The JSON is built by hand; escapeJava escapes quotes and backslashes inside
                    // each value so every field stays one JSON string.
                    responseDetectedDeviceToRemote += "{";
                    responseDetectedDeviceToRemote += "\"deviceName\":\"" + StringEscapeUtils.escapeJava(element.getName()) + "\",";
                    responseDetectedDeviceToRemote += "\"connection\":\"" + StringEscapeUtils.escapeJava(textContentConnection) + "\",";
                    responseDetectedDeviceToRemote += "\"image\":\"" + StringEscapeUtils.escapeJava(imgSrc) + "\"";
                    
                    responseDetectedDeviceToRemote += "},";

                });

                // Drops the comma after the last object. With an empty map the text is just [,
                // nothing is removed, and the result becomes [].
                if (responseDetectedDeviceToRemote.substring(responseDetectedDeviceToRemote.length() - 1).equals(",")) {
                    responseDetectedDeviceToRemote = responseDetectedDeviceToRemote.substring(0, responseDetectedDeviceToRemote.length() - 1);
                }

                responseDetectedDeviceToRemote += "]";

                // The whole JSON text is escaped again for the single-quoted JavaScript literal
                // that the page's sendCurrentDevicesToRemoteFromJs receives.
                String exeScript = "window.homeComponent.zone.run(() => { window.homeComponent.sendCurrentDevicesToRemoteFromJs('" + StringEscapeUtils.escapeJavaScript(responseDetectedDeviceToRemote) + "'); });";
                this.homePage.mJxFrame.executeJavaScript(exeScript);
            }
        }
    }

    /**
     * Offers a firmware upgrade for a real (non-FRS) device when automatic updates are on and a
     * newer release is known. Checks are deduplicated per product name and firmware release,
     * prompts are serialized through askingUpdate, and a confirmed upgrade opens the upgrade page.
     */
    private void searchNewProductFirmware(DeviceId devId) {
        // check if automatic update is enabled from settings to check new updates
        ConfigProps cp = ConfigProps.get();
        // The setting is read on every call; any value other than true (in any case) disables the
        // check.
        if (!cp.getAutomaticUpdates().equalsIgnoreCase("true")) {
            return;
        }

        // check SW upgrade, only on real device (not FRS)
        if (!devId.isFRS()) {

            // The key has the form productName_firmwareRelease. It is recorded only when a prompt
            // is about to be shown, so a device already on the newest release is queried again
            // each time it is detected.
            if(firmwareChecked == null || firmwareChecked.isEmpty() || (!firmwareChecked.contains(devId.getProductName() + "_" + devId.getFirmwareRelease()))){
                
                try {
                    // The updater returns the newest known release; a result equal to the current
                    // release, ignoring case, means there is nothing to offer.
                    String sNewSwRelease = ResourceUpdater.getInstance().checkProductFirmware(devId.getProductName(), devId.getFirmwareRelease());
                    if (sNewSwRelease.equalsIgnoreCase(devId.getFirmwareRelease())) {
                        return;
                    }
                    String sNewProductName = "";
                    sNewProductName = devId.getProductName() + "_" + sNewSwRelease;
                    Log.info(CLASS_NAME,"[SWDetection] New Software: " + sNewProductName);
                    
                    //check manual file in repository 
                    final String sRepositoryPath =  AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository/" + devId.getProductName() + "_" + sNewSwRelease);
                    final File dir 	= new File(sRepositoryPath);
                    dir.listFiles(new FilenameFilter() {
                        @Override 
                        public boolean accept(final File dir, final String name) {
                            
                            // accept DR93 PDF manuals
                            if(name.toUpperCase().startsWith("DR93") && name.toLowerCase().endsWith(".pdf") ){
                                return true;
                            }
                            return false;
                        }});
                	
                    // check new file
                    String sNewFwFile = findDFWFile(AppDataProps.get().getAppDataPath(), devId.getProductName(), sNewSwRelease );
                    // waiting if already asked, then claim the prompt
                    while (!claimAskingUpdate()) Thread.sleep(500);
                    try {
                    
                    // Only one upgrade can be pending. While firmwareFilePath holds a file, later
                    // devices are neither prompted nor recorded as checked.
                    if(firmwareFilePath.isEmpty()) {
                        // propose to upgrade new revision if any 
                        askingUpdate = true;
                        
                        // add to avoid multi check for new firmware
                        firmwareChecked.add(devId.getProductName() + "_" + devId.getFirmwareRelease());
                        // The message pattern gets the new release as {0} and the product name as
                        // {1}.
                        MessageFormat mf = new MessageFormat(LRes.getString("HTTP_UPGRADE_CONFIRM_MSG"));
                        Object[] objArray ={sNewSwRelease, devId.getProductName()};
                        String msgConfirm = mf.format(objArray);
        
                        // show confirm here 
                        NotificationResult confirm = this.headerNotification.show(NotificationInterface.TYPE.CONFIRM, msgConfirm, LRes.getString("HTTP_UPGRADE_CONFIRM_TITLE"), NotificationInterface.sizeEnum.LG, false,LRes.getString("HTTP_UPGRADE_NO_SHOW"));
        
                        // trigger firmware here
                        if(confirm.select == NotificationResult.responseEnum.CONFIRM) {
                            // set firmware path
                            firmwareFilePath = sNewFwFile;
                            // exit config always!
                            DeviceManager deviceManager = DeviceManagerList.get().getDeviceManager(devId);
                            // Only devices whose manager reports isMuseo and whose device is in
                            // service mode are taken out of configuration before the upgrade page
                            // opens; a failure there is logged and the upgrade still proceeds.
                            if (deviceManager != null && deviceManager.isMuseo()) {
                                DeviceMuseo deviceMuseo = (DeviceMuseo) deviceManager.getDevice();
                                if (deviceMuseo.isServiceMode()) {
                                    try {
                                        deviceMuseo.exitConfig();
                                    } catch (Exception ex) {
                                        Log.error(CLASS_NAME, ex.getMessage());
                                    }
        
                                }
                            }
        
                            // setBusy now
                            comunicationChannelBusy = true;
        
                            // get firmware upgrade here 
                            FirmwareUpgradePage page = Model.getInstance().getFirmwareUpgradePage();
                            // Passing this as the callback makes the page call onComplete, which
                            // loads firmwareFilePath into a new upgrade tab.
                            if (page != null) {
                                page.showPage(this);
                            }
                        }
                        
                        // reset asking 
                        askingUpdate = false;
        
                        // update preference of enable or disable
                        if (confirm.noShowAgain) {
                            // The opt-out is saved whether the user confirmed or declined, and the
                            // page's auto-update switch is turned off to match.
                            cp.setAutomaticUpdates("false");
                            ConfigProps.get().Save();
                            // update GUI here 
                            homePage.switchOffAutoUpdateSwitchButton();
                        }
                    }
                    } finally {
                        // release the prompt on every path
                        askingUpdate = false;
                    }

                } catch (Exception ex) {
                    // Any failure clears the pending file path, so a later detection can prompt
                    // again.
                    Log.error(CLASS_NAME, ex.getMessage());
                    firmwareFilePath = "";
                }
                    
            }

        }
    }

    /**
     * Sets askingUpdate when it is false; returns false while another check holds the prompt.
     */
    private synchronized boolean claimAskingUpdate() {
        if (askingUpdate) {
            return false;
        }
        askingUpdate = true;
        return true;
    }

    /**
     * Finds the tab whose manager is the same instance as deviceManager. It then clicks the close
     * button of the page tab whose link is contained in that tab's key, and stops after the first
     * matching manager.
     */
    private void closeTabItem(DeviceManager deviceManager) {
        if (this.homePage.mJxDocElement != null) {
            if (deviceManager != null && this.homePage.mProductTabMap != null) {
                Iterator it = this.homePage.mProductTabMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry m = (Map.Entry) it.next();
                    String sKey = (String) m.getKey();
                    DeviceManager dm = (DeviceManager) m.getValue();
                    if (dm == deviceManager) {
                        String sUrl = sKey;
                        Element btnClose = null;
                        Log.info(CLASS_NAME,"CLOSE TAB >>>> " + sUrl);
                        this.homePage.mJxDocElement
                                .findElementById("prod-tabs")
                                .ifPresent(elmTabs -> elmTabs.findElementsByClassName("nav-item")
                                        .forEach(elmNavItem -> elmNavItem.findElementByTagName("a").ifPresent(elmA -> {
                                            Log.info(CLASS_NAME,"ELEMENT FOUND: " + elmA.attributes().get("href"));
                                            // The map key is compared against each tab's href, so
                                            // the key must contain the link text for the tab to
                                            // close.
                                            if (sUrl.contains(elmA.attributes().get("href"))) {
                                                elmNavItem.findElementByClassName("close").ifPresent(elmClose -> {
                                                    Log.info(CLASS_NAME,"DO CLOSE.CLICK");
                                                    elmClose.click();
                                                });

                                            }
                                                }
                                        )
                                )
                                );
                        return;
                    }
                }
            }
        }
    }

    /**
     * Looks in the page only when some tab key ends with the port name. It returns the last
     * product-configuration link whose href ends with that port, or null. Any error, including a
     * missing document, returns what was found so far.
     */
    private Element findTabForConnection(String portName) {
        Element foundTab = null;
        try {
            if (this.homePage.mProductTabMap != null && !this.homePage.mProductTabMap.isEmpty()) {
                Iterator it = this.homePage.mProductTabMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry m = (Map.Entry) it.next();
                    String sKey = (String) m.getKey();
                    if (sKey.endsWith(portName)) {
                        Optional<Element> elmTabs = this.homePage.mJxDocElement.findElementById("prod-tabs");
                        if (elmTabs.isPresent()) {
                            List<Element> elmNavItems = elmTabs.get().findElementsByClassName("nav-item");
                            for (Element elmNavItem : elmNavItems) {
                                Optional<Element> elmTabOption = elmNavItem.findElementByTagName("a");
                                if (elmTabOption.isPresent()) {
                                    Element elmTab = elmTabOption.get();
                                    // Both conditions are needed: the href must point to a product
                                    // configuration page and end with the port name.
                                    if (elmTab.attributes().get("href").contains("configuration/product") && elmTab.attributes().get("href").endsWith(portName)) {
                                        foundTab = elmTab;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // ignore and return the tab found so far
        }
        return foundTab;
    }

    /**
     * Pushes the live system port list; sendCurrentPortsToUI sends it only when the selection
     * string has changed.
     */
    private void updatePortDetectionToGUI() {
        String[] portNames = SerialPortList.getPortNames();

        //prepare string information for sending to UI
        sendCurrentPortsToUI(portNames);
    }

    /**
     * Builds a map of the devices that still look alive from a copy of the shared map and removes the others. Serial devices are
     * alive while their port is listed, Ethernet devices by their open tab and connection flag,
     * and USB-OEM devices by their HID path. A disconnect with an open product tab marks the tab
     * offline, removes its manager and shows a dialog.
     */
    private void checkDeviceConnectionAlive() {

        LinkedHashMap<String, DeviceId> tmpDetectedDevIdList = new LinkedHashMap<>();
        final LinkedHashMap<String, DeviceId> checkedDevIdList;
        synchronized (detectedDevIdList) {
            checkedDevIdList = new LinkedHashMap<>(detectedDevIdList);
        }

        if(!checkedDevIdList.isEmpty()) {
            checkedDevIdList.forEach((key, device) -> {

                // The port list is read again for every device, so each check uses the latest
                // state.
                String[] portNames = SerialPortList.getPortNames();
                // Serial and Ethernet lines are checked here; all other lines go to the branch at
                // the end.
                if (device.getConnectionLine().contains("COM") || device.getConnectionLine().toLowerCase().contains("tty") || device.getConnectionLine().contains("ETHERNET")) {
        
                    boolean deviceDisconnected = false;
        
                    // The port is the second colon-separated field; RS232:COM3:115200:N:8:1 gives
                    // COM3.
                    String[] splitConnectionLine = device.getConnectionLine().split(":");
                    String currentPortName = splitConnectionLine[1];
        
                	// For Ethernet the third field is added back, so ETHERNET:host:port gives
                	// host:port, which matches the ends of the tab links.
                	if(device.getConnectionLine().contains("ETHERNET") && splitConnectionLine.length >= 3)
                		currentPortName = currentPortName + ":" + splitConnectionLine[2];
                	
                    // A serial device whose port is still listed is kept, and its retry count is
                    // cleared so that later failures start counting from zero again.
                    if ((device.getConnectionLine().contains("COM") || device.getConnectionLine().toLowerCase().contains("tty")) && ArrayUtils.contains(portNames, currentPortName)) {
                        //serial port still present
                        tmpDetectedDevIdList.put(device.getConnectionLine(), device);

                        if(retryCheckNumber != null && retryCheckNumber.containsKey(currentPortName))
                        {
                            // reset retry number
                            retryCheckNumber.remove(currentPortName);
                        }
                    } else if (device.getConnectionLine().contains("ETHERNET") && findTabForConnection(currentPortName) == null) {
        
                        // An Ethernet device without an open product tab is kept without any
                        // check.
                        tmpDetectedDevIdList.put(device.getConnectionLine(), device);
                    } else if (device.getConnectionLine().contains("ETHERNET") && !device.getDevice().getConnection().getDetectedDisconnect()) {
        
                        // With an open tab, the Ethernet device is kept until its connection
                        // reports a detected disconnect.
                        tmpDetectedDevIdList.put(device.getConnectionLine(), device);
                    } else {
        
                        // Away from the product page a missing device is dropped at once, without
                        // retries.
                        if (!homePage.beingProductPage) {
                            
                            tmpDetectedDevIdList.remove(device.getConnectionLine());
                            deviceDisconnected = true;
                        } else {
                            // An FRS device on a serial line waits for reconnection under a modal
                            // progress monitor. The loop polls the port list with no pause until
                            // the port returns (device kept) or the user stops the monitor (device
                            // disconnected).
                            if (device.isFRS()) {
                                if (device.getConnectionLine().contains("COM") || device.getConnectionLine().toLowerCase().contains("tty")) {
                                    if (homePage.mProductTabMap != null && !homePage.mProductTabMap.isEmpty()) {
                                        Iterator it = homePage.mProductTabMap.entrySet().iterator();
                                        while (it.hasNext()) {
                                            Map.Entry m = (Map.Entry) it.next();
                                            String sKey = (String) m.getKey();
                                            DeviceManager dm = (DeviceManager) m.getValue();
                                            // Only tabs whose key ends with this port start the
                                            // wait; if no tab matches, the device is neither kept
                                            // nor marked disconnected in this pass.
                                            if (sKey.endsWith(currentPortName)) {
                                                //start progress monitor
                                                JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(homePage.mJFrameMain, true, false);
                                                monitor.setCurrent(LRes.getString("PRODUCT_PAGE_DEVICE_DISCONNECT"));
        
                                                boolean waitingForReconnection = true;
                                                // wait until the user stops the monitor or the port comes back
                                                while (waitingForReconnection)
                                                {
                                                    //stop monitor
                                                    if (monitor.isStopped()) {
                                                        monitor.stop();
                                                        deviceDisconnected = true;
                                                        waitingForReconnection = false;
                                                    } else {
                                                        portNames = SerialPortList.getPortNames();
                                                        if (ArrayUtils.contains(portNames, currentPortName)) {
                                                            monitor.stop();
                                                            tmpDetectedDevIdList.put(device.getConnectionLine(), device);
                                                            waitingForReconnection = false;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // An FRS device on a non-serial line is treated as
                                    // disconnected immediately.
                                    deviceDisconnected = true;
                                }
        
                            } else {
                                // Other devices get grace checks. The first miss stores 1 and
                                // keeps the device, later misses raise the count to 2, 3 and 4,
                                // and the fifth consecutive miss finds 4, which is above 3, so the
                                // device is disconnected.
                                if (retryCheckNumber != null)
                                {
                                    if(!retryCheckNumber.containsKey(currentPortName))
                                    {
                                        retryCheckNumber.put(currentPortName, 1);
                                        //add to temporal list
                                        tmpDetectedDevIdList.put(device.getConnectionLine(), device);
                                    }
                                    else
                                    {
                                        int retryValue = (int)retryCheckNumber.get(currentPortName);
                                        if(retryValue > 3){
                                            deviceDisconnected = true;
                                        }
                                        else{
                                            //add to temporal list
                                            tmpDetectedDevIdList.put(device.getConnectionLine(), device);
                                            //increase retry number
                                            retryCheckNumber.put(currentPortName,(retryValue + 1));
                                        }
                                    }
                                }
                            }
                        }
        
                        // Removing the port from livingPortList lets checkNewPortAddIn probe it
                        // again when the device comes back.
                        if (deviceDisconnected) {
                            livingPortList.remove(device.getPortName());
        
                            if (homePage.mProductTabMap != null && !homePage.mProductTabMap.isEmpty()) {
                                Iterator it = homePage.mProductTabMap.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry m = (Map.Entry) it.next();
                                    String sKey = (String) m.getKey();
                                    DeviceManager dm = (DeviceManager) m.getValue();
                                    if (sKey.endsWith(currentPortName)) {
        
                                        Optional<Element> elmTabs = this.homePage.mJxDocElement.findElementById("prod-tabs");
                                        if (elmTabs.isPresent()) {
                                            List<Element> elmNavItems = elmTabs.get().findElementsByClassName("nav-item");
                                            for (Element elmNavItem : elmNavItems) {
                                                Optional<Element> elmTabOption = elmNavItem.findElementByTagName("a");
                                                if (elmTabOption.isPresent()) {
                                                    Element elmA = elmTabOption.get();
                                                    // Only product configuration tabs for this port are
                                                    // marked offline.
                                                    if (elmA.attributes().get("href").contains("configuration/product") && elmA.attributes().get("href").endsWith(currentPortName)) {
                                                        String[] arrays = elmA.attributes().get("href").split("/");
        
                                                        if (arrays.length > 0) {
                                                            
                                                            // Keeps the label text before the first [ and
                                                            // appends the offline tag; a label such as Scanner
                                                            // [COM3] becomes Scanner [OFFLINE].
                                                            String[] arrayElmA = elmA.textContent().split("\\[");
        
                                                            String txtContent = "[OFFLINE]"; 
        
                                                            elmA.textContent(arrayElmA[0] + txtContent);
        
                                                            DeviceManager deviceManagerSelected = DeviceManagerList.get().getDeviceManagerSelected();
        
                                                            // The product page is switched offline only when the
                                                            // lost device is the selected one; the selection is
                                                            // cleared either way.
                                                            if (dm == deviceManagerSelected) {
                                                                String exeScript = "window.productComponent.zone.run(() => { window.productComponent.setProductPageOffline(); });";
                                                                homePage.mJxFrame.executeJavaScript(exeScript);
                                                            }
        
                                                            DeviceManagerList.get().setDeviceManagerSelected(null);
        
                                                            //show disconnection message
                                                            MessageFormat msgComDisconnect = new MessageFormat(LRes.getString("PRODUCT_PAGE_DEVICE_DISCONNECT_ON_COM_PORT"));
                                                            Object[] objMsgComDisconnect = {currentPortName};
                                                            String resMsgComDisconnect = msgComDisconnect.format(objMsgComDisconnect);
        
                                                            // The dialog is modal, so this monitoring loop is
                                                            // held until the user closes it.
                                                            JOptionPane.showMessageDialog(homePage.mJFrameMain,
                                                                    resMsgComDisconnect,
                                                                    LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
                                                                    JOptionPane.ERROR_MESSAGE);
        
                                                            // The manager and its tab entry are removed, so the
                                                            // device has to be detected again before it can be
                                                            // opened.
                                                            DeviceManagerList.get().removeDeviceManger(dm);
                                                            if (homePage.mProductTabMap.containsKey(m.getKey())) {
                                                                homePage.mProductTabMap.remove(m.getKey());
                                                            }
        
                                                            // Drops the last path segment of the href, so the
                                                            // link no longer ends with the port and later
                                                            // lookups by port skip this tab.
                                                            elmA.attributes().put("href", String.join("/", Arrays.copyOf(arrays, arrays.length - 1)));
        
                                                        }
        
                                                    }
        
                                                }
                                            }
                                        }
                                    }
                                }
        
                            }
                        }
        
                    }
                } else {
                    
                    // A USB-OEM device is kept only while one of the current HID paths appears in
                    // its connection line; a new controller is created for each such device.
                    if (device.getConnectionLine().contains("USB-OEM")) {
                        OEMDetectionController oemDetectionController = new OEMDetectionController();
                        List<String> paths = oemDetectionController.getAllHidPaths();
                        paths.forEach(path -> {
                            if (device.getConnectionLine().contains(path)) {
                                //add to checkList
                                tmpDetectedDevIdList.put(device.getConnectionLine(), device);
                            }
                        });
                    } else {
                        // Devices on any other kind of line are kept without a check.
                        tmpDetectedDevIdList.put(device.getConnectionLine(), device);
                    }
                }
            });
        }

        // With devices before and after the check, dropped devices are removed only when the count
        // changed; a same-size change in membership is not pushed. An empty result removes the
        // checked devices at once.
        if(detectedDevIdList != null && !detectedDevIdList.isEmpty()) {
            if(tmpDetectedDevIdList != null && !tmpDetectedDevIdList.isEmpty()) {
                if (checkedDevIdList.size() != tmpDetectedDevIdList.size()) {
                    synchronized (detectedDevIdList) {
                        detectedDevIdList.keySet().removeIf(k -> checkedDevIdList.containsKey(k) && !tmpDetectedDevIdList.containsKey(k));
                        sendCurrentDevicesToFromJs();
                    }
                }
            } else {
                synchronized (detectedDevIdList) {
                    detectedDevIdList.keySet().removeIf(k -> checkedDevIdList.containsKey(k) && !tmpDetectedDevIdList.containsKey(k));
                    sendCurrentDevicesToFromJs();
                }
            }
            // Re-arms the one-time empty push for the next time the map becomes empty.
            alreadyUpdateEmptyDetection = false;
        } else {
            // When the map is already empty, the empty result is pushed only once until devices
            // appear again.
            if(!alreadyUpdateEmptyDetection) {
                synchronized (detectedDevIdList) {
                    detectedDevIdList.keySet().removeIf(k -> checkedDevIdList.containsKey(k) && !tmpDetectedDevIdList.containsKey(k));
                    //update devices status to GUI
                    sendCurrentDevicesToFromJs();
                }
                alreadyUpdateEmptyDetection = true;
            }
        }
    }

    /**
     * Checks every second while the home page reports it is started. Any exception ends the loop
     * for good after it is logged, so the worker has to be started again.
     */
    public void startCheckDeviceConnectionAlive() {
        SwingWorker worker = new SwingWorker() {
            @Override
            public Object construct() {
                try {
                    while (homePage.mIsStarted) {
                        checkDeviceConnectionAlive();
                        Thread.sleep(1000);
                    }
                } catch (Exception ex) {
                    Log.error(CLASS_NAME, ex.getMessage());
                }

                return null;
            }
        };
        worker.start();
    }

    /**
     * Refreshes the port list every second only while the page URL is the home or category view.
     * Navigating elsewhere ends the loop, so the worker must be restarted on return.
     */
    public void startUpdatePortDetectionToGUI() {
        SwingWorker worker = new SwingWorker() {
            @Override
            public Object construct() {
                try {
                    while (homePage.newURL.contains("/configuration/home") || homePage.newURL.contains("/configuration/category")) {
                        updatePortDetectionToGUI();
                        Thread.sleep(1000);
                    }
                } catch (Exception ex) {
                    Log.error(CLASS_NAME, ex.getMessage());
                }

                return null;
            }
        };
        worker.start();
    }

    /**
     * Get or create thread pool
     */
    private ExecutorService getThreadPool() {
        // Created lazily, and created again after cleanup() has shut the pool down.
        if (threadPool == null || threadPool.isShutdown()) {
            threadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
        return threadPool;
    }

    /* device detection on serial devices*/

    public void searchDeviceOnCOMPort(String portName) {
        
        // skip port is in fwu now 
		if(mConnectionsInFWU.contains(portName)) return;
			
        // Builds every serial setting combination for one port and runs detect on them; the first
        // line that answers wins.
        List<String> connectionLines = new ArrayList<>();
        List<String> baudrateList = new ArrayList<>();
        List<String> parityList = new ArrayList<>();
        List<String> dataBitsList = new ArrayList<>();
        List<String> stopBitsList = new ArrayList<>();
        
        // get detection mode on settings.
        ConfigProps config = ConfigProps.get();
        // A detection mode of default (any case) tries 2 baud rates by 2 parities, which gives 4
        // lines. Any other mode, including a null one, tries 8 by 3 by 2 by 2, which gives 96
        // lines.
        String detectionMode = config.getDetectionMode();
        
        // if default on detection mode
        if(detectionMode != null && detectionMode.equalsIgnoreCase("default")) {
        	Collections.addAll(baudrateList, "115200", "9600");
        	Collections.addAll(parityList,"N", "O");
            Collections.addAll(dataBitsList,"8");
            Collections.addAll(stopBitsList,"1");
        } 
        else {

		  	Collections.addAll(baudrateList,"115200", "9600", "19200", "57600", "38400", "4800", "2400", "1200");
		  	Collections.addAll(parityList,"N", "E", "O");
		  	Collections.addAll(dataBitsList,"8", "7");
		  	Collections.addAll(stopBitsList,"1", "2");	
        }
        
        // Stop bits form the outer loop and baud rate the inner one, so for COM3 in default mode
        // the lines are 115200:N, 9600:N, 115200:O and 9600:O, each with 8 data bits and 1 stop
        // bit.
        for (Object stopBit : stopBitsList) {
            for (Object dataBit : dataBitsList) {
                for (Object parity : parityList) {
                    for (Object baudrate : baudrateList) {
                        // Each line has the form RS232:port:baud:parity:dataBits:stopBits, for
                        // example RS232:COM3:115200:N:8:1.
                        String line = "RS232:";
                        line = line + portName + ":";
                        line = line + baudrate + ":";
                        line = line + parity + ":";
                        line = line + dataBit + ":";
                        line = line + stopBit;

                        connectionLines.add(line);
                    }
                }
            }

        }

        DeviceId deviceId = detect(portName, connectionLines);

        // A device is accepted only with a non-empty product name and the SERVICE_PORT type;
        // unlike handleImmediateDeviceDetection, OEM devices on other port types are not accepted
        // here.
        if (deviceId != null && !deviceId.getProductName().isEmpty() &&
                deviceId.getPortType().equals(FunctionalPortType.SERVICE_PORT)) {
            
            // With a page, the device is recorded, the list is redrawn and the firmware is
            // checked; without a page it is recorded only when the service flag is set.
            if (this.homePage != null) {

                if (homePage.mJxDocElement != null) {

                    synchronized (detectedDevIdList) {
                        detectedDevIdList.put(deviceId.getConnectionLine(), deviceId);
                        sendCurrentDevicesToFromJs();
                    }
                    searchNewProductFirmware(deviceId);
                    
                }
            } else {
                if(ARes.IsAladdinServiceEnabled())
                {
                    synchronized (detectedDevIdList) {
                       detectedDevIdList.put(deviceId.getConnectionLine(), deviceId);
                    }
                }
            }
        }
    }
    
    /**
     * Static probe used for firmware upgrades. It always tries the full 96-line matrix (an Ethernet
     * port: its own line) and ignores the detection mode setting, records nothing in
     * detectedDevIdList, and returns a map with at most one device.
     */
    public static LinkedHashMap<String, DeviceId> searchSinglePort_FWU(String port) {
    	//set search finish is false at the begin
		isSinglePortSearchFinish = false;
		// Lines are built in the same order as in searchDeviceOnCOMPort, with 115200, N, 8 and 1
		// tried first.
		List connectionLines = new ArrayList<>();
        LinkedHashMap<String, DeviceId> detectedDevIdList_FWU = new LinkedHashMap<>();
		String[] baudrateArr = { "115200", "9600", "19200", "57600", "38400", "4800", "2400", "1200" };
    	String[] parityArr = { "N", "E", "O" };
    	String[] dataBitsArr = { "8", "7" };
    	String[] stopBitsArr = { "1", "2" };
		
		for (int k = 0; k < stopBitsArr.length; k++) {
			for (int l = 0; l < dataBitsArr.length; l++) {
				for (int m = 0; m < parityArr.length; m++) {
					for (int n = 0; n < baudrateArr.length; n++) {

						String line = "RS232:";
						line += port + ":";
						line += baudrateArr[n] + ":";
						line += parityArr[m] + ":";
						line += dataBitsArr[l] + ":";
						line += stopBitsArr[k];

						connectionLines.add(line);
					}
				}
			}
		}
		// An Ethernet port (ETHERNET:host:port) is a connection line of its own.
		if (port.startsWith("ETHERNET")) {
			connectionLines = Arrays.asList(port);
		}
		
		try {
			boolean isFrsOnly = false;
			for (Object connectionLine1 : connectionLines) {
				// get device id
				try {
					// The check is case-sensitive, so only port names containing COM and Ethernet
					// lines are probed; for any other name every line is skipped and the map comes
					// back empty.
					if ((port.contains("COM") || port.startsWith("ETHERNET")) && !isSinglePortSearchFinish) {
						{
							// initialize connection instance to get device information
							Connection connectionMuseo = Connection.get((String) connectionLine1);
							connectionMuseo.setMuseo(true);
							Log.info(CLASS_NAME,"---------- Scan on port line = " + connectionMuseo.getConnectionLine());
							String ids;
							try {
								ids = Connection.readIdentification(connectionMuseo);
							} finally {
								connectionMuseo.close();
							}
							Log.info(CLASS_NAME,"---------- ids >> " + ids);
							if (StringUtils.isNotEmpty(ids)) {
								DeviceId deviceId = new DeviceId(ids, connectionMuseo.getConnectionLine());

								detectedDevIdList_FWU.put(deviceId.getConnectionLine(), deviceId);
								Log.info(CLASS_NAME,"Detected on: " + deviceId.getConnectionLine());

                                // Returns on the first answering line; the finally block still
                                // sets isSinglePortSearchFinish to true.
                                return detectedDevIdList_FWU;
							}
						}
					}  
				} catch (Exception ex) {
					// A failing line is logged and the scan continues with the next line, unlike
					// detect, which gives up on the port.
					Log.error(CLASS_NAME, ex.getMessage());
				}
			}
		} catch (Exception e) {
			Log.error(CLASS_NAME, e.getMessage());
		} finally {
			//search by serial method is finished -> set it to true
			isSinglePortSearchFinish = true;
		}
		
		return detectedDevIdList_FWU;
    }

    /**
     * search single COM port using provided serial configuration (upgrade feature)
     */
    public static LinkedHashMap<String, DeviceId> searchSinglePort_FWU_WithSettings(String port, String baudRate, String parity, String dataBits, String stopBits) {
        // A blank port falls back to the full-matrix search, which probes nothing for it and ends
        // with an empty map.
        if (StringUtils.isBlank(port)) {
            return searchSinglePort_FWU(port);
        }

        // Each setting is normalized with a default, so a single well-formed line is always built.
        String sanitizedBaudRate = sanitizeBaudRate(baudRate);
        String sanitizedParity = sanitizeParity(parity);
        String sanitizedDataBits = sanitizeDataBits(dataBits);
        String sanitizedStopBits = sanitizeStopBits(stopBits);

        // For example COM4 with settings 19200, even, 7 and 2 gives RS232:COM4:19200:E:7:2.
        String connectionLine = buildSingleConnectionLine(port, sanitizedBaudRate, sanitizedParity, sanitizedDataBits, sanitizedStopBits);
        List<String> connectionLines = Arrays.asList(connectionLine);

        isSinglePortSearchFinish = false;
        LinkedHashMap<String, DeviceId> detectedDevIdList_FWU = new LinkedHashMap<>();

        try {
            for (String line : connectionLines) {
                try {
                    // Case-insensitive here, so com4 is probed too, unlike the case-sensitive
                    // check in searchSinglePort_FWU.
                    if (!port.toUpperCase().contains("COM") || isSinglePortSearchFinish) {
                        continue;
                    }

                    Connection connectionMuseo = Connection.get(line);
                    connectionMuseo.setMuseo(true);
                    Log.info(CLASS_NAME,"---------- Scan on port line = " + connectionMuseo.getConnectionLine());
                    String ids;
                    try {
                        ids = Connection.readIdentification(connectionMuseo);
                    } finally {
                        connectionMuseo.close();
                    }
                    Log.info(CLASS_NAME,"---------- ids >> " + ids);
                    if (StringUtils.isNotEmpty(ids)) {
                        DeviceId deviceId = new DeviceId(ids, connectionMuseo.getConnectionLine());
                        detectedDevIdList_FWU.put(deviceId.getConnectionLine(), deviceId);
                        Log.info(CLASS_NAME,"Detected on: " + deviceId.getConnectionLine());
                        // One answering line is enough; the map holds that device under its
                        // connection line.
                        return detectedDevIdList_FWU;
                    }
                } catch (Exception ex) {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
            }
            return detectedDevIdList_FWU;
        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
            return detectedDevIdList_FWU;
        } finally {
            // Always marks the single-port search as finished, whether a device was found, none
            // answered, or an error occurred.
            isSinglePortSearchFinish = true;
        }
    }

    /**
     * Only an all-digit value is kept, after trimming, so 115200 passes and 115k becomes 9600; any
     * digit string is accepted, including 0.
     */
    private static String sanitizeBaudRate(String baudRate) {
        if (StringUtils.isBlank(baudRate)) {
            return "9600";
        }
        String trimmed = baudRate.trim();
        if (trimmed.matches("\\d+")) {
            return trimmed;
        }
        return "9600";
    }

    /**
     * Accepts E or EVEN and O or ODD in any case; blank values and anything else, such as MARK,
     * become N.
     */
    private static String sanitizeParity(String parity) {
        if (StringUtils.isBlank(parity)) {
            return "N";
        }
        String normalized = parity.trim().toUpperCase();
        switch (normalized) {
            case "E":
            case "EVEN":
                return "E";
            case "O":
            case "ODD":
                return "O";
            default:
                return "N";
        }
    }

    /**
     * Only 7 or 8 survive after trimming; anything else becomes 8.
     */
    private static String sanitizeDataBits(String dataBits) {
        if (StringUtils.isBlank(dataBits)) {
            return "8";
        }
        String normalized = dataBits.trim();
        if ("7".equals(normalized) || "8".equals(normalized)) {
            return normalized;
        }
        return "8";
    }

    /**
     * Only 1 or 2 survive after trimming; anything else becomes 1.
     */
    private static String sanitizeStopBits(String stopBits) {
        if (StringUtils.isBlank(stopBits)) {
            return "1";
        }
        String normalized = stopBits.trim();
        if ("1".equals(normalized) || "2".equals(normalized)) {
            return normalized;
        }
        return "1";
    }

    /**
     * The port is trimmed; callers pass settings that are already normalized.
     */
    private static String buildSingleConnectionLine(String port, String baudRate, String parity, String dataBits, String stopBits) {
        String sanitizedPort = StringUtils.trimToEmpty(port);
        return "RS232:" + sanitizedPort + ":" + baudRate + ":" + parity + ":" + dataBits + ":" + stopBits;
    }

    /* device detection on ethernet*/

    public void searchDeviceOnEthernet() {
        // skip when running as service
        if (ARes.IsAladdinServiceEnabled()) return;
        
        // TCP runs first and is waited on; the UDP and mDNS searches then run side by side and are
        // waited on together.
        try {
            CompletableFuture<Void> tcpSearch = CompletableFuture.runAsync(() -> {
                try {
                    List<String> ipList = new ArrayList<>();
                    // The TCP scan is skipped while any firmware-upgrade connection contains
                    // ETHERNET; ipList then stays empty and the loop below does nothing.
                    boolean checkEthernetReadyToDetect = mConnectionsInFWU.isEmpty() || (mConnectionsInFWU.stream().noneMatch(conn -> conn.contains("ETHERNET")));
                    if(checkEthernetReadyToDetect) {
                        HHRSocket.searchSyncByTCPSocket(ipList);
                    }
                    for (String ip : ipList) {
                        Log.info(CLASS_NAME,"==> IP::" + ip);
                        // Checked for each address, so a stop ends the scan between devices.
                        if (searchDeviceStatus.equals(SEARCH_DEVICE_STOPPING) || searchDeviceStatus.equals(SEARCH_DEVICE_CLOSED))
                            return;
                        
                        ip = HHRSocket.getIp(ip);
                        List<String> connectionLines = new ArrayList<>();
                        String line = HHRSocket.getConnectionLineByIp(ip);
                        Log.info(CLASS_NAME,"==> LINE::" + line);
                        connectionLines.add(line);
                        // The result is ignored: detect records Ethernet devices in the map
                        // itself.
                        detect("ETHERNET:"+ip, connectionLines);
                    }
                } catch (Exception ex) {
                   Log.error(CLASS_NAME, ex.getMessage());
                }
            }, getThreadPool());
            
            // Wait for TCP search to complete
            tcpSearch.get();

            // Run UDP search after TCP
            CompletableFuture<Void> udpSearch = CompletableFuture.runAsync(() -> {
                try {
                    List<String> udpInfoList = new ArrayList<>();
                    // UDP discovery runs even while an Ethernet firmware upgrade is active, unlike
                    // the TCP scan.
                    HHRSocket.searchSyncByUDPSocket(udpInfoList);
                    if (udpInfoList.isEmpty()) {
                        Log.info(CLASS_NAME,"-- DEVICE IS NOT FOUND ON UDP --");
                        return;
                    }
                    for (String info : udpInfoList) {
                        if (searchDeviceStatus.equals(SEARCH_DEVICE_STOPPING) || searchDeviceStatus.equals(SEARCH_DEVICE_CLOSED))
                            return;
                        
                        List<String> connectionLines = new ArrayList<>();
                        // The first colon-separated field selects the handler. The first
                        // subservice probes the IP in field 1 as Ethernet, the second treats the
                        // whole reply as an NP40 module, and other values are ignored.
                        String[] params = info.split(":");
                        if(params[0].equalsIgnoreCase(NP40ProtocolParameter.constSubservice1)) {
                            String ip = HHRSocket.getIp(params[1]);
                            String line = HHRSocket.getConnectionLineByIp(ip);
                            Log.info(CLASS_NAME,"==> LINE::" + line);
                            connectionLines.add(line);
                            detect("ETHERNET:"+ip, connectionLines);
                        } else if(params[0].equalsIgnoreCase(NP40ProtocolParameter.constSubservice2)) {
                            // A fresh connectionLines list is passed for each reply, so the
                            // handler's line does not mix with lines from other replies.
                            handleNP40Device(info, connectionLines); 
                        }
                    }
                } catch (Exception ex) {
                   Log.error(CLASS_NAME, ex.getMessage());
                }
            }, getThreadPool());

            // Run mDNS search in parallel with UDP
            CompletableFuture<Void> mdnsSearch = CompletableFuture.runAsync(() -> {
                try {
                    List<String> mDNSInfoList = new ArrayList<>();
                    List<DeviceId> mDNSInfoListUpdated = new ArrayList<>();
                    // Fills two lists: reply strings that are probed with the FRS-only Ethernet
                    // search, and ready DeviceIds that are recorded directly.
                    HHRSocket.searchDeviceByMDNS(mDNSInfoList, mDNSInfoListUpdated);
                    for (String info : mDNSInfoList) {
                        if (searchDeviceStatus.equals(SEARCH_DEVICE_STOPPING) || searchDeviceStatus.equals(SEARCH_DEVICE_CLOSED)) {
                            return;
                        }
                        List<String> connectionLines = new ArrayList<>();
                        String ip = HHRSocket.getIp(info);
                        String line = HHRSocket.getConnectionLineByIp(ip);
                        Log.info(CLASS_NAME,"==> LINE::" + line);
                        connectionLines.add(line);
                        // frsOnly is true here, so only FRS devices are searched on these
                        // addresses.
                        detect("ETHERNET:" + ip, connectionLines, true);
                    }

                    if (mDNSInfoListUpdated.isEmpty()) {
                        Log.info(CLASS_NAME,"-- DEVICE IS NOT FOUND WITH mDNS on datalogicscanner --");
                        return;
                    }

                    // Devices that mDNS already resolved skip probing and are recorded with a
                    // firmware check each.
                    addDevIdsToDetected(mDNSInfoListUpdated);

                } catch (Exception ex) {
                   Log.error(CLASS_NAME, ex.getMessage());
                }
            }, getThreadPool());

            // Run UDP and mDNS in parallel
            CompletableFuture.allOf(udpSearch, mdnsSearch).get();

        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
    }

    /**
     * Parses an NP40 discovery reply and records the module as a device when any of its fields is
     * non-blank; the connection line is the second colon-separated field of the reply.
     */
    private void handleNP40Device(String info, List<String> connectionLines) {
        NP40ProtocolParameter module = new NP40ProtocolParameter(info);
        
        // Check if any info is available
        boolean hasValidInfo = !module.subService.trim().isEmpty() ||
                              !module.deviceName.trim().isEmpty() ||
                              !module.familyName.trim().isEmpty() ||
                              !module.modelName.trim().isEmpty() ||
                              !module.serialNumber.trim().isEmpty() ||
                              !module.MACaddr.trim().isEmpty() ||
                              !module.DHCP.trim().isEmpty() ||
                              !module.IPaddr.trim().isEmpty() ||
                              !module.SNaddr.trim().isEmpty() ||
                              !module.GWaddr.trim().isEmpty() ||
                              !module.DNS1addr.trim().isEmpty() ||
                              !module.DNS2addr.trim().isEmpty() ||
                              !module.stationName.trim().isEmpty() ||
                              !module.stationType.trim().isEmpty();
        
        // A reply with every field blank is ignored.
        if (hasValidInfo) {
            String[] params = info.split(":");
            connectionLines.add(params[1]);
            // The NP40: prefix sends detect down its NP40 branch, which builds the DeviceId from
            // the line without opening a connection.
            DeviceId deviceId = detect("NP40:"+module.MACaddr, connectionLines);
            // The device is recorded and checked as in the other paths, but without the
            // product-name and port-type filter of handleImmediateDeviceDetection.
            if (deviceId != null) {
                if(homePage != null) {
                    if (homePage.mJxDocElement != null) {
                        synchronized (detectedDevIdList) {
                            detectedDevIdList.put(deviceId.getConnectionLine(), deviceId);
                            sendCurrentDevicesToFromJs();
                        }

                        searchNewProductFirmware(deviceId);
                    }
                } else {
                    if(ARes.IsAladdinServiceEnabled())
                    {
                        synchronized (detectedDevIdList) {
                        detectedDevIdList.put(deviceId.getConnectionLine(), deviceId);
                        }
                    }
                }
            }
            
        }
    }

    /* call from Home Page -> select ports for detection*/
    public void startSearchDeviceOnPorts(String[] ports) {
        // only start when stop status                 
        if (!searchDeviceStatus.equals(SEARCH_DEVICE_CLOSED)) return;
        // Unlike startDeviceSearchWorker there is no forced start; a search that is not Closed
        // makes this call do nothing.
        SwingWorker worker = new SwingWorker() {
            @Override
            public Object construct() {

                // As in the full search, nothing runs and the status stays Closed if the browser
                // has no main frame.
                homePage.mJxBrowser.mainFrame().ifPresent(frame -> {

                        try {
                            //wait for stopping search if needed
                            while (!searchDeviceStatus.equals(SEARCH_DEVICE_CLOSED)) {
                                // The guard above already required Closed, so this wait only
                                // covers a stop that began between the guard and this point.
                                Thread.sleep(700);
                            }
                            // search device loading
                            searchDeviceStatus = SEARCH_DEVICE_LOADING;
                            // clear port list
                            HHRSerialUtility.clearPortList();
                            // read all configuration
                            ConnectionLine.readParamList();

                            // Clear any existing active search tasks
                            synchronized (activeSearchTasks) {
                                // Clears futures left over from an earlier search so that a stop
                                // cancels only this search's task.
                                activeSearchTasks.clear();
                            }
                            
                            // clear current device detected list
                            synchronized (detectedDevIdList) {
                                // Empties the shared map and pushes it, so the page shows only
                                // devices found on the chosen ports.
                                detectedDevIdList.clear();
                                sendCurrentDevicesToFromJs();
                            }

                            // reset search all port now
                            isSelectAll = false;

                            // Tells the page that the status is now Loading, so it can show the
                            // search as running.
                            frame.executeJavaScript("window.homeComponent.zone.run(() => { window.homeComponent.setSearchDeviceStatus('" + searchDeviceStatus + "'); });");

                            // Separate serial ports from Ethernet
                            List<String> portsToSearch = new ArrayList<>();
                            // A selected ETHERNET entry is not a port; it becomes the flag passed
                            // as the third argument of detectDevicesUsingJar.
                            boolean enableEthernetTemp = false;
                            for (String port : ports) {
                                if ("ETHERNET".equals(port)) {
                                    enableEthernetTemp = true;
                                } else {
                                    portsToSearch.add(port);
                                }
                            }
                            // Copied into a final local because the lambda below can only capture
                            // effectively final variables.
                            final boolean enableEthernet = enableEthernetTemp;

                            // Use JAR-based device detection for selected ports (in parallel)
                            CompletableFuture<Void> jarSearch = CompletableFuture.runAsync(() -> {
                                try {
                                    // Detection runs on the pool, and devices are recorded through
                                    // the callback as they are found.
                                    LinkedHashMap<String, DeviceId> detectedSerialDevices = DeviceDetectionJarService.getInstance().detectDevicesUsingJar(portsToSearch, (detectedDevice) -> {
                                        // Callback for real-time device detection during JAR progress
                                        Log.info(CLASS_NAME, "[REAL-TIME] Immediately processing device: " + detectedDevice.getProductName() + " on " + detectedDevice.getPortName());
                                        handleImmediateDeviceDetection(detectedDevice);
                                    }, enableEthernet, true, mConnectionsInFWU);
                                    
                                    // Final pass - add any devices that might have been missed in the callback
                                    synchronized (detectedDevIdList) {
                                        // Adds any device the callback missed; connection lines
                                        // that are already keys are skipped.
                                        for (Map.Entry<String, DeviceId> entry : detectedSerialDevices.entrySet()) {
                                            DeviceId deviceId = entry.getValue();
                                            
                                            if (!detectedDevIdList.containsKey(deviceId.getConnectionLine())) {
                                                handleImmediateDeviceDetection(deviceId);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.error(CLASS_NAME, "Error in JAR-based device detection: " + e.getMessage());
                                }
                            }, getThreadPool());
                            
                            // Track the task for potential cancellation
                            synchronized (activeSearchTasks) {
                                // Tracked so that stopSearchDevice can cancel it; cancelling makes
                                // the get() below throw.
                                activeSearchTasks.add(jarSearch);
                            }

                            // Wait for search to complete
                            jarSearch.get();
                            // The task has finished, so nothing is left to cancel.
                            synchronized (activeSearchTasks) {
                                activeSearchTasks.clear();
                            }
                        } catch (Exception ex) {
                            // Also reached when stopSearchDevice cancels the task; the finally
                            // block below still sets Closed.
                            Log.error(CLASS_NAME, ex.getMessage());
                            
                            //  Clear task if there's an exception
                            synchronized (activeSearchTasks) {
                                activeSearchTasks.clear();
                            }
                        } finally {
                            // search device is finished
                            searchDeviceStatus = SEARCH_DEVICE_CLOSED;
                            // The status is already Closed; a page error here is swallowed so that
                            // it cannot escape the frame callback.
                            try {
                                frame.executeJavaScript("window.homeComponent.zone.run(() => { window.homeComponent.setSearchDeviceStatus('" + searchDeviceStatus + "'); });");
                            } catch (Exception e) {

                            }

                        }
                });

                return null;
            }
        };
        worker.start();
    }

    /**
     * Sends the given ports joined with semicolons, for example COM3;COM4, together with the
     * current selection. It sends only when the selection string differs from the last one sent.
     * In select-all mode that string includes the system ports, so plugging a port in triggers a
     * send.
     */
    public void sendCurrentPortsToUI(String [] ports) {
            // Nothing is sent, and the remembered selection is not updated, while the page
            // document is missing.
            if(homePage.mJxDocElement != null) {
                try {
                    // Get currently selected ports from GUI (if any)
                    String selectedPortsFromUI = getSelectedPortsFromUI();
                    
                    // Refresh the port list only when the selection changed
                    if (!selectedPortsFromUI.equals(currentSelectedPortsFromUI)) {
                        // Both arguments are escaped for single-quoted JavaScript literals.
                        homePage.safeExecuteJavaScript(
                                "window.homeComponent.zone.run(() => { window.homeComponent.updatePortListFromJava('" +
                                        StringEscapeUtils.escapeJavaScript(String.join(";", ports)) + "','" + StringEscapeUtils.escapeJavaScript(selectedPortsFromUI) + "'); });");
                    }
             
                    // remember the last selection sent to UI
                    currentSelectedPortsFromUI = selectedPortsFromUI;
                } catch (Exception ex) {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
            }
    }

    /**
     * In select-all mode the selection is built as SELECT_ALL_SEARCH_DEVICE_OPTIONS, then every
     * system port, then ETHERNET; for example SELECT_ALL_SEARCH_DEVICE_OPTIONS;COM3;ETHERNET.
     * Otherwise the page's own port list is read, and a null result or an error gives an empty
     * string.
     */
    public String getSelectedPortsFromUI() {
        String portsInfo = "";
        if (homePage.mJxDocElement != null) {
                if(!isSelectAll) {
                    try {
                        // Asks the page for its current selection; only a non-null result replaces
                        // the empty default.
                        String exeResult = homePage.safeExecuteJavaScript("window.homeComponent.getPortList()");
                        
                        if (exeResult != null) {
                            portsInfo = exeResult;
                        }
                    } catch (Exception ex) {
                        Log.error(CLASS_NAME, ex.getMessage());
                    }
                }
                else {
                    // add all COM to combo-box message
                    List ports = new ArrayList<>(Arrays.asList(SerialPortList.getPortNames()));
                    // add option to select all 
                    ports.add(0,"SELECT_ALL_SEARCH_DEVICE_OPTIONS");
                    //add  "ETHERNET" option
                    ports.add("ETHERNET");

                    //send combobox message 
                    portsInfo = String.join(";", ports);
                }
        }
        return portsInfo;
    }

    /**
     * Set current GUI Notification 
     * @param notification
     */
    public void setHeaderNotification(AngularNotification notification) {
        // Must be called before any firmware check reaches the prompt in searchNewProductFirmware.
        headerNotification = notification;
    }

    // callback from the firmware upgrade page
    @Override
    public void onComplete() {
        // get firmware upgrade here 
        FirmwareUpgradePage page = Model.getInstance().getFirmwareUpgradePage();
        // Opens an upgrade tab with the pending firmware file loaded; nothing happens if the page
        // or its controller is missing.
        if(page != null && page.fwuController != null) { 
            page.fwuController.createTabWithFileLoaded(firmwareFilePath,true);
        }
    }

    /**
     * Set firmware file path to automatic upgrade 
     */
    public void setFirmwarePath(String value) { 
        // Lets the upgrade page set or reset the pending file. An empty value allows
        // searchNewProductFirmware to prompt again.
        firmwareFilePath = value;
    }
    
    /**
	 * Check if a DFW file exists for a given model and version
	 * @param basePath The base application data path
	 * @param modelType The model type
	 * @param swRelease The software release version
	 * @return The path to the DFW file if found, null otherwise
	 */
    private String findDFWFile(String basePath, String modelType, String swRelease) {
		// Check for different file extensions and suffixes
		String[] fileNameVariations = {
			swRelease + ".dfw",
			swRelease + ".DFW",
			swRelease + "_z.dfw",
			swRelease + "_z.DFW"
		};
		
		// Tries four names in order; for release R1 these are R1.dfw, R1.DFW, R1_z.dfw and
		// R1_z.DFW, all in the model_release folder of the repository. The first existing file is
		// returned, or null when none exists.
		for (String fileName : fileNameVariations) {
			String fullPath = basePath + TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository/" +
				modelType + "_" + swRelease + "/" + fileName);
			File file = new File(fullPath);
			if (file.exists()) {
				return fullPath;
			}
		}
		
		return null;
	}
    
    /**
     * Cleanup resources when shutting down
     */
    public void cleanup() {
        // shutdownNow interrupts running pool tasks; getThreadPool creates a new pool the next
        // time it is needed.
        if (threadPool != null && !threadPool.isShutdown()) {
            threadPool.shutdownNow();
        } 
    }
    
    /**
     * Returns a new map holding only the OEM entries of detectedDevIdList, with the same keys in
     * the same order; an empty or null list gives an empty map.
     */
    public static LinkedHashMap<String, DeviceId> getDetectedOEMs(){
		
		LinkedHashMap<String, DeviceId>	oems = new LinkedHashMap<>();
		
		// iterate on detected devices' list
		if (detectedDevIdList != null && !detectedDevIdList.isEmpty()) {
			
			Set<String> keys = detectedDevIdList.keySet();
			
			for (String key : keys) {
				
				DeviceId id = detectedDevIdList.get(key);
				
				// Only entries whose DeviceId reports isOEMDevice are copied.
				if (id.isOEMDevice()) {
					
					oems.put(key, id);
				}
			}
		}
		
		return oems;
	}
    
    /**
     * Handle a detected device: add it to the detected list and update the GUI
     */
    private void handleImmediateDeviceDetection(DeviceId deviceId) {
        // Accepts a device only if it has a non-empty product name and either sits on a service
        // port or is an OEM device; nulls and other devices are ignored without a message.
        if (deviceId != null && 
            !deviceId.getProductName().isEmpty() &&
            (FunctionalPortType.SERVICE_PORT.equals(deviceId.getPortType()) || deviceId.isOEMDevice())) {
            
            if (this.homePage != null) {
                if (this.homePage.mJxDocElement != null) {
                    // Recording and redrawing happen under the map's lock, and the firmware check
                    // runs outside it because it may block on a prompt.
                    synchronized (detectedDevIdList) {
                        detectedDevIdList.put(deviceId.getConnectionLine(), deviceId);
                        sendCurrentDevicesToFromJs();
                    }
                    
                    // Search for new firmware for the detected device
                    searchNewProductFirmware(deviceId);
                }
            } else {
                // Without a page, devices are recorded only when the service flag is set, and no
                // firmware check runs.
                if (ARes.IsAladdinServiceEnabled()) {
                    synchronized (detectedDevIdList) {
                        detectedDevIdList.put(deviceId.getConnectionLine(), deviceId);
                    }
                }
            }
        }
    }
    
}
