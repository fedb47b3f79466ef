/*
 * The com.belnozo file helpers. They do what legacy.smart.util.FileUtil does, plus zip extraction.
 */
package com.belnozo.utilities;

import java.io.File;
import java.io.IOException;
import legacy.smart.util.FileUtil;
import legacy.smart.util.ZipUtil;

/** File helpers. */
public final class FileUtils {
    private FileUtils() {
    }

    /** Deletes a file or folder tree; IOException when something could not be deleted. */
    public static void delDir(File dir) throws IOException {
        if (!FileUtil.delDir(dir)) {
            throw new IOException("Could not delete " + dir);
        }
    }

    public static void delDir(String dir) throws IOException {
        delDir(new File(dir));
    }

    public static String getExtension(String fileName) {
        return FileUtil.getExtension(fileName);
    }

    public static String getExtension(File file) {
        return FileUtil.getExtension(file);
    }

    public static String readFileToString(String fileName, boolean keepLineBreaks) throws IOException {
        return FileUtil.readFileToString(fileName, keepLineBreaks);
    }

    public static String readFully(File file) throws IOException {
        return FileUtil.readFully(file);
    }

    public static String readFully(String fileName) throws IOException {
        return FileUtil.readFully(fileName);
    }

    public static File tmpFile(String name) {
        return FileUtil.tmpFile(name);
    }

    public static void writeByteFully(File file, byte[] bytes) throws IOException {
        FileUtil.writeByteFully(file, bytes);
    }

    public static void writeEntireFile(String fileName, String text) throws IOException {
        FileUtil.writeEntireFile(fileName, text);
    }

    public static void writeEntireFile(File file, String text) throws IOException {
        FileUtil.writeEntireFile(file, text);
    }

    /** Extracts the zip file zipFile into the folder folderName. */
    public static void extractZipFile(String folderName, String zipFile) throws IOException {
        ZipUtil.doUnzipFiles(new File(zipFile), folderName.endsWith(File.separator) ? folderName : folderName + File.separator);
    }
}
