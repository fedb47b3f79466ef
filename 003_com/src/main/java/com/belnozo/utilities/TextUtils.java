/*
 * Path and text helpers of the desktop tool.
 */
package com.belnozo.utilities;

import java.io.File;

/** Path and text helpers. */
public final class TextUtils {
    private TextUtils() {
    }

    /** Writes every '/' and '\' of a path as the platform's separator. */
    public static String addSeparator(String path) {
        if (path == null) {
            return null;
        }
        String sep = File.separator;
        return path.replace("\\", "/").replace("/", sep);
    }

    /** "414243" to "ABC"; text that is not even-length hex is returned as it is. */
    public static String hexToAscii(String hex) {
        if (hex == null) {
            return null;
        }
        String s = hex.trim();
        if (s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) {
            return hex;
        }
        StringBuilder sb = new StringBuilder(s.length() / 2);
        for (int i = 0; i < s.length(); i += 2) {
            sb.append((char) Integer.parseInt(s.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    /**
     * Configuration id as shown to the user: a hex-coded id is decoded to text; trailing NULs and
     * spaces are trimmed.
     */
    public static String formatConfigId(String value) {
        if (value == null) {
            return null;
        }
        String s = hexToAscii(value.trim());
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == 0 || s.charAt(end - 1) == ' ')) {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * Escapes a ULE or certificate text for a double-quoted JavaScript string: backslash, quotes,
     * CR, LF, TAB, and any other control character as \\uXXXX.
     */
    public static String escapeULEControlChars(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c == 0x7F) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
