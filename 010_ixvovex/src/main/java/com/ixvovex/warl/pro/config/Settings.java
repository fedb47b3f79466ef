/*
 * Builds file-system paths from two JVM system properties: the data directory and the install
 * directory. Every path except the web app path is that data directory plus File.separator-joined
 * names; on Unix a data directory of "/d" gives "/d/Config/warlauncher.properties". If the data
 * property is unset, getProperty returns null and concatenation produces a path starting with
 * "null".
 */
package com.ixvovex.warl.pro.config;

import java.io.File;

public class Settings {

    private static final String PRO_CONFIG_DIR_NAME = "Config";
    private static final String PRO_WEB_DIR_NAME = "web";
    private static final String PRO_FIRST_RUN_FLAG = "firstrun";
    private static final String WAR_LAUNCHER_CONFIG_FILE_NAME = "warlauncher.properties";
    private static final String CONNECTION_CONFIG_FILE_NAME = "connection.properties";

    public static String getWebAppPath() {
        // Returns the install directory unchanged, so this is null when that property is unset.
        return getProInstallDirectoryPath();
    }

    public static String getWebTempDirPath() {
        return getProDataDirectoryPath() + File.separator + PRO_WEB_DIR_NAME;
    }

    public static String getWarLauncherConfigPath() {
        return getProDataConfigDirPath() + File.separator + WAR_LAUNCHER_CONFIG_FILE_NAME;
    }

    public static String getProFirstRunFlagFilePath() {
        return getProDataConfigDirPath() + File.separator + PRO_FIRST_RUN_FLAG;
    }

    public static String getProDataDirectoryPath() {
        return System.getProperty("com.ixvovex.pro.PRODataDirectory");
    }

    /**
     * Shared parent of the launcher config, first-run flag and connection config paths.
     */
    private static String getProDataConfigDirPath() {
        return getProDataDirectoryPath() + File.separator + PRO_CONFIG_DIR_NAME;
    }

    private static String getProInstallDirectoryPath() {
        return System.getProperty("com.ixvovex.pro.PROInstallDirectory");
    }

    public static String getConnectionConfigPath() {
        return getProDataConfigDirPath() + File.separator + CONNECTION_CONFIG_FILE_NAME;
    }
}
