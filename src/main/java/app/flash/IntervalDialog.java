/*
 * A dialog for timer, interval and bulb settings. The caller sets its fields through the setters
 * and then calls showFor. onCreateView wires the two buttons. Start reads the fields, falling back
 * to defaults for bad input, and passes the values to the host before dismissing. Every dismissal,
 * from Start, Cancel or the system, goes through onDismiss, which tells the host the dialog is
 * finished.
 */
package app.flash;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.camera3.BaseCameraController;

import com.ralrovik.cameraconnectcast.aic.R;

/**
 * Timer, interval and bulb shooting: the interval in seconds, the number of shots, start at once,
 * and a bulb exposure time. Start hands them to the host's ControllerListener.onExposureChanged.
 * The host activity must implement ControllerListener; every close path calls onReady.
 */
public class IntervalDialog extends DialogFragment {
    /**
     * Read only in onCreateView, so it must be set before the dialog is shown. When it is null,
     * the bulb box stays disabled.
     */
    private BaseCameraController controller;
    private int currentValue;
    private int shotsRemaining;
    private boolean dismissOnChange = true;

    public void setController(BaseCameraController controller) {
        this.controller = controller;
    }

    /** The aperture value the camera reported, shown as a hint. */
    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }

    public void setShotsRemaining(int shotsRemaining) {
        this.shotsRemaining = shotsRemaining;
    }

    public void setDismissOnChange(boolean dismissOnChange) {
        this.dismissOnChange = dismissOnChange;
    }

    public void showFor(AppCompatActivity activity) {
        show(activity.getSupportFragmentManager(), null);
        // Runs the show transaction at once, so the fragment is already added when showFor returns
        // rather than on a later main-loop pass.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Trims and parses the text. Input such as "  12 " gives 12, while "", "5s" or an int overflow
     * such as "3000000000" gives the fallback.
     */
    private static int number(EditText text, int fallback) {
        try {
            return Integer.parseInt(text.getText().toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void onStartClick(View view) {
        View root = getView();
        // The fallbacks are an interval of 0, 1 shot and a bulb time of 0, so an empty form still
        // asks for one shot.
        int seconds = number(root.findViewById(R.id.et_interval), 0);
        int shots = number(root.findViewById(R.id.et_shots), 1);
        boolean startNow = ((CheckBox) root.findViewById(R.id.cb_startnow)).isChecked();
        boolean bulb = ((CheckBox) root.findViewById(R.id.cb_bulb)).isChecked();
        int bulbSeconds = number(root.findViewById(R.id.et_bulbtime), 0);
        ((BaseCameraController.ControllerListener) getActivity()).onExposureChanged(seconds, shots, startNow, bulb, bulbSeconds);
        // dismiss() leads to onDismiss, so on this path onExposureChanged always reaches the host
        // before onReady.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_interval, container);
        // With no controller, or one without bulb support, the box cannot be toggled by the user.
        view.findViewById(R.id.cb_bulb).setEnabled(controller != null && controller.supportsBulb());
        view.findViewById(R.id.btn_interval_start).setOnClickListener(this::onStartClick);
        view.findViewById(R.id.btn_interval_cancel).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Once the fragment is detached, getActivity() is null, and the onReady call is skipped.
        if (getActivity() != null) ((BaseCameraController.ControllerListener) getActivity()).onReady();
    }
}
