/*
 * Used by Connection.extractFRSConnectionDataFromFullResponse and
 * sendCommandToFRSConnection: one parse of an FRS (fixed retail scanner) answer. response is the
 * payload without header, length and check byte, or null while the answer is still incomplete;
 * header is the leading control byte (0x13 busy, 0x16 resend) when one came first.
 */
package legacy.smart.hhr.connection;

/** Parsed FRS answer: payload, leading control byte and announced length (-1 when unknown). */
public class FRSConnectionResponseData {
    private final byte[] response;
    private final Byte header;
    private final long expectedLength;

    public FRSConnectionResponseData(byte[] response, Byte header, long expectedLength) {
        this.response = response;
        this.header = header;
        this.expectedLength = expectedLength;
    }

    /** The payload, or null when the answer is not complete yet (or invalid). */
    public byte[] getResponse() {
        return response;
    }

    public Byte getHeader() {
        return header;
    }

    /** Payload length announced by the answer, -1 when none was read. */
    public long getExpectedLength() {
        return expectedLength;
    }
}
