/*
 * Stand-in for the Bluetooth LE library behind app.gatt (served by no Maven registry): why a scan
 * failed (ScanCallback's error code; 0 when Bluetooth is off).
 */
package app.gatt;

public class ScanError {
    public final int code;

    ScanError(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "scan error " + code;
    }
}
