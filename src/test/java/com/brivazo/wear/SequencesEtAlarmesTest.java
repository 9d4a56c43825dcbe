/*
 * Exercises sequences and their alarms through the phone UI under Robolectric on a tall screen. It
 * covers the creation assistant, the sequence detail tabs for steps, beacons and alarms, and the
 * alarm that runs a sequence on the EvenementVisuel screen. Each test starts from a fresh alarm
 * manager bound to this app, a profile and the main activity. It then drives views with clic,
 * which clicks and lets the main looper run one simulated second so transactions and posted work
 * settle. Results are checked by reloading with Charger and reading the sequence map, the planner,
 * notifications and history.
 */
package com.brivazo.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.application.taf.wear.commun.Metier.Etape;
import com.application.taf.wear.commun.Metier.Historique;
import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.Metier.Singleton;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.systeme.SystemAlarmManager;
import com.brivazo.common.systeme.SystemAlarmReceiver;
import com.brivazo.demo.R;
import com.brivazo.wear.activities.EvenementVisuel;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.fragments.DetailSequence;
import com.brivazo.wear.fragments.StepperEditeurAlarme1;
import com.brivazo.wear.fragments.StepperSequence.CreationSequence;
import com.brivazo.wear.fragments.StepperSequence.StepperSequenceInfoGene;
import com.brivazo.wear.utils.PagerAdapterSlidePlanning;
import com.brivazo.wear.utils.alertePagerAdapter;
import com.brivazo.wear.views.TimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Séquences (assistant, gestion), leurs alarmes, et l'alarme qui déroule la séquence. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SequencesEtAlarmesTest {
    /**
     * The same application singleton serves every test; database access, the planner and
     * sequenceSVG are all reached through it.
     */
    final MobileApplicationContext app = MobileApplicationContext.getInstance();
    Profil profil;
    MyActivity act;

    @Before
    public void demarrer() {
        // Comme dans un processus neuf, le gestionnaire d'alarmes sert cette application-ci.
        ReflectionHelpers.setStaticField(SystemAlarmManager.class, "instance", null);
        // Must follow the reset above, so that a new instance is created for this app and routes
        // alarms to SystemAlarmReceiver.
        SystemAlarmManager.initWith(app, SystemAlarmReceiver.class);
        // Kept in a field because sequence and alerte save their rows under this profile, and the
        // history is later read by its GUID.
        profil = Telephone.profil("Léa", true);
        Telephone.motifAdmin();
        act = Telephone.demarrer();
    }

    /**
     * Runs every main-looper task due within the next simulated second, delayed ones included; the
     * real clock does not move.
     */
    void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    /**
     * The view is looked up from racine at click time, so a wrong id fails with a
     * NullPointerException on the click.
     */
    void clic(View racine, int id) { racine.findViewById(id).performClick(); idle(); }

    void oui() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }

    View ecran() { return act.getWindow().getDecorView(); }

    Fragment enfant(Fragment parent, String tag) { return parent.getChildFragmentManager().findFragmentByTag(tag); }

    /**
     * The assistant shows its current step as the child fragment in R.id.fLayout, so this must be
     * called again after each step change rather than kept.
     */
    Fragment etape(Fragment assistant) { return assistant.getChildFragmentManager().findFragmentById(R.id.fLayout); }

    Fragment contenu() { return act.getFragmentManager().findFragmentById(R.id.content_frame); }

    /**
     * Reaches the fragment at index n through the host's ViewPager adapter, for example 1 for the
     * steps tab and 2 for the alarms tab of a sequence detail.
     */
    Fragment page(Fragment hote, int n) { return ((FragmentPagerAdapter) ((ViewPager) hote.getView().findViewById(R.id.pager)).getAdapter()).getItem(n); }

    /**
     * The alarm editor's adapter exposes its weekly and daily detail pages as fields, which the
     * tests read directly.
     */
    alertePagerAdapter pages(Fragment editeur) { return (alertePagerAdapter) ((ViewPager) editeur.getView().findViewById(R.id.pager)).getAdapter(); }

    /**
     * findViewHolderForAdapterPosition yields null for a row that is not laid out, which makes
     * this helper throw; the tall screen configured for the class gives the lists room to lay out
     * their rows.
     */
    View ligne(RecyclerView liste, int position) { return liste.findViewHolderForAdapterPosition(position).itemView; }

    /**
     * Polls up to 100 times. Each round sleeps 50 ms of real time, then idles one simulated
     * second, so background work gets about 5 s; the final assert fails the test if the condition
     * never became true.
     */
    void attendre(BooleanSupplier fait) throws InterruptedException {
        for (int i = 0; i < 100 && !fait.getAsBoolean(); i++) { Thread.sleep(50); idle(); }
        assertTrue(fait.getAsBoolean());
    }

    /**
     * Delegates to Telephone, then asserts the resulting mode, so a failed switch stops the test
     * here rather than later at a missing button.
     */
    void administrer() {
        Telephone.administrer(act);
        assertEquals(MobileApplicationContext.eMode.ACCUEIL_MODIF, app.getMode());
    }

    /**
     * Copies in to a file at the root of external storage in 4 KB chunks; read returns -1 at end
     * of stream, which ends the loop. Only the output stream is closed by the try.
     */
    void fichierExterne(String nom, InputStream in) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), nom))) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
    }

    /** Une séquence et ses étapes d'une seconde, enregistrées comme le fait l'appli. */
    Sequence sequence(String titre, String... etapes) {
        // Starts with code -1 and the default image name; the lookup below uses the code s holds
        // after Enregistrer has saved it.
        Sequence s = new Sequence(-1, titre, "", "", app.getPathDefaultImage().getName(), "", null, null, app.getVersion(), UUID.randomUUID().toString(), null, 1, "", 0);
        Sequence.Enregistrer(app.getBddParam(), profil, s);
        // Each step gets duration 1 and the default image; the alarm test relies on these
        // one-second steps for its countdown values.
        for (String e : etapes) Etape.Creer(app.getBddParam(), s, e, "", app.getPathDefaultImage().getName(), app.getVersion(), null, null, 1);
        // Reloading is required because the returned object comes from the application's map,
        // keyed by the code as a string, not the s built here.
        app.Charger();
        return app.getSequences().get(Integer.toString(s.get_Code()));
    }

    /** Une alerte créée comme l'onglet des alarmes la crée : en base et dans le planificateur. */
    void alerte(Sequence seq, String type, Calendar quand) {
        // The alert gets a copy of quand as its first calendar and quand itself further down the
        // list, so the two calendars are separate objects.
        Alerte al = new Alerte(null, (Calendar) quand.clone(), true, true, true, true, true, true, true, null, true, true, 0,
                app.getVersion(), UUID.randomUUID().toString(), type, quand, 0, true, 0);
        al.setSequence(seq);
        Alerte.Enregistrer(app.getBddParam(), al, profil);
        // Saving alone would leave the running planner unaware of the alert; adding it here makes
        // it visible without a Charger.
        app.getPlanificateur().AjouterEvt(al);
    }

    /** Le système délivre l'alarme programmée à SystemAlarmReceiver. */
    void declencher() {
        // peekNextScheduledAlarm returns the earliest alarm still pending in the shadow; firing it
        // sends that alarm's PendingIntent, and idle then lets the receiver's work run.
        ShadowAlarmManager alarmes = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarmes.fireAlarm(alarmes.peekNextScheduledAlarm());
        idle();
    }

    /**
     * The chooser is looked up as "CHOIX_IMG" among the assistant's child fragments, even when it
     * was opened from the step fragment hote.
     */
    void choisirImage(Fragment assistant, Fragment hote, int bouton, int source) {
        clic(hote.getView(), bouton);
        Fragment choix = enfant(assistant, "CHOIX_IMG");
        ((RadioButton) choix.getView().findViewById(source)).setChecked(true);
        clic(choix.getView(), R.id.cmdValider);
    }

    /** Dans la Gallerie, choisit le fichier nommé puis valide ; sans nom, annule. */
    void gallerie(Fragment g, String nom) {
        // Each cell whose title equals nom is clicked. Titles are read by asking the adapter for
        // each cell's view, so cells the grid has not laid out are checked too.
        if (nom != null) {
            GridView grille = g.getView().findViewById(R.id.gridview);
            for (int i = 0; i < grille.getCount(); i++)
                if (nom.equals(((TextView) grille.getAdapter().getView(i, null, grille).findViewById(R.id.txtTitre)).getText().toString()))
                    grille.performItemClick(null, i, 0);
        }
        // Without a name the gallery is cancelled; a name matching no cell still validates, with
        // nothing selected.
        clic(g.getView(), nom == null ? R.id.cmdAnnuler : R.id.cmdValider);
    }

    /**
     * Times are entered as hours, minutes and seconds: 0, 1, 30 gives the 90 s checked for a step,
     * 0, 2, 5 gives 125 s, and 7, 15, 0 gives a 07:15 start.
     */
    void temps(Fragment dialogue, int h, int m, int s) {
        TimePicker tp = dialogue.getView().findViewById(R.id.timePicker);
        tp.setCurrentHour(h);
        tp.setCurrentMinute(m);
        tp.setCurrentSecond(s);
        clic(dialogue.getView(), R.id.cmdValider);
    }

    /** Liste des séquences → détail de la première. */
    DetailSequence detail() {
        // Needs at least one sequence; it opens the first row of the "SEQUENCES" list and returns
        // whatever fragment the content frame then shows.
        clic(ecran(), R.id.cmdListeSequence);
        RecyclerView liste = act.getFragmentManager().findFragmentByTag("SEQUENCES").getView().findViewById(R.id.lvEvt);
        clic(ligne(liste, 0), R.id.conteneur);
        return (DetailSequence) contenu();
    }

    @Test
    public void lAssistantEnregistreSequenceEtapesAlerteEtCopieLesMedias() throws Exception {
        administrer();
        // The files are placed on external storage first, so the gallery and the sound search can
        // list them by name.
        fichierExterne("photo.png", app.getResources().openRawResource(R.drawable.question));
        fichierExterne("bip.mp3", app.getAssets().open("nosound.mp3"));
        clic(act.getFragmentManager().findFragmentByTag("ACCUEIL").getView(), R.id.cmdAjouterEtape);
        CreationSequence cs = (CreationSequence) contenu();
        ((RadioButton) etape(cs).getView().findViewById(R.id.rbNouvelleSequence)).setChecked(true);
        clic(etape(cs).getView(), R.id.cmdSuivant);
        // Titre, image de la galerie, son d'un fichier.
        View info = etape(cs).getView();
        ((EditText) info.findViewById(R.id.txtTitreTypeEvt)).setText("Se brosser les dents");
        choisirImage(cs, etape(cs), R.id.cmdModifierImage, R.id.rbRestaurer);
        gallerie(enfant(cs, "CHOIX_PIC"), "photo.png");
        // The image is copied in the background; the wait ends once the assistant's sequence no
        // longer points at "default.jpg".
        attendre(() -> !app.sequenceSVG.getCheminImage().equals("default.jpg"));
        clic(info, R.id.cmdRechercherSon);
        ((RadioButton) enfant(cs, "CHOIX_SON").getView().findViewById(R.id.rbRechercher)).setChecked(true);
        clic(enfant(cs, "CHOIX_SON").getView(), R.id.cmdValider);
        // After search is validated, the same "CHOIX_SON" fragment shows the file gallery, so it
        // is looked up again for gallerie.
        gallerie(enfant(cs, "CHOIX_SON"), "bip.mp3");
        clic(info, R.id.cmdSuivant);
        // Étape 1 : une couleur unie, 1 min 30 s.
        clic(etape(cs).getView(), R.id.cmdAjouterEtape);
        Fragment e = etape(cs);
        ((EditText) e.getView().findViewById(R.id.txtTitre)).setText("Prendre la brosse");
        choisirImage(cs, e, R.id.cmdChoisirImage, R.id.rbCouleur);
        // Choosing a plain colour opens a confirmation dialog, which is accepted here.
        oui();
        clic(e.getView(), R.id.cmdModifierDuree);
        temps(enfant(cs, "EDITER_DUREE"), 0, 1, 30);
        clic(e.getView(), R.id.cmdSuivant);
        // Étape 2 : la galerie refermée sans choix, puis la photo.
        clic(etape(cs).getView(), R.id.cmdAjouterEtape);
        e = etape(cs);
        ((EditText) e.getView().findViewById(R.id.txtTitre)).setText("Brosser");
        choisirImage(cs, e, R.id.cmdChoisirImage, R.id.rbRestaurer);
        // Cancelling the gallery leaves the step without an image and shows the toast checked
        // next; the chooser is then opened again.
        gallerie(enfant(cs, "CHOIX_PIC"), null);
        assertEquals(app.getString(R.string.txtAucuneImageChoisie), ShadowToast.getTextOfLatestToast());
        choisirImage(cs, e, R.id.cmdChoisirImage, R.id.rbRestaurer);
        gallerie(enfant(cs, "CHOIX_PIC"), "photo.png");
        // Index 1 is the second step, the one that just received the photo.
        attendre(() -> !app.sequenceSVG.getEtapes().get(1).getImagePath().equals("default.jpg"));
        clic(e.getView(), R.id.cmdSuivant);
        // The second Suivant leaves the step list and reaches the alarm editor.
        clic(etape(cs).getView(), R.id.cmdSuivant);
        // L'alarme : hebdomadaire à 07:15, sauf le lundi.
        Fragment alarme = etape(cs);
        assertTrue(alarme instanceof StepperEditeurAlarme1);
        clic(alarme.getView(), R.id.rbHebdo);
        View semaine = pages(alarme).detailAlerteSemaine.getView();
        // Clicking Monday on the weekly page turns that day off, as is_EstActifLundi shows later.
        clic(semaine, R.id.lLundi);
        clic(semaine, R.id.cmdChangerHeureDemarrage);
        temps(enfant(alarme, "EDITER_HEURE_DEMARRAGE"), 7, 15, 0);
        clic(alarme.getView(), R.id.cmdValider);

        // Only one sequence exists, so the map's first value is the one just created.
        Sequence seq = app.getSequences().values().iterator().next();
        assertEquals("Se brosser les dents", seq.get_Titre());
        // Media are copied into the application's folder, so both the image and the sound must
        // exist there under their stored names.
        assertTrue(new File(Singleton.GetApplicationPathSvg(), seq.getCheminImage()).exists());
        assertTrue(new File(Singleton.GetApplicationPathSvg(), seq.getCheminSon()).exists());
        // The stored sound checksum must equal Singleton's value computed for the copied file's
        // path.
        assertEquals(Singleton.getMD5EncryptedString(new File(Singleton.GetApplicationPathSvg(), seq.getCheminSon()).getPath()), seq.getMD5son());
        assertEquals(2, seq.getEtapes().size());
        assertEquals("Prendre la brosse", seq.getEtapes().get(0).getLabel());
        assertEquals(90, seq.getEtapes().get(0).getDuration());
        assertTrue(new File(seq.getEtapes().get(0).getFullCheminImage()).exists());
        assertTrue(new File(seq.getEtapes().get(1).getFullCheminImage()).exists());
        Alerte alerte = app.getPlanificateur().getAlertes().get(0);
        assertEquals(seq.get_Code(), alerte.getSequence().get_Code());
        assertFalse(alerte.is_EstActifLundi());
        assertEquals(7, alerte.getDebut().get(Calendar.HOUR_OF_DAY));
        assertEquals(15, alerte.getDebut().get(Calendar.MINUTE));
    }

    @Test
    public void lAssistantAvanceApresUnePauseOuSansArgumentsEtRouvreSonEtape() {
        Sequence habillage = sequence("Habillage", "Culotte", "Pantalon");
        administrer();
        clic(act.getFragmentManager().findFragmentByTag("ACCUEIL").getView(), R.id.cmdAjouterEtape);
        CreationSequence cs = (CreationSequence) contenu();
        // une boîte par-dessus : l'écran se met en pause puis reprend, sans s'arrêter
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(act);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(act);
        ((RadioButton) etape(cs).getView().findViewById(R.id.rbNouvelleSequence)).setChecked(true);
        clic(etape(cs).getView(), R.id.cmdSuivant);
        assertTrue(etape(cs) instanceof StepperSequenceInfoGene);

        // A CreationSequence with no arguments Bundle at all must still start on its first step.
        CreationSequence sansArguments = new CreationSequence();
        act.getFragmentManager().beginTransaction().replace(R.id.content_frame, sansArguments).commit();
        idle();
        ((RadioButton) etape(sansArguments).getView().findViewById(R.id.rbNouvelleSequence)).setChecked(true);
        clic(etape(sansArguments).getView(), R.id.cmdSuivant);
        assertTrue(etape(sansArguments) instanceof StepperSequenceInfoGene);

        // rouvert sur la deuxième étape de la séquence en cours
        app.sequenceSVG = habillage;
        CreationSequence surEtape = new CreationSequence();
        Bundle args = new Bundle();
        args.putString("GOTO", "ETAPE");
        args.putInt("etape", 1);
        surEtape.setArguments(args);
        act.getFragmentManager().beginTransaction().replace(R.id.content_frame, surEtape).commit();
        idle();
        assertEquals("Pantalon", ((EditText) etape(surEtape).getView().findViewById(R.id.txtTitre)).getText().toString());
        // refermé : son receveur ne reste pas dans le LocalBroadcastManager qu'ont en commun les tests suivants
        act.getFragmentManager().beginTransaction().remove(surEtape).commit();
        idle();
    }

    @Test
    public void choisirUneSequenceExistanteMeneDirectementALAlarme() {
        sequence("Goûter", "Laver les mains");
        sequence("Habillage", "Pantalon");
        administrer();
        clic(act.getFragmentManager().findFragmentByTag("ACCUEIL").getView(), R.id.cmdAjouterEtape);
        CreationSequence cs = (CreationSequence) contenu();
        // Une troisième séquence est refusée (démo) ; reste à en reprendre une.
        ((RadioButton) etape(cs).getView().findViewById(R.id.rbNouvelleSequence)).setChecked(true);
        clic(etape(cs).getView(), R.id.cmdSuivant);
        assertEquals(app.getString(R.string.DemoAjoutSequence), ShadowToast.getTextOfLatestToast());
        ((RadioButton) etape(cs).getView().findViewById(R.id.rbAlerte)).setChecked(true);
        clic(etape(cs).getView(), R.id.cmdSuivant);
        GridView grille = etape(cs).getView().findViewById(R.id.gridView);
        // The first grid cell is "Goûter", as the assertion below confirms; its radio button picks
        // it as the alarm's sequence.
        clic(grille.getChildAt(0), R.id.rbAlerte);
        clic(etape(cs).getView(), R.id.cmdSuivant);
        assertTrue(etape(cs) instanceof StepperEditeurAlarme1);
        assertEquals("Goûter", ((TextView) etape(cs).getView().findViewById(R.id.txbSeq)).getText().toString());
        // Validating with the editor's defaults saves an alert for the existing sequence and
        // creates no new sequence.
        clic(etape(cs).getView(), R.id.cmdValider);
        assertEquals(2, app.getSequences().size());
        assertEquals("Goûter", app.getPlanificateur().getAlertes().get(0).getSequence().get_Titre());
    }

    @Test
    public void gererUneSequenceSesEtapesPuisLaSupprimer() throws Exception {
        Sequence seq = sequence("Habillage", "Culotte", "Pantalon");
        administrer();
        DetailSequence detail = detail();
        ((EditText) detail.getView().findViewById(R.id.txtTitreTypeEvt)).setText("S'habiller");
        clic(detail.getView(), R.id.llEtapes);
        Fragment onglet = page(detail, 1);
        RecyclerView etapes = onglet.getView().findViewById(R.id.lvSequence);
        // Both TextToSpeech objects are captured by reflection while the tabs are open, so that
        // later checks can confirm closing the tabs shut them down.
        TextToSpeech voixEtapes = ReflectionHelpers.getField(etapes.getAdapter(), "textToSpeech");
        TextToSpeech voixInfos = ReflectionHelpers.getField(page(detail, 0), "textToSpeech");
        // The steps start as Culotte, Pantalon; Ajouter appends row 2, which is named Chaussettes.
        clic(onglet.getView(), R.id.cmdAjouter);
        ((EditText) ligne(etapes, 2).findViewById(R.id.txtInfoComplementaire)).setText("Chaussettes");
        // Moving row 2 up gives Culotte, Chaussettes, Pantalon; deleting row 0 after confirmation
        // leaves Chaussettes at 0 and Pantalon at 1.
        clic(ligne(etapes, 2), R.id.cmdMonter);
        clic(ligne(etapes, 0), R.id.cmdSupprimer);
        oui();
        // Row 1 is now Pantalon; 0 h 2 min 5 s becomes 125 s.
        clic(ligne(etapes, 1), R.id.cmdModifierDuree);
        temps(enfant(detail, "EDITER_DUREE_FIXE"), 0, 2, 5);

        // The edits were saved as they were made; the reload reads them back from the database.
        app.Charger();
        Sequence lue = app.getSequences().get(Integer.toString(seq.get_Code()));
        assertEquals("S'habiller", lue.get_Titre());
        assertEquals(2, lue.getEtapes().size());
        assertEquals("Chaussettes", lue.getEtapes().get(0).getLabel());
        assertEquals("Pantalon", lue.getEtapes().get(1).getLabel());
        assertEquals(125, lue.getEtapes().get(1).getDuration());
        // Sans alarme, la séquence peut être supprimée.
        clic(detail.getView(), R.id.llInfoGene);
        // The delete button belongs to the activity; with no alarm attached, confirming removes
        // the sequence.
        act.cmdSupprimer.performClick();
        oui();
        app.Charger();
        assertTrue(app.getSequences().isEmpty());
        // Les pages fermées arrêtent leur synthèse vocale.
        assertTrue(shadowOf(voixEtapes).isShutdown());
        assertTrue(shadowOf(voixInfos).isShutdown());
    }

    /** La radio rapporte au scan en cours deux balises dont les adresses finissent pareil (sans filtre, toutes passent). */
    void annoncerDeuxBalises() throws InterruptedException {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Waits until the app's scan has registered a callback before reporting any results to it.
        attendre(() -> !shadowOf(scanner).getScanCallbacks().isEmpty());
        // Every registered callback receives both devices, so a scan without a filter lists two
        // entries.
        for (ScanCallback scan : shadowOf(scanner).getScanCallbacks())
            for (String mac : new String[]{"00:11:22:33:44:55", "66:77:88:99:44:55"})
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(ShadowBluetoothDevice.newInstance(mac), null, -50, 0));
    }

    @Test
    public void uneBaliseChoisieDansLaRechercheLanceSaSequenceQuandElleEstVue() throws Exception {
        Sequence seq = sequence("Goûter", "Laver les mains");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        administrer();
        DetailSequence detail = detail();
        clic(detail.getView(), R.id.cmdRechercherMAC);
        Fragment balises = enfant(detail, "BALISES");
        clic(balises.getView(), R.id.cmdRechercherBeacon);
        annoncerDeuxBalises();
        ListView liste = balises.getView().findViewById(R.id.lvAdresseMAC);
        // The list's adapter appears only after the scan results are handled; up to 150 rounds of
        // 100 ms allow about 15 s of real time.
        for (int i = 0; i < 150 && liste.getAdapter() == null; i++) { Thread.sleep(100); idle(); }
        assertEquals(2, liste.getCount());
        assertEquals("00:11:22:33:44:55", liste.getItemAtPosition(0));
        // Clicking position 0 stores "00:11:22:33:44:55" as the sequence's beacon address, which
        // is read back after Charger.
        liste.performItemClick(null, 0, 0);
        idle();

        // Revenu à l'accueil, la balise vue ouvre sa séquence.
        app.Charger();
        assertEquals("00:11:22:33:44:55", app.getSequences().get(Integer.toString(seq.get_Code())).getMsAdresseMac());
        try {
            // This second announcement reaches the presence scanner; seeing the stored address
            // must launch EvenementVisuel with the sequence code as TypeEvt.
            annoncerDeuxBalises();
            Intent ecran = null;
            for (int i = 0; i < 100 && ecran == null; i++) { Thread.sleep(50); ecran = shadowOf(app).getNextStartedActivity(); }
            assertEquals(EvenementVisuel.class.getName(), ecran.getComponent().getClassName());
            assertEquals(seq.get_Code(), ecran.getIntExtra("TypeEvt", -1));
        } finally {
            // Stopped in finally, so the presence scanner does not keep running into later tests
            // when an assertion fails.
            app.getPresenceBeacon().Arreter();
        }
    }

    @Test
    public void lesAlarmesDUneSequenceEtLePlanning() throws Exception {
        sequence("Goûter", "Laver les mains");
        administrer();
        DetailSequence detail = detail();
        clic(detail.getView(), R.id.llAlarme);
        Fragment onglet = page(detail, 2);
        // Une hebdomadaire à 08:00.
        clic(onglet.getView(), R.id.cmdAjouterEtape);
        Fragment editeur = contenu();
        clic(pages(editeur).detailAlerteSemaine.getView(), R.id.cmdChangerHeureDemarrage);
        temps(enfant(editeur, "EDITER_HEURE_DEMARRAGE"), 8, 0, 0);
        clic(editeur.getView(), R.id.cmdValider);
        // Une ponctuelle aujourd'hui à 23:50.
        clic(onglet.getView(), R.id.cmdAjouterEtape);
        editeur = contenu();
        // The second alarm switches to the daily page and starts at 23:50.
        clic(editeur.getView(), R.id.rbJournalier);
        clic(pages(editeur).detailAlerteJour.getView(), R.id.cmdChangerHeureDemarrageJournalier);
        temps(enfant(editeur, "EDITER_HEURE_DEMARRAGE"), 23, 50, 0);
        clic(editeur.getView(), R.id.cmdValider);
        // Une troisième est refusée (démo), et la séquence ne peut plus être supprimée.
        clic(onglet.getView(), R.id.cmdAjouterEtape);
        assertEquals(app.getString(R.string.DemoAjoutAlerte), ShadowToast.getTextOfLatestToast());
        clic(detail.getView(), R.id.llInfoGene);
        act.cmdSupprimer.performClick();
        // The refusal message is the string resource with "%0" replaced by the sequence title.
        assertEquals(app.getString(R.string.suppressionTypeEvtImpossible).replace("%0", "Goûter"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Accepting the refusal dialog leaves the sequence in place; the alarms tab is then
        // reopened.
        oui();
        clic(detail.getView(), R.id.llAlarme);
        // Modifier l'hebdomadaire : sans son.
        RecyclerView liste = onglet.getView().findViewById(R.id.listviewPlannifie);
        // Row 0 is the weekly alarm, edited here to turn its sound off.
        clic(ligne(liste, 0), R.id.conteneur);
        ((Switch) contenu().getView().findViewById(R.id.chkson)).setChecked(false);
        clic(contenu().getView(), R.id.cmdValider);
        // Supprimer la ponctuelle, après un premier refus.
        clic(ligne(liste, 1), R.id.conteneur);
        act.cmdSupprimer.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        act.cmdSupprimer.performClick();
        oui();

        app.Charger();
        List<Alerte> alertes = app.getPlanificateur().getAlertes();
        assertEquals(1, alertes.size());
        assertEquals("WeekScheduler", alertes.get(0).getTypeOccurence());
        assertFalse(alertes.get(0).isSonActif());
        assertEquals(8, alertes.get(0).getDebut().get(Calendar.HOUR_OF_DAY));
        // Le planning du jour n'affiche plus que l'hebdomadaire.
        clic(ecran(), R.id.cmdHome);
        ViewPager planning = act.getFragmentManager().findFragmentByTag("ACCUEIL").getView().findViewById(R.id.pager);
        Fragment jour = ((PagerAdapterSlidePlanning) planning.getAdapter()).getItem(planning.getCurrentItem());
        assertEquals(1, ((RecyclerView) jour.getView().findViewById(R.id.lvEvt)).getAdapter().getItemCount());
    }

    @Test
    public void lAlarmeDerouleLaSequenceRappelleSansReponseEtEcritLHistorique() throws Exception {
        Sequence seq = sequence("Brossage", "Dentifrice", "Brosser");
        // A one-off alert 3 s ahead and a weekly one 10 min ahead give two distinct events: the
        // run itself and the imminent notice.
        Calendar bientot = Calendar.getInstance();
        bientot.add(Calendar.SECOND, 3);
        alerte(seq, "SimpleDateScheduler", bientot);
        Calendar plusTard = Calendar.getInstance();
        plusTard.add(Calendar.MINUTE, 10);
        alerte(seq, "WeekScheduler", plusTard);
        // Turning on the automatic reminder for the default profile lets an unanswered run come
        // back as a reminder.
        app.profilParDefault().setRappelAutomatique(true);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // After startNow, each declencher fires whatever alarm the app has scheduled next.
        SystemAlarmManager.startNow();
        declencher();
        // Sleeps in real time until 50 ms past the one-off start, because Calendar reads the real
        // clock, not the looper's.
        Thread.sleep(bientot.getTimeInMillis() - Calendar.getInstance().getTimeInMillis() + 50);
        // L'heure venue : la notification et l'écran de la séquence.
        declencher();
        Intent ecran = shadowOf(app).getNextStartedActivity();
        assertEquals(EvenementVisuel.class.getName(), ecran.getComponent().getClassName());
        assertEquals(seq.get_Code(), ecran.getIntExtra("TypeEvt", -1));
        // The notification number carried by the intent is used to read the notification, to find
        // the reminder and to check its removal at the end.
        int num = ecran.getIntExtra("NumNotification", 0);
        // The title joins the start text passed as poDateDemarrage, " - " and the sequence title.
        assertEquals(ecran.getStringExtra("poDateDemarrage") + " - Brossage", notifications.getNotification(num).extras.getString(Notification.EXTRA_TITLE));
        // Cinq minutes avant la suivante : l'avis « Imminente ».
        declencher();
        // The imminent notice uses id -1 and carries only the title; no screen is started for it.
        assertEquals("Brossage", notifications.getNotification(-1).extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Sans réponse pendant cinq minutes, l'alerte est reportée et mise en rappel.
        ActivityController<EvenementVisuel> ev = Robolectric.buildActivity(EvenementVisuel.class, ecran).setup();
        View v = ev.get().getWindow().getDecorView();
        // Before the run starts, only the no button is offered.
        assertEquals(View.VISIBLE, v.findViewById(R.id.cmdNon).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.cmdOui).getVisibility());
        // Five simulated minutes pass without a touch, after which the screen must have closed
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(ev.get().isFinishing());
        ev.pause().stop().destroy();
        // The reminder is found by the notification number; setting its next time to 0 makes it
        // due at once, so the following idle starts it.
        app.getRappel().get(num).heureProchaineEnMilliseconde = 0;  // les cinq minutes du rappel passées
        idle();
        Intent rappel = shadowOf(app).getNextStartedActivity();
        assertTrue(rappel.getBooleanExtra("Rappel", false));
        // Le rappel : les étapes avec leur décompte, puis « terminé ».
        ev = Robolectric.buildActivity(EvenementVisuel.class, rappel).setup();
        v = ev.get().getWindow().getDecorView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.imgRappel).getVisibility());
        // Each click on the sequence image advances one step; the first shows "Dentifrice" with
        // its one-second duration displayed as " -00:01 ".
        clic(v, R.id.imgViewSequence);
        TextView decompte = v.findViewById(R.id.txtDecompte);
        assertEquals(" -00:01 ", decompte.getText().toString());
        // A click before the current step's second has passed is refused with the "Patientez"
        // toast.
        clic(v, R.id.imgViewSequence);
        assertEquals(app.getString(R.string.Patientez), ShadowToast.getTextOfLatestToast());
        // One real second lets the countdown reach "00:00"; the next click shows "Brosser", with
        // the yes button disabled until that step's second has passed too.
        Thread.sleep(1000);
        idle();
        assertEquals("00:00", decompte.getText().toString());
        clic(v, R.id.imgViewSequence);
        assertEquals("Brosser", ((TextView) v.findViewById(R.id.txtInfoCompl)).getText().toString());
        assertFalse(v.findViewById(R.id.cmdOui).isEnabled());
        Thread.sleep(1000);
        idle();
        // Answering yes ends the run, removes its notification and starts no other screen.
        clic(v, R.id.cmdOui);
        assertTrue(ev.get().isFinishing());
        assertNull(notifications.getNotification(num));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The profile's history holds two rows for this alarm: state 0 first, then state 1.
        List<Historique> histo = app.getBdd().getTableHistoAlerte().getHistorique(profil.Guid());
        assertEquals(2, histo.size());
        assertEquals(Integer.valueOf(0), histo.get(0).getEtat());
        assertEquals(Integer.valueOf(1), histo.get(1).getEtat());
        // The default image file must still exist after the run.
        assertTrue(app.getPathDefaultImage().exists());
    }

    @Test
    public void uneSequenceLanceeDepuisLAppliYRevientALaFin() {
        sequence("Ranger", "Jouets");
        // A fresh activity is started so that the sequence created after setup appears in the home
        // screen's list.
        act = Telephone.demarrer();
        // Outside admin mode, the home screen's own sequence list launches a sequence directly.
        clic(act.getFragmentManager().findFragmentByTag("ACCUEIL").getView(), R.id.llMesSequences);
        RecyclerView liste = act.getFragmentManager().findFragmentByTag("ACCUEIL").getView().findViewById(R.id.lvSequence);
        clic(ligne(liste, 0), R.id.conteneur);
        Intent lance = shadowOf(app).getNextStartedActivity();
        assertTrue(lance.hasExtra("RetourSurAppli"));
        EvenementVisuel ev = Robolectric.buildActivity(EvenementVisuel.class, lance).setup().get();
        // Declining with the no button closes the run and, because of "RetourSurAppli", starts
        // MyActivity again.
        clic(ev.getWindow().getDecorView(), R.id.cmdNon);
        assertTrue(ev.isFinishing());
        assertEquals(MyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
