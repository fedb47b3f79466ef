package com.ixvovex.armi.jsonenc;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Finds where one JSON object or array ends in a stream of UTF-8 bytes that arrive in pieces. Each
 * consumeData call takes bytes from the buffer up to the end of the current value at most, adds
 * them to the text collected so far and says whether the value is complete; bytes after it stay in
 * the buffer for the next call. Bytes before a value's opening bracket (whitespace between values)
 * are taken along. The state carries over from call to call, and starts afresh after a complete
 * value.
 */
public class PartialParser {

    private int depth;
    private boolean inString;
    private boolean escaped;
    /** Bytes of the value not yet handed out as text, for the String form. */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /**
     * Appends the consumed part of the value to data, which holds a byte[] (the bytes as they are)
     * or a String (the text of a value once it is complete; until then its bytes are kept here, so
     * a character split between two buffers is decoded whole). True when a value is complete.
     */
    @SuppressWarnings("unchecked")
    public <T> boolean consumeData(ByteBuffer src, AtomicReference<T> data) throws CharacterCodingException {
        int start = src.position();
        boolean complete = scan(src);
        byte[] part = new byte[src.position() - start];
        src.duplicate().position(start).get(part);
        if (!(data.get() instanceof String)) {
            byte[] old = data.get() == null ? new byte[0] : (byte[]) data.get();
            byte[] joined = Arrays.copyOf(old, old.length + part.length);
            System.arraycopy(part, 0, joined, old.length, part.length);
            data.set((T) joined);
            return complete;
        }
        pending.write(part, 0, part.length);
        if (!complete) {
            return false;
        }
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(pending.toByteArray())).toString();
        pending.reset();
        data.set((T) (data.get() + text));
        return true;
    }

    /** Moves the buffer's position to the end of the value, or to its limit if the value goes on. */
    private boolean scan(ByteBuffer src) {
        while (src.hasRemaining()) {
            byte b = src.get();
            if (depth == 0) {
                if (b == '{' || b == '[') {
                    depth = 1;
                }
                // anything else before a value (whitespace between values) is passed over
                continue;
            }
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (b == '\\') {
                    escaped = true;
                } else if (b == '"') {
                    inString = false;
                }
            } else if (b == '"') {
                inString = true;
            } else if (b == '{' || b == '[') {
                depth++;
            } else if ((b == '}' || b == ']') && --depth == 0) {
                return true;
            }
        }
        return false;
    }
}
