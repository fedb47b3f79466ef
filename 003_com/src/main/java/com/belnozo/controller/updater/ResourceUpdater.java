/*
 * Runs the application's update check and download flow. A single instance holds status codes,
 * progress counters and package maps, and a web page object reads them after each change
 * notification. startSearchingFile starts one worker thread. The worker downloads server lists
 * into the app-data "temp" folder and compares them with the copies in "resource". It then sets
 * the installer status and runs an assets phase and a package/firmware phase through
 * PackageStatusChecker. Downloads go through PackageDownloader, whose callback (registered in the
 * constructor) writes status and sizes back here; stop requests set flags that the worker checks
 * between phases.
 */
package com.belnozo.controller.updater;

import com.belnozo.controller.updater.model.PackageComponent;
import com.belnozo.controller.updater.model.PackageInfo;
import com.belnozo.controller.updater.model.ReleaseInfo;
import com.belnozo.controller.updater.service.PackageDownloader;
import com.belnozo.controller.updater.service.PackageStatusChecker;
import com.belnozo.controller.updater.service.XmlPackageParser;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.VersionProps;
import com.belnozo.run.MainClass;
import com.belnozo.utilities.HttpFileDownloader;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;
import com.belnozo.view.jxbrowser.swing.HomePage;
import com.belnozo.view.jxbrowser.swing.WebPackageUpdaterPage;
import com.belnozo.view.windows.SystemTrayIcon;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;

/**
 * Most state is held in public or static fields that the page and other classes read directly, so
 * a status string changed here only reaches the UI when one of the page's send methods is called
 * afterwards.
 */
public class ResourceUpdater {
    private static final String CLASS_NAME = ResourceUpdater.class.getSimpleName();
    /**
     * Volatile so that the unlocked first check in getInstance sees either null or a fully
     * constructed instance.
     */
    private static volatile ResourceUpdater mInstance = null;
    /**
     * True only while the constructor runs inside the lock in getInstance; isInitializing reports
     * it.
     */
    private static boolean initializing = false;
    /**
     * Not final because the constructor rewrites it with the Linux name on non-Windows systems, so
     * its value depends on whether the singleton has been built yet.
     */
    private static String mVersionFileName = "version.properties";
    /**
     * Rewritten by the constructor in the same way as the version file name.
     */
    private static String mMd5CheckInstaller = "md5CheckInstaller.xml";
    private static final String mPropertiesFileName = "application.properties";
    private static final String mFrsScanData = "frs_scanner_data.json";
    private static final String mOemMapping = "oem_mappings.json";
    private static final String sealedTagsFileName = "sealedTags.txt";
    public SystemTrayIcon systemTrayIcon = null;
    public boolean sortFileToUpdatePackages = true;
    public boolean statusUpdateProperties = false;
    /**
     * The caller must set this to true before calling startSearchingFile, or that call does
     * nothing; the worker's finally block sets it back to false.
     */
    public boolean startToCheckUpdate = false;
    /**
     * Installer status code: a plain string returned by getInstallerStatus and replaced at each
     * step of the installer check, download and install.
     */
    public String statusInstaller = "INSTALLER_CHECKING_ON_SERVER";
    /**
     * Package status code: returned by getPackagesStatus and also tested by isInAssetsPhase, so
     * the two assets-phase strings must match exactly.
     */
    public String statusPackages = "CHECKING_ASSETS_AND_OTHER_CONFIG_FILES_ON_SERVER";
    /**
     * Stays null until setSelectedPackagesForDownload builds it; it is handed as is to
     * PackageDownloader by both download methods.
     */
    public LinkedHashMap<String, Vector> downloadingPackages = null;
    public HashMap<String, Vector> downloadDonePackages = null;
    /**
     * Reset to 1 rather than 0 at the start of each checking phase; during a download the
     * constructor's callback or responseForUpdateDonePackages replaces it.
     */
    public long packageTotalSize = 1;
    public long packageTotalSizeDownloaded = 0;
    public long installerTotalSize = 1;
    public long installerTotalSizeDownloaded = 0;
    public String serverVersion = "";
    public String localVersion = "";
    /**
     * Denominator for the checking percentage in responseForUpdateCheckFile; each phase recomputes
     * it from the lists it is about to check, and while it is 0 no percentage is sent.
     */
    private int totalPackageSizeToBeChecked = 0;
    /**
     * Last percentage sent to the page, kept between 0 and 100 by responseForUpdateCheckFile.
     */
    public int pecentPackageChecked = 0;
    /**
     * The latest amount checked within the list the checker is currently working on.
     */
    private  int numSizeCheckedCurrent = 0;
    private WebPackageUpdaterPage webPackageUpdaterPage = null;

    private XmlPackageParser xmlParser;
    private PackageStatusChecker packageStatusChecker;
    private PackageDownloader packageDownloader;
    /**
     * Running sum of the totals of lists already finished in this phase, so progress carries on
     * across several lists checked one after another.
     */
    private int numSizeCheckedPrevious = 0;
    private int pecentPackageCheckedPrevious = 0;
    /**
     * Set to true when a check is accepted, and to false when no internet route is found or when
     * the worker catches any exception.
     */
    public boolean internetConnection = true;
    
    /**
     * Static and shared: stopCurrentCheckingTask sets it, and the worker tests it before the
     * package/firmware phase; resetSkipFlags clears it when a new worker starts.
     */
    public static boolean skipPackageFirmwareChecking = false;
    /**
     * Static; cleared by resetSkipFlags at the start of each run and reported by
     * isAssetsPhaseCompleted.
     */
    public static boolean assetsPhaseCompleted = false;
    /**
     * Set by setPendingPackageDownloadFlag; when it is set at the end of the assets phase, the
     * worker downloads packages instead of checking them.
     */
    private boolean hasPendingPackageDownload = false;
    public static boolean removeJxBrowserData = false;
    
    /**
     * The most recent worker thread. While it is alive, new startSearchingFile calls are ignored,
     * and stopCurrentCheckingTask joins on it.
     */
    private Thread mainCheckingThread = null;
    /**
     * Volatile because it is set from the caller's thread and read by the worker at its
     * checkpoints; the worker's finally block clears it.
     */
    private volatile boolean stopRequested = false;

    /**
     * Device name to package data. XmlPackageParser fills it from the zip lists, and the checker
     * receives it during the package/firmware phase.
     */
    public LinkedHashMap<String, PackageInfo> allDevicePackages = new LinkedHashMap<>();

    public LinkedHashMap<String, PackageInfo> relevantDevicePackages = new LinkedHashMap<>();

    /**
     * Snapshot of the package data last sent to the page, built from new PackageInfo, ReleaseInfo
     * and PackageComponent objects so later changes to the live maps do not alter it.
     */
    private LinkedHashMap<String, PackageInfo> lastSentDevicePackages = new LinkedHashMap<>();

    /**
     * Devices whose package data changed during a check; the checker is given this map, and
     * sendBatchPackageUpdate sends it and then empties it.
     */
    private LinkedHashMap<String, PackageInfo> changedDevicesDuringCheck = new LinkedHashMap<>();


    /**
     * Get the singleton instance of ResourceUpdater.
     * Implementation using double-checked locking for thread-safe lazy initialization.
     *
     * @return the singleton instance of ResourceUpdater
     */
    public static ResourceUpdater getInstance() {
        // The unlocked check skips locking once the instance exists; the second check inside the
        // lock ensures that only one of two racing threads constructs it.
        if (mInstance == null) {
            synchronized(ResourceUpdater.class) {
                if (mInstance == null) {
                    // The finally block clears the flag even if the constructor throws; in that
                    // case mInstance stays null and the next call tries again.
                    initializing = true;
                    try {
                        mInstance = new ResourceUpdater();
                    } finally {
                        initializing = false;
                    }
                }
            }
        }
        return mInstance;
    }

    public static boolean isInitializing() {
        return initializing;
    }

    public String getInstallerStatus() {
        return statusInstaller;
    }

