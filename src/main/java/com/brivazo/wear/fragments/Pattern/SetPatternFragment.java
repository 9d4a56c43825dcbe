/*
 * Wear subclass of the shared set-pattern dialog. It swaps the icon and title text, removes the
 * dialog title bar and makes the dialog fill the screen. Each pattern the base class reports is
 * handed to PatternLockUtils.setPattern together with the hosting activity, and the dialog
 * dismisses itself as soon as it is paused.
 */
package com.brivazo.wear.fragments.Pattern;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivazo.common.lockPattern.PatternView;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.utils.PatternLockUtils;

import java.util.List;

public class SetPatternFragment extends com.brivazo.common.lockPattern.SetPatternFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = super.onCreateView(inflater,container,savedInstanceState);

        ((ImageView) convertView.findViewById(R.id.icone)).setImageResource(R.drawable.patternkey);
        ((TextView)convertView.findViewById(R.id.txtTitle)).setText(MobileApplicationContext.getInstance().getString(R.string.ChangerMotDePasse));



        // Window setup runs after super.onCreateView has built the content view: the title bar is
        // dropped and the dialog window is stretched to the full width and height.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return convertView;
    }


    /**
     * Callback from the base class with the drawn cells; storing them is left to
     * PatternLockUtils.setPattern, which receives the current activity as well.
     */
    protected void onSetPattern(List<PatternView.Cell> pattern) {
        PatternLockUtils.setPattern(pattern, getActivity());

    }

    public void onPause(){
        // On tue la popup si elle n'a pas le focus
        super.onPause();
        this.dismiss();
    }
}
