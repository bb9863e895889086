package com.ralrovik.cameraconnectcast;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

import android.animation.AnimatorSet;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.ralrovik.commonlib.views.HistogramView;
import com.ralrovik.commonlib.views.TouchImageView;
import com.ralrovik.commonlib.views.WheelView;
import com.ralrovik.lvimpl.views.AudioLevelView;
import com.ralrovik.lvimpl.views.HorizontView;
import com.ralrovik.lvimpl.views.OverlayView;
import com.ralrovik.lvimpl.views.VerticalPitchView;

import fc.EffectApplier;
import fc.ExtraMode;
import fc.ShootingMode;
import app.camera.CameraSession;
import app.camera.DeviceEventListener;
import app.camera.ThumbnailData;
import app.camera.ThumbnailLoader;
import q8.BasicMode;
import q8.DefaultMode;
import app.camera3.BaseCameraController;
import app.camera3.IntervalTimer;

import java.util.ArrayList;
import java.util.Collections;

public class LiveViewActivity extends AppCompatActivity implements DeviceEventListener, BaseCameraController.ControllerListener {

    BaseCameraController cameraController;
    // General Activity variables
    private boolean connected;
    private boolean canNavigate;
    private ProgressBar loadingBar;
    private boolean cameraReady;
    private boolean busy;
    private int focusRectWidth;
    private int focusBoxSize;
    // Liveview
    private TouchImageView previewImage;
    private boolean liveViewRunning;
    private boolean loaded;
    private ImageView iconImage;
    private Bitmap backgroundBitmap;
    private Bitmap lastBitmap;
    private AudioLevelView audioLevelView;
    private HorizontView horizonView;
    private VerticalPitchView pitchView;
    private HistogramView histogramView;
    /**
     * Reused buffer for the six sampled pixels of the brightness estimate, allocated on first use.
     */
    private int[] histogramBins;
    private View dividerView;
    private RelativeLayout overlayLayout;
    private ImageButton previewView;
    private RelativeLayout overlayContainer;
    private OverlayView overlayView;
    private ArrayList<View> animatedViews;
    private int modeIndex;
    private long lastFrameTime;
    private boolean bracketingRunning;

    private AnimatorSet fadeAnimation;
    private AnimatorSet fadeOutSet;
    private AnimatorSet fadeInAnim;
    private ImageButton apertureButton;
    private TextView exposureLabel;
    private TextView apertureLabel;
    private TextView apertureHint;
    private WheelView isoWheel;
    private int[] gridPositions;
    private int[] colorTable;
    private int[] gainTable;
    private int[] focusPositions;
    private int apertureCode;
    private int exposureCode;
    private PropertyAdapter afAreaAdapter;
    private TextView countdownHint;
    private TextView countdownCountView;

    private boolean adjusting;
    private boolean changeLvEnabled;
    private boolean focusDragging;
    private boolean afInProgress;
    private int infoScreenIndex;
    private int delayCounter;

    private int bracketCount;
    private PropertyAdapter apertureAdapter;
    private CountDownTimer countdownTimer2;
    private int retryCount;
    private int liveViewHeight;

    private ImageButton btnLiveToggleAlt;
    private ImageButton backButton;
    private float dragStartY;
    private float dragStartX;
    private boolean visible = true;
    private int currentShutterValue;
    private boolean flashing;
    private int filterIndex=0;
    private boolean histogramOn;
    private boolean focusing;
    private int pendingCount;
    private int currentIndex;
    private int previewHeight=0;
    private boolean countdownActive;

    private enum InfoScreen {Full, Histogram, Horizont, Empty, Simple}

    private SharedPreferences prefs;
    private ImageButton captureButton2;

    /**
     * Drives the circular progress from 0 to 1 over 200 time units of elapsed time, then stops
     * itself, so the progress never goes past 1.0.
     */
    final IntervalTimer countdownTimer = new IntervalTimer(1) {
        @Override
        public void onTick(long elapsed) {
            circleProgressView.setProgress(elapsed / 200f);
            if (elapsed >= 200) stop();
        }
    };

