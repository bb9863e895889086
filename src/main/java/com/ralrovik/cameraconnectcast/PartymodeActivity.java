/*
 * Shows each new camera object full size as the shared session reports it, by handing it to
 * ImageViewerActivity.showObject, and a tap on the picture asks the camera for a capture. Like the
 * other screens, it adds to the shared count of started screens in onStart and subtracts in
 * onStop, listening to the session only while started.
 */
package com.ralrovik.cameraconnectcast;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrovik.cameraconnectcast.aic.R;

import app.camera.CameraSession;
import app.camera.DeviceEventListener;

/**
 * Party mode: each picture the camera takes fills the screen as it arrives with the camera's
 * events; a tap on the screen takes the next one.
 */
public class PartymodeActivity extends AppCompatActivity implements DeviceEventListener {
    private ImageView image;
    private TextView label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partymode);
        image = findViewById(R.id.partyImage);
        label = findViewById(R.id.partyLabel);
        image.setOnClickListener(v -> {
            CameraSession session = ConnectActivity.cameraSession;
            // A tap does nothing unless a session exists, is connected and can capture.
            if (session != null && session.isConnected() && session.canCapture()) {
                session.initiateCapture(null);
            }
        });
    }

    @Override
    protected void onStart() {
        ConnectActivity.activeCount++;
        if (ConnectActivity.cameraSession != null) {
            ConnectActivity.cameraSession.registerListener(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        ConnectActivity.activeCount--;
        if (ConnectActivity.cameraSession != null) {
            ConnectActivity.cameraSession.unregisterListener(this);
            // Polling stops only when no other started screen still counts.
            if (ConnectActivity.activeCount == 0) {
                ConnectActivity.cameraSession.stopPolling();
            }
        }
        super.onStop();
    }

    @Override
    public void onObjectAdded(int objectHandle) {
        // Each new object replaces the picture and label, thumbnail first and then the full JPEG
        // once read.
        ImageViewerActivity.showObject(objectHandle, image, label);
    }

    @Override
    public void onDeviceReset() {
        finish();
    }
}
