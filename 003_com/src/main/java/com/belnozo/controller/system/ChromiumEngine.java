/*
 * Creates and manages four separate Chromium engines (primary, secondary, third and FWU), each
 * with one current browser, behind a lazily created singleton. start reads secure-mode, zoom,
 * debugging-port and Chromium-path settings from ConfigProps, then calls each setUp method for any
 * engine that is still null. Callers then use the get…Browser methods, which reuse or replace an
 * engine's browser depending on the caller's class name. shutdown writes the live zoom levels back
 * to ConfigProps, then closes every browser, clears cookies and closes each engine. BrowserClosed
 * listeners clear the browser fields, so a closed browser never stays cached.
 */
package com.belnozo.controller.system;

import com.belnozo.controller.security.SecurityHandler;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.utilities.Log;
import com.belnozo.view.jxbrowser.swing.ExpandableTerminalPage;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.Language;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.engine.event.EngineClosed;
import com.teamdev.jxbrowser.engine.event.EngineCrashed;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.net.event.RequestCompleted;
import com.teamdev.jxbrowser.permission.PermissionType;
import com.teamdev.jxbrowser.permission.callback.RequestPermissionCallback;
import com.teamdev.jxbrowser.zoom.Zoom;
import com.teamdev.jxbrowser.zoom.ZoomLevel;
import com.teamdev.jxbrowser.zoom.ZoomLevels;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ChromiumEngine
{
    private static final String CLASS_NAME = ChromiumEngine.class.getSimpleName();
    /**
     * Created on the first getInstance call and dropped by removeInstance; every caller between
     * those two points shares this one object.
     */
    private static ChromiumEngine sInstance = null;

    /**
     * One engine per role; each stays null until its setUp method runs from start, and shutdown
     * sets it back to null.
     */
    private Engine mJxPrimaryEngine = null;
    private Engine mJxSecondaryEngine = null;
    private Engine mJxThirdEngine = null;
    private Engine mJxFWUEngine = null;

    /**
     * Each browser field holds the current browser of its engine and is set to null by that
     * browser's BrowserClosed listener.
     */
    private Browser mJxPrimaryBrowser = null;
    /**
     * Class name of the caller that last requested this browser; an empty value means the browser
     * was made by setUp and not yet claimed by any caller.
     */
    private String mPrimaryLoaderName = "";
    private Browser mJxSecondaryBrowser = null;
    private String mSecondaryLoaderName = "";
    private Browser mJxThirdBrowser = null;
    private String mThirdLoaderName = "";
    private Browser mJxFWUBrowser = null;
    private String mFWULoaderName = "";

    private boolean mIsDeveloperMode = false;
    /**
     * Stays false unless start validates the security key and the configuration marks a secure
     * user.
     */
    private boolean mIsFRSSecureMode = false;

    /**
     * Default zoom per engine, converted from the configured percentages in start and refreshed by
     * SaveAllDefaultZoomLevels.
     */
    private ZoomLevel mPrimaryDefaultZoomLevel;
    private ZoomLevel mSecondaryDefaultZoomLevel;
    private ZoomLevel mThirdDefaultZoomLevel;
    private ZoomLevel mFWUDefaultZoomLevel;
    /**
     * Each engine's zoom-level settings, captured in setUp so a new default can be pushed to the
     * engine later without going through a browser.
     */
    private ZoomLevels mJxPrimaryZoomLevels = null;
    private ZoomLevels mJxSecondaryZoomLevels = null;
    private ZoomLevels mJxThirdZoomLevels = null;
    private ZoomLevels mJxFWUZoomLevels = null;
    /**
     * Copied from start so the get…Browser methods know whether to log each new browser's remote
     * debugging URL.
     */
    private boolean mSeleniumEnable = false;
    /**
     * Overwritten by every completed request on the primary engine, so it always holds the most
     * recent status; it reads 200 before any request has finished.
     */
    private int primaryLastResponseCode = 200;

    /**
     * Private so getInstance is the only way to get an instance.
     */
    private ChromiumEngine() {}

    public static ChromiumEngine getInstance() {
        // Creates the instance on the first call only; later calls return the same object until
        // removeInstance clears it.
        if (sInstance == null) { //if there is no instance available... create new one
            sInstance = new ChromiumEngine();
        }

        return sInstance;
    }

    //destroy instance
    public static void removeInstance() {
        // Sets the engine, browser and loader-name fields to null or empty and drops the
        // singleton, without calling close on any engine; shutdown is the method that closes them.
        // The next getInstance call builds a fresh object with no engines.
        if (sInstance != null) {
            sInstance.mJxPrimaryEngine = null;
            sInstance.mJxPrimaryBrowser = null;
            sInstance.mPrimaryLoaderName = "";

            sInstance.mJxSecondaryEngine = null;
            sInstance.mJxSecondaryBrowser = null;
            sInstance.mSecondaryLoaderName = "";

            sInstance.mJxThirdEngine = null;
            sInstance.mJxThirdBrowser = null;
            sInstance.mThirdLoaderName = "";

            sInstance.mJxFWUEngine = null;
            sInstance.mJxFWUBrowser = null;
            sInstance.mFWULoaderName = "";

            sInstance = null;
        }
    }

    /**
     * Always returns true. Secure mode, default zooms and ports are read before any engine is
     * built, because the setUp methods use the zoom fields and the ports. An engine that already
     * exists is kept as is, so calling start again without shutdown creates nothing new.
     */
    public boolean start(boolean bIsDevMode, FrontEndLanguage lang, boolean seleniumEnable) {
        mIsDeveloperMode = bIsDevMode;
        mSeleniumEnable = seleniumEnable;
        try {
            // Secure mode is taken from the configuration only when the stored key validates
            // against this machine's token; otherwise the flag keeps its current value.
            String securityKey = ConfigProps.get().getSecurityKey();
            String computerToken = SecurityHandler.getUnprocessedComputerToken();
            if (SecurityHandler.isValidKey(securityKey, computerToken)) {
                mIsFRSSecureMode = ConfigProps.get().getSecureUser();
            }
        } catch (Exception e) {
            // Any failure while reading or validating the key is logged and ignored, so startup
            // goes on without secure mode.
            Log.debug(CLASS_NAME, "Failed to retrieve secure mode state. Default to false.");
            Log.debug(CLASS_NAME, e.getMessage());
        }

        // Each configured percentage is snapped to a fixed ZoomLevel step; for example a stored 60
        // becomes P_67.
        int iDefaultZoomLevel = ConfigProps.get().getPrimaryZoomLevel();
        mPrimaryDefaultZoomLevel = convertToZoomLevel(iDefaultZoomLevel);
        iDefaultZoomLevel = ConfigProps.get().getSecondaryZoomLevel();
        mSecondaryDefaultZoomLevel = convertToZoomLevel(iDefaultZoomLevel);
        iDefaultZoomLevel = ConfigProps.get().getThirdZoomLevel();
        mThirdDefaultZoomLevel = convertToZoomLevel(iDefaultZoomLevel);
        iDefaultZoomLevel = ConfigProps.get().getFWUZoomLevel();
        mFWUDefaultZoomLevel = convertToZoomLevel(iDefaultZoomLevel);

        int iPrimarySeleniumPort = ConfigProps.get().getPrimarySeleniumPort();
        int iSecondarySeleniumPort = ConfigProps.get().getSecondarySeleniumPort();
        int iThirdSeleniumPort = ConfigProps.get().getThirdSeleniumPort();
        int iFWUSeleniumPort = ConfigProps.get().getFWUSeleniumPort();
        String jxBrowserExtractPath = ConfigProps.get().getJxBrowserExtractPath();
        // A path of "default" in any letter case, or an empty path, means no chromiumDir is
        // passed, so the library falls back to its own Chromium location.
        boolean isNoPath = jxBrowserExtractPath.equalsIgnoreCase("default") || jxBrowserExtractPath.equalsIgnoreCase("");

        //Primary Browser
        if (mJxPrimaryEngine == null) {
            // The primary engine is built first; isRunning looks only at this engine.
            setUpPrimaryBrowser(isNoPath, seleniumEnable, lang, iPrimarySeleniumPort, jxBrowserExtractPath);
        }

        //Secondary Browser
        if (mJxSecondaryEngine == null) {
            setUpSecondaryBrowser(isNoPath, seleniumEnable, lang, iSecondarySeleniumPort, jxBrowserExtractPath);
        }

        //Third Browser
        if (mJxThirdEngine == null) {
            setUpThirdBrowser(isNoPath, seleniumEnable, lang, iThirdSeleniumPort, jxBrowserExtractPath);
        }

        //FWU Browser
        if (mJxFWUEngine == null) {
            setUpFWUBrowser(isNoPath, seleniumEnable, lang, iFWUSeleniumPort, jxBrowserExtractPath);
        }
        return true;
    }

    /**
     * Builds the primary engine with hardware-accelerated rendering and a user data directory
     * inside the app data folder. It then adds lifecycle logging, a response-code listener and a
     * permission policy, and creates a first browser with no loader name. The four branches differ
     * only in whether chromiumDir and remoteDebuggingPort are set.
     */
    public void setUpPrimaryBrowser(boolean isNoPath, boolean seleniumEnable, FrontEndLanguage lang, int iSeleniumPort, String jxBrowserExtractPath) {
        EngineOptions options = null;
        if (isNoPath) {
            if (seleniumEnable == true) {
                // The debugging port is added only when Selenium is enabled. If lang has no
                // matching library Language, the engine uses US English.
                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .userDataDir(Paths.get(AppDataProps.get().getAppDataPath() + File.separator + "jxBrowserData"))
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .remoteDebuggingPort(iSeleniumPort)
                        .build();
            } else {
                // Same options as above, without a remote debugging port.
                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .userDataDir(Paths.get(AppDataProps.get().getAppDataPath() + File.separator + "jxBrowserData"))
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .build();
            }
        } else {
            // A custom Chromium directory is used only when the configured path is not empty or
            // "default".
            Path pathJxBrowser = Paths.get(jxBrowserExtractPath);
            if (seleniumEnable == true) {
                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .chromiumDir(pathJxBrowser)
                        .userDataDir(Paths.get(AppDataProps.get().getAppDataPath() + File.separator + "jxBrowserData"))
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .remoteDebuggingPort(iSeleniumPort)
                        .build();
            } else {
                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .chromiumDir(pathJxBrowser)
                        .userDataDir(Paths.get(AppDataProps.get().getAppDataPath() + File.separator + "jxBrowserData"))
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .build();
            }
        }
        // The engine must exist before any listener, callback or browser can be attached to it, so
        // every later step depends on this call.
        mJxPrimaryEngine = Engine.newInstance(options);

        // The closed and crashed handlers only log; they do not clear mJxPrimaryEngine, so
        // isRunning relies on isClosed to notice a dead engine.
        mJxPrimaryEngine.on(EngineClosed.class, event -> {
            Log.info(CLASS_NAME, "Primary engine is closed");
            Log.info(CLASS_NAME, event.toString());
        });
        mJxPrimaryEngine.on(EngineCrashed.class, event -> {
            Log.info(CLASS_NAME, "Primary engine is crashed");
            Log.info(CLASS_NAME, event.toString());
            Log.info(CLASS_NAME, Integer.toString(event.exitCode()));
        });

        // Every finished network request on this engine overwrites primaryLastResponseCode, so the
        // stored value always comes from the latest request, not from the main page.
        mJxPrimaryEngine.network()
                .on(RequestCompleted.class, event -> {
                    event.urlRequest();
                    int responseCode = event.responseCode();
                    primaryLastResponseCode = responseCode;
                });
        // The permission policy applies to every browser of the primary engine; the other three
        // engines get no callback in this class.
        mJxPrimaryEngine.permissions()
                .set(RequestPermissionCallback.class, (params, tell) -> {
                    // If the requested permission is VIDEO_CAPTURE, we grant it,
                    // otherwise we deny any other requested permission.
                    PermissionType type = params.permissionType();
                    if (type == PermissionType.VIDEO_CAPTURE) {
                        tell.grant();
                    }
                    else {
                        tell.deny();
                    }
                });

        // Created with an empty loader name, so a later getPrimaryBrowser call with a non-empty
        // class name closes this browser and makes a new one.
        mJxPrimaryBrowser = mJxPrimaryEngine.newBrowser();

        // Clearing the field on close makes the next getPrimaryBrowser call build a new browser
        // instead of returning a closed one.
        mJxPrimaryBrowser.on(BrowserClosed.class, event -> {
            Log.info(CLASS_NAME, "Primary browser is closed");
            Log.info(CLASS_NAME, event.toString());
            mJxPrimaryBrowser = null;
        });

        // The engine default set here applies to browsers created from now on; the browser made
        // just above may not pick it up.
        mJxPrimaryZoomLevels = mJxPrimaryEngine.zoomLevels();
        mJxPrimaryZoomLevels.defaultLevel(mPrimaryDefaultZoomLevel);
    }

    /**
     * Builds the secondary engine with hardware-accelerated rendering and web security turned off.
     * Unlike the primary engine, it sets no user data directory, no network listener and no
     * permission callback. The rest of the setup matches setUpPrimaryBrowser: the options branch
     * on the Chromium path and on Selenium, then come logging listeners, a first browser and the
     * default zoom.
     */
    public void setUpSecondaryBrowser(boolean isNoPath, boolean seleniumEnable, FrontEndLanguage lang, int iSeleniumPort, String jxBrowserExtractPath) {
        EngineOptions options = null;
        if (isNoPath) {
            if (seleniumEnable == true) {
                // The debugging port is taken from the secondary Selenium setting, so every engine
                // needs its own port when Selenium is on.
                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .disableWebSecurity()
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .remoteDebuggingPort(iSeleniumPort)
                        .build();
            } else {
                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .disableWebSecurity()
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .build();
            }
        } else {
            Path pathJxBrowser = Paths.get(jxBrowserExtractPath);
            if (seleniumEnable == true) {
                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .chromiumDir(pathJxBrowser)
                        .disableWebSecurity()
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .remoteDebuggingPort(iSeleniumPort)
                        .build();
            } else {
                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .chromiumDir(pathJxBrowser)
                        .disableWebSecurity()
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .build();
            }
        }
        // Replaces any earlier reference in mJxSecondaryEngine; start calls this only while that
        // field is null.
        mJxSecondaryEngine = Engine.newInstance(options);

        mJxSecondaryEngine.on(EngineClosed.class, event -> {
            Log.info(CLASS_NAME, "Secondary engine is closed");
            Log.info(CLASS_NAME, event.toString());
        });
        mJxSecondaryEngine.on(EngineCrashed.class, event -> {
            Log.info(CLASS_NAME, "Secondary engine is crashed");
            Log.info(CLASS_NAME, event.toString());
            Log.info(CLASS_NAME, Integer.toString(event.exitCode()));
        });

        // The first browser has an empty loader name, just like the primary one.
        mJxSecondaryBrowser = mJxSecondaryEngine.newBrowser();

        mJxSecondaryBrowser.on(BrowserClosed.class, event -> {
            Log.info(CLASS_NAME, "Secondary browser is closed");
            Log.info(CLASS_NAME, event.toString());
            mJxSecondaryBrowser = null;
        });

        // Applies the configured secondary default zoom to this engine's browsers.
        mJxSecondaryZoomLevels = mJxSecondaryEngine.zoomLevels();
        mJxSecondaryZoomLevels.defaultLevel(mSecondaryDefaultZoomLevel);
    }

    /**
     * Same setup as setUpSecondaryBrowser, using the third engine's fields, zoom default and
     * Selenium port.
     */
    public void setUpThirdBrowser(boolean isNoPath, boolean seleniumEnable, FrontEndLanguage lang, int iSeleniumPort, String jxBrowserExtractPath) {
        EngineOptions options = null;
        if (isNoPath) {
            if (seleniumEnable == true) {
                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .disableWebSecurity()
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .remoteDebuggingPort(iSeleniumPort)
                        .build();
            } else {
                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .disableWebSecurity()
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .build();
            }
        } else {
            Path pathJxBrowser = Paths.get(jxBrowserExtractPath);
            if (seleniumEnable == true) {
                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .chromiumDir(pathJxBrowser)
                        .disableWebSecurity()
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .remoteDebuggingPort(iSeleniumPort)
                        .build();
            } else {
                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .chromiumDir(pathJxBrowser)
                        .disableWebSecurity()
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .build();
            }
        }
        // Stores the new engine in mJxThirdEngine, which getThirdBrowser and shutdown both read.
        mJxThirdEngine = Engine.newInstance(options);

        mJxThirdEngine.on(EngineClosed.class, event -> {
            Log.info(CLASS_NAME, "Third engine is closed");
            Log.info(CLASS_NAME, event.toString());
        });
        mJxThirdEngine.on(EngineCrashed.class, event -> {
            Log.info(CLASS_NAME, "Third engine is crashed");
            Log.info(CLASS_NAME, event.toString());
            Log.info(CLASS_NAME, Integer.toString(event.exitCode()));
        });

        mJxThirdBrowser = mJxThirdEngine.newBrowser();

        mJxThirdBrowser.on(BrowserClosed.class, event -> {
            Log.info(CLASS_NAME, "Third browser is closed");
            Log.info(CLASS_NAME, event.toString());
            mJxThirdBrowser = null;
        });

        mJxThirdZoomLevels = mJxThirdEngine.zoomLevels();
        mJxThirdZoomLevels.defaultLevel(mThirdDefaultZoomLevel);
    }

    /**
     * Same setup as setUpSecondaryBrowser, except that every branch uses OFF_SCREEN rendering
     * instead of hardware acceleration.
     */
    public void setUpFWUBrowser(boolean isNoPath, boolean seleniumEnable, FrontEndLanguage lang, int iSeleniumPort, String jxBrowserExtractPath) {
        EngineOptions options = null;
        if (isNoPath) {
            if (seleniumEnable == true) {
                // OFF_SCREEN is the only rendering difference between this engine and the
                // secondary and third engines.
                options = EngineOptions.newBuilder(RenderingMode.OFF_SCREEN)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .disableWebSecurity()
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .remoteDebuggingPort(iSeleniumPort)
                        .build();
            } else {
                options = EngineOptions.newBuilder(RenderingMode.OFF_SCREEN)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .disableWebSecurity()
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .build();
            }
        } else {
            Path pathJxBrowser = Paths.get(jxBrowserExtractPath);
            if (seleniumEnable == true) {
                options = EngineOptions.newBuilder(RenderingMode.OFF_SCREEN)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .chromiumDir(pathJxBrowser)
                        .disableWebSecurity()
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .remoteDebuggingPort(iSeleniumPort)
                        .build();
            } else {
                options = EngineOptions.newBuilder(RenderingMode.OFF_SCREEN)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .chromiumDir(pathJxBrowser)
                        .disableWebSecurity()
                        .allowFileAccessFromFiles()
                        .language(Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .addSwitch("--do-not-de-elevate")
                        .build();
            }
        }
        // Holds the FWU engine, which getFWUBrowser later uses to create browsers.
        mJxFWUEngine = Engine.newInstance(options);

        mJxFWUEngine.on(EngineClosed.class, event -> {
            Log.info(CLASS_NAME, "FWU engine is closed");
            Log.info(CLASS_NAME, event.toString());
        });
        mJxFWUEngine.on(EngineCrashed.class, event -> {
            Log.info(CLASS_NAME, "FWU engine is crashed");
            Log.info(CLASS_NAME, event.toString());
            Log.info(CLASS_NAME, Integer.toString(event.exitCode()));
        });

        mJxFWUBrowser = mJxFWUEngine.newBrowser();

        mJxFWUBrowser.on(BrowserClosed.class, event -> {
            Log.info(CLASS_NAME, "FWU browser is closed");
            Log.info(CLASS_NAME, event.toString());
            mJxFWUBrowser = null;
        });

        mJxFWUZoomLevels = mJxFWUEngine.zoomLevels();
        mJxFWUZoomLevels.defaultLevel(mFWUDefaultZoomLevel);
    }

    /**
     * Always returns true. The zoom levels are read first because closing the browsers fires the
     * BrowserClosed listeners, which null the browser fields. Each engine is then closed in turn:
     * its browsers first, then its cookies, then the engine itself. Engines that are already null
     * are skipped, so a second call only saves the settings again.
     */
    public boolean shutdown() {

        //Save Zoom levels of all browsers.
        if (mJxPrimaryBrowser != null) ConfigProps.get().setPrimaryZoomLevel(String.valueOf(convertToZoomNumber(mJxPrimaryBrowser.zoom().level())));
        if (mJxSecondaryBrowser != null) ConfigProps.get().setSecondaryZoomLevel(String.valueOf(convertToZoomNumber(mJxSecondaryBrowser.zoom().level())));
        if (mJxThirdBrowser != null) ConfigProps.get().setThirdZoomLevel(String.valueOf(convertToZoomNumber(mJxThirdBrowser.zoom().level())));
        if (mJxFWUBrowser != null) ConfigProps.get().setFWUZoomLevel(String.valueOf(convertToZoomNumber(mJxFWUBrowser.zoom().level())));

        // Saving after all four setters writes every updated zoom in a single save call.
        ConfigProps.get().Save();

        //upon terminating, remove all browser and data.
        if (mJxPrimaryEngine != null) {
            // Closes every browser the engine still holds, including a secondary browser left open
            // for the expandable terminal page, before the engine itself is closed.
            mJxPrimaryEngine.browsers().forEach(browser -> {
                browser.close();
            });
            // Cookies are deleted while the engine is still open, since the engine's cookie store
            // is needed to remove them.
            mJxPrimaryEngine.cookieStore().deleteAll();
            mJxPrimaryEngine.close();
            // Nulling the engine and resetting the loader name lets a later start call build it
            // again from scratch.
            mJxPrimaryEngine = null;
            mPrimaryLoaderName = "";
        }
        if (mJxSecondaryEngine != null) {
            mJxSecondaryEngine.browsers().forEach(browser -> {
                browser.close();
            });
            mJxSecondaryEngine.cookieStore().deleteAll();
            mJxSecondaryEngine.close();
            mJxSecondaryEngine = null;
            mSecondaryLoaderName = "";
        }
        if (mJxThirdEngine != null) {
            mJxThirdEngine.browsers().forEach(browser -> {
                browser.close();
            });
            mJxThirdEngine.cookieStore().deleteAll();
            mJxThirdEngine.close();
            mJxThirdEngine = null;
            mThirdLoaderName = "";
        }
        if (mJxFWUEngine != null) {
            mJxFWUEngine.browsers().forEach(browser -> {
                browser.close();
            });
            mJxFWUEngine.cookieStore().deleteAll();
            mJxFWUEngine.close();
            mJxFWUEngine = null;
            mFWULoaderName = "";
        }
        return true;
    }

    public boolean isRunning() {
        // True only while the primary engine exists and has not been closed; the state of the
        // other three engines is not checked.
        if (mJxPrimaryEngine != null && mJxPrimaryEngine.isClosed() == false)
            return true;
        else
            return false;
    }

    public Engine getPrimaryEngine() {
        return mJxPrimaryEngine;
    }

    /**
     * Returns the primary browser, which stays the same for one caller name. The name is compared
     * without regard to letter case. A different name closes the current browser and creates a new
     * one. The engine must already exist, because newBrowser is called on it with no null check.
     */
    public Browser getPrimaryBrowser(String className) {
        if (mJxPrimaryBrowser != null) {
            //Close previous requested browser.
            if (mPrimaryLoaderName.equalsIgnoreCase(className)) {
                // Same caller (for example "LoginPage" then "loginpage"), so the existing browser
                // and its page state are reused.
                return mJxPrimaryBrowser;
            } else {
                // The old browser is closed before the replacement is created, so only one primary
                // browser is open at a time.
                mJxPrimaryBrowser.close();
            }
        }

        // Recorded before the browser is built, so the next call with the same name returns the
        // browser built below.
        mPrimaryLoaderName = className;

        //Load new browser.
        mJxPrimaryBrowser = mJxPrimaryEngine.newBrowser();

        // The listener is attached to each new browser, because each earlier listener belonged to
        // a browser that is now closed.
        mJxPrimaryBrowser.on(BrowserClosed.class, event -> {
            Log.info(CLASS_NAME, "Primary browser is closed");
            Log.info(CLASS_NAME, event.toString());
            mJxPrimaryBrowser = null;
        });

        // The debugging URL is only logged, and only when start was given seleniumEnable; it lets
        // an external driver find this browser.
        if(mSeleniumEnable)
            mJxPrimaryBrowser.devTools().remoteDebuggingUrl().ifPresent(url -> {
                Log.info(CLASS_NAME, "mJxPrimaryBrowser.remoteDebuggingUrl");
                Log.info(CLASS_NAME, url);
            });

        return mJxPrimaryBrowser;
    }

    /**
     * Requires a live primary browser; this method and the two after it dereference the field
     * without a null check.
     */
    public Zoom getPrimaryBrowserZoom() {
        return mJxPrimaryBrowser.zoom();
    }

    /**
     * Reports the primary browser's live zoom as a step percentage, e.g. P_90 gives 90.
     */
    public int getPrimaryZoomLevel() {
        return convertToZoomNumber(mJxPrimaryBrowser.zoom().level());
    }

    /**
     * Same number as getPrimaryZoomLevel with a percent sign added, e.g. "110%".
     */
    public String getPrimaryZoomPercent() {
        int izoom = convertToZoomNumber(mJxPrimaryBrowser.zoom().level());
        return String.valueOf(izoom) + "%";
    }

    /**
     * Uses the browser's live zoom when a browser exists and otherwise keeps currentDefault. It
     * then makes that level the engine-wide default when the engine's ZoomLevels were captured,
     * and returns the level so the caller can store it.
     */
    private ZoomLevel updateAndGetZoomLevel(Browser browser, ZoomLevels zoomLevels, ZoomLevel currentDefault) {
        ZoomLevel level = (browser != null) ? browser.zoom().level() : currentDefault;
        if (zoomLevels != null) {
            zoomLevels.defaultLevel(level);
        }
        return level;
    }

    /**
     * Refreshes the four in-memory defaults from whatever the browsers show right now; nothing is
     * written to ConfigProps here, since shutdown does that.
     */
    public void SaveAllDefaultZoomLevels() {
        mPrimaryDefaultZoomLevel = updateAndGetZoomLevel(mJxPrimaryBrowser, mJxPrimaryZoomLevels, mPrimaryDefaultZoomLevel);
        mSecondaryDefaultZoomLevel = updateAndGetZoomLevel(mJxSecondaryBrowser, mJxSecondaryZoomLevels, mSecondaryDefaultZoomLevel);
        mThirdDefaultZoomLevel = updateAndGetZoomLevel(mJxThirdBrowser, mJxThirdZoomLevels, mThirdDefaultZoomLevel);
        mFWUDefaultZoomLevel = updateAndGetZoomLevel(mJxFWUBrowser, mJxFWUZoomLevels, mFWUDefaultZoomLevel);
    }

    /**
     * Works like getPrimaryBrowser, with one exception. When the current browser belongs to the
     * expandable terminal page, it is left open while a new browser takes the field, so two
     * secondary browsers can be open at the same time.
     */
    public Browser getSecondaryBrowser(String className) {
        if (mJxSecondaryBrowser != null) {
            //Close previous requested browser except for the expandable terminal page.
            if (mSecondaryLoaderName.equalsIgnoreCase(className)) {
                return mJxSecondaryBrowser;
            } else {
                // Compares against the fully qualified class name, so callers must pass getName(),
                // not getSimpleName(), for this exception to apply.
                if (mSecondaryLoaderName.equalsIgnoreCase(ExpandableTerminalPage.class.getName()) == false) {
                    mJxSecondaryBrowser.close();
                }
            }
        }

        mSecondaryLoaderName = className;

        //Load new browser.
        mJxSecondaryBrowser = mJxSecondaryEngine.newBrowser();
        // Keeps the identity of this particular browser so its close listener can tell whether the
        // field still refers to it.
        final Browser secondaryBrowser = mJxSecondaryBrowser;

        mJxSecondaryBrowser.on(BrowserClosed.class, event -> {
            Log.info(CLASS_NAME, "Secondary browser is closed");
            Log.info(CLASS_NAME, event.toString());
            // A terminal-page browser left open earlier may close after a newer browser has taken
            // the field; this check stops that late close from clearing the newer one.
            if (mJxSecondaryBrowser == secondaryBrowser) {
                mJxSecondaryBrowser = null;
            }
        });

        // As with the primary browser, the remote debugging URL is only logged when Selenium was
        // enabled at start.
        if(mSeleniumEnable)
            mJxSecondaryBrowser.devTools().remoteDebuggingUrl().ifPresent(url -> {
                Log.info(CLASS_NAME, "mJxSecondaryBrowser.remoteDebuggingUrl");
                Log.info(CLASS_NAME, url);
            });

        return mJxSecondaryBrowser;
    }

    /**
     * Requires a live secondary browser; this method and the next two throw NullPointerException
     * after that browser has closed.
     */
    public Zoom getSecondaryBrowserZoom() {
        return mJxSecondaryBrowser.zoom();
    }

    /**
     * Example: a secondary browser at P_75 reports 75.
     */
    public int getSecondaryZoomLevel() {
        return convertToZoomNumber(mJxSecondaryBrowser.zoom().level());
    }

    /**
     * Example: P_150 gives "150%".
     */
    public String getSecondaryZoomPercent() {
        int izoom = convertToZoomNumber(mJxSecondaryBrowser.zoom().level());
        return String.valueOf(izoom) + "%";
    }

    /**
     * Same replacement rule as getPrimaryBrowser, applied to the third engine; the previous
     * browser is always closed when the caller name changes.
     */
    public Browser getThirdBrowser(String className) {
        if (mJxThirdBrowser != null) {
            //Close previous requested browser.
            if (mThirdLoaderName.equalsIgnoreCase(className)) {
                return mJxThirdBrowser;
            } else {
                mJxThirdBrowser.close();
            }
        }

        mThirdLoaderName = className;

        //Load new browser.
        mJxThirdBrowser = mJxThirdEngine.newBrowser();

        mJxThirdBrowser.on(BrowserClosed.class, event -> {
            Log.info(CLASS_NAME, "Third browser is closed");
            Log.info(CLASS_NAME, event.toString());
            mJxThirdBrowser = null;
        });

        if(mSeleniumEnable)
            mJxThirdBrowser.devTools().remoteDebuggingUrl().ifPresent(url -> {
                Log.info(CLASS_NAME, "mJxThirdBrowser.remoteDebuggingUrl");
                Log.info(CLASS_NAME, url);
            });

        return mJxThirdBrowser;
    }

    /**
     * Same replacement rule as getPrimaryBrowser, applied to the FWU engine, whose browsers render
     * off screen.
     */
    public Browser getFWUBrowser(String className) {
        if (mJxFWUBrowser != null) {
            //Close previous requested browser.
            if (mFWULoaderName.equalsIgnoreCase(className)) {
                return mJxFWUBrowser;
            } else {
                mJxFWUBrowser.close();
            }
        }

        mFWULoaderName = className;

        //Load new browser.
        mJxFWUBrowser = mJxFWUEngine.newBrowser();

        mJxFWUBrowser.on(BrowserClosed.class, event -> {
            Log.info(CLASS_NAME, "FWU browser is closed");
            Log.info(CLASS_NAME, event.toString());
            mJxFWUBrowser = null;
        });

        if(mSeleniumEnable)
            mJxFWUBrowser.devTools().remoteDebuggingUrl().ifPresent(url -> {
                Log.info(CLASS_NAME, "mJxFWUBrowser.remoteDebuggingUrl");
                Log.info(CLASS_NAME, url);
            });

        return mJxFWUBrowser;
    }

    public boolean IsDeveloperMode() {
        // Returns the flag exactly as it was passed to start; it is false before start runs.
        return mIsDeveloperMode;
    }

    public boolean IsSecureMode() {
        // Returns the flag computed in start; it is false unless the key check passed and the
        // configuration named a secure user.
        return mIsFRSSecureMode;
    }

    /**
     * Asks the page in mJxFrame for the current user role by running a JavaScript call inside the
     * header component's zone. Any role text that contains "admin" or "secure", such as
     * "superadmin", counts as a super user.
     */
    public boolean isSuperUserMode(Frame mJxFrame) {
        String jsString = "window.headerComponent.zone.run(() => window.headerComponent.component.getUserRole())";
        Object result = mJxFrame.executeJavaScript(jsString);
        // String.valueOf turns a null result into the text "null", which matches neither keyword,
        // so a missing role gives false.
        String role = String.valueOf(result);
        Log.info(CLASS_NAME, "User role: " + role);
        // The match is case-sensitive and checks substrings, so "Admin" does not match but
        // "secure_user" does.
        return (role.contains("admin") || role.contains("secure"));
    }

    /**
     * Rounds a configured percentage up to the next library zoom step: 60 becomes P_67, 100 stays
     * P_100, and 101 becomes P_110. Values of 25 or less, including zero and negatives, give P_25;
     * anything above 175 gives P_200.
     */
    private ZoomLevel convertToZoomLevel(int iLevel) {
        if (iLevel <= 25) return ZoomLevel.P_25;
        else if (iLevel > 25 && iLevel <= 33) return ZoomLevel.P_33;
        else if (iLevel > 33 && iLevel <= 50) return ZoomLevel.P_50;
        else if (iLevel > 50 && iLevel <= 67) return ZoomLevel.P_67;
        else if (iLevel > 67 && iLevel <= 75) return ZoomLevel.P_75;
        else if (iLevel > 75 && iLevel <= 80) return ZoomLevel.P_80;
        else if (iLevel > 80 && iLevel <= 90) return ZoomLevel.P_90;
        else if (iLevel > 90 && iLevel <= 100) return ZoomLevel.P_100;
        else if (iLevel > 100 && iLevel <= 110) return ZoomLevel.P_110;
        else if (iLevel > 110 && iLevel <= 125) return ZoomLevel.P_125;
        else if (iLevel > 125 && iLevel <= 150) return ZoomLevel.P_150;
        else if (iLevel > 150 && iLevel <= 175) return ZoomLevel.P_175;
        else return ZoomLevel.P_200;
    }

    /**
     * Returns the smallest step percentage whose ZoomLevel value is at least the value of level,
     * so any exact step maps back to its own number, e.g. P_33 to 33. Any level above P_175
     * returns 200. Passing the result to convertToZoomLevel gives back the same step.
     */
    private int convertToZoomNumber(ZoomLevel level) {
        if (level.value() <= ZoomLevel.P_25.value()) return 25;
        else if (level.value() <= ZoomLevel.P_33.value()) return 33;
        else if (level.value() <= ZoomLevel.P_50.value()) return 50;
        else if (level.value() <= ZoomLevel.P_67.value()) return 67;
        else if (level.value() <= ZoomLevel.P_75.value()) return 75;
        else if (level.value() <= ZoomLevel.P_80.value()) return 80;
        else if (level.value() <= ZoomLevel.P_90.value()) return 90;
        else if (level.value() <= ZoomLevel.P_100.value()) return 100;
        else if (level.value() <= ZoomLevel.P_110.value()) return 110;
        else if (level.value() <= ZoomLevel.P_125.value()) return 125;
        else if (level.value() <= ZoomLevel.P_150.value()) return 150;
        else if (level.value() <= ZoomLevel.P_175.value()) return 175;
        else return 200;
    }

    /**
     * Returns the status code of the last request the primary engine completed, or 200 if none has
     * finished yet.
     */
    public int getPrimaryLastResponseCode() {
        return primaryLastResponseCode;
    }

}
