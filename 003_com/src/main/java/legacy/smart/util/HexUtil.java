/*
 * Hex text of byte arrays for logs and for
 * comparing device answers.
 */
package legacy.smart.util;

/** Hex formatting of bytes. */
public final class HexUtil {
    private HexUtil() {
    }

    /** Upper-case hex, two digits a byte, no separator; null gives "". */
    public static String toHexString(byte[] bytes) {
        return SmartUtil.byteArrayToHexString(bytes);
    }

    /** Same as toHexString. */
    public static String byteArrayToHexString(byte[] bytes) {
        return SmartUtil.byteArrayToHexString(bytes);
    }
}
