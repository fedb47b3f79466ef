/*
 * Used by MainClass, the updaters and XMLMD5: MD5 of a
 * file as lower-case hex, the form the update server's file lists and MainClass's check use.
 */
package legacy.smart.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests. */
public final class MD5Util {
    private MD5Util() {
    }

    public static String MD5File(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String MD5File(String file) throws IOException {
        return MD5File(new File(file));
    }
}
