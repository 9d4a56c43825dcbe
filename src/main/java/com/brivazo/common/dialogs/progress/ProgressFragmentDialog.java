/*
 * Shows a modal, indeterminate progress dialog whose title and message travel in the fragment's
 * arguments. The arguments survive re-creation of the fragment. Build it with newInstance, not the
 * constructor, so that onCreateDialog finds them.
 */
package com.brivazo.common.dialogs.progress;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

public class ProgressFragmentDialog extends DialogFragment
{

    /**
     * Argument keys shared by newInstance, which writes them, and onCreateDialog, which reads them
     * back.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    /**
     * Either value may be null. A null title or message is simply not applied to the dialog.
     */
    public static ProgressFragmentDialog newInstance(String title, String message)
    {
        ProgressFragmentDialog dialog = new ProgressFragmentDialog();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MESSAGE, message);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Stays null if the fragment was created without arguments, so the dialog then shows
        // neither title nor message.
        String title = null;
        String message = null;
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(KEY_TITLE, null);
            message = args.getString(KEY_MESSAGE, null);
        }

        ProgressDialog dialog = new ProgressDialog(getActivity());
        if (message != null)
            dialog.setMessage(message);
        if (title != null)
            dialog.setTitle(title);
        // Shows a spinner with no percentage. Because cancelable is false, the back key and
        // outside touches cannot dismiss it, so the caller must dismiss the fragment itself.
        dialog.setIndeterminate(true);
        setCancelable(false);
        return dialog;
    }
}
