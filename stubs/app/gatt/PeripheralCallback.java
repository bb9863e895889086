/*
 * Stand-in for the Bluetooth LE library behind app.gatt (served by no Maven registry): what one
 * peripheral reports, on the central's handler. Only the calls the app makes.
 */
package app.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class PeripheralCallback {
    public void onBonding(GattClient peripheral) {}
    public void onBonded(GattClient peripheral) {}
    public void onCharacteristicRead(GattClient peripheral, byte[] value, BluetoothGattCharacteristic characteristic, CharacteristicResult result) {}
    public void onCharacteristicWrite(GattClient peripheral, byte[] value, BluetoothGattCharacteristic characteristic, CharacteristicResult result) {}
    public void onMtuChanged(GattClient peripheral, int mtu, CharacteristicResult result) {}
    public void onNotificationStateChanged(GattClient peripheral, BluetoothGattCharacteristic characteristic, CharacteristicResult result) {}
    public void onServicesDiscovered(GattClient peripheral) {}
}
