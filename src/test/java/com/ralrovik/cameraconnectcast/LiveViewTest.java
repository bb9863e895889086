/*
 * Robolectric tests that drive the live-view activity through its buttons, wheels, lists and
 * dialogs, then check the views and the shared CameraSession held in
 * ConnectActivity.cameraSession. Each test calls open, which pays through the shop rule, opens the
 * screen from the grid's menu, gives the session a drive-mode list and waits for a first frame.
 * The controller open stores is what leave later pauses, stops and destroys. The session's answers
 * arrive later than the taps that cause them, so effects are awaited with StandInCamera.waitFor
 * instead of being asserted at once.
 */
package com.ralrovik.cameraconnectcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.commonlib.views.WheelView;
import com.ralrovik.lvimpl.views.LiveImageView;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.camera.CameraSession;
import app.flash.FlashDialogFragment;
import app.properties.CameraValue;

/**
 * The live-view screen, opened from the grid's menu after the test's own payment, against the
 * camera stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.mm.opensdk")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
    /**
     * The (short) cast keeps each 16-bit code; above 0x7FFF it is negative as a Java short, so
     * these constants, not int literals, are what the session calls are given.
     */
    private static final short CANON_AV = (short) 0xD101;
    private static final short CANON_TV = (short) 0xD102;
    private static final short CANON_ISO = (short) 0xD103;
    private static final short CANON_DRIVE = (short) 0xD106;
    /**
     * Besides serving as a rule, its camera field lets a test change the camera's side directly,
     * as the dial turn in the shutter test does.
     */
    private final StandInCamera standIn = new StandInCamera();
    private final ShopStandIn shop = new ShopStandIn();
    /**
     * The outer rule starts first and ends last, so the camera is up before the shop rule runs and
     * is still up while it finishes.
     */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(standIn).around(shop);

    /**
     * Set only by open, so leave expects every test to have called open.
     */
    private ActivityController<? extends LiveViewActivity> opened;

    /**
     * The screen stops, as every screen does when it is left (ConnectActivity counts them), and
     * the session's requests still under way are answered before the session is closed.
     */
    @After
    public void leave() throws InterruptedException {
        opened.pause().stop().destroy();
        CameraSession session = ConnectActivity.cameraSession;
        // The session is fixed for the whole loop, so this runs either no rounds or all three;
        // each round waits for empty request and transfer queues, then runs 200 ms of main-looper
        // work, which can post further requests for the next round.
        for (int i = 0; i < 3 && session != null; i++) {
            StandInCamera.waitFor(() -> session.getQueuedRequests() == 0 && session.getQueuedTransfers() == 0);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
    }

    /**
     * Generic so the portrait test gets a LiveViewActivity_Portrait back; screen.cast checks the
     * opened activity is of that class.
     */
    private <T extends LiveViewActivity> T open(Class<T> screen) throws Exception {
        shop.pay();
        opened = shop.fromGridMenu(R.id.action_start_liveview, screen);
        // a drive-mode list, as a camera that has one reports it
        ConnectActivity.cameraSession.setPropertyList(CANON_DRIVE, new int[]{0, 1});
        T lv = screen.cast(opened.get());
        // A drawable on the live image marks the first frame, so every test starts with the screen
        // receiving frames.
        StandInCamera.waitFor(() -> ((ImageButton) lv.findViewById(R.id.liveimage)).getDrawable() != null);
        return lv;
    }

    private static void touch(View view, int action) {
        // One event at (5, 5) inside the view, with the same down and event time; a DOWN and an UP
        // sent this way make a press.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
    }

    @Test
    public void liveFramesWithFocusBoxesAndLiveViewOffThenOn() throws Exception {
        LiveViewActivity screen = open(LiveViewActivity.class);
        RelativeLayout boxes = screen.findViewById(R.id.focusInfoCnt);
        StandInCamera.waitFor(() -> boxes.getChildCount() > 0);
        // AF: the camera focuses and its box turns green
        screen.findViewById(R.id.btn_focus).performClick();
        // PorterDuffColorFilter compares color and mode in equals, so a fresh filter can be
        // matched against the box's filter.
        ColorFilter green = new PorterDuffColorFilter(0xFF33CC33, PorterDuff.Mode.MULTIPLY);
        // The child count is checked again inside the condition because the focus boxes can be
        // rebuilt between polls.
        StandInCamera.waitFor(() -> boxes.getChildCount() > 0 && green.equals(((ImageView) boxes.getChildAt(0)).getColorFilter()));
        // live view off, and the choice kept
        screen.findViewById(R.id.btnChangeLv).performClick();
        // Asserted without waiting: the choice is stored as the click is handled, and the true
        // default makes a missing key fail.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("isLiveOn", true));
        StandInCamera.waitFor(() -> ConnectActivity.cameraSession.getPropertyValue(CameraValue.EvfOutput_Off.property) == CameraValue.EvfOutput_Off.code);
        // on again: frames come back
        LiveImageView live = screen.findViewById(R.id.liveimage);
        // With live view off the view holds no bitmap; checking this before turning it on shows
        // the later bitmap is a new frame.
        assertEquals(null, live.getBitmap());
        screen.findViewById(R.id.btnChangeLv).performClick();
        StandInCamera.waitFor(() -> live.getBitmap() != null);
    }

    /** A fling on a wheel that stops on its last item. */
    private static void flingToEnd(View wheel) {
        // Down at x 0 and up at x -100000 at the same instant: a move far longer than any item
        // list, in no time at all.
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 5, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -100000, 5, 0));
    }

    @Test
    public void shutterWheelWritesAndRefusedWriteTurnsBack() throws Exception {
        LiveViewActivity screen = open(LiveViewActivity.class);
        WheelView wheel = screen.findViewById(R.id.wv_shutterspeed);
        StandInCamera.waitFor(() -> wheel.getItems() != null && wheel.getItems().size() == 6);
        assertEquals(List.of("BULB", "30\"", "4", "30", "60", "125"), wheel.getItems());
        CameraSession session = ConnectActivity.cameraSession;
        WheelView aperture = screen.findViewById(R.id.wv_aperture);
        assertEquals(5, aperture.getItems().size());
        // the camera reports M: both wheels show, and the ISO wheel beside them
        StandInCamera.waitFor(() -> wheel.isShown() && aperture.isShown());
        flingToEnd(aperture);
        // The last aperture item carries the code 0x40, which the session then reports.
        StandInCamera.waitFor(() -> session.getPropertyValue(CANON_AV) == 0x40);
        flingToEnd(wheel);
        StandInCamera.waitFor(() -> session.getPropertyValue(CANON_TV) == 0x70);
        // in M the exposure wheel is the camera's meter: two stops less light each, 4 under
        WheelView exposure = screen.findViewById(R.id.wv_exposure);
        StandInCamera.waitFor(() -> "-4".equals(exposure.getItems().get(exposure.getSelectedPosition())));
        flingToEnd(screen.findViewById(R.id.wv_iso));
        StandInCamera.waitFor(() -> session.getPropertyValue(CANON_ISO) == 0x78);
        // a value the session lists but the camera refuses: the wheel goes back to 1/125
        session.setPropertyList(CANON_TV, new int[]{0x0C, 0x10, 0x48, 0x60, 0x68, 0x70, 0x78});
        StandInCamera.waitFor(() -> wheel.getItems().size() == 7);
        flingToEnd(wheel);
        // Read at once: the wheel has moved to the new last item, index 6, before the camera's
        // refusal returns it to index 5.
        assertEquals(6, wheel.getSelectedPosition());
        StandInCamera.waitFor(() -> wheel.getSelectedPosition() == 5);
        assertEquals(0x70, session.getPropertyValue(CANON_TV));
        // turned to Av on the camera: the shutter speed is the camera's, shown as a label
        standIn.camera.turnDial(0xD105, CameraValue.Mode_Av.code);
        TextView shutter = screen.findViewById(R.id.olc_shutter);
        StandInCamera.waitFor(() -> !wheel.isShown() && shutter.isShown());
        assertTrue(aperture.isShown());
        // The label shows 125, the shutter value last written through the wheel.
        assertEquals("125", shutter.getText().toString());
    }

    @Test
    public void captureButtonPutsTheNewPictureInTheFilmstrip() throws Exception {
        LiveViewActivity screen = open(LiveViewActivity.class);
        View capture = screen.findViewById(R.id.btn_capture);
        // Raw touch events, not performClick, press the capture button.
        touch(capture, MotionEvent.ACTION_DOWN);
        touch(capture, MotionEvent.ACTION_UP);
        // Each shot adds one handle to the session: 3 after this press, 4 after the volume key.
        StandInCamera.waitFor(() -> ConnectActivity.cameraSession.getHandleCount() == 3);
        RecyclerView strip = screen.findViewById(R.id.thumbList);
        // The adapter can still be null before the first picture arrives, hence the null check.
        StandInCamera.waitFor(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 1);
        // the volume-down key shoots too
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        StandInCamera.waitFor(() -> ConnectActivity.cameraSession.getHandleCount() == 4);
    }

    @Test
    public void movieRecordMirrorExposureSimulationAndSpeedlite() throws Exception {
        LiveViewActivity screen = open(LiveViewActivity.class);
        CameraSession session = ConnectActivity.cameraSession;
        // the camera's exposure simulation (on) and metering mode show
        StandInCamera.waitFor(() -> screen.findViewById(R.id.btn_expsim_on).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.iv_metering).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btn_movie_rec).performClick();
        TextView clock = screen.findViewById(R.id.tv_rectime);
        // The recording property and a clock reading "00:0…" both have to appear before the
        // visibility check.
        StandInCamera.waitFor(() -> session.getPropertyValue((short) 0xD1B8) == 4 && clock.getText().toString().startsWith("00:0"));
        assertEquals(View.VISIBLE, clock.getVisibility());
        // The second click, made once the button is enabled again, stops recording and the
        // property returns to 0.
        StandInCamera.waitFor(() -> screen.findViewById(R.id.btn_movie_rec).isEnabled());
        screen.findViewById(R.id.btn_movie_rec).performClick();
        StandInCamera.waitFor(() -> session.getPropertyValue((short) 0xD1B8) == 0);
        screen.findViewById(R.id.btn_mirror_up).performClick();
        StandInCamera.waitFor(() -> session.getPropertyValue(CameraValue.Mirror_Up.property) == CameraValue.Mirror_Up.code);
        // Tapping the "on" button writes ExpSim_Off, and the screen then shows the "off" button.
        screen.findViewById(R.id.btn_expsim_on).performClick();
        StandInCamera.waitFor(() -> session.getPropertyValue(CameraValue.ExpSim_Off.property) == CameraValue.ExpSim_Off.code
                && screen.findViewById(R.id.btn_expsim_off).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.iv_speedlite).performClick();
        // No looper idling is needed: the flash dialog is the first fragment right after the
        // click.
        assertTrue(screen.getSupportFragmentManager().getFragments().get(0) instanceof FlashDialogFragment);
    }

    /** The list's item at position, laid out as on the screen. */
    private static View item(RecyclerView list, int position) {
        // A RecyclerView has no view holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 300);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void driveModeListWritesTheChoice() throws Exception {
        LiveViewActivity screen = open(LiveViewActivity.class);
        screen.findViewById(R.id.iv_drivemode).performClick();
        assertEquals("Drive mode", ((TextView) screen.findViewById(R.id.listLabel)).getText().toString());
        // Item 1 of the list set in open writes the value 1.
        item(screen.findViewById(R.id.buttonlist), 1).performClick();
        StandInCamera.waitFor(() -> ConnectActivity.cameraSession.getPropertyValue(CANON_DRIVE) == 1);
        // Back leaves the screen
        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void effectFilterFromTheLayoutList() throws Exception {
        LiveViewActivity screen = open(LiveViewActivity.class);
        screen.findViewById(R.id.btnChangeInfo).performClick();
        // The filter index is stored as soon as the item is clicked, so the preference is asserted
        // without waiting.
        item(screen.findViewById(R.id.listFilter), 1).performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(screen).getInt("currentFilter", 0));
        ImageButton live = screen.findViewById(R.id.liveimage);
        Drawable before = live.getDrawable();
        // Compared by reference: a new drawable object means a frame drawn with the chosen filter.
        StandInCamera.waitFor(() -> live.getDrawable() != before);
    }

    /** Fills the open dialog's fields (id, text) and taps the button. */
    private static void fillDialog(LiveViewActivity screen, int button, Object... fields) {
        // Idling lets the dialog fragment's pending transaction run, so getView is not null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View dialog = screen.getSupportFragmentManager().getFragments().get(0).getView();
        // Fields alternate between an Integer view id and a String text, so their number must be
        // even.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        dialog.findViewById(button).performClick();
    }

    @Test
    public void intervalShootingCountsDownToCaptures() throws Exception {
        LiveViewActivity screen = open(LiveViewActivity.class);
        screen.findViewById(R.id.btnTimerBulb).performClick();
        // An interval of 1 and two shots.
        fillDialog(screen, R.id.btn_interval_start, R.id.et_interval, "1", R.id.et_shots, "2");
        TextView count = screen.findViewById(R.id.tv_numpics);
        assertEquals("2", count.getText().toString());
        // Two shots take the handle count from 2 to 4.
        StandInCamera.waitFor(() -> ConnectActivity.cameraSession.getHandleCount() == 4);
        StandInCamera.waitFor(() -> count.getVisibility() == View.GONE);
    }

    @Test
    public void focusBracketingTakesItsSteps() throws Exception {
        LiveViewActivity screen = open(LiveViewActivity.class);
        screen.findViewById(R.id.btnFocusBracketing).performClick();
        // the camera's aperture, f/5.6, as the controller labels it
        assertEquals("5.6", ((TextView) screen.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.tv_fb_info)).getText().toString());
        fillDialog(screen, R.id.btn_fb_start, R.id.et_fb_step, "2", R.id.et_fb_count, "3");
        TextView step = screen.findViewById(R.id.tv_interval);
        // The ">>" hint appears as soon as bracketing starts.
        assertEquals(">>", step.getText().toString());
        // a shot, the lens moved two steps, the next shot: 3 pictures, then the hint goes
        StandInCamera.waitFor(() -> ConnectActivity.cameraSession.getHandleCount() == 3);
        StandInCamera.waitFor(() -> ConnectActivity.cameraSession.getHandleCount() == 4);
        StandInCamera.waitFor(() -> ConnectActivity.cameraSession.getHandleCount() == 5);
        StandInCamera.waitFor(() -> step.getVisibility() == View.GONE);
    }

    @Test
    public void portraitFormClosesWhenTheSessionIsGone() throws Exception {
        // commit writes the preference at once, before open reads it to choose the portrait form.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prefUsePortrait", true).commit();
        LiveViewActivity screen = open(LiveViewActivity_Portrait.class);
        ConnectActivity.cameraSession.disconnect();
        StandInCamera.waitFor(screen::isFinishing);
    }
}
