/*
 * Entry point that clears the web temp folder on a first run, sets the run mode and points a
 * WebConfig at paths from Settings. It then starts Jetty through JettyStarterWrapper and stops it
 * again from a JVM shutdown hook. A failed start logs the error and exits with status -1.
 */
package com.ixvovex.warl.pro;

import com.ixvovex.warl.pro.config.Settings;
import com.ixvovex.warl.pro.config.WebConfig;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarLauncher {
    private static final Logger logger = LoggerFactory.getLogger(WarLauncher.class);

    public static void main(String[] args) {
        start(args);
        // The hook is registered only after start returns; a failed start has already called
        // System.exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> WarLauncher.stop()));
    }

    public static void start(String[] args) {
        logger.info("Starting...");
        try {
            WebConfig config = new WebConfig();
            cleanWebTempFolder();

            System.setProperty("run.mode", "production");

            config.setAppDir(Settings.getWebAppPath());
            config.setTempDir(Settings.getWebTempDirPath());
            config.setWarLauncherConfigFile(Settings.getWarLauncherConfigPath());

            JettyStarterWrapper.start(config);
        } catch (Exception ex) {
            logger.error("Caught exception " + ex.getMessage(), ex);
            System.exit(-1);
        }
    }

    public static void stop() {
        stop(null);
    }

    /**
     * This runs inside the shutdown hook, where System.exit would block, so a failure uses
     * Runtime.halt, which ends the JVM at once.
     */
    public static void stop(String[] args) {
        try {
            JettyStarterWrapper.stop();
        } catch (Exception ex) {
            logger.error("Caught exception " + ex.getMessage(), ex);
            Runtime.getRuntime().halt(-1);
        }
    }

    /**
     * Acts only when the first-run flag file exists: it removes the flag, deletes the temp
     * directory with its contents and recreates it empty.
     */
    private static void cleanWebTempFolder() {
        File firstRunFlag = new File(Settings.getProFirstRunFlagFilePath());
        File webTemp = new File(Settings.getWebTempDirPath());

        if (firstRunFlag.exists()) {
            logger.trace("Running a fresh installation, let's clean up temp dir.");
            FileUtils.deleteQuietly(firstRunFlag);
            try {
                FileUtils.deleteDirectory(webTemp);
            } catch (IOException e) {
                throw new IllegalStateException("Could not delete " + webTemp, e);
            }
            createDirOrFail(webTemp);
        } else {
            logger.trace("Not a fresh installation, skipping clean up.");
        }
    }

    private static File createDirOrFail(File dir) {
        // mkdirs also returns false when the directory already exists, so that case throws too.
        if (!dir.mkdirs()) {
            throw new IllegalStateException("Could not create directory " + dir);
        } else {
            logger.info("Created directory {}", dir);
            return dir;
        }
    }


}
