/*
 * Used by JingleProtocol, DownloadAudio and AladdinPrdExecution:
 * formatting helpers of the jingle protocol.
 */
package legacy.smart.jingle;

import java.text.NumberFormat;
import java.util.Locale;

/** Jingle protocol formatting. */
public final class JpUtil {
    private JpUtil() {
    }

    /** The low 16 bits as four upper-case hex digits: 1 gives "0001". */
    public static String toHexString2(int value) {
        return String.format("%04X", value & 0xFFFF);
    }

    /** Each byte as two upper-case ASCII hex digits. */
    public static byte[] writeHexBytes(byte[] bytes) {
        byte[] out = new byte[bytes.length * 2];
        final byte[] digits = "0123456789ABCDEF".getBytes();
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = digits[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = digits[bytes[i] & 0x0F];
        }
        return out;
    }

    /** A count with thousands separators: 12345 gives "12,345". */
    public static String formatN(long value) {
        return NumberFormat.getIntegerInstance(Locale.ENGLISH).format(value);
    }
}
