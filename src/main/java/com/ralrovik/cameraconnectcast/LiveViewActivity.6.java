package com.ralrovik.cameraconnectcast;

import android.animation.AnimatorSet;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import app.camera.DeviceEventListener;
import app.camera3.BaseCameraController;
import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.commonlib.views.HistogramView;
import com.ralrovik.commonlib.views.WheelView;
import com.ralrovik.lvimpl.views.AudioLevelView;
import com.ralrovik.lvimpl.views.BracketingView;
import com.ralrovik.lvimpl.views.HorizontView;
import com.ralrovik.lvimpl.views.OverlayView;
import com.ralrovik.lvimpl.views.VerticalPitchView;

import java.util.ArrayList;

public class LiveViewActivity extends AppCompatActivity implements DeviceEventListener, BaseCameraController.ControllerListener {
    private ImageButton bracketingButton;
    private boolean changeLvEnabled;
    private ImageButton focusButton;
    private boolean bottomPanelOpen;
    private ImageButton flashButton;
    private boolean autoRefresh;
    private boolean leftPanelOpen;
    private Button captureButton;
    private ImageButton meteringButton;
    private ButtonListAdapter bottomAdapter;
    private int evIndex;
    private WheelView isoWheel;
    private ButtonListAdapter overlayAdapter;
    private ImageButton aeButton2;
    private WheelView apertureWheel;
    private ButtonListAdapter filterAdapter;
    private int aeValue2;
    private WheelView shutterWheel;
    private boolean histogramPanelOpen;
    private TextView isoLabel;
    private WheelView exposureWheel;
    private int infoScreenIndex;
    private WheelView colorTempWheel;
    private ImageButton recordButton;
    private BracketingView bracketingView;
    private int overlayIndex;
    private ImageView focusButton2;
    private ArrayList<Integer> isoValues;
    private ImageButton wbButton;
    private int filterIndex;
    private int colorTempValue;
    private ArrayList<Integer> shutterValues;
    private ImageButton captureButton2;
    private ArrayList<Integer> exposureValues;
    private ImageButton focusAreaButton;
    private int afAreaIndex;
    private int exposureValue;
    private int isoWheelValue;
    private int currentAfMode;
    private int currentShutterValue;
    private ImageButton flashButton2;
    private ImageButton apertureButton2;
    private int colorTempIndex;
    private int countdownValue;
    BaseCameraController cameraController;
    private boolean autoFocusEnabled;
    private ArrayList<Integer> additionalValues;
    private SharedPreferences prefs;
    private ImageButton aeButton;
    private boolean connected;
    private int isoValue;
    private boolean busy;
    private ImageButton exposureBracketingButton;
    protected Handler uiHandler;
    private TextView apertureLabel;
    private RelativeLayout overlayLayout;
    private TextView shutterLabel;
    private ImageButton toolbarButton;
    private boolean liveViewRunning;
    private TextView apertureHint;
    protected View centerMarker;
    private PropertyAdapter focusAdapter;
    private boolean focusing;
    protected TextView elapsedText;
    private PropertyAdapter exposureAdapter;
    private ImageButton exposureButton;
    private ImageButton exposureButton2;
    private AudioLevelView audioLevelView;
    private OverlayView overlayView;
    private CountDownTimer countdownTimer;
    private HorizontView horizonView;
    private TextView exposureLabel;
    private boolean bracketingRunning;
    protected BaseCameraController.ValueAdapter isoList;
    private VerticalPitchView pitchView;
    private ImageView iconImage;
    protected BaseCameraController.ValueAdapter afCapture;
    private HistogramView histogramView;
    private View dividerView;
    private TextView countdownHint;
    private TextView countdownCountView;
    private AnimatorSet fadeOutAnim;
    private AnimatorSet fadeAnimation;
    private ImageView batteryIcon;
    private boolean dialogShowing;
    private TextView bulbTimeText;
    private AnimatorSet bottomPanelAnimator;
    private int bracketStep;
    private AnimatorSet alphaAnim;
    private int bracketCount;
    private boolean cameraReady;
    private boolean countdownActive;
    private boolean firstLayout = true;
    private boolean loaded = false;
    private int modeIndex = 0;
    /**
     * Indexed by infoScreenIndex, which is stored under "currentInfoScreen" and comes from
     * bottomAdapter's selection, so reordering this array changes what saved settings mean. Valid
     * indices are 0 to 3.
     */
    private final InfoScreen[] infoScreenModes = {
            InfoScreen.Full, InfoScreen.Histogram, InfoScreen.Simple, InfoScreen.Empty
    };
    /**
     * Indexed by overlayIndex, which is stored under "currentOverlay". Reordering changes what
     * saved values mean. Valid indices are 0 to 4.
     */
    private final OverlayView.Pattern[] overlayPatterns = {
            OverlayView.Pattern.Nothing, OverlayView.Pattern.Thirds, OverlayView.Pattern.Sixth,
            OverlayView.Pattern.Diamond, OverlayView.Pattern.Horizont
    };

