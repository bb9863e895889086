/*
 * Runs the live-view remote screen. It shows frames from the shared ConnectActivity.cameraSession,
 * lays wheels and buttons for camera settings over them, and turns taps, drags, pinches and key
 * presses into focus, zoom, bracketing and capture commands. Frames flow through thumbnailLoader:
 * the session passes each frame to onResult, which sizes liveImage on the first frame, draws focus
 * boxes, filters, rotates and samples the image, then posts pollOnce to ask for the next frame.
 * Setting changes arrive through onPropertyValue and onPropertyListChanged, which refresh the
 * matching control and call onShutterReleased to recompute which controls are visible. Most state
 * sits in fields shared by these callbacks and the uiHandler runnables; cameraController is
 * created in onCreate, and many callbacks check it or canNavigate before touching views. onResume
 * and onPause flip busy, which gates frame requests, and register or drop this activity as the
 * session listener.
 */
package com.ralrovik.cameraconnectcast;

import analysis.ExposureFilter;
import analysis.FocusPeakingFilter;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.camera.CameraSession;
import app.camera.DeviceEventListener;
import app.camera.ObjectInfo;
import app.camera.ThumbnailCallback;
import app.camera.ThumbnailData;
import app.camera.ThumbnailListener;
import app.camera.ThumbnailLoader;
import app.camera.ValueCallback;
import app.camera3.BaseCameraController;
import app.camera3.IntervalTimer;
import app.flash.FlashDialogFragment;
import app.flash.IntervalDialog;
import app.logging.Logger;
import app.solnevia.BufferAccessor;
import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.commonlib.views.CircleProgressView;
import com.ralrovik.commonlib.views.HistogramView;
import com.ralrovik.commonlib.views.ScaleDetector;
import com.ralrovik.commonlib.views.ThumbImageView;
import com.ralrovik.commonlib.views.TouchHandler;
import com.ralrovik.commonlib.views.TouchImageView;
import com.ralrovik.commonlib.views.WheelView;
import com.ralrovik.lvimpl.views.AudioLevelView;
import com.ralrovik.lvimpl.views.BracketingView;
import com.ralrovik.lvimpl.views.HorizontView;
import com.ralrovik.lvimpl.views.OverlayView;
import com.ralrovik.lvimpl.views.VerticalPitchView;
import dialog.FocusBracketingDialog;
import filters.ContrastFilter;
import filters.EffectApplier;
import filters.ImageFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

/**
 * The activity passes itself twice to BaseCameraController.createController in onCreate and
 * registers itself with the session in onResume. Most overrides below are callbacks from the
 * session or the controller, and each runs against the view fields bound in onCreate.
 */
public class LiveViewActivity extends AppCompatActivity implements DeviceEventListener, BaseCameraController.ControllerListener {

    /**
     * Log tag, used only by the debug line in thumbListener.onThumbnail.
     */
    private static final String TAG = "Lv";

    /**
     * The elapsed-time label is refreshed about twice a second, so the shown seconds lag the clock
     * by at most about half a second.
     */
    private static final long ELAPSED_UPDATE_INTERVAL_MS = 499;

    /**
     * Fallback labels for the exposure wheel when the camera reports no exposure values. There are
     * 31 entries, with two "." fillers between whole steps, so index 15 is "0";
     * updateExposureWheel and updateAfModeButton select 15 for that reason.
     */
    private static final ArrayList<String> emptyItems = new ArrayList<>();
    /**
     * Current zoom step. 0 means not zoomed, which is what isZoomedIn tests. zoomIn and zoomOut
     * keep it between 0 and cameraController.getCount() and pass each new value to setFlashMode.
     * Several paths reset it straight to 0.
     */
    private int zoomLevel;
    private ImageButton speedliteButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ProgressBar loadingBar;
    private WheelView exposureWheel;
    private WheelView colorTempWheel;
    /**
     * topMargin, bottomMargin, leftMargin and rightMargin are set once in onCreate from the
     * orientation (35/50/60/60 dp in landscape, 5/5/6/6 dp otherwise). setFocusPoint and the
     * gesture listener clamp the focus frame inside them.
     */
    private int topMargin;
    private WheelView apertureWheel;
    private WheelView isoWheel;
    /**
     * Index into infoScreenModes. It is restored from the "currentInfoScreen" preference, reset to
     * 0 when out of range, and changed only through applyInfoScreenSettings.
     */
    private int infoScreenIndex;
    private int bottomMargin;
    private WheelView shutterWheel;
    private BracketingView bracketingView;
    /**
     * Index into overlayPatterns, persisted as "currentOverlay". Index 4 (Horizont) is the one
     * that lets onShutterReleased show the level views.
     */
    private int overlayIndex;
    /**
     * Raw camera values behind the exposure wheel, in the same order as its labels. When the
     * session has no exposure list, updateExposureWheel stores getAvailableApertures here instead
     * and the wheel shows emptyItems.
     */
    private ArrayList<Integer> exposureValues;
    private ArrayList<Integer> isoValues;
    /**
     * Index into effectFilters, persisted as "currentFilter". Entries 0 and 4 have no ImageFilter.
     * Index 4 is handled by tinting the whole window in applyRedNightFilter rather than per frame.
     */
    private int filterIndex;
    private int leftMargin;
    private ArrayList<Integer> shutterValues;
    private ImageButton captureButton;
    /**
     * Set while a scroll gesture is in progress and cleared when the finger lifts. While it is
     * true, onResult forces the rotation angle to 0, so the preview does not switch orientation
     * under a dragging finger.
     */
    private boolean histogramOn;
    private ImageButton formatButton;
    private ArrayList<Integer> colorTempValues;
    private int rightMargin;
    /**
     * The camera's bracketing step list from getBracketingSteps. isBracketingReady needs it
     * non-null, and the pinch detector picks values from it once bracketing is ready.
     */
    private ArrayList<Integer> bracketSteps;
    /**
     * Circular progress indicator driven by countdownTimer.
     */
    CircleProgressView circleProgress;
    private int exposureIndex;
    private int isoIndex;
    private int shutterIndex;
    /**
     * Sensor height that, together with currentIndex as sensor width, maps between camera
     * coordinates and view coordinates. onResult fills both from the frame's preview size, or uses
     * 6000x4000 when that size is out of range.
     */
    private int previewHeight;
    private int apertureIndex;
    private ImageButton wbButton;
    private int colorTempIndex;

    /**
     * On-screen height of the image content inside liveImage, computed as liveImage width divided
     * by the image aspect once layout has finished. It is the vertical reference for every
     * focus-frame and focus-box position.
     */
    private int liveViewHeight;
    private RecyclerView buttonListView;
    private ImageButton meteringButton;
    /**
     * focusFrameX and focusFrameY hold the frame position last given to moveFocusFrame, in
     * liveImage coordinates without liveImageOffsetY. Drag and zoom moves start from them, and
     * onResult compares new crop positions against them.
     */
    private float focusFrameX;
    private RecyclerView thumbList;
    private float focusFrameY;
    BaseCameraController cameraController;
    /**
     * True while the full-image preview panel (previewImage and its close button) is shown. The
     * back handlers and most clicks close it first.
     */
    private boolean leftPanelOpen;
    /**
     * Object handles of recently received thumbnails, newest first. The same list object is handed
     * to thumbnailAdapter, so changing it and calling notifyDataSetChanged updates the strip.
     */
    private ArrayList<Integer> thumbnails;
    /**
     * Size of the zoom rectangle in view pixels. It is liveImage width and liveViewHeight divided
     * by the controller's zoom scale, set when the first frame is laid out.
     */
    private int focusFrameWidth;
    private SharedPreferences prefs;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * True while the format list panel (ifListParent) is shown. onFormatClick toggles it, and the
     * other handlers close that panel first.
     */
    private boolean autoRefresh;
    /**
     * Set true only as the last step of a successful onCreate and cleared first thing in
     * onDestroy. Thumbnail handling, toasts, flash polling and the histogram task check it before
     * touching views.
     */
    private boolean canNavigate;
    private int[] histogramBins;
    /**
     * True between onResume and onPause, and cleared for a few seconds by pauseLiveView. pollOnce
     * only requests a frame while it is set (on cameras without grid support), and onResult polls
     * once a second instead of quickly while it is clear.
     */
    private boolean busy;
    private ImageButton expSimOnButton;
    private TouchImageView previewImage;
    /**
     * Main-thread handler that carries every delayed runnable in this activity: timers, retries,
     * reverts and panel hiding.
     */
    protected Handler uiHandler;
    private RelativeLayout rootLayout;
    private int currentAfMode;
    private TextView focusModeText;
    private RelativeLayout focusInfoContainer;
    private Button movieRecButton;
    private TextView shutterOverlayText;
    private ImageButton bracketingButton;
    /**
     * Whether the camera is recording a movie. onPropertyValue derives it from
     * controller.isFocusing transitions. It drives the record dot and keeps elapsedTimeRunnable
     * reposting.
     */
    private boolean recording;
    private TextView apertureOverlayText;
    protected View recDot;
    private PropertyAdapter driveModeAdapter;
    /**
     * True while the bottom property list (buttonListParent) is shown. The five property buttons
     * toggle it and swap the adapter shown in buttonListView.
     */
    private boolean bottomPanelOpen;
    protected TextView recTimeText;
    private Button focusButton;
    /**
     * Wall-clock start of the current recording. elapsedTimeRunnable subtracts it from the current
     * time.
     */
    private long recordStartTime;
    private PropertyAdapter meteringAdapter;
    private AudioLevelView audioLevelView;
    private OverlayView overlayView;
    private HorizontView horizontView;
    private VerticalPitchView pitchView;
    private HistogramView histogramView;
    private TextView intervalText;
    private TextView numPicsText;
    /**
     * Guard shared by applyWhiteMode and resetOverlayColors, so each recolours the overlay only
     * when the mode actually changes.
     */
    private boolean whiteModeApplied;
    /**
     * Shots left and focus step of a running focus-bracketing sequence, both set by onSizeChanged.
     * intervalRunnable counts the first down and sends the second to setAsync before each shot.
     */
    private int bracketCount;
    private int bracketStep;
    /**
     * State shown by the pair of expsim buttons. Both click handlers send it to setLiveViewOn, and
     * onPropertyValue reloads it from isMovieRecording.
     */
    private boolean expSimEnabled;
    /**
     * Time of the last histogram computed from pixels. onResult starts a new computation only when
     * more than 5 s have passed.
     */
    private long lastFrameTime;
    /**
     * Set once onPropertyValue has asked the session for live frames. onResult ignores frames, and
     * stops posting further polls, while it is false. Live view off, pause and the live-view drop
     * path clear it.
     */
    private boolean adjusting;
    /**
     * True while a focus-bracketing sequence runs. Clearing it stops intervalRunnable's callbacks
     * at their next check, and onProgress skips thumbnail requests while it is set.
     */
    private boolean intervalActive;
    /**
     * Set once a scroll starts inside the focus frame and cleared 1.5 s after the finger lifts.
     * While set, onResult stops moving the frame to the camera's crop position.
     */
    private boolean focusDragging;
    /**
     * Resends left for the current focus step of a bracketing sequence, reset to 3 before each
     * step.
     */
    private int retriesLeft;
    /**
     * Whether preview rotation is enabled. The rotate buttons toggle it; while it is false,
     * onResult draws the frame unrotated and offers rotateOnButton instead.
     */
    private boolean visible = true;
    /**
     * True when the last frame was drawn through a 90 or 270 degree matrix. overlayView is hidden
     * in that state, since its pattern is laid out for the unrotated image.
     */
    private boolean loaded = false;

    /**
     * Drives circleProgress from an IntervalTimer built with 1. Progress is elapsed divided by
     * 200, so elapsed 100 shows half a circle, and the timer stops itself once elapsed reaches
     * 200. The unit of elapsed is whatever IntervalTimer hands to onTick.
     */
    final IntervalTimer countdownTimer = new IntervalTimer(1) {
        @Override
        public void onTick(long elapsed) {
            circleProgress.setProgress(elapsed / 200.0f);
            if (elapsed >= 200) stop();
        }
    };

