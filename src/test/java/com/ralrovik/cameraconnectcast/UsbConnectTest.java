/*
 * Robolectric tests that start ConnectActivity with a USB device registered in ShadowUsbManager.
 * Its UsbDeviceConnection is shadowed, so every bulk and interrupt transfer goes to a PtpUsbCamera
 * wrapping a fresh PtpCamera. setUp rebuilds the device for each test: one still-image interface
 * with a bulk IN, a bulk OUT and an interrupt IN endpoint. The tests cover a granted device
 * through to a download, events and a property set over USB, and a refused permission request.
 * tearDown releases ConnectActivity's shared session.
 */
package com.ralrovik.cameraconnectcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.ralrovik.cameraconnectcast.StandInCamera.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import com.ralrovik.cameraconnectcast.aic.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.camera.CameraSession;
import app.camera.DeviceEventListener;
import standin.PtpCamera;
import standin.PtpUsbCamera;

/**
 * The app from its launcher against the camera stand-in attached over USB: Robolectric's USB
 * device (ShadowUsbManager) whose connection's bulk transfers go to a PtpUsbCamera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbConnectTest.ShadowCameraConnection.class)
public class UsbConnectTest {
    /** UsbDeviceConnection of the attached camera: the pipes' transfers go to the stand-in. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowCameraConnection {
        /**
         * Static because Robolectric creates the shadow instances itself; setUp assigns it before
         * each test.
         */
        static PtpUsbCamera camera;

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            // Claiming always succeeds, so the app's interface setup never fails here.
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            return true;
        }

        @Implementation
        protected void close() {
            camera.close();
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // OUT transfers hand the whole slice to the camera and report it as fully written.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                camera.bulkOut(buffer, offset, length);
                return length;
            }
            // Interrupt endpoints get queued events; bulk IN asks for up to length bytes.
            byte[] in = endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT ? camera.interruptIn() : camera.bulkIn(length);
            // -1 is bulkTransfer's failure value.
            if (in == null) {
                return -1;
            }
            System.arraycopy(in, 0, buffer, offset, in.length);
            // Returns the count actually produced, which can be shorter than length.
            return in.length;
        }
    }

    private PtpCamera camera;
    private UsbDevice device;
    private UsbManager usbManager;

    @Before
    public void setUp() {
        camera = new PtpCamera();
        // 512 matches the bulk endpoints' maximum packet size below.
        ShadowCameraConnection.camera = new PtpUsbCamera(camera, 512);
        UsbInterface still = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
        // 0x81 and 0x83 have the USB IN direction bit set and 0x02 does not, which is the
        // direction bulkTransfer checks.
        still.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 4)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0xC0, 50);
        configuration.setInterfaces(new Parcelable[]{still});
        // Manufacturer and model come from PtpCamera's constants, so the status line can name the
        // model.
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04A9, 0x32D9, 0, 0, 0, PtpCamera.MANUFACTURER, PtpCamera.MODEL,
                "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    @After
    public void tearDown() {
        ConnectActivity.releaseCameraSession();
    }

    private static String status(ConnectActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void attachedCameraConnectsListsAndDownloads() throws Exception {
        // 3 full transfers of 16 KiB for the data container, then the zero-length packet that ends it
        byte[] bytes = new byte[3 * 16384 - 12];
        // A fixed seed makes the payload the same on every run.
        new java.util.Random(1).nextBytes(bytes);
        int big = camera.addObject("BIG.JPG", PtpCamera.FORMAT_JPEG, bytes);
        // true registers the device with permission already granted.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        // Launched with the attach intent, as on a plug-in.
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class, attached).setup().get();
        waitFor(() -> status(activity).equals("Connected: " + PtpCamera.MODEL));
        CameraSession session = ConnectActivity.cameraSession;
        // Three objects: BIG.JPG plus the two the camera starts with.
        waitFor(() -> session.getHandleCount() == 3);

        List<Integer> downloaded = new ArrayList<>();
        session.registerListener(new DeviceEventListener() {
            @Override public void onDownloadFinished(int handle) { downloaded.add(handle); }
        });
        File dir = Files.createTempDirectory("usb").toFile();
        session.downloadObjects(new ArrayList<>(List.of(big)), Uri.fromFile(dir), 0);
        waitFor(() -> downloaded.contains(big));
        // The file must match byte for byte, so the zero-length packet must end the container
        // without adding or dropping data.
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "BIG.JPG").toPath()));
    }

    /** Events come on the interrupt pipe (a generic camera has no Canon GetEvent); a property goes out as a data container. */
    @Test
    public void captureEventAndPropertyOverUsb() throws Exception {
        // A generic identity keeps the session off the Canon event path, so events must arrive on
        // the interrupt pipe.
        camera.setIdentity("Generic", "PTP Camera");
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        waitFor(() -> status(activity).equals("Connected: PTP Camera"));
        CameraSession session = ConnectActivity.cameraSession;
        waitFor(() -> session.getHandleCount() == 2);
        session.initiateCapture(null);
        // The capture adds one object, taking the count from 2 to 3.
        waitFor(() -> session.getHandleCount() == 3);

        short[] result = new short[1];
        // The callback stores the response code; the wait ends when it matches the expected one.
        session.setProperty((short) 0x500F, 1600, code -> result[0] = code);
        waitFor(() -> result[0] == (short) 0x2001);
        // Reading the property back shows the value was stored by the camera, not just
        // acknowledged.
        session.queryProperty((short) 0x500F);
        waitFor(() -> session.getPropertyValue((short) 0x500F) == 1600);
    }

    @Test
    public void cameraWithoutPermissionIsAskedForItAndRefused() throws Exception {
        // false registers the device without permission, so the app has to request it.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertEquals(activity.getString(R.string.usb_permission), status(activity));
        Intent request = new Intent("com.ralrovik.cameraconnectcast.USB_PERMISSION").setPackage(activity.getPackageName());
        // FLAG_NO_CREATE returns null unless the app already created a matching PendingIntent, so
        // non-null shows the request used this action and package.
        PendingIntent asked = PendingIntent.getBroadcast(activity, 0, request, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(asked);
        // Sends the broadcast as the system would on a refusal.
        asked.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.usb_permission_denied), status(activity));
        assertNull(ConnectActivity.cameraSession);
    }
}