    public String getPackagesStatus() {
        return statusPackages;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getLocalVersion() {
        return localVersion;
    }

    public WebPackageUpdaterPage getWebPackageUpdaterPage() {
        return webPackageUpdaterPage;
    }

    /**
     * Chooses platform file names, creates a tray icon on Windows when a display is present,
     * builds the checker, takes the PackageDownloader singleton and registers the callback through
     * which it reports back.
     */
    private ResourceUpdater() {
        // Only the exact value "Windows" selects the Windows names; any other operating system
        // string takes the Linux file names.
        if (MainClass.currentOs.equals("Windows")) {
            mVersionFileName = "version.properties";
            mMd5CheckInstaller = "md5CheckInstaller.xml";

            // No tray icon is created in a headless environment, and a creation failure is only
            // logged, so systemTrayIcon may be null and users of it must check.
            if (!GraphicsEnvironment.isHeadless()) {
                try {
                    this.systemTrayIcon = new SystemTrayIcon();
                } catch (Exception e) {
                    Log.error(CLASS_NAME, "Failed to create SystemTrayIcon: " + e.getMessage());
                    this.systemTrayIcon = null;
                }
            }
        } else {
            mVersionFileName = "versionLinux.properties";
            mMd5CheckInstaller = "md5CheckInstallerLinux.xml";
        }

        packageStatusChecker = new PackageStatusChecker();
        packageDownloader = PackageDownloader.getInstance();
        
        // Each callback first stores the value in this object's fields and then pushes the
        // matching page message. Without a page only the push is skipped, so a page set later can
        // still read the values through the getters.
        packageDownloader.setStatusUpdateCallback(new PackageDownloader.StatusUpdateCallback() {
            @Override
            public void onInstallerStatusUpdate(String status) {
                statusInstaller = status;
                if (webPackageUpdaterPage != null) {
                    webPackageUpdaterPage.sendInstallerUpdate();
                }
            }
            
            @Override
            public void onPackageStatusUpdate(String status) {
                statusPackages = status;
                if (webPackageUpdaterPage != null) {
                    webPackageUpdaterPage.sendPackageStatusUpdate();
                }
            }
            
            @Override
            public void onDownloadProgressUpdate(long totalSize, long downloadedSize, boolean isInstaller) {
                // isInstaller chooses the counter pair: installer progress updates the installer
                // fields and sends an installer update, while package progress updates the package
                // fields and sends a download-progress update.
                if (isInstaller) {
                    installerTotalSize = totalSize;
                    installerTotalSizeDownloaded = downloadedSize;
                    if (webPackageUpdaterPage != null) {
                        webPackageUpdaterPage.sendInstallerUpdate();
                    }
                } else {
                    packageTotalSize = totalSize;
                    packageTotalSizeDownloaded = downloadedSize;
                    if (webPackageUpdaterPage != null) {
                        webPackageUpdaterPage.sendDownloadProgressUpdate();
                    }
                }
            }
        });
        
        Log.info(CLASS_NAME, "ResourceUpdater initialized without circular dependency");
    }

    /**
     * Install downloaded installer file.
     *
     * Steps:
     * 1. LOAD VERSION PROPERTIES: Get installer file name from version.properties
     * 2. CONSTRUCT FILE PATH: Build full path to downloaded installer in temp directory
     * 3. EXECUTE INSTALLATION: Platform-specific installation (Windows: run setup, Linux: guide user)
     */
    public void installInstaller() {
        // Reads the installer name from the version file that an earlier startSearchingFile run
        // downloaded into temp, so this only finds an installer after a successful check and
        // download.
        try {
            // The status is pushed before any file work so the page shows the installing state
            // while the rest runs.
            statusInstaller = "INSTALLER_INSTALLING";
            if (webPackageUpdaterPage != null) {
                webPackageUpdaterPage.sendInstallerUpdate();
            }

            String path = AppDataProps.get().getAppDataPath() + File.separator + "temp";

            // This VersionProps is the server copy in the temp folder, not the local one in
            // resource.
            VersionProps serverVerProp = new VersionProps(path + File.separator + this.mVersionFileName);

            /* SERVER VERSION */
            String remoteFileName = serverVerProp.getInstallFileName();
            remoteFileName = remoteFileName.trim();
            // The name is trimmed first and then every "*.*" is removed, e.g. " abc*.* " becomes
            // "abc*.*" and then "abc".
            remoteFileName = remoteFileName.replace("*.*", "");
            File fileNewSetup = new File(path + File.separator + remoteFileName);
            // The canonical-path test rejects a name that resolves outside temp, such as one
            // containing ".." segments or an absolute path; both then fall into
            // INSTALLER_NOT_FOUND.
            if (fileNewSetup.exists() && isInsideFolder(new File(path), fileNewSetup)) {
                if (MainClass.currentOs.equals("Windows")) {
                    // On Windows install starts the file and exits the JVM, so no status after
                    // this point is ever sent.
                    install(fileNewSetup);
                } else {
                    // On other systems the installer is not run. A modal dialog lists manual
                    // steps, and INSTALLATION_SUCCESS is only set after the user closes it.
                    String resMsgOK = "<html>" +
                            "Please follow the below steps to install Aladdin:<br/>" +
                            "1. Store the installer in \"" + path + File.separator + remoteFileName + "\" to your folder.<br/>" +
                            "2. Uninstall the current Aladdin with the command: \"sudo apt autoremove aladdin\".<br/>" +
                            "3. Install the new Aladdin with the comnand: \"sudo apt install /path/to/installer/" + remoteFileName
                            + "\".<br/>";

                    JOptionPane.showMessageDialog(
                            null,
                            resMsgOK,
                            LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
                            JOptionPane.INFORMATION_MESSAGE);
                    statusInstaller = "INSTALLATION_SUCCESS";
                    if (webPackageUpdaterPage != null) {
                        webPackageUpdaterPage.sendInstallerUpdate();
                    }
                }
            } else {
                statusInstaller = "INSTALLER_NOT_FOUND";
                if (webPackageUpdaterPage != null) {
                    webPackageUpdaterPage.sendInstallerUpdate();
                }
            }
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
            statusInstaller = "INSTALLATION_FAILED";
            if (webPackageUpdaterPage != null) {
                webPackageUpdaterPage.sendInstallerUpdate();
            }
        }
    }
    
    /**
     * Canonical paths resolve "." and ".." and symbolic links before comparing. Path.startsWith
     * compares whole name elements, so ".../temp2/x" is not inside ".../temp". The folder itself
     * returns false. An IOException from canonicalization propagates to the caller.
     */
    private static boolean isInsideFolder(File baseDir, File file) throws IOException {
        java.nio.file.Path base = baseDir.getCanonicalFile().toPath();
        java.nio.file.Path target = file.getCanonicalFile().toPath();
        return !target.equals(base) && target.startsWith(base);
    }

    /**
     * Runs the file through "cmd /c" and exits the process with status 0 straight away, without
     * waiting for the started process; it is only called on Windows.
     */
    private void install(File exeFile) throws IOException {
        String abs = exeFile.getAbsolutePath();
        // Pass the path as a single argument so spaces or shell characters in it are not split or interpreted
        Runtime.getRuntime().exec(new String[] {"cmd", "/c", abs});
        System.exit(0);
    }

    /**
     * Start searching for files on the server with configurable checks.
     *
     * Steps:
     * 1. VALIDATE STATE: Prevent concurrent checking operations
     * 2. SPAWN BACKGROUND THREAD: Launch async checking operation
     * 3. INITIALIZE DIRECTORIES: Set up temp and resource directories
     * 4. CHECK PROPERTIES: Download and validate sealedTags, application.properties, etc.
     * 5. CHECK INSTALLER: Download version.properties and compare installer versions
     * 6. CHECK CONFIG: Download configuration files and asset files
     * 7. CHECK PACKAGES: Download package lists and firmware releases
     * 8. SEND UPDATE: Notify WebPackageUpdaterPage of status changes
     *
     * @param checkSealedTags Whether to check sealed tags file
     * @param checkProperties Whether to check properties files
     * @param checkInstaller Whether to check installer version
     * @param checkPackages Whether to check package and firmware files
     */
    public void startSearchingFile(final boolean checkSealedTags, final boolean checkProperties, 
            final boolean checkInstaller, final boolean checkPackages) {
        // Only one worker may run at a time; a call made while the previous thread is alive
        // returns without changing any state.
        if (mainCheckingThread != null && mainCheckingThread.isAlive()) {
            Log.info(CLASS_NAME, "Checking is already in progress - ignoring duplicate request");
            return;
        }
        
        // The route test runs before any flag is touched. On failure startToCheckUpdate is
        // cleared, so a later call needs it set to true again, and the page gets a
        // checking-progress update with NO_INTERNET_CONNECTION.
        if (!HttpFileDownloader.hasInternetRoute()) {
            Log.info(CLASS_NAME, "No internet route detected (connected but no internet) - skipping update check");
            this.internetConnection = false;
            this.startToCheckUpdate = false;
            this.statusPackages = "NO_INTERNET_CONNECTION";
            if (webPackageUpdaterPage != null) {
                webPackageUpdaterPage.sendCheckingProgressUpdate();
            }
            return;
        }
        
        this.internetConnection = true;
        
        // Without startToCheckUpdate nothing is started; downloadPackagesFromServer's restart
        // callback sets it just before calling back in.
        if (this.startToCheckUpdate) {
            Runnable runnableUpdate = () -> {
                try {
                    // Clears the skip flags left by an earlier run and prepares the checker's
                    // changed-device tracking before any step of this run.
                    resetSkipFlags();
                    
                    // First stop checkpoint; returning here still runs the finally block, which
                    // clears the start and stop flags.
                    if (stopRequested || Thread.currentThread().isInterrupted()) {
                        Log.info(CLASS_NAME, "Stop requested - exiting checking thread early");
                        return;
                    }

                    String path = AppDataProps.get().getAppDataPath() + File.separator + "temp";
                    String pathResource = AppDataProps.get().getAppDataPath() + File.separator + "resource";

                    // Each run uses a new downloader bound to this updater through
                    // getHttpFileDownloader.
                    HttpFileDownloader downloader = this.getHttpFileDownloader();

                    String downloadFileName = "";
                    String saveFileName = "";
                    // Each checked file is downloaded into temp and then compared by MD5 with the
                    // copy of the same name in resource; the result is ANDed into
                    // statusUpdateProperties.
                    if (checkSealedTags) {
                        downloadFileName = "RefreshEdition/repository/"+ sealedTagsFileName;
                        saveFileName = path + File.separator + sealedTagsFileName;
                        downloader.downloadFileFromeServer(downloadFileName, saveFileName);
                        Boolean statusUpdatePropertiesTemp = downloader.testMD5ForTwoFile(saveFileName, pathResource + File.separator + sealedTagsFileName);
                        this.statusUpdateProperties = statusUpdateProperties && statusUpdatePropertiesTemp;
                    }

                    if (checkProperties) {
                        // Check properties
                        downloadFileName = "RefreshEdition/repository/"+ mPropertiesFileName;
                        saveFileName = path + File.separator + mPropertiesFileName;
                        downloader.downloadFileFromeServer(downloadFileName, saveFileName);
                        Boolean statusUpdatePropertiesTemp = downloader.testMD5ForTwoFile(saveFileName, pathResource + File.separator + mPropertiesFileName);
                        this.statusUpdateProperties = statusUpdateProperties && statusUpdatePropertiesTemp;

                        downloadFileName = "RefreshEdition/repository/"+ mFrsScanData;
                        saveFileName = path + File.separator + mFrsScanData;
                        downloader.downloadFileFromeServer(downloadFileName, saveFileName);
                        statusUpdatePropertiesTemp = downloader.testMD5ForTwoFile(saveFileName, pathResource + File.separator + mFrsScanData);
                        this.statusUpdateProperties = statusUpdateProperties && statusUpdatePropertiesTemp;

                        downloadFileName = "RefreshEdition/repository/"+ mOemMapping;
                        saveFileName = path + File.separator + mOemMapping;
                        downloader.downloadFileFromeServer(downloadFileName, saveFileName);
                        statusUpdatePropertiesTemp = downloader.testMD5ForTwoFile(saveFileName, pathResource + File.separator + mOemMapping);
                        this.statusUpdateProperties = statusUpdateProperties && statusUpdatePropertiesTemp;
                    }

                    // Check installer - get version from server
                    String remoteFilePath;
                    String remoteFileName;
                    // Unlike the other repository files, the version file's server folder comes
                    // from the "updateFolder" resource string rather than the fixed
                    // "RefreshEdition" folder.
                    downloadFileName = ARes.getString("updateFolder") + "/repository/" + this.mVersionFileName;
                    saveFileName = path + File.separator + this.mVersionFileName;
                    downloader.downloadFileFromeServer(downloadFileName, saveFileName);

                    VersionProps serverVerProp = null;
                    VersionProps localVerProp = null;

                    // If version.properties exists in temp folder means the server check has been done successfully
                    File verFile = new File(path + File.separator + this.mVersionFileName);
                    // If no version file is present in temp, both VersionProps stay null, so the
                    // installer comparison and the whole package phase are skipped.
                    if (verFile.exists()) {
                        serverVerProp = new VersionProps(path + File.separator + this.mVersionFileName);

                        // Local version, version.properties placed inside folder resource
                        localVerProp = serverVerProp;
                        File localVerFile = new File(AppDataProps.get().getAppDataPath() + File.separator + "resource" + File.separator + this.mVersionFileName);
                        if (localVerFile.exists()) {
                            localVerProp = new VersionProps(AppDataProps.get().getAppDataPath() + File.separator + "resource" + File.separator + this.mVersionFileName);
                        } else {
                            // Files.copy without options fails if the resource folder does not
                            // exist; the exception reaches the worker's catch and ends as
                            // PACKAGE_ERROR.
                            Files.copy(new File(path + File.separator + this.mVersionFileName).toPath(), new File(AppDataProps.get().getAppDataPath() + File.separator + "resource" + File.separator + this.mVersionFileName).toPath());

                            localVerProp = new VersionProps(AppDataProps.get().getAppDataPath() + File.separator + "resource" + File.separator + this.mVersionFileName);
                        }
                    }

                    if (checkInstaller) {
                        this.statusInstaller = "INSTALLER_CHECKING_ON_SERVER";
                        // Clearing the checker's installer list means downloadInstallerFromServer
                        // cannot pick up a list left from an earlier run once a new check has
                        // begun.
                        this.packageStatusChecker.fileToUpdateInstaller = null;
                        if (webPackageUpdaterPage != null) {
                            webPackageUpdaterPage.sendInstallerUpdate();
                        }

                        if (serverVerProp != null
                                && localVerProp != null) {

                            String remoteVer = serverVerProp.getInstallVersion();
                            this.serverVersion = remoteVer;
                            String localVer = localVerProp.getInstallVersion();
                            this.localVersion = localVer;
                            // Arguments are (local, remote), so the result is true only when the
                            // server's version is higher.
                            if (checkNewerVersion(localVer, remoteVer)) {
                                // The user is asked only while HomePage.pageUpdater is null, and a
                                // Yes opens the packages updater page. The worker waits at this
                                // dialog until the user answers.
                                if (HomePage.pageUpdater == null) {
                                    String title = "";
                                    String text = LRes.getString("DOWNLOAD_NEW_APPLICATION");

                                    int selection = JOptionPane.showConfirmDialog(null, text, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                    if (selection == JOptionPane.YES_OPTION) {
                                        HomePage.openPackagesUpdaterPage();
                                    }
                                }
                                this.statusInstaller = "NEWER_INSTALLER_VERSION_FOUND";
                                if (webPackageUpdaterPage != null) {
                                    webPackageUpdaterPage.sendInstallerUpdate();
                                }
                            } else {
                                this.statusInstaller = "INSTALLER_UP_TO_DATE";
                                if (webPackageUpdaterPage != null) {
                                    webPackageUpdaterPage.sendInstallerUpdate();
                                }
                            }

                            /* SERVER VERSION */
                            remoteFilePath = serverVerProp.getInstallFilePath();
                            remoteFileName = serverVerProp.getInstallFileName();

                            remoteFileName = remoteFileName.trim();
                            remoteFileName = remoteFileName.replace("*.*", "");

                            if (!remoteFilePath.isEmpty()) {
                                downloadFileName = "RefreshEdition/repository/"+ mMd5CheckInstaller;
                                saveFileName = path + File.separator + mMd5CheckInstaller;
                                downloader.downloadFileFromeServer(downloadFileName, saveFileName);

                                // Reads from app-data/temp, the same folder as path, where the
                                // previous line saved the file.
                                byte[] encodedMd5PackageList = Files.readAllBytes(Paths.get(AppDataProps.get().getAppDataPath() + File.separator + "temp" + File.separator + mMd5CheckInstaller));
                                final String installerFileList = new String(encodedMd5PackageList, StandardCharsets.UTF_8);

                                StringBuffer sbCheckInstaller = new StringBuffer();
                                sbCheckInstaller.append(installerFileList);
                                // This runs whether or not a newer version was found, so it
                                // replaces the status just sent. A non-empty fileToUpdateInstaller
                                // means INSTALLER_READY_TO_DOWNLOAD; null or empty means
                                // INSTALLER_READY_TO_INSTALL.
                                this.packageStatusChecker.checkInstallerSequentially(sbCheckInstaller, remoteFilePath, path);
                                if (this.packageStatusChecker.fileToUpdateInstaller != null && this.packageStatusChecker.fileToUpdateInstaller.size() > 0) {
                                    this.statusInstaller = "INSTALLER_READY_TO_DOWNLOAD";
                                    if (webPackageUpdaterPage != null) {
                                        webPackageUpdaterPage.sendInstallerUpdate();
                                    }
                                } else {
                                    this.statusInstaller = "INSTALLER_READY_TO_INSTALL";
                                    if (webPackageUpdaterPage != null) {
                                        webPackageUpdaterPage.sendInstallerUpdate();
                                    }
                                }
                            } else {
                                this.statusInstaller = "INSTALLER_NOT_FOUND";
                                Log.info(CLASS_NAME, "remoteFilePath is wrong or has been modified");
                                if (webPackageUpdaterPage != null) {
                                    webPackageUpdaterPage.sendInstallerUpdate();
                                }
                            }
                        }
                    }

                    // Installer-only runs stop here; the finally block still resets the flags.
                    if (!checkPackages) {
                        return;
                    }

                    // Clears the previous snapshot and the checker's package lists before any
                    // early return, so stale results do not survive a run that checks packages.
                    lastSentDevicePackages.clear();
                    packageStatusChecker.fileToUpdatePackages = null;
                    packageStatusChecker.fileToUpdateGeneralPackages = null;

                    // Without both version files the package phase ends with statusPackages left
                    // unchanged.
                    if (serverVerProp == null || localVerProp == null) {
                        return;
                    }

                    String remoteResourceVer = serverVerProp.getResourceVersion();
                    String localResourceVer = localVerProp.getResourceVersion();
                    // Resource versions are compared part by part: local "1.2.10" against remote
                    // "1.2.9" is not newer, so the result is PACKAGE_UP_TO_DATE with no download.
                    if (!checkNewerVersion(localResourceVer, remoteResourceVer)) {
                        statusPackages = "PACKAGE_UP_TO_DATE";
                        if (webPackageUpdaterPage != null) {
                            webPackageUpdaterPage.sendDownloadProgressUpdate();
                        }
                        return;
                    }

                    remoteFilePath = serverVerProp.getResourceFilePath();
                    remoteFileName = serverVerProp.getResourceFileName();

                    remoteFileName = remoteFileName.trim();
                    remoteFileName = remoteFileName.replace("*.*", "");
                    // An empty resource path ends the run without changing the package status.
                    if (remoteFilePath.isEmpty()) {
                        return;
                    }
                    
                    // Second stop checkpoint, placed before the repository lists are downloaded
                    // and parsed.
                    if (stopRequested || Thread.currentThread().isInterrupted()) {
                        Log.info(CLASS_NAME, "Stop requested - skipping package checking");
                        return;
                    }

                    // downloadAndReadRepositoryFile throws on failure, so a failed list download
                    // goes straight to the catch below and ends as PACKAGE_ERROR.
                    String zipFileList = downloadAndReadRepositoryFile("md5ZipFile.xml", downloader, path);
                    String zipFirmwareList = downloadAndReadRepositoryFile("md5ZipFirmware.xml", downloader, path);
                    
                    if (zipFileList == null || zipFirmwareList == null) {
                        return;
                    }

                    // The full package list is parsed and sent to the page before checking starts,
                    // so every package is shown before its status is known.
                    loadAllAvailablePackages(zipFileList, zipFirmwareList);
                    
                    // Resets the checker's tracking again right before checking, with
                    // changedDevicesDuringCheck as the map it records changes into.
                    initializeCheckingPhase();
                    
                    // Set without notifying the page; isInAssetsPhase reports true for this value
                    // until the status changes again.
                    statusPackages = "CHECKING_ASSETS_AND_OTHER_CONFIG_FILES_ON_SERVER";
                    this.checkingAssetsAndOtherConfigFiles(path);

                    // Missing assets are downloaded and waited for before the package phase, and
                    // the run continues whether that download succeeds or fails.
                    if (packageStatusChecker.hasMissingAssets()) {
                        statusPackages = "DOWNLOADING_MISSING_ASSETS";
                        if (webPackageUpdaterPage != null) {
                            webPackageUpdaterPage.sendPackageStatusUpdate();
                        }
                        downloadMissingAssets();
                    }
                    
                    Log.info(CLASS_NAME, "Assets phase completed");

                    // A package download requested during the assets phase takes priority: this
                    // run does not check packages, and the download's restart callback can start a
                    // packages-only check afterwards.
                    if (hasPendingPackageDownload && !stopRequested) {
                        Log.info(CLASS_NAME, "Assets completed - starting pending package download");
                        startPendingPackageDownload();
                    } else {
                        if (!skipPackageFirmwareChecking && !stopRequested) {
                            if (!stopRequested) {
                                statusPackages = "PACKAGE_CHECKING_ON_SERVER";
                                this.checkingPackagesAndFirmware(path, zipFileList, zipFirmwareList);
                                this.finalizePackageCheck();
                            }
                        } else {
                            Log.info(CLASS_NAME, "Skipping package/firmware checking as requested");
                            statusPackages = "CHECKING_COMPLETED_READY_TO_DOWNLOAD";
                            if (webPackageUpdaterPage != null) {
                                webPackageUpdaterPage.sendPackageStatusUpdate();
                            }
                            this.finalizePackageCheck();
                        }
                    }

                } catch (Exception ex) {
                    Log.error(CLASS_NAME, ex.getMessage());
                    internetConnection = false;
                    this.statusPackages = "PACKAGE_ERROR";
                    if (webPackageUpdaterPage != null) {
                        webPackageUpdaterPage.sendPackageStatusUpdate();
                    }
                } finally {
                    // Always clears the start flag and the stop flag, so the next check needs
                    // startToCheckUpdate set again and an old stop request cannot cancel it.
                    this.startToCheckUpdate = false;
                    this.stopRequested = false; // Clear stop flag
                    Log.info(CLASS_NAME, "Checking thread finished - ready for next check");
                }
            };
            mainCheckingThread = new Thread(runnableUpdate);
            mainCheckingThread.start();
        }
    }

    /**
     * Steps:
     * STEP 1: Initialize packageTotalSize = 1, packageTotalSizeDownloaded and totalPackageSizeToBeChecked = 0.
     * STEP 2: Reset pecentPackageChecked = 0, pecentPackageCheckedPrevious = 0, numSizeCheckedPrevious = 0, numSizeCheckedCurrent = 0.
     * STEP 3: Download Assets and HelpAndOtherConfig XML lists from server (md5CheckAssets.xml
     * and md5CheckHelpAndOtherConfig.xml) into the local "temp" directory.
     * STEP 4: Read downloaded assets file and helpAndConfig file into StringBuffers for checking.
     * STEP 5: Calculate total size of assets and config files to be checked, and check them
     * sequentially (both assets and help/config files together).
     */
    public void checkingAssetsAndOtherConfigFiles(String path) throws IOException, Exception {

        //STEP 1: Initialize packageTotalSize = 1, packageTotalSizeDownloaded and totalPackageSizeToBeChecked = 0
        packageTotalSize = 1;
        // Progress counters must be reset before the total is computed, so that
        // responseForUpdateCheckFile begins this phase from zero.
        packageTotalSizeDownloaded = 0;
        totalPackageSizeToBeChecked = 0;
        
        //STEP 2: Reset pecentPackageChecked = 0, pecentPackageCheckedPrevious = 0, 
        //   numSizeCheckedPrevious = 0, numSizeCheckedCurrent = 0
        pecentPackageChecked = 0;
        pecentPackageCheckedPrevious = 0;
        numSizeCheckedPrevious = 0;
        numSizeCheckedCurrent = 0;

        // A separate downloader from the worker's, also bound to this updater.
        HttpFileDownloader downloader = getHttpFileDownloader();
        
        //STEP 3: Download Assets XML list from server
        String assetFileList = downloadAndReadRepositoryFile("md5CheckAssets.xml", downloader, path);
        StringBuffer sbCheckAsset = new StringBuffer();
        if (assetFileList != null) {
            sbCheckAsset.append(assetFileList);
        }
       
        //STEP 3: Download Help And Other Config XML list from server
        String helpAndOtherConfigFileList = downloadAndReadRepositoryFile("md5CheckHelpAndOtherConfig.xml", downloader, path);
        
        //STEP 4: Read all other config lists into separate StringBuffers for checking
        StringBuffer sbCheckHelpAndOtherConfigFile = new StringBuffer();
        if (helpAndOtherConfigFileList != null) {
            sbCheckHelpAndOtherConfigFile.append(helpAndOtherConfigFileList);
        }
        
        //STEP 5: Calculate total size and check sequentially
        totalPackageSizeToBeChecked = downloader.totalAssetsAndOtherConfigFilesSizeDownload(sbCheckAsset, sbCheckHelpAndOtherConfigFile);
        // The checker keeps the results; the worker reads them back through hasMissingAssets,
        // getAssetsToDownload and getHelpAndConfigToDownload.
        packageStatusChecker.checkAssetsSequentially(sbCheckAsset, sbCheckHelpAndOtherConfigFile);
    }

    /**
     * Steps:
     * STEP 1: Initialize packageTotalSize = 1, packageTotalSizeDownloaded and totalPackageSizeToBeChecked = 0.
     * STEP 2: Reset pecentPackageChecked = 0, pecentPackageCheckedPrevious = 0, numSizeCheckedPrevious = 0, numSizeCheckedCurrent = 0.
     * STEP 3: Download config repository and firmware XML lists from server into local temp directory.
     * STEP 4: Read downloaded files into StringBuffers for processing.
     * STEP 5: Calculate total size of all files to check, then check configs, packages, and firmware sequentially.
     */
    public void checkingPackagesAndFirmware(String path, String zipFileList, String zipFirmwareList) throws IOException, Exception {
        
        //STEP 1: Initialize packageTotalSize = 1, packageTotalSizeDownloaded and totalPackageSizeToBeChecked = 0
        packageTotalSize = 1;
        // These resets restart the checking percentage at 0 for the package phase, separately from
        // the assets phase.
        packageTotalSizeDownloaded = 0;
        totalPackageSizeToBeChecked = 0;
        
        //STEP 2: Reset pecentPackageChecked = 0, pecentPackageCheckedPrevious = 0, 
        //   numSizeCheckedPrevious = 0, numSizeCheckedCurrent = 0
        pecentPackageChecked = 0;
        pecentPackageCheckedPrevious = 0;
        numSizeCheckedPrevious = 0;
        numSizeCheckedCurrent = 0;

        HttpFileDownloader downloader = getHttpFileDownloader();

        //STEP 3: Download Config Repository XML list from server
        String configRepositoryFileList = downloadAndReadRepositoryFile("md5CheckConfigRepository.xml", downloader, path);
        
        //STEP 4: Read Config Repository file into StringBuffer for processing
        StringBuffer sbCheckConfigRepository = new StringBuffer();
        if (configRepositoryFileList != null) {
            sbCheckConfigRepository.append(configRepositoryFileList);
        }
        
        //STEP 3: Download Firmware XML list from server
        String packageFirmwareList = downloadAndReadRepositoryFile("md5CheckFirmware.xml", downloader, path);
        
        //STEP 4: Read Firmware file into StringBuffer for processing
        StringBuffer sbCheckFirmware = new StringBuffer();
        if (packageFirmwareList != null) {
            sbCheckFirmware.append(packageFirmwareList);
        }
        
        //STEP 5: Calculate total size of all files to be downloaded
        totalPackageSizeToBeChecked = downloader.totalSizeDownload(
            sbCheckConfigRepository, zipFileList, sbCheckFirmware, zipFirmwareList);
        
        //STEP 5: Start checking configs and packages/firmware sequentially
        packageStatusChecker.checkDevicePackagesSequentially(sbCheckConfigRepository, zipFileList, sbCheckFirmware, zipFirmwareList, allDevicePackages, changedDevicesDuringCheck);
    }

    /**
     * Simple wrapper that delegates to PackageDownloader.
     *
     * Progress updates are sent via callbacks configured in constructor.
     */
    public void downloadInstallerFromServer() {
        // Uses the list from the last installer check. The downloader's returned string becomes
        // the installer status, while byte progress comes through the constructor's callback.
        statusInstaller = packageDownloader.downloadInstallerFromServer(packageStatusChecker.fileToUpdateInstaller);
        if (webPackageUpdaterPage != null) {
            webPackageUpdaterPage.sendInstallerUpdate();
        }
    }

    /**
     * Simple wrapper that delegates to PackageDownloader.
     *
     * Progress updates are sent via callbacks configured in constructor.
     * 
     * The callback passed to the downloader restarts the package check
     * (packages only) so the remaining packages are shown again.
     */
    public void downloadPackagesFromServer() {
        // The callback must set startToCheckUpdate before calling startSearchingFile, or the call
        // does nothing. A restart requested while a worker is still alive is dropped by the
        // duplicate guard.
        Runnable restartCheckingCallback = () -> {
            startToCheckUpdate = true;
            startSearchingFile(false, false, false, true);
        };
        
        // downloadingPackages is passed as it stands, so the set prepared by
        // setSelectedPackagesForDownload is what gets downloaded.
        statusPackages = packageDownloader.downloadPackagesFromServer(downloadingPackages, restartCheckingCallback);
        if (webPackageUpdaterPage != null) {
            webPackageUpdaterPage.sendPackageStatusUpdate();
        }
    }

    /**
     * Stop packages and firmware checking and proceed to download phase
     */
    public void skipToDownloadAfterAssets() {
        Log.info(CLASS_NAME, "Request to skip package/firmware checking - stopping immediately...");
        
        // Sets the skip flag and waits up to two seconds, but the status below is set either way,
        // so a worker still running after the wait may overwrite it later.
        boolean stopped = stopCurrentCheckingTask();
        if (stopped) {
            Log.info(CLASS_NAME, "Checking task stopped successfully");
        } else {
            Log.info(CLASS_NAME, "Failed to stop checking task or no task was running");
        }
        
        statusPackages = "CHECKING_COMPLETED_READY_TO_DOWNLOAD";
        if (webPackageUpdaterPage != null) {
            webPackageUpdaterPage.sendPackageStatusUpdate();
        }
        Log.info(CLASS_NAME, "Checking stopped - ready for download");
    }

    /**
     * Reset skip flags and checking state for new check
     */
    public void resetSkipFlags() {
        // These flags are static, so resetting them affects every reader, not only this instance.
        skipPackageFirmwareChecking = false;
        assetsPhaseCompleted = false;
        hasPendingPackageDownload = false;
        
        if (packageStatusChecker != null) {
            packageStatusChecker.initializeCheckingPhase(changedDevicesDuringCheck);
        }
        
        Log.info(CLASS_NAME, "Skip flags reset for new checking cycle");
    }

    /**
     * Check if assets phase is completed
     */
    public boolean isAssetsPhaseCompleted() {
        return assetsPhaseCompleted;
    }

    public boolean isSkipPackageFirmwareChecking() {
        return skipPackageFirmwareChecking;
    }

    /**
     * @return true if Checking is currently in progress, false otherwise
     */
    public boolean isCheckingInProgress() {
        // Reports false as soon as a stop is requested, even while the thread is still alive and
        // finishing its current step.
        return mainCheckingThread != null && mainCheckingThread.isAlive() && !stopRequested;
    }

    /**
     * Returns the currently running searching task thread
     * @return The current Thread thread that is searching, or null if no task is running
     */
    public Thread getCurrentSearchingTask() {
        return mainCheckingThread;
    }

    /**
     * @return true if stop has been requested, false otherwise
     */
    public boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Requests the checking task to stop and waits up to 2 seconds for it.
     *
     * @return false if interrupted while waiting, true otherwise
     */
    public boolean stopCurrentCheckingTask() {
        Log.info(CLASS_NAME, "Stopping current checking task...");

        // The skip flag is set even when no worker is running; the next worker clears it again in
        // resetSkipFlags.
        skipPackageFirmwareChecking = true;
        
        if (this.mainCheckingThread != null && this.mainCheckingThread.isAlive()) {
            try {
                // The worker is not interrupted. It only sees this flag at its checkpoints and
                // before the package phase, so a list download or check already in progress runs
                // on.
                this.stopRequested = true;
                
                Log.info(CLASS_NAME, "Waiting for graceful task completion...");
                this.mainCheckingThread.join(2000);
                // True is returned after the wait even if the thread is still alive; only an
                // interrupted wait returns false.
                return true;
                
            } catch (InterruptedException e) {
                Log.info(CLASS_NAME, "Interrupted while waiting for task to stop");
                // Restores the caller's interrupt status, which the caught InterruptedException
                // had cleared.
                Thread.currentThread().interrupt();
                return false;
            }
            
        } else {
            Log.info(CLASS_NAME, "No task is currently running");
            return true;
        }
    }

    /**
     * Handle progress update for overall package download batch.
     * Stores the latest progress metrics and notifies the UI.
     */
    public void responseForUpdateDonePackages(long totalSize, long totalSizeDownloaded) {
        // Same effect as the package branch of the constructor's progress callback, but it calls
        // the page without checking for null, so a page must be set first.
        this.packageTotalSize = totalSize;
        this.packageTotalSizeDownloaded = totalSizeDownloaded;
        webPackageUpdaterPage.sendDownloadProgressUpdate();
    }

    /**
     * Handle progress update for installer download.
     * Stores the latest progress metrics and notifies the UI.
     */
    public void responseForDownloadDoneInstaller(long totalSize, long totalSizeDownloaded) {
        // Installer counterpart of responseForUpdateDonePackages; it also needs a page to be set.
        this.installerTotalSize = totalSize;
        this.installerTotalSizeDownloaded = totalSizeDownloaded;
        webPackageUpdaterPage.sendInstallerUpdate();
    }

    /**
     * Handle aggregated progress updates originating from PackageStatusChecker callbacks.
     *
     * @param nCheck The amount checked so far in the current list.
     * @param nCheckTotal The total amount of the current list.
     */
    public void responseForUpdateCheckFile(int nCheck, int nCheckTotal) {
        // Example with total 200: list A (total 80) at nCheck 40 gives 40 of 200, i.e. 20%. At 80
        // it gives 40% and the previous sum becomes 80. List B at 60 then gives 140, i.e. 70%.
        this.numSizeCheckedCurrent = nCheck;
        
        if (totalPackageSizeToBeChecked > 0) {
            // Math.min caps the amount at the total, and the percentage at 100; integer division
            // rounds down, e.g. 1 of 300 gives 0%.
            int currentTotal = Math.min(numSizeCheckedCurrent + numSizeCheckedPrevious, totalPackageSizeToBeChecked);
            int newPercentage = Math.min(100, currentTotal * 100 / totalPackageSizeToBeChecked);
            
            // The finished list's total is added only after this call's percentage is computed, so
            // each completed list is counted once.
            if (nCheck == nCheckTotal) {
                numSizeCheckedPrevious += nCheckTotal;
            }
            
            // Only a rise is sent to the page; an equal or lower value, for example at the start
            // of a new list, is skipped.
            if (pecentPackageCheckedPrevious < newPercentage) {
                this.pecentPackageChecked = newPercentage;
                if (webPackageUpdaterPage != null) {
                    webPackageUpdaterPage.sendCheckingProgressUpdate();
                }
            }
            
            this.pecentPackageCheckedPrevious = this.pecentPackageChecked;
        }
    }

    /**
     * Both folders are relative to the app-data path; an IOException is only logged, so callers
     * get no failure signal.
     */
    public void copyFile(String fromFolder, String toFoler, String filename) {
        try {
            File oldFile = new File(AppDataProps.get().getAppDataPath() + File.separator + fromFolder + File.separator + filename);
            File newFile = new File(AppDataProps.get().getAppDataPath() + File.separator + toFoler + File.separator + filename);
            FileUtil.copyFile(oldFile, newFile, true, false);
        } catch (IOException e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
    }

    /**
     * Looks for subfolders of the ConfigRepository folder whose names contain model + "_" + the
     * release minus its last two characters, and returns the release with the highest
     * two-character suffix among them. Errors are logged and rethrown.
     */
    public String checkProductFirmware(String sModel, String sSwRelease) throws Exception {
        try {
            try {
                String sNewSwRelease = sSwRelease;

                // A release shorter than two characters has no suffix to compare, so it is
                // returned unchanged.
                if (sSwRelease.length() < 2) {
                    return sNewSwRelease;
                }
                
                Log.info(CLASS_NAME, "Detecting new product firmware...");
                String repoDir = AppDataProps.get().getAppDataPath() + File.separator + TextUtils.addSeparator("datalogic-aladdin/assets/data/ConfigRepository");
                File file = new File(repoDir);
                String[] packageArr = file.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File current, String name) {
                        return new File(current, name).isDirectory();
                    }
                });
                // File.list returns null when the repository directory does not exist
                List<String> packages = packageArr != null ? Arrays.asList(packageArr) : null;

                // When the repository folder is missing, the input release is returned unchanged.
                if (packages != null) {
                    // Example: model "M", release "AB1203" gives lookup "M_AB12" and starting
                    // suffix "03"; folders "M_AB1205" and "M_AB1204" make the result "AB1205".
                    String sLookupFw = sModel + "_" + sSwRelease.substring(0, sSwRelease.length() - 2);
                    String sLatestSwMerge = sSwRelease.substring(sSwRelease.length() - 2);

                    List<String> sameTypePackages = packages
                            .parallelStream()
                            .filter(dir -> dir.contains(sLookupFw))
                            .collect(Collectors.toList());

                    for (String pacekage : sameTypePackages) {
                        // A folder name of two characters or fewer is used whole as its suffix.
                        String sNewSwMerge = pacekage.length() > 2 ? pacekage.substring(pacekage.length() - 2) : pacekage;
                        int iFoundRelNo = 0;
                        int iLatestRelNo = 0;

                        // A suffix that does not parse as a number counts as 0. If the current
                        // suffix is also non-numeric, any matching folder wins the ">=" test.
                        try {
                            iFoundRelNo = Integer.parseInt(sNewSwMerge);
                        } catch (Exception e1) {
                            iFoundRelNo = 0;
                        }

                        try {
                            iLatestRelNo = Integer.parseInt(sLatestSwMerge);
                        } catch (Exception e3) {
                            iLatestRelNo = 0;
                        }

                        // The best suffix so far becomes the new threshold, so a later lower
                        // suffix cannot replace a higher one; an equal suffix still replaces the
                        // result.
                        if (iFoundRelNo >= iLatestRelNo) {
                            sNewSwRelease = sSwRelease.substring(0, sSwRelease.length() - 2) + sNewSwMerge;
                            sLatestSwMerge = sNewSwMerge;
                        }
                    }
                }
                return sNewSwRelease;
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
                throw ex;
            }
        } finally {
            // noop
        }
    }

