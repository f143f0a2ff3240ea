/*
 * Stand-in for the AltBeacon library's Identifier (not served here): one part of a beacon's id,
 * kept as bytes, with the members the app calls.
 */
package org.altbeacon.beacon;

import java.nio.ByteBuffer;
import java.util.UUID;

public class Identifier {

    private final byte[] value;

    public Identifier(byte[] value) {
        this.value = value.clone();
    }

    public static Identifier fromUuid(UUID uuid) {
        return new Identifier(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array());
    }

    public static Identifier fromInt(int intValue) {
        return new Identifier(new byte[]{(byte) (intValue >> 8), (byte) intValue});
    }

    public String toUuidString() {
        if (value.length != 16) {
            throw new UnsupportedOperationException("Only a 16-byte identifier is a UUID");
        }
        ByteBuffer buffer = ByteBuffer.wrap(value);
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }

    public int toInt() {
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xff);
        }
        return result;
    }
}
