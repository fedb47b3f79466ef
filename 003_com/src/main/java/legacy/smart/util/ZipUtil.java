/*
 * Used by DeviceId, DFXReader and the updater: unzips a
 * firmware or configuration package.
 */
package legacy.smart.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Zip extraction. */
public final class ZipUtil {
    private ZipUtil() {
    }

    /**
     * Unzips the file into a folder beside it named after the file without its extension, and
     * returns that folder's path ending with a separator.
     */
    public static String doUnzipFiles(File zip) throws IOException {
        String name = zip.getName();
        int dot = name.lastIndexOf('.');
        File dest = new File(zip.getAbsoluteFile().getParentFile(), dot > 0 ? name.substring(0, dot) : name + "_unzip");
        return doUnzipFiles(zip, dest.getAbsolutePath() + File.separator);
    }

    public static String doUnzipFiles(String zip) throws IOException {
        return doUnzipFiles(new File(zip));
    }

    /** Unzips into destDir (created when missing) and returns destDir. */
    public static String doUnzipFiles(File zip, String destDir) throws IOException {
        Path dest = new File(destDir).getCanonicalFile().toPath();
        Files.createDirectories(dest);
        try (InputStream fin = Files.newInputStream(zip.toPath()); ZipInputStream in = new ZipInputStream(fin)) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) {
                    throw new IOException("Zip entry outside the target folder: " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return destDir;
    }
}
