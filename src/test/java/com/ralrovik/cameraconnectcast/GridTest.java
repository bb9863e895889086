/*
 * Runs the photo grid that ShopStandIn.openGrid opens from the launcher, against StandInCamera,
 * and exercises it through menu clicks, cell views and dialogs. It covers grouping by capture date
 * with a sticky header, handing off to the viewer, and disconnecting on back. It also covers the
 * loading dialog for object infos, device info, capture, and hearing camera events again after the
 * background. The free user is refused the paid items, while a paying user gets filters,
 * selection, download, share, delete and auto-download, plus a lock-screen notification. The
 * controller field lets tearDown close whatever screen a test opened. The helpers open the grid,
 * wait for its cells, and read rows by adapter position.
 */
package com.ralrovik.cameraconnectcast;

import static com.ralrovik.cameraconnectcast.ShopStandIn.click;
import static com.ralrovik.cameraconnectcast.StandInCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.commonlib.views.ThumbImageView;

import java.io.File;
import java.time.Duration;
import java.text.DateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.PtpCamera;

/**
 * The grid the launcher hands on to, against the camera stand-in on 127.0.0.1; the paid jobs after
 * the test's own payment through the shop stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", instrumentedPackages = "com.tencent.mm.opensdk")
public class GridTest {
    /**
     * Ordered by the RuleChain below rather than registered as a rule of its own.
     */
    private final StandInCamera standIn = new StandInCamera();
    /** The shop stand-in: the grid's payment provider asks it (prefShopUrl) from the start. */
    private final ShopStandIn shop = new ShopStandIn();
    @Rule
    public final RuleChain rules = RuleChain.outerRule(standIn).around(shop);
    /**
     * Set by open; it stays null if a test fails before opening, which is why tearDown checks it.
     */
    private ActivityController<GridActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Connects from the launcher and opens the grid it hands on to, once the pictures are in. */
    private GridActivity connect() throws InterruptedException {
        RecyclerView view = open().findViewById(R.id.gridview);
        // Waits for adapter items and laid-out child views, so callers can read cells at once.
        waitFor(() -> view.getAdapter().getItemCount() > 0 && view.getChildCount() > 0);
        return controller.get();
    }

    /** Connects from the launcher and opens the grid it hands on to. */
    private GridActivity open() throws InterruptedException {
        // The controller is kept so tests can pause, stop, start and resume the grid.
        controller = ShopStandIn.openGrid();
        return controller.get();
    }

    /** The dialog while the object infos load (more than five are missing). */
    private AlertDialog loadingDialog() throws InterruptedException {
        // Six more objects make more than five object infos missing, which brings up the loading
        // dialog.
        for (int i = 0; i < 6; i++) {
            standIn.camera.addObject("MORE" + i + ".JPG", PtpCamera.FORMAT_JPEG, standIn.camera.getObjectData(0x90000001));
        }
        GridActivity grid = open();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reading the pictures' details…", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static int count(GridActivity grid) {
        // The count includes date rows as well as pictures.
        return ((RecyclerView) grid.findViewById(R.id.gridview)).getAdapter().getItemCount();
    }

    /** The view of the grid's row (thumbnail or date) at position. */
    private static View cell(GridActivity grid, int position) {
        // Running the main looper for 50 ms gives the RecyclerView a layout pass before holders
        // are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a layout pass
        RecyclerView.ViewHolder holder = ((RecyclerView) grid.findViewById(R.id.gridview)).findViewHolderForAdapterPosition(position);
        // An empty View is returned when nothing is laid out at the position, so callers'
        // findViewById yields null instead of throwing, and waitFor conditions can simply retry.
        return holder == null ? new View(grid) : holder.itemView;
    }

    @Test
    public void browsesByDateWithAStickyHeaderAndDisconnectsOnBack() throws Exception {
        // Set before connecting so the grid reads three columns; the span count is checked below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("prefNumColumnsPInt", 3).commit();
        // 7 × 86,400,000 ms, which is seven days back.
        Date lastWeek = new Date(System.currentTimeMillis() - 7 * 86400000L);
        int old = standIn.camera.addObject("OLD.JPG", PtpCamera.FORMAT_JPEG, standIn.camera.getObjectData(0x90000001));
        standIn.camera.setCaptureDate(old, lastWeek);
        GridActivity grid = connect();
        RecyclerView view = grid.findViewById(R.id.gridview);
        assertEquals(3, ((GridLayoutManager) view.getLayoutManager()).getSpanCount());
        // Today's date is shown by the sticky header rather than as an item. Position 2 is last
        // week's date row and position 3 is OLD.JPG: 2 + 1 + 1 = 4.
        assertEquals(4, count(grid)); // today: two pictures; a date row; last week: one
        DateFormat format = android.text.format.DateFormat.getLongDateFormat(grid);
        assertEquals(format.format(new Date()), ((TextView) grid.findViewById(R.id.txtHeaderDate)).getText().toString());
        // Waits until the last cell's thumbnail has loaded, so the rows below are laid out and can
        // be read.
        waitFor(() -> cell(grid, 3).findViewById(R.id.imgThumb) != null && !((ThumbImageView) cell(grid, 3).findViewById(R.id.imgThumb)).isPlaceholder());
        assertEquals(format.format(lastWeek), ((TextView) cell(grid, 2).findViewById(R.id.txtHeaderDate)).getText().toString());
        assertEquals("OLD.JPG", ((TextView) cell(grid, 3).findViewById(R.id.txtThumb)).getText().toString());

        cell(grid, 3).performClick(); // the viewer opens on that object, after the zoom
        waitFor(() -> shadowOf(grid).peekNextStartedActivityForResult() != null);
        Intent viewer = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // Adapter position 3 minus the one date row before it gives data index 2.
        assertEquals(2, viewer.getIntExtra("position", -1)); // the data index: date rows left out

        // The first back shows a confirmation; its positive button disconnects the session.
        grid.onBackPressed(); // asks first
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ConnectActivity.cameraSession.isConnected());
        // With the session disconnected, a second back finishes the grid.
        grid.onBackPressed();
        assertTrue(grid.isFinishing()); // back to the connect screen
    }

    @Test
    public void objectInfoDialogWhileLoadingCancelDisconnects() throws Exception {
        AlertDialog dialog = loadingDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility()); // no Skip for a free user
        // The grid must then finish and the session disconnect.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Cancel
        waitFor(() -> controller.get().isFinishing() && !ConnectActivity.cameraSession.isConnected());
    }

    @Test
    public void objectInfoDialogSkipWithAccessThenReload() throws Exception {
        // Paying before the grid opens makes the purchase check grant access, so Skip is offered.
        shop.pay();
        AlertDialog dialog = loadingDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Skip
        // click returns false while the reload item is unavailable, so waitFor retries until it is
        // offered and handled.
        waitFor(() -> click(controller.get(), R.id.action_reloadpics)); // offered once skipped
        // The two original pictures plus the six added ones make 8.
        waitFor(() -> count(controller.get()) == 8);
    }

    @Test
    public void deviceInfoAndCaptureFromTheMenu() throws Exception {
        GridActivity grid = connect();
        assertTrue(click(grid, R.id.action_device_info));
        // The dialog's message is the camera's device info, with lines joined by \r\n.
        assertEquals("Canon Inc.\r\nCanon EOS 90D\r\nVersion:1.1.1\r\nSn:083021001234",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(click(grid, R.id.action_capture));
        // Capture adds a third picture on the same day, so no date row is added.
        waitFor(() -> count(grid) == 3);
        // The new picture may land at any of the three positions, so each cell is checked.
        waitFor(() -> java.util.stream.IntStream.range(0, 3).anyMatch(i -> "IMG_0003.JPG".equals(((TextView) cell(grid, i).findViewById(R.id.txtThumb)).getText().toString())));
    }

    @Test
    public void backFromTheBackgroundHearsTheCameraAgain() throws Exception {
        GridActivity grid = connect();
        // The camera event arrives while the grid is stopped; after resuming, the grid must still
        // pick it up.
        controller.pause().stop();
        standIn.camera.execute(0x100E, new int[0], null); // a picture taken on the camera
        controller.start().resume();
        waitFor(() -> count(grid) == 3);
    }

    @Test
    public void freeUserIsRefusedThePaidItemsAndOfferedTrialAndPurchase() throws Exception {
        wb.c_2.setTrial(5, 0); // the trial service: not yet started
        GridActivity grid = connect();
        // Waits for the trial check to run before the paid items are probed.
        waitFor(() -> ConnectActivity.trialStarted);
        // The filter button stays invisible without access.
        assertEquals(View.INVISIBLE, grid.findViewById(R.id.btnJpg).getVisibility());
        // click returns false because each paid item is refused.
        assertFalse(click(grid, R.id.action_selection_mode));
        assertFalse(click(grid, R.id.action_start_liveview));
        // A long press does not enter selection for a free user, so the bottom toolbar stays
        // hidden.
        cell(grid, 0).performLongClick();
        assertEquals(View.GONE, grid.findViewById(R.id.bottom_toolbar).getVisibility());
        // The trial and purchase items each open PurchaseActivity for a result.
        for (int item : new int[] {R.id.action_trial, R.id.action_purchase}) {
            assertTrue(click(grid, item));
            {
                Intent purchase = shadowOf(grid).getNextStartedActivityForResult().intent;
                assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
            }
        }
    }

    @Test
    public void paidFiltersSelectionDownloadShareDeleteAndAutoDownload() throws Exception {
        shop.pay();
        // The permission lets the download job post its notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GridActivity grid = connect(); // checks the purchases
        waitFor(() -> grid.findViewById(R.id.btnJpg).getVisibility() == View.VISIBLE);
        grid.findViewById(R.id.btnJpg).performClick(); // JPEGs hidden: the CR2 stays
        assertEquals(1, count(grid));
        grid.findViewById(R.id.btnLock).performClick(); // only protected ones: none
        assertEquals(0, count(grid));
        // The empty result shows the no-match text.
        assertEquals(View.VISIBLE, grid.findViewById(R.id.txt_no_files_matching).getVisibility());
        grid.findViewById(R.id.btnLock).performClick();
        grid.findViewById(R.id.btnJpg).performClick();
        // Turning both filters off restores the two pictures.
        assertEquals(2, count(grid));

        // selection: the header mark selects the unsaved ones; download one into a folder
        assertTrue(click(grid, R.id.action_selection_mode));
        RecyclerView view = grid.findViewById(R.id.gridview);
        // Both items must be laid out as views before cells are clicked.
        waitFor(() -> view.getChildCount() == 2);
        cell(grid, 0).performClick();
        // The first word of download_size is the selected count.
        assertEquals("1", ((TextView) grid.findViewById(R.id.download_size)).getText().toString().split(" ")[0]);
        String preferred = "content://com.android.externalstorage.documents/tree/primary%3ADCIM";
        // Stored before the download, so the picker opens with it as its initial URI.
        PreferenceManager.getDefaultSharedPreferences(grid).edit().putString("prefDownloadDir", preferred).commit();
        grid.findViewById(R.id.optDownload).performClick();
        Intent picker = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals(Uri.parse(preferred), picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pictures");
        folder.mkdirs();
        // Answers the picker with a file URI of a private folder as the chosen tree.
        shadowOf(grid).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        // Waits until one file has been written and the first object is marked saved.
        waitFor(() -> folder.list().length == 1 && ConnectActivity.cameraSession.isAlreadySaved(ConnectActivity.cameraSession.getObjectHandle(0, false)));

        // no picker on the phone: the folder dialog; a folder without space refuses the download
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // This is the stored folder the dialog offers; the test expects the space check to reject
        // it.
        PreferenceManager.getDefaultSharedPreferences(grid).edit().putString("lastBulkDirKitKat", "/no-space").commit();
        assertTrue(click(grid, R.id.action_selection_mode));
        cell(grid, 1).performClick();
        grid.findViewById(R.id.optDownload).performClick();
        // Switched back so later started activities are only recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the prefix is checked, since the needed size follows it.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Not enough Diskspace. Need "));
        // Still one file: the refused download wrote nothing.
        assertEquals(1, folder.list().length);

        // share: the unsaved one, as a JPEG in Downloads through the FileProvider
        assertTrue(click(grid, R.id.action_selection_mode));
        cell(grid, 1).performClick();
        // the public Downloads folder on the storage that the provider's external-path names
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        grid.findViewById(R.id.optShare).performClick();
        waitFor(() -> shadowOf(grid).peekNextStartedActivityForResult() != null);
        // The started intent is a chooser that wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(grid).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The stream's authority is the package name, the FileProvider's authority.
        assertEquals(grid.getPackageName(), ((Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getAuthority());

        // the header mark: unsaved ones, then all, then none
        assertTrue(click(grid, R.id.action_selection_mode));
        // Cell 0 shows the saved icon from the earlier download.
        assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.savedicon).getVisibility()); // the downloaded one
        assertEquals(View.GONE, cell(grid, 1).findViewById(R.id.savedicon).getVisibility());
        // Each click on the header mark moves on: unsaved ones (1), then all (2), then none (0).
        grid.findViewById(R.id.firstDateHeader).performClick();
        assertEquals("1", ((TextView) grid.findViewById(R.id.download_size)).getText().toString().split(" ")[0]);
        grid.findViewById(R.id.firstDateHeader).performClick();
        assertEquals("2", ((TextView) grid.findViewById(R.id.download_size)).getText().toString().split(" ")[0]);
        grid.findViewById(R.id.firstDateHeader).performClick();
        assertEquals("0", ((TextView) grid.findViewById(R.id.download_size)).getText().toString().split(" ")[0]);

        // long-press fills the gap to the selected one; delete asks first
        cell(grid, 0).performClick();
        // With cell 0 selected, a long press on cell 1 selects the range, making 2.
        cell(grid, 1).performLongClick();
        assertEquals("2", ((TextView) grid.findViewById(R.id.download_size)).getText().toString().split(" ")[0]);
        grid.findViewById(R.id.optDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> count(grid) == 0);
        // After deleting, the camera no longer has that object's data.
        assertNull(standIn.camera.getObjectData(0x90000001));

        // auto-download: the folder once, then each new capture lands there
        assertTrue(click(grid, R.id.action_autodownload));
        // Auto-download asks for the folder once, through the tree picker.
        Intent tree = shadowOf(grid).getNextStartedActivityForResult().intent;
        shadowOf(grid).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        assertTrue(click(grid, R.id.action_capture));
        // The captured picture is written next to the earlier file, making 2.
        waitFor(() -> folder.list().length == 2);
    }

    @Test
    public void lockScreenNotificationWhenNoScreenHoldsTheSession() throws Exception {
        // The static count is reset so screens of earlier tests do not count.
        ConnectActivity.activeCount = 0; // no screen of an earlier test holds the session
        GridActivity grid = connect();
        NotificationManager manager = grid.getSystemService(NotificationManager.class);
        // Stopping the grid drops the count to zero.
        controller.pause().stop(); // the app goes to the background
        assertEquals(0, ConnectActivity.activeCount);
        ConnectActivity.cameraSession.disconnect(); // the camera link ends
        // With no screen holding the session, the disconnect posts notification 222.
        waitFor(() -> shadowOf(manager).getNotification(222) != null);
        assertEquals("Camera disconnected", shadowOf(shadowOf(manager).getNotification(222)).getContentTitle());
        // Starting the grid again cancels that notification.
        controller.start(); // a screen holds the session again
        assertNull(shadowOf(manager).getNotification(222));
    }
}
