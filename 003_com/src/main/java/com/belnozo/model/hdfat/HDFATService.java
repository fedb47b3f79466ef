/*
 * Starts HDFAT.exe from the hdfat folder under the working directory (through cmd.exe on Windows), with that
 * folder as its working directory, and throws an IOException when the file is absent.
 */
package com.belnozo.model.hdfat;

import java.io.File;
import java.io.IOException;

public class HDFATService {

    private static final String HDFAT_PATH = System.getProperty("user.dir") + File.separator + "hdfat" + File.separator + "HDFAT.exe";

    public static void openHDFAT() throws IOException {
        File hdfatFile = new File(HDFAT_PATH);

        if (hdfatFile.exists()) {
            ProcessBuilder processBuilder = System.getProperty("os.name").contains("Windows")
                    ? new ProcessBuilder("cmd.exe", "/c", HDFAT_PATH) : new ProcessBuilder(HDFAT_PATH);
            processBuilder.directory(hdfatFile.getParentFile());
            // The returned Process is not kept, so the call does not wait for the program.
            processBuilder.start();
        } else {
            throw new IOException("HDFAT.exe not found at: " + HDFAT_PATH);
        }
    }
}