    // Shows the elapsed recording time as mm:ss while recording
    Runnable elapsedTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Whole seconds since recordStartTime are split into minutes and seconds and
            // zero-padded, so 125 s shows "02:05" and 3725 s shows "62:05", because minutes are
            // not wrapped into hours.
            long seconds = (System.currentTimeMillis() - recordStartTime) / 1000;
            long minutes = seconds / 60;
            long remainder = seconds % 60;
            String minuteText = (minutes < 10 ? "0" : "") + minutes;
            String text = minuteText + ":" + (remainder < 10 ? "0" : "") + remainder;
            recTimeText.setText(text);
            // The runnable reposts itself only while recording is true, so clearing recording ends
            // the loop after at most one more run. onDestroy also removes any pending copy.
            if (recording) {
                uiHandler.postDelayed(elapsedTimeRunnable, ELAPSED_UPDATE_INTERVAL_MS);
            }
        }
    };

    /**
     * One focus-bracketing cycle: run() captures, onCaptureDone counts the shot and waits for the
     * exposure, sendIntervalCommand moves focus by bracketStep with retries, and the reply posts
     * run() again. onSizeChanged starts the cycle, and every step checks intervalActive so
     * cancelling stops it.
     */
    private Runnable intervalRunnable = new Runnable() {
        private void sendIntervalCommand() {
            if (!intervalActive) return;
            if (cameraController == null) return;
            // Each focus step gets a fresh budget of three resends, so a slow step does not take
            // retries from later ones.
            retriesLeft = 3;
            // The same callback object is reused for resends, so every reply, first or retried,
            // goes through accept and shares retriesLeft.
            cameraController.setAsync(bracketStep, new ValueCallback() {
                private void resend(ValueCallback callback) {
                    if (cameraController == null) return;
                    cameraController.setAsync(bracketStep, callback);
                }

                @Override
                public void accept(short responseCode) {
                    // Clearing intervalActive ends the cycle here, including any resend still
                    // pending.
                    if (!intervalActive) return;
                    // Retry while the camera does not answer 8193 and retries are left
                    if (responseCode != 8193 && retriesLeft > 0) {
                        retriesLeft--;
                        // A resend is posted 1 s later instead of sent at once, giving the camera
                        // time before the same focus step is sent again.
                        uiHandler.postDelayed(() -> resend(this), 1000);
                    } else {
                        // Once the camera answers 8193, or the three resends are used up, the next
                        // capture is scheduled 1 s later either way, so a step that keeps failing
                        // does not stop the sequence.
                        uiHandler.postDelayed(intervalRunnable, 1000);
                    }
                }
            });
        }

        private void onCaptureDone() {
            if (!intervalActive) return;
            // The shot is counted down before the check, so the cycle ends after the capture that
            // brings bracketCount to 0.
            bracketCount--;
            numPicsText.setText(String.format(Locale.ENGLISH, "%d", bracketCount));
            if (bracketCount > 0) {
                // The focus move waits for the exposure plus one second: a 2 s shutter gives 2 *
                // 1000 + 1000 = 3000 ms before sendIntervalCommand runs.
                uiHandler.postDelayed(() -> sendIntervalCommand(),
                        cameraController.getShutterSeconds(false) * 1000 + 1000);
            } else {
                // ConnectActivity.cameraSession is used here without a null check.
                intervalActive = false;
                ConnectActivity.cameraSession.stopTimer();
                numPicsText.setVisibility(View.GONE);
                intervalText.setVisibility(View.GONE);
            }
        }

        @Override
        public void run() {
            // run() only triggers the shot; all counting and scheduling happen in the capture
            // callback onCaptureDone.
            if (cameraController == null) return;
            cameraController.capture(() -> onCaptureDone());
        }
    };

    /**
     * Flash poll: every 10 s, while the screen is alive and the camera is idle, it asks the flash
     * control to check the flash and then updates speedliteButton. onCreate first posts it after 5
     * s, and scheduleFocusPoll restarts it.
     */
    private Runnable refreshRunnable = new Runnable() {
        // Shows speedliteButton only when isSpeedliteAvailable holds.
        private void updateGalleryButton() {
            speedliteButton.setVisibility(isSpeedliteAvailable() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void run() {
            // A stopped screen, a missing session or controller, or a camera without flash control
            // ends the loop, since none of these paths reposts.
            if (!canNavigate) return;
            if (isFinishing()) return;
            if (ConnectActivity.cameraSession == null) return;
            if (cameraController == null) return;
            if (cameraController.getFlashControl() == null) return;
            // A busy camera is not queried; the check is retried in 10 s.
            if (!ConnectActivity.cameraSession.isCameraIdle()) {
                uiHandler.postDelayed(this, 10000);
                return;
            }
            // While the capture button is held down, the flash query is deferred by only 1 s
            // rather than the usual 10 s.
            if (captureButton.isPressed()) {
                uiHandler.postDelayed(this, 1000);
                return;
            }
            // The button is updated from checkFlash's callback, after the flash state has been
            // refreshed; the next poll is already queued.
            cameraController.getFlashControl().checkFlash(() -> updateGalleryButton());
            uiHandler.postDelayed(this, 10000);
        }
    };

    /**
     * Receives thumbnails requested by onProgress for new camera objects and shows each in the
     * thumbnail strip for 5 s. Files sharing a base name with one already shown are skipped.
     */
    private final ThumbnailListener thumbListener = new ThumbnailListener() {
        // Returns the file name up to its first dot, so "a.jpg" gives "a". A name without a dot,
        // or starting with one, is returned whole.
        private String getBaseFileName(String fileName) {
            int dot = fileName.indexOf('.');
            return dot > 0 ? fileName.substring(0, dot) : fileName;
        }

        // Integer.valueOf makes this remove(Object), removing the handle itself rather than the
        // entry at that index. The strip is hidden once it is empty.
        private void removeThumbnail(int handle) {
            thumbnails.remove(Integer.valueOf(handle));
            thumbnailAdapter.notifyDataSetChanged();
            if (thumbnailAdapter.getItemCount() == 0)
                thumbList.setVisibility(View.GONE);
        }

        @Override
        public void onThumbnail(int handle, Bitmap thumbnail, boolean isVideo) {
            Log.d(TAG, "receivedThumb " + BufferAccessor.formatInt(handle));
            // Thumbnails arriving before onCreate finished or after onDestroy started are dropped.
            if (!canNavigate) return;
            if (CameraSession.isInvalidBitmap(thumbnail)) return;
            ObjectInfo info = ConnectActivity.cameraSession.getObjectInfo(handle);
            if (info == null) return;
            String baseName = getBaseFileName(info.getFileName());
            // Only one thumbnail per base name is shown, so "a.jpg" and "a.raw" from the same shot
            // appear once. Handles whose info is gone are skipped in the comparison.
            for (int id : thumbnails) {
                ObjectInfo existing = ConnectActivity.cameraSession.getObjectInfo(id);
                if (existing != null && baseName.equals(getBaseFileName(existing.getFileName())))
                    return;
            }

            // New thumbnails go to the front, so the strip shows the newest at its start.
            thumbnails.add(0, handle);
            thumbList.setVisibility(View.VISIBLE);
            thumbnailAdapter.notifyDataSetChanged();
            // Each thumbnail removes itself 5 s after it was added, whatever else arrives in
            // between.
            uiHandler.postDelayed(() -> removeThumbnail(handle), 5000);
        }
    };

    /**
     * Info screens in the order of the layout list icons built in onCreate (max, histogram, mid,
     * min), so a ButtonListAdapter position maps straight to a mode. Its length bounds the
     * restored "currentInfoScreen" preference.
     */
    private final InfoScreen[] infoScreenModes = new InfoScreen[]{
            InfoScreen.Full,
            InfoScreen.Histogram,
            InfoScreen.Simple,
            InfoScreen.Empty};

    /**
     * Overlay patterns in the order of the overlay list icons; entry 0 has no icon.
     * onChangeInfoClick drops or re-adds the fifth icon, Horizont, depending on supportsTouch.
     */
    private final OverlayView.Pattern[] overlayPatterns = new OverlayView.Pattern[]{
            OverlayView.Pattern.Nothing,
            OverlayView.Pattern.Thirds,
            OverlayView.Pattern.Sixth,
            OverlayView.Pattern.Diamond,
            OverlayView.Pattern.Horizont};

    /**
     * Preview effects in the order of the filter list icons. A null entry leaves the frame
     * unfiltered in onResult; the fifth entry works through applyRedNightFilter instead.
     */
    private ImageFilter[] effectFilters = {null, new FocusPeakingFilter(),
        new ExposureFilter(),
        new ContrastFilter(),
        null};
    /**
     * Holds the "prefShowThumbs" preference, default true. onProgress requests thumbnails of new
     * camera objects only while it is set.
     */
    private boolean connected;
    /**
     * False until the first frame after a (re)start has sized liveImage. onResult clears it when
     * the unzoomed frame size changes, and toggleLiveView and onResume clear it too, forcing a new
     * layout. Many controls are shown only while it is true.
     */
    private boolean cameraReady;
    private int focusFrameHeight;
    private ImageView shootModeIcon;
    /**
     * backgroundBitmap holds a processed frame to recycle when the next frame arrives; lastBitmap
     * holds a frame the histogram task kept. Both are recycled and dropped in onResult and in
     * onDestroy.
     */
    private Bitmap backgroundBitmap;
    private Bitmap lastBitmap;
    /**
     * The on-screen focus/zoom frame. moveFocusFrame positions it, onResult sizes it, and
     * updateOverlayPanel shows it.
     */
    private View zoomRectangle;
    private ImageButton liveImage;
    /**
     * Focus-box views added to focusInfoContainer by addFocusFrame. clearAnimatedViews removes
     * them all before each frame's boxes are drawn.
     */
    private ArrayList<View> animatedViews;

    // Vertical offset of touch coordinates relative to the live image
    private int liveImageOffsetY = 0;
    /**
     * True while a timed bulb/interval sequence runs. It blocks capture clicks and thumbnail
     * requests, and is cleared when the shot count reaches 0 or the sequence is cancelled.
     */
    private boolean bulbActive;
    private TextView availableShotsText;
    private TextView isoOverlayText;
    /**
     * gridPositions, colorTable, gainTable and focusPositions are 256-entry arrays that
     * CameraSession.buildHistograms fills on a background thread; onPostExecute then hands them to
     * histogramView as luma, red, green and blue curves.
     */
    private int[] gridPositions;
    private int[] colorTable;
    private int[] gainTable;
    private int[] focusPositions;
    /**
     * Stores the value passed to onBatteryChanged, which is then looked up in isoValues to select
     * the ISO wheel entry.
     */
    private int apertureCode;
    private PropertyAdapter afAreaAdapter;
    /**
     * Whether live view is on, persisted as "isLiveOn" and toggled by btnChangeLv. Frame requests,
     * the frame layout and most overlay views depend on it.
     */
    private boolean changeLvEnabled;
    /**
     * True from an autofocus request until afResetRunnable, a failed reply or the next valid frame
     * ends it. Zoom, taps, drags and live-view toggling are ignored while it is set, and the
     * capture button stays disabled.
     */
    private boolean afInProgress;
    /**
     * Countdown between shots of a bulb/interval sequence. onExposureChanged creates it,
     * onIntervalShot restarts it, and the cancel paths stop it.
     */
    private CountDownTimer bulbTimer;
    private int remainingShots;
    private ImageButton rotateOffButton;
    private ImageButton rotateOnButton;
    private int currentShutterValue;
    /**
     * Set once controller.onStartLiveView has been called for the current live-view start.
     * toggleLiveView clears it when live view is switched on again.
     */
    private boolean flashing;
    /**
     * Set by onCountChanged and cleared by focusDoneRunnable. While it is set, onShutterReleased
     * hides the ISO wheel and shows isoOverlayText in its place.
     */
    private boolean focusing;
    /**
     * Sensor width paired with previewHeight. Camera X coordinates are scaled by liveImage width
     * divided by this value and back.
     */
    private int currentIndex;

    /**
     * Frame sink passed to cameraSession.requestLiveView. The session delivers each frame to
     * onResult, which posts pollOnce on its own handler to ask for the next one; the query methods
     * at the end tell the session how to treat this loader.
     */
    private ThumbnailLoader thumbnailLoader = new ThumbnailLoader() {
        // Time of the last extra session operation sent from onResult; used to send it at most
        // every 5 s.
        long lastPropertyRequest;
        final Handler handler = new Handler();
        // lastWidth and lastHeight hold the last unzoomed frame size; a change in either forces a
        // new layout. Starting at -1 makes no real frame size match them.
        int lastWidth = -1;
        int lastHeight = -1;
        // frameCount counts frames within the current one-second window starting at
        // fpsWindowStart; both are reset when the window rolls over.
        int frameCount = 0;
        long fpsWindowStart = System.currentTimeMillis();

        // Receives and drops the reply to the periodic operation sent in onResult.
        private static void onPropertyIgnored(short p) { }

        // Requests the next frame only while connected, live view is on and the screen is not
        // closing. On grid-capable cameras, or while not busy, it calls onResult(null) instead,
        // which keeps the poll loop alive without a frame as long as adjusting is set.
        private void pollOnce() {
            if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isConnected()) {
                if(cameraController == null){return;}
                if(!changeLvEnabled || isFinishing()) { return;}
                if (!cameraController.supportsGrid() && busy) {
                    ConnectActivity.cameraSession.requestLiveView(thumbnailLoader);
                } else {
                    onResult(null);
                }
            }
        }

        // replaces the focus boxes on screen, unless too many of them are not green
        private void applyFocusBoxes(ThumbnailData data) {
            clearAnimatedViews();
            ArrayList<ThumbnailData.FocusBox> points = data.getFocusBoxes();
            // Boxes are filtered only in bulk: with 150 boxes of which 120 are not green, none are
            // drawn; with 80 not green, all 150 are. clearAnimatedViews runs first, so the skipped
            // case still removes the previous frame's boxes.
            if (points.size() > 100) {
                int notGreen = 0;
                for (ThumbnailData.FocusBox point : points) {
                    if (point.color != ThumbnailData.BoxColor.Green) {
                        notGreen++;
                    }
                }
                if (notGreen > 100) {
                    return;
                }
            }
            for (ThumbnailData.FocusBox point : points) {
                addFocusFrame(point);
            }
        }

        // Handles one live frame, or null from pollOnce. It updates the level and histogram views
        // from the frame data, lays liveImage out on the first frame or positions the focus frame
        // on later ones, then filters, rotates and shows the bitmap, and finally picks a delay and
        // posts the next poll.
        @Override
        public void onResult(ThumbnailData data) {
            // Without adjusting the method returns before posting a poll, so the loop stops until
            // onPropertyValue requests frames again.
            if(!adjusting)return;
            if(cameraController == null) {return;}
            Bitmap bitmap =null;
            // Roll and histogram curves are taken from any frame data, even one without a bitmap.
            if (data != null) {
                bitmap = data.getBitmap();
                horizontView.setRollH(data.getRotation());
                histogramView.setHistogramFull(data.getLumaCurve());
                histogramView.setHistogramRed(data.getRedCurve());
                histogramView.setHistogramGreen(data.getGreenCurve());
                histogramView.setHistogramBlue(data.getBlueCurve());
            }
            int levelV;
            // Bitmap work happens only with live view on and the activity resumed; otherwise only
            // the poll is scheduled.
            if (bitmap != null && changeLvEnabled && busy) {
                // Frame size is tracked only while unzoomed. A changed unzoomed size clears
                // cameraReady, so the layout branch below sizes liveImage again.
                if (!isZoomedIn()) {
                    if (bitmap.getWidth() != lastWidth || bitmap.getHeight() != lastHeight) {
                        cameraReady = false;
                    }
                    lastHeight = bitmap.getHeight();
                    lastWidth = bitmap.getWidth();
                }
                if (loadingBar.getVisibility() == View.VISIBLE) {
                    loadingBar.setVisibility(View.INVISIBLE);
                }
                // orientationLandscape holds whether liveImage is laid out right to left. It
                // chooses the side of the landscape margin and the sign of the half-frame shifts
                // below.
                final boolean orientationLandscape = liveImage.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                if (!cameraReady) {
                    int width = data.getPreviewWidth();
                    int height = data.getPreviewHeight();
                    // A preview size is accepted only above 1024x1080 and below 15000 on each
                    // side; anything else, such as 640x480, falls back to 6000x4000.
                    if (width > 1024 && width < 15000 &&
                            height > 1080 && height < 15000) {
                        currentIndex = width;
                        previewHeight = height;
                    } else {
                        currentIndex = 6000;
                        previewHeight = 4000;
                    }
                    logCameraAction("Sensor", currentIndex + "x" + previewHeight);
                    float bitmapAspect = (float) bitmap.getWidth() / bitmap.getHeight();
                    // Cameras that support bracketing use the sensor aspect, others the aspect of
                    // the bitmap itself; 6000x4000 gives 1.5.
                    final float imageAspect = cameraController.supportsBracketing()
                            ? (float) currentIndex / previewHeight : bitmapAspect;
                    logLv("set liveimage size");
                    final RelativeLayout.LayoutParams layoutParams;
                    if (getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
                        // Landscape sizes the width from the height: 1000 px high at aspect 1.5
                        // gives 1500 px. The 100dp margin goes on the left when liveImage's
                        // layout direction is RTL, else on the right.
                        int heightL = (int) (liveImage.getHeight() * imageAspect);
                        layoutParams = new RelativeLayout.LayoutParams(heightL, RelativeLayout.LayoutParams.MATCH_PARENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.f, getResources().getDisplayMetrics());
                        layoutParams.setMargins(orientationLandscape ? (int) scale : 0, 0, orientationLandscape ? 0 : (int) scale, 0);
                    } else {
                        // Portrait fits the width and derives the height: 1080 px wide at aspect
                        // 1.5 gives 720 px.
                        int heightP = (int) (liveImage.getWidth() / imageAspect);
                        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightP);
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        layoutParams.setMargins(0, 0, 0, 0);
                    }
                    // cameraReady is set before layout completes, so frames arriving in the
                    // meantime take the else branch instead of laying out again.
                    cameraReady = true;
                    liveImage.getViewTreeObserver().addOnGlobalLayoutListener(  // do when view has finished layout
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if(cameraController == null) {return;}
                                    // The listener removes itself first, so its work runs once, on
                                    // the first layout pass after these params are applied.
                                    liveImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    showIntroOverlay();
                                    // The content height is recomputed from the final width: 1080
                                    // px at aspect 1.5 gives 720, and in an 800 px view the offset
                                    // is (800 - 720) / 2 = 40. A content height larger than the
                                    // view is clamped to offset 0.
                                    liveViewHeight = (int) (liveImage.getWidth() / imageAspect);
                                    liveImageOffsetY = (liveImage.getHeight() - liveViewHeight) / 2;
                                    liveImageOffsetY = Math.max(0, liveImageOffsetY);
                                    // overlayView is shrunk to the content height only when there
                                    // is letterboxing, so its pattern covers the image and not the
                                    // bars.
                                    if (liveImageOffsetY > 0) {
                                        RelativeLayout.LayoutParams ovlParams = new RelativeLayout.LayoutParams(layoutParams);
                                        ovlParams.height = liveViewHeight;
                                        overlayView.setLayoutParams(ovlParams);
                                    }
                                    if (cameraController.isLiveViewActive()) {
                                        // The frame shows the zoomed area: at zoom scale 5 a
                                        // 1080x720 image gives a 216x144 frame.
                                        focusFrameWidth = (int) (liveImage.getWidth() / cameraController.getZoomScale());
                                        focusFrameHeight = (int) (liveViewHeight / cameraController.getZoomScale());
                                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(focusFrameWidth, focusFrameHeight);
                                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                        zoomRectangle.setLayoutParams(layoutParams);
                                        boolean autoCenter = false;
                                        // Default position centres the frame; autoCenter below
                                        // also marks it for highlighting.
                                        int x = liveImage.getWidth() / 2 - focusFrameWidth / 2;
                                        int y = liveViewHeight / 2 - focusFrameHeight / 2;

                                        // A crop origin is scaled from sensor to view pixels: crop
                                        // left 3000 on a 6000-wide sensor in a 1080 px view gives
                                        // 540.
                                        if (data.getCropLeft() >= 0 && data.getCropTop() >= 0) {
                                            x = data.getCropLeft() * liveImage.getWidth() / currentIndex;
                                            y = data.getCropTop() * liveViewHeight / previewHeight;
                                            // With isSelfTimerOn the crop point is treated as the
                                            // frame centre and shifted by half a frame. In RTL
                                            // layout the width is negated, so the shift goes right
                                            // instead of left.
                                            if (cameraController.isSelfTimerOn()) {
                                                int fw = orientationLandscape ? -focusFrameWidth : focusFrameWidth;
                                                x = (int) (x - (fw) / 2.f);
                                                y = (int) (y - focusFrameHeight / 2.f);
                                            }
                                        } else
                                            autoCenter = true; // no focus point in the thumbnail
                                        moveFocusFrame(x, y, autoCenter);
                                    }
                                    // add focus frames from thumbnail
                                    applyFocusBoxes(data);
                                    // Recomputes control visibility now that cameraReady is set
                                    // and the sizes are known.
                                    onShutterReleased();
                                }
                            });
                    // Setting the params triggers the layout pass that runs the listener above.
                    liveImage.setLayoutParams(layoutParams);
                    overlayView.setLayoutParams(layoutParams);
                    // onStartLiveView is sent once per live-view start; flashing guards it until
                    // toggleLiveView clears it.
                    if (!flashing) {
                        cameraController.onStartLiveView();
                        flashing = true;
                    }
                } else {
                    if (cameraController.isLiveViewActive()) {
                        // While autofocus is running, the next valid frame ends it through
                        // runPendingUpdate rather than waiting for the timeout.
                        if (afInProgress) {
                            if (data.isValid()) {
                                runPendingUpdate();
                            }
                        } else {
                            // The frame follows the camera's crop position unless the user is
                            // dragging it or the view is zoomed. It is only moved, and the
                            // panel-hide timer restarted, when the position actually changed.
                            if (!focusDragging && !isZoomedIn() && data.getCropLeft() >= 0 && data.getCropTop() >= 0) {
                                int x = data.getCropLeft() * liveImage.getWidth() / currentIndex;
                                int y = data.getCropTop() * liveViewHeight / previewHeight;
                                if (cameraController.isSelfTimerOn()) {
                                    int fw = orientationLandscape ? -focusFrameWidth : focusFrameWidth;
                                    x = (int) (x - (fw) / 2.f);
                                    y = (int) (y - focusFrameHeight / 2.f);
                                }
                                if (x != focusFrameX || y != focusFrameY) {
                                    moveFocusFrame(x, y, false);
                                    scheduleOverlayHide();
                                }
                            }
                        }
                    }
                    // Focus boxes are redrawn on every later frame, whether or not the frame
                    // moved.
                    applyFocusBoxes(data);
                }
                // if new frame arrived
                if (data.hasBitmap()) {

                    // Bitmaps owned from the previous frame are recycled only once a new bitmap
                    // has arrived to replace them.
                    if (backgroundBitmap != null) {
                        backgroundBitmap.recycle();
                        backgroundBitmap = null;
                    }
                    if (lastBitmap != null) {
                        lastBitmap.recycle();
                        lastBitmap = null;
                    }
                    // apply camera-specific processing hook
                    Bitmap processed = cameraController.processPreview(bitmap);
                    // A bitmap returned by processPreview is kept in backgroundBitmap, so it is
                    // recycled when the next frame arrives.
                    if (processed != bitmap) {
                        backgroundBitmap = processed;
                        bitmap = processed;
                    }
                    // apply effect filter on preview
                    ImageFilter filter = effectFilters[filterIndex];
                    if (filter != null) {
                        // A new EffectApplier is built for each frame; only the chosen filter is
                        // applied to the bitmap that is shown.
                        EffectApplier effectApplier = new EffectApplier(LiveViewActivity.this);
                        effectApplier.setMode(filter);
                        bitmap = effectApplier.apply(bitmap);
                    }
                    // render histogram if no histogram from thumbnail available
                    if (isRunning() && data.getLumaCurve() == null
                            && System.currentTimeMillis() - lastFrameTime > 5000) {
                        // Pixel histograms are computed at most once every 5 s, only on the
                        // Histogram screen and only when the frame carried no luma curve.
                        lastFrameTime = System.currentTimeMillis();
                        // If the shown bitmap is the processed copy, its ownership passes to the
                        // task: backgroundBitmap is cleared so the next frame will not recycle it,
                        // and the task stores it in lastBitmap.
                        boolean keepLast = backgroundBitmap != null;
                        backgroundBitmap = null;
                        new AsyncTask<Bitmap, Void, Void>() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // The arrays are allocated once, on the UI thread, before the
                                // background fill; later runs reuse them.
                                if (gridPositions == null) gridPositions = new int[256];
                                if (colorTable == null) colorTable = new int[256];
                                if (gainTable == null) gainTable = new int[256];
                                if (focusPositions == null) focusPositions = new int[256];
                            }

                            @Override
                            protected Void doInBackground(Bitmap... strings) {
                                CameraSession.buildHistograms(strings[0], gridPositions, colorTable, gainTable, focusPositions, 2);
                                if (keepLast) lastBitmap = strings[0];
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void nothing) {
                                super.onPostExecute(nothing);
                                // Results are applied only while the screen is alive, and the 5 s
                                // throttle restarts from this point.
                                if (canNavigate) {
                                    histogramView.setHistogramFull(gridPositions);
                                    histogramView.setHistogramRed(colorTable);
                                    histogramView.setHistogramGreen(gainTable);
                                    histogramView.setHistogramBlue(focusPositions);
                                    lastFrameTime = System.currentTimeMillis();
                                }
                            }
                        }.execute(bitmap);
                    }
                    // Both rotate buttons are hidden and reshown below only when the frame is
                    // tilted.
                    rotateOffButton.setVisibility(View.GONE);
                    rotateOnButton.setVisibility(View.GONE);
                    liveImage.setImageBitmap(null);
                    liveImage.setRotation(0);
                    // roll is made non-negative by adding 36000. Values in 4500..13500 give 270,
                    // 13500..22500 give 180, 22500..31500 give 90, and the rest 0, with the lower
                    // bounds exclusive for 270 only. For example -9000 becomes 27000 and gives 90.
                    int roll = data.getRotation();
                    while (roll < 0) roll += 36000;
                    levelV = roll > 4500 && roll < 13500 ? 270 : 0;
                    if (roll >= 22500 && roll < 31500) levelV = 90;
                    if (roll >= 13500 && roll < 22500) levelV = 180;
                    liveImage.setImageBitmap(bitmap);
                    // A tilted frame offers rotateOffButton while rotation is enabled and
                    // rotateOnButton while it is disabled.
                    if (levelV != 0) {
                        if (visible)
                            rotateOffButton.setVisibility(View.VISIBLE);
                        else
                            rotateOnButton.setVisibility(View.VISIBLE);
                    }
                    // The angle is computed before this line only to choose the buttons; the image
                    // is drawn unrotated when rotation is off, during autofocus, or during a
                    // scroll.
                    if (!visible || afInProgress || histogramOn) levelV = 0;
                    loaded = false;
                    // Quarter turns use an image matrix: rotate about the content centre,
                    // pre-scale the bitmap to the view width, then scale by liveViewHeight / width
                    // about the same centre so the rotated image fits the height. A 1080x720
                    // content area gives 720 / 1080 ≈ 0.667.
                    if (levelV == 90 || levelV == 270) {

                        Matrix matrix = new Matrix();
                        liveImage.setScaleType(ImageView.ScaleType.MATRIX);
                        float scale1 = (float) liveImage.getWidth() / bitmap.getWidth();
                        matrix.setRotate(levelV, liveImage.getWidth() / 2f, liveViewHeight / 2f);
                        matrix.preScale(scale1, scale1);
                        Matrix scaleM = new Matrix();
                        float scaleV = (float) liveViewHeight / liveImage.getWidth();
                        scaleM.setScale(scaleV, scaleV);
                        scaleM.preTranslate(-liveImage.getWidth() / 2f, -liveViewHeight / 2f);
                        scaleM.postTranslate(liveImage.getWidth() / 2f, liveViewHeight / 2f);
                        matrix.postConcat(scaleM);
                        loaded = true;
                        liveImage.setImageMatrix(matrix);
                    } else {
                        // Upright and upside-down frames use view rotation with FIT_CENTER,
                        // clearing any matrix from an earlier quarter turn.
                        liveImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        liveImage.setRotation(levelV);
                        liveImage.setImageMatrix(null);
                    }

                    // The overlay is shown only unzoomed, unrotated by the matrix, with live view
                    // on and laid out.
                    overlayView.setVisibility(cameraController != null && !isZoomedIn() &&
                            !loaded && changeLvEnabled && cameraReady ? View.VISIBLE : View.INVISIBLE);
                    // getPixel cannot read hardware bitmaps, so the brightness check is skipped
                    // for them.
                    if (!"HARDWARE".equals(bitmap.getConfig().name())) {
                        // estimate the image brightness from a few sample pixels
                        double lum;
                        int redC = 0;
                        int greenC = 0;
                        int blueC = 0;
                        if (histogramBins == null) histogramBins = new int[6];

                        // Samples six pixels: four corners inset 50 px, the centre, and (10, 10).
                        histogramBins[0] = bitmap.getPixel(50, 50);
                        histogramBins[1] = bitmap.getPixel(bitmap.getWidth() - 50, 50);
                        histogramBins[2] = bitmap.getPixel(50, bitmap.getHeight() - 50);
                        histogramBins[3] = bitmap.getPixel(bitmap.getWidth() - 50, bitmap.getHeight() - 50);
                        histogramBins[4] = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                        histogramBins[5] = bitmap.getPixel(10, 10);

                        for (int histogramBin : histogramBins) {
                            redC += (histogramBin & 0xFF0000) >> 16;
                            greenC += (histogramBin & 0xFF00) >> 8;
                            blueC += histogramBin & 0xFF;
                        }
                        int meanLumRed = redC / histogramBins.length;
                        int meanLumGreen = greenC / histogramBins.length;
                        int meanLumBlue = blueC / histogramBins.length;
                        // The three channel means are weighted 0.2126, 0.7152 and 0.0722. Six
                        // pixels of (200, 200, 200) give lum 200, above 160, so the overlay goes
                        // back to black; a dark scene switches it to white mode.
                        lum = meanLumRed * 0.2126 + meanLumGreen * 0.7152 + meanLumBlue * 0.0722;
                        if (lum > 160)
                            resetOverlayColors();
                        else {
                            applyWhiteMode();
                        }
                    }
                }
            }
            // Default poll delay of 100 ms, used for null polls and while a bulb or bracketing
            // sequence runs.
            int pollDelay = 100;

            // This operation is sent at most every 5 s, only when the session supports it, and its
            // reply is dropped.
            if (ConnectActivity.cameraSession.supportsOperation((short) -28387)
                    && System.currentTimeMillis() - lastPropertyRequest > 5000) {
                lastPropertyRequest = System.currentTimeMillis();
                ConnectActivity.cameraSession.sendSimpleOperation((short) -28387, p -> onPropertyIgnored(p), true);
            }

            // The delay depends on load: recording polls after 1 ms, otherwise n queued requests
            // plus transfers give min(500, 50 * n) ms, or 1 ms when nothing is queued. With 4
            // queued it is 200 ms, with 12 it is 500.
            if (data != null && changeLvEnabled && !bulbActive && !intervalActive) {
                pollDelay = recording ? 1
                        : (ConnectActivity.cameraSession.getQueuedRequests() + ConnectActivity.cameraSession.getQueuedTransfers() > 0 ?
                        Math.min(500, 50 * (ConnectActivity.cameraSession.getQueuedRequests() + ConnectActivity.cameraSession.getQueuedTransfers())) : 1);
            }
            // A paused activity polls once a second whatever was chosen above.
            if (!busy) pollDelay = 1000;

                long now = System.currentTimeMillis();
                frameCount++;
                if (now - fpsWindowStart >= 1000L) {
                    frameCount = 0;
                    fpsWindowStart = now;
                }

            // Each call that gets past the early checks schedules one pollOnce, keeping a single
            // poll loop running.
            handler.postDelayed(this::pollOnce, pollDelay);
        }

        @Override
        public boolean canDecode() {
            return false;
        }

        @Override
        public boolean isBusy() {
            return cameraController != null && cameraController.supportsGrid();
        }

        @Override
        public boolean wantsFrames() {
            return changeLvEnabled;
        }

        @Override
        public boolean isRunning() {
            return infoScreenModes[infoScreenIndex] == InfoScreen.Histogram;
        }
    };


    /**
     * Ends the focus-info display begun by onCountChanged: clears focusing, hides isoOverlayText,
     * and shows the ISO wheel again unless the screen is Empty or zoomed.
     */
    Runnable focusDoneRunnable = new Runnable() {
        @Override
        public void run() {
            focusing = false;
            boolean update = infoScreenModes[infoScreenIndex] != InfoScreen.Empty;
            isoOverlayText.setVisibility(View.INVISIBLE);
            if (update && !isZoomedIn()) isoWheel.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Ends an autofocus run: clears afInProgress, enables capture, and sends the controller's AF
     * cancel operation when the session supports it. It is posted with the controller's timeout by
     * onLiveViewStatus and is also run directly to cancel AF before a new focus point.
     */
    Runnable afResetRunnable = new Runnable() {
        @Override
        public void run() {
            if (cameraController == null) {
                return;
            }
            if (afInProgress) {
                afInProgress = false;

                captureButton.setEnabled(true);
                final CameraSession session = ConnectActivity.cameraSession;
                if (session != null && session.isConnected()) {
                    if (cameraController == null) {
                        return;
                    }
                    if (ConnectActivity.cameraSession.supportsOperation(cameraController.getAfCancelOperation())) {
                        ConnectActivity.cameraSession.sendSimpleOperation(cameraController.getAfCancelOperation(), null, true);
                    }
                }
            }
        }
    };
    /**
     * Set when one of the dialogs opens and cleared in onReady. While it is set, refreshAllUi and
     * updateShotCountUi do nothing and several controls stay hidden.
     */
    private boolean dialogShowing;
    private boolean histogramPanelOpen;
    /**
     * The show and hide animator sets are built in onCreate around the four panels; each hide ends
     * with the panel GONE, each show starts by making it VISIBLE.
     */
    private AnimatorSet hideFormatListAnim;
    private AnimatorSet hideLayoutListAnim;
    private AnimatorSet hideButtonListAnim;
    private AnimatorSet hidePreviewAnim;
    private ImageButton expSimOffButton;
    private TextView bulbTimeText;
    private ImageView batteryIcon;
    private int focusMode;
    private ImageButton mirrorUpButton;
    private ImageButton mirrorDownButton;
    private ButtonListAdapter overlayAdapter;
    private ArrayList<Integer> apertureList;
    /**
     * Set during a pinch on the bracketing button and cleared 200 ms after it ends; while set,
     * touches on that button are not forwarded to the exposure wheel.
     */
    private boolean bracketingDragging;
    private int exposureCompensation;
    private int isoValue;
    private int colorTempValue;
    private int apertureValue;
    private int shutterValue;
    private TextView listLabel;
    private int selectedIndex;
    private int previewImageNumber;
    /**
     * Bracketing value chosen by pinch while camera bracketing is not ready; -1 means none.
     * onZoomStepClick sends it only when it is positive, and a change of the self-timer property
     * resets it to -1.
     */
    int defaultBracket;
    private PropertyAdapter pictureStyleAdapter;
    private PropertyAdapter wbAdapter;
    /**
     * Adapters for the two format lists, from getIsoList and getApertureList;
     * onPropertyListChanged replaces both when the exposure mode list changes.
     */
    protected BaseCameraController.ValueAdapter primaryFormatAdapter;
    protected BaseCameraController.ValueAdapter secondaryFormatAdapter;
    private AnimatorSet showFormatListAnim;
    /**
     * intervalDelayEnabled and intervalDelay come from onExposureChanged; triggerBulbShot uses
     * runAfter with the delay only when both are set and the delay is positive.
     */
    private boolean intervalDelayEnabled;
    private AnimatorSet showLayoutListAnim;
    private int intervalDelay;
    private AnimatorSet showButtonListAnim;
    private AnimatorSet showPreviewAnim;
    private int focusIndex;
    private ImageButton driveModeButton;
    private int driveMode;
    private ImageButton afAreaButton;
    private int afAreaIndex;
    private int evIndex;
    /**
     * Counts the seconds of a running bulb exposure for bulbTimeText; onLiveViewStarted and
     * onDestroy stop it.
     */
    private IntervalTimer intervalTimer;
    private Button dofPreviewButton;
    private ButtonListAdapter layoutAdapter;
    private ButtonListAdapter filterAdapter;
    private ImageView formatIcon;
    private int wbMode;
    private int exposureValue;
    private int isoWheelValue;
    private ImageButton pictureStyleButton;
    private int pictureStyle;
    private int batteryState;
    private int meteringMode;
    private int afArea;
    private int batteryLevel;
    private int bracketingMode;
    private int colorTemp;
    private boolean firstUpdate;
    private int bracketingValue;
    /**
     * Bracketing values offered before the camera reports its own list: -1, then 1 to 9.
     */
    private ArrayList<Integer> defaultBracketSteps;
    private int currentBracket;

    static {
        // Index 15 holds "0"; every third entry is a whole step and the dots between are filler
        // marks.
        Collections.addAll(emptyItems, "-5", ".", ".", "-4", ".", ".", "-3", ".", ".", "-2", ".", ".",
                "-1", ".", ".", "0", ".", ".", "1", ".", ".", "2", ".", ".", "3", ".", ".", "4", ".", ".", "5");
    }

    /**
     * Runs after each bulb/interval shot. When no shots remain it ends the sequence and stops the
     * session timer; otherwise it restarts bulbTimer for the next countdown, and only an ended
     * sequence hides the labels.
     */
    private void onIntervalShot() {
        if (remainingShots <= 0) {
            bulbActive = false;
            ConnectActivity.cameraSession.stopTimer();
        }
        if (bulbActive) {
            bulbTimer.start();
        } else {
            intervalText.setVisibility(View.GONE);
            numPicsText.setVisibility(View.GONE);
        }
    }

    /**
     * Starts autofocus on the camera. It does nothing without a connected session, or unless the
     * session reports supportsAutoFocus for the controller's white balance value while the
     * controller reports no support for focusMode.
     */
    private void triggerAutoFocus() {
        CameraSession s = ConnectActivity.cameraSession;
        if (s == null || !s.isConnected()) {
            return;
        }
        boolean movieAf = s.supportsOperation(cameraController.getAutoFocusOperation()) && !cameraController.isFocusSupported(focusMode);
        if (!movieAf) {
            return;
        }

        // A running AF is cancelled first, with the queued reset removed and run now, so the new
        // request starts from a clean state.
        boolean hadExistingAf = afInProgress;
        if (hadExistingAf) {
            uiHandler.removeCallbacks(afResetRunnable);
            afResetRunnable.run();
        }

        // Movie-capable cameras are zoomed out, up to three steps, before AF is requested.
        if (cameraController.supportsMovie() && isZoomedIn()) {
            for (int i = 0; i < 3; i++) {
                zoomOut();
            }
        }

        // Capture stays disabled until onLiveViewStatus or afResetRunnable re-enables it.
        captureButton.setEnabled(false);
        afInProgress = true;
        logLv("Do Af");
        // The camera's answer goes to onLiveViewStatus, which decides whether AF stays active.
        s.sendSimpleOperation(cameraController.getAutoFocusOperation(), status -> onLiveViewStatus(status), true);
    }

    /**
     * Stops any bulb or bracketing sequence, closes all four panels and opens
     * FocusBracketingDialog with the aperture property's current label. The bracketing run itself
     * begins in onSizeChanged.
     */
    private void onFocusBracketingClick(View btn) {
        CameraSession session = ConnectActivity.cameraSession;
        if (session == null || !session.isConnected()) {
            return;
        }
        BaseCameraController ctrl = this.cameraController;
        if (ctrl == null) {
            return;
        }

        if (bulbActive && bulbTimer != null) {
            bulbTimer.cancel();
            bulbActive = false;
            ConnectActivity.cameraSession.stopTimer();
            intervalText.setVisibility(View.GONE);
            numPicsText.setVisibility(View.GONE);
            bulbTimeText.setVisibility(View.GONE);
            // onLiveViewStarted here hides the bulb time label and stops intervalTimer before
            // pauseLiveView is sent.
            onLiveViewStarted();
            cameraController.pauseLiveView();
        }

        if (intervalActive) {
            intervalActive = false;
            ConnectActivity.cameraSession.stopTimer();
            uiHandler.removeCallbacks(intervalRunnable);
            numPicsText.setVisibility(View.GONE);
            intervalText.setVisibility(View.GONE);
        }

        if (bottomPanelOpen) {
            hideButtonListAnim.start();
            bottomPanelOpen = false;
        }
        if (autoRefresh) {
            autoRefresh = false;
            hideFormatListAnim.start();
            updateOverlayPanel();
        }
        if (histogramPanelOpen) {
            histogramPanelOpen = false;
            hideLayoutListAnim.start();
        }
        if (leftPanelOpen) {
            leftPanelOpen = false;
            hidePreviewAnim.start();
        }

        // The finishing check comes after the panels are closed, so they are closed even when no
        // dialog follows.
        if (isFinishing()) {
            return;
        }

        getSupportFragmentManager();
        FocusBracketingDialog dialog = new FocusBracketingDialog();
        dialog.setBracketingInfo(ctrl.getValueLabel(ctrl.getAperture(), ConnectActivity.cameraSession.getPropertyValue(ctrl.getAperture())));
        dialog.setEditable(false);
        dialog.showFor(this);
        // Marking the dialog open before onShutterReleased hides the controls that depend on
        // dialogShowing; onReady clears it.
        dialogShowing = true;
        onShutterReleased();
        logLv("show focusbracketingdialog");
    }

    /**
     * zoomIn: zoomLevel stays within 0..getCount(). It is ignored during autofocus or when
     * live view is inactive.
     */
    private void zoomIn() {
        if (afInProgress
                || cameraController == null
                || !cameraController.isLiveViewActive()
                || zoomLevel >= cameraController.getCount()) {
            return;
        }

        // The new level goes to setFlashMode; at getCount() the early return keeps it from going
        // higher.
        zoomLevel++;

        logCameraAction("Zoom", zoomLevel + "");
        int i = zoomLevel;
        cameraController.setFlashMode(i);

        if (!isZoomedIn()) {
            onShutterReleased();
        } else {
            // Zooming in closes every open panel, so none covers the zoomed view.
            onShutterReleased();
            if (bottomPanelOpen) {
                bottomPanelOpen = false;
                hideButtonListAnim.start();
            }
            if (autoRefresh) {
                autoRefresh = false;
                hideFormatListAnim.start();
            }
            if (histogramPanelOpen) {
                histogramPanelOpen = false;
                hideLayoutListAnim.start();
            }
            if (leftPanelOpen) {
                leftPanelOpen = false;
                hidePreviewAnim.start();
            }
        }
    }

    /**
     * Switches live view on or off and stores the choice as "isLiveOn". On, it resets layout state
     * and requests frames; off, it blanks the image and stops frame handling by clearing
     * adjusting. Ignored without a connected session and controller, or during autofocus.
     */
    private void toggleLiveView(ImageButton liveViewBtn, View liveViewInfo) {

        CameraSession s = ConnectActivity.cameraSession;
        if (s == null || !s.isConnected()) {
            return;
        }
        BaseCameraController ctrl = this.cameraController;
        if (ctrl == null) {
            return;
        }

        if (afInProgress) {
            return;
        }

        changeLvEnabled ^= true;
        logCameraAction("btnChangeLV", changeLvEnabled + "");
        prefs.edit().putBoolean("isLiveOn", changeLvEnabled).apply();

        // Switching live view off on cameras with half-press support sends
        // setBurstCallback(false), the same call the mirror-down button uses.
        if (!changeLvEnabled && ctrl.supportsHalfPress()) {
            ctrl.setBurstCallback(false, null);
        }

        // The zoom is reset before the live view state changes below, because zoomOut only acts
        // while live view is active. Three calls lower zoomLevel by at most 3.
        for (int i = 0; i < 3; i++) {
            zoomOut();
        }

        // cameraReady and flashing are cleared so the next frame redoes the layout and sends
        // onStartLiveView again.
        if (changeLvEnabled) {
            cameraReady = false;
            flashing = false;
            liveViewBtn.setAlpha(1f);
            loadingBar.setVisibility(View.VISIBLE);
            liveImage.setBackgroundColor(Color.BLACK);
            ctrl.requestFocusCallback();
            updateOverlayPanel();
        } else {
            // Turning off clears the audio meter and the image, calls enableLiveView and stops
            // frame handling by clearing adjusting.
            audioLevelView.resetLevels();
            liveViewBtn.setAlpha(0.5f);
            loadingBar.setVisibility(View.INVISIBLE);
            liveImage.setBackgroundColor(Color.BLACK);
            liveImage.setImageBitmap(null);
            ctrl.enableLiveView();
            adjusting = false;
            rotateOnButton.setVisibility(View.GONE);
            rotateOffButton.setVisibility(View.GONE);

            // Rotation is re-enabled, and white mode suits the black background left behind.
            visible = true;
            applyWhiteMode();
        }
        onShutterReleased();
    }

    /**
     * Mirror of zoomIn: ignored during AF, without live view, or at level 0. It closes the preview
     * panel and refreshes the controls after each step.
     */
    private void zoomOut() {
        if (afInProgress || cameraController == null || !cameraController.isLiveViewActive() || zoomLevel <= 0) {
            return;
        }

        if (leftPanelOpen) {
            leftPanelOpen = false;
            hidePreviewAnim.start();
        }

        zoomLevel--;
        cameraController.setFlashMode(zoomLevel);
        logCameraAction("Zoom", zoomLevel + "");

        if (!isZoomedIn()) {
            onShutterReleased();
        } else {
            onShutterReleased();
        }
    }

    /**
     * Used by the close button and by panelHideTask, which passes null; the view argument is not
     * read.
     */
    private void hideButtonList(View view) {
        if (bottomPanelOpen) {
            hideButtonListAnim.start();
            bottomPanelOpen = false;
        }
    }

    /**
     * Removes every focus-box view from focusInfoContainer and empties the list, so no box
     * outlives its frame.
     */
    private void clearAnimatedViews() {
        for (View view : animatedViews) {
            focusInfoContainer.removeView(view);
        }
        animatedViews.clear();
    }

    /**
     * Closes the format list if open and refreshes the focus overlay.
     */
    private void hideFormatList(View view) {
        if (autoRefresh) {
            autoRefresh = false;
            hideFormatListAnim.start();
            updateOverlayPanel();
        }
    }

    // Restarts the focus poll after 10 seconds
    private void scheduleFocusPoll() {
        if (cameraController.getFlashControl() == null) {
            return;
        }
        // Removing first keeps a single copy of the flash poll queued.
        uiHandler.removeCallbacks(refreshRunnable);
        uiHandler.postDelayed(refreshRunnable, 10000L);
    }

    /**
     * Closes the layout list if open and refreshes the focus overlay.
     */
    private void hideLayoutList(View view) {
        if (histogramPanelOpen) {
            histogramPanelOpen = false;
            hideLayoutListAnim.start();
            updateOverlayPanel();
        }
    }

    /**
     * Sends a tapped point to the camera when live view is not active. It acts only in movie mode;
     * unless AF is locked the tap is treated as the frame centre and shifted to the top-left
     * corner. The point is clamped to the margins and scaled to sensor coordinates: x 540 in a
     * 1080 px view on a 6000-wide sensor gives 3000.
     */
    private void setFocusPoint(float rawX, float rawY) {
        if (!cameraController.isMovieMode()) {
            return;
        }
        if (!cameraController.isAfLocked()) {
            if (rootLayout.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                rawX += focusFrameWidth / 2.0f;
            } else {
                rawX -= focusFrameWidth / 2.0f;
            }
            rawY -= this.focusFrameHeight / 2.0f;
        }

        // Clamped to leftMargin and topMargin first, then to the far edges. If a lower bound exceeds
        // the upper one, the upper bound wins because it is applied last.
        if (rawX < leftMargin) {
            rawX = leftMargin;
        }
        if (rawY < topMargin) {
            rawY = topMargin;
        }
        if (rawX > liveImage.getWidth() - this.rightMargin) {
            rawX = liveImage.getWidth() - this.rightMargin;
        }
        if (rawY > liveViewHeight - bottomMargin) {
            rawY = liveViewHeight - bottomMargin;
        }

        int scaledX = (int) (rawX * currentIndex / liveImage.getWidth());
        int scaledY = (int) (rawY * previewHeight / liveViewHeight);

        // A running AF is cancelled before the new point is sent.
        if (afInProgress) {
            uiHandler.removeCallbacks(afResetRunnable);
            afResetRunnable.run();
        }
        cameraController.setFocusPoint(scaledX, scaledY);
    }

    /**
     * Posted 1.5 s after the finger lifts, so camera crop updates take over the frame only after
     * that pause.
     */
    private void endFocusDrag() {
        focusDragging = false;
    }

    /**
     * Shows first-run hint images once: only in left-to-right landscape, unzoomed, and before
     * "didSeeIntro" is stored. A full-screen backing image plus one hint per control fade in
     * together over 500 ms; tapping the backing plays the fade-outs.
     */
    private void showIntroOverlay() {
        if (liveImage.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) return;
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) return;
        if (isZoomedIn()) return;
        if (prefs.getBoolean("didSeeIntro", false)) return;

        logLv("showIntroductoryOverlay");
        ArrayList<Animator> alphaAnims = new ArrayList<>();
        ArrayList<Animator> alphaAnimOuts = new ArrayList<>();

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        backParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        ImageView backImg = new ImageView(this);
        backImg.setLayoutParams(backParams);
        backImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backImg.setImageDrawable(getResources().getDrawable(R.drawable.help_back));

        rootLayout.addView(backImg);
        alphaAnims.add(fadeInView(backImg));
        alphaAnimOuts.add(fadeOutView(backImg));

        // Each hint is placed beside its control, START_OF and ALIGN_TOP, with a negative top
        // margin to lift it level with the control.
        RelativeLayout.LayoutParams liveViewBtnParams = new RelativeLayout.LayoutParams(dpToPx(150), dpToPx(50));
        liveViewBtnParams.addRule(RelativeLayout.START_OF, R.id.btnChangeLv);
        liveViewBtnParams.addRule(RelativeLayout.ALIGN_TOP, R.id.btnChangeLv);
        liveViewBtnParams.setMargins(0, dpToPx(-10), 0, 0);

        ImageView liveViewBtnHint = new ImageView(this);
        liveViewBtnHint.setLayoutParams(liveViewBtnParams);
        liveViewBtnHint.setScaleType(ImageView.ScaleType.FIT_XY);
        liveViewBtnHint.setImageDrawable(getResources().getDrawable(R.drawable.turn_off_liveview));
        rootLayout.addView(liveViewBtnHint);
        alphaAnims.add(fadeInView(liveViewBtnHint));
        alphaAnimOuts.add(fadeOutView(liveViewBtnHint));

        RelativeLayout.LayoutParams infoBtnParams = new RelativeLayout.LayoutParams(dpToPx(80), dpToPx(60));
        infoBtnParams.addRule(RelativeLayout.START_OF, R.id.btnChangeInfo);
        infoBtnParams.addRule(RelativeLayout.ALIGN_TOP, R.id.btnChangeInfo);
        infoBtnParams.setMargins(0, dpToPx(-25), 0, 0);

        ImageView infoBtnHint = new ImageView(this);
        infoBtnHint.setLayoutParams(infoBtnParams);
        infoBtnHint.setScaleType(ImageView.ScaleType.FIT_XY);
        infoBtnHint.setImageDrawable(getResources().getDrawable(R.drawable.layout_overlays_filter));
        rootLayout.addView(infoBtnHint);
        alphaAnims.add(fadeInView(infoBtnHint));
        alphaAnimOuts.add(fadeOutView(infoBtnHint));

        RelativeLayout.LayoutParams bulbBtnParams = new RelativeLayout.LayoutParams(dpToPx(135), dpToPx(45));
        bulbBtnParams.addRule(RelativeLayout.START_OF, R.id.btnTimerBulb);
        bulbBtnParams.addRule(RelativeLayout.ALIGN_TOP, R.id.btnTimerBulb);
        bulbBtnParams.setMargins(0, dpToPx(-15), 0, 0);

        ImageView bulbBtnHint = new ImageView(this);
        bulbBtnHint.setLayoutParams(bulbBtnParams);
        bulbBtnHint.setScaleType(ImageView.ScaleType.FIT_XY);
        bulbBtnHint.setImageDrawable(getResources().getDrawable(R.drawable.timer_bulb));
        rootLayout.addView(bulbBtnHint);
        alphaAnims.add(fadeInView(bulbBtnHint));
        alphaAnimOuts.add(fadeOutView(bulbBtnHint));

        RelativeLayout.LayoutParams wbBtnParams = new RelativeLayout.LayoutParams(dpToPx(140), dpToPx(60));
        wbBtnParams.addRule(RelativeLayout.START_OF, R.id.iv_wb);
        wbBtnParams.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_wb);
        wbBtnParams.setMargins(0, dpToPx(-25), 0, 0);

        ImageView wbBtnHint = new ImageView(this);
        wbBtnHint.setLayoutParams(wbBtnParams);
        wbBtnHint.setScaleType(ImageView.ScaleType.FIT_XY);
        wbBtnHint.setImageDrawable(getResources().getDrawable(R.drawable.whitebalance));
        rootLayout.addView(wbBtnHint);
        alphaAnims.add(fadeInView(wbBtnHint));
        alphaAnimOuts.add(fadeOutView(wbBtnHint));

        RelativeLayout.LayoutParams picStyleParams = new RelativeLayout.LayoutParams(dpToPx(140), dpToPx(60));
        picStyleParams.addRule(RelativeLayout.START_OF, R.id.iv_picstyle);
        picStyleParams.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_picstyle);
        picStyleParams.setMargins(0, dpToPx(-25), 0, 0);

        ImageView picStyleHint = new ImageView(this);
        picStyleHint.setLayoutParams(picStyleParams);
        picStyleHint.setScaleType(ImageView.ScaleType.FIT_XY);
        picStyleHint.setImageDrawable(getResources().getDrawable(R.drawable.picturestyle));
        rootLayout.addView(picStyleHint);
        alphaAnims.add(fadeInView(picStyleHint));
        alphaAnimOuts.add(fadeOutView(picStyleHint));

        // The exposure simulation hint is added only for cameras that support preview.
        if (cameraController.supportsPreview()) {
            RelativeLayout.LayoutParams exposureSimParams = new RelativeLayout.LayoutParams(dpToPx(150), dpToPx(60));
            exposureSimParams.addRule(RelativeLayout.START_OF, R.id.btn_expsim_on);
            exposureSimParams.addRule(RelativeLayout.ALIGN_TOP, R.id.btn_expsim_on);
            exposureSimParams.setMargins(0, dpToPx(-25), 0, 0);

            ImageView exposureSimHint = new ImageView(this);
            exposureSimHint.setLayoutParams(exposureSimParams);
            exposureSimHint.setScaleType(ImageView.ScaleType.FIT_XY);
            exposureSimHint.setImageDrawable(getResources().getDrawable(R.drawable.exposuresimulation));
            rootLayout.addView(exposureSimHint);
            alphaAnims.add(fadeInView(exposureSimHint));
            alphaAnimOuts.add(fadeOutView(exposureSimHint));
        }

        // Hints for the other side of the screen use END_OF, so they sit after their control
        // instead of before it.
        RelativeLayout.LayoutParams driveModeParams = new RelativeLayout.LayoutParams(dpToPx(130), dpToPx(60));
        driveModeParams.addRule(RelativeLayout.END_OF, R.id.iv_drivemode);
        driveModeParams.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_drivemode);
        driveModeParams.setMargins(0, dpToPx(-25), 0, 0);

        ImageView driveModeHint = new ImageView(this);
        driveModeHint.setLayoutParams(driveModeParams);
        driveModeHint.setScaleType(ImageView.ScaleType.FIT_XY);
        driveModeHint.setImageDrawable(getResources().getDrawable(R.drawable.drivemode));
        rootLayout.addView(driveModeHint);
        alphaAnims.add(fadeInView(driveModeHint));
        alphaAnimOuts.add(fadeOutView(driveModeHint));

        RelativeLayout.LayoutParams meteringParams = new RelativeLayout.LayoutParams(dpToPx(130), dpToPx(60));
        meteringParams.addRule(RelativeLayout.END_OF, R.id.iv_metering);
        meteringParams.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_metering);
        meteringParams.setMargins(0, dpToPx(-25), 0, 0);

        ImageView meteringHint = new ImageView(this);
        meteringHint.setLayoutParams(meteringParams);
        meteringHint.setScaleType(ImageView.ScaleType.FIT_XY);
        meteringHint.setImageDrawable(getResources().getDrawable(R.drawable.metering));
        rootLayout.addView(meteringHint);
        alphaAnims.add(fadeInView(meteringHint));
        alphaAnimOuts.add(fadeOutView(meteringHint));

        RelativeLayout.LayoutParams fileFormatParams = new RelativeLayout.LayoutParams(dpToPx(140), dpToPx(40));
        fileFormatParams.addRule(RelativeLayout.END_OF, R.id.iv_format1);
        fileFormatParams.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_format1);
        fileFormatParams.setMargins(0, dpToPx(-10), 0, 0);

        ImageView fileFormatHint = new ImageView(this);
        fileFormatHint.setLayoutParams(fileFormatParams);
        fileFormatHint.setScaleType(ImageView.ScaleType.FIT_XY);
        fileFormatHint.setImageDrawable(getResources().getDrawable(R.drawable.imageformat));
        rootLayout.addView(fileFormatHint);
        alphaAnims.add(fadeInView(fileFormatHint));
        alphaAnimOuts.add(fadeOutView(fileFormatHint));

        // The last two hints align their start edge with a control instead of sitting beside it.
        RelativeLayout.LayoutParams infoHintParams = new RelativeLayout.LayoutParams(dpToPx(240), dpToPx(60));
        infoHintParams.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_format1);
        infoHintParams.addRule(RelativeLayout.ALIGN_START, R.id.iv_battery);
        infoHintParams.setMargins(dpToPx(0), dpToPx(20), 0, 0);

        ImageView infoHint = new ImageView(this);
        infoHint.setLayoutParams(infoHintParams);
        infoHint.setScaleType(ImageView.ScaleType.FIT_XY);
        infoHint.setImageDrawable(getResources().getDrawable(R.drawable.clickinfo));
        rootLayout.addView(infoHint);
        alphaAnims.add(fadeInView(infoHint));
        alphaAnimOuts.add(fadeOutView(infoHint));

        RelativeLayout.LayoutParams aebHintParams = new RelativeLayout.LayoutParams(dpToPx(210), dpToPx(65));
        aebHintParams.addRule(RelativeLayout.ALIGN_TOP, R.id.wv_exposure);
        aebHintParams.addRule(RelativeLayout.ALIGN_START, R.id.wv_exposure);
        aebHintParams.setMargins(dpToPx(0), dpToPx(-20), 0, 0);

        ImageView aebHint = new ImageView(this);
        aebHint.setLayoutParams(aebHintParams);
        aebHint.setScaleType(ImageView.ScaleType.FIT_XY);
        aebHint.setImageDrawable(getResources().getDrawable(R.drawable.aebracketing));
        rootLayout.addView(aebHint);
        alphaAnims.add(fadeInView(aebHint));
        alphaAnimOuts.add(fadeOutView(aebHint));

        AnimatorSet intro = new AnimatorSet();
        intro.playTogether(alphaAnims);
        intro.setDuration(500L);
        intro.start();
        // The fade-out animators are collected alongside the fade-ins; each fade-out sets its view
        // GONE when it ends.
        backImg.setOnClickListener(v -> playIntroAnimation(alphaAnimOuts, v));
    }

    /**
     * Feeds touches on liveImage to the gesture detector only with live view on and laid out. If
     * the detector does not consume the event, a lifted finger ends the rotation block and, after
     * a drag, sends the frame position to the camera.
     */
    private boolean onPreviewTouch(GestureDetector detector, View v, MotionEvent e) {
        if (cameraController == null) {
            return false;
        }
        if (!changeLvEnabled) {
            return false;
        }
        if (!cameraReady) {
            return false;
        }
        boolean detected = detector.onTouchEvent(e);
        if (detected) {
            return true;
        }
        if (e.getAction() == MotionEvent.ACTION_UP) {
            histogramOn = false;
            if (focusDragging) {
                if (!isZoomedIn()) {
                    // When unzoomed, the frame is re-sent with highlight so the dropped position
                    // reaches the camera as a focus point.
                    moveFocusFrame(focusFrameX, focusFrameY, true);
                }
                uiHandler.postDelayed(() -> endFocusDrag(), 1500L);
            }
        }
        return false;
    }

    /**
     * Back button on screen: undoes one thing at a time, first zoom, then the preview, layout,
     * property and format panels, and only then closes the screen. Any bulb or bracketing sequence
     * is stopped while closing.
     */
    private void onBackClick(View v) {
        if (isZoomedIn()) {
            if (afInProgress) {
                return;
            }
            // Zoom is reset to 0 in one step here, while onBackPressed zooms out two levels per
            // press.
            zoomLevel = 0;
            cameraController.setFlashMode(0);
            logCameraAction("Zoom", "false");
            onShutterReleased();
        } else if (leftPanelOpen) {
            leftPanelOpen = false;
            hidePreviewAnim.start();
        } else if (histogramPanelOpen) {
            histogramPanelOpen = false;
            hideLayoutListAnim.start();
            updateOverlayPanel();
        } else if (bottomPanelOpen) {
            hideButtonListAnim.start();
            bottomPanelOpen = false;
        } else if (autoRefresh) {
            autoRefresh = false;
            hideFormatListAnim.start();
            updateOverlayPanel();
        } else {
            finish();
            if (bulbActive && bulbTimer != null) {
                bulbTimer.cancel();
                bulbActive = false;
                ConnectActivity.cameraSession.stopTimer();
                bulbTimeText.setVisibility(View.GONE);
                onLiveViewStarted();
                cameraController.pauseLiveView();
            }
            if (intervalActive) {
                intervalActive = false;
                ConnectActivity.cameraSession.stopTimer();
                uiHandler.removeCallbacks(intervalRunnable);
                numPicsText.setVisibility(View.GONE);
                intervalText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Leaves white mode and tints the overlay controls black again.
     */
    @SuppressLint("WrongViewCast")
    private void resetOverlayColors() {

        // whiteModeApplied serves as the white-mode flag here, so repeated calls do nothing. It is
        // cleared and the divider is recoloured before the orientation check, so portrait also
        // leaves the mode.
        if (!whiteModeApplied) {
            return;
        }
        whiteModeApplied = false;
        zoomRectangle.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        // Only landscape recolours the text, wheels, dividers, icons and buttons; portrait keeps
        // their colours.
        int black = Color.BLACK;

        availableShotsText.setTextColor(black);
        focusModeText.setTextColor(black);
        recTimeText.setTextColor(black);
        isoOverlayText.setTextColor(black);
        apertureOverlayText.setTextColor(black);
        shutterOverlayText.setTextColor(black);

        apertureWheel.setMarkColor(black);
        isoWheel.setMarkColor(black);
        exposureWheel.setMarkColor(black);
        shutterWheel.setMarkColor(black);
        colorTempWheel.setMarkColor(black);

        intervalText.setTextColor(black);
        numPicsText.setTextColor(black);

        bracketingView.setColor(black);

        shootModeIcon.getDrawable().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        batteryIcon.getDrawable().setColorFilter(black, PorterDuff.Mode.MULTIPLY);

        View line;
        line = findViewById(R.id.line_above_aperture);
        line.getBackground().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        line = findViewById(R.id.line_below_aperture);
        line.getBackground().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        line = findViewById(R.id.line_above_iso);
        line.getBackground().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        line = findViewById(R.id.line_below_iso);
        line.getBackground().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        line = findViewById(R.id.line_above_shutterspeed);
        line.getBackground().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        line = findViewById(R.id.line_below_shutterspeed);
        line.getBackground().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        line = findViewById(R.id.line_above_colortemp);
        line.getBackground().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        line = findViewById(R.id.line_below_colortemp);
        line.getBackground().setColorFilter(black, PorterDuff.Mode.MULTIPLY);

        zoomInButton.getDrawable().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        zoomOutButton.getDrawable().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        expSimOnButton.getDrawable().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        expSimOffButton.getDrawable().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        rotateOnButton.getBackground().setColorFilter(black, PorterDuff.Mode.MULTIPLY);

        // The drawn views are told to leave white mode and draw their own content in black.
        overlayView.setWhiteMode(false);
        histogramView.setWhiteMode(false);
        horizontView.setWhiteMode(false);
        pitchView.setWhiteMode(false);
    }

    private void onAutoFocusClick(View view) {
        triggerAutoFocus();
    }

    // Tints the whole window red through a hardware layer.
    private void applyRedNightFilter() {
        Paint paint = new Paint();
        // LightingColorFilter multiplies each pixel's channels by those of the first colour and
        // adds the second, so green and blue fall to zero and only red is kept.
        paint.setColorFilter(new LightingColorFilter(0xFFFF0000, 0x00000000));
        getWindow().getDecorView().setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    /**
     * Sends defaultBracket to stepSetting when it is positive; -1 and 0 do nothing.
     */
    private void onZoomStepClick(View view) {
        int step = this.defaultBracket;
        if (step > 0) {
            cameraController.stepSetting(step);
        }
    }

    /**
     * Counterpart of resetOverlayColors: the same views are tinted with colour value -1 and the
     * drawn views enter white mode. zoomRectangle is tinted before the orientation test, so it
     * changes in every orientation.
     */
    @SuppressLint("WrongViewCast")
    private void applyWhiteMode() {
        if (whiteModeApplied) {
            return;
        }
        whiteModeApplied = true;
        zoomRectangle.getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);

        if (getResources().getConfiguration().orientation != 2) {
            return;
        }
        availableShotsText.setTextColor(-1);
        focusModeText.setTextColor(-1);
        recTimeText.setTextColor(-1);
        isoOverlayText.setTextColor(-1);
        apertureOverlayText.setTextColor(-1);
        shutterOverlayText.setTextColor(-1);
        apertureWheel.setMarkColor(-1);
        isoWheel.setMarkColor(-1);
        exposureWheel.setMarkColor(-1);
        colorTempWheel.setMarkColor(-1);
        shutterWheel.setMarkColor(-1);
        intervalText.setTextColor(-1);
        numPicsText.setTextColor(-1);
        bracketingView.setColor(-1);
        shootModeIcon.getDrawable().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        batteryIcon.getDrawable().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_above_aperture).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_below_aperture).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_above_iso).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_below_iso).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_above_shutterspeed).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_below_shutterspeed).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_above_colortemp).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_below_colortemp).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        zoomInButton.getDrawable().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        zoomOutButton.getDrawable().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        expSimOnButton.getDrawable().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        expSimOffButton.getDrawable().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        rotateOnButton.getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        overlayView.setWhiteMode(true);
        histogramView.setWhiteMode(true);
        horizontView.setWhiteMode(true);
        pitchView.setWhiteMode(true);
    }

    /**
     * Opens or closes the drive mode list. When the format or layout panel is open the tap only
     * closes that panel. With another property's list open, the tap closes the bottom panel
     * instead of switching lists.
     */
    private void onDriveModeClick(View view) {
        if (cameraController == null) return;
        if (autoRefresh) {
            autoRefresh = false;
            hideFormatListAnim.start();
            updateOverlayPanel();
            return;
        }
        if (histogramPanelOpen) {
            histogramPanelOpen = false;
            hideLayoutListAnim.start();
            updateOverlayPanel();
            return;
        }
        if (leftPanelOpen) {
            leftPanelOpen = false;
            hidePreviewAnim.start();
        }
        // The compound assignment flips bottomPanelOpen and tests the new value in one step.
        if (bottomPanelOpen ^= true) {
            listLabel.setText(R.string.drivemode);
            buttonListView.setAdapter(driveModeAdapter);
            showButtonListAnim.start();
        } else {
            hideButtonListAnim.start();
        }
        updateOverlayPanel();
    }

    /**
     * Same panel logic as onDriveModeClick, showing the metering list.
     */
    private void onMeteringClick(View view) {
        if (cameraController == null) return;
        if (autoRefresh) {
            autoRefresh = false;
            hideFormatListAnim.start();
            updateOverlayPanel();
            return;
        }
        if (histogramPanelOpen) {
            histogramPanelOpen = false;
            hideLayoutListAnim.start();
            updateOverlayPanel();
            return;
        }
        if (leftPanelOpen) {
            leftPanelOpen = false;
            hidePreviewAnim.start();
        }
        if (bottomPanelOpen ^= true) {
            listLabel.setText(R.string.metering);
            buttonListView.setAdapter(meteringAdapter);
            showButtonListAnim.start();
        } else {
            hideButtonListAnim.start();
        }
        updateOverlayPanel();
    }

    /**
     * Closes the other panels and toggles the layout, overlay and filter lists. Before showing
     * them, the fifth overlay icon is dropped when the controller does not support touch and added
     * back when it does and is missing.
     */
    private void onChangeInfoClick(View view) {
        if (bottomPanelOpen) {
            bottomPanelOpen = false;
            hideButtonListAnim.start();
        }
        if (autoRefresh) {
            autoRefresh = false;
            hideFormatListAnim.start();
        }
        if (leftPanelOpen) {
            leftPanelOpen = false;
            hidePreviewAnim.start();
        }
        if (histogramPanelOpen) {
            hideLayoutListAnim.start();
        } else {
            if (!cameraController.supportsTouch()) {
                try {
                    // Removing an entry that is already gone throws IndexOutOfBoundsException,
                    // which is caught, so repeated opens leave the list at four icons.
                    overlayAdapter.drawables.remove(4);
                    overlayAdapter.notifyDataSetChanged();
                } catch (IndexOutOfBoundsException e) {
                }
            } else if (overlayAdapter.drawables.size() < 5) {
                overlayAdapter.drawables.add(getResources().getDrawable(R.drawable.ic_overlay_horizont));
                overlayAdapter.notifyDataSetChanged();
            }
            showLayoutListAnim.start();
        }
        // The flag is flipped after the animation starts, so histogramPanelOpen reflects the panel
        // state once this click is handled.
        histogramPanelOpen ^= true;
        updateOverlayPanel();
    }

    /**
     * Same panel logic as onDriveModeClick, showing the white balance list.
     */
    private void onWhiteBalanceClick(View view) {
        if (cameraController == null) return;
        if (autoRefresh) {
            autoRefresh = false;
            hideFormatListAnim.start();
            updateOverlayPanel();
            return;
        }
        if (histogramPanelOpen) {
            histogramPanelOpen = false;
            hideLayoutListAnim.start();
            updateOverlayPanel();
            return;
        }
        if (leftPanelOpen) {
            leftPanelOpen = false;
            hidePreviewAnim.start();
        }
        if (bottomPanelOpen ^= true) {
            listLabel.setText(R.string.whitebalance);
            buttonListView.setAdapter(wbAdapter);
            showButtonListAnim.start();
        } else {
            hideButtonListAnim.start();
        }
        updateOverlayPanel();
    }

    /**
     * Same panel logic as onDriveModeClick, showing the picture style list.
     */
    private void onPictureStyleClick(View view) {
        if (cameraController == null) return;
        if (autoRefresh) {
            autoRefresh = false;
            hideFormatListAnim.start();
            updateOverlayPanel();
            return;
        }
        if (histogramPanelOpen) {
            histogramPanelOpen = false;
            hideLayoutListAnim.start();
            updateOverlayPanel();
            return;
        }
        if (leftPanelOpen) {
            leftPanelOpen = false;
            hidePreviewAnim.start();
        }
        if (bottomPanelOpen ^= true) {
            listLabel.setText(R.string.picstyle);
            buttonListView.setAdapter(pictureStyleAdapter);
            showButtonListAnim.start();
        } else {
            hideButtonListAnim.start();
        }
        updateOverlayPanel();
    }

    /**
     * Rebuilds the aperture wheel from the session's value list and selects the current value.
     * Without a list nothing changes; a current value missing from the list leaves the selection
     * as it was.
     */
    protected void updateApertureWheel() {
        final short propertyCode = cameraController.getApertureProperty();
        if ((apertureList = ConnectActivity.cameraSession.getPropertyValues(propertyCode)) == null) return;
        ArrayList<String> labelList = new ArrayList<>();
        for (int v : apertureList) {
            labelList.add(cameraController.getValueLabel(propertyCode, v));
        }
        apertureWheel.setItems(labelList);
        int current = apertureValue = ConnectActivity.cameraSession.getPropertyValue(propertyCode);
        int apertureIndex = apertureList.indexOf(current);
        if (apertureIndex >= 0) {
            apertureWheel.setSelectedIndex(apertureIndex);
        }
    }

    /**
     * Same panel logic as onDriveModeClick, showing the AF area list.
     */
    private void onAfAreaClick(View view) {
        if (cameraController == null) return;
        if (autoRefresh) {
            autoRefresh = false;
            hideFormatListAnim.start();
            updateOverlayPanel();
            return;
        }
        if (histogramPanelOpen) {
            histogramPanelOpen = false;
            hideLayoutListAnim.start();
            updateOverlayPanel();
            return;
        }
        if (leftPanelOpen) {
            leftPanelOpen = false;
            hidePreviewAnim.start();
        }
        if (bottomPanelOpen ^= true) {
            listLabel.setText(R.string.afarea);
            buttonListView.setAdapter(afAreaAdapter);
            showButtonListAnim.start();
        } else {
            hideButtonListAnim.start();
        }
        updateOverlayPanel();
    }

    /**
     * Toggles the format panel. An open bottom or layout panel is only closed, and the tap ends
     * there.
     */
    private void onFormatClick(View view) {
        if (cameraController == null) return;
        if (bottomPanelOpen) {
            bottomPanelOpen = false;
            hideButtonListAnim.start();
            updateOverlayPanel();
            return;
        }
        if (histogramPanelOpen) {
            histogramPanelOpen = false;
            hideLayoutListAnim.start();
            updateOverlayPanel();
            return;
        }
        if (leftPanelOpen) {
            leftPanelOpen = false;
            hidePreviewAnim.start();
        }
        // Opening the lens panel calls swapSelection on primaryFormatAdapter and secondaryFormatAdapter. Closing it calls
        // onRangeChanged with the same pair.
        if (autoRefresh ^= true) {
            showFormatListAnim.start();
            // The second list is hidden when secondaryFormatAdapter has one entry or none.
            if (secondaryFormatAdapter.getItemCount() <= 1) {
                findViewById(R.id.listIf2).setVisibility(View.GONE);
            } else {
                findViewById(R.id.listIf2).setVisibility(View.VISIBLE);
            }
            cameraController.swapSelection(primaryFormatAdapter, secondaryFormatAdapter);
        } else {
            hideFormatListAnim.start();
            cameraController.onRangeChanged(primaryFormatAdapter, secondaryFormatAdapter);
        }
        updateOverlayPanel();
    }

    private boolean onBracketingTouch(ScaleDetector handler, View view, MotionEvent event) {
        // While bracketingDragging is set, the exposure wheel gets no events. The touch handler
        // still receives every event, and its result is returned.
        if (!bracketingDragging) {
            exposureWheel.onTouchEvent(event);
        }
        return handler.onTouchEvent(event);
    }

    /**
     * Posted 1.5 s after a record tap to re-enable the button.
     */
    private void enableRecordButton() {
        movieRecButton.setEnabled(true);
    }

    /**
     * Rebuilds the shutter wheel. When isCameraReady holds, labels are inserted at the front, so
     * the wheel lists values in reverse and the selection is mirrored: with 5 values and the
     * current one at index 1, wheel index 3 is selected.
     */
    private void updateShutterSpeedList() {
        final short propertyCode = cameraController.getCurrentSettingId();
        if ((shutterValues = ConnectActivity.cameraSession.getPropertyValues(propertyCode)) != null) {
            ArrayList<String> labelList = new ArrayList<>();
            for (int v : shutterValues) {
                labelList.add(cameraController.isCameraReady() ? 0 : labelList.size(),
                        cameraController.getValueLabel(propertyCode, v));
            }
            shutterWheel.setItems(labelList);
            int current = shutterValue = ConnectActivity.cameraSession.getPropertyValue(cameraController.getCurrentSettingId());
            int shutterIndex = shutterValues.indexOf(current);
            if (shutterIndex >= 0) {
                shutterWheel.setSelectedIndex(cameraController.isCameraReady() ?
                        shutterValues.size() - 1 - shutterIndex : shutterIndex);
            }
        }
    }

    /**
     * Starts or stops movie recording through lockFocus and unlockFocus. Which one is chosen
     * follows recording, which onPropertyValue updates from the camera.
     */
    private void onMovieRecClick(View view) {
        BaseCameraController controller = this.cameraController;
        if (controller == null) return;

        if (recording) {
            controller.unlockFocus();
            logLv("stopVideoRecording");
        } else {
            controller.lockFocus();
            logLv("startVideoRecording");
        }

        // The record button stays disabled for 1500 ms after each start or stop request, so taps
        // in that window send nothing. recording is not changed here.
        movieRecButton.setEnabled(false);
        uiHandler.postDelayed(this::enableRecordButton, 1500L);
    }

    private void onZoomOutClick(View view) {
        zoomOut();
    }

    private void onZoomInClick(View view) {
        zoomIn();
    }

    /**
     * The visible button reflects the current state: tapping the "on" button turns the setting
     * off, hides that button and shows the "off" one, and sends false to setLiveViewOn.
     */
    private void onExpSimOnClick(View view) {
        expSimEnabled = false;
        updateExpSimButtons(false);
        cameraController.setLiveViewOn(expSimEnabled);
    }

    /**
     * Rebuilds the exposure wheel. With values, it selects the camera's value, skipping -1, unless
     * isFlashReady holds for the current mode, in which case it centres on the entry for 0.
     * Without values, it shows emptyItems at index 15 and keeps getAvailableApertures as
     * exposureValues.
     */
    protected void updateExposureWheel() {
        final short propertyCode = cameraController.getExposureBiasSetting();
        ArrayList<Integer> values = ConnectActivity.cameraSession.getPropertyValues(propertyCode);
        exposureValues = values;
        if (values != null && values.size() != 0) {
            ArrayList<String> labelList = new ArrayList<>();
            for (int v : exposureValues) {
                labelList.add(cameraController.getValueLabel(propertyCode, v));
            }
            exposureWheel.setItems(labelList);
            if (!cameraController.isFlashReady(currentAfMode)) {
                int exposure = ConnectActivity.cameraSession.getPropertyValue(propertyCode);
                if (exposure != -1) {
                    exposureCompensation = exposure;
                    int exposureIndex = exposureValues.indexOf(exposure);
                    if (exposureIndex >= 0) {
                        exposureWheel.setSelectedIndex(exposureIndex);
                    }
                }
            } else {
                exposureWheel.setSelectedIndex(exposureValues.indexOf(0));
            }
        } else {
            exposureValues = cameraController.getAvailableApertures();
            exposureWheel.setItems(emptyItems);
            exposureWheel.setSelectedIndex(15);
        }
    }

    /**
     * Stops any running bulb or bracketing sequence, resets zoom, closes all panels and opens
     * IntervalDialog with the current shot count. Ignored without a connected session and
     * controller.
     */
    private void onTimerBulbClick(View view) {
        CameraSession cameraSession = ConnectActivity.cameraSession;
        if (cameraSession != null && cameraSession.isConnected()) {
            if (cameraController == null) return;

            if (bulbActive) {
                CountDownTimer timer = this.bulbTimer;
                if (timer != null) {
                    timer.cancel();
                    bulbActive = false;
                    ConnectActivity.cameraSession.stopTimer();
                    intervalText.setVisibility(View.GONE);
                    numPicsText.setVisibility(View.GONE);
                    bulbTimeText.setVisibility(View.GONE);
                    onLiveViewStarted();
                    cameraController.pauseLiveView();
                }
            }
            // A pending countdown is cancelled both on the camera session and on the UI handler,
            // so intervalRunnable cannot fire after the dialog opens.
            if (intervalActive) {
                intervalActive = false;
                ConnectActivity.cameraSession.stopTimer();
                uiHandler.removeCallbacks(intervalRunnable);
                numPicsText.setVisibility(View.GONE);
                intervalText.setVisibility(View.GONE);
            }
            if (isZoomedIn()) {
                zoomLevel = 0;
                cameraController.setFlashMode(0);
                logCameraAction("Zoom", "false");
                onShutterReleased();
            }
            if (bottomPanelOpen) {
                hideButtonListAnim.start();
                bottomPanelOpen = false;
            }
            if (autoRefresh) {
                autoRefresh = false;
                hideFormatListAnim.start();
                updateOverlayPanel();
            }
            if (histogramPanelOpen) {
                histogramPanelOpen = false;
                hideLayoutListAnim.start();
            }
            if (leftPanelOpen) {
                leftPanelOpen = false;
                hidePreviewAnim.start();
            }
            if (isFinishing()) return;

            getSupportFragmentManager();
            IntervalDialog dialog = new IntervalDialog();
            dialog.setController(cameraController);
            dialog.setCurrentValue(ConnectActivity.cameraSession.getPropertyValue(cameraController.getAperture()));
            dialog.setShotsRemaining(cameraController.getShotsRemaining());
            dialog.setDismissOnChange(false);
            dialog.showFor(this);
            // dialogShowing is set before onShutterReleased, so that call already sees the dialog as
            // open.
            dialogShowing = true;
            onShutterReleased();
            logLv("show timerbulbdialog");
        }
    }

    /**
     * Mirror of onExpSimOnClick: turns the setting on, shows the "on" button and sends true to
     * setLiveViewOn.
     */
    private void onExpSimOffClick(View view) {
        expSimEnabled = true;
        updateExpSimButtons(true);
        cameraController.setLiveViewOn(expSimEnabled);
    }

    /**
     * Applies isSpeedliteAvailable to speedliteButton; used as checkFlash's callback in onCreate.
     */
    private void updateSpeedliteButton() {
        speedliteButton.setVisibility(isSpeedliteAvailable() ? View.VISIBLE : View.GONE);
    }

    /**
     * Closes all panels, marks a dialog as open and opens FlashDialogFragment for the controller.
     * Ignored without a connected session.
     */
    private void onSpeedliteClick(View view) {
        CameraSession cameraSession = ConnectActivity.cameraSession;
        if (cameraSession != null && cameraSession.isConnected()) {
            if (bottomPanelOpen) {
                hideButtonListAnim.start();
                bottomPanelOpen = false;
            }
            if (autoRefresh) {
                autoRefresh = false;
                hideFormatListAnim.start();
                updateOverlayPanel();
            }
            if (histogramPanelOpen) {
                histogramPanelOpen = false;
                hideLayoutListAnim.start();
            }
            if (leftPanelOpen) {
                leftPanelOpen = false;
                hidePreviewAnim.start();
            }
            if (isFinishing()) return;

            dialogShowing = true;
            onShutterReleased();
            logLv("show speedlitedialog");
            getSupportFragmentManager();
            FlashDialogFragment dialog = new FlashDialogFragment();
            dialog.setController(cameraController);
            dialog.setDismissOnChange(false);
            dialog.showFor(this);
        }
    }

    /**
     * Rebuilds the ISO wheel. isoValue is reloaded from the camera only when the controller does
     * not override it, so a value set locally by onIsoSelected survives the rebuild.
     */
    protected void updateIsoList() {
        final short propertyCode = cameraController.getCurrentValue();
        if ((isoValues = ConnectActivity.cameraSession.getPropertyValues(propertyCode)) == null) return;
        ArrayList<String> labelList = new ArrayList<>();
        for (int v : isoValues) {
            labelList.add(cameraController.getValueLabel(propertyCode, v));
        }
        isoWheel.setItems(labelList);
        if (!cameraController.isIsoOverridden()) {
            isoValue = ConnectActivity.cameraSession.getPropertyValue(propertyCode);
        }
        int isoIndex = isoValues.indexOf(isoValue);
        if (isoIndex >= 0) {
            isoWheel.setSelectedIndex(isoIndex);
        }
    }

    /**
     * mirrorUpResult and mirrorDownResult swap the two mirror buttons only when the camera answers
     * 8193; any other status leaves them as they were.
     */
    private void onMirrorUpResult(short status) {
        if (status == 8193) {
            mirrorUpButton.setVisibility(View.GONE);
            mirrorDownButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror up is sent as setBurstCallback(true); its reply swaps the buttons.
     */
    private void onMirrorUpClick(View view) {
        logLv("Mirror up");
        cameraController.setBurstCallback(true, status -> onMirrorUpResult(status));
    }

    private void onMirrorDownResult(short status) {
        if (status == 8193) {
            mirrorDownButton.setVisibility(View.GONE);
            mirrorUpButton.setVisibility(View.VISIBLE);
        }
    }

    private void onMirrorDownClick(View view) {
        logLv("Mirror down");
        cameraController.setBurstCallback(false, status -> onMirrorDownResult(status));
    }

    /**
     * The six manual focus buttons send steps -3 to 3 through setAsync without a reply handler;
     * these are the same step values onSizeChanged labels with arrows.
     */
    private void onFocusFarLeftClick(View view) {
        logCameraAction("set Focus", "<<<");
        BaseCameraController controller = cameraController;
        if (controller != null) {
            controller.setAsync(-3, null);
        }
    }

    private void onFocusLeftClick(View view) {
        logCameraAction("set Focus", "<<");
        BaseCameraController controller = cameraController;
        if (controller != null) {
            controller.setAsync(-2, null);
        }
    }

    private void onFocusShortLeftClick(View view) {
        logCameraAction("set Focus", "<");
        BaseCameraController controller = cameraController;
        if (controller != null) {
            controller.setAsync(-1, null);
        }
    }

    /**
     * Rebuilds the colour temperature wheel, reversed when isCameraReady holds, as in
     * updateShutterSpeedList, with the selection mirrored to match.
     */
    protected void updateColorTempWheel() {
        final short propertyCode = cameraController.getColorTempProperty();
        if ((colorTempValues = ConnectActivity.cameraSession.getPropertyValues(propertyCode)) == null) return;
        ArrayList<String> labelList = new ArrayList<>();
        for (int v : colorTempValues) {
            if (cameraController.isCameraReady()) {
                labelList.add(0, cameraController.getValueLabel(propertyCode, v));
                continue;
            }
            labelList.add(cameraController.getValueLabel(propertyCode, v));
        }
        colorTempWheel.setItems(labelList);
        int current = colorTempValue = ConnectActivity.cameraSession.getPropertyValue(propertyCode);
        int tempIndex = colorTempValues.indexOf(current);
        if (tempIndex >= 0) {
            colorTempWheel.setSelectedIndex(cameraController.isCameraReady() ?
                    colorTempValues.size() - 1 - tempIndex : tempIndex);
        }
    }

    /**
     * Handles an ISO wheel pick. Negative values are stored locally and passed to onPropertyValue
     * without reaching the camera. Other values are sent to the camera; on any answer but 8193 the
     * error is shown and the wheel returns to the previous camera value after 250 ms.
     */
    private void onIsoSelected(int index, int revert) {
        ArrayList<Integer> values = isoValues;
        if (values != null && values.size() > 0 && index < isoValues.size()) {
            final int currentIsoValue = ConnectActivity.cameraSession.getPropertyValue(cameraController.getCurrentValue());
            final int newIsoValue = isoValues.get(index).intValue();
            if (newIsoValue < 0) {
                isoValue = newIsoValue;
                onPropertyValue(cameraController.getCurrentValue(), newIsoValue);
                return;
            }
            if (revert <= 0) {
                // A revert argument of 0 or less calls onLiveViewHidden before the new value is
                // sent.
                if (cameraController != null) cameraController.onLiveViewHidden();
            }
            BaseCameraController controller = cameraController;
            logCameraAction("set iso", controller.getValueLabel(controller.getCurrentValue(), newIsoValue));
            ConnectActivity.cameraSession.setProperty(cameraController.getCurrentValue(), newIsoValue, new ValueCallback() {
                private void selectIso(int iso) {
                    int revertIndex = LiveViewActivity.this.isoValues.indexOf(iso);
                    LiveViewActivity.this.isoWheel.setSelectedIndex(revertIndex);
                }

                @Override
                public void accept(short status) {
                    if (status != 8193) {
                        GridActivity.showPtpError(LiveViewActivity.this, status);
                        LiveViewActivity.this.uiHandler.postDelayed(() -> selectIso(currentIsoValue), 250L);
                    }
                }
            });
        }
    }

    /**
     * Sends focus step 1.
     */
    private void onFocusShortRightClick(View view) {
        logCameraAction("set Focus", ">");
        BaseCameraController controller = cameraController;
        if (controller != null) {
            controller.setAsync(1, null);
        }
    }

    /**
     * Sends focus step 2.
     */
    private void onFocusRightClick(View view) {
        logCameraAction("set Focus", ">>");
        BaseCameraController controller = cameraController;
        if (controller != null) {
            controller.setAsync(2, null);
        }
    }

    /**
     * Sends focus step 3.
     */
    private void onFocusFarRightClick(View view) {
        logCameraAction("set Focus", ">>>");
        BaseCameraController controller = cameraController;
        if (controller != null) {
            controller.setAsync(3, null);
        }
    }

    /**
     * Turns preview rotation off; the next frame is drawn unrotated.
     */
    private void onRotateOffClick(View view) {
        visible = false;
        rotateOffButton.setVisibility(View.GONE);
        rotateOnButton.setVisibility(View.VISIBLE);
    }

    /**
     * Turns preview rotation back on for the next frame.
     */
    private void onRotateOnClick(View view) {
        visible = true;
        rotateOffButton.setVisibility(View.VISIBLE);
        rotateOnButton.setVisibility(View.GONE);
    }

    private void runPendingUpdate() {
        // The queued copy of afResetRunnable is removed before running it now, so the update does
        // not run a second time when the queued copy would have fired.
        uiHandler.removeCallbacks(afResetRunnable);
        afResetRunnable.run();
    }

    /**
     * Opens the preview panel for a tapped thumbnail. A cached image is shown at once; otherwise
     * the stored thumbnail shows and a full image is requested, whose callback replaces it only if
     * previewImageNumber still names that image. Taps while the panel is open are ignored.
     */
    private void onThumbClick(int imageNumber) {
        if (!leftPanelOpen) {
            Bitmap bitmap = ConnectActivity.cameraSession.getThumbnail(imageNumber);
            this.previewImageNumber = imageNumber;
            if (ConnectActivity.cameraSession.getCachedThumbnail(imageNumber) != null) {
                bitmap = ConnectActivity.cameraSession.getCachedThumbnail(imageNumber);
            } else {
                loadingBar.setVisibility(View.VISIBLE);
                ConnectActivity.cameraSession.requestThumbnail(imageNumber, new ThumbnailCallback() {
                    @Override
                    public void onRemoved(int index) {
                        LiveViewActivity.this.loadingBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onThumbnailLoaded(int index, Bitmap loaded) {
                        if (LiveViewActivity.this.previewImageNumber == index) {
                            LiveViewActivity.this.previewImage.setImageBitmap(loaded);
                            LiveViewActivity.this.loadingBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }, true);
            }
            previewImage.setImageBitmap(bitmap);
            previewImage.resetZoom();
            leftPanelOpen = true;
            showPreviewAnim.start();
        }
    }

    /**
     * Counts one shot down and fires it, either after intervalDelay via runAfter or at once via
     * runOnCamera; onIntervalShot then decides whether another countdown follows. With 3 shots
     * left the label shows 2, and at 0 the labels are hidden.
     */
    private void triggerBulbShot() {
        logLv("capture on interval finished");
        remainingShots--;
        numPicsText.setText("" + remainingShots);
        if (remainingShots <= 0) {
            intervalText.setVisibility(View.GONE);
            numPicsText.setVisibility(View.GONE);
        }
        final Runnable runnable = this::onIntervalShot;
        if (intervalDelayEnabled && intervalDelay > 0) {
            cameraController.runAfter(intervalDelay, runnable);
        } else {
            cameraController.runOnCamera(runnable);
        }
    }

    /**
     * Closes the preview panel if it is open.
     */
    private void onClosePreviewClick(View view) {
        if (leftPanelOpen) {
            hidePreviewAnim.start();
            leftPanelOpen = false;
        }
    }

    /**
     * Mirrors the exposure wheel's drag distance in bracketingView.
     */
    private void onExposureDistanceChanged(float distance) {
        bracketingView.setDistance(distance);
    }

    /**
     * Logs a labelled event under the "Lv" category through ConnectActivity.
     */
    public void logCameraAction(String action, String details) {
        ConnectActivity.trackEventWithLabel("Lv", action, details);
    }

    /**
     * Logs an unlabelled event under "Lv".
     */
    public void logLv(String event) {
        ConnectActivity.trackEvent("Lv", event);
    }

    /**
     * Converts dp to pixels with the display density and truncates: 60 dp at density 2.0 gives 120
     * px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Builds a 0→1 alpha animator that makes the view VISIBLE when it starts, so panels hidden
     * with GONE can fade in. A null view gives a null animator.
     */
    private ObjectAnimator fadeInView(View view) {
        if (view == null) {
            return null;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0f, 1.0f});
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
        return animator;
    }

    // immersive fullscreen: hide navigation and status bars
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    /**
     * Shows the flash button only on the Full and Histogram screens, unzoomed, with a connected
     * session and controller, and when the flash control reports the flash enabled.
     */
    private boolean isSpeedliteAvailable() {
        if (!canNavigate) {
            return false;
        }
        if (isFinishing()) {
            return false;
        }
        CameraSession session = ConnectActivity.cameraSession;
        if (session == null) {
            return false;
        }
        if (!session.isConnected()) {
            return false;
        }
        if (cameraController == null) {
            return false;
        }
        InfoScreen infoScreen = infoScreenModes[infoScreenIndex];
        if (infoScreen != InfoScreen.Simple && infoScreen != InfoScreen.Empty) {
            if (isZoomedIn()) {
                return false;
            }
            return cameraController.getFlashControl().isFlashEnabled();
        }
        return false;
    }

    private boolean isZoomedIn() {
        return zoomLevel > 0;
    }

    /**
     * Builds a 1→0 alpha animator that sets the view GONE at the end, so hidden panels stop taking
     * touches.
     */
    private ObjectAnimator fadeOutView(View view) {
        if (view == null) {
            return null;
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", new float[]{1.0f, 0.0f});
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        return animator;
    }

    /**
     * Posted 2 s after onPropertyValue drops live view, to ask the controller again through
     * requestFocusCallback.
     */
    private void requestLiveView() {
        if (cameraController != null) {
            cameraController.requestFocusCallback();
        }
    }

    /**
     * Empty or null text, or a closing screen, shows nothing.
     */
    public void showToastMessage(String text, int length) {
        if (canNavigate && !isFinishing() && text != null && text.length() > 0) {
            Toast.makeText(getApplicationContext(), text, length).show();
        }
    }

    /**
     * text is a string resource id and length the toast duration; nothing is shown once the screen
     * is closing.
     */
    @Override
    public void onZoomChanged(int text, int length) {
        if (canNavigate) {
            if (!isFinishing()) {
                Toast.makeText(getApplicationContext(), getString(text), length).show();
            }
        }
    }

    @Override
    public void onDeviceReset() {
        finish();
    }

    /**
     * Reply to the AF request. Any status but 8193 ends AF at once. Otherwise AF stays active
     * until afResetRunnable fires after the controller's timeout, but only when the session
     * supports the AF cancel operation; without it AF is ended immediately.
     */
    private void onLiveViewStatus(short status) {
        if (cameraController == null) {
            return;
        }
        if (status != 8193) {
            afInProgress = false;
            captureButton.setEnabled(true);
            return;
        }

        afInProgress = true;
        if (ConnectActivity.cameraSession.supportsOperation(cameraController.getAfCancelOperation())) {
            uiHandler.postDelayed(afResetRunnable, cameraController.getTimeoutMs());
        } else {
            afInProgress = false;
            captureButton.setEnabled(true);
        }
    }

    /**
     * Handles a shutter wheel pick. The position is mirrored when isCameraReady holds: with 10
     * values, position 2 sends index 7. On any answer but 8193 the wheel returns to the previous
     * value after 250 ms, using the same mirroring.
     */
    private void onShutterSelected(final int value, int shutterMode) {
        final int previousValue;
        if (shutterValues != null && shutterValues.size() > 0) {
            if (value >= shutterValues.size()) {
                return;
            }
            previousValue = ConnectActivity.cameraSession.getPropertyValue(cameraController.getCurrentSettingId());
            int index = value;
            if (cameraController.isCameraReady())
                index = shutterValues.size() - 1 - value;

            final int indexF = index;

            logCameraAction("set shutter", cameraController.getValueLabel(cameraController.getCurrentSettingId(), shutterValues.get(indexF).intValue()));
            ConnectActivity.cameraSession.setProperty(cameraController.getCurrentSettingId(), shutterValues.get(indexF).intValue(), new ValueCallback() {
                @Override
                public void accept(short status) {
                    if (status != 8193) {
                        GridActivity.showPtpError(LiveViewActivity.this, status);
                        uiHandler.postDelayed(() -> scrollToShutter(previousValue), 250L);
                    }
                }

                private void scrollToShutter(int scrollToValue) {
                    if (cameraController == null) {
                        return;
                    }
                    int selectIndex = shutterValues.indexOf(scrollToValue);
                    if (cameraController.isCameraReady()) {
                        selectIndex = shutterValues.size() - 1 - selectIndex;
                    }

                    shutterWheel.setSelectedIndex(selectIndex);
                }
            });
        }
    }


    /**
     * Handles an exposure wheel pick without mirroring. On any answer but 8193 the wheel returns
     * to the previous value, or to the entry for 0 when the previous value was -1.
     */
    private void onExposureSelected(final int value, int exposureComp) {
        if (exposureValues != null && exposureValues.size() > 0) {
            if (value >= exposureValues.size()) {
                return;
            }
            final int currentValue = ConnectActivity.cameraSession.getPropertyValue(cameraController.getExposureBiasSetting());
            final int newValue = exposureValues.get(value).intValue();

            logCameraAction("set exposure", "0x" + BufferAccessor.formatInt(newValue));
            ConnectActivity.cameraSession.setProperty(cameraController.getExposureBiasSetting(), newValue, new ValueCallback() {
                @Override
                public void accept(short status) {
                    if (status != 8193) {
                        GridActivity.showPtpError(LiveViewActivity.this, status);
                        uiHandler.postDelayed(() -> scrollToExposure(currentValue), 250L);
                    }
                }

                private void scrollToExposure(int selectValue) {
                    if (selectValue != -1) {
                        exposureWheel.setSelectedIndex(exposureValues.indexOf(selectValue));
                    } else {
                        exposureWheel.setSelectedIndex(exposureValues.indexOf(0));
                    }
                }
            });
        }
    }

    /**
     * Handles an aperture wheel pick. On any answer but 8193 the error is shown and the wheel
     * returns to the previous value after 250 ms.
     */
    private void onApertureSelected(final int value1, int value2) {
        if (apertureList != null && apertureList.size() > 0) {
            if (value1 < apertureList.size()) {
                final int currentValue = ConnectActivity.cameraSession.getPropertyValue(cameraController.getApertureProperty());
                final int newIso = apertureList.get(value1).intValue();
                logCameraAction("set aperture", cameraController.getValueLabel(cameraController.getApertureProperty(), newIso));
                ConnectActivity.cameraSession.setProperty(cameraController.getApertureProperty(), newIso, new ValueCallback() {
                    @Override
                    public void accept(short status) {
                        if (status != 8193) {
                            GridActivity.showPtpError(LiveViewActivity.this, status);
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int index = apertureList.indexOf(currentValue);
                                    apertureWheel.setSelectedIndex(index);
                                }
                            }, 250L);
                        }
                    }
                });
            }
        }
    }

    private void onColorTempSelected(final int iso, int shutterMode) {
        if (colorTempValues != null && colorTempValues.size() > 0) {
            if (iso < colorTempValues.size()) {
                final int currentIso = ConnectActivity.cameraSession.getPropertyValue(cameraController.getColorTempProperty());
                // The wheel lists the values in reverse when the camera reports ready, as in
                // updateColorTempWheel.
                final int newValue = colorTempValues.get(cameraController.isCameraReady() ? colorTempValues.size() - 1 - iso : iso);
                logCameraAction("set colortemp", "" + newValue);
                // On any answer but 8193 the wheel returns to the previous temperature after 250
                // ms, mirrored the same way as the pick.
                ConnectActivity.cameraSession.setProperty(cameraController.getColorTempProperty(), newValue, new ValueCallback() {
                    @Override
                    public void accept(short status) {
                        if (status != 8193) {
                            GridActivity.showPtpError(LiveViewActivity.this, status);
                            uiHandler.postDelayed(() -> scrollToIso(currentIso), 250L);
                        }
                    }

                    private void scrollToIso(int selectIso) {
                        if (cameraController == null) {
                            return;
                        }
                        int index = colorTempValues.indexOf(selectIso);
                        colorTempWheel.setSelectedIndex(cameraController.isCameraReady() ? colorTempValues.size() - 1 - index : index);
                    }
                });
            }
        }
    }

    /**
     * Stores the frame position and places zoomRectangle, adding liveImageOffsetY vertically and,
     * in RTL, shifting by liveImage X minus the frame width. With highlight in movie mode it also
     * sends the point to the camera: x 270 in a 1080 px view on a 6000-wide sensor gives 1500.
     */
    private void moveFocusFrame(float f, float f2, boolean highlight) {
        boolean isRtl = zoomRectangle.getLayoutDirection() == 1;

        focusFrameX = f;
        this.focusFrameY = f2;
        zoomRectangle.setX((isRtl ? liveImage.getX() - (float) focusFrameWidth : 0.0F) +
                f);
        zoomRectangle.setY(liveImage.getY() + f2 +
                (float) liveImageOffsetY);
        if (highlight && cameraController.isMovieMode()) {
            if (cameraController.isAfLocked()) {
                // With AF locked, the camera is given the frame centre rather than its corner.
                f = f + ((float) (isRtl ? -focusFrameWidth : focusFrameWidth) / 2.0F);
                f2 += focusFrameHeight / 2.0F;
            }

            // convert from view coordinates to camera coordinates
            int p1 = isRtl ? focusFrameWidth : 0;
            int p2 = (int) ((f - (float) p1) * (float) currentIndex /
                    (float) liveImage.getWidth());
            int p3 = (int) (f2 * (float) previewHeight /
                    (float) liveViewHeight);
            if (afInProgress) {
                uiHandler.removeCallbacks(afResetRunnable);
                afResetRunnable.run();
            }

            cameraController.setFocusPoint(p2, p3);
        }
    }

    /**
     * The preference is stored first, so the intro does not return even if the fade-out is cut
     * short. The fade-outs end with each hint GONE.
     */
    private void playIntroAnimation(ArrayList<Animator> animators, View buttonToFadeOut) {
        prefs.edit().putBoolean("didSeeIntro", true).apply();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.setDuration(500L);
        animatorSet.start();
    }

    /**
     * Adds one focus-box view. Its size is the content size divided by the box scale. Its position
     * maps the box's left and top from sensor to view coordinates, or the content centre when
     * either is negative, with the same self-timer and RTL shifts as the focus frame. Green and
     * red boxes get their own tints.
     */
    private View addFocusFrame(ThumbnailData.FocusBox box) {
        AppCompatImageView frameView = new AppCompatImageView(this);
        frameView.setImageResource(R.drawable.focusrectangle);
        final int width = (int) (liveImage.getWidth() / box.scaleX);
        final int height = (int) (liveViewHeight / box.scaleY);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(9);
        layoutParams.addRule(10);
        frameView.setLayoutParams(layoutParams);
        final boolean rtl = rootLayout.getLayoutDirection() == 1;

        float posX = liveImage.getWidth() / 2.0f;
        float posY = liveViewHeight / 2.0f;

        if (box.left >= 0 && box.top >= 0) {
            posX = (float) (box.left * liveImage.getWidth()) / currentIndex;
            posY = (float) (box.top * liveViewHeight) / previewHeight;

            boolean selfTimerOn = cameraController.isSelfTimerOn();
            if (selfTimerOn) {
                posX -= (float) (rtl ? -width : width) / 2.0f;
                posY -= height / 2.0f;
            }
        }

        frameView.setX(posX + ((rtl ? liveImage.getX() - (float) width : 0.0f)));
        frameView.setY(posY + liveImage.getY() + (float) liveImageOffsetY);
        frameView.setScaleType(ImageView.ScaleType.CENTER);

        if (box.color == ThumbnailData.BoxColor.Green) {
            frameView.setColorFilter(-13382605, PorterDuff.Mode.MULTIPLY);
        }
        if (box.color == ThumbnailData.BoxColor.Red) {
            frameView.setColorFilter(-65536, PorterDuff.Mode.MULTIPLY);
        }

        focusInfoContainer.addView(frameView);
        animatedViews.add(frameView);
        return frameView;
    }

    /**
     * Removes the given listener from the shared session.
     */
    @Override
    public void onSettingUpdated(final DeviceEventListener listener) {
        ConnectActivity.cameraSession.unregisterListener(listener);
    }

    /**
     * Hides the bulb time label and stops the bulb seconds counter.
     */
    @Override
    public void onLiveViewStarted() {
        bulbTimeText.setVisibility(View.GONE);
        IntervalTimer timer = this.intervalTimer;
        if (timer != null) {
            timer.stop();
        }
    }

    /**
     * Reloads the secondary format list.
     */
    @Override
    public void onLiveViewStopped() {
        secondaryFormatAdapter.reload();
    }

    /**
     * Enables or disables the movie record button.
     */
    @Override
    public void onFocusChanged(boolean enabled) {
        View button = this.movieRecButton;
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Adds the given listener to the shared session.
     */
    @Override
    public void onSettingAvailable(final DeviceEventListener listener) {
        ConnectActivity.cameraSession.registerListener(listener);
    }

    /**
     * Rebuilds the ISO wheel from the session and selects the entry equal to the stored value; a
     * value missing from the list leaves the selection unchanged.
     */
    @Override
    public void onBatteryChanged(int message) {

        apertureCode = message;
        short isoSetting = cameraController.getCurrentValue();
        isoValues = ConnectActivity.cameraSession.getPropertyValues(isoSetting);
        if (isoValues == null) {
            return;
        }

        ArrayList<String> isoNames = new ArrayList<>();

        for (int iso : isoValues) {
            isoNames.add(cameraController.getValueLabel(isoSetting, iso));
        }


        isoWheel.setItems(isoNames);

        int index = isoValues.indexOf(apertureCode);
        if (index >= 0)
            isoWheel.setSelectedIndex(index);
    }

    /**
     * Despite its name, follows the drive property: when its value changes, the drive button icon
     * is updated and the hide timer restarted. The button is enabled only when there is more than
     * one choice.
     */
    protected void updateMeteringUi() {
        int exposureComp = ConnectActivity.cameraSession.getPropertyValue(cameraController.getDriveProperty());
        if (exposureComp != this.driveMode) {
            scheduleOverlayHide();
            this.driveMode = exposureComp;
            driveModeButton.setImageDrawable(cameraController.getValueIcon(cameraController.getDriveProperty(), exposureComp));
        }

        ArrayList<Integer> exposureCompValues = ConnectActivity.cameraSession.getPropertyValues(cameraController.getDriveProperty());
        driveModeButton.setEnabled(exposureCompValues != null && exposureCompValues.size() > 1);
    }

    /**
     * Refreshes every control from the session's current values. It does nothing while zoomed,
     * during a dialog, or without a connected session and controller.
     */
    protected void refreshAllUi() {
        if (isZoomedIn() || dialogShowing) {
            return;
        }

        CameraSession session = ConnectActivity.cameraSession;
        if (session == null) {
            return;
        }

        if (!session.isConnected()) {
            return;
        }

        if (cameraController == null) {
            return;
        }

        updateShotCountUi();
        updateIsoWheel();
        updateApertureUi();
        updateShutterWheel();
        updateShutterUi();
        updateAfModeButton();
        updateIsoUi();
        updateMeteringButton();
        updateMeteringUi();
        updateAfAreaUi();
        updateShootModeText();
        updateColorTempButton();
        updateExposureUi();
        updateIsoButton();
        updateCaptureState();

        formatButton.setEnabled(cameraController.isValidRange(primaryFormatAdapter, secondaryFormatAdapter));

        cameraController.isInFocus();
    }

    /**
     * apertureIndex holds the last aperture value, not a position. The wheel is moved only when
     * the value changed and the list exists.
     */
    protected void updateApertureUi() {
        int isoValue = ConnectActivity.cameraSession.getPropertyValue(cameraController.getApertureProperty());
        if ((isoValue != this.apertureIndex) && apertureList != null) {
            scheduleOverlayHide();
            this.apertureIndex = isoValue;
            int index = apertureList.indexOf(isoValue);
            if (index >= 0)
                apertureWheel.setSelectedIndex(index);
        }
    }

    /**
     * focusModeText shows the label of the picture style property. A label lookup that throws
     * leaves it empty. The AF button check runs on every call.
     */
    protected void updateShootModeText() {
        int pictureStyle = ConnectActivity.cameraSession.getPropertyValue(cameraController.getPictureStyle());
        if (this.focusMode != pictureStyle) {
            scheduleOverlayHide();
            this.focusMode = pictureStyle;
            try {
                String label = cameraController.getValueLabel(cameraController.getPictureStyle(), pictureStyle);
                this.focusModeText.setText(label);
            } catch (Exception e) {
                focusModeText.setText("");
            }
        }
        updateLiveViewButton();
    }

    /**
     * A negative shot count hides the label; otherwise it shows the count in parentheses. Skipped
     * while zoomed or during a dialog.
     */
    protected void updateShotCountUi() {
        if (isZoomedIn() || dialogShowing) {
            return;
        }

        int displayedShotCount = ConnectActivity.cameraSession.getPropertyValue(cameraController.getAperture());
        if (displayedShotCount >= 0) {
            this.availableShotsText.setVisibility(View.VISIBLE);
            this.availableShotsText.setText("(" + displayedShotCount + ")");
        } else {
            this.availableShotsText.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Follows the exposure bias value: the wheel moves only for a changed value other than -1, and
     * only once exposureValues is known.
     */
    protected void updateShutterUi() {
        int exposureComp = ConnectActivity.cameraSession.getPropertyValue(cameraController.getExposureBiasSetting());
        if (exposureComp != -1 && this.exposureCompensation != exposureComp) {
            if (exposureValues != null) {
                scheduleOverlayHide();
                this.exposureCompensation = exposureComp;

                int index = exposureValues.indexOf(exposureComp);
                if (index >= 0)
                    exposureWheel.setSelectedIndex(index);
            }
        }
    }

    /**
     * Shows exactly one of the two expsim buttons, chosen by show, but only when the controller
     * supports preview, live view is on and laid out, no dialog is open, the view is unzoomed and
     * the screen is Full or Histogram.
     */
    protected void updateExpSimButtons(boolean show) {
        if (cameraController == null) {
            return;
        }

        InfoScreen currentInfo = infoScreenModes[infoScreenIndex];
        boolean expCtrlOn = currentInfo == InfoScreen.Full || currentInfo == InfoScreen.Horizont || currentInfo == InfoScreen.Histogram;

        boolean shouldShowButtons = !dialogShowing && expCtrlOn && changeLvEnabled && cameraReady && !isZoomedIn();
        boolean hasSimModel = cameraController.supportsPreview() && shouldShowButtons;
        if (!hasSimModel) {
            expSimOnButton.setVisibility(View.GONE);
            expSimOffButton.setVisibility(View.GONE);
        } else {
            expSimOnButton.setVisibility(show ? View.VISIBLE : View.GONE);
            expSimOffButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Follows the colour temperature value and selects its wheel entry. updateColorTempButton sets
     * colorTempIndex to -1, which forces a reselection here.
     */
    protected void updateExposureUi() {
        int driveModeValue = ConnectActivity.cameraSession.getPropertyValue(cameraController.getColorTempProperty());
        if (colorTempIndex != driveModeValue && colorTempValues != null) {
            scheduleOverlayHide();
            this.colorTempIndex = driveModeValue;
            int index = colorTempValues.indexOf(driveModeValue);
            if (index >= 0)
                colorTempWheel.setSelectedIndex(index);
        }
    }

    /**
     * A fresh AF area adapter with the current value list is built on every call. The icon changes
     * only when the value changed, and the button is enabled only with more than one choice.
     */
    protected void updateAfAreaUi() {
        short settingId = cameraController.getFallbackSetting();
        afAreaAdapter = new PropertyAdapter(settingId, "Af Area");

        int currentSettingValue = ConnectActivity.cameraSession.getPropertyValue(settingId);
        if (currentSettingValue != afAreaIndex) {
            scheduleOverlayHide();
            this.afAreaIndex = currentSettingValue;
            afAreaButton.setImageDrawable(cameraController.getValueIcon(settingId, currentSettingValue));
        }

        ArrayList<Integer> settingValues = ConnectActivity.cameraSession.getPropertyValues(settingId);
        afAreaButton.setEnabled(settingValues != null && settingValues.size() > 1);
    }

    /**
     * batteryIcon shows the controller's icon for the focus mode property value, updated only when
     * that value changed.
     */
    protected void updateIsoUi() {
        int iconId = ConnectActivity.cameraSession.getPropertyValue(cameraController.getFocusMode());
        if (iconId != this.focusIndex) {
            scheduleOverlayHide();
            this.focusIndex = iconId;
            batteryIcon.setImageDrawable(cameraController.getIconFor(iconId));
        }
    }

    /**
     * The AF button is shown only when the camera supports the AF operation, focusMode is not a
     * supported focus mode, and live view is on and laid out.
     */
    public void updateLiveViewButton() {
        boolean isEnabled = ConnectActivity.cameraSession.supportsOperation(cameraController.getAutoFocusOperation()) && !cameraController.isFocusSupported(focusMode);
        focusButton.setVisibility(isEnabled && changeLvEnabled && cameraReady ? View.VISIBLE : View.GONE);
    }

    /**
     * Main handler for a single property change. After the early exits it may start or drop live
     * frames, tracks recording, and then refreshes each control whose property matches. Several
     * properties can match in one call.
     */
    @Override
    public void onPropertyValue(short property, int index) {
        if (!ConnectActivity.cameraSession.isConnected()) {
            return;
        }
        if (cameraController == null) {
            return;
        }

        // A property and value the controller reports as allowed is ignored entirely.
        if (cameraController.isSettingAllowed(property, index)) {
            return;
        }

        // The first qualifying change while frames are not yet flowing requests live view with
        // thumbnailLoader and sets adjusting, so later changes do not request again.
        if (!adjusting && cameraController.isSettingAvailable(property, index)) {
            if (busy && !isFinishing()) {
                logLv("set_to_LiveView");
                ConnectActivity.cameraSession.requestLiveView(thumbnailLoader);
                adjusting = true;
            }
        }

        // On non-grid cameras a qualifying change drops live view: the image is cleared, adjusting
        // cleared, and frames are asked for again 2 s later through requestLiveView.
        if (changeLvEnabled && !cameraController.supportsGrid() && cameraController.isSettingSupported(property, index)) {
            logLv("LiveView off");

            ImageButton IvButton = findViewById(R.id.btnChangeLv);
            liveImage.setBackgroundColor(0xFF000000);
            liveImage.setImageBitmap(null);
            adjusting = false;
            applyWhiteMode();
            IvButton.setAlpha(1f);
            loadingBar.setVisibility(View.VISIBLE);

            uiHandler.postDelayed(this::requestLiveView, 2000L);
        }

        // Only transitions of isFocusing are acted on. The start time is stored before the first
        // elapsedTimeRunnable run so that run measures from it.
        if (!recording && cameraController.isFocusing()) {
            recording = true;
            onShutterReleased();
            recordStartTime = System.currentTimeMillis();
            elapsedTimeRunnable.run();
        } else if (recording && !cameraController.isFocusing()) {
            recording = false;
            onShutterReleased();
        }

        // A change of zoom position or self-timer shows the record button only while the
        // controller reports playing.
        if (property == cameraController.getZoomPosition() || property == cameraController.getSelfTimer()) {
            if (cameraController.isPlaying()) {
                movieRecButton.setVisibility(View.VISIBLE);
            } else {
                movieRecButton.setVisibility(View.GONE);
            }
            onShutterReleased();
        }

        if (property == cameraController.getCurrentSettingId()) {
            updateShutterWheel();
        }

        if (property == cameraController.getCurrentValue()) {
            updateIsoWheel();
        }

        if (property == cameraController.getApertureProperty()) {
            updateApertureUi();
        }

        if (property == cameraController.getAperture()) {
            updateShotCountUi();
        }

        // A self-timer change logs the new label, sends exposure bias 0 with the reply ignored,
        // refreshes the mode controls and drops any default bracket.
        if (property == cameraController.getSelfTimer()) {
            int value = ConnectActivity.cameraSession.getPropertyValue(cameraController.getSelfTimer());
            logCameraAction("Shootmode", cameraController.getValueLabel(cameraController.getSelfTimer(), value));
            ConnectActivity.cameraSession.setProperty(cameraController.getExposureBiasSetting(), 0, new ValueCallback() {
                @Override
                public void accept(short status) {
                }
            });

            updateAfModeButton();
            defaultBracket = -1;
            updateCaptureState();
        }

        if (property == cameraController.getFocusMode()) {
            updateIsoUi();
        }

        if (property == cameraController.getExposureBiasSetting()) {
            updateShutterUi();
        }

        if (property == cameraController.getFocusAreaMode()) {
            updateMeteringButton();
        }

        if (property == cameraController.getDriveProperty()) {
            updateMeteringUi();
        }

        if (property == cameraController.getPictureStyle()) {
            updateShootModeText();
        }

        if (property == cameraController.getFallbackSetting()) {
            updateAfAreaUi();
        }

        if (property == cameraController.getExposureMode()) {
            formatButton.setEnabled(cameraController.isValidRange(primaryFormatAdapter, secondaryFormatAdapter));
            cameraController.isInFocus();
            scheduleOverlayHide();
        }

        if (property == cameraController.getWhiteBalanceProperty()) {
            updateColorTempButton();
        }

        if (property == cameraController.getColorTempProperty()) {
            updateExposureUi();
        }

        if (property == cameraController.getMeterMode()) {
            updateIsoButton();
        }

        if (property == cameraController.getShutterMode()) {
            updateCaptureState();
        }

        // The exposure-simulation state is reloaded from isMovieRecording whenever the
        // controller's default-value property changes.
        if (property == cameraController.getDefaultValue()) {
            // The assignment stores isMovieRecording in expSimEnabled and passes the same value
            // on.
            updateExpSimButtons(expSimEnabled = cameraController.isMovieRecording());
        }

        // Property -252 carries a value for apertureOverlayText. Value 0 is labelled through -252
        // itself, other values through the aperture property's labels.
        if (property == (short) -252) {
            if (index == 0) {
                apertureOverlayText.setText(cameraController.getValueLabel((short) -252, index));
            } else {
                apertureOverlayText.setText(cameraController.getValueLabel(cameraController.getApertureProperty(), index));
            }
        }

        // Property -253 does the same for shutterOverlayText, using the shutter property's labels
        // for non-zero values.
        if (property == (short) -253) {
            if (index == 0) {
                shutterOverlayText.setText(cameraController.getValueLabel((short) -253, index));
            } else {
                shutterOverlayText.setText(cameraController.getValueLabel(cameraController.getCurrentSettingId(), index));
            }
        }

        // Property -251 value 0 clears the ISO overlay and shows the ISO wheel again if the screen
        // is not Empty, not zoomed and no dialog is open; other values replace the overlay text.
        if (property == (short) -251) {
            if (index == 0) {
                isoOverlayText.setText("");
                isoOverlayText.setVisibility(View.GONE);
                boolean isoOn = infoScreenModes[infoScreenIndex] != InfoScreen.Empty && !isZoomedIn() && !dialogShowing;
                if (isoOn) {
                    isoWheel.setVisibility(View.VISIBLE);
                }
            } else {
                String exposureInfo = cameraController.getValueLabel(cameraController.getCurrentValue(), index);
                Logger.log(exposureInfo);
                isoOverlayText.setText(exposureInfo);
            }
        }

        // Property -250 is used only when isFlashReady holds for the current mode.
        if (property == (short) -250 && cameraController.isFlashReady(currentAfMode)) {
            Logger.log("OLC_Exposure: " + index);
            if (exposureValues != null) {
                // select the wheel entry closest to the reported exposure
                int shutterWheelIndex = 0;
                int closestDiff = 1000000;
                for (int i = 0; i < exposureValues.size(); ++i) {
                    int exposureValue = exposureValues.get(i);
                    int diff = Math.abs(exposureValue - index);
                    if (diff < closestDiff) {
                        closestDiff = diff;
                        shutterWheelIndex = i;

                        if (diff == 0) {
                            break;
                        }
                    }
                }

                exposureWheel.setSelectedIndex(shutterWheelIndex);
            }
        }
    }

    /**
     * Position of value 0 in exposureValues, or -1 when it is absent.
     */
    @Override
    public int getTargetId() {
        return exposureValues.indexOf(0);
    }

    /**
     * Reports isFlashReady for the current mode.
     */
    @Override
    public boolean isAutoFocusOn() {
        return cameraController.isFlashReady(currentAfMode);
    }

    /**
     * Recomputes the visibility of nearly every control. Most need a screen other than Empty and
     * no zoom (countDownRunning holds isZoomedIn); the setting buttons also need Full or
     * Histogram; the manual focus buttons appear only while zoomed. Later blocks override earlier
     * ones for the colour temperature wheel and the shutter and aperture wheels.
     */
    @Override
    public void onShutterReleased() {
        if (cameraController == null) {
            return;
        }

        final InfoScreen mode = infoScreenModes[infoScreenIndex];
        OverlayView.Pattern pattern = overlayPatterns[overlayIndex];
        boolean countDownRunning = isZoomedIn();

        boolean modeVisible = mode != InfoScreen.Empty;
        boolean wheelVisible = mode == InfoScreen.Full || mode == InfoScreen.Horizont || mode == InfoScreen.Histogram;

        updateOverlayPanel();

        if (exposureWheel.getItems() != null && exposureWheel.getItems().size() > 0 &&
                modeVisible && !countDownRunning) {
            exposureWheel.setVisibility(View.VISIBLE);
            bracketingView.setVisibility(View.VISIBLE);
            // The bracketing button shown here can be hidden again by the bracketingButton check
            // further down.
            if (isBracketingReady()) {
                bracketingButton.setVisibility(View.VISIBLE);
            }
        } else {
            exposureWheel.setVisibility(View.INVISIBLE);
            bracketingView.setVisibility(View.INVISIBLE);
        }

        if (shutterWheel.getItems() != null && shutterWheel.getItems().size() > 0 &&
                modeVisible && !countDownRunning) {
            shutterWheel.setVisibility(View.VISIBLE);
        } else {
            shutterWheel.setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.line_above_shutterspeed).setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.line_below_shutterspeed).setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        shutterOverlayText.setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        apertureOverlayText.setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        // The ISO overlay text shows only while focusing, and the ISO wheel below hides in that
        // state.
        isoOverlayText.setVisibility(modeVisible && !countDownRunning && focusing ? View.VISIBLE : View.INVISIBLE);

        if (apertureWheel.getItems() != null && apertureWheel.getItems().size() > 0 && modeVisible && !countDownRunning) {
            apertureWheel.setVisibility(View.VISIBLE);
        } else {
            apertureWheel.setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.line_above_aperture).setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.line_below_aperture).setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        if (isoWheel.getItems() != null && isoWheel.getItems().size() > 0 && modeVisible &&
                !countDownRunning && !focusing) {
            isoWheel.setVisibility(View.VISIBLE);
        } else {
            isoWheel.setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.line_above_iso).setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.line_below_iso).setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        focusModeText.setVisibility(wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        availableShotsText.setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        if (colorTempWheel.getItems() != null && colorTempWheel.getItems().size() > 0 && wheelVisible &&
                !countDownRunning && cameraController.isColorTemperatureMode(wbMode)) {
            colorTempWheel.setVisibility(View.VISIBLE);
            findViewById(R.id.line_above_colortemp).setVisibility(View.VISIBLE);
            findViewById(R.id.line_below_colortemp).setVisibility(View.VISIBLE);
        } else {
            colorTempWheel.setVisibility(View.INVISIBLE);
            findViewById(R.id.line_above_colortemp).setVisibility(View.INVISIBLE);
            findViewById(R.id.line_below_colortemp).setVisibility(View.INVISIBLE);
        }

        shootModeIcon.setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);

        // Each setting button needs its stored value to be set: picture style above 0, the others
        // 0 or more.
        pictureStyleButton.setVisibility(pictureStyle > 0 && wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        wbButton.setVisibility(wbMode >= 0 && wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        driveModeButton.setVisibility(driveMode >= 0 && wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        afAreaButton.setVisibility(afAreaIndex >= 0 && wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        meteringButton.setVisibility(evIndex >= 0 && wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        dofPreviewButton.setVisibility(cameraController.supportsCapture() && changeLvEnabled && cameraReady ? View.VISIBLE : View.GONE);

        updateLiveViewButton();
        updateMirrorButtons();

        batteryIcon.setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);

        if (primaryFormatAdapter.getItemCount() > 0 && secondaryFormatAdapter.getItemCount() > 0) {
            formatButton.setVisibility(wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
            formatIcon.setVisibility(wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);

        } else {
            formatButton.setVisibility(View.INVISIBLE);
            formatIcon.setVisibility(View.INVISIBLE);
        }

        if (cameraController.getBracketingSteps() != null && wheelVisible && !countDownRunning) {
            bracketingButton.setVisibility(isBracketingSupported() ? View.VISIBLE : View.GONE);
        } else {
            bracketingButton.setVisibility(View.GONE);
        }

        recTimeText.setVisibility(cameraController.supportsMovieRecording() && modeVisible && !countDownRunning ? View.VISIBLE : View.GONE);

        recDot.setVisibility(recording && modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);

        audioLevelView.setVisibility(wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);

        // Manual focus buttons replace the wheels while the wheels are hidden
        boolean manualFocusMode = modeVisible && countDownRunning && cameraController.supportsManualFocus() && !dialogShowing;
        findViewById(R.id.btnFocusFarLeft).setVisibility(manualFocusMode ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btnFocusLeft).setVisibility(manualFocusMode ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btnFocusShortLeft).setVisibility(manualFocusMode ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btnFocusFarRight).setVisibility(manualFocusMode ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btnFocusRight).setVisibility(manualFocusMode ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btnFocusShortRight).setVisibility(manualFocusMode ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btnFocusBracketing).setVisibility(manualFocusMode ? View.VISIBLE : View.INVISIBLE);
        updateFocusNearFarButtons();

        updateExpSimButtons(expSimEnabled);

        // overlayView also hides while a quarter-turn matrix is in use (loaded).
        overlayView.setVisibility(!countDownRunning && !loaded && changeLvEnabled && cameraReady ? View.VISIBLE : View.INVISIBLE);
        histogramView.setVisibility(mode == InfoScreen.Histogram && !countDownRunning && changeLvEnabled && cameraReady ? View.VISIBLE : View.GONE);
        // The level views need the Horizont overlay, live view on and laid out, and controller
        // support.
        horizontView.setVisibility(pattern == OverlayView.Pattern.Horizont && !countDownRunning && changeLvEnabled && cameraReady && cameraController.supportsLevel() ? View.VISIBLE : View.INVISIBLE);
        pitchView.setVisibility(pattern == OverlayView.Pattern.Horizont && !countDownRunning && changeLvEnabled && cameraReady && cameraController.supportsLevel() ? View.VISIBLE : View.INVISIBLE);

        // Unzoomed, the colour temperature wheel is decided again here from the white balance mode
        // alone, without the item-count condition used above.
        if (!isZoomedIn() && wheelVisible) {
            colorTempWheel.setVisibility(View.INVISIBLE);
            findViewById(R.id.line_above_colortemp).setVisibility(View.GONE);
            findViewById(R.id.line_below_colortemp).setVisibility(View.GONE);
            if (cameraController.isColorTemperatureMode(wbMode)) {
                colorTempWheel.setVisibility(View.VISIBLE);
                findViewById(R.id.line_above_colortemp).setVisibility(View.VISIBLE);
                findViewById(R.id.line_below_colortemp).setVisibility(View.VISIBLE);
            }
        }

        // When unzoomed, this final block decides between the shutter and aperture wheels and
        // their overlay texts: both wheels show if isFlashReady holds; aperture priority turns
        // shutter into text; shutter priority turns aperture into text; any other mode turns both
        // into text.
        if (!isZoomedIn() && modeVisible) {
            shutterWheel.setVisibility(View.VISIBLE);
            apertureWheel.setVisibility(View.VISIBLE);
            shutterOverlayText.setVisibility(View.GONE);
            apertureOverlayText.setVisibility(View.GONE);
            if (!cameraController.isFlashReady(currentAfMode)) {
                if (cameraController.isAperturePriority(currentAfMode)) {
                    shutterWheel.setVisibility(View.INVISIBLE);
                    shutterOverlayText.setVisibility(View.VISIBLE);
                } else if (cameraController.isShutterPriority(currentAfMode)) {
                    apertureWheel.setVisibility(View.INVISIBLE);
                    apertureOverlayText.setVisibility(View.VISIBLE);
                } else {
                    shutterWheel.setVisibility(View.INVISIBLE);
                    apertureWheel.setVisibility(View.INVISIBLE);
                    shutterOverlayText.setVisibility(View.VISIBLE);
                    apertureOverlayText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Skipped while AE is locked. Otherwise the ISO wheel moves only when the camera value changed
     * and the list exists.
     */
    protected void updateIsoWheel() {
        if (cameraController.isAeLocked()) {
            return;
        }
        int currentIso = ConnectActivity.cameraSession.getPropertyValue(cameraController.getCurrentValue());
        if (isoWheelValue != currentIso && isoValues != null) {
            scheduleOverlayHide();
            isoWheelValue = currentIso;
            int index = isoValues.indexOf(currentIso);
            if (index >= 0) {
                isoWheel.selectIndex(index);
            }
        }
    }

    /**
     * Called after any pick in the layout, overlay or filter lists: it reads all three selections,
     * saves them, logs them and applies them. Moving onto filter 4 tints the window red, and
     * moving off it removes the layer.
     */
    protected void applyInfoScreenSettings() {
        int lastFilterIndex = filterIndex;
        infoScreenIndex = layoutAdapter.getSelectedIndex();
        overlayIndex = overlayAdapter.getSelectedIndex();
        filterIndex = filterAdapter.getSelectedIndex();

        prefs.edit().putInt("currentFilter", filterIndex)
                .putInt("currentOverlay", overlayIndex)
                .putInt("currentInfoScreen", infoScreenIndex)
                .apply();

        String param = infoScreenIndex + " " + overlayIndex + " " + filterIndex;
        logCameraAction("updateLayout", param);
        overlayView.setPattern(overlayPatterns[overlayIndex]);
        onShutterReleased();
        if (filterIndex == 4) {
            applyRedNightFilter();
        } else {
            if (lastFilterIndex == 4) {
                getWindow().getDecorView().setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
    }

    /**
     * Enables the capture button when the flag is true.
     */
    @Override
    public void onRecordingChanged(final boolean recording) {
        if (captureButton != null) {
            captureButton.setEnabled(recording);
        }
    }

    /**
     * The metering button follows the focus-area-mode property. A new adapter with the current
     * values is built each call, the icon changes only on a new value, and the button is enabled
     * only with more than one choice.
     */
    protected void updateMeteringButton() {
        short exposureMeteringMode = cameraController.getFocusAreaMode();
        meteringAdapter = new PropertyAdapter(exposureMeteringMode, "Metering");
        int currentExposureMode = ConnectActivity.cameraSession.getPropertyValue(exposureMeteringMode);
        if (currentExposureMode != evIndex) {
            scheduleOverlayHide();
            evIndex = currentExposureMode;
            meteringButton.setImageDrawable(cameraController.getValueIcon(exposureMeteringMode, currentExposureMode));
        }
        ArrayList<Integer> meteringModes = ConnectActivity.cameraSession.getPropertyValues(exposureMeteringMode);
        meteringButton.setEnabled(meteringModes != null && meteringModes.size() > 1);
    }


    /**
     * Mirror up is offered only with live view off on cameras with half-press support; mirror down
     * is hidden on every refresh.
     */
    public void updateMirrorButtons() {
        mirrorUpButton.setVisibility(cameraController.supportsHalfPress() && !changeLvEnabled ? View.VISIBLE : View.GONE);
        mirrorDownButton.setVisibility(View.GONE);
    }

    /**
     * pictureStyleButton and pictureStyle follow the meter-mode property; the icon changes only on
     * a new value.
     */
    protected void updateIsoButton() {
        int currentSensitivityMode = ConnectActivity.cameraSession.getPropertyValue(cameraController.getMeterMode());

        if (pictureStyle != currentSensitivityMode) {
            scheduleOverlayHide();
            pictureStyle = currentSensitivityMode;
            pictureStyleButton.setImageDrawable(cameraController.getValueIcon(cameraController.getMeterMode(), currentSensitivityMode));
        }
        ArrayList<Integer> sensitivityModes = ConnectActivity.cameraSession.getPropertyValues(cameraController.getMeterMode());
        pictureStyleButton.setEnabled(sensitivityModes != null && sensitivityModes.size() > 1);
    }

    /**
     * Reloads the primary format list after a capture.
     */
    @Override
    public void onCaptureDone() {
        primaryFormatAdapter.reload();
    }

    /**
     * Follows the self-timer property as currentAfMode. On a change it updates the mode icon and
     * the exposure wheel: enabled on the camera's value, or disabled on 0 when isFlashReady holds,
     * with index 15 of emptyItems when there is no list. Skipped while zoomed.
     */
    protected void updateAfModeButton() {
        if (isZoomedIn()) return;

        int currentMode = ConnectActivity.cameraSession.getPropertyValue(cameraController.getSelfTimer());
        if (currentAfMode != currentMode) {
            scheduleOverlayHide();
            currentAfMode = currentMode;
            shootModeIcon.setImageDrawable(cameraController.getValueIcon(cameraController.getSelfTimer(), currentMode));
            if (!cameraController.isFlashReady(currentMode)) {
                exposureWheel.setEnabled(true);
                if (exposureValues == null) {
                    exposureWheel.selectIndex(15);
                } else {
                    exposureWheel.selectIndex(exposureValues.indexOf(exposureValue));
                }

            } else {
                exposureWheel.setEnabled(false);
                if (exposureValues == null) {
                    exposureWheel.selectIndex(15);
                } else {
                    exposureWheel.selectIndex(exposureValues.indexOf(0));
                }
            }
        }

        // The shutter/aperture wheel choice runs on every call, not only on a mode change, using
        // the same rule as the end of onShutterReleased.
        shutterWheel.setVisibility(View.VISIBLE);
        apertureWheel.setVisibility(View.VISIBLE);
        shutterOverlayText.setVisibility(View.GONE);
        apertureOverlayText.setVisibility(View.GONE);

        if (!cameraController.isFlashReady(currentMode)) {
            if (cameraController.isAperturePriority(currentMode)) {
                shutterWheel.setVisibility(View.INVISIBLE);
                shutterOverlayText.setVisibility(View.VISIBLE);
            } else if (cameraController.isShutterPriority(currentMode)) {
                apertureWheel.setVisibility(View.INVISIBLE);
                apertureOverlayText.setVisibility(View.VISIBLE);
            } else {
                shutterWheel.setVisibility(View.INVISIBLE);
                apertureWheel.setVisibility(View.INVISIBLE);
                shutterOverlayText.setVisibility(View.VISIBLE);
                apertureOverlayText.setVisibility(View.VISIBLE);
            }


        }
    }

    /**
     * Moves the exposure wheel to the given index.
     */
    @Override
    public void onTimerTick(final int index) {
        exposureWheel.selectIndex(index);
    }

    /**
     * For controllers that show focus info, swaps the ISO wheel for isoOverlayText for the given
     * milliseconds. A repeated call cancels the pending end and restarts the delay.
     */
    @Override
    public void onCountChanged(final int milliseconds) {
        if (cameraController.showsFocusInfo()) {
            focusing = true;
            boolean showMessage = infoScreenModes[infoScreenIndex] != InfoScreen.Empty;

            uiHandler.removeCallbacks(focusDoneRunnable);
            if (showMessage && !isZoomedIn()) {
                isoOverlayText.setVisibility(View.VISIBLE);
            }
            isoWheel.setVisibility(View.INVISIBLE);
            uiHandler.postDelayed(focusDoneRunnable, milliseconds);
        }
    }

    /**
     * Follows the shutter value and selects it, mirrored when isCameraReady holds, as in
     * updateShutterSpeedList.
     */
    protected void updateShutterWheel() {
        int currentShutterMode = ConnectActivity.cameraSession.getPropertyValue(cameraController.getCurrentSettingId());
        if (currentShutterValue != currentShutterMode && shutterValues != null) {
            scheduleOverlayHide();
            currentShutterValue = currentShutterMode;
            int index = shutterValues.indexOf(currentShutterMode);
            if (index >= 0) {
                shutterWheel.selectIndex(cameraController.isCameraReady() ? (shutterValues.size() - 1 - index) : index);
            }
        }
    }

    /**
     * A new object on the camera requests its thumbnail for the strip, unless a bulb or bracketing
     * sequence is running or thumbnails are turned off.
     */
    @Override
    public void onProgress(final int progress) {
        logLv("addedObject");

        if (bulbActive || intervalActive) {
            return;
        }

        if (connected) {
            ConnectActivity.cameraSession.requestThumbnail(progress, thumbListener, false);
        }
    }

    /**
     * On a white balance change the icon is updated and the colour temperature wheel shown only
     * for a colour temperature mode. colorTempIndex is set to -1 so the next updateExposureUi
     * selects the wheel entry again.
     */
    protected void updateColorTempButton() {
        if (isZoomedIn()) {
            return;
        }
        if (dialogShowing) {
            return;
        }

        int isColorTempMode = ConnectActivity.cameraSession.getPropertyValue(cameraController.getWhiteBalanceProperty());
        if (wbMode != isColorTempMode) {
            scheduleOverlayHide();
            wbMode = isColorTempMode;
            wbButton.setVisibility(View.VISIBLE);
            colorTempWheel.setVisibility(View.INVISIBLE);
            findViewById(R.id.line_above_colortemp).setVisibility(View.GONE);
            findViewById(R.id.line_below_colortemp).setVisibility(View.GONE);
            wbButton.setImageDrawable(cameraController.getValueIcon(cameraController.getWhiteBalanceProperty(), isColorTempMode));
            if (cameraController.isColorTemperatureMode(isColorTempMode)) {
                colorTempWheel.setVisibility(View.VISIBLE);
                colorTempIndex = -1;
                findViewById(R.id.line_above_colortemp).setVisibility(View.VISIBLE);
                findViewById(R.id.line_below_colortemp).setVisibility(View.VISIBLE);
            }
        }

        ArrayList<Integer> colorTempModes = ConnectActivity.cameraSession.getPropertyValues(cameraController.getWhiteBalanceProperty());
        wbButton.setEnabled(colorTempModes != null && colorTempModes.size() > 1);
    }

    /**
     * Only logs the title and message; no dialog is shown.
     */
    @Override
    public void showMessageDialog(String title, String message) {
        ConnectActivity.trackEventWithLabel("Lv", title, message);
    }

    /**
     * zoomLevel is kept between 0 and getCount() by these buttons. One is shown only while it
     * can still rise, the other only while it is above 0. With a count of 5 and a value of 0, only
     * zoomInButton is visible.
     */
    public void updateFocusNearFarButtons() {
        BaseCameraController controller = cameraController;
        if (controller == null) return;

        InfoScreen mode = infoScreenModes[infoScreenIndex];
        boolean modeVisible = mode != InfoScreen.Empty;
        boolean wheelVisible = mode == InfoScreen.Full || mode == InfoScreen.Horizont || mode == InfoScreen.Histogram;
        // manualFocusMode here only means live view on and laid out with no dialog, unlike the
        // zoom-based meaning in onShutterReleased.
        boolean manualFocusMode = !dialogShowing && changeLvEnabled && cameraReady;

        boolean canUseFocusExposuresButton = controller.isLiveViewActive() &&
                zoomLevel < cameraController.getCount() &&
                manualFocusMode && modeVisible;
        zoomInButton.setVisibility(canUseFocusExposuresButton ? View.VISIBLE : View.INVISIBLE);

        boolean canUseApertureButton = cameraController.isLiveViewActive() &&
                zoomLevel > 0 &&
                manualFocusMode && modeVisible;
        zoomOutButton.setVisibility(canUseApertureButton ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Called when a dialog is dismissed: clears dialogShowing, restores the controls and, in
     * landscape, immersive mode.
     */
    @Override
    public void onReady() {
        if (isFinishing()) return;
        if (cameraController == null) return;

        dialogShowing = false;
        onShutterReleased();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUi(); // Hide the system UI in landscape orientation
        }

        logLv("fragmentdialog dismissed");
    }

    /**
     * Shows the focus frame and the focus-box container only with live view on and laid out, no
     * dialog, a screen other than Empty, and no zoom. The frame also needs active live view.
     */
    protected void updateOverlayPanel() {
        if (cameraController == null) {
            return;
        }
        boolean modeVisible = infoScreenModes[infoScreenIndex] != InfoScreen.Empty;
        if (cameraReady && changeLvEnabled && !dialogShowing && modeVisible && !isZoomedIn()) {
            zoomRectangle.setVisibility(cameraController.isLiveViewActive() ? View.VISIBLE : View.INVISIBLE);
            focusInfoContainer.setVisibility(View.VISIBLE);
        } else {
            zoomRectangle.setVisibility(View.INVISIBLE);
            focusInfoContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts focus bracketing with the given step and shot count: resets zoom, shows the arrow
     * label and count, and runs the first capture after 500 ms. Steps outside -3 to 3 leave the
     * label empty.
     */
    @Override
    public void onSizeChanged(int step, int bracketingCount) {
        this.bracketStep = step;
        this.bracketCount = bracketingCount;
        logCameraAction("startFocusBracketing", "s:" + step + " n:" + bracketingCount);
        // A running timer is reset, with zoomLevel back to 0 and flash mode 0, before the
        // hint is shown.
        if (isZoomedIn()) {
            zoomLevel = 0;
            cameraController.setFlashMode(0);
            onShutterReleased();
        }
        intervalText.setVisibility(View.VISIBLE);

        numPicsText.setVisibility(View.VISIBLE);
        numPicsText.setText("" + bracketCount);

        String txt = "";
        switch (bracketStep) {
            case -3:
                txt = "<<<";
                break;
            case -2:
                txt = "<<";
                break;
            case -1:
                txt = "<";
                break;
            case 1:
                txt = ">";
                break;
            case 2:
                txt = ">>";
                break;
            case 3:
                txt = ">>>";
                break;
        }
        intervalText.setText(txt);
        intervalActive = true;
        uiHandler.postDelayed(intervalRunnable, 500L);
    }

    /**
     * System back: closes the preview, layout, property and format panels in that order, then
     * cancels a bulb or bracketing sequence, then zooms out two levels, and only then leaves. Each
     * press does one of these.
     */
    @Override
    public void onBackPressed() {
        if (leftPanelOpen) {
            leftPanelOpen = false;
            hidePreviewAnim.start();
            return;
        }

        if (histogramPanelOpen) {
            histogramPanelOpen = false;
            hideLayoutListAnim.start();
            updateOverlayPanel();
            return;
        }

        if (bottomPanelOpen) {
            hideButtonListAnim.start();
            bottomPanelOpen = false;
            return;
        }
        if (autoRefresh) {
            autoRefresh = false;
            hideFormatListAnim.start();
            updateOverlayPanel();
            return;
        }

        if (bulbActive && bulbTimer != null) {
            bulbTimer.cancel();
            bulbActive = false;
            ConnectActivity.cameraSession.stopTimer();
            intervalText.setVisibility(View.GONE);
            numPicsText.setVisibility(View.GONE);
            bulbTimeText.setVisibility(View.GONE);
            onLiveViewStarted();
            cameraController.pauseLiveView();
            return;
        }

        if (intervalActive) {
            intervalActive = false;
            ConnectActivity.cameraSession.stopTimer();
            uiHandler.removeCallbacks(intervalRunnable);
            numPicsText.setVisibility(View.GONE);
            intervalText.setVisibility(View.GONE);
            return;
        }

        // While zoomLevel is above 0, a back press zooms out two steps instead of leaving.
        if (zoomLevel > 0) {
            zoomOut();
            zoomOut();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Builds the whole UI and binds it to a controller. Every failure path calls finish() and
     * returns before canNavigate is set.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Preferences are read first, since the thumbnail setting and live-view state come from
		// them.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		connected = prefs.getBoolean("prefShowThumbs", true);

		Configuration config = this.getResources().getConfiguration();
		// Margins for clamping the focus frame, larger in landscape where controls sit over the
		// image edges.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			leftMargin = dpToPx(60);
			rightMargin = dpToPx(60);
			topMargin = dpToPx(35);
			bottomMargin = dpToPx(50);
		} else {
			leftMargin = dpToPx(6);
			rightMargin = dpToPx(6);
			topMargin = dpToPx(5);
			bottomMargin = dpToPx(5);
		}

		try {
			setContentView(R.layout.activity_liveview);
		} catch (InflateException ie) {
			logLv("InflateException");
			// The cause chain is searched for a missing resource, which gets its own dialog; any
			// inflate failure closes the screen.
			for (Throwable t = ie.getCause(); t != null; t = t.getCause()) {
				if (t instanceof Resources.NotFoundException) {
					ConnectActivity.showMissingResourceDialog(this);
					break;
				}
			}
			finish();
			return;
		}

		cameraReady = false;
		flashing = false;
		firstUpdate = true;
		adjusting = false;
		uiHandler = new Handler();
		animatedViews = new ArrayList<>();

		// Nothing below runs without a connected session; the else branch at the end closes the
		// screen.
		CameraSession cameraSession = ConnectActivity.cameraSession;
		if (cameraSession != null && cameraSession.isConnected()) {

			cameraController = BaseCameraController.createController(this, this, ConnectActivity.cameraSession);
			if (cameraController == null) {
				logLv("No imlementation found");
				finish();
				return;
			}

			this.rootLayout = ((RelativeLayout) findViewById(R.id.lv_root));
			this.audioLevelView = ((AudioLevelView) findViewById(R.id.audioLevel));
			this.focusInfoContainer = ((RelativeLayout) findViewById(R.id.focusInfoCnt));

			this.horizontView = ((HorizontView) findViewById(R.id.horizont));
			this.pitchView = ((VerticalPitchView) findViewById(R.id.verticalPitch));

			this.histogramView = ((HistogramView) findViewById(R.id.histogram));
			// One typeface loaded from assets is shared by the wheels and the digital read-outs.
			Typeface face = Typeface.createFromAsset(this.getAssets(), "digital-7.ttf");

			this.loadingBar = ((ProgressBar) findViewById(R.id.loadingindicator));
			this.loadingBar.setVisibility(View.INVISIBLE);

			findViewById(R.id.btn_play).setVisibility(View.GONE);

			this.liveImage = ((ImageButton) findViewById(R.id.liveimage));

			overlayView = ((OverlayView) findViewById(R.id.overlay));

			zoomRectangle = findViewById(R.id.zoomrectangle);
			zoomRectangle.setVisibility(View.INVISIBLE);

			focusInfoContainer.setVisibility(View.INVISIBLE);
			batteryIcon = findViewById(R.id.iv_battery);

			this.batteryState = -1;
			this.batteryLevel = 0;
			this.meteringButton = findViewById(R.id.iv_metering);
			this.meteringMode = -1;
			this.driveModeButton = findViewById(R.id.iv_drivemode);
			this.driveMode = -1;
			this.focusModeText = findViewById(R.id.tv_focusmode);
			this.focusMode = -1;

			this.afAreaButton = findViewById(R.id.iv_afarea);
			this.afArea = -1;
			this.formatButton = (findViewById(R.id.iv_format1));

			formatIcon = findViewById(R.id.iv_format2);

			wbButton = findViewById(R.id.iv_wb);

			wbMode = -1;
			colorTemp = -1;
			pictureStyleButton = findViewById(R.id.iv_picstyle);

			pictureStyle = -1;

			bracketingButton = findViewById(R.id.btn_bracketing);

			bracketingValue = -1;
			bracketingMode = -1;

			intervalText = findViewById(R.id.tv_interval);
			numPicsText = findViewById(R.id.tv_numpics);

			intervalText.setVisibility(View.GONE);
			numPicsText.setVisibility(View.GONE);

			findViewById(R.id.btnFocusBracketing).setOnClickListener(view1 -> onFocusBracketingClick(view1));
			final ImageButton buttonchangelvv = findViewById(R.id.btnChangeLv);
			// Live view state is restored from "isLiveOn"; the button is dimmed to half opacity
			// when it is off.
			this.changeLvEnabled = prefs.getBoolean("isLiveOn", true);
			buttonchangelvv.setAlpha(this.changeLvEnabled ? 1.0f : 0.5f);
			buttonchangelvv.setOnClickListener(view1 -> toggleLiveView(buttonchangelvv, view1));

			// Stored indices are checked against their arrays, so a preference from a different
			// list length falls back to 0.
			this.infoScreenIndex = this.prefs.getInt("currentInfoScreen", 0);
			if (this.infoScreenIndex < 0 || this.infoScreenIndex >= this.infoScreenModes.length)
				this.infoScreenIndex = 0;

			this.overlayIndex = this.prefs.getInt("currentOverlay", 0);
			if (this.overlayIndex < 0 || this.overlayIndex >= this.overlayPatterns.length)
				this.overlayIndex = 0;
			this.overlayView.setPattern(this.overlayPatterns[this.overlayIndex]);

			this.filterIndex = this.prefs.getInt("currentFilter", 0);
			if (this.filterIndex < 0 || this.filterIndex >= this.effectFilters.length) {
				this.filterIndex = 0;
			}
			findViewById(R.id.btnChangeInfo).setOnClickListener(view1 -> onChangeInfoClick(view1));
			bulbTimeText = findViewById(R.id.txt_bulbtime);
			bulbTimeText.setVisibility(View.GONE);
			findViewById(R.id.btnTimerBulb).setOnClickListener(view1 -> onTimerBulbClick(view1));

			this.isoWheel = findViewById(R.id.wv_iso);
			isoWheel.setTypeFace(face);
			// Each wheel is filled from the session before its listener is attached.
			updateIsoList();
			isoWheel.setOnWheelItemSelectedListener((position, value) -> onIsoSelected(position, value));

			this.apertureWheel = findViewById(R.id.wv_aperture);
			apertureWheel.setTypeFace(face);
			updateApertureWheel();
			apertureWheel.setOnWheelItemSelectedListener((position, value) -> onApertureSelected(position, value));

			this.shutterWheel = findViewById(R.id.wv_shutterspeed);
			shutterWheel.setTypeFace(face);
			updateShutterSpeedList();
			shutterWheel.setOnWheelItemSelectedListener((position, value) -> onShutterSelected(position, value));
			bracketingView = findViewById(R.id.bracketingView);

			this.exposureWheel = findViewById(R.id.wv_exposure);
			updateExposureWheel();
			exposureWheel.setOnWheelItemSelectedListener((position, value) -> onExposureSelected(position, value));
			exposureWheel.setOnDistanceChangedListener(distance -> onExposureDistanceChanged(distance));

			colorTempWheel = findViewById(R.id.wv_colortemp);
			colorTempWheel.setTypeFace(face);
			updateColorTempWheel();
			colorTempWheel.setOnWheelItemSelectedListener((position, value) -> onColorTempSelected(position, value));

			bracketSteps = cameraController.getBracketingSteps();

			ViewGroup containerLayout = findViewById(R.id.buttonListParent);
			buttonListView = findViewById(R.id.buttonlist);
			buttonListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
			this.listLabel = findViewById(R.id.listLabel);

			ViewGroup infoLayout = findViewById(R.id.ifListParent);

			RecyclerView formatRecycler1 = findViewById(R.id.listIf1);
			formatRecycler1.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
			RecyclerView formatRecycler2 = findViewById(R.id.listIf2);
			formatRecycler2.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
			findViewById(R.id.closeButtonList).setOnClickListener(view1 -> hideButtonList(view1));

			// Show and hide animator pairs are built once for the button list, format list and
			// layout list.
			showButtonListAnim = new AnimatorSet();
			showButtonListAnim.playTogether(fadeInView(containerLayout));

			hideButtonListAnim = new AnimatorSet();
			hideButtonListAnim.playTogether(fadeOutView(containerLayout));

			findViewById(R.id.closeFormatList).setOnClickListener(view1 -> hideFormatList(view1));
			showFormatListAnim = new AnimatorSet();
			showFormatListAnim.playTogether(fadeInView(infoLayout));

			hideFormatListAnim = new AnimatorSet();
			hideFormatListAnim.playTogether(fadeOutView(infoLayout));

			RelativeLayout containerLayout2 = findViewById(R.id.infoList);
			RecyclerView rv = findViewById(R.id.listLayout);
			rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
			RecyclerView rv2 = findViewById(R.id.listOverlay);
			rv2.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
			RecyclerView rv3 = findViewById(R.id.listFilter);
			rv3.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

			findViewById(R.id.closeLayoutButton).setOnClickListener(view1 -> hideLayoutList(view1));
			showLayoutListAnim = new AnimatorSet();
			showLayoutListAnim.playTogether(fadeInView(containerLayout2));

			hideLayoutListAnim = new AnimatorSet();
			hideLayoutListAnim.playTogether(fadeOutView(containerLayout2));
			bottomPanelOpen = false;
			// One adapter per setting list; the click handlers swap them into the shared
			// buttonListView.
			driveModeAdapter = new PropertyAdapter(cameraController.getDriveProperty(), "DriveMode");
			meteringAdapter = new PropertyAdapter(cameraController.getFocusAreaMode(), "Metering");
			pictureStyleAdapter = new PropertyAdapter(cameraController.getMeterMode(), "PicStyle");
			wbAdapter = new PropertyAdapter(cameraController.getWhiteBalanceProperty(), "WB");
			afAreaAdapter = new PropertyAdapter(cameraController.getFallbackSetting(), "Af Area");
			autoRefresh = false;
			this.primaryFormatAdapter = cameraController.getIsoList();
			formatRecycler1.setAdapter(this.primaryFormatAdapter);
			this.secondaryFormatAdapter = cameraController.getApertureList();
			formatRecycler2.setAdapter(this.secondaryFormatAdapter);

			// All three panels start GONE, matching the false panel flags.
			containerLayout2.setVisibility(View.GONE);
			containerLayout.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);

			this.histogramPanelOpen = false;
			// Icon order must match infoScreenModes, since a list position becomes infoScreenIndex
			// directly.
			ArrayList<Drawable> modes = new ArrayList<>();
			modes.add(getResources().getDrawable(R.drawable.ic_layout_max));
			modes.add(getResources().getDrawable(R.drawable.ic_layout_histogram2));
			modes.add(getResources().getDrawable(R.drawable.ic_layout_mid));
			modes.add(getResources().getDrawable(R.drawable.ic_layout_min));
			layoutAdapter = new ButtonListAdapter(this, modes, infoScreenIndex);
			rv.setAdapter(layoutAdapter);

			modes = new ArrayList<>();
			// The first overlay and filter entries are null, standing for "none".
			modes.add(null);
			modes.add(getResources().getDrawable(R.drawable.ic_overlay_thirds));
			modes.add(getResources().getDrawable(R.drawable.ic_overlay_sixth));
			modes.add(getResources().getDrawable(R.drawable.ic_overlay_diamond));
			modes.add(getResources().getDrawable(R.drawable.ic_overlay_horizont));
			overlayAdapter = new ButtonListAdapter(this, modes, overlayIndex);
			rv2.setAdapter(overlayAdapter);

			modes = new ArrayList<>();
			modes.add(null);
			modes.add(getResources().getDrawable(R.drawable.ic_focus_peaking));
			modes.add(getResources().getDrawable(R.drawable.ic_exposure));
			modes.add(getResources().getDrawable(R.drawable.ic_contrast));
			modes.add(getResources().getDrawable(R.drawable.ic_starmode));
			filterAdapter = new ButtonListAdapter(this, modes, filterIndex);
			rv3.setAdapter(filterAdapter);

			// The last filter has no image filter object and is applied separately
			if (filterIndex == 4) {
				applyRedNightFilter();
			}
			GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
				/**
				 * Called when the user performs a double-tap.
				 * Zooms in or out depending on current zoom level.
				 */
				@Override
				public boolean onDoubleTap(MotionEvent me) {
					// A double tap zooms in from level 0 and otherwise zooms out one step.
					if (zoomLevel == 0) {
						zoomIn();
					} else {
						zoomOut();
					}
					return super.onDoubleTap(me);
				}

				@Override
				public boolean onDown(MotionEvent me) {
					return super.onDown(me);
				}

				@Override
				public void onLongPress(MotionEvent me) {
					super.onLongPress(me);
				}

				/**
				 * Called when the user drags a finger across the screen.
				 * If zoomed in: moves the frame scaled by the zoom factor.
				 * Otherwise: drags the focus frame once the touch has hit it.
				 */
				@Override
				public boolean onScroll(MotionEvent me1, MotionEvent me2, float distanceX, float distanceY) {

					if (cameraController == null)
						return true;

					if (afInProgress) {
						return true;
					}

					// Detect RTL layouts
					int LayoutDirection = zoomRectangle.getLayoutDirection();
					boolean isRTL = false;
					if (LayoutDirection == View.LAYOUT_DIRECTION_RTL) {
						isRTL = true;
					}
					// Marks a drag in progress so onResult keeps the preview unrotated.
					histogramOn = true;

					if (isZoomedIn()) {
						// Zoomed, the frame moves by the scroll distance divided by the zoom
						// scale: 50 px at scale 5 moves it 10 px.
						float targetX = focusFrameX + distanceX / cameraController.getZoomScale();
						float targetY = focusFrameY + distanceY / cameraController.getZoomScale();

						float finalX;
						float finalY;

						// Clamp X and Y to stay within preview bounds
						if (targetX < leftMargin + (isRTL ? focusFrameWidth : 0)) {
							finalX = leftMargin + (isRTL ? focusFrameWidth : 0);
						} else {
							finalX = targetX;
						}

						if (targetY < topMargin) {
							finalY = topMargin;
						} else {
							finalY = targetY;
						}

						if (finalX > liveImage.getWidth() - rightMargin - (isRTL ? 0 : focusFrameWidth)) {
							finalX = liveImage.getWidth() - rightMargin - (isRTL ? 0 : focusFrameWidth);
						}

						if (finalY > liveViewHeight - bottomMargin - focusFrameHeight) {
							finalY = liveViewHeight - bottomMargin - focusFrameHeight;
						}

						moveFocusFrame(finalX, finalY, true);
						return true;

					} else {
						// Grab the focus frame if the touch is inside it

						if (me2.getX() > focusFrameX
								&& me2.getX() < focusFrameX + focusFrameWidth
								&& me2.getY() - liveImageOffsetY > focusFrameY
								&& me2.getY() - liveImageOffsetY < focusFrameY + focusFrameHeight) {
							focusDragging = true;
						}

						if (focusDragging) {
							// GestureDetector reports distance as previous minus current position,
							// so subtracting it moves the frame with the finger.
							float targetX = focusFrameX - distanceX;
							float targetY = focusFrameY - distanceY;

							float finalX;
							float finalY;

							// Clamp X
							if (targetX < leftMargin + (isRTL ? focusFrameWidth : 0)) {
								finalX = leftMargin + (isRTL ? focusFrameWidth : 0);
							} else {
								finalX = targetX;
							}

							// Clamp Y
							if (targetY < topMargin) {
								finalY = topMargin;
							} else {
								finalY = targetY;
							}
							if (finalX > liveImage.getWidth() - rightMargin - (isRTL ? 0 : focusFrameWidth)) {
								finalX = liveImage.getWidth() - rightMargin - (isRTL ? 0 : focusFrameWidth);
							}
							if (finalY > liveViewHeight - bottomMargin - focusFrameHeight) {
								finalY = liveViewHeight - bottomMargin - focusFrameHeight;
							}

							moveFocusFrame(finalX, finalY, true);
							return true;
						} else {
							return super.onScroll(me1, me2, distanceX, distanceY);
						}
					}
				}

				@Override
				public void onShowPress(MotionEvent me) {
					super.onShowPress(me);
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent me) {
					if (afInProgress)
						return true;

					if (cameraController == null)
						return true;

					if (!isZoomedIn()) {
						if (cameraController.isLiveViewActive()) {

							// Detect RTL layouts — coordinates need to be mirrored
							boolean isRTL = false;
							int LayoutDirection = zoomRectangle.getLayoutDirection();
							if (LayoutDirection == View.LAYOUT_DIRECTION_RTL) {
								isRTL = true;
							}

							// Center the focus frame on the tap point
							float finalX = me.getX() - ((float) (isRTL ? -focusFrameWidth : focusFrameWidth) / 2.0f);
							float finalY = me.getY() - ((float) focusFrameHeight / 2.0f) - (float) liveImageOffsetY;

							// Clamp X
							if (finalX < leftMargin + (isRTL ? focusFrameWidth : 0)) {
								finalX = leftMargin + (isRTL ? focusFrameWidth : 0);
							}
							// Clamp Y
							if (finalY < topMargin) {
								finalY = topMargin;
							}
							if (finalX > liveImage.getWidth() - rightMargin - (isRTL ? 0 : focusFrameWidth)) {
								finalX = liveImage.getWidth() - rightMargin - (isRTL ? 0 : focusFrameWidth);
							}
							if (finalY > liveViewHeight - bottomMargin - focusFrameHeight) {
								finalY = liveViewHeight - bottomMargin - focusFrameHeight;
							}

							moveFocusFrame(finalX, finalY, true);
						} else {
							setFocusPoint(me.getX(), me.getY() - (float) liveImageOffsetY);
						}
						if (!cameraController.supportsAfLock()) {
							triggerAutoFocus();
						}
					}
					return super.onSingleTapConfirmed(me);
				}

				@Override
				public boolean onSingleTapUp(MotionEvent me) {
					return super.onSingleTapUp(me);
				}
			});

			// All live image touches go through onPreviewTouch, which decides whether the gesture
			// detector sees them.
			liveImage.setOnTouchListener((v, event) -> onPreviewTouch(detector, v, event));
			findViewById(R.id.btn_back).setOnClickListener(view1 -> onBackClick(view1));
			dofPreviewButton = findViewById(R.id.btn_dof_preview);
			this.focusButton = findViewById(R.id.btn_focus);
			focusButton.setOnClickListener(view1 -> onAutoFocusClick(view1));
			updateLiveViewButton();

			// Default bracketing values, used while the camera's own list is not ready.
			defaultBracketSteps = new ArrayList<>();
			defaultBracketSteps.add(-1);
			defaultBracketSteps.add(1);
			defaultBracketSteps.add(2);
			defaultBracketSteps.add(3);
			defaultBracketSteps.add(4);
			defaultBracketSteps.add(5);
			defaultBracketSteps.add(6);
			defaultBracketSteps.add(7);
			defaultBracketSteps.add(8);
			defaultBracketSteps.add(9);
			defaultBracket = -1;
			captureButton = findViewById(R.id.btn_capture);
			circleProgress = findViewById(R.id.circleProgress);
			circleProgress.setStrokeWidth(this.dpToPx(4));

			captureButton.setOnClickListener(v -> onCaptureClick(v));

			captureButton.setOnTouchListener(new CaptureButtonTouchListener(this));

			driveModeButton.setOnClickListener(v -> onDriveModeClick(v));

			meteringButton.setOnClickListener(v -> onMeteringClick(v));

			wbButton.setOnClickListener(v -> onWhiteBalanceClick(v));

			pictureStyleButton.setOnClickListener(v -> onPictureStyleClick(v));

			afAreaButton.setOnClickListener(v -> onAfAreaClick(v));

			formatButton.setOnClickListener(v -> onFormatClick(v));

			// Pinch on the bracketing button picks a bracketing step
			ScaleDetector bracketingTouchListener = new ScaleDetector(this,
					new ScaleDetector.ScaleListener() {
						// State of one pinch: the starting scale and value, the list it picks
						// from, and the current pick.
						float baseScale;
						int startBracket;
						int startIndex;
						ArrayList<Integer> values;
						int selectedValue;
						Runnable stopBracketing = new Runnable() {
							@Override
							public void run() {
								bracketingDragging = false;
							}
						};

						@Override
						public boolean onScale(ScaleDetector detector) {
							if (!isBracketingReady()) {
								if (!canUseBracketing()) {
									return false;
								}
							}
							// Each 0.05 of scale below 1.0 moves one step down, and wider bands
							// above 1.1 move up. With startIndex 3, scale 0.82 gives 3 - 4 = -1,
							// clamped to 0, and scale 1.3 gives 5.
							float currentScale = this.baseScale * detector.getScaleFactor();
							int valueOffset = -1;

							Logger.debug(currentScale);
							if (currentScale < 0.6F) {
								valueOffset = this.startIndex - 9;
							} else if (currentScale < 0.65F) {
								valueOffset = this.startIndex - 8;
							} else if (currentScale < 0.7F) {
								valueOffset = this.startIndex - 7;
							} else if (currentScale < 0.75F) {
								valueOffset = this.startIndex - 6;
							} else if (currentScale < 0.8F) {
								valueOffset = this.startIndex - 5;
							} else if (currentScale < 0.85F) {
								valueOffset = this.startIndex - 4;
							} else if (currentScale < 0.9F) {
								valueOffset = this.startIndex - 3;
							} else if (currentScale < 0.95F) {
								valueOffset = this.startIndex - 2;
							} else if (currentScale < 1.0F) {
								valueOffset = this.startIndex - 1;
							} else if (currentScale < 1.1F) {
								valueOffset = this.startIndex;
							} else if (currentScale < 1.26F) {
								valueOffset = this.startIndex + 1;
							} else if (currentScale < 1.43F) {
								valueOffset = this.startIndex + 2;
							} else if (currentScale < 1.6F) {
								valueOffset = this.startIndex + 3;
							} else if (currentScale < 1.75F) {
								valueOffset = this.startIndex + 4;
							} else if (currentScale < 1.9F) {
								valueOffset = this.startIndex + 5;
							} else if (currentScale < 2.1F) {
								valueOffset = this.startIndex + 6;
							} else if (currentScale < 2.25F) {
								valueOffset = this.startIndex + 7;
							} else if (currentScale < 2.4F) {
								valueOffset = this.startIndex + 8;
							} else if (currentScale < 2.55F) {
								valueOffset = this.startIndex + 9;
							}
							// The result is clamped into the list; with an empty list it ends at
							// -1 and the check below keeps it from being read.
							if (valueOffset < 0) {
								valueOffset = 0;
							}
							if (valueOffset >= this.values.size()) {
								valueOffset = this.values.size() - 1;
							}
							if (valueOffset >= 0 && valueOffset < this.values.size()) {
								this.selectedValue = this.values.get(valueOffset);
								bracketingValue = this.selectedValue;
								bracketingView.setBracketing(valueOffset);
							}
							return false;
						}

						@Override
						public boolean onScaleBegin(ScaleDetector detector) {
							if (!isBracketingReady()) {
								if (!canUseBracketing()) {
									return false;
								}
							}
							uiHandler.removeCallbacks(this.stopBracketing);
							bracketingDragging = true;
							baseScale = detector.getScaleFactor();
							// The start value comes from the camera when bracketing is ready,
							// otherwise from defaultBracket. startIndex is -1 when that value is
							// not in the list.
							startBracket = isBracketingReady() ? ConnectActivity.cameraSession.getPropertyValue(cameraController.getBracketingProperty()) : defaultBracket;
							values = isBracketingReady() ? bracketSteps : defaultBracketSteps;
							selectedValue = startBracket;
							startIndex = values != null ? values.indexOf(selectedValue) : 0;
							return true;
						}

						@Override
						public void onScaleEnd(ScaleDetector detector) {
							if (!isBracketingReady()) {
								if (!canUseBracketing()) {
									return;
								}
							}
							// Pinch end applies the pick: to the camera when bracketing is ready,
							// otherwise into defaultBracket. bracketingDragging is cleared 200 ms
							// later.
							uiHandler.postDelayed(this.stopBracketing, 200L);
							if (isBracketingReady()) {
								cameraController.setBracketing(startBracket, selectedValue);
							} else {
								defaultBracket = selectedValue;
							}
						}
					});

			// The bracketing button's touches are shared between the exposure wheel and the pinch
			// detector.
			bracketingButton.setOnTouchListener((v, event) -> onBracketingTouch(bracketingTouchListener, v, event));
			this.recording = false;

			this.recTimeText = findViewById(R.id.tv_rectime);
			recDot = findViewById(R.id.red_dot);
			movieRecButton = (Button) findViewById(R.id.btn_movie_rec);

			movieRecButton.setOnClickListener(view1 -> onMovieRecClick(view1));
			// Movie controls appear only for controllers that support movie recording.
			movieRecButton.setVisibility(cameraController.supportsMovieRecording() ? View.VISIBLE : View.GONE);
			recTimeText.setVisibility(cameraController.supportsMovieRecording() ? View.VISIBLE : View.GONE);
			recDot.setVisibility(View.INVISIBLE);

			this.zoomLevel = 0;

			this.zoomInButton = findViewById(R.id.btn_zoomin);
			zoomInButton.setOnClickListener(view1 -> onZoomInClick(view1));
			zoomOutButton = findViewById(R.id.btn_zoomout);
			zoomOutButton.setOnClickListener(view1 -> onZoomOutClick(view1));

			// The initial exposure-simulation state comes from isMovieRecording, like later
			// updates in onPropertyValue.
			this.expSimEnabled = this.cameraController.isMovieRecording();
			expSimOnButton = (ImageButton) findViewById(R.id.btn_expsim_on);
			expSimOnButton.setOnClickListener(view1 -> onExpSimOnClick(view1));

			expSimOffButton = (ImageButton) findViewById(R.id.btn_expsim_off);
			expSimOffButton.setOnClickListener(view1 -> onExpSimOffClick(view1));

			this.updateExpSimButtons(this.expSimEnabled);

			speedliteButton = findViewById(R.id.iv_speedlite);
			if (cameraController.getFlashControl() == null) {
				// No external flash attached — hide the speedlite button
				speedliteButton.setVisibility(View.GONE);
			} else {
				speedliteButton.setVisibility(this.isSpeedliteAvailable() ? View.VISIBLE : View.GONE);
				// The first flash check updates the button as soon as it answers; the 10 s poll
				// loop starts 5 s later.
				cameraController.getFlashControl().checkFlash(() -> updateSpeedliteButton());
				uiHandler.removeCallbacks(refreshRunnable);
				uiHandler.postDelayed(refreshRunnable, 5000L);
			}

			speedliteButton.setOnClickListener(view1 -> onSpeedliteClick(view1));

			this.mirrorUpButton = (ImageButton) findViewById(R.id.btn_mirror_up);
			this.mirrorDownButton = (ImageButton) findViewById(R.id.btn_mirror_down);

			this.updateMirrorButtons();

			mirrorUpButton.setOnClickListener(view1 -> onMirrorUpClick(view1));

			mirrorDownButton.setOnClickListener(view1 -> onMirrorDownClick(view1));
			// Manual focus buttons get listeners only when the controller supports manual focus.
			if (cameraController.supportsManualFocus()) {
				findViewById(R.id.btnFocusFarLeft).setOnClickListener(view1 -> onFocusFarLeftClick(view1));
				findViewById(R.id.btnFocusLeft).setOnClickListener(view1 -> onFocusLeftClick(view1));
				findViewById(R.id.btnFocusShortLeft).setOnClickListener(view1 -> onFocusShortLeftClick(view1));
				findViewById(R.id.btnFocusShortRight).setOnClickListener(view1 -> onFocusShortRightClick(view1));
				findViewById(R.id.btnFocusRight).setOnClickListener(view1 -> onFocusRightClick(view1));
				findViewById(R.id.btnFocusFarRight).setOnClickListener(view1 -> onFocusFarRightClick(view1));
			}

			this.availableShotsText = findViewById(R.id.tv_availableShots);
			shootModeIcon = findViewById(R.id.iv_shootmode);
			this.availableShotsText.setTypeface(face);

			this.focusModeText.setTypeface(null, Typeface.BOLD);
			this.apertureOverlayText = findViewById(R.id.olc_aperture);
			this.shutterOverlayText = findViewById(R.id.olc_shutter);
			this.isoOverlayText = findViewById(R.id.olc_iso);
			apertureOverlayText.setTypeface(face);
			apertureOverlayText.setVisibility(View.GONE);
			shutterOverlayText.setTypeface(face);
			shutterOverlayText.setVisibility(View.GONE);
			isoOverlayText.setTypeface(face);
			isoOverlayText.setVisibility(View.GONE);

			this.rotateOffButton = (ImageButton) findViewById(R.id.btn_rotate_off);
			this.rotateOnButton = (ImageButton) findViewById(R.id.btn_rotate_on);
			this.rotateOffButton.setOnClickListener(view1 -> onRotateOffClick(view1));

			this.rotateOnButton.setOnClickListener(view1 -> onRotateOnClick(view1));

			intervalText.setTypeface(face);
			numPicsText.setTypeface(face);

			// The controls are refreshed once all wheels and buttons are bound.
			refreshAllUi();

			this.previewImage = findViewById(R.id.imgPreview);

			this.thumbnails = new ArrayList<>();

			this.thumbList = findViewById(R.id.thumbList);

			this.thumbnailAdapter = new ThumbnailAdapter(this, this.thumbnails, index -> onThumbClick(index));

			this.thumbList.setAdapter(this.thumbnailAdapter);
			this.thumbList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

			// The thumbnail strip starts hidden whatever connected is.
			this.thumbList.setVisibility(View.GONE);

			View closePreview = findViewById(R.id.closePreview);
			closePreview.setOnClickListener(view1 -> onClosePreviewClick(view1));

			showPreviewAnim = new AnimatorSet();

			showPreviewAnim.playTogether(fadeInView(previewImage), fadeInView(closePreview));

			hidePreviewAnim = new AnimatorSet();

			hidePreviewAnim.playTogether(fadeOutView(previewImage), fadeOutView(closePreview));

			// canNavigate is set last, so callbacks that check it wait for a fully built screen.
			canNavigate = true;

		} else {
			finish();
			return;
		}

	}

    /**
     * Clears canNavigate first so late callbacks stop, cancels running sequences and timers, stops
     * frames, releases the controller, recycles the held bitmaps and drops references.
     */
    @Override
    protected void onDestroy() {
        canNavigate = false;
        super.onDestroy();
        recording = false;
        if (uiHandler != null) {
            uiHandler.removeCallbacks(elapsedTimeRunnable);
        }
        if (bulbActive) {
            CountDownTimer timer = this.bulbTimer;
            if (timer != null) {
                timer.cancel();
                bulbActive = false;
                CameraSession session = ConnectActivity.cameraSession;
                if (session != null) {
                    session.stopTimer();
                }
            }
        }
        if (intervalActive) {
            intervalActive = false;
            CameraSession session = ConnectActivity.cameraSession;
            if (session != null) {
                session.stopTimer();
            }
            uiHandler.removeCallbacks(intervalRunnable);
            numPicsText.setVisibility(View.GONE);
            intervalText.setVisibility(View.GONE);
        }
        // If frames were still flowing, enableLiveView is sent before the controller is released.
        if (adjusting) {
            BaseCameraController controller = cameraController;
            if (controller != null) {
                controller.enableLiveView();
            }
        }
        BaseCameraController controller = cameraController;
        if (controller != null) {
            controller.release();
        }
        cameraController = null;
        liveImage = null;
        if (intervalTimer != null) {
            intervalTimer.stop();
        }
        intervalTimer = null;
        panelHideTask = null;
        effectFilters = null;
        intervalRunnable = null;
        colorTable = null;
        focusPositions = null;
        gainTable = null;
        gridPositions = null;
        rootLayout = null;
        Bitmap background = this.backgroundBitmap;
        if (background != null && !background.isRecycled()) {
            this.backgroundBitmap.recycle();
        }
        this.backgroundBitmap = null;
        Bitmap last = this.lastBitmap;
        if (last != null && !last.isRecycled()) {
            this.lastBitmap.recycle();
        }
        this.lastBitmap = null;
        prefs = null;
        refreshRunnable = null;
    }

    /**
     * Volume up starts autofocus; volume down sends lockFocus, pauses frame requests for 3 s and
     * fires runOnCamera(null) as the capture button does. Both are consumed; other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
                return super.onKeyDown(keyCode, event);
            }
            cameraController.lockFocus();
            pauseLiveView(3000);
            cameraController.runOnCamera(null);
            return true;
        }
        triggerAutoFocus();
        return true;
    }

    /**
     * Clears busy, closes an open property list at once, stops listening to the session and zooms
     * out. Live view is then ended with enableLiveView and adjusting cleared, so the next resume
     * lays out afresh.
     */
    @Override
    protected void onPause() {
        super.onPause();
        busy = false;
        if (ConnectActivity.cameraSession != null) {
            panelHideTask.run();
            ConnectActivity.cameraSession.unregisterListener(this);
            for (int step = 0; step < 3; step++) {
                // Zoom is reset before enableLiveView, because zoomOut acts only while live view
                // is active.
                zoomOut();
            }
            if (changeLvEnabled) {
                BaseCameraController controller = cameraController;
                if (controller != null && controller.isLiveViewActive()) {
                    liveImage.setImageBitmap(null);
                    loadingBar.setVisibility(View.INVISIBLE);
                    cameraController.enableLiveView();
                    adjusting = false;
                }
            }
        }
    }

    /**
     * Sets busy, listens to the session again and, with live view on and frames not yet flowing,
     * clears cameraReady and requests frames so the first frame lays out again. Controls are
     * refreshed and landscape returns to immersive mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        busy = true;
        CameraSession session = ConnectActivity.cameraSession;
        if (session != null) {
            session.registerListener(this);
            if (changeLvEnabled && !adjusting) {
                cameraReady = false;
                BaseCameraController controller = cameraController;
                if (controller != null) {
                    controller.requestFocusCallback();
                }
                loadingBar.setVisibility(View.VISIBLE);
                applyWhiteMode();
                updateOverlayPanel();
            }
        }
        refreshAllUi();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUi();
        }
    }

    @Override
    protected void onStart() {
        // activeCount counts started activities that share the session; onStop stops the session's
        // polling when it reaches 0.
        ConnectActivity.activeCount++;
        super.onStart();
    }

    @Override
    protected void onStop() {
        ConnectActivity.activeCount--;
        if (ConnectActivity.cameraSession != null && ConnectActivity.activeCount == 0) {
            ConnectActivity.cameraSession.stopPolling();
        }
        CameraSession session = ConnectActivity.cameraSession;
        // A running bulb or bracketing sequence asks the session to keep working in the
        // background.
        if (session != null && (bulbActive || intervalActive)) {
            session.keepBusyInBackground();
        }
        super.onStop();
    }

    /**
     * Starts a bulb/interval sequence when shots is positive and there is either an interval or an
     * immediate start. The label shows the interval in tenths: 5 s shows "5.0". With startNow the
     * first shot fires at once, and each countdown after it is restarted by onIntervalShot.
     */
    @Override
    public void onExposureChanged(int seconds, int shots, boolean startNow, boolean continuous, int pause) {
        if (shots > 0 && (seconds > 0 || startNow)) {
            logCameraAction("startTimerBulb", "i:" + seconds + " n:" + shots + " s:" + startNow + " u:" + continuous + " b:" + pause);
            bulbActive = true;
            this.remainingShots = shots;
            this.intervalDelayEnabled = continuous;
            this.intervalDelay = pause;
            intervalText.setVisibility(View.VISIBLE);
            numPicsText.setVisibility(View.VISIBLE);
            numPicsText.setText("" + this.remainingShots);
            long tenths = seconds * 10;
            if (startNow) {
                intervalText.setText("0.0");
            } else {
                intervalText.setText("" + tenths / 10.0);
            }
            CountDownTimer timer = bulbTimer = new CountDownTimer(seconds * 1000, 100L) {
                @Override
                public void onFinish() {
                    LiveViewActivity.this.intervalText.setText("0.0");
                    LiveViewActivity.this.triggerBulbShot();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Remaining time is cut to tenths: 2345 ms shows "2.3". Values ending in ".1"
                    // get a trailing space.
                    String text = "" + millisUntilFinished / 100L / 10.0;
                    String padded = text.endsWith(".1") ? text + " " : text;
                    LiveViewActivity.this.intervalText.setText(padded);
                }
            };
            if (startNow) {
                triggerBulbShot();
            } else {
                timer.start();
            }
        }
    }

    /**
     * Shows whole seconds of a running bulb exposure: a tick of 2500 ms shows "2".
     */
    @Override
    public void startBulbTimer() {
        bulbTimeText.setVisibility(View.VISIBLE);
        bulbTimeText.setText("0");
        (intervalTimer = new IntervalTimer(100L) {
            @Override
            public void onTick(long millis) {
                long seconds = millis / 1000L;
                LiveViewActivity.this.bulbTimeText.setText("" + seconds);
            }
        }).start();
    }

    /**
     * Passes the current pair of format adapters to the controller after a format pick.
     */
    @Override
    public void onFormatSelected() {
        cameraController.onSelectionChanged(primaryFormatAdapter, secondaryFormatAdapter);
    }

    /**
     * A property's list of allowed values changed. The matching wheel or adapter is rebuilt, and
     * if that control was hidden before, onShutterReleased runs so it can appear. Only the last
     * matching branch sets relayout.
     */
    @Override
    public void onPropertyListChanged(short property, ArrayList<Integer> values) {
        if (!ConnectActivity.cameraSession.isConnected()) {
            return;
        }
        if (cameraController.isSettingListAllowed(property, values)) {
            return;
        }
        short bracketingProperty = cameraController.getBracketingProperty();
        // The bracketing view is set to the position of the controller's current value in the new
        // step list, or 0 when there is no list.
        if (property == bracketingProperty) {
            if ((bracketSteps = cameraController.getBracketingSteps()) != null) {
                int value = currentBracket = cameraController.getBatteryLevel();
                bracketingView.setBracketing(bracketSteps.indexOf(value));
            } else {
                bracketingView.setBracketing(0);
            }
        }
        // set when the control for the changed property was hidden before
        int relayout;
        if (property == cameraController.getCurrentSettingId()) {
            relayout = shutterWheel.getVisibility() != View.VISIBLE ? 1 : 0;
            updateShutterSpeedList();
        } else {
            relayout = 0;
        }
        if (property == cameraController.getCurrentValue()) {
            relayout = isoWheel.getVisibility() != View.VISIBLE ? 1 : 0;
            updateIsoList();
        }
        if (property == cameraController.getExposureBiasSetting()) {
            relayout = exposureWheel.getVisibility() != View.VISIBLE ? 1 : 0;
            updateExposureWheel();
        }
        if (property == cameraController.getApertureProperty()) {
            relayout = apertureWheel.getVisibility() != View.VISIBLE ? 1 : 0;
            updateApertureWheel();
        }
        if (property == cameraController.getColorTempProperty()) {
            relayout = colorTempWheel.getVisibility() != View.VISIBLE ? 1 : 0;
            updateColorTempWheel();
        }
        if (property == cameraController.getFallbackSetting()) {
            relayout = afAreaButton.getVisibility() != View.VISIBLE ? 1 : 0;
            afAreaAdapter.refresh();
            updateAfAreaUi();
        }
        if (property == cameraController.getWhiteBalanceProperty()) {
            relayout = wbButton.getVisibility() != View.VISIBLE ? 1 : 0;
            wbAdapter.refresh();
            updateColorTempButton();
        }
        if (property == cameraController.getFocusAreaMode()) {
            relayout = meteringButton.getVisibility() != View.VISIBLE ? 1 : 0;
            this.meteringAdapter.refresh();
            updateMeteringButton();
        }
        if (property == cameraController.getDriveProperty()) {
            relayout = driveModeButton.getVisibility() != View.VISIBLE ? 1 : 0;
            driveModeAdapter.refresh();
            updateDriveButton();
        }
        // The format lists get fresh adapters from the controller; if the format panel is open,
        // the new pair is passed to swapSelection as when it opens.
        if (property == cameraController.getExposureMode()) {
            relayout = formatButton.getVisibility() != View.VISIBLE ? 1 : 0;
            RecyclerView listIf1 = (RecyclerView) findViewById(R.id.listIf1);
            RecyclerView listIf2 = (RecyclerView) findViewById(R.id.listIf2);
            listIf1.setAdapter(primaryFormatAdapter = cameraController.getIsoList());
            listIf2.setAdapter(this.secondaryFormatAdapter = cameraController.getApertureList());
            formatButton.setEnabled(cameraController.isValidRange(primaryFormatAdapter, this.secondaryFormatAdapter));
            if (autoRefresh) {
                cameraController.swapSelection(primaryFormatAdapter, this.secondaryFormatAdapter);
            }
            cameraController.isInFocus();
        }
        if (property == cameraController.getMeterMode()) {
            relayout = pictureStyleButton.getVisibility() != View.VISIBLE ? 1 : 0;
            pictureStyleAdapter.refresh();
            updateIsoButton();
        }
        if (relayout != 0) {
            onShutterReleased();
        }
    }

    /**
     * Updates the bracketing view: when the camera's bracketing is ready it shows the camera's
     * value (only when it changed); otherwise it shows defaultBracket.
     */
    @Override
    public void onLensAttached() {
        if (isBracketingReady()) {
            int value = cameraController.getBatteryLevel();
            if (currentBracket != value && bracketSteps != null) {
                scheduleOverlayHide();
                currentBracket = value;
                bracketingView.setBracketing(bracketSteps.indexOf(value));
            }
        } else {
            bracketingView.setBracketing(defaultBracket);
        }
    }

    @Override
    public boolean isSupported() {
        return changeLvEnabled;
    }

    /**
     * Camera bracketing counts as ready only when a step list exists and AE is locked.
     */
    protected boolean isBracketingReady() {
        if (bracketSteps != null) {
            BaseCameraController controller = cameraController;
            if (controller != null && controller.isAeLocked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Default bracketing is allowed with more than two shutter values and when the current mode
     * passes isFlashReady or trySetIso.
     */
    protected boolean canUseBracketing() {
        ArrayList<Integer> list = shutterValues;
        if (list != null && list.size() > 2) {
            BaseCameraController controller = cameraController;
            if (controller != null && (controller.isFlashReady(currentAfMode) || cameraController.trySetIso(currentAfMode))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ISO value under the wheel, or -2 when there is no list or wheel.
     */
    @Override
    public int getImageCount() {
        ArrayList<Integer> list = isoValues;
        if (list != null && isoWheel != null) {
            if (list.size() == 0) {
                return -2;
            }
            return isoValues.get(isoWheel.getSelectedPosition()).intValue();
        }
        return -2;
    }

    @Override
    public void showError(String message) {
        ConnectActivity.trackEvent("Lv", message);
    }

    private enum InfoScreen {
        Full,
        Histogram,
        Horizont,
        Empty,
        Simple
    }

    /**
     * Shows camera thumbnails fetched from the shared session at bind time. That session must
     * exist while the list is bound.
     */
    // Written for the joined class: members the pieces call that no piece has a body for

    /** Closes an open property list after 5 s without a touch. */
    private Runnable panelHideTask = () -> {
        // Only the bottom property list is closed; the other panels stay as they are.
        if (bottomPanelOpen) hideButtonList(null);
    };

    /**
     * Restarts the 5 s hide timer; each control update that sees a new value calls this.
     */
    private void scheduleOverlayHide() {
        uiHandler.removeCallbacks(panelHideTask);
        uiHandler.postDelayed(panelHideTask, 5000);
    }

    private boolean isBracketingSupported() {
        // The bracketing button is offered if either camera or default bracketing can be used.
        return isBracketingReady() || canUseBracketing();
    }

    private void updateCaptureState() {
        // Refreshes the bracketing view through onLensAttached.
        onLensAttached();
    }

    /**
     * Unlike updateMeteringUi, sets the drive icon on every call, then enables the button only
     * when there is more than one choice.
     */
    protected void updateDriveButton() {
        short driveProperty = cameraController.getDriveProperty();
        int current = ConnectActivity.cameraSession.getPropertyValue(driveProperty);
        driveModeButton.setImageDrawable(cameraController.getValueIcon(driveProperty, current));
        ArrayList<Integer> driveModes = ConnectActivity.cameraSession.getPropertyValues(driveProperty);
        driveModeButton.setEnabled(driveModes != null && driveModes.size() > 1);
    }

    /** Stops asking for frames for ms milliseconds (while the volume key releases the shutter). */
    private void pauseLiveView(int ms) {
        busy = false;
        // busy is restored after the pause unless the screen is closing.
        uiHandler.postDelayed(() -> busy = !isFinishing(), ms);
    }

    /**
     * A plain capture, ignored while a bulb or bracketing sequence is running.
     */
    private void onCaptureClick(View view) {
        if (cameraController == null || bulbActive || intervalActive) return;
        cameraController.runOnCamera(null);
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void showToast(int resId, int duration) {
        // Shows a resource string toast through onZoomChanged.
        onZoomChanged(resId, duration);
    }

    @Override
    public int getIsoSelection() {
        int iso = getImageCount();
        return iso == -2 ? -1 : iso;
    }

    @Override
    public void setIsoSelection(int iso) {
        if (isoValues != null && isoValues.indexOf(iso) >= 0) isoWheel.setSelectedIndex(isoValues.indexOf(iso));
    }

    @Override
    public int getIsoOffset() {
        return 0;
    }

    @Override
    public void setIsoOffset(int offset) {
    }

    @Override
    public boolean isAutoIsoEnabled() {
        return false;
    }

    @Override
    public boolean isLiveViewVisible() {
        return changeLvEnabled;
    }

    @Override
    public void scheduleRefresh(int delayMs) {
        uiHandler.postDelayed(this::refreshAllUi, delayMs);
    }

    @Override
    public void refreshBracketing() {
        onLensAttached();
    }

    @Override
    public void refreshImageFormat() {
        if (primaryFormatAdapter != null) primaryFormatAdapter.reload();
    }

    @Override
    public void refreshImageSize() {
        if (secondaryFormatAdapter != null) secondaryFormatAdapter.reload();
    }

    /** The controls after the camera's answer (Canon: AE lock), with the buttons that rest on it. */
    @Override
    public void refreshControls() {
        refreshAllUi();
        onShutterReleased();
    }

    @Override
    public void onLiveViewModeSet() {
        refreshAllUi();
    }

    /**
     * Thumbnail strip adapter. It holds the activity's thumbnails list itself and looks each
     * bitmap up in ConnectActivity.cameraSession at bind time. A handle without a bitmap is shown
     * blank and cannot be tapped; a tap passes the handle to the listener.
     */
    public static class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbHolder> {
        private Context context;
        private ArrayList<Integer> items;
        private ItemSelectListener listener;

        ThumbnailAdapter(Context ctx, ArrayList<Integer> list, ItemSelectListener callback) {
            context = ctx;
            items = list;
            listener = callback;
        }

        private void onThumbClicked(int imageId, View view) {
            listener.onItemSelected(imageId);
        }

        @Override
        public void onBindViewHolder(ThumbnailAdapter.ThumbHolder holder, int position) {
            int imageId = items.get(position).intValue();
            Bitmap bitmap = ConnectActivity.cameraSession.getThumbnail(imageId);
            if (bitmap != null) {
                holder.image.setImageBitmap(bitmap);
                ThumbnailAdapter adapter = this;
                holder.image.setOnClickListener(view -> adapter.onThumbClicked(imageId, view));
            } else {
                holder.image.setImageBitmap(null);
                holder.image.setOnClickListener(null);
            }
        }

        @Override
        public ThumbnailAdapter.ThumbHolder onCreateViewHolder(ViewGroup group, int viewType) {
            // Each thumbnail is 90 x 60 dp with a 1 dp margin on every side.
            ThumbImageView image = new ThumbImageView(context);
            ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    90.0F, context.getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, context.getResources().getDisplayMetrics()));
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, context.getResources().getDisplayMetrics());
            params.setMargins(margin, margin, margin, margin);
            image.setLayoutParams(params);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setPadding(0, 2, 0, 0);
            image.setAdjustViewBounds(true);
            image.setBackgroundDrawable(context.getResources()
                    .getDrawable(R.drawable.photoborder_thumb));
            return new ThumbnailAdapter.ThumbHolder(image);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ThumbHolder extends RecyclerView.ViewHolder {
            public ImageView image;

            ThumbHolder(ImageView imageView) {
                super(imageView);
                image = imageView;
            }
        }
    }

    interface ItemSelectListener {
        void onItemSelected(int position);
    }

    /**
     * Single-choice icon list for the layout, overlay and filter pickers. The chosen button is
     * shown disabled; picking another re-enables the previous one, stores the position and has the
     * activity apply all three lists' selections.
     */
    public static class ButtonListAdapter extends RecyclerView.Adapter<ButtonListAdapter.ButtonHolder> {
        private ImageButton selectedButton;
        private LiveViewActivity activity;
        private ArrayList<Drawable> drawables;
        private int selectedIndex;

        ButtonListAdapter(LiveViewActivity activity1, ArrayList<Drawable> list, int selected) {
            activity = activity1;
            drawables = list;
            selectedIndex = selected;
        }

        private void onButtonSelected(ButtonListAdapter.ButtonHolder holder, View view) {
            ImageButton button = (ImageButton) view;
            button.setEnabled(false);
            View previous = selectedButton;
            if (previous != null) {
                previous.setEnabled(true);
            }
            selectedButton = button;
            // The stored position is the holder's current adapter position, which
            // applyInfoScreenSettings then reads through getSelectedIndex.
            selectedIndex = holder.getAdapterPosition();
            activity.applyInfoScreenSettings();
        }

        int getSelectedIndex() {
            return selectedIndex;
        }

        @Override
        public void onBindViewHolder(ButtonListAdapter.ButtonHolder holder, int position) {
            // Binding the selected position disables its button and remembers it, so a later pick
            // can re-enable it.
            if (position == selectedIndex) {
                holder.button.setEnabled(false);
                selectedButton = holder.button;
            } else {
                holder.button.setEnabled(true);
            }
            holder.button.setImageDrawable(drawables.get(position));
            holder.button.setBackgroundDrawable(activity.getResources()
                    .getDrawable(R.drawable.button_layoutlist));
            ButtonListAdapter adapter = this;
            holder.button.setOnClickListener(view -> adapter.onButtonSelected(holder, view));
        }

        @Override
        public ButtonListAdapter.ButtonHolder onCreateViewHolder(ViewGroup group, int viewType) {
            ImageButton button = new ImageButton(group.getContext());
            button.setPadding(0, 0, 0, 0);
            ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    60.0F, activity.getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0F, activity.getResources().getDisplayMetrics()));
            // Each icon button is 60 x 40 dp with a 3 dp margin.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0F, activity.getResources().getDisplayMetrics());
            params.setMargins(margin, margin, margin, margin);
            button.setLayoutParams(params);
            return new ButtonListAdapter.ButtonHolder(button);
        }

        @Override
        public int getItemCount() {
            ArrayList<Drawable> list = drawables;
            return list == null ? 0 : list.size();
        }

        class ButtonHolder extends RecyclerView.ViewHolder {
            ImageButton button;

            ButtonHolder(ImageButton buttonView) {
                super(buttonView);
                button = buttonView;
            }
        }
    }

    /**
     * List of one camera property's allowed values, shown as icons. The list is read from the
     * session at construction and again on refresh(). A tap closes the panel and sends the value;
     * a long press shows its label as a tooltip for 4 s.
     */
    class PropertyAdapter extends RecyclerView.Adapter<PropertyAdapter.PropertyHolder> {
        private short propertyId;
        private String propertyName;
        private ArrayList<Integer> values;

        PropertyAdapter(short id, String name) {
            propertyId = id;
            propertyName = name;
            values = ConnectActivity.cameraSession.getPropertyValues(id);
        }

        private void onPropertySet(String message, short code) {
            // After status 8193 the controls are refreshed and the new label is shown; any other
            // status shows the camera error, unless the screen is closing.
            if (code == 8193) {
                LiveViewActivity.this.refreshAllUi();
                LiveViewActivity.this.showToastMessage(message, 0);
            } else if (!LiveViewActivity.this.isFinishing() && LiveViewActivity.this.canNavigate) {
                GridActivity.showPtpError(LiveViewActivity.this, code);
            }
        }

        private void onValueClick(Integer value, View view) {
            if (LiveViewActivity.this.cameraController == null) {
                return;
            }
            if (ConnectActivity.cameraSession == null) {
                return;
            }
            if (LiveViewActivity.this.bottomPanelOpen) {
                LiveViewActivity.this.hideButtonListAnim.start();
                LiveViewActivity.this.bottomPanelOpen = false;
                LiveViewActivity.this.updateOverlayPanel();
            }
            String label = LiveViewActivity.this.cameraController.getValueLabel(propertyId, value);
            LiveViewActivity.this.logCameraAction("set " + propertyName, label);
            PropertyAdapter adapter = this;
            LiveViewActivity.this.cameraController.setSettingAsync(propertyId, value, code -> adapter.onPropertySet(label, code));
        }

        private boolean onValueLongClick(Integer value, PropertyAdapter.PropertyHolder holder, View view) {
            if (LiveViewActivity.this.cameraController == null) {
                return true;
            }
            String label = LiveViewActivity.this.cameraController.getValueLabel(propertyId, value);
            LiveViewActivity.this.cameraController.showTooltip(holder.button, label, true, 4000L);
            return true;
        }

        @Override
        public void onBindViewHolder(PropertyAdapter.PropertyHolder holder, int position) {
            Integer value = values.get(position);
            if (value != null) {
                Drawable icon = LiveViewActivity.this.cameraController.getValueIcon(propertyId, value);
                holder.button.setImageDrawable(icon);
                holder.button.setBackgroundDrawable(LiveViewActivity.this.getResources()
                        .getDrawable(R.drawable.button_background));
                // Values without an icon are shown but cannot be tapped or long-pressed.
                if (icon == null) {
                    holder.button.setOnClickListener(null);
                    holder.button.setOnLongClickListener(null);
                } else {
                    PropertyAdapter adapter = this;
                    holder.button.setOnClickListener(view -> adapter.onValueClick(value, view));
                    holder.button.setOnLongClickListener(view -> adapter.onValueLongClick(value, holder, view));
                }
            }
        }

        @Override
        public PropertyAdapter.PropertyHolder onCreateViewHolder(ViewGroup group, int viewType) {
            ImageButton button = (ImageButton) LayoutInflater.from(group.getContext())
                    .inflate(R.layout.button_property, group, false);
            return new PropertyAdapter.PropertyHolder(group.getContext(), button);
        }

        /**
         * Reloads the value list from the session and redraws; onPropertyListChanged calls it when
         * the camera's list changes.
         */
        void refresh() {
            values = ConnectActivity.cameraSession.getPropertyValues(propertyId);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            ArrayList<Integer> list = values;
            return list == null ? 0 : list.size();
        }

        public class PropertyHolder extends RecyclerView.ViewHolder {
            ImageButton button;
            public Context context;

            PropertyHolder(Context contextArg, ImageButton buttonArg) {
                super(buttonArg);
                button = buttonArg;
                context = contextArg;
            }
        }
    }
}