    /**
     * infoScreenIndex indexes this array, so it must stay in 0..3; Horizont is not part of this
     * cycle.
     */
    private final InfoScreen[] infoScreenModes = new InfoScreen[]{
            InfoScreen.Full, InfoScreen.Histogram, InfoScreen.Simple, InfoScreen.Empty};
    /**
     * filterIndex indexes this array (0..4); a null entry means the preview is shown without an
     * effect.
     */
    private ShootingMode[] effectFilters = new ShootingMode[]{
            null, new BasicMode(), new DefaultMode(), new ExtraMode(), null};


    private final static ArrayList<String> evLabels = new ArrayList<>();

    static {
        // Thirty-one labels from -5 to 5, with three entries per whole step and "0" at index 15,
        // so the label for whole value v sits at index 15 + 3 * v.
        Collections.addAll(evLabels, "-5", ".", ".", "-4", ".", ".", "-3", ".", ".", "-2", ".", ".",
                "-1", ".", ".", "0", ".", ".", "1", ".", ".", "2", ".", ".", "3", ".", ".", "4", ".", ".", "5");
    }

    private ThumbnailLoader thumbnailLoader = new ThumbnailLoader() {
        long lastPropertyRequest;
        final Handler handler = new Handler();
        int lastWidth = -1;
        int lastHeight = -1;
        int frameCount = 0;
        long fpsWindowStart = System.currentTimeMillis();

        private static void onPropertyIgnored(short p) { }

        // Runs only while the session is open. When grid is not supported and busy is set, the
        // session is asked to deliver a thumbnail into onResult; otherwise onResult(null) is
        // called directly so the poll loop keeps rescheduling itself.
        private void pollOnce() {
            if(ConnectActivity.cameraSession != null && ConnectActivity.cameraSession.isOpen()) {
                if(cameraController == null){return;}
                if(!changeLvEnabled || isFinishing()) { return;}
                if (!cameraController.supportsGrid() && busy) {
                    ConnectActivity.cameraSession.setThumbnailLoader(thumbnailLoader);
                } else {
                    onResult(null);
                }
            }
        }

        // replaces the focus boxes on screen, unless too many of them are not green
        private void applyFocusBoxes(ThumbnailData data) {
            // Old boxes are removed first, so an early return below leaves the screen with no
            // focus boxes at all.
            removeOverlayViews();
            ArrayList<ThumbnailData.FocusPoint> points = data.getFocusPoints();
            if (points.size() > 100) {
                int notGreen = 0;
                for (ThumbnailData.FocusPoint point : points) {
                    if (point.color != ThumbnailData.PointColor.Green) {
                        notGreen++;
                    }
                }
                if (notGreen > 100) {
                    return;
                }
            }
            for (ThumbnailData.FocusPoint point : points) {
                addFocusBox(point);
            }
        }

        @Override
        public void onResult(ThumbnailData data) {
            // Returning here skips the postDelayed at the end, which ends the poll loop until
            // pollOnce is started again.
            if(!adjusting)return;
            if(cameraController == null) {return;}
            Bitmap bitmap =null;
            if (data != null) {
                bitmap = data.getBitmap();
                audioLevelView.setLevelLeft(data.getLevelLeft());
                audioLevelView.setLevelRight(data.getLevelRight());
                audioLevelView.setMaxLeft(data.getPeakLeft());
                audioLevelView.setMaxRight(data.getPeakRight());
                horizonView.setRollH(data.getRollH());
                pitchView.setRollV(data.getRollV());
                histogramView.setHistogramFull(data.getHistogramFull());
                histogramView.setHistogramRed(data.getHistogramRed());
                histogramView.setHistogramGreen(data.getHistogramGreen());
                histogramView.setHistogramBlue(data.getHistogramBlue());
            }
            int levelV;
            // Frame work needs a bitmap, which only comes from non-null data, so data can be
            // dereferenced inside this block.
            if (bitmap != null && changeLvEnabled && busy) {
                if (!isTimerRunning()) {
                    // A change in frame size clears cameraReady so the layout below is recomputed;
                    // the size is not tracked while the timer runs.
                    if (bitmap.getWidth() != lastWidth || bitmap.getHeight() != lastHeight) {
                        cameraReady = false;
                    }
                    lastHeight = bitmap.getHeight();
                    lastWidth = bitmap.getWidth();
                }
                if (loadingBar.getVisibility() == View.VISIBLE) {
                    loadingBar.setVisibility(View.INVISIBLE);
                }
                final boolean orientationLandscape = previewView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                if (!cameraReady) {
                    int width = data.getSensorWidth();
                    int height = data.getSensorHeight();
                    // Sensor sizes outside this range fall back to 6000x4000. currentIndex and
                    // previewHeight hold the sensor width and height used to map focus
                    // coordinates.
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
                    // Sensor aspect is used when bracketing is supported, else the frame's own
                    // aspect. Example: 6000x4000 gives 1.5, so a 1080 px wide portrait view gets a
                    // 720 px high preview.
                    final float imageAspect = cameraController.supportsBracketing()
                            ? (float) currentIndex / previewHeight : bitmapAspect;
                    logLv("set liveimage size");
                    final RelativeLayout.LayoutParams layoutParams;
                    if (getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
                        // Landscape sizes the width from the height: 1000 px high at aspect 1.5
                        // gives 1500 px. The 100dp margin goes on the left when previewView's
                        // layout direction is RTL, else on the right.
                        int heightL = (int) (previewView.getHeight() * imageAspect);
                        layoutParams = new RelativeLayout.LayoutParams(heightL, RelativeLayout.LayoutParams.MATCH_PARENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.f, getResources().getDisplayMetrics());
                        layoutParams.setMargins(orientationLandscape ? (int) scale : 0, 0, orientationLandscape ? 0 : (int) scale, 0);
                    } else {
                        int heightP = (int) (previewView.getWidth() / imageAspect);
                        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightP);
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        layoutParams.setMargins(0, 0, 0, 0);
                    }
                    // Set before the layout pass so following frames take the else branch instead
                    // of rebuilding the layout.
                    cameraReady = true;
                    // The listener removes itself, so it runs once per layout change set up here.
                    previewView.getViewTreeObserver().addOnGlobalLayoutListener(  // do when view has finished layout
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if(cameraController == null) {return;}
                                    previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    showIntroOverlay();
                                    liveViewHeight = (int) (previewView.getWidth() / imageAspect);
                                    // Offset of the preview inside the view, clamped to 0.
                                    // Example: view height 1920 and liveViewHeight 720 give 600;
                                    // the overlay is resized only when this is positive.
                                    modeIndex = (previewView.getHeight() - liveViewHeight) / 2;
                                    modeIndex = Math.max(0, modeIndex);
                                    if (modeIndex > 0) {
                                        RelativeLayout.LayoutParams ovlParams = new RelativeLayout.LayoutParams(layoutParams);
                                        ovlParams.height = liveViewHeight;
                                        overlayView.setLayoutParams(ovlParams);
                                    }
                                    if (cameraController.isLiveViewActive()) {
                                        // The focus rectangle is the view size divided by the zoom
                                        // scale, e.g. width 1080 at zoom 5 gives 216 px.
                                        focusRectWidth = (int) (previewView.getWidth() / cameraController.getZoomScale());
                                        focusBoxSize = (int) (liveViewHeight / cameraController.getZoomScale());
                                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(focusRectWidth, focusBoxSize);
                                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                        dividerView.setLayoutParams(layoutParams);
                                        boolean autoCenter = false;
                                        int x = previewView.getWidth() / 2 - focusRectWidth / 2;
                                        int y = liveViewHeight / 2 - focusBoxSize / 2;

                                        if (data.getFocusX() >= 0 && data.getFocusY() >= 0) {
                                            // Maps sensor coordinates to view pixels, multiplying
                                            // before dividing to keep integer precision. Example:
                                            // focusX 3000 on a 6000 wide sensor in a 1080 px view
                                            // gives 540.
                                            x = data.getFocusX() * previewView.getWidth() / currentIndex;
                                            y = data.getFocusY() * liveViewHeight / previewHeight;
                                            if (cameraController.isSelfTimerOn()) {
                                                // With the self timer on, the point is shifted by
                                                // half a box so it marks the centre; the horizontal
                                                // shift changes sign when the layout direction is
                                                // RTL.
                                                int fw = orientationLandscape ? -focusRectWidth : focusRectWidth;
                                                x = (int) (x - (fw) / 2.f);
                                                y = (int) (y - focusBoxSize / 2.f);
                                            }
                                        } else
                                            autoCenter = true; // no focus point in the thumbnail
                                        moveFocusFrame(x, y, autoCenter);
                                    }
                                    // add focus frames from thumbnail
                                    applyFocusBoxes(data);
                                    onShutterReleased();
                                }
                            });
                    // These params are applied after the listener is registered, so the layout
                    // pass they trigger is the one that fires it.
                    previewView.setLayoutParams(layoutParams);
                    overlayView.setLayoutParams(layoutParams);
                    // flashing makes onStartLiveView run only once, even when cameraReady is
                    // cleared again.
                    if (!flashing) {
                        cameraController.onStartLiveView();
                        flashing = true;
                    }
                } else {
                    if (cameraController.isLiveViewActive()) {
                        if (afInProgress) {
                            // While autofocus runs, the frame is not moved; only a focus lock
                            // triggers the pending update.
                            if (data.isFocusLocked()) {
                                runPendingUpdate();
                            }
                        } else {
                            if (!focusDragging && !isTimerRunning() && data.getFocusX() >= 0 && data.getFocusY() >= 0) {
                                int x = data.getFocusX() * previewView.getWidth() / currentIndex;
                                int y = data.getFocusY() * liveViewHeight / previewHeight;
                                if (cameraController.isSelfTimerOn()) {
                                    int fw = orientationLandscape ? -focusRectWidth : focusRectWidth;
                                    x = (int) (x - (fw) / 2.f);
                                    y = (int) (y - focusBoxSize / 2.f);
                                }
                                // Moves the frame only when the mapped point differs from the
                                // stored drag start, which avoids a redraw and a hide schedule for
                                // every frame.
                                if (x != dragStartX || y != dragStartY) {
                                    moveFocusFrame(x, y, false);
                                    scheduleOverlayHide();
                                }
                            }
                        }
                    }
                    applyFocusBoxes(data);
                }
                // if new frame arrived
                if (data.hasNewFrame()) {

                    // Bitmaps owned from the previous frame are recycled before the new frame is
                    // processed.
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
                    // A separate bitmap returned by the hook is kept in backgroundBitmap so it can
                    // be recycled on the next frame.
                    if (processed != bitmap) {
                        backgroundBitmap = processed;
                        bitmap = processed;
                    }
                    // apply effect filter on preview
                    ShootingMode filter = effectFilters[filterIndex];
                    if (filter != null) {
                        EffectApplier effectApplier = new EffectApplier(LiveViewActivity.this);
                        effectApplier.setMode(filter);
                        bitmap = effectApplier.apply(bitmap);
                    }
                    // render histogram if no histogram from thumbnail available
                    if (isRunning() && data.getHistogramFull() == null
                            && System.currentTimeMillis() - lastFrameTime > 5000) {
                        lastFrameTime = System.currentTimeMillis();
                        // backgroundBitmap is cleared so the next frame does not recycle it while
                        // the task may still read it; the task then hands its input to lastBitmap
                        // instead.
                        boolean keepLast = backgroundBitmap != null;
                        backgroundBitmap = null;
                        new AsyncTask<Bitmap, Void, Void>() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // 256-bin arrays are allocated on the UI thread before the
                                // background thread writes into them.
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
                                // Results are shown only while canNavigate is set.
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
                    btnLiveToggleAlt.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    previewView.setImageBitmap(null);
                    previewView.setRotation(0);
                    // Only negative roll is wrapped; a full turn is 36000 units. Each quarter turn
                    // covers a 9000 wide band: 9000 gives 270, 18000 gives 180, -9000 wraps to
                    // 27000 and gives 90.
                    int roll = data.getRollH();
                    while (roll < 0) roll += 36000;
                    levelV = roll > 4500 && roll < 13500 ? 270 : 0;
                    if (roll >= 22500 && roll < 31500) levelV = 90;
                    if (roll >= 13500 && roll < 22500) levelV = 180;
                    previewView.setImageBitmap(bitmap);
                    // A sideways or upside-down camera shows one of two buttons, depending on
                    // visible.
                    if (levelV != 0) {
                        if (visible)
                            btnLiveToggleAlt.setVisibility(View.VISIBLE);
                        else
                            backButton.setVisibility(View.VISIBLE);
                    }
                    // Rotation is suppressed while hidden, during autofocus or with the histogram
                    // on; the buttons above still reflect the real roll.
                    if (!visible || afInProgress || histogramOn) levelV = 0;
                    loaded = false;
                    // Quarter turns use an image matrix: the bitmap is scaled to the view width,
                    // rotated about the preview centre, then shrunk by liveViewHeight / width so
                    // the rotated image fits. Example: 1080 wide and 720 high give 0.667. loaded
                    // marks this mode and keeps the overlay hidden.
                    if (levelV == 90 || levelV == 270) {

                        Matrix matrix = new Matrix();
                        previewView.setScaleType(ImageView.ScaleType.MATRIX);
                        float scale1 = (float) previewView.getWidth() / bitmap.getWidth();
                        matrix.setRotate(levelV, previewView.getWidth() / 2f, liveViewHeight / 2f);
                        matrix.preScale(scale1, scale1);
                        Matrix scaleM = new Matrix();
                        float scaleV = (float) liveViewHeight / previewView.getWidth();
                        scaleM.setScale(scaleV, scaleV);
                        scaleM.preTranslate(-previewView.getWidth() / 2f, -liveViewHeight / 2f);
                        scaleM.postTranslate(previewView.getWidth() / 2f, liveViewHeight / 2f);
                        matrix.postConcat(scaleM);
                        loaded = true;
                        previewView.setImageMatrix(matrix);
                    } else {
                        previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        previewView.setRotation(levelV);
                        previewView.setImageMatrix(null);
                    }

                    overlayView.setVisibility(cameraController != null && !isTimerRunning() &&
                            !loaded && changeLvEnabled && cameraReady ? View.VISIBLE : View.INVISIBLE);
                    // getPixel cannot read HARDWARE bitmaps, so these are skipped. The samples
                    // need a bitmap wider and taller than 50 px.
                    if (!"HARDWARE".equals(bitmap.getConfig().name())) {
                        // estimate the image brightness from a few sample pixels
                        double lum;
                        int redC = 0;
                        int greenC = 0;
                        int blueC = 0;
                        if (histogramBins == null) histogramBins = new int[6];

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
                        // Rec. 709 luma weights on 0..255 channels; above 160 the default overlay
                        // colours are used, otherwise the white mode. Example: all samples at 200
                        // give 200.
                        lum = meanLumRed * 0.2126 + meanLumGreen * 0.7152 + meanLumBlue * 0.0722;
                        if (lum > 160)
                            resetOverlayColors();
                        else {
                            applyWhiteMode();
                        }
                    }
                }
            }
            int pollDelay = 100;

