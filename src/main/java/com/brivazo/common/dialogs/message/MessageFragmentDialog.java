/*
 * Shows an alert with an optional title, message and error text, using the framework
 * DialogFragment and AlertDialog. The static factories store the strings in the fragment's
 * arguments, and onCreateDialog reads them back, so the dialog's content is rebuilt from arguments
 * whenever the fragment is recreated. An error text, when present, goes into a custom inflated
 * view.
 */
package com.brivazo.common.dialogs.message;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.application.taf.wear.commun.R;

public class MessageFragmentDialog extends DialogFragment {

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_ERROR_MESSAGE = "errorMessage";

    public static MessageFragmentDialog newInstance(String title, String message) {
        MessageFragmentDialog messageFragmentDialog = new MessageFragmentDialog();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        messageFragmentDialog.setArguments(args);

        return messageFragmentDialog;
    }

    /**
     * Same as the two-argument factory, plus an error text that makes the dialog inflate its error
     * view.
     */
    public static MessageFragmentDialog newInstance(String title, String message, String errorMessage) {
        MessageFragmentDialog messageFragmentDialog = new MessageFragmentDialog();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_ERROR_MESSAGE, errorMessage);
        messageFragmentDialog.setArguments(args);

        return messageFragmentDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }




    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String message = null;
        String title = null;
        String errorMessage = null;
        Bundle args = getArguments();

        // With no arguments all three strings stay null, giving a dialog with only the Ok button.
        if (args != null) {
            message = args.getString(KEY_MESSAGE, null);
            title = args.getString(KEY_TITLE, null);
            errorMessage = args.getString(KEY_ERROR_MESSAGE, null);
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        if(errorMessage != null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            // Inflated without a parent because the builder attaches the view to the dialog; the
            // text is set only if the layout has the expected TextView.
            View view = layoutInflater.inflate(R.layout.dialog_alert_error, null);
            TextView errorTextView = view.findViewById(R.id.errorTextView);
            if (errorTextView != null) {
                errorTextView.setText(errorMessage);
            }
            builder.setView(view);
        }

        if(message != null) {
            builder.setMessage(message);
        }

        // Cancelable is set explicitly only when a title exists; otherwise the builder's own
        // setting applies.
        if(title != null) {
            builder.setCancelable(true);
        }

        // The label is a fixed string, not a resource, and the click only closes the dialog.
        builder.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());

        return builder.create();
    }
}
