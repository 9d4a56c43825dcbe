package com.brivazo.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void leLanceurMontreLeRefusDeLicence() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MobileApplicationContext);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = splash.findViewById(R.id.licenseMessageTextView);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(splash.getString(R.string.dont_allow), message.getText().toString());
        AlertDialog achat = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(achat.isShowing());
        assertEquals(splash.getString(R.string.demandeAchat), shadowOf(achat).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
