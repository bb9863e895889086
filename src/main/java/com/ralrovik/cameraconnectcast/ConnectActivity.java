package com.ralrovik.cameraconnectcast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.cameraconnectcast.helper.LocationService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.analytics.AnalyticsListener;
import app.camera2.BleManager;
import app.camera.CameraConnectListener;
import app.camera.CameraSession;
import app.camera.DeviceEventListener;
import app.config.PrefsStore;
import app.location.LocationPermission;
import v5.b_2;

/**
 * The launcher: connects to the camera at the address in the settings and shows how it goes. It
 * holds the one camera session and the licence flags that the other screens read.
 */
public class ConnectActivity extends AppCompatActivity implements CameraConnectListener, DeviceEventListener {
    public static CameraSession cameraSession;
    /**
     * Screens using the session right now; at 0 the session goes to the background.
     */
    public static int activeCount;
    public static boolean hasPurchased, hasSubscription, subscriptionActive, hasLite, hasUpgrade;
    public static boolean trialRunning, trialStarted, trialChecked;
    public static long trialRemaining = -1;
    private static boolean lvsupported;
    private static final AnalyticsListener analytics = new AnalyticsListener();
    static {
        analytics.setSecondaryListener(new b_2());
    }

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsStore.setContext(getApplicationContext());
        setContentView(R.layout.activity_connect);
        status = findViewById(R.id.status);
        findViewById(R.id.connect).setOnClickListener(v -> connect());
        lvsupported = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lvsupported", false);
        if (!connectUsbCamera(getIntent())) {
            connect();
        }
    }

    @Override
    protected void onDestroy() {
        if (cameraSession != null) {
            cameraSession.unregisterListener(this);
        }
        if (usbPermissionReceiver != null) {
            unregisterReceiver(usbPermissionReceiver);
        }
        super.onDestroy();
    }

    private void connect() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String address = prefs.getString("prefCameraAddress", "");
        if (cameraSession != null && cameraSession.isConnected()) {
            onConnected();
            return;
        }
        status.setText(getString(R.string.connecting, address));
        trackEventWithLabel("Connect", "wifi", address);
        releaseCameraSession();
        cameraSession = new CameraSession(this);
        cameraSession.registerListener(this);
        String apiUrl = prefs.getString("prefCameraApiUrl", "");
        if (!apiUrl.isEmpty()) {
            // A camera answering Sony's HTTP API at this base address.
            cameraSession.connectHttp(apiUrl, this);
            return;
        }
        cameraSession.connect(address, guid(prefs), this);
    }

    private static final String ACTION_USB_PERMISSION = "com.ralrovik.cameraconnectcast.USB_PERMISSION";

    /** Waits for the answer to the USB permission request; null when none is asked. */
    private BroadcastReceiver usbPermissionReceiver;

    /**
     * Connects over USB to the still-image camera whose attach intent started the app, or to one
     * already attached, asking for the permission first when the app has none. False when no
     * camera is on USB.
     */
    private boolean connectUsbCamera(Intent intent) {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbDevice device = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()) ? intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) : null;
        if (device == null) {
            for (UsbDevice attached : manager.getDeviceList().values()) {
                if (attached.getInterfaceCount() > 0 && attached.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                    device = attached;
                }
            }
        }
        if (device == null) {
            return false;
        }
        if (manager.hasPermission(device)) {
            connectUsb(manager, device);
            return true;
        }
        status.setText(R.string.usb_permission);
        usbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent answer) {
                unregisterReceiver(this);
                usbPermissionReceiver = null;
                UsbDevice granted = answer.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (granted != null && answer.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connectUsb(manager, granted);
                } else {
                    status.setText(R.string.usb_permission_denied);
                }
            }
        };
        ContextCompat.registerReceiver(this, usbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The system fills in the device and the answer, so the intent is mutable (and explicit).
        Intent request = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
        manager.requestPermission(device, PendingIntent.getBroadcast(this, 0, request, PendingIntent.FLAG_MUTABLE));
        return true;
    }

    private void connectUsb(UsbManager manager, UsbDevice device) {
        if (cameraSession != null && cameraSession.isConnected()) {
            onConnected();
            return;
        }
        status.setText(getString(R.string.connecting, device.getProductName()));
        trackEventWithLabel("Connect", "usb", device.getProductName());
        releaseCameraSession();
        cameraSession = new CameraSession(this);
        cameraSession.registerListener(this);
        cameraSession.connectUsb(manager, device.getDeviceId(), this);
    }

    /**
     * This phone's PTP/IP GUID, made once and kept, so the camera recognises it again.
     */
    private static byte[] guid(SharedPreferences prefs) {
        String id = prefs.getString("prefGuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("prefGuid", id).apply();
        }
        UUID uuid = UUID.fromString(id);
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    @Override
    public void onAwaitingApproval() {
        status.setText(R.string.awaiting_approval);
    }

    @Override
    public void onRejected() {
        status.setText(R.string.rejected);
    }

    @Override
    public void onError(String message) {
        trackEventWithLabel("Connect", "error", message);
        status.setText(getString(R.string.connect_error, message));
    }

    @Override
    public void onMessage(String message) {
        status.setText(message);
    }

    @Override
    public void onConnected() {
        String model = cameraSession.getDeviceInfo().getModel();
        trackEventWithLabel("Connect", "connected", model);
        status.setText(getString(R.string.connected, model));
        showGrid();
    }

    @Override
    public void onDeviceReset() {
        status.setText(R.string.disconnected);
    }

    public static void trackEvent(String category, String action) {
        trackEventWithLabel(category, action, null);
    }

    public static void trackEventWithLabel(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        Bundle event = new Bundle();
        event.putString("name", category);
        event.putBundle("params", params);
        analytics.onMessageTriggered(0, event);
    }

    /**
     * Full access: a running trial, the full purchase, an active subscription, or Lite where Lite
     * covers the camera (no live view, or upgraded).
     */
    public static boolean hasAnyAccess() {
        return trialRunning || hasPurchased || (hasSubscription && subscriptionActive) || (hasLite && (!lvsupported || hasUpgrade));
    }

    public static boolean hasTrialOrPurchase() {
        return hasAnyAccess() || hasLite;
    }

    /**
     * What the purchase check found.
     */
    public interface TrialCallback {
        /** No licence: neither a purchase nor a subscription. */
        void onFreeUser();

        /** Only purchases of products the app does not sell, now consumed. */
        void onPurchaseConsumed();

        /** A purchase or a subscription: the has-flags tell which. */
        void onPurchaseFound();
    }

    /**
     * Asks the provider for the in-app purchases and then the subscriptions, sets the has-flags by
     * product id and calls back. A provider that cannot tell (offline too long, not signed in)
     * counts as no purchases.
     */
    static void queryPurchases(PaymentProvider provider, TrialCallback callback) {
        provider.queryInAppPurchases(new PaymentProvider.ListCallback<PaymentProvider.Purchase>() {
            @Override
            public void onSuccess2(List<PaymentProvider.Purchase> list) {
                boolean consumed = false;
                hasPurchased = hasLite = hasUpgrade = false;
                for (PaymentProvider.Purchase purchase : list) {
                    switch (purchase.getProductId()) {
                        case "ccc_pro":
                            hasPurchased = true;
                            break;
                        case "ccc_lite":
                        case "ccc_lite2":
                            hasLite = true;
                            break;
                        case "ccc_upgrade":
                            hasUpgrade = true;
                            break;
                        default:
                            provider.consumePurchase(purchase);
                            consumed = true;
                    }
                }
                querySubscriptions(provider, callback, consumed);
            }

            @Override
            public void onFailure(Exception e) {
                onSuccess2(new ArrayList<>());
            }
        });
    }

    private static void querySubscriptions(PaymentProvider provider, TrialCallback callback, boolean consumed) {
        provider.querySubscriptions(new PaymentProvider.ListCallback<PaymentProvider.Purchase>() {
            @Override
            public void onSuccess2(List<PaymentProvider.Purchase> list) {
                hasSubscription = !list.isEmpty();
                subscriptionActive = false;
                for (PaymentProvider.Purchase purchase : list) {
                    subscriptionActive |= purchase.isAutoRenewing();
                }
                if (hasPurchased || hasLite || hasUpgrade || hasSubscription) {
                    callback.onPurchaseFound();
                } else if (consumed) {
                    callback.onPurchaseConsumed();
                } else {
                    callback.onFreeUser();
                }
            }

            @Override
            public void onFailure(Exception e) {
                onSuccess2(new ArrayList<>());
            }
        });
    }

    /**
     * The licence's name for the drawer and the title: Pro (the purchase, an active subscription,
     * or Lite upgraded), Lite (marked when it leaves out this camera's live view), Trial or Free.
     */
    static String licenseName(boolean lvSupported) {
        if (hasPurchased || (hasSubscription && subscriptionActive) || (hasLite && hasUpgrade)) {
            return "CCC Pro";
        }
        if (hasLite) {
            return lvSupported ? "CCC Lite (no live view)" : "CCC Lite";
        }
        return trialRunning ? "CCC Trial" : "CCC Free";
    }

    /**
     * The trial service has answered.
     */
    static void onTrialChecked() {
        trialChecked = true;
    }

    /**
     * Closes the shared session and forgets it.
     */
    public static void releaseCameraSession() {
        if (cameraSession != null) {
            cameraSession.disconnect();
            cameraSession.close();
            cameraSession = null;
        }
    }

    // Screens: a layout that could not be inflated

    /**
     * Tells the user that a resource of the app is missing, i.e. the install is broken.
     */
    public static void showMissingResourceDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.missing_resource)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // Bluetooth LE: this phone's location to a camera paired over Bluetooth (app.camera2, helper.LocationService)
    private static final String[] BLUETOOTH_PERMISSIONS = Build.VERSION.SDK_INT >= 31
            ? new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"} : new String[0];

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_connect_ble, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_gps_to_camera) {
            startLocationToCamera();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Scans for a camera over Bluetooth LE (BleManager's picker shows on this screen) and starts
     * LocationService, which sends the camera this phone's location once it is ready. Asks for the
     * location and Bluetooth permissions first when one is missing; granted, it goes on.
     */
    void startLocationToCamera() {
        ArrayList<String> missing = new ArrayList<>();
        if (LocationPermission.getPermissionLevel(this) == LocationPermission.PermissionLevel.NONE) {
            missing.add("android.permission.ACCESS_FINE_LOCATION");
        }
        for (String permission : BLUETOOTH_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 32);
            return;
        }
        BleManager.getInstance(this).attach(this);
        ContextCompat.startForegroundService(this, new Intent(this, LocationService.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 32 && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            startLocationToCamera();
        }
    }

    // The grid: handing on after connecting

    /**
     * Notes whether the camera has live view (Lite leaves it out) and opens the grid of its
     * pictures.
     */
    private void showGrid() {
        lvsupported = cameraSession.isLiveViewSupported();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("lvsupported", lvsupported).apply();
        startActivity(new Intent(this, GridActivity.class));
    }

    /**
     * Help and contact: the bundled help page.
     */
    static void showSupportMenu(Activity activity) {
        activity.startActivity(new Intent(activity, WebviewActivity.class).putExtra("link", "https://appassets.androidplatform.net/assets/help.html"));
    }
}
