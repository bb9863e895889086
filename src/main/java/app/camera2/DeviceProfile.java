/*
 * Base for the camera profiles BleManager chooses by manufacturer name. Each subclass supplies a
 * name prefix used for that match and a service UUID that addScanFilter turns into a scan filter.
 * It then handles reads, write results and value writes for the connected peripheral. On a match
 * BleManager calls attachManager, onScanResult and onProfileMatched in that order, and
 * attachManager(null) on reset. Subclasses keep busy and connected up to date, and BleManager
 * reads them back.
 */
package app.camera2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.ParcelUuid;

import app.gatt.CharacteristicResult;
import app.gatt.CharacteristicValue;
import app.gatt.GattClient;

import java.util.List;
import java.util.UUID;

abstract class DeviceProfile {
    protected final Handler handler = new Handler();
    protected boolean busy;
    protected boolean connected;
    protected BleManager manager;

    public void onDisconnected(GattClient connectedPeripheral) {
    }

    public abstract String getNamePrefix();
    public abstract void onProfileMatched(GattClient peripheral);
    public abstract UUID getServiceUuid();
    public abstract void onValueRead(GattClient peripheral, UUID uuid, CharacteristicValue val);
    public abstract void onWriteResult(GattClient peripheral, byte[] value, BluetoothGattCharacteristic characteristic, CharacteristicResult result);
    public abstract void writeValues(GattClient connectedPeripheral, float h, float v, float f);
    public abstract void setDeviceInfoListener(GattClient connectedPeripheral, BleManager.DeviceInfoListener listener);
    public boolean isBusy() {
        return busy;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Default false, so a disconnect triggers a reconnect only if BleManager's own autoReconnect
     * flag is set.
     */
    public boolean needsAutoConnect() {
        return false;
    }

    public void onScanResult(ScanResult scanResult) {
    }

    public void attachManager(BleManager bleManager) {
        manager = bleManager;
    }

    public void addScanFilter(List<ScanFilter> filters) {
        final UUID serviceUuid = getServiceUuid();
        filters.add(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(serviceUuid))
                .build());
    }
    /**
     * Turns each pair of hex digits into one byte, high digit first: "0aFF" gives 0x0A and 0xFF.
     * An odd length throws on the last pair, and a non-hex character gives -1 from Character.digit
     * for that digit without an exception.
     */
    static byte[] hexToBytes(String hex)
    {
        int l = hex.length();
        byte[] data = new byte[l/2];
        for (int i = 0; i < l; i += 2) {
            data[i/2] =  (byte)((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }
}
