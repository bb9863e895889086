package com.ralrovik.cameraconnectcast;

import static com.ralrovik.cameraconnectcast.StandInCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrovik.cameraconnectcast.aic.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The grid after connecting, against the camera stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GridTest {
    @Rule
    public final StandInCamera standIn = new StandInCamera();

    /** Connects from the launcher and opens the grid it hands on to, once the pictures are in. */
    static GridActivity connect() throws InterruptedException {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        waitFor(() -> shadowOf(connect).peekNextStartedActivity() != null);
        Intent intent = shadowOf(connect).getNextStartedActivity();
        assertEquals(GridActivity.class.getName(), intent.getComponent().getClassName());
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, intent).setup().get();
        RecyclerView view = grid.findViewById(R.id.gridview);
        waitFor(() -> view.getAdapter().getItemCount() > 0 && view.getChildCount() > 0);
        return grid;
    }

    @Test
    public void browsesThePicturesAfterConnecting() throws Exception {
        GridActivity grid = connect();
        RecyclerView view = grid.findViewById(R.id.gridview);
        assertEquals(2, view.getAdapter().getItemCount());
        assertEquals("Canon EOS 90D", grid.getSupportActionBar().getTitle());
        System.out.println(((TextView) grid.findViewById(R.id.txtHeaderDate)).getText());
    }
}
