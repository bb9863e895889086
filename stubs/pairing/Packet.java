/*
 * Stand-in for the key-exchange packets of the camera pairing (pairing.*, whose source is not in
 * the project), written from NikonCamera's calls: a type, the sender's key and a payload.
 */
package pairing;

public class Packet {
    private byte type;
    private byte[] key = {};
    private byte[] payload = {};

    public byte getType() { return type; }
    public void setType(byte type) { this.type = type; }
    public byte[] getKey() { return key; }
    public void setKey(byte[] key) { this.key = key; }
    public byte[] getPayload() { return payload; }
    public void setPayload(byte[] payload) { this.payload = payload; }
}
