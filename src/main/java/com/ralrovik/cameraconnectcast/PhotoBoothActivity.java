/*
 * Runs a timed photo booth over the shared camera session. Tapping the live image starts a
 * countdown. When it ends, captureRequested is set and the controller's runOnCamera is called.
 * onProgress then requests a thumbnail and a JPEG for the reported id. thumbListener adds that id
 * to capturedIds, which backs both the side thumbnail list and the slideshow pager, and restarts
 * the live-view loop. In that loop, liveViewListener.onResult shows each frame and, once a shot is
 * pending, starts the next countdown or, after numPics shots, the slideshow. onStart builds the
 * timer from preferences, onResume registers for device events and onPause unregisters and stops
 * the frame loop.
 */
package com.ralrovik.cameraconnectcast;

import static com.ralrovik.cameraconnectcast.ConnectActivity.cameraSession;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.commonlib.views.CircleProgressView;
import com.ralrovik.commonlib.views.ThumbImageView;

import app.camera.DeviceEventListener;
import app.camera.ThumbnailCallback;
import app.camera.ThumbnailData;
import app.camera.ThumbnailListener;
import app.camera.ThumbnailLoader;
import app.camera3.BaseCameraController;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * DeviceEventListener callbacks (onProgress, onPropertyValue, onDeviceReset) arrive only while
 * registered, from onResume until onPause.
 */
public class PhotoBoothActivity extends AppCompatActivity implements DeviceEventListener {

    private ImageButton liveImageButton;
    private ProgressBar loadingIndicator;
    BaseCameraController cameraController;
    CircleProgressView progressRing;
    /**
     * Set on the first decoded frame and reset only in onCreate, so the button layout and
     * onStartLiveView happen once per activity instance.
     */
    private boolean liveViewSized;
    /**
     * Frame size reported by the camera; values outside the accepted range are replaced by
     * 6000x4000, and applyLiveViewOffset computes its focus point from them.
     */
    private int liveWidth;
    private int liveHeight;
    /**
     * True from the tap that starts a session until cancel, back or the final shot; onProgress
     * requests images only while it is set.
     */
    private boolean sessionRunning;
    private boolean activityVisible;
    private TextView countDownText;
    /**
     * Besides gating the countdown UI, onStart reads this to restart the rebuilt timer after the
     * activity was stopped mid-countdown.
     */
    private boolean countingDown;
    /**
     * Incremented in onProgress when the image is requested, before it arrives, and compared with
     * numPics in onResult.
     */
    private int shotsTaken;
    private CountDownTimer countDownTimer;
    /**
     * Set when the countdown finishes and cleared by onProgress; while set, isCaptureBusy is true
     * and the live-view loop stops instead of polling.
     */
    private volatile boolean captureRequested;
    /**
     * Ensures at most one requestLiveView loop runs; onResult drops results that arrive while it
     * is false, such as after onPause.
     */
    private volatile boolean liveRequestPending;
    private ListView thumbListView;
    /**
     * Camera ids in arrival order, read by both adapters; cleared when a new session starts.
     */
    private ArrayList<Integer> capturedIds;
    private ThumbListAdapter thumbAdapter;
    /**
     * Defaults only; onStart overwrites both from preferences.
     */
    private int numPics = 4;
    private int countDownSeconds = 5;

    private ViewPager slideshowPager;
    private PagerAdapter slideshowAdapter;
    private Handler handler;
    private boolean slideshowActive;
    /**
     * Set in onCreate once a controller exists; the frame loop and thumbnail handler restart live
     * view only while it is set.
     */
    private volatile boolean cameraReady;
    /**
     * Set together in onProgress: onResult discards the first frame after a shot (skipNextFrame)
     * and acts on the next one.
     */
    private boolean waitingForShot;
    private boolean skipNextFrame;

