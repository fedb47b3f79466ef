/*
 * Works out which files from the update server's XML list must be downloaded, then downloads,
 * backs up and verifies them. getServerFileList stores the raw reply in serverFileList. A parsing
 * method then reads its fileSet/file entries (name, md5, size), skips paths that leave their base
 * folder, and queues in fileToUpdate each file that is missing locally or whose MD5 differs. A
 * downloadUpdates overload then fetches every queued file: it backs up the old copy first and
 * deletes any download whose checksum fails. baseDir is shared state: the parsers set it and the
 * queue keys are built from it.
 */
package legacy.smart.swing.updater;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.Log;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import legacy.smart.swing.util.AppPreference;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.MD5Util;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class Updater {

    private static final String CLASS_NAME = Updater.class.getSimpleName();
    /**
     * Raw XML reply of the last successful getServerFileList; null until then, and a failed
     * request keeps the earlier value.
     */
    public StringBuffer serverFileList = null;
    /**
     * Keys are baseDir plus the server name at queuing time, and the key itself is later sent as
     * the download name; queuing the same key again replaces its entry.
     */
    public HashMap<String, Vector> fileToUpdate; // download name -> oldFile, md5, size, saveFileName
    private String hashCode;
    /**
     * Starting value only: each parser replaces it with the reqDir attribute or the repository
     * argument before it queues anything.
     */
    private String baseDir = AppDataProps.get().getAppDataPath() + File.separator + "resource";

    public Updater() {
        fileToUpdate = new HashMap<>();
    }

    /**
     * Swaps in a fresh map instead of emptying the old one, so a reference taken earlier still
     * holds its entries.
     */
    public void clearList() {
        fileToUpdate = new HashMap<>();
    }

    // tells whether path resolves to a location inside dir
    private static boolean isInsideDir(String dir, String path) throws IOException {
        // Both paths are made canonical, which resolves ".." and symbolic links. Path.startsWith
        // compares whole name elements, so "resource/ConfigRepositoryX" is not inside
        // "resource/ConfigRepository". An empty dir means the working directory.
        File base = new File(dir.isEmpty() ? "." : dir).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return target.toPath().startsWith(base.toPath());
    }

    // reader for the server file list, with DOCTYPE declarations rejected
    private static SAXReader createSaxReader() throws Exception {
        SAXReader saxReader = new SAXReader();
        saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return saxReader;
    }
    
    /**
     * Queues repository files whose server path has a folder ending in "_" plus hashCode, and maps
     * each to a local path under resource/ConfigRepository. Returns the local device folder of the
     * last matching entry, an empty string when none matched, and null when no list was fetched.
     */
    public String getNewFirmwareFromServerByHashCode(String hashCode, String repository) throws Exception {
        String name = "";
        String size = "";
        String md5 = "";
        String deviceNameInRepository = "";
        this.hashCode = hashCode;
        getServerFileList(repository, "");
        if (serverFileList != null) {
            StringReader reader = new StringReader(serverFileList.toString());
            Document doc = createSaxReader().read(reader);
            // With baseDir set to the repository, the queue keys become repository plus server
            // name.
            baseDir = repository;

            for (Node node : doc.selectNodes("//fileSet//file")) {
                Element fileElement = (Element) node;

                name = fileElement.valueOf("@name");
                md5 = fileElement.valueOf("@md5");
                size = fileElement.valueOf("@size");

                String keySearch = "_" + hashCode + "/";
                if (name.contains(keySearch)) {
                    // Example with hashCode "ab": the name "x/Dev_1_ab/cfg.xml" keeps "x/Dev_1"
                    // before "_ab/", then "Dev_1" after the last slash, which becomes "Dev_1_ab".
                    // The local file is then "resource/ConfigRepository/Dev_1_ab/cfg.xml".
                    deviceNameInRepository = name.substring(0, name.indexOf(keySearch));
                    deviceNameInRepository = deviceNameInRepository.substring(deviceNameInRepository.lastIndexOf("/") + 1, deviceNameInRepository.length());
                    deviceNameInRepository = deviceNameInRepository + "_" + hashCode;
                    String localName = "resource/ConfigRepository/" + deviceNameInRepository + "/";
                    localName = localName + name.substring(name.lastIndexOf(keySearch) + keySearch.length(), name.length());
                    // An entry whose remaining path climbs out of the repository folder, for
                    // example through "..", is skipped.
                    if (!isInsideDir("resource/ConfigRepository", localName)) {
                        continue;
                    }

                    File old = new File(localName);
                    if (old.exists()) {
                        if (!testMD5(old, md5)) //file is changed
                        {
                            addFileToUpdate(name, old.getPath(), md5, size, localName);
                        }
                    } else {   //file don't exist
                        addFileToUpdate(name, "", md5, size, localName);
                    }
                }
            }
        } else {
            return null;
        }

        return deviceNameInRepository;
    }
    
    /**
     * The last two characters of sSwRelease are the merge number and the rest is the release
     * prefix. A server file whose name holds model_prefix (ignoring case) with a merge at least
     * the current one is queued when missing or changed. The highest merge seen becomes the
     * returned release. A release shorter than two characters, or no list, returns sSwRelease
     * unchanged.
     */
    public String getNewFirmwareFromServer(String sModel, String sSwRelease) throws Exception {
        String sNewSwRelease = sSwRelease;
        if (sSwRelease.length() < 2) {
            return sNewSwRelease;
        }
        getServerFileList("resource/ConfigRepository", "");
        if (serverFileList != null) {
            // Example: model "M1" with release "2.0105" looks up "M1_2.01", with old merge "05".
            String sLookupFw = sModel + "_" + sSwRelease.substring(0, sSwRelease.length() - 2);
            String sOldSwMerge = sSwRelease.substring(sSwRelease.length() - 2);
            String sLatestSwMerge = sOldSwMerge;
            
            StringReader reader = new StringReader(serverFileList.toString());
            Document doc = createSaxReader().read(reader);
            Node fileSet = doc.selectSingleNode("//fileSet");
            baseDir = fileSet.valueOf("@reqDir");
            for (Node node : doc.selectNodes("//fileSet//file")) {
                Element fileElement = (Element) node;
                String name = fileElement.valueOf("@name");
                String md5 = fileElement.valueOf("@md5");
                String size = fileElement.valueOf("@size");
                
                int idxFound = name.toLowerCase().lastIndexOf(sLookupFw.toLowerCase());
                if (idxFound > -1) {
                    // The two characters right after the match are the candidate merge: for
                    // "fw/M1_2.0107.bin" that is "07", which gives release "2.0107". A non-numeric
                    // merge counts as 0.
                    String sNewSwMerge = name.substring(idxFound + sLookupFw.length(), idxFound + sLookupFw.length() + 2);
                    int iNewRel = 0;
                    int iOldRel = 0;
                    int iLatestRel = 0;
                    try{
                        iNewRel = Integer.parseInt(sNewSwMerge);
                    }catch(Exception e){
                        iNewRel = 0;
                    }
                    try{
                        iOldRel = Integer.parseInt(sOldSwMerge);
                    }catch(Exception e){
                        iOldRel = 0;
                    }
                    try{
                        iLatestRel = Integer.parseInt(sLatestSwMerge);
                    }catch(Exception e){
                        iLatestRel = 0;
                    }
                    // Every file with an equal or newer merge is queued, not just the newest. Only
                    // the returned release follows the highest merge, and on a tie the later entry
                    // wins.
                    if(iNewRel>=iOldRel){
                        if(iNewRel>=iLatestRel){
                            sNewSwRelease = sSwRelease.substring(0, sSwRelease.length()-2) + sNewSwMerge;
                            sLatestSwMerge = sNewSwMerge;
                        }
                        if (isInsideDir(baseDir, baseDir + name)) {
                            File old = new File(baseDir + name);
                            if (old.exists()) {
                                if (!testMD5(old, md5)) //file is changed
                                {
                                    addFileToUpdate(name, old.getPath(), md5, size, baseDir + name);
                                }
                            } else {   //file don't exist
                                addFileToUpdate(name, "", md5, size, baseDir + name);
                            }
                        }
                    }
                }
            }
        } else {
            return sNewSwRelease;
        }
        return sNewSwRelease;
    }

    /**
     * Fetches the XML list for folder sezione and file fileName into serverFileList, with server
     * and proxy taken from the user preferences. A null argument leaves that variable out of the
     * request.
     */
    public void getServerFileList(String sezione, String fileName) throws Exception {
        AppPreference pref = AppPreference.get();
        HashMap xRes = new HashMap();

        if (sezione != null) {
            xRes.put("directory", sezione);
        }
        if (fileName != null) {
            xRes.put("file", fileName);
        }

        String baseUpdateUrl = ARes.getString("updaterBaseUrl");
        Object[] arguments = {pref.getProperty("http_AladdinServer", "update-server.example")};
        // The updaterBaseUrl resource has a placeholder that is filled with the configured server
        // host.
        baseUpdateUrl = MessageFormat.format(baseUpdateUrl, arguments);
        boolean bAutoProxy = pref.getProperty("http_proxyAuto", "true").equalsIgnoreCase("true");

        if (bAutoProxy) {
            // In automatic mode the proxy host and port properties are set to empty strings. The
            // user is empty too, so no Authenticator is installed.
            HttpUtil.setProxy("", "", "", "");
        } else {
            HttpUtil.setProxy(pref.getProperty("http_proxyHost", ""),
                    pref.getProperty("http_proxyPort", ""),
                    pref.getProperty("http_proxyUser", ""),
                    pref.getProperty("http_proxyPass", ""));
        }

        // When the request fails, postRequest throws and this assignment is skipped.
        serverFileList = HttpUtil.postRequest(baseUpdateUrl, xRes);
    }

    /**
     * Parses serverFileList and queues each entry that stays inside the reqDir folder. With
     * allowExistChecking false, every such entry is queued with no old file, so nothing is backed
     * up. Otherwise only missing or MD5-changed files are queued. Does nothing when no list was
     * fetched.
     */
    public void testServerFileList(boolean allowExistChecking) throws Exception {

        if (serverFileList != null) {
            StringReader reader = new StringReader(serverFileList.toString());
            Document doc = createSaxReader().read(reader);
            Node fileSet = doc.selectSingleNode("//fileSet");
            baseDir = fileSet.valueOf("@reqDir");
            for (Node node : doc.selectNodes("//fileSet//file")) {
                Element fileElement = (Element) node;
                String name = fileElement.valueOf("@name");
                String md5 = fileElement.valueOf("@md5");
                String size = fileElement.valueOf("@size");
                // Server names are appended directly to reqDir, so a name that climbs out through
                // ".." is dropped here.
                if (!isInsideDir(baseDir, baseDir + name)) {
                    continue;
                }
                if (allowExistChecking) {
                    File old = new File(baseDir + name);
                    if (old.exists()) {
                        if (!testMD5(old, md5)) //file is changed
                        {
                            addFileToUpdate(name, old.getPath(), md5, size, baseDir + name);
                        }
                    } else {   //file don't exist

                        addFileToUpdate(name, "", md5, size, baseDir + name);
                    }
                } else {
                    addFileToUpdate(name, "", md5, size, baseDir + name);
                }
            }
        }

    }

    /**
     * Fixed entry order: 0 is the old file path (empty means no backup), 1 the expected MD5, 2 the
     * size in bytes as text, 3 the local save path. Both download loops read entries by these
     * indexes.
     */
    private void addFileToUpdate(String name, String oldFile, String md5, String size, String saveFileName) {
        Vector<String> infos = new Vector<String>();
        infos.add(oldFile);
        infos.add(md5);
        infos.add(size);
        infos.add(saveFileName);
        fileToUpdate.put(baseDir + name, infos);
    }

    /**
     * Fetches the list, then queues only missing or changed files.
     */
    public void testServerFileList(String sezione, String fileName) throws Exception {
        getServerFileList(sezione, fileName);
        testServerFileList(true);
    }

    /**
     * Runs the download loop with no progress display.
     */
    public void downloadUpdates() throws Exception {
        downloadUpdates((FileDownloadPane) null);
    }

    /**
     * Returns false when the queue is empty, and true once every file is saved and verified. A
     * checksum mismatch or I/O error throws and leaves the remaining files undone. The queue is
     * not cleared.
     */
    public boolean downloadUpdates(Component parent) throws Exception {
        FileOutputStream os = null;
        InputStream is = null;
        try {
            if (fileToUpdate.size() <= 0) {
                return false;
            }

            for (String downloadFileName : fileToUpdate.keySet()) {
                String oldFile = (String) fileToUpdate.get(downloadFileName).get(0);
                String md5 = (String) fileToUpdate.get(downloadFileName).get(1);
                String size = (String) fileToUpdate.get(downloadFileName).get(2);
                String saveFileName = (String) fileToUpdate.get(downloadFileName).get(3);

                // The listed size is used only for the percentage; text that is not a number
                // throws NumberFormatException.
                int sizeFile = Integer.parseInt(size);
                Object[] argumentFile = {downloadFileName, "0"};
                String text = MessageFormat.format(LRes.getString("UPD_PROGRAM_DOWNLOAD"), argumentFile);

                if ((oldFile != null) && !oldFile.equals("")) {
                    backupFile(oldFile);
                }

                AppPreference pref = AppPreference.get();
                String dwUrl = ARes.getString("updaterGetUrl");
                Object[] arguments = {pref.getProperty("http_AladdinServer", "update-server.example")};
                dwUrl = MessageFormat.format(dwUrl, arguments);
                
                Vector v = HttpUtil.prepareSaveFile(dwUrl, downloadFileName, saveFileName);
                is = (InputStream) v.get(0);
                os = (FileOutputStream) v.get(1);
                int totByte = 0;
                int perc;
                byte[] bytes = new byte[128];
                int count;
                while ((count = is.read(bytes, 0, bytes.length)) != -1) {
                    os.write(bytes, 0, count);
                    totByte = totByte + count;
                    // Percentage written so far: for example, 64 of 256 bytes gives 25.
                    perc = (int) (totByte * 100d / sizeFile);
                    argumentFile[1] = "" + perc;
                    text = MessageFormat.format(LRes.getString("UPD_PROGRAM_DOWNLOAD"), argumentFile);

                }
                // The streams are closed before the check so the file is complete on disk when its
                // MD5 is computed. If an error cuts in, the finally block closes the last pair.
                os.close();
                is.close();
                checkDownload(saveFileName, md5, downloadFileName);
            }

        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return true;
    }

    /**
     * Same download loop, but it drives the pane's progress bar and file label when a pane is
     * given.
     */
    public void downloadUpdates(FileDownloadPane pane) throws Exception {
        if (fileToUpdate.size() > 0) {
            
            for (String downloadFileName : fileToUpdate.keySet()) {
                String oldFile = (String) fileToUpdate.get(downloadFileName).get(0);
                String md5 = (String) fileToUpdate.get(downloadFileName).get(1);
                String size = (String) fileToUpdate.get(downloadFileName).get(2);
                String saveFileName = (String) fileToUpdate.get(downloadFileName).get(3);
                // The bar's maximum is the listed size, and its value is bytes written, so a
                // download of exactly that size fills it.
                initProgress(pane, Integer.parseInt(size));
                if ((oldFile != null) && !oldFile.equals("")) {
                    backupFile(oldFile);
                }

                setLabelText(pane, downloadFileName);
                AppPreference pref = AppPreference.get();
                String dwUrl = ARes.getString("updaterGetUrl");
                Object[] arguments = {pref.getProperty("http_AladdinServer", "update-server.example")};
                dwUrl = MessageFormat.format(dwUrl, arguments);

                Vector v = HttpUtil.prepareSaveFile(dwUrl, downloadFileName, saveFileName);
                try (InputStream is = (InputStream) v.get(0);
                     FileOutputStream os = (FileOutputStream) v.get(1)) {
                    int totByte = 0;
                    byte[] bytes = new byte[128];
                    int count;
                    while ((count = is.read(bytes, 0, bytes.length)) != -1) {
                        os.write(bytes, 0, count);
                        totByte = totByte + count;
                        setProgress(pane, totByte);
                    }
                }
                checkDownload(saveFileName, md5, downloadFileName);
            }
        }
        // The label is cleared even when nothing was queued.
        setLabelText(pane, "");
    }

    /**
     * This helper and the two below do nothing when pane is null, so the download can run with no
     * display.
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

    // A downloaded file whose MD5 differs from the list is deleted, so it is never installed.
    private void checkDownload(String saveFileName, String md5, String downloadFileName) throws IOException {
        if (!testMD5(new File(saveFileName), md5)) {
            new File(saveFileName).delete();
            throw new IOException("Checksum mismatch: " + downloadFileName);
        }
    }

    /**
     * When the file cannot be hashed, the error is logged and the empty hash is compared instead,
     * so a missing or unreadable file gives false for any non-empty expected MD5.
     */
    public boolean testMD5(File f, String md5) {//test md5 of fileName with the md5 sent as parameter
        String newMd5 = "";
        try {
            newMd5 = MD5Util.MD5File(f);
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }   //compare the md5 of the file with the argument
        return newMd5.equals(md5);
    }

    private void backupFile(String fileName) throws Exception {
        // Each call takes a new timestamp, so files backed up in one run can land in different
        // folders when the second changes. The old file's relative path is kept under the folder.
        String bDir = "updater/backup/" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "/";
        FileUtil.copyFile(fileName, bDir + fileName, true, true);
    }

    /**
     * Manual check that fetches the file list for one repository folder.
     */
    public static void main(String[] args) {
        try {
            Updater u = new Updater();
            u.getServerFileList("resource/ConfigRepository/GRYPHON D432_1.01.010","");
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }
}
