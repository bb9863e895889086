/*
 * Builds a flash settings dialog that shows the camera controller's flash state and writes each
 * user change straight back to its FlashControl. setController must run before the dialog is
 * shown, since onCreateView reads both the controller and its FlashControl. onCreateView builds
 * two rows of mode buttons through ButtonAdapter and three WheelViews, each backed by a list of
 * integer codes that matches its labels by index, and then calls refreshViews to copy the current
 * settings into the widgets. Device events dismiss the dialog or refresh it. Every close path
 * (close button, cancel, device reset, configuration change) also calls the activity's onReady, so
 * the hosting activity must implement BaseCameraController.ControllerListener.
 */
package app.flash;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrovik.commonlib.views.WheelView;

import app.camera3.BaseCameraController;
import app.camera.DeviceEventListener;
import app.properties.CameraValue;

import com.ralrovik.cameraconnectcast.aic.R;

import java.util.ArrayList;

public class FlashDialogFragment extends DialogFragment implements DeviceEventListener {
    private SharedPreferences prefs;
    private RecyclerView modeRecycler;
    private RecyclerView syncRecycler;
    private CheckBox firingCheckBox;
    private WheelView compWheel;
    private WheelView zoomWheel;
    private WheelView factorWheel;
    /**
     * Codes for each wheel position; index i in each list is the value for item i of the matching
     * wheel, so the lists and their label lists must stay the same length and order.
     */
    private ArrayList<Integer> compValues;
    private ArrayList<Integer> zoomValues;
    private ArrayList<Integer> factorValues;
    private ButtonAdapter modeAdapter;
    private ButtonAdapter syncAdapter;
    private BaseCameraController controller;
    private BaseCameraController.FlashControl settings;
    /**
     * When true (the default), onDeviceReset closes the dialog; setDismissOnChange turns that off.
     */
    private boolean dismissOnChange = true;

    private void onCloseClick(View view) {
        requireDialog().dismiss();
        ((BaseCameraController.ControllerListener)getActivity()).onReady();
    }

    private void onFiringChanged(CompoundButton buttonView, boolean isChecked) {
        // Reports the new state as a name and value pair through the controller's reportError
        // before writing the setting.
        controller.reportError("set firing", "" + isChecked);
        settings.setFlashEnabled(isChecked);
    }

    private void selectTtlMode() {
        settings.setFlashModeValue(BaseCameraController.FlashControl.FlashMode.TTL);
    }

    private void selectManualMode() {
        settings.setFlashModeValue(BaseCameraController.FlashControl.FlashMode.M);
    }

    private void selectSync1() {
        settings.setSyncMode(BaseCameraController.FlashControl.SyncMode.Sync1);
    }

    private void selectSync2() {
        settings.setSyncMode(BaseCameraController.FlashControl.SyncMode.Sync2);
    }

    private void selectSyncH() {
        settings.setSyncMode(BaseCameraController.FlashControl.SyncMode.SyncH);
    }

    /**
     * Maps the wheel index to its code and stores it as the flash channel; for example, index 3
     * picks FlashComp_n2.code, and index 9 picks FlashComp_0.code.
     */
    private void onCompSelected(int selected, int previous) {
        int value = compValues.get(selected);
        settings.setFlashChannel(value);
        controller.reportError("set comp", "" + value);
    }

    /**
     * Index 2 gives the value 5, and the label "28mm" is the text reported. The label list is
     * passed in because this wheel's labels are fixed text and not built from compValues.
     */
    private void onZoomSelected(ArrayList<String> values, int selected, int previous) {
        int value = zoomValues.get(selected);
        settings.setPower(value);
        controller.reportError("set zoom", values.get(selected));
    }

    /**
     * Index 3 gives the value 40, shown on the wheel as "32"; index 18 gives 0, shown as "1/1".
     */
    private void onFactorSelected(int selected, int previous) {
        int value = factorValues.get(selected);
        settings.setBrightness(value);
        controller.reportError("set factor", "" + value);
    }

