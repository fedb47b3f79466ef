/*
 * Used by UpgradeFirmwareLinearTask, DownloadAudio and
 * FileWav: a growing byte buffer.
 */
package legacy.smart.util;

import java.io.ByteArrayOutputStream;

/** Appends bytes and arrays, then gives the whole array. */
public class ByteArrayBuilder {
    private final ByteArrayOutputStream out;

    public ByteArrayBuilder() {
        this(256);
    }

    public ByteArrayBuilder(int initialSize) {
        out = new ByteArrayOutputStream(initialSize);
    }

    public ByteArrayBuilder append(byte b) {
        out.write(b);
        return this;
    }

    /** Appends the low byte of the value. */
    public ByteArrayBuilder append(int b) {
        out.write(b);
        return this;
    }

    public ByteArrayBuilder append(byte[] bytes) {
        if (bytes != null) {
            out.write(bytes, 0, bytes.length);
        }
        return this;
    }

    public ByteArrayBuilder append(byte[] bytes, int offset, int length) {
        out.write(bytes, offset, length);
        return this;
    }

    /** Number of bytes appended so far. */
    public int getSize() {
        return out.size();
    }

    /** The byte at index i. */
    public byte getByte(int i) {
        return out.toByteArray()[i];
    }

    public int length() {
        return out.size();
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
