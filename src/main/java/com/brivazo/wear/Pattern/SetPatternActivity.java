/*
 * Wear screen for choosing a new lock pattern, built on the common set-pattern activity and
 * showing the pattern key icon and a change-password title. A set pattern is saved twice: as a
 * hash string in preferences, and as the admin password bytes in the app info that
 * ConfirmPatternFragment checks.
 */
package com.brivazo.wear.Pattern;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.taf.wear.ContextApplicationWear;
import com.brivazo.common.lockPattern.PatternUtils;
import com.brivazo.common.lockPattern.PatternView;
import com.brivazo.demo.R;

import java.util.List;

public class SetPatternActivity extends com.brivazo.common.lockPattern.SetPatternActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView img = (ImageView) findViewById(R.id.icone);
        img.setImageResource(R.drawable.patternkey);
        TextView txt = (TextView) findViewById(R.id.txtTitle);
        txt.setText(ContextApplicationWear.getInstance().getString(R.string.ChangerMotDePasse));

    }

    @Override
    protected void onSetPattern(List<PatternView.Cell> pattern) {
        PatternLockUtils.setPattern((pattern),this);
        // The argument 3 must match the one in isPatternCorrect, or no later confirmation would
        // produce equal bytes.
        ContextApplicationWear.getInstance().getAppInfo().setMotDePasseAdmin(PatternUtils.hashPattern(pattern, 3));
    }

    @Override
    protected void onConfirmed() {
        super.onConfirmed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
