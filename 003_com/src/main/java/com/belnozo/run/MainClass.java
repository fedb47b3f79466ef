/*
 * Starts the desktop application. On non-Windows systems it settles the working directory, refuses
 * to run when the bundled main.js digest differs from the stored one, merges command-line flags
 * with configuration, and points log4j at a per-user log file. It then serves the web front end
 * over HTTPS from a local Javalin server on the first free port from 8080 to 9090. After setting
 * the look and feel, locale and splash screen, it starts the Chromium engine and a HomePage window
 * aimed at that server; closing that window shuts the engine down and ends the process. If startup
 * fails, it retries once with a new JxBrowser extraction path before giving up with an error
 * dialog.
 */
package com.belnozo.run;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.updater.ResourceUpdater;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.model.resource.Localization;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.PreventPortsManager;
import com.belnozo.utilities.TextUtils;
import com.belnozo.view.jxbrowser.swing.HomePage;
import com.teamdev.jxbrowser.engine.ChromiumBinariesDeliveryException;

import io.javalin.Javalin;
import io.javalin.community.ssl.SslPlugin;
import io.javalin.http.staticfiles.Location;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.swing.SplashWindow;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.MD5Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Main Class
 *
 *
 */
public class MainClass {

    /**
     * Tag passed to every Log call so that entries from this class can be told apart.
     */
    private static final String CLASS_NAME = MainClass.class.getSimpleName();

    /**
     * Holds the single home page created by initializeChromiumEngineAndndHomepage; it is
     * reassigned if the startup retry runs.
     */
    private static HomePage sHomePage = null;

    //expected md5 checksum of main.js
    private static String mainChecksum = "087653e56eb4386650ee37102e7bb39a";

    public static final String WINDOWS_OS = "Windows";
    public static final String LINUX_OS = "Linux";
    /**
     * Defaults to Windows and is overwritten at the start of main from the os.name system
     * property.
     */
    public static String currentOs = WINDOWS_OS;
    /**
     * Zero until main picks a port; portAvailable also returns zero when no port in the range is
     * free.
     */
    public static int httpPort = 0;
    /**
     * Empty until main builds the HTTPS URL, and passed to HomePage, so the engine and home page
     * must only be created after the server has started.
     */
    private static String httpServerPath = "";

