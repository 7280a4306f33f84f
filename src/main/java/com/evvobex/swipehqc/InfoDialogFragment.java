package com.evvobex.swipehqc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * A dialog with a title and a text, such as a screen's help, given as the arguments
 * com.telrevik.extra.EXTRA_TITLE and com.telrevik.extra.EXTRA_CONTENT.
 */
public class InfoDialogFragment extends SherlockDialogFragment {
    public static final String EXTRA_TITLE = "com.telrevik.extra.EXTRA_TITLE";
    public static final String EXTRA_CONTENT = "com.telrevik.extra.EXTRA_CONTENT";

    public InfoDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(EXTRA_TITLE))
                .setMessage(args.getString(EXTRA_CONTENT))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
