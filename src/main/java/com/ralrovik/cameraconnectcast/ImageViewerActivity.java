package com.ralrovik.cameraconnectcast;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrovik.cameraconnectcast.aic.R;

import java.util.Locale;

import app.camera.CameraSession;
import app.camera.ObjectInfo;
import app.camera.ObjectListener;
import app.camera.ThumbnailCallback;

/**
 * One camera object full size. The grid opens it with the data index "position" and gets that
 * index back as the result when the viewer closes, to scroll there.
 */
public class ImageViewerActivity extends AppCompatActivity {

    /**
     * A size in bytes as megabytes with one decimal, e.g. "12.5 MB".
     */
    public static String formatMegabytes(long bytes) {
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageviewer);
        int position = getIntent().getIntExtra("position", 0);
        setResult(RESULT_OK, new Intent().putExtra("position", position));
        CameraSession session = ConnectActivity.cameraSession;
        if (session == null) {
            finish();
            return;
        }
        showObject(session.getObjectHandle(position, false), findViewById(R.id.viewerImage), findViewById(R.id.viewerLabel));
    }

    /**
     * A started screen, as the others: the camera's events are polled while it is in front.
     */
    @Override
    protected void onStart() {
        ConnectActivity.activeCount++;
        super.onStart();
    }

    @Override
    protected void onStop() {
        ConnectActivity.activeCount--;
        if (ConnectActivity.cameraSession != null && ConnectActivity.activeCount == 0) {
            ConnectActivity.cameraSession.stopPolling();
        }
        super.onStop();
    }

    /**
     * Shows the object's thumbnail at once, then the whole picture once it is read, and labels it
     * with its file name and size.
     */
    static void showObject(int handle, ImageView image, TextView label) {
        CameraSession session = ConnectActivity.cameraSession;
        Bitmap thumbnail = session.getThumbnail(handle);
        if (thumbnail != null) {
            image.setImageBitmap(thumbnail);
        }
        session.requestObjectInfo(handle, new ObjectListener() {
            @Override
            public void onObjectAdded(int objectHandle, ObjectInfo data) {
                label.setText(data.getFileName() + "  " + formatMegabytes(data.getSize()));
            }

            @Override
            public void onObjectChanged(int objectHandle, ObjectInfo data) {
                onObjectAdded(objectHandle, data);
            }
        }, true);
        session.requestJpeg(handle, new ThumbnailCallback() {
            @Override
            public void onThumbnailLoaded(int objectHandle, Bitmap bitmap) {
                image.setImageBitmap(bitmap);
            }

            @Override
            public void onRemoved(int objectHandle) {
            }
        }, true);
    }
}
