/*
 * The com.belnozo hex/ASCII helpers (SDS page, terminal, security handler, CCF). Not the same class
 * as legacy.smart.util.CharsUtil.
 */
package com.belnozo.utilities;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Hex and ASCII conversions. */
public final class CharsUtil {
    public CharsUtil() {
    }

    /**
     * Terminal view of raw bytes (the "non-printable characters" option): bytes 0x20..0x7E as
     * characters, every other byte as {0xNN}. end is exclusive, as in the legacy CharsUtil.
     */
    public String replaceHexTextString(byte[] bytes, int start, int end) {
        StringBuilder sb = new StringBuilder(Math.max(0, end - start));
        for (int i = start; i < end; i++) {
            int v = bytes[i] & 0xFF;
            if (v >= 0x20 && v <= 0x7E) {
                sb.append((char) v);
            } else {
                sb.append(String.format("{0x%02X}", v));
            }
        }
        return sb.toString();
    }

    /** "AB" to "4142" (upper case, two digits a character). */
    public static String asciiStringToHexString(String ascii) {
        if (ascii == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(ascii.length() * 2);
        for (char c : ascii.toCharArray()) {
            sb.append(String.format("%02X", c & 0xFF));
        }
        return sb.toString();
    }

    /** "4142" to "AB"; a trailing odd digit is ignored. */
    public static String hexStringToAscii(String hex) {
        if (hex == null) {
            return null;
        }
        String s = hex.replaceAll("\\s", "");
        StringBuilder sb = new StringBuilder(s.length() / 2);
        for (int i = 0; i + 2 <= s.length(); i += 2) {
            sb.append((char) Integer.parseInt(s.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    /**
     * An FRS answer that lists byte values as text ("1,2,255" or "0x01,0x02") to those bytes.
     * An answer that is not such a list is returned unchanged.
     */
    public static byte[] buildRawBytesFromCommaSeparated(byte[] raw) {
        if (raw == null) {
            return null;
        }
        String text = new String(raw, StandardCharsets.ISO_8859_1).trim();
        if (text.isEmpty() || !text.matches("(?i)\\s*(0x[0-9a-f]{1,2}|\\d{1,3})(\\s*,\\s*(0x[0-9a-f]{1,2}|\\d{1,3}))*\\s*,?\\s*")) {
            return raw;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String t : text.split(",")) {
            String v = t.trim();
            if (v.isEmpty()) {
                continue;
            }
            int b = v.toLowerCase().startsWith("0x") ? Integer.parseInt(v.substring(2), 16) : Integer.parseInt(v);
            if (b > 255) {
                return raw;
            }
            out.write(b);
        }
        return out.toByteArray();
    }
}
