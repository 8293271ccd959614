/*
 * Tests StringMapSerializer, which writes a string map into a ByteBuffer and reads it back. Checks
 * that non-ASCII text round-trips and that the byte order and bytes before the map are left alone.
 * Also checks that null values are skipped, that an over-limit map writes nothing, and that a bad
 * length on read throws without moving the position.
 */
package cinnamon.serialization;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class StringMapSerializerTest {
    private final StringMapSerializer serializer = new StringMapSerializer();

    @Test
    void roundTripsNonAsciiText() {
        Map<String, String> map = new HashMap<>();
        map.put("ключ", "värde 東京");
        map.put("emoji", "a😀b");
        map.put("", "empty key");
        ByteBuffer buffer = ByteBuffer.allocate(256).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The leading byte shows that writing starts at the current position and that reading
        // stops exactly at the end of the map.
        buffer.put((byte) 7);
        serializer.toBuffer(map, buffer);
        // Writing must not change the buffer's byte order.
        assertEquals(java.nio.ByteOrder.LITTLE_ENDIAN, buffer.order());
        buffer.flip();
        assertEquals(7, buffer.get());
        assertEquals(map, serializer.fromBuffer(buffer));
        // Nothing remaining means the read consumed exactly the bytes that were written.
        assertFalse(buffer.hasRemaining());
    }

    @Test
    void nullValuesAreSkippedAndDataAfterTheMapIsNotRead() {
        Map<String, String> map = new HashMap<>();
        map.put("kept", "v");
        map.put("dropped", null);
        ByteBuffer buffer = ByteBuffer.allocate(256);
        serializer.toBuffer(map, buffer);
        // With two maps written back to back, each fromBuffer call reads only one of them.
        serializer.toBuffer(Collections.singletonMap("next", "w"), buffer);
        buffer.flip();
        assertEquals(Collections.singletonMap("kept", "v"), serializer.fromBuffer(buffer));
        assertEquals(Collections.singletonMap("next", "w"), serializer.fromBuffer(buffer));
    }

    @Test
    void writesNothingPastTheLimit() {
        ByteBuffer buffer = ByteBuffer.allocate(256);
        Map<String, String> map = Collections.singletonMap("key", "a value longer than the limit");
        // The map needs more than 20 bytes, so nothing is written, and both position and limit
        // stay unchanged.
        serializer.toBuffer(map, buffer, 20);
        assertEquals(0, buffer.position());
        assertEquals(256, buffer.limit());
        // A limit given to the constructor has the same effect as the per-call limit.
        new StringMapSerializer(20).toBuffer(map, buffer);
        assertEquals(0, buffer.position());
        serializer.toBuffer(map, buffer, 100);
        assertTrue(buffer.position() > 0);
    }

    @Test
    void badLengthOnReadThrowsAndConsumesNothing() {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        // The value 1000 exceeds the 12 bytes in the buffer, so reading fails, and the position is
        // back at 0 after the throw.
        buffer.putInt(1).putInt(1000).putInt(3).flip();
        assertThrows(IllegalArgumentException.class, () -> serializer.fromBuffer(buffer));
        assertEquals(0, buffer.position());
    }
}
