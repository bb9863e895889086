/*
 * Single-method callback that hands a received byte array to its implementer.
 */
package app.camera;

public interface DataListener {
    void onData(byte[] data);
}
