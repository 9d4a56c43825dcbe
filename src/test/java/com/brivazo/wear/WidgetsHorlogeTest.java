/*
 * Checks that both clock widgets redraw on each of their alarms and then schedule the next one.
 * The default time zone is shifted so local time is near noon, and restored in finally. One
 * profile gets a green colour and a next-alert delay, and two clock widgets are bound. With
 * nothing planned, the images carry no green and no white in the next-sequence circle. After a
 * running sequence and one due in half an hour are stored and loaded, green and white appear. Each
 * receiver must then have one alarm set on a minute boundary after the broadcasts.
 */
package com.brivazo.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.widgets.WidgetPictoTime;
import com.brivazo.common.widgets.WidgetPictoTimex4;
import com.brivazo.common.widgets.WidgetTimeAlarmReceiver;
import com.brivazo.common.widgets.WidgetTimex4AlarmReceiver;
import com.brivazo.demo.R;
import com.brivazo.wear.widget.listeseq.ListSeqWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.Calendar;
import java.util.TimeZone;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class WidgetsHorlogeTest {

    @Test
    public void lesHorlogesDessinentLaSequenceEnCoursEtLaSuivanteAChaqueAlarme() {
        // The default time zone is JVM-wide, so it is saved here and restored in finally, even
        // when an assertion fails.
        TimeZone avant = TimeZone.getDefault();
        // Fuseau choisi pour qu'il soit environ midi : l'alerte en cours et la suivante tombent le même jour
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        try {
            MobileApplicationContext app = Fixture.app();
            Profil p = Fixture.profil("Léa");
            // The profile colour #00FF00 is the opaque 0xFF00FF00 that pixels() counts below.
            parametre(p, "COULEUR", "#00FF00");
            parametre(p, "NEXTALTDLAY", "1");
            // Robolectric remet une diffusion explicite à chaque récepteur qui écoute l'action ; l'hôte ne la remet qu'au composant nommé
            for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
                if (w.getBroadcastReceiver() instanceof ListSeqWidgetProvider) app.unregisterReceiver(w.getBroadcastReceiver());
            }
            AppWidgetManager awm = AppWidgetManager.getInstance(app);
            shadowOf(awm).addBoundWidget(1, info(WidgetPictoTime.class));
            shadowOf(awm).addBoundWidget(2, info(WidgetPictoTimex4.class));

            alarmes(app);
            // Even with nothing planned both images are drawn, the ×4 clock twice as wide.
            assertEquals(400, image(awm, 1).getWidth());
            assertEquals(800, image(awm, 2).getWidth());
            assertEquals(0, pixels(image(awm, 1), 0xFF00FF00));
            assertEquals(0, blancs(image(awm, 1)));

            // Une séquence en cours (délai d'une heure) et la suivante dans une demi-heure
            Calendar plusTard = Calendar.getInstance();
            plusTard.add(Calendar.MINUTE, 30);
            Alerte.Enregistrer(app.getBdd(), alerte(Fixture.sequence("Goûter", ""), "SimpleDateScheduler", Calendar.getInstance(), 3600), p);
            Alerte.Enregistrer(app.getBdd(), alerte(Fixture.sequence("Bain", ""), "WeekScheduler", plusTard, 0), p);
            // Charger loads the new alerts, which the receivers read when they redraw.
            app.Charger();
            // Taken before the broadcasts, so every rearmed alarm must fall strictly after it.
            long armement = System.currentTimeMillis();
            alarmes(app);
            assertTrue(pixels(image(awm, 1), 0xFF00FF00) > 0);
            assertTrue(pixels(image(awm, 2), 0xFF00FF00) > 0);
            assertTrue(blancs(image(awm, 1)) > 0);

            // Chaque récepteur se réarme pour la minute suivante
            int rearmees = 0;
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                // Only alarms whose PendingIntent targets one of the two clock receivers are
                // counted; any other scheduled alarm is skipped.
                String cible = shadowOf(a.operation).getSavedIntent().getComponent().getClassName();
                if (cible.equals(WidgetTimeAlarmReceiver.class.getName()) || cible.equals(WidgetTimex4AlarmReceiver.class.getName())) {
                    // Epoch milliseconds divisible by 60000 mark a whole minute: 120000 passes,
                    // 125000 fails.
                    assertEquals(0, a.triggerAtTime % 60000);
                    assertTrue(a.triggerAtTime > armement);
                    rearmees++;
                }
            }
            // Exactly one rearmed alarm per receiver.
            assertEquals(2, rearmees);
        } finally {
            TimeZone.setDefault(avant);
        }
    }

    /**
     * Each explicit broadcast is followed by idle, so one widget has finished drawing before the
     * next receiver runs.
     */
    private static void alarmes(Context app) {
        app.sendBroadcast(new Intent(app, WidgetTimeAlarmReceiver.class));
        Fixture.idle();
        app.sendBroadcast(new Intent(app, WidgetTimex4AlarmReceiver.class));
        Fixture.idle();
    }

    private static Bitmap image(AppWidgetManager awm, int id) {
        // Reads the image from the views the shadow last applied for that widget and expects a
        // BitmapDrawable there.
        ImageView v = shadowOf(awm).getViewFor(id).findViewById(R.id.widget_image);
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    /**
     * Only exact ARGB matches count, so blended edge pixels of other shades are left out.
     */
    private static int pixels(Bitmap b, int couleur) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) == couleur) n++;
        return n;
    }

    /** Côté gauche du cercle de la séquence suivante (centre 200,276, rayon 80 sur l'image de 400). */
    private static int blancs(Bitmap b) {
        // The window covers x 115–125 and y 270–282, 11 × 13 = 143 pixels, across the circle's
        // left edge at x = 200 − 80 = 120.
        int n = 0;
        for (int y = 270; y <= 282; y++) for (int x = 115; x <= 125; x++) if (b.getPixel(x, y) == 0xFFFFFFFF) n++;
        return n;
    }

    private static void parametre(Profil p, String code, String valeur) {
        // The code must already be a key of the profile's params, and the new value is saved under
        // the profile's ID.
        p.getMesParams().getParams().get(code).setValue(valeur);
        p.getMesParams().getParams().get(code).enregistrer(Fixture.app().getBdd(), p.getID());
    }

    private static AppWidgetProviderInfo info(Class<?> fournisseur) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // The provider class and the initial layout are what the widget shadow needs to build the
        // bound widget's views.
        info.provider = new ComponentName(Fixture.app(), fournisseur);
        info.initialLayout = R.layout.widget;
        return info;
    }

    private static Alerte alerte(Sequence s, String type, Calendar debut, int delaiJourFixe) {
        // The first calendar argument gets a clone and the later one the caller's object, so the
        // two are distinct objects.
        Alerte a = new Alerte(null, (Calendar) debut.clone(), true, true, true, true, true, true, true, "", true, true, 60, 0,
                java.util.UUID.randomUUID().toString(), type, debut, delaiJourFixe, true, 0);
        a.setSequence(s);
        return a;
    }
}