            // While this property is supported it is requested at most every 5 s, and its result
            // is ignored.
            if (ConnectActivity.cameraSession.isPropertySupported((short) -28387)
                    && System.currentTimeMillis() - lastPropertyRequest > 5000) {
                lastPropertyRequest = System.currentTimeMillis();
                ConnectActivity.cameraSession.requestPropertyAsync((short) -28387, p -> onPropertyIgnored(p), true);
            }

            if (data != null && changeLvEnabled && !bracketingRunning && !countdownActive) {
                // Live view polls again after 1 ms. Otherwise each queued request or transfer adds
                // 50 ms, capped at 500: 3 queued give 150, 12 give 500, none give 1.
                pollDelay = liveViewRunning ? 1
                        : (ConnectActivity.cameraSession.getQueuedRequests() + ConnectActivity.cameraSession.getQueuedTransfers() > 0 ?
                        Math.min(500, 50 * (ConnectActivity.cameraSession.getQueuedRequests() + ConnectActivity.cameraSession.getQueuedTransfers())) : 1);
            }
            // Not busy overrides every delay above with 1000 ms.
            if (!busy) pollDelay = 1000;

                long now = System.currentTimeMillis();
                frameCount++;
                // frameCount counts frames in the current one-second window and restarts at zero
                // when the window ends.
                if (now - fpsWindowStart >= 1000L) {
                    frameCount = 0;
                    fpsWindowStart = now;
                }

