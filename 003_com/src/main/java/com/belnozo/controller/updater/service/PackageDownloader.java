/*
 * Starts installer, package and asset downloads through HttpFileDownloader and reports the results
 * to one StatusUpdateCallback. Each asynchronous method copies its input into a new ordered map,
 * hands it to a fresh downloader on a new thread, and returns a downloading key at once. The final
 * status arrives later through the callback, on that background thread.
 * downloadMissingAssetsAndWait does similar work on a single-thread executor and blocks for the
 * result, and shutdown releases that executor's thread. Stop flags, size counters and a static
 * flag are kept here for other code to read.
 */
package com.belnozo.controller.updater.service;

import com.belnozo.controller.updater.constants.InstallerStatusConstants;
import com.belnozo.controller.updater.constants.PackageStatusConstants;
import com.belnozo.utilities.HttpFileDownloader;
import com.belnozo.utilities.Log;
import com.belnozo.view.windows.SystemTrayIcon;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Downloads the installer, packages and assets from the server
 * and reports status updates through a callback
 */
public class PackageDownloader {

    /**
     * Lazily built by getInstance. It is separate from any instance made directly through the
     * public constructor.
     */
    private static PackageDownloader mInstance = null;
    /**
     * True only while getInstance is running the constructor inside its synchronized block.
     */
    private static boolean initializing = false;
    /**
     * A single worker thread, so calls to downloadMissingAssetsAndWait run one after another in
     * submission order.
     */
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Static, so all instances share it. downloadPackagesFromServer sets it after every package
     * download attempt, whether or not that attempt succeeded.
     */
    private static boolean removeJxBrowserData = false;
    /**
     * Replaced with a new empty map at the start of each package download, and null until the
     * first one runs.
     */
    private HashMap<String, Vector> downloadDonePackages;
    /**
     * Totals start at 1 and downloaded counts at 0. responseForDownloadDoneInstaller overwrites
     * the installer pair.
     */
    private long packageTotalSize = 1;
    private long packageTotalSizeDownloaded = 0;
    private long installerTotalSize = 1;
    private long installerTotalSizeDownloaded = 0;
    /**
     * Set by the two stop methods and cleared together by resumeDownloads, or individually through
     * the setters.
     */
    private boolean stopInstallerDownload = false;
    private boolean stopPackagesDownload = false;
    /**
     * Null until setStatusUpdateCallback is called. Every notification checks for null, so
     * downloads still run without a callback but report nothing.
     */
    private StatusUpdateCallback statusUpdateCallback;

    private static final String CLASS_NAME = PackageDownloader.class.getSimpleName();
    /**
     * Passed to every downloadServerFileList call made here.
     */
    private static SystemTrayIcon systemTrayIcon;

    /**
     * The interface to sync with UI
     */
    public interface StatusUpdateCallback {
        /**
         * The two status methods are called from the download threads started by this class, not
         * from the thread that started the download.
         */
        void onInstallerStatusUpdate(String status);

        void onPackageStatusUpdate(String status);

        /**
         * responseForDownloadDoneInstaller passes true for isInstaller.
         */
        void onDownloadProgressUpdate(long totalSize, long totalSizeDownloaded, boolean isInstaller);
    }

    /**
     * Constructor for PackageDownloader class
     */
    public PackageDownloader(SystemTrayIcon systemTrayIcon) {
        // Writes the static field rather than an instance field, so building another downloader
        // changes the icon used by every existing one.
        PackageDownloader.systemTrayIcon = systemTrayIcon;
    }

