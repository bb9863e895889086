package com.ralrovik.cameraconnectcast;

import android.animation.AnimatorSet;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.solnevia.BufferAccessor;
import app.camera.CameraSession;
import app.camera.DeviceEventListener;
import app.camera.ObjectInfo;
import app.camera.ThumbnailListener;
import app.camera.ValueCallback;
import app.camera3.BaseCameraController;
import app.camera3.IntervalTimer;

import com.ralrovik.commonlib.views.CircleProgressView;
import com.ralrovik.commonlib.views.HistogramView;
import com.ralrovik.commonlib.views.TouchImageView;
import com.ralrovik.commonlib.views.WheelView;
import com.ralrovik.lvimpl.views.AudioLevelView;
import com.ralrovik.lvimpl.views.BracketingView;
import com.ralrovik.lvimpl.views.HorizontView;
import com.ralrovik.lvimpl.views.OverlayView;
import com.ralrovik.lvimpl.views.VerticalPitchView;

import modes.ExtraMode;
import modes.ShootingMode;

import presets.BasicMode;
import presets.DefaultMode;

import java.util.ArrayList;
import java.util.Locale;

public class LiveViewActivity extends AppCompatActivity implements DeviceEventListener, BaseCameraController.ControllerListener {

    private static final String TAG = "Lv";

    /**
     * Just under half a second, so every whole second gets at least two refreshes and the shown
     * seconds never fall a full second behind.
     */
    private static final long ELAPSED_UPDATE_INTERVAL_MS = 499;

    private enum InfoScreen {
        Full,
        Histogram,
        Horizont,
        Empty,
        Simple
    }

    /**
     * This field is static, so every instance of the activity shares the same list.
     */
    private static final ArrayList<String> emptyItems = new ArrayList<>();
    private int zoomLevel;
    private ImageButton galleryButton;
    private boolean zoomActive;
    private ImageButton zoomInButton;
    private boolean fullscreen;
    private ImageButton zoomOutButton;
    private boolean overlayEnabled;
    private Button modeButton;
    private boolean gridVisible;
    private int screenWidth;
    private Button driveButton;
    private boolean audioLevelVisible;
    private ImageButton settingsButton;
    private ProgressBar loadingBar;
    private ValueAdapter isoAdapter;
    private int screenHeight;
    private WheelView exposureWheel;
    private ValueAdapter shutterAdapter;
    private ImageButton closeButton;
    private WheelView colorTempWheel;
    private ValueAdapter apertureAdapter;
    private int topMargin;
    private WheelView apertureWheel;
    private boolean wheelsVisible;
    private TextView statusText;
    private WheelView isoWheel;
    private int infoScreenIndex;
    private int bottomMargin;
    private WheelView shutterWheel;
    private ImageButton overlayButton;
    private BracketingView bracketingView;
    private int overlayIndex;
    private ImageView focusIcon;
    private ArrayList<Integer> exposureValues;
    private ImageButton infoButton;
    private ArrayList<Integer> isoValues;
    private int filterIndex;
    private int leftMargin;
    private ArrayList<Integer> shutterValues;
    private ImageButton captureButton;
    private ArrayList<Integer> apertureValues;
    private boolean histogramOn;
    private ImageButton recordButton;
    private ArrayList<Integer> colorTempValues;
    private boolean horizonOn;
    private int rightMargin;
    private ArrayList<Integer> bracketSteps;
    private boolean pitchOn;
    CircleProgressView circleProgress;
    private int exposureIndex;
    private boolean focusPeakingOn;
    private int isoIndex;
    private int previewWidth;
    private int liveViewWidth;
    private int shutterIndex;
    private int previewHeight;
    private ImageButton afButton;
    private int apertureIndex;
    private int displayRotation;
    private ImageButton wbButton;
    private int colorTempIndex;
    private int lastOrientation;
    private int liveViewHeight;
    private RecyclerView buttonListView;
    private boolean dragging;
    private ImageButton meteringButton;
    private TextView hintText;
    private float dragStartX;
    private ImageButton aeButton;
    private RecyclerView filmstripList;
    private float dragStartY;
    BaseCameraController cameraController;
    private boolean leftPanelOpen;
    private ArrayList<Integer> afAreaValues;
    private int focusRectWidth;
    private SharedPreferences prefs;
    private ImageButton flashButton;
    private ThumbnailAdapter filmstripAdapter;
    private int focusRectHeight;
    private boolean autoRefresh;
    private int flashMode;
    private boolean canNavigate;
    private int[] histogramBins;
    private boolean busy;
    private ImageButton expSimOnButton;
    private TouchImageView previewImage;
    protected Handler uiHandler;
    private RelativeLayout overlayContainer;
    private int afModeIndex;
    private int currentAfMode;
    private TextView isoLabel;
    private RelativeLayout overlayLayout;
    private Button doneButton;
    private TextView shutterLabel;
    private ImageButton bracketingButton;
    private boolean recording;
    private TextView apertureLabel;
    protected View recordIndicator;
    private OptionAdapter driveModeAdapter;
    private boolean bottomPanelOpen;
    protected TextView elapsedText;
    private OptionAdapter afModeAdapter;
    int pendingCount;
    private ImageButton focusButton;
    private long recordStartTime;
    private OptionAdapter meteringAdapter;
    private ArrayList<Integer> focusPoints;
    private ImageButton previewButton;
    private OptionAdapter whiteBalanceAdapter;
    private AudioLevelView audioLevelView;
    private OverlayView overlayView;
    private CountDownTimer selfTimer;
    private OptionAdapter flashModeAdapter;
    private HorizontView horizonView;
    private TextView batteryText;
    private boolean selfTimerRunning;
    protected BaseCameraController.StateListener liveViewListener;
    private VerticalPitchView pitchView;
    private ImageView liveViewImage;
    private int selfTimerSeconds;
    protected BaseCameraController.StateListener captureListener;
    private HistogramView histogramView;
    private View rootView;
    private TextView countdownHint;
    private AnimatorSet showLeftAnimator;
    private int[] redHistogram;
    private ArrayList<View> hideableViews;
    private TextView countdownCountView;
    private AnimatorSet hideLeftAnimator;
    private int[] greenHistogram;
    private int lastLayoutIndex;
    private boolean bracketingOn;
    private AnimatorSet showRightAnimator;
    private int[] blueHistogram;
    private int bracketCount;
    private int bracketStep;
    private AnimatorSet hideRightAnimator;
    private int[] lumaHistogram;
    private ImageView overlayImage;
    private boolean autoFocusEnabled;
    private AnimatorSet showTopAnimator;
    private long lastFrameTime;
    private TextView selfTimerText;
    private AnimatorSet hideTopAnimator;
    private Bitmap lastFrame;
    private IntervalTimer longPressTimer;
    private AnimatorSet showBottomAnimator;
    private Bitmap overlayBitmap;
    private int intervalCommand;
    private AnimatorSet hideBottomAnimator;
    private int remainingShots;
    private boolean adjusting;
    private boolean intervalRunning;
    private boolean focusDragging;
    private int retriesLeft;
    private boolean visible = true;
    private boolean loaded = false;