            handler.postDelayed(this::pollOnce, pollDelay);
        }

        @Override
        public boolean canDecode() {
            return false;
        }

        @Override
        public boolean isBusy() {
            // Grid support marks the loader busy, which also decides in pollOnce whether a
            // thumbnail is requested.
            return cameraController != null && cameraController.supportsGrid();
        }

        @Override
        public boolean isCancelled() {
            return changeLvEnabled;
        }

        @Override
        public boolean isRunning() {
            // True only while the histogram screen is selected; this gates the local histogram
            // above.
            return infoScreenModes[infoScreenIndex] == InfoScreen.Histogram;
        }
    };

    /**
     * When retries run out, bracketing ends and session listeners are released. Otherwise the
     * countdown restarts, and the hint views are hidden once bracketing stops.
     */
    private void updateCountdown() {
        if (retryCount <= 0) {
            bracketingRunning = false;
            ConnectActivity.cameraSession.releaseListeners();
        }
        if (bracketingRunning) {
            countdownTimer2.start();
        } else {
            countdownHint.setVisibility(View.GONE);
            countdownCountView.setVisibility(View.GONE);
        }
    }


    /**
     * Shows the ISO wheel again unless the Empty screen is selected or the timer is running.
     */
    Runnable focusDoneRunnable = new Runnable() {
        @Override
        public void run() {
            focusing = false;
            boolean update = infoScreenModes[infoScreenIndex] != InfoScreen.Empty;
            apertureHint.setVisibility(View.INVISIBLE);
            if (update && !isTimerRunning()) isoWheel.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Acts only once per autofocus run: clears the flag, re-enables capture and, when supported,
     * requests the metering mode again.
     */
    Runnable afResetRunnable = new Runnable() {
        @Override
        public void run() {
            if (cameraController == null) {
                return;
            }
            if (afInProgress) {
                afInProgress = false;

                captureButton2.setEnabled(true);
                final CameraSession session = ConnectActivity.cameraSession;
                if (session != null && session.isOpen()) {
                    if (cameraController == null) {
                        return;
                    }
                    if (ConnectActivity.cameraSession.isPropertySupported(cameraController.getMeteringMode())) {
                        ConnectActivity.cameraSession.requestPropertyAsync(cameraController.getMeteringMode(), null, true);
                    }
                }
            }
        }
    };


}
