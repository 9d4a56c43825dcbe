package com.brivazo.wear.fragments.Pattern;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivazo.common.lockPattern.PatternUtils;
import com.brivazo.common.lockPattern.PatternView;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * Wear version of the shared pattern-confirm dialog. It changes the icon and title, hides the
 * right button, and checks the drawn pattern against the stored admin password chars.
 */
public class ConfirmPatternFragment extends com.brivazo.common.lockPattern.ConfirmPatternFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = super.onCreateView(inflater,container,savedInstanceState);

        ((ImageView) convertView.findViewById(R.id.icone)).setImageResource(R.drawable.patternkey);
        ((TextView)convertView.findViewById(R.id.txtTitle)).setText(MobileApplicationContext.getInstance().getString(R.string.VotreMotDePasse));

        // Only one action is offered here, so the base layout's right button is hidden.
        mRightButton.setVisibility(View.GONE);


        // Window features must be requested before the dialog content is attached. For a
        // DialogFragment that happens after onCreateView, so moving this later throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return convertView;
    }


    /**
     * The pattern matches only when hashPattern(pattern, 3) gives exactly the stored chars. The
     * second argument must be the one used when the hash was stored, or no pattern can match.
     */
    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        char[] motDePasseAdmin = MobileApplicationContext.getInstance().getAppInfo().getMotDePasseAdmin();
        return Arrays.equals(motDePasseAdmin, PatternUtils.hashPattern(pattern,3));

    }

    /**
     * The dialog is dismissed on every pause, so it never survives losing focus and must be
     * reopened to confirm again.
     */
    public void onPause(){
        // On tue la popup si elle n'a pas le focus
        super.onPause();
        this.dismiss();
    }
}
