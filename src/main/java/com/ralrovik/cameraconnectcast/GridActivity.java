/*
 * Shows the objects on the camera held by the shared ConnectActivity.cameraSession as a thumbnail
 * grid split into date sections, and lets the user open, select, download, delete and share them.
 * Session events arrive through the DeviceEventListener callbacks. onObjectHandles starts
 * loadHandles, which fetches any missing object infos and then runs onCameraReady, either at once
 * or as the session's pending task. onCameraReady sets gridReady, and only from then on does
 * ThumbAdapter report items; HeaderAdapter wraps ThumbAdapter and inserts the date rows. Selection
 * state lives in selectedIds and changedIds and is shared by the adapters, the header checkmarks
 * and the bottom toolbar. Every menu refresh goes through onPrepareOptionsMenu, which applies the
 * same rules to the toolbar menu and the drawer menu.
 */
package com.ralrovik.cameraconnectcast;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.system.Os;
import android.system.StructStatVfs;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.cameraconnectcast.helper.directoryselector.DirectorySelectorDialog;
import com.ralrovik.commonlib.views.ThumbImageView;

import app.exif.ExifInfo;
import app.solnevia.BufferAccessor;
import app.logging.Logger;
import util.FileUtils;
import app.camera.CameraSession;
import app.camera.DeviceEventListener;
import app.camera.DeviceInfoSource;
import app.camera.ObjectInfo;
import app.camera.ObjectListener;
import app.camera.ThumbnailCallback;
import app.camera.ThumbnailListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GridActivity extends AppCompatActivity implements DeviceEventListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Listener that overrides nothing, so each callback falls back to the interface defaults. It
     * is registered on the session just before a folder picker opens and unregistered when the
     * picker returns or is cancelled. The same static instance must be passed to both calls so
     * that the unregister matches the register.
     */
    private static DeviceEventListener emptyListener = new DeviceEventListener() {};
    /**
     * Set together with daylightOverride when property value -11906 arrives in onPropertyValue.
     * Both are public statics, so they outlive this activity instance; onDeviceReset clears only
     * this flag and leaves the last value in place.
     */
    public static boolean hasDaylightOverride = false;
    public static boolean daylightOverride = false;
    private static int sessionCount = 0;
    /**
     * Static, so it stays set across instances: only the first viewer opening in the process waits
     * 1100 ms before the zoom overlay is removed, and every later opening waits 600 ms.
     */
    private static boolean firstOpen = true;

    private final String tag = getClass().getSimpleName();
    /**
     * True from the end of a successful onCreate until onDestroy. It makes onDestroy's teardown
     * run once, and it stops toasts, thumbnail callbacks and onCameraReady from touching an
     * instance that is already finished.
     */
    private boolean alive;

    /**
     * Height of one grid cell in pixels. applyColumns computes it as screen width divided by the
     * column count, and onBindViewHolder copies it onto each cell's layout params.
     */
    private int thumbHeight;
    /**
     * Set in onStart. A thumbnail tap clears it while the zoom animation and viewer launch are
     * under way, so a second tap is ignored until the overlay is cleaned up. The filter buttons
     * also do nothing while it is false.
     */
    private boolean openEnabled;
    /**
     * True only after onCameraReady. While it is false, ThumbAdapter reports zero items, the
     * header date is not updated, thumbnail taps are ignored, and the selection and sd-card menu
     * items are disabled.
     */
    private boolean gridReady;
    /**
     * Set together with gridReady in onCameraReady and cleared again on onConnected. It gates the
     * selection-mode, auto-download and sd-card menu items.
     */
    private boolean selectionEnabled;
    /**
     * True while the handle list must be loaded again. updateEmptyState shows the loading bar only
     * when this is set and the grid is not ready. The reload menu item appears when neither this
     * nor gridReady is set, which is the state after Skip in the cache dialog.
     */
    private boolean needsReload;
    /**
     * True until the first loadHandles of this instance. Only that first cache dialog gets a
     * cancel button that disconnects and finishes the activity.
     */
    private boolean firstRun;
    /**
     * Read in onResume from the dark-mode preference, with the system night mode as default. It
     * sets the grid, header and text colours and the alpha of the dimmed filter buttons.
     */
    private boolean darkMode;
    private boolean started;
    private boolean resumed;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navView;
    private TextView trialText;
    private ActionBarDrawerToggle drawerToggle;
    private RecyclerView gridView;
    private HeaderAdapter headerAdapter;
    private GridLayoutManager layoutManager;
    private ThumbAdapter thumbAdapter;
    private TextView headerDate;
    private PaymentProvider paymentProvider;
    /**
     * A single Runnable instance, so that mainHandler.removeCallbacks can cancel a pending
     * auto-download batch before a new delay is posted.
     */
    private Runnable autoDownloadTask = () -> runAutoDownload();
    private Handler mainHandler;

    private boolean autoDownloadOn;
    /**
     * Folder that auto-download writes to: a tree URI from the document picker or a file URI from
     * the fallback dialog. It is persisted as lastAutoDirUri so onCameraReady can restore it after
     * a reconnect.
     */
    private Uri autoDownloadUri;
    /**
     * Handles collected by onObjectAdded until a batch is sent. It is cleared after every download
     * call and when auto-download is switched off.
     */
    private ArrayList<Integer> autoDownloadQueue;
    /**
     * Time the first handle of the current batch was queued. It marks the start of the 10-second
     * collection window in onObjectAdded.
     */
    private long autoDownloadStart;

    private View headerBack;
    private View checkedView;
    private View uncheckedView;
    private View checkedNewView;

    private View noFilesView;
    private View noFilesMatchingView;
    private ProgressBar loadingBar;
    private boolean filterJpg;
    private boolean filterRaw;
    private boolean filterVid;
    private boolean filterLock;

    private View bottomToolbar;
    private boolean selectionMode;
    /**
     * Handles currently selected. Positions are not stored, so a selection survives adapter
     * changes until a filter, storage change or clearSelection empties it.
     */
    private HashSet<Integer> selectedIds;
    /**
     * Handles whose checked state changed since their last bind. onBindViewHolder animates their
     * scale once and then removes them, so later rebinds set the scale without animation.
     */
    private HashSet<Integer> changedIds;
    /**
     * Copy of the selection taken when the download button is pressed. clearSelection empties
     * selectedIds before the picker returns, so onActivityResult 6030 and the directory dialog
     * read this list instead.
     */
    private ArrayList<Integer> bulkIds;

    private ProgressDialog cacheDialog;
    private ProgressDialog shareDialog;
    /**
     * Count of selected handles still being processed for a share. Each handle lowers it by one,
     * and the share chooser opens when it reaches zero.
     */
    private int shareRemaining;
    /**
     * MediaStore rows created for the temporary share JPEGs. They are used as EXTRA_STREAM below
     * API 29 and deleted after the chooser returns or the share is cancelled.
     */
    private ArrayList<Uri> shareUris;
    /**
     * Temporary JPEG files written for a share. Below API 29 they back the MediaStore rows; from
     * API 29 they are shared through FileProvider URIs. They are deleted after the chooser returns
     * or the share is cancelled.
     */
    private ArrayList<File> shareFiles;

    private DateFormat dateFormat;

    private NotificationManager notificationManager;
    private NotificationChannel lockChannel;
    private NotificationCompat.Builder lockNotification;
    private final String lockChannelId = "Lockscreen";
    /**
     * Fixed id, so notify replaces the same disconnect notification and cancel removes it.
     */
    private final int lockNotificationId = 222;

    /**
     * Takes the values -1, 0 and 1. It decides which one sd-card menu item is visible and which
     * entry of storageIds is passed to setStorageId. onStorageIds and onConnected reset it to -1.
     */
    private int sdCardIndex = -1;
    /**
     * Storage ids reported by the camera, without the two values filtered out in onStorageIds. The
     * sd-card items appear only when more than one id remains.
     */
    private List<Integer> storageIds = new ArrayList<>();
    private Snackbar snackbar = null;

    /**
     * a() receives a status, the remaining time in seconds and a sku. Statuses 1 and 2 switch the
     * trial on through activateTrialAfterConnect. 3 and 4 switch it off and show the "over" text,
     * 5 marks the trial as not yet started, and any other status only sets trialRemaining to -1.
     */
    private wb.d_2 trialCallback = new wb.d_2() {
        @Override
        public void a(int status, long timeRemaining, String sku) {
            ConnectActivity.onTrialChecked();
            // status 9 is resolved by the remaining time
            if(status == 9){
                if(timeRemaining > 0){
                    status = 2;
                }else{
                    status = 4;
                }
            }
            ConnectActivity.trialRemaining = timeRemaining;
            if(status == 1){
                ConnectActivity.trackEvent("Iab", "Trial just started");
                GridActivity.this.activateTrialAfterConnect();
            }else if(status == 2){
                ConnectActivity.trackEventWithLabel("Iab", "Trial is running", "" + timeRemaining);
                GridActivity.this.activateTrialAfterConnect();
                // Days are rounded up once at least 6 hours remain past a whole day. For example,
                // 108000 s is 30 hours, and (18 + 30) / 24 gives 2 days; 29 hours gives 47 / 24,
                // which is 1 day.
                long trialHours = timeRemaining / 3600;
                long trialDays = (18 + trialHours) / 24;
                // Below 24 hours the hour count is shown instead. For example, 20 hours reads as
                // hours, not as 1 day.
                if(trialHours >= 24){
                    GridActivity.this.trialText.setText(GridActivity.this.getString(R.string.trial_expires_days, trialDays));
                }else{
                    GridActivity.this.trialText.setText(GridActivity.this.getString(R.string.trial_expires_hours, trialHours));
                }
            }else if(status == 3){
                // A trial that ends during this check also rebuilds the drawer header, so the
                // trial line there matches the new state. Status 4 only updates the menu and the
                // text.
                ConnectActivity.trialRemaining = 0;
                ConnectActivity.trackEvent("Iab", "Trial just ended");
                ConnectActivity.trialRunning = false;
                GridActivity.this.updateDrawerHeader();
                GridActivity.this.invalidateOptionsMenu();
                GridActivity.this.trialText.setText(GridActivity.this.getString(R.string.trial_over));
            }else if(status == 4){
                ConnectActivity.trialRemaining = 0;
                ConnectActivity.trackEvent("Iab", "Trial is already over");
                ConnectActivity.trialRunning = false;
                GridActivity.this.invalidateOptionsMenu();
                GridActivity.this.trialText.setText(GridActivity.this.getString(R.string.trial_over));
            }else if(status == 5){
                // -1 means no remaining time is known. updateDrawerHeader shows an empty trial
                // line for any negative value.
                ConnectActivity.trialRemaining = -1;
                ConnectActivity.trackEvent("Iab", "Trial not yet started");
                ConnectActivity.trialRunning = false;
                ConnectActivity.trialStarted = true;
            }else{
                ConnectActivity.trialRemaining = -1;
            }
            Log.i("TRIALY", "Returned status: " + wb.c_2.o(status));
        }
    };

    private void onAutoDownloadToggled(CompoundButton compoundButton, boolean checked){
        // toggleAutoDownload chooses its branch from the current flag. Storing the opposite of the
        // requested state makes it move toward that state: checked true sets the flag to false, so
        // the picker opens to switch auto-download on; checked false sets it to true, so
        // auto-download is switched off.
        autoDownloadOn = !checked;
        toggleAutoDownload();
    }

    private void onCloseToolbarClick(View view){
        clearSelection();
    }

    private void updateBottomToolbar(){
        // Without a session there are no object infos to sum, so the toolbar keeps its previous
        // state.
        if(ConnectActivity.cameraSession == null) return;

        // With an empty selection, download, delete and share are disabled and dimmed to alpha 70
        // through setIconEnabled.
        setIconEnabled(bottomToolbar, R.id.optDownload, selectedIds.size() > 0);
        setIconEnabled(bottomToolbar, R.id.optDelete, selectedIds.size() > 0);
        setIconEnabled(bottomToolbar, R.id.optShare, selectedIds.size() > 0);

        TextView downloadSize = (TextView) bottomToolbar.findViewById(R.id.download_size);

        // maybeTooMuch is set when a selected object's info is not loaded; its size is unknown, so
        // the total is shown as a lower bound with ">". For example, 3 selected with two known at
        // 5 MB each shows "3 (>" followed by 10 MB in formatMegabytes' format and ")".
        boolean maybeTooMuch = false;
        long size = 0;
        for(int handle : selectedIds){
            ObjectInfo objInfo = ConnectActivity.cameraSession.getObjectInfo(handle);
            if(objInfo != null){
                size += objInfo.getSize();
            }else{
                maybeTooMuch = true;
            }
        }
        downloadSize.setText("" + selectedIds.size() + " (" + (maybeTooMuch ? ">":"") + ImageViewerActivity.formatMegabytes(size) + ")");
    }

    private static void animateAlpha(View view, int duration) {
        // Fades a view from alpha 0 to 1 over the given duration; fadeIn calls it after setting
        // alpha 0.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.addUpdateListener((ValueAnimator animation) -> {
            setViewAlpha(view, animation);
        });
        animator.setDuration(duration);
        animator.start();
    }

    private static void applyHeight(View view, ValueAnimator animator) {
        // Once the animated height reaches 0, the view is hidden instead of being laid out at
        // height 0. This is how collapseView ends with the toolbar GONE.
        int newHeight = (int) animator.getAnimatedValue();
        if (newHeight > 0) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = newHeight;
            view.setLayoutParams(layoutParams);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Update step for animateScaleDown: the same scale is applied on both axes so the thumbnail
     * keeps its aspect ratio.
     */
    private static void applyScaleDown(View view, ValueAnimator animation) {
        float scale = (float) animation.getAnimatedValue();
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * Update step for animateScaleUp: applies the current scale on both axes, the same as
     * applyScaleDown.
     */
    private static void applyScaleUp(View view, ValueAnimator animation) {
        float scale = (float) animation.getAnimatedValue();
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    private static void collapseHeight(int dpHeight, View view) {
        // The value is in pixels, because collapseView passes the dpToPx result. No duration is
        // set, so the ValueAnimator default applies.
        ValueAnimator animator = ValueAnimator.ofInt(dpHeight, 0);
        animator.addUpdateListener(animation -> {
            applyHeight(view, animation);
        });
        animator.start();
    }

    private static void deleteFile(File file){
        // The result of delete is ignored; a file that is already gone is skipped without error.
        if(file != null){
            file.delete();
        }
    }

    private void deleteUri(Uri uri){
        if(uri != null){
            try{
                // A failed delete of a share row is only printed. The temp file itself is handled
                // by deleteFile.
                getApplicationContext().getContentResolver().delete(uri, null, null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Each deletion is posted as its own message on the main handler. The try covers only the
     * posting; the deletions run later, outside it.
     */
    private void scheduleCleanup(ArrayList<File> filesToDelete, ArrayList<Uri> urisToDelete) {
        try{
            for (File file: filesToDelete) {
                mainHandler.post(() -> {
                    deleteFile(file);
                });
            }
            for (Uri uri: urisToDelete) {
                mainHandler.post(() -> {
                    deleteUri(uri);
                });
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shared click handler that only closes the dialog; used by the device-info dialog.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int i){
        dialogInterface.dismiss();
    }

    private static void expandHeight(View view, int dpHeight, ValueAnimator animator) {
        // The view is made visible on every frame, and the height is capped at the target so the
        // last frame never overshoots it.
        int newHeight = (int) animator.getAnimatedValue();
        view.setVisibility(View.VISIBLE);
        if (dpHeight > newHeight) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = newHeight;
            view.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = dpHeight;
            view.setLayoutParams(layoutParams);
        }
    }

    private static void setViewAlpha(View view, ValueAnimator animator) {
        // The animator was built with ofFloat, so the animated value is a Float.
        view.setAlpha((Float) animator.getAnimatedValue());
    }

    /**
     * Marks the trial as running and clears trialStarted, which hides the start-trial menu item
     * because that item needs trialStarted and not trialRunning. It then shows the filter buttons,
     * which also pushes the saved filters to the session.
     */
    private void activateTrialAfterConnect(){
        ConnectActivity.trackEvent("Iab", "Activate trial after connect");
        ConnectActivity.trialRunning = true;
        ConnectActivity.trialStarted = false;

        updateDrawerHeader();
        invalidateOptionsMenu();
        setFilterButtonsVisible(true);
    }

    private void applyColumns(Configuration config) {
        // Column counts come from preferences, with defaults of 4 in portrait and 6 in landscape.
        // For example, a 1080 px wide screen in portrait with 4 columns gives thumbHeight 1080 / 4
        // = 270 px. notifyDataSetChanged rebinds the cells so they pick up the new height.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int portraitColumns = sharedPreferences.getInt("prefNumColumnsPInt", 4);
        int landscapeColumns = sharedPreferences.getInt("prefNumColumnsLInt", 6);
        int numColumns = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? landscapeColumns : portraitColumns;
        thumbHeight = screenSize(this, false) / numColumns;

        layoutManager.setSpanCount(numColumns);
        thumbAdapter.notifyDataSetChanged();
    }

    /**
     * Counts each call in connectcount, which showStartTrialDialog and the rate menu item read.
     * promptShown stays false on both paths, so the caller in onCameraReady goes on to
     * showStartTrialDialog.
     */
    private boolean checkConnectCount(){
        boolean promptShown = false;

        // A finishing activity does not count as a connect.
        if(isFinishing()) return promptShown;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long connectCount = sharedPreferences.getLong("connectcount", 0);
        connectCount++;
        // apply writes in the background; the new value is already visible to the next getLong in
        // showStartTrialDialog.
        sharedPreferences.edit().putLong("connectcount", connectCount).apply();

        return promptShown;
    }

    public boolean checkStoragePermission(){
        boolean hasPermission = true;
        // From API 30 no runtime write permission is asked for, and the storage is treated as
        // granted.
        if(Build.VERSION.SDK_INT >= 30) return hasPermission;

        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED){
            hasPermission = false;
        }
        if(!hasPermission){
            showStoragePermissionSnackbar(R.string.grantStorage);
            ConnectActivity.trackEvent("Grid", "requestPermission WRITE_EXTERNAL_STORAGE");
            // Request code 30 is matched in onRequestPermissionsResult, which dismisses the
            // snackbar and tells the user to try again. This call returns false, so shareSelected
            // stops before doing any work.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    30);
        }

        return hasPermission;
    }

    private void clearSelection(){
        // selectionMode is cleared before invalidateOptionsMenu, so the cancel item hides and the
        // select item returns on that refresh.
        selectionMode = false;
        invalidateOptionsMenu();
        selectedIds.clear();
        changedIds.clear();

        ConnectActivity.trackEvent("Grid", "close toolbar");
        // The toolbar collapses from 55 dp, the same height expandView gives it in enterSelection.
        collapseView(bottomToolbar, 55);

        // Rebinding with selectionMode off resets every cell's scale to 1 and hides the check
        // marks.
        thumbAdapter.notifyDataSetChanged();

        uncheckedView.setVisibility(View.GONE);
        checkedView.setVisibility(View.GONE);
        checkedNewView.setVisibility(View.GONE);
    }

    private void confirmDelete(View view){
        // The delete button can stay reachable while the toolbar collapses, so a tap outside
        // selection mode does nothing.
        if(!selectionMode) return;

        Dialog confirmDialog;
        String title = getString(R.string.deletedialog_title);
        String fileName = getString(R.string.files, selectedIds.size());
        // A single selection shows its file name when the info is loaded; otherwise the message
        // uses the plural file-count text.
        if(selectedIds.size() == 1){
            int handle = selectedIds.iterator().next();
            ObjectInfo objectInfo = ConnectActivity.cameraSession.getObjectInfo(handle);
            if(objectInfo != null) fileName = objectInfo.getFileName();
        }
        String msg = getString(R.string.deletedialog_msg, fileName);
        confirmDialog = new AlertDialog.Builder(this, R.style.AlertTheme)
                .setTitle(title)
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Deletes are requested one handle at a time. The count for tracking is
                        // read before clearSelection empties selectedIds.
                        for (int handle: selectedIds) {
                            ConnectActivity.cameraSession.deleteObject(handle);
                        }
                        ConnectActivity.trackEventWithLabel("Grid", "Delete", "" + selectedIds.size());

                        clearSelection();
                        dialogInterface.dismiss();
                    }
                }).create();
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.show();
    }

    /**
     * Both loops are inside one try, so an exception on one item stops the deletion of every item
     * after it.
     */
    private void deleteSharedFiles(ArrayList<File> filesToDelete, ArrayList<Uri> urisToDelete) {
        try{
            for (File file: filesToDelete) {
                if(file != null) file.delete();
            }
            for (Uri uri: urisToDelete) {
                if(uri != null) getContentResolver().delete(uri, null, null);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void deselectRange(int adapterPosition){
        while(adapterPosition >= 0 && !headerAdapter.isHeader(adapterPosition)) adapterPosition--;

        ArrayList<Integer> intList = new ArrayList<>();
        // The loop covers the rows up to the next header or the end of the list. Removed handles
        // also go into changedIds, so their cells animate back to full size.
        for(int listPosition = adapterPosition + 1; !headerAdapter.isHeader(listPosition) && listPosition < headerAdapter.getItemCount(); listPosition++){
            int pos = headerAdapter.toDataPosition(listPosition);
            int handle = ConnectActivity.cameraSession.getObjectHandle(pos, false);
            if(selectedIds.contains(handle)){
                intList.add(handle);
                changedIds.add(handle);
            }
        }
        // The handles are collected first and removed after the loop, so selectedIds is not
        // changed while it is being checked.
        selectedIds.removeAll(intList);
    }

    /**
     * Handle 0 starts selection with nothing selected, as the menu entry does. A long press passes
     * the pressed item's handle so it starts out checked.
     */
    private void enterSelection(int handle){
        selectionMode = true;
        selectedIds.clear();
        changedIds.clear();
        if(handle != 0){
            selectedIds.add(handle);
            changedIds.add(handle);
        }

        // Rebinding makes every cell show its check mark, and the first handle animates because it
        // is in changedIds.
        thumbAdapter.notifyDataSetChanged();

        invalidateOptionsMenu();
        updateBottomToolbar();

        // Expands to 55 dp, matching the collapse in clearSelection.
        expandView(bottomToolbar, 55);

        ConnectActivity.trackEvent("Grid", "show toolbar");
        updateHeaderCheckmarks();
    }

    @TargetApi(19)
    private void persistUri(Uri uri, int flags) {
        try {
            getContentResolver().takePersistableUriPermission(uri, flags);
        } catch (Exception e) {
            ConnectActivity.trackEventWithLabel("Grid", "Exception in takePersistableUriPermission", e.getMessage());
        }
    }

    public void expandView(final View v, int dp) {
        // The height starts at 1 rather than 0, since applyHeight hides views at 0. The measure
        // pass uses the full screen width; the target height comes from the dp argument, not from
        // the measurement.
        v.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = 1;
        v.setLayoutParams(params);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Resources.getSystem().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, heightSpec);
        int targetHeight = dpToPx(dp);
        ValueAnimator animator = ValueAnimator.ofInt(1, targetHeight);
        animator.addUpdateListener(animation -> {
            expandHeight(v, targetHeight, animation);
        });
        animator.start();
    }

    /**
     * Alpha is set to 0 at once, and the fade starts on the next post, so the first frame with the
     * new bitmap is drawn transparent.
     */
    public void fadeIn(View view, int duration){
        view.setAlpha(0.0F);
        view.post(() -> {
            animateAlpha(view, duration);
        });
    }

    /**
     * Returns the permission state at the time of the call, without waiting for the user's answer.
     * Below API 33 it returns true without asking. Request code 0 has no branch in
     * onRequestPermissionsResult.
     */
    public static boolean requestNotificationPermission(Activity activity){
        boolean hasPermission = true;
        if(Build.VERSION.SDK_INT >= 33){
            hasPermission = ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") == 0;

            if(!hasPermission){
                ConnectActivity.trackEvent("Grid", "requestPermission POST_NOTIFICATIONS");
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 0);
            }
        }
        return hasPermission;
    }

    /**
     * Runs touchAndPrune on the thumbnail cache on the thread pool. Any exception while submitting
     * the task is ignored.
     */
    public static void preloadHandles(ArrayList<Integer> handles){
        AsyncTask<HandleBatch, Void, Void> preloadTask = new PreloadTask();
        try{
            preloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HandleBatch[]{new HandleBatch(handles)});
        }catch(Exception e){}
    }

    private void runAutoDownload(){
        // Nothing happens unless the session is connected, auto-download is on with a folder, and
        // the queue has items. This lets onConnected call it unconditionally.
        if(ConnectActivity.cameraSession == null || !ConnectActivity.cameraSession.isConnected()) return;
        if(!autoDownloadOn || autoDownloadUri == null || autoDownloadQueue.size() <= 0) return;

        ArrayList<Integer> intList = new ArrayList<>();
        // Drops queued handles that getHandleIndex no longer finds (index -1), for example objects
        // removed between queuing and this run.
        for(int handle:autoDownloadQueue){
            int index = ConnectActivity.cameraSession.getHandleIndex(handle);
            if(index >= 0) intList.add(handle);
        }

        ConnectActivity.trackEventWithLabel("Ptp", "autoDownload", "" + intList.size());
        ConnectActivity.cameraSession.downloadObjects(intList, autoDownloadUri, R.mipmap.ic_launcher);
        // The queue is cleared even when some handles were dropped, so they are not retried.
        autoDownloadQueue.clear();
    }

    private void onJpgFilterClick(SharedPreferences sharedPreferences, ImageButton button, int alpha, View button_){
        // Filter clicks are ignored while a viewer opening is in progress.
        if(!openEnabled) return;

        // true means JPEGs are hidden. The button is dimmed to the given alpha while hidden and
        // shown at 255 while visible.
        filterJpg = !filterJpg;

        // Persisted so setupFilterButtons restores the same state on the next onCreate or
        // onResume.
        sharedPreferences.edit().putBoolean("filterJpg", filterJpg).apply();

        button.getBackground().setAlpha(!filterJpg ? 255 : alpha);

        if(ConnectActivity.cameraSession != null){
            ConnectActivity.cameraSession.setFilterJpg(filterJpg);
        }

        // Filtering changes which items are visible and their positions, so the selection is
        // dropped and the grid, empty-state text and menu are refreshed.
        selectedIds.clear();
        clearSelection();
        thumbAdapter.notifyDataSetChanged();
        updateEmptyState();
        invalidateOptionsMenu();
        ConnectActivity.trackEventWithLabel("Grid", "switch Jpg", !filterJpg ? "Visible" : "Hidden");
    }

    private void onRawFilterClick(SharedPreferences sharedPreferences, ImageButton button, int alpha, View button_){
        // Same flow as onJpgFilterClick for RAW files; true hides them and dims the button.
        if(!openEnabled) return;

        filterRaw = !filterRaw;

        sharedPreferences.edit().putBoolean("filterRaw", filterRaw).apply();
        button.getBackground().setAlpha(!filterRaw ? 255 : alpha);

        if(ConnectActivity.cameraSession != null){
            ConnectActivity.cameraSession.setFilterRaw(filterRaw);
        }

        selectedIds.clear();
        clearSelection();
        thumbAdapter.notifyDataSetChanged();
        updateEmptyState();
        invalidateOptionsMenu();
        ConnectActivity.trackEventWithLabel("Grid", "switch Raw", !filterRaw ? "Visible" : "Hidden");
    }

    private void onVidFilterClick(SharedPreferences sharedPreferences, ImageButton button, int alpha, View button_){
        // Same flow as onJpgFilterClick for videos; true hides them and dims the button.
        if(!openEnabled) return;

        filterVid = !filterVid;

        sharedPreferences.edit().putBoolean("filterVid", filterVid).apply();
        button.getBackground().setAlpha(!filterVid ? 255 : alpha);

        if(ConnectActivity.cameraSession != null){
            ConnectActivity.cameraSession.setFilterVid(filterVid);
        }

        selectedIds.clear();
        clearSelection();
        thumbAdapter.notifyDataSetChanged();
        updateEmptyState();
        invalidateOptionsMenu();
        ConnectActivity.trackEventWithLabel("Grid", "switch Vid", !filterVid ? "Visible" : "Hidden");
    }

    private void onLockFilterClick(SharedPreferences sharedPreferences, ImageButton button, int alpha, View button_){
        // The lock filter's meaning is inverted: true makes it active, and the button is shown at
        // full alpha instead of dimmed. The tracking label reads Active or Inactive rather than
        // Visible or Hidden.
        if(!openEnabled) return;

        filterLock = !filterLock;

        sharedPreferences.edit().putBoolean("filterLock", filterLock).apply();
        button.getBackground().setAlpha(filterLock ? 255 : alpha);

        if(ConnectActivity.cameraSession != null){
            ConnectActivity.cameraSession.setFilterLock(filterLock);
        }

        selectedIds.clear();
        clearSelection();
        thumbAdapter.notifyDataSetChanged();
        updateEmptyState();
        invalidateOptionsMenu();
        ConnectActivity.trackEventWithLabel("Grid", "switch Lock", filterLock ? "Active" : "Inactive");
    }

    private void updateEmptyState(){
        // All three indicators are hidden first, and at most one is shown again below.
        noFilesMatchingView.setVisibility(View.GONE);
        noFilesView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        if(ConnectActivity.cameraSession == null) return;

        // With nothing visible there is no first item to take a date from, so the floating header
        // text is cleared.
        if(ConnectActivity.cameraSession.getVisibleCount() == 0){
            headerDate.setText("");
        }

        // The order of checks decides which indicator shows: before the grid is ready, only the
        // loading bar, and only while a reload is pending; once ready, "no files" when the camera
        // reports none while connected; otherwise "no matching files" when a filter is on and
        // hides every object.
        if(!gridReady){
            headerDate.setText("");
            if(needsReload){
                loadingBar.setVisibility(View.VISIBLE);
            }
        }else if(ConnectActivity.cameraSession.getHandleCount() == 0 && ConnectActivity.cameraSession.isConnected()){
            noFilesView.setVisibility(View.VISIBLE);
        }else if((filterJpg || filterRaw || filterVid || filterLock) && ConnectActivity.cameraSession.getVisibleCount() == 0 &&
                ConnectActivity.cameraSession.getHandleCount() > 0){
            noFilesMatchingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The header checkmark cycles through three states. Nothing or mixed selected → select the
     * unsaved items (selectPreceding). All unsaved selected → select the whole section
     * (selectFollowing). Whole section selected → deselect it. The section used is the one
     * containing layoutManager.findFirstVisibleItemPosition().
     */
    private void onHeaderClick(View view){
        if(selectionMode){
            int listPosition = layoutManager.findFirstVisibleItemPosition();
            if(isRangeSelected(listPosition)){
                deselectRange(listPosition);
            }else if(isPartiallySelected(listPosition)){
                selectFollowing(listPosition);
            }else{
                selectPreceding(listPosition);
            }

            updateHeaderCheckmarks();
            thumbAdapter.notifyDataSetChanged();
            updateBottomToolbar();
        }
    }

    private boolean isFileMatching(int handle){
        // Counts an object as saved when the cache has a stored file name for its handle and that
        // name equals the camera's file name. A missing cache entry or missing info means not
        // saved.
        String cachedName = ConnectActivity.cameraSession.getCache().getFilename(handle);
        ObjectInfo objectInfo = ConnectActivity.cameraSession.getObjectInfo(handle);
        return cachedName != null && objectInfo != null && objectInfo.getFileName().equals(cachedName);
    }

    private boolean isPartiallySelected(int listPosition){
        while(listPosition >= 0 && !headerAdapter.isHeader(listPosition)) listPosition--;

        boolean partial = false;
        for(int position = listPosition + 1; !headerAdapter.isHeader(position) && position < headerAdapter.getItemCount(); position++){
            int pos = headerAdapter.toDataPosition(position);
            int handle = ConnectActivity.cameraSession.getObjectHandle(pos, false);
            if(!isFileMatching(handle)){
                if(!selectedIds.contains(handle)){
                    partial = false;
                    break;
                }
                partial = true;
            }
        }

        return partial;
    }

    private boolean isRangeSelected(int listPosition){
        while(listPosition >= 0 && !headerAdapter.isHeader(listPosition)) listPosition--;

        for(int position = listPosition + 1; !headerAdapter.isHeader(position) && position < headerAdapter.getItemCount(); position++){
            int pos = headerAdapter.toDataPosition(position);
            int handle = ConnectActivity.cameraSession.getObjectHandle(pos, false);
            if(!selectedIds.contains(handle)){
                return false;
            }
        }
        return true;
    }

    private void loadHandles(){
        // Any info still missing after this method is fetched by requestObjectInfo, and
        // onCameraReady runs once loading is done.
        if(ConnectActivity.cameraSession == null) return;

        ArrayList<Integer> intList = new ArrayList<>();
        // missingCount first counts handles without info. Each batch load subtracts the number it
        // loaded, leaving the count still to fetch.
        int missingCount = 0;

        for(int i = 0; i < ConnectActivity.cameraSession.getHandleCount(); i++){
            int handle = ConnectActivity.cameraSession.getObjectHandle(i, true);
            ObjectInfo objectInfo = ConnectActivity.cameraSession.getObjectInfo(handle);
            if(objectInfo == null){
                missingCount++;
                intList.add(handle);
            }
        }

        // While infos are missing, the grid is reported as empty and the filter buttons are
        // hidden.
        if(missingCount > 0){
            gridReady = false;
            setFilterButtonsVisible(false);
        }

        // A one-element array lets the anonymous listeners below increment the progress count.
        int[] count = {0};

        cacheDialog = new ProgressDialog(this, R.style.AlertTheme);
        cacheDialog.setTitle(getString(R.string.createCache));
        cacheDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        cacheDialog.setProgress(count[0]);
        // The maximum stays 0 until the batch loads have shown how many infos are still missing.
        cacheDialog.setMax(0);
        cacheDialog.setCanceledOnTouchOutside(false);
        cacheDialog.setCancelable(false);

        if(firstRun){
            // Only the first load of this instance offers cancel, which disconnects and finishes.
            cacheDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    ConnectActivity.cameraSession.disconnect();
                    finish();
                }
            });
        }
        if(ConnectActivity.hasAnyAccess()){
            // Skip, offered only to users with access, drops the pending onCameraReady and ends
            // loading. It leaves gridReady and needsReload false, which hides the loading bar and
            // shows the reload menu item.
            cacheDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.skip), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                    cacheDialog = null;
                    ConnectActivity.cameraSession.setPendingTask(null);
                    ConnectActivity.cameraSession.finishLoading();
                    gridReady = false;
                    needsReload = false;
                    invalidateOptionsMenu();
                    updateEmptyState();
                }
            });
        }

        if(intList.size() > 0){
            // For example, 1200 missing handles are loaded in three chunks: 0 to 499, 500 to 999
            // and 1000 to 1199.
            if(intList.size() < 500){
                missingCount -= ConnectActivity.cameraSession.loadHandlesBatch(intList);
            }else{
                // request the object infos in chunks of 500 handles
                for(int start = 0; start < intList.size(); start += 500){
                    List<Integer> subList = intList.subList(start, Math.min(start + 500, intList.size()));
                    missingCount -= ConnectActivity.cameraSession.loadHandlesBatch(subList);
                }
            }
            // The dialog's maximum is the number still missing after the batch loads; the
            // listeners below advance the progress.
            cacheDialog.setMax(missingCount);
            // The cache preload covers every handle of the session, not only the missing ones.
            preloadHandles(ConnectActivity.cameraSession.getHandles());
        }
        ConnectActivity.trackEventWithLabel("Grid", "Load handles", "" + missingCount);

        // The dialog appears only when more than 5 infos are still missing, so small loads finish
        // without it. Returning while finishing also skips the info requests and the pending task
        // below.
        if(missingCount > 5){
            if(isFinishing()) return;
            cacheDialog.show();
        }

        Runnable pendingTask = () -> {
            onCameraReady();
        };

        // A second pass requests info for each handle that still has none. Each reply advances the
        // bar; the dialog is null after Skip, which the null check covers.
        for(int i = 0; i < ConnectActivity.cameraSession.getHandleCount(); i++) {
            int handle = ConnectActivity.cameraSession.getObjectHandle(i, true);
            ObjectInfo objectInfo = ConnectActivity.cameraSession.getObjectInfo(handle);
            if (objectInfo == null) {
                ObjectListener objectListener = new ObjectListener() {
                    @Override
                    public void onObjectAdded(int handle, ObjectInfo objectInfo) {
                        count[0]++;
                        if(cacheDialog != null){
                            cacheDialog.setProgress(count[0]);
                        }
                    }

                    @Override
                    public void onObjectChanged(int handle, ObjectInfo objectInfo) {
                        count[0]++;
                        if(cacheDialog != null){
                            cacheDialog.setProgress(count[0]);
                        }
                    }
                };
                ConnectActivity.cameraSession.requestObjectInfo(handle, objectListener, false);
            }
        }

        // Cleared so later loads in this instance get no cancel button.
        firstRun = false;
        // With infos still missing, onCameraReady is handed to the session as its pending task;
        // Skip and onCameraReady itself clear it. With nothing missing, it runs at once.
        if(missingCount > 0){
            gridReady = false;
            setFilterButtonsVisible(false);
            ConnectActivity.cameraSession.setPendingTask(pendingTask);
        }else{
            pendingTask.run();
        }
    }

    private File saveTempJpeg(Bitmap image){
        // Writes a JPEG at quality 90 to a new temp file named ccc_*.jpg in the public Downloads
        // folder. A failed create leaves file null, which insertIntoMediaStore checks. Write
        // errors are ignored, and the file is still returned.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = null;
        try {
            file = File.createTempFile("ccc_", ".jpg", dir);
        }catch (IOException e){
        }

        try {
            DocumentFile docFile = DocumentFile.fromFile(file);
            OutputStream outputStream = getContentResolver().openOutputStream(docFile.getUri());
            image.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
        }catch(Exception e){
        }
        return file;
    }

    private void selectFollowing(int adapterPosition){
        while(adapterPosition >= 0 && !headerAdapter.isHeader(adapterPosition)) adapterPosition--;

        for(int position = adapterPosition + 1; !headerAdapter.isHeader(position) && position < headerAdapter.getItemCount(); position++){
            int pos = headerAdapter.toDataPosition(position);
            int handle = ConnectActivity.cameraSession.getObjectHandle(pos, false);
            if(!selectedIds.contains(handle)){
                selectedIds.add(handle);
                changedIds.add(handle);
            }
        }
    }

    private void selectPreceding(int adapterPosition){
        while(adapterPosition >= 0 && !headerAdapter.isHeader(adapterPosition)) adapterPosition--;

        boolean isRangePartiallySelected = false;
        for(int position = adapterPosition + 1; !headerAdapter.isHeader(position) && position < headerAdapter.getItemCount(); position++){
            int pos = headerAdapter.toDataPosition(position);
            int handle = ConnectActivity.cameraSession.getObjectHandle(pos, false);
            if(!isFileMatching(handle)){
                if(!selectedIds.contains(handle)){
                    selectedIds.add(handle);
                    changedIds.add(handle);
                }
                isRangePartiallySelected = true;
            }
        }

        if(!isRangePartiallySelected){
            selectFollowing(adapterPosition);
        }
    }

    private void setIconEnabled(View bottomToolbar, int iconId, boolean isEnabled) {
        // mutate gives this view its own drawable state, so the alpha change does not dim other
        // users of the same drawable. Disabled icons use alpha 70, the same value as the disabled
        // menu icons.
        ImageView iconView = (ImageView)bottomToolbar.findViewById(iconId);
        iconView.setEnabled(isEnabled);
        Drawable icon = iconView.getDrawable().mutate();
        if(isEnabled){
            icon.setAlpha(255);
        }else{
            icon.setAlpha(70);
        }
    }

    public void collapseView(View view, int i){
        // The dp value is converted here and the collapse is posted, so it starts after any
        // pending layout pass.
        int dp = dpToPx(i);
        view.post(() -> {
            collapseHeight(dp, view);
        });
    }

    private void setupBottomToolbar(){
        // This creates the selection sets, so it must run before anything calls clearSelection or
        // binds cells.
        selectionMode = false;
        selectedIds = new HashSet<>();
        changedIds = new HashSet<>();

        bottomToolbar = findViewById(R.id.bottom_toolbar);
        bottomToolbar.setVisibility(View.GONE);

        bottomToolbar.findViewById(R.id.close_bottomtoolbar).setOnClickListener((View view) -> {
            onCloseToolbarClick(view);
        });

        bulkIds = new ArrayList<>();
        // The download button copies the selection, clears it, and asks for a folder. The result
        // comes back in onActivityResult 6030, or in the fallback dialog's callback.
        bottomToolbar.findViewById(R.id.optDownload).setOnClickListener(new View.OnClickListener() {
            @TargetApi(21)
            private void openTree(){
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                // The picker opens in the download folder chosen in the settings.
                String preferredDir = PreferenceManager.getDefaultSharedPreferences(GridActivity.this).getString("prefDownloadDir", null);
                // EXTRA_INITIAL_URI exists only from API 26. On older versions the picker opens at
                // its own default location.
                if (preferredDir != null && Build.VERSION.SDK_INT >= 26) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(preferredDir));
                startActivityForResult(intent, 6030);
                showToastRes(R.string.select_location, 1);
            }

            @Override
            public void onClick(View view) {
                if(!selectionMode) return;
                // The listener is unregistered when the picker result arrives in onActivityResult
                // 6030, or through the dialog callbacks below.
                ConnectActivity.cameraSession.registerListener(GridActivity.emptyListener);
                bulkIds.clear();
                bulkIds.addAll(selectedIds);
                // The selection is copied into bulkIds before clearSelection empties selectedIds.
                ConnectActivity.cameraSession.setBulkIds(bulkIds);
                clearSelection();

                boolean failed = false;

                try {
                    openTree();
                }catch(Exception e){
                    failed = true;
                }

                // When starting the document-tree picker throws, for example because no app
                // handles the intent, a file-path directory dialog is shown instead.
                if(failed){
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GridActivity.this);
                    // Starting path: the last bulk folder, else the last download folder, else the
                    // public Downloads folder.
                    String currentPath = sp.getString(
                            "lastBulkDirKitKat",
                            sp.getString("lastDownloadDirKitKat", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()));

                    DirectorySelectorDialog.create(
                            currentPath,
                            R.style.MSB_Dialog_Default,
                            new DirectorySelectorDialog.Callback() {
                                @Override
                                public void onCancel() {
                                    ConnectActivity.cameraSession.unregisterListener(GridActivity.emptyListener);
                                }

                                @Override
                                public void onDirectorySelected(File dir) {
                                    CameraSession cameraSession = ConnectActivity.cameraSession;
                                    if(cameraSession == null) return;
                                    if(!cameraSession.isConnected()) return;

                                    sp.edit().
                                            putString("lastBulkDirKitKat", dir.getAbsolutePath()).
                                            apply();

                                    long requiredSpace = 0;
                                    // Objects without loaded info add nothing to the required
                                    // space, so the check can pass even when the real total is
                                    // larger.
                                    for(int handle: bulkIds){
                                        ObjectInfo objectInfo = ConnectActivity.cameraSession.getObjectInfo(handle);
                                        if(objectInfo != null){
                                            requiredSpace += objectInfo.getSize();
                                        }
                                    }
                                    long availableSpace = dir.getUsableSpace();
                                    // For example, 3 GB needed with 1 GB usable tracks both values
                                    // and shows the 2 GB difference, in formatMegabytes' format,
                                    // in the toast.
                                    if(requiredSpace > availableSpace){
                                        String availMsg = ImageViewerActivity.formatMegabytes(availableSpace);
                                        String reqMsg = ImageViewerActivity.formatMegabytes(requiredSpace);
                                        String needMsg = ImageViewerActivity.formatMegabytes(requiredSpace - availableSpace);
                                        ConnectActivity.trackEventWithLabel("Grid", "Diskspace!", "Usable: " + availMsg + " Needed: " + reqMsg);
                                        showToastMsg("Not enough Diskspace. Need " + needMsg + " more.", 1);
                                        return;
                                    }

                                    ConnectActivity.trackEventWithLabel("Ptp", "requestBulkDownload", bulkIds.size() + " " + dir.getAbsolutePath());
                                    // Unlike the picker path, this download gets a file URI built
                                    // from the selected directory.
                                    ConnectActivity.cameraSession.downloadObjects(bulkIds, Uri.fromFile(dir), R.mipmap.ic_launcher);
                                    clearSelection();

                                    showToastMsg(getString(R.string.start_download, "" + bulkIds.size()), 0);

                                    ConnectActivity.cameraSession.unregisterListener(GridActivity.emptyListener);
                                }
                            }).showDialog(
                                    GridActivity.this.getSupportFragmentManager(), "directoryDialog"
                    );
                }
            }
        });
        bottomToolbar.findViewById(R.id.optDelete).setOnClickListener((View view) -> {
            confirmDelete(view);
        });
        bottomToolbar.findViewById(R.id.optShare).setOnClickListener((View view) -> {
            shareSelected(view);
        });

        // Queue for onObjectAdded's auto-download batches; created here, so it exists before any
        // listener callback can use it.
        autoDownloadQueue = new ArrayList<>();
    }

    private void setupFilterButtons(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Dimmed buttons use alpha 150 in dark mode and 70 in light mode. onResume calls this
        // method again once darkMode is known.
        int alpha = darkMode ? 150 : 70;

        ImageButton jpgButton = (ImageButton)findViewById(R.id.btnJpg);
        filterJpg = sharedPreferences.getBoolean("filterJpg", false);
        // A set filter means its files are hidden, so the button is dimmed. The lock button below
        // uses the opposite rule.
        jpgButton.getBackground().setAlpha(filterJpg ? alpha : 255);
        // The click handlers capture this alpha; calling setupFilterButtons again replaces them
        // with the current dark-mode value.
        jpgButton.setOnClickListener((View v) -> {
            onJpgFilterClick(sharedPreferences, jpgButton, alpha, v);
        });

        ImageButton rawButton = (ImageButton)findViewById(R.id.btnRaw);
        filterRaw = sharedPreferences.getBoolean("filterRaw", false);
        rawButton.getBackground().setAlpha(filterRaw ? alpha : 255);
        rawButton.setOnClickListener((View v) -> {
            onRawFilterClick(sharedPreferences, rawButton, alpha, v);
        });

        ImageButton vidButton = (ImageButton)findViewById(R.id.btnVid);
        filterVid = sharedPreferences.getBoolean("filterVid", false);
        vidButton.getBackground().setAlpha(filterVid ? alpha : 255);
        vidButton.setOnClickListener((View v) -> {
            onVidFilterClick(sharedPreferences, vidButton, alpha, v);
        });

        ImageButton lockButton = (ImageButton)findViewById(R.id.btnLock);
        filterLock = sharedPreferences.getBoolean("filterLock", false);
        lockButton.getBackground().setAlpha(!filterLock ? alpha : 255);
        lockButton.setOnClickListener((View v) -> {
            onLockFilterClick(sharedPreferences, lockButton, alpha, v);
        });
    }

    private void setupGrid(){
        // The long date format of the current locale is used both for section headers and for the
        // floating header date.
        dateFormat = android.text.format.DateFormat.getLongDateFormat(this);

        thumbAdapter = new ThumbAdapter(this);
        thumbAdapter.setHasStableIds(true);
        gridView = (RecyclerView) findViewById(R.id.gridview);
        gridView.setHasFixedSize(false);
        // The span of 3 is only a start; applyColumns in onResume sets the real column count.
        layoutManager = new GridLayoutManager(this, 3);
        gridView.setLayoutManager(layoutManager);

        // HeaderAdapter's constructor reads the layout manager to install its span lookup, so
        // setLayoutManager must come first.
        headerAdapter = new HeaderAdapter(this, gridView, thumbAdapter);
        headerAdapter.setHasStableIds(true);

        gridView.setAdapter(headerAdapter);
        // 1 dp on every side of each cell gives 2 dp between neighbours.
        int spacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        gridView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = spacing;
                outRect.right = spacing;
                outRect.bottom = spacing;
                outRect.top = spacing;
            }
        });

        headerDate = (TextView) findViewById(R.id.txtHeaderDate);
        checkedView = findViewById(R.id.checked);
        uncheckedView = findViewById(R.id.unchecked);
        checkedNewView = findViewById(R.id.checkednew);
        headerBack = findViewById(R.id.headerBack);

        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // On every scroll the floating header date and header checkmarks follow the first
                // visible row.
                updateHeaderDate();
            }
        });

        // The fixed header above the grid acts on the section of the first visible row; see
        // onHeaderClick.
        findViewById(R.id.firstDateHeader).setOnClickListener((View view) -> {
            onHeaderClick(view);
        });
    }

    private void setupToolbar(){
        // The toolbar becomes the action bar. Its title is the camera model when device info is
        // known; updateTitle puts the license name there when disconnected.
        setSupportActionBar(toolbar = (Toolbar) findViewById(R.id.grid_toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        if(ConnectActivity.cameraSession.getDeviceInfo() != null) {
            getSupportActionBar().setTitle(ConnectActivity.cameraSession.getDeviceInfo().getModel());
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // navView must be set before updateDrawerHeader and before any invalidateOptionsMenu that
        // should reach the drawer menu.
        navView = (NavigationView) findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);
        updateDrawerHeader();
    }

    private void shareCompleted(){
        ConnectActivity.trackEventWithLabel("Grid", "Share", "" + shareUris.size());
        // The chooser opens 350 ms after the last item has been counted.
        new Handler().postDelayed(() -> {
            shareImages();
        }, 350);
    }

    private void shareImages(){
        Intent intentSend = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The chooser result comes back with request code 1010, which schedules deletion of the
        // temporary files and rows.
        intentSend.setType("image/*");

        // From API 29 the temp files are shared as FileProvider URIs, which needs a provider
        // registered with the package name as authority. Below 29 the MediaStore rows are sent.
        if(Build.VERSION.SDK_INT >= 29) {
            ArrayList<Uri> uriList = new ArrayList<>();
            for(File file: shareFiles){
                uriList.add(FileProvider.getUriForFile(this, getPackageName(), file));
            }
            intentSend.putExtra(Intent.EXTRA_STREAM, uriList);
        }else{
            intentSend.putExtra(Intent.EXTRA_STREAM, shareUris);
        }

        startActivityForResult(Intent.createChooser(intentSend, getResources().getText(R.string.share_chooser_title)), 1010);

        // The progress dialog is cancelled only while the activity is still alive.
        if(shareDialog != null && this.alive && !this.isFinishing()){
            shareDialog.cancel();
        }
    }

    public void scaleDownPost(View view, float scale){
        // Posted so the animation starts after the bind pass. It runs from the selected scale back
        // to 1 over 166 ms.
        view.post(() -> {
            animateScaleDown(scale, view);
        });
    }

    private static void animateScaleDown(float scale, View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(scale, 1.0F);
        animator.addUpdateListener((ValueAnimator animation) -> {
            applyScaleDown(view, animation);
        });
        animator.setDuration(166);
        animator.start();
    }

    public void scaleUpPost(View view, float scale){
        // Posted like scaleDownPost. It runs from 1 down to the selected scale over 166 ms.
        view.post(() -> {
            animateScaleUp(scale, view);
        });
    }

    private static void animateScaleUp(float scale, View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(1.0F, scale);
        animator.addUpdateListener((ValueAnimator animation) -> {
            applyScaleUp(view, animation);
        });
        animator.setDuration(166);
        animator.start();
    }

    private void shareSelected(View view){
        // Without storage permission it returns before clearing the selection, so the user can
        // retry after granting it.
        if(!checkStoragePermission()) return;
        if(!selectionMode) return;

        shareUris = new ArrayList<>();
        shareFiles = new ArrayList<>();
        // One count per selected handle; each branch below lowers it, and reaching zero opens the
        // chooser.
        shareRemaining = selectedIds.size();

        shareDialog = new ProgressDialog(this, R.style.DialogTheme);
        shareDialog.setCancelable(true);
        shareDialog.setCanceledOnTouchOutside(false);
        shareDialog.setMessage(getString(R.string.wait_for_share));
        shareDialog.setMax(shareRemaining);
        shareDialog.setProgress(0);
        shareDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancel deletes what has been written so far and drops outstanding thumbnail requests;
        // see onShareCancelled.
        shareDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.cancel), (DialogInterface dialogInterface, int i) -> {
            onShareCancelled(dialogInterface, i);
        });

        // The handles are copied before clearSelection empties selectedIds.
        ArrayList<Integer> handleList = new ArrayList<>();
        handleList.addAll(selectedIds);
        clearSelection();

        shareDialog.show();

        for(int handle:handleList){
            // Already saved objects only advance the count and add no file or row to the share. If
            // every selected object is saved, the chooser opens with empty lists.
            if(ConnectActivity.cameraSession.isAlreadySaved(handle)){
                shareRemaining--;
                shareDialog.setProgress(shareDialog.getProgress() + 1);
                if(shareRemaining == 0){
                    shareCompleted();
                }
            }else{
                ObjectInfo objectInfo = ConnectActivity.cameraSession.getObjectInfo(handle);
                Bitmap thumbnail = ConnectActivity.cameraSession.getThumbnail(handle);
                if(thumbnail == null){
                    // Without a cached thumbnail one is requested. An object removed meanwhile
                    // still counts as done, with nothing added.
                    ConnectActivity.cameraSession.requestThumbnail(handle, new ThumbnailCallback() {
                        @Override
                        public void onRemoved(int handle) {
                            shareRemaining--;
                            shareDialog.setProgress(shareDialog.getProgress() + 1);
                            if(shareRemaining == 0){
                                shareCompleted();
                            }
                        }

                        @Override
                        public void onThumbnailLoaded(int handle, Bitmap thumbnail) {
                            insertIntoMediaStore(thumbnail, objectInfo);

                            shareRemaining--;
                            shareDialog.setProgress(shareDialog.getProgress() + 1);
                            if(shareRemaining == 0){
                                shareCompleted();
                            }
                        }
                    }, false);
                }else{
                    insertIntoMediaStore(thumbnail, objectInfo);

                    shareRemaining--;
                    shareDialog.setProgress(shareDialog.getProgress() + 1);
                    if(shareRemaining == 0){
                        shareCompleted();
                    }
                }
            }
        }
    }

    private void insertIntoMediaStore(Bitmap bitmap, ObjectInfo objectInfo){
        // Each JPEG is recorded in shareFiles before the MediaStore insert, so cleanup also covers
        // a file whose insert failed.
        File file = saveTempJpeg(bitmap);
        if(file == null) return;
        // deleteOnExit is a second path; the delayed cleanups after the chooser or a cancel delete
        // the file earlier.
        file.deleteOnExit();
        shareFiles.add(file);

        try{
            ContentValues values = new ContentValues();
            values.put("title", objectInfo.getFileName());
            values.put("description", objectInfo.getFileName());
            // date_modified is given in seconds: capture milliseconds / 1000, e.g.
            // 1,500,000,000,000 ms → 1,500,000,000. datetaken is given in milliseconds.
            values.put("date_modified", Long.valueOf(objectInfo.getDate().getTime() / 1000L));
            int sdk = Build.VERSION.SDK_INT;
            if(sdk >= 29){
                values.put("datetaken", Long.valueOf(objectInfo.getDate().getTime()));
            }
            values.put("mime_type", "image/jpeg");
            // _data points the new row at the temp file instead of copying its bytes.
            values.put("_data", file.getAbsolutePath());
            if(sdk >= 29){
                // From API 29 the row is inserted into the primary external volume; below that,
                // into the general external images table.
                shareUris.add(getContentResolver().insert(MediaStore.Images.Media.getContentUri("external_primary"), values));
            }else{
                shareUris.add(getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
            }
        }catch(Exception e){
            ConnectActivity.trackEventWithLabel("Grid", "Exception on InsertImage", e.getMessage());
            e.printStackTrace();
        }
    }

    private void onShareCancelled(DialogInterface dialogInterface, int i){
        // The lists are captured before the 5 s delay, so a new share that replaces the fields
        // does not lose its files.
        shareDialog.cancel();

        ArrayList<File> filesToDelete = shareFiles;
        ArrayList<Uri> urisToDelete = shareUris;
        new Handler().postDelayed(() -> {
            deleteSharedFiles(filesToDelete, urisToDelete);
        }, 5000);
        // Outstanding thumbnail requests are dropped, so their callbacks do not go on counting for
        // a share that was cancelled.
        ConnectActivity.cameraSession.cancelPendingRequests();
    }

    private void setFilterButtonsVisible(boolean visible){
        // Hidden buttons use INVISIBLE, not GONE, so the toolbar keeps its layout while loading.
        findViewById(R.id.btnJpg).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btnRaw).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btnVid).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btnLock).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // Showing the buttons also pushes the stored filter flags to the session and refreshes the
        // grid, empty state and menu. This is the point where saved filters start to apply after a
        // load.
        if(visible && ConnectActivity.cameraSession != null){
            ConnectActivity.cameraSession.setFilterJpg(filterJpg);
            ConnectActivity.cameraSession.setFilterRaw(filterRaw);
            ConnectActivity.cameraSession.setFilterVid(filterVid);
            ConnectActivity.cameraSession.setFilterLock(filterLock);

            updateEmptyState();
            invalidateOptionsMenu();
            thumbAdapter.notifyDataSetChanged();
        }
    }

    private void showNotConnectedDialog(){
        // Shown when the purchase screen is requested before any load has finished; see
        // onOptionsItemSelected.
        if(isFinishing()) return;

        Dialog dialog = new AlertDialog.Builder(this, R.style.AlertTheme)
                .setMessage(getString(R.string.not_yet_connected))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showPtpError(Context context, short response){
        // Maps a response code to a log label and a user message. Cases that set showToast to
        // false are only logged and tracked. Two codes share the store-full message and two share
        // access-denied.
        String log;
        String msg;
        boolean showToast = true;
        switch(response){
            case -25136: { log = "ShootingFail"; msg = context.getString(R.string.Response_StoreFull); break; }
            case -24565: { log = "Not liveview"; msg = context.getString(R.string.Response_Not_Liveview); break; }
            case -24533: { log = "Could not delete content"; msg = context.getString(R.string.Response_Access_Denied); break; }
            case -24318: { log = "Not ready"; msg = context.getString(R.string.Response_Not_Ready); break; }
            case -24314: { log = "Memory not ready"; msg = context.getString(R.string.Response_Memory_Not_Ready); break; }
            case 8211: { log = "Store not available"; msg = context.getString(R.string.Response_StoreNotAvailable); break; }
            case 8217: { log = "Busy"; msg = context.getString(R.string.Response_Busy); break; }
            case -24572: { log = "Invalid status"; msg = context.getString(R.string.Response_Invalid_Status); break; }
            case -24571: { log = "SetProperty not supported"; msg = context.getString(R.string.Response_Set_Property_Not_Supported); showToast = false; break; }
            case 8194: { log = "General error"; msg = context.getString(R.string.Response_General_Error); break; }
            case 8195: { log = "Session not open"; msg = context.getString(R.string.Response_Session_Not_Open); break; }
            case 8197: { log = "Operation not supported"; msg = context.getString(R.string.Response_Operation_Not_Supported); showToast = false; break; }
            case 8198: { log = "Parameter not supported"; msg = context.getString(R.string.Response_Parameter_Not_Supported); showToast = false; break; }
            case 8201: { log = "Object not found"; msg = context.getString(R.string.Response_Invalid_ObjectHandle); showToast = false; break; }
            case 8202: { log = "Device-Property not supported"; msg = context.getString(R.string.Response_Device_Property_Not_Supported); showToast = false; break; }
            case 8204: { log = "Store full"; msg = context.getString(R.string.Response_StoreFull); break; }
            case 8205: { log = "Object is write-protected"; msg = context.getString(R.string.Response_Object_Write_Protected); break; }
            case 8207: { log = "Access denied"; msg = context.getString(R.string.Response_Access_Denied); break; }
            case 8208: { log = "Thumb not found"; msg = context.getString(R.string.Response_NoThumbnailPresent); break; }
            case 8219: { log = "Invalid device-property format"; msg = context.getString(R.string.Response_Invalid_Device_Property_Format); showToast = false; break; }
            case 8220: { log = "Invalid device-property value"; msg = context.getString(R.string.Response_Invalid_Device_Property_Value); showToast = false; break; }
            case 8221: { log = "Invalid parameter"; msg = context.getString(R.string.Response_Invalid_Parameter); showToast = false; break; }
            case 8222: { log = "Session already open"; msg = context.getString(R.string.Response_SessionAlreadyOpened); break; }
            // Unknown codes are printed as four hex digits of the unsigned 16-bit value; for
            // example, (short) -1 becomes "0xffff".
            default: { log = String.format("0x%04x", response & 0xFFFF); msg = log; showToast = false; break; }
        }

        Logger.log(log);
        ConnectActivity.trackEventWithLabel("Ptp", "Response not Ok", log);

        // Duration 0 is Toast.LENGTH_SHORT.
        if(showToast) Toast.makeText(context, msg, 0).show();
    }

    private void updateDrawerHeader(){
        // The license line depends on the lvsupported preference, the same flag the menu rules
        // read.
        TextView licText = (TextView) navView.getHeaderView(0).findViewById(R.id.drawerHeaderLicense);
        boolean lversion = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("lvsupported", false);
        licText.setText(ConnectActivity.licenseName(lversion));

        trialText = (TextView) navView.getHeaderView(0).findViewById(R.id.drawerHeaderTrial);
        // The trial line is hidden for a full purchase, a subscription, or the lite license when
        // lvsupported is off or an upgrade is owned.
        if(ConnectActivity.hasPurchased || ConnectActivity.hasSubscription || (ConnectActivity.hasLite && (!lversion || ConnectActivity.hasUpgrade))){
            trialText.setVisibility(View.GONE);
        }else{
            long trialRemaining = ConnectActivity.trialRemaining;
            // A negative value means no remaining time is known (empty line); zero means the trial
            // is over. Positive values use the same day and hour rounding as trialCallback.
            if(trialRemaining < 0){
                trialText.setText("");
            }else if(trialRemaining == 0){
                trialText.setText(getString(R.string.trial_over));
            }else{
                long trialHours = trialRemaining / 3600;
                long trialDays = (18 + trialHours) / 24;
                if(trialHours >= 24){
                    trialText.setText(getString(R.string.trial_expires_days, trialDays));
                }else{
                    trialText.setText(getString(R.string.trial_expires_hours, trialHours));
                }
            }
        }

        try{
            // The drawer footer shows the app name and the installed versionName; lookup failures
            // are only printed.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if(pInfo != null){
                String version = pInfo.versionName;

                TextView versionText = (TextView) navView.getHeaderView(0).findViewById(R.id.drawerHeaderVersion);
                versionText.setText(getString(R.string.app_name) + " " + version);
            }
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
    }

    private void showToastMsg(String msg, int duration){
        // Toasts are dropped when the activity is no longer alive or is finishing. The application
        // context is used, so a toast does not hold this activity.
        if(!alive) return;
        if(isFinishing()) return;
        Toast.makeText(getApplicationContext(), msg, duration).show();
    }

    private void showStoragePermissionSnackbar(int messageId){
        // Indefinite and moved to the top of the screen; it stays until dismissSnackbar runs on
        // the permission result.
        snackbar = Snackbar.make(findViewById(R.id.gridview), messageId, Snackbar.LENGTH_INDEFINITE);

        View snackView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)snackView.getLayoutParams();
        params.gravity = Gravity.TOP;
        snackView.setLayoutParams(params);
        snackbar.show();
    }

    private void dismissSnackbar(){
        if(snackbar != null && snackbar.isShown()){
            snackbar.dismiss();
        }
    }

    private void showStartTrialDialog(){
        if(isFinishing()) return;
        // Skipped for users with access and a trial or purchase, and whenever trialStarted is not
        // set.
        if(ConnectActivity.hasAnyAccess() && ConnectActivity.hasTrialOrPurchase()) return;
        if(!ConnectActivity.trialStarted) return;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long connectCount = sharedPreferences.getLong("connectcount", 0);

        // The dialog appears on connect 1, then on 4, 11, 18 and every 7th after that. For
        // example, count 11 gives (11 - 4) % 7 = 0.
        if(connectCount == 1 || (connectCount >= 4 && (connectCount - 4) % 7 == 0)){
            ConnectActivity.trackEvent("Grid", "show starttrialdialog");

            AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertTheme)
                    .setTitle(getString(R.string.start_trial_dialog_title))
                    .setMessage(getString(R.string.start_trial_dialog_message))
                    .setNegativeButton(getString(R.string.start_trial_dialog_no), (DialogInterface dialog1, int i) -> {
                        dialog1.dismiss();
                        ConnectActivity.trackEvent("Grid", "dismiss starttrialdialog");
                    })
                    .setPositiveButton(getString(R.string.start_trial_dialog_yes), (DialogInterface dialog1, int i) -> {
                        dialog1.dismiss();
                        Intent intent = new Intent(this, PurchaseActivity.class);
                        // Request code 4030 makes onActivityResult re-run checkPurchases when the
                        // purchase screen closes.
                        startActivityForResult(intent, 4030);
                        ConnectActivity.trackEvent("Grid", "start purchaseactivity");
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private void updateHeaderCheckmarks(){
        // Uses the section of the first visible row: checked when all its items are selected, the
        // "new" mark when all unsaved items are selected, unchecked otherwise. Outside selection
        // mode nothing changes here; clearSelection hides the marks itself.
        if(selectionMode){
            int listPosition = layoutManager.findFirstVisibleItemPosition();
            if(isRangeSelected(listPosition)){
                checkedView.setVisibility(View.VISIBLE);
                uncheckedView.setVisibility(View.GONE);
                checkedNewView.setVisibility(View.GONE);
            }else{
                checkedView.setVisibility(View.GONE);
                if(isPartiallySelected(listPosition)){
                    checkedNewView.setVisibility(View.VISIBLE);
                    uncheckedView.setVisibility(View.GONE);
                }else{
                    uncheckedView.setVisibility(View.VISIBLE);
                    checkedNewView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void updateHeaderDate(){
        // Until the grid is ready there are no sections or infos to read, so the text keeps what
        // updateEmptyState set.
        if(!gridReady) return;

        int listPosition = layoutManager.findFirstVisibleItemPosition();
        // A header row supplies its section label. An item row supplies its own date in the long
        // format. An item without info leaves the previous text in place.
        if(headerAdapter.isHeader(listPosition)){
            headerDate.setText(headerAdapter.getSectionTitle(listPosition));
        }else{
            int dataPos = headerAdapter.toDataPosition(listPosition);
            int handle = ConnectActivity.cameraSession.getObjectHandle(dataPos, false);
            ObjectInfo objectInfo = ConnectActivity.cameraSession.getObjectInfo(handle);
            if(objectInfo != null){
                Date date = objectInfo.getDate();
                headerDate.setText(dateFormat.format(date));
            }
        }
        updateHeaderCheckmarks();
    }

    private void updateLockNotification(){
        // The disconnect notification shows only when no activity counted in activeCount is
        // started, the camera was known, and it is now disconnected. In any other state it is
        // removed, so it disappears as soon as an activity starts.
        if(ConnectActivity.activeCount == 0 && ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.getDeviceInfo() != null
                && !ConnectActivity.cameraSession.isConnected()){
            notificationManager.notify(lockNotificationId, lockNotification.build());
        }else{
            notificationManager.cancel(lockNotificationId);
        }
    }

    private void updateTitle(){
        // The title becomes the license name; onObjectHandles and setupToolbar replace it with the
        // camera model when device info is known.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean lversion = preferences.getBoolean("lvsupported", false);

        String title = ConnectActivity.licenseName(lversion);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(title);
        }
    }

    private int dpToPx(int dp) {
        // Truncates toward zero; for example, 55 dp at density 2.75 gives 151.25, stored as 151
        // px.
        Resources r = getResources();
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    private void showToastRes(int stringId, int duration){
        if(!alive) return;
        if(isFinishing()) return;
        Toast.makeText(getApplicationContext(), getString(stringId), duration).show();
    }

    public static int screenSize(Context context, boolean z){
        // Returns the width, or the longer side when z is true; for example, 1080x2340 gives 1080
        // or 2340. Displays without getSize fall back to the older width and height getters.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        try{
            display.getSize(point);
        }catch(NoSuchMethodError e){
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        int width = point.x;
        return z ? Math.max(width, point.y): width;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem){
        // Drawer items go through the same handler as the toolbar. The drawer closes only when the
        // item was handled.
        if(onOptionsItemSelected(menuItem)){
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void finish(){
        super.finish();
    }

    @Override
    public void onObjectRemoved(int handle) {
        // Events that arrive while paused are skipped; onResume rebinds the grid and refreshes the
        // empty state anyway.
        if(!resumed) return;

        ConnectActivity.trackEvent("Ptp", "removedObject");

        thumbAdapter.notifyDataSetChanged();

        updateEmptyState();
        invalidateOptionsMenu();
        updateHeaderDate();
    }

    @Override
    public void onThumbnailChanged(int handle) {
        if(!resumed) return;

        thumbAdapter.notifyDataSetChanged();
    }

    @Override
    public void onObjectChanged(int handle) {
        if(!resumed) return;

        thumbAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeviceReset(){
        // On disconnect: the title shows the license, the cache dialog and any pending
        // auto-download batch are dropped, the drawer icon turns into an up arrow, the selection
        // is cleared and the session state is reset. Finally the disconnect notification is shown
        // when no activity is started.
        hasDaylightOverride = false;
        updateTitle();

        if(cacheDialog != null){
            cacheDialog.dismiss();
        }

        mainHandler.removeCallbacks(autoDownloadTask);

        ConnectActivity.trackEvent("Connect", "Disconnected");
        updateEmptyState();

        drawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        showToastRes(R.string.disconnect_title, 1);

        clearSelection();
        invalidateOptionsMenu();
        ConnectActivity.cameraSession.clearSession();

        updateLockNotification();
    }

    @Override
    public void onConnected(){
        // A fresh connection resets the grid to not ready, so no items show until the next load.
        // Filters stay hidden until onCameraReady.
        thumbAdapter.notifyDataSetChanged();

        gridReady = false;
        selectionEnabled = false;

        drawerToggle.setDrawerIndicatorEnabled(true);

        setFilterButtonsVisible(false);

        // Runs the auto-download task directly: it does nothing unless connected with a non-empty
        // queue, so only leftovers from before are sent.
        autoDownloadTask.run();

        needsReload = true;
        // The sd-card choice and the session's cache start over for each connection.
        sdCardIndex = -1;
        ConnectActivity.cameraSession.setFocusedIndex(-1);
        ConnectActivity.cameraSession.resetCache();

        updateEmptyState();
        invalidateOptionsMenu();

        updateLockNotification();
    }

    /**
     * Every menu refresh also re-runs onPrepareOptionsMenu on the drawer's menu, so drawer items
     * follow the same visibility rules as the toolbar menu. androidx calls this during
     * super.onCreate already, before setupToolbar has set navView.
     */
    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        // navView is null during super.onCreate, which the null check covers.
        if(navView != null) onPrepareOptionsMenu(navView.getMenu());
    }

    /**
     * Asks the shop for the purchases, then a free user (or one whose purchase leaves out this
     * camera) the trial service; after connecting and after the purchase screen.
     */
    private void checkPurchases(){
        ConnectActivity.queryPurchases(paymentProvider, new ConnectActivity.TrialCallback() {
            @Override
            public void onFreeUser() {
                updateDrawerHeader();
                ConnectActivity.trackEvent("Iab", "Check trial after connect");
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                Locale locale = Locale.ENGLISH;
                // With the literal as written, the upper-cased name ends in ".AIC", so isChina is
                // true and the "china" key is passed; the other suffix test is false.
                boolean isHuawei = "com.example.cameraconnectcast.aic".toUpperCase(locale).endsWith(".HUAWEI");
                boolean isChina = "com.example.cameraconnectcast.aic".toUpperCase(locale).endsWith(".AIC");
                new wb.c_2(GridActivity.this, "YOUR_TRIAL_APP_KEY")
                        .i(isChina ? "china" : isHuawei ? "huawei" : "3_days_trial", trialCallback);
            }

            @Override
            public void onPurchaseConsumed() {
                updateDrawerHeader();
            }

            @Override
            public void onPurchaseFound() {
                invalidateOptionsMenu();
                updateDrawerHeader();

                if(ConnectActivity.cameraSession != null && !ConnectActivity.cameraSession.isConnected()){
                    updateTitle();
                }
                if(ConnectActivity.hasTrialOrPurchase()){
                    setFilterButtonsVisible(true);
                }
                if(!ConnectActivity.hasAnyAccess()){
                    ConnectActivity.trackEvent("Iab", "Check trial after connect");
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    Locale locale = Locale.ENGLISH;
                    boolean isHuawei = "com.example.cameraconnectcast.aic".toUpperCase(locale).endsWith(".HUAWEI");
                    boolean isChina = "com.example.cameraconnectcast.aic".toUpperCase(locale).endsWith(".AIC");
                    new wb.c_2(GridActivity.this, "YOUR_TRIAL_APP_KEY")
                            .i(isChina ? "china" : isHuawei ? "huawei" : "3_days_trial", trialCallback);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The viewer returns the data position it last showed. It is turned into an adapter
        // position, so the grid scrolls to that item with its header offset counted; -1 or less is
        // not scrolled to.
        if(requestCode == 2020 && data != null){
            if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected()){
                ConnectActivity.cameraSession.cancelPendingRequests();
                ConnectActivity.cameraSession.prepareSession();
                int position = data.getIntExtra("position", 0);
                int listPosition = headerAdapter.toAdapterPosition(position);
                if(listPosition >= 0){
                    gridView.scrollToPosition(listPosition);
                }
            }
        }
        // After the purchase screen closes, purchases and the trial are checked again, as after
        // connecting.
        if(requestCode == 4030){
            checkPurchases();
        }
        if(requestCode == 5030){
            ConnectActivity.queryPurchases(paymentProvider, new ConnectActivity.TrialCallback() {
                @Override
                public void onFreeUser() {
                    // A free user gets the same menu and drawer refresh as a found purchase.
                    onPurchaseFound();
                }

                @Override
                public void onPurchaseConsumed() {
                    updateDrawerHeader();
                }

                @Override
                public void onPurchaseFound() {
                    invalidateOptionsMenu();
                    updateDrawerHeader();
                }
            });
        }
        if(requestCode == 6030){
            // The empty listener is unregistered on every result, including a cancel.
            if(ConnectActivity.cameraSession != null) ConnectActivity.cameraSession.unregisterListener(emptyListener);

            if(resultCode == Activity.RESULT_OK){
                if(isFinishing()) return;
                CameraSession cameraSession = ConnectActivity.cameraSession;
                if(cameraSession == null) return;
                if(!cameraSession.isConnected()) return;

                if(data == null) return;

                Uri uri = data.getData();
                int takeFlags = data.getFlags();
                // Only the read and write grant bits are kept, because other intent flags cannot
                // be passed when persisting a grant.
                takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                persistUri(uri, takeFlags);

                // The readable path is used only for messages and tracking; the download goes to
                // the tree URI.
                String path = FileUtils.getPathFromUri(uri, this);
                try{
                    if(!DocumentFile.fromTreeUri(getApplicationContext(), uri).canWrite()){
                        ConnectActivity.trackEventWithLabel("Grid", "cannot write to dir", path);
                        showToastMsg("Cannot write to " + path, 1);
                        return;
                    }

                    Uri folder = DocumentsContract.buildDocumentUriUsingTree(
                            uri,
                            DocumentsContract.getTreeDocumentId(uri));

                    if(folder == null) return;

                    ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(folder, "r");
                    if(descriptor == null) return;

                    StructStatVfs vfs;
                    try{
                        vfs = Os.fstatvfs(descriptor.getFileDescriptor());
                    }finally{
                        descriptor.close();
                    }
                    // Free space is available blocks times block size; for example, 1,000,000
                    // blocks of 4096 bytes gives 4,096,000,000 bytes.
                    long availableSpace = vfs.f_bavail * vfs.f_bsize;

                    long requiredSpace = 0;
                    // Objects without loaded info add nothing to the total.
                    for(int handle: bulkIds){
                        ObjectInfo objectInfo = ConnectActivity.cameraSession.getObjectInfo(handle);
                        if(objectInfo != null){
                            requiredSpace += objectInfo.getSize();
                        }
                    }

                    if(requiredSpace > availableSpace){
                        String availMsg = ImageViewerActivity.formatMegabytes(availableSpace);
                        String reqMsg = ImageViewerActivity.formatMegabytes(requiredSpace);
                        String needMsg = ImageViewerActivity.formatMegabytes(requiredSpace - availableSpace);
                        ConnectActivity.trackEventWithLabel("Grid", "Diskspace!", "Usable: " + availMsg + " Needed: " + reqMsg);
                        showToastMsg("Not enough Diskspace. Need " + needMsg + " more.", 1);
                        return;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                ConnectActivity.trackEventWithLabel("Ptp", "requestBulkDownload", bulkIds.size() + " " + path);

                // The notification permission is requested, but the download starts without
                // waiting for the answer.
                requestNotificationPermission(this);

                ConnectActivity.cameraSession.downloadObjects(bulkIds, uri, R.mipmap.ic_launcher);
                showToastMsg(getString(R.string.start_download, "" + bulkIds.size()), 0);
            }
        }

        if(requestCode == 6031){
            if(ConnectActivity.cameraSession != null) ConnectActivity.cameraSession.unregisterListener(emptyListener);

            if(resultCode == Activity.RESULT_OK){
                if(isFinishing()) return;
                CameraSession cameraSession = ConnectActivity.cameraSession;
                if(cameraSession == null) return;
                if(!cameraSession.isConnected()) return;

                if(data == null) return;
                Uri uri = data.getData();
                int takeFlags = data.getFlags();
                takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                persistUri(uri, takeFlags);

                try{
                    DocumentFile dir = DocumentFile.fromTreeUri(getApplicationContext(), uri);
                    String path = FileUtils.getPathFromUri(uri, this);
                    if(!dir.canWrite()){
                        ConnectActivity.trackEventWithLabel("Grid", "cannot write to dir", path);
                        showToastMsg("Cannot write to " + path, 1);
                        return;
                    }
                }catch(Exception e){
                }

                requestNotificationPermission(this);

                // The folder and the active flag are persisted, so onCameraReady can restore
                // auto-download after a reconnect.
                autoDownloadUri = uri;
                autoDownloadOn = true;
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("lastAutoDirUri", uri.toString())
                        .putBoolean("isAutoDownloadActive", true)
                        .apply();

                showToastMsg("autodownload active", 0);
                invalidateOptionsMenu();
                clearSelection();
                if(drawerLayout.isDrawerOpen(Gravity.START)){
                    drawerLayout.closeDrawer(Gravity.START);
                }

            }else{
                // A cancelled picker leaves auto-download off, and the menu switch is reset on the
                // refresh.
                autoDownloadOn = false;
                invalidateOptionsMenu();
            }
        }

        if(requestCode == 1010){
            // The lists are captured now, and deletion starts 5 s later with each item posted
            // separately; the delay keeps the files available after the chooser returns.
            ArrayList<File> filesToDelete = shareFiles;
            ArrayList<Uri> urisToDelete = shareUris;
            if(filesToDelete == null || urisToDelete == null) return;

            mainHandler.postDelayed(() -> {
                scheduleCleanup(filesToDelete, urisToDelete);
            }, 5000);
        }

        if(requestCode == 7070){
            // Returning from party mode, live view or the photo booth forces a reload: the grid
            // goes not ready, the loading bar shows, and the focused index is reset.
            if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected() && gridReady){
                gridReady = false;
                needsReload = true;
                updateEmptyState();
                invalidateOptionsMenu();
                ConnectActivity.cameraSession.setFocusedIndex(-1);
            }
        }
    }

    @Override
    public void onBackPressed(){
        // Back first closes the drawer, then leaves selection mode. While disconnected it leaves
        // the activity, and while connected it asks before disconnecting.
        if(drawerLayout.isDrawerOpen(Gravity.START)){
            drawerLayout.closeDrawer(Gravity.START);
        }else if(selectionMode){
            clearSelection();
        }else if(ConnectActivity.cameraSession == null || !ConnectActivity.cameraSession.isConnected()){
            super.onBackPressed();
        }else{
            Dialog confirmDialog = new AlertDialog.Builder(this, R.style.AlertTheme)
                    .setTitle(getString(android.R.string.dialog_alert_title))
                    .setMessage(getString(R.string.disconnect_message))
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.disconnect), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected()){
                                ConnectActivity.cameraSession.disconnect();
                            }
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.show();
        }
    }

    private void onCameraReady(){
        // onCameraReady can run as the session's pending task after this activity has finished,
        // hence these guards.
        if(ConnectActivity.cameraSession == null) return;
        if(isFinishing() || !alive) return;

        if(cacheDialog != null){
            cacheDialog.dismiss();
        }
        cacheDialog = null;
        gridReady = true;
        selectionEnabled = true;
        needsReload = false;

        boolean foundNullHandle = false;
        // This pass only logs handles that are still without info after loading; it changes no
        // state.
        for(int i = 0; i < ConnectActivity.cameraSession.getHandleCount(); i++){
            int handle = ConnectActivity.cameraSession.getObjectHandle(i, true);
            ObjectInfo objectInfo = ConnectActivity.cameraSession.getObjectInfo(handle);
            if(objectInfo == null){
                Log.e("GridActivity", "handle is still null " + i + "/" + ConnectActivity.cameraSession.getHandleCount() + " " + handle);
                foundNullHandle = true;
            }
        }
        ConnectActivity.trackEventWithLabel("Grid", "hasAllObjInfosLoaded", "foundNullHandle:" + foundNullHandle);

        ConnectActivity.cameraSession.setPendingTask(null);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // This flag marks that one load has finished; the purchase item and the rate item read it.
        boolean showStartupDialog = sharedPreferences.getBoolean("showStartupDialog", false);
        if(!showStartupDialog){
            sharedPreferences.edit().putBoolean("showStartupDialog", true).apply();
        }

        // The first connect time is stored once. Later calls log the elapsed time split into
        // parts; for example, 90,061,000 ms is 1 day, 1 hour, 1 minute and 1 second.
        if(!sharedPreferences.contains("firstConnectTime")){
            sharedPreferences.edit().putLong("firstConnectTime", System.currentTimeMillis()).apply();
        }else{
            long firstConnect = sharedPreferences.getLong("firstConnectTime", -1);
            Logger.log("" + firstConnect);
            long diff = System.currentTimeMillis() - firstConnect;
            long diffDays = diff / (24 * 60 * 60 * 1000);
            long diffHours = (diff % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
            long diffMinutes = ((diff % (24 * 60 * 60 * 1000)) % (60 * 60 * 1000)) / (60 * 1000);
            long diffSeconds = (((diff % (24 * 60 * 60 * 1000)) % (60 * 60 * 1000)) % (60 * 1000)) / 1000;
            Logger.log("days: " + diffDays);
            Logger.log("hours: " + diffHours);
            Logger.log("minutes: " + diffMinutes);
            Logger.log("seconds: " + diffSeconds);
        }

        ConnectActivity.cameraSession.onObjectInfosLoaded();

        // Auto-download is restored only when the session supports it and a trial or purchase
        // exists; the stored folder is reused without opening the picker.
        boolean canAutoDownload = ConnectActivity.cameraSession.isConnected() && ConnectActivity.cameraSession.canAutoDownload() &&
                ConnectActivity.hasTrialOrPurchase();
        if(canAutoDownload){
            autoDownloadOn = sharedPreferences.getBoolean("isAutoDownloadActive", false);

            if(autoDownloadOn){
                String uriString = sharedPreferences.getString("lastAutoDirUri", null);
                // With no stored URI auto-download stays off.
                if(uriString == null) autoDownloadOn = false; else autoDownloadUri = Uri.parse(uriString);
                if(autoDownloadOn){
                    showToastMsg("autodownload active", 0);
                }
            }
        }

        // Dialogs and filter visibility are set up only while resumed; onResume shows the filter
        // buttons later when the grid is ready.
        if(resumed){
            boolean promptShown = checkConnectCount();
            if(!promptShown){
                showStartTrialDialog();
            }

            if(ConnectActivity.hasTrialOrPurchase()){
                setFilterButtonsVisible(true);
            }else{
                updateEmptyState();
                thumbAdapter.notifyDataSetChanged();
            }

            if(selectionMode){
                updateBottomToolbar();
            }

            invalidateOptionsMenu();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration conf){
        super.onConfigurationChanged(conf);
        // The activity may have finished early in onCreate, before the toggle and the adapters
        // existed.
        if(!alive) return;

        if(drawerToggle != null) drawerToggle.onConfigurationChanged(conf);

        applyColumns(conf);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState){
        boolean isNewInstance = savedInstanceState == null;
        Logger.log("OnCreate: " + isNewInstance);
        super.onCreate(savedInstanceState);

        // An inflate failure whose suppressed causes include a missing resource shows the
        // missing-resource dialog. The activity finishes in either case, before alive is set, so
        // onDestroy skips its teardown.
        try{
            setContentView(R.layout.activity_drawer);
        }catch(InflateException e){
            for (Throwable t : e.getSuppressed()) {
                if (t instanceof Resources.NotFoundException){
                    ConnectActivity.showMissingResourceDialog(this);
                }
            }
            finish();
            return;
        }

        // The grid needs the shared session; without it the activity closes at once.
        if(ConnectActivity.cameraSession == null){
            finish();
            return;
        }

        paymentProvider = PaymentProvider.create(this);

        if(paymentProvider == null){
            finish();
            return;
        }

        alive = true;

        mainHandler = new Handler(Looper.getMainLooper());

        setupToolbar();

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.darkblue2));

        if(isNewInstance){
            gridReady = false;
            selectionEnabled = false;
        }

        noFilesMatchingView = findViewById(R.id.txt_no_files_matching);
        noFilesMatchingView.setVisibility(View.GONE);
        noFilesView = findViewById(R.id.txt_no_files_found);
        noFilesView.setVisibility(View.GONE);
        loadingBar = (ProgressBar) findViewById(R.id.loadingindicator_grid);
        loadingBar.setVisibility(View.GONE);

        // Unregistered in onDestroy.
        ConnectActivity.cameraSession.registerListener(this);

        // A grid that is not ready starts from a reset cache with a reload pending. firstRun gives
        // the first loadHandles its cancel button.
        if(!gridReady){
            ConnectActivity.cameraSession.setFocusedIndex(-1);
            ConnectActivity.cameraSession.resetCache();

            needsReload = true;
            firstRun = true;
        }

        // Order matters: setupGrid creates thumbAdapter and the header views, which
        // setFilterButtonsVisible(true) and updateEmptyState use. setupBottomToolbar creates the
        // selection sets and queue that clearSelection and the listeners need.
        setupGrid();
        setupFilterButtons();
        setFilterButtonsVisible(false);
        setupBottomToolbar();

        // While connected, the menu and filters are set up. Otherwise the disconnected look is
        // applied: license title, up arrow instead of the drawer icon, and the empty state.
        if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected()){
            invalidateOptionsMenu();
            gridView.invalidate();
            if(ConnectActivity.hasTrialOrPurchase()){
                setFilterButtonsVisible(true);
            }else{
                updateEmptyState();
            }
        }else{
            invalidateOptionsMenu();
            updateTitle();
            updateEmptyState();
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The light blinks 1500 ms on and 500 ms off. The vibration pattern starts at once: 1250
        // ms on, 250 off, 1250 on, 250 off.
        int ledOnMS = 1500;
        int ledOffMS = 500;
        lockChannel = new NotificationChannel(lockChannelId, getString(R.string.channelname_lockscreen), NotificationManager.IMPORTANCE_DEFAULT);
        lockChannel.setSound(null, null);
        lockChannel.setVibrationPattern(new long[]{0L, 1250L, 250L, 1250L, 250L});
        lockChannel.setLightColor(ContextCompat.getColor(this, R.color.darkblue1));
        lockChannel.enableVibration(true);
        lockChannel.enableLights(true);
        notificationManager.createNotificationChannel(lockChannel);
        long[] vpattern = {0L, 1250L, 250L, 1250L, 250L};

        lockNotification = new NotificationCompat.Builder(this, lockChannelId)
                .setContentTitle(getString(R.string.disconnect_title))
                .setSmallIcon(R.drawable.ic_disconnect)
                .setAutoCancel(false)
                .setSound(null)
                .setVibrate(vpattern)
                .setLights(ContextCompat.getColor(this, R.color.darkblue1), ledOnMS, ledOffMS)
                .setChannelId(lockChannelId)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

        // Purchases are checked only on a fresh instance; request codes 4030 and 5030 trigger
        // later checks.
        if(isNewInstance){
            checkPurchases();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_grid, menu);
        return true;
    }

    @Override
    protected void onDestroy(){
        ConnectActivity.trackEvent("Grid", "onDestroy");

        // Teardown runs only for an instance that finished onCreate, and only once.
        if(alive){
            if(paymentProvider != null) paymentProvider.onAuthChanged(false);
            alive = false;
            if(ConnectActivity.cameraSession != null){
                ConnectActivity.cameraSession.unregisterListener(this);
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The drawer toggle gets the click first, so the home icon opens the drawer.
        if(drawerToggle.onOptionsItemSelected(item)){
            return true;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        boolean lversion = sharedPreferences.getBoolean("lvsupported", false);

        // Live view and the photo booth need a connected, idle camera with live view support; the
        // menu uses the same test to enable them.
        boolean canLiveView = false;
        if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected()){
            if(ConnectActivity.cameraSession.isCameraIdle()){
                if(ConnectActivity.cameraSession.isLiveViewSupported()){
                    canLiveView = true;
                }
            }
        }

        int id = item.getItemId();
        if (id == R.id.action_settings){
            clearSelection();
            startActivity(new Intent(this, MyPreferenceActivity.class));
            return true;
        }
        if(id == R.id.action_start_partymode){
            // The visibility and enable rules from onPrepareOptionsMenu are repeated here, so a
            // click on a hidden or disabled item starts nothing. True is returned either way.
            boolean isVisible = false;
            if(ConnectActivity.cameraSession != null &&
                    ConnectActivity.cameraSession.hasEventSupport() &&
                    ConnectActivity.cameraSession.canCapture() &&
                    (ConnectActivity.hasAnyAccess() || ConnectActivity.hasLite && lversion)){
                isVisible = true;
            }
            boolean isEnabled = false;
            if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected() && ConnectActivity.cameraSession.hasEventSupport()){
                isEnabled = true;
            }
            if(isVisible && isEnabled){
                clearSelection();
                startActivityForResult(new Intent(this, PartymodeActivity.class), 7070);
            }
            return true;
        }
        if(id == R.id.action_start_liveview){
            if(canLiveView && ConnectActivity.hasAnyAccess()){
                if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isLiveViewAvailable() && ConnectActivity.cameraSession.isCameraIdle()){
                    clearSelection();
                    boolean usePortraitMode = sharedPreferences.getBoolean("prefUsePortrait", false);
                    // The preference chooses the portrait variant of live view.
                    Class activityClass = usePortraitMode ? LiveViewActivity_Portrait.class : LiveViewActivity.class;
                    // Request code 7070 forces a reload of the grid when that screen closes.
                    startActivityForResult(new Intent(this, activityClass), 7070);
                    return true;
                }
            }
        }else if(id == R.id.action_start_photobooth){
            if(canLiveView && ConnectActivity.hasAnyAccess()){
                if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isPhotoBoothAvailable() && ConnectActivity.cameraSession.isCameraIdle()){
                    clearSelection();
                    startActivityForResult(new Intent(this, PhotoBoothActivity.class), 7070);
                    return true;
                }
            }
        }else if(id == R.id.action_device_info) {
            // True is returned even when nothing is shown, so the click is not passed on.
            if (ConnectActivity.cameraSession == null) return true;
            clearSelection();
            DeviceInfoSource deviceInfo = ConnectActivity.cameraSession.getDeviceInfo();
            if (!deviceInfo.isValid()) return true;
            Logger.log("DeviceInfo: " + deviceInfo.toString());
            ConnectActivity.trackEvent("Grid", "show deviceinfo");
            String message = deviceInfo.getManufacturer() + "\r\n" +
                    deviceInfo.getModel() + "\r\n" +
                    "Version:" + deviceInfo.getVersion() + "\r\n" +
                    "Sn:" + deviceInfo.getDeviceName();

            // Property -11860 is appended as "Sc" only when the returned value is non-negative.
            int shutterCount = ConnectActivity.cameraSession.getPropertyValue((short) -11860);
            if(shutterCount >= 0) message += "\r\nSc: " + shutterCount;
            new AlertDialog.Builder(this, R.style.AlertTheme)
                    .setTitle(getString(R.string.action_device_info))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dismissDialog(dialog, which);
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
            return true;
        }else if(id == R.id.action_capture){
            if(ConnectActivity.cameraSession.canCapture()){
                ConnectActivity.cameraSession.initiateCapture(null);
                ConnectActivity.trackEvent("Ptp", "Capture");
            }
            return true;
        }else if(id == R.id.action_rate){
            paymentProvider.openStore();
            ConnectActivity.trackEvent("Grid", "say thanks");

            // Setting connectcount to 250 hides the rate item, which needs a count below 250, or
            // above 250 with 120 days since thanks_timestamp. The next connect makes it 251, and
            // the 120-day rule then applies.
            sharedPreferences.edit().putLong("connectcount", 250).putLong("thanks_timestamp", System.currentTimeMillis()).apply();
            return true;
        }else if(id == R.id.action_purchase || id == R.id.action_trial){
            boolean shownStartupDialog = sharedPreferences.getBoolean("showStartupDialog", false);
            clearSelection();

            // The purchase screen opens only after one load has finished or with a subscription;
            // otherwise the not-connected dialog is shown.
            if(shownStartupDialog || ConnectActivity.hasSubscription){
                ConnectActivity.trackEvent("Grid", "start purchaseactivity");
                Intent intent = new Intent(this, PurchaseActivity.class);
                startActivityForResult(intent, 4030);
            }else{
                ConnectActivity.trackEvent("Grid", "show not yet connected dialog");
                showNotConnectedDialog();
            }
            return true;
        }else if(id == R.id.action_facebook){
            ConnectActivity.trackEvent("Grid", "Action_help");
            clearSelection();

            Uri uri = Uri.parse(getString(R.string.manual_link));
            // Failures to open the manual link are ignored.
            if(uri != null){
                ConnectActivity.trackEventWithLabel("Grid", "Show_Manual", uri.getHost());
                try {
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent2);
                }catch(Exception e){}
            }
            return true;
        }else if(id == R.id.action_support){
            ConnectActivity.showSupportMenu(this);
            return true;
        }else if(id == R.id.action_reloadpics){
            if(ConnectActivity.cameraSession != null){
                ConnectActivity.trackEvent("Grid", "ReloadPics");
                clearSelection();

                // This only marks the grid for reload and shows the loading indicator; the handles
                // are loaded when the session next reports them.
                ConnectActivity.cameraSession.setFocusedIndex(-1);
                needsReload = true;
                updateEmptyState();
                invalidateOptionsMenu();
            }
            return true;
        }else if(id == R.id.action_sdcard_all){
            // The three sd-card items form a cycle, with exactly one visible at a time: the "all"
            // item (visible at -1) sets 0, item 1 (visible at 0) sets 1, and item 2 (visible at 1)
            // sets -1. With storageIds [A, B], index 0 selects A, index 1 selects B, and -1 passes
            // storage id -1.
            sdCardIndex = 0;
            invalidateOptionsMenu();
            if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected() && gridReady){
                int storageId = -1;
                // An index outside storageIds also passes -1.
                if(sdCardIndex >= 0 && storageIds.size() > sdCardIndex) storageId = storageIds.get(sdCardIndex);
                ConnectActivity.cameraSession.setStorageId(storageId);

                // The visible items change, so the selection is dropped and the grid scrolls back
                // to the top.
                selectedIds.clear();
                clearSelection();

                thumbAdapter.notifyDataSetChanged();
                updateEmptyState();
                invalidateOptionsMenu();
                gridView.scrollToPosition(0);
                updateHeaderDate();
                ConnectActivity.trackEvent("Grid", "sdcard_all");
            }
            return true;
        }else if(id == R.id.action_sdcard_1){
            sdCardIndex = 1;
            invalidateOptionsMenu();
            if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected() && gridReady){
                int storageId = -1;
                if(sdCardIndex >= 0 && storageIds.size() > sdCardIndex) storageId = storageIds.get(sdCardIndex);
                ConnectActivity.cameraSession.setStorageId(storageId);

                selectedIds.clear();
                clearSelection();

                thumbAdapter.notifyDataSetChanged();
                updateEmptyState();
                invalidateOptionsMenu();
                gridView.scrollToPosition(0);
                updateHeaderDate();
                ConnectActivity.trackEvent("Grid", "sdcard_1");
            }
            return true;
        }else if(id == R.id.action_sdcard_2){
            sdCardIndex = -1;
            invalidateOptionsMenu();
            if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected() && gridReady){
                int storageId = -1;
                if(sdCardIndex >= 0 && storageIds.size() > sdCardIndex) storageId = storageIds.get(sdCardIndex);
                ConnectActivity.cameraSession.setStorageId(storageId);

                selectedIds.clear();
                clearSelection();

                thumbAdapter.notifyDataSetChanged();
                updateEmptyState();
                invalidateOptionsMenu();
                gridView.scrollToPosition(0);
                updateHeaderDate();
                ConnectActivity.trackEvent("Grid", "sdcard_2");
            }
            return true;
        }else if(id == R.id.action_disconnect){
            ConnectActivity.trackEvent("Grid", "Action_Disconnect");
            clearSelection();

            if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected()){
                ConnectActivity.cameraSession.disconnect();
            }
            return true;
        }else if(id == R.id.action_subscription){
            ConnectActivity.trackEvent("Grid", "action_subscription");
            clearSelection();

            // The subscription item hands control to the payment provider's onResume.
            paymentProvider.onResume();
            return true;
        }else if(id == R.id.action_selection_mode){
            // Handle 0 starts selection with nothing checked.
            enterSelection(0);
            return true;
        }else if(id == R.id.action_cancel_selection){
            clearSelection();
            return true;
        }else if(id == R.id.action_autodownload){
            // Switching on goes through a folder picker, so the flag changes when the result
            // arrives in onActivityResult 6031.
            toggleAutoDownload();
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Listener callbacks check resumed and skip grid updates while paused.
        resumed = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        boolean lversion = sharedPreferences.getBoolean("lvsupported", false);

        MenuItem partyMenuItem = menu.findItem(R.id.action_start_partymode);
        if (partyMenuItem != null) {
            boolean isVisible = false;
            if(ConnectActivity.cameraSession != null &&
                    ConnectActivity.cameraSession.hasEventSupport() &&
                    ConnectActivity.cameraSession.canCapture() &&
                    (ConnectActivity.hasAnyAccess() || ConnectActivity.hasLite && lversion)){
                isVisible = true;
            }
            boolean isEnabled = false;
            if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected() && ConnectActivity.cameraSession.hasEventSupport()){
                isEnabled = true;
            }
            partyMenuItem.setVisible(isVisible);
            partyMenuItem.setEnabled(isEnabled);
            // Disabled icons are dimmed to alpha 70, the same value setIconEnabled uses.
            partyMenuItem.getIcon().setAlpha(isEnabled ? 255 : 70);
        }

        MenuItem reloadPicsMenuItem = menu.findItem(R.id.action_reloadpics);
        if(reloadPicsMenuItem != null){
            // Reload shows for a connected camera with a handle list when the camera has no event
            // support, or after loading was skipped (neither ready nor waiting for a reload).
            reloadPicsMenuItem.setVisible(ConnectActivity.cameraSession != null &&
                    ConnectActivity.cameraSession.isConnected() &&
                    ConnectActivity.cameraSession.getHandles() != null &&
                    (!ConnectActivity.cameraSession.hasEventSupport() || (!gridReady && !needsReload)));
        }

        MenuItem purchaseMenuItem = menu.findItem(R.id.action_purchase);
        if(purchaseMenuItem != null){
            // The purchase item needs a finished trial check and no full purchase. A subscription
            // counts only while it is active. Lite users see it only with lvsupported on and no
            // upgrade.
            purchaseMenuItem.setVisible(ConnectActivity.trialChecked &&
                    !ConnectActivity.hasPurchased && (!ConnectActivity.hasSubscription || !ConnectActivity.subscriptionActive) && (!ConnectActivity.hasLite || lversion && !ConnectActivity.hasUpgrade));
        }

        boolean canLiveView = false;
        if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected()){
            if(ConnectActivity.cameraSession.isCameraIdle()){
                if(ConnectActivity.cameraSession.isLiveViewSupported()){
                    canLiveView = true;
                }
            }
        }

        MenuItem liveViewMenuItem = menu.findItem(R.id.action_start_liveview);
        if(liveViewMenuItem != null){
            boolean isVisible = false;
            // Live view is visible with access and an available, idle camera, but enabled only
            // when canLiveView also holds.
            if(ConnectActivity.hasAnyAccess() && ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isLiveViewAvailable() && ConnectActivity.cameraSession.isCameraIdle()){
                isVisible = true;
            }

            boolean isEnabled = canLiveView;
            liveViewMenuItem.setVisible(isVisible);
            liveViewMenuItem.setEnabled(isEnabled);
            liveViewMenuItem.getIcon().setAlpha(isEnabled ? 255 : 70);
        }

        MenuItem photoBoothMenuItem = menu.findItem(R.id.action_start_photobooth);
        if(photoBoothMenuItem != null){
            boolean isVisible = false;
            // The photo booth also needs event support to be visible.
            if(ConnectActivity.hasAnyAccess() && ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isPhotoBoothAvailable() && ConnectActivity.cameraSession.isCameraIdle() && ConnectActivity.cameraSession.hasEventSupport()){
                isVisible = true;
            }
            boolean isEnabled = canLiveView;
            photoBoothMenuItem.setVisible(isVisible);
            photoBoothMenuItem.setEnabled(isEnabled);
            photoBoothMenuItem.getIcon().setAlpha(isEnabled ? 255 : 70);
        }

        MenuItem deviceInfoMenuItem = menu.findItem(R.id.action_device_info);
        if (deviceInfoMenuItem != null) {
            deviceInfoMenuItem.setVisible(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.getDeviceInfo() != null);
        }

        MenuItem disconnectMenuItem = menu.findItem(R.id.action_disconnect);
        if (disconnectMenuItem != null){
            disconnectMenuItem.setVisible(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected());
        }

        MenuItem trialMenuItem = menu.findItem(R.id.action_trial);
        if (trialMenuItem != null){
            trialMenuItem.setVisible(ConnectActivity.trialStarted && !ConnectActivity.hasPurchased && !ConnectActivity.hasSubscription && !ConnectActivity.trialRunning &&
                    (!ConnectActivity.hasLite || lversion && !ConnectActivity.hasUpgrade));
        }

        MenuItem subScriptionMenuItem = menu.findItem(R.id.action_subscription);
        if(subScriptionMenuItem != null){
            subScriptionMenuItem.setVisible(ConnectActivity.trialChecked && ConnectActivity.hasSubscription && ConnectActivity.subscriptionActive);
        }

        boolean showSelectionMode = false;
        // Selection, auto-download and storage actions need a loaded grid, a connection and a
        // trial or purchase.
        if (selectionEnabled && ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected() && ConnectActivity.hasTrialOrPurchase()) {
            showSelectionMode = true;
        }
        MenuItem selectionModeMenuItem = menu.findItem(R.id.action_selection_mode);
        if (selectionModeMenuItem != null) {
            // Entering selection mode is offered only when at least one item is visible; the
            // cancel item shows only during selection.
            selectionModeMenuItem.setVisible(showSelectionMode && !selectionMode && ConnectActivity.cameraSession.getVisibleCount() > 0);
            selectionModeMenuItem.setEnabled(gridReady);
        }
        MenuItem cancelSelectionMenuItem = menu.findItem(R.id.action_cancel_selection);
        if (cancelSelectionMenuItem != null) {
            cancelSelectionMenuItem.setVisible(showSelectionMode && selectionMode);
            cancelSelectionMenuItem.setEnabled(gridReady);
        }
        MenuItem autoDownload = menu.findItem(R.id.action_autodownload);
        if(autoDownload != null){
            boolean isActive = false;
            if(showSelectionMode && ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.canAutoDownload() && ConnectActivity.cameraSession.hasEventSupport()) isActive = true;
            autoDownload.setVisible(isActive);
            SwitchCompat sw = (SwitchCompat) autoDownload.getActionView();
            // The listener is detached before setChecked, so syncing the switch to autoDownloadOn
            // does not call onAutoDownloadToggled and open the picker.
            sw.setOnCheckedChangeListener(null);
            sw.setChecked(autoDownloadOn);
            sw.setOnCheckedChangeListener((button, isChecked) -> {
                this.onAutoDownloadToggled(button, isChecked);
            });
        }
        MenuItem rateMenuItem = menu.findItem(R.id.action_rate);
        if(rateMenuItem != null){
            long connectCount = sharedPreferences.getLong("connectcount", 0);
            boolean appStarted = sharedPreferences.getBoolean("showStartupDialog", false);
            long lastThanks = sharedPreferences.getLong("thanks_timestamp", 0);
            rateMenuItem.setVisible(false);
            // Rate shows for counts 26 to 249 after the first load, or above 250 when no thanks
            // was recorded or more than 120 days (10,368,000,000 ms) have passed. The L suffix
            // keeps that product from overflowing int.
            if(appStarted && connectCount > 25 && connectCount < 250){
                rateMenuItem.setVisible(true);
            }else if(connectCount > 250 && (lastThanks == 0 || (System.currentTimeMillis() - lastThanks) > 120L * 24 * 60 * 60 * 1000)){
                rateMenuItem.setVisible(true);
            }
        }
        MenuItem sdCardAll = menu.findItem(R.id.action_sdcard_all);
        if (sdCardAll != null) {
            boolean isVisible = false;
            // Exactly one sd-card item can be visible, chosen by sdCardIndex, and only with more
            // than one storage id.
            if (selectionEnabled && ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected() && ConnectActivity.cameraSession.getVisibleCount() > 0 && sdCardIndex == -1 && storageIds.size() > 1 && ConnectActivity.hasTrialOrPurchase()) {
                isVisible = true;
            }
            sdCardAll.setVisible(isVisible);
            sdCardAll.setEnabled(gridReady);
        }
        MenuItem sdCard1 = menu.findItem(R.id.action_sdcard_1);
        if (sdCard1 != null) {
            boolean isVisible = false;
            if (selectionEnabled && ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected() && ConnectActivity.cameraSession.getVisibleCount() > 0 && sdCardIndex == 0 && storageIds.size() > 1 && ConnectActivity.hasTrialOrPurchase()) {
                isVisible = true;
            }
            sdCard1.setVisible(isVisible);
            sdCard1.setEnabled(gridReady);
        }
        MenuItem sdCard2 = menu.findItem(R.id.action_sdcard_2);
        if (sdCard2 != null) {
            boolean isVisible = false;
            if (selectionEnabled && ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected() && ConnectActivity.cameraSession.getVisibleCount() > 0 && sdCardIndex == 1 && storageIds.size() > 1 && ConnectActivity.hasTrialOrPurchase()) {
                isVisible = true;
            }
            sdCard2.setVisible(isVisible);
            sdCard2.setEnabled(gridReady);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 30 comes from checkStoragePermission. The snackbar is dismissed, and the user has
        // to repeat the action.
        if(requestCode == 30){
            dismissSnackbar();

            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                showToastMsg("Permission to write storage granted. Try again", 1);
            }else{
                showToastMsg("Permission to write storage denied", 1);
            }
        }
        if(requestCode == 31){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                showToastMsg("Permission to read storage granted. Try again", 1);
            }else{
                showToastMsg("Permission to read storage denied", 1);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume(){
        super.onResume();

        resumed = true;

        // The column count and cell height are recomputed on each resume, so changes made in the
        // settings screen apply.
        applyColumns(getResources().getConfiguration());
        thumbAdapter.notifyDataSetChanged();

        updateEmptyState();
        invalidateOptionsMenu();

        boolean isInDarkTheme = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference overrides the system night mode; without it, the system mode decides.
        darkMode = sharedPreferences.getBoolean("prefDarkmode", isInDarkTheme);

        // 0xFF171717 is the same dark grey as the zoom dimmer, rgb(23, 23, 23).
        gridView.setBackgroundColor(darkMode ? 0xFF171717 : Color.WHITE);
        headerBack.setBackgroundColor(darkMode ? 0xFF171717 : Color.WHITE);
        headerDate.setTextColor(!darkMode ? Color.BLACK : Color.WHITE);

        ImageView gradientView = (ImageView) findViewById(R.id.bottom_gradient);
        gradientView.setImageDrawable(darkMode ? getResources().getDrawable(R.drawable.black_gradient) : getResources().getDrawable(R.drawable.white_gradient));

        // Run again because the dimmed alpha depends on darkMode; this also replaces the click
        // handlers with ones using the new alpha.
        setupFilterButtons();
        if(gridReady && ConnectActivity.hasTrialOrPurchase()){
            setFilterButtonsVisible(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart(){
        super.onStart();
        started = true;
        // Returning to the activity re-enables thumbnail opening in case a viewer launch left it
        // cleared.
        openEnabled = true;
        // activeCount counts started activities; while this one is started the disconnect
        // notification is removed.
        ConnectActivity.activeCount++;

        updateLockNotification();
    }

    @Override
    protected void onStop(){
        // The decrement comes before the check, so polling stops when the last started activity
        // stops.
        ConnectActivity.activeCount--;
        if(ConnectActivity.cameraSession != null && ConnectActivity.activeCount == 0){
            ConnectActivity.cameraSession.stopPolling();
        }
        super.onStop();
        started = false;
    }

    @Override
    public void onOperationCode(short response){
        // Errors that arrive after the activity finished are dropped.
        if(isFinishing() || !alive) return;
        showPtpError(this, response);
    }

    @Override
    public void onPropertyListChanged(short propertyCode, ArrayList<Integer> list){
        // Property -11856 refreshes the menu; -12203 is only logged.
        if(propertyCode == -11856) invalidateOptionsMenu();
        if(propertyCode == -12203) Logger.log("Canon_PowerZoomPosition");
    }

    @Override
    public void onPropertyValue(short code, int value){
        // These three codes only refresh the menu. -11906 sets daylightOverride from value 1 and
        // marks it as known.
        if(code == -11856) invalidateOptionsMenu();
        if(code == -11870) invalidateOptionsMenu();
        if(code == 2) invalidateOptionsMenu();
        if(code == -11906){
            Logger.log("st: " + value);
            daylightOverride = value == 1;
            hasDaylightOverride = true;
        }
    }

    @Override
    public void onStorageIds(List<Integer> storageIds){
        this.storageIds.clear();
        for(Integer id: storageIds){
            Logger.log(BufferAccessor.formatInt(id));
            // The two listed ids are left out of storageIds. The count tracked below is the
            // unfiltered input size.
            if(id.intValue() != 0x00010000 && id.intValue() != 0x00020000){
                this.storageIds.add(id);
            }
        }

        ConnectActivity.trackEventWithLabel("Grid", "storageIds", "" + storageIds.size());
        // A new storage list resets the sd-card choice to the "all" item.
        sdCardIndex = -1;
        invalidateOptionsMenu();
    }

    @Override
    public void onObjectHandles(List<Integer> handles){
        if(ConnectActivity.cameraSession == null) return;
        // Handles arrive after device info, so the title switches to the camera model here.
        if(ConnectActivity.cameraSession.getDeviceInfo() != null){
            getSupportActionBar().setTitle(ConnectActivity.cameraSession.getDeviceInfo().getModel());
        }

        ConnectActivity.trackEventWithLabel("Ptp", "receivedObjectHandles", "" + ConnectActivity.cameraSession.getHandleCount());
        updateEmptyState();
        // loadHandles decides whether onCameraReady runs now or after the remaining infos load.
        loadHandles();
        if(resumed){
            if(ConnectActivity.cameraSession != null){
                ConnectActivity.cameraSession.prepareSession();
            }
            thumbAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onObjectAdded(int handle){
        // Objects added before the grid is ready are neither shown nor queued for auto-download.
        if(!gridReady) return;
        if(resumed){
            ConnectActivity.trackEvent("Ptp", "addedObject");
            ObjectInfo objectInfo = ConnectActivity.cameraSession.getObjectInfo(handle);
            if(objectInfo != null){
                Logger.log("ObjectInfo: " + objectInfo.toString());
                // The new file name is shown in a short toast between "++" marks.
                showToastMsg("++" + objectInfo.getFileName() + "++", 0);
                thumbAdapter.notifyDataSetChanged();
                updateEmptyState();
                invalidateOptionsMenu();
                updateHeaderDate();
            }
        }

        // Only handles the session lists and not yet queued are added, so a repeated event does
        // not download twice.
        if(autoDownloadOn && autoDownloadUri != null && ConnectActivity.cameraSession.getHandleIndex(handle) >= 0 && !autoDownloadQueue.contains(handle)) {
            if(autoDownloadQueue.size() == 0) autoDownloadStart = System.currentTimeMillis();
            autoDownloadQueue.add(handle);

            mainHandler.removeCallbacks(autoDownloadTask);
            // collect new objects for up to 10 seconds or 10 objects before downloading them together
            if(autoDownloadQueue.size() < 10 && (System.currentTimeMillis() - autoDownloadStart) <= 10000){
                // For example, a first object at 0 s schedules the batch for 2 s. A second at 1.5
                // s cancels that and reposts for 3.5 s. An object at 9 s posts min(2000, 1000) ms,
                // so the batch runs at 10 s. The 10th object, or one after 10 s, downloads at
                // once.
                long delay = Math.min(2000, 10000 - (System.currentTimeMillis() - autoDownloadStart));
                mainHandler.postDelayed(autoDownloadTask, delay);
            }else{
                ConnectActivity.trackEventWithLabel("Ptp", "autoDownload", "" + autoDownloadQueue.size());
                ConnectActivity.cameraSession.downloadObjects(autoDownloadQueue, autoDownloadUri, R.mipmap.ic_launcher);
                autoDownloadQueue.clear();
            }
        }
    }

    @Override
    public void onDownloadFinished(int handle){
        ObjectInfo objectInfo = ConnectActivity.cameraSession.getObjectInfo(handle);
        ConnectActivity.trackEventWithLabel("Ptp", "Download finished", objectInfo != null ? objectInfo.getFileName() : "");
        // Only selection mode shows the saved icon, so other modes skip the rebind.
        if(resumed && selectionMode) thumbAdapter.notifyDataSetChanged();
    }

    private void toggleAutoDownload(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Switching off also drops queued handles and any pending batch, and stores the inactive
        // flag.
        if(autoDownloadOn){
            autoDownloadOn = false;
            invalidateOptionsMenu();
            autoDownloadQueue.clear();
            mainHandler.removeCallbacks(autoDownloadTask);
            showToastMsg("autodownload inactive", 0);
            sharedPreferences.edit().putBoolean("isAutoDownloadActive", false).apply();
        }else{
            // The empty listener is unregistered in onActivityResult 6031 or in the dialog
            // callbacks.
            ConnectActivity.cameraSession.registerListener(emptyListener);

            boolean failed = false;

            try {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                // Unlike the bulk download, no initial folder is suggested here.
                startActivityForResult(intent, 6031);
                showToastRes(R.string.select_location, 1);
            }catch(Exception e){
                failed = true;
            }

            if(failed){
                // The fallback dialog starts at the last auto-download folder or at the public
                // Downloads folder.
                String currentPath = sharedPreferences.getString(
                        "lastAutoDirKitKat",
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

                DirectorySelectorDialog.create(
                        currentPath,
                        R.style.MSB_Dialog_Default,
                        new DirectorySelectorDialog.Callback() {
                            @Override
                            public void onCancel() {
                                ConnectActivity.cameraSession.unregisterListener(emptyListener);
                                autoDownloadOn = false;
                                invalidateOptionsMenu();
                            }

                            @Override
                            public void onDirectorySelected(File dir) {
                                CameraSession cameraSession = ConnectActivity.cameraSession;
                                if (cameraSession == null) return;
                                if (!cameraSession.isConnected()) return;

                                // A file URI is stored for the fallback path, while the picker
                                // path stores a tree URI.
                                autoDownloadUri = Uri.fromFile(dir);
                                autoDownloadOn = true;
                                sharedPreferences.edit()
                                        .putString("lastAutoDirKitKat", dir.getAbsolutePath())
                                        .putString("lastAutoDirUri", autoDownloadUri.toString())
                                        .putBoolean("isAutoDownloadActive", true)
                                        .apply();

                                ConnectActivity.cameraSession.unregisterListener(emptyListener);

                                showToastMsg("autodownload active", 0);
                                invalidateOptionsMenu();
                            }
                        }).showDialog(
                        getSupportFragmentManager(), "directoryDialog"
                );
            }
        }
    }

    public static InetAddress resolveHost(String hostname){
        // Blocks the caller for at most 500 ms. Returns null on timeout, on an unknown host, or on
        // any other failure.
        AsyncTask<String, Void, InetAddress> lookupTask = new HostLookupTask();
        InetAddress addr = null;
        try {
            addr = lookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hostname).get(500, TimeUnit.MILLISECONDS);
        }catch(Exception e){}
        return addr;
    }

    private static class PreloadTask extends AsyncTask<HandleBatch, Void, Void>{
        @Override
        protected
        Void doInBackground(HandleBatch... arg0) {
            // Only the first batch is used; preloadHandles always passes exactly one.
            CameraSession cameraSession = ConnectActivity.cameraSession;
            if(cameraSession != null){
                cameraSession.getCache().touchAndPrune(arg0[0].handles);
            }
            return null;
        }
    }

    static class HandleBatch{
        /**
         * Wraps the handle list so it can pass through AsyncTask's typed varargs.
         */
        public ArrayList<Integer> handles;

        HandleBatch(ArrayList<Integer> handles){
            this.handles = handles;
        }
    }

    private static class HostLookupTask extends AsyncTask<String, Void, InetAddress>{
        @Override
        protected
        InetAddress doInBackground(String... args) {
            try {
                // Returns null for an unknown host; other exceptions reach resolveHost's catch.
                return InetAddress.getByName(args[0]);
            } catch (UnknownHostException e) {
                return null;
            }
        }
    }

    /**
     * Binds one thumbnail cell per visible object. The positions it gets are data positions,
     * already translated by HeaderAdapter.
     */
    private class ThumbAdapter extends RecyclerView.Adapter<ThumbAdapter.ThumbHolder> {
        private final Context context;

        public ThumbAdapter(Context context){
            this.context = context;
        }

        public class ThumbHolder extends RecyclerView.ViewHolder {
            /**
             * Handle 0 means the holder has not been bound yet, so there is no thumbnail to
             * release.
             */
            int handle = 0;
            View container;
            ThumbImageView thumb;
            View checkedMark;
            View uncheckedMark;
            TextView nameText;
            ImageView gradientTop;
            ImageView gradientBottom;
            ImageView protectedIcon;
            ImageView savedIcon;
            ImageView savedIconBg;
            View ratingEmpty;
            View ratingFull;
            View star1;
            View star2;
            View star3;
            View star4;
            View star5;

            public ThumbHolder(View view) {
                super(view);
                container = view;
                thumb = (ThumbImageView) view.findViewById(R.id.imgThumb);
                checkedMark = view.findViewById(R.id.checked);
                uncheckedMark = view.findViewById(R.id.unchecked);
                nameText = (TextView) view.findViewById(R.id.txtThumb);

                gradientTop = (ImageView) view.findViewById(R.id.gradient1);
                gradientBottom = (ImageView) view.findViewById(R.id.gradient2);
                protectedIcon = (ImageView) view.findViewById(R.id.protectedicon);
                savedIcon = (ImageView) view.findViewById(R.id.savedicon);
                savedIconBg = (ImageView) view.findViewById(R.id.savedicon_bg);
                ratingEmpty = view.findViewById(R.id.exif_rating_empty);
                ratingFull = view.findViewById(R.id.exif_rating_full);
                star1 = view.findViewById(R.id.star1);
                star2 = view.findViewById(R.id.star2);
                star3 = view.findViewById(R.id.star3);
                star4 = view.findViewById(R.id.star4);
                star5 = view.findViewById(R.id.star5);
            }
        }

        @Override
        public int getItemCount(){
            // Zero items until the grid is ready; after that, the count of objects left visible by
            // the filters.
            if(!gridReady) return 0;
            CameraSession cameraSession = ConnectActivity.cameraSession;
            if(cameraSession == null) return 0;
            return cameraSession.getVisibleCount();
        }

        @Override
        public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType){
            View view = LayoutInflater.from(context).inflate(R.layout.fragment_imagethumb, parent, false);
            return new ThumbHolder(view);
        }

        @Override
        public long getItemId(int position){
            CameraSession cameraSession = ConnectActivity.cameraSession;
            if(cameraSession != null){
                // The object handle is the item id, so with stable ids each cell stays tied to its
                // object across data changes.
                return cameraSession.getObjectHandle(position, false);
            }
            return super.getItemId(position);
        }

        @Override
        public void onBindViewHolder(ThumbHolder holder, @SuppressLint("RecyclerView") int position){
            CameraSession cameraSession = ConnectActivity.cameraSession;
            if(cameraSession == null) return;
            // A recycled holder releases the thumbnail of its previous handle before taking the
            // new one.
            if(holder.handle != 0){
                cameraSession.releaseThumb(holder.handle);
            }
            int handle = ConnectActivity.cameraSession.getObjectHandle(position, false);
            holder.handle = handle;

            // Cells are sized to thumbHeight, about square when the width splits evenly into
            // columns.
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams)holder.container.getLayoutParams();
            lp.height = thumbHeight;
            holder.container.setLayoutParams(lp);

            holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Long presses are not consumed while disconnected.
                    if (ConnectActivity.cameraSession == null) return false;
                    if (!ConnectActivity.cameraSession.isConnected()) return false;

                    if (selectionMode) {
                        selectedIds.add(holder.handle);
                        changedIds.add(holder.handle);

                        // extend the selection to the nearest selected item before this one
                        int lastPos = position - 1;
                        // For example, with position 2 selected, a long press on 6 adds 3, 4 and
                        // 5. The search stops at the first selected item found, so only the
                        // nearest gap is filled.
                        while (lastPos >= 0) {
                            if (!selectedIds.contains(ConnectActivity.cameraSession.getObjectHandle(lastPos, false))) {
                                lastPos--;
                                continue;
                            }
                            for (int p1 = lastPos + 1; p1 < position; p1++){
                                int h = ConnectActivity.cameraSession.getObjectHandle(p1, false);
                                selectedIds.add(h);
                                changedIds.add(h);
                            }
                            break;
                        }

                        // and to the nearest selected item after this one
                        lastPos = position + 1;
                        // For example, a long press on 6 with 9 selected adds 8 and 7. When no
                        // later item is selected, nothing is added after the pressed item.
                        while (lastPos < ConnectActivity.cameraSession.getVisibleCount()) {
                            if (!selectedIds.contains(ConnectActivity.cameraSession.getObjectHandle(lastPos, false))) {
                                lastPos++;
                                continue;
                            }
                            for (int p1 = lastPos - 1; p1 > position; p1--){
                                int h = ConnectActivity.cameraSession.getObjectHandle(p1, false);
                                selectedIds.add(h);
                                changedIds.add(h);
                            }
                            break;
                        }

                        thumbAdapter.notifyDataSetChanged();
                        updateBottomToolbar();
                        updateHeaderCheckmarks();
                        return true;
                    }
                    // Outside selection mode a long press starts selection with this item, but
                    // only with a trial or purchase. position is the one captured at bind time and
                    // is checked against the visible count.
                    if (ConnectActivity.hasTrialOrPurchase()) {
                        if (position >= 0 && position < ConnectActivity.cameraSession.getVisibleCount()) {
                            int handle = ConnectActivity.cameraSession.getObjectHandle(position, false);
                            enterSelection(handle);
                        }
                    }
                    return true;
                }
            });

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored until the grid is ready.
                    if(!gridReady) return;

                    Log.d(tag, "click " + position);
                    if (selectionMode) {
                        if (!selectedIds.contains(holder.handle)) {
                            selectedIds.add(holder.handle);
                            changedIds.add(holder.handle);
                        } else {
                            ArrayList<Integer> list = new ArrayList<>();
                            list.add(holder.handle);
                            selectedIds.removeAll(list);
                            // Deselected handles also go into changedIds, so their cells animate
                            // back to full size.
                            changedIds.add(holder.handle);
                        }
                        updateBottomToolbar();
                        thumbAdapter.notifyDataSetChanged();
                        updateHeaderCheckmarks();
                        return;
                    }
                    if (!openEnabled) return;
                    // Cleared here and restored by the overlay cleanup or after the plain launch
                    // below, so a double tap opens only one viewer.
                    openEnabled = false;

                    // The zoom animation runs only for a real bitmap already drawn in the cell;
                    // otherwise the viewer opens directly.
                    if(holder.container != null && holder.thumb != null && holder.thumb.getDrawable() != null && !holder.thumb.isPlaceholder()){

                        Drawable drawable = holder.thumb.getDrawable();
                        // A copy of the thumbnail is laid over the grid in the grid's parent, at
                        // the bitmap's own size, and animated from the cell to the centre of the
                        // screen.
                        ThumbImageView imageView = new ThumbImageView(GridActivity.this);
                        imageView.setImageBitmap(holder.thumb.getBitmap());

                        int origWidth = drawable.getIntrinsicWidth();
                        int origHeight = drawable.getIntrinsicHeight();
                        int imageWidth = holder.thumb.getWidth();
                        int imageHeight = holder.thumb.getHeight();

                        ViewGroup parent = (ViewGroup) gridView.getParent();
                        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

                        View dimmerView = new View(GridActivity.this);
                        dimmerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        dimmerView.setBackgroundColor(Color.rgb(23, 23, 23));
                        dimmerView.setAlpha(0.0f);
                        parent.addView(dimmerView);

                        imageView.setLayoutParams(new RelativeLayout.LayoutParams(origWidth, origHeight));
                        // In right-to-left layouts the cell x is shifted by the parent width
                        // before positioning the overlay.
                        imageView.setX(holder.container.getX() - (rtl ? parent.getWidth() : 0));
                        imageView.setY(holder.container.getY() + gridView.getY());
                        imageView.setVisibility(View.INVISIBLE);

                        parent.addView(imageView);

                        float startX = imageView.getX();
                        float startY = imageView.getY();

                        // The start scale matches CENTER_CROP. For example, a 160x120 bitmap in a
                        // 270x270 cell gives 1.69 and 2.25, so 2.25 fills the cell.
                        float scaleX = (float) imageWidth / origWidth;
                        float scaleY = (float) imageHeight / origHeight;
                        float scale = Math.max(scaleY, scaleX);

                        // The end scale fits the whole bitmap in the parent. For example, 160x120
                        // in 1080x1920 gives 6.75 and 16, so 6.75 fits the width.
                        float scaleXFrame = (float) parent.getWidth() / origWidth;
                        float scaleYFrame = (float) parent.getHeight() / origHeight;
                        float scaleFrame = Math.min(scaleXFrame, scaleYFrame);

                        // The pivot is the centre of the unscaled overlay, so scaling does not
                        // shift its centre.
                        ScaleAnimation scaleAnimation = new ScaleAnimation(
                                scale, scaleFrame, scale, scaleFrame,
                                startX + (float)origWidth / 2, startY + (float)origHeight / 2);

                        // The start offsets put the overlay's centre on the cell's centre; the end
                        // offsets put it on the parent's centre. The signs flip for right-to-left
                        // layouts.
                        float imageXOffset = (float)origWidth / (rtl ? 2 : -2) + (float) imageWidth / 2;
                        float frameXOffset = -startX + (float)(parent.getWidth() - origWidth) / (rtl ? -2 : 2);
                        float imageYOffset = (float) imageHeight / 2 - (float) origHeight / 2;
                        float frameYOffset = -startY + (float) parent.getHeight() / 2 - (float) origHeight / 2;

                        TranslateAnimation animation = new TranslateAnimation(
                                imageXOffset,
                                frameXOffset,
                                imageYOffset,
                                frameYOffset
                        );

                        AnimationSet animationSet = new AnimationSet(true);

                        animationSet.setAnimationListener(new Animation.AnimationListener() {
                            private void cleanup(ViewGroup parent, ThumbImageView imageView, View dimmerView){
                                parent.removeView(imageView);
                                parent.removeView(dimmerView);
                                openEnabled = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The overlay stays invisible until the animation starts, and the
                                // dark backdrop fades in over 280 ms.
                                imageView.setVisibility(View.VISIBLE);
                                dimmerView.setAlpha(0.0f);
                                dimmerView.animate().alpha(1.0f).setDuration(280);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                dimmerView.setAlpha(1.0f);

                                // When the grid stopped being ready during the animation, the
                                // overlay is removed and nothing opens.
                                if(!gridReady){
                                    parent.removeView(imageView);
                                    parent.removeView(dimmerView);
                                    openEnabled = true;
                                    return;
                                }

                                Intent intent = new Intent(GridActivity.this, ImageViewerActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // The data position is passed, and the viewer sends back the
                                // position it ended on under request code 2020.
                                intent.putExtra("position", position);
                                startActivityForResult(intent, 2020);
                                overridePendingTransition(0, 0);

                                // The overlay stays until the viewer covers it: 1100 ms on the
                                // first opening, 600 ms after that. Cleanup also re-enables
                                // tapping.
                                parent.postDelayed(() -> {
                                    cleanup(parent, imageView, dimmerView);
                                }, firstOpen ? 1100 : 600);
                                firstOpen = false;
                            }
                        });

                        // fillAfter keeps the last frame in place until the overlay is removed;
                        // the whole zoom takes 300 ms.
                        animationSet.setFillAfter(true);
                        animationSet.setDuration(300);

                        animationSet.addAnimation(scaleAnimation);
                        animationSet.addAnimation(animation);

                        imageView.startAnimation(animationSet);
                        return;
                    }

                    // The plain launch gets no result, so returning from the viewer does not
                    // scroll the grid.
                    Intent intent = new Intent(GridActivity.this, ImageViewerActivity.class);
                    intent.putExtra("position", position);
                    startActivity(intent);
                    openEnabled = true;
                }
            });

            if(holder.nameText != null){
                // The name stays hidden until an info is known; the text is 12 sp for 3 or fewer
                // columns and 10 sp otherwise.
                holder.nameText.setVisibility(View.GONE);

                int columns = layoutManager.getSpanCount();
                holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, columns <= 3 ? 12 : 10);
            }
            // Every overlay is reset first, because the holder may still show another object's
            // state.
            if(holder.gradientTop != null) holder.gradientTop.setVisibility(View.GONE);
            if(holder.gradientBottom != null) holder.gradientBottom.setVisibility(View.GONE);
            if(holder.protectedIcon != null) holder.protectedIcon.setVisibility(View.GONE);

            if(holder.ratingFull != null) holder.ratingFull.setVisibility(View.GONE);
            if(holder.ratingEmpty != null) holder.ratingEmpty.setVisibility(View.GONE);

            ObjectInfo objectInfo = ConnectActivity.cameraSession.getObjectInfo(handle);

            holder.savedIcon.setVisibility(View.GONE);
            holder.savedIconBg.setVisibility(View.GONE);
            // Selected cells are shown at 0.7 scale with a check mark, others at full size with an
            // empty mark.
            if (selectionMode) {
                boolean flag = selectedIds.contains(handle);
                holder.checkedMark.setVisibility(flag ? View.VISIBLE : View.GONE);
                holder.uncheckedMark.setVisibility(!flag ? View.VISIBLE : View.GONE);
                if(flag){
                    // Changed handles animate once and are removed from changedIds, so later
                    // rebinds set the scale directly.
                    if(changedIds.contains(holder.handle)){
                        float scale = 0.7f;
                        scaleUpPost(holder.thumb, scale);
                        ArrayList<Integer> list = new ArrayList<>();
                        list.add(holder.handle);
                        changedIds.removeAll(list);
                    }else{
                        float scale = 0.7f;
                        holder.thumb.setScaleX(scale);
                        holder.thumb.setScaleY(scale);
                    }
                }else{
                    if(changedIds.contains(holder.handle)){
                        float scale = 0.7f;
                        scaleDownPost(holder.thumb, scale);
                        ArrayList<Integer> list = new ArrayList<>();
                        list.add(holder.handle);
                        changedIds.removeAll(list);
                    }else{
                        float scale = 1;
                        holder.thumb.setScaleX(scale);
                        holder.thumb.setScaleY(scale);
                    }
                }

                // The saved icon shows only in selection mode, when the cached file name matches
                // the camera's.
                if(isFileMatching(handle)){
                    holder.savedIcon.setVisibility(View.VISIBLE);
                    holder.savedIconBg.setVisibility(View.VISIBLE);
                }
            } else {
                float scale = 1;
                holder.thumb.setScaleX(scale);
                holder.thumb.setScaleY(scale);
                holder.checkedMark.setVisibility(View.GONE);
                holder.uncheckedMark.setVisibility(View.GONE);
            }

            // Objects with info show their name over the bottom gradient; the lock icon follows
            // the object's protected flag.
            if(objectInfo != null && holder.nameText != null){
                holder.gradientBottom.setVisibility(View.VISIBLE);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(objectInfo.getFileName());
            }
            if(objectInfo != null && holder.protectedIcon != null && objectInfo.isProtected()){
                holder.protectedIcon.setVisibility(View.VISIBLE);
            }

            ExifInfo exifInfo = ConnectActivity.cameraSession.getExifInfo(handle);
            if(exifInfo != null && exifInfo.rating > 0){
                holder.gradientTop.setVisibility(View.VISIBLE);

                // All five stars are hidden first, then the first n are shown, so a rating above 5
                // shows five stars.
                holder.star1.setVisibility(View.INVISIBLE);
                holder.star2.setVisibility(View.INVISIBLE);
                holder.star3.setVisibility(View.INVISIBLE);
                holder.star4.setVisibility(View.INVISIBLE);
                holder.star5.setVisibility(View.INVISIBLE);
                holder.ratingEmpty.setVisibility(View.VISIBLE);
                holder.ratingFull.setVisibility(View.VISIBLE);
                if(exifInfo.rating >= 1) holder.star1.setVisibility(View.VISIBLE);
                if(exifInfo.rating >= 2) holder.star2.setVisibility(View.VISIBLE);
                if(exifInfo.rating >= 3) holder.star3.setVisibility(View.VISIBLE);
                if(exifInfo.rating >= 4) holder.star4.setVisibility(View.VISIBLE);
                if(exifInfo.rating >= 5) holder.star5.setVisibility(View.VISIBLE);
            }

            holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Without a cached bitmap the cell is cleared at once, so a recycled holder does not
            // show the previous picture while the request runs.
            Bitmap bitmap = ConnectActivity.cameraSession.getCachedThumbnail(handle);
            if(bitmap != null){
                holder.thumb.setImageBitmap(bitmap);
            }else{
                holder.thumb.setImageBitmap(null);
                ConnectActivity.cameraSession.requestThumbnail(handle, new ThumbnailListener() {
                    @Override
                    public void onThumbnail(int handle, Bitmap thumbnail, boolean isCached) {
                        if(!alive) return;
                        if(isFinishing()) return;
                        if(ConnectActivity.cameraSession == null) return;
                        // The holder may have been rebound to another object while the request was
                        // running; the late bitmap is then dropped.
                        if(holder.handle != handle) return;

                        holder.thumb.setImageBitmap(thumbnail);
                        if(!isCached){
                            // Only bitmaps that were not cached fade in; cached ones appear at
                            // once.
                            fadeIn(holder.thumb, 250);
                        }

                        // Info and rating may have arrived since the bind, so the overlays are
                        // filled in again here.
                        ObjectInfo objectInfo = ConnectActivity.cameraSession.getObjectInfo(handle);
                        if(objectInfo != null){
                            holder.gradientBottom.setVisibility(View.VISIBLE);
                            holder.nameText.setVisibility(View.VISIBLE);
                            holder.nameText.setText(objectInfo.getFileName());
                            holder.protectedIcon.setVisibility(objectInfo.isProtected() ? View.VISIBLE : View.GONE);
                        }
                        ExifInfo exifInfo = ConnectActivity.cameraSession.getExifInfo(handle);
                        if(exifInfo != null && exifInfo.rating > 0){
                            holder.gradientTop.setVisibility(View.VISIBLE);

                            holder.star1.setVisibility(View.INVISIBLE);
                            holder.star2.setVisibility(View.INVISIBLE);
                            holder.star3.setVisibility(View.INVISIBLE);
                            holder.star4.setVisibility(View.INVISIBLE);
                            holder.star5.setVisibility(View.INVISIBLE);
                            holder.ratingEmpty.setVisibility(View.VISIBLE);
                            holder.ratingFull.setVisibility(View.VISIBLE);

                            if(exifInfo.rating >= 1) holder.star1.setVisibility(View.VISIBLE);
                            if(exifInfo.rating >= 2) holder.star2.setVisibility(View.VISIBLE);
                            if(exifInfo.rating >= 3) holder.star3.setVisibility(View.VISIBLE);
                            if(exifInfo.rating >= 4) holder.star4.setVisibility(View.VISIBLE);
                            if(exifInfo.rating >= 5) holder.star5.setVisibility(View.VISIBLE);
                        }
                    }
                }, false);
            }
        }
    }

    /**
     * Wraps ThumbAdapter and inserts a full-width date row before every date section except the
     * first. sections is keyed by adapter position, and the translation methods below map between
     * adapter and data positions.
     */
    public class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * When the wrapped adapter is empty, no header rows are reported either.
         */
        private boolean hasData = true;
        private SparseArray<SectionHeader> sections = new SparseArray<>();
        private RecyclerView.Adapter wrapped;
        private final Context context;
        private RecyclerView recycler;

        public HeaderAdapter(Context context, RecyclerView recycler, RecyclerView.Adapter base) {
            this.wrapped = base;
            this.context = context;
            this.recycler = recycler;

            base.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged(){
                    // A full change rebuilds the sections from the session's date list before
                    // notifying the RecyclerView.
                    hasData = wrapped.getItemCount() > 0;
                    rebuildSections();
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    hasData = wrapped.getItemCount() > 0;
                    // Range changes are forwarded without rebuilding the sections.
                    notifyItemRangeChanged(positionStart, itemCount);
                }
            });

            GridLayoutManager layoutManager = (GridLayoutManager) this.recycler.getLayoutManager();
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Header rows take the whole row; items take one column.
                    return isHeader(position) ? layoutManager.getSpanCount() : 1;
                }
            });
        }

        private void onHeaderCheckClick(int adapterPosition, View view_){
            // The same three-step cycle as onHeaderClick, applied to the section of the header row
            // that was tapped.
            if(!isRangeSelected(adapterPosition)){
                if(isPartiallySelected(adapterPosition)){
                    selectFollowing(adapterPosition);
                } else {
                    selectPreceding(adapterPosition);
                }
            }else{
                deselectRange(adapterPosition);
            }

            thumbAdapter.notifyDataSetChanged();
            updateBottomToolbar();
            updateHeaderCheckmarks();
        }

        public CharSequence getSectionTitle(int position){
            // Returns an empty label for positions that are not headers.
            SectionHeader section = sections.get(position);
            if(section != null){
                return section.getLabel();
            }
            return "";
        }

        public boolean isHeader(int position){ return sections.get(position) != null; }

        public int toAdapterPosition(int dataPosition){
            // Each header at or before the data position shifts it by one. For example, with
            // headers for data indices 5 and 12, data position 12 becomes 14.
            int pos = dataPosition;

            for(int i = 0; i < sections.size(); i++){
                if(sections.valueAt(i).index > dataPosition) break;
                pos++;
            }

            return pos;
        }

        public int toDataPosition(int adapterPosition){
            // Header rows have no data position and return -1; the callers read handles only for
            // non-header rows.
            if(isHeader(adapterPosition)){
                return -1;
            }

            // Each header row at or before the adapter position is subtracted. For example, with
            // headers at adapter positions 5 and 13, position 14 maps to data position 12.
            int pos = adapterPosition;

            for(int i = 0; i < sections.size(); i++){
                if(sections.valueAt(i).position > adapterPosition) break;
                pos--;
            }

            return pos;
        }

        public void rebuildSections(){
            // Rebuilt from scratch from the session's date sections.
            sections.clear();

            CameraSession cameraSession = ConnectActivity.cameraSession;
            if(cameraSession == null) return;

            ArrayList<CameraSession.DateSection> dates = cameraSession.getDateSections();
            if(dates.size() == 0) return;

            // The first date section gets no header row; headers start at dates[1].
            int sectionCount = dates.size() - 1;

            SectionHeader[] headerList = new SectionHeader[sectionCount];

            for(int i = 1; i < dates.size(); i++){
                Date date = dates.get(i).getDate();
                String header = dateFormat.format(date);
                headerList[i-1] = new SectionHeader(dates.get(i).getIndex(), header);
            }

            // each header shifts the following items by one position
            int offset = 0;
            for(int i = 0; i < sectionCount; i++){
                SectionHeader section = headerList[i];
                section.position = section.index + offset;
                sections.append(section.position, section);
                offset++;
            }
        }

        @Override
        public int getItemCount(){
            // Items plus one row per header, or zero when the wrapped adapter is empty.
            return hasData ? wrapped.getItemCount() + sections.size() : 0;
        }

        @Override
        public long getItemId(int position){
            // Header ids count down from Integer.MAX_VALUE by section rank; item ids are the
            // object handles.
            return isHeader(position) ? Integer.MAX_VALUE - sections.indexOfKey(position) : wrapped.getItemId(toDataPosition(position));
        }

        @Override
        public int getItemViewType(int position){
            // Type 0 is a header; item types are shifted up by one and shifted back in
            // onCreateViewHolder.
            return isHeader(position) ? 0 : wrapped.getItemViewType(toDataPosition(position)) + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
            if(isHeader(position)){
                HeaderHolder view = (HeaderHolder) holder;
                view.dateText.setText(sections.get(position).label);
                view.dateText.setTextColor(darkMode ? Color.WHITE : Color.BLACK);
                // The tap handler is attached only in selection mode, using the position captured
                // at bind.
                if(selectionMode) {
                    view.clickTarget.setOnClickListener((View v) -> {
                        onHeaderCheckClick(position, v);
                    });
                    if (!isRangeSelected(position)) {
                        view.checkedMark.setVisibility(View.GONE);
                        if(isPartiallySelected(position)){
                            view.newMark.setVisibility(View.VISIBLE);
                            view.uncheckedMark.setVisibility(View.GONE);
                        }else{
                            view.uncheckedMark.setVisibility(View.VISIBLE);
                            view.newMark.setVisibility(View.GONE);
                        }
                    } else {
                        view.checkedMark.setVisibility(View.VISIBLE);
                        view.uncheckedMark.setVisibility(View.GONE);
                        view.newMark.setVisibility(View.GONE);
                    }
                }else{
                    view.newMark.setVisibility(View.GONE);
                    view.uncheckedMark.setVisibility(View.GONE);
                    view.checkedMark.setVisibility(View.GONE);
                }
            }else{
                // Items are bound with their data position, so ThumbAdapter reads the right
                // handle.
                wrapped.onBindViewHolder(holder, toDataPosition(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type){
            if(type == 0){
                View view = LayoutInflater.from(context).inflate(R.layout.fragment_gridheader, parent, false);
                return new HeaderHolder(view);
            }
            return wrapped.onCreateViewHolder(parent, type - 1);
        }

        public class SectionHeader{
            /**
             * position is the header's adapter position and index is the data position of the
             * section's first item; rebuildSections fills in position.
             */
            int position;
            int index;
            CharSequence label;

            public SectionHeader(int index, CharSequence label){
                this.index = index;
                this.label = label;
            }

            public CharSequence getLabel(){
                return label;
            }
        }

        public class HeaderHolder extends RecyclerView.ViewHolder{
            public TextView dateText;
            public View checkedMark;
            public View uncheckedMark;
            public View newMark;
            public View clickTarget;

            HeaderHolder(View view) {
                super(view);
                dateText = (TextView) view.findViewById(R.id.txtHeaderDate);
                checkedMark = view.findViewById(R.id.checked);
                uncheckedMark = view.findViewById(R.id.unchecked);
                newMark = view.findViewById(R.id.checkednew);
                // The whole header row is the tap target for the section checkmark.
                clickTarget = view;
            }
        }
    }
}
