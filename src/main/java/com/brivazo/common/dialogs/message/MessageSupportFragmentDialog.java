/*
 * Shows an alert with an optional title, message and error text, for hosts using the
 * support-library DialogFragment, with the support AlertDialog. The factories put the strings into
 * the fragment's arguments, and onCreateDialog reads them back, so recreation after a
 * configuration change rebuilds the same content. Given an error text, the dialog inflates a
 * custom view to show it.
 */
package com.brivazo.common.dialogs.message;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.application.taf.wear.commun.R;

public class MessageSupportFragmentDialog extends DialogFragment {

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_ERROR_MESSAGE = "errorMessage";

    public static MessageSupportFragmentDialog newInstance(String title, String message) {
        MessageSupportFragmentDialog messageFragmentDialog = new MessageSupportFragmentDialog();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        messageFragmentDialog.setArguments(args);

        return messageFragmentDialog;
    }

    /**
     * Adds an error text to the two-argument form; its presence makes onCreateDialog inflate the
     * error layout.
     */
    public static MessageSupportFragmentDialog newInstance(String title, String message, String errorMessage) {
        MessageSupportFragmentDialog messageFragmentDialog = new MessageSupportFragmentDialog();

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

        // Missing arguments leave every string null, so the dialog shows only the Ok button.
        if (args != null) {
            message = args.getString(KEY_MESSAGE, null);
            title = args.getString(KEY_TITLE, null);
            errorMessage = args.getString(KEY_ERROR_MESSAGE, null);
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        if(errorMessage != null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            // The parent is null since the builder attaches the view itself; when the layout lacks
            // the error TextView, the view is still shown but without the text.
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

        // setCancelable(true) is called only for a titled dialog; without a title the builder's
        // own setting is kept.
        if(title != null) {
            builder.setCancelable(true);
        }

        // The button label is a hard-coded string rather than a resource, and pressing it only
        // dismisses the dialog.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
