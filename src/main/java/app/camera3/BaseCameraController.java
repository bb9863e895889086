/*
 * Defines the abstract camera controller that a live view screen drives, along with the value
 * picker adapter and the listener and flash interfaces it relies on. createController reads the
 * connected camera's manufacturer and model and returns the matching subclass, or null when
 * nothing matches. Subclasses supply most queries and actions. The base class keeps the shared
 * activity, listener and camera references, chains camera calls through status callbacks, and
 * draws tooltips and text icons. Property-write chains advance only on status 8193, while the live
 * view start chain retries only on other statuses. release clears the shared references, after
 * which the null-checked helpers do nothing.
 */
package app.camera3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.camera.CameraSession;
import app.camera.DeviceEventListener;
import app.camera.DeviceInfoSource;
import app.camera.ValueCallback;

import java.util.ArrayList;
import java.util.Locale;

import app.solnevia.BufferAccessor;
import app.logging.Logger;

import com.ralrovik.cameraconnectcast.aic.R;

public abstract class BaseCameraController {

    /**
     * Created on the constructing thread's Looper; tooltip dismissal and subclass delays are
     * posted on it.
     */
    protected Handler handler;
    protected ControllerListener listener;
    protected Activity activity;
    /**
     * Set to null by release; most helpers below check it before use.
     */
    protected CameraSession camera;

    /**
     * Flash settings a subclass may expose through getFlashControl; the base class returns none.
     */
    public interface FlashControl {

        enum FlashMode {
            M, TTL
        }

        enum SyncMode {
            Sync1, Sync2, SyncH
        }

        void setFlashModeValue(FlashMode flashMode);

        void setFlashEnabled(boolean on);

        void setFlashChannel(int channel);

        void setPower(int power);

        void setSyncMode(SyncMode mode);

        int getDelay();

        SyncMode getSync();

        boolean isFlashEnabled();

        boolean isSyncOn();

        FlashMode getFlashMode();

        int getBrightness();

        void setBrightness(int b);

        int getChannel();

        void checkFlash(Runnable runnable);

        /**
         * Runs the task at once on the calling thread unless an implementation overrides it.
         */
        default  void postRunnable(Runnable r) {
            r.run();
        }

    }

    /**
     * Shows one image button per value of a camera setting. The selected value is shown as the
     * disabled button, and picks are reported through the listener.
     */
    public static class ValueAdapter extends RecyclerView.Adapter<ValueAdapter.ButtonHolder> {
        private Activity activity;
        private ControllerListener listener;
        private CameraSession camera;
        private short settingId;
        private BaseCameraController controller;
        private ArrayList<Integer> values;
        private int selectedValue;

        /**
         * With showAuto, -1 is inserted at the front of the passed list itself, so the caller's
         * list gains the entry too.
         */
        ValueAdapter(Activity activity, BaseCameraController controller, ControllerListener listener, CameraSession camera, short settingId, ArrayList<Integer> values, boolean showAuto) {
            super();
            this.activity = activity;
            this.controller = controller;
            this.listener = listener;
            this.camera = camera;
            this.settingId = settingId;
            this.values = values;
            if (showAuto) {
                values.add(0, -1);
            }
        }

        /**
         * Marks the tapped button as selected by disabling it and re-enables the previous one,
         * then tells the listener; the value is read back through getSelectedValue.
         */
        private void onItemClick(Integer val, View v) {
            ImageButton b = (ImageButton) v;
            b.setEnabled(false);
            if (selectedButton != null) selectedButton.setEnabled(true);
            selectedButton = b;
            selectedValue = val;
            listener.onFormatSelected();
        }

        class ButtonHolder extends RecyclerView.ViewHolder {

            ImageButton button;

            ButtonHolder(ImageButton img) {
                super(img);
                button = img;
            }
        }

        private ImageButton selectedButton;

        int getSelectedValue() {
            return selectedValue;
        }

        /**
         * Consumes the long press after showing the setting's label below the button for 4
         * seconds.
         */
        private boolean onItemLongClick(Integer val, ButtonHolder holder, View v) {
            String msg = controller.getValueLabel(settingId, val);

            controller.showTooltip(holder.button, msg, true, 4000L);

            return true;
        }

