/*
 * Stand-in for the Bluetooth LE library behind app.gatt (served by no Maven registry): a device's
 * bond state.
 */
package app.gatt;

import android.bluetooth.BluetoothDevice;

public enum BondState {
    NONE, BONDING, BONDED;

    static BondState of(int state) {
        return state == BluetoothDevice.BOND_BONDED ? BONDED : state == BluetoothDevice.BOND_BONDING ? BONDING : NONE;
    }
}
