package com.ralrovik.cameraconnectcast;

import android.animation.AnimatorSet;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.camera.CameraSession;
import app.camera.DeviceEventListener;
import app.camera3.BaseCameraController;
import app.camera3.IntervalTimer;
import com.ralrovik.cameraconnectcast.aic.R;
import com.ralrovik.commonlib.views.ThumbImageView;
import com.ralrovik.commonlib.views.TouchImageView;
import com.ralrovik.commonlib.views.WheelView;
import com.ralrovik.lvimpl.views.AudioLevelView;
import com.ralrovik.lvimpl.views.BracketingView;
import com.ralrovik.lvimpl.views.OverlayView;

import it.sephiroth.android.library.tooltip.Tooltip;
import modes.ExtraMode;
import modes.ShootingMode;

import java.util.ArrayList;

import basicmodes.BasicMode;
import basicmodes.DefaultMode;

/**
 * Live view screen. It receives device events only between onResume and onPause, when it is
 * registered with the shared session.
 */
public class LiveViewActivity extends AppCompatActivity implements DeviceEventListener, BaseCameraController.ControllerListener {
    private boolean changeLvEnabled;
    private boolean bottomPanelOpen;
    private boolean autoRefresh;
    private int pendingCount;
    private boolean adjusting;
    private ImageButton wbButton;
    private ProgressBar loadingBar;
    private WheelView isoWheel;
    private ImageButton meteringButton;
    private WheelView exposureWheel;
    private int delayCounter;
    private WheelView apertureWheel;
    private WheelView shutterWheel;
    private WheelView colorTempWheel;
    private ImageButton recordButton;
    private BracketingView bracketingView;
    private ArrayList<Integer> isoValues;
    private ImageButton focusButton;
    private ArrayList<Integer> shutterValues;
    private ImageButton aeButton;
    private ArrayList<Integer> bracketSteps;
    private int currentAfMode;
    BaseCameraController cameraController;
    private ArrayList<Integer> focusValues;
    private SharedPreferences prefs;
    private ImageButton driveButton;
    private boolean busy;
    private int afAreaIndex;
    private boolean canNavigate;
    private boolean resumed;
    private TouchImageView previewImage;
    protected Handler uiHandler;
    private RelativeLayout overlayContainer;
    private int currentBracket;
    private int focusIndex;
    private RelativeLayout overlayLayout;
    private ImageButton previewView;
    private PropertyAdapter meteringAdapter;
    private boolean focusing;
    private PropertyAdapter wbAdapter;
    int defaultBracket;
    private ImageButton backButton;
    private PropertyAdapter driveAdapter;
    private PropertyAdapter focusAdapter;
    private AudioLevelView audioLevelView;
    private OverlayView overlayView;
    private CountDownTimer bulbTimer;
    private PropertyAdapter aeAdapter;
    private boolean bulbActive;
    protected BaseCameraController.ValueAdapter isoList;
    private int bulbShotsLeft;
    protected BaseCameraController.ValueAdapter apertureList;
    private View dividerView;
    private TextView bulbCountdownText;
    private int[] focusPositions;
    private ArrayList<View> animatedViews;
    private TextView bulbCountText;
    private int[] gridPositions;
    private int retryCount;
    private boolean bulbContinuous;
    private int[] gainTable;
    private int bulbPause;
    private AnimatorSet fadeAnimation;
    private int[] colorTable;
    private TextView bulbTimeText;
    private AnimatorSet bottomPanelAnimator;
    private Bitmap lastBitmap;
    private IntervalTimer intervalTimer;
    private AnimatorSet fadeOutSet;
    private Bitmap backgroundBitmap;
    private boolean cameraReady;
    private boolean intervalActive;
    private boolean visible = true;
    private boolean loaded = false;
    /**
     * Slots 0 and 4 hold null, so code reading this array by index must allow for an empty mode.
     */
    private ShootingMode[] effectFilters = {null, new BasicMode(), new DefaultMode(), new ExtraMode(), null};

