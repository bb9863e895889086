package com.ralrovik.cameraconnectcast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.commonlib.views.CircleProgressView;
import com.ralrovik.commonlib.views.WheelView;
import com.ralrovik.lvimpl.views.BracketingView;

import app.solnevia.BufferAccessor;
import app.camera.CameraSession;
import app.camera.DeviceEventListener;
import app.camera.ThumbnailData;
import app.camera.ValueCallback;
import app.camera3.BaseCameraController;
import app.camera3.IntervalTimer;

import app.logging.Logger;
import toast.ToastMaker;

import java.util.ArrayList;

public class LiveViewActivity extends AppCompatActivity implements DeviceEventListener, BaseCameraController.ControllerListener {
    private int liveViewHeight;
    private boolean changeLvEnabled;
    private ImageButton btnLiveToggleAlt;
    private Button focusButton2;
    private int focusIndex;
    private boolean adjusting;
    private ImageButton flashButton;
    private ProgressBar loadingBar;
    private int focusIndex2;
    private WheelView isoWheel;
    private ImageButton apertureButton;
    private WheelView apertureWheel;
    private int apertureValue;
    private WheelView shutterWheel;
    private TextView isoLabel;
    private WheelView exposureWheel;
    private int infoScreenIndex;
    private int lastFocusModeIndex;
    private WheelView colorTempWheel;
    private ImageButton recordButton;
    private BracketingView bracketingView;
    private ArrayList<Integer> isoValues;
    private ImageButton wbButton;
    private ArrayList<Integer> apertureList;
    private int bracketCount;
    private ArrayList<Integer> shutterValues;
    private ImageButton captureButton2;
    private ArrayList<Integer> exposureValues;
    private ImageButton afAreaButton;
    private ArrayList<Integer> colorTempValues;
    private int afAreaIndex;
    CircleProgressView captureProgressView;
    private int exposureCompensation;
    private boolean afInProgress;
    private int apertureCode;
    private int currentAfMode;
    private ImageButton aeButton;
    private int apertureIndex;
    private int colorTempIndex;
    private int countdownValue;
    private ImageButton expSimOnButton;
    private float dragStartX;
    private ImageButton expSimOffButton;
    private RecyclerView filmstripList;
    private float dragStartY;
    BaseCameraController cameraController;
    private boolean autoFocusEnabled;
    private ArrayList<Integer> focusModeValues;
    private int focusRectWidth;
    private SharedPreferences prefs;
    private ImageButton flashButton2;
    private int focusBoxSize;
    private boolean canNavigate;
    private boolean busy;
    private ImageButton meteringButton;
    protected Handler uiHandler;
    private RelativeLayout overlayContainer;
    private int evIndex;
    private TextView apertureLabel;
    private RelativeLayout overlayLayout;
    private Button doneButton;
    private TextView shutterLabel;
    private ImageButton previewView;
    private boolean liveViewRunning;
    private TextView apertureHint;
    int defaultBracket;
    private long liveViewStartTime;
    private ImageButton bracketingButton;
    private PropertyAdapter afAreaAdapter;
    private TextView exposureLabel;
    protected BaseCameraController.CaptureSettings isoList;
    protected BaseCameraController.CaptureSettings afCapture;
    private View dividerView;
    private TextView countdownHint;
    private ArrayList<View> animatedViews;
    private int currentIndex;
    private int previewHeight;
    private AnimatorSet fadeAnimation;
    private int[] focusPositions;
    private ImageView batteryIcon;
    private boolean autoExposure;
    private TextView bulbTimeText;
    private Bitmap backgroundBitmap;
    private IntervalTimer intervalTimer;
    private AnimatorSet fadeOutSet;
    private int exposureIndex;
    private int afModeIndex;
    private boolean cameraReady;
    private int modeIndex = 0;
    /**
     * infoScreenIndex indexes this array, not the InfoScreen enum order.
     */
    private final InfoScreen[] infoScreenModes = new InfoScreen[]{InfoScreen.Full, InfoScreen.Histogram, InfoScreen.Simple, InfoScreen.Empty};

    private enum InfoScreen {
        Full,
        Histogram,
        Horizont,
        Empty,
        Simple
    }

    private void setBracketDistance(float distance) {
        bracketingView.setDistance(distance);
    }

