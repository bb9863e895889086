/*
 * Maps UI events (touches, dial steps and two on-screen buttons) to numbered camera operations and
 * property writes, and turns the session's option lists into labels and icons. A bulb exposure
 * runs as a chain: runAfter switches setting 3 to its "BULB" option and sends operation 15, a
 * delayed handler task later sends operation 16, and the exposure ends only when isSettingAllowed
 * sees setting 18 report "IDLE". That report restores the saved value and runs the stored task.
 * Dial stepping in stepSetting chains property writes and captures through callbacks, each
 * continuing only on status 8193. The flags pending, bulbActive, movieRequested and movieRecording
 * are shared between these paths.
 */
package app.camera3;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import app.camera.CameraSession;
import app.camera.ValueCallback;
import app.logging.Logger;

import com.ralrovik.cameraconnectcast.aic.R;

import java.util.ArrayList;
import java.util.Locale;

class BulbDialControl extends BaseCameraController {

    private ImageButton imageButton;
    /**
     * Property 15 value last drawn on imageButton; starts at -1 so the first isInFocus call
     * refreshes the icon.
     */
    private int lastIndex = -1;
    /**
     * Set when operation 15 is sent from clearOverlay or confirmed in startBulbTimer. Cleared by
     * the operation 16 callback in onTouchUp or by the "IDLE" report; supportsGrid returns it.
     */
    private boolean pending;
    /**
     * Whether the last setting 18 report seen after a lockFocus/unlockFocus request was
     * "MovieRecording"; isFocusing returns it.
     */
    private boolean movieRecording;
    /**
     * Armed by lockFocus and unlockFocus, disarmed once setting 18 reports a change of recording
     * state.
     */
    private boolean movieRequested;
    /**
     * Setting 3 value read just before runAfter switches to BULB; written back when the exposure
     * reports "IDLE".
     */
    protected int savedValue;
    /**
     * True from the confirmed bulb start until setting 18 reports "IDLE"; while set,
     * isSettingAllowed watches for the end of the exposure instead of recording changes.
     */
    protected boolean bulbActive;
    /**
     * Task handed to runAfter, run once the bulb exposure reports "IDLE"; pauseLiveView and
     * release clear it so it is skipped.
     */
    protected Runnable bulbCallback;
    /**
     * Kept as one instance so pauseLiveView can cancel the exact Runnable that startBulbTimer
     * posted.
     */
    private Runnable finishBulbTask = () -> finishBulb();

    /**
     * initViews reads property 20 from camera without a null check, so camera must be non-null
     * when this controller is built.
     */
    public BulbDialControl(Activity activity, ControllerListener listener, CameraSession camera) {
        super(activity, listener, camera);
        initViews();
    }

    @Override
    public void setFlashMode(int flashMode) {

    }

    @Override
    public void setLiveViewOn(boolean on) {

    }

    @Override
    public void onStartLiveView() {

    }

    @Override
    public void setFocusPoint(int x, int y) {
        // Forwards the touch coordinates as the two arguments of operation 8.
        camera.sendOperation((short) 8, x, y, null, false);
    }

    @Override
    public int setBracketMode(boolean on) {
        return 1;
    }

    @Override
    public boolean isCameraReady() {
        return false;
    }

    @Override
    public boolean isLiveViewActive() {
        return false;
    }

    @Override
    public boolean isMovieMode() {
        return true;
    }

    @Override
    public boolean isMovieRecording() {
        return false;
    }

    @Override
    public BaseCameraController.ValueAdapter getApertureList() {
        // The adapter is filled from the current values of setting 16; getIsoList does the same
        // with setting 15.
        return new BaseCameraController.ValueAdapter(activity, this, listener, camera, (short) 16, camera.getPropertyValues((short) 16), false);
    }

    @Override
    public BaseCameraController.ValueAdapter getIsoList() {
        return new BaseCameraController.ValueAdapter(activity, this, listener, camera, (short) 15, camera.getPropertyValues((short) 15), false);
    }

    @Override
    public ArrayList<Integer> getAvailableApertures() {
        return null;
    }

    @Override
    public ArrayList<Integer> getAvailableIsos() {
        return null;
    }

