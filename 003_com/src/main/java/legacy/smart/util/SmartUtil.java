/*
 * Hex and text helpers of the device protocol.
 * The printable form writes every byte outside 0x20..0x7E as {0xNN}, the form that
 * TelemetryUtils.trimNoise and ReadIdentificationFRS parse.
 */
package legacy.smart.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Hex and text helpers. */
public final class SmartUtil {
    private SmartUtil() {
    }

    /** "0A1B" (spaces allowed) to bytes; an odd last digit is read as a low nibble. */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            s = s.substring(0, s.length() - 1) + "0" + s.charAt(s.length() - 1);
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** Upper-case hex, two digits a byte, no separator; null gives "". */
    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Upper-case hex with a space between bytes: "0A 1B". */
    public static String byteArrayToHexStringWithSpaces(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Log form of bytes: "0A 1B". */
    public static String printBytesToHex(byte[] bytes) {
        return byteArrayToHexStringWithSpaces(bytes);
    }

    /** Upper-case hex without separator. */
    public static String bytesToHex(byte[] bytes) {
        return byteArrayToHexString(bytes);
    }

    /** Printable text of bytes: 0x20..0x7E as characters, anything else as {0xNN}. */
    public static String makePrintableString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            int v = b & 0xFF;
            if (v >= 0x20 && v <= 0x7E) {
                sb.append((char) v);
            } else {
                sb.append(String.format("{0x%02X}", v));
            }
        }
        return sb.toString();
    }

    /** The printable form ({0xNN} for control characters) of a text. */
    public static String convertToHexFormat(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= 0x20 && c <= 0x7E) {
                sb.append(c);
            } else {
                sb.append(String.format("{0x%02X}", c & 0xFF));
            }
        }
        return sb.toString();
    }

    /** Splits on the literal separator and trims every part; null gives an empty array. */
    public static String[] splitAndTrim(String text, String separator) {
        if (text == null) {
            return new String[0];
        }
        String[] parts = text.split(Pattern.quote(separator), -1);
        List<String> out = new ArrayList<>(parts.length);
        for (String p : parts) {
            out.add(p.trim());
        }
        return out.toArray(new String[0]);
    }

    /**
     * Reverses the byte order of a hex number: "1234" gives "3412"; an odd length is first
     * padded with a leading zero ("200" gives "0002").
     */
    public static String bigEndian(String hex) {
        if (hex == null) {
            return "";
        }
        String s = hex.length() % 2 == 0 ? hex : "0" + hex;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = s.length() - 2; i >= 0; i -= 2) {
            sb.append(s, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * Removes the comments of a device answer: every part from ";" or "//" to the end of its
     * line.
     */
    public static String removeComment(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        String[] lines = text.split("(?<=\n)", -1);
        for (String line : lines) {
            String nl = line.endsWith("\n") ? "\n" : "";
            String body = nl.isEmpty() ? line : line.substring(0, line.length() - 1);
            int cut = body.indexOf("//");
            int semi = body.indexOf(';');
            if (semi >= 0 && (cut < 0 || semi < cut)) {
                cut = semi;
            }
            sb.append(cut >= 0 ? body.substring(0, cut) : body).append(nl);
        }
        return sb.toString();
    }
}
