/*
 * Shows an embedded Chromium page in a Swing dialog and acts as the Java side of that page's
 * service-package builder. The page calls functions that this class installs on its window object,
 * and Java replies by calling methods on window.sdsComponent. Configuration, macro and firmware
 * files are picked through Swing choosers, kept in fields and echoed back to the page, with IDs
 * taken from a truncated SHA-256 of the chosen file. Packaging may rewrite the configuration file
 * with the page's current ID, builds a device_info.xml manifest and zips it with the chosen files.
 * Every bridge call depends on the page having loaded, because the JxBrowser frame and the shared
 * progress monitor are only set by the load handlers.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.firmware.FirmwareData.DATFirmwareData;
import com.belnozo.model.firmware.FirmwareData.S37FirmwareData;
import com.belnozo.model.firmware.FirmwareData.SWUFirmwareData;
import com.belnozo.model.firmware.FirmwareData.ZipFirmwareData;
import com.belnozo.model.firmware.FirmwareType;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.sds.sdsPackage.SDSPackageType;
import com.belnozo.utilities.CharsUtil;
import com.belnozo.utilities.FileUtils;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;
import com.belnozo.utilities.progressMonitorAngular.AngularProgressMonitorBuilder;
import com.belnozo.utilities.progressMonitorAngular.AngularProgressMonitorInterface;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;

/**
 * Class to manage Sds Packaging sys page
 */
public class SDSServicePage extends Model {

    /**
     * Tag passed to every Log call from this class, so its entries can be filtered by the simple
     * class name.
     */
    private static final String CLASS_NAME = SDSServicePage.class.getSimpleName();
    /**
     * Text written into device_info.xml when a parent value is blank or a firmware ID is empty. It
     * is a non-final static, so changing it would affect every instance.
     */
    private static String NONE_VALUE = "None";

    /**
     * Fallback chooser filter used only when resolveFirmwareFilter returns no extensions. It holds
     * lowercase spellings only, while the resolved lists carry both cases.
     */
    private static final String [] DEFAULT_FIRMWARE_EXTENSIONS = {"dfw", "s37", "swu", "dat"};
    /**
     * Dialog to page
     */
    private JDialog mJDialogMain = null;
    /**
     * The parent frame
     */
    private Frame mJFrameParent = null;
    /**
     * The JxBrowser frame
     */
    private com.teamdev.jxbrowser.frame.Frame frame = null;
    /**
     * The JxBrowser page
     */
    private Browser mJxBrowser = null;

    /**
     * Configuration ID last written into a rewritten configuration file. createSDSPackage sets it
     * from the page's current ID on every rewrite, and the manifest writes it as
     * hex, or None while it is still null.
     */
    private String configId = null;

    /**
     * Set again from the page's forced flag each time the manifest is built, so between builds it
     * only reflects the last package.
     */
    private SDSPackageType packageType = SDSPackageType.NORMAL;
    /**
     * Decoded data for the chosen firmware. loadFirmwareFile nulls all five before decoding, so at
     * most one is set, and usingFWFileType reads the firmware type from whichever one that is.
     */
    private FirmwareData firmwareData = null;
    private S37FirmwareData s37FirmwareData = null;
    private ZipFirmwareData zipFirmwareData=null;
    private SWUFirmwareData swuFirmwareData = null;
    private DATFirmwareData datFirmwareData = null;
    /**
     * File returned by the firmware chooser. The hashed firmware ID and
     * validateFirmwareRequirement both read it, and cancelling the chooser sets it to null.
     */
    private File firmwareFile = null;
    /**
     * Result of getFirmwareConfigId: null when the firmware type provides no ID, empty when it
     * provides an empty one; the manifest writes None in both cases.
     */
    private String firmwareConfigId = null;

    /**
     * Absolute paths of the chosen files; null means nothing was chosen. addFileToZip skips null
     * paths and the manifest writes None for them.
     */
    private String selectedCCFFile = null;
    private String selectedFirmwareFilePath = null;
    private String selectedMacroFile = null;
    /**
     * Both options start as true. The manifest build overwrites each one with the page's answer
     * and keeps the current value when that page call throws.
     */
    private boolean resetDeviceOption = true;
    private boolean removePackagesOption = true;
    /**
     * Static, so every instance shares it, and each main-frame load replaces it. It stays null
     * until the first load finishes, and every method that reports progress depends on that load
     * having happened.
     */
    private static AngularProgressMonitorInterface progressMonitor = null;

    /**
     * Default CTOR to build page class
     * @param parent - the main frame of the Jframe
     * @param modal - model dialog
     * @param httpServerPath - http server path
     */
    public SDSServicePage(Frame parent, boolean modal, String httpServerPath) {
        // Keeps the parent before building. initializeComponents throws NullPointerException when
        // no secondary browser is available, so construction fails instead of returning a page
        // without a browser.
        mJFrameParent = parent;
        initializeComponents(parent, modal, httpServerPath);
    }

    /**
     * Open Page
     *
     * @param modal - modal form
     */
    public void openPage(boolean modal) {
        // The dialog is created later by a task on the Swing event thread, which already shows it.
        // A call made before that task runs finds the field null and does nothing.
        if (mJDialogMain != null) {
            mJDialogMain.setVisible(true);
        }
    }

    /**
     * Close Page
     *
     * @param errCode - errcode
     */
    public void closePage(int errCode) {
        // The browser is closed and cleared first, so a second call to closePage throws
        // NullPointerException here. The window-closing handler always passes 0.
        mJxBrowser.close();
        mJxBrowser=null;

        /**
         * Close dialogs
         */
        if (mJDialogMain != null) {
            mJDialogMain.setVisible(false);
            mJDialogMain.dispose();
            mJDialogMain = null;
        }
        // Only asks the JVM to collect the released browser and dialog objects; collection is not
        // guaranteed.
        System.gc();
        // A non-zero code tells property-change listeners that the page was closed with an abort;
        // a code of 0 fires nothing.
        if (errCode != 0){
            firePropertyChange("MACRO_PAGE_CLOSED_AND_ABORTED", null, null);
        }
    }

    /**
     * Inits all component
     */
    private void initializeComponents(Frame parent, boolean modal, String httpServerPath) {
        // The browser is looked up in the shared ChromiumEngine under this class's name. A null
        // result stops construction before any listener or dialog is set up.
        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(SDSServicePage.class.getName());
        if(mJxBrowser == null) {
            throw new NullPointerException("Secondary browser is null.");
        }

        // Both listeners are attached before loadUrl below, so the first load reaches
        // onFrameLoadFinised, which sets frame and progressMonitor, and onDocumentLoadFinished,
        // which installs the JavaScript functions.
        mJxBrowser.navigation().on(LoadFinished.class, event -> onFrameLoadFinised(event));
        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> onDocumentLoadFinished(event));

