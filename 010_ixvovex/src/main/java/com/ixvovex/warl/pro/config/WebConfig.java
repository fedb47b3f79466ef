/*
 * Mutable holder for three directory and file path strings; each getter returns null until its
 * setter is called.
 */
package com.ixvovex.warl.pro.config;

public class WebConfig {
    private String tempDir;
    private String appDir;
    private String warLauncherConfigFile;

    public String getTempDir() {
        return tempDir;
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    public String getAppDir() {
        return appDir;
    }

    /**
     * Read by WebApp as the directory holding each war file.
     */
    public void setAppDir(String appDir) {
        this.appDir = appDir;
    }

    public String getWarLauncherConfigFile() {
        return warLauncherConfigFile;
    }

    public void setWarLauncherConfigFile(String warLauncherConfigFile) {
        this.warLauncherConfigFile = warLauncherConfigFile;
    }
}
