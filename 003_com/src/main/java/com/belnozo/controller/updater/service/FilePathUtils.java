/*
 * Maps server file names to local file locations and display names according to package type. Base
 * directories are built from the application data path when the class loads. Package and Firmware
 * share one folder, Asset has its own, and any other type goes to a relative temp folder. Both
 * methods strip one leading separator and keep only the text after the last forward or back slash.
 */
package com.belnozo.controller.updater.service;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.TextUtils;

import java.io.File;

/**
 * File Path Utilities
 *
 * Centralized file path calculation for different package types
 * ensuring consistent path management across the application.
 */
public class FilePathUtils {

    public static final String TEMP_DIR = "temp";
    /**
     * These initializers run when the class loads, so AppDataProps must already return its path
     * before FilePathUtils is first used.
     */
    public static final String PACKAGES_DIR = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository");
    public static final String FIRMWARE_DIR = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository");
    public static final String ASSETS_DIR = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/assets/HomeImages");

    /**
     * Construct local save path based on package type
     */
    public static String constructLocalSavePath(String fileName, String packageType) {

        final String finalFileName;

        // A null or empty name yields the bare directory followed by a separator.
        if (fileName != null && !fileName.isEmpty()) {

            String workingFileName = fileName;

            // Remove leading slash if present
            if (workingFileName.startsWith("/") || workingFileName.startsWith("\\")) {
                workingFileName = workingFileName.substring(1);
            }

            // Extract just the filename (last part after last slash)
            int lastSlash = Math.max(workingFileName.lastIndexOf('/'), workingFileName.lastIndexOf('\\'));
            // Taking the larger of the two indexes handles either separator. For example,
            // "/a/b\\c.zip" first loses its leading slash, and then "c.zip" is kept.
            if (lastSlash >= 0) {
                workingFileName = workingFileName.substring(lastSlash + 1);
            }

            finalFileName = workingFileName;
        } else {
            finalFileName = "";
        }

        // Switching on a null packageType throws NullPointerException, and an unrecognised type
        // falls through to the relative temp folder.
        switch (packageType) {
            case "Package":
                return PACKAGES_DIR + File.separator + finalFileName;

            case "Firmware":
                return FIRMWARE_DIR + File.separator + finalFileName;

            case "Asset":
                return ASSETS_DIR + File.separator + finalFileName;

            default:
                return TEMP_DIR + File.separator + finalFileName;
        }
    }

    /**
     * Extract display name from file path
     */
    public static String extractDisplayName(String filePath, String packageType) {
        // Unlike constructLocalSavePath, a null or empty path here returns "" rather than a folder
        // path.
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }

        // Remove leading slash if present
        String cleanPath = filePath.startsWith("/") || filePath.startsWith("\\")
                ? filePath.substring(1) : filePath;

        // Extract just the filename (last part after last slash)
        int lastSlash = Math.max(cleanPath.lastIndexOf('/'), cleanPath.lastIndexOf('\\'));
        String fileName = lastSlash >= 0 ? cleanPath.substring(lastSlash + 1) : cleanPath;

        // Remove .zip or .S37 extension for packages and firmware
        if ("Package".equals(packageType) ||
                "Firmware".equals(packageType)) {
            if (fileName.endsWith(".zip")) {
                fileName = fileName.substring(0, fileName.length() - 4);
            } else if (fileName.endsWith(".S37")) {
                fileName = fileName.substring(0, fileName.length() - 4);
            }
        }

        return fileName;
    }
}
