package com.ralrovik.cameraconnectcast;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import app.camera.CameraSession;
import app.camera.DeviceEventListener;
import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.commonlib.views.HistogramView;
import com.ralrovik.commonlib.views.WheelView;
import com.ralrovik.lvimpl.views.AudioLevelView;
import com.ralrovik.lvimpl.views.BracketingView;
import com.ralrovik.lvimpl.views.HorizontView;
import com.ralrovik.lvimpl.views.OverlayView;
import com.ralrovik.lvimpl.views.VerticalPitchView;
import app.camera3.BaseCameraController;
import dialog.FocusBracketingDialog;

import java.util.ArrayList;

/**
 * Live view screen for a connected camera. It drives zoom, autofocus, the focus point, the intro
 * hints and the overlay panels, and it listens to device and controller events.
 */
public class LiveViewActivity extends AppCompatActivity implements DeviceEventListener, BaseCameraController.ControllerListener {
    private boolean autoExposure;
    private int afModeIndex;
    private boolean adjusting;
    private boolean visible = true;
    private boolean afInProgress;
    private boolean flashing;

    private boolean leftPanelOpen;
    private boolean histogramPanelOpen;
    private boolean bottomPanelOpen;
    private boolean autoRefresh;

    private boolean focusDragging;
    private float dragStartX;
    private float dragStartY;
    private boolean countdownActive;
    private int countdownValue;
    private boolean meteringLocked;
    private boolean changeLvEnabled;
    private boolean histogramOn;
    private int lastIndex;
    private int currentIndex;
    private boolean bracketingOn;
    private boolean cameraReady;
    private boolean bracketingRunning;

    protected Handler uiHandler;
    private SharedPreferences prefs;

    private CountDownTimer countdownTimer2;

    private ImageButton previewView;
    private RelativeLayout overlayLayout;
    private RelativeLayout overlayContainer;
    private View dividerView;
    private ArrayList<View> animatedViews;

    private AnimatorSet fadeOutAnim;
    private AnimatorSet fadeAnimation;
    private AnimatorSet bottomPanelAnimator;
    private AnimatorSet alphaAnim;

    private int bottomMargin;
    private int liveViewHeight;
    private int previewHeight;

    private int focusRectWidth;
    private int focusBoxSize;

    private ImageButton shutterButton;
    private ImageButton btnLiveToggleAlt;
    private ImageButton backButton;
    private ImageButton captureButton2;
    private ImageButton flashButton2;
    private ImageButton apertureButton2;
    private ImageButton expSimOnButton;
    private ImageButton colorTempButton;

    private TextView isoLabel;
    private TextView exposureLabel;
    protected TextView elapsedText;
    private TextView apertureHint;
    private TextView apertureLabel;
    private TextView shutterLabel;
    private TextView countdownHint;
    private TextView countdownCountView;
    private TextView bulbTimeText;
    private AudioLevelView audioLevelView;
    private HistogramView histogramView;

    private HorizontView horizonView;
    private VerticalPitchView pitchView;

    private WheelView isoWheel;
    private WheelView apertureWheel;

    private WheelView exposureWheel;
    private WheelView shutterWheel;
    private WheelView colorTempWheel;
    private BracketingView bracketingView;
    private PropertyAdapter focusAdapter;

    private ImageView iconImage;
    private ImageView batteryIcon;
    private ImageView focusIcon;
    private ProgressBar loadingBar;
    BaseCameraController cameraController;
    private int maxIso;
    private int leftMargin;
    private OverlayView overlayView;
    private int lastFocusModeIndex;
    private ArrayList<Integer> shutterValues;

    /**
     * Starts autofocus on the camera. It does nothing without a connected session, or unless the
     * session reports supportsAutoFocus for the controller's white balance value while the
     * controller reports no support for lastFocusModeIndex.
     */
    private void triggerAutoFocus() {
        CameraSession s = ConnectActivity.cameraSession;
        if (s == null || !s.isConnected()) {
            return;
        }
        boolean movieAf = s.supportsAutoFocus(cameraController.getWhiteBalance()) && !cameraController.isFocusSupported(lastFocusModeIndex);
        if (!movieAf) {
            return;
        }

        // A pending reset from an earlier autofocus is cancelled and run at once, so the old
        // result is cleared before the new request starts.
        boolean hadExistingAf = afInProgress;
        if (hadExistingAf) {
            uiHandler.removeCallbacks(focusResetRunnable);
            focusResetRunnable.run();
        }

        // Zooms back out by up to three steps before focusing. This must stay ahead of setting
        // afInProgress, because zoomOut does nothing while that flag is true.
        if (cameraController.supportsMovie() && isTimerRunning()) {
            for (int i = 0; i < 3; i++) {
                zoomOut();
            }
        }

        captureButton2.setEnabled(false);
        afInProgress = true;
        logLv("Do Af");
        // The result arrives through onLiveViewStatus. afInProgress and the disabled capture
        // button stay as they are until that path handles them.
        s.doAutoFocus(cameraController.getWhiteBalance(), status -> onLiveViewStatus(status), true);
    }

