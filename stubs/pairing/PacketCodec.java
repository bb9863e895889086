/*
 * Stand-in for the pairing packets' wire form (pairing.*, written from NikonCamera's calls): the
 * type byte first (NikonCamera switches on it), then the key's length, the key and the payload.
 */
package pairing;

import java.util.Arrays;

public class PacketCodec {
    public static byte[] encode(Packet packet) {
        byte[] key = packet.getKey(), payload = packet.getPayload();
        byte[] data = new byte[2 + key.length + payload.length];
        data[0] = packet.getType();
        data[1] = (byte) key.length;
        System.arraycopy(key, 0, data, 2, key.length);
        System.arraycopy(payload, 0, data, 2 + key.length, payload.length);
        return data;
    }

    public static Packet decode(byte[] data) {
        Packet packet = new Packet();
        packet.setType(data[0]);
        int keyLength = data.length > 1 ? Math.min(data[1] & 0xff, data.length - 2) : 0;
        packet.setKey(Arrays.copyOfRange(data, Math.min(2, data.length), 2 + keyLength));
        packet.setPayload(Arrays.copyOfRange(data, Math.min(2 + keyLength, data.length), data.length));
        return packet;
    }
}
