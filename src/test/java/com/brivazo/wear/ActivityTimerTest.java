/*
 * Tests of the countdown timer screen and of where its dial sits. The first test sets a profile
 * colour, opens ActivityTimer, and picks a one-minute duration by touch. It then moves the main
 * looper's clock forward to check counting, pausing, ringing with vibration, and a tap that stops
 * the ringing and goes to the home screen. The second test checks the dial centre computed by
 * PremierCercle for a 300 by 500 view.
 */
package com.brivazo.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.application.taf.wear.commun.Metier.Profil;
import com.brivazo.common.PremierCercle;
import com.brivazo.demo.R;
import com.brivazo.wear.activities.ActivityTimer;
import com.brivazo.wear.views.TimerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityTimerTest {

    @Test
    public void leMinuteurDecompteEtSonne() {
        Profil p = Fixture.profil("Léa");
        // The colour is saved to the database and then reloaded with Charger(), so the activity
        // built next reads the new value.
        p.getMesParams().getParams().get("COULEUR").setValue("#00C800");
        p.getMesParams().getParams().get("COULEUR").enregistrer(Fixture.app().getBdd(), p.getID());
        Fixture.app().Charger();
        // The shadow media player needs info for the notification ringtone's URI before it can
        // play it; here that is a 1000 ms sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Fixture.app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityTimer a = Robolectric.buildActivity(ActivityTimer.class, new Intent().putExtra("minutes", 1)).setup().get();
        Fixture.idle();
        ViewGroup cadran = a.findViewById(R.id.linear);
        TimerView minuteur = (TimerView) cadran.getChildAt(0);
        // The stored colour has green 200, but the timer reports argb(255, 0, 100, 0).
        assertEquals(Color.argb(255, 0, 100, 0), minuteur.getColor().intValue());

        // Durée choisie en glissant le doigt : juste après midi dans le sens du décompte, soit une minute
        int cx = minuteur.getWidth() / 2, cy = minuteur.getHeight() / 2;
        minuteur.draw(new Canvas(Bitmap.createBitmap(2 * cx, 2 * cy, Bitmap.Config.ARGB_8888)));
        // The point is 5 px left of centre and 100 px above it, just before twelve o'clock, and it
        // gives a maximum of 60.
        minuteur.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx - 5, cy - 100, 0));
        assertEquals(60, minuteur.getMax());
        a.findViewById(R.id.cmdPlay).performClick();
        // After 30.5 s of looper time, 30 is read from getDrawingTimer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30500));
        assertEquals(30, minuteur.getDrawingTimer());
        Vibrator vibreur = Fixture.app().getVibrator();
        assertFalse(shadowOf(vibreur).isVibrating());

        // En pause le décompte s'arrête (le pas déjà lancé compte encore), Lecture le reprend
        a.findViewById(R.id.cmdPause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The value moves from 30 to 31 and then stays there for 20 s while paused.
        assertEquals(31, minuteur.getDrawingTimer());
        a.findViewById(R.id.cmdPlay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(vibreur).isVibrating());
        // A repeat index of 0 makes the vibration pattern loop from its start until it is
        // cancelled.
        assertEquals(0, shadowOf(vibreur).getRepeat());

        // Un appui arrête la sonnerie et ramène à l'accueil du téléphone
        minuteur.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy, 0));
        assertFalse(shadowOf(vibreur).isVibrating());
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
    }

    @Test
    public void leCadranEstAuCentreDUneVuePlusHauteQueLarge() {
        Fixture.profil("Léa");
        TimerView minuteur = new TimerView(Fixture.app());
        minuteur.setColor(Color.GREEN);
        // là où les appuis sont mesurés
        assertArrayEquals(new float[]{150, 250}, PremierCercle.centre(minuteur, 300, 500), 2);
    }
}
