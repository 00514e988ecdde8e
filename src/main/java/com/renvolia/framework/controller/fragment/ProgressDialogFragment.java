package com.renvolia.framework.controller.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog (a spinner with a message) as a support DialogFragment. Call init before
 * show; the dialog cannot be cancelled by the user, the caller dismisses it.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE = "title";
    private static final String KEY_ICON = "icon";

    /**
     * @param title  null for none
     * @param iconId a drawable resource, or 0 for none
     */
    public void init(String message, String title, int iconId) {
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_TITLE, title);
        args.putInt(KEY_ICON, iconId);
        // Arguments are restored when the fragment is re-created, so onCreateDialog reads the
        // values from them rather than from fields.
        setArguments(args);
        // The flag is kept by the fragment, so back presses and outside touches never dismiss the
        // dialog it creates.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        Bundle args = getArguments();
        // Null when init was never called; the dialog then shows with no message.
        if (args != null) {
            dialog.setMessage(args.getString(KEY_MESSAGE));
            // A null title and an icon of 0 mean none, so those setters are skipped.
            if (args.getString(KEY_TITLE) != null) {
                dialog.setTitle(args.getString(KEY_TITLE));
            }
            if (args.getInt(KEY_ICON) != 0) {
                dialog.setIcon(args.getInt(KEY_ICON));
            }
        }
        return dialog;
    }
}