    private enum InfoScreen {Full, Histogram, Horizont, Empty, Simple}

    /**
     * Recomputes the visibility of every live view control from the info screen mode, the overlay
     * pattern, countdown state and camera capabilities. Later steps override earlier ones, so
     * reordering them changes what ends up visible.
     */
    @Override
    public void onShutterReleased() {
        // Every branch below calls into the controller, so nothing can be laid out without one.
        if (cameraController == null) {
            return;
        }

        final InfoScreen mode = infoScreenModes[infoScreenIndex];
        OverlayView.Pattern pattern = overlayPatterns[overlayIndex];
        boolean countDownRunning = isTimerRunning();

        // Empty hides almost everything. The wheel-related buttons and labels need one of the
        // wheel-bearing modes.
        boolean modeVisible = mode != InfoScreen.Empty;
        boolean wheelVisible = mode == InfoScreen.Full || mode == InfoScreen.Horizont || mode == InfoScreen.Histogram;

        updateOverlayPanel();

        // A wheel is only shown once it has items, so an empty or null list keeps it hidden even
        // in a visible mode.
        if (exposureWheel.getItems() != null && exposureWheel.getItems().size() > 0 &&
                modeVisible && !countDownRunning) {
            exposureWheel.setVisibility(View.VISIBLE);
            bracketingView.setVisibility(View.VISIBLE);
            if (isBracketingReady()) {
                exposureBracketingButton.setVisibility(View.VISIBLE);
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
        shutterLabel.setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        apertureLabel.setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        // The aperture hint only appears while a focus hint is pending, as set by onCountChanged.
        apertureHint.setVisibility(modeVisible && !countDownRunning && focusing ? View.VISIBLE : View.INVISIBLE);

        if (apertureWheel.getItems() != null && apertureWheel.getItems().size() > 0 && modeVisible && !countDownRunning) {
            apertureWheel.setVisibility(View.VISIBLE);
        } else {
            apertureWheel.setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.line_above_aperture).setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.line_below_aperture).setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        // The ISO wheel shares the focus hint's place, so it stays hidden while focusing is true.
        if (isoWheel.getItems() != null && isoWheel.getItems().size() > 0 && modeVisible &&
                !countDownRunning && !focusing) {
            isoWheel.setVisibility(View.VISIBLE);
        } else {
            isoWheel.setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.line_above_iso).setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.line_below_iso).setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        isoLabel.setVisibility(wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        exposureLabel.setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        if (colorTempWheel.getItems() != null && colorTempWheel.getItems().size() > 0 && wheelVisible &&
                !countDownRunning && cameraController.isColorTemperatureMode(colorTempValue)) {
            colorTempWheel.setVisibility(View.VISIBLE);
            findViewById(R.id.line_above_colortemp).setVisibility(View.VISIBLE);
            findViewById(R.id.line_below_colortemp).setVisibility(View.VISIBLE);
        } else {
            colorTempWheel.setVisibility(View.INVISIBLE);
            findViewById(R.id.line_above_colortemp).setVisibility(View.INVISIBLE);
            findViewById(R.id.line_below_colortemp).setVisibility(View.INVISIBLE);
        }

        iconImage.setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);

        // Unlike the neighbouring buttons, this one needs a value above zero, so an AE mode value
        // of 0 hides it.
        aeButton.setVisibility(isoValue > 0 && wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        wbButton.setVisibility(colorTempValue >= 0 && wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        aeButton2.setVisibility(aeValue2 >= 0 && wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        focusAreaButton.setVisibility(afAreaIndex >= 0 && wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        meteringButton.setVisibility(evIndex >= 0 && wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
        // GONE rather than INVISIBLE, so the button takes no layout space when capture is
        // unavailable.
        captureButton.setVisibility(cameraController.supportsCapture() && changeLvEnabled && cameraReady ? View.VISIBLE : View.GONE);

        updateLiveViewButton();
        updateModeButtons();

        batteryIcon.setVisibility(modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);

        // Both lists must have items, or neither button is shown.
        if (isoList.getItemCount() > 0 && afCapture.getItemCount() > 0) {
            recordButton.setVisibility(wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);
            focusButton2.setVisibility(wheelVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);

        } else {
            recordButton.setVisibility(View.INVISIBLE);
            focusButton2.setVisibility(View.INVISIBLE);
        }

        if (cameraController.getBracketingSettings() != null && wheelVisible && !countDownRunning) {
            bracketingButton.setVisibility(isBracketingSupported() ? View.VISIBLE : View.GONE);
        } else {
            bracketingButton.setVisibility(View.GONE);
        }

        elapsedText.setVisibility(cameraController.hasElapsedTime() && modeVisible && !countDownRunning ? View.VISIBLE : View.GONE);

        centerMarker.setVisibility(liveViewRunning && modeVisible && !countDownRunning ? View.VISIBLE : View.INVISIBLE);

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

        updateOverlayVisibility(autoFocusEnabled);

        // Hidden once loaded is set, regardless of mode.
        overlayView.setVisibility(!countDownRunning && !loaded && changeLvEnabled && cameraReady ? View.VISIBLE : View.INVISIBLE);
        histogramView.setVisibility(mode == InfoScreen.Histogram && !countDownRunning && changeLvEnabled && cameraReady ? View.VISIBLE : View.GONE);
        horizonView.setVisibility(pattern == OverlayView.Pattern.Horizont && !countDownRunning && changeLvEnabled && cameraReady && cameraController.supportsLevel() ? View.VISIBLE : View.INVISIBLE);
        pitchView.setVisibility(pattern == OverlayView.Pattern.Horizont && !countDownRunning && changeLvEnabled && cameraReady && cameraController.supportsLevel() ? View.VISIBLE : View.INVISIBLE);

        // Overrides the colour temperature visibility set above. Outside a countdown, the wheel
        // and its lines depend only on the white balance mode, not on whether the wheel has items.
        if (!isTimerRunning() && wheelVisible) {
            colorTempWheel.setVisibility(View.INVISIBLE);
            findViewById(R.id.line_above_colortemp).setVisibility(View.GONE);
            findViewById(R.id.line_below_colortemp).setVisibility(View.GONE);
            if (cameraController.isColorTemperatureMode(colorTempValue)) {
                colorTempWheel.setVisibility(View.VISIBLE);
                findViewById(R.id.line_above_colortemp).setVisibility(View.VISIBLE);
                findViewById(R.id.line_below_colortemp).setVisibility(View.VISIBLE);
            }
        }

        // Overrides the shutter and aperture visibility set above, as in updateAfModeButton. In
        // manual exposure both wheels show. In aperture or shutter priority the automatic value
        // shows as a label. Otherwise both show as labels.
        if (!isTimerRunning() && modeVisible) {
            shutterWheel.setVisibility(View.VISIBLE);
            apertureWheel.setVisibility(View.VISIBLE);
            shutterLabel.setVisibility(View.GONE);
            apertureLabel.setVisibility(View.GONE);
            if (!cameraController.isManualExposure(currentAfMode)) {
                if (cameraController.isAperturePriority(currentAfMode)) {
                    shutterWheel.setVisibility(View.INVISIBLE);
                    shutterLabel.setVisibility(View.VISIBLE);
                } else if (cameraController.isShutterPriority(currentAfMode)) {
                    apertureWheel.setVisibility(View.INVISIBLE);
                    apertureLabel.setVisibility(View.VISIBLE);
                } else {
                    shutterWheel.setVisibility(View.INVISIBLE);
                    apertureWheel.setVisibility(View.INVISIBLE);
                    shutterLabel.setVisibility(View.VISIBLE);
                    apertureLabel.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Leaves the wheel alone while AE is locked, so the displayed ISO stays as it was.
     */
    protected void updateIsoWheel() {
        if (cameraController.isAeLocked()) {
            return;
        }
        int currentIso = ConnectActivity.cameraSession.getCurrentValue(cameraController.getIsoProperty());
        if (isoWheelValue != currentIso && isoValues != null) {
            scheduleOverlayHide();
            // The value is recorded even if the wheel has no matching entry, so the same value is
            // not looked up again on the next refresh.
            isoWheelValue = currentIso;
            int index = isoValues.indexOf(currentIso);
            if (index >= 0) {
                isoWheel.selectIndex(index);
            }
        }
    }

    /**
     * Reads the three selections, persists them, then refreshes the layout. The indices must be
     * stored before onShutterReleased runs, because it reads them.
     */
    protected void applyInfoScreenSettings() {
        // Kept so that leaving filter 4 can undo its layer change on the decor view.
        int lastFilterIndex = filterIndex;
        infoScreenIndex = bottomAdapter.getSelectedIndex();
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
            // The layer type is only reset when switching away from filter 4, not on every other
            // selection.
            if (lastFilterIndex == 4) {
                getWindow().getDecorView().setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
    }

    @Override
    public void onRecordingChanged(final boolean recording) {
        // The button may not be present. It is enabled only while recording.
        if (captureButton2 != null) {
            captureButton2.setEnabled(recording);
        }
    }

    /**
     * Builds a fresh metering adapter on each call and refreshes the icon only when the mode
     * changes.
     */
    protected void updateMeteringButton() {
        short exposureMeteringMode = cameraController.getMeteringProperty();
        exposureAdapter = new PropertyAdapter(exposureMeteringMode, "Metering");
        int currentExposureMode = ConnectActivity.cameraSession.getCurrentValue(exposureMeteringMode);
        if (currentExposureMode != evIndex) {
            scheduleOverlayHide();
            evIndex = currentExposureMode;
            meteringButton.setImageDrawable(cameraController.getValueIcon(exposureMeteringMode, currentExposureMode));
        }
        ArrayList<Integer> meteringModes = ConnectActivity.cameraSession.getSupportedValues(exposureMeteringMode);
        // A single supported value leaves nothing to choose, and a null list means none were
        // reported, so both disable the button.
        meteringButton.setEnabled(meteringModes != null && meteringModes.size() > 1);
    }


    public void updateModeButtons() {
        focusButton.setVisibility(cameraController.supportsHalfPress() && !changeLvEnabled ? View.VISIBLE : View.GONE);
        flashButton.setVisibility(View.GONE);
    }

    protected void updateIsoButton() {
        int currentSensitivityMode = ConnectActivity.cameraSession.getCurrentValue(cameraController.getAeModeProperty());

        if (isoValue != currentSensitivityMode) {
            scheduleOverlayHide();
            isoValue = currentSensitivityMode;
            aeButton.setImageDrawable(cameraController.getValueIcon(cameraController.getAeModeProperty(), currentSensitivityMode));
        }
        ArrayList<Integer> sensitivityModes = ConnectActivity.cameraSession.getSupportedValues(cameraController.getAeModeProperty());
        aeButton.setEnabled(sensitivityModes != null && sensitivityModes.size() > 1);
    }

    @Override
    public void onCaptureDone() {
        isoList.reload();
    }

    /**
     * Skipped during a countdown so the wheels keep the layout onShutterReleased gave them.
     */
    protected void updateAfModeButton() {
        if (isTimerRunning()) return;

        int currentMode = ConnectActivity.cameraSession.getCurrentValue(cameraController.getExposureModeProperty());
        if (currentAfMode != currentMode) {
            scheduleOverlayHide();
            currentAfMode = currentMode;
            iconImage.setImageDrawable(cameraController.getValueIcon(cameraController.getExposureModeProperty(), currentMode));
            if (!cameraController.isManualExposure(currentMode)) {
                exposureWheel.setEnabled(true);
                // Without a value list the wheel falls back to index 15.
                if (exposureValues == null) {
                    exposureWheel.selectIndex(15);
                } else {
                    exposureWheel.selectIndex(exposureValues.indexOf(exposureValue));
                }

            } else {
                // In manual exposure the compensation wheel is disabled and set to the entry for
                // 0.
                exposureWheel.setEnabled(false);
                if (exposureValues == null) {
                    exposureWheel.selectIndex(15);
                } else {
                    exposureWheel.selectIndex(exposureValues.indexOf(0));
                }
            }
        }

        // Runs on every call, not just on a mode change, so the shutter and aperture layout always
        // matches currentMode.
        shutterWheel.setVisibility(View.VISIBLE);
        apertureWheel.setVisibility(View.VISIBLE);
        shutterLabel.setVisibility(View.GONE);
        apertureLabel.setVisibility(View.GONE);

        if (!cameraController.isManualExposure(currentMode)) {
            if (cameraController.isAperturePriority(currentMode)) {
                shutterWheel.setVisibility(View.INVISIBLE);
                shutterLabel.setVisibility(View.VISIBLE);
            } else if (cameraController.isShutterPriority(currentMode)) {
                apertureWheel.setVisibility(View.INVISIBLE);
                apertureLabel.setVisibility(View.VISIBLE);
            } else {
                shutterWheel.setVisibility(View.INVISIBLE);
                apertureWheel.setVisibility(View.INVISIBLE);
                shutterLabel.setVisibility(View.VISIBLE);
                apertureLabel.setVisibility(View.VISIBLE);
            }


        }
    }

    @Override
    public void onTimerTick(final int index) {
        exposureWheel.selectIndex(index);
    }

    /**
     * Each call restarts the hide timer. The previous pending hide is removed first, so only the
     * latest delay counts.
     */
    @Override
    public void onCountChanged(final int milliseconds) {
        if (cameraController.showsFocusInfo()) {
            focusing = true;
            boolean showMessage = infoScreenModes[infoScreenIndex] != InfoScreen.Empty;

            uiHandler.removeCallbacks(hideFocusHintRunnable);
            // During a countdown or in the Empty mode the hint is not shown, but the ISO wheel is
            // still hidden.
            if (showMessage && !isTimerRunning()) {
                apertureHint.setVisibility(View.VISIBLE);
            }
            isoWheel.setVisibility(View.INVISIBLE);
            uiHandler.postDelayed(hideFocusHintRunnable, milliseconds);
        }
    }

    protected void updateShutterWheel() {
        int currentShutterMode = ConnectActivity.cameraSession.getCurrentValue(cameraController.getShutterProperty());
        if (currentShutterValue != currentShutterMode && shutterValues != null) {
            scheduleOverlayHide();
            currentShutterValue = currentShutterMode;
            int index = shutterValues.indexOf(currentShutterMode);
            if (index >= 0) {
                // A reversed wheel lists values in the opposite order. With 50 values and a match
                // at 3, the wheel selects 46.
                shutterWheel.selectIndex(cameraController.isShutterReversed() ? (shutterValues.size() - 1 - index) : index);
            }
        }
    }

    @Override
    public void onProgress(final int progress) {
        logLv("addedObject");

        // New objects are not fetched while bracketing or a countdown is running, or while
        // disconnected.
        if (bracketingRunning || countdownActive) {
            return;
        }

        if (connected) {
            ConnectActivity.cameraSession.requestObject(progress, thumbListener, false);
        }
    }

    protected void updateColorTempButton() {
        if (isTimerRunning()) {
            return;
        }
        // No update while a dialog is showing, so the white balance state is picked up on a later
        // call.
        if (dialogShowing) {
            return;
        }

        int isColorTempMode = ConnectActivity.cameraSession.getCurrentValue(cameraController.getWhiteBalanceProperty());
        if (colorTempValue != isColorTempMode) {
            scheduleOverlayHide();
            colorTempValue = isColorTempMode;
            // Hides the colour temperature wheel first and shows it again only for a colour
            // temperature mode.
            wbButton.setVisibility(View.VISIBLE);
            colorTempWheel.setVisibility(View.INVISIBLE);
            findViewById(R.id.line_above_colortemp).setVisibility(View.GONE);
            findViewById(R.id.line_below_colortemp).setVisibility(View.GONE);
            wbButton.setImageDrawable(cameraController.getValueIcon(cameraController.getWhiteBalanceProperty(), isColorTempMode));
            if (cameraController.isColorTemperatureMode(isColorTempMode)) {
                colorTempWheel.setVisibility(View.VISIBLE);
                // Reset to -1 each time the white balance switches into a colour temperature mode.
                colorTempIndex = -1;
                findViewById(R.id.line_above_colortemp).setVisibility(View.VISIBLE);
                findViewById(R.id.line_below_colortemp).setVisibility(View.VISIBLE);
            }
        }

        ArrayList<Integer> colorTempModes = ConnectActivity.cameraSession.getSupportedValues(cameraController.getWhiteBalanceProperty());
        wbButton.setEnabled(colorTempModes != null && colorTempModes.size() > 1);
    }

    @Override
    public void showMessageDialog(String title, String message) {
        ConnectActivity.trackEventWithLabel("Lv", title, message);
    }

    /**
     * countdownValue is kept between 0 and getCount() by these buttons. One is shown only while it
     * can still rise, the other only while it is above 0. With a count of 5 and a value of 0, only
     * flashButton2 is visible.
     */
    public void updateFocusNearFarButtons() {
        BaseCameraController controller = cameraController;
        if (controller == null) return;

        InfoScreen mode = infoScreenModes[infoScreenIndex];
        boolean modeVisible = mode != InfoScreen.Empty;
        boolean wheelVisible = mode == InfoScreen.Full || mode == InfoScreen.Horizont || mode == InfoScreen.Histogram;
        boolean manualFocusMode = !dialogShowing && changeLvEnabled && cameraReady;

        boolean canUseFocusExposuresButton = controller.isLiveViewActive() &&
                countdownValue < cameraController.getCount() &&
                manualFocusMode && modeVisible;
        flashButton2.setVisibility(canUseFocusExposuresButton ? View.VISIBLE : View.INVISIBLE);

        boolean canUseApertureButton = cameraController.isLiveViewActive() &&
                countdownValue > 0 &&
                manualFocusMode && modeVisible;
        apertureButton2.setVisibility(canUseApertureButton ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onReady() {
        if (isFinishing()) return;
        if (cameraController == null) return;

        // Cleared before the layout refresh, because several visibilities in onShutterReleased and
        // the focus buttons depend on it.
        dialogShowing = false;
        onShutterReleased();

        // The system UI is hidden again only in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUi(); // Hide the system UI in landscape orientation
        }

        logLv("fragmentdialog dismissed");
    }

    protected void updateOverlayPanel() {
        if (cameraController == null) {
            return;
        }
        boolean modeVisible = infoScreenModes[infoScreenIndex] != InfoScreen.Empty;
        if (cameraReady && changeLvEnabled && !dialogShowing && modeVisible && !isTimerRunning()) {
            // The divider shows only while live view is active, though the panel itself may show
            // without it.
            dividerView.setVisibility(cameraController.isLiveViewActive() ? View.VISIBLE : View.INVISIBLE);
            overlayLayout.setVisibility(View.VISIBLE);
        } else {
            dividerView.setVisibility(View.INVISIBLE);
            overlayLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Records the bracketing step and count and shows them as a hint. Steps -3 to 3 map to arrows;
     * 0 or any other value leaves the hint empty.
     */
    @Override
    public void onSizeChanged(int step, int bracketingCount) {
        this.bracketStep = step;
        this.bracketCount = bracketingCount;
        logCameraAction("startFocusBracketing", "s:" + step + " n:" + bracketingCount);
        // A running timer is reset, with countdownValue back to 0 and flash mode 0, before the
        // hint is shown.
        if (isTimerRunning()) {
            countdownValue = 0;
            cameraController.setFlashMode(0);
            onShutterReleased();
        }
        countdownHint.setVisibility(View.VISIBLE);

        countdownCountView.setVisibility(View.VISIBLE);
        countdownCountView.setText("" + bracketCount);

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
        countdownHint.setText(txt);
        // Set before the runnable is posted, so onProgress already ignores new objects during the
        // 500 ms wait.
        countdownActive = true;
        uiHandler.postDelayed(countdownRunnable, 500L);
    }

    /**
     * Each press closes only the first open item in this order: left panel, histogram panel,
     * bottom panel, auto refresh, running bracketing, pending countdown, then zoom. Only when none
     * apply does the activity go back.
     */
    @Override
    public void onBackPressed() {
        if (leftPanelOpen) {
            leftPanelOpen = false;
            alphaAnim.start();
            return;
        }

        if (histogramPanelOpen) {
            histogramPanelOpen = false;
            fadeAnimation.start();
            updateOverlayPanel();
            return;
        }

        if (bottomPanelOpen) {
            bottomPanelAnimator.start();
            bottomPanelOpen = false;
            return;
        }
        if (autoRefresh) {
            autoRefresh = false;
            fadeOutAnim.start();
            updateOverlayPanel();
            return;
        }

        // Stops the timer and the session action, hides the countdown views, then restores the
        // live view UI before pausing live view.
        if (bracketingRunning && countdownTimer != null) {
            countdownTimer.cancel();
            bracketingRunning = false;
            ConnectActivity.cameraSession.cancelCurrentAction();
            countdownHint.setVisibility(View.GONE);
            countdownCountView.setVisibility(View.GONE);
            bulbTimeText.setVisibility(View.GONE);
            onLiveViewStarted();
            cameraController.pauseLiveView();
            return;
        }

        if (countdownActive) {
            countdownActive = false;
            ConnectActivity.cameraSession.cancelCurrentAction();
            // Removing the posted runnable stops a countdown that has not started yet.
            uiHandler.removeCallbacks(countdownRunnable);
            countdownCountView.setVisibility(View.GONE);
            countdownHint.setVisibility(View.GONE);
            return;
        }

        // While countdownValue is above 0, a back press zooms out two steps instead of leaving.
        if (countdownValue > 0) {
            zoomOut();
            zoomOut();
            return;
        }

        super.onBackPressed();
    }
}
