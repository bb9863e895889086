/*
 * Stand-in for the Bluetooth LE library behind app.gatt (served by no Maven registry): the status
 * code of a connection change, as the stack reports it.
 */
package app.gatt;

public class GattStatus {
    public final int code;

    GattStatus(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "GATT status " + code;
    }
}
