package com.ralrovik.cameraconnectcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ralrovik.cameraconnectcast.StandInCamera.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovik.cameraconnectcast.aic.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.camera.CameraSession;

/**
 * The photo booth over the session that ConnectActivity opens on the camera stand-in (a Canon EOS
 * 90D with EVF live view), opened from GridActivity's menu after the test's own payment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.mm.opensdk")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoBoothTest {
    private final StandInCamera standIn = new StandInCamera();
    private final ShopStandIn shop = new ShopStandIn();
    @Rule
    public final RuleChain rules = RuleChain.outerRule(standIn).around(shop);

    /** Pays; one count-down second, two pictures a run. */
    @Before
    public void setUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("prefCountDownPbInt", 1).putInt("prefNumPicsPbInt", 2).commit();
        shop.pay();
    }

    /** Not from the grid: a booth with no session or no controller for the camera. */
    private static ActivityController<PhotoBoothActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoBoothActivity.class);
        return Robolectric.buildActivity(PhotoBoothActivity.class, intent);
    }

    /** Opens the booth from the grid's menu and waits for a live-view frame on the screen. */
    private ActivityController<PhotoBoothActivity> openWithLiveView() throws InterruptedException {
        ActivityController<PhotoBoothActivity> booth = shop.fromGridMenu(R.id.action_start_photobooth, PhotoBoothActivity.class);
        ImageButton live = booth.get().findViewById(R.id.liveimage);
        waitFor(() -> live.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) live.getDrawable()).getBitmap() != null);
        return booth;
    }

    /** Back, as the screen's button does it: the screen finishes and stops. */
    private static void leave(ActivityController<PhotoBoothActivity> booth) {
        booth.get().findViewById(R.id.btn_back).performClick();
        booth.pause().stop();
    }

    private static String countDown(PhotoBoothActivity booth) {
        return ((TextView) booth.findViewById(R.id.txtCountDown)).getText().toString();
    }

    @Test
    public void liveViewFromTheCamerasEvf() throws Exception {
        ActivityController<PhotoBoothActivity> booth = openWithLiveView();
        ImageButton live = booth.get().findViewById(R.id.liveimage);
        assertEquals(640, ((BitmapDrawable) live.getDrawable()).getBitmap().getWidth());
        assertEquals(View.INVISIBLE, booth.get().findViewById(R.id.loadingindicator).getVisibility());
        leave(booth);
    }

    @Test
    public void tapCountsDownThenCapturesAndFetchesThePicture() throws Exception {
        ActivityController<PhotoBoothActivity> controller = openWithLiveView();
        CameraSession session = ConnectActivity.cameraSession;
        PhotoBoothActivity booth = controller.get();
        booth.findViewById(R.id.liveimage).performClick();
        assertEquals("1", countDown(booth));
        assertEquals(View.VISIBLE, booth.findViewById(R.id.circleProgress).getVisibility());
        ListView thumbs = booth.findViewById(R.id.thumbList);
        waitFor(() -> thumbs.getAdapter().getCount() == 1);
        int handle = (int) thumbs.getAdapter().getItemId(0);
        assertEquals(3, session.getHandleCount());
        waitFor(() -> session.getLargeBitmap(handle) != null);
        assertNotNull(session.getCachedThumbnail(handle));
        leave(controller);
    }

    @Test
    public void slideshowAfterTheShotsTapCancelsBackLeaves() throws Exception {
        ActivityController<PhotoBoothActivity> controller = openWithLiveView();
        CameraSession session = ConnectActivity.cameraSession;
        PhotoBoothActivity booth = controller.get();
        View live = booth.findViewById(R.id.liveimage);
        // a second tap cancels the count-down
        live.performClick();
        live.performClick();
        assertEquals("", countDown(booth));
        assertEquals(View.GONE, booth.findViewById(R.id.circleProgress).getVisibility());

        live.performClick();
        waitFor(() -> booth.findViewById(R.id.viewpager).getVisibility() == View.VISIBLE);
        assertEquals(2, ((ListView) booth.findViewById(R.id.thumbList)).getAdapter().getCount());
        assertEquals(4, session.getHandleCount());

        // Back: the last screen stops, a capture on the camera is no longer heard
        leave(controller);
        assertTrue(booth.isFinishing());
        assertEquals(0, ConnectActivity.activeCount);
        standIn.camera.execute(0x100E, new int[0], null);
        for (int i = 0; i < 75; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(4, session.getHandleCount());
    }

    @Test
    public void closesWithoutSessionOrController() throws Exception {
        assertTrue(open().create().get().isFinishing());
        // the camera goes away while the booth is open
        ActivityController<PhotoBoothActivity> booth = shop.fromGridMenu(R.id.action_start_photobooth, PhotoBoothActivity.class);
        ConnectActivity.cameraSession.disconnect();
        waitFor(booth.get()::isFinishing);
        booth.pause().stop();
        // no controller for this camera (the grid offers no booth for it)
        standIn.camera.setIdentity("FUJIFILM", "X-T4");
        Robolectric.buildActivity(ConnectActivity.class).setup();
        waitFor(() -> ConnectActivity.cameraSession.getHandleCount() == 2);
        assertTrue(open().create().get().isFinishing());
    }
}