    @Override
    public int getShotsRemaining() {
        // Derives a number from the setting 3 label. "1/250" gives 1000 / 250 = 4. A label like
        // 2,5" gives 2.5 * 1000 = 2500. Any other label gives 0.
        String stringValue = getValueLabel((short) 3, camera.getPropertyValue((short) 3));
        Logger.log(stringValue);
        int i = stringValue.indexOf('/');
        int shotsRemaining;
        // A slash at index 0 does not count, so such a label falls through to the quote check.
        if (i > 0) {
            // Commas are turned into points so labels with decimal commas parse with
            // Double.parseDouble.
            String s = stringValue.substring(i + 1).replace(",", ".");
            shotsRemaining = (int) (1000 / Double.parseDouble(s));
        }
        else if ((i = stringValue.indexOf('"')) > 0) {
            String substring = stringValue.substring(0, i);
            double v = Double.parseDouble(substring.replace(",", "."));
            return (int) (1000 * v);
        }
        else {
            shotsRemaining = 0;
        }
        return shotsRemaining;
    }

    @Override
    public short getMode() {
        return 9;
    }

    @Override
    public void setFocusArea(int mode, int step) {

    }

    @Override
    public boolean isOverlayOn() {
        return false;
    }

    @Override
    public void lockFocus() {
        // Arms movieRequested so the next setting 18 report can flip movieRecording in
        // isSettingAllowed.
        movieRequested = true;
        camera.sendSimpleOperation((short) 17, null, true);
    }

    @Override
    public void unlockFocus() {
        movieRequested = true;
        camera.sendSimpleOperation((short) 18, null, true);
    }

    @Override
    public boolean isAfLocked() {
        return true;
    }

    @Override
    public boolean isSelfTimerOn() {
        return false;
    }

    @Override
    public void onSelectionChanged(BaseCameraController.ValueAdapter isoAdapter,
                                   BaseCameraController.ValueAdapter apertureAdapter) {

    }

    @Override
    public void onRangeChanged(BaseCameraController.ValueAdapter isoAdapter,
                               BaseCameraController.ValueAdapter apertureAdapter) {

    }

    @Override
    public void swapSelection(BaseCameraController.ValueAdapter isoAdapter,
                                BaseCameraController.ValueAdapter apertureAdapter) {

    }

    @Override
    public void stepSetting(int dir) {
        // With auto focus on, the base class handles the step. Otherwise the current dial value
        // and its two neighbours drive a chain of writes and captures.
        if (listener.isAutoFocusOn()) {
            super.stepSetting(dir);
        }
        else {
            if (camera == null) return;
            final int value = camera.getPropertyValue(getDialSettingId());
            final ArrayList<Integer> items = camera.getPropertyValues(getDialSettingId());
            // A value missing from the list gives -1 here, so with dir 1 both neighbours clamp to
            // index 0.
            final int index = items.indexOf(value);
            // Example: items [0, 3, 6, 9, 12], value 6 and dir 1 give index 2, prevIndex 1 (value
            // 3) and nextIndex 3 (value 9).
            int prevIndex = index - dir;
            int nextIndex = index + dir;
            // Clamping at the ends makes a neighbour equal the current value, e.g. index 0 with
            // dir 1 gives prevIndex 0.
            if (prevIndex < 0) prevIndex = 0;
            if (prevIndex >= items.size()) prevIndex = items.size() - 1;
            if (nextIndex < 0) nextIndex = 0;
            if (nextIndex >= items.size()) nextIndex = items.size() - 1;
            int prevValue = items.get(prevIndex);
            // Sequence: write prevValue, capture, write nextValue, capture, write the original
            // value, capture. Each link goes through applyStepRange, applyStepValue,
            // applyThenRelease, applyShutterValue and onReleaseDone, and any status other than
            // 8193 stops the chain silently.
            int nextValue = items.get(nextIndex);
            // Step to the neighbouring values, then back to the original one
            camera.setProperty(getDialSettingId(), prevValue, (err) -> applyStepRange(nextValue, value, err));
        }
    }

    @Override
    public void onTouchDown(MotionEvent event) {
        // Touch down and touch cancel both send operation 7; onTouchMove sends operation 6.
        camera.sendSimpleOperation((short) 7, null, false);
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        camera.sendSimpleOperation((short) 6, null, false);
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        // When setting 3 currently shows "BULB", release sends operation 16 and clears pending in
        // its callback; otherwise it sends operation 4.
        if (isBusy()) {
            camera.sendSimpleOperation((short) 16, (err) -> resetPending(err), true);
        }
        else {
            camera.sendSimpleOperation((short) 4, null, true);
        }
    }