    /**
     * Before the focus bracketing dialog, this stops any running bracketing timer and countdown
     * and closes every open panel, so no timer or panel stays active behind the dialog.
     */
    private void showBracketingDialog(View btn) {
        CameraSession session = ConnectActivity.cameraSession;
        if (session == null || !session.isConnected()) {
            return;
        }
        BaseCameraController ctrl = this.cameraController;
        if (ctrl == null) {
            return;
        }

        if (bracketingRunning && countdownTimer2 != null) {
            countdownTimer2.cancel();
            bracketingRunning = false;
            ConnectActivity.cameraSession.stopTimer();
            countdownHint.setVisibility(View.GONE);
            countdownCountView.setVisibility(View.GONE);
            bulbTimeText.setVisibility(View.GONE);
            onLiveViewStarted();
            cameraController.pauseLiveView();
        }

        if (countdownActive) {
            countdownActive = false;
            ConnectActivity.cameraSession.stopTimer();
            uiHandler.removeCallbacks(countdownRunnable);
            countdownCountView.setVisibility(View.GONE);
            countdownHint.setVisibility(View.GONE);
        }

        if (bottomPanelOpen) {
            bottomPanelAnimator.start();
            bottomPanelOpen = false;
        }
        if (autoRefresh) {
            autoRefresh = false;
            fadeOutAnim.start();
            updateOverlayPanel();
        }
        if (histogramPanelOpen) {
            histogramPanelOpen = false;
            fadeAnimation.start();
        }
        if (leftPanelOpen) {
            leftPanelOpen = false;
            alphaAnim.start();
        }

        // Checked only after the cleanup, so timers are stopped even when the activity is already
        // closing.
        if (isFinishing()) {
            return;
        }

        getSupportFragmentManager();
        FocusBracketingDialog dialog = new FocusBracketingDialog();
        dialog.setBracketingInfo(ConnectActivity.cameraSession.getBracketingInfo(ctrl.getAperture()));
        dialog.setEditable(false);
        dialog.setListener(this);
        autoExposure = true;
        onShutterReleased();
        logLv("show focusbracketingdialog");
    }

    /**
     * zoomIn: countdownValue stays within 0..getCount(). It is ignored during autofocus or when
     * live view is inactive.
     */
    private void zoomIn() {
        if (afInProgress
                || cameraController == null
                || !cameraController.isLiveViewActive()
                || countdownValue >= cameraController.getCount()) {
            return;
        }

        // Incremented before use, so the controller gets the new level. For example, 0 becomes 1
        // and setFlashMode(1) is sent.
        countdownValue++;

        logCameraAction("Zoom", countdownValue + "");
        int i = countdownValue;
        cameraController.setFlashMode(i);

        // Both branches refresh via onShutterReleased. While the timer runs, the open panels are
        // also closed.
        if (!isTimerRunning()) {
            onShutterReleased();
        } else {
            onShutterReleased();
            if (bottomPanelOpen) {
                bottomPanelOpen = false;
                bottomPanelAnimator.start();
            }
            if (autoRefresh) {
                autoRefresh = false;
                fadeOutAnim.start();
            }
            if (histogramPanelOpen) {
                histogramPanelOpen = false;
                fadeAnimation.start();
            }
            if (leftPanelOpen) {
                leftPanelOpen = false;
                alphaAnim.start();
            }
        }
    }

