package com.ralrovik.cameraconnectcast;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.commonlib.views.HistogramView;
import com.ralrovik.commonlib.views.TouchHandler;
import com.ralrovik.commonlib.views.TouchImageView;
import com.ralrovik.commonlib.views.WheelView;
import com.ralrovik.lvimpl.views.BracketingView;
import com.ralrovik.lvimpl.views.HorizontView;
import com.ralrovik.lvimpl.views.OverlayView;
import com.ralrovik.lvimpl.views.VerticalPitchView;

import app.camera.CameraSession;
import app.camera.DeviceEventListener;
import app.camera.ThumbnailCallback;
import app.camera.ValueCallback;

import java.util.ArrayList;

import app.camera3.BaseCameraController;

import app.flash.FlashDialogFragment;
import app.flash.IntervalDialog;

public class LiveViewActivity extends AppCompatActivity implements DeviceEventListener, BaseCameraController.ControllerListener {
    /**
     * This list is shared by every instance and handed to the exposure wheel to clear it, so it
     * must stay empty.
     */
    private static final ArrayList<String> emptyItems = new ArrayList<>();
    private ImageButton aeButton;
    private ImageButton mirrorUpButton;
    private boolean bottomPanelOpen;
    private ImageButton mirrorDownButton;
    private boolean lensPanelOpen;
    private boolean previewOpen;
    private ProgressBar loadingBar;
    private WheelView isoWheel;
    private ButtonListAdapter overlayAdapter;
    private WheelView apertureWheel;
    private WheelView colorTempWheel;
    private boolean overlayPanelOpen;
    private TextView isoLabel;
    private WheelView exposureWheel;
    private WheelView shutterWheel;
    private BracketingView bracketingView;
    private ArrayList<Integer> isoValues;
    private ArrayList<Integer> apertureList;
    private ArrayList<Integer> colorTempValues;
    private ArrayList<Integer> exposureValues;
    private boolean wheelTouchLocked;
    private ArrayList<Integer> shutterValues;
    private int exposureCompensation;
    private int isoValue;
    private int currentAfMode;
    private int colorTempValue;
    private ImageButton flashButton2;
    private int apertureValue;
    private ImageButton apertureButton2;
    private int shutterValue;
    private int zoomLevel;
    private RecyclerView buttonListView;
    private boolean whiteModeApplied;
    private ImageButton expSimOnButton;
    private TextView listTitle;
    private ImageButton colorTempButton;
    BaseCameraController cameraController;
    private boolean liveViewEnabled;
    private ArrayList<Integer> availableValues;
    private SharedPreferences prefs;
    private ImageButton actionButton;
    private boolean dataChanged;
    private TouchImageView previewImage;
    protected Handler uiHandler;
    private int selectedIndex;
    private int previewImageNumber;
    private TextView apertureLabel;
    private Button recordButton;
    private TextView shutterLabel;
    private boolean videoRecording;
    private TextView apertureHint;
    private PropertyAdapter driveModeAdapter;
    protected TextView elapsedText;
    private PropertyAdapter meteringAdapter;
    int defaultBracket;
    private ImageButton showControlsButton;
    private PropertyAdapter pictureStyleAdapter;
    private ImageButton hideControlsButton;
    private PropertyAdapter whiteBalanceAdapter;
    private OverlayView overlayView;
    private CountDownTimer countdownTimer;
    private PropertyAdapter afAreaAdapter;
    private HorizontView horizonView;
    private TextView infoText;
    private boolean timerRunning;
    protected BaseCameraController.PropertyItem isoList;
    private VerticalPitchView pitchView;
    private ImageView iconImage;
    private int remainingShots;
    protected BaseCameraController.PropertyItem afCapture;
    private HistogramView histogramView;
    private View backgroundView;
    private TextView countdownHint;
    private AnimatorSet lensPanelShowAnim;
    private TextView countdownCountView;
    private AnimatorSet lensPanelHideAnim;
    private boolean intervalDelayEnabled;
    private AnimatorSet overlayShowAnim;
    private int intervalDelay;
    private AnimatorSet overlayHideAnim;
    private ImageView batteryIcon;
    private boolean dialogOpen;
    private AnimatorSet listShowAnim;
    private TextView bulbTimeText;
    private AnimatorSet listHideAnim;
    private Bitmap backgroundBitmap;
    private AnimatorSet previewShowAnim;
    private AnimatorSet previewHideAnim;
    private boolean countdownActive;
    /**
     * Starts true, matching the initial layout with the hide button shown and the show button
     * gone.
     */
    private boolean controlsVisible = true;

