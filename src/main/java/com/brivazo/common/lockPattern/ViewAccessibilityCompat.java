package com.brivazo.common.lockPattern;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * This class provides accessibility support for {@link View}s in a
 * backward-compatible way.
 */
class ViewAccessibilityCompat {
    private ViewAccessibilityCompat() {
        // Non-instantiable.
    }

    /**
     * Implement accessibility support.
     *
     * @param view The view on which the event occurs.
     * @param text The text to be spoken.
     */
    @TargetApi(16)
    public static void announceForAccessibility(View view, CharSequence text) {
        // API 16 and later provide the announcement directly. Older versions build and send a
        // notification event by hand.
        if (Build.VERSION.SDK_INT >= 16) {
            view.announceForAccessibility(text);
        } else {
            Context context = view.getContext();
            AccessibilityManager accessibilityManager =
                    (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // sendAccessibilityEvent throws when accessibility is disabled, so nothing is sent in
            // that case.
            if (!accessibilityManager.isEnabled()) {
                return;
            }
            AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
            e.setSource(view);
            e.setClassName(view.getClass().getName());
            e.setPackageName(context.getPackageName());
            e.setEnabled(view.isEnabled());
            e.getText().add(text);
            accessibilityManager.sendAccessibilityEvent(e);
        }
    }
}
