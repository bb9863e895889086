package com.ralrovik.cameraconnectcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ralrovik.cameraconnectcast.StandInCamera.waitFor;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import com.ralrovik.ptpandroid.PtpDownloadJob;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.camera.CameraSession;
import app.camera.DeviceEventListener;

/**
 * The session's downloads under PtpDownloadJob, into a document tree as the system's folder
 * picker hands one out (the file-folder download: ConnectActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    @Rule
    public final StandInCamera standIn = new StandInCamera();

    /** A document tree whose document ids are the file names; Robolectric hands out the streams. */
    public static class FolderProvider extends DocumentsProvider {

        /**
         * Returning true lets the provider count as created when Robolectric builds it.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] projection) { return null; }
        @Override public Cursor queryDocument(String id, String[] projection) { return null; }
        @Override public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) { return null; }
        @Override public boolean isChildDocument(String parent, String id) { return true; }
        /**
         * The new document's id is its display name, so the download writes to the same document
         * URI the test built from the tree and the file name.
         */
        @Override public String createDocument(String parent, String mimeType, String name) { return name; }

        /**
         * Returns no descriptor; the download's bytes reach the output streams registered on the
         * shadow content resolver.
         */
        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) { return null; }
    }

    @Test
    public void downloadIntoADocumentTreeWithTheJobAndItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission the progress notification checked below could not be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        // The authority must match the one in the tree URI built below, or the tree would not
        // resolve to this provider.
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);

        CameraSession session = ViewerTest.connect();
        ArrayList<Integer> done = new ArrayList<>();
        session.registerListener(new DeviceEventListener() {
            // One entry per finished handle; the test waits for two, one for each object on the
            // camera.
            @Override public void onDownloadFinished(int handle) { done.add(handle); }
        });
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.documents", "root");
        Map<String, ByteArrayOutputStream> saved = new HashMap<>();
        for (String name : new String[]{"IMG_0001.JPG", "IMG_0002.CR2"}) {
            saved.put(name, new ByteArrayOutputStream());
            // Each document URI gets its own stream; bytes written under any other name would not
            // be captured here.
            shadowOf(app.getContentResolver()).registerOutputStream(DocumentsContract.buildDocumentUriUsingTree(tree, name), saved.get(name));
        }
        ArrayList<Integer> handles = new ArrayList<>(session.getHandles());
        // Schedules the job with the tree as destination and the icon its notification uses.
        session.downloadObjects(handles, tree, android.R.drawable.stat_sys_download);

        // while it runs
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // The job must still be pending right after scheduling, before the downloads finish.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(PtpDownloadJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isUserInitiated());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // With two handles, the first progress title counts from 1: "Downloading 1 of 2".
        assertEquals("Downloading 1 of 2", notification.extras.getString(Notification.EXTRA_TITLE));

        waitFor(() -> done.size() == 2);
        for (int handle : handles) {
            // The cache's file name for each handle selects the stream; its bytes must equal the
            // camera's data exactly.
            assertArrayEquals(standIn.camera.getObjectData(handle), saved.get(session.getCache().getFilename(handle)).toByteArray());
        }
        // Once the last download ends, the job is removed and its notification cancelled.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aPictureGoneFromTheCameraStillEndsTheJobAndItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CameraSession session = ViewerTest.connect();
        ArrayList<Integer> gone = new ArrayList<>();
        // A handle that, going by the test's name, is not on the camera.
        gone.add(0x12345678);
        session.downloadObjects(gone, Uri.fromFile(app.getCacheDir()), android.R.drawable.stat_sys_download);

        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // The job is scheduled even though the object cannot be read.
        assertEquals(1, scheduler.getAllPendingJobs().size());
        // The failed download must still let the job finish, and its notification must go with it.
        waitFor(() -> scheduler.getAllPendingJobs().isEmpty());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