    /**
     * Switches live view on or off and stores the choice under "isLiveOn". It is ignored without a
     * connected session or controller, or while autofocus runs, so the flag never flips mid-focus.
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

        // When live view turns off, the burst callback is cleared, but only on controllers that
        // support half-press.
        if (!changeLvEnabled && ctrl.supportsHalfPress()) {
            ctrl.setBurstCallback(false, null);
        }

        // The zoom is reset before the live view state changes below, because zoomOut only acts
        // while live view is active. Three calls lower countdownValue by at most 3.
        for (int i = 0; i < 3; i++) {
            zoomOut();
        }

        if (changeLvEnabled) {
            cameraReady = false;
            flashing = false;
            liveViewBtn.setAlpha(1f);
            loadingBar.setVisibility(View.VISIBLE);
            previewView.setBackgroundColor(Color.BLACK);
            ctrl.requestFocusCallback();
            updateOverlayPanel();
        } else {
            audioLevelView.resetLevels();
            liveViewBtn.setAlpha(0.5f);
            loadingBar.setVisibility(View.INVISIBLE);
            previewView.setBackgroundColor(Color.BLACK);
            previewView.setImageBitmap(null);
            ctrl.enableLiveView();
            adjusting = false;
            backButton.setVisibility(View.GONE);
            btnLiveToggleAlt.setVisibility(View.GONE);

            // With live view off, the overlay returns to the visible state and white mode is
            // reapplied.
            visible = true;
            applyWhiteMode();
        }
        onShutterReleased();
    }

    /**
     * zoomOut: the lower bound is 0. Zooming out also closes the left panel.
     */
    private void zoomOut() {
        if (afInProgress || cameraController == null || !cameraController.isLiveViewActive() || countdownValue <= 0) {
            return;
        }

        if (leftPanelOpen) {
            leftPanelOpen = false;
            alphaAnim.start();
        }

        countdownValue--;
        cameraController.setFlashMode(countdownValue);
        logCameraAction("Zoom", countdownValue + "");

        if (!isTimerRunning()) {
            onShutterReleased();
        } else {
            onShutterReleased();
        }
    }

    private void closeBottomPanel(View view) {
        if (bottomPanelOpen) {
            bottomPanelAnimator.start();
            bottomPanelOpen = false;
        }
    }

    /**
     * Views are removed from the layout before the list is cleared, so a second call finds nothing
     * to remove.
     */
    private void clearAnimatedViews() {
        for (View view : animatedViews) {
            overlayLayout.removeView(view);
        }
        animatedViews.clear();
    }

    private void closeAutoRefreshPanel(View view) {
        if (autoRefresh) {
            autoRefresh = false;
            fadeOutAnim.start();
            updateOverlayPanel();
        }
    }

    // Restarts the focus poll after 10 seconds
    private void scheduleFocusPoll() {
        // Without a focus frame, no poll is scheduled. Any pending poll is removed first, so at
        // most one is queued.
        if (cameraController.getFocusFrame() == null) {
            return;
        }
        uiHandler.removeCallbacks(focusPoller);
        uiHandler.postDelayed(focusPoller, 10000L);
    }

    private void closeHistogramPanel(View view) {
        if (histogramPanelOpen) {
            histogramPanelOpen = false;
            fadeAnimation.start();
            updateOverlayPanel();
        }
    }

    /**
     * Moves the focus point to a touch position. It only applies in movie mode.
     */
    private void setFocusPoint(float rawX, float rawY) {
        if (!cameraController.isMovieMode()) {
            return;
        }
        if (!cameraController.isAfLocked()) {
            // Unless AF is locked, the touch point becomes the centre of the focus rectangle. Half
            // the rectangle is subtracted, or added to x in right-to-left layouts.
            if (overlayContainer.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                rawX += focusRectWidth / 2.0f;
            } else {
                rawX -= focusRectWidth / 2.0f;
            }
            rawY -= this.focusBoxSize / 2.0f;
        }

        // Clamped to leftMargin and maxIso first, then to the far edges. If a lower bound exceeds
        // the upper one, the upper bound wins because it is applied last.
        if (rawX < leftMargin) {
            rawX = leftMargin;
        }
        if (rawY < maxIso) {
            rawY = maxIso;
        }
        if (rawX > previewView.getWidth() - this.lastIndex) {
            rawX = previewView.getWidth() - this.lastIndex;
        }
        if (rawY > liveViewHeight - bottomMargin) {
            rawY = liveViewHeight - bottomMargin;
        }

        // View pixels are scaled to the camera's coordinate range. For example, rawX 540 in a
        // 1080-wide view with currentIndex 6000 gives 3000.
        int scaledX = (int) (rawX * currentIndex / previewView.getWidth());
        int scaledY = (int) (rawY * previewHeight / liveViewHeight);

        // A running autofocus is reset before the new point is sent, so its result does not apply
        // to the new position.
        if (afInProgress) {
            uiHandler.removeCallbacks(focusResetRunnable);
            focusResetRunnable.run();
        }
        cameraController.setFocusPoint(scaledX, scaledY);
    }

    private void endFocusDrag() {
        focusDragging = false;
    }

    /**
     * Shows the one-time help overlay. It only appears in landscape, in left-to-right layouts,
     * with no timer running, and while didSeeIntro is unset.
     */
    private void showIntroOverlay() {
        if (previewView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) return;
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) return;
        if (isTimerRunning()) return;
        if (prefs.getBoolean("didSeeIntro", false)) return;

