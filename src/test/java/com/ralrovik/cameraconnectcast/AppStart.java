package com.ralrovik.cameraconnectcast;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.commonlib.views.ThumbImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import shop.ShopServer;

/**
 * The start as it runs here (README: Start): the camera stand-in on 127.0.0.1, then the launcher
 * under Robolectric, which connects and hands on to the grid of the camera's pictures; prints what
 * the grid shows and writes target/screenshots/start.png. Not a test of the suite (its name is
 * outside Surefire's patterns): run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.tencent.mm.opensdk")
public class AppStart {
    @Rule
    public final StandInCamera standIn = new StandInCamera();

    @Test
    public void start() throws Exception {
        ShopServer shop = new ShopServer(0); // the grid's payment provider asks the shop (prefShopUrl)
        shop.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("prefShopUrl", shop.getUrl()).commit();
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.status);
        StandInCamera.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        System.out.println("Connect screen: " + status.getText());
        // the launcher hands on to the grid of the camera's pictures
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView pictures = grid.findViewById(R.id.gridview);
        StandInCamera.waitFor(() -> pictures.getChildCount() > 0
                && !((ThumbImageView) pictures.getChildAt(pictures.getChildCount() - 1).findViewById(R.id.imgThumb)).isPlaceholder());
        View root = grid.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/screenshots/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < pictures.getChildCount(); i++) {
            names.append(" [").append(((TextView) pictures.getChildAt(i).findViewById(R.id.txtThumb)).getText()).append("]");
        }
        System.out.println("Screen: " + grid.getSupportActionBar().getTitle() + " | "
                + ((TextView) grid.findViewById(R.id.txtHeaderDate)).getText() + " |" + names);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        shop.stop();
    }
}