    public void logCameraAction(String action, String details) {
        ConnectActivity.trackEventWithLabel("Lv", action, details);
    }

    public void logLv(String event) {
        ConnectActivity.trackEvent("Lv", event);
    }

    private int dpToPx(int dp) {
        // Truncates toward zero. For example, 16 dp at density 2.0 gives 32 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private ObjectAnimator fadeInView(View view) {
        // Returns null for a null view. Callers must skip null animators.
        if (view == null) {
            return null;
        }
        // The view is made visible when the fade starts, otherwise the alpha change would not be
        // seen.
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

    private boolean isLiveViewReady() {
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
        // Live view counts as ready only on the Full and Histogram screens of infoScreenModes.
        // Horizont is not in that array, so it is never selected by index.
        if (infoScreen != InfoScreen.Simple && infoScreen != InfoScreen.Empty) {
            if (isTimerRunning()) {
                return false;
            }
            return cameraController.getFlashControl().isReady();
        }
        return false;
    }

    private boolean isTimerRunning() {
        return countdownValue > 0;
    }

    private ObjectAnimator fadeOutView(View view) {
        if (view == null) {
            return null;
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", new float[]{1.0f, 0.0f});
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is set to GONE when the fade ends, so it no longer takes space or
                // touches.
                view.setVisibility(View.GONE);
            }
        });
        return animator;
    }

    private void requestLiveView() {
        if (cameraController != null) {
            cameraController.requestFocusCallback();
        }
    }

    public void showToastMessage(String text, int length) {
        // Toasts are skipped for null or empty text, and once the activity is finishing.
        if (canNavigate && !isFinishing() && text != null && text.length() > 0) {
            ToastMaker.makeText(getApplicationContext(), text, length).show();
        }
    }

    @Override
    public void onZoomChanged(int text, int length) {
        if (canNavigate) {
            if (!isFinishing()) {
                ToastMaker.makeText(getApplicationContext(), getString(text), length).show();
            }
        }
    }

    @Override
    public void onDeviceReset() {
        finish();
    }

    private void onLiveViewStatus(short status) {
        if (cameraController == null) {
            return;
        }
        // Any status other than 8193 ends the AF-in-progress state and re-enables the capture
        // button.
        if (status != 8193) {
            afInProgress = false;
            captureButton2.setEnabled(true);
            return;
        }

        afInProgress = true;
        // The focus timeout is armed only when the metering-mode setting is enabled. Otherwise AF
        // is treated as finished at once.
        if (ConnectActivity.cameraSession.isSettingEnabled(cameraController.getMeteringMode())) {
            uiHandler.postDelayed(focusTimeoutTask, cameraController.getTimeoutMs());
        } else {
            afInProgress = false;
            captureButton2.setEnabled(true);
        }
    }

    private void onShutterSelected(final int value, int shutterMode) {
        final int previousValue;
        if (shutterValues != null && shutterValues.size() > 0) {
            if (value >= shutterValues.size()) {
                return;
            }
            // The current value is read before the async set so the wheel can be put back if the
            // camera rejects the change.
            previousValue = ConnectActivity.cameraSession.getCurrentSettingValue(cameraController.getCurrentSettingId());
            int index = value;
            // When the camera reports ready, the wheel lists shutter values in reverse order. For
            // example, with 5 values, wheel position 1 maps to list index 3.
            if (cameraController.isCameraReady())
                index = shutterValues.size() - 1 - value;

            final int indexF = index;

            logCameraAction("set shutter", cameraController.getValueLabel(cameraController.getCurrentSettingId(), shutterValues.get(indexF).intValue()));
            ConnectActivity.cameraSession.setValueAsync(cameraController.getCurrentSettingId(), shutterValues.get(indexF).intValue(), new ValueCallback() {
                @Override
                public void accept(short status) {
                    if (status != 8193) {
                        GridActivity.showErrorCode(LiveViewActivity.this, status);
                        // On any status other than 8193 the error is shown and the wheel is reset
                        // after 250 ms.
                        uiHandler.postDelayed(() -> scrollToShutter(previousValue), 250L);
                    }
                }

                private void scrollToShutter(int scrollToValue) {
                    if (cameraController == null) {
                        return;
                    }
                    int selectIndex = shutterValues.indexOf(scrollToValue);
                    // Same reversal as in onShutterSelected, so the wheel goes back to the
                    // position that showed the previous value.
                    if (cameraController.isCameraReady()) {
                        selectIndex = shutterValues.size() - 1 - selectIndex;
                    }

                    shutterWheel.setSelectedIndex(selectIndex);
                }
            });
        }
    }


    private void onExposureSelected(final int value, int exposureComp) {
        if (exposureValues != null && exposureValues.size() > 0) {
            if (value >= exposureValues.size()) {
                return;
            }
            final int currentValue = ConnectActivity.cameraSession.getCurrentSettingValue(cameraController.getExposureSetting());
            final int newValue = exposureValues.get(value).intValue();

            logCameraAction("set exposure", "0x" + BufferAccessor.formatInt(newValue));
            ConnectActivity.cameraSession.setValueAsync(cameraController.getExposureSetting(), newValue, new ValueCallback() {
                @Override
                public void accept(short status) {
                    if (status != 8193) {
                        GridActivity.showErrorCode(LiveViewActivity.this, status);
                        uiHandler.postDelayed(() -> scrollToExposure(currentValue), 250L);
                    }
                }

                private void scrollToExposure(int selectValue) {
                    // -1 means no current value. The wheel then goes to the entry whose value is
                    // 0.
                    if (selectValue != -1) {
                        exposureWheel.setSelectedIndex(exposureValues.indexOf(selectValue));
                    } else {
                        exposureWheel.setSelectedIndex(exposureValues.indexOf(0));
                    }
                }
            });
        }
    }

    private void onApertureSelected(final int value1, int value2) {
        if (apertureList != null && apertureList.size() > 0) {
            if (value1 < apertureList.size()) {
                final int currentValue = ConnectActivity.cameraSession.getCurrentSettingValue(cameraController.getIso());
                final int newIso = apertureList.get(value1).intValue();
                logCameraAction("set aperture", cameraController.getValueLabel(cameraController.getIso(), newIso));
                ConnectActivity.cameraSession.setValueAsync(cameraController.getIso(), newIso, new ValueCallback() {
                    @Override
                    public void accept(short status) {
                        if (status != 8193) {
                            GridActivity.showErrorCode(LiveViewActivity.this, status);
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
                final int currentIso = ConnectActivity.cameraSession.getCurrentSettingValue(cameraController.getDriveMode());
                final int newValue = colorTempValues.get(iso);
                logCameraAction("set colortemp", "" + newValue);
                ConnectActivity.cameraSession.setValueAsync(cameraController.getDriveMode(), newValue, new ValueCallback() {
                    @Override
                    public void accept(short status) {
                        if (status != 8193) {
                            GridActivity.showErrorCode(LiveViewActivity.this, status);
                            uiHandler.postDelayed(() -> scrollToIso(currentIso), 250L);
                        }
                    }

                    private void scrollToIso(int selectIso) {
                        colorTempWheel.setSelectedIndex(colorTempValues.indexOf(selectIso));
                    }
                });
            }
        }
    }

    private void moveFocusFrame(float f, float f2, boolean highlight) {
        // Layout direction 1 is right-to-left. The frame is then placed to the left of x, offset
        // by the preview's x position.
        boolean isRtl = dividerView.getLayoutDirection() == 1;

        dragStartX = f;
        this.dragStartY = f2;
        dividerView.setX((isRtl ? previewView.getX() - (float) focusRectWidth : 0.0F) +
                f);
        dividerView.setY(previewView.getY() + f2 +
                (float) modeIndex);
        if (highlight && cameraController.isMovieMode()) {
            // With AF locked, the touch point is moved to the centre of the focus box, half a box
            // width (mirrored in RTL) and half a box height, before it is converted.
            if (cameraController.isAfLocked()) {
                f = f + ((float) (isRtl ? -focusRectWidth : focusRectWidth) / 2.0F);
                f2 += focusBoxSize / 2.0F;
            }

            // convert from view coordinates to camera coordinates
            int p1 = isRtl ? focusRectWidth : 0;
            // Convert view coordinates to camera coordinates: x is scaled by currentIndex over the
            // preview width, y by previewHeight over liveViewHeight. For example, f = 540, p1 = 0,
            // currentIndex = 6000 and width 1080 give p2 = 3000; f2 = 300, previewHeight = 4000
            // and liveViewHeight = 600 give p3 = 2000.
            int p2 = (int) ((f - (float) p1) * (float) currentIndex /
                    (float) previewView.getWidth());
            int p3 = (int) (f2 * (float) previewHeight /
                    (float) liveViewHeight);
            // A pending focus timeout is cancelled and run at once, so the previous AF state is
            // cleared before the new focus point is sent.
            if (afInProgress) {
                uiHandler.removeCallbacks(focusTimeoutTask);
                focusTimeoutTask.run();
            }

            cameraController.setFocusPoint(p2, p3);
        }
    }

    private void playIntroAnimation(ArrayList<Animator> animators, View buttonToFadeOut) {
        // The intro is marked as seen before the animation plays, so it is recorded even if the
        // animation is cut short.
        prefs.edit().putBoolean("didSeeIntro", true).apply();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.setDuration(500L);
        animatorSet.start();
    }

    private View addFocusFrame(ThumbnailData.FocusBox box) {
        AppCompatImageView frameView = new AppCompatImageView(this);
        frameView.setImageResource(R.drawable.focusrectangle);
        // The frame size is the view size divided by the box scale. For example, width 1080 and
        // scaleX 10 give 108 px.
        final int width = (int) (previewView.getWidth() / box.scaleX);
        final int height = (int) (liveViewHeight / box.scaleY);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        // Rules 9 and 10 align the frame to the parent's left and top, so setX and setY act as
        // offsets from that corner.
        layoutParams.addRule(9);
        layoutParams.addRule(10);
        frameView.setLayoutParams(layoutParams);
        final boolean rtl = overlayContainer.getLayoutDirection() == 1;

        float posX = previewView.getWidth() / 2.0f;
        float posY = liveViewHeight / 2.0f;

        // A negative left or top keeps the frame centred on the preview.
        if (box.left >= 0 && box.top >= 0) {
            // This is the inverse of the mapping in moveFocusFrame, from camera coordinates back
            // to view pixels. For example, left = 3000, width 1080 and currentIndex = 6000 give
            // posX = 540.
            posX = (float) (box.left * previewView.getWidth()) / currentIndex;
            posY = (float) (box.top * liveViewHeight) / previewHeight;

            boolean selfTimerOn = cameraController.isSelfTimerOn();
            // With the self timer on, the box coordinates are taken as the centre, so the frame is
            // shifted back by half its size. The x shift is mirrored in RTL.
            if (selfTimerOn) {
                posX -= (float) (rtl ? -width : width) / 2.0f;
                posY -= height / 2.0f;
            }
        }

        frameView.setX(posX + ((rtl ? previewView.getX() - (float) width : 0.0f)));
        frameView.setY(posY + previewView.getY() + (float) modeIndex);
        frameView.setScaleType(ImageView.ScaleType.CENTER);

        // MULTIPLY tints the drawable. Red boxes use opaque red. Boxes of other colours keep the
        // drawable untinted.
        if (box.color == ThumbnailData.BoxColor.Green) {
            frameView.setColorFilter(-13382605, PorterDuff.Mode.MULTIPLY);
        }
        if (box.color == ThumbnailData.BoxColor.Red) {
            frameView.setColorFilter(-65536, PorterDuff.Mode.MULTIPLY);
        }

        overlayLayout.addView(frameView);
        // Tracked in animatedViews so it takes part in the overlay animations.
        animatedViews.add(frameView);
        return frameView;
    }

    @Override
    public void onSettingUpdated(final DeviceEventListener listener) {
        ConnectActivity.cameraSession.unregisterListener(listener);
    }

    @Override
    public void onLiveViewStarted() {
        bulbTimeText.setVisibility(View.GONE);
        IntervalTimer timer = this.intervalTimer;
        if (timer != null) {
            timer.stop();
        }
    }

    @Override
    public void onLiveViewStopped() {
        afCapture.reload();
    }

    @Override
    public void onFocusChanged(boolean enabled) {
        View button = this.doneButton;
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    @Override
    public void onSettingAvailable(final DeviceEventListener listener) {
        ConnectActivity.cameraSession.registerListener(listener);
    }

    @Override
    public void onBatteryChanged(int message) {

        apertureCode = message;
        short isoSetting = cameraController.getCurrentValue();
        isoValues = ConnectActivity.cameraSession.getSettingValues(isoSetting);
        if (isoValues == null) {
            return;
        }

        ArrayList<String> isoNames = new ArrayList<>();

        // Labels are built in the same order as isoValues, so a wheel position equals a list
        // index.
        for (int iso : isoValues) {
            isoNames.add(cameraController.getValueLabel(isoSetting, iso));
        }


        isoWheel.setItems(isoNames);

        // If the reported value is not in the list, the wheel keeps its current selection.
        int index = isoValues.indexOf(apertureCode);
        if (index >= 0)
            isoWheel.setSelectedIndex(index);
    }

    protected void updateMeteringUi() {
        int exposureComp = ConnectActivity.cameraSession.getCurrentSettingValue(cameraController.getExposureComp());
        // The icon is only redrawn when the value differs from the cached one.
        if (exposureComp != this.apertureValue) {
            scheduleOverlayHide();
            this.apertureValue = exposureComp;
            apertureButton.setImageDrawable(cameraController.getValueIcon(cameraController.getExposureComp(), exposureComp));
        }

        ArrayList<Integer> exposureCompValues = ConnectActivity.cameraSession.getSettingValues(cameraController.getExposureComp());
        // The button is enabled only when the camera offers more than one choice.
        apertureButton.setEnabled(exposureCompValues != null && exposureCompValues.size() > 1);
    }

    protected void refreshAllUi() {
        // Nothing is refreshed while the timer runs or auto exposure is on.
        if (isTimerRunning() || autoExposure) {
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

        // Recording is allowed only when both capture settings are in a valid range.
        recordButton.setEnabled(cameraController.isValidRange(isoList, afCapture));

        cameraController.isInFocus();
    }

    protected void updateApertureUi() {
        int isoValue = ConnectActivity.cameraSession.getCurrentSettingValue(cameraController.getIso());
        if ((isoValue != this.apertureIndex) && apertureList != null) {
            scheduleOverlayHide();
            this.apertureIndex = isoValue;
            int index = apertureList.indexOf(isoValue);
            if (index >= 0)
                apertureWheel.setSelectedIndex(index);
        }
    }

    protected void updateShootModeText() {
        int pictureStyle = ConnectActivity.cameraSession.getCurrentSettingValue(cameraController.getPictureStyle());
        if (this.lastFocusModeIndex != pictureStyle) {
            scheduleOverlayHide();
            this.lastFocusModeIndex = pictureStyle;
            // Label lookup may throw for an unknown value. The label is then left blank.
            try {
                String label = cameraController.getValueLabel(cameraController.getPictureStyle(), pictureStyle);
                this.isoLabel.setText(label);
            } catch (Exception e) {
                isoLabel.setText("");
            }
        }
        updateLiveViewButton();
    }

    protected void updateShotCountUi() {
        if (isTimerRunning() || autoExposure) {
            return;
        }

        int displayedShotCount = ConnectActivity.cameraSession.getCurrentSettingValue(cameraController.getAperture());
        // A negative count hides the label. INVISIBLE keeps its layout space.
        if (displayedShotCount >= 0) {
            this.exposureLabel.setVisibility(View.VISIBLE);
            this.exposureLabel.setText("(" + displayedShotCount + ")");
        } else {
            this.exposureLabel.setVisibility(View.INVISIBLE);
        }

    }

    protected void updateShutterUi() {
        int exposureComp = ConnectActivity.cameraSession.getCurrentSettingValue(cameraController.getExposureSetting());
        // -1 is skipped. The cache is only updated when exposureValues exists, so a later call can
        // still apply the value.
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

    protected void updateOverlayVisibility(boolean show) {
        if (cameraController == null) {
            return;
        }

        InfoScreen currentInfo = infoScreenModes[infoScreenIndex];
        boolean expCtrlOn = currentInfo == InfoScreen.Full || currentInfo == InfoScreen.Horizont || currentInfo == InfoScreen.Histogram;

        // Simulation buttons need every condition true. show then picks which one of the pair is
        // visible.
        boolean shouldShowButtons = !autoExposure && expCtrlOn && changeLvEnabled && cameraReady && !isTimerRunning();
        boolean hasSimModel = cameraController.supportsPreview() && shouldShowButtons;
        if (!hasSimModel) {
            expSimOnButton.setVisibility(View.GONE);
            expSimOffButton.setVisibility(View.GONE);
        } else {
            expSimOnButton.setVisibility(show ? View.VISIBLE : View.GONE);
            expSimOffButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    protected void updateExposureUi() {
        int driveModeValue = ConnectActivity.cameraSession.getCurrentSettingValue(cameraController.getDriveMode());
        if (colorTempIndex != driveModeValue && colorTempValues != null) {
            scheduleOverlayHide();
            this.colorTempIndex = driveModeValue;
            int index = colorTempValues.indexOf(driveModeValue);
            if (index >= 0)
                colorTempWheel.setSelectedIndex(index);
        }
    }

    protected void updateAfAreaUi() {
        short settingId = cameraController.getFallbackSetting();
        // A fresh adapter is created on every call.
        afAreaAdapter = new PropertyAdapter(settingId, "Af Area");

        int currentSettingValue = ConnectActivity.cameraSession.getCurrentSettingValue(settingId);
        if (currentSettingValue != afAreaIndex) {
            scheduleOverlayHide();
            this.afAreaIndex = currentSettingValue;
            afAreaButton.setImageDrawable(cameraController.getValueIcon(settingId, currentSettingValue));
        }

        ArrayList<Integer> settingValues = ConnectActivity.cameraSession.getSettingValues(settingId);
        afAreaButton.setEnabled(settingValues != null && settingValues.size() > 1);
    }

    protected void updateIsoUi() {
        int iconId = ConnectActivity.cameraSession.getCurrentSettingValue(cameraController.getFocusMode());
        if (iconId != this.focusIndex) {
            scheduleOverlayHide();
            this.focusIndex = iconId;
            batteryIcon.setImageDrawable(cameraController.getIconFor(iconId));
        }
    }

    public void updateLiveViewButton() {
        // The focus button is shown only if white balance is enabled and the cached picture style
        // does not support focus.
        boolean isEnabled = ConnectActivity.cameraSession.isSettingEnabled(cameraController.getWhiteBalance()) && !cameraController.isFocusSupported(lastFocusModeIndex);
        focusButton2.setVisibility(isEnabled && changeLvEnabled && cameraReady ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPropertyValue(short property, int index) {
        if (!ConnectActivity.cameraSession.isConnected()) {
            return;
        }
        if (cameraController == null) {
            return;
        }

        // An allowed property is ignored completely. None of the updates below run for it.
        if (cameraController.isSettingAllowed(property, index)) {
            return;
        }

        if (!adjusting && cameraController.isSettingAvailable(property, index)) {
            if (busy && !isFinishing()) {
                logLv("set_to_LiveView");
                ConnectActivity.cameraSession.setExposureStore(exposureStore);
                adjusting = true;
            }
        }

        if (changeLvEnabled && !cameraController.supportsGrid() && cameraController.isSettingSupported(property, index)) {
            logLv("LiveView off");

            // Clear the preview to opaque black and show the loading bar while live view is
            // requested again after 2 s.
            ImageButton IvButton = findViewById(R.id.btnChangeLv);
            previewView.setBackgroundColor(0xFF000000);
            previewView.setImageBitmap(null);
            adjusting = false;
            applyWhiteMode();
            IvButton.setAlpha(1f);
            loadingBar.setVisibility(View.VISIBLE);

            uiHandler.postDelayed(this::requestLiveView, 2000L);
        }

        // Only transitions of isFocusing are acted on. The start time is stored before the first
        // elapsedUpdater run so that run measures from it.
        if (!liveViewRunning && cameraController.isFocusing()) {
            liveViewRunning = true;
            onShutterReleased();
            liveViewStartTime = System.currentTimeMillis();
            elapsedUpdater.run();
        } else if (liveViewRunning && !cameraController.isFocusing()) {
            liveViewRunning = false;
            onShutterReleased();
        }

        // The self-timer property matches both this block and the one further down, so both run
        // for it.
        if (property == cameraController.getZoomPosition() || property == cameraController.getSelfTimer()) {
            if (cameraController.isPlaying()) {
                doneButton.setVisibility(View.VISIBLE);
            } else {
                doneButton.setVisibility(View.GONE);
            }
            onShutterReleased();
        }

        if (property == cameraController.getCurrentSettingId()) {
            updateShutterWheel();
        }

        if (property == cameraController.getCurrentValue()) {
            updateIsoWheel();
        }

        if (property == cameraController.getIso()) {
            updateApertureUi();
        }

        if (property == cameraController.getAperture()) {
            updateShotCountUi();
        }

        if (property == cameraController.getSelfTimer()) {
            int value = ConnectActivity.cameraSession.getCurrentSettingValue(cameraController.getSelfTimer());
            logCameraAction("Shootmode", cameraController.getValueLabel(cameraController.getSelfTimer(), value));
            // A shoot mode change resets the exposure setting to 0. The result status is not
            // checked.
            ConnectActivity.cameraSession.setValueAsync(cameraController.getExposureSetting(), 0, new ValueCallback() {
                @Override
                public void accept(short status) {
                }
            });

            updateAfModeButton();
            // -1 clears the default bracket after a shoot mode change.
            defaultBracket = -1;
            updateCaptureState();
        }

        if (property == cameraController.getFocusMode()) {
            updateIsoUi();
        }

        if (property == cameraController.getExposureSetting()) {
            updateShutterUi();
        }

        if (property == cameraController.getFocusAreaMode()) {
            updateMeteringButton();
        }

        if (property == cameraController.getExposureComp()) {
            updateMeteringUi();
        }

        if (property == cameraController.getPictureStyle()) {
            updateShootModeText();
        }

        if (property == cameraController.getFallbackSetting()) {
            updateAfAreaUi();
        }

        if (property == cameraController.getMovieStartStop()) {
            recordButton.setEnabled(cameraController.isValidRange(isoList, afCapture));
            cameraController.isInFocus();
            scheduleOverlayHide();
        }

        if (property == cameraController.getMode()) {
            updateColorTempButton();
        }

        if (property == cameraController.getDriveMode()) {
            updateExposureUi();
        }

        if (property == cameraController.getMeterMode()) {
            updateIsoButton();
        }

        if (property == cameraController.getShutterMode()) {
            updateCaptureState();
        }

        if (property == cameraController.getDefaultValue()) {
            // The assignment stores isMovieRecording in autoFocusEnabled and passes the same value
            // on.
            updateOverlayVisibility(autoFocusEnabled = cameraController.isMovieRecording());
        }

        // For this property, index 0 uses its own label. Any other index is labelled as a value of
        // the getIso setting. The two blocks below follow the same pattern with other settings.
        if (property == (short) -252) {
            if (index == 0) {
                apertureLabel.setText(cameraController.getValueLabel((short) -252, index));
            } else {
                apertureLabel.setText(cameraController.getValueLabel(cameraController.getIso(), index));
            }
        }

        if (property == (short) -253) {
            if (index == 0) {
                shutterLabel.setText(cameraController.getValueLabel((short) -253, index));
            } else {
                shutterLabel.setText(cameraController.getValueLabel(cameraController.getCurrentSettingId(), index));
            }
        }

        if (property == (short) -251) {
            if (index == 0) {
                apertureHint.setText("");
                apertureHint.setVisibility(View.GONE);
                // The ISO wheel is shown again only if the info screen, timer and auto exposure
                // all allow it.
                boolean isoOn = infoScreenModes[infoScreenIndex] != InfoScreen.Empty && !isTimerRunning() && !autoExposure;
                if (isoOn) {
                    isoWheel.setVisibility(View.VISIBLE);
                }
            } else {
                String exposureInfo = cameraController.getValueLabel(cameraController.getCurrentValue(), index);
                Logger.log(exposureInfo);
                apertureHint.setText(exposureInfo);
            }
        }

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

    @Override
    public int getTargetId() {
        // Position of the 0 entry in exposureValues, or -1 if there is none.
        return exposureValues.indexOf(0);
    }

    @Override
    public boolean isAutoFocusOn() {
        return cameraController.isFlashReady(currentAfMode);
    }
}
