/*
 * Wear version of the lock-pattern confirmation dialog. It reuses the base fragment's layout,
 * swaps in the pattern key icon, hides the right button and makes the dialog window untitled and
 * full screen. A drawn pattern is accepted only when its hash equals the admin password bytes kept
 * in the application's app info. The dialog dismisses itself whenever it pauses.
 */
package com.brivazo.wear.Pattern;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.taf.wear.ContextApplicationWear;
import com.brivazo.common.lockPattern.PatternUtils;
import com.brivazo.common.lockPattern.PatternView;
import com.brivazo.demo.R;

import java.util.Arrays;
import java.util.List;

public class ConfirmPatternFragment extends com.brivazo.common.lockPattern.ConfirmPatternFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ImageView img = (ImageView)view.findViewById(R.id.icone);
        img.setImageResource(R.drawable.patternkey);
        TextView txt = (TextView) view.findViewById(R.id.txtTitle);
        mRightButton.setVisibility(View.GONE);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // MATCH_PARENT in both directions makes the dialog fill the whole watch screen instead of
        // wrapping its content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return  view;
    }

    @Override
    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        // Hashes the drawn cells with the same argument 3 that SetPatternActivity uses when
        // storing the admin password, then compares the two arrays element by element.
        return Arrays.equals(ContextApplicationWear.getInstance().getAppInfo().getMotDePasseAdmin(), PatternUtils.hashPattern(pattern, 3));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from staying open after the screen is left, so
        // confirmation has to start again.
        dismiss();
    }
}