    /**
     * Pushes the current FlashControl state into every widget; it runs once at the end of
     * onCreateView and again whenever the watched property changes.
     */
    private void refreshViews() {
        firingCheckBox.setChecked(settings.isFlashEnabled());

        BaseCameraController.FlashControl.FlashMode flashMode = settings.getFlashMode();

        // In TTL the compensation wheel is shown and the factor wheel is removed from layout; in M
        // the compensation wheel becomes INVISIBLE, so it keeps its space while the factor wheel
        // appears. Any other mode matches neither branch and leaves the buttons and wheels as they
        // were.
        if (flashMode == BaseCameraController.FlashControl.FlashMode.TTL) {
            modeAdapter.setSelectedIndex(0);
            compWheel.setVisibility(View.VISIBLE);
            factorWheel.setVisibility(View.GONE);
        }

        if (flashMode == BaseCameraController.FlashControl.FlashMode.M) {
            modeAdapter.setSelectedIndex(1);
            compWheel.setVisibility(View.INVISIBLE);
            factorWheel.setVisibility(View.VISIBLE);
        }

        BaseCameraController.FlashControl.SyncMode syncMode = settings.getSync();

        // Sync indexes 0, 1 and 2 follow the order the sync buttons are added in onCreateView;
        // changing that order means changing these indexes too.
        if (syncMode == BaseCameraController.FlashControl.SyncMode.Sync1) {
            syncAdapter.setSelectedIndex(0);
        }

        if (syncMode == BaseCameraController.FlashControl.SyncMode.Sync2) {
            syncAdapter.setSelectedIndex(1);
        }

        if (syncMode == BaseCameraController.FlashControl.SyncMode.SyncH) {
            syncAdapter.setSelectedIndex(2);
        }

        int comp = settings.getChannel();
        // indexOf returns -1 when the camera value is not in the list, and in that case the wheel
        // keeps its current position.
        int compIndex = compValues.indexOf(comp);
        if (compIndex >= 0) {
            compWheel.selectIndex(compIndex);
        }

        // The zoom wheel is positioned from getBrightness, and the factor wheel below from
        // getDelay.
        int zoom = settings.getBrightness();
        int zoomIndex = zoomValues.indexOf(zoom);
        if (zoomIndex >= 0) {
            zoomWheel.selectIndex(zoomIndex);
        }

        int factor = settings.getDelay();
        int factorIndex = factorValues.indexOf(factor);

        if (factorIndex >= 0) {
            factorWheel.selectIndex(factorIndex);
        }
    }

    // DeviceEventListener
    @Override
    public void onDeviceReset() {
        // Closes the dialog and hands control back to the activity only if dismissal on change has
        // not been turned off.
        if (dismissOnChange) {
            dismiss();
            ((BaseCameraController.ControllerListener)getActivity()).onReady();
        }
    }

    /** Refreshes the views when the watched property reports a new value.
     @param propertyCode property code
     @param value new value */
    @Override
    public void onPropertyValue(short propertyCode, int value) {
        // Any other property code is ignored.
        if (propertyCode == -11829) {
            refreshViews();
        }
    }

    public void setDismissOnChange(boolean dismissOnChange) {
        this.dismissOnChange = dismissOnChange;
    }

    public void setController(BaseCameraController controller) {
        this.controller = controller;
        // Caches the controller's FlashControl; every setter and getter in this fragment goes
        // through this object.
        this.settings = controller.getFlashControl();
    }

