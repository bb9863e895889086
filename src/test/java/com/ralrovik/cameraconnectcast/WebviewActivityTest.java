/*
 * Runs a camera server on a loopback port, lets the connect screen open the shared session, then
 * drives the settings web screen against that session. The web screen must load its link, serve
 * the bundled help page itself and leave other addresses to the WebView. A link that is too short
 * must finish its screen. Stopping the last started screen must stop handling camera events, and
 * destroying the last listener must release the session. The steps run in one test because they
 * share the static session on ConnectActivity.
 */
package com.ralrovik.cameraconnectcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.ralrovik.cameraconnectcast.aic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.camera.CameraSession;
import standin.PtpCamera;
import standin.PtpIpCameraServer;

/**
 * A web page screen over the session of the launcher, connected to the camera stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    /**
     * Polls every 20 ms, running the main looper's pending tasks until done returns true or ms
     * runs out. It never fails on a timeout, so callers check the outcome afterwards. With a
     * condition that stays false it just waits, for example 1500 ms is about 75 rounds.
     */
    private static void idleFor(long ms, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void webPageShownFromItsLink() throws Exception {
        PtpCamera camera = new PtpCamera();
        PtpIpCameraServer server = new PtpIpCameraServer(camera, 0);
        server.start();
        try {
            // The port comes from the server after start, not the 0 passed in. commit writes at
            // once, so the values are in place before the connect screen is set up.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("prefCameraAddress", "127.0.0.1").putString("prefPtpPort", String.valueOf(server.getPort())).commit();
            ActivityController<ConnectActivity> launcher = Robolectric.buildActivity(ConnectActivity.class).setup();
            // The reference is taken before any screen is destroyed, because the static field is
            // nulled on release.
            CameraSession session = ConnectActivity.cameraSession;
            // Two handles is the baseline that the later check expects to stay unchanged.
            idleFor(10000, () -> session.getHandleCount() == 2);
            launcher.destroy();

            String link = "https://appassets.androidplatform.net/assets/help.html";
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity_Settings.class).putExtra("link", link);
            ActivityController<WebviewActivity_Settings> web = Robolectric.buildActivity(WebviewActivity_Settings.class, intent).setup();
            WebView view = web.get().findViewById(R.id.webview);
            assertEquals(link, shadowOf(view).getLastLoadedUrl());
            // the bundled page comes from the assets; other addresses are left to the WebView
            String page = new String(view.getWebViewClient().shouldInterceptRequest(view, link).getData().readAllBytes());
            assertTrue(page.contains("<h1>Camera Connect Help</h1>"));
            // Null lets the WebView fetch this address itself.
            assertNull(view.getWebViewClient().shouldInterceptRequest(view, "http://127.0.0.1/help.html"));

            // a link under 5 characters closes the screen
            ActivityController<WebviewActivity> shortLink = Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("link", "x")).create();
            assertTrue(shortLink.get().isFinishing());
            shortLink.destroy();
            // Only the settings web screen is still registered.
            assertEquals(1, session.getListenerCount());

            // the last started screen stops: a capture on the camera is no longer heard
            web.pause().stop();
            assertEquals(0, ConnectActivity.activeCount);
            camera.execute(0x100E, new int[0], null);
            idleFor(1500, () -> false);
            // The count stays at its baseline, so the event after stop was not handled.
            assertEquals(2, session.getHandleCount());

            // the last listener leaves: the session is released
            web.destroy();
            assertNull(ConnectActivity.cameraSession);
        } finally {
            // Runs even when an assertion fails, so no session or server is left behind for other
            // tests.
            ConnectActivity.releaseCameraSession();
            server.stop();
        }
    }
}