    /**
     * Moves one page forward every 3 s. The last page is the adapter's last page; it stays up
     * another 3 s, then the pager is hidden and slideshowActive is cleared so taps on the live
     * image work again.
     */
    private Runnable slideshowRunnable = new Runnable() {
        private void hideSlideshow() {
            slideshowPager.setVisibility(View.GONE);
            slideshowPager.setCurrentItem(0);
            slideshowActive = false;
        }

        public void run() {
            if (slideshowPager.getCurrentItem() >= slideshowAdapter.getCount() - 1) {
                handler.postDelayed(() -> hideSlideshow(), 3000);
            } else {
                slideshowPager.setCurrentItem(slideshowPager.getCurrentItem() + 1, true);
                handler.postDelayed(slideshowRunnable, 3000);
            }
        }
    };

    /**
     * Slideshow pages built from capturedIds, each showing the session's large bitmap for that id
     * or an empty image until the JPEG has loaded.
     */
    class PhotoPagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater;

        public PhotoPagerAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return capturedIds.size();
        }

        @Override
        public boolean isViewFromObject(View a, Object b) {
            return a == b;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.fragment_photo, container,
                    false);
            int id = capturedIds.get(position);
            ImageView imgView = (ImageView) itemView.findViewById(R.id.imageView);
            imgView.setTag(id);
            android.graphics.Bitmap bmp = cameraSession.getLargeBitmap((int) id);
            if (bmp != null)
                imgView.setImageBitmap(bmp);
            else
                imgView.setImageBitmap(null);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((FrameLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so a JPEG that
            // finishes loading replaces the empty page.
            return POSITION_NONE;
        }
    }

    /**
     * Nearly every callback is a no-op; errors and message dialogs only go to event tracking, and
     * property values are routed to the activity's onPropertyValue.
     */
    private BaseCameraController.ControllerListener cameraListener = new BaseCameraController.ControllerListener() {
        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public int getTargetId() {
            return 0;
        }

        @Override
        public void onExposureChanged(int foo, int bar, boolean a, boolean b, int baz) {
        }

        @Override
        public void onSizeChanged(int foo, int bar) {
        }

        @Override
        public void onCaptureDone() {

        }

        @Override
        public void onSettingUpdated(DeviceEventListener evt) {
        }

        @Override
        public void showError(String msg) {
            ConnectActivity.trackEvent("PhB", msg);
        }

        @Override
        public void showMessageDialog(String title, String msg) {
            ConnectActivity.trackEventWithLabel("PhB", title, msg);
        }

        @Override
        public void onFocusChanged(boolean focused) {
        }

        @Override
        public boolean isAutoFocusOn() {
            return false;
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onLiveViewStarted() {
        }

        @Override
        public void onRecordingChanged(boolean recording) {
        }

        @Override
        public void onTimerTick(int tick) {
        }

        @Override
        public int getImageCount() {
            return 0;
        }

        @Override
        public void onCountChanged(int i) {
        }

        @Override
        public void onLiveViewStopped() {
        }

        @Override
        public void onZoomChanged(int i, int i1) {
        }

        @Override
        public void onBatteryChanged(int i) {
        }

        @Override
        public void onFormatSelected() {
        }

        @Override
        public void onShutterReleased() {
        }

        @Override
        public void onLensAttached() {
        }

        @Override
        public void startBulbTimer() {
        }

        @Override
        public void showToast(int resId, int duration) {
        }

        @Override
        public int getIsoSelection() {
            return 0;
        }

        @Override
        public void setIsoSelection(int iso) {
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
            return false;
        }

        @Override
        public void scheduleRefresh(int delayMs) {
        }

        @Override
        public void refreshBracketing() {
        }

        @Override
        public void refreshImageFormat() {
        }

        @Override
        public void refreshImageSize() {
        }

        @Override
        public void refreshControls() {
        }

        @Override
        public void onLiveViewModeSet() {
        }

        @Override
        public void onSettingAvailable(DeviceEventListener evt) {
        }

        @Override
        public void onPropertyValue(short code, int value) {
            PhotoBoothActivity.this.onPropertyValue(code, value);
        }
    };

    private ThumbnailListener thumbListener = new ThumbnailListener() {
        @Override
        public void onThumbnail(int id, android.graphics.Bitmap bmp, boolean autoRotate) {
            // Thumbnails arriving after onPause are dropped and not added to the session's list.
            if (!activityVisible)
                return;
            ConnectActivity.trackEvent("PhB", "receivedThumb");
            cameraSession.onThumbnailReceived(id);
            capturedIds.add(id);
            thumbAdapter.notifyDataSetChanged();
            slideshowAdapter.notifyDataSetChanged();
            // The frame loop ended when the capture was requested (onResult cleared
            // liveRequestPending), so it is restarted here once the shot's thumbnail is in.
            if (!liveRequestPending && cameraReady && activityVisible && !isFinishing()) {
                liveRequestPending = true;
                cameraSession.requestLiveView(liveViewListener);
            }
        }
    };

    /**
     * Once a full JPEG has loaded, the pager is refreshed so instantiateItem can now find the
     * large bitmap.
     */
    private ThumbnailCallback thumbCallback = new ThumbnailCallback() {
        @Override
        public void onRemoved(int id) {
        }

        @Override
        public void onThumbnailLoaded(int id,
                                      android.graphics.Bitmap bmp) {
            ConnectActivity.trackEvent("PhB", "receivedJpg");
            slideshowAdapter.notifyDataSetChanged();
        }
    };

    /**
     * A frame whose focus box the camera shows in focus (green).
     */
    private static boolean isFocusFrame(ThumbnailData result) {
        if (result.getFocusBoxes() == null)
            return false;
        for (ThumbnailData.FocusBox box : result.getFocusBoxes()) {
            if (box.color == ThumbnailData.BoxColor.Green)
                return true;
        }
        return false;
    }

    /**
     * Busy while a capture is requested, or always when the controller reports grid support; no
     * live frames are requested while busy.
     */
    protected boolean isCaptureBusy() {
        return captureRequested || cameraController.supportsGrid();
    }

    private Handler ui = new Handler();
    /**
     * Self-rescheduling live-view loop: each result posts the next request via the ui handler
     * until a capture stops it.
     */
    private ThumbnailLoader liveViewListener = new ThumbnailLoader() {

        private void requestNextFrame() {
            if (cameraReady && activityVisible && !isFinishing()) {
                // When busy, no camera request is made; calling onResult(null) reposts the check
                // 1000 ms later, so busy periods are polled once per second.
                if (isCaptureBusy())
                    onResult(null);
                else {
                    cameraSession.requestLiveView(liveViewListener);
                }
            }
        }

        @Override
        public boolean wantsFrames() {
            return cameraReady;
        }

        @Override
        public boolean isBusy() {
            return isCaptureBusy();
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public boolean canDecode() {
            return true;
        }

        @Override
        public void onResult(ThumbnailData result) {
            // Results for a loop that was stopped (onPause, capture) are ignored, and no further
            // frame is scheduled.
            if (!liveRequestPending)
                return;
            // A frame with a green focus box triggers runAutoFocusNow, which cancels any
            // still-pending AF through afRunnable.
            if (result != null && isFocusFrame(result)) {
                runAutoFocusNow();
            }
            Bitmap b = result != null ? result.getBitmap() : null;
            if (b != null && cameraReady && activityVisible) {
                loadingIndicator.setVisibility(View.INVISIBLE);
                if (!liveViewSized) {
                    ConnectActivity.trackEvent("PhB", "set liveimage size");
                    int w = result.getImageWidth();
                    int h = result.getImageHeight();
                    // Width must lie in 1024–15000 and height in 1080–15000 (exclusive); a 640x480
                    // report, for example, falls back to 6000x4000.
                    if (w > 1024 && w < 15000 && h > 1080 && h < 15000) {
                        liveWidth = w;
                        liveHeight = h;
                    }
                    else { // fallback
                        liveWidth = 6000;
                        liveHeight = 4000;
                    }
                    float buttonHeight = liveImageButton.getHeight();
                    // Keeps the frame's aspect at the button's current height: a 900 px button
                    // with a 640x427 frame gives 900/427*640 ≈ 1348 px width after truncation.
                    int buttonWidth = (int) (buttonHeight / b.getHeight() * b.getWidth());
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonWidth, (int) buttonHeight);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    boolean isRTL = liveImageButton.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                    int px105 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105, getResources().getDisplayMetrics());
                    // The 105 dp gap goes on the end side, which is the left margin in RTL and the
                    // right margin otherwise.
                    layoutParams.setMargins(isRTL ? px105 : 0, 0, isRTL ? 0 : px105, 0);
                    liveImageButton.setLayoutParams(layoutParams);
                    liveViewSized = true;

                    cameraController.onStartLiveView();
                }
                liveImageButton.setImageBitmap(b);
                if (waitingForShot) {
                    // The first frame after a shot is only displayed; the next frame decides
                    // whether the session continues.
                    if (skipNextFrame) {
                        skipNextFrame = false;
                    } else {
                        waitingForShot = false;
                        loadingIndicator.setVisibility(View.INVISIBLE);
                        if (shotsTaken < numPics) {
                            // The next countdown and AF start only if no countdown is running; if
                            // one is already running at this point, the whole session is stopped
                            // and the ring hidden.
                            if (!countingDown) {
                                countDownText.setText(countDownSeconds + "");
                                countDownTimer.start();
                                countingDown = true;
                                progressRing.setProgress(0);
                                progressRing.setVisibility(View.VISIBLE);
                                startAutoFocus();
                            } else {
                                sessionRunning = false;
                                countDownText.setText("");
                                countDownTimer.cancel();
                                countingDown = false;
                                progressRing.setProgress(0);
                                progressRing.setVisibility(View.GONE);
                            }
                        } else {
                            // With numPics 4, the fourth onProgress raises shotsTaken to 4, so
                            // this branch ends the session and sets slideshowActive, which also
                            // blocks taps on the live image.
                            sessionRunning = false;
                            loadingIndicator.setVisibility(View.VISIBLE);
                            slideshowActive = true;
                        }
                        if (slideshowActive) {
                            slideshowPager.setCurrentItem(0);
                            slideshowPager.setVisibility(View.VISIBLE);
                            ConnectActivity.trackEvent("PhB", "show slideshow");
                            // The first advance happens 3 s after showing page 0;
                            // slideshowRunnable keeps rescheduling itself from there.
                            handler.postDelayed(slideshowRunnable, 3000);
                        }
                    }
                }
            }
            // A requested capture ends the loop here; otherwise the next frame is asked for 1 ms
            // after a good frame, or 1000 ms after a null frame or when the camera is not ready.
            if (captureRequested)
                liveRequestPending = false;
            else {
                if (activityVisible) {
                    ui.postDelayed(() -> requestNextFrame(), b != null && cameraReady ? 1 : 1000);
                }
            }
        }
    };

    /**
     * Side list of the session's cached small thumbnails; getItemId returns the camera id itself.
     */
    private class ThumbListAdapter extends BaseAdapter {
        Context context;

        public ThumbListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return capturedIds.size();
        }

        @Override
        public Object getItem(int arg0) {
            return capturedIds.get(arg0);
        }

        @Override
        public long getItemId(int id) {
            return capturedIds.get(id);
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView v;
            // Recycled views already carry the scale type, padding and border, so only the bitmap
            // is reset.
            if (convertView == null) {
                v = new ThumbImageView(context);
                v.setScaleType(ImageView.ScaleType.FIT_CENTER);
                v.setPadding(0, 5, 0, 0);
                v.setAdjustViewBounds(true);
                v.setBackgroundDrawable(context.getResources().getDrawable(
                        R.drawable.photoborder_thumb));
            } else {
                v = (ImageView) convertView;
            }
            int id = capturedIds.get(position);
            android.graphics.Bitmap bmp = cameraSession.getCachedThumbnail(id);
            if (bmp != null)
                v.setImageBitmap(bmp);
            else
                v.setImageBitmap(null);
            return v;
        }
    }

    /**
     * Acts only while afPending: it clears the flag and, when the session is connected and
     * supports it, sends the controller's AF cancel operation. It is posted by onAfResult after
     * the controller timeout, or run at once via runAutoFocusNow.
     */
    private Runnable afRunnable = new Runnable() {
        public void run() {
            if (cameraController == null)
                return;
            if (afPending) {
                afPending = false;
                if (!(cameraSession == null || !cameraSession.isConnected())) {
                    if (cameraController == null) {
                        return;
                    }
                    if (cameraSession.supportsOperation(cameraController.getAfCancelOperation())) {
                        cameraSession.sendSimpleOperation(cameraController.getAfCancelOperation(), null, true);
                    }
                }
            }
        }
    };

    /**
     * Removing the delayed copy first makes the cancel happen once, now, rather than again when
     * the timeout fires.
     */
    private void runAutoFocusNow() {
        handler.removeCallbacks(afRunnable);
        afRunnable.run();
    }

    /**
     * Immersive sticky full screen; applied in onCreate and again in every onResume.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide nav
                | View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Posted 2 s after onPropertyValue blanks the live image, to ask the controller for focus
     * callbacks again.
     */
    private void resumeCameraLiveView() {
        if (cameraController != null)
            cameraController.requestFocusCallback();
    }

    /**
     * True from sending AF until onAfResult rejects the result or afRunnable cancels it.
     */
    private boolean afPending = false;

    /**
     * Any result other than 0x2001 clears afPending. For 0x2001 it stays set, and a cancel is
     * scheduled after the controller's timeout, unless the camera lacks the cancel operation.
     */
    private void onAfResult(short propValue) {
        if (cameraController == null)
            return;
        if (propValue != 0x2001) {
            afPending = false;
        } else {
            afPending = true;
            if (cameraSession.supportsOperation(cameraController.getAfCancelOperation())) {
                handler.postDelayed(afRunnable, cameraController.getTimeoutMs());
            } else {
                afPending = false;
            }
        }
    }


    /**
     * Only in movie mode. Starts at the frame centre and, when AF is not locked, subtracts half
     * the frame divided by zoom: 6000x4000 at zoom 2 gives (3000-1500, 2000-1000) = (1500, 1000),
     * and zoom 1 gives (0, 0).
     */
    private void applyLiveViewOffset() {
        if (!cameraController.isMovieMode())
            return;
        int x;
        int y;
        x = liveWidth / 2;
        y = liveHeight / 2;
        if (!cameraController.isAfLocked()) {
            x -= (int) ((liveWidth / 2.0f) / cameraController.getZoomScale());
            y -= (int) ((liveHeight / 2.0f) / cameraController.getZoomScale());
        }
        cameraController.setFocusPoint(x, y);
    }

    /**
     * AF is run only when the camera has the controller's AF operation and focus is not supported
     * for the current picture style index.
     */
    private void startAutoFocus() {
        if (cameraSession == null || !cameraSession.isConnected())
            return;

        int styleIndex = cameraSession.getPropertyValue(cameraController.getPictureStyle());
        if (cameraSession.supportsOperation(cameraController.getAutoFocusOperation())
                && !cameraController.isFocusSupported(styleIndex)) {
            // An AF still pending from an earlier shot is cancelled synchronously before the new
            // one is sent.
            if (afPending) {
                handler.removeCallbacks(afRunnable);
                afRunnable.run();
            }

            afPending = true;
            ConnectActivity.trackEvent("PhB", "Do Af");
            // The camera's reply goes to onAfResult, which decides whether a delayed cancel is
            // needed.
            cameraSession.sendSimpleOperation(cameraController.getAutoFocusOperation(),
                    result -> onAfResult(result)
                    , true);
        }

    }

    @Override
    public void onBackPressed() {
        // The countdown is stopped before leaving so its onFinish cannot trigger a capture after
        // the screen is gone.
        sessionRunning = false;
        countDownText.setText("");
        countDownTimer.cancel();
        countingDown = false;
        progressRing.setVisibility(View.GONE);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the layout fails to inflate, a dialog is shown when a suppressed cause is a missing
        // resource, and the activity finishes in every case.
        try {
            setContentView(R.layout.activity_photobooth);
        } catch (InflateException e) {
            Throwable[] th = e.getSuppressed();
            for (Throwable t : th) {
                if (t instanceof Resources.NotFoundException) {
                    ConnectActivity.showMissingResourceDialog(this);
                }
            }
            finish();
            return;
        }

        liveViewSized = false;
        activityVisible = true;

        // The booth needs an already connected session from ConnectActivity, and leaves
        // immediately without one.
        if (ConnectActivity.cameraSession == null || !ConnectActivity.cameraSession.isConnected()) {
            finish();
            return;
        }
        // A null controller means the connected camera has no implementation here, so the activity
        // finishes.
        cameraController = BaseCameraController.createController(this, cameraListener, ConnectActivity.cameraSession);
        if (cameraController == null) {
            ConnectActivity.trackEvent("PhB", "No imlementation found");
            finish();
            return;
        }
        loadingIndicator = (ProgressBar) findViewById(R.id.loadingindicator);
        loadingIndicator.setVisibility(View.INVISIBLE);
        liveImageButton = (ImageButton) findViewById(R.id.liveimage);
        cameraReady = true;

        progressRing = (CircleProgressView) findViewById(R.id.circleProgress);
        progressRing.setProgress(0);
        progressRing.setVisibility(View.GONE);
        progressRing.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        countDownText = (TextView) findViewById(R.id.txtCountDown);

        thumbListView = (ListView) findViewById(R.id.thumbList);
        capturedIds = new ArrayList<Integer>();
        thumbAdapter = new ThumbListAdapter(this);
        thumbListView.setAdapter(thumbAdapter);

        slideshowPager = (ViewPager) findViewById(R.id.viewpager);
        slideshowAdapter = new PhotoPagerAdapter(this);
        slideshowPager.setAdapter(slideshowAdapter);
        slideshowPager.setVisibility(View.GONE);
        handler = new Handler();
        // On any reflection failure the exception is swallowed and the pager keeps its default
        // scroller.
        try {
            // slow down the pager's page change animation
            Field mScroller = slideshowPager.getClass().getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Scroller scroller = new Scroller(this);
            Field mduration = scroller.getClass().getDeclaredField("mDuration");
            mduration.setAccessible(true);
            mduration.set(scroller, 2000);
            mScroller.set(slideshowPager, scroller);
        } catch (Exception e) {
        }

        hideSystemUi();
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // finish() only schedules teardown, so the countdown is cancelled right after to
                // stop a pending capture.
                finish();
                sessionRunning = false;
                countDownText.setText("");
                countDownTimer.cancel();
                countingDown = false;
            }
        });
        shotsTaken = 0;

        sessionRunning = false;
        countingDown = false;
        // Each tap toggles between starting a fresh session and cancelling the running one; taps
        // are ignored while the slideshow shows.
        liveImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slideshowActive)
                    return;
                if (!sessionRunning) {
                    // A new session clears the previous photos from both the list and the pager.
                    shotsTaken = 0;
                    sessionRunning = true;
                    captureRequested = false;
                    capturedIds.clear();
                    thumbAdapter.notifyDataSetChanged();
                    slideshowAdapter.notifyDataSetChanged();

                    countDownText
                            .setText("" + countDownSeconds);
                    countDownTimer.start();
                    countingDown = true;
                    progressRing.setProgress(0);
                    progressRing.setVisibility(View.VISIBLE);
                    ConnectActivity.trackEvent("PhB", "start");
                    // The focus point is set before AF starts so AF uses it.
                    applyLiveViewOffset();
                    startAutoFocus();
                } else {
                    sessionRunning = false;
                    countDownText.setText("");
                    countDownTimer.cancel();
                    countingDown = false;
                    progressRing.setProgress(0);
                    progressRing.setVisibility(View.GONE);
                    ConnectActivity.trackEvent("PhB", "cancel");
                    // Cancels any AF still pending from this session's start.
                    runAutoFocusNow();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
        // Without a session or controller there is nothing to unregister.
        if (cameraSession == null || !cameraReady)
            return;
        liveImageButton.setImageBitmap(null);
        cameraSession.unregisterListener(this);
        cameraController.enableLiveView();
        // Clearing the flag makes any frame still in flight be ignored by onResult, ending the
        // loop.
        liveRequestPending = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        if (cameraSession != null && cameraReady) {
            cameraSession.registerListener(this);
            cameraController.requestFocusCallback();
            // The loading indicator stays up until onResult shows the first frame.
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        hideSystemUi();
    }

    /**
     * activeCount is shared with other screens; onStop stops the session's polling when it falls
     * back to 0.
     */
    @Override
    protected void onStart() {
        ConnectActivity.activeCount++;

        super.onStart();

        SharedPreferences sharedPref;
        sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // The timer is rebuilt each start so changed preferences apply; a previous instance is
        // cancelled first.
        if (countDownTimer != null)
            countDownTimer.cancel();
        numPics = sharedPref.getInt("prefNumPicsPbInt", 4);
        countDownSeconds = sharedPref.getInt("prefCountDownPbInt", 5);

        // The extra 250 ms and the 25 ms tick give the ring a smooth per-second sweep.
        countDownTimer = new CountDownTimer((countDownSeconds * 1000) + 250,
                25) {

            // Marks the capture as requested before calling runOnCamera, so the next onProgress is
            // taken as this shot.
            public void onFinish() {
                if (cameraSession == null || !cameraSession.isConnected())
                    return;
                ConnectActivity.trackEvent("PhB", "Capture");
                countDownText.setText("");
                countingDown = false;
                captureRequested = true;
                progressRing.setVisibility(View.GONE);

                runAutoFocusNow();
                cameraController.runOnCamera(null);
            }

            public void onTick(long millisUntilFinished) {
                // The +750 offset shifts the label: at 2100 ms left it shows 2 with the ring at
                // 0.85, and under 250 ms left it shows 0 and empties the ring.
                millisUntilFinished += 750;
                long remainingSec = millisUntilFinished / 1000;
                countDownText.setText("" + remainingSec);
                if (remainingSec > 0)
                    progressRing.setProgress((millisUntilFinished % 1000) / 1000.0f);
                else
                    progressRing.setProgress(0);
            }
        };
        // A countdown interrupted by onStop restarts from its full length.
        if (countingDown)
            countDownTimer.start();
    }

    /**
     * Only the last of these screens to stop sends the camera session to the background (its event
     * polling stops).
     */
    @Override
    protected void onStop() {
        ConnectActivity.activeCount--;
        if (cameraSession != null && ConnectActivity.activeCount == 0)
        {
            cameraSession.stopPolling();
        }

        super.onStop();
    }

    @Override
    public void onDeviceReset() {
        finish();
    }

    @Override
    public void onPropertyValue(short code, int newValue) {
        if (cameraSession == null)
            return;
        if (cameraController == null)
            return;
        // When the controller allows this value, nothing else happens.
        if (cameraController.isSettingAllowed(code, newValue))
            return;

        // Some property values start the frame loop if none is running.
        if (!liveRequestPending && cameraController.isSettingAvailable(code, newValue) && activityVisible && !isFinishing()) {
            ConnectActivity.trackEvent("PhB", "set to LiveView");
            cameraSession.requestLiveView(liveViewListener);
            liveRequestPending = true;
        }
        // Other values blank the live image, stop the loop and retry focus callbacks 2 s later;
        // controllers with grid support skip this.
        if (cameraReady && !cameraController.supportsGrid() && cameraController.isSettingSupported(code, newValue)) {
            ConnectActivity.trackEvent("PhB", "LiveView off");
            liveImageButton.setBackgroundColor(Color.BLACK);
            liveImageButton.setImageBitmap(null);
            liveRequestPending = false;
            loadingIndicator.setVisibility(View.VISIBLE);
            handler.postDelayed(()->resumeCameraLiveView(), 2000);
        }
    }

    @Override
    public void onPropertyListChanged(short dataType, ArrayList<Integer> intArray) {
        if (cameraController == null)
            return;
        // The property list is forwarded to the controller.
        cameraController.isSettingListAllowed(dataType, intArray);
    }

    /**
     * val is the id passed to both the thumbnail and the JPEG request.
     */
    @Override
    public void onProgress(int val) {
        if (cameraSession == null)
            return;
        // The flag is consumed even when the session was cancelled, so a late event after cancel
        // fetches nothing.
        if (captureRequested) {
            captureRequested = false;
            if (sessionRunning) {
                ConnectActivity.trackEvent("PhB", "requestjpg");
                shotsTaken++;
                waitingForShot = true;
                skipNextFrame = true;
                // The thumbnail goes to thumbListener, which records the id and restarts live
                // view, and the JPEG goes to thumbCallback, which refreshes the pager.
                cameraSession.requestThumbnail(val, thumbListener, true);
                cameraSession.requestJpeg(val, thumbCallback, false);
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

}
