package com.ralrovik.cameraconnectcast;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralrovik.cameraconnectcast.aic.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start as it runs here (README: Start): the camera stand-in on 127.0.0.1, then the launcher
 * under Robolectric; prints what the screen shows and writes target/screenshots/start.png. Not a
 * test of the suite (its name is outside Surefire's patterns): run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Rule
    public final StandInCamera standIn = new StandInCamera();

    @Test
    public void start() throws Exception {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.status);
        for (long end = System.currentTimeMillis() + 10000;
                System.currentTimeMillis() < end && !status.getText().toString().startsWith("Connected"); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/screenshots/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getTitle() + " | " + status.getText() + " | ["
                + ((TextView) activity.findViewById(R.id.connect)).getText() + "]");
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
