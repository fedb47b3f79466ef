/*
 * State shared by the whole desktop tool (Model, FwuTab, FirmwareUpgradePage, DeviceFRS and
 * TerminalManagement), reached through Model.getInstance().getCommonData().
 */
package com.belnozo.model.data;

import com.belnozo.utilities.CryptographyUtil;

/** Shared state: number of HID upgrades running, and the sealed-tag checker. */
public class CommonData {
    private int numOfUpgradingHID;
    private CryptographyUtil cryptographyUtil;

    public synchronized void addUpgradingHID() {
        numOfUpgradingHID++;
    }

    public synchronized void removeUpgradingHID() {
        if (numOfUpgradingHID > 0) {
            numOfUpgradingHID--;
        }
    }

    public synchronized void setNumOfUpgradingHID(int n) {
        numOfUpgradingHID = n;
    }

    public synchronized int getNumOfUpgradingHID() {
        return numOfUpgradingHID;
    }

    /** Created on first use (it reads the sealed-tag list). */
    public synchronized CryptographyUtil getCryptographyUtil() {
        if (cryptographyUtil == null) {
            cryptographyUtil = new CryptographyUtil();
        }
        return cryptographyUtil;
    }
}