    // Tints the whole window red through a hardware layer.
    private void applyRedNightFilter() {
        Paint paint = new Paint();
        // The multiply colour 0xFFFF0000 keeps the red channel and zeroes green and blue, and the
        // add colour adds nothing. A white pixel (255,255,255) becomes (255,0,0).
        paint.setColorFilter(new LightingColorFilter(0xFFFF0000, 0x00000000));
        getWindow().getDecorView().setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    private void onZoomStepClick(View view) {
        int step = this.defaultBracket;
        // Only a positive defaultBracket is sent as a step. Zero or a negative value makes the
        // click do nothing.
        if (step > 0) {
            cameraController.stepSetting(step);
        }
    }

    @SuppressLint("WrongViewCast")
    private void applyWhiteMode() {
        // The flag makes repeat calls no-ops, so the colour filters are not applied again on top
        // of themselves.
        if (whiteModeApplied) {
            return;
        }
        whiteModeApplied = true;
        // -1 is the ARGB int 0xFFFFFFFF, opaque white. The same value is used for every text, mark
        // and filter colour below.
        backgroundView.getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);

        // Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE. In any other orientation,
        // only the background is filtered.
        if (getResources().getConfiguration().orientation != 2) {
            return;
        }
        infoText.setTextColor(-1);
        isoLabel.setTextColor(-1);
        elapsedText.setTextColor(-1);
        apertureHint.setTextColor(-1);
        apertureLabel.setTextColor(-1);
        shutterLabel.setTextColor(-1);
        apertureWheel.setMarkColor(-1);
        isoWheel.setMarkColor(-1);
        exposureWheel.setMarkColor(-1);
        colorTempWheel.setMarkColor(-1);
        shutterWheel.setMarkColor(-1);
        countdownHint.setTextColor(-1);
        countdownCountView.setTextColor(-1);
        bracketingView.setColor(-1);
        iconImage.getDrawable().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        batteryIcon.getDrawable().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_above_aperture).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_below_aperture).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_above_iso).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_below_iso).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_above_shutterspeed).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_below_shutterspeed).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_above_colortemp).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.line_below_colortemp).getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        flashButton2.getDrawable().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        apertureButton2.getDrawable().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        expSimOnButton.getDrawable().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        colorTempButton.getDrawable().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        showControlsButton.getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
        overlayView.setWhiteMode(true);
        histogramView.setWhiteMode(true);
        horizonView.setWhiteMode(true);
        pitchView.setWhiteMode(true);
    }

    private void onDriveModeClick(View view) {
        if (cameraController == null) return;
        // The lens, overlay and bottom list panels are kept mutually exclusive. If the lens or
        // overlay panel is open, this click only closes it and returns. An open preview is closed
        // and the click carries on.
        if (lensPanelOpen) {
            lensPanelOpen = false;
            lensPanelHideAnim.start();
            updateOverlayPanel();
            return;
        }
        if (overlayPanelOpen) {
            overlayPanelOpen = false;
            overlayHideAnim.start();
            updateOverlayPanel();
            return;
        }
        if (previewOpen) {
            previewOpen = false;
            previewHideAnim.start();
        }
        // The XOR-assign toggles bottomPanelOpen and tests the new value. Title and adapter are
        // set only on opening. On closing, the current adapter stays in place during the hide
        // animation.
        if (bottomPanelOpen ^= true) {
            listTitle.setText(R.string.drivemode);
            buttonListView.setAdapter(driveModeAdapter);
            listShowAnim.start();
        } else {
            listHideAnim.start();
        }
        updateOverlayPanel();
    }

    private void onMeteringClick(View view) {
        if (cameraController == null) return;
        if (lensPanelOpen) {
            lensPanelOpen = false;
            lensPanelHideAnim.start();
            updateOverlayPanel();
            return;
        }
        if (overlayPanelOpen) {
            overlayPanelOpen = false;
            overlayHideAnim.start();
            updateOverlayPanel();
            return;
        }
        if (previewOpen) {
            previewOpen = false;
            previewHideAnim.start();
        }
        if (bottomPanelOpen ^= true) {
            listTitle.setText(R.string.metering);
            buttonListView.setAdapter(meteringAdapter);
            listShowAnim.start();
        } else {
            listHideAnim.start();
        }
        updateOverlayPanel();
    }

    private void onHorizontClick(View view) {
        if (bottomPanelOpen) {
            bottomPanelOpen = false;
            listHideAnim.start();
        }
        if (lensPanelOpen) {
            lensPanelOpen = false;
            lensPanelHideAnim.start();
        }
        if (previewOpen) {
            previewOpen = false;
            previewHideAnim.start();
        }
        if (overlayPanelOpen) {
            overlayHideAnim.start();
        } else {
            if (!cameraController.supportsTouch()) {
                try {
                    // Without touch support, the fifth entry (index 4) is removed. If the list
                    // already has four or fewer entries, the IndexOutOfBoundsException is
                    // swallowed, so repeated openings are harmless.
                    overlayAdapter.drawables.remove(4);
                    overlayAdapter.notifyDataSetChanged();
                } catch (IndexOutOfBoundsException e) {
                }
            } else if (overlayAdapter.drawables.size() < 5) {
                overlayAdapter.drawables.add(getResources().getDrawable(R.drawable.ic_overlay_horizont));
                overlayAdapter.notifyDataSetChanged();
            }
            overlayShowAnim.start();
        }
        // The flag is flipped after the animation starts, so overlayPanelOpen reflects the panel
        // state once this click is handled.
        overlayPanelOpen ^= true;
        updateOverlayPanel();
    }

    private void onWhiteBalanceClick(View view) {
        if (cameraController == null) return;
        if (lensPanelOpen) {
            lensPanelOpen = false;
            lensPanelHideAnim.start();
            updateOverlayPanel();
            return;
        }
        if (overlayPanelOpen) {
            overlayPanelOpen = false;
            overlayHideAnim.start();
            updateOverlayPanel();
            return;
        }
        if (previewOpen) {
            previewOpen = false;
            previewHideAnim.start();
        }
        if (bottomPanelOpen ^= true) {
            listTitle.setText(R.string.whitebalance);
            buttonListView.setAdapter(whiteBalanceAdapter);
            listShowAnim.start();
        } else {
            listHideAnim.start();
        }
        updateOverlayPanel();
    }

    private void onPictureStyleClick(View view) {
        if (cameraController == null) return;
        if (lensPanelOpen) {
            lensPanelOpen = false;
            lensPanelHideAnim.start();
            updateOverlayPanel();
            return;
        }
        if (overlayPanelOpen) {
            overlayPanelOpen = false;
            overlayHideAnim.start();
            updateOverlayPanel();
            return;
        }
        if (previewOpen) {
            previewOpen = false;
            previewHideAnim.start();
        }
        if (bottomPanelOpen ^= true) {
            listTitle.setText(R.string.picstyle);
            buttonListView.setAdapter(pictureStyleAdapter);
            listShowAnim.start();
        } else {
            listHideAnim.start();
        }
        updateOverlayPanel();
    }

    protected void updateApertureList() {
        final short propertyCode = cameraController.getApertureId();
        // A null value list returns early. apertureList is then null, while the wheel labels and
        // apertureValue keep their previous contents.
        if ((apertureList = ConnectActivity.cameraSession.getValueList(propertyCode)) == null) return;
        ArrayList<String> labelList = new ArrayList<>();
        for (int v : apertureList) {
            labelList.add(cameraController.getValueLabel(propertyCode, v));
        }
        apertureWheel.setItems(labelList);
        int current = apertureValue = ConnectActivity.cameraSession.getCurrentValue(propertyCode);
        // If the current value is not in the list, the wheel keeps its previous selection.
        int apertureIndex = apertureList.indexOf(current);
        if (apertureIndex >= 0) {
            apertureWheel.setSelectedIndex(apertureIndex);
        }
    }

    private void onAfAreaClick(View view) {
        if (cameraController == null) return;
        if (lensPanelOpen) {
            lensPanelOpen = false;
            lensPanelHideAnim.start();
            updateOverlayPanel();
            return;
        }
        if (overlayPanelOpen) {
            overlayPanelOpen = false;
            overlayHideAnim.start();
            updateOverlayPanel();
            return;
        }
        if (previewOpen) {
            previewOpen = false;
            previewHideAnim.start();
        }
        if (bottomPanelOpen ^= true) {
            listTitle.setText(R.string.afarea);
            buttonListView.setAdapter(afAreaAdapter);
            listShowAnim.start();
        } else {
            listHideAnim.start();
        }
        updateOverlayPanel();
    }

    private void onToggleLensPanel(View view) {
        if (cameraController == null) return;
        if (bottomPanelOpen) {
            bottomPanelOpen = false;
            listHideAnim.start();
            updateOverlayPanel();
            return;
        }
        if (overlayPanelOpen) {
            overlayPanelOpen = false;
            overlayHideAnim.start();
            updateOverlayPanel();
            return;
        }
        if (previewOpen) {
            previewOpen = false;
            previewHideAnim.start();
        }
        // Opening the lens panel calls swapSelection on isoList and afCapture. Closing it calls
        // onRangeChanged with the same pair.
        if (lensPanelOpen ^= true) {
            lensPanelShowAnim.start();
            // The second list is hidden when afCapture has one entry or none.
            if (afCapture.size() <= 1) {
                findViewById(R.id.listIf2).setVisibility(View.GONE);
            }
            cameraController.swapSelection(isoList, afCapture);
        } else {
            lensPanelHideAnim.start();
            cameraController.onRangeChanged(isoList, afCapture);
        }
        updateOverlayPanel();
    }

    private boolean onPanelTouch(TouchHandler handler, View view, MotionEvent event) {
        // While wheelTouchLocked is set, the exposure wheel gets no events. The touch handler
        // still receives every event, and its result is returned.
        if (!wheelTouchLocked) {
            exposureWheel.onTouchEvent(event);
        }
        return handler.handleTouch(event);
    }

    private void enableRecordButton() {
        recordButton.setEnabled(true);
    }

    private void updateShutterSpeedList() {
        final short propertyCode = cameraController.getShutterMode();
        if ((shutterValues = ConnectActivity.cameraSession.getValueList(propertyCode)) != null) {
            ArrayList<String> labelList = new ArrayList<>();
            for (int v : shutterValues) {
                labelList.add(cameraController.getValueLabel(propertyCode, v));
            }
            shutterWheel.setItems(labelList);
            // This reads the same property code as propertyCode above.
            int current = shutterValue = ConnectActivity.cameraSession.getCurrentValue(cameraController.getShutterMode());
            int shutterIndex = shutterValues.indexOf(current);
            if (shutterIndex >= 0) {
                shutterWheel.setSelectedIndex(shutterIndex);
            }
        }
    }

    private void onVideoRecordClick(View view) {
        BaseCameraController controller = this.cameraController;
        if (controller == null) return;

        if (videoRecording) {
            controller.stopVideoRecording();
            logLv("stopVideoRecording");
        } else {
            controller.startVideoRecording();
            logLv("startVideoRecording");
        }

        // The record button stays disabled for 1500 ms after each start or stop request, so taps
        // in that window send nothing. videoRecording is not changed here.
        recordButton.setEnabled(false);
        uiHandler.postDelayed(this::enableRecordButton, 1500L);
    }

    private void onSecondRowClick(View view) {
        zoomOut();
    }

    private void onFirstRowClick(View view) {
        zoomIn();
    }

    private void onLiveViewOffClick(View view) {
        // The flag is set before it is passed on, so the controller and the overlay visibility
        // receive the same value.
        liveViewEnabled = false;
        updateOverlayVisibility(false);
        cameraController.setLiveViewOn(liveViewEnabled);
    }

    protected void updateExposureCompList() {
        final short propertyCode = cameraController.getExposureCompId();
        ArrayList<Integer> values = ConnectActivity.cameraSession.getValueList(propertyCode);
        exposureValues = values;
        // A null or empty value list clears the wheel. exposureValues then falls back to
        // getAvailableApertures, and index 15 is selected.
        if (values != null && values.size() != 0) {
            ArrayList<String> labelList = new ArrayList<>();
            for (int v : exposureValues) {
                labelList.add(cameraController.getValueLabel(propertyCode, v));
            }
            exposureWheel.setItems(labelList);
            // When isFlashReady holds for the current AF mode, the wheel is placed on the value 0
            // rather than on the camera's current compensation.
            if (!cameraController.isFlashReady(currentAfMode)) {
                int exposure = ConnectActivity.cameraSession.getCurrentValue(propertyCode);
                // A current value of -1 is taken as "no value". Both exposureCompensation and the
                // wheel selection are then left unchanged.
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

    private void onTimerBulbClick(View view) {
        CameraSession cameraSession = ConnectActivity.cameraSession;
        if (cameraSession != null && cameraSession.isConnected()) {
            if (cameraController == null) return;

            // The bulb timer is stopped only when a timer object exists. Live view is then
            // restarted through onLiveViewStarted and paused on the controller.
            if (timerRunning) {
                CountDownTimer timer = this.countdownTimer;
                if (timer != null) {
                    timer.cancel();
                    timerRunning = false;
                    ConnectActivity.cameraSession.stopCountdown();
                    countdownHint.setVisibility(View.GONE);
                    countdownCountView.setVisibility(View.GONE);
                    bulbTimeText.setVisibility(View.GONE);
                    onLiveViewStarted();
                    cameraController.pauseLiveView();
                }
            }
            // A pending countdown is cancelled both on the camera session and on the UI handler,
            // so countdownRunnable cannot fire after the dialog opens.
            if (countdownActive) {
                countdownActive = false;
                ConnectActivity.cameraSession.stopCountdown();
                uiHandler.removeCallbacks(countdownRunnable);
                countdownCountView.setVisibility(View.GONE);
                countdownHint.setVisibility(View.GONE);
            }
            // Zoom is reset to 0 before the dialog, and onShutterReleased is called so no
            // half-press stays active.
            if (isZoomed()) {
                zoomLevel = 0;
                cameraController.setZoom(0);
                logCameraAction("Zoom", "false");
                onShutterReleased();
            }
            if (bottomPanelOpen) {
                listHideAnim.start();
                bottomPanelOpen = false;
            }
            if (lensPanelOpen) {
                lensPanelOpen = false;
                lensPanelHideAnim.start();
                updateOverlayPanel();
            }
            if (overlayPanelOpen) {
                overlayPanelOpen = false;
                overlayHideAnim.start();
            }
            if (previewOpen) {
                previewOpen = false;
                previewHideAnim.start();
            }
            // Panels are closed even when the activity is finishing. Only the dialog setup is
            // skipped.
            if (isFinishing()) return;

            getSupportFragmentManager();
            IntervalDialog dialog = new IntervalDialog();
            dialog.setController(cameraController);
            dialog.setCurrentValue(ConnectActivity.cameraSession.getCurrentValue(cameraController.getAperture()));
            dialog.setShotsRemaining(cameraController.getShotsRemaining());
            dialog.setDismissible(false);
            dialog.setListener(this);
            // dialogOpen is set before onShutterReleased, so that call already sees the dialog as
            // open.
            dialogOpen = true;
            onShutterReleased();
            logLv("show timerbulbdialog");
        }
    }

    private void onLiveViewOnClick(View view) {
        liveViewEnabled = true;
        updateOverlayVisibility(true);
        cameraController.setLiveViewOn(liveViewEnabled);
    }

    private void updateExposureButtonVisibility() {
        aeButton.setVisibility(isLiveViewReady() ? View.VISIBLE : View.GONE);
    }

    private void onSpeedliteClick(View view) {
        CameraSession cameraSession = ConnectActivity.cameraSession;
        if (cameraSession != null && cameraSession.isConnected()) {
            if (bottomPanelOpen) {
                listHideAnim.start();
                bottomPanelOpen = false;
            }
            if (lensPanelOpen) {
                lensPanelOpen = false;
                lensPanelHideAnim.start();
                updateOverlayPanel();
            }
            if (overlayPanelOpen) {
                overlayPanelOpen = false;
                overlayHideAnim.start();
            }
            if (previewOpen) {
                previewOpen = false;
                previewHideAnim.start();
            }
            // As with the interval dialog, panels still close when the activity is finishing, but
            // no dialog is prepared.
            if (isFinishing()) return;

            dialogOpen = true;
            onShutterReleased();
            logLv("show speedlitedialog");
            getSupportFragmentManager();
            FlashDialogFragment dialog = new FlashDialogFragment();
            dialog.setController(cameraController);
            dialog.setDismissible(false);
            dialog.setListener(this);
        }
    }

    protected void updateIsoList() {
        final short propertyCode = cameraController.getIsoId();
        if ((isoValues = ConnectActivity.cameraSession.getValueList(propertyCode)) == null) return;
        ArrayList<String> labelList = new ArrayList<>();
        for (int v : isoValues) {
            labelList.add(cameraController.getValueLabel(propertyCode, v));
        }
        isoWheel.setItems(labelList);
        // When the controller reports ISO as overridden, the locally held isoValue is shown
        // instead of the camera's current value.
        if (!cameraController.isIsoOverridden()) {
            isoValue = ConnectActivity.cameraSession.getCurrentValue(propertyCode);
        }
        int isoIndex = isoValues.indexOf(isoValue);
        if (isoIndex >= 0) {
            isoWheel.setSelectedIndex(isoIndex);
        }
    }

    private void onMirrorUpResult(short status) {
        // Only status 8193 is treated as success. Any other status leaves both mirror buttons as
        // they were.
        if (status == 8193) {
            mirrorUpButton.setVisibility(View.GONE);
            mirrorDownButton.setVisibility(View.VISIBLE);
        }
    }

    private void onMirrorUpClick(View view) {
        logLv("Mirror up");
        cameraController.setMirrorLockup(true, status -> onMirrorUpResult(status));
    }

    private void onMirrorDownResult(short status) {
        if (status == 8193) {
            mirrorDownButton.setVisibility(View.GONE);
            mirrorUpButton.setVisibility(View.VISIBLE);
        }
    }

    private void onMirrorDownClick(View view) {
        logLv("Mirror down");
        cameraController.setMirrorLockup(false, status -> onMirrorDownResult(status));
    }

    private void onFocusFarFastClick(View view) {
        logCameraAction("set Focus", "<<<");
        BaseCameraController controller = cameraController;
        if (controller != null) {
            // The sign of driveFocus selects the direction: negative for the far buttons, positive
            // for the near buttons. The magnitude 1 to 3 matches the arrow count in the log label.
            controller.driveFocus(-3, null);
        }
    }

    private void onFocusFarClick(View view) {
        logCameraAction("set Focus", "<<");
        BaseCameraController controller = cameraController;
        if (controller != null) {
            controller.driveFocus(-2, null);
        }
    }

    private void onFocusFarSlowClick(View view) {
        logCameraAction("set Focus", "<");
        BaseCameraController controller = cameraController;
        if (controller != null) {
            controller.driveFocus(-1, null);
        }
    }

    protected void updateColorTempList() {
        final short propertyCode = cameraController.getCurrentSettingId();
        if ((colorTempValues = ConnectActivity.cameraSession.getValueList(propertyCode)) == null) return;
        ArrayList<String> labelList = new ArrayList<>();
        for (int v : colorTempValues) {
            if (cameraController.isCameraReady()) {
                // Inserting at position 0 reverses the label order relative to colorTempValues.
                labelList.add(0, cameraController.getValueLabel(propertyCode, v));
                continue;
            }
            labelList.add(cameraController.getValueLabel(propertyCode, v));
        }
        colorTempWheel.setItems(labelList);
        int current = colorTempValue = ConnectActivity.cameraSession.getCurrentValue(propertyCode);
        int tempIndex = colorTempValues.indexOf(current);
        if (tempIndex >= 0) {
            // When isCameraReady is true, the labels were prepended, so the wheel runs in reverse
            // order to colorTempValues. The index is mirrored to match. For example, with 5 values
            // and the current one at list index 1, the wheel selects position 5 - 1 - 1 = 3.
            colorTempWheel.setSelectedIndex(cameraController.isCameraReady() ?
                    colorTempValues.size() - 1 - tempIndex : tempIndex);
        }
    }

    /**
     * A negative entry in the ISO list is never sent to the camera. It is only stored and passed
     * to onPropertyValue. Other values are set asynchronously, and a failed set puts the wheel
     * back on the ISO the camera held before the request.
     */
    private void applyIsoSelection(int index, int revert) {
        ArrayList<Integer> values = isoValues;
        if (values != null && values.size() > 0 && index < isoValues.size()) {
            // The camera's current ISO is read before the async set starts. The failure callback
            // can then restore the wheel to the value that was in effect when the user turned it.
            final int currentIsoValue = ConnectActivity.cameraSession.getCurrentValue(cameraController.getIsoId());
            final int newIsoValue = isoValues.get(index).intValue();
            if (newIsoValue < 0) {
                isoValue = newIsoValue;
                onPropertyValue(cameraController.getIsoId(), newIsoValue);
                return;
            }
            if (revert <= 0) {
                if (cameraController != null) cameraController.onLiveViewHidden();
            }
            BaseCameraController controller = cameraController;
            logCameraAction("set iso", controller.getValueLabel(controller.getIsoId(), newIsoValue));
            ConnectActivity.cameraSession.setPropertyAsync(cameraController.getIsoId(), newIsoValue, new ValueCallback() {
                private void selectIso(int iso) {
                    int revertIndex = LiveViewActivity.this.isoValues.indexOf(iso);
                    LiveViewActivity.this.isoWheel.setSelectedIndex(revertIndex);
                }

                @Override
                public void accept(short status) {
                    if (status != 8193) {
                        GridActivity.reportPropertyError(LiveViewActivity.this, status);
                        // On any status other than 8193, the error is reported and the wheel is
                        // moved back to the earlier ISO after 250 ms.
                        LiveViewActivity.this.uiHandler.postDelayed(() -> selectIso(currentIsoValue), 250L);
                    }
                }
            });
        }
    }

    private void onFocusNearClick(View view) {
        logCameraAction("set Focus", ">");
        BaseCameraController controller = cameraController;
        if (controller != null) {
            controller.driveFocus(1, null);
        }
    }

    private void onFocusNearFastClick(View view) {
        logCameraAction("set Focus", ">>");
        BaseCameraController controller = cameraController;
        if (controller != null) {
            controller.driveFocus(2, null);
        }
    }

    private void onFocusNearFastestClick(View view) {
        logCameraAction("set Focus", ">>>");
        BaseCameraController controller = cameraController;
        if (controller != null) {
            controller.driveFocus(3, null);
        }
    }

    private void onHideControlsClick(View view) {
        controlsVisible = false;
        hideControlsButton.setVisibility(View.GONE);
        showControlsButton.setVisibility(View.VISIBLE);
    }

    private void onShowControlsClick(View view) {
        controlsVisible = true;
        hideControlsButton.setVisibility(View.VISIBLE);
        showControlsButton.setVisibility(View.GONE);
    }

    private void runPendingUpdate() {
        // The queued copy of updateRunnable is removed before running it now, so the update does
        // not run a second time when the queued copy would have fired.
        uiHandler.removeCallbacks(updateRunnable);
        updateRunnable.run();
    }

    private void showPreviewImage(int imageNumber) {
        // This does nothing while a preview is already open, so a second request cannot replace
        // the shown image or restart the show animation.
        if (!previewOpen) {
            Bitmap bitmap = ConnectActivity.cameraSession.getThumbnail(imageNumber);
            // The requested image number is recorded before loading starts. onThumbnailLoaded only
            // shows a bitmap whose index still matches, so a late thumbnail for an earlier request
            // is dropped.
            this.previewImageNumber = imageNumber;
            // A cached thumbnail is used directly. Otherwise the loading bar is shown, and the
            // bitmap from getThumbnail stays visible until the load callback replaces it.
            if (ConnectActivity.cameraSession.getCachedThumbnail(imageNumber) != null) {
                bitmap = ConnectActivity.cameraSession.getCachedThumbnail(imageNumber);
            } else {
                loadingBar.setVisibility(View.VISIBLE);
                ConnectActivity.cameraSession.loadThumbnail(imageNumber, new ThumbnailCallback() {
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
            previewOpen = true;
            previewShowAnim.start();
        }
    }

    private void onIntervalCaptureTick() {
        logLv("capture on interval finished");
        // The counter is decremented and shown before the check. When it reaches 0 or less, the
        // countdown views are hidden, but the next shot is still scheduled below.
        remainingShots--;
        countdownCountView.setText("" + remainingShots);
        if (remainingShots <= 0) {
            countdownHint.setVisibility(View.GONE);
            countdownCountView.setVisibility(View.GONE);
        }
        final Runnable runnable = this::onIntervalShot;
        // The pause before the next shot applies only when the delay is enabled and greater than
        // 0. Otherwise the shot is queued on the camera at once.
        if (intervalDelayEnabled && intervalDelay > 0) {
            cameraController.runAfter(intervalDelay, runnable);
        } else {
            cameraController.runOnCamera(runnable);
        }
    }

    private void onPreviewClick(View view) {
        if (previewOpen) {
            previewHideAnim.start();
            previewOpen = false;
        }
    }
}
