package cinnamon.serialization;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializes pairs of Strings (strings are UTF-8 encoded, big-endian lengths).
 *
 * The buffer looks like:
 *   4 bytes: number of entries in the map (int)
 *   4 bytes: length in chars of the longest key or value string (int)
 *   4 bytes: length in chars of the key of the first entry (int)
 *   X bytes: key of the first entry (UTF-8 encoded)
 *   4 bytes: length in chars of the value of the first entry (int)
 *   X bytes: value of the first entry (UTF-8 encoded)
 *   ... continues for remaining entries; entries with null values are skipped
 */
public class StringMapSerializer {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final ByteOrder BYTE_ORDER = ByteOrder.BIG_ENDIAN;
    private static final byte[] EMPTY_BYTES = new byte[0];
    private static final int DEFAULT_BYTES_LIMIT = 512;
    private final int defaultLimit;

    /**
     * Mutable box because the forEach lambda cannot assign a captured local.
     */
    private static final class IntHolder {
        int value;
    }

    public StringMapSerializer() {
        this(DEFAULT_BYTES_LIMIT);
    }

    public StringMapSerializer(int defaultLimit) {
        this.defaultLimit = defaultLimit;
    }

    public void toBuffer(Map<String, String> values, ByteBuffer buffer) {
        toBuffer(values, buffer, defaultLimit);
    }

    public void toBuffer(Map<String, String> values, ByteBuffer buffer, int writeLimit) {
        final int initialLimit = buffer.limit();
        final int initialPosition = buffer.position();
        final ByteOrder initialOrder = buffer.order();
        try {
            final int remaining = initialLimit - initialPosition;
            // Narrows the limit so at most writeLimit bytes are written. The finally block
            // restores the caller's limit.
            if (writeLimit < remaining) {
                buffer.limit(initialPosition + writeLimit);
            }
            buffer.order(BYTE_ORDER);
            // Counts only the entries written; those with null values are skipped.
            buffer.putInt((int) values.values().stream().filter(value -> value != null).count());
            final IntHolder maxSizeHolder = new IntHolder();
            final int maxSizePosition = buffer.position();
            // Placeholder, patched by the absolute put once the longest length is known.
            buffer.putInt(0);
            final CharsetEncoder encoder = UTF_8.newEncoder();
            values.forEach((key, value) -> {
                if (value != null) {
                    // Write key
                    if (key.length() > maxSizeHolder.value) {
                        maxSizeHolder.value = key.length();
                    }
                    // Lengths are String.length() (UTF-16 units), not encoded bytes. The reader
                    // sizes its char window from them.
                    buffer.putInt(key.length());
                    handleCoderResult(encoder.encode(CharBuffer.wrap(key), buffer, true));
                    handleCoderResult(encoder.flush(buffer));
                    // Reset after flush so the same encoder can encode the next string.
                    encoder.reset();

                    // Write value
                    if (value.length() > maxSizeHolder.value) {
                        maxSizeHolder.value = value.length();
                    }
                    buffer.putInt(value.length());
                    handleCoderResult(encoder.encode(CharBuffer.wrap(value), buffer, true));
                    handleCoderResult(encoder.flush(buffer));
                    encoder.reset();
                }
            });
            buffer.putInt(maxSizePosition, maxSizeHolder.value);
        } catch (BufferOverflowException th) {
            buffer.position(initialPosition);
        } catch (Throwable th) {
            buffer.position(initialPosition);
            throw th;
        } finally {
            buffer.limit(initialLimit);
            buffer.order(initialOrder);
        }
    }

    private void handleCoderResult(CoderResult result) {
        if (result.isOverflow()) {
            // Mapped to BufferOverflowException so toBuffer takes the silent rewind path.
            throw new BufferOverflowException();
        }
        if (result.isError()) {
            throw new RuntimeException("Failed to encode string map entries: " + result.toString());
        }
    }

    public Map<String, String> fromBuffer(ByteBuffer buffer) {
        final Map<String, String> result = new HashMap<>();
        final int initialPosition = buffer.position();
        final ByteOrder initialOrder = buffer.order();
        try {
            buffer.order(BYTE_ORDER);
            final int numEntries = buffer.getInt();
            final CharsetDecoder decoder = UTF_8.newDecoder();
            final int maxLength = buffer.getInt();
            // Bounds the char array allocation by the bytes actually left, before any entry is
            // read.
            if (maxLength < 0 || maxLength > buffer.remaining()) {
                throw new IllegalArgumentException("Invalid string length in string map buffer: " + maxLength);
            }
            // One array is reused for every key and value. toString copies each string out before
            // the next read.
            final char[] chars = new char[maxLength];
            for (int i = 0; i < numEntries && buffer.hasRemaining(); i++) {
                // Read key
                final CharBuffer keyBuffer = CharBuffer.wrap(chars, 0, buffer.getInt());
                // Decoding stops once the window of the declared length is full, leaving position
                // at the next length field.
                decoder.decode(buffer, keyBuffer, true);
                decoder.reset();
                keyBuffer.flip();
                final String key = keyBuffer.toString();

                // Read value
                final CharBuffer valueBuffer = CharBuffer.wrap(chars, 0, buffer.getInt());
                decoder.decode(buffer, valueBuffer, true);
                decoder.reset();
                valueBuffer.flip();
                final String value = valueBuffer.toString();

                result.put(key, value);
            }
        } catch (Throwable th) {
            // Any failure rewinds to the start, so a partial read consumes nothing. Byte order is
            // restored in finally.
            buffer.position(initialPosition);
            throw th;
        } finally {
            buffer.order(initialOrder);
        }
        return result;
    }
}
