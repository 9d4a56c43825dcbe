/*
 * Exercises the countdown timer started from Home: the length dialog, the MainTimer screen, the
 * ticks from ServiceTimer, the notification's command page, pause and resume, and the end with
 * vibration and cleanup. A second test checks where the dial's centre falls. Time moves only
 * through the main looper's fake clock, so each attendre call sets how many ticks have run.
 */
package com.brivazo.watch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.application.taf.wear.R;
import com.brivazo.common.PremierCercle;
import com.brivazo.wear.launcher.Home;
import com.brivazo.wear.timer.CmdTimer;
import com.brivazo.wear.timer.MainTimer;
import com.brivazo.wear.timer.ServiceTimer;
import com.brivazo.wear.timer.TimerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MinuteurTest extends MontreTest {

    private static String texte(android.app.Activity ecran, int id) {
        return ((TextView) ecran.findViewById(id)).getText().toString();
    }

    @Test
    public void reglerDemarrerPauseFin() {
        profil();
        Home home = home();
        home.findViewById(R.id.cmdTimer).performClick();
        // the length is asked first: 3 minutes
        AlertDialog duree = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(duree).getView()).setValue(3);
        duree.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent lancement = demarree(MainTimer.class);
        // The value picked in the number picker travels to MainTimer as the "minutes" extra.
        assertEquals(3, lancement.getIntExtra("minutes", 0));
        MainTimer minuteur = Robolectric.buildActivity(MainTimer.class, lancement).setup().get();
        idle();
        assertTrue(app.isTimerStarting());
        // the countdown starts its ticking service at once
        ServiceController<ServiceTimer> service = Robolectric.buildService(ServiceTimer.class, service(ServiceTimer.class)).create().startCommand(0, 1);
        attendre(9_000); // first tick at once, then one a second
        // Three minutes is 180 s; a tick at start plus nine more in 9 s take ten seconds off,
        // leaving 170 s, shown as 02:50.
        assertEquals("02:50", texte(minuteur, R.id.textView10));

        // the notification opens the command page, which follows the countdown
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(-255);
        CmdTimer commande = Robolectric.buildActivity(CmdTimer.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        attendre(1000);
        // One more second of looper time gives 02:49 on the command page, so both screens follow
        // the same count.
        assertEquals("Timer : 02:49", texte(commande, R.id.textView3));

        // paused: the ticks no longer count; play again
        minuteur.findViewById(R.id.cmdPause).performClick();
        attendre(5000);
        assertEquals("02:49", texte(minuteur, R.id.textView10));
        minuteur.findViewById(R.id.cmdPlay).performClick();
        // With 169 s left, 170 s of looper time runs the count down to zero.
        attendre(170_000);

        // time is up: ticks stopped, vibration, the screen comes back; a tap closes it
        assertEquals("STOP", service(ServiceTimer.class).getAction());
        service.destroy();
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertNotNull(demarree(MainTimer.class));
        ((ViewGroup) minuteur.findViewById(R.id.linear)).getChildAt(0).performClick();
        idle();
        assertTrue(minuteur.isFinishing());
        assertNull(shadowOf(notifications).getNotification(-255));
        assertFalse(app.isTimerStarting());
    }

    @Test
    public void leCadranEstAuCentreDUneVuePlusHauteQueLarge() {
        profil();
        TimerView cadran = new TimerView(app);
        cadran.setColor(Color.GREEN);
        // A 300 by 500 view has its centre at 150, 250; the tolerance of 2 allows small rounding.
        assertArrayEquals(new float[]{150, 250}, PremierCercle.centre(cadran, 300, 500), 2);
    }
}
