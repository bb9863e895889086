/*
 * Launches ConnectActivity under Robolectric against the StandInCamera rule's PTP/IP server and
 * camera, then works through the static CameraSession it opens. The tests cover handshake outcomes
 * shown in the status text, object info, thumbnail and download, capture and delete, property
 * setting and the clock, disconnect, and a generic camera. recorder turns listener events into
 * strings in heard, and tests poll for them with waitFor. connect() registers recorder only once
 * the status shows the model, then waits for the session's two starting handles.
 */
package com.ralrovik.cameraconnectcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ralrovik.cameraconnectcast.StandInCamera.waitFor;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.ralrovik.cameraconnectcast.aic.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.camera.CameraSession;
import app.camera.DeviceEventListener;
import app.camera.ObjectInfo;
import app.camera.ObjectListener;
import app.camera.ThumbnailCallback;
import standin.PtpCamera;
import standin.PtpIpCameraServer;

/**
 * The app from its launcher against the PTP/IP camera stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    /**
     * The field initializer runs for each test instance, so each test starts with a new rule that
     * supplies server and camera.
     */
    @Rule
    public final StandInCamera standIn = new StandInCamera();
    /**
     * Synchronized because the session's callbacks add to the list while the test thread polls
     * contains through waitFor.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    /** Records what the session tells its listeners. */
    private final DeviceEventListener recorder = new DeviceEventListener() {
        @Override public void onObjectAdded(int handle) { heard.add("added " + handle); }
        @Override public void onObjectRemoved(int handle) { heard.add("removed " + handle); }
        @Override public void onPropertyValue(short code, int value) { heard.add("value " + (code & 0xFFFF) + "=" + value); }
        @Override public void onDownloadFinished(int handle) { heard.add("downloaded " + handle); }
        @Override public void onDeviceReset() { heard.add("reset"); }
    };

    /**
     * Reads the status view's text, which the handshake tests compare against string resources and
     * the connected model.
     */
    private static String status(ConnectActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Waits for the status that names PtpCamera.MODEL before reading the static session, so
     * recorder is registered on a connected session; events from before that point are not in
     * heard.
     */
    private CameraSession connect() throws InterruptedException {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        waitFor(() -> status(activity).equals("Connected: " + PtpCamera.MODEL));
        CameraSession session = ConnectActivity.cameraSession;
        session.registerListener(recorder);
        // Later tests index these two starting handles through getHandles().
        waitFor(() -> session.getHandleCount() == 2);
        return session;
    }

    @Test
    public void startConnectsToTheCameraInTheSettings() throws Exception {
        CameraSession session = connect();
        assertTrue(session.isConnected());
        assertEquals(PtpCamera.MANUFACTURER, session.getDeviceInfo().getManufacturer());
    }

    @Test
    public void handshakeOutcomesAreShown() throws Exception {
        // The approval setting applies to the next handshake, so each setting comes before the
        // activity it is meant for.
        standIn.server.setApproval(PtpIpCameraServer.Approval.REJECT);
        ConnectActivity rejected = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        waitFor(() -> status(rejected).equals(rejected.getString(R.string.rejected)));

        standIn.server.setApproval(PtpIpCameraServer.Approval.WAIT);
        ConnectActivity waiting = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        waitFor(() -> status(waiting).equals(waiting.getString(R.string.awaiting_approval)));
        // The waiting activity connects only after approve(); no new activity is built for it.
        standIn.server.approve();
        waitFor(() -> status(waiting).equals("Connected: " + PtpCamera.MODEL));

        standIn.server.stop();
        // The static session from the approved connection is released, so the third launch does
        // not find it and its attempt against the stopped server shows a status beginning with
        // Connection failed.
        ConnectActivity.releaseCameraSession();
        ConnectActivity failed = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        waitFor(() -> status(failed).startsWith("Connection failed"));
    }

    @Test
    public void browseThumbnailAndDownload() throws Exception {
        CameraSession session = connect();
        // Index 1 is the second starting object, which the assertions below expect to be a CR2
        // file.
        int cr2 = session.getHandles().get(1);
        ObjectInfo[] info = new ObjectInfo[1];
        session.requestObjectInfo(cr2, new ObjectListener() {
            @Override public void onObjectAdded(int handle, ObjectInfo data) { info[0] = data; }
            @Override public void onObjectChanged(int handle, ObjectInfo data) { }
        }, false);
        waitFor(() -> info[0] != null);
        assertTrue(info[0].getFileName().endsWith(".CR2"));
        assertTrue(info[0].getDate().getTime() > 0);
        assertEquals(standIn.camera.getObjectData(cr2).length, info[0].getSize());

        Bitmap[] thumb = new Bitmap[1];
        session.requestThumbnail(cr2, new ThumbnailCallback() {
            @Override public void onThumbnailLoaded(int handle, Bitmap bitmap) { thumb[0] = bitmap; }
            @Override public void onRemoved(int handle) { }
        }, false);
        waitFor(() -> thumb[0] != null);
        assertEquals(160, thumb[0].getWidth());

        File dir = Files.createTempDirectory("download").toFile();
        // The destination is a file Uri on a new temporary directory; completion shows up as the
        // downloaded event in heard, since no callback is passed.
        session.downloadObjects(new ArrayList<>(List.of(cr2)), Uri.fromFile(dir), 0);
        waitFor(() -> heard.contains("downloaded " + cr2));
        File saved = new File(dir, info[0].getFileName());
        assertArrayEquals(standIn.camera.getObjectData(cr2), Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getName(), session.getCache().getFilename(cr2));
        // the CR2 parser ran on the way: its EXIF is in the cache
        assertNotNull(session.getExifInfo(cr2));
        // The EXIF parsed from the CR2 reports a width of 640, unlike the 160-pixel thumbnail.
        assertEquals(640, session.getExifInfo(cr2).width);
    }

    @Test
    public void captureAndDelete() throws Exception {
        CameraSession session = connect();
        short[] result = new short[1];
        // The capture adds a third handle; by then result must hold 0x2001 and recorder must have
        // heard the new handle announced.
        session.initiateCapture(code -> result[0] = code);
        waitFor(() -> session.getHandleCount() == 3);
        assertEquals((short) 0x2001, result[0]);
        int captured = session.getHandles().get(2);
        assertTrue(heard.contains("added " + captured));
        assertNotNull(standIn.camera.getObjectData(captured));

        session.deleteObject(captured);
        waitFor(() -> heard.contains("removed " + captured));
        assertEquals(2, session.getHandleCount());
        assertEquals(null, standIn.camera.getObjectData(captured));
    }

    @Test
    public void propertiesClockAndDisconnect() throws Exception {
        CameraSession session = connect();
        short iso = (short) 0x500F;
        session.queryProperty(iso);
        waitFor(() -> session.getPropertyValue(iso) == 400);

        short[] result = new short[1];
        // After setting 800, the session's value updates and recorder hears value 20495=800.
        session.setProperty(iso, 800, code -> result[0] = code);
        waitFor(() -> session.getPropertyValue(iso) == 800);
        assertEquals((short) 0x2001, result[0]);
        assertTrue(heard.contains("value " + 0x500F + "=800"));

        // Camera time is in seconds, so it is compared with the host clock in seconds, with a
        // 5-second margin to cover the round trip and polling.
        session.sendCurrentTime();
        waitFor(() -> Math.abs(standIn.camera.getCameraTime() - System.currentTimeMillis() / 1000) < 5);

        // recorder sees the disconnect as reset, after which isConnected is false.
        session.disconnect();
        waitFor(() -> heard.contains("reset"));
        assertFalse(session.isConnected());
    }

    @Test
    public void genericCameraOverTheEventChannel() throws Exception {
        // With this identity the status names PTP Camera rather than PtpCamera.MODEL, so connect()
        // would not match, and its steps are repeated here instead.
        standIn.camera.setIdentity("Generic", "PTP Camera");
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        waitFor(() -> status(activity).equals("Connected: PTP Camera"));
        CameraSession session = ConnectActivity.cameraSession;
        session.registerListener(recorder);
        waitFor(() -> session.getHandleCount() == 2);

        // No callback is given, so the third handle is the only sign that the capture finished.
        session.initiateCapture(null);
        waitFor(() -> session.getHandleCount() == 3);
        assertTrue(heard.contains("added " + session.getHandles().get(2)));

        short[] result = new short[1];
        // The set is confirmed by its result code, then a separate query checks the value the
        // camera now reports.
        session.setProperty((short) 0x500F, 1600, code -> result[0] = code);
        waitFor(() -> result[0] == (short) 0x2001);
        session.queryProperty((short) 0x500F);
        waitFor(() -> session.getPropertyValue((short) 0x500F) == 1600);
    }
}
