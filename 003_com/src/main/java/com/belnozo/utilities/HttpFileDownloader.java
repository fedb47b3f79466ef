/*
 * Keeps local files in step with an update server over HTTPS. It fetches an XML file list, maps
 * each listed server path to a local path, compares existing local files by MD5, collects the
 * files that need downloading, then streams them to disk with progress reporting and unpacks zip
 * archives. The stateful path runs in a fixed order: getServerFileList stores the XML and the
 * requested server folder, checkServerFileList fills fileToUpdate, getReplacementZipFiles can swap
 * groups of entries for one archive, and downloadServerFileList consumes the map. The "New"
 * variants take lists and maps as arguments and return fresh maps instead of using fields.
 * Cancellation comes from a progress monitor, PackageDownloader stop flags or
 * ResourceUpdater.skipPackageFirmwareChecking.
 */
package com.belnozo.utilities;

import com.belnozo.controller.updater.ResourceUpdater;
import com.belnozo.controller.updater.service.PackageDownloader;
import com.belnozo.model.Model;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.run.MainClass;
import com.belnozo.view.jxbrowser.swing.HomePage;
import com.belnozo.view.jxbrowser.swing.WebPackageUpdaterPage;
import com.belnozo.view.windows.SystemTrayIcon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.updater.FileDownloadPane;
import legacy.smart.swing.updater.HttpUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.MD5Util;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class HttpFileDownloader {

    /**
     * Tag passed to every Log call in this class.
     */
    private static final String CLASS_NAME = HttpFileDownloader.class.getSimpleName();

    /**
     * Opens a plain TCP socket to the configured update server (port 443 unless the setting names
     * one as host:port) with a 400 ms connect
     * timeout. No TLS handshake is made and no data is sent. Any exception, such as an unknown
     * host, a refused connection or a timeout, yields false, and try-with-resources closes the
     * socket on both paths.
     */
    public static boolean hasInternetRoute() {
        String host = ARes.getString("updateServer");
        int port = 443;
        // The update URLs are https://{updateServer}/..., so the setting may carry its own port.
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        Log.info(CLASS_NAME, "Checking route to update server: " + host);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 400);
            return true;
        }
        catch (Exception e) {
            Log.info(CLASS_NAME, "Cannot reach update server: " + e.getMessage());
            return false;
        }
    }

    // XML reader that does not resolve external entities or DTDs
    private static SAXReader createReader() throws SAXException {
        // Every XML parse in this class goes through this reader. If the parser does not recognise
        // one of the features, setFeature throws SAXException, and that exception propagates to
        // the caller of the parsing method.
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader;
    }

    // Returns true if the given path resolves to a location inside the given folder
    public static boolean isInsideFolder(String folder, String path) {
        try {
            // Canonical forms resolve ".", ".." and symbolic links before the comparison, so a
            // listed name such as "../x" that leads out of the folder is rejected. Path.startsWith
            // compares whole name elements, so "/a/bc" does not count as inside "/a/b". An
            // IOException returns false, and callers then skip the file.
            File base = new File(folder).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            Log.error(CLASS_NAME, e.getMessage());
            return false;
        }
    }

    /**
     * Server folder recorded by getServerFileList; checkServerFileList replaces it in the list's
     * reqDir with mLocalFolder to get the local save folder.
     */
    private String mServerFolder = "";
    private String mLocalFolder = "";
    /**
     * Raw XML response from the last getServerFileList call; while it is null, checkServerFileList
     * does nothing.
     */
    public StringBuffer serverFileList = null;
    /**
     * Keys are full server paths (reqDir + name), so a duplicate path overwrites the earlier
     * entry. Element 0 is empty when no local copy was compared, and element 2 is parsed with
     * Long.decode during download.
     */
    public HashMap<String, Vector> fileToUpdate; // key = server file name, value = [old file, md5, size, save file name]
    /**
     * Resolved lazily through getResourceUpdater unless it is injected by a constructor or setter.
     */
    private ResourceUpdater updater = null;
    private PackageDownloader packageDownloader = null;

    public HttpFileDownloader() {
        fileToUpdate = new HashMap<>();
        Log.info(CLASS_NAME, "HttpFileDownloader initialized without circular dependency");
    }

    public HttpFileDownloader(ResourceUpdater resourceUpdater) {
        this();
        this.updater = resourceUpdater;
    }

    // Lazily obtains the ResourceUpdater instance unless it is still initializing
    private ResourceUpdater getResourceUpdater() {
        // While ResourceUpdater reports it is initializing, null is returned and nothing is
        // cached, so a later call tries again. Every caller in this class checks the result for
        // null.
        if (this.updater == null && !ResourceUpdater.isInitializing()) {
            this.updater = ResourceUpdater.getInstance();
        }
        return this.updater;
    }

    // Lazily obtains the PackageDownloader instance unless it is still initializing
    private PackageDownloader getPackageDownloader() {
        // Same lazy lookup as getResourceUpdater. downloadServerFileList reads the stop flags on
        // the result only when the matching status flag is true, because && short-circuits.
        if (this.packageDownloader == null && !PackageDownloader.isInitializing()) {
            this.packageDownloader = PackageDownloader.getInstance();
        }
        return this.packageDownloader;
    }

    public void setResourceUpdater(ResourceUpdater resourceUpdater) {
        this.updater = resourceUpdater;
    }

    /**
     * Keeps the existing map object when there is one, so other holders of that reference see it
     * emptied.
     */
    public void clearList() {
        if (fileToUpdate != null) {
            fileToUpdate.clear();
        } else {
            fileToUpdate = new HashMap<>();
        }
    }

    /**
     * Posts the optional "directory" and "file" fields to the list endpoint. The HttpUtil proxy is
     * configured before the request, and the response is kept in serverFileList for
     * checkServerFileList to parse. Exceptions from the request propagate to the caller.
     */
    public String getServerFileList(JmProgressMonitor monitor, String reqDirectory, String reqFileName) throws Exception {
        mServerFolder = reqDirectory;
        ConfigProps cp = ConfigProps.get();

        HashMap xRes = new HashMap();

        if (reqDirectory != null) {
            xRes.put("directory", reqDirectory);
        }
        if (reqFileName != null) {
            xRes.put("file", reqFileName);
        }

        String baseUpdateUrl = "https://{0}/{1}/{2}";
        Object args[] = {ARes.getString("updateServer"), ARes.getString("updateFolder"), ARes.getString("updateGetList")};
        baseUpdateUrl = MessageFormat.format(baseUpdateUrl, args);

        // Only the text "true", in any case, selects the automatic mode with empty proxy settings;
        // any other value applies host, port, user and password from ConfigProps.
        boolean bAutoProxy = cp.getHttpProxyAuto().equalsIgnoreCase("true");
        Log.info(CLASS_NAME, "bAutoProxy: " + bAutoProxy);
        if (bAutoProxy) {
            HttpUtil.setProxy("", "", "", "");
        } else {
            HttpUtil.setProxy(cp.getHttpProxyHost(), cp.getHttpProxyPort(), cp.getHttpProxyUser(), cp.getHttpProxyPass());
        }
        serverFileList = HttpUtil.postRequest(baseUpdateUrl, xRes);
        return serverFileList.toString();
    }

    /**
     * Returns false only when the monitor reports a stop; it returns true otherwise, including
     * when no list has been fetched. Entries are added to the current fileToUpdate without
     * clearing it first, so call clearList beforehand to start from an empty map.
     */
    public boolean checkServerFileList(JmProgressMonitor monitor, String localDir, boolean allowExistChecking) throws Exception {
        if (serverFileList != null) {
            mLocalFolder = localDir;
            Log.info(CLASS_NAME, "---- [Updater] checkServerFileList ----");
            StringReader reader = new StringReader(serverFileList.toString());
            Document doc = createReader().read(reader);
            Node fileSet = doc.selectSingleNode("//fileSet");
            String baseDir = fileSet.valueOf("@reqDir");
            // String.replace swaps every occurrence of the server folder. For example, reqDir
            // "srv/pkg/" with server folder "srv" and localDir "C:/app" gives "C:/app/pkg/".
            String saveDir = (mServerFolder == null || mServerFolder.isEmpty()) ? mLocalFolder + baseDir : baseDir.replace(mServerFolder, mLocalFolder);

            // When the list has no file elements the loop body never runs, so the percentage
            // division below never divides by zero.
            int total = doc.selectNodes("//fileSet//file").size();
            int cnt = 0;
            long previousPercentComplete = -1;
            long percentComplete = 0;
            for (Object o : doc.selectNodes("//fileSet//file")) {
                Element f = (Element) o;
                if (monitor != null && monitor.isStopped()) {
                    return false;
                }
                String name = f.valueOf("@name");
                String md5 = f.valueOf("@md5");
                String size = f.valueOf("@size");

                cnt++;
                // Integer percentage: the third of eight files gives 300 / 8 = 37.
                percentComplete = (cnt * 100 / total);
                // The monitor text is only sent when the percentage rises, so lists with more than
                // 100 files do not repeat the same value.
                if ((monitor != null) && (percentComplete > previousPercentComplete)) {
                    monitor.setCurrent("Checking for updates in \"" + localDir + "\" ... " + percentComplete + "% complete)");
                }
                previousPercentComplete = percentComplete;
                if (!isInsideFolder(saveDir, saveDir + name)) {
                    Log.error(CLASS_NAME, "Skipping file outside of target folder: " + name);
                    continue;
                }
                // With existence checking, only missing files or files whose MD5 differs are
                // queued, and a differing file's current path is recorded in element 0. Without
                // checking, every listed file is queued with an empty old path.
                if (allowExistChecking) {
                    File old = new File(saveDir + name);
                    if (old.exists()) { // check MD5
                        if (!testMD5(old, md5)) {
                            addFileToUpdate(baseDir + name, old.getPath(), md5, size, saveDir + name);
                        }
                    } else {
                        addFileToUpdate(baseDir + name, "", md5, size, saveDir + name);
                    }
                } else {
                    addFileToUpdate(baseDir + name, "", md5, size, saveDir + name);
                }
            }
        }
        return true;
    }

    /**
     * The element order is fixed: downloadServerFileList reads size from index 2 and the save path
     * from index 3, and getReplacementZipFiles reads index 3.
     */
    private void addFileToUpdate(String name, String oldFile, String md5, String size, String saveFileName) {
        Vector<String> infos = new Vector();
        infos.add(oldFile);
        infos.add(md5);
        infos.add(size);
        infos.add(saveFileName);
        fileToUpdate.put(name, infos);
    }

    /**
     * The previous map is emptied, then the caller's map is used directly with no copy, so later
     * changes are visible through both references.
     */
    public void changeFileToUpdate(HashMap<String, Vector> tempFileToUpdate) {
        clearList();
        fileToUpdate = tempFileToUpdate;
    }

    /**
     * Downloads with no tray icon and with installer and package status reporting turned off.
     */
    public boolean downloadServerFileList(JmProgressMonitor monitor) throws Exception {
        return downloadServerFileList(monitor, null, false, false);
    }

    /**
     * Sums all sizes first so that overall progress can be shown, then streams each queued file in
     * 1024-byte chunks through HttpUtil. Returns false as soon as the monitor or the relevant
     * PackageDownloader stop flag asks for a stop, and true once every file is written. A file
     * whose MD5 differs from the list is deleted and an IOException thrown. Exceptions from
     * streams, size parsing or extraction propagate to the caller.
     */
    public boolean downloadServerFileList(JmProgressMonitor monitor, SystemTrayIcon systemTrayIcon, boolean updateStatusInstaller, boolean updateStatusPackages) throws Exception {
        String saveFileName = "";
        long totalSize = 0;
        long totalSizeDownloaded = 0;

        packageDownloader = getPackageDownloader();
        if (fileToUpdate.size() > 0) {
            for (String downloadFileName : fileToUpdate.keySet()) {
                // Sizes come from the list's size attribute; a value Long.decode cannot parse
                // throws NumberFormatException before any file is downloaded.
                totalSize += Long.decode((String) fileToUpdate.get(downloadFileName).get(2));
            }
            int fileCount = 1;
            for (String downloadFileName : fileToUpdate.keySet()) {
                if (monitor != null && monitor.isStopped()) {
                    return false;
                }
                // When a stop is requested, the Windows tray tooltip is cleared and the stop flag
                // is reset to false, so the next download is not cancelled at once. If both status
                // flags are true, only the installer flag is reset.
                if ((updateStatusInstaller && packageDownloader.isStopInstallerDownload()) || (updateStatusPackages && packageDownloader.isStopPackagesDownload())) {
                    if (MainClass.currentOs.equals("Windows") && systemTrayIcon != null) {
                        if (updateStatusInstaller) {
                            systemTrayIcon.setTooltipInstaller("");
                        } else if (updateStatusPackages) {
                            systemTrayIcon.setTooltipPackages("");
                        }
                    }
                    if (updateStatusInstaller) {
                        packageDownloader.setStopInstallerDownload(false);
                    } else if (updateStatusPackages) {
                        packageDownloader.setStopPackagesDownload(false);
                    }
                    return false;
                }

                long longSize = Long.decode((String) fileToUpdate.get(downloadFileName).get(2));
                saveFileName = (String) fileToUpdate.get(downloadFileName).get(3);

                String monitorDisplayName;
                // Chooses the label for progress text. For a path under "ConfigRepository" it is
                // the first element after it, so "C:/app/ConfigRepository/Scanner1/a.xml" shows
                // "Scanner1". Otherwise it is the last element, so "C:/app/pkg/x.zip" shows
                // "x.zip". Both / and \ count as separators.
                int configRepoIndex = saveFileName.indexOf("ConfigRepository");
                if (configRepoIndex != -1) {
                    String afterConfigRepo = saveFileName.substring(configRepoIndex + "ConfigRepository".length());

                    // Leading separators are stripped so that the split below does not yield an
                    // empty first element.
                    afterConfigRepo = afterConfigRepo.replaceFirst("^[/\\\\]+", "");

                    String[] parts = afterConfigRepo.split("[/\\\\]");
                    monitorDisplayName = parts[0];
                } else {
                    String[] monitorFileName = saveFileName.split("[/\\\\]");
                    monitorDisplayName = monitorFileName[monitorFileName.length - 1];
                }

                String dwUrl = "https://{0}/{1}/{2}";
                Object args[] = {ARes.getString("updateServer"), ARes.getString("updateFolder"), ARes.getString("updateGetFile")};
                dwUrl = MessageFormat.format(dwUrl, args);
                // By the casts below, the returned Vector holds the server input stream at index 0
                // and the local output stream at index 1.
                Vector v = HttpUtil.prepareSaveFile(dwUrl, downloadFileName, saveFileName);
                try (InputStream is = (InputStream) v.get(0);
                     FileOutputStream os = (FileOutputStream) v.get(1)) {

                long totByte = 0;
                long previousPercentComplete = -1;
                long percentComplete = 0;
                long totalPercentComplete = 0;
                long previousTotalPercentComplete = 0;
                byte[] bytes = new byte[1024];

                int count;
                while ((count = is.read(bytes, 0, bytes.length)) != -1) {
                    // The output stream is closed before every early return, so the file handle is
                    // released even when the download is cut short.
                    if (monitor != null && monitor.isStopped()) {
                        os.close();
                        return false;
                    }
                    if ((updateStatusInstaller && packageDownloader.isStopInstallerDownload()) || (updateStatusPackages && packageDownloader.isStopPackagesDownload())) {
                        if (MainClass.currentOs.equals("Windows") && systemTrayIcon != null) {
                            if (updateStatusInstaller) {
                                systemTrayIcon.setTooltipInstaller("");
                            } else if (updateStatusPackages) {
                                systemTrayIcon.setTooltipPackages("");
                            }
                        }
                        os.close();
                        if (updateStatusInstaller) {
                            packageDownloader.setStopInstallerDownload(false);
                        } else if (updateStatusPackages) {
                            packageDownloader.setStopPackagesDownload(false);
                        }
                        return false;
                    }
                    os.write(bytes, 0, count);
                    totByte += count;
                    totalSizeDownloaded += count;

                    // Per-file and total percentages: 512 of 2048 bytes gives 25. An empty file
                    // reaches end of stream on the first read, so no division happens for it.
                    percentComplete = (totByte * 100 / longSize);
                    //percentage for total download
                    totalPercentComplete = (totalSizeDownloaded * 100 / totalSize);

                    String status = monitorDisplayName + " ... download " + percentComplete + "% complete";
                    // With more than one queued file, the text becomes two-line HTML so a Swing
                    // label shows both the file progress and the total progress.
                    if (fileToUpdate.size() > 1) {
                        status = "<html>" + status + "<br>Total download " + totalPercentComplete + "% complete</html>";
                    }
                    if ((monitor != null) && (percentComplete > previousPercentComplete)) {
                        monitor.setCurrent(status);
                    }

                    // Installer downloads report per-file bytes, while package downloads report
                    // running totals across all files. The updater callback fires only when both
                    // the updater and its web page exist.
                    if (updateStatusInstaller) {
                        if (percentComplete > previousPercentComplete) {
                            ResourceUpdater resourceUpdater = getResourceUpdater();
                            WebPackageUpdaterPage webPackageUpdaterPage = resourceUpdater != null ? resourceUpdater.getWebPackageUpdaterPage() : null;
                            if (resourceUpdater != null && webPackageUpdaterPage != null) {
                                resourceUpdater.responseForDownloadDoneInstaller(longSize, totByte);
                            }
                            if (MainClass.currentOs.equals("Windows") && systemTrayIcon != null) {
                                systemTrayIcon.setTooltipInstaller("Installer download (" + Long.toString(percentComplete) + "%)");
                            }
                        }
                    }

                    if (updateStatusPackages) {
                        if (totalPercentComplete > previousTotalPercentComplete) { //percentage for total download
                            ResourceUpdater resourceUpdater = getResourceUpdater();
                            WebPackageUpdaterPage webPackageUpdaterPage = resourceUpdater != null ? resourceUpdater.getWebPackageUpdaterPage() : null;
                            if (resourceUpdater != null && webPackageUpdaterPage != null) {
                                resourceUpdater.responseForUpdateDonePackages(totalSize, totalSizeDownloaded);
                            }
                            if (MainClass.currentOs.equals("Windows") && systemTrayIcon != null) {
                                systemTrayIcon.setTooltipPackages("Packages download (" + Long.toString(totalPercentComplete) + "%)");
                            }
                        }
                    }
                    previousPercentComplete = percentComplete;
                    previousTotalPercentComplete = totalPercentComplete;
                }
                }
                if (!testMD5(new File(saveFileName), (String) fileToUpdate.get(downloadFileName).get(1))) {
                    new File(saveFileName).delete();
                    throw new IOException("Checksum mismatch: " + downloadFileName);
                }
                fileCount++;

                // The extraction folder is the save path up to the display name.
                // "C:/app/pkg/x.zip" gives "C:/app/pkg/", and for
                // "C:/app/ConfigRepository/Scanner1/a.zip" it gives "C:/app/ConfigRepository/".
                // The archive is deleted after extraction.
                if (saveFileName.endsWith(".zip")) {
                    Log.info(CLASS_NAME, Integer.toString(saveFileName.indexOf(monitorDisplayName)));
                    Log.info(CLASS_NAME, "Save file name: " + saveFileName + "Monitor display name:  " + monitorDisplayName);

                    String folderName = saveFileName.substring(0, saveFileName.indexOf(monitorDisplayName));
                    FileUtils.extractZipFile(folderName, saveFileName);
                    File zipFile = new File(saveFileName);
                    zipFile.delete();
                }

                if (updateStatusPackages) {
                    ResourceUpdater resourceUpdater = getResourceUpdater();
                    if (resourceUpdater != null) {
                        // A new map is created for every file, so after the loop
                        // downloadDonePackages holds only the entry of the last file downloaded.
                        resourceUpdater.downloadDonePackages = new HashMap<String, Vector>();
                        resourceUpdater.downloadDonePackages.put(downloadFileName, fileToUpdate.get(downloadFileName));
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reads a list of archives. For each archive it finds queued entries whose server path
     * contains the archive's base name as a whole path element. When there are such entries, the
     * archive is queued into the same local folder and those entries are dropped, so one archive
     * download replaces many single-file downloads. Returns false only when the monitor stops it.
     */
    public boolean getReplacementZipFiles(JmProgressMonitor monitor, String zipFileList) throws Exception {
        StringReader reader = new StringReader(zipFileList);
        Document doc = createReader().read(reader);
        Node fileSet = doc.selectSingleNode("//fileSet");
        String baseDir = fileSet.valueOf("@reqDir");

        int total = doc.selectNodes("//fileSet//file").size();
        int cnt = 0;
        long previousPercentComplete = -1;
        long percentComplete = 0;
        for (Object o : doc.selectNodes("//fileSet//file")) {
            Element f = (Element) o;
            if (monitor != null && monitor.isStopped()) {
                return false;
            }
            String name = f.valueOf("@name");
            String md5 = f.valueOf("@md5");
            String size = f.valueOf("@size");
            cnt++;

            percentComplete = (cnt * 100 / total);
            if ((monitor != null) && (percentComplete > previousPercentComplete)) {
                monitor.setCurrent("Checking for resource packages ... " + percentComplete + "% complete)");
            }

            previousPercentComplete = percentComplete;

            // The base name is the second piece after splitting on "." and "/", so
            // "pkg/Scanner1.zip" gives "Scanner1".
            String baseName = name.split("[./]")[1];
            List<String> containedFileNames = fileToUpdate.keySet().stream()
                    .filter(key -> Arrays.asList(key.split("/")).contains(baseName))
                    .collect(Collectors.toList());

            if (containedFileNames.size() > 0) {
                String exampleFile = containedFileNames.get(0);
                String exampleSaveFileName = (String) fileToUpdate.get(exampleFile).get(3);
                // The local folder is taken from the first matching entry's save path, cut before
                // the base name: "C:/app/Scanner1/a.xml" gives "C:/app/".
                String saveDir = exampleSaveFileName.substring(0, exampleSaveFileName.indexOf(baseName));
                if (isInsideFolder(saveDir, saveDir + name)) {
                    addFileToUpdate(baseDir + name, "", md5, size, saveDir + name);
                } else {
                    Log.error(CLASS_NAME, "Skipping file outside of target folder: " + name);
                }

            }

            // The matching entries are removed whether or not the archive passed the folder check.
            for (Object filename : containedFileNames) {
                fileToUpdate.remove(filename);
            }
        }
        return true;
    }

    /**
     * The pane helpers do nothing when no pane is given.
     */
    private void setLabelText(FileDownloadPane pane, String txt) {
        if (pane != null) {
            pane.fileNameLabel.setText(txt);
        }
    }

    private void setProgress(FileDownloadPane pane, int writedByte) {
        if (pane != null) {
            pane.downloadProgress.setValue(writedByte);
        }
    }

    private void initProgress(FileDownloadPane pane, int fileSize) {
        if (pane != null) {
            pane.downloadProgress.setMaximum(fileSize);
        }
    }

    /**
     * Any hashing failure is logged and leaves an empty string, so a file that cannot be read
     * counts as differing from any non-empty checksum. The comparison is case-sensitive.
     */
    public boolean testMD5(File f, String md5) {
        String newMd5 = "";
        try {
            newMd5 = MD5Util.MD5File(f);
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return newMd5.equals(md5);
    }

    private void backupFile(String fileName) throws Exception {
        // Copies the file into a timestamped folder under the app data path. Colons are removed so
        // that "C:/app/x.txt" becomes the subpath "C/app/x.txt" inside the backup folder.
        String bDir = "updater/backup/" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "/";
        String cleanedfileName = fileName.replace(":", "");
        FileUtil.copyFile(fileName, AppDataProps.get().getAppDataPath() + File.separator + bDir + cleanedfileName, true, true);
    }

    /**
     * Downloads a single file without progress and never throws. Failures are logged, and when the
     * updater page exists the user sees a notification. The message text separates
     * certificate-path validation errors from other connection errors.
     */
    public void downloadFileFromeServer(String downloadFileName, String saveFileName) {
        try {
            String dwUrl = "https://{0}/{1}/{2}";
            Object args[] = {ARes.getString("updateServer"), ARes.getString("updateFolder"), ARes.getString("updateGetFile")};
            dwUrl = MessageFormat.format(dwUrl, args);
            HttpUtil.saveFile(dwUrl, downloadFileName, saveFileName);

        } catch (Exception ex) {
            if ("unable to find valid certification path to requested target".equalsIgnoreCase(ex.getMessage())) {
                Log.error(CLASS_NAME, "Client can not to validate the server's identity/certificate.");
                // Only the static HomePage.pageUpdater is read after this call; the value returned
                // here is discarded.
                Model.getInstance().getHomePage();
                WebPackageUpdaterPage page = HomePage.pageUpdater;
                if (page != null) {
                    page.showNotification("Client can not to validate the server's identity/certificate.");
                }
            } else {
                Model.getInstance().getHomePage();
                WebPackageUpdaterPage page = HomePage.pageUpdater;
                if (page != null) {
                    page.showNotification("Cannot connect to server.");
                }
            }
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    /**
     * Counts file elements, not bytes, across the two package lists and the two firmware lists.
     * Each list is parsed separately, and an XML error in any of them propagates.
     */
    public int totalSizeDownload(StringBuffer serverPackage, String serverZipPackage, StringBuffer serverFirmware, String serverZipFirmware) throws Exception {
        int size = 0;
        int total = 0;

        StringReader reader = new StringReader(serverPackage.toString());
        Document doc = createReader().read(reader);
        size = doc.selectNodes("//fileSet//file").size();
        total = total + size;

        reader = new StringReader(serverZipPackage);
        doc = createReader().read(reader);
        size = doc.selectNodes("//fileSet//file").size();
        total = total + size;

        reader = new StringReader(serverFirmware.toString());
        doc = createReader().read(reader);
        size = doc.selectNodes("//fileSet//file").size();
        total = total + size;

        reader = new StringReader(serverZipFirmware);
        doc = createReader().read(reader);
        size = doc.selectNodes("//fileSet//file").size();
        total = total + size;

        return total;
    }

    public int totalAssetsAndOtherConfigFilesSizeDownload(StringBuffer serverAsset, StringBuffer serverCheckHelpAndOtherConfigFile) throws Exception {
        int size = 0;
        int total = 0;

        StringReader reader = new StringReader(serverAsset.toString());
        Document doc = createReader().read(reader);
        size = doc.selectNodes("//fileSet//file").size();
        total = total + size;

        reader = new StringReader(serverCheckHelpAndOtherConfigFile.toString());
        doc = createReader().read(reader);
        size = doc.selectNodes("//fileSet//file").size();
        total = total + size;

        return total;
    }

    /**
     * Works like checkServerFileList but takes the folders and XML as arguments and fills and
     * returns its own map, leaving the fileToUpdate field untouched. Progress goes to
     * ResourceUpdater.responseForUpdateCheckFile instead of a monitor. Returns null when the list
     * is null or when a skip is requested, so callers can tell a cancelled check from an empty
     * result.
     */
    public HashMap<String, Vector> checkServerFileListNew(String mServerFolderNew, String localDir, boolean allowExistChecking, StringBuffer serverFileListNew, boolean updateStatus) throws Exception {
        if (serverFileListNew != null) {
            HashMap<String, Vector> fileToUpdate = new HashMap<String, Vector>();
            Log.info(CLASS_NAME, "---- [Updater] checkServerFileListNew ----");
            StringReader reader = new StringReader(serverFileListNew.toString());
            Document doc = createReader().read(reader);
            Node fileSet = doc.selectSingleNode("//fileSet");
            String baseDir = fileSet.valueOf("@reqDir");
            String saveDir = baseDir.replace(mServerFolderNew, localDir);

            int total = doc.selectNodes("//fileSet//file").size();
            int cnt = 0;
            long previousPercentComplete = -1;
            long percentComplete = 0;
            for (Object o : doc.selectNodes("//fileSet//file")) {
                Element f = (Element) o;
                // The skip flag is checked at several points, so a cancel takes effect mid-loop
                // and the partly built map is discarded.
                if (ResourceUpdater.skipPackageFirmwareChecking) {
                    Log.info(CLASS_NAME, "HttpFileDownloader: skipPackageFirmwareChecking flag set - stopping file checking");
                    return null;
                }
                // Clears any notification on the updater page for each file checked, for example
                // one left by downloadFileFromeServer.
                Model.getInstance().getHomePage();
                WebPackageUpdaterPage page = HomePage.pageUpdater;
                if (page != null) {
                    page.hideNotification();
                }
                String name = f.valueOf("@name");
                String md5 = f.valueOf("@md5");
                String size = f.valueOf("@size");

                cnt++;

                if (ResourceUpdater.skipPackageFirmwareChecking) {
                    Log.info(CLASS_NAME, "HttpFileDownloader: skipPackageFirmwareChecking flag set - stopping at file " + cnt + "/" + total);
                    return null;
                }

                percentComplete = (cnt * 100 / total);
                if ((updateStatus) && (percentComplete > previousPercentComplete)) {
                    // Check stop flag before updating progress
                    if (ResourceUpdater.skipPackageFirmwareChecking) {
                        Log.info(CLASS_NAME, "HttpFileDownloader: skipPackageFirmwareChecking flag set - stopping during progress update");
                        return null;
                    }
                    ResourceUpdater resourceUpdater = getResourceUpdater();
                    if (resourceUpdater != null) {
                        resourceUpdater.responseForUpdateCheckFile(cnt, total);
                    }
                }

                previousPercentComplete = percentComplete;
                if (!isInsideFolder(saveDir, saveDir + name)) {
                    Log.error(CLASS_NAME, "Skipping file outside of target folder: " + name);
                    continue;
                }
                if (allowExistChecking) {
                    File old = new File(saveDir + name);
                    if (old.exists()) { // check MD5
                        if (!testMD5(old, md5)) {
                            addFileToUpdateNew(baseDir + name, old.getPath(), md5, size, saveDir + name, fileToUpdate);
                        }
                    } else {
                        addFileToUpdateNew(baseDir + name, "", md5, size, saveDir + name, fileToUpdate);
                    }
                } else {
                    addFileToUpdateNew(baseDir + name, "", md5, size, saveDir + name, fileToUpdate);
                }
            }

            // Check one more time before returning
            if (ResourceUpdater.skipPackageFirmwareChecking) {
                Log.info(CLASS_NAME, "HttpFileDownloader: skipPackageFirmwareChecking flag set - returning null instead of results");
                return null;
            }

            return fileToUpdate;
        }
        return null;
    }

    /**
     * Uses the same four-element layout as addFileToUpdate, but writes into the given map; an
     * existing key is overwritten.
     */
    public void addFileToUpdateNew(String name, String oldFile, String md5, String size, String saveFileName, HashMap<String, Vector> fileToUpdateNew) {
        Vector<String> infos = new Vector();
        infos.add(oldFile);
        infos.add(md5);
        infos.add(size);
        infos.add(saveFileName);
        fileToUpdateNew.put(name, infos);
    }

    /**
     * Returns a map from each file's third path element to itself, used as a set of names.
     * "fw/dev/fw1.bin" gives "fw1.bin". A name with fewer than three elements throws
     * ArrayIndexOutOfBoundsException, and a null list returns null.
     */
    public HashMap<String, String> getFirmwareList(StringBuffer serverFileList) throws Exception {
        if (serverFileList != null) {
            HashMap<String, String> firmwareNames = new HashMap<String, String>();
            StringReader reader = new StringReader(serverFileList.toString());
            Document doc = createReader().read(reader);
            for (Object o : doc.selectNodes("//fileSet//file")) {
                Element f = (Element) o;
                String path = f.valueOf("@name");
                String[] pathElements = path.split("/");
                String name = pathElements[2];
                firmwareNames.put(name, name);
            }
            return firmwareNames;
        }
        return null;
    }

    /**
     * Like getReplacementZipFiles, but without touching fields. Queued archives go into a separate
     * map, and the matched single-file entries are removed from the given map, which is changed in
     * place. The result list always holds the archive map at index 0 and the remaining entries at
     * index 1.
     */
    public List<HashMap<String, Vector>> getReplacementZipFilesNew(String zipFileList, HashMap<String, Vector> fileToUpdateNew, boolean updateStatus) throws Exception {
        List<HashMap<String, Vector>> listMap = new ArrayList<>();
        HashMap<String, Vector> fileToUpdatePackages = new HashMap<String, Vector>();

        StringReader reader = new StringReader(zipFileList);
        Document doc = createReader().read(reader);
        Node fileSet = doc.selectSingleNode("//fileSet");

        String baseDir = fileSet.valueOf("@reqDir");

        int total = doc.selectNodes("//fileSet//file").size();
        int cnt = 0;
        long previousPercentComplete = -1;
        long percentComplete = 0;
        for (Object o : doc.selectNodes("//fileSet//file")) {
            Element f = (Element) o;

            String name = f.valueOf("@name");
            String md5 = f.valueOf("@md5");
            String size = f.valueOf("@size");
            cnt++;

            percentComplete = (cnt * 100 / total);
            if ((updateStatus) && (percentComplete > previousPercentComplete)) {
                ResourceUpdater resourceUpdater = getResourceUpdater();
                if (resourceUpdater != null) {
                    resourceUpdater.responseForUpdateCheckFile(cnt, total);
                }
            }
            previousPercentComplete = percentComplete;

            // The base name is the last path element without its extension, so "pkg/Scanner1.zip"
            // gives "Scanner1". A name with no "." throws StringIndexOutOfBoundsException.
            String fileName = name.substring(name.lastIndexOf("/") + 1);
            String baseName = fileName.substring(0, fileName.lastIndexOf("."));
            List<String> containedFileNames = fileToUpdateNew.keySet().stream()
                    .filter(key -> Arrays.asList(key.split("/")).contains(baseName))
                    .collect(Collectors.toList());
            if (containedFileNames.size() > 0) {
                String exampleFile = containedFileNames.get(0);
                String exampleSaveFileName = (String) fileToUpdateNew.get(exampleFile).get(3);
                String saveDir = exampleSaveFileName.substring(0, exampleSaveFileName.indexOf(baseName));
                if (isInsideFolder(saveDir, saveDir + name)) {
                    addFileToUpdateNew(baseDir + name, "", md5, size, saveDir + name, fileToUpdatePackages);
                } else {
                    Log.error(CLASS_NAME, "Skipping file outside of target folder: " + name);
                }
            }

            for (Object filename : containedFileNames) {
                fileToUpdateNew.remove(filename);
            }
        }
        listMap.add(fileToUpdatePackages);
        listMap.add(fileToUpdateNew);
        return listMap;
    }

    /**
     * Returns true only when both files were hashed and the digests match; a failure on either
     * file leaves an empty digest and gives false.
     */
    public boolean testMD5ForTwoFile(String f1, String f2) {
        String newMd5File1 = "";
        String newMd5File2 = "";
        try {
            File file1 = new File(f1);
            File file2 = new File(f2);
            newMd5File1 = MD5Util.MD5File(file1);
            newMd5File2 = MD5Util.MD5File(file2);
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return !newMd5File1.isEmpty() && !newMd5File2.isEmpty() && newMd5File1.equals(newMd5File2);
    }

    /**
     * Runs the stateful sequence once: it fetches the list for version.properties, queues every
     * file into TestDownloader2 without checking, and downloads them.
     */
    public static void main(String[] args) {
        try {
            HttpFileDownloader u = new HttpFileDownloader();
            u.getServerFileList(null, "", "version.properties");
            u.checkServerFileList(null, "TestDownloader2", false);
            u.downloadServerFileList(null);
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }
}
