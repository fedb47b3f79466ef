/*
 * One statistic of the FRS enhanced statistics, the reply to READ_STATISTIC_ENHANCED
 * (TerminalManagement.getEnhancedStatistics). Layout (byte offset: size): 0:1 continue flag (0 = no
 * further statistic, this entry is not one), 1:2 index, 3:2 id, 5:4 value (big-endian), then the
 * description as ASCII text.
 */
package com.belnozo.model.data.formating;

import java.nio.charset.StandardCharsets;

public class EnhancedStatsLogFRS {

    /** Columns Index, Id, Value, Description. */
    public static final String formatString = "%-6s %-6s %-12s %s";

    private final byte[] data;

    public EnhancedStatsLogFRS(byte[] response) {
        data = response == null ? new byte[0] : response;
    }

    public boolean getContinue() {
        return data.length > 0 && data[0] != 0;
    }

    private long number(int offset, int size) {
        long v = 0;
        for (int i = offset; i < offset + size && i < data.length; i++) {
            v = (v << 8) | (data[i] & 0xFF);
        }
        return v;
    }

    public int index() {
        return (int) number(1, 2);
    }

    public String id() {
        return String.format("%04X", number(3, 2));
    }

    public long value() {
        return number(5, 4);
    }

    public String description() {
        return data.length > 9 ? new String(data, 9, data.length - 9, StandardCharsets.US_ASCII).trim() : "";
    }

    public String eventMessage() {
        return String.format(formatString, index(), id(), value(), description());
    }
}