    @Override
    public void onTouchCancel(MotionEvent event) {
        camera.sendSimpleOperation((short) 7, null, false);
    }

    @Override
    public void clearOverlay() {
        camera.sendSimpleOperation((short) 7, null, false);
        // Operation 7 is sent first in every case; the BULB state then picks between operation 15
        // (marking pending) and operation 3.
        if (isBusy()) {
            pending = true;
            camera.sendSimpleOperation((short) 15, null, true);
        }
        else {
            camera.sendSimpleOperation((short) 3, null, true);
        }
    }

    /**
     * The status is ignored, so pending clears whether or not operation 16 succeeded.
     */
    private void resetPending(short err) {
        pending = false;
    }

    @Override
    public short getExposureMode() {
        return 15;
    }

    @Override
    public short getShutterMode() {
        return 0;
    }

    @Override
    public short getFocusMode() {
        return 11;
    }

    @Override
    public short getMeteringMode() {
        return 20;
    }

    @Override
    public int getTimeoutMs() {
        return 1000;
    }

    @Override
    public short getDriveMode() {
        return 10;
    }

    @Override
    public short getIso() {
        return 6;
    }

    @Override
    public boolean isSupportedIso(int index) {
        // Only inspects the setting 4 label at index and sends nothing; true only for "Aperture".
        ArrayList<String> labels = camera.getOptionList((short) 4);
        if (labels == null) return false;
        if (0 <= index && index < labels.size()) {
            String mode = labels.get(index);
            return "Aperture".equals(mode);
        }
        return false;
    }

    @Override
    public boolean trySetIso(int index) {
        // Sends nothing to the camera; true only when the setting 4 label at index is "Shutter".
        ArrayList<String> labels = camera.getOptionList((short) 4);
        if (labels == null) return false;
        if (0 <= index && index < labels.size()) {
            String wbMode = labels.get(index);
            return "Shutter".equals(wbMode);
        }
        return false;
    }

    @Override
    public short getAperture() {
        return 12;
    }

    @Override
    public boolean trySetAperture(int index) {
        // Reads option list 9, not a list of apertures; true only for the label "Color
        // Temperature".
        ArrayList<String> labels = camera.getOptionList((short) 9);
        if (labels == null) return false;
        if (0 <= index && index < labels.size()) {
            String wbMode = labels.get(index);
            return "Color Temperature".equals(wbMode);
        }
        return false;
    }

    @Override
    public short getFocusAreaMode() {
        return 14;
    }

    @Override
    public short getZoomPosition() {
        return 19;
    }

    @Override
    public short getSelfTimer() {
        return 4;
    }

    @Override
    public short getMeterMode() { return 0; }

    @Override
    public String getValueLabel(short setting, int value) {
        // Setting 7 values are divided by a scale of 2 when property 8 is 2, else by 3. Value 4
        // with scale 3 leaves remainder 1, so "1.3"; value 6 gives "2". A negative value with a
        // remainder, e.g. -4, gives "-1.3".
        if (setting == 7) {
            int f = camera.getPropertyValue((short) 8);
            int scale = f == 2 ? 2 : 3;
            int rem = value % scale;
            String s = rem != 0 ? String.format(Locale.ENGLISH, "%.1f", (double) value / scale) : "" + (value / scale);
            return s;
        }
        else if (setting == 10) {
            return "" + value;
        }
        // Other settings treat the value as an index into the option list, returning "" when the
        // list is null or the index is out of range.
        ArrayList<String> labels = camera.getOptionList(setting);
        if (labels == null) return "";
        if (0 <= value && value < labels.size()) return labels.get(value);
        return "";
    }

    @Override
    public void setAsync(int value, ValueCallback callback) {

    }

    @Override
    public short getCurrentValue() {
        return 5;
    }

    @Override
    public short getExposureComp() {
        return 13;
    }

    @Override
    public short getCurrentSettingId() {
        return 3;
    }

    public short getDialSettingId() {
        return 7;
    }

    /** The exposure compensation is the dial setting (13, getExposureComp, is the drive mode). */
    @Override
    public short getExposureBiasSetting() {
        return getDialSettingId();
    }

    @Override
    public boolean isDefaultValue() {
        // True only when the setting 5 property string is exactly "AUTO".
        if (camera == null) return false;
        String label = camera.getPropertyString(getCurrentValue());
        return "AUTO".equals(label);
    }

