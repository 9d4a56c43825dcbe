package com.brivazo.common.lockPattern;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.application.taf.wear.commun.R;

import java.util.List;

/**
 * Dialog that asks for the pattern and tells the listener whether the drawn one is correct
 * (isPatternCorrect), or that the user cancelled or forgot it.
 */
public class ConfirmPatternFragment extends BasePatternDialogFragment implements PatternView.OnPatternListener {

    public interface ConfirmDialogListener {
        void onConfirmed();

        void onCancel();

        void onForgotPassword();

        void onWrongPattern();
    }

    private ConfirmDialogListener listener;
    protected int mNumFailedAttempts;

    public void setOnDialogResultListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mMessageText.setText(R.string.pl_draw_pattern_to_unlock);
        mPatternView.setOnPatternListener(this);
        mLeftButton.setText(R.string.pl_cancel);
        mLeftButton.setOnClickListener(v -> {
            if (listener != null) listener.onCancel();
            dismiss();
        });
        mRightButton.setText(R.string.pl_forgot_pattern);
        mRightButton.setOnClickListener(v -> {
            if (listener != null) listener.onForgotPassword();
            dismiss();
        });
        return rootView;
    }

    @Override
    public void onPatternStart() {
        removeClearPatternRunnable();
        mPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        if (isPatternCorrect(pattern)) {
            if (listener != null) listener.onConfirmed();
            dismiss();
        } else {
            mNumFailedAttempts++;
            mMessageText.setText(R.string.pl_wrong_pattern);
            mPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            postClearPatternRunnable();
            if (listener != null) listener.onWrongPattern();
        }
    }

    @Override
    public void onPatternCleared() {
        removeClearPatternRunnable();
    }

    protected boolean isPatternCorrect(List<PatternView.Cell> pattern) {
        return false;
    }
}
