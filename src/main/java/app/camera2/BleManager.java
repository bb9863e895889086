/*
 * Manages one Bluetooth LE camera connection through a process-wide singleton. It scans with
 * filters from every device profile, lists found peripherals in a dialog, and connects and bonds
 * to the one chosen. It then reads device-information characteristics and lets the manufacturer
 * name pick the profile that handles all later reads, write results, disconnects and sendValues.
 * Every state change goes through setState, which notifies listeners but does nothing once
 * resetInstance has cleared central. Callers get the manager with getInstance, call attach with a
 * UI context to start scanning, and tear down with resetInstance; pairAndConnect is a separate
 * classic-discovery route that pairs by device name before connecting over GATT.
 */
package app.camera2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.solnevia.BufferAccessor;
import com.ralrovik.cameraconnectcast.aic.R;
import app.gatt.CentralCallback;
import app.gatt.CentralManager;
import app.gatt.CharacteristicResult;
import app.gatt.CharacteristicValue;
import app.gatt.GattClient;
import app.gatt.GattStatus;
import app.gatt.PeripheralCallback;
import app.gatt.ScanError;
import app.log.Log2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleManager {

    /**
     * Read once services are discovered; the device-name result is only logged.
     */
    public static UUID GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static UUID DEVICE_NAME_UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    /**
     * From this service, onServicesDiscovered reads the manufacturer name, which selects the
     * profile, and the model number, which is logged.
     */
    public static UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static UUID MANUFACTURER_NAME_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static UUID MODEL_NUMBER_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static UUID SOFTWARE_REVISION_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    /**
     * Kept in match order: the first profile whose prefix starts the manufacturer name wins. Being
     * static, these same objects outlive resetInstance and are attached to each new manager.
     */
    private final static DeviceProfile[] DEVICE_PROFILES = new DeviceProfile[] {
            new CanonCamera(),
            new NikonCamera()
    };

    /**
     * Built once in the constructor from each profile's filter and reused for every scan,
     * including the restart when the adapter turns back on.
     */
    final List<ScanFilter> scanFilters;
    /**
     * Decimal text of the key from the last pairing-request broadcast in pairAndConnect; empty
     * until one arrives.
     */
    String pairingPin = "";
    private ConnectionState state = ConnectionState.None;
    /**
     * When true, each disconnect schedules a reconnect regardless of the profile; resetState sets
     * it back to false.
     */
    private boolean autoReconnect;
    private ArrayList<StateListener> stateListeners = new ArrayList<>();
    /**
     * Set on device selection and again on onConnected. sendValues, setDeviceInfoListener,
     * postReadyCheck and the pairing path's finish use it, so they expect a peripheral to have
     * been selected or connected first.
     */
    private GattClient connectedPeripheral;
    /**
     * Held from the dialog selection until a profile matches, then passed to that profile's
     * onScanResult and cleared.
     */
    private ScanResult pendingScanResult;
    private DeviceProfile activeProfile;
    /**
     * Receives scan and connection events from CentralManager and owns the picker dialog; the
     * device list lives as long as this manager, so it persists between dialogs.
     */
    private final CentralCallback centralCallback = new CentralCallback() {
        AlertDialog dialog;
        ArrayAdapter adapter;
        List devices;

        {
            // Holds ScanEntry objects, kept one per device address by onPeripheralFound.
            devices = new ArrayList<ScanEntry>();
        }

        private void connectPeripheral(GattClient peripheral) {
            // The reconnect condition is checked again at run time, and the central check covers a
            // reset that happened during the delay.
            if (central != null && (autoReconnect || (activeProfile != null && activeProfile.needsAutoConnect()))) {
                central.connect(peripheral, peripheralCallback);
            }
        }
        // Listeners see Idle here, then None from resetState, just before resetState clears them.
        private void onDialogCancel(DialogInterface dialogInterface, int position) {
            dialogInterface.dismiss();
            setState(ConnectionState.Idle);
            BleManager.resetInstance();
        }
        private void onDeviceSelected(DialogInterface dialogInterface, int position) {
            // The adapter shows this same list, so a click position indexes the entry the user
            // saw; anything out of range is ignored.
            if (position < 0 || position >= devices.size()) {
                return;
            }
            ScanEntry scanEntry = (ScanEntry)devices.get(position);
            GattClient peripheral = scanEntry.peripheral;
            pendingScanResult = scanEntry.scanResult;
            selectPeripheral(peripheral);
        }

        // Opens the picker on the first found peripheral. It returns early if the dialog is
        // already showing, if no context is attached (selectPeripheral clears it), or if the host
        // activity is finishing. If no dialog was ever created, adapter stays null and
        // onPeripheralFound drops the result.
        private void showDeviceDialog() {
            if (dialog != null && dialog.isShowing()) {
                // already open
                return;
            }
            if (context == null) {
                // no context attached
                return;
            }
            if (context instanceof Activity) {
                Activity activity = (Activity)context;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    // activity has been killed.
                    return;
                }
            }
            // Text is forced to white so items stay readable on the dark dialog style.
            adapter = new ArrayAdapter(context,
                    android.R.layout.simple_list_item_1,
                    devices) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView text = (TextView) view.findViewById(android.R.id.text1);
                    text.setTextColor(Color.WHITE);
                    return view;
                }
            };

            dialog = new AlertDialog.Builder(context, R.style.DarkAlertDialog)
                    .setTitle(R.string.bt_device_dialog_title)
                    .setNegativeButton(context.getString(android.R.string.cancel), ((d, p) -> onDialogCancel(d, p)))
                    .setAdapter(adapter, ((d, p) -> onDeviceSelected(d, p)))
                    .create();
            // A stray tap outside the list doesn't dismiss the dialog and so can't leave the scan
            // without the Cancel handler's reset.
            dialog.setCanceledOnTouchOutside(false);

            dialog.getListView().setDivider(new ColorDrawable(Color.GRAY));
            dialog.getListView().setDividerHeight(1);

            dialog.show();
        }

        private void selectPeripheral(GattClient peripheral) {
            if (central == null) {
                return;
            }
            // Scanning stops before the connect; clearing context stops later scan results from
            // opening another dialog.
            central.stopScan();
            context = null;
            connectedPeripheral = peripheral;
            central.connectAndBond(peripheral, peripheralCallback);

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }


        @Override
        public void onAdapterStateChanged(int state) {
            if (central == null) {
                return;
            }
            Log2.info("bluetooth adapter changed state to %d", state);
            // When the adapter comes back on, central is restarted and the scan reissued with the
            // same filters; other states are only logged.
            if (state == BluetoothAdapter.STATE_ON) {
                central.start();
                central.scan(scanFilters);
            }
        }

        @Override
        public void onConnected(GattClient peripheral) {
            Log2.info("connected to '%s'", peripheral.getName());
            // Reconnects and pairAndConnect's connectDevice reach here without selectPeripheral,
            // so the peripheral is recorded again.
            connectedPeripheral = peripheral;
            setState(ConnectionState.Connected);
        }

        @Override
        public void onConnecting(GattClient peripheral) {
            setState(ConnectionState.Connecting);
            super.onConnecting(peripheral);
        }

        @Override
        public void onConnectionFailed(GattClient peripheral, GattStatus status) {
            Log2.error("connection '%s' failed with status %s", peripheral.getName(), status);
            setState(ConnectionState.NotConnected);
        }

        @Override
        public void onDisconnected(GattClient peripheral, GattStatus status) {
            Log2.info("disconnected '%s' with status %s", peripheral.getName(), status);
            setState(ConnectionState.Disconnected);
            // The profile hears of the disconnect before the reconnect check, so it can change
            // what needsAutoConnect returns.
            if (activeProfile != null) {
                activeProfile.onDisconnected(peripheral);
            }
            // The reconnect runs 1 s later. connectPeripheral checks the same condition again at
            // that point, so clearing it within the delay prevents the connect call.
            if (autoReconnect || (activeProfile != null && activeProfile.needsAutoConnect())) {
                handler.postDelayed(() -> connectPeripheral(peripheral), 1000L);
            }
        }

        @Override
        public void onPeripheralFound(GattClient peripheral, ScanResult scanResult) {
            if (central == null) {
                return;
            }
            Log2.info("Found peripheral '%s'", peripheral.getName());
            // Each result calls showDeviceDialog, which only opens the dialog on the first one and
            // returns early afterwards.
            showDeviceDialog();
            if (adapter == null) {
                return;
            }

            ScanEntry scanEntry = new ScanEntry(peripheral, scanResult);
            // indexOf uses ScanEntry.equals, which compares addresses. With [A, B] listed, a new
            // advertisement from A gives idx 0 and replaces A with the newer ScanResult, so the
            // list stays at two.
            int idx = devices.indexOf(scanEntry);
            if (idx >= 0) {
                devices.set(idx, scanEntry);
            } else {
                devices.add(scanEntry);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onScanFailed(ScanError error) {
            Log2.info("scanning failed with error %s", error);
            // A failed scan returns the state to Idle, the state attach starts from.
            setState(ConnectionState.Idle);
        }

        @Override
        public void onScanStarted() {
            setState(ConnectionState.Scanning);
            super.onScanStarted();
        }

        // Pairs a peripheral with its latest scan result; toString supplies the label the
        // ArrayAdapter shows.
        class ScanEntry {
            GattClient peripheral;
            ScanResult scanResult;

            ScanEntry(GattClient peripheral, ScanResult scanResult) {
                this.peripheral = peripheral;
                this.scanResult = scanResult;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                ScanEntry scanEntry = (ScanEntry) o;
                // Two entries are equal when their Bluetooth device addresses match, whatever
                // their scan results.
                return peripheral.getDevice().getAddress().equals(scanEntry.peripheral.getDevice().getAddress());

            }

            @Override
            public int hashCode() {
                return peripheral.hashCode();
            }

            @Override
            public String toString() {
                return peripheral.getDevice().getName();
            }
        }
    };
    /**
     * Handles GATT events for the chosen peripheral: bonding progress, reads, writes and service
     * discovery.
     */
    private final PeripheralCallback peripheralCallback = new PeripheralCallback() {

        @Override
        public void onBonding(GattClient peripheral) {
            setState(ConnectionState.Bonding);
            super.onBonding(peripheral);
        }

        @Override
        public void onBonded(GattClient peripheral) {
            setState(ConnectionState.Bonded);
            super.onBonded(peripheral);
        }

        @Override
        public void onCharacteristicRead(GattClient peripheral, byte[] value, BluetoothGattCharacteristic characteristic, CharacteristicResult result) {
            // Failed reads are dropped without logging.
            if (result != CharacteristicResult.SUCCESS) {
                return;
            }
            UUID uuid = characteristic.getUuid();
            Log2.debug("update uui: %s", uuid.toString());
            final CharacteristicValue val = new CharacteristicValue(value);
            if (uuid.equals(DEVICE_NAME_UUID)) {
                Log2.debug("devicename: %s", val.getString());
            } else if (uuid.equals(MANUFACTURER_NAME_UUID)) {
                String manufacturerName = val.getString();
                // On a match the profile is attached, given the held scan result and then told it
                // matched, in that order. With no match, activeProfile is unchanged and
                // pendingScanResult is kept.
                for (DeviceProfile profile : DEVICE_PROFILES) {
                    if (manufacturerName.startsWith(profile.getNamePrefix())) {
                        activeProfile = profile;
                        activeProfile.attachManager(BleManager.this);

                        activeProfile.onScanResult(pendingScanResult);
                        activeProfile.onProfileMatched(peripheral);
                        pendingScanResult = null;
                        break;
                    }
                }
                Log2.debug("manufacturer: %s", manufacturerName);
            } else if (uuid.equals(MODEL_NUMBER_UUID)) {
                Log2.debug("modelnumber: %s", val.getString());
            } else {
                // Any other characteristic is printed as hex and handed to the active profile;
                // reads that arrive before a profile matches are not forwarded.
                String hex = BufferAccessor.formatBytes(value);
                System.out.println(hex);
                System.out.println("---");
                if (activeProfile != null) {
                    activeProfile.onValueRead(peripheral, uuid, val);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(GattClient peripheral, byte[] value, BluetoothGattCharacteristic characteristic, CharacteristicResult result) {
            if (result == CharacteristicResult.SUCCESS) {
                Log2.info("SUCCESS: Writing <%s> to <%s>", BufferAccessor.formatBytes(value), characteristic.getUuid());
            } else {
                Log2.info("ERROR: Failed writing <%s> to <%s> (%s)", BufferAccessor.formatBytes(value), characteristic.getUuid(), result);
            }
            // Results are logged first, then forwarded to the active profile, if any.
            if (activeProfile != null ) {
                activeProfile.onWriteResult(peripheral, value, characteristic, result);
            }
        }

        @Override
        public void onMtuChanged(GattClient peripheral, int mtu, CharacteristicResult result) {
            Log2.info("new MTU set: %d", mtu);
        }

        @Override
        public void onNotificationStateChanged(GattClient peripheral, BluetoothGattCharacteristic characteristic, CharacteristicResult result) {
            if (result == CharacteristicResult.SUCCESS) {
                Log2.info("SUCCESS: Notify set to '%s' for %s", peripheral.isNotifying(characteristic), characteristic.getUuid());
            } else {
                Log2.error("ERROR: Changing notification state failed for %s (%s)", characteristic.getUuid(), result);
            }
        }

        @Override
        public void onServicesDiscovered(GattClient peripheral) {
            System.out.println("bondstate: " + peripheral.getBondState());
            // Three reads are issued back to back; each result arrives in onCharacteristicRead,
            // where the manufacturer name picks the profile.
            peripheral.readCharacteristic(GENERIC_ACCESS_SERVICE, DEVICE_NAME_UUID);
            peripheral.readCharacteristic(DEVICE_INFO_SERVICE, MANUFACTURER_NAME_UUID);
            peripheral.readCharacteristic(DEVICE_INFO_SERVICE, MODEL_NUMBER_UUID);
        }
    };

    /**
     * Becomes null in resetState; setState, notifyStateListeners and the callbacks check it to
     * tell that the manager has been torn down.
     */
    public CentralManager central;
    /**
     * UI context from attach, needed to show the picker; cleared on selection and on reset.
     */
    Context context;
    /**
     * Bound to the looper of the thread that builds the manager; it runs the delayed reconnect,
     * the scan start and the pairing steps.
     */
    private final Handler handler = new Handler();

    private BleManager(Context ctx) {
        Log2.setPrinter(new Log2.Printer());
        // central must be set before the setState call below, since setState ignores changes while
        // central is null.
        this.central = new CentralManager(ctx, centralCallback, new Handler());
        this.central.start();
        scanFilters = new ArrayList<>();
        for(DeviceProfile profile : DEVICE_PROFILES) {
            profile.addScanFilter(scanFilters);
        }
        setState(ConnectionState.None);
        this.autoReconnect = false;
        activeProfile = null;
    }

    /**
     * Cancels any running classic discovery so startDiscovery begins a fresh one.
     */
    private static void restartDiscovery(BluetoothAdapter bluetoothAdapter) {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        bluetoothAdapter.startDiscovery();
    }

    private void startScanning() {
        if (this.central != null) {
            this.central.scan(scanFilters);
        }
    }
    /**
     * Disconnects, closes central and notifies None before clearing listeners and nulling central;
     * afterwards setState is a no-op. Clearing instance makes the next getInstance build a new
     * manager, and the profile is detached.
     */
    private void resetState() {
        this.autoReconnect = false;
        if (this.connectedPeripheral != null && this.connectedPeripheral.isConnected()) {
            connectedPeripheral.disconnect();
        }
        this.central.close();
        setState(ConnectionState.None);
        this.stateListeners.clear();

        this.central = null;
        BleManager.instance = null;
        this.context = null;
        if (activeProfile != null) {
            activeProfile.attachManager(null);
        }
        activeProfile = null;
    }

    public static boolean isAnyProfileActive() {
        if (instance != null) {
            return instance.isProfileActive();
        }
        return false;
    }



    /**
     * Changes after teardown are ignored, so a late callback can't notify anyone.
     */
    private void setState(ConnectionState state) {
        if (this.central == null) {
            return;
        }
        this.state = state;
        for (StateListener listener : stateListeners) {
            listener.onStateChanged(this.state);
        }
    }

    /**
     * ReadyToUse is reached only through postReadyCheck; Idle is set by attach, by a scan failure
     * and by dialog cancel.
     */
    public enum ConnectionState {
        None,
        Scanning,
        Connecting,
        Bonding,
        Bonded,
        Connected,
        NotConnected,
        Disconnected,
        ReadyToUse,
        Idle
    }

    public interface StateListener {
        void onStateChanged(ConnectionState state);
    }

    public interface DeviceInfoListener {
        void onDeviceInfo(String profileName, String deviceInfo);
    }

    private static BleManager instance = null;

    public static void resetInstance() {
        if (instance != null) {
            instance.resetState();
        }
    }

    public static synchronized BleManager getInstance(Context ctx) {

        if (instance == null) {
            // Only the application context is held here; the UI context for the dialog arrives
            // through attach.
            instance = new BleManager(ctx.getApplicationContext());
        }

        return instance;
    }

    private void onReadyToUse() {
        setState(ConnectionState.ReadyToUse);
    }

    public void removeStateListener(StateListener listener) {
        this.stateListeners.remove(listener);
    }

    /**
     * Forwards to the active profile with the connected peripheral; before a profile matches, the
     * values are dropped.
     */
    public void sendValues(float h, float v, float f) {
        if (activeProfile != null) {
            activeProfile.writeValues(connectedPeripheral, h, v, f);
        }
    }

    public void setAutoReconnect(boolean autoConnect) {
        this.autoReconnect = autoConnect;
    }

    /**
     * Classic pairing route: sets Bonding, registers a receiver for discovery and pairing-request
     * broadcasts, then restarts discovery. A found device with the given name gets an RFCOMM
     * socket to deviceId on a background thread. A pairing request stores the key and sets Bonded.
     * After 2.5 s, cleanup closes the socket and unregisters the receiver; 1.5 s later finish
     * connects over GATT, 4 s after the request in all.
     */
    @SuppressLint("MissingPermission")
    public void pairAndConnect(String connectToName, UUID deviceId) {
        if (central == null) {
            return;
        }
        setState(ConnectionState.Bonding);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            private BluetoothSocket btSocket;
            private HandlerThread thread;
            private Handler threadHandler;

            // connect blocks until it succeeds or throws, which is why it runs on the background
            // thread; an IOException is only printed.
            private void connectSocket(BluetoothDevice device, UUID deviceId) {

                try {
                    btSocket = device.createRfcommSocketToServiceRecord(deviceId);
                    btSocket.connect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            private void connectInBackground(BluetoothAdapter adapter, final BluetoothDevice btDevice, final UUID deviceId) {
                // Discovery is stopped before the socket connect is queued on the new thread.
                adapter.cancelDiscovery();

                thread = new HandlerThread("bt_scan_thread");
                thread.start();
                threadHandler = new Handler(thread.getLooper());
                threadHandler.post(() -> connectSocket(btDevice, deviceId));
            }

            private void closeSocket() {
                try {
                    btSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Uses connectedPeripheral, so a peripheral must already have been selected or
            // connected for this GATT connect.
            private void finish() {
                if (central != null) {
                    central.connectDevice(connectedPeripheral.getDevice(), peripheralCallback);
                }
                if (thread != null) {
                    thread.quitSafely();
                }
            }

            private void cleanup() {

                if (threadHandler != null) {
                    // The close is posted to the socket's own thread, so it runs after any connect
                    // still queued there.
                    threadHandler.post(() -> closeSocket());
                }
                if (central != null) {
                    central.getContext().unregisterReceiver(this);
                }
                handler.postDelayed(() -> finish(), 1500L);
            }

            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Discovery has found a device. Get the BluetoothDevice
                    // object and its info from the Intent.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null && device.getName() != null &&
                            device.getName().equals(connectToName)) {
                        handler.post(() -> connectInBackground(bluetoothAdapter, device, deviceId));
                    }
                } else if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(action)) {
                    System.out.println("pairing finished");
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A missing key extra gives 0, so pairingPin becomes "0".
                    int pairingPinKey = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_KEY", 0);
                    pairingPin = "" + pairingPinKey;
                    Log.d("AG", "Start Auto Pairing.");
                    setState(ConnectionState.Bonded);

                    handler.postDelayed(() -> cleanup(), 2500L);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        this.central.getContext().registerReceiver(receiver, filter);

        // Discovery starts only after the receiver is registered, so no early found-device
        // broadcast is missed.
        handler.post(() -> restartDiscovery(bluetoothAdapter));
    }

    public void attach(Context activeContext) {
        // Listeners hear Idle at once; scanning starts one second later through startScanning.
        setState(ConnectionState.Idle);
        this.context = activeContext;

        BleManager manager = this;
        handler.postDelayed(() -> manager.startScanning(), 1000L);
    }

    /**
     * Forwards to the active profile; before a profile matches, the listener is not stored
     * anywhere.
     */
    public void setDeviceInfoListener(DeviceInfoListener listener) {
        if (activeProfile != null) {
            activeProfile.setDeviceInfoListener(connectedPeripheral, listener);
        }
    }

    /**
     * Sends the current state to every listener, not just new ones; addStateListener uses this so
     * a new listener learns the state at once.
     */
    public void notifyStateListeners() {
        if (this.central == null) {
            return;
        }
        for (StateListener listener : stateListeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Asks the connected peripheral to call onReadyToUse once it is ready, which sets ReadyToUse.
     */
    void postReadyCheck() {
        BleManager manager = this;
        connectedPeripheral.runWhenReady(() -> manager.onReadyToUse());
    }

    public void addStateListener(StateListener listener) {
        this.stateListeners.add(listener);
        notifyStateListeners();
    }

    public boolean isConnecting() {
        return state == ConnectionState.Connecting;
    }

    public boolean isProfileBusy() {
        if (activeProfile != null) {
            return activeProfile.isBusy();
        }
        return false;
    }

    public boolean isProfileActive() {
        if (activeProfile != null) {
            return activeProfile.isConnected();
        }
        return false;
    }

    /**
     * True only for None; the Idle state set by attach or cancel returns false here.
     */
    public boolean isIdle() {
        return state == ConnectionState.None;
    }

    public boolean isReadyToUse() {
        return state == ConnectionState.ReadyToUse;
    }

    public boolean isScanning() {
        return state == ConnectionState.Scanning;
    }
}