        logLv("showIntroductoryOverlay");
        ArrayList<Animator> alphaAnims = new ArrayList<>();
        ArrayList<ObjectAnimator> alphaAnimOuts = new ArrayList<>();

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        backParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        ImageView backImg = new ImageView(this);
        backImg.setLayoutParams(backParams);
        backImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backImg.setImageDrawable(getResources().getDrawable(R.drawable.help_back));

        overlayContainer.addView(backImg);
        alphaAnims.add(fadeInView(backImg));
        alphaAnimOuts.add(fadeOutView(backImg));

        // Each hint is anchored beside its button with START_OF or END_OF plus ALIGN_TOP. The
        // negative top margin lifts it to line up with the button.
        RelativeLayout.LayoutParams liveViewBtnParams = new RelativeLayout.LayoutParams(dpToPx(150), dpToPx(50));
        liveViewBtnParams.addRule(RelativeLayout.START_OF, R.id.btnChangeLv);
        liveViewBtnParams.addRule(RelativeLayout.ALIGN_TOP, R.id.btnChangeLv);
        liveViewBtnParams.setMargins(0, dpToPx(-10), 0, 0);

        ImageView liveViewBtnHint = new ImageView(this);
        liveViewBtnHint.setLayoutParams(liveViewBtnParams);
        liveViewBtnHint.setScaleType(ImageView.ScaleType.FIT_XY);
        liveViewBtnHint.setImageDrawable(getResources().getDrawable(R.drawable.turn_off_liveview));
        overlayContainer.addView(liveViewBtnHint);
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
        overlayContainer.addView(infoBtnHint);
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
        overlayContainer.addView(bulbBtnHint);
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
        overlayContainer.addView(wbBtnHint);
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
        overlayContainer.addView(picStyleHint);
        alphaAnims.add(fadeInView(picStyleHint));
        alphaAnimOuts.add(fadeOutView(picStyleHint));

        // The exposure simulation hint is only added when the controller supports preview.
        if (cameraController.supportsPreview()) {
            RelativeLayout.LayoutParams exposureSimParams = new RelativeLayout.LayoutParams(dpToPx(150), dpToPx(60));
            exposureSimParams.addRule(RelativeLayout.START_OF, R.id.btn_expsim_on);
            exposureSimParams.addRule(RelativeLayout.ALIGN_TOP, R.id.btn_expsim_on);
            exposureSimParams.setMargins(0, dpToPx(-25), 0, 0);

            ImageView exposureSimHint = new ImageView(this);
            exposureSimHint.setLayoutParams(exposureSimParams);
            exposureSimHint.setScaleType(ImageView.ScaleType.FIT_XY);
            exposureSimHint.setImageDrawable(getResources().getDrawable(R.drawable.exposuresimulation));
            overlayContainer.addView(exposureSimHint);
            alphaAnims.add(fadeInView(exposureSimHint));
            alphaAnimOuts.add(fadeOutView(exposureSimHint));
        }

