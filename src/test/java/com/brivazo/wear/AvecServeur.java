/*
 * Base class for tests that sync with an in-process SyncServer. Before each test it clears the
 * LocalBroadcastManager singleton, registers PicassoProvider, sets the Android id, and starts the
 * server on a free port, pointing the app at it. After each test it stops the server and clears
 * the singleton again. Subclasses use the helpers to create the web account, link a local profile
 * to it, draw the admin pattern, pump the looper and started services until a condition holds, and
 * read a single SQL value.
 */
package com.brivazo.wear;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.application.taf.wear.commun.Metier.Params;
import com.application.taf.wear.commun.Metier.Profil;
import com.brivazo.server.SyncServer;
import com.brivazo.wear.services.RecupererProfil;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Serveur de synchronisation sur un port libre de 127.0.0.1, SiteSynchro = localhost:port ; attendre() fait
 * tourner la boucle principale et les services que l'appli démarre, comme le système.
 */
public abstract class AvecServeur {
    /**
     * The JSON is written with single quotes, which compteLea turns into double quotes. It holds
     * one sequence with one step and one weekday alert.
     */
    protected static final String PROFIL_WEB = "{'Nom':'Léa','version':4,'CouleurTimer':-65536,'SequencesActivesMontre':true,"
            + "'courrielAlerte1':'parent@mail.example','matinDebutHeure':'2020-01-01 07:30:00',"
            + "'Sequences':[{'Guid':'seq-dents','Titre':'Se brosser les dents','CheminImage':'dents.png','CheminSon':'','visiblePourUtl':1,"
            + "'transAuto':0,'categorie':'Matin','Etapes':[{'Noord':'1','InfoComplementaire':'Prendre la brosse','CheminImage':'brosse.png',"
            + "'CheminSon':'','piDureeEtape':60,'Guid':'eta-brosse'}],'Alertes':[{'Guid':'alt-dents','Debut':'2020/01/06 08:00:00',"
            + "'ValableLundi':true,'ValableMardi':true,'ValableMercredi':true,'ValableJeudi':true,'ValableVendredi':true,'ValableSamedi':false,"
            + "'ValableDimanche':false,'Message':'Les dents !','Actif':true,'PresenceSynopte':false,'Delai':5,'TypeOccurence':'WeekScheduler',"
            + "'DelaiFixe':0,'SonActif':true,'AOPs':[]}]}]}";
    /**
     * Cells of the 3 by 3 grid are numbered row by row: 0, 1 and 2 are the top row and 5 is the
     * middle right.
     */
    protected static final int[] MOTIF = {0, 1, 2, 5};

    protected MobileApplicationContext app;
    protected int port;

    @Before
    public void demarrerServeur() throws Exception {
        // Les récepteurs locaux d'un test ne survivent pas à son application
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = (MobileApplicationContext) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.brivazo.demo.com.squareup.picasso");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "telephone-1");
        // start(0) returns the port it actually bound, and that port is used for SiteSynchro.
        port = SyncServer.start(0);
        app.setWebSiteSynchro("localhost:" + port);
    }

    @After
    public void arreterServeur() {
        SyncServer.stop();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Compte "lea"/"secret" dont le profil (version 4) a une séquence, une étape, une alerte et deux images. */
    protected SyncServer.Profil compteLea() {
        SyncServer.Profil profil = SyncServer.ajouterCompte("lea", "secret");
        // Quotes are swapped before the profile is handed to the server.
        profil.recevoir(PROFIL_WEB.replace('\'', '"'));
        SyncServer.ajouterMedia("lea", "dents.png", new byte[]{1, 2, 3});
        SyncServer.ajouterMedia("lea", "brosse.png", new byte[]{4, 5});
        return profil;
    }

    /** Profil enregistré comme le fait l'assistant, puis lié au compte web par RecupererProfil (vérification du compte). */
    protected Profil profilLie(String login, String mdp) throws Exception {
        Profil p = new Profil(-1, "", true, true, true, true, null, null, null, null, null, null, null, null, null, null, false, true, false, false,
                null, true, null, null, null, null, null, null, 0, UUID.randomUUID().toString(), true, Profil.paramDefaultH24, Color.BLUE, "");
        p.setLogin(login);
        p.setMdp(mdp);
        // The parameters are loaded for the profile's current id before it is saved.
        p.setMesParams(new Params().Charger(app.getBdd(), p.getID()));
        Profil.Enregistrer(app.getBddParam(), p);
        app.Charger();
        // The service runs directly on this thread with import false; attendre with a condition
        // that is always true then does a single pass that runs any services it started.
        Robolectric.buildIntentService(RecupererProfil.class, new Intent(app, RecupererProfil.class).putExtra("import", false)).create().handleIntent();
        attendre(() -> true);
        // The profile is returned as reloaded by the app, not the object built above.
        return app.profilParDefault();
    }

    /** Motif d'administration tracé au doigt sur la grille. */
    protected void dessiner(View grille) {
        // The centre of cell c is at column c % 3 and row c / 3; cell 5, for example, is touched
        // at x = 2.5 cw, y = 1.5 ch.
        float cw = grille.getWidth() / 3f, ch = grille.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        // The loop runs once more than there are cells: the extra step repeats the last cell as
        // ACTION_UP, and event times advance by 1 ms each.
        for (int k = 0; k <= MOTIF.length; k++) {
            int c = MOTIF[Math.min(k, MOTIF.length - 1)];
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == MOTIF.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            grille.dispatchTouchEvent(MotionEvent.obtain(t, t + k, action, (c % 3 + .5f) * cw, (c / 3 + .5f) * ch, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void attendre(Callable<Boolean> condition) throws Exception {
        // The 20 s deadline is checked at the start of each pass, and the failure message lists
        // the requests the server has received.
        long fin = System.currentTimeMillis() + 20000;
        do {
            assertTrue("délai dépassé, reçu " + SyncServer.requetes, System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Services started by the services being run are picked up by this same loop, so the
            // queue is empty when it ends.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                lancer(intent);
            }
            // The pause gives the server's threads time to answer before the looper is idled again
            // and the condition is checked.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!condition.call());
    }

    @SuppressWarnings("unchecked")
    private void lancer(Intent intent) throws Exception {
        // IntentService classes get handleIntent, and other services get startCommand with flags 0
        // and start id 1.
        Class<?> classe = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(classe)) {
            Robolectric.buildIntentService((Class<IntentService>) classe, intent).create().handleIntent();
        } else {
            Robolectric.buildService((Class<Service>) classe, intent).create().startCommand(0, 1);
        }
    }

    /** Première colonne de la première ligne, null sans ligne. */
    protected String sql(String requete, String... args) {
        // Reads the main database from getBdd, not the parameter database.
        try (Cursor c = app.getBdd().getReadableDatabase().rawQuery(requete, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
