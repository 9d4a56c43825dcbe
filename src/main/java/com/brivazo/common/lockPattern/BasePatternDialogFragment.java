/*
 * Base dialog that inflates the pattern-lock layout and keeps references to its message text,
 * pattern view and two buttons for subclasses to fill in. Subclasses call postClearPatternRunnable
 * after showing a result so the drawn pattern wipes itself two seconds later.
 */
package com.brivazo.common.lockPattern;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.taf.wear.commun.R;

public  class BasePatternDialogFragment extends DialogFragment {
    /**
     * Delay before a drawn pattern is cleared: 2000 ms, that is 2 seconds.
     */
    private static final int CLEAR_PATTERN_DELAY_MILLI = 2000;


    protected TextView mMessageText;
    protected PatternView mPatternView;
    protected LinearLayout mButtonContainer;
    protected Button mLeftButton;
    protected Button mRightButton;
    /**
     * A single shared instance, so that removeCallbacks can find and cancel an earlier posting of
     * it.
     */
    private final Runnable clearPatternRunnable = new Runnable() {
        public void run() {
            mPatternView.clearPattern();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The fields below are only valid after this method runs. The clear helpers dereference
        // mPatternView and must not be called before it.
        View rootView = inflater.inflate(R.layout.pl_base_pattern_activity, container);

        mMessageText = (TextView) rootView.findViewById(R.id.pl_message_text);
        mPatternView = (PatternView) rootView.findViewById(R.id.pl_pattern);
        mButtonContainer = (LinearLayout) rootView.findViewById(R.id.pl_button_container);
        mLeftButton = (Button) rootView.findViewById(R.id.pl_left_button);
        mRightButton = (Button) rootView.findViewById(R.id.pl_right_button);



        return rootView;
    }


    protected void removeClearPatternRunnable() {
        mPatternView.removeCallbacks(clearPatternRunnable);
    }

    /**
     * Cancels any pending clear first, so only one is ever queued and each call restarts the full
     * two-second wait.
     */
    protected void postClearPatternRunnable() {
        removeClearPatternRunnable();
        mPatternView.postDelayed(clearPatternRunnable, CLEAR_PATTERN_DELAY_MILLI);
    }

}