    @Override
    public boolean isValidRange(BaseCameraController.ValueAdapter isoAdapter,
                                BaseCameraController.ValueAdapter apertureAdapter) {
        // Both adapters must exist, but one empty adapter is accepted as long as the other has
        // items.
        return isoAdapter != null && apertureAdapter != null
                          && (isoAdapter.getItemCount() > 0 || apertureAdapter.getItemCount() > 0);
    }

    @Override
    public int getBatteryLevel() { return 0; }

    @Override
    public Drawable getIconFor(int value) {
        // Inclusive thresholds: 30 gives levelIcon50, 75 gives levelIcon75, 76 gives
        // levelIconFull, and any value at or below 10, negatives included, gives levelIcon10.
        if (value <= 10) {
            return activity.getResources().getDrawable(R.drawable.levelIcon10);
        }
        if (value <= 25) {
            return activity.getResources().getDrawable(R.drawable.levelIcon25);
        }
        if (value <= 50) {
            return activity.getResources().getDrawable(R.drawable.levelIcon50);
        }
        if (value <= 75) {
            return activity.getResources().getDrawable(R.drawable.levelIcon75);
        }
        else {
            return activity.getResources().getDrawable(R.drawable.levelIconFull);
        }
    }

    @Override
    public Drawable getValueIcon(short setting, int value) {
        // For each setting handled here, the value indexes that setting's option list, and the
        // label picks the drawable.
        if (setting == 4) {
            ArrayList<String> labels = camera.getOptionList((short) 4);
            Drawable d = null;
            if (labels == null) {
                d = activity.getResources().getDrawable(R.drawable.noValueIcon);
            }
            else if (0 <= value && value < labels.size()){
                String label = labels.get(value);
                if ("Manual".equals(label)) d = activity.getResources().getDrawable(R.drawable.modeManualIcon);
                else if ("Aperture".equals(label)) d = activity.getResources().getDrawable(R.drawable.modeApertureIcon);
                else if ("Shutter".equals(label)) d = activity.getResources().getDrawable(R.drawable.modeShutterIcon);
                else if ("Intelligent Auto".equals(label)) d = activity.getResources().getDrawable(R.drawable.modeIntelligentAutoIcon);
                else d = activity.getResources().getDrawable(R.drawable.modeOtherIcon);
            }
            else {
                d = activity.getResources().getDrawable(R.drawable.noValueIcon);
            }
            return d;
        }
        else if (setting == 9) {
            ArrayList<String> labels = camera.getOptionList((short) 9);
            if (labels == null) return activity.getResources().getDrawable(R.drawable.noValueIcon);
            if (value < 0 || value >= labels.size()) return activity.getResources().getDrawable(R.drawable.noValueIcon);
            String label = labels.get(value);
            // Labels matching none of these white balance checks fall out of the branch to the
            // final noValueIcon.
            if ("Auto WB".equals(label)) return activity.getResources().getDrawable(R.drawable.wbAutoIcon);
            if ("Daylight".equals(label)) return activity.getResources().getDrawable(R.drawable.wbDaylightIcon);
            if ("Shade".equals(label)) return activity.getResources().getDrawable(R.drawable.wbShadeIcon);
            if ("Cloudy".equals(label)) return activity.getResources().getDrawable(R.drawable.wbCloudyIcon);
            if ("Incandescent".equals(label)) return activity.getResources().getDrawable(R.drawable.wbIncandescentIcon);
            // Prefix checks let every "Fluorescent…" or "Custom…" variant share one icon.
            if (label != null && label.startsWith("Fluorescent")) return activity.getResources().getDrawable(R.drawable.wbFluorescentIcon);
            if ("Flash".equals(label)) return activity.getResources().getDrawable(R.drawable.wbFlashIcon);
            if ("Color Temperature".equals(label)) return activity.getResources().getDrawable(R.drawable.wbColorTemperatureIcon);
            if (label != null && label.startsWith("Custom")) return activity.getResources().getDrawable(R.drawable.wbCustomIcon);
        }
        else if (setting == 13) {
            ArrayList<String> labels = camera.getOptionList((short) 13);
            if (labels == null) return activity.getResources().getDrawable(R.drawable.noValueIcon);
            if (value < 0 || value >= labels.size()) return activity.getResources().getDrawable(R.drawable.noValueIcon);
            String label = labels.get(value);
            if (label == null) return activity.getResources().getDrawable(R.drawable.noValueIcon);
            if ("Single".equals(label)) return activity.getResources().getDrawable(R.drawable.driveSingleIcon);
            // A "Continuous" label with another suffix is not matched here and ends with
            // noValueIcon.
            if (label.startsWith("Continuous")) {
                if (label.endsWith("Hi")) return activity.getResources().getDrawable(R.drawable.driveContinuousHiIcon);
                if (label.endsWith("Mid")) return activity.getResources().getDrawable(R.drawable.driveContinuousMidIcon);
                if (label.endsWith("Low")) return activity.getResources().getDrawable(R.drawable.driveContinuousLowIcon);
            }
            // Suffixes are tested in order "2", "5", "10", and any other self timer label gets the
            // generic icon.
            if (label.startsWith("Selftimer")) {
                if (label.endsWith("2")) return activity.getResources().getDrawable(R.drawable.selfTimer2Icon);
                if (label.endsWith("5")) return activity.getResources().getDrawable(R.drawable.selfTimer5Icon);
                if (label.endsWith("10")) return activity.getResources().getDrawable(R.drawable.selfTimer10Icon);
                return activity.getResources().getDrawable(R.drawable.selfTimerIcon);
            }
        }
        else if (setting == 14) {
            ArrayList<String> labels = camera.getOptionList((short) 14);
            if (labels == null) return activity.getResources().getDrawable(R.drawable.noValueIcon);
            if (0 <= value && value < labels.size()) {
                String s = labels.get(value);
                if (s == null) return activity.getResources().getDrawable(R.drawable.noValueIcon);
                // Setting 14 has no fixed icons; the label text itself is rendered as a drawable.
                return createLabelDrawable(s);
            }
            else {
                return activity.getResources().getDrawable(R.drawable.noValueIcon);
            }
        }
        else if (setting == 16) {
            ArrayList<String> labels = camera.getOptionList((short) 16);
            if (labels == null) return activity.getResources().getDrawable(R.drawable.noValueIcon);
            if (0 <= value && value < labels.size()) {
                String s = labels.get(value);
                if (s == null) return activity.getResources().getDrawable(R.drawable.noValueIcon);
                // The same index is read from list 17, and the two labels are drawn on two lines.
                // The index must be in range of both lists, otherwise noValueIcon.
                labels = camera.getOptionList((short) 17);
                if (labels == null) return activity.getResources().getDrawable(R.drawable.noValueIcon);
                if (value < labels.size()) {
                    String exposureComp = labels.get(value);
                    if (exposureComp == null) return activity.getResources().getDrawable(R.drawable.noValueIcon);
                    return createTwoLineDrawable(s, exposureComp);
                }
            }
            return activity.getResources().getDrawable(R.drawable.noValueIcon);
        }
        // Settings without a branch, and unmatched labels from branches 9 and 13, end here.
        return activity.getResources().getDrawable(R.drawable.noValueIcon);
    }