    @Override
    protected void onDestroy() {
        // Cleared before anything else so that setting callbacks still in flight no longer open
        // error dialogs on an activity that is going away.
        canNavigate = false;
        super.onDestroy();
        // A running bulb countdown is cancelled and the camera told to abort, so no exposure is
        // left open after the screen closes.
        if (bulbActive) {
            CountDownTimer timer = this.bulbTimer;
            if (timer != null) {
                timer.cancel();
                bulbActive = false;
                CameraSession session = ConnectActivity.cameraSession;
                if (session != null) {
                    session.abortBulb();
                }
            }
        }
        if (intervalActive) {
            intervalActive = false;
            CameraSession session = ConnectActivity.cameraSession;
            if (session != null) {
                session.abortBulb();
            }
            // Removes any queued interval step so it cannot run against the fields nulled below.
            uiHandler.removeCallbacks(intervalRunnable);
            bulbCountText.setVisibility(View.GONE);
            bulbCountdownText.setVisibility(View.GONE);
        }
        if (adjusting) {
            BaseCameraController controller = cameraController;
            if (controller != null) {
                controller.stopLiveView();
            }
        }
        BaseCameraController controller = cameraController;
        if (controller != null) {
            controller.release();
        }
        cameraController = null;
        previewView = null;
        intervalTimer = null;
        panelHideTask = null;
        effectFilters = null;
        intervalRunnable = null;
        colorTable = null;
        focusPositions = null;
        gainTable = null;
        gridPositions = null;
        overlayContainer = null;
        // Bitmaps are recycled only if not already recycled, because recycling twice is not
        // allowed. The fields are then cleared either way.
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
        focusPoller = null;
        overlayHelper = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys work as a remote: up starts autofocus, down locks focus, pauses live
        // view for 3000 ms and takes a picture. Both consume the event, so the system volume does
        // not change.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
                return super.onKeyDown(keyCode, event);
            }
            cameraController.lockFocus(null);
            pauseLiveView(3000);
            cameraController.takePicture(null);
            return true;
        }
        cameraController.autoFocus(null);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (ConnectActivity.cameraSession != null) {
            // Hides the overlay panel before the listener is removed, so it is not left open on
            // return.
            panelHideTask.run();
            ConnectActivity.cameraSession.removeListener(this);
            // Three zoom-out steps are taken to undo any live view zoom before pausing.
            for (int step = 0; step < 3; step++) {
                zoomOut();
            }
            // Live view is stopped only when this screen controls it and it is actually running.
            // The preview is cleared so no stale frame shows on resume.
            if (changeLvEnabled) {
                BaseCameraController controller = cameraController;
                if (controller != null && controller.isLiveViewRunning()) {
                    previewView.setImageBitmap(null);
                    loadingBar.setVisibility(View.INVISIBLE);
                    cameraController.stopLiveView();
                    adjusting = false;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        CameraSession session = ConnectActivity.cameraSession;
        if (session != null) {
            session.addListener(this);
            // Live view is restarted only if it is not already being handled. cameraReady is reset
            // so nothing acts before the new stream reports in.
            if (changeLvEnabled && !adjusting) {
                cameraReady = false;
                BaseCameraController controller = cameraController;
                if (controller != null) {
                    controller.startLiveView();
                }
                loadingBar.setVisibility(View.VISIBLE);
                applyWhiteMode();
                updateOverlayPanel();
            }
        }
        refreshAllUi();
        // System bars are hidden only in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideSystemUi();
        }
    }

    @Override
    protected void onStart() {
        // Counted before super.onStart so the shared count is already up when the activity becomes
        // visible.
        ConnectActivity.activeCount++;
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The shared count covers every activity using the session. The session is sent to the
        // background only when the last of them stops.
        ConnectActivity.activeCount--;
        if (ConnectActivity.cameraSession != null && ConnectActivity.activeCount == 0) {
            ConnectActivity.cameraSession.onAppBackground();
        }
        CameraSession session = ConnectActivity.cameraSession;
        // A running bulb or interval sequence must go on while the app is in the background, so
        // the session is asked to stay busy.
        if (session != null && (bulbActive || intervalActive)) {
            session.keepBusyInBackground();
        }
        super.onStop();
    }

    @Override
    public void startBulbTimer(int seconds, int shots, boolean startNow, boolean continuous, int pause) {
        if (shots > 0 && (seconds > 0 || startNow)) {
            logCameraAction("startTimerBulb", "i:" + seconds + " n:" + shots + " s:" + startNow + " u:" + continuous + " b:" + pause);
            bulbActive = true;
            this.bulbShotsLeft = shots;
            this.bulbContinuous = continuous;
            this.bulbPause = pause;
            bulbCountdownText.setVisibility(View.VISIBLE);
            bulbCountText.setVisibility(View.VISIBLE);
            bulbCountText.setText("" + this.bulbShotsLeft);
            // The countdown is shown in seconds with one decimal: 5 seconds gives 50 tenths, shown
            // as "5.0".
            long tenths = seconds * 10;
            if (startNow) {
                bulbCountdownText.setText("0.0");
            } else {
                bulbCountdownText.setText("" + tenths / 10.0);
            }
            CountDownTimer timer = bulbTimer = new CountDownTimer(seconds * 1000, 100L) {
                @Override
                public void onFinish() {
                    LiveViewActivity.this.bulbCountdownText.setText("0.0");
                    LiveViewActivity.this.triggerBulbShot();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division first drops everything below a tenth, then the division by
                    // 10.0 gives one decimal: 4370 ms gives 43, shown as "4.3".
                    String text = "" + millisUntilFinished / 100L / 10.0;
                    String padded = text.endsWith(".1") ? text + " " : text;
                    LiveViewActivity.this.bulbCountdownText.setText(padded);
                }
            };
            if (startNow) {
                triggerBulbShot();
            } else {
                timer.start();
            }
        }
    }

    @Override
    public void onConnected() {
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

    @Override
    public void onDisconnected() {
        cameraController.onSelectionChanged(isoList, apertureList);
    }

    @Override
    public void onPropertyListChanged(short property, ArrayList<Integer> values) {
        // Assumes a session exists. Events that arrive after the connection is lost are ignored.
        if (!ConnectActivity.cameraSession.isConnected()) {
            return;
        }
        // A true result means the controller has fully handled this property, so none of the
        // controls below are touched.
        if (cameraController.handlePropertyList(property, values)) {
            return;
        }
        short bracketingProperty = cameraController.getBracketingProperty();
        if (property == bracketingProperty) {
            if ((bracketSteps = cameraController.getBracketSteps()) != null) {
                int value = currentBracket = cameraController.getBatteryLevel();
                // indexOf gives -1 when the reported value is not among the bracket steps.
                bracketingView.setBracketing(bracketSteps.indexOf(value));
            } else {
                bracketingView.setBracketing(0);
            }
        }
        // set when the control for the changed property was hidden before
        int relayout;
        if (property == cameraController.getShutterProperty()) {
            relayout = shutterWheel.getVisibility() != View.VISIBLE ? 1 : 0;
            updateShutterWheel();
        } else {
            relayout = 0;
        }
        if (property == cameraController.getIsoProperty()) {
            relayout = isoWheel.getVisibility() != View.VISIBLE ? 1 : 0;
            updateIsoWheel();
        }
        if (property == cameraController.getExposureProperty()) {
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
        if (property == cameraController.getFocusProperty()) {
            relayout = focusButton.getVisibility() != View.VISIBLE ? 1 : 0;
            focusAdapter.refresh();
            updateFocusButton();
        }
        if (property == cameraController.getWbProperty()) {
            relayout = wbButton.getVisibility() != View.VISIBLE ? 1 : 0;
            wbAdapter.refresh();
            updateWbButton();
        }
        if (property == cameraController.getMeteringProperty()) {
            relayout = meteringButton.getVisibility() != View.VISIBLE ? 1 : 0;
            this.meteringAdapter.refresh();
            updateMeteringButton();
        }
        if (property == cameraController.getDriveProperty()) {
            relayout = driveButton.getVisibility() != View.VISIBLE ? 1 : 0;
            driveAdapter.refresh();
            updateDriveButton();
        }
        if (property == cameraController.getListProperty()) {
            relayout = recordButton.getVisibility() != View.VISIBLE ? 1 : 0;
            RecyclerView listIf1 = (RecyclerView) findViewById(R.id.listIf1);
            RecyclerView listIf2 = (RecyclerView) findViewById(R.id.listIf2);
            listIf1.setAdapter(isoList = cameraController.getIsoList());
            listIf2.setAdapter(this.apertureList = cameraController.getApertureList());
            recordButton.setEnabled(cameraController.isValidRange(isoList, this.apertureList));
            if (autoRefresh) {
                cameraController.swapSelection(isoList, this.apertureList);
            }
            cameraController.isInFocus();
        }
        if (property == cameraController.getAeProperty()) {
            relayout = aeButton.getVisibility() != View.VISIBLE ? 1 : 0;
            aeAdapter.refresh();
            updateAeButton();
        }
        // The controls layout is rebuilt only when a control that was hidden now has a value list.
        // Refreshing an already visible control leaves the layout alone.
        if (relayout != 0) {
            updateControlsLayout();
        }
    }

    @Override
    public void onLensAttached() {
        if (isBracketingReady()) {
            int value = cameraController.getBatteryLevel();
            if (currentBracket != value && bracketSteps != null) {
                // Acts only when the reported value has changed since the last one, so repeated
                // events do not restart the overlay hide.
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

    protected boolean isBracketingReady() {
        if (bracketSteps != null) {
            BaseCameraController controller = cameraController;
            if (controller != null && controller.isAeLocked()) {
                return true;
            }
        }
        return false;
    }

    protected boolean canUseBracketing() {
        ArrayList<Integer> list = shutterValues;
        // Needs more than two shutter values as well as a controller that accepts the current AF
        // mode.
        if (list != null && list.size() > 2) {
            BaseCameraController controller = cameraController;
            if (controller != null && (controller.isFlashReady(currentAfMode) || cameraController.trySetIso(currentAfMode))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getImageCount() {
        ArrayList<Integer> list = isoValues;
        if (list != null && isoWheel != null) {
            // -2 stands for no count, both when there is no list and when it is empty.
            if (list.size() == 0) {
                return -2;
            }
            // The wheel's selected position must be a valid index into isoValues.
            return isoValues.get(isoWheel.getSelectedPosition()).intValue();
        }
        return -2;
    }

    @Override
    public void showError(String message) {
        // Errors are only sent to event tracking under "Lv". Nothing is shown to the user.
        ConnectActivity.trackEvent("Lv", message);
    }

    /**
     * Shows camera thumbnails fetched from the shared session at bind time. That session must
     * exist while the list is bound.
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
                // Only thumbnails that have a bitmap get a click handler.
                holder.image.setOnClickListener(view -> adapter.onThumbClicked(imageId, view));
            } else {
                holder.image.setImageBitmap(null);
            }
        }

        @Override
        public ThumbnailAdapter.ThumbHolder onCreateViewHolder(ViewGroup group, int viewType) {
            ThumbImageView image = new ThumbImageView(context);
            // Each thumbnail is 90 by 60 dp with a 1 dp margin on all sides. The 2 px top padding
            // is in pixels, not dp.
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

        /**
         * The chosen button is disabled to mark it as selected, and the one chosen before is
         * enabled again, so at most one button appears selected.
         */
        private void onButtonSelected(ButtonListAdapter.ButtonHolder holder, View view) {
            ImageButton button = (ImageButton) view;
            button.setEnabled(false);
            View previous = selectedButton;
            if (previous != null) {
                previous.setEnabled(true);
            }
            selectedButton = button;
            // Records the adapter position before the settings are applied, because
            // applyInfoScreenSettings reads the selection.
            selectedIndex = holder.getAdapterPosition();
            activity.applyInfoScreenSettings();
        }

        int getSelectedIndex() {
            return selectedIndex;
        }

        @Override
        public void onBindViewHolder(ButtonListAdapter.ButtonHolder holder, int position) {
            // The button at the stored index is marked as selected again when it is bound, so the
            // mark survives scrolling.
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
            // Buttons are 60 by 40 dp with a 3 dp margin.
            ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    60.0F, activity.getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0F, activity.getResources().getDisplayMetrics()));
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
     * Lists the values the session offers for one camera property. A tap sets that value on the
     * camera and a long press shows its label.
     */
    class PropertyAdapter extends RecyclerView.Adapter<PropertyAdapter.PropertyHolder> {
        private short propertyId;
        private String propertyName;
        private ArrayList<Integer> values;

        PropertyAdapter(short id, String name) {
            propertyId = id;
            propertyName = name;
            // The value list may be null, and getItemCount then reports no items.
            values = ConnectActivity.cameraSession.getPropertyValues(id);
        }

        private void onPropertySet(String message, short code) {
            // Only code 8193 refreshes all controls and shows the label as a toast. Any other code
            // opens an error dialog, and only while the activity is not finishing and may still
            // navigate.
            if (code == 8193) {
                LiveViewActivity.this.refreshAllUi();
                LiveViewActivity.this.showToastMessage(message, 0);
            } else if (!LiveViewActivity.this.isFinishing() && LiveViewActivity.this.canNavigate) {
                GridActivity.showErrorDialog(LiveViewActivity.this, code);
            }
        }

        private void onValueClick(Integer value, View view) {
            if (LiveViewActivity.this.cameraController == null) {
                return;
            }
            if (ConnectActivity.cameraSession == null) {
                return;
            }
            // An open bottom panel is closed before the setting is sent.
            if (LiveViewActivity.this.bottomPanelOpen) {
                LiveViewActivity.this.bottomPanelAnimator.start();
                LiveViewActivity.this.bottomPanelOpen = false;
                LiveViewActivity.this.updateOverlayPanel();
            }
            String label = LiveViewActivity.this.cameraController.getValueLabel(propertyId, value);
            LiveViewActivity.this.logCameraAction("set " + propertyName, label);
            PropertyAdapter adapter = this;
            // The label is captured now so the toast shows the value that was asked for, whatever
            // the property holds when the result arrives.
            LiveViewActivity.this.cameraController.setSettingAsync(propertyId, value, code -> adapter.onPropertySet(label, code));
        }

        private boolean onValueLongClick(Integer value, PropertyAdapter.PropertyHolder holder, View view) {
            if (LiveViewActivity.this.cameraController == null) {
                return true;
            }
            String label = LiveViewActivity.this.cameraController.getValueLabel(propertyId, value);
            // The tooltip closes on a touch inside or outside, or after 4000 ms.
            Tooltip.make(holder.context,
                    new Tooltip.Builder()
                    .anchor(holder.button, Tooltip.Gravity.BOTTOM)
                    .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true, false), 4000L).activateDelay(0L)
                    .showDelay(0L).text(label).maxWidth(600).withArrow(true).withOverlay(false)
                    .withStyleId(R.style.ToolTipLayoutCustomStyle).build()).show();
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

        @Override
        public void onBindViewHolder(PropertyAdapter.PropertyHolder holder, int position) {
            Integer value = values.get(position);
            // A null value in the list leaves the holder as it was last bound.
            if (value != null) {
                Drawable icon = LiveViewActivity.this.cameraController.getValueIcon(propertyId, value);
                holder.button.setImageDrawable(icon);
                holder.button.setBackgroundDrawable(LiveViewActivity.this.getResources()
                        .getDrawable(R.drawable.button_background));
                if (icon == null) {
                    holder.button.setOnLongClickListener(null);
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
         * Reads the value list from the session again and redraws every item, since the whole list
         * may have changed.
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

    private enum InfoScreen {
        Full,
        Histogram,
        Horizont,
        Empty,
        Simple
    }
}
