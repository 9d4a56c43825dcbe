/*
 * Dialog that loads the image file named by the "imgPath" argument with Picasso and lets the user
 * rotate the preview in 90-degree steps either way. Confirming passes the chosen angle to the
 * listener and cancelling calls onCancel, and both then close the dialog. The listener must be set
 * through setOnDialogResultListener before either button is pressed, since it is called without a
 * null check. The window is sized to 320 by 550 density-independent units in onCreateView and
 * again in each onResume.
 */
package com.brivazo.wear.activities;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityModifierUneImage extends DialogFragment {



    /**
     * Receives the outcome: onCancel from cmdNon, or onNewPicture with an angle of 0, 90, 180 or
     * 270 from cmdOui.
     */
    public interface RetourDialogListener {
        void onCancel();

        void onNewPicture( float angle);
    }

    RetourDialogListener onRetourDialogListener;

    public void setOnDialogResultListener(RetourDialogListener onRetourDialogListener){
        this.onRetourDialogListener = onRetourDialogListener;
    }

    private final Logger LOGGER = LoggerFactory.getLogger(ActivityModifierUneImage.class);

    /**
     * Width and height are density-independent units, scaled by the display density in
     * setSizeWindow; at density 2.0 the window becomes 640 by 1100 pixels.
     */
    private int width = 320;
    private int height = 550;
    /**
     * Rotation in degrees shared by both rotate buttons and kept in the range 0 to 270.
     */
    private float angle = 0;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.trace("enter onCreate " + this);
        super.onCreate(savedInstanceState);

        View v = inflater.inflate(R.layout.activity_editing_photo, container);
        String imgPath;

        TextView txtTitle =  (TextView) v.findViewById(R.id.txtTitle);
        txtTitle.setText(MobileApplicationContext.getInstance().getString(R.string.EditerImage));

        final ImageView imageAModifier =  (ImageView) v.findViewById(R.id.imageAModifier);
        final ImageButton cmdNon         =  (ImageButton) v.findViewById(R.id.cmdNon);
        final ImageButton cmdOui         =  (ImageButton) v.findViewById(R.id.cmdOui);
        final ImageButton cmdTourner     =  (ImageButton) v.findViewById(R.id.cmdTourner);
        final ImageButton cmdTournerT     =  (ImageButton) v.findViewById(R.id.cmdTournerT);

        // The "imgPath" argument is required; without it new File receives null and throws.
        imgPath = getArguments().getString("imgPath");

        final Uri uri = Uri.fromFile(new File(imgPath));
        Picasso.get()
                .load(uri)
                .into(imageAModifier);

        // Clockwise step: 270 + 90 = 360, and % 360 brings it back to 0. Each step reloads the
        // file from the uri with the total rotation instead of rotating the image already shown.
        cmdTourner.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            { angle += 90;
                angle = angle % 360;
                Picasso.get()
                        .load(uri)
                        .rotate(angle)
                        .into(imageAModifier);

            }
        }));
        cmdTournerT.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            { if (angle == 0)
                { angle = 360;
                }
                angle -= 90;
                angle = angle % 360;
                Picasso.get()
                        .load(uri)
                        .rotate(angle)
                        .into(imageAModifier);

            }
        }));

        cmdNon.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            public void onClick(View v) {
                onRetourDialogListener.onCancel();
                dismiss();

            }
        }));

        cmdOui.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the angle is passed back; the file on disk is left unchanged here.
                onRetourDialogListener.onNewPicture(angle);
                dismiss();

            }
        }));
        // Removes the dialog's title bar; the request is made here in onCreateView, before the
        // view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setSizeWindow();
        LOGGER.trace("exit onCreate " + this);
        return v;
    }

    @Override
    public void onResume() {

        // Applies the size again on each resume, before super.onResume.
        setSizeWindow();
        super.onResume();
    }

    /**
     * Converts width and height to pixels with the current density and applies them to the dialog
     * window.
     */
    private void setSizeWindow()

    {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        getDialog().getWindow().setLayout((int) (width * metrics.density), (int) (height * metrics.density));
    }
    private void Initialiser(Intent intent) {
        LOGGER.trace("Enter Initialiser " + intent + " " + this);

        LOGGER.trace("Exit Initialiser " + this);
    }
}