    /**
     * Progress is elapsed / 200, so it reaches 1.0 at 200 and the timer stops itself there. For
     * example, elapsed 50 shows 0.25. Ticks past 200 can push progress slightly above 1.0 before
     * stop takes effect.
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
            // Integer division drops partial seconds. For example, 125000 ms is 125 s, which shows
            // "02:05". Minutes are never wrapped at 60, so 3725 s shows "62:05".
            long seconds = (System.currentTimeMillis() - recordStartTime) / 1000;
            long minutes = seconds / 60;
            long remainder = seconds % 60;
            String minuteText = (minutes < 10 ? "0" : "") + minutes;
            String text = minuteText + ":" + (remainder < 10 ? "0" : "") + remainder;
            elapsedText.setText(text);
            // The loop re-posts only while recording. Once recording is false, it makes one last
            // update and ends.
            if (recording) {
                uiHandler.postDelayed(elapsedTimeRunnable, ELAPSED_UPDATE_INTERVAL_MS);
            }
        }
    };

    /**
     * Each cycle runs in this order: capture, then onCaptureDone counts the shot down and waits,
     * then sendIntervalCommand, and on its result this runnable is posted again 1 s later.
     */
    private Runnable intervalRunnable = new Runnable() {
        private void sendIntervalCommand() {
            if (!intervalRunning) return;
            if (cameraController == null) return;
            // The retry budget is reset for every command, so one command gets at most four
            // attempts: the first send plus three resends.
            retriesLeft = 3;
            cameraController.sendCommand(intervalCommand, new ValueCallback() {
                private void resend(ValueCallback callback) {
                    if (cameraController == null) return;
                    cameraController.sendCommand(intervalCommand, callback);
                }

                @Override
                public void onResult(short responseCode) {
                    // Clearing intervalRunning ends the cycle here, including any resend still
                    // pending.
                    if (!intervalRunning) return;
                    // Retry while the camera does not answer 8193 and retries are left
                    if (responseCode != 8193 && retriesLeft > 0) {
                        retriesLeft--;
                        uiHandler.postDelayed(() -> resend(this), 1000);
                    } else {
                        uiHandler.postDelayed(intervalRunnable, 1000);
                    }
                }
            });
        }

        private void onCaptureDone() {
            if (!intervalRunning) return;
            // The shot is counted down before the check, so the cycle ends after the capture that
            // brings remainingShots to 0.
            remainingShots--;
            countdownCountView.setText(String.format(Locale.ENGLISH, "%d", remainingShots));
            if (remainingShots > 0) {
                // The wait is the shutter time plus one second. For example, a 2 s shutter gives
                // 3000 ms.
                uiHandler.postDelayed(() -> sendIntervalCommand(),
                        cameraController.getShutterSeconds(false) * 1000 + 1000);
            } else {
                // ConnectActivity.cameraSession is used here without a null check.
                intervalRunning = false;
                ConnectActivity.cameraSession.onIntervalFinished();
                countdownCountView.setVisibility(View.GONE);
                countdownHint.setVisibility(View.GONE);
            }
        }

        @Override
        public void run() {
            if (cameraController == null) return;
            cameraController.capture(() -> onCaptureDone());
        }
    };

