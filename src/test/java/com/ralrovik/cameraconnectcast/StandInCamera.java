package com.ralrovik.cameraconnectcast;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.PtpCamera;
import standin.PtpIpCameraServer;

/**
 * The PTP/IP camera stand-in on 127.0.0.1 for one test, with the app's settings pointed at it;
 * ConnectActivity's session is released after the test.
 */
public class StandInCamera extends ExternalResource {
    public PtpCamera camera;
    public PtpIpCameraServer server;

    @Override
    protected void before() throws Exception {
        camera = new PtpCamera();
        server = new PtpIpCameraServer(camera, 0);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefCameraAddress", "127.0.0.1")
                .putString("prefPtpPort", String.valueOf(server.getPort()))
                .commit();
    }

    @Override
    protected void after() {
        ConnectActivity.releaseCameraSession();
        server.stop();
    }

    /** Runs the UI thread, its clock in step with the wall clock, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }
}
