/*
 * Checks that an uncaught exception thrown on a background thread opens ActivityError with the
 * stack trace shown. It also checks that the send button queues a SendMail task carrying the
 * profile name, the text the user typed and the trace, then finishes the screen.
 */
package com.brivazo.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.brivazo.demo.R;
import com.brivazo.wear.activities.ActivityError;
import com.brivazo.wear.services.SendMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityErrorTest {

    @Test
    public void uneExceptionNonGereeOuvreLeRapportQuiSEnvoie() throws Exception {
        MobileApplicationContext app = Fixture.app();
        Fixture.profil("Léa");
        // Le gestionnaire termine le processus après avoir ouvert l'écran : la sortie est refusée pendant le test.
        System.setSecurityManager(new SecurityManager() {
            // Every permission is allowed so that installing the manager blocks only process exit.
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            Thread fil = new Thread(() -> { throw new IllegalStateException("Panne de test"); });
            fil.start();
            fil.join();
        } finally {
            // The manager is removed in finally even if join fails, so later tests can run
            // normally.
            System.setSecurityManager(null);
        }
        Intent rapport = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityError.class.getName(), rapport.getComponent().getClassName());

        List<Runnable> taches = new ArrayList<>();
        // AsyncTask work is collected into the list instead of being run, so the queued task can
        // be inspected without any network call.
        ShadowPausedAsyncTask.overrideExecutor(taches::add);
        ActivityError ecran = Robolectric.buildActivity(ActivityError.class, rapport).setup().get();
        assertTrue(Fixture.texte(ecran.getWindow().getDecorView(), R.id.txtErreur).contains("IllegalStateException: Panne de test"));

        // Le bouton envoie le rapport avec le complément saisi : la tâche SendMail part avec le rapport
        // (le serveur qui la reçoit est celui de la synchronisation web)
        assertTrue(taches.isEmpty());
        ((EditText) ecran.findViewById(R.id.txtComplement)).setText("Après le réveil");
        ecran.findViewById(R.id.cmdEnvoyer).performClick();
        assertTrue(ecran.isFinishing());
        // The queued runnable is an inner object of the task; its this$0 field holds the SendMail
        // instance whose fields are read below.
        SendMail envoi = ReflectionHelpers.getField(taches.get(0), "this$0");
        assertEquals("erreur@mail.example", ReflectionHelpers.getField(envoi, "adresseCourriel"));
        assertEquals("Erreur", ReflectionHelpers.getField(envoi, "objet"));
        String corps = ReflectionHelpers.getField(envoi, "corps");
        // The body begins with the profile line and has the typed complement on a line of its own.
        assertTrue(corps.startsWith("Profil     :Léa\n"));
        assertTrue(corps.contains("\nAprès le réveil\n"));
        assertTrue(corps.contains("IllegalStateException: Panne de test"));
    }
}
