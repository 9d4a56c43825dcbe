/*
 * Checks that OneTimeClickEventFilter drops clicks that come within a delay after an accepted
 * click, timed on the main looper clock: 500 ms by default, or a delay given explicitly.
 */
package com.brivazo.common.utils;

import android.view.View;

import com.brivazo.common.ContexteAppli;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = ContexteAppli.class)
public class OneTimeClickEventFilterTest {
    private int clics;

    @Test
    public void unSecondClicDansLeDelaiEstIgnoreEtUnClicApresLeDelaiPasse() {
        View bouton = new View(RuntimeEnvironment.getApplication());
        bouton.setOnClickListener(OneTimeClickEventFilter.with(v -> clics++));
        bouton.performClick();
        // 499 ms is still inside the 500 ms window, so the next click is dropped; one more ms
        // reaches 500 and the third click counts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
        bouton.performClick();
        assertEquals(1, clics);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        bouton.performClick();
        assertEquals(2, clics);

        // With a 2000 ms filter, the first click counts (total 3) and the one 1000 ms later is
        // dropped.
        bouton.setOnClickListener(OneTimeClickEventFilter.with(2000, v -> clics++));
        bouton.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        bouton.performClick();
        assertEquals(3, clics);
    }
}
