/*
 * One entry of the FRS event log, the reply to GET_EVENT_LOG_ENTRY_N
 * (TerminalManagement.getEventLog, ServiceConnection). Layout (byte offset: size): 0:1 type of
 * code, 1:1 module, 2:1 module code, 3:2 event data, 5:2 additional event data, 7:2 hours, 9:2
 * event count (big-endian). A reply shorter than an entry, or whose type byte is FF, marks the end
 * of the log.
 */
package com.belnozo.model.data.formating;

public class EventLogFRS {

    public static final int ENTRY_SIZE = 11;

    private final byte[] data;

    public EventLogFRS(byte[] response) {
        data = response == null ? new byte[0] : response;
    }

    public boolean lastRecord() {
        return data.length < ENTRY_SIZE || (data[0] & 0xFF) == 0xFF;
    }

    private String hex(int offset, int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + size; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    private String number(int offset) {
        return Integer.toString(((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public String typeOfCode() {
        return hex(0, 1);
    }

    public String module() {
        return hex(1, 1);
    }

    public String moduleCode() {
        return hex(2, 1);
    }

    public String eventData() {
        return hex(3, 2);
    }

    public String additionalEventData() {
        return hex(5, 2);
    }

    public String hours() {
        return number(7);
    }

    public String eventCount() {
        return number(9);
    }
}
