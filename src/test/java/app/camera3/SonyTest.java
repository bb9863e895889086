/*
 * Starts SonyCameraServer on a free port and stores its base URL in the settings, so
 * ConnectActivity connects to it. From there the tests cover browsing, thumbnails, download,
 * ranged reads and deletion, controller settings, live-view frames with focus boxes, and capture.
 * They also cover the full-size viewer, capture from the grid menu, touch focus and the wheels in
 * LiveViewActivity, and refusal of an old API version. The session is static, so tearDown releases
 * it before stopping the server, and each test starts a fresh one.
 */
package app.camera3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ralrovik.cameraconnectcast.StandInCamera.waitFor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrovik.cameraconnectcast.ConnectActivity;
import com.ralrovik.cameraconnectcast.GridActivity;
import com.ralrovik.cameraconnectcast.ImageViewerActivity;
import com.ralrovik.cameraconnectcast.LiveViewActivity;
import com.ralrovik.cameraconnectcast.ShopStandIn;
import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.commonlib.views.WheelView;
import com.ralrovik.lvimpl.views.LiveImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.camera.CameraSession;
import app.camera.ObjectInfo;
import app.camera.ObjectListener;
import app.camera.ThumbnailCallback;
import app.camera.ThumbnailData;
import app.camera.ThumbnailLoader;
import standin.SonyCameraServer;

