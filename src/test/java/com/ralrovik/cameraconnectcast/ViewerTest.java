/*
 * Robolectric tests of the image viewer and party mode screens, each reusing the session
 * ConnectActivity creates against StandInCamera. connect launches the launcher and waits until the
 * session lists two objects. The tests then build the screens from plain intents and use waitFor
 * to run the UI thread until images and labels loaded in the background appear.
 */
package com.ralrovik.cameraconnectcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ralrovik.cameraconnectcast.StandInCamera.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrovik.cameraconnectcast.aic.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.camera.CameraSession;

/**
 * The screens the grid opens on an object: the image viewer and party mode, against the camera
 * stand-in through the launcher's session.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @Rule
    public final StandInCamera standIn = new StandInCamera();

    static CameraSession connect() throws InterruptedException {
        Robolectric.buildActivity(ConnectActivity.class).setup();
        // Checks for null first because the session appears asynchronously after launch.
        waitFor(() -> ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.getHandleCount() == 2);
        return ConnectActivity.cameraSession;
    }

    private static Bitmap shown(ImageView view) {
        // Null when no drawable is set or it is not a BitmapDrawable.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void viewerShowsTheObjectFullSizeAndBackReturnsItsPosition() throws Exception {
        CameraSession session = connect();
        int handle = session.getHandles().get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtra("position", 0);
        ActivityController<ImageViewerActivity> controller = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
        ImageViewerActivity viewer = controller.get();
        ImageView image = viewer.findViewById(R.id.viewerImage);
        // An identity comparison: the viewer must show the session's own large bitmap, not a copy.
        waitFor(() -> shown(image) != null && shown(image) == session.getLargeBitmap(handle));
        assertEquals(640, shown(image).getWidth());
        TextView label = viewer.findViewById(R.id.viewerLabel);
        waitFor(() -> label.getText().length() > 0);
        // The label is the file name, two spaces, then the size in megabytes.
        assertEquals("IMG_0001.JPG  " + ImageViewerActivity.formatMegabytes(standIn.camera.getObjectData(handle).length),
                label.getText().toString());
        // 5 × 1048576 + 524288 = 5767168 bytes, which is 5.5 × 1048576, giving "5.5 MB" with one
        // decimal.
        assertEquals("5.5 MB", ImageViewerActivity.formatMegabytes(5 * 1048576 + 524288));

        viewer.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // Back returns the position it was opened with.
        assertEquals(0, shadowOf(viewer).getResultIntent().getIntExtra("position", -1));
        controller.pause().stop().destroy();
    }

    @Test
    public void partyModeShowsEachPictureTakenByATap() throws Exception {
        CameraSession session = connect();
        ActivityController<PartymodeActivity> controller = Robolectric.buildActivity(PartymodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PartymodeActivity.class)).setup();
        PartymodeActivity party = controller.get();
        ImageView image = party.findViewById(R.id.partyImage);
        image.performClick();
        waitFor(() -> session.getHandleCount() == 3);
        // The new capture is the third handle, index 2.
        int captured = session.getHandles().get(2);
        waitFor(() -> shown(image) != null && shown(image) == session.getLargeBitmap(captured));
        TextView label = party.findViewById(R.id.partyLabel);
        waitFor(() -> label.getText().toString().startsWith("IMG_0003.JPG"));
        controller.pause().stop().destroy();
        // Once party mode is destroyed, ConnectActivity.activeCount must be back at zero.
        assertEquals(0, ConnectActivity.activeCount);
    }
}
