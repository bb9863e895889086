/*
 * Stand-in for the Bluetooth LE library behind app.gatt (a BLESSED-like central library, served
 * by no Maven registry), written over android.bluetooth with only the calls the app makes: the
 * adapter's state and bond broadcasts, a filtered LE scan, and connections to the peripherals
 * found. Every callback runs on the handler given.
 */
package app.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("MissingPermission")
public class CentralManager {
    final Context context;
    final CentralCallback callback;
    final Handler handler;
    private final BluetoothAdapter adapter;
    private final Map<String, GattClient> peripherals = new HashMap<>();
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                callback.onAdapterStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            GattClient peripheral = device == null ? null : peripherals.get(device.getAddress());
            if (peripheral != null) {
                peripheral.onBondState(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handler.post(() -> callback.onPeripheralFound(getPeripheral(result.getDevice()), result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            handler.post(() -> callback.onScanFailed(new ScanError(errorCode)));
        }
    };

    public CentralManager(Context context, CentralCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public Context getContext() {
        return context;
    }

    /** Listens to the adapter's state and to bonding; again after a close. */
    public void start() {
        if (!started) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(receiver, filter);
            started = true;
        }
    }

    public void close() {
        stopScan();
        for (GattClient peripheral : peripherals.values()) {
            peripheral.close();
        }
        peripherals.clear();
        if (started) {
            context.unregisterReceiver(receiver);
            started = false;
        }
    }

    /** Scans for the devices that match one of the filters; with Bluetooth off the scan fails (code 0). */
    public void scan(List<ScanFilter> filters) {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanFailed(new ScanError(0));
            return;
        }
        scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        callback.onScanStarted();
    }

    public void stopScan() {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    public void connect(GattClient peripheral, PeripheralCallback peripheralCallback) {
        peripheral.connect(peripheralCallback, false);
    }

    /** Connects, and bonds once connected when the device is not bonded yet. */
    public void connectAndBond(GattClient peripheral, PeripheralCallback peripheralCallback) {
        peripheral.connect(peripheralCallback, true);
    }

    public void connectDevice(BluetoothDevice device, PeripheralCallback peripheralCallback) {
        connect(getPeripheral(device), peripheralCallback);
    }

    GattClient getPeripheral(BluetoothDevice device) {
        GattClient peripheral = peripherals.get(device.getAddress());
        if (peripheral == null) {
            peripheral = new GattClient(this, device);
            peripherals.put(device.getAddress(), peripheral);
        }
        return peripheral;
    }
}