    /**
     * Getter method for the current instance of PackageDownloader class
     */
    public static PackageDownloader getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each building an instance. The constructor receives the
        // current static icon, which is still null unless a downloader was built directly first.
        if (mInstance == null) {
            synchronized (PackageDownloader.class) {
                if (mInstance == null) {
                    initializing = true;
                    try {
                        mInstance = new PackageDownloader(systemTrayIcon);
                    } finally {
                        // The finally block resets the flag even if the constructor throws.
                        initializing = false;
                    }
                }
            }
        }
        return mInstance;
    }


    /**
     * Whether the singleton instance is currently being created
     */
    public static boolean isInitializing() {
        return initializing;
    }

    /**
     * Setter method for the status update callback
     */
    public void setStatusUpdateCallback(StatusUpdateCallback callback) {
        // Replaces any earlier callback. Running threads read the field when they report, so they
        // notify the new callback.
        this.statusUpdateCallback = callback;
    }

    /**
     * Download installer from server and notify the set callback of any status updates
     */
    public String downloadInstallerFromServer(final HashMap<String, Vector> fileToUpdateInstaller) {
        // The work runs on a new unpooled thread, so this method returns before anything is
        // fetched. The caller learns the outcome only through onInstallerStatusUpdate.
        Runnable runnableUpdate = () -> {
            try {
                HttpFileDownloader downloader = new HttpFileDownloader();
                downloader.changeFileToUpdate(fileToUpdateInstaller);

                // The last two arguments are true then false here, whereas the package and asset
                // calls pass false then true.
                boolean bRes = downloader.downloadServerFileList(null, systemTrayIcon, true, false);

                // A true result maps to READY_TO_INSTALL, and a false result or any exception maps
                // to DOWNLOAD_FAILED. When a callback is set, it always gets exactly one final
                // installer status.
                if (bRes) {
                    String newStatus = InstallerStatusConstants.READY_TO_INSTALL;
                    if (statusUpdateCallback != null) {
                        statusUpdateCallback.onInstallerStatusUpdate(newStatus);
                    }
                } else {
                    String errorStatus = InstallerStatusConstants.DOWNLOAD_FAILED;
                    if (statusUpdateCallback != null) {
                        statusUpdateCallback.onInstallerStatusUpdate(errorStatus);
                    }
                }
            } catch (Exception e) {
                Log.error(CLASS_NAME, e.getMessage());
                String errorStatus = InstallerStatusConstants.DOWNLOAD_FAILED;
                if (statusUpdateCallback != null) {
                    statusUpdateCallback.onInstallerStatusUpdate(errorStatus);
                }
            }
        };

        Thread threadUpdate = new Thread(runnableUpdate);
        threadUpdate.start();

        // Returned at once as the status to show while the background thread works.
        return InstallerStatusConstants.DOWNLOADING_FROM_SERVER;
    }

    /**
     * Download package from server and notify the set callback of any status updates
     */
    public String downloadPackagesFromServer(final LinkedHashMap<String, Vector> downloadingPackages, final Runnable resourceUpdaterCallback) {
        Runnable runnableUpdate = () -> {
            boolean updaterReached = false;
            try {
                // Reset on the background thread before each run, so a getter call during a
                // download sees an empty map, not the previous one.
                downloadDonePackages = new HashMap<>();
                HttpFileDownloader downloader = new HttpFileDownloader();

                // Create a LinkedHashMap to preserve package order
                LinkedHashMap<String, Vector> totalPackages = new LinkedHashMap<>();

                // Copy packages in order
                for (Map.Entry<String, Vector> entry : downloadingPackages.entrySet()) {
                    // Copies the caller's entries in the caller's iteration order into a map of
                    // its own, but the Vector values are the same objects.
                    final String key = entry.getKey();
                    final Vector value = entry.getValue();
                    totalPackages.put(key, value);
                }

                downloader.changeFileToUpdate(totalPackages);
                final boolean bRes = downloader.downloadServerFileList(null, systemTrayIcon, false, true);
                // Set regardless of bRes, and before the callback is notified.
                removeJxBrowserData = true;

                // Success sends DOWNLOAD_DONE and failure sends DOWNLOAD_FAILED. An exception thrown
                // before the resource updater is reached also sends DOWNLOAD_FAILED and then runs
                // the resource updater.
                if (bRes) {
                    if (statusUpdateCallback != null) {
                        statusUpdateCallback.onPackageStatusUpdate(PackageStatusConstants.DOWNLOAD_DONE);
                    }
                } else {
                    if (statusUpdateCallback != null) {
                        statusUpdateCallback.onPackageStatusUpdate(PackageStatusConstants.DOWNLOAD_FAILED);
                    }
                }

                // Run the resource updater after the download attempt
                updaterReached = true;
                if (resourceUpdaterCallback != null) {
                    // Runs on the download thread after the status callback, on both success and
                    // failure.
                    resourceUpdaterCallback.run();
                }
            } catch (Exception e) {
                Log.error(CLASS_NAME, e.getMessage());
                if (!updaterReached) {
                    if (statusUpdateCallback != null) {
                        statusUpdateCallback.onPackageStatusUpdate(PackageStatusConstants.DOWNLOAD_FAILED);
                    }
                    if (resourceUpdaterCallback != null) {
                        resourceUpdaterCallback.run();
                    }
                }
            }
        };

        Thread threadUpdate = new Thread(runnableUpdate);
        threadUpdate.start();

        return PackageStatusConstants.DOWNLOADING_FROM_SERVER;
    }

    /**
     * Download missing assets from server in a background thread
     * and notify the set callback of any status updates
     */
    public String downloadMissingAssets(final HashMap<String, Vector> assetsToDownload, final HashMap<String, Vector> helpAndConfigToDownload, final Runnable resourceUpdaterCallback) {
        Runnable runnableUpdate = () -> {
            try {
                HttpFileDownloader downloader = new HttpFileDownloader();

                // Create a LinkedHashMap to preserve asset order
                LinkedHashMap<String, Vector> allAssetsToDownload = new LinkedHashMap<>();

                // Collect assets in order
                if (assetsToDownload != null && !assetsToDownload.isEmpty()) {
                    // A null or empty assets map is skipped instead of throwing.
                    allAssetsToDownload.putAll(assetsToDownload);
                    Log.info(CLASS_NAME, "Assets to download: " + assetsToDownload.size());
                }

                if (helpAndConfigToDownload != null && !helpAndConfigToDownload.isEmpty()) {
                    // Added second, so for a key present in both maps this entry replaces the
                    // asset entry while keeping the asset's position.
                    allAssetsToDownload.putAll(helpAndConfigToDownload);
                    Log.info(CLASS_NAME, "Help and config files to download: " + helpAndConfigToDownload.size());
                }

                // When both inputs are null or empty, nothing is downloaded and the callback gets
                // the lowercase up-to-date value.
                if (!allAssetsToDownload.isEmpty()) {
                    Log.info(CLASS_NAME, "Total missing assets to download: " + allAssetsToDownload.size());

                    downloader.changeFileToUpdate(allAssetsToDownload);
                    boolean downloadResult = downloader.downloadServerFileList(null, systemTrayIcon, false, true);

                    // Success sends MISSING_ASSETS_DOWNLOADED and then runs the resource updater.
                    // Failure sends the lowercase error value and skips the updater, unlike
                    // downloadPackagesFromServer, which runs it either way.
                    if (downloadResult) {
                        Log.info(CLASS_NAME, "Successfully downloaded missing assets");
                        // Notify status update for missing assets downloaded
                        if (statusUpdateCallback != null) {
                            statusUpdateCallback.onPackageStatusUpdate(PackageStatusConstants.MISSING_ASSETS_DOWNLOADED);
                        }
                        // Auto-sync assets after successful download
                        if (resourceUpdaterCallback != null) {
                            resourceUpdaterCallback.run();
                        }
                    } else {
                        Log.info(CLASS_NAME, "Failed to download missing assets");
                        // Notify status update for download error
                        if (statusUpdateCallback != null) {
                            statusUpdateCallback.onPackageStatusUpdate(PackageStatusConstants.STATUS_ERROR);
                        }
                    }
                } else {
                    Log.info(CLASS_NAME, "No missing assets to download");
                    // Notify status update for no assets to download
                    if (statusUpdateCallback != null) {
                        statusUpdateCallback.onPackageStatusUpdate(PackageStatusConstants.STATUS_UP_TO_DATE);
                    }
                }
            } catch (Exception e) {
                Log.error(CLASS_NAME, e.getMessage());
                // Notify status update for exception
                if (statusUpdateCallback != null) {
                    statusUpdateCallback.onPackageStatusUpdate(PackageStatusConstants.STATUS_ERROR);
                }
            }
        };

        Thread threadUpdate = new Thread(runnableUpdate);
        threadUpdate.start();

        // Returned before the thread has done anything.
        return PackageStatusConstants.DOWNLOADING_MISSING_ASSETS;
    }

    /**
     * Response for the download done of installer with progress tracking
     */
    public void responseForDownloadDoneInstaller(long totalSize, long totalSizeDownloaded) {
        // Stores the latest installer totals so the getters return them, then forwards the same
        // numbers to the callback on the caller's thread.
        this.installerTotalSize = totalSize;
        this.installerTotalSizeDownloaded = totalSizeDownloaded;

        // Notify UI of download progress
        if (statusUpdateCallback != null) {
            statusUpdateCallback.onDownloadProgressUpdate(totalSize, totalSizeDownloaded, true);
        }
    }

    /**
     * Mark package download as stopped
     */
    public void stopPackageDownload() {
        // Sets the flag and logs. Nothing here interrupts a thread that is already running.
        stopPackagesDownload = true;
        Log.info(CLASS_NAME, "Package download stopped by user request");
    }

    /**
     * Mark installer download as stopped
     */
    public void stopInstallerDownload() {
        stopInstallerDownload = true;
        Log.info(CLASS_NAME, "Installer download stopped by user request");
    }

    /**
     * Resume all downloads
     */
    public void resumeDownloads() {
        // Clears both flags together. Only the setters clear just one.
        stopInstallerDownload = false;
        stopPackagesDownload = false;
        Log.info(CLASS_NAME, "Downloads resumed");
    }

    /**
     * Getters
     */
    public HashMap<String, Vector> getDownloadDonePackages() {
        // Returns the live map, not a copy, and null before the first package download.
        return downloadDonePackages;
    }

    public long getPackageTotalSize() {
        return packageTotalSize;
    }

    public long getPackageTotalSizeDownloaded() {
        return packageTotalSizeDownloaded;
    }

    public long getInstallerTotalSize() {
        return installerTotalSize;
    }

    public long getInstallerTotalSizeDownloaded() {
        return installerTotalSizeDownloaded;
    }

    public boolean isStopInstallerDownload() {
        return stopInstallerDownload;
    }

    public void setStopInstallerDownload(boolean stopInstallerDownload) {
        this.stopInstallerDownload = stopInstallerDownload;
    }

    public boolean isStopPackagesDownload() {
        return stopPackagesDownload;
    }

    public void setStopPackagesDownload(boolean stopPackagesDownload) {
        this.stopPackagesDownload = stopPackagesDownload;
    }

    /**
     * Static accessors for the flag set after each package download attempt. The setter below lets
     * other code clear it.
     */
    public static boolean isRemoveJxBrowserData() {
        return removeJxBrowserData;
    }

    public static void setRemoveJxBrowserData(boolean remove) {
        removeJxBrowserData = remove;
    }

    /**
     * Download missing assets and block until the download completes
     * using the single-threaded ExecutorService
     */
    public boolean downloadMissingAssetsAndWait(HashMap<String, Vector> assetsToDownload, HashMap<String, Vector> helpAndConfigToDownload) {
        try {
            // Execute download in single-threaded ExecutorService and wait for completion
            Future<Boolean> downloadFuture = downloadExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    try {
                        Log.info(CLASS_NAME, "Starting Future-based asset download");

                        // Update UI status
                        if (statusUpdateCallback != null) {
                            // Unlike downloadMissingAssets, this path sends
                            // DOWNLOADING_MISSING_ASSETS to the callback itself, from the executor
                            // thread.
                            statusUpdateCallback.onPackageStatusUpdate(PackageStatusConstants.DOWNLOADING_MISSING_ASSETS);
                        }

                        // A null map makes putAll throw NullPointerException, which the catch
                        // below turns into the error status and false. Empty maps are not skipped
                        // and still reach the downloader.
                        HttpFileDownloader downloader = new HttpFileDownloader();

                        // Create a LinkedHashMap to preserve asset order
                        LinkedHashMap<String, Vector> allAssetsToDownload = new LinkedHashMap<>();

                        // Collect assets in order
                        allAssetsToDownload.putAll(assetsToDownload);
                        Log.info(CLASS_NAME, "Assets to download: " + assetsToDownload.size());

                        // Added after the assets, so on duplicate keys the help and config entry
                        // wins.
                        allAssetsToDownload.putAll(helpAndConfigToDownload);
                        Log.info(CLASS_NAME, "Help and config files to download: " + helpAndConfigToDownload.size());

                        Log.info(CLASS_NAME, "Total missing assets to download: " + allAssetsToDownload.size());

                        downloader.changeFileToUpdate(allAssetsToDownload);
                        boolean downloadResult = downloader.downloadServerFileList(null, systemTrayIcon, false, true);

                        if (downloadResult) {
                            Log.info(CLASS_NAME, "Successfully downloaded missing assets");
                            // Notify status update for missing assets downloaded
                            if (statusUpdateCallback != null) {
                                statusUpdateCallback.onPackageStatusUpdate(PackageStatusConstants.MISSING_ASSETS_DOWNLOADED);
                            }
                            // The Boolean returned here becomes the Future's value and the
                            // method's result. No resource updater runs on this path.
                            return true;
                        } else {
                            Log.info(CLASS_NAME, "Failed to download missing assets");
                            // Notify status update for download error
                            if (statusUpdateCallback != null) {
                                statusUpdateCallback.onPackageStatusUpdate(PackageStatusConstants.STATUS_ERROR);
                            }
                            return false;
                        }
                    } catch (Exception e) {
                        Log.error(CLASS_NAME, "Exception during asset download: " + e.getMessage());
                        Log.error(CLASS_NAME, e.getMessage());
                        // Notify status update for exception
                        if (statusUpdateCallback != null) {
                            statusUpdateCallback.onPackageStatusUpdate(PackageStatusConstants.STATUS_ERROR);
                        }
                        return false;
                    }
                }
            });

            // Wait for completion with a 120-minute timeout
            Boolean result = downloadFuture.get(120, TimeUnit.MINUTES);
            // get blocks the calling thread for up to 120 minutes. A timed-out task is not
            // cancelled and keeps running on the executor, so later submissions wait behind it.
            return result;

        } catch (TimeoutException e) {
            Log.error(CLASS_NAME, "Asset download timed out after 10 minutes");
            // A timeout returns false without notifying the callback.
            return false;
        } catch (Exception e) {
            // Reached for an interrupted wait, a submission refused after shutdown, or an Error
            // thrown inside the task. Each case returns false without a callback.
            Log.error(CLASS_NAME, "Error waiting for asset download completion: " + e.getMessage());
            Log.error(CLASS_NAME, e.getMessage());
            return false;
        }
    }

    /**
     * Shutdown the download executor service
     */
    public void shutdown() {
        try {
            // Stops new submissions, then waits up to 5 seconds for a running download before
            // shutdownNow interrupts it.
            downloadExecutor.shutdown();
            if (!downloadExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                downloadExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If this thread is interrupted while waiting, the executor is forced down and the
            // interrupt flag is restored so callers still see it.
            downloadExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
