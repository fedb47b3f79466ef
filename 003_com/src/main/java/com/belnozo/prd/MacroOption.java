/*
 * The firmware upgrade options a macro file sets for a PRD/service upgrade (MacroService fills them
 * in).
 */
package com.belnozo.prd;

import java.util.List;

public class MacroOption {
    private String md5;
    private List<String> blocks;
    private boolean checkPID;
    private boolean checkVersion;
    private boolean checkUpgradeApp;
    private boolean checkUpgradeBoot;

    public MacroOption(String md5, List<String> blocks, boolean checkPID, boolean checkVersion) {
        this.md5 = md5;
        this.blocks = blocks;
        this.checkPID = checkPID;
        this.checkVersion = checkVersion;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /** Blocks to send, each "label,pid" as the -block option of AladdinPrd. */
    public List<String> getBlocks() {
        return blocks;
    }

    public boolean isCheckPID() {
        return checkPID;
    }

    public void setCheckPID(boolean checkPID) {
        this.checkPID = checkPID;
    }

    public boolean isCheckVersion() {
        return checkVersion;
    }

    public void setCheckVersion(boolean checkVersion) {
        this.checkVersion = checkVersion;
    }

    public boolean isCheckUpgradeApp() {
        return checkUpgradeApp;
    }

    public void setCheckUpgradeApp(boolean checkUpgradeApp) {
        this.checkUpgradeApp = checkUpgradeApp;
    }

    public boolean isCheckUpgradeBoot() {
        return checkUpgradeBoot;
    }

    public void setCheckUpgradeBoot(boolean checkUpgradeBoot) {
        this.checkUpgradeBoot = checkUpgradeBoot;
    }
}