    /**
     * Main method
     *
     * @param args
     *
     */
    public static void main(String[] args) {

        //set the "sun.awt.shell.disableShellFolder" property to true
        System.setProperty("sun.awt.shell.disableShellFolder", "true");
        try {
            // Any os.name containing "Windows" counts as Windows; every other system is treated as
            // Linux.
            if (System.getProperty("os.name").contains("Windows")) {
                currentOs = WINDOWS_OS;
            } else {
                currentOs = LINUX_OS;
            }

            // On non-Windows systems user.dir is forced to /usr/lib/aladdin unless
            // resource/appdata.properties exists under the launch directory and sets isApplication
            // to something other than "true". This matters because the TLS key paths below are
            // built from user.dir.
            if (! System.getProperty("os.name").contains("Window")) {
                //read application data (acquired from appdata.properties)
                String mConfigFileName = System.getProperty("user.dir") + TextUtils.addSeparator("/resource/appdata.properties");
                File configFile = new File(mConfigFileName);
                if (!configFile.exists()) {
                    System.setProperty("user.dir", "/usr/lib/aladdin");
                } else {
                    Properties mProp = new Properties();
                    // A failure while opening or loading the file jumps to the catch at the end of
                    // this block, which only logs, so startup goes on with user.dir unchanged.
                    try (FileInputStream fis = new FileInputStream(configFile)) {
                        mProp.load(fis);
                    }

                    if ((mProp.getProperty("isApplication") == null) ||
                            mProp.getProperty("isApplication").equals("true")) {
                        System.setProperty("user.dir", "/usr/lib/aladdin");
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }

        //md5 main.js check
        String mainJsFilePath = AppDataProps.get().getAppDataPath() + File.separator + "datalogic-aladdin" + File.separator + "main.js";
        File mainJsFile = new File(mainJsFilePath);
        String testMainChecksum = "";
        try {
            // If hashing fails, testMainChecksum stays empty, so the comparison below fails and
            // the application exits.
            testMainChecksum = MD5Util.MD5File(mainJsFile);
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }

        // The comparison ignores case, so upper- and lower-case hex digests both match.
        if (!mainChecksum.equalsIgnoreCase(testMainChecksum)) {
            String errMainJsMsg = "The main JavaScript file has been modified. Close application.";
            JOptionPane.showMessageDialog(new JFrame(), errMainJsMsg, LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        startApplication(args);
    }

    /**
     * Everything the start does behind the main.js digest check: flags and configuration, log4j,
     * the HTTPS server, look and feel, splash, Chromium engine and home page. Package-private: only
     * main (after the check) and the tests of this package enter here.
     */
    static void startApplication(String[] args) {
        boolean bIsDeveloperMode = false;
        boolean seleniumEnable = false;

        FrontEndLanguage defaultLang = null;
        Localization localization = null;
        boolean bEngineInitReached = false;

        try {
            // Set before the Chromium engine is created, so its directory is placed under the
            // application data path.
            System.setProperty("jxbrowser.chromium.dir", AppDataProps.get().getAppDataPath() + File.separator + "chromnium-log");

            String iso639_a2 = null;
            String iso3166_a2 = null;
            boolean bIsLogEnabled = true;

            //Checks that what is passed as argument meets certain requirements
            if ((args != null) && (args.length > 0)) {
                String arg;

                // Flags are matched without regard to case; unknown arguments are ignored. "+d"
                // enables developer mode, "+nolog" disables logging and "+s" enables Selenium.
                for (int i = 0; i < args.length; i++) {
                    arg = args[i].toLowerCase();
                    if (arg.equalsIgnoreCase("+d")) {
                        bIsDeveloperMode = true;
                    } else if (arg.equalsIgnoreCase("+nolog")) {
                        bIsLogEnabled = false;
                    } else if (arg.equalsIgnoreCase("+s")) {
                        seleniumEnable = true;
                    }
                }
            }

            // Logging stays on only if "+nolog" was not given and the configuration also enables
            // it; developer mode and Selenium below are on if either the flag or the configuration
            // turns them on.
            if (bIsLogEnabled) {
                bIsLogEnabled = ConfigProps.get().getLogEnable();
            }

            if (!seleniumEnable) {
                seleniumEnable = ConfigProps.get().getSeleniumEnable();
            }

            if (!bIsDeveloperMode) {
                bIsDeveloperMode = ConfigProps.get().getDeveloperMode();
            }

            if (bIsLogEnabled) {
                //Modify log.properties file with path of current user
                String modifiedPath = "appender.rolling.fileName = " + AppDataProps.get().getAppDataPath() + File.separator + "aladdin.log";
                // Backslashes are turned into forward slashes because a properties file reads a
                // backslash as an escape character, which would corrupt a Windows path.
                modifiedPath = modifiedPath.replace("\\", "/");

                String modifiedPathExtend = "appender.rolling.filePattern = " + AppDataProps.get().getAppDataPath() + File.separator + "aladdin-%i.log";
                modifiedPathExtend = modifiedPathExtend.replace("\\", "/");
                // Only the exact default lines are replaced. After the first rewrite the file
                // holds full paths, so later runs find nothing to match and leave it as it is.
                modifyFile(
                        AppDataProps.get().getAppDataPath() + File.separator + "resource" + File.separator + "log4j2.properties",
                        "appender.rolling.fileName = aladdin.log",
                        modifiedPath,
                        "appender.rolling.filePattern = aladdin-%i.log",
                        modifiedPathExtend);

                File propFile = new File(AppDataProps.get().getAppDataPath() + File.separator + "resource" + File.separator + "log4j2.properties");
                if (propFile.exists()) {
                    // Reloads log4j from the rewritten file, so from here on the log goes to
                    // aladdin.log in the application data folder.
                    LoggerContext context = (LoggerContext) LogManager.getContext(false);
                    context.setConfigLocation(propFile.toURI());
                }
            }

            //verifies if 8080 port is available. If isn't available tests the next port
            httpPort = portAvailable(8080, 9090);
            // A zero port means every port from 8080 to 9090 was busy, so the application shows an
            // error and exits before trying to start the server.
            if (httpPort == 0) {

                String errMsg = MessageFormat.format("Not availble port from 8080 to 9090", (Object) null);
                JOptionPane.showMessageDialog(new JFrame(), errMsg, LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);

                SplashWindow.disposeSplash();

                System.exit(0);

            }

            //initialize a new Javalin object
            String pathDatalogicAladdin = AppDataProps.get().getAppDataPath() + File.separator + "datalogic-aladdin";
            Log.info(CLASS_NAME, pathDatalogicAladdin);

            String certPath = System.getProperty("user.dir") + TextUtils.addSeparator("/keys/localhost.pem");
            String keyPath = System.getProperty("user.dir") + TextUtils.addSeparator("/keys/localhost-key.pem");
            // HTTPS only: the certificate and key are read as PEM files from the keys folder under
            // user.dir, no plain HTTP listener is opened, and the secure listener uses the port
            // just chosen.
            SslPlugin sslPlugin = new SslPlugin(config -> {
                config.pemFromPath(certPath, keyPath);
                config.insecure = false;
                config.secure = true;
                config.securePort = httpPort;
            });

            // Files under the datalogic-aladdin folder are served from disk; start() binds the
            // port at once.
            Javalin app = Javalin.create(javalinConfig -> {
                javalinConfig.staticFiles.add(pathDatalogicAladdin, Location.EXTERNAL);
                javalinConfig.registerPlugin(sslPlugin);
            }).start();

            //display the home page when requesting the server root
            app.get("/", ctx -> ctx.redirect("/index.html"));

            //when trying to access a file, if it exists show it, otherwise return a 404
            app.error(404, ctx -> {
                String path = ctx.path();
                String decodedPath = URLDecoder.decode(path, StandardCharsets.UTF_8);
                java.nio.file.Path rootPath = java.nio.file.Paths.get(pathDatalogicAladdin).toAbsolutePath().normalize();
                java.nio.file.Path filePath = java.nio.file.Paths.get(pathDatalogicAladdin, decodedPath).toAbsolutePath().normalize();

                //only serve files inside the web root
                if (filePath.startsWith(rootPath) && java.nio.file.Files.exists(filePath)) {
                    // The stream is handed to Javalin as the response body, and the status is
                    // overwritten from 404 to 200.
                    ctx.status(200).result(java.nio.file.Files.newInputStream(filePath));
                } else {
                    ctx.status(404).result("Not Found");
                }
            });

            httpServerPath = "https://localhost:" + String.valueOf(httpPort);
            // Dumps every system property to standard error, including the user.dir and
            // jxbrowser.chromium.dir values set above.
            System.getProperties().list(System.err);

            //save systems look and feel
            String lookAndFeel = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";

            // Only an os.name exactly equal to "Linux" switches to GTK; every other system keeps
            // the Windows look and feel class name.
            if (System.getProperty("os.name").equals("Linux")) {
                lookAndFeel = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
            }

            UIManager.setLookAndFeel(lookAndFeel);

            //get default language for front end
            ConfigProps cp = ConfigProps.get();
            // The configured language is used only if its name and both ISO codes are all present;
            // otherwise English with en/us is built with the extra true argument.
            if (cp.getLanguageName() != null && cp.getISO639_a2() != null && cp.getISO3166_a2() != null) {
                defaultLang = new FrontEndLanguage(cp.getLanguageName(), cp.getISO639_a2(), cp.getISO3166_a2());
            } else {
                iso639_a2 = "en";
                iso3166_a2 = "us";
                defaultLang = new FrontEndLanguage("English", iso639_a2, iso3166_a2, true);
            }
            localization = new Localization(defaultLang);

            Locale defaultLocale = null;
            try {
                // If the Locale cannot be built, US English is used, so Locale.setDefault always
                // receives a value.
                defaultLocale = new Locale(defaultLang.iso639_a2, defaultLang.iso3166_a2);
            } catch (Exception ex) {
                defaultLocale = Locale.US;
            }
            Locale.setDefault(defaultLocale);

            //Splash screen
            SplashWindow.splash(JUtil.getSplashImage());

            // Background configuration repository initialization
            new Thread(() -> {
                System.out.println("Initializing ConfigRepository in background...");
                ConfigRepository.get().getRepository();
                com.belnozo.detection.ConfigRepositoryCache.initializeAndCache();
            }, "config-repository-init").start();

            //Clear oprened and prevented ports
            PreventPortsManager ppm = new PreventPortsManager();
            // Both port records are cleared before the engine and home page start.
            ppm.clearPreventedPorts();
            ppm.clearLivingPorts();

            //initialize chromium engine and homePage
            bEngineInitReached = true;
            initializeChromiumEngineAndndHomepage(bIsDeveloperMode, defaultLang, localization, seleniumEnable);
        } catch (Exception ex) {
            // A failure to deliver the Chromium binaries shows the administrator dialog and exits
            // with status 1, so the fallback below never runs for it.
            if (ex instanceof ChromiumBinariesDeliveryException) {
                //Handle administrator privilege requirement for JxBrowser extraction in default path
                Log.info(CLASS_NAME, ex.toString());
                showAdminRequiredDialogAndExit();
            }

            // Any exception from the startup block, not only an engine failure, lands here. The
            // retry with a new extraction path happens only when the engine start was reached and
            // the configured path is "default" or empty.
            try {
                //at startup the application tries to initialize Chromium Engine using selected path, if it doesn't work default path will be selected.

                String pathJxBrowser = ConfigProps.get().getJxBrowserExtractPath();
                if (bEngineInitReached && (pathJxBrowser.equalsIgnoreCase("default") || pathJxBrowser.equalsIgnoreCase(""))) {
                    try {
                        Log.info(CLASS_NAME, "Initialization error: " + ex.toString());

                        // On Windows the new path lies under ProgramData on the system drive; on
                        // Linux it is the JxBrowser folder under user.dir. The new path is saved
                        // to the configuration, so later launches use it directly.
                        String newPathJxBrowser = System.getenv("SystemDrive") + TextUtils.addSeparator("/ProgramData/Aladdin/JxBrowser");

                        if (System.getProperty("os.name").toLowerCase().contains("linux")) {
                            newPathJxBrowser = System.getProperty("user.dir") + "/JxBrowser";
                        }
                        ConfigProps.get().setJxBrowserExtractPath(newPathJxBrowser);
                        ConfigProps.get().Save();

                        // Destroy the previously initialized Chromium Engine
                        ChromiumEngine.removeInstance();

                        // The earlier engine instance was removed just above, so this retry builds
                        // a new one with the new path.
                        initializeChromiumEngineAndndHomepage(bIsDeveloperMode, defaultLang, localization, seleniumEnable);
                    } catch (Exception exAgain) {
                        if (exAgain instanceof ChromiumBinariesDeliveryException) {
                            //Handle administrator privilege requirement for JxBrowser extraction in another path
                            Log.info(CLASS_NAME, exAgain.toString());
                            showAdminRequiredDialogAndExit();
                        }

                        Log.info(CLASS_NAME, exAgain.toString());

                        String errMsgAgain = MessageFormat.format(exAgain.toString(), (Object) null);
                        // This exception name in the message is replaced with a plainer text
                        // asking whether the application is already open.
                        if (errMsgAgain.contains("com.teamdev.jxbrowser.engine.UserDataDirectoryAlreadyInUseException")) {
                            errMsgAgain = "Application reported UserDataDirectoryAlreadyInUseException. Has Aladdin already opened in another window?";
                            Log.info(CLASS_NAME, errMsgAgain);
                        }
                        JOptionPane.showMessageDialog(new JFrame(), errMsgAgain, LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);

                        SplashWindow.disposeSplash();

                        System.exit(1);
                    }
                } else {
                    Log.info(CLASS_NAME, ex.toString());

                    String errMsg = MessageFormat.format(ex.toString(), (Object) null);
                    if (errMsg.contains("com.teamdev.jxbrowser.engine.UserDataDirectoryAlreadyInUseException")) {
                        errMsg = "Application reported UserDataDirectoryAlreadyInUseException. Has Aladdin already opened in another window?";
                        Log.info(CLASS_NAME, errMsg);
                    }
                    JOptionPane.showMessageDialog(new JFrame(), errMsg, LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);

                    SplashWindow.disposeSplash();

                    System.exit(1);
                }
            } catch (Exception internalEx) {
                //invalid application data path
                JOptionPane.showMessageDialog(new JFrame(), LRes.getString("APP_DATA_BAD_PATH"), LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Shows a modal dialog with no parent, then ends the process with exit status 1 once it is
     * dismissed.
     */
    private static void showAdminRequiredDialogAndExit() {
        //Show admin privilege dialog and terminate application
        JOptionPane.showMessageDialog(null, "Please restart this application as Administrator.", LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);
        System.exit(1);
    }

    private static boolean hasAdminPrivileges() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("windows")) {
            // windows OS
            com.sun.security.auth.module.NTSystem nt = new com.sun.security.auth.module.NTSystem();
            for (String sid : nt.getGroupIDs()) {
                if ("S-1-5-32-544".equals(sid)) {
                    return true;
                }
            }
            return false;
        } else {
            // universal UNIX check
            return "root".equals(System.getProperty("user.name"));
        }
    }

    private static boolean isUbuntuVersionAtLeast18() {
        try {
            String[] command = {"/bin/bash", "-c", "lsb_release -r"};
            Process process = new ProcessBuilder(command).start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Release:")) {
                    String version = line.substring(8).trim();
                    double versionNumber = Double.parseDouble(version);
                    return versionNumber >= 18.0;
                }
            }

            int exitCode = process.waitFor();
            if (exitCode != 0) {
                Log.info(CLASS_NAME, "Error: lsb_release command failed with exit code " + exitCode);
            }
        } catch (IOException | InterruptedException | NumberFormatException e) {
            Log.info(CLASS_NAME, "Error checking Ubuntu version: " + e.getMessage());
        }
        return false;
    }

    /**
     * The engine is started before the HomePage that uses it, and the close listener is registered
     * before openPage, so the close event cannot be missed.
     */
    private static void initializeChromiumEngineAndndHomepage(boolean bIsDeveloperMode, FrontEndLanguage defaultLang, Localization localization, boolean seleniumEnable) {
        //initialize Chromium Engine
        ChromiumEngine.getInstance().start(bIsDeveloperMode, defaultLang, seleniumEnable);

        // Create Home page (instance of HomePage)
        sHomePage = new HomePage(localization, httpServerPath);

        // add home page close event
        sHomePage.addPropertyChangeListener(HomePage.HOME_PAGE_CLOSED, new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                try {
                    // The engine is shut down first. The jxBrowserData folder is deleted only when
                    // ResourceUpdater asked for it and the folder exists.
                    ChromiumEngine.getInstance().shutdown();

                    if (ResourceUpdater.removeJxBrowserData) {

                        if (Files.isDirectory(Paths.get(AppDataProps.get().getAppDataPath() + File.separator + "jxBrowserData"))) {
                            deleteDirectory(new File(AppDataProps.get().getAppDataPath()
                                    + File.separator + "jxBrowserData"));
                        }
                    }

                    //Add Shutdown hook on process exit
                    addShutdownHookEvent();

                    // The shutdown hook was registered just before this call, so it runs as part
                    // of this exit.
                    System.exit(0);
                } catch (ChromiumBinariesDeliveryException ex) {
                    //Handle administrator privilege requirement for JxBrowser extraction in default path
                    Log.info(CLASS_NAME, ex.toString());
                    showAdminRequiredDialogAndExit();
                } catch (Exception ex) {
                    Log.error(CLASS_NAME, ex.getMessage());

                    String errMsg = MessageFormat.format(ex.toString(), (Object) null);
                    JOptionPane.showMessageDialog(new JFrame(), errMsg, LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);

                    SplashWindow.disposeSplash();

                    System.exit(1);
                }
            }
        });

        //open page
        sHomePage.openPage();
    }

    private static String addQuotationMarks(String value) {
        return "\"" + value + "\"";
    }

    private static void addShutdownHookEvent() {
        // The hook runs while the JVM is shutting down, after System.exit has been called.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    // Put here all commands that are executed on exit.
                    String processIdApp = null;

                    // The runtime bean's name is commonly of the form pid@host, so the text before
                    // "@" is taken as this process id; if it is null or empty, nothing is run.
                    String jvmName = ManagementFactory.getRuntimeMXBean().getName();
                    if (jvmName != null && !jvmName.isEmpty()) {
                        processIdApp = jvmName.split("@")[0];
                    }

                    if (processIdApp != null && !processIdApp.isEmpty()) {

                        //kill the process tree of this application
                        if (System.getProperty("os.name").toLowerCase().contains("window")) {
                            // On Windows, taskkill /F /T force-ends this process and its whole
                            // child tree. Elsewhere, pkill -TERM -P sends SIGTERM only to the
                            // direct children of this process.
                            Runtime.getRuntime().exec("cmd.exe /c \"taskkill /F /T /PID " + processIdApp + "\"");
                        } else {
                            Runtime.getRuntime().exec("pkill -TERM -P " + processIdApp);
                        }

                    }
                } catch (IOException ex) {
                    Log.info(CLASS_NAME, ex.getMessage());
                }
            }
        });
    }

    /**
     * Deleting the contents of the directory data
     *
     * @param directoryToBeDeleted
     * @return
     */
    private static boolean deleteDirectory(File directoryToBeDeleted) {
        // listFiles returns null for a plain file or an unreadable folder, so recursion stops
        // there. Children are deleted first because File.delete fails on a folder that is not
        // empty.
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        // The result reflects only this entry; failures on children are ignored, and a leftover
        // child makes this delete return false.
        return directoryToBeDeleted.delete();
    }

    /*Modifies a .properties file changing the content
    Params:
        -filePath: path of file to modify
        -oldString1: sting of the line that should be replaced
        -newString1: new sting after the replacement
        -oldString2: second sting of the line that should be replaced
        -newString2: second sting after the replacement
     */
    private static void modifyFile(String filePath, String oldString1, String newString1, String oldString2, String newString2) {
        File fileToBeModified = new File(filePath);

        String oldContent = "";
        BufferedReader reader = null;
        FileWriter writer = null;

        try {
            reader = new BufferedReader(new FileReader(fileToBeModified));

            //Reading all the lines of input text file into oldContent
            String line = reader.readLine();

            while (line != null) {
                // Every line is rejoined with the platform line separator, so the rewritten file
                // has uniform line endings even if the original mixed them.
                oldContent = oldContent + line + System.lineSeparator();
                line = reader.readLine();
            }

            //Replacing oldString with newString in the oldContent
            String newContent = oldContent.replace(oldString1, newString1);
            newContent = newContent.replace(oldString2, newString2);

            //Rewriting the input text file with newContent
            writer = new FileWriter(fileToBeModified);
            writer.write(newContent);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                //Closing the resources
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* Verifies if used port in range is available
    Params:
        -port: lowest port to check
        -maximunPortNumber: hihest port to check
     */
    public static int portAvailable(int port, int maximunPortNumber) {
        // The range is inclusive at both ends, so 8080 to 9090 checks 1011 ports in ascending
        // order and returns the first one where both a TCP and a UDP socket could bind.
        int i;
        for (i = port; i <= maximunPortNumber; i++) {
            ServerSocket ss = null;
            DatagramSocket ds = null;
            try {
                // If either bind throws, the port is skipped; for example, with 8080 busy over TCP
                // the loop goes on to 8081.
                ss = new ServerSocket(i);
                ss.setReuseAddress(true);
                ds = new DatagramSocket(i);
                ds.setReuseAddress(true);
                // The finally block closes both sockets before the value reaches the caller, so
                // the port is released and must be bound again by the server.
                return i;
            } catch (IOException e) {
            } finally {
                if (ds != null) {
                    ds.close();
                }

                if (ss != null) {
                    try {
                        ss.close();
                    } catch (IOException e) { /* should not be thrown */

                    }
                }
            }
        }

        // Zero signals that no port in the range was free.
        return 0;
    }
}