        // The Swing components are built on the event thread after the constructor returns, while
        // navigation has already started. The page can therefore finish loading before the dialog
        // exists.
        SwingUtilities.invokeLater(() -> {
            BrowserView view = BrowserView.newInstance(mJxBrowser);
            view.dragAndDrop().disable();

            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(view, BorderLayout.CENTER);
            mJDialogMain = new JDialog(parent, modal);
            mJDialogMain.setTitle(parent.getTitle());
            // Closing the window goes through closePage(0), which closes the browser and disposes
            // the dialog without firing the abort event.
            mJDialogMain.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    closePage(0);
                }
            });
            mJDialogMain.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            mJDialogMain.setResizable(true);

            // Add the panel to the dialog
            mJDialogMain.add(panelBody, BorderLayout.CENTER);

            // Get the screen size
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

            // Calculate 60% of width and 85% of height
            int width = (int)(screenSize.width * 0.6); // 60% of width
            // Example: on a 1920 x 1080 screen the dialog is 1152 x 918 pixels; the int casts drop
            // any fraction.
            int height = (int)(screenSize.height * 0.85); // 85% of height

            // Set the size of the dialog
            mJDialogMain.setSize(width, height);

            // Center the dialog on the parent
            mJDialogMain.setLocationRelativeTo(parent);
            mJDialogMain.setVisible(true);
        });

        String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/smsService/index.html");
        // The hash route is appended to the server root exactly as passed in, and the two load
        // listeners react to the result.
        mJxBrowser.navigation().loadUrl(httpServerPath + "/#/sds");
    }

    /**
     * Runs after every completed load. When a main frame exists it becomes the target of all later
     * executeJavaScript calls, and a new progress monitor bound to the page's sdsComponent
     * replaces the static one.
     */
    private void onFrameLoadFinised(LoadFinished event) {
        // Use Optional's ifPresent to handle the presence of mainFrame
        event.navigation().browser().mainFrame().ifPresent(mainFrame -> {
            // The passed mainFrame is not null - do something with it
            this.frame = mainFrame;
            // Rebuilt on every load, so a reload never leaves the monitor tied to a discarded
            // frame.
            progressMonitor = new AngularProgressMonitorBuilder(this.frame).build("sdsComponent");
        });
    }

    /**
     * Runs once for each frame's document. The bridge is installed only when that frame has a
     * document, and any failure is logged instead of being thrown out of the listener.
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
        try {
            // Use Optional's ifPresent method to handle the presence of a document
            event.frame().document().ifPresent((document) -> {
                // The document is present, proceed with registering the JavaScript bridge
                this.registerJavaScriptBridge(event.frame());
            });
        }catch (Exception ex){
            Log.error(CLASS_NAME, ex.getMessage());
        }

    }

    /**
     * Exposes Java methods to JavaScript.
     */
    private void registerJavaScriptBridge(com.teamdev.jxbrowser.frame.Frame frameContext) {
        // Each callback below runs on the browser's callback thread. It only queues work on the
        // Swing event thread and returns null at once, so the page's call does not wait while a
        // chooser is open.
        try {
            // Get the JS 'window' object
            JsObject window = (JsObject) frameContext.executeJavaScript("window");
            // Without a window object no functions are installed for this frame.
            if(window == null) return;
            
            // Expose File select method to JavaScript
            window.putProperty("selectCCFFileFromJs", (JsFunctionCallback) args -> {
                // Make a chooser to select CCF file
                SwingUtilities.invokeLater(() -> chooseFile("CCF File", "ccfFileLabel", "ccf"));
                return null;
            });

            // Expose Firmware select method to JavaScript
            window.putProperty("selectFirmwareFileFromJs", (JsFunctionCallback) args -> {
                // Make a chooser to select FW file
                SwingUtilities.invokeLater(this::onFirmware);
                return null;
            });

            // Expose Macro select method to JavaScript
            window.putProperty("selectMacroFileFromJs", (JsFunctionCallback) args -> {
                // Make a chooser to select Macro file
                SwingUtilities.invokeLater(() -> chooseFile("Macro File", "macroFileLabel", "macro"));
                return null;
            });

            // Packaging also runs later on the Swing thread, so it reads the page's values at that
            // moment, not at the moment of the click.
            window.putProperty("createSDSPackageFromJs", (JsFunctionCallback) args -> {
                // Create the SDS package
                SwingUtilities.invokeLater(this::createSDSPackage);
                return null;
            });

            // Expose reset package method to JavaScript
            window.putProperty("resetDataFromJs", (JsFunctionCallback) args -> {
                // Clear all Java-side data
                SwingUtilities.invokeLater(this::resetAllData);
                return null;
            });
        } catch (Exception ex) {
            // A failure part-way leaves the functions installed before it in place and the later
            // ones missing.
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    /**
     * Opens a chooser for a configuration or macro file, starting in the folder remembered for
     * that category. The choice is stored, its folder is saved to ConfigProps and the path is sent
     * to the page. labelId names a page element that shows the chosen file's name.
     */
    private void chooseFile(String fileType, String labelId, String fileCategory) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Select " + fileType);

        // Set file filter based on file type
        String lastPath = null;
        // A category other than "ccf" or "macro" gets no start folder, and after approval nothing
        // is stored or sent to the page; only the log entry and the label update happen.
        switch (fileCategory) {
            case "ccf":
                fileChooser.setFileFilter(new FileNameExtensionFilter("CCF Files (*.tex, *.txt)", "tex", "txt"));
                lastPath = ConfigProps.get().getLastCCFFile();
                break;
            case "macro":
                // Allow all file types for macro files
                lastPath = ConfigProps.get().getLastMacroFile();
                break;
        }

        if (lastPath != null) {
            File lastDir = new File(lastPath);
            if (lastDir.exists()) {
                // The remembered value is a folder, but a file path also works because its parent
                // is used. A path that no longer exists is ignored and the chooser opens in its
                // default folder.
                fileChooser.setCurrentDirectory(lastDir.isDirectory() ? lastDir : lastDir.getParentFile());
            }
        }

        int result = fileChooser.showOpenDialog(null);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            // The parent folder is what gets remembered, so the next chooser of the same category
            // opens there.
            String parentPath = selectedFile.getParentFile().getAbsolutePath();

            // Save chosen directory to proper property based on file category
            switch (fileCategory) {
                case "ccf":
                    ConfigProps.get().setLastCCFFile(parentPath);
                    ConfigProps.get().Save();
                    onCCFFileLoaded(selectedFile);
                    break;
                case "macro":
                    ConfigProps.get().setLastMacroFile(parentPath);
                    ConfigProps.get().Save();
                    this.selectedMacroFile = selectedFile.getAbsolutePath();
                    // Backslashes become forward slashes before escaping, so a path such as
                    // C:\m\a.mac reaches the single-quoted JavaScript literal as C:/m/a.mac.
                    this.frame.executeJavaScript("window.sdsComponent.setMacroFilePathFromJava('"+escapeForJs(this.selectedMacroFile.replace("\\","/"))+"')");
                    break;
            }

            Log.info(CLASS_NAME, fileType + " Selected: " + selectedFile.getAbsolutePath());
            // Each Optional step skips quietly when the frame, document or element is missing, so
            // a wrong labelId only loses the label text.
            mJxBrowser.mainFrame().ifPresent(frame -> frame.document().ifPresent(doc -> doc.findElementById(labelId)
                    .ifPresent(label -> label.textContent(selectedFile.getName()))));
        }
    }

    /**
     * Sends the chosen configuration file's path and hashed ID to the page, then identifies the
     * device family from the file's marker line and logs the file's content for a recognized
     * family.
     */
    private void onCCFFileLoaded(File selectedFile){
        this.selectedCCFFile = selectedFile.getAbsolutePath();
        this.frame.executeJavaScript("window.sdsComponent.setConfigFilePathFromJava('"+escapeForJs(this.selectedCCFFile.replace("\\","/"))+"')");
        // The ID is the first 10 hex characters of the file's SHA-256, so any change to the file's
        // bytes changes it. It contains only 0-9 and a-f and needs no escaping. An unreadable file
        // makes this throw RuntimeException.
        String hashedConfigId = generateHashedConfigId(selectedFile.getAbsolutePath());
        this.frame.executeJavaScript("window.sdsComponent.setConfigIdFromJava('"+hashedConfigId+"')");

        String deviceType = this.getDeviceTypeByCCF(selectedFile);
        Log.info(CLASS_NAME, "SDS - device model: " + deviceType);
        // Both recognized families log the whole file line by line; a file with neither marker
        // only logs that it could not be read as either.
        if(deviceType.equals("frs")) {
            try (BufferedReader reader = new BufferedReader(new FileReader(selectedFile))) {
                StringBuilder fileContent = new StringBuilder();
                String line;
                // Read each line of the file and append it to the StringBuilder
                while ((line = reader.readLine()) != null) {
                    fileContent.append(line).append("\n");
                }
                // Log the content
                Log.info(CLASS_NAME, "SDS - CCF file content:\n" + fileContent.toString());
            } catch (IOException e) {
                Log.error(CLASS_NAME, e.getMessage());
            }
        }else if(deviceType.equals("hhs")){
            try (BufferedReader reader = new BufferedReader(new FileReader(selectedFile))) {
                StringBuilder fileContent = new StringBuilder();
                String line;
                // Read each line of the file and append it to the StringBuilder
                while ((line = reader.readLine()) != null) {
                    fileContent.append(line).append("\n");
                }
                // Log the content
                Log.info(CLASS_NAME, "SDS - CCF file content:\n" + fileContent.toString());
            } catch (IOException e) {
                Log.error(CLASS_NAME, e.getMessage());
            }
        }else{
            Log.info(CLASS_NAME, "SDS - Cannot extract CCF file");
        }
    }

    /**
     * Continues only when loadFirmwareFile returns true. It then pushes the release and path to the
     * page and sends the firmware ID only when it is non-null.
     */
    private void onFirmware(){
        Boolean loadOK = loadFirmwareFile();
        if(loadOK) {
            String release = getFirmwareRelease();
            // release is not escaped; a null release is concatenated as the text null inside the
            // quotes.
            this.frame.executeJavaScript("window.sdsComponent.setFirmwareReleaseFromJava('" + release + "')");
            this.frame.executeJavaScript("window.sdsComponent.setFirmwareFilePathFromJava('" + escapeForJs(this.selectedFirmwareFilePath.replace("\\","/")) + "')");
            this.firmwareConfigId = this.getFirmwareConfigId();
            if(this.firmwareConfigId != null)
                this.frame.executeJavaScript("window.sdsComponent.setFirmwareConfigIdFromJava('" + this.firmwareConfigId + "')");
        }
    }
    /**
     * Opens and decodes firmware file.
     */
    private boolean loadFirmwareFile() {
        // When a DFW file was chosen before, its extracted folders are deleted before a new choice
        // is made. The other firmware types keep nothing on disk that needs clearing.
        if(firmwareData != null) clearDfwData();

        try {
            FirmwareFilterResult filterResult = resolveFirmwareFilter();
            // An empty filter result falls back to the four default extensions.
            String[] ext = filterResult.getExtensions().length > 0 ? filterResult.getExtensions() : DEFAULT_FIRMWARE_EXTENSIONS;

            String lastFile = ConfigProps.get().getLastFirmwareFile();
            // The remembered value ends in "/."; stripping that gives the folder to open. For
            // example "/home/u/fw/." becomes "/home/u/fw".
            if (lastFile != null)
                lastFile = lastFile.replaceAll("/\\.$", "");

            // When opening at the remembered location throws, the chooser is opened again with no
            // start location.
            try {
                this.firmwareFile = JUtil.getFileOpen(ext, "firmware", lastFile);
            } catch (Exception exp) {
                exp.printStackTrace();
                this.firmwareFile = JUtil.getFileOpen(ext, "firmware", null);
            }

            // On cancel the method returns false. firmwareFile is now null, while
            // selectedFirmwareFilePath and any decoded data still describe the earlier choice.
            if (this.firmwareFile == null)
                return false;

            this.selectedFirmwareFilePath = firmwareFile.getAbsolutePath();
            Log.info(CLASS_NAME, "SDS - firmware file: " + firmwareFile.getAbsolutePath());
            this.frame.executeJavaScript("window.sdsComponent.setFirmwareFileNameFromJava('" + escapeForJs(firmwareFile.getName()) + "')");

            // Stored as the folder plus "/." so the strip at the top can recover the folder next
            // time.
            ConfigProps.get().setLastFirmwareFile(this.firmwareFile.getParentFile().getAbsolutePath() + "/.");
            ConfigProps.get().Save();


            // Depends on progressMonitor having been set by a completed page load.
            progressMonitor.sendMessageToAngular(LRes.getString("FIRMWARE_LOADING_FILE"));

            try {
                // The comparisons below are exact and case-sensitive on whatever
                // FileUtil.getExtension returns. Any value other than the four names goes to the
                // FirmwareData branch.
                String extension = FileUtil.getExtension(firmwareFile);
                // All five fields are cleared so that only the branch taken sets one, and
                // usingFWFileType then sees only this file's type.
                firmwareData = null;
                swuFirmwareData =  null;
                s37FirmwareData = null;
                zipFirmwareData = null;
                datFirmwareData = null;

                if (extension.equals("s37")) {
                    this.s37FirmwareData = new S37FirmwareData(firmwareFile);
                    return true;
                } else if (extension.equals("swu")) {
                    this.swuFirmwareData = new SWUFirmwareData(firmwareFile);
                    return true;
                } else if (extension.equals("dat")) {
                    this.datFirmwareData = new DATFirmwareData(firmwareFile);
                    return true;
                } else if (extension.equals("zip")) {
                    // Zip firmware is not supported on Linux
                    if(!System.getProperty("os.name").equals("Linux")) {
                        // The ZIP branch compares os.name for exact equality with Linux; on any
                        // other value the file is decoded.
                        this.zipFirmwareData = new ZipFirmwareData(firmwareFile);
                        return true;
                    } else {
                        Log.info(CLASS_NAME, LRes.getString("ZIP_FILE_NOT_ALLOWED_TITLE"));
                        this.selectedFirmwareFilePath = null;
                        return false;
                    }
                }
                else {
                    // A read error reported by the decoder's dfxReader rejects the file with
                    // false.
                    firmwareData = new FirmwareData(firmwareFile, false);
                    if (firmwareData.dfxReader.isError()) {
                        Log.info(CLASS_NAME, LRes.getString("FIRMWARE_FILE_DWX_ERROR"));
                        this.selectedFirmwareFilePath = null;
                        return false;
                    }
                    return true;
                }
            } catch (Exception x) {
                // A decoding exception is printed and the file is rejected with false.
                x.printStackTrace();
                this.selectedFirmwareFilePath = null;
                return false;
            } finally {
                // Runs on every path. For a DFW file, clearDfwData deletes the folders from
                // getDataPaths right after decoding, while firmwareData itself stays set so its
                // release can still be read.
                progressMonitor.stop();
                clearDfwData();
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        // Also reached when a step before decoding throws, such as the filter lookup or saving
        // ConfigProps; that path also returns true.
        return true;
    }

    /**
     * Asks for a zip target and may write a temporary configuration file that carries the page's
     * current ID. It then zips device_info.xml with the chosen files. Device model, connection and
     * ID are read from the page only after the user approves the save dialog.
     */
    private void createSDSPackage() {
        File tempCCF = null;
        boolean isConfigIdChanged = false;

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Save Zip File");

        String lastPath = ConfigProps.get().getLastSDSPackage();
        if (lastPath != null) {
            File lastDir = new File(lastPath);
            if (lastDir.exists()) {
                fileChooser.setCurrentDirectory(lastDir.isDirectory() ? lastDir : lastDir.getParentFile());
            }
        }

        // Get current date time
        LocalDateTime now = LocalDateTime.now();
        // Format the date and time to "yyyy.MM.dd.HH.mm.ss"
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd.HH.mm.ss");
        // The pattern gives dot-separated fields. With the dots removed they form a 14-digit run,
        // so the suggested name is SDS_<model>_<14 digits>.zip, where model is whatever text the
        // page returns.
        String timestamp = now.format(formatter);
        String model = (String) this.frame.executeJavaScript("window.sdsComponent.getDeviceModelFromAngular()");
        String timeToName = timestamp.replace(".", "");
        String fileName = "SDS_" + model + "_" + timeToName + ".zip";

        fileChooser.setSelectedFile(new File(fileName));

        // Cancelling leaves every field untouched and starts no progress.
        int result = fileChooser.showSaveDialog(null);

        if (result == JFileChooser.APPROVE_OPTION) {
            //Save path
            ConfigProps.get().setLastSDSPackage(fileChooser.getSelectedFile().getParentFile().getAbsolutePath());
            ConfigProps.get().Save();
            progressMonitor.sendMessageToAngular("SDS - Start SDS packaging ...");
            Log.info(CLASS_NAME, "SDS - Start SDS packaging ...");

            String connectionValue = (String) this.frame.executeJavaScript("window.sdsComponent.getSelectedConnectionFromAngular()");
            String deviceModel = (String) this.frame.executeJavaScript("window.sdsComponent.getDeviceModelFromAngular()");
            String currentId = (String) this.frame.executeJavaScript("window.sdsComponent.getConfigIdFromAngular()");

            // A rewrite happens whenever a configuration file is chosen, so the zipped file always
            // carries the page's current ID. currentId must be non-null because it is formatted
            // into the file and the manifest.
            if(selectedCCFFile != null){
                // Store the page's ID and rewrite the CCF with it
                this.configId = currentId;

                StringBuilder fileContent = new StringBuilder();

                isConfigIdChanged = true;

                Log.info(CLASS_NAME, "SDS - device model: "+deviceModel);
                progressMonitor.sendMessageToAngular("SDS - Packaging configuration file ...");
                Log.info(CLASS_NAME, "SDS - Packaging configuration file ...");

                // The lowercase model name decides between the two line formats below; deviceModel
                // must be non-null here.
                if (deviceModel.toLowerCase().contains("magellan")){
                    try (BufferedReader reader = new BufferedReader(new FileReader(selectedCCFFile))) {
                        String line;
                        // Read each line of the file and append it to the StringBuilder
                        while ((line = reader.readLine()) != null) {

                            // Lines with this marker get their second comma-separated field
                            // replaced, and every field is followed by a comma. For example "ID
                            // CONFIG,OLD,7" becomes "ID CONFIG,NEW,7,".
                            if(line.contains("ID CONFIG")) {
                                String[] arr = line.split(",");
                                line = "";
                                for (int i = 0; i < arr.length; i++) {
                                    String item = arr[i];
                                    if (i == 1) {
                                        item = currentId;
                                    }
                                    line += (item + ",");
                                }
                            }

                            if(line.contains("Configuration File ID")) {
                                // The ID is forced to exactly 10 characters: "AB12" gets six
                                // trailing spaces and a 12-character ID is cut to 10. currentId
                                // keeps this value for the rest of the method, including the
                                // temporary file name.
                                if(currentId.length() != 10) {
                                    currentId = String.format("%-" + 10 + "s", currentId);
                                    currentId = currentId.substring(0, 10);
                                }
                                String configIDHex = CharsUtil.asciiStringToHexString(currentId);
                                // The command is "0060" followed by the ID's hex, with a checksum
                                // byte from addChecksum appended. formatLine then puts command,
                                // label and ID into fixed-width columns.
                                String configIDCmd = addChecksum("0060" + configIDHex);
                                String configIDLine = formatLine(configIDCmd, "Configuration File ID", currentId);
                                line = configIDLine.replace("\r\n", "");
                            }
                            fileContent.append(line).append("\n");
                        }

                    } catch (IOException e) {
                        Log.error(CLASS_NAME, e.getMessage());
                        progressMonitor.stop();
                        return;
                    }
                }else {
                    try (BufferedReader reader = new BufferedReader(new FileReader(selectedCCFFile))) {
                        String line;
                        // Read each line of the file and append it to the StringBuilder
                        while ((line = reader.readLine()) != null) {

                            if(line.contains("CONFIGURATION ID")) {
                                if(currentId.length() != 10) {
                                    currentId = String.format("%-" + 10 + "s", currentId);
                                    currentId = currentId.substring(0, 10);
                                }
                                String configIDHex = CharsUtil.asciiStringToHexString(currentId);
                                // The other format rebuilds the ID line as "$YF" plus the hex of
                                // the padded ID, followed by a semicolon comment that repeats the
                                // ID.
                                String configIDCmd = "$YF" + configIDHex;
                                String configIDLine = configIDCmd + "; Configuration ID : " +currentId;
                                line = configIDLine;
                            }
                            fileContent.append(line).append("\n");
                        }

                    } catch (IOException e) {
                        Log.error(CLASS_NAME, e.getMessage());
                        progressMonitor.stop();
                        return;
                    }
                }
                // Log the content
                Log.info(CLASS_NAME,"SDS - CCF file content with new ID:\n" + fileContent.toString());

                try {
                    String originalExt = FileUtil.getExtension(selectedCCFFile);
                    // The file is named after the trimmed ID and the original extension; for
                    // example, padded "AB12" read from a .txt file gives CCF_AB12.txt. A failure
                    // here is only logged, so tempCCF may stay null or be left unwritten.
                    tempCCF = FileUtils.tmpFile("CCF_" + currentId.trim() +"."+ originalExt);
                    FileUtils.writeEntireFile(tempCCF, fileContent.toString());

                } catch (Exception ex) {
                    Log.error(CLASS_NAME,ex.getMessage());
                }
            }

            File zipFile = fileChooser.getSelectedFile();
            String ext = FileUtil.getExtension(zipFile.getName());
            // Appends .zip unless the name already has that extension in any case: "pkg" becomes
            // "pkg.zip", while "pkg.ZIP" is kept.
            if (ext == null || !ext.equalsIgnoreCase("zip")) {
                zipFile = new File(zipFile.toString() + ".zip");
            }

            // Both streams are closed by try-with-resources. Entries are named by bare file name,
            // so two chosen files with the same name make ZipOutputStream reject the second with
            // ZipException; the catch below logs it and no success message is shown.
            try (FileOutputStream fos = new FileOutputStream(zipFile); ZipOutputStream zos = new ZipOutputStream(fos)) {

                progressMonitor.sendMessageToAngular("SDS - Creating device-info.xml ...");
                Log.info(CLASS_NAME, "SDS - Creating device-info.xml ...");
                // Create XML content
                String ccfPath = selectedCCFFile;
                // When a rewrite happened the manifest names the temporary file, so its
                // ConfigurationFile name matches the zip entry.
                if(tempCCF != null) ccfPath = tempCCF.getAbsolutePath();
                String xmlContent = createXmlDeviceInfo(ccfPath, timestamp);
                Log.info(CLASS_NAME,"Review DeviceInfo.xml");
                Log.info(CLASS_NAME,"\n" + xmlContent);

                // Add XML content to ZIP

                ZipEntry xmlEntry = new ZipEntry("device_info.xml");
                zos.putNextEntry(xmlEntry);
                // Encoded as UTF-8, the encoding the manifest declares.
                zos.write(xmlContent.getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();

                // Add CCF file to ZIP
                if(isConfigIdChanged)addFileToZip(tempCCF.getAbsolutePath(), zos);
                else addFileToZip(selectedCCFFile, zos);

                // Add macro file to ZIP
                addFileToZip(selectedMacroFile, zos);

                // Add firmware file to ZIP
                progressMonitor.sendMessageToAngular("SDS - Packaging firmware file ...");
                Log.info(CLASS_NAME, "SDS - Packaging firmware file ...");
                // As with the configuration and macro entries, a null path adds no entry, so a
                // package may lack any of the three files.
                addFileToZip(selectedFirmwareFilePath, zos);

                Log.info(CLASS_NAME, "SDS - Files zipped successfully: " + zipFile.getAbsolutePath());
                // The snackbar is shown only when every entry was written. On failure only the log
                // records it, and the partly written zip stays on disk.
                frame.executeJavaScript("window.sdsComponent.openSnackbarFromJava('Create SDS package successfully', 6000)");

            } catch (Exception e) {
                Log.error(CLASS_NAME, e.getMessage());
            }finally {
                // The temporary configuration file is deleted after every package attempt, whether
                // or not the zip succeeded, and progress is stopped in every case.
                if(isConfigIdChanged){
                    try {
                        FileUtils.delDir(tempCCF);
                    } catch (IOException ex) {
                        Log.error(CLASS_NAME,ex.getMessage());
                    }
                }

                progressMonitor.stop();
            }
        }
    }

    /**
     * Builds the manifest as a DOM tree in a fixed element order and serializes it with
     * indentation. Device, connection, parent, forced flag and both options are read from the page
     * now, so the manifest reflects the page at packaging time.
     */
    private String createXmlDeviceInfo(String ccfFilePath, String createdTime) throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        org.w3c.dom.Document doc = docBuilder.newDocument();
        org.w3c.dom.Element rootElement = doc.createElement("DeviceInfo");
        doc.appendChild(rootElement);
        // Add Device
        org.w3c.dom.Element device = doc.createElement("Device");
        // Device and Connection call executeJavaScript directly, so a failing page call propagates
        // out of this method and into createSDSPackage's catch.
        device.appendChild(doc.createTextNode((String) this.frame.executeJavaScript("window.sdsComponent.getDeviceModelFromAngular()")));
        rootElement.appendChild(device);
        // Add Connection
        org.w3c.dom.Element connection = doc.createElement("Connection");
        connection.appendChild(doc.createTextNode((String) this.frame.executeJavaScript("window.sdsComponent.getSelectedConnectionFromAngular()")));
        rootElement.appendChild(connection);
        // Add Parent
        String parentName = evaluateStringScript("window.sdsComponent.getSelectedFixedRetailScannerFromAngular()");
        String parentInterface = evaluateStringScript("window.sdsComponent.getSelectedFixedDeviceInterfaceFromAngular()");
        org.w3c.dom.Element parentElement = doc.createElement("Parent");
        org.w3c.dom.Element parentNameElement = doc.createElement("Name");
        parentNameElement.appendChild(doc.createTextNode(isNullOrBlank(parentName) ? NONE_VALUE : parentName));
        parentElement.appendChild(parentNameElement);
        org.w3c.dom.Element parentInterfaceElement = doc.createElement("Interface");
        parentInterfaceElement.appendChild(doc.createTextNode(isNullOrBlank(parentInterface) ? NONE_VALUE : parentInterface));
        parentElement.appendChild(parentInterfaceElement);
        rootElement.appendChild(parentElement);

        // Add firmware file
        org.w3c.dom.Element firmwareFile = doc.createElement("FirmwareFile");
        rootElement.appendChild(firmwareFile);
        addFileElementToXml(doc, firmwareFile, this.selectedFirmwareFilePath);

        org.w3c.dom.Element releaseElement = doc.createElement("Release");
        // firmwareFile here is the local XML element, which hides the field and is never null at
        // this point. The Release text therefore depends only on whether a firmware path was
        // chosen.
        if(firmwareFile != null && this.selectedFirmwareFilePath != null)
            releaseElement.appendChild(doc.createTextNode(getFirmwareRelease()));
        else releaseElement.appendChild(doc.createTextNode("None"));
        firmwareFile.appendChild(releaseElement);

        org.w3c.dom.Element firmwareConfigIdElement = doc.createElement("FirmwareConfigId");
        // A non-empty firmware ID is written as hex through formatConfigId; an empty or null ID is
        // written as None.
        if(firmwareFile != null && firmwareConfigId != null) {
            String id = null;
            if(firmwareConfigId.isEmpty()) id = NONE_VALUE;
            else {
                id = formatConfigId(firmwareConfigId);
            }
            firmwareConfigIdElement.appendChild(doc.createTextNode(id));
        }
        else firmwareConfigIdElement.appendChild(doc.createTextNode("None"));
        firmwareFile.appendChild(firmwareConfigIdElement);

        // Add CCF file
        org.w3c.dom.Element ccfFile = doc.createElement("ConfigurationFile");
        rootElement.appendChild(ccfFile);
        addFileElementToXml(doc, ccfFile, ccfFilePath);

        org.w3c.dom.Element configIdElement = doc.createElement("ConfigId");
        // configId is only set by a rewrite, so it keeps the value from an earlier package until
        // resetAllData clears it.
        if(configId != null) {
            String id = formatConfigId(configId);
            configIdElement.appendChild(doc.createTextNode(id));
        }
        else configIdElement.appendChild(doc.createTextNode("None"));
        ccfFile.appendChild(configIdElement);

        // Add macro file
        org.w3c.dom.Element macroFile = doc.createElement("MacroFile");
        rootElement.appendChild(macroFile);
        addFileElementToXml(doc, macroFile, this.selectedMacroFile);

        //PackageConfig
        org.w3c.dom.Element packageConfigElement = doc.createElement("PackageConfig");
        rootElement.appendChild(packageConfigElement);

        org.w3c.dom.Element packageTypeElement = doc.createElement("PackageType");
        // Unboxing requires the page to return a boolean. A null result throws
        // NullPointerException out of this method, which aborts the package.
        boolean isForced = (Boolean) this.frame.executeJavaScript("window.sdsComponent.getForcedPackageFromAngular()");
        if(isForced) packageType = SDSPackageType.FORCED;
        else packageType = SDSPackageType.NORMAL;
        packageTypeElement.appendChild(doc.createTextNode(packageType.toString()));
        packageConfigElement.appendChild(packageTypeElement);

        // Reset option...
        org.w3c.dom.Element resetElement = doc.createElement("Reset");
        try {
            // A failing page call keeps the previous value: the default true, or whatever the last
            // successful read or setter stored. Reset and RemovePackages sit directly under the
            // root, not under PackageConfig.
            resetDeviceOption = (Boolean) this.frame.executeJavaScript("window.sdsComponent.getResetDeviceOptionFromAngular()");
        } catch (Exception e) {
            Log.info(CLASS_NAME, "Reset device option not available from Angular, using default: " + resetDeviceOption);
        }
        resetElement.appendChild(doc.createTextNode(String.valueOf(resetDeviceOption)));
        rootElement.appendChild(resetElement);

        // Remove packages option...
        org.w3c.dom.Element removePackagesElement = doc.createElement("RemovePackages");
        try {
            removePackagesOption = (Boolean) this.frame.executeJavaScript("window.sdsComponent.getRemovePackagesOptionFromAngular()");
        } catch (Exception e) {
            Log.info(CLASS_NAME, "Remove packages option not available from Angular, using default: " + removePackagesOption);
        }
        removePackagesElement.appendChild(doc.createTextNode(String.valueOf(removePackagesOption)));
        rootElement.appendChild(removePackagesElement);

        // Add Time
        org.w3c.dom.Element createdTimeElement = doc.createElement("CreatedTime");
        createdTimeElement.appendChild(doc.createTextNode(createdTime));
        rootElement.appendChild(createdTimeElement);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        // Only indentation is set; every other output property keeps the transformer's default.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.getBuffer().toString();
    }

    /**
     * Returns the value attribute of the first selected option. An element that is not a select
     * fails the cast and is logged, and both that case and no selection give "All Cable".
     */
    private String getSelectedOptionValue(Element element) {
        try {
            SelectElement selectElement = (SelectElement) element;
            for (OptionElement optionElement : selectElement.options()) {
                if (optionElement.isSelected()) {
                    return optionElement.attributes().get("value");
                }
            }
        }catch(Exception e){
            Log.error(CLASS_NAME, e.getMessage());
        }
        return "All Cable"; // Default if no selection.
    }

    /**
     * Decides by the element's XPath: text inputs give their current value, labels their text
     * content, and anything else "". A null element also gives "".
     */
    private String getElementText(Element element) {

        if(element == null) return "";

        String text = "";
        String xPath = element.xPath();

        if (xPath.contains("input") && element.attributes().get("type").equalsIgnoreCase("text")) {
            text = ((InputElement) element).value();
        } else if (xPath.contains("label")) {
            text = element.textContent();
        }
        return text;
    }

    /**
     * Adds a Name child that holds only the file's name, without its folder, so "/a/b/fw.dfw"
     * becomes fw.dfw. A null path writes None.
     */
    public static void addFileElementToXml(org.w3c.dom.Document doc, org.w3c.dom.Element parentElement, String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            org.w3c.dom.Element fileElement = doc.createElement("Name");
            fileElement.appendChild(doc.createTextNode(file.getName()));
            parentElement.appendChild(fileElement);
        } else {
            org.w3c.dom.Element fileElement = doc.createElement("Name");
            fileElement.appendChild(doc.createTextNode("None"));
            parentElement.appendChild(fileElement);
        }
    }

    /**
     * Copies the file into a new entry named after its base name, 1024 bytes at a time, until read
     * signals end of file. A null path adds nothing, and a missing file throws to the caller
     * before any entry is opened.
     */
    public static void addFileToZip(String filePath, ZipOutputStream zos) throws IOException {
        if (filePath != null) {
            File file = new File(filePath);
            try (FileInputStream fis = new FileInputStream(file)) {
                ZipEntry zipEntry = new ZipEntry(file.getName());
                zos.putNextEntry(zipEntry);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                zos.closeEntry();
            }
        }
    }

    /**
     * Picks the chooser extensions from the page's connection, fixed device interface,
     * pass-through flag and device type. Pass-through is checked first and returns on its own.
     * Example: pass-through off, connection "COM1", type "FRS" gives s37, S37, swu and SWU.
     */
    private FirmwareFilterResult resolveFirmwareFilter() {
        String connectionValue = evaluateStringScript("window.sdsComponent.getSelectedConnectionFromAngular()");
        String fixedInterfaceValue = evaluateStringScript("window.sdsComponent.getSelectedFixedDeviceInterfaceFromAngular()");
        boolean makeHandheldPassThrough = evaluateBooleanScript("window.sdsComponent.getMakeHandheldPassThroughFromAngular()");
        
        // Get device type from Angular - Expected values: "frs" or "hhs"
        // frs = Fixed Retail Scanner, hhs = Handheld Scanner
        String deviceTypeValue = "";
        try {
            // A non-string result is turned into text; a failing call leaves the type empty, which
            // selects the default COM list below.
            Object deviceTypeObj = this.frame.executeJavaScript("window.sdsComponent.getDeviceTypeFromAngular()");
            if (deviceTypeObj instanceof String) {
                deviceTypeValue = (String) deviceTypeObj;
            } else if (deviceTypeObj != null) {
                deviceTypeValue = deviceTypeObj.toString();
            }
        } catch (Exception e) {
            Log.info(CLASS_NAME, "Device type not available from Angular, defaulting to empty value");
        }
        
        LinkedHashSet<String> extensions = new LinkedHashSet<>();
        String warning = null;

        if (isNullOrBlank(connectionValue)) {
            // A blank connection is replaced by the interface value: connection "" with interface
            // "OEM Port" selects DAT below.
            connectionValue = fixedInterfaceValue;
        }

        if (makeHandheldPassThrough) {
            // PassThrough mode - determine based on interface type from Angular
            String passThroughInterface = !isNullOrBlank(fixedInterfaceValue) ? fixedInterfaceValue.toLowerCase() : "";
            
            // These are substring checks with oem tested before com, so a value containing both
            // selects DAT only.
            if (passThroughInterface.contains("oem")) {
                // OEM interface: DAT files
                addExtensionVariant(extensions, "dat");
            } else if (passThroughInterface.contains("com")) {
                // COM interface: S37 files  
                addExtensionVariant(extensions, "s37");
            } else {
                // Default for passThrough without specific interface: both S37 and DAT
                addExtensionVariant(extensions, "s37");
                addExtensionVariant(extensions, "dat");
            }
            return new FirmwareFilterResult(extensions.toArray(new String[0]), warning);
        }

        // Determine based on connection type and device type from Angular
        String connection = connectionValue != null ? connectionValue.toLowerCase() : "";
        String type = deviceTypeValue != null ? deviceTypeValue.toLowerCase() : "";
        
        // Same order as above: a connection containing both substrings counts as OEM.
        if (connection.contains("oem")) {
            // OEM connection: DAT files only
            addExtensionVariant(extensions, "dat");
        } else if (connection.contains("com")) {
            // COM connection: depends on device type
            if ("frs".equals(type)) {
                // Fixed Retail Scanner: S37 or SWU files
                addExtensionVariant(extensions, "s37");
                addExtensionVariant(extensions, "swu");
            } else if ("hhs".equals(type)) {
                // Handheld Scanner: DFW or S37 files
                addExtensionVariant(extensions, "dfw");
                addExtensionVariant(extensions, "s37");
            } else {
                // Default COM: DFW or S37 files
                addExtensionVariant(extensions, "dfw");
                addExtensionVariant(extensions, "s37");
            }
        } else {
            // No specific connection or unknown: allow all formats
            addExtensionVariant(extensions, "dfw");
            addExtensionVariant(extensions, "s37");
            addExtensionVariant(extensions, "swu");
            addExtensionVariant(extensions, "dat");
        }

        // The defaults apply only when no branch added anything and warning is still null; this
        // method never assigns warning.
        if (extensions.isEmpty() && warning == null) {
            extensions.addAll(Arrays.asList(DEFAULT_FIRMWARE_EXTENSIONS));
        }

        return new FirmwareFilterResult(extensions.toArray(new String[0]), warning);
    }

    /**
     * Adds both the lowercase and uppercase spelling; "s37" gives "s37" and "S37". The set drops
     * repeats and keeps insertion order, which is the order the chooser receives.
     */
    private void addExtensionVariant(LinkedHashSet<String> target, String extension) {
        if (target == null || extension == null) return;
        target.add(extension.toLowerCase());
        target.add(extension.toUpperCase());
    }

    /**
     * A value of only whitespace counts as blank, so "  " gives true.
     */
    private boolean isNullOrBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Never throws: a missing frame, a blank script or a failing call gives "", and a result that
     * is not a String is converted with toString.
     */
    private String evaluateStringScript(String script) {
        if (frame == null || isNullOrBlank(script)) {
            return "";
        }
        try {
            Object result = frame.executeJavaScript(script);
            if (result instanceof String) {
                return (String) result;
            }
            return result != null ? result.toString() : "";
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
            return "";
        }
    }

    /**
     * A Boolean result is returned as is, and a string is parsed after trimming, so " TRUE " gives
     * true. Anything else, and any failure, gives false.
     */
    private boolean evaluateBooleanScript(String script) {
        if (frame == null || isNullOrBlank(script)) {
            return false;
        }
        try {
            Object result = frame.executeJavaScript(script);
            if (result instanceof Boolean) {
                return (Boolean) result;
            }
            if (result instanceof String) {
                return Boolean.parseBoolean(((String) result).trim());
            }
            return result != null && Boolean.parseBoolean(result.toString());
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
            return false;
        }
    }

    /**
     * Immutable pair of extensions and an optional warning. Null extensions become an empty array,
     * so getExtensions never returns null and callers can test its length directly.
     */
    private static final class FirmwareFilterResult {
        private final String[] extensions;
        private final String warning;

        FirmwareFilterResult(String[] extensions, String warning) {
            this.extensions = extensions != null ? extensions : new String[0];
            this.warning = warning;
        }

        String[] getExtensions() {
            return extensions;
        }

        /**
         * An empty warning counts as no warning.
         */
        boolean hasWarning() {
            return warning != null && !warning.isEmpty();
        }

        String getWarning() {
            return warning;
        }
    }

    /**
     * Lays out a fixed-width line: the first value left-aligned in 30 columns, then " # ", the
     * label left-aligned in 40, then " : ", the third value right-aligned in 10, ending with CRLF.
     */
    public static String formatLine(String command, String label, String value){
        return String.format("%-30s # %-40s : %10s\r\n", command, label, value);
    }

    /**
     * Same layout as formatLine but with " ; " as the first separator.
     */
    private String formatHHSConfigIdLine(String command, String label, String value){
        return String.format("%-30s ; %-40s : %10s\r\n", command, label, value);
    }

    /**
     * Appends one byte chosen so that all bytes sum to 0 modulo 256, using wrapping byte
     * arithmetic. Example: "0060" gives bytes 0x00 and 0x60, the sum is 0x60, its negation is
     * 0xA0, and 0x60 + 0xA0 = 0x100 wraps to 0.
     */
    public static String addChecksum(String s){
        byte[] bytes = SmartUtil.hexStringToByteArray(s);
        byte chk_sum = 0;
        for(byte b : bytes)
            chk_sum += b;
        chk_sum = (byte) (0- chk_sum);
        bytes = ArrayUtils.add(bytes, chk_sum);
        return SmartUtil.byteArrayToHexString(bytes);
    }

    /**
     * Clear firmware path
     */
    public void clearDfwData() {
        // Acts only when a DFW file is loaded. Each data path is cut at its barcode folder, and
        // the folder directly below it is deleted; for example /tmp/x/barcode/abc/f.bin deletes
        // /tmp/x/barcode/abc. Other firmware types do nothing.
        try {
            FirmwareType type = usingFWFileType();
            if (type != null && type.equals(FirmwareType.DFW)) {
                List<String> paths = this.firmwareData.getDataPaths();
                // Folders are deleted in parallel. An IOException on one path is logged, and the
                // other deletions continue.
                paths.parallelStream().forEach(path -> {
                    try {
                        // String.split takes a regular expression, so a backslash separator must
                        // be doubled to match one literal backslash.
                        String splitter = (File.separator).replace("\\", "\\\\");
                        String cutter = splitter + "barcode" + splitter;
                        String[] split = path.split(cutter);
                        String[] tail = split[1].split(splitter);
                        String dir = split[0] + cutter + tail[0];
                        FileUtils.delDir(dir);
                    } catch (IOException ex) {
                        Log.error(CLASS_NAME, ex.getMessage());
                    }
                });
                Log.info(CLASS_NAME, "Clear all Dfw firmware data");
            }
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    /**
     * Checks the fields in a fixed order with DFW first and returns null when none is set.
     */
    private FirmwareType usingFWFileType() {
        if (this.firmwareData != null)
            return FirmwareType.DFW;
        else if (this.s37FirmwareData != null)
            return FirmwareType.S37;
        else if (this.zipFirmwareData != null)
            return FirmwareType.ZIP;
        else if (this.swuFirmwareData != null)
            return FirmwareType.SWU;
        else if (this.datFirmwareData != null)
            return FirmwareType.DAT;
        else
            return null;
    }

    private String getFirmwareRelease() {
        String release = null;
        try {
            // With no firmware loaded the switch on a null type throws NullPointerException. The
            // catch logs it and the method returns null.
            switch (usingFWFileType()) {
                case DFW:
                    Log.info(CLASS_NAME, "SDS - release: " + this.firmwareData.release);
                    release=this.firmwareData.release;
                    break;
                case S37:
                    Log.info(CLASS_NAME, "SDS - release: " + this.s37FirmwareData.release);
                    release=this.s37FirmwareData.release;
                    break;
                case SWU:
                    Log.info(CLASS_NAME, "SDS - release: " + this.swuFirmwareData.getRelease());
                    release=this.swuFirmwareData.getRelease();
                    break;
                case DAT:
                    Log.info(CLASS_NAME, "SDS - release: " + this.datFirmwareData.getRelease());
                    release=this.datFirmwareData.getRelease();
                    break;
                default:
                    throw new AssertionError();
            }
        } catch (Exception | AssertionError ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return release;
    }

    /**
     * Returns a message for the user, or null when the firmware suits the connection. Example:
     * connection "OEM" with an .s37 file gives the DAT message. The COM rules test the model name,
     * not the device type, and a connection with neither substring always passes.
     */
    private String validateFirmwareRequirement(String deviceModel, String connectionValue) {
        if (firmwareFile == null) {
            return "Select a firmware file before creating the package.";
        }

        String extension = FileUtil.getExtension(firmwareFile);
        if (extension == null) {
            extension = "";
        }
        extension = extension.toLowerCase();

        String connection = connectionValue != null ? connectionValue.toLowerCase() : "";
        String model = deviceModel != null ? deviceModel.toLowerCase() : "";

        if (connection.contains("oem")) {
            if (!"dat".equals(extension)) {
                return "Firmware file must be a DAT package for OEM connections.";
            }
            return null;
        }

        if (connection.contains("com")) {
            if (model.contains("magellan")) {
                if (!"s37".equals(extension) && !"swu".equals(extension)) {
                    return "FRS devices using COM connections require an S37 or SWU firmware file.";
                }
            } else {
                if (!"dfw".equals(extension) && !"s37".equals(extension)) {
                    return "HHS devices using COM connections require a DFW or S37 firmware file.";
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added before a quote is
     * not doubled again: a'b\c becomes a\'b\\c. Null gives "".
     */
    private String escapeForJs(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private String getFirmwareConfigId() {
        String id = null;
        // Only S37 and DAT provide an ID; other types leave it null. With no firmware loaded,
        // switching on a null type throws NullPointerException, which this method does not catch.
        switch (usingFWFileType()) {
            case S37:
                id=this.s37FirmwareData.getConfigId();
                break;
            case DAT:
                id=this.datFirmwareData.getConfigId();
                break;
        }

        Log.info(CLASS_NAME,"SDS - firmware configId: '"+id+"'");
        // Replace with the hashed ID of the firmware file
        if(id != null && !id.isEmpty() && this.firmwareFile != null) {
            // A non-empty decoded ID is replaced by the firmware file's hash, so the decoded value
            // only decides whether an ID exists; an empty one is returned as "".
            String hashedId = generateHashedConfigId(this.firmwareFile.getAbsolutePath());
            Log.info(CLASS_NAME,"SDS - hashed firmware configId: '"+hashedId+"'");
            return hashedId;
        }
        return id;
    }

    private String getDeviceTypeByCCF(File ccfFile){
        try {
            try (BufferedReader reader = new BufferedReader(new FileReader(ccfFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The first line that starts with either prefix decides the family. The match
                    // is case-sensitive and only at the start of a line; no match or a read error
                    // gives "".
                    if (line.startsWith("$YF")) {
                        return "hhs";
                    } else if (line.startsWith("0060")) {
                        return "frs";
                    }
                }
            }
        }catch (IOException e){
            Log.error(CLASS_NAME, e.getMessage());
        }
        return "";
    }

        /**
         * Generates a hashed configId from the given file using SHA-256.
         *
         * @param absolutePath the path of the file to hash
         * @return a hex string of 10 characters representing the hashed configId
         */
        public static String generateHashedConfigId(String absolutePath) {
            // A blank path gives "" without touching the file system.
            if (absolutePath == null || absolutePath.trim().isEmpty()) {
                return "";
            }

            try (InputStream is = Files.newInputStream(Paths.get(absolutePath));
                 DigestInputStream dis = new DigestInputStream(is, MessageDigest.getInstance("SHA-256"))) {
                byte[] buffer = new byte[8192];
                while (dis.read(buffer) != -1) {
                    // read the file to update the digest
                }
                // Get full hash
                byte[] fullHash = dis.getMessageDigest().digest();

                // Take first 5 bytes (10 hex chars)
                int take = Math.min(5, fullHash.length);
                StringBuilder sb = new StringBuilder(take * 2);
                for (int i = 0; i < take; i++) {
                    // Masking with 0xFF keeps a negative byte such as 0xff formatting as "ff"
                    // instead of "ffffffff". For example, leading bytes 0a ff 10 3c 7e give
                    // "0aff103c7e".
                    sb.append(String.format("%02x", (fullHash[i] & 0xFF)));
                }
                return sb.toString();

            } catch (IOException | NoSuchAlgorithmException e) {
                // Read failures and a missing algorithm are wrapped in an unchecked exception, so
                // callers such as onCCFFileLoaded receive it unless they catch it themselves.
                throw new RuntimeException("Error hashing file: " + absolutePath, e);
            }
        }

        /**
         * Pads or cuts the ID to 10 characters, then converts it with
         * CharsUtil.asciiStringToHexString; "AB12" is converted as "AB12" plus six spaces. A null
         * id throws, so callers check for null first.
         */
        private String formatConfigId(String id){
        if (id.length() != 10) {
            id = String.format("%-" + 10 + "s", id);
            id = id.substring(0, 10);
        }
        id = CharsUtil.asciiStringToHexString(id);
        return id;
    }

    /**
     * Methods to handle user options
     */
    public void setResetDeviceOption(boolean resetOption) {
        // Stored values only last until the next manifest build reads the option from the page;
        // they survive that build only when the page call fails.
        this.resetDeviceOption = resetOption;
        log("Reset device option set to: " + resetOption);
    }
    
    public boolean getResetDeviceOption() {
        return this.resetDeviceOption;
    }
    
    /**
     * Same effect as the public setter; only the log text differs.
     */
    private void setResetDeviceOptionFromAngular(boolean resetOption) {
        this.resetDeviceOption = resetOption;
        log("Reset device option set from Angular: " + resetOption);
    }
    
    public void setRemovePackagesOption(boolean removeOption) {
        this.removePackagesOption = removeOption;
        log("Remove packages option set to: " + removeOption);
    }
    
    public boolean getRemovePackagesOption() {
        return this.removePackagesOption;
    }
    
    /**
     * Same effect as setRemovePackagesOption; only the log text differs.
     */
    private void setRemovePackagesOptionFromAngular(boolean removeOption) {
        this.removePackagesOption = removeOption;
        log("Remove packages option set from Angular: " + removeOption);
    }
    
    /**
     * clearDfwData must run before the fields are cleared, because it reads firmwareData to find
     * the extracted folders. Frame, browser and progress monitor are left as they are, options go
     * back to true and the package type to NORMAL.
     */
    public void resetAllData() {
        log("Resetting all Java-side data...");

        clearDfwData();

        this.firmwareData = null;
        this.s37FirmwareData = null;
        this.zipFirmwareData = null;
        this.swuFirmwareData = null;
        this.datFirmwareData = null;
        this.firmwareFile = null;
        this.firmwareConfigId = null;

        this.selectedCCFFile = null;
        this.selectedFirmwareFilePath = null;
        this.selectedMacroFile = null;

        this.configId = null;
        this.packageType = SDSPackageType.NORMAL;
        this.resetDeviceOption = true;
        this.removePackagesOption = true;

        log("All Java-side data has been reset.");
    }

    /**
     * Prefixes the message with [SDSPage] so these option and reset entries stand apart from the
     * SDS - progress messages.
     */
    private void log(String message) {
        Log.info(CLASS_NAME, "[SDSPage] " + message);
    }
}