    private Runnable refreshRunnable = new Runnable() {
        private void updateGalleryButton() {
            galleryButton.setVisibility(canShowGalleryButton() ? View.VISIBLE : View.GONE);
        }

        // Returning without re-posting ends this polling loop. A session that is not ready is
        // polled again every 10 s. While the capture button is held, state is not queried and the
        // check comes back after 1 s.
        @Override
        public void run() {
            if (!canNavigate) return;
            if (isFinishing()) return;
            if (ConnectActivity.cameraSession == null) return;
            if (cameraController == null) return;
            if (cameraController.getStateMonitor() == null) return;
            if (!ConnectActivity.cameraSession.isReady()) {
                uiHandler.postDelayed(this, 10000);
                return;
            }
            if (captureButton.isPressed()) {
                uiHandler.postDelayed(this, 1000);
                return;
            }
            cameraController.getStateMonitor().update(() -> updateGalleryButton());
            uiHandler.postDelayed(this, 10000);
        }
    };

    private final ThumbnailListener thumbListener = new ThumbnailListener() {
        // The name is cut at the first dot, so "IMG_1.JPG" becomes "IMG_1" and "a.b.jpg" becomes
        // "a". A name with no dot, or with the dot at index 0, is kept whole.
        private String getBaseFileName(String fileName) {
            int dot = fileName.indexOf('.');
            return dot > 0 ? fileName.substring(0, dot) : fileName;
        }

        private void removeThumbnail(int handle) {
            // Integer.valueOf makes this remove by value. remove(int) would remove by index
            // instead.
            afAreaValues.remove(Integer.valueOf(handle));
            filmstripAdapter.notifyDataSetChanged();
            // The filmstrip is hidden once its last thumbnail is gone.
            if (filmstripAdapter.getItemCount() == 0)
                filmstripList.setVisibility(View.GONE);
        }

        @Override
        public void onThumbnail(int handle, Bitmap thumbnail, boolean isVideo) {
            // The log runs before any check, so every received thumbnail is logged, including
            // ignored ones.
            Log.d(TAG, "receivedThumb " + BufferAccessor.formatInt(handle));
            if (!canNavigate) return;
            if (CameraSession.isInvalidBitmap(thumbnail)) return;
            ObjectInfo info = ConnectActivity.cameraSession.getObjectInfo(handle);
            if (info == null) return;
            String baseName = getBaseFileName(info.getFileName());
            // Files sharing a base name, such as a JPEG and a RAW of one shot, get only one
            // thumbnail. The first one to arrive wins.
            for (int id : afAreaValues) {
                ObjectInfo existing = ConnectActivity.cameraSession.getObjectInfo(id);
                if (existing != null && baseName.equals(getBaseFileName(existing.getFileName())))
                    return;
            }

            // New handles go to the front, so the filmstrip shows the newest first. Each handle is
            // removed 5 s after it is added.
            afAreaValues.add(0, handle);
            filmstripList.setVisibility(View.VISIBLE);
            filmstripAdapter.notifyDataSetChanged();
            uiHandler.postDelayed(() -> removeThumbnail(handle), 5000);
        }
    };

    private int modeIndex = 0;

    /**
     * The order here is the order info screens are cycled. Horizont is not in this array, so
     * cycling never selects it.
     */
    private final InfoScreen[] infoScreenModes = new InfoScreen[]{
            InfoScreen.Full,
            InfoScreen.Histogram,
            InfoScreen.Simple,
            InfoScreen.Empty};

    /**
     * The order here is the cycling order of overlays, starting from Nothing.
     */
    private final OverlayView.Pattern[] overlayPatterns = new OverlayView.Pattern[]{
            OverlayView.Pattern.Nothing,
            OverlayView.Pattern.Thirds,
            OverlayView.Pattern.Sixth,
            OverlayView.Pattern.Diamond,
            OverlayView.Pattern.Horizont};

    /**
     * The first and last entries are null, so code reading this array has to handle an index with
     * no ShootingMode.
     */
    private ShootingMode[] effectFilters = new ShootingMode[]{
            null,
            new BasicMode(),
            new DefaultMode(),
            new ExtraMode(),
            null};
}
