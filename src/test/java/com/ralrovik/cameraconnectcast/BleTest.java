package com.ralrovik.cameraconnectcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.cameraconnectcast.helper.LocationService;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Bluetooth LE pairing and geotagging as far as the project's blanked profile UUIDs let them run:
 * BleManager's class builds the Canon and Nikon profiles, whose UUID.fromString("") throws, so
 * every path stops where it first touches BleManager.
 */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static final String[] PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};

    @Rule
    public StandInCamera standIn = new StandInCamera();

    /** The first touch fails with the blanked UUID; later ones find the class unusable. */
    private static void assertStoppedAtBlankedUuids(Throwable stop) {
        if (stop instanceof ExceptionInInitializerError) {
            assertEquals("Invalid UUID string: ", stop.getCause().getMessage());
            assertTrue(Arrays.stream(stop.getCause().getStackTrace()).anyMatch(f -> f.getClassName().equals("app.camera2.CanonCamera")));
        } else {
            assertEquals("Could not initialize class app.camera2.BleManager", stop.getMessage());
        }
    }

    @Test
    public void locationToCameraAsksPermissionsThenStopsAtTheProfiles() {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_gps_to_camera));
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        assertStoppedAtBlankedUuids(assertThrows(LinkageError.class, () -> activity.onRequestPermissionsResult(32, PERMISSIONS, granted)));
    }

    @Test
    public void locationServiceRunsInTheForegroundUntilBleManager() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class);
        assertStoppedAtBlankedUuids(assertThrows(LinkageError.class, service::create));

        // before BleManager: HMS found absent, the wake lock and the foreground notification
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
    }
}
