/*
 * Checks that the launcher refuses the licence and asks the user to buy, and that the purchase
 * prompt's "yes" only opens the store. The activity is set up and the main looper drained, so
 * posted UI work runs before the message view and the latest dialog are read. After the click,
 * five seconds of looper time let any delayed navigation run. The empty start queues and the zero
 * notification count then show that nothing else followed.
 */
package com.brivazo.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brivazo.demo.R;
import com.brivazo.wear.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void leLanceurMontreLeRefusDeLicenceEtNeLaissePasser() {
        // The checks below rely on the application under test being MobileApplicationContext.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MobileApplicationContext);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = splash.findViewById(R.id.licenseMessageTextView);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(splash.getString(R.string.dont_allow), message.getText().toString());
        AlertDialog achat = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(achat.isShowing());
        assertEquals(splash.getString(R.string.demandeAchat), shadowOf(achat).getMessage().toString());

        // "Oui" only opens the store page; the app stays behind the splash.
        achat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // getNextStartedActivity removes the intent it returns, so the null on the next line shows
        // the store intent was the activity's only start.
        Intent market = shadowOf(splash).getNextStartedActivity();
        assertEquals("market://details?id=com.brivazo.demo", market.getDataString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Starts made through the application context are queued apart from the activity's, so
        // they are checked separately.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, ((NotificationManager) splash.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length);
    }
}