        RelativeLayout.LayoutParams driveModeParams = new RelativeLayout.LayoutParams(dpToPx(130), dpToPx(60));
        driveModeParams.addRule(RelativeLayout.END_OF, R.id.iv_drivemode);
        driveModeParams.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_drivemode);
        driveModeParams.setMargins(0, dpToPx(-25), 0, 0);

        ImageView driveModeHint = new ImageView(this);
        driveModeHint.setLayoutParams(driveModeParams);
        driveModeHint.setScaleType(ImageView.ScaleType.FIT_XY);
        driveModeHint.setImageDrawable(getResources().getDrawable(R.drawable.drivemode));
        overlayContainer.addView(driveModeHint);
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
        overlayContainer.addView(meteringHint);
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
        overlayContainer.addView(fileFormatHint);
        alphaAnims.add(fadeInView(fileFormatHint));
        alphaAnimOuts.add(fadeOutView(fileFormatHint));

        RelativeLayout.LayoutParams infoHintParams = new RelativeLayout.LayoutParams(dpToPx(240), dpToPx(60));
        infoHintParams.addRule(RelativeLayout.ALIGN_TOP, R.id.iv_format1);
        infoHintParams.addRule(RelativeLayout.ALIGN_START, R.id.iv_battery);
        infoHintParams.setMargins(dpToPx(0), dpToPx(20), 0, 0);

        ImageView infoHint = new ImageView(this);
        infoHint.setLayoutParams(infoHintParams);
        infoHint.setScaleType(ImageView.ScaleType.FIT_XY);
        infoHint.setImageDrawable(getResources().getDrawable(R.drawable.clickinfo));
        overlayContainer.addView(infoHint);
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
        overlayContainer.addView(aebHint);
        alphaAnims.add(fadeInView(aebHint));
        alphaAnimOuts.add(fadeOutView(aebHint));

        // All hints fade in together over 500 ms.
        AnimatorSet intro = new AnimatorSet();
        intro.playTogether(alphaAnims);
        intro.setDuration(500L);
        intro.start();
        // Tapping the backdrop plays the collected fade-out animations.
        backImg.setOnClickListener(v -> playIntroAnimation(alphaAnimOuts, v));
    }

    /**
     * Touches on the preview are ignored until live view is enabled and the camera is ready.
     * Gestures the detector consumes end handling here.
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
        // On release after a drag, the focus frame moves to the drag start unless the timer runs.
        // The drag flag clears 1.5 s later.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            histogramOn = false;
            if (focusDragging) {
                if (!isTimerRunning()) {
                    moveFocusFrame(dragStartX, dragStartY, true);
                }
                uiHandler.postDelayed(() -> endFocusDrag(), 1500L);
            }
        }
        return false;
    }

    /**
     * Back press priority: reset zoom while the timer runs, otherwise close the first open panel,
     * otherwise leave. While the timer runs and autofocus is active, the press is ignored.
     */
    private void handleBackPress(View v) {
        if (isTimerRunning()) {
            if (afInProgress) {
                return;
            }
            // Zoom drops straight to level 0 instead of stepping.
            countdownValue = 0;
            cameraController.setFlashMode(0);
            logCameraAction("Zoom", "false");
            onShutterReleased();
        } else if (leftPanelOpen) {
            leftPanelOpen = false;
            alphaAnim.start();
        } else if (histogramPanelOpen) {
            histogramPanelOpen = false;
            fadeAnimation.start();
            updateOverlayPanel();
        } else if (bottomPanelOpen) {
            bottomPanelAnimator.start();
            bottomPanelOpen = false;
        } else if (autoRefresh) {
            autoRefresh = false;
            fadeOutAnim.start();
            updateOverlayPanel();
        } else {
            // finish() does not end this method, so the bracketing timer and countdown below are
            // still stopped.
            finish();
            if (bracketingRunning && countdownTimer2 != null) {
                countdownTimer2.cancel();
                bracketingRunning = false;
                ConnectActivity.cameraSession.stopTimer();
                bulbTimeText.setVisibility(View.GONE);
                onLiveViewStarted();
                cameraController.pauseLiveView();
            }
            if (countdownActive) {
                countdownActive = false;
                ConnectActivity.cameraSession.stopTimer();
                uiHandler.removeCallbacks(countdownRunnable);
                countdownCountView.setVisibility(View.GONE);
                countdownHint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Leaves white mode and tints the overlay controls black again.
     */
    @SuppressLint("WrongViewCast")
    private void resetOverlayColors() {

        // bracketingOn serves as the white-mode flag here, so repeated calls do nothing. It is
        // cleared and the divider is recoloured before the orientation check, so portrait also
        // leaves the mode.
        if (!bracketingOn) {
            return;
        }
        bracketingOn = false;
        dividerView.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        // MULTIPLY with black renders the tinted drawables black whatever their original colour.
        int black = Color.BLACK;

        exposureLabel.setTextColor(black);
        isoLabel.setTextColor(black);
        elapsedText.setTextColor(black);
        apertureHint.setTextColor(black);
        apertureLabel.setTextColor(black);
        shutterLabel.setTextColor(black);

        apertureWheel.setMarkColor(black);
        isoWheel.setMarkColor(black);
        exposureWheel.setMarkColor(black);
        shutterWheel.setMarkColor(black);
        colorTempWheel.setMarkColor(black);

        countdownHint.setTextColor(black);
        countdownCountView.setTextColor(black);

        bracketingView.setColor(black);

        iconImage.getDrawable().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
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

        flashButton2.getDrawable().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        apertureButton2.getDrawable().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        expSimOnButton.getDrawable().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        colorTempButton.getDrawable().setColorFilter(black, PorterDuff.Mode.MULTIPLY);
        backButton.getBackground().setColorFilter(black, PorterDuff.Mode.MULTIPLY);

        // The custom views keep their own white-mode state and must be told separately.
        overlayView.setWhiteMode(false);
        histogramView.setWhiteMode(false);
        horizonView.setWhiteMode(false);
        pitchView.setWhiteMode(false);
    }

    private void onAutoFocusClick(View view) {
        triggerAutoFocus();
    }

}
