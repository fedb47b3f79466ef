/*
 * Used by the remote-control protocol: the old
 * encodeBytes/decode API, on top of java.util.Base64.
 */
package legacy.smart.util;

/** Base64 of the remote-control payloads. */
public final class Base64 {
    private Base64() {
    }

    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /** Decodes, ignoring line breaks and spaces. */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
