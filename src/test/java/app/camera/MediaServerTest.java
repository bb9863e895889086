/*
 * Adds a 3000-byte video to the camera, connects through ConnectActivity, and fetches the video
 * from the URL the session's device reports, with a byte range. It then loads a large JPEG and
 * fetches it from its own URL. It disconnects and waits until the server stops answering. The port
 * and the Wi-Fi address must be set before the activity is built, so the reported URL uses them.
 */
package app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.ralrovik.cameraconnectcast.StandInCamera.waitFor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ralrovik.cameraconnectcast.ConnectActivity;
import com.ralrovik.cameraconnectcast.StandInCamera;
import com.ralrovik.cameraconnectcast.aic.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.PtpCamera;

/**
 * The cast media server: the URL of a handle, asked of the connected camera's device, starts it on
 * the phone's Wi-Fi address (127.0.0.1 here) and the port in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
    @Rule
    public final StandInCamera standIn = new StandInCamera();

    @Test
    public void servesPicturesAndVideoRangesUntilTheSessionEnds() throws Exception {
        byte[] video = new byte[3000];
        for (int i = 0; i < video.length; i++) {
            // Each byte is (byte) (i * 7), so a wrong offset shows as a mismatch; for example
            // index 1000 gives 7000, which stores as 88.
            video[i] = (byte) (i * 7);
        }
        int handle = standIn.camera.addObject("MVI_0001.MP4", 0x300B, video);
        Context app = RuntimeEnvironment.getApplication();
        int port;
        // Binding port 0 lets the OS choose a free port; try-with-resources closes it before the
        // media server binds the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // commit() writes synchronously, so the port is in the preferences before ConnectActivity
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefMediaPort", String.valueOf(port)).commit();
        // The loopback address as the Wi-Fi address makes the served URL reachable from this JVM.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        waitFor(() -> ((TextView) activity.findViewById(R.id.status)).getText().toString().equals("Connected: " + PtpCamera.MODEL));
        CameraSession session = ConnectActivity.cameraSession;
        // The count of 3 includes the video added above.
        waitFor(() -> session.getHandleCount() == 3);
        for (int h : session.getHandles()) {
            session.requestObjectInfo(h, new ObjectListener() {
                @Override public void onObjectAdded(int handle, ObjectInfo data) { }
                @Override public void onObjectChanged(int handle, ObjectInfo data) { }
            }, false);
        }
        // The URL carries the object's file name, so the video's info has to be in before
        // getDisplayName is asked.
        waitFor(() -> session.getObjectInfo(handle) != null);
        // CameraSession keeps its CameraDevice in a private field named device; reflection reads
        // it, because getDisplayName is where the URL comes from.
        Field field = CameraSession.class.getDeclaredField("device");
        field.setAccessible(true);
        String url = ((CameraDevice) field.get(session)).getDisplayName(app, handle);
        assertEquals("http://127.0.0.1:" + port + "/MVI_0001.MP4?handle=" + handle, url);

        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // An open-ended range from byte 1000 of 3000 must answer 206, with a Content-Range whose
        // last index is 2999.
        http.setRequestProperty("Range", "bytes=1000-");
        assertEquals(206, http.getResponseCode());
        assertEquals("bytes 1000-2999/3000", http.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(video, 1000, 3000), read(http.getInputStream()));

        int jpeg = session.getHandles().get(0);
        Bitmap[] large = new Bitmap[1];
        // The large bitmap is loaded first, and the served picture's width is compared with it.
        session.requestJpeg(jpeg, new ThumbnailCallback() {
            @Override public void onThumbnailLoaded(int handle, Bitmap bitmap) { large[0] = bitmap; }
            @Override public void onRemoved(int handle) { }
        }, false);
        waitFor(() -> large[0] != null);
        HttpURLConnection image = (HttpURLConnection) new URL(((CameraDevice) field.get(session)).getDisplayName(app, jpeg)).openConnection();
        assertEquals("image/jpg", image.getContentType());
        Bitmap served = BitmapFactory.decodeStream(image.getInputStream());
        assertEquals(large[0].getWidth(), served.getWidth());

        session.disconnect();
        // The server counts as stopped once opening the URL throws an IOException; any successful
        // open keeps the wait polling.
        waitFor(() -> {
            try {
                new URL(url).openStream().close();
                return false;
            } catch (java.io.IOException stopped) {
                return true;
            }
        });
    }

    /**
     * Reads the stream to its end with transferTo and returns every byte.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