    @Override
    public short getPictureStyle() { return 0; }

    @Override
    public short getWhiteBalance() {
        return 19;
    }

    @Override
    public boolean isAeLocked() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        // True when option list 19 contains "movie" at any position; a null list counts as false.
        ArrayList<String> labels = camera.getOptionList((short) 19);
        return labels == null ? false : labels.contains("movie");
    }

    @Override
    public void runAfter(int seconds, final Runnable task) {
        // Saved before the switch so isSettingAllowed can restore it when the exposure ends.
        savedValue = camera.getPropertyValue(getCurrentSettingId());
        ArrayList<String> options = camera.getOptionList(getCurrentSettingId());
        if (options == null) return;
        // Without a "BULB" option the method returns without sending anything, and task never
        // runs.
        int bulbIndex = options.indexOf("BULB");
        if (bulbIndex == -1) return;
        camera.setProperty(getCurrentSettingId(), bulbIndex, null);
        // The option index is written as the property value, which matches how isBusy reads the
        // value as an index. The timer starts only from the operation 15 callback.
        camera.sendSimpleOperation((short) 15, (err) -> startBulbTimer(task, seconds, err), true);
    }

    private void startBulbTimer(Runnable task, int seconds, short err) {
        if (listener == null) return;
        // Only statuses 8193 and 0 start the timer; any other status leaves all state unchanged,
        // and the task is never run.
        if (err == 8193 || (err == 0)) {
            pending = true;
            bulbCallback = task;
            bulbActive = true;
            listener.onRecordingChanged(false);
            listener.onFocusChanged(false);
            listener.startBulbTimer();
            // Seconds become milliseconds for the handler, e.g. 30 becomes a 30000 ms delay before
            // finishBulb.
            handler.postDelayed(finishBulbTask, seconds * 1000);
        }
    }

    private void finishBulb() {
        if (listener == null) return;
        if (camera == null) return;
        // Sends operation 16, but leaves bulbActive and the callback alone; those are cleared when
        // setting 18 later reports "IDLE".
        listener.onLiveViewStarted();
        camera.sendSimpleOperation((short) 16, null, true);
    }

    @Override
    public void pauseLiveView() {
        // Cancels the pending timer, drops the task so the "IDLE" report will not run it, and
        // sends the finishing operation at once.
        if (!bulbActive) return;
        handler.removeCallbacks(finishBulbTask);
        bulbCallback = null;
        finishBulbTask.run();
        listener.onLiveViewStarted();
    }

    /**
     * Only ACTION_DOWN (operation 11) and ACTION_UP (operation 12) send anything. Returning false
     * leaves the event to the button's own handling.
     */
    private boolean onFirstButtonTouch(View v, MotionEvent event) {
        if (camera == null) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                camera.sendSimpleOperation((short) 11, null, false);
                break;
            case MotionEvent.ACTION_UP:
                camera.sendSimpleOperation((short) 12, null, false);
                break;
        }
        return false;
    }

    /**
     * Same pattern as the first button with operations 13 and 14.
     */
    private boolean onSecondButtonTouch(View v, MotionEvent event) {
        if (camera == null) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                camera.sendSimpleOperation((short) 13, null, false);
                break;
            case MotionEvent.ACTION_UP:
                camera.sendSimpleOperation((short) 14, null, false);
                break;
        }
        return false;
    }

    /**
     * Runs from the constructor and resets the pending and movie flags before wiring the views.
     */
    public void initViews() {
        pending = false;
        movieRecording = movieRequested = false;
        imageButton = activity.findViewById(R.id.imageButtonId);

        final int focusMode = camera.getPropertyValue((short) 20);
        // Any nonzero property 20 value shows both buttons; isSettingAllowed applies the same rule
        // when setting 20 changes.
        boolean manualFocus = focusMode != 0;
        Button button = activity.findViewById(R.id.firstButtonId);
        if (button != null) {
            button.setVisibility(manualFocus ? View.VISIBLE : View.INVISIBLE);
            // Clearing the click listener leaves the touch listener as the only handler.
            button.setOnClickListener(null);
            button.setOnTouchListener((v, event) -> onFirstButtonTouch(v, event));
        }
        button = activity.findViewById(R.id.secondButtonId);
        if (button != null) {
            button.setVisibility(manualFocus ? View.VISIBLE : View.INVISIBLE);
            button.setOnClickListener(null);
            button.setOnTouchListener((v, event) -> onSecondButtonTouch(v, event));
        }

        setViewVisibility(R.id.overlayId, View.GONE);
    }

    @Override
    public int getCount() { return 0; }

    @Override
    public boolean supportsGrid() { return pending; }

    @Override
    public boolean isSettingSupported(short setting, int value) {
        // Only the pair setting 1 with value 0 is supported; isSettingAvailable accepts only
        // setting 1 with value 1.
        return setting == 1 && value == 0;
    }

    @Override
    public boolean isSettingAvailable(short setting, int value) {
        return setting == 1 && value == 1;
    }

    @Override
    public boolean isSettingAllowed(short setting, int value) {
        // Setting 18 reports are consumed here for state tracking, always return false, and never
        // reach the base class.
        if (setting == 18) {
            if (!bulbActive) {
                // Recording state only changes after lockFocus or unlockFocus armed
                // movieRequested; each transition disarms it.
                if (movieRequested) {
                    ArrayList<String> items = camera.getOptionList((short) 18);
                    if (items != null && 0 <= value && value < items.size()) {
                        String label = items.get(value);
                        if (!movieRecording && "MovieRecording".equals(label)) {
                            movieRecording = true;
                            movieRequested = false;
                        }
                        if (movieRecording && !"MovieRecording".equals(label)) {
                            movieRecording = false;
                            movieRequested = false;
                        }
                    }
                }
            }
            else {
                ArrayList<String> items = camera.getOptionList((short) 18);
                if (items != null && 0 <= value && value < items.size()) {
                    String label = items.get(value);
                    // The end of a bulb exposure: flags clear, the listener is notified, the saved
                    // setting 3 value is written back, and the stored task runs.
                    if ("IDLE".equals(label)) {
                        bulbActive = false;
                        pending = false;
                        listener.onRecordingChanged(true);
                        listener.onFocusChanged(true);
                        camera.setProperty(getCurrentSettingId(), savedValue, null);
                        if (bulbCallback != null) {
                            bulbCallback.run();
                        }
                    }
                }
            }
            return false;
        }
        else if (setting == 20) {
            // Keeps the two buttons' visibility in step with setting 20, as initViews does at
            // start.
            int v = value != 0 ? View.VISIBLE : View.INVISIBLE;
            setViewVisibility(R.id.secondButtonId, v);
            v = value != 0 ? View.VISIBLE : View.INVISIBLE;
            setViewVisibility(R.id.firstButtonId, v);
        }
        // Setting 20 and all other settings still get the base class's answer.
        return super.isSettingAllowed(setting, value);
    }

    @Override
    public boolean isFlashReady(int index) {
        ArrayList<String> items = camera.getOptionList((short) 4);
        if (items == null) return false;
        if (0 <= index && index < items.size()) {
            String s = items.get(index);
            return "Manual".equals(s);
        }
        return false;
    }

    /**
     * Depends only on whether "BULB" is among the setting 3 options.
     */
    public boolean hasFlash() { return isBulbActive(); }

    @Override
    public void release() {
        // Nulling imageButton makes later isInFocus calls return false without touching views.
        bulbCallback = null;
        imageButton = null;
        super.release();
    }

    @Override
    public boolean isBusy() {
        // True only when the current setting 3 value is the index of "BULB". isBulbActive checks
        // whether "BULB" is an option at all.
        ArrayList<String> items = camera.getOptionList(getCurrentSettingId());
        if (items == null) return false;
        final int value = camera.getPropertyValue(getCurrentSettingId());
        if (0 <= value && value < items.size()) {
            String label = items.get(value);
            return "BULB".equals(label);
        }
        return false;
    }

    @Override
    public boolean isBulbActive() {
        final ArrayList<String> labels = camera.getOptionList(getCurrentSettingId());
        return labels == null ? false : labels.contains("BULB");
    }

    @Override
    public boolean isFocusing() { return movieRecording; }

    @Override
    public boolean isInFocus() {
        if (imageButton == null) return false;
        int index = camera.getPropertyValue((short) 15);
        // The icon is redrawn only when property 15 changes, and true signals that a redraw
        // happened.
        if (lastIndex != index) {
            lastIndex = index;
            Drawable d = getValueIcon((short) 15, index);
            imageButton.setImageDrawable(d);
            return true;
        }
        return false;
    }

    @Override
    public boolean isFocusSupported(int index) {
        return true;
    }

    @Override
    public void runOnCamera(final Runnable task) {
        // The task runs only when the capture reports status 8193; a null task just performs the
        // capture.
        camera.initiateCapture((err) -> runIfDone(task, err));
    }

    private static void runIfDone(Runnable task, short err) {
        // Static, so it uses only its arguments; null tasks are skipped.
        if (err == 8193) {
            if (task != null)
                task.run();
        }
    }

    /**
     * Receives nextValue as maxValue and the original value as minValue from stepSetting;
     * continues after the first write succeeds.
     */
    private void applyStepRange(int maxValue, int minValue, short err) {
        if (err == 8193) {
            runOnCamera(() -> applyStepValue(maxValue, minValue));
        }
    }

    private void applyStepValue(int maxValue, int minValue) {
        if (camera != null)
            camera.setProperty(getDialSettingId(), maxValue, (err3) -> applyThenRelease(minValue, err3));
    }

    /**
     * Continues after the second write succeeds: capture, then write minValue.
     */
    private void applyThenRelease(int minValue, short err) {
        if (err == 8193) {
            runOnCamera(() -> applyShutterValue(minValue));
        }
    }

    /**
     * Writes the original dial value back; onReleaseDone performs the last capture.
     */
    private void applyShutterValue(int minValue) {
        if (camera != null)
            camera.setProperty(getDialSettingId(), minValue, (err4) -> onReleaseDone(err4));
    }

    /**
     * Final link: one more capture with no follow-up task.
     */
    private void onReleaseDone(short err) {
        if (err == 8193) {
            runOnCamera(null);
        }
    }
}