    public void showFor(AppCompatActivity activity) {
        setStyle(0, android.R.style.Theme_Holo);
        // Holo theme with no frame style; show only commits the transaction.
        show(activity.getSupportFragmentManager(), null);

        FragmentManager fragmentManager = getFragmentManager();
        // Running the pending transactions right away creates the dialog, so requireDialog below
        // does not fail.
        fragmentManager.executePendingTransactions();

        // copy system UI visibility from the activity
        requireDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        // Clears the not-focusable flag set in onCreateDialog; it is cleared only after the
        // activity's system UI visibility has been copied onto the dialog window.
        requireDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached when the dialog is cancelled, such as with the back key, since touches outside
        // are set not to cancel it.
        super.onCancel(dialog);
        ((BaseCameraController.ControllerListener)getActivity()).onReady();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The dialog is closed rather than rebuilt for the new configuration, and the activity is
        // told it is ready before the superclass handles the change.
        dismiss();
        ((BaseCameraController.ControllerListener)getActivity()).onReady();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates into the container the DialogFragment supplies.
        View view = inflater.inflate(R.layout.dialog_flash, container);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final FlashDialogFragment self = this;

        Button btnClose = (Button) view.findViewById(R.id.closeButton);
        btnClose.setOnClickListener(view1 -> {
            self.onCloseClick(view1);
        });

        firingCheckBox = view.findViewById(R.id.firingCheckBox);
        firingCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            self.onFiringChanged(buttonView, isChecked);
        });
        // The listener is already attached, so if this changes the checkbox state, onFiringChanged
        // runs and writes the same value back to the settings.
        firingCheckBox.setChecked(settings.isFlashEnabled());

        // modes
        modeRecycler = view.findViewById(R.id.modeRecycler);
        modeRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        Resources res = getContext().getResources();
        ArrayList<ModeItem> items = new ArrayList<ModeItem>();
        // Position 0 is TTL and 1 is M, matching the indexes refreshViews selects.
        items.add(new ModeItem(res.getDrawable(R.drawable.ttlIcon), () -> self.selectTtlMode(), "TTL"));
        items.add(new ModeItem(res.getDrawable(R.drawable.manualIcon), () -> self.selectManualMode(), "M"));
        // The adapter starts with index 0 selected until refreshViews sets the real mode.
        modeAdapter = new ButtonAdapter(getActivity(), controller, items);
        modeRecycler.setAdapter(modeAdapter);

        // sync
        syncRecycler = view.findViewById(R.id.syncRecycler);
        syncRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        items = new ArrayList<ModeItem>();
        items.add(new ModeItem(res.getDrawable(R.drawable.sync1Icon), () -> self.selectSync1(), "Sync1"));
        items.add(new ModeItem(res.getDrawable(R.drawable.sync2Icon), () -> self.selectSync2(), "Sync2"));
        items.add(new ModeItem(res.getDrawable(R.drawable.syncHIcon), () -> self.selectSyncH(), "SyncH"));
        syncAdapter = new ButtonAdapter(getActivity(), controller, items);
        syncRecycler.setAdapter(syncAdapter);

        // comp wheel
        compWheel = view.findViewById(R.id.compWheel);
        compValues = new ArrayList<Integer>();
        // Ordered from the most negative compensation to the most positive; the labels come from
        // the controller in this same order.
        compValues.add(CameraValue.FlashComp_n3.code);
        compValues.add(CameraValue.FlashComp_n2_2by3.code);
        compValues.add(CameraValue.FlashComp_n2_1by3.code);
        compValues.add(CameraValue.FlashComp_n2.code);
        compValues.add(CameraValue.FlashComp_n1_2by3.code);
        compValues.add(CameraValue.FlashComp_n1_1by3.code);
        compValues.add(CameraValue.FlashComp_n1.code);
        compValues.add(CameraValue.FlashComp_n2by3.code);
        compValues.add(CameraValue.FlashComp_n1by3.code);
        compValues.add(CameraValue.FlashComp_0.code);
        compValues.add(CameraValue.FlashComp_1by3.code);
        compValues.add(CameraValue.FlashComp_2by3.code);
        compValues.add(CameraValue.FlashComp_1.code);
        compValues.add(CameraValue.FlashComp_1_1by3.code);
        compValues.add(CameraValue.FlashComp_1_2by3.code);
        compValues.add(CameraValue.FlashComp_2.code);
        compValues.add(CameraValue.FlashComp_2_1by3.code);
        compValues.add(CameraValue.FlashComp_2_2by3.code);
        compValues.add(CameraValue.FlashComp_3.code);

        ArrayList<String> compLabels = new ArrayList<String>();

        for (int code : compValues) {
            // The controller turns each code into display text for the property code passed here.
            compLabels.add(controller.getValueLabel((short) -12256, code));
        }

        compWheel.setItems(compLabels);

        compWheel.setOnWheelItemSelectedListener ((selected, previous) -> {
            self.onCompSelected(selected, previous);
        });

        // zoom wheel
        zoomWheel = view.findViewById(R.id.zoomWheel);
        zoomValues = new ArrayList<Integer>();
        // Each code lines up with the label at the same index in zoomLabels, so the first entry is
        // labelled "A".
        zoomValues.add(14);
        zoomValues.add(3);
        zoomValues.add(5);
        zoomValues.add(7);
        zoomValues.add(9);
        zoomValues.add(11);
        zoomValues.add(13);
        zoomValues.add(15);
        ArrayList<String> zoomLabels = new ArrayList<String>();
        zoomLabels.add("A");
        zoomLabels.add("24mm");
        zoomLabels.add("28mm");
        zoomLabels.add("35mm");
        zoomLabels.add("50mm");
        zoomLabels.add("70mm");
        zoomLabels.add("80mm");
        zoomLabels.add("105mm");
        zoomWheel.setItems(zoomLabels);

        zoomWheel.setOnWheelItemSelectedListener ((selected, previous) -> {
            self.onZoomSelected(zoomLabels, selected, previous);
        });

        // factor wheel
        factorWheel = view.findViewById(R.id.factorWheel);
        factorValues = new ArrayList<Integer>();
        // Codes run from 48 down to 0 and line up by index with factorLabels. The "." labels mark
        // positions between the numbered marks.
        factorValues.add(48);
        factorValues.add(45);
        factorValues.add(42);
        factorValues.add(40);
        factorValues.add(37);
        factorValues.add(34);
        factorValues.add(32);
        factorValues.add(29);
        factorValues.add(26);
        factorValues.add(24);
        factorValues.add(21);
        factorValues.add(18);
        factorValues.add(16);
        factorValues.add(13);
        factorValues.add(10);
        factorValues.add(8);
        factorValues.add(5);
        factorValues.add(2);
        factorValues.add(0);

        ArrayList<String> factorLabels = new ArrayList<String>();
        factorLabels.add("64");
        factorLabels.add(".");
        factorLabels.add(".");
        factorLabels.add("32");
        factorLabels.add(".");
        factorLabels.add(".");
        factorLabels.add("16");
        factorLabels.add(".");
        factorLabels.add(".");
        factorLabels.add("1/8");
        factorLabels.add(".");
        factorLabels.add(".");
        factorLabels.add("1/4");
        factorLabels.add(".");
        factorLabels.add(".");
        factorLabels.add("1/2");
        factorLabels.add(".");
        factorLabels.add(".");
        factorLabels.add("1/1");

        factorWheel.setItems(factorLabels);

        factorWheel.setOnWheelItemSelectedListener ((selected, previous) -> {
            self.onFactorSelected(selected, previous);
        });

        // Runs after all lists and listeners are in place, because refreshViews reads compValues,
        // zoomValues and factorValues and drives both adapters.
        refreshViews();
        ((BaseCameraController.ControllerListener)getActivity()).onSettingAvailable(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        ((BaseCameraController.ControllerListener)getActivity()).onSettingUpdated(this);
        // Before the view is torn down, the activity is told through onSettingUpdated, as a
        // counterpart to onSettingAvailable in onCreateView.
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // hide the title area
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int orientation = getResources().getConfiguration().orientation;
        boolean landscape =  orientation == Configuration.ORIENTATION_LANDSCAPE;
        // 350 dp converted to pixels for this screen; at a density of 2.0 this is 700 px. The
        // fixed height is used only in portrait, while landscape wraps its content.
        int defaultHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350,
                getResources().getDisplayMetrics()));

        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, landscape ?
                WindowManager.LayoutParams.WRAP_CONTENT : defaultHeight);
        // Touches outside do not cancel the dialog; only the close button, cancel or the events
        // above close it.
        dialog.setCanceledOnTouchOutside(false);

        // dim the background, make the dialog translucent and let touches outside reach the
        // window behind the dialog
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0.5f;
        layoutParams.alpha = (float) 0.9;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // This flag stays set until showFor clears it after the dialog is on screen.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        dialog.getWindow().setAttributes(layoutParams);

        return dialog;
    }

    /**
     * A single mode button: the icon drawn on it, the action run when it is tapped, and the label
     * reported through the controller.
     */
    class ModeItem {
        Drawable icon;
        Runnable action;
        String label;

        ModeItem(Drawable icon, Runnable action, String label) {
            this.icon = icon;
            this.action = action;
            this.label = label;
        }
    }

    /**
     * Shows a horizontal row of ImageButtons where exactly the selected one is disabled, so the
     * disabled button marks the current choice. selectedIndex is the source of truth used when
     * binding, and selectedButton is the view to re-enable on the next click.
     */
    static class ButtonAdapter extends RecyclerView.Adapter<ButtonAdapter.ButtonHolder> {
        private ImageButton selectedButton;
        private Context context;
        private BaseCameraController controller;
        private ArrayList<ModeItem> items;
        private int selectedIndex;

        /**
         * Each row item is a bare ImageButton, with no layout file.
         */
        public class ButtonHolder extends RecyclerView.ViewHolder {
            public ImageButton button;

            public ButtonHolder(ImageButton button) {
                super(button);
                this.button = button;
            }
        }

        public ButtonAdapter(Context context, BaseCameraController controller, ArrayList<ModeItem> items) {
            this.context = context;
            this.controller = controller;
            this.items = items;
            this.selectedIndex = 0;
        }

        /**
         * The tapped button is disabled and the previous one re-enabled before the item's action
         * runs, so the row shows the new choice even though the setting is written afterwards.
         */
        private void onItemClicked(int position, View view) {
            ImageButton button = (ImageButton) view;
            button.setEnabled(false);

            if (selectedButton != null) {
                selectedButton.setEnabled(true);
            }
            selectedButton = button;
            selectedIndex = position;
            items.get(position).action.run();

            controller.reportError("set mode", items.get(position).label);
        }

        @Override
        public ButtonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageButton button = new ImageButton(parent.getContext());

            // Every button is 45 by 40 dp with a 3 dp margin on each side, so each takes 51 by 46
            // dp in the row.
            int width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45,
                    context.getResources().getDisplayMetrics()));

            int height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                    context.getResources().getDisplayMetrics()));

            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(width, height);

            int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                    context.getResources().getDisplayMetrics()));

            layoutParams.setMargins(margin, margin, margin, margin);

            button.setLayoutParams(layoutParams);
            return new ButtonHolder(button);
        }

        @Override
        public void onBindViewHolder(ButtonHolder holder, int position) {
            final int finalPosition = position;

            // Binding is where the disabled state comes from selectedIndex, so after
            // setSelectedIndex the rebind moves the disabled state and updates selectedButton.
            if (position == selectedIndex) {
                holder.button.setEnabled(false);
                selectedButton = holder.button;
            }
            else {
                holder.button.setEnabled(true);
            }

            holder.button.setImageDrawable(items.get(position).icon);
            holder.button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonBackground));
            // The position captured at bind time is the one used by onItemClicked and passed to
            // the item's action.
            holder.button.setOnClickListener(v -> onItemClicked(finalPosition, v));
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            // Rebinds every item, because both the old and the new selected button have to change
            // their enabled state.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            return items == null ? 0 : items.size();
        }
    }
}
