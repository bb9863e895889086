package com.ralrovik.cameraconnectcast.helper.directoryselector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.Arrays;

/**
 * Folder picker for when the system's document tree picker cannot be started: lists the
 * sub-folders of the current folder ("..", the parent, first); OK picks the current folder.
 */
public class DirectorySelectorDialog extends DialogFragment {

    public interface Callback {
        void onCancel();

        void onDirectorySelected(File dir);
    }

    private File current;
    private int themeRes;
    private Callback callback;
    private ArrayAdapter<String> adapter;

    public static DirectorySelectorDialog create(String initialPath, int themeRes, Callback callback) {
        DirectorySelectorDialog dialog = new DirectorySelectorDialog();
        dialog.current = new File(initialPath);
        dialog.themeRes = themeRes;
        dialog.callback = callback;
        return dialog;
    }

    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    /**
     * Recreated by the system (a rotation), the dialog has no folder and no callback to answer:
     * it closes, and the user opens it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        ListView list = new ListView(requireContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File next = position == 0 ? current.getParentFile() : new File(current, adapter.getItem(position));
            if (next != null) {
                current = next;
                listFolders();
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), themeRes)
                .setTitle(current.getAbsolutePath())
                .setView(list)
                .setPositiveButton(android.R.string.ok, (d, which) -> callback.onDirectorySelected(current))
                .setNegativeButton(android.R.string.cancel, (d, which) -> callback.onCancel())
                .create();
        listFolders();
        return dialog;
    }

    /** Back, or a tap outside, cancels as the Cancel button does. */
    @Override
    public void onCancel(DialogInterface dialog) {
        callback.onCancel();
    }

    private void listFolders() {
        File[] dirs = current.listFiles(new DirectoryFilter());
        String[] names = new String[dirs == null ? 0 : dirs.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = dirs[i].getName();
        }
        Arrays.sort(names);
        adapter.clear();
        adapter.add("..");
        adapter.addAll(names);
        if (getDialog() != null) {
            getDialog().setTitle(current.getAbsolutePath());
        }
    }
}
