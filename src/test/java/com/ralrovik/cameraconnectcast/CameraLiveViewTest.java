package com.ralrovik.cameraconnectcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ralrovik.cameraconnectcast.StandInCamera.waitFor;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.camera.CameraSession;
import app.camera.ThumbnailData;
import app.camera.ThumbnailLoader;

/**
 * Live view, allowed values, descriptors and bulb through the session that ConnectActivity opens
 * on the PTP/IP camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraLiveViewTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets its own rule object.
     */
    @Rule
    public final StandInCamera standIn = new StandInCamera();

    /**
     * Only the static session field links the launched activity to the test, so the activity
     * itself is not kept; the wait ends once the session exists and lists two object handles.
     */
    private CameraSession connect() throws InterruptedException {
        Robolectric.buildActivity(ConnectActivity.class).setup();
        waitFor(() -> ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.getHandleCount() == 2);
        return ConnectActivity.cameraSession;
    }

    /** A loader that wants frames, is not busy and takes an immutable bitmap; it keeps the last result. */
    private static ThumbnailLoader loader(ThumbnailData[] frame, boolean[] done) {
        // Returns the frame through frame[0] and signals completion through done[0] separately,
        // because a null frame is a valid result, as the first request below shows.
        return new ThumbnailLoader() {
            @Override public boolean canDecode() { return true; }
            @Override public boolean isRunning() { return false; }
            @Override public boolean wantsFrames() { return true; }
            @Override public boolean isBusy() { return false; }
            @Override public void onResult(ThumbnailData data) { frame[0] = data; done[0] = true; }
        };
    }

    @Test
    public void canonAllowedValuesAndLiveViewFrames() throws Exception {
        CameraSession session = connect();
        // the driver turned events on: values and allowed lists (0xC18A) arrive
        waitFor(() -> session.getPropertyValues((short) 0xD103) != null);
        // The current value 0x58 checked next is the third entry of this seven-value allowed list.
        assertEquals(List.of(0x48, 0x50, 0x58, 0x60, 0x68, 0x70, 0x78), session.getPropertyValues((short) 0xD103));
        assertEquals(0x58, session.getPropertyValue((short) 0xD103));
        assertTrue(session.isLiveViewSupported() && session.canCapture() && session.hasEventSupport());

        ThumbnailData[] frame = new ThumbnailData[1];
        boolean[] done = new boolean[1];
        // the EVF output is still on the camera's screen: no frame
        session.requestLiveView(loader(frame, done));
        waitFor(() -> done[0]);
        assertNull(frame[0]);

        short[] result = new short[1];
        // The result code comes through the callback, but the wait is on property 0xD1B0 reading
        // 8; by then result[0] is expected to hold 0x2001 and live view to be ready.
        session.startLiveView(code -> result[0] = code);
        waitFor(() -> session.getPropertyValue((short) 0xD1B0) == 8);
        assertEquals((short) 0x2001, result[0]);
        assertTrue(session.isLiveViewReady());
        // done has to be cleared before each new request, or waitFor would return at once on the
        // previous result.
        done[0] = false;
        session.requestLiveView(loader(frame, done));
        waitFor(() -> done[0]);
        assertEquals(640, frame[0].getBitmap().getWidth());
        assertEquals(424, frame[0].getBitmap().getHeight());
        assertEquals(ThumbnailData.BoxColor.White, frame[0].getFocusBoxes().get(0).color);
        // The box's left edge, 2700, lies beyond the 640-pixel bitmap width, so focus box
        // coordinates are not bitmap pixels.
        assertEquals(2700, frame[0].getFocusBoxes().get(0).left);

        // after AF the box is green
        session.sendSimpleOperation((short) 0x9154, null, false);
        done[0] = false;
        session.requestLiveView(loader(frame, done));
        waitFor(() -> done[0]);
        assertEquals(ThumbnailData.BoxColor.Green, frame[0].getFocusBoxes().get(0).color);
    }

    @Test
    public void nikonDescriptorsAndBulb() throws Exception {
        // The identity is set before connect() so the session gets this manufacturer and model
        // when it connects.
        standIn.camera.setIdentity("Nikon Corporation", "Z 6_2");
        CameraSession session = connect();
        short fNumber = 0x5007;
        short[] result = new short[1];
        // The descriptor is fetched asynchronously; once result holds 0x2001, the descriptor,
        // current value and value list are all read from the session.
        session.requestPropertyDesc(fNumber, code -> result[0] = code);
        waitFor(() -> result[0] == (short) 0x2001);
        assertTrue(session.getPropertyDesc(fNumber).hasMarker());
        assertEquals(560, session.getPropertyValue(fNumber));
        assertEquals(List.of(280, 400, 560, 800, 1100, 1600), session.getPropertyValues(fNumber));
        // result still holds 0x2001, so waiting for a different code, 0x200A, tells this reply
        // apart from the previous one.
        session.requestPropertyDesc((short) 0xD1B0, code -> result[0] = code);
        waitFor(() -> result[0] == (short) 0x200A);

        // bulb: exposure time 0xFFFFFFFF, release in media, then terminate
        short time = (short) 0xD100;
        // 0xFFFFFFFF is -1 as an int; neither this set nor the release below is awaited by its own
        // result.
        session.setProperty(time, 0xFFFFFFFF, code -> result[0] = code);
        session.sendOperation((short) 0x9207, -1, 0, code -> result[0] = code, false);
        waitFor(() -> standIn.camera.isExposing());
        assertEquals(2, session.getHandleCount());
        session.sendOperation((short) 0x920C, 0, 0, null, false);
        waitFor(() -> session.getHandleCount() == 3);
        assertFalse(standIn.camera.isExposing());
        assertFalse(session.isLiveViewSupported());
    }
}
