package com.ralrovik.cameraconnectcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.lvimpl.views.LiveImageView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.camera.CameraSession;

/**
 * The live view's zoom, focus, bracketing and display controls, opened from the grid's menu after
 * the test's own payment, against the Canon camera stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.mm.opensdk")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewControlsTest {
    private static final short CANON_AEB = (short) 0xD1D9;
    private final StandInCamera standIn = new StandInCamera();
    private final ShopStandIn shop = new ShopStandIn();
    @Rule
    public final RuleChain rules = RuleChain.outerRule(standIn).around(shop);

    private ActivityController<LiveViewActivity> opened;

    @After
    public void leave() throws InterruptedException {
        opened.pause().stop().destroy();
        CameraSession session = ConnectActivity.cameraSession;
        for (int i = 0; i < 3 && session != null; i++) {
            StandInCamera.waitFor(() -> session.getQueuedRequests() == 0 && session.getQueuedTransfers() == 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** The screen from the grid's menu, once its first frame is shown and laid out. */
    private LiveViewActivity open() throws Exception {
        shop.pay();
        opened = shop.fromGridMenu(R.id.action_start_liveview, LiveViewActivity.class);
        LiveViewActivity lv = opened.get();
        StandInCamera.waitFor(() -> ((LiveImageView) lv.findViewById(R.id.liveimage)).getBitmap() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return lv;
    }

    /** A touch event on the view, a pointer for each (x, y). */
    private static void touch(View view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void zoomInAndOutWithManualFocusSteps() throws Exception {
        LiveViewActivity screen = open();
        View in = screen.findViewById(R.id.btn_zoomin);
        View out = screen.findViewById(R.id.btn_zoomout);
        assertEquals(View.INVISIBLE, out.getVisibility());
        in.performClick();
        StandInCamera.waitFor(() -> standIn.camera.getZoom() == 5 && out.getVisibility() == View.VISIBLE);
        in.performClick();
        StandInCamera.waitFor(() -> standIn.camera.getZoom() == 10 && in.getVisibility() == View.INVISIBLE);
        // zoomed in, the manual focus steps show: three far, one near
        View far = screen.findViewById(R.id.btnFocusFarRight);
        assertEquals(View.VISIBLE, far.getVisibility());
        far.performClick();
        screen.findViewById(R.id.btnFocusShortLeft).performClick();
        StandInCamera.waitFor(() -> standIn.camera.getLensPosition() == 2);
        out.performClick();
        out.performClick();
        StandInCamera.waitFor(() -> standIn.camera.getZoom() == 1 && in.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, far.getVisibility());
    }

    @Test
    public void dragAndTapMoveTheFocusFrame() throws Exception {
        LiveViewActivity screen = open();
        View live = screen.findViewById(R.id.liveimage);
        View frame = screen.findViewById(R.id.zoomrectangle);
        // the frame (64x42 on the 320x213 preview), where the camera's EVF data puts it (2400, 1600), dragged by (40, 32)
        float x = frame.getX() + frame.getWidth() / 2f;
        float y = frame.getY() - live.getY() + frame.getHeight() / 2f;
        touch(live, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 8; i++) {
            touch(live, MotionEvent.ACTION_MOVE, x + 5 * i, y + 4 * i);
        }
        touch(live, MotionEvent.ACTION_UP, x + 40, y + 32);
        StandInCamera.waitFor(() -> Arrays.equals(new int[]{3150, 2197}, standIn.camera.getZoomPosition()));
        // a tap centres the frame on (100, 100), in the sensor's 6000x4000
        touch(live, MotionEvent.ACTION_DOWN, 100, 100);
        touch(live, MotionEvent.ACTION_UP, 100, 100);
        StandInCamera.waitFor(() -> Arrays.equals(new int[]{1275, 1483}, standIn.camera.getZoomPosition()));
    }

    @Test
    public void pinchOnTheBracketingButtonSetsTheCamerasBracketing() throws Exception {
        LiveViewActivity screen = open();
        View button = screen.findViewById(R.id.btn_bracketing);
        // shown (in M at once), and the camera's own bracketing once it has answered the AE lock query
        StandInCamera.waitFor(() -> button.getVisibility() == View.VISIBLE && screen.isBracketingReady());
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_POINTER_DOWN | second, 10, 10, 110, 10);
        for (int x = 120; x <= 300; x += 30) {
            touch(button, MotionEvent.ACTION_MOVE, 10, 10, x, 10);
        }
        touch(button, MotionEvent.ACTION_POINTER_UP | second, 10, 10, 300, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        StandInCamera.waitFor(() -> ConnectActivity.cameraSession.getPropertyValue(CANON_AEB) == 8);
    }

    /** The list's item at position, laid out as on the screen. */
    private static View item(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 300);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What the view draws. */
    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void rotateFollowsTheCamerasRoll() throws Exception {
        standIn.camera.setRoll(9000); // on its side
        LiveViewActivity screen = open();
        ImageView live = screen.findViewById(R.id.liveimage);
        View off = screen.findViewById(R.id.btn_rotate_off);
        View on = screen.findViewById(R.id.btn_rotate_on);
        // the picture turned a quarter (its matrix), with the button that turns it back
        StandInCamera.waitFor(() -> off.getVisibility() == View.VISIBLE && live.getScaleType() == ImageView.ScaleType.MATRIX);
        off.performClick();
        StandInCamera.waitFor(() -> on.getVisibility() == View.VISIBLE && live.getScaleType() == ImageView.ScaleType.FIT_CENTER);
    }

    @Test
    public void histogramScreenAndGridPattern() throws Exception {
        LiveViewActivity screen = open();
        screen.findViewById(R.id.btnChangeInfo).performClick();
        // no level for a camera without it: four overlays, the Horizont one left out
        RecyclerView overlays = screen.findViewById(R.id.listOverlay);
        assertEquals(4, overlays.getAdapter().getItemCount());
        View grid = screen.findViewById(R.id.overlay);
        Bitmap none = drawn(grid);
        item(overlays, 1).performClick();
        assertFalse(none.sameAs(drawn(grid)));
        View histogram = screen.findViewById(R.id.histogram);
        Bitmap empty = drawn(histogram);
        item(screen.findViewById(R.id.listLayout), 1).performClick();
        assertEquals(View.VISIBLE, histogram.getVisibility());
        // the histogram of a frame, counted on the phone (the camera sends none)
        StandInCamera.waitFor(() -> !empty.sameAs(drawn(histogram)));
    }

    @Test
    @Config(qualifiers = "land")
    public void introOverlayGoesOnATapAndVolumeUpFocuses() throws Exception {
        LiveViewActivity screen = open();
        // the help picture over the screen (added without an id), gone on a tap
        ViewGroup root = screen.findViewById(R.id.lv_root);
        int i = root.getChildCount();
        while (root.getChildAt(--i).getId() != View.NO_ID || !root.getChildAt(i).hasOnClickListeners()) { }
        View intro = root.getChildAt(i);
        intro.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("didSeeIntro", false));
        StandInCamera.waitFor(() -> intro.getVisibility() == View.GONE);
        // volume up: AF, and the focus box turns green
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        RelativeLayout boxes = screen.findViewById(R.id.focusInfoCnt);
        ColorFilter green = new PorterDuffColorFilter(0xFF33CC33, PorterDuff.Mode.MULTIPLY);
        StandInCamera.waitFor(() -> boxes.getChildCount() > 0 && green.equals(((ImageView) boxes.getChildAt(0)).getColorFilter()));
    }
}
