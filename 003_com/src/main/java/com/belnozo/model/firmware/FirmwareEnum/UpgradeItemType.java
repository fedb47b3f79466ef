/*
 * Three markers that classify upgrade items; the enum holds no data or behavior.
 */
package com.belnozo.model.firmware.FirmwareEnum;

public enum UpgradeItemType {
    // type config properties
    CONFIG,

    // type info
    RELEASE_INFO,

    // type button Upgrade
    UPGRADE_BUTTON
}