        @Override
        public int getItemCount() {
            return values == null ? 0 : values.size();
        }

        @Override
        public void onBindViewHolder(ValueAdapter.ButtonHolder holder, int i) {
            Integer val = values.get(i);
            // A null entry leaves the recycled holder exactly as it was bound before.
            if (val != null) {
                Drawable d = controller.getValueIcon(settingId, val);

                // The Integer unboxes for the comparison; the matching button is disabled and
                // remembered so the next click can re-enable it.
                if (val == selectedValue) {
                    holder.button.setEnabled(false);
                    selectedButton = holder.button;
                } else {
                    holder.button.setEnabled(true);
                }

                holder.button.setImageDrawable(d);
                holder.button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.btn_drawable));

                // Values with no icon get no handlers, except -1, which keeps its handlers even
                // without an icon.
                if (d == null && val != -1) {
                    holder.button.setOnClickListener(null);
                    holder.button.setOnLongClickListener(null);
                } else {
                    holder.button.setOnClickListener(v -> ValueAdapter.this.onItemClick(val, v));
                    holder.button.setOnLongClickListener(v -> ValueAdapter.this.onItemLongClick(val, holder, v));
                }
            }
        }

        @Override
        public ValueAdapter.ButtonHolder onCreateViewHolder(ViewGroup rv, int viewType) {

            ImageButton b = new ImageButton(rv.getContext());
            // 45 by 40 dp matches the bitmaps from createLabelDrawable and createTwoLineDrawable;
            // at a density of 2 that is 90 by 80 px with 6 px margins.
            ViewGroup.MarginLayoutParams lp = new RecyclerView.LayoutParams(
                    (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, activity.getResources().getDisplayMetrics()),
                    (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, activity.getResources().getDisplayMetrics()));
            int margin =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, activity.getResources().getDisplayMetrics());
            lp.setMargins(margin, margin, margin, margin);
            b.setLayoutParams(lp);

            return new ButtonHolder(b);
        }

        /**
         * Rebinding every item is what moves the disabled state to the button for the new value.
         */
        void setSelectedValue(int value) {
            selectedValue = value;
            notifyDataSetChanged();
        }

        /**
         * Replaces the list with the camera's current values; the -1 entry added for showAuto is
         * not added again.
         */
        public void reload() {
            values = camera.getPropertyValues(settingId);
            notifyDataSetChanged();
        }
    }

    /**
     * Callbacks and queries the controllers use to reach the screen; only onConnected has a
     * default body.
     */
    public interface ControllerListener {
        boolean isSupported();
        void onBatteryChanged(int level);
        void onCountChanged(int value);
        void onShutterReleased();
        void onCaptureDone();
        void onPropertyValue(short id, int value);
        void onTimerTick(int tick);
        int getImageCount();
        void onSizeChanged(int width, int height);
        void onZoomChanged(int position, int maxZoom);
        void onLiveViewStopped();
        void onLiveViewStarted();
        void onReady();
        void onFocusChanged(boolean focus);
        /**
         * Not called by the controllers; the bulb exposure start is startBulbTimer.
         */
        default void onConnected() {
        }
        void onFormatSelected();
        void onExposureChanged(int apertures, int values, boolean compensation, boolean lock, int compValue);
        void onSettingAvailable(DeviceEventListener values);
        void onSettingUpdated(DeviceEventListener values);
        int getTargetId();
        void onLensAttached();
        void onRecordingChanged(boolean recording);
        boolean isAutoFocusOn();
        void showError(String text);
        void showMessageDialog(String title, String message);
        void startBulbTimer();
        void showToast(int resId, int duration);
        int getIsoSelection();
        void setIsoSelection(int iso);
        int getIsoOffset();
        void setIsoOffset(int offset);
        boolean isAutoIsoEnabled();
        boolean isLiveViewVisible();
        void scheduleRefresh(int delayMs);
        void refreshBracketing();
        void refreshImageFormat();
        void refreshImageSize();
        void refreshControls();
        void onLiveViewModeSet();
    }

    /**
     * Last link of the stepSetting chain: once restoring the original value replies 8193,
     * runOnCamera is called with no task.
     */
    private void onLiveViewStopped(short result) {
        if (result == 8193) {
            runOnCamera(null);
        }
    }

    /**
     * Writes the original value back; getCurrentSettingId is read anew here, as at every step of
     * the chain.
     */
    private void applySetting(int value) {

        if (camera != null) camera.setProperty(getCurrentSettingId(), value, this::onLiveViewStopped);
    }

    /**
     * Reached after the second write; only status 8193 leads on to the restore.
     */
    private void onSettingApplied(int settingValue, short result) {

        if (result == 8193) {
            runOnCamera(() -> applySetting(settingValue));
        }
    }

    /**
     * Writes the upper value and carries the original value forward for the restore.
     */
    private void verifySetting(int setting, int currentValue) {
        if (camera != null) camera.setProperty(getCurrentSettingId(), setting, result -> onSettingApplied(currentValue, result));
    }

    /**
     * Reached after the first write; on 8193 the second write is queued through runOnCamera, and
     * any other status ends the chain.
     */
    private void onVerifySettingResult(int setting, int currentValue, short result) {
        if (result == 8193) {
            runOnCamera(() -> verifySetting(setting, currentValue));
        }
    }

    /**
     * Third and last live view attempt; a status other than 8193 is logged and shown as a dialog
     * with the status text from BufferAccessor.formatInt.
     */
    private void onLiveViewFailed(short result) {
        if (result != 8193) {
            Logger.log("could not turn on liveview");
            reportError("ViewFinderOnError", BufferAccessor.formatInt(result));
        }
    }

    /**
     * Second attempt: a status other than 8193 starts live view once more.
     */
    private void onLiveViewResult(short result) {
        if (result != 8193) {
            if (camera != null) camera.startLiveView(this::onLiveViewFailed);
        }
    }

    /**
     * Reply to the live view start from requestFocusCallback; 8193 ends the chain, and anything
     * else retries.
     */
    private void onFocusResult(short result) {
        if (result != 8193) {
            if (camera != null) camera.startLiveView(this::onLiveViewResult);
        }
    }

    /**
     * The Handler binds to this thread's Looper, so construct the controller on a thread that has
     * one, such as the main thread.
     */
    public BaseCameraController(Activity activity, ControllerListener listener, CameraSession camera) {
        handler = new Handler();
        this.activity = activity;
        this.listener = listener;
        this.camera = camera;
    }

    /**
     * Returns null when there is no camera, no valid device info, or a manufacturer not handled
     * below.
     */
    public static BaseCameraController createController(Activity activity, ControllerListener listener, CameraSession camera) {
        if (camera == null) {
            return null;
        }
        DeviceInfoSource deviceInfo = camera.getDeviceInfo();
        if (deviceInfo == null || !deviceInfo.isValid()) return null;
        // Only the manufacturer is upper-cased, with a fixed locale so case mapping does not
        // depend on the device language; models are matched exactly as reported.
        String manufacturer = deviceInfo.getManufacturer().toUpperCase(Locale.ENGLISH);
        String model = deviceInfo.getModel();

        if (manufacturer.startsWith("CANON")) {
            // Checked first and excluding Rebel, because names such as Canon EOS Rebel T7 also
            // start with Canon EOS R; the T7 falls through to the listed bodies and gets
            // CanonEosDslrController.
            if (model.startsWith("Canon EOS R") && !model.contains("Rebel")) {
                return new LiveViewController(activity, listener, camera);
            }
            // The exact names must come before the Canon EOS M prefix, which would catch them too;
            // likewise PowerShot G is tested before Canon Power.
            if (model.equals("Canon EOS M10") || model.equals("Canon EOS M6") || model.equals("Canon EOS M3")) {
                return new CanonEosM3Controller(activity, listener, camera);
            } else if (model.startsWith("Canon EOS M")) {
                return new CanonEosMController(activity, listener, camera);
            } else if (model.startsWith("Canon PowerShot G")) {
                return new CanonPowerShotGController(activity, listener, camera);
            } else if (model.startsWith("Canon Power")) {
                return new CanonPowerShotController(activity, listener, camera);
            } else if (model.equals("Canon EOS 1300D") ||
                    model.equals("Canon EOS Rebel T6") ||
                    model.equals("Canon EOS Kiss X80") ||
                    model.equals("Canon EOS Kiss X3") ||
                    model.equals("Canon EOS Kiss X4") ||
                    model.equals("Canon EOS 1500D") ||
                    model.equals("Canon EOS 2000D") ||
                    model.equals("Canon EOS Kiss X90") ||
                    model.equals("Canon EOS Rebel T7") ||
                    model.equals("Canon EOS Rebel T100") ||
                    model.equals("Canon EOS Rebel T1i") ||
                    model.equals("Canon EOS Rebel T2i") ||
                    model.equals("Canon EOS 3000D") ||
                    model.equals("Canon EOS 4000D") ||
                    model.equals("Canon EOS 7D") ||
                    model.equals("Canon EOS 550D") ||
                    model.equals("Canon EOS 500D") ||
                    model.equals("Canon EOS 450D") ||
                    model.equals("Canon EOS 400D") ||
                    model.equals("Canon EOS 1200D") ||
                    model.equals("Canon EOS 1100D") ||
                    model.equals("Canon EOS 1000D")
            ) {
                return new CanonEosDslrController(activity, listener, camera);
            } else {
                // Any Canon model not matched above.
                return new CanonLiveView(activity, listener, camera);
            }
        } else if (manufacturer.startsWith("NIKON")) {
            // Z bodies not named below get BaseControl; other Nikon models get
            // NikonLiveViewPresenter unless they are in the D list.
            if (model.startsWith("Z")) {
                if (model.equals("Z fc") || model.equals("Z 30") || model.equals("Z 9")) {
                    return new ModeAControl(activity, listener, camera);
                }
                if (model.equals("Z 6_2") || model.equals("Z 7_2")) {
                    return new AfModeControl(activity, listener, camera);
                }
                if (model.equals("Z 5")) {
                    return new ModeBControl(activity, listener, camera);
                }
                return new BaseControl(activity, listener, camera);
            }
            if (model.equals("D90") ||
                    model.equals("D700") ||
                    model.equals("D5000") ||
                    model.equals("D5100") ||
                    model.equals("D300") ||
                    model.equals("D300S")) {
                return new TimedCaptureController(activity, listener, camera);
            }
            return new NikonLiveViewPresenter(activity, listener, camera);
        }
        if (manufacturer.startsWith("SONY")) {
            // Every Sony model shares one controller.
            return new BulbDialControl(activity, listener, camera);
        }

        return null;
    }

    public abstract void onTouchDown(MotionEvent event);

    public abstract void onTouchMove(MotionEvent event);

    public abstract void onTouchUp(MotionEvent event);

    public abstract void onTouchCancel(MotionEvent event);

    public abstract short getZoomPosition();

    public abstract short getCurrentSettingId();

    public abstract boolean isSettingAvailable(short id, int value);

    public abstract boolean isBulbActive();

    public abstract short getShutterMode();

    public short getFallbackSetting() {
        return -1;
    }

    public abstract ArrayList<Integer> getAvailableIsos();

    public abstract boolean isSupportedIso(int value);

    public abstract short getSelfTimer();

    public abstract boolean isSelfTimerOn();

    public abstract boolean isSettingSupported(short id, int value);

    public abstract short getDriveMode();

    public abstract short getIso();

    public abstract void setAsync(int setting, ValueCallback cb);

    public abstract boolean isAeLocked();

    public abstract void setLiveViewOn(boolean damn);

    public abstract boolean trySetIso(int number);

    public abstract boolean isFocusSupported(int value);

    public int getTimeoutMs() {
        return 3500;
    }

    public abstract short getFocusMode();

    public abstract ArrayList<Integer> getAvailableApertures();

    public abstract ValueAdapter getIsoList();

    public abstract short getAperture();

    public abstract void lockFocus();

    public abstract void unlockFocus();

    public boolean supportsBulb() {
        return false;
    }

    public boolean supportsMovie() {
        return false;
    }

    public abstract ValueAdapter getApertureList();

    public abstract short getExposureComp();

    public abstract boolean trySetAperture(int number);

    public short getDefaultValue() {
        return -1;
    }

    public abstract Drawable getIconFor(int value);

    public abstract boolean isMovieMode();

    public abstract short getPictureStyle();

    public abstract boolean isCameraReady();

    public boolean supportsTouch() {
        return false;
    }

    public abstract boolean isFocusing();

    public boolean supportsAfControl() {
        return true;
    }

    public abstract short getWhiteBalance();

    public abstract boolean isMovieRecording();

    public boolean isSettingListAllowed(short id, ArrayList<Integer> values) {
        return false;
    }

    public abstract short getMode();

    public abstract short getExposureMode();

    public abstract boolean isLiveViewActive();

    public abstract short getFocusAreaMode();

    public abstract void runOnCamera(Runnable r);

    /**
     * A capture; by default the one runOnCamera takes.
     */
    public void capture(Runnable runnable) {
        runOnCamera(runnable);
    }

    /**
     * A bulb exposure of delaySeconds, then task; pauseLiveView ends it early without the task.
     */
    public abstract void runAfter(int delaySeconds, Runnable task);

    public abstract short getMeteringMode();

    public abstract boolean isFlashReady(int value);

    public boolean isSettingAllowed(short id, int value) {
        return false;
    }

    public abstract void setFlashMode(int flash_mode);

    public abstract int getBatteryLevel();

    public abstract boolean isPlaying();

    public abstract boolean isAfLocked();

    public abstract void setFocusPoint(int touchX, int touchY);

    public abstract short getCurrentValue();

    public abstract short getMeterMode();

    public abstract int getShotsRemaining();

    public boolean supportsZoom() {
        return false;
    }

    public abstract void swapSelection(BaseCameraController.ValueAdapter iso, BaseCameraController.ValueAdapter aperture);

    public abstract void setFocusArea(int touchX, int touchY);

    public abstract int getCount();

    public float getZoomScale() {
        return 5;
    }

    public abstract int setBracketMode(boolean enable);

    public boolean supportsBracketing() {
        return false;
    }

    public boolean supportsTimelapse() {
        return false;
    }

    /**
     * Drops the three shared references; afterwards the methods that check for null do nothing.
     */
    public void release() {
        activity = null;
        listener = null;
        camera = null;
    }

    public boolean supportsAfLock() {
        return false;
    }

    /**
     * Goes to the listener's error display; dropped after release.
     */
    public void showMessage(String text) {
        if (listener != null) listener.showError(text);
    }

    public boolean supportsPreview() {
        return false;
    }

    public void setBurstCallback(boolean allow, ValueCallback cb) {
    }

    public boolean isBusy() {
        return false;
    }

    /**
     * Uses getCurrentValue as the property code and is true only when the camera's current value
     * is first in that property's list. With values 0, 3, 5 and current value 0 it is true; a null
     * list, a value not in the list, or no camera gives false.
     */
    public boolean isDefaultValue() {
        if (camera == null) return false;
        ArrayList<Integer> values = camera.getPropertyValues(getCurrentValue());
        return values != null && values.indexOf(camera.getPropertyValue(getCurrentValue())) == 0;
    }

    /**
     * Dropped when no listener is attached.
     */
    public void reportError(String title, String message) {
        if (listener != null) {
            listener.showMessageDialog(title, message);
        }
    }

    public void onLiveViewHidden() {
    }

    public boolean allowsOverlay() {
        return true;
    }

    public void pauseLiveView() {
    }

    /**
     * Shows text in a popup below the anchor, or to its left, for durationMs; a touch outside
     * closes it sooner.
     */
    public void showTooltip(View anchor, String text, boolean below, long durationMs) {
        // Inflated with no parent, so the popup holds the root TextView itself.
        TextView view = (TextView) activity.getLayoutInflater().inflate(R.layout.tooltip_layout, null);
        view.setText(text);
        PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        // Measuring first gives the width needed for the left-side offset before the popup is
        // shown.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        if (below) {
            popup.showAsDropDown(anchor);
        } else {
            // Shifting by minus the popup width and minus the anchor height puts the popup's right
            // edge at the anchor's left edge and its top level with the anchor's top.
            popup.showAsDropDown(anchor, -view.getMeasuredWidth(), -anchor.getHeight());
        }
        // Timed on the controller's handler, so the dismissal runs on that handler's thread.
        handler.postDelayed(popup::dismiss, durationMs);
    }

    /**
     * Unlike most helpers it does not check for release, so it needs a camera.
     */
    public void setSettingAsync(short setting, int i, ValueCallback target) {
        camera.setProperty(setting, i, target);
    }

    /**
     * Renders white 18 sp text on a transparent bitmap, centred from its measured width, with the
     * baseline at two thirds of the height: a bitmap 80 px tall gives a baseline at 52.8 px. Text
     * wider than 45 dp is cut off at both sides.
     */
    Drawable createLabelDrawable(String title) {
        int w = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, activity.getResources().getDisplayMetrics());
        int h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, activity.getResources().getDisplayMetrics());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, activity.getResources().getDisplayMetrics()));
        float textWidth = paint.measureText(title);
        canvas.drawText(title, ((float)w / 2) - textWidth / 2, 0.66F * (float) h, paint);
        return new BitmapDrawable(activity.getResources(), bitmap);
    }

    // Draws two centered lines of text, one above the other
    Drawable createTwoLineDrawable(String top, String bottom) {
        int w = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, activity.getResources().getDisplayMetrics());
        int h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, activity.getResources().getDisplayMetrics());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // The smaller 12 sp text leaves room for two baselines, at 45% and 80% of the height,
        // which is 36 and 64 px for an 80 px bitmap; each line is centred on its own width.
        paint.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, activity.getResources().getDisplayMetrics()));
        float topWidth = paint.measureText(top);
        float centerX = (float)w / 2;
        canvas.drawText(top, centerX - topWidth / 2, 0.45F * (float) h, paint);
        canvas.drawText(bottom, centerX - paint.measureText(bottom) / 2, 0.8F * (float) h, paint);
        return new BitmapDrawable(activity.getResources(), bitmap);
    }

    public abstract void clearOverlay();

    public abstract String getValueLabel(short settingId, int value);

    public abstract Drawable getValueIcon(short settingId, int value);

    public abstract boolean isValidRange(ValueAdapter iso, ValueAdapter aperture);

    public abstract boolean isInFocus();

    public abstract boolean isOverlayOn();

    public abstract void onSelectionChanged(ValueAdapter iso, ValueAdapter aperture);

    public abstract void onRangeChanged(ValueAdapter iso, ValueAdapter aperture);

    /**
     * Returns the frame unchanged unless a subclass overrides it.
     */
    public Bitmap processPreview(Bitmap bitmap) {
        return bitmap;
    }

    public boolean supportsGrid() {
        return false;
    }

    public abstract void onStartLiveView();

    /**
     * Asks the camera to enable live view only when the camera reports live view support.
     */
    public void enableLiveView() {
        if (camera != null && camera.isLiveViewSupported()) {
            camera.setLiveViewEnabled(true);
        }
    }

    /**
     * Starts the live view retry chain: up to three start attempts, stopping at the first 8193
     * reply. A third failure is shown through reportError.
     */
    public void requestFocusCallback() {
        if (camera != null && camera.isLiveViewSupported()) {
            camera.startLiveView(this::onFocusResult);


        }

    }

    /**
     * Does nothing after release or when the activity has no view with that id.
     */
    public void setViewVisibility(int id, int visibility) {
        if (activity == null) return;
        View v = activity.findViewById(id);
        if (v != null) v.setVisibility(visibility);
    }

    public FlashControl getFlashControl() {
        return null;
    }

    /**
     * Uses the same lookup and early exits as setViewVisibility.
     */
    public void setViewEnabled(int id, boolean state) {
        if (activity == null) return;
        View v = activity.findViewById(id);
        if (v != null) v.setEnabled(state);
    }

    /**
     * Writes the values delta steps below and above the current one in the camera's list, then
     * restores the original, each write only after the previous one replied 8193. With values 100,
     * 200, 400, 800, current value 200 and delta 1, the writes are 100, then 400, then 200.
     */
    public void stepSetting(int delta) {
        if (camera == null) return;
        int base = camera.getPropertyValue(getCurrentSettingId());
        ArrayList<Integer> values = camera.getPropertyValues(getCurrentSettingId());
        int idx = values.indexOf(base);

        // Indices are clamped to the ends of the list: delta 2 from index 1 gives indices 0 and 3.
        // A current value missing from the list gives index -1, so with delta 1 both ends clamp to
        // index 0.
        int valueAt0 = idx - delta;
        int valueAt1 = idx + delta;

        if (valueAt0 < 0) valueAt0 = 0;
        if (valueAt1 >= values.size()) valueAt1 = values.size() - 1;

        int a = values.get(valueAt0);
        int b = values.get(valueAt1);
        // The original value base is passed along the chain for the final restore.
        camera.setProperty(getCurrentSettingId(), a, result -> onVerifySettingResult(b, base, result));
    }

    // Live view screen: what LiveViewActivity asks of every controller

    /** Whether the camera takes a half press (mirror up/down, AF before release). */
    public boolean supportsHalfPress() {
        return false;
    }

    /** Whether the lens can be driven by the near/far focus buttons. */
    public boolean supportsManualFocus() {
        return false;
    }

    /**
     * Follows supportsMovie unless overridden.
     */
    public boolean supportsMovieRecording() {
        return supportsMovie();
    }

    /** Whether the depth-of-field preview button is offered. */
    public boolean supportsCapture() {
        return false;
    }

    /** Whether the level (roll) overlay can be shown. */
    public boolean supportsLevel() {
        // Follows supportsTouch unless overridden.
        return supportsTouch();
    }

    /** Whether the focus state is shown in place of the ISO wheel while focusing. */
    public boolean showsFocusInfo() {
        return true;
    }

    /**
     * Answers by calling trySetIso with the mode, so whatever that call does also happens here.
     */
    public boolean isShutterPriority(int mode) {
        return trySetIso(mode);
    }

    /**
     * Answers with isSupportedIso for the mode.
     */
    public boolean isAperturePriority(int mode) {
        return isSupportedIso(mode);
    }

    /** Whether the controller holds its own ISO value instead of the camera's. */
    public boolean isIsoOverridden() {
        return false;
    }

    public boolean isColorTemperatureMode(int whiteBalance) {
        return false;
    }

    /** The aperture property (the camera's code under this controller's getIso). */
    public short getApertureProperty() {
        return getIso();
    }

    /**
     * Reuses the code from getDriveMode.
     */
    public short getColorTempProperty() {
        return getDriveMode();
    }

    /**
     * Reuses the code from getMode.
     */
    public short getWhiteBalanceProperty() {
        return getMode();
    }

    /**
     * Returns the same code as getExposureBiasSetting, since both come from getExposureComp.
     */
    public short getDriveProperty() {
        return getExposureComp();
    }

    /** The operation that runs autofocus in live view. */
    public short getAutoFocusOperation() {
        // Reuses the code from getWhiteBalance.
        return getWhiteBalance();
    }

    /** The operation that ends an autofocus run. */
    public short getAfCancelOperation() {
        return getMeteringMode();
    }

    /** The exposure compensation property. */
    public short getExposureBiasSetting() {
        return getExposureComp();
    }

    /** The exposure bracketing (AEB) property, 0 when the camera has none. */
    public short getBracketingProperty() {
        // Zero by default, which makes getBracketingSteps return null and setBracketing do
        // nothing.
        return 0;
    }

    /** The bracketing values the camera allows, null when unknown. */
    public ArrayList<Integer> getBracketingSteps() {
        return camera == null || getBracketingProperty() == 0 ? null : camera.getPropertyValues(getBracketingProperty());
    }

    public void setBracketing(int start, int value) {
        // start is not used; the value is written with no reply callback.
        if (camera != null && getBracketingProperty() != 0) camera.setProperty(getBracketingProperty(), value, null);
    }

    /** The exposure time in seconds, from the controller's exposure ms. */
    public int getShutterSeconds(boolean bulb) {
        // Integer division truncates: 2500 gives 2, and anything under 1000 gives 0; bulb is not
        // used.
        return getShotsRemaining() / 1000;
    }

}