    /**
     * Set packages for download directly: general packages found during checking
     * plus the selected packages and firmwares.
     */
    public void setSelectedPackagesForDownload(LinkedHashMap<String, Vector> selectedPackages, LinkedHashMap<String, Vector> selectedFirmwares) {
        Log.info(CLASS_NAME, "Setting packages for download");

        Log.info(CLASS_NAME, "Checking threads stopped - proceeding with download setup");
        
        // A new map is built on each call and filled in order: general packages, then selected
        // packages, then firmwares. A key that appears again keeps its first position but takes
        // the later value.
        this.downloadingPackages = new LinkedHashMap<>();

        if (this.packageStatusChecker.fileToUpdateGeneralPackages != null) {
            this.downloadingPackages.putAll(this.packageStatusChecker.fileToUpdateGeneralPackages);
        }
        
        if (selectedPackages != null) {
            this.downloadingPackages.putAll(selectedPackages);
        }
        
        if (selectedFirmwares != null) {
            this.downloadingPackages.putAll(selectedFirmwares);
        }
        
        Log.info(CLASS_NAME, "ResourceUpdater: Set packages for download - Total: " + this.downloadingPackages.size());
    }

    // true = version2 is newer than version1
    public boolean checkNewerVersion(String version1, String version2) {

        // Parts are compared as integers, and missing parts count as 0: "1.2" vs "1.2.1" is newer,
        // "1.10" vs "1.9" is not, and "1.2.0" equals "1.2".
        boolean newer = false;
        String[] arrayVersion1;
        String[] arrayVersion2;

        try {
            arrayVersion1 = version1.split("\\.");
            arrayVersion2 = version2.split("\\.");
            for (int i = 0; i < Math.max(arrayVersion1.length, arrayVersion2.length); i++) {
                int part1 = i < arrayVersion1.length ? Integer.valueOf(arrayVersion1[i]) : 0;
                int part2 = i < arrayVersion2.length ? Integer.valueOf(arrayVersion2[i]) : 0;
                if(part2 > part1) {
                    newer = true;
                    return newer;
                }
                else if  (part2 < part1) {
                    newer = false;
                    return newer;
                }
            }
        }
        catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
        }

