/*
 * The "byte array string" of OEM commands (HostConnection, AladdinServiceDevice), such as "0x02
 * 0x41 0x0D" (tokens separated by spaces or commas, each 0x and one or two hex digits).
 */
package com.belnozo.utilities;

import java.util.ArrayList;
import java.util.List;

/** Parsing of byte-array strings. */
public final class ByteUtils {
    private ByteUtils() {
    }

    private static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        for (String t : s.trim().split("[\\s,]+")) {
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out;
    }

    /** True when the text is one or more 0xNN tokens and nothing else. */
    public static boolean checkByteArrayString(String s) {
        List<String> t = tokens(s);
        if (t.isEmpty()) {
            return false;
        }
        for (String x : t) {
            if (!x.matches("0[xX][0-9A-Fa-f]{1,2}")) {
                return false;
            }
        }
        return true;
    }

    /** The bytes of a byte-array string; check it first with checkByteArrayString. */
    public static byte[] byteArrayStringToByteArray(String s) {
        List<String> t = tokens(s);
        byte[] out = new byte[t.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(t.get(i).substring(2), 16);
        }
        return out;
    }
}
