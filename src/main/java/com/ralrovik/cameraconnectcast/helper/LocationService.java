/*
 * Runs a foreground service that follows the device location and forwards each fix to the
 * BleManager while its profile can take data. onCreate uses HMS fused location when
 * PaymentProvider reports HMS and otherwise the Mapbox location engine. It also registers a
 * receiver for the notification's delete action, takes a partial wake lock, posts the
 * notifications and listens to BleManager state. onStartCommand and the ReadyToUse state start
 * updates, and the requesting flag keeps a single subscription; Disconnected stops them. Fixes
 * reach updateLocation only while tracking is true, which onStartCommand sets and the Cancel
 * broadcast or onDestroy clears.
 */
package com.ralrovik.cameraconnectcast.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.camera2.BleManager;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.Mapbox;
import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.cameraconnectcast.PaymentProvider;

import app.logging.Logger;

public class LocationService extends Service {
    private BleManager gpsManager;
    private NotificationManager notificationManager;
    private RemoteViews smallView;
    private RemoteViews bigView;
	private NotificationCompat.Builder notificationBuilder;
    private FusedLocationProviderClient locationClient;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set when a location subscription is made and cleared by stopLocationUpdates. Both start
     * methods return early while it is true, so repeated starts from onStartCommand and ReadyToUse
     * do not register twice.
     */
    private boolean requesting = false;
    /**
     * Gates the periodic location callbacks, which drop fixes unless onStartCommand has run and
     * neither Cancel nor onDestroy has cleared it since.
     */
    private boolean tracking = false;
    private LocationEngine locationProvider;
    private Location lastLocation;
    /**
     * Fixed in onCreate; selects whether locationClient (HMS) or locationProvider (Mapbox) is used
     * for the whole service lifetime.
     */
    private boolean useHms;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Mapbox path. It needs fine or coarse location permission. Without either, nothing is
     * requested and requesting stays false, so a later call tries again.
     */
    private void startProviderUpdates() {
        if (requesting) {
            return;
        }

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasFinePermission = permission == PackageManager.PERMISSION_GRANTED;
        permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasCoarsePermission = permission == PackageManager.PERMISSION_GRANTED;

        if (hasFinePermission || hasCoarsePermission) {
            requesting = true;
            locationProvider = LocationEngineProvider.getBestLocationEngine(this);
            // Asks for a high-accuracy fix every 5000 ms and lets results be batched for up to
            // 10000 ms; they are delivered on the main looper.
            LocationEngineRequest request = new LocationEngineRequest.Builder(5000)
                    .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                    .setMaxWaitTime(10000).build();
            locationProvider.requestLocationUpdates(request, locationListener, getMainLooper());

            // The cached fix goes to the same listener, so it is also dropped while tracking is
            // false.
            locationProvider.getLastLocation(locationListener);
        }
    }

    /**
     * Takes the cached fix from the HMS task. A failed task or an empty result is ignored.
     */
    private void onLastLocation(Task<Location> task) {
        Location location = task.isSuccessful() ? task.getResult() : null;
        if (location != null) {
            updateLocation(location);
        }
    }

    /**
     * Writes the fix into the expanded view and reposts notification 222, then forwards it to the
     * BleManager. Each double passes through a string into a Float, so a latitude of 48.137154 is
     * shown and sent as a float of about 48.13715.
     */
    private void updateLocation(Location location) {
        if (location == null) {
            return;
        }

        bigView.setTextViewText(R.id.text_latitude, getString(R.string.tracking_latitude, Float.valueOf("" + location.getLatitude())));
        bigView.setTextViewText(R.id.text_longitude, getString(R.string.tracking_longitude, Float.valueOf("" + location.getLongitude())));
        bigView.setTextViewText(R.id.text_altitude, getString(R.string.tracking_altitude, Float.valueOf("" + location.getAltitude())));

        notificationManager.notify(222, notificationBuilder.build());

        // Data is sent only when the manager is ready, its profile active and busy. Otherwise the
        // service stops itself if there is no manager or it is idle, and keeps running in any
        // other state.
        if (gpsManager != null && gpsManager.isReadyToUse() && gpsManager.isProfileActive() && gpsManager.isProfileBusy()) {
            gpsManager.sendValues((float)location.getLatitude(), (float)location.getLongitude(), (float) location.getAltitude());
		} else {
			Logger.log("cannot send gps data");
			if(gpsManager == null || gpsManager.isIdle()){
				stopSelf();
			}
		}
    }

    /**
     * Applies one ARGB colour to the title and all three coordinate lines. It only shows once the
     * notification is rebuilt and reposted, which the Disconnected branch does at once and
     * updateLocation does on the next fix.
     */
    private void setNotificationColor(int bright) {
        smallView.setTextColor(R.id.notification_title, bright);
        bigView.setTextColor(R.id.text_latitude, bright);
        bigView.setTextColor(R.id.text_longitude, bright);
        bigView.setTextColor(R.id.text_altitude, bright);
    }

    /**
     * HMS path, with the same permission check as startProviderUpdates: a 10000 ms interval, and
     * updates accepted as often as every 5000 ms.
     */
    private void startFusedUpdates() {
        if (requesting) {
            return;
        }

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasFinePermission = permission == PackageManager.PERMISSION_GRANTED;
        permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasCoarsePermission = permission == PackageManager.PERMISSION_GRANTED;
        if (hasFinePermission || hasCoarsePermission) {
            requesting = true;
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            // The cached fix goes through onLastLocation straight to updateLocation, which does
            // not check tracking.
            locationClient.getLastLocation().addOnCompleteListener(task -> onLastLocation(task));
        }
    }