        return newer;
    }

    
    // ========== BATCH UPDATE BRIDGE ==========

    
    /**
     * Initialize the checking phase for batch updates
     */
    private void initializeCheckingPhase() {
        // changedDevicesDuringCheck is handed to the checker so changes found during checking land
        // in the map that sendBatchPackageUpdate sends.
        packageStatusChecker.initializeCheckingPhase(changedDevicesDuringCheck);
        Log.info(CLASS_NAME, "Package Updater: Initialized checking phase for batch updates");
    }
    
    /**
     * Finalize checking phase and send any remaining batch updates
     */
    private void finalizePackageCheck() {
        try {
            // Only the exact string PACKAGE_READY_TO_DOWNLOAD maps to that status; any other
            // value, including null, becomes PACKAGE_UP_TO_DATE.
            String finalStatus = packageStatusChecker.finalizePackageCheck();
            
            if ("PACKAGE_READY_TO_DOWNLOAD".equals(finalStatus)) {
                statusPackages = "PACKAGE_READY_TO_DOWNLOAD";
                Log.info(CLASS_NAME, "Package checking complete: Updates available - Status set to READY_TO_DOWNLOAD");
            } else {
                statusPackages = "PACKAGE_UP_TO_DATE";
                Log.info(CLASS_NAME, "Package checking complete: All packages up-to-date - Status set to UP_TO_DATE");
            }
            
            // The batch of changed devices is sent before the final status, and the batch map is
            // emptied once it has been sent.
            if (!changedDevicesDuringCheck.isEmpty()) {
                Log.info(CLASS_NAME, "Sending batch update: " + changedDevicesDuringCheck.size() + " devices");
                sendBatchPackageUpdate();
            }

            if (webPackageUpdaterPage != null) {
                webPackageUpdaterPage.sendPackageStatusUpdate();
            }
            
        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
            // Unlike the other codes, this failure status is the lowercase string "error".
            statusPackages = "error";
            if (webPackageUpdaterPage != null) {
                webPackageUpdaterPage.sendPackageStatusUpdate();
            }

        }
    }
    
    /**
     * Download selected packages from server
     */
    public void downloadSelectedPackagesFromServer() {
        // With no callback, no package check is restarted after this download, unlike
        // downloadPackagesFromServer.
        Runnable callback = null;
        statusPackages = packageDownloader.downloadPackagesFromServer(downloadingPackages, callback);
        if (webPackageUpdaterPage != null) {
            webPackageUpdaterPage.sendPackageStatusUpdate();
        }
    }
    
    
    /**
     * Update lastSentDevicePackages with current allDevicePackages state
     */
    private void updateLastSentPackages() {
        // Rebuilds the snapshot from scratch: each device and release gets new objects with the
        // same name, type, paths, size, md5 and status, keyed by deviceName.
        lastSentDevicePackages.clear();
        if (allDevicePackages != null) {
            for (PackageInfo original : allDevicePackages.values()) {
                PackageInfo copy = new PackageInfo(original.deviceName);
                copy.type = original.type;

                for (String releaseId : original.releases.keySet()) {
                    ReleaseInfo originalRelease = original.releases.get(releaseId);
                    ReleaseInfo releaseCopy = new ReleaseInfo(releaseId);
                   
                    if (originalRelease.xmlPackage != null) {
                        releaseCopy.xmlPackage = new PackageComponent(
                            originalRelease.xmlPackage.name,
                            originalRelease.xmlPackage.type,
                            originalRelease.xmlPackage.xmlServerPath,
                            originalRelease.xmlPackage.localSavePath,
                            originalRelease.xmlPackage.size,
                            originalRelease.xmlPackage.md5
                        );
                        releaseCopy.xmlPackage.status = originalRelease.xmlPackage.status;
                    }

                    if (originalRelease.firmwarePackage != null) {
                        releaseCopy.firmwarePackage = new PackageComponent(
                            originalRelease.firmwarePackage.name,
                            originalRelease.firmwarePackage.type,
                            originalRelease.firmwarePackage.xmlServerPath,
                            originalRelease.firmwarePackage.localSavePath,
                            originalRelease.firmwarePackage.size,
                            originalRelease.firmwarePackage.md5
                        );
                        releaseCopy.firmwarePackage.status = originalRelease.firmwarePackage.status;
                    }
                    
                    copy.addRelease(releaseCopy);
                }
                
                lastSentDevicePackages.put(original.deviceName, copy);
            }
        }
        Log.info(CLASS_NAME, "Updated lastSentDevicePackages with " + lastSentDevicePackages.size() + " devices");
    }
    
    /**
     * Load all available packages for immediate display (before checking starts)
     */
    private void loadAllAvailablePackages(String packageFileList, String firmwareFileList) {
        try {
            Log.info(CLASS_NAME, "Loading all available packages for immediate display using XmlPackageParser...");
            Log.info(CLASS_NAME, "Input files - Packages: " + packageFileList + ", Firmwares: " + firmwareFileList);
            
            XmlPackageParser parser = getXmlPackageParser();
            // The parser writes straight into allDevicePackages, so the page and the checker see
            // this same map.
            parser.loadAllAvailablePackagesFromXML(packageFileList, firmwareFileList, allDevicePackages);
            
            Log.info(CLASS_NAME, "All packages loaded for display: " + allDevicePackages.size() + " devices");
            
            statusPackages = "PACKAGE_PACKAGES_DISPLAYED";
            if (webPackageUpdaterPage != null) {
                webPackageUpdaterPage.sendPackageStatusUpdate();
            }
            
            // Sending also refreshes lastSentDevicePackages, so the snapshot matches what the page
            // was given.
            sendAllAvailablePackages();

        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
    }
    
    /**
     * Set the WebPackageUpdaterPage for batch update communication
     */
    public void setWebPackageUpdaterPage(WebPackageUpdaterPage page) {
        this.webPackageUpdaterPage = page;
        Log.info(CLASS_NAME, "Package Updater: Page set for batch update communication");
    }
    
    /**
     * Send all available packages to the WebPackageUpdaterPage
     */
    public void sendAllAvailablePackages() {
        // With no page set, nothing is sent and the snapshot is not updated.
        if (webPackageUpdaterPage != null) {
            // A new map with the same PackageInfo objects, so later changes to those objects are
            // still visible through it.
            LinkedHashMap<String, PackageInfo> allPackages = getAllAvailablePackagesForNewDisplay();
            webPackageUpdaterPage.sendAllAvailablePackagesToUI(allPackages);
            updateLastSentPackages();
            Log.info(CLASS_NAME, "Sent all available packages: " + allPackages.size() + " packages");
        }
    }
    
    /**
     * Send batch package update to WebPackageUpdaterPage
     */
    private void sendBatchPackageUpdate() {
        // With no page set, or nothing changed, the batch map is left as is and nothing is sent.
        if (webPackageUpdaterPage != null && !changedDevicesDuringCheck.isEmpty()) {
            webPackageUpdaterPage.sendBatchPackageUpdateToUI(changedDevicesDuringCheck);

            // Each sent device's snapshot entry is replaced with new copies, so
            // lastSentDevicePackages records what the page was last given.
            for (PackageInfo devicePackage : changedDevicesDuringCheck.values()) {
                PackageInfo copy = new PackageInfo(devicePackage.deviceName);
                
                for (ReleaseInfo release : devicePackage.releases.values()) {
                    ReleaseInfo releaseCopy = new ReleaseInfo(release.releaseId);

                    if (release.xmlPackage != null) {
                        releaseCopy.xmlPackage = new PackageComponent(
                            release.xmlPackage.name,
                            release.xmlPackage.type,
                            release.xmlPackage.xmlServerPath,
                            release.xmlPackage.localSavePath,
                            release.xmlPackage.size,
                            release.xmlPackage.md5
                        );
                        releaseCopy.xmlPackage.status = release.xmlPackage.status;
                    }

                    if (release.firmwarePackage != null) {
                        releaseCopy.firmwarePackage = new PackageComponent(
                            release.firmwarePackage.name,
                            release.firmwarePackage.type,
                            release.firmwarePackage.xmlServerPath,
                            release.firmwarePackage.localSavePath,
                            release.firmwarePackage.size,
                            release.firmwarePackage.md5
                        );
                        releaseCopy.firmwarePackage.status = release.firmwarePackage.status;
                    }
                    
                    copy.addRelease(releaseCopy);
                }
                
                lastSentDevicePackages.put(devicePackage.deviceName, copy);
            }

            Log.info(CLASS_NAME, "Sent batch package update to UI: " + changedDevicesDuringCheck.size() + " devices");
            // Emptying the map after sending means the next flush only carries devices that
            // changed after this one.
            changedDevicesDuringCheck.clear();
        }
    }

    /**
     * Creates a new downloader on every call and binds it to this updater.
     */
    private HttpFileDownloader getHttpFileDownloader() {
        HttpFileDownloader downloader = new HttpFileDownloader();
        downloader.setResourceUpdater(this);
        return downloader;
    }

    private XmlPackageParser getXmlPackageParser() {
        // Created once and then reused, together with the downloader made on that first call.
        if (xmlParser == null) {
            HttpFileDownloader downloader = getHttpFileDownloader();
            xmlParser = new XmlPackageParser(downloader);
        }
        return xmlParser;
    }

    /**
     * Get all available packages for new display refresh
     * This ensures new displays see complete data even after partial updates have occurred
     */
    public LinkedHashMap<String, PackageInfo> getAllAvailablePackagesForNewDisplay() {
        return new LinkedHashMap<>(allDevicePackages);
    }
    
    /**
     * Download missing asset files after assets phase completion
     */
    private void downloadMissingAssets() {
        try {
            Log.info(CLASS_NAME, "Downloading missing assets before package checking...");
            // The boolean result alone decides between MISSING_ASSETS_DOWNLOADED and
            // ASSET_DOWNLOAD_ERROR.
            boolean downloadSuccess = packageDownloader.downloadMissingAssetsAndWait(
                packageStatusChecker.getAssetsToDownload(),
                packageStatusChecker.getHelpAndConfigToDownload()
            );
            
            if (downloadSuccess) {
                Log.info(CLASS_NAME, "Successfully completed asset download");
                statusPackages = "MISSING_ASSETS_DOWNLOADED";
            } else {
                Log.error(CLASS_NAME, "Failed to download missing assets");
                statusPackages = "ASSET_DOWNLOAD_ERROR";
            }
            
            if (webPackageUpdaterPage != null) {
                webPackageUpdaterPage.sendPackageStatusUpdate();
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
            Log.error(CLASS_NAME, "Error downloading missing assets: " + e.getMessage());
            statusPackages = "ASSET_DOWNLOAD_ERROR";
            if (webPackageUpdaterPage != null) {
                webPackageUpdaterPage.sendPackageStatusUpdate();
            }
        }
    }
    
    /**
     * Saves the repository file under path and reads it back from app-data/temp, which is the same
     * folder for every caller in this class. A failure is rethrown unchecked rather than returned
     * as null.
     */
    private String downloadAndReadRepositoryFile(String fileName, HttpFileDownloader downloader, String path) {
        try {
            String downloadFileName = "RefreshEdition/repository/" + fileName;
            String saveFileName = path + File.separator + fileName;
            downloader.downloadFileFromeServer(downloadFileName, saveFileName);
            
            byte[] fileBytes = Files.readAllBytes(Paths.get(AppDataProps.get().getAppDataPath() + File.separator + "temp" + File.separator + fileName));
            return new String(fileBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Set pending package download flag
     */
    public void setPendingPackageDownloadFlag() {
        Log.info(CLASS_NAME, "Storing packages for download after assets complete");
        // Only sets the flag; the worker acts on it once the assets phase is over.
        hasPendingPackageDownload = true;
    }
    
    /**
     * Start pending package download after assets phase completion
     */
    private void startPendingPackageDownload() {
        Log.info(CLASS_NAME, "Starting pending package download...");
        try {
            // Runs on the worker thread. The downloader's returned status is replaced straight
            // away by PACKAGE_DOWNLOADING_FROM_SERVER.
            downloadPackagesFromServer();
            statusPackages = "PACKAGE_DOWNLOADING_FROM_SERVER";
            hasPendingPackageDownload = false; // Clear the flag
            if (webPackageUpdaterPage != null) {
                webPackageUpdaterPage.sendPackageStatusUpdate();
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, "Error starting pending package download: " + e.getMessage());
            Log.error(CLASS_NAME, e.getMessage());
            hasPendingPackageDownload = false;
            // On failure both the pending flag and the static skip flag are cleared.
            skipPackageFirmwareChecking = false; // Reset flag
        }
    }

    public void handleStopPackageDownload() {
        // packageDownloader is assigned in the constructor, so stop requests are passed on to it,
        // and the page is told with a notification.
        if (packageDownloader != null) {
            packageDownloader.stopPackageDownload();
            Log.info(CLASS_NAME, "Stop Package download requested from frontend");
            if (webPackageUpdaterPage != null) {
                webPackageUpdaterPage.showNotification("Download Package stopped by user");
            }
        } else {
            Log.info(CLASS_NAME, "Stop Package download requested but updater or downloader is null");
            if (webPackageUpdaterPage != null) {
                webPackageUpdaterPage.showNotification("Unable to stop Package download: backend not available");
            }
        }
    }

    public void handleStopInstallerDownload() {
        // Same as handleStopPackageDownload, but for the installer download.
        if (packageDownloader != null) {
            packageDownloader.stopInstallerDownload();
            Log.info(CLASS_NAME, "Stop Installer download requested from frontend");
            if (webPackageUpdaterPage != null) {
                webPackageUpdaterPage.showNotification("Download Installer stopped by user");
            }
        } else {
            Log.info(CLASS_NAME, "Stop Installer download requested but updater or downloader is null");
            if (webPackageUpdaterPage != null) {
                webPackageUpdaterPage.showNotification("Unable to stop Installer download: backend not available");
            }
        }
    }
    
    /**
     * Check if there's a pending package download waiting for assets to complete
     */
    public boolean hasPendingPackageDownload() {
        return hasPendingPackageDownload;
    }
    
    /**
     * Check if we're currently in the assets checking phase
     */
    public boolean isInAssetsPhase() {
        // True only for these two exact codes, including the first one, which the worker sets
        // without notifying the page.
        return statusPackages.equals("CHECKING_ASSETS_AND_OTHER_CONFIG_FILES_ON_SERVER") 
            || statusPackages.equals("DOWNLOADING_MISSING_ASSETS");
    }
}
