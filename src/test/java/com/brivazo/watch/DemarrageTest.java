/*
 * Checks a first start of the watch app end to end: the permission screen opened by the
 * Application clears the first-boot flag, the test profile arms an exact alarm that is allowed
 * while idle and aimed at SystemAlarmReceiver, and Home then shows that profile's alert and name
 * on its cards. The steps depend on their order, since the profile must exist before Home is built
 * for its cards to be filled.
 */
package com.brivazo.watch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.application.taf.wear.ActivitySetGrant;
import com.application.taf.wear.Menu.MenuInfos;
import com.application.taf.wear.Menu.MenuParam;
import com.application.taf.wear.R;
import com.brivazo.common.systeme.SystemAlarmReceiver;
import com.brivazo.wear.launcher.Home;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

public class DemarrageTest extends MontreTest {
    @Test
    public void demarrage() {
        assertEquals("com.brivazo.watch", app.getPackageName());
        // first boot: the Application opened the permission screen; it checks the manifest's
        // permissions (Robolectric grants them all to the app, so nothing is left to ask), closes
        // and clears the flag
        Intent grant = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySetGrant.class.getName(), grant.getComponent().getClassName());
        assertTrue(app.isFirstBoot());
        // Runs AsyncTasks on the calling thread, so the grant screen's background work is done by
        // the time idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivitySetGrant ecranGrant = Robolectric.buildActivity(ActivitySetGrant.class, grant).setup().get();
        idle();
        assertTrue(ecranGrant.isFinishing());
        assertFalse(app.isFirstBoot());

        profil();
        assertEquals("Léa", app.profilParDefault().getNom());
        // alarms armed through the watch's branch (package name with "watch": exact, allowed while idle)
        ShadowAlarmManager.ScheduledAlarm alarme = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertTrue(alarme.isAllowWhileIdle());
        assertEquals(SystemAlarmReceiver.class.getName(), shadowOf(alarme.operation).getSavedIntent().getComponent().getClassName());

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        idle();
        // Home registers itself on the Application while it is set up; assertSame checks that very
        // instance, not an equal one.
        assertSame(home, app.myMainActivity);
        List<Fragment> cartes = home.getSupportFragmentManager().getFragments();
        // Cards are checked by position: 0 holds the alerts list, 2 the info card and 3 the
        // settings card, so a change in card order breaks these indexes.
        assertTrue(cartes.get(2) instanceof MenuInfos);
        assertTrue(cartes.get(3) instanceof MenuParam);
        RecyclerView alertes = (RecyclerView) cartes.get(0).getView();
        assertEquals("Brossage", ((TextView) alertes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lbTypeSequence)).getText().toString());
        assertEquals("Léa", ((TextView) cartes.get(2).getView().findViewById(R.id.lbProfil)).getText().toString());
    }
}
