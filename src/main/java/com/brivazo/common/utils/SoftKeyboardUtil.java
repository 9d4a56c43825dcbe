/*
 * Hides the soft keyboard through the window token of the activity's focused view; with no focused
 * view it does nothing.
 */
package com.brivazo.common.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardUtil {

    public static void hide(Activity activity) {
        View vue = activity.getCurrentFocus();
        if (vue == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(vue.getWindowToken(), 0);
    }
}
