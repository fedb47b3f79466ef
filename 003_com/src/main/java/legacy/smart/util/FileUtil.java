/*
 * Used in legacy.smart and com.belnozo: file helpers
 * for reading and writing whole files, copies, temporary files and extensions.
 */
package legacy.smart.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/** Whole-file helpers. Text is read and written as ISO-8859-1, byte for byte. */
public final class FileUtil {
    private static final Charset CS = StandardCharsets.ISO_8859_1;

    /** Temporary folder of the barcode and report helpers, ending with a separator. */
    public static final String barcodeTempDir = System.getProperty("java.io.tmpdir") + File.separator
            + "aladdin" + File.separator;

    private FileUtil() {
    }

    /** Extension after the last dot, lower case, without the dot; "" when there is none. */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = new File(fileName).getName();
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1).toLowerCase();
    }

    public static String getExtension(File file) {
        return file == null ? "" : getExtension(file.getName());
    }

    /** Extension after the last dot, as written (case kept), without the dot. */
    public static String getExtensionN(String fileName) {
        if (fileName == null) {
            return "";
        }
        int i = fileName.lastIndexOf('.');
        return i < 0 ? "" : fileName.substring(i + 1);
    }

    public static String readFully(String fileName) throws IOException {
        return readFully(new File(fileName));
    }

    public static String readFully(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), CS);
    }

    public static String readFully(InputStream in) throws IOException {
        return new String(readByteFully(in), CS);
    }

    public static byte[] readByteFully(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static byte[] readByteFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Reads a text file; without keepLineBreaks the CR and LF characters are dropped. */
    public static String readFileToString(String fileName, boolean keepLineBreaks) throws IOException {
        String s = readFully(fileName);
        return keepLineBreaks ? s : s.replace("\r", "").replace("\n", "");
    }

    public static void writeEntireFile(String fileName, String text) throws IOException {
        writeEntireFile(new File(fileName), text);
    }

    public static void writeEntireFile(File file, String text) throws IOException {
        makeParent(file);
        Files.write(file.toPath(), (text == null ? "" : text).getBytes(CS));
    }

    public static void writeEntireFileUTF8(File file, String text) throws IOException {
        makeParent(file);
        Files.write(file.toPath(), (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }

    public static void writeEntireFile(File file, InputStream in) throws IOException {
        makeParent(file);
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void writeByteFully(File file, byte[] bytes) throws IOException {
        makeParent(file);
        Files.write(file.toPath(), bytes);
    }

    /** Appends text to a file; a failure is logged, not thrown. */
    public static void appendStringToFile(File file, String text) {
        try {
            makeParent(file);
            Files.write(file.toPath(), (text == null ? "" : text).getBytes(CS), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            com.belnozo.utilities.Log.error(FileUtil.class.getSimpleName(), e.getMessage());
        }
    }

    public static void appendStringToFile(String fileName, String text) {
        appendStringToFile(new File(fileName), text);
    }

    /**
     * Copies a file. overwrite replaces an existing target (otherwise an existing target is kept);
     * makeDirs creates the target's folders.
     */
    public static void copyFile(String from, String to, boolean overwrite, boolean makeDirs) throws IOException {
        copyFile(new File(from), new File(to), overwrite, makeDirs);
    }

    public static void copyFile(File from, File to, boolean overwrite, boolean makeDirs) throws IOException {
        if (to.exists() && !overwrite) {
            return;
        }
        if (makeDirs) {
            makeParent(to);
        }
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies a folder tree, with the same flags as copyFile. */
    public static void copyDir(String from, String to, boolean overwrite, boolean makeDirs) throws IOException {
        File src = new File(from);
        File dst = new File(to);
        if (!src.isDirectory()) {
            return;
        }
        if (makeDirs) {
            dst.mkdirs();
        }
        File[] list = src.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            File t = new File(dst, f.getName());
            if (f.isDirectory()) {
                copyDir(f.getPath(), t.getPath(), overwrite, true);
            } else {
                copyFile(f, t, overwrite, makeDirs);
            }
        }
    }

    /** Deletes a file or a whole folder tree; false when something could not be deleted. */
    public static boolean delDir(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        boolean ok = true;
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                ok &= delDir(f);
            }
        }
        return dir.delete() && ok;
    }

    public static boolean delDir(String dir) {
        return dir != null && delDir(new File(dir));
    }

    /** A file of that name in the temporary folder (not created). */
    public static File tmpFile(String name) {
        return new File(System.getProperty("java.io.tmpdir"), name);
    }

    /** A new empty temporary file, deleted when the JVM exits. */
    public static File createTempFile(String prefix) throws IOException {
        String p = prefix == null || prefix.length() < 3 ? "tmp" + (prefix == null ? "" : prefix) : prefix;
        File f = File.createTempFile(p, ".tmp");
        f.deleteOnExit();
        return f;
    }

    private static void makeParent(File file) {
        File p = file.getAbsoluteFile().getParentFile();
        if (p != null) {
            p.mkdirs();
        }
    }

}
