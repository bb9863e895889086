/*
 * Stand-in for the Bluetooth LE library behind app.gatt (served by no Maven registry): a
 * characteristic's bytes read as a string or a number.
 */
package app.gatt;

import java.nio.charset.StandardCharsets;

public class CharacteristicValue {
    private final byte[] value;

    public CharacteristicValue(byte[] value) {
        this.value = value;
    }

    public byte[] getBytes() {
        return value;
    }

    /** UTF-8 up to the first zero byte (cameras pad their names with zeros). */
    public String getString() {
        int end = 0;
        while (end < value.length && value[end] != 0) {
            end++;
        }
        return new String(value, 0, end, StandardCharsets.UTF_8);
    }

    public int readUnsignedByte(int offset) {
        return value[offset] & 0xff;
    }
}
