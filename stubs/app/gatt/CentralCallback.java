/*
 * Stand-in for the Bluetooth LE library behind app.gatt (a BLESSED-like central library, served
 * by no Maven registry): what a central reports to its owner. Only the calls the app makes.
 */
package app.gatt;

import android.bluetooth.le.ScanResult;

public abstract class CentralCallback {
    public void onAdapterStateChanged(int state) {}
    public void onConnected(GattClient peripheral) {}
    public void onConnecting(GattClient peripheral) {}
    public void onConnectionFailed(GattClient peripheral, GattStatus status) {}
    public void onDisconnected(GattClient peripheral, GattStatus status) {}
    public void onPeripheralFound(GattClient peripheral, ScanResult scanResult) {}
    public void onScanFailed(ScanError error) {}
    public void onScanStarted() {}
}