    private void stopLocationUpdates() {
        // Cleared first so that a later start subscribes again. Each client is checked for null
        // because only the chosen one is ever created.
        requesting = false;

        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }

        if (locationProvider != null) {
            locationProvider.removeLocationUpdates(locationListener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service only runs through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        useHms = PaymentProvider.isHmsAvailable(this);
        if (useHms) {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
        } else {
            Mapbox.getInstance(this, getString(R.string.mapbox_access_token));
        }

        // Broadcast fired when the tracking notification is deleted. FLAG_ONE_SHOT lets it fire
        // only once, and it carries the Cancel action that the receiver below handles.
        PendingIntent cancelIntent = PendingIntent.getBroadcast(this, 0, new Intent("Cancel"), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // On Cancel the receiver unregisters itself and nulls the field before stopSelf,
                // so onDestroy does not unregister it a second time.
                if (intent.getAction().equals("Cancel")) {
                    Logger.log("cancel service");
                    unregisterReceiver(this);
                    broadcastReceiver = null;
                    stopSelf();
                    tracking = false;
                } else if (intent.getAction().equals("Action")) {
                    Toast.makeText(LocationService.this, "action", Toast.LENGTH_SHORT).show();
                }

            }
        };

        // If registration throws, onCreate returns before the wake lock, notifications and
        // BleManager setup. The fields stay null, which is why onDestroy checks gpsManager and
        // wakeLock for null.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("Cancel");
            filter.addAction("Action");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, such as the
            // notification's delete intent.
            ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception ex) {
            broadcastReceiver = null;
            return;
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Context context = this;
        String CHANNELID = getString(R.string.channelname_service);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CCC:WakeLock2");
        // A partial wake lock keeps the CPU running with the screen off. The timeout of 4 × 60 ×
        // 60 × 1000 = 14,400,000 ms releases it even if the service is still running.
        wakeLock.acquire(4 * 60 * 60 * 1000L /*4 hours*/);

        // A minimum-importance silent channel carries the required foreground notification, kept
        // apart from the tracker channel created below.
        NotificationChannel channel = new NotificationChannel(CHANNELID, CHANNELID, NotificationManager.IMPORTANCE_MIN);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);

        Notification foregroundNotification = new NotificationCompat.Builder(context, CHANNELID)
                .setAutoCancel(false)
                .setPriority(1)
                .setSound(null)
                .build();

        // Foreground id 1 differs from 222, so the location notification is updated on its own.
        startForeground(1, foregroundNotification);

        gpsManager = BleManager.getInstance(getApplicationContext());
        // Auto-reconnect stays on for the service lifetime and is turned off in onDestroy.
        gpsManager.setAutoReconnect(true);
        smallView = new RemoteViews(getPackageName(), R.layout.notification_small);
        bigView = new RemoteViews(getPackageName(), R.layout.notification_big);
        CHANNELID = getString(R.string.channelname_locationtracker);
        channel = new NotificationChannel(CHANNELID, CHANNELID, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);

        notificationBuilder = new NotificationCompat.Builder(context, CHANNELID)
                .setAutoCancel(false)
                .setChannelId(CHANNELID)
                .setSound(null)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(smallView)
                .setCustomBigContentView(bigView)
                .setDeleteIntent(cancelIntent)
                .setSmallIcon(R.drawable.ic_gps2camera);

        notificationManager.notify(222, notificationBuilder.build());

        // Registered after smallView, bigView and notificationBuilder are set, because the
        // listener uses them.
        gpsManager.addStateListener(gpsStateListener);
    }

    @Override
    public void onDestroy() {
        // Cleared first so any location callback that still arrives is ignored.
        tracking = false;

        if (gpsManager != null) {
            gpsManager.setAutoReconnect(false);
            gpsManager.removeStateListener(gpsStateListener);
        }

        stopLocationUpdates();

        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        // the lock may already have been released by its timeout
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        super.onDestroy();
    }

    @Override
    @SuppressLint("MissingPermission")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command re-enables tracking. START_STICKY makes the system recreate a killed
        // service and call this again with a null intent, which is unused here.
        tracking = true;
        if (useHms) {
            startFusedUpdates();
        } else {
            startProviderUpdates();
        }
        return START_STICKY;
    }

    /**
     * Starts updates and turns the text blue when the BLE link reaches ReadyToUse. On Disconnected
     * it greys the notification and stops updates, and other states change nothing.
     */
    BleManager.StateListener gpsStateListener = new BleManager.StateListener() {
        @Override
        public void onStateChanged(BleManager.ConnectionState connectionState) {
            if (connectionState == BleManager.ConnectionState.ReadyToUse) {
                setNotificationColor(0xFF4078BA);

                if (useHms) {
                    startFusedUpdates();
                } else {
                    startProviderUpdates();
                }
            } else if (connectionState == BleManager.ConnectionState.Disconnected) {
				setNotificationColor(Color.GRAY);
				notificationManager.notify(222, notificationBuilder.build());
                stopLocationUpdates();
            }
        }
    };

    /**
     * Mapbox callback. Failures are ignored, so the notification keeps its last position.
     */
    private LocationEngineCallback<LocationEngineResult> locationListener = new LocationEngineCallback<LocationEngineResult>() {
		@Override
		public void onSuccess(LocationEngineResult locationResult) {
            if (!tracking) {
                return;
            }
            // The result may hold no location; updateLocation returns early on null.
            lastLocation = locationResult.getLastLocation();
            updateLocation(lastLocation);
		}

		@Override
		public void onFailure(Exception e) {
		}
	};

    /**
     * HMS callback, gated by tracking in the same way as the Mapbox listener.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (!tracking) {
                return;
            }
            lastLocation = locationResult.getLastLocation();
            updateLocation(lastLocation);
        }
    };
}
