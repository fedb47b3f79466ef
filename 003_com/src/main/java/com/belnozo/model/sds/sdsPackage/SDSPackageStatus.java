/*
 * Lists the states a package run can report, each with an HTTP-style numeric code and a
 * description. Codes are shared: 200 marks success, 202 every in-progress step and 500 every
 * failure. A code therefore gives only the category, while the constant names the exact step.
 * fromCode converts a code back to a constant, and toString yields the constant name.
 */
package com.belnozo.model.sds.sdsPackage;

public enum SDSPackageStatus {

    // 2xx Success
    SDS_OK(200, "Success"),
    /**
     * Must stay the first constant with code 202, because fromCode returns the first match in
     * declaration order.
     */
    SDS_IN_PROGRESS(202, "In Progress"),

    // 5xx Error
    SDS_ERROR(500, "Error"),

    // 202 In Progress
    SDS_PACKAGE_DOWNLOADING(202, "Package downloading"),
    SDS_PACKAGE_ACCEPTED(202, "Package execution accepted"),
    SDS_PACKAGE_STARTED(202, "Package execution started"),
    SDS_PACKAGE_VALIDATING(202, "Validating device matching"),
    SDS_PACKAGE_VALIDATE_OK(202, "Package validation successful"),
    SDS_PACKAGE_EXTRACTING(202, "Extracting ZIP package"),
    SDS_PACKAGE_EXTRACT_SUCCESS(202, "ZIP package extracted successfully"),
    SDS_FIRMWARE_UPGRADE_START(202, "Firmware upgrade started"),
    SDS_FIRMWARE_UPDATING(202, "Firmware upgrade in progress, sending data to device"),
    SDS_FIRMWARE_WAITING(202, "Processing for firmware upgrade"),
    SDS_FIRMWARE_ERROR_REPORT(202, "Firmware upgrade error report"),
    SDS_FIRMWARE_UPGRADE_FINISHED(202, "Firmware upgrade finished"),
    SDS_CONFIG_STARTED(202, "Configuration started"),
    SDS_CONFIG_APPLYING(202, "Applying configuration file, sending data to device"),
    SDS_CONFIG_WAITING(202, "Processing for configuration"),
    SDS_CONFIG_ERROR_REPORT(202, "Configuration list error commands"),
    SDS_CONFIG_FINISHED(202, "Configuration finished"),
    SDS_DEVICE_RESETTING(202, "Device reset command sent"),
    SDS_PACKAGE_COMPLETED(202, "Package executed successfully"),
    SDS_PACKAGE_REMOVED(202, "Forced package removed"),
    SDS_DEVICE_FORCE_REMOVED(202, "Device force removed after package completion"),

    // 500 Sub-states (execution errors)
    SDS_PACKAGE_NOT_FOUND(500, "Package file not found"),
    SDS_DEVICE_NOT_FOUND(500, "Device not found"),
    SDS_DEVICE_NOT_READY(500, "Device not available after firmware upgrade"),
    SDS_FIRMWARE_FAILED(500, "Firmware upgrade failed"),
    SDS_CONFIG_FAILED(500, "Configuration write failed"),
    SDS_RESET_FAILED(500, "Device reset failed"),
    SDS_EXTRACTION_FAILED(500, "ZIP extraction failed"),
    SDS_VALIDATION_FAILED(500, "Package validation failed");

    private final int code;
    private final String description;

    SDSPackageStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Scans values() in declaration order and returns the first constant with the given code. So
     * 200 gives SDS_OK, 202 gives SDS_IN_PROGRESS and 500 gives SDS_ERROR, never a sub-state. Any
     * other code, such as 404, also falls back to SDS_ERROR.
     */
    public static SDSPackageStatus fromCode(int code) {
        for (SDSPackageStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return SDS_ERROR;
    }

    /**
     * Returns the constant name, such as SDS_OK, rather than the description.
     */
    @Override
    public String toString() {
        return name();
    }
}