/**
 * A camera with Sony's HTTP JSON-RPC API (the stand-in on 127.0.0.1), from ConnectActivity with
 * the API's base address in the settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.mm.opensdk")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SonyTest {
    /**
     * Supplies openGrid, click, pay and fromGridMenu, used by the activity tests below.
     */
    @Rule
    public final ShopStandIn shop = new ShopStandIn();
    private SonyCameraServer camera;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a port; getBaseUrl then includes it and is stored before
        // any activity is built.
        camera = new SonyCameraServer(0);
        camera.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefCameraApiUrl", camera.getBaseUrl()).commit();
    }

    @After
    public void tearDown() {
        // Without this, the next test's ConnectActivity would find the previous session still in
        // the static field.
        ConnectActivity.releaseCameraSession();
        camera.stop();
    }

    private static String status(ConnectActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private static CameraSession connect() throws InterruptedException {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        waitFor(() -> status(activity).equals("Connected: Sony camera"));
        CameraSession session = ConnectActivity.cameraSession;
        // The server starts with two pictures, handles 1 and 2.
        waitFor(() -> session.getHandleCount() == 2);
        return session;
    }

    /** One live-view frame through the session. */
    private static ThumbnailData frame(CameraSession session) throws InterruptedException {
        ThumbnailData[] frame = new ThumbnailData[1];
        // A separate done flag ends the wait even when onResult delivers null, which
        // controllerLiveViewSettingAndCapture retries on.
        boolean[] done = new boolean[1];
        session.requestLiveView(new ThumbnailLoader() {
            // The loader reports that it can decode and wants frames, and that it is neither
            // running nor busy.
            @Override public boolean canDecode() { return true; }
            @Override public boolean isRunning() { return false; }
            @Override public boolean wantsFrames() { return true; }
            @Override public boolean isBusy() { return false; }
            @Override public void onResult(ThumbnailData data) { frame[0] = data; done[0] = true; }
        });
        waitFor(() -> done[0]);
        return frame[0];
    }

    @Test
    public void browseThumbnailDownloadAndDelete() throws Exception {
        CameraSession session = connect();
        assertEquals(List.of(1, 2), session.getHandles());
        ObjectInfo[] info = new ObjectInfo[1];
        session.requestObjectInfo(1, new ObjectListener() {
            @Override public void onObjectAdded(int handle, ObjectInfo data) { info[0] = data; }
            @Override public void onObjectChanged(int handle, ObjectInfo data) { }
        }, false);
        waitFor(() -> info[0] != null);
        assertEquals("DSC00001.JPG", info[0].getFileName());
        // The listed size must equal the server's original byte count.
        assertEquals(camera.getOriginal(1).length, info[0].getSize());

        Bitmap[] thumb = new Bitmap[1];
        session.requestThumbnail(1, new ThumbnailCallback() {
            @Override public void onThumbnailLoaded(int handle, Bitmap bitmap) { thumb[0] = bitmap; }
            @Override public void onRemoved(int handle) { }
        }, false);
        waitFor(() -> thumb[0] != null);
        // The thumbnail is 160 wide, against 1024 for the original.
        assertEquals(160, thumb[0].getWidth());

        File dir = Files.createTempDirectory("download").toFile();
        session.downloadObjects(new ArrayList<>(List.of(1)), Uri.fromFile(dir), 0);
        // The cache learns the file name once the download is written, and that is what the wait
        // polls for.
        waitFor(() -> session.getCache().getFilename(1) != null);
        assertArrayEquals(camera.getOriginal(1), Files.readAllBytes(new File(dir, "DSC00001.JPG").toPath()));
        assertEquals(1024, session.getExifInfo(1).width);
        // a range, as the media server reads it
        byte[][] part = new byte[1][];
        // Offset 100 with length 50 must yield original bytes 100 to 149.
        session.readObjectPart(1, 100, 50, data -> part[0] = data);
        waitFor(() -> part[0] != null);
        assertArrayEquals(Arrays.copyOfRange(camera.getOriginal(1), 100, 150), part[0]);

        session.deleteObject(2);
        waitFor(() -> session.getHandleCount() == 1);
        // Deleting through the session removes the picture on the server too.
        assertNull(camera.getOriginal(2));
    }

    @Test
    public void controllerLiveViewSettingAndCapture() throws Exception {
        CameraSession session = connect();
        ControllersTest.Host host = Robolectric.buildActivity(ControllersTest.Host.class).setup().get();
        BaseCameraController controller = BaseCameraController.createController(host, host, session);
        // Sony gets a BulbDialControl.
        assertTrue(controller instanceof BulbDialControl);
        // the white balance modes come with the first poll; the other settings once live view runs
        waitFor(() -> session.getOptionList((short) 9) != null);
        assertTrue(session.getOptionList((short) 9).contains("Color Temperature"));

        // to Remote Shooting, a half press from the controller, then live view with frame info
        short[] result = new short[1];
        session.sendSimpleOperation((short) 5, null, false);
        controller.onTouchMove(null);
        session.startLiveView(code -> result[0] = code);
        waitFor(() -> result[0] == (short) 0x2001);
        short shutter = controller.getCurrentSettingId();
        waitFor(() -> session.getPropertyValues(shutter) != null);
        List<String> labels = new ArrayList<>();
        for (int value : session.getPropertyValues(shutter)) {
            labels.add(controller.getValueLabel(shutter, value));
        }
        // Shutter values map to labels in this order: BULB, 30", 1/60, 1/125, 1/250.
        assertEquals(List.of("BULB", "30\"", "1/60", "1/125", "1/250"), labels);
        // exposure compensation in thirds
        waitFor(() -> session.getPropertyValues((short) 7) != null);
        // Setting 7 is in thirds, so -1 reads "-0.3" and 3 reads "1".
        assertEquals("-0.3", controller.getValueLabel((short) 7, -1));
        assertEquals("1", controller.getValueLabel((short) 7, 3));
        ThumbnailData data = frame(session);
        // Up to ten more frames are taken until one has both a bitmap and at least one focus box.
        for (int i = 0; i < 10 && (data == null || data.getBitmap() == null || data.getFocusBoxes().isEmpty()); i++) {
            data = frame(session);
        }
        assertEquals(320, data.getBitmap().getWidth());
        assertEquals(ThumbnailData.BoxColor.Green, data.getFocusBoxes().get(0).color);
        // Box coordinates use the frame info's 0 to 10000 scale.
        assertEquals(4500, data.getFocusBoxes().get(0).left);

        // Here the value written is the index in the label list, 4 for "1/250", and the property
        // must then read 4.
        controller.setSettingAsync(shutter, labels.indexOf("1/250"), code -> result[0] = code);
        waitFor(() -> "1/250".equals(camera.getSetting("shutterSpeed")) && session.getPropertyValue(shutter) == 4);

        boolean[] done = new boolean[1];
        controller.runOnCamera(() -> done[0] = true);
        // The capture is first listed under handle -1. After refreshStorage the list reads 1, 2,
        // 3.
        waitFor(() -> done[0] && session.getHandles().contains(-1));
        session.refreshStorage(0);
        waitFor(() -> List.of(1, 2, 3).equals(session.getHandles()));
        assertEquals(3, camera.getContentCount());
    }

    @Test
    public void viewerShowsTheOriginalFullSize() throws Exception {
        CameraSession session = connect();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class).putExtra("position", 0);
        ActivityController<ImageViewerActivity> viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
        ImageView image = viewer.get().findViewById(R.id.viewerImage);
        int handle = session.getObjectHandle(0, false);
        // The ImageView must hold the very bitmap instance the session loaded, not merely one of
        // equal size.
        waitFor(() -> session.getLargeBitmap(handle) != null && ((BitmapDrawable) image.getDrawable()).getBitmap() == session.getLargeBitmap(handle));
        // 1024 is the original's width, so this is the full picture and not the 160-wide
        // thumbnail.
        assertEquals(1024, session.getLargeBitmap(handle).getWidth());
        viewer.pause().stop().destroy();
    }

    @Test
    public void captureFromTheGridsMenu() throws Exception {
        ActivityController<GridActivity> grid = ShopStandIn.openGrid();
        RecyclerView view = grid.get().findViewById(R.id.gridview);
        waitFor(() -> view.getAdapter().getItemCount() > 0);
        // each capture switches the camera to Remote Shooting; once the picture is in, the card is listed again
        for (int count = 3; count <= 4; count++) {
            // Copied to a local so the lambda can capture it.
            int pictures = count;
            assertTrue(ShopStandIn.click(grid.get(), R.id.action_capture));
            waitFor(() -> camera.getContentCount() == pictures && view.getAdapter().getItemCount() == pictures
                    && ConnectActivity.cameraSession.getHandles().stream().allMatch(handle -> handle > 0));
        }
        grid.destroy();
    }

    @Test
    public void tapToFocusShowsTheBoxWhereTheTapWas() throws Exception {
        // pay is called before the live view is opened from the grid menu.
        shop.pay();
        ActivityController<LiveViewActivity> opened = shop.fromGridMenu(R.id.action_start_liveview, LiveViewActivity.class);
        View live = opened.get().findViewById(R.id.liveimage);
        ViewGroup boxes = opened.get().findViewById(R.id.focusInfoCnt);
        // The tap below needs a drawn frame to map onto.
        waitFor(() -> ((LiveImageView) live).getBitmap() != null);
        long t = SystemClock.uptimeMillis();
        live.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 60, 0));
        live.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 60, 0));
        // the frame info's 0..10000 on the 320 px wide picture: the 32 px box centred on x = 100
        waitFor(() -> boxes.getChildCount() == 1 && boxes.getChildAt(0).getX() == 84);
        // a tap at 30 %, 35 % of the picture as drawn sends the camera that point
        ImageView image = (ImageView) live;
        // 30 % and 35 % of the picture's own size go through the image matrix, and the padding is
        // added, which gives view coordinates.
        float[] point = {0.3f * image.getDrawable().getIntrinsicWidth(), 0.35f * image.getDrawable().getIntrinsicHeight()};
        image.getImageMatrix().mapPoints(point);
        point[0] += image.getPaddingLeft();
        point[1] += image.getPaddingTop();
        live.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        live.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, point[0], point[1], 0));
        // The wait holds until the reported y passes 30. Both coordinates are then checked to
        // within 0.2.
        waitFor(() -> ((Number) ((List<?>) camera.getSetting("touchAFPosition")).get(1)).doubleValue() > 30);
        List<?> sent = (List<?>) camera.getSetting("touchAFPosition");
        assertEquals(30, ((Number) sent.get(0)).doubleValue(), 0.2);
        assertEquals(35, ((Number) sent.get(1)).doubleValue(), 0.2);
        // the exposure wheel is the camera's compensation in thirds (used outside Manual): a fling to its end sets +1 EV
        camera.turnDial("exposureMode", "Aperture");
        WheelView exposure = opened.get().findViewById(R.id.wv_exposure);
        waitFor(() -> List.of("-1", "-0.7", "-0.3", "0", "0.3", "0.7", "1").equals(exposure.getItems()) && exposure.isEnabled());
        exposure.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 5, 0));
        // A fling from x = 0 to x = -100000 drives the wheel to its last item, +1 at position 6 of
        // 7.
        exposure.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -100000, 5, 0));
        waitFor(() -> Integer.valueOf(3).equals(camera.getSetting("exposureCompensation"))
                && ConnectActivity.cameraSession.getPropertyValue((short) 7) == 3);
        assertEquals(6, exposure.getSelectedPosition());
        // in Aperture the f-number is the user's wheel and the shutter speed the camera's label
        WheelView aperture = opened.get().findViewById(R.id.wv_aperture);
        TextView shutter = opened.get().findViewById(R.id.olc_shutter);
        waitFor(() -> shutter.isShown() && "1/125".contentEquals(shutter.getText()));
        assertTrue(aperture.isShown());
        // In Aperture the shutter-speed wheel is hidden and the f-number wheel is shown.
        assertFalse(opened.get().findViewById(R.id.wv_shutterspeed).isShown());
        aperture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 5, 0));
        aperture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -100000, 5, 0));
        // The same fling takes the aperture wheel to its end, which the server records as 8.0.
        waitFor(() -> "8.0".equals(camera.getSetting("fNumber")));
        opened.pause().stop().destroy();
    }

    @Test
    public void tooOldApiIsRefused() throws Exception {
        camera.setVersion("1.0.4");
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // The status names the required app and the version found.
        waitFor(() -> status(activity).equals("Please update 'Smart Remote Control'. Current: 1.0.4"));
        // Refusing the version leaves the session unconnected.
        assertFalse(ConnectActivity.cameraSession.isConnected());
    }
}
