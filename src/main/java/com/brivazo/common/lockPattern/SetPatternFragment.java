package com.brivazo.common.lockPattern;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.application.taf.wear.commun.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that records a new pattern: it is drawn, then drawn again to confirm. Once confirmed, onSetPattern
 * stores it, the listener is told and the dialog closes.
 */
public class SetPatternFragment extends BasePatternDialogFragment implements PatternView.OnPatternListener {
    private static final int MIN_PATTERN_SIZE = 4;

    public interface SetPatternDialogListener {
        void onConfirmed(List<PatternView.Cell> pattern);

        void onCancel();
    }

    private SetPatternDialogListener listener;
    private List<PatternView.Cell> mPattern;

    public void setOnDialogResultListener(SetPatternDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mMessageText.setText(R.string.pl_draw_pattern);
        mPatternView.setOnPatternListener(this);
        mLeftButton.setText(R.string.pl_cancel);
        mLeftButton.setOnClickListener(v -> {
            if (listener != null) listener.onCancel();
            dismiss();
        });
        mRightButton.setText(R.string.pl_redraw);
        mRightButton.setOnClickListener(v -> {
            mPattern = null;
            mPatternView.clearPattern();
            mMessageText.setText(R.string.pl_draw_pattern);
        });
        return rootView;
    }

    @Override
    public void onPatternStart() {
        removeClearPatternRunnable();
        mMessageText.setText(R.string.pl_recording_pattern);
        mPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> newPattern) {
        if (mPattern == null) {
            if (newPattern.size() < MIN_PATTERN_SIZE) {
                mMessageText.setText(getString(R.string.pl_pattern_too_short, MIN_PATTERN_SIZE));
                mPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                postClearPatternRunnable();
                return;
            }
            mPattern = new ArrayList<>(newPattern);
            mMessageText.setText(R.string.pl_confirm_pattern);
            mPatternView.clearPattern();
        } else if (mPattern.equals(newPattern)) {
            onSetPattern(mPattern);
            if (listener != null) listener.onConfirmed(mPattern);
            dismiss();
        } else {
            mMessageText.setText(R.string.pl_wrong_pattern);
            mPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            postClearPatternRunnable();
        }
    }

    @Override
    public void onPatternCleared() {
        removeClearPatternRunnable();
    }

    protected void onSetPattern(List<PatternView.Cell> pattern) {
    }
}
