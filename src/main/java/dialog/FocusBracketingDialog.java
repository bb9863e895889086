/*
 * Collects a focus step and a shot count for bracketing. The host activity must implement
 * BaseCameraController.ControllerListener, because Start and every dismissal cast getActivity to
 * that type. setBracketingInfo and setEditable take effect only if called before onCreateView,
 * which reads them once. showFor runs the pending fragment transaction, so the dialog is attached
 * when it returns. Start reads both fields, calls onSizeChanged and then dismisses, and that
 * dismissal leads to onReady.
 */
package dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.camera3.BaseCameraController;

import com.ralrovik.cameraconnectcast.aic.R;

/**
 * Focus bracketing: the focus step and the number of shots. Start hands them to the host's
 * ControllerListener.onSizeChanged(step, count); every close path calls onReady.
 */
public class FocusBracketingDialog extends DialogFragment {
    private String bracketingInfo;
    /**
     * Enables or disables only the info text; the step and count inputs stay editable.
     */
    private boolean editable = true;

    /** The camera's current aperture, as the controller labels it, shown with the settings. */
    public void setBracketingInfo(String bracketingInfo) {
        this.bracketingInfo = bracketingInfo;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void showFor(AppCompatActivity activity) {
        show(activity.getSupportFragmentManager(), null);
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Empty, non-numeric or out-of-range text yields the fallback; " 3 " parses to 3 after
     * trimming.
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
        int step = number(root.findViewById(R.id.et_fb_step), 1);
        // An unreadable step or count becomes 1.
        int count = number(root.findViewById(R.id.et_fb_count), 1);
        ((BaseCameraController.ControllerListener) getActivity()).onSizeChanged(step, count);
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_focus_bracketing, container);
        ((TextView) view.findViewById(R.id.tv_fb_info)).setText(bracketingInfo);
        view.findViewById(R.id.tv_fb_info).setEnabled(editable);
        view.findViewById(R.id.btn_fb_start).setOnClickListener(this::onStartClick);
        view.findViewById(R.id.btn_fb_cancel).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Start, Cancel and a system dismissal all end here; after detachment there is no host to
        // notify.
        if (getActivity() != null) ((BaseCameraController.ControllerListener) getActivity()).onReady();
    }
}
