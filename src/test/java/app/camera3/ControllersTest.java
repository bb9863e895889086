/*
 * Connects a session to the camera served by the StandInCamera rule under a chosen maker and
 * model, then lets createController pick a controller for it. The tests check value labels,
 * setting writes, captures, the Canon bulb exposure and its early end, and the flash dialog's
 * two-way link. Host is built after the session exists and records a few callbacks as strings in
 * the static heard list, which the tests then assert on. The static value tables are also checked
 * without any connection.
 */
package app.camera3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrovik.cameraconnectcast.ConnectActivity;
import com.ralrovik.cameraconnectcast.StandInCamera;
import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.commonlib.views.WheelView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.camera.CameraSession;
import app.camera.DeviceEventListener;
import app.flash.FlashDialogFragment;
import app.properties.CameraValue;
import app.property.CameraProperty;

/**
 * The per-model controllers that createController picks, on a session connected to the camera
 * stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllersTest {
    /**
     * Static so the Robolectric-built Host can reach it. It is synchronized because Host callbacks
     * write to it while the test's waitFor conditions read it.
     */
    private static final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    @Rule
    public final StandInCamera standIn = new StandInCamera();
    /**
     * Set by connect; the flash test shows its dialog on it.
     */
    private Host host;

    /** The screen the controllers talk to: it registers the dialogs as the live view does. */
    public static class Host extends AppCompatActivity implements BaseCameraController.ControllerListener {
        /**
         * Only callbacks that call this leave a trace; all the others in Host do nothing.
         */
        private void hear(String what) { heard.add(what); }
        public boolean isSupported() { return false; }
        public void onBatteryChanged(int level) { }
        public void onCountChanged(int value) { }
        public void onShutterReleased() { }
        public void onCaptureDone() { }
        public void onPropertyValue(short id, int value) { }
        public void onTimerTick(int tick) { }
        public int getImageCount() { return 0; }
        public void onSizeChanged(int width, int height) { }
        public void onZoomChanged(int position, int maxZoom) { }
        public void onLiveViewStopped() { }
        /**
         * Records "bulb timer stopped", the string the bulb test expects once the exposure is
         * over.
         */
        public void onLiveViewStarted() { hear("bulb timer stopped"); }
        public void onReady() { }
        public void onFocusChanged(boolean focus) { hear("controls " + focus); }
        public void onFormatSelected() { }
        public void onExposureChanged(int apertures, int values, boolean compensation, boolean lock, int compValue) { }
        /**
         * These two route a controller's listener registration to the shared session, so the
         * controller hears device events only between the two calls.
         */
        public void onSettingAvailable(DeviceEventListener l) { ConnectActivity.cameraSession.registerListener(l); }
        public void onSettingUpdated(DeviceEventListener l) { ConnectActivity.cameraSession.unregisterListener(l); }
        public int getTargetId() { return 0; }
        public void onLensAttached() { }
        /**
         * The bulb test expects "capture false" while the exposure runs and "capture true" after
         * it.
         */
        public void onRecordingChanged(boolean recording) { hear("capture " + recording); }
        public boolean isAutoFocusOn() { return false; }
        public void showError(String text) { }
        public void showMessageDialog(String title, String message) { }
        public void startBulbTimer() { hear("bulb timer started"); }
        public void showToast(int resId, int duration) { }
        public int getIsoSelection() { return 0; }
        public void setIsoSelection(int iso) { }
        public int getIsoOffset() { return 0; }
        public void setIsoOffset(int offset) { }
        public boolean isAutoIsoEnabled() { return false; }
        public boolean isLiveViewVisible() { return false; }
        public void scheduleRefresh(int delayMs) { }
        public void refreshBracketing() { }
        public void refreshImageFormat() { }
        public void refreshImageSize() { }
        public void refreshControls() { }
        public void onLiveViewModeSet() { }
    }

    @Before
    public void setUp() throws Exception {
        // The list is static and outlives each test, so old entries would satisfy the contains
        // checks.
        heard.clear();
    }

    private BaseCameraController connect(String maker, String model) throws InterruptedException {
        // The identity has to be set before ConnectActivity connects, since createController
        // chooses by what the session reports.
        standIn.camera.setIdentity(maker, model);
        Robolectric.buildActivity(ConnectActivity.class).setup();
        // Two handles means the object list has loaded; createController runs only after that.
        StandInCamera.waitFor(() -> ConnectActivity.cameraSession.getHandleCount() == 2);
        host = Robolectric.buildActivity(Host.class).setup().get();
        return BaseCameraController.createController(host, host, ConnectActivity.cameraSession);
    }

    /** The labels of a setting's allowed values, as the live view lists them. */
    private static List<String> labels(BaseCameraController controller, short setting) throws InterruptedException {
        CameraSession session = ConnectActivity.cameraSession;
        // Allowed values arrive asynchronously, so the method waits for them before mapping each
        // raw value through getValueLabel.
        StandInCamera.waitFor(() -> session.getPropertyValues(setting) != null);
        List<String> labels = new ArrayList<>();
        for (int value : session.getPropertyValues(setting)) {
            labels.add(controller.getValueLabel(setting, value));
        }
        return labels;
    }

    private static int added(int before) {
        // Handle count minus a baseline taken before capturing, so each new picture counts as 1.
        return ConnectActivity.cameraSession.getHandleCount() - before;
    }

    @Test
    public void canonSettingsCaptureAndBulb() throws Exception {
        BaseCameraController controller = connect("Canon Inc.", "Canon EOS 90D");
        assertTrue(controller instanceof CanonLiveView);
        CameraSession session = ConnectActivity.cameraSession;
        // On this model the current setting is the shutter speed, as its labels show.
        short tv = controller.getCurrentSettingId();
        assertEquals(List.of("BULB", "30\"", "4", "30", "60", "125"), labels(controller, tv));
        short[] result = new short[1];
        controller.setSettingAsync(tv, CameraValue.Tv_1by60.code, code -> result[0] = code);
        // the camera reports the value it took
        StandInCamera.waitFor(() -> session.getPropertyValue(tv) == CameraValue.Tv_1by60.code);
        // Checked after the wait, by which time the camera has taken the value and the callback
        // has stored its code.
        assertEquals((short) 0x2001, result[0]);

        int before = session.getHandleCount();
        boolean[] done = new boolean[2];
        // A capture counts as done only when both the callback has run and exactly one handle has
        // been added.
        controller.runOnCamera(() -> done[0] = true);
        StandInCamera.waitFor(() -> done[0] && added(before) == 1);

        long start = SystemClock.uptimeMillis();
        // The bulb run of 2 must last at least 1750 ms, 250 ms below the 2 seconds given. While it
        // runs, Host must have heard the timer start and "capture false".
        controller.runAfter(2, () -> done[1] = true);
        StandInCamera.waitFor(standIn.camera::isExposing);
        assertTrue(heard.contains("bulb timer started") && heard.contains("capture false"));
        StandInCamera.waitFor(() -> !standIn.camera.isExposing());
        assertTrue(SystemClock.uptimeMillis() - start >= 1750);
        StandInCamera.waitFor(() -> done[1] && added(before) == 2 && heard.contains("capture true"));
        assertTrue(heard.contains("bulb timer stopped"));
        // the shutter speed from before the exposure comes back
        StandInCamera.waitFor(() -> session.getPropertyValue(tv) == CameraValue.Tv_1by60.code);

        // The callback here sets done[1] to false. The 30-second exposure is ended early by
        // pauseLiveView, a third picture appears, and done[1] must still be true because that
        // callback has not run.
        controller.runAfter(30, () -> done[1] = false);
        StandInCamera.waitFor(standIn.camera::isExposing);
        controller.pauseLiveView();
        StandInCamera.waitFor(() -> !standIn.camera.isExposing() && added(before) == 3);
        assertTrue(done[1]);
    }

    @Test
    public void flashDialogWritesTheFlashCompensation() throws Exception {
        BaseCameraController controller = connect("Canon Inc.", "Canon EOS 90D");
        CameraSession session = ConnectActivity.cameraSession;
        // The dialog takes the controller before it is shown, so its wheel reflects and writes the
        // camera's flash setting.
        FlashDialogFragment dialog = new FlashDialogFragment();
        dialog.setController(controller);
        dialog.showFor(host);
        WheelView comp = dialog.requireDialog().findViewById(R.id.compWheel);
        assertEquals("-3", comp.getItems().get(0));
        // drag the wheel two items to the left: -2 1/3
        float step = 48 * comp.getResources().getDisplayMetrics().density;
        comp.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        comp.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 300 - 2 * step, 10, 0));
        // The compensation code is read from the top 8 bits of element 3 of setting 0xD1CB.
        StandInCamera.waitFor(() -> session.getPropertyElement((short) 0xD1CB, 3) >>> 24 == CameraValue.FlashComp_n2_1by3.code);

        // a change on the camera's side moves the open dialog's wheel
        controller.getFlashControl().setFlashChannel(CameraValue.FlashComp_1.code);
        // The wheel starts at -3 and moves in thirds, so +1 is 4 EV up, which is 12 items,
        // position 12.
        StandInCamera.waitFor(() -> comp.getSelectedPosition() == 12);
    }

    @Test
    public void nikonZSettingsAndCapture() throws Exception {
        BaseCameraController controller = connect("Nikon Corporation", "Z 6_2");
        // For a Nikon Z the controller must be an AfModeControl.
        assertTrue(controller instanceof AfModeControl);
        CameraSession session = ConnectActivity.cameraSession;
        // On this controller getSelfTimer returns the setting whose labels are M, P, A and S, and
        // getIso the one labelled with f-numbers.
        short program = controller.getSelfTimer();
        assertEquals(List.of("M", "P", "A", "S"), labels(controller, program));
        assertEquals(List.of("Bulb", "30", "125", "500"), labels(controller, controller.getCurrentSettingId()));
        assertEquals(List.of("2.8", "4.0", "5.6", "8.0", "11", "16"), labels(controller, controller.getIso()));
        short[] result = new short[1];
        controller.setSettingAsync(program, CameraProperty.Mode_A.value, code -> result[0] = code);
        StandInCamera.waitFor(() -> result[0] == (short) 0x2001);
        // The mode is re-read with queryProperty after the write succeeds, then checked against
        // Mode_A.
        session.queryProperty(program);
        StandInCamera.waitFor(() -> session.getPropertyValue(program) == CameraProperty.Mode_A.value);

        int before = session.getHandleCount();
        boolean[] done = new boolean[1];
        controller.runOnCamera(() -> done[0] = true);
        StandInCamera.waitFor(() -> done[0] && added(before) == 1);
    }

    @Test
    public void valueTables() {
        // byProperty maps a setting to its table of CameraValue by raw code. A code the table
        // lacks, such as 0x01 under 0xD104, gives null.
        assertSame(CameraValue.Tv_BULB, CameraValue.byProperty.get((short) 0xD102).get(0x0C));
        assertEquals("-2 1/3", CameraValue.byProperty.get((short) -12256).get(0xED).label);
        assertEquals("+1", CameraValue.byProperty.get((short) 0xD104).get(0x08).label);
        assertNull(CameraValue.byProperty.get((short) 0xD104).get(0x01));
        for (CameraValue v : CameraValue.values()) {
            // raw formats are told apart by their label; shutter labels are N"F or a denominator
            if (v.property == (short) 0xD120) {
                // For each format value, starting with ImageFormat_Raw must match the label
                // starting with R.
                assertEquals(v.name(), v.name().startsWith("ImageFormat_Raw"), v.label.startsWith("R"));
            }
            if (v.property == (short) 0xD102 && v != CameraValue.Tv_BULB) {
                // Shutter labels must be digits, a quote and optional digits (30", 1"3), or digits
                // alone (125).
                assertTrue(v.name(), v.label.matches("\\d+\"\\d*|\\d+"));
            }
        }
        assertEquals("A", CameraProperty.byCode.get((short) 20494).get(3).label);
        assertSame(CameraProperty.StillFocusMode_AFC, CameraProperty.byCode.get((short) -12191).get(1));
        // the old and the new compression tables share 20484; the old one keeps a shared value
        assertSame(CameraProperty.ImageFormat_Basic, CameraProperty.byCode.get((short) 20484).get(0));
        assertSame(CameraProperty.ImageFormatNew_RawFineStar, CameraProperty.byCode.get((short) 20484).get(13));
    }
}
