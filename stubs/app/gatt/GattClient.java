/*
 * Stand-in for the Bluetooth LE library behind app.gatt (served by no Maven registry): one
 * peripheral over android.bluetooth.BluetoothGatt. GATT runs one operation at a time, so reads,
 * writes, notification changes and the MTU request wait in a queue; an operation on a service or
 * characteristic the device lacks is skipped. Notifications arrive as reads.
 */
package app.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class GattClient {
    /** The Client Characteristic Configuration descriptor (Bluetooth SIG 0x2902). */
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final CentralManager central;
    private final BluetoothDevice device;
    private PeripheralCallback callback;
    private BluetoothGatt gatt;
    private boolean connected, servicesDiscovered, bondWhenConnected, busy;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private final List<Runnable> whenReady = new ArrayList<>();
    private final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();

    private interface Operation {
        boolean start(BluetoothGattCharacteristic characteristic);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            central.handler.post(() -> onConnectionState(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            central.handler.post(() -> {
                servicesDiscovered = true;
                callback.onServicesDiscovered(GattClient.this);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            done(() -> callback.onCharacteristicRead(GattClient.this, value, c, CharacteristicResult.of(status)));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            done(() -> callback.onCharacteristicWrite(GattClient.this, value, c, CharacteristicResult.of(status)));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] value = c.getValue();
            central.handler.post(() -> callback.onCharacteristicRead(GattClient.this, value, c, CharacteristicResult.SUCCESS));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            BluetoothGattCharacteristic c = d.getCharacteristic();
            boolean on = status == 0 && d.getValue() != null && d.getValue()[0] != 0;
            done(() -> {
                if (on) notifying.add(c); else notifying.remove(c);
                callback.onNotificationStateChanged(GattClient.this, c, CharacteristicResult.of(status));
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            done(() -> callback.onMtuChanged(GattClient.this, mtu, CharacteristicResult.of(status)));
        }
    };

    GattClient(CentralManager central, BluetoothDevice device) {
        this.central = central;
        this.device = device;
    }

    public String getName() {
        return device.getName();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BondState getBondState() {
        return BondState.of(device.getBondState());
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isServicesDiscovered() {
        return servicesDiscovered;
    }

    public boolean isNotifying(BluetoothGattCharacteristic characteristic) {
        return notifying.contains(characteristic);
    }

    void connect(PeripheralCallback peripheralCallback, boolean bond) {
        callback = peripheralCallback;
        bondWhenConnected = bond;
        central.callback.onConnecting(this);
        gatt = device.connectGatt(central.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        connected = false;
    }

    public void readCharacteristic(UUID service, UUID characteristic) {
        enqueue(service, characteristic, c -> gatt.readCharacteristic(c));
    }

    public void writeCharacteristic(UUID service, UUID characteristic, byte[] value, WriteType type) {
        enqueue(service, characteristic, c -> {
            c.setWriteType(type.value);
            c.setValue(value);
            return gatt.writeCharacteristic(c);
        });
    }

    public void setNotify(UUID service, UUID characteristic, boolean enable) {
        enqueue(service, characteristic, c -> {
            BluetoothGattDescriptor descriptor = c.getDescriptor(CCC_DESCRIPTOR);
            if (descriptor == null || !gatt.setCharacteristicNotification(c, enable)) {
                return false;
            }
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        });
    }

    public void requestMtu(int mtu) {
        queue.add(() -> {
            if (gatt == null || !gatt.requestMtu(mtu)) {
                next();
            }
        });
        if (!busy) {
            next();
        }
    }

    /** Runs the task once every queued operation has finished. */
    public void runWhenReady(Runnable task) {
        whenReady.add(task);
        if (!busy) {
            next();
        }
    }

    /** Disconnects once the queued operations have finished. */
    public void finishSetup() {
        runWhenReady(this::disconnect);
    }

    void onBondState(int state) {
        if (callback == null) {
            return;
        }
        if (state == BluetoothDevice.BOND_BONDING) {
            callback.onBonding(this);
        } else if (state == BluetoothDevice.BOND_BONDED) {
            callback.onBonded(this);
        }
    }

    private void onConnectionState(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            central.callback.onConnected(this);
            if (bondWhenConnected && device.getBondState() == BluetoothDevice.BOND_NONE) {
                device.createBond();
            }
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            boolean wasConnected = connected;
            close();
            g.close();
            servicesDiscovered = false;
            busy = false;
            queue.clear();
            notifying.clear();
            if (wasConnected) {
                central.callback.onDisconnected(this, new GattStatus(status));
            } else {
                central.callback.onConnectionFailed(this, new GattStatus(status));
            }
        }
    }

    private void enqueue(UUID serviceUuid, UUID characteristicUuid, Operation operation) {
        queue.add(() -> {
            BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUuid);
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(characteristicUuid);
            if (characteristic == null || !operation.start(characteristic)) {
                next();
            }
        });
        if (!busy) {
            next();
        }
    }

    /** An operation finished: report it, then start the next one. */
    private void done(Runnable report) {
        central.handler.post(() -> {
            report.run();
            next();
        });
    }

    private void next() {
        Runnable operation = queue.poll();
        busy = operation != null;
        if (operation != null) {
            operation.run();
            return;
        }
        List<Runnable> tasks = new ArrayList<>(whenReady);
        whenReady.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
