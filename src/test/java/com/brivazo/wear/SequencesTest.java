package com.brivazo.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.application.taf.wear.commun.Metier.Historique;
import org.robolectric.android.controller.ActivityController;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.brivazo.common.systeme.SystemAlarmManager;
import com.brivazo.wear.activities.EvenementVisuel;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import com.brivazo.wear.utils.PagerAdapterSlidePlanning;
import android.widget.Switch;
import android.widget.DatePicker;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import com.application.taf.wear.commun.Metier.Etape;
import com.brivazo.wear.fragments.DetailSequence;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import com.application.taf.wear.commun.Metier.Sequence;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.wear.fragments.StepperEditeurAlarme1;
import com.brivazo.wear.utils.alertePagerAdapter;
import com.brivazo.wear.views.TimePicker;
import java.util.Calendar;
import org.robolectric.shadows.ShadowAlertDialog;

import com.application.taf.wear.commun.Metier.Params;
import com.application.taf.wear.commun.Metier.Profil;
import com.brivazo.common.lockPattern.PatternUtils;
import com.brivazo.common.lockPattern.PatternView;
import com.brivazo.demo.R;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.fragments.Pattern.ConfirmPatternFragment;
import com.brivazo.wear.fragments.StepperSequence.CreationSequence;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SequencesTest {
    MyActivity act;

    MobileApplicationContext app() { return MobileApplicationContext.getInstance(); }

    void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    void clic(View racine, int id) { racine.findViewById(id).performClick(); idle(); }

    Fragment enfant(Fragment parent, String tag) { return parent.getChildFragmentManager().findFragmentByTag(tag); }

    Fragment etape(Fragment parent) { return parent.getChildFragmentManager().findFragmentById(R.id.fLayout); }

    File fichierExterne(String nom, InputStream in) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), nom);
        try (FileOutputStream out = new FileOutputStream(f)) { byte[] b = new byte[4096]; int n; while ((n = in.read(b)) > 0) out.write(b, 0, n); }
        return f;
    }

    final List<PatternView.Cell> motif = Arrays.asList(PatternView.Cell.of(0,0), PatternView.Cell.of(0,1), PatternView.Cell.of(0,2), PatternView.Cell.of(1,2));

    @Before
    public void ouvrirMyActivity() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.brivazo.demo.com.squareup.picasso");
        Profil p = new Profil(-1,"Léa",true,true,true,true,null,null,null,null,null,null,null,null,null,null,false,true,true,false,null,true,"","","",null,null,null,0,UUID.randomUUID().toString(),true,Profil.paramDefaultH24,Color.BLUE,"");
        p.setMesParams(new Params().Charger(app().getBdd(), p.getID()));
        Profil.Enregistrer(app().getBddParam(), p);
        app().getAppInfo().setMotDePasseAdmin(PatternUtils.hashPattern(motif, 3));
        app().Charger();
        act = Robolectric.buildActivity(MyActivity.class).setup().get();
        idle();
    }

    void passerEnAdmin() {
        clic(act.getWindow().getDecorView(), R.id.cmdSetting);
        ((ConfirmPatternFragment) act.getFragmentManager().findFragmentByTag("LOCK_PATTERN_CONFIRM")).onPatternDetected(motif);
        idle();
        assertEquals(MobileApplicationContext.eMode.ACCUEIL_MODIF, app().getMode());
    }


    @Test
    public void assistant() throws Exception {
        passerEnAdmin();
        fichierExterne("photo.png", app().getResources().openRawResource(R.drawable.question));
        fichierExterne("bip.mp3", app().getAssets().open("nosound.mp3"));
        clic(act.getFragmentManager().findFragmentByTag("ACCUEIL").getView(), R.id.cmdAjouterEtape);
        CreationSequence cs = (CreationSequence) act.getFragmentManager().findFragmentById(R.id.content_frame);
        View v = etape(cs).getView();
        ((RadioButton) v.findViewById(R.id.rbNouvelleSequence)).setChecked(true);
        clic(v, R.id.cmdSuivant);
        Fragment info = etape(cs);
        ((EditText) info.getView().findViewById(R.id.txtTitreTypeEvt)).setText("Se brosser les dents");
        clic(info.getView(), R.id.cmdModifierImage);
        Fragment choix = enfant(cs, "CHOIX_IMG");
        ((RadioButton) choix.getView().findViewById(R.id.rbRestaurer)).setChecked(true);
        clic(choix.getView(), R.id.cmdValider);
        choisirDansGallerie(enfant(cs, "CHOIX_PIC"), "photo.png");
        attendre(() -> !app().sequenceSVG.getCheminImage().equals("default.jpg"));
        File imageSeq = new File(app().sequenceSVG.getFullCheminImage());
        assertTrue(imageSeq.exists());
        clic(info.getView(), R.id.cmdRechercherSon);
        choix = enfant(cs, "CHOIX_SON");
        ((RadioButton) choix.getView().findViewById(R.id.rbRechercher)).setChecked(true);
        clic(choix.getView(), R.id.cmdValider);
        choisirDansGallerie(enfant(cs, "CHOIX_SON"), "bip.mp3");
        assertTrue(new File(app().sequenceSVG.getFullCheminSon()).exists());
        clic(info.getView(), R.id.cmdSuivant);
        // Étape 1 : image d'une couleur unie, durée 1 min 30 s.
        clic(etape(cs).getView(), R.id.cmdAjouterEtape);
        Fragment e = etape(cs);
        ((EditText) e.getView().findViewById(R.id.txtTitre)).setText("Prendre la brosse");
        choisirImage(cs, e, R.id.rbCouleur);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        clic(e.getView(), R.id.cmdModifierDuree);
        saisirTemps(enfant(cs, "EDITER_DUREE"), 0, 1, 30);
        clic(e.getView(), R.id.cmdSuivant);
        // Étape 2 : la galerie refermée sans choix, puis la photo.
        idle();
        clic(etape(cs).getView(), R.id.cmdAjouterEtape);
        e = etape(cs);
        ((EditText) e.getView().findViewById(R.id.txtTitre)).setText("Brosser");
        choisirImage(cs, e, R.id.rbRestaurer);
        choisirDansGallerie(enfant(cs, "CHOIX_PIC"), null);
        assertEquals(app().getString(R.string.txtAucuneImageChoisie), ShadowToast.getTextOfLatestToast());
        choisirImage(cs, e, R.id.rbRestaurer);
        choisirDansGallerie(enfant(cs, "CHOIX_PIC"), "photo.png");
        attendre(() -> !app().sequenceSVG.getEtapes().get(1).getImagePath().equals("default.jpg"));
        clic(e.getView(), R.id.cmdModifierDuree);
        saisirTemps(enfant(cs, "EDITER_DUREE"), 0, 0, 45);
        clic(e.getView(), R.id.cmdSuivant);
        clic(etape(cs).getView(), R.id.cmdSuivant);
        // Alarme hebdomadaire à 07:15, sauf le lundi.
        Fragment alarme = etape(cs);
        assertTrue(alarme instanceof StepperEditeurAlarme1);
        clic(alarme.getView(), R.id.rbHebdo);
        Fragment semaine = pages(alarme).detailAlerteSemaine;
        clic(semaine.getView(), R.id.lLundi);
        clic(semaine.getView(), R.id.cmdChangerHeureDemarrage);
        saisirTemps(enfant(alarme, "EDITER_HEURE_DEMARRAGE"), 7, 15, 0);
        clic(alarme.getView(), R.id.cmdValider);

        Sequence seq = null;
        for (Sequence s : app().getSequences().values()) if (s.get_Titre().equals("Se brosser les dents")) seq = s;
        assertNotNull(seq);
        assertTrue(new File(seq.getFullCheminImage()).exists());
        assertTrue(new File(seq.getFullCheminSon()).exists());
        assertEquals(2, seq.getEtapes().size());
        assertEquals(90, seq.getEtapes().get(0).getDuration());
        assertEquals("Brosser", seq.getEtapes().get(1).getLabel());
        assertTrue(new File(seq.getEtapes().get(0).getFullCheminImage()).exists());
        Alerte alerte = app().getPlanificateur().getAlertes().get(0);
        assertEquals(seq.get_Code(), alerte.getSequence().get_Code());
        assertFalse(alerte.is_EstActifLundi());
        assertEquals(7, alerte.getDebut().get(Calendar.HOUR_OF_DAY));
        assertEquals(15, alerte.getDebut().get(Calendar.MINUTE));
    }

    Sequence creerSequence(String titre, String... etapes) {
        Sequence s = new Sequence(-1, titre, "", "", app().getPathDefaultImage().getName(), "", null, null, app().getVersion(), UUID.randomUUID().toString(), null, 1, "", 0);
        Sequence.Enregistrer(app().getBddParam(), app().profilParDefault(), s);
        for (String e : etapes) Etape.Creer(app().getBddParam(), s, e, "", app().getPathDefaultImage().getName(), app().getVersion(), null, null, 1);
        app().Charger();
        return app().getSequences().get(Integer.toString(s.get_Code()));
    }

    /** Liste des séquences → détail de la première. */
    DetailSequence ouvrirDetail() {
        clic(act.getWindow().getDecorView(), R.id.cmdListeSequence);
        RecyclerView liste = act.getFragmentManager().findFragmentByTag("SEQUENCES").getView().findViewById(R.id.lvEvt);
        liste.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.conteneur).performClick();
        idle();
        return (DetailSequence) act.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    Fragment page(Fragment hote, int n) { return ((FragmentPagerAdapter) ((ViewPager) hote.getView().findViewById(R.id.pager)).getAdapter()).getItem(n); }

    alertePagerAdapter pages(Fragment editeur) { return (alertePagerAdapter) ((ViewPager) editeur.getView().findViewById(R.id.pager)).getAdapter(); }

    View ligne(RecyclerView liste, int position) { return liste.findViewHolderForAdapterPosition(position).itemView; }

    @Test
    public void gererSequences() throws Exception {
        passerEnAdmin();
        Sequence seq = creerSequence("Habillage", "Culotte", "Pantalon");
        DetailSequence detail = ouvrirDetail();
        ((EditText) detail.getView().findViewById(R.id.txtTitreTypeEvt)).setText("S'habiller");
        clic(detail.getView(), R.id.llEtapes);
        assertEquals(MobileApplicationContext.eMode.LISTE_ETAPE, app().getMode());
        Fragment onglet = page(detail, 1);
        RecyclerView etapes = onglet.getView().findViewById(R.id.lvSequence);
        clic(onglet.getView(), R.id.cmdAjouter);
        ((EditText) ligne(etapes, 2).findViewById(R.id.txtInfoComplementaire)).setText("Chaussettes");
        clic(ligne(etapes, 2), R.id.cmdMonter);
        clic(ligne(etapes, 0), R.id.cmdSupprimer);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        clic(ligne(etapes, 1), R.id.cmdModifierDuree);
        saisirTemps(enfant(detail, "EDITER_DUREE_FIXE"), 0, 2, 5);

        app().Charger();
        seq = app().getSequences().get(Integer.toString(seq.get_Code()));
        assertEquals("S'habiller", seq.get_Titre());
        assertEquals(2, seq.getEtapes().size());
        assertEquals("Chaussettes", seq.getEtapes().get(0).getLabel());
        assertEquals("Pantalon", seq.getEtapes().get(1).getLabel());
        assertEquals(125, seq.getEtapes().get(1).getDuration());
    }

    @Test
    public void alarmesDUneSequence() throws Exception {
        passerEnAdmin();
        Sequence seq = creerSequence("Goûter", "Laver les mains");
        DetailSequence detail = ouvrirDetail();
        clic(detail.getView(), R.id.llAlarme);
        Fragment onglet = page(detail, 2);
        // Alarme hebdomadaire à 08:00.
        clic(onglet.getView(), R.id.cmdAjouterEtape);
        Fragment editeur = act.getFragmentManager().findFragmentById(R.id.content_frame);
        Fragment semaine = pages(editeur).detailAlerteSemaine;
        clic(semaine.getView(), R.id.cmdChangerHeureDemarrage);
        saisirTemps(enfant(editeur, "EDITER_HEURE_DEMARRAGE"), 8, 0, 0);
        clic(editeur.getView(), R.id.cmdValider);
        // Alarme ponctuelle aujourd'hui à 23:50.
        clic(onglet.getView(), R.id.cmdAjouterEtape);
        editeur = act.getFragmentManager().findFragmentById(R.id.content_frame);
        clic(editeur.getView(), R.id.rbJournalier);
        Fragment jour = pages(editeur).detailAlerteJour;
        clic(jour.getView(), R.id.cmdChangerHeureDemarrageJournalier);
        saisirTemps(enfant(editeur, "EDITER_HEURE_DEMARRAGE"), 23, 50, 0);
        clic(editeur.getView(), R.id.cmdValider);
        // Une troisième est refusée (démo).
        clic(onglet.getView(), R.id.cmdAjouterEtape);
        assertEquals(app().getString(R.string.DemoAjoutAlerte), ShadowToast.getTextOfLatestToast());
        // La séquence utilisée par une alarme ne peut être supprimée.
        clic(detail.getView(), R.id.llInfoGene);
        act.cmdSupprimer.performClick();
        idle();
        assertEquals(app().getString(R.string.suppressionTypeEvtImpossible).replace("%0", "Goûter"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        clic(detail.getView(), R.id.llAlarme);
        // Modifier l'hebdomadaire : sans son.
        RecyclerView liste = onglet.getView().findViewById(R.id.listviewPlannifie);
        clic(ligne(liste, 0), R.id.conteneur);
        editeur = act.getFragmentManager().findFragmentById(R.id.content_frame);
        ((Switch) editeur.getView().findViewById(R.id.chkson)).setChecked(false);
        clic(editeur.getView(), R.id.cmdValider);
        // Supprimer la ponctuelle.
        clic(ligne(liste, 1), R.id.conteneur);
        act.cmdSupprimer.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        app().Charger();
        List<Alerte> alertes = app().getPlanificateur().getAlertes();
        assertEquals(1, alertes.size());
        Alerte hebdo = alertes.get(0);
        assertEquals("WeekScheduler", hebdo.getTypeOccurence());
        assertFalse(hebdo.isSonActif());
        assertEquals(8, hebdo.getDebut().get(Calendar.HOUR_OF_DAY));
        // Le planning du jour n'affiche plus que l'hebdomadaire.
        clic(act.getWindow().getDecorView(), R.id.cmdHome);
        ViewPager planning = act.getFragmentManager().findFragmentByTag("ACCUEIL").getView().findViewById(R.id.pager);
        Fragment aujourdhui = ((PagerAdapterSlidePlanning) planning.getAdapter()).getItem(planning.getCurrentItem());
        RecyclerView duJour = aujourdhui.getView().findViewById(R.id.lvEvt);
        assertEquals(1, duJour.getAdapter().getItemCount());
    }

    Alerte alerte(Sequence seq, String type, Calendar quand) {
        Alerte al = new Alerte(null, (Calendar) quand.clone(), true, true, true, true, true, true, true, null, true, true, 0,
                app().getVersion(), UUID.randomUUID().toString(), type, quand, 0, true, 0);
        al.setSequence(seq);
        Alerte.Enregistrer(app().getBddParam(), al, app().profilParDefault());
        app().getPlanificateur().AjouterEvt(al);
        return al;
    }

    /** Le système délivre l'alarme programmée. */
    void declencher() {
        ShadowAlarmManager alarmes = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        alarmes.fireAlarm(alarmes.peekNextScheduledAlarm());
        idle();
    }

    @Test
    public void alarmeDeclenchee() throws Exception {
        Sequence seq = creerSequence("Brossage", "Dentifrice", "Brosser");
        Calendar bientot = Calendar.getInstance();
        bientot.add(Calendar.SECOND, 2);
        alerte(seq, "SimpleDateScheduler", bientot);
        Calendar plusTard = Calendar.getInstance();
        plusTard.add(Calendar.MINUTE, 10);
        alerte(seq, "WeekScheduler", plusTard);
        Profil profil = app().profilParDefault();
        profil.setRappelAutomatique(true);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        SystemAlarmManager.startNow();
        declencher();
        Thread.sleep(bientot.getTimeInMillis() - Calendar.getInstance().getTimeInMillis() + 50);
        // L'heure venue : la notification et l'écran de la séquence.
        declencher();
        Intent ecran = shadowOf(app()).getNextStartedActivity();
        assertEquals(EvenementVisuel.class.getName(), ecran.getComponent().getClassName());
        assertEquals(seq.get_Code(), ecran.getIntExtra("TypeEvt", -1));
        int num = ecran.getIntExtra("NumNotification", 0);
        assertTrue(notifications.getNotification(num).extras.getString(Notification.EXTRA_TITLE).endsWith("Brossage"));
        // Cinq minutes avant la suivante : l'avis « Imminente ».
        declencher();
        assertEquals("Brossage", notifications.getNotification(-1).extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Sans réponse pendant cinq minutes, l'alerte est reportée et mise en rappel.
        ActivityController<EvenementVisuel> ev = Robolectric.buildActivity(EvenementVisuel.class, ecran).setup();
        View v = ev.get().getWindow().getDecorView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.cmdNon).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.cmdOui).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(ev.get().isFinishing());
        ev.pause().stop().destroy();
        MobileApplicationContext.Rappel rappel = app().getRappel().get(num);
        rappel.heureProchaineEnMilliseconde = 0;
        idle();
        Intent retour = shadowOf(app()).getNextStartedActivity();
        assertTrue(retour.getBooleanExtra("Rappel", false));
        // Le rappel : les étapes avec leur décompte, puis « terminé ».
        ev = Robolectric.buildActivity(EvenementVisuel.class, retour).setup();
        v = ev.get().getWindow().getDecorView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.imgRappel).getVisibility());
        clic(v, R.id.imgViewSequence);
        TextView decompte = v.findViewById(R.id.txtDecompte);
        assertEquals(" -00:01 ", decompte.getText().toString());
        clic(v, R.id.imgViewSequence);
        assertEquals(app().getString(R.string.Patientez), ShadowToast.getTextOfLatestToast());
        Thread.sleep(1000);
        idle();
        assertEquals("00:00", decompte.getText().toString());
        clic(v, R.id.imgViewSequence);
        assertEquals("Brosser", ((TextView) v.findViewById(R.id.txtInfoCompl)).getText().toString());
        assertFalse(v.findViewById(R.id.cmdOui).isEnabled());
        Thread.sleep(1000);
        idle();
        clic(v, R.id.cmdOui);
        assertTrue(ev.get().isFinishing());
        assertNull(notifications.getNotification(num));
        List<Historique> histo = app().getBdd().getTableHistoAlerte().getHistorique(profil.Guid());
        assertEquals(2, histo.size());
        assertEquals(Integer.valueOf(0), histo.get(0).getEtat());
        assertEquals(Integer.valueOf(1), histo.get(1).getEtat());
    }

    void choisirImage(Fragment cs, Fragment hote, int source) {
        clic(hote.getView(), hote.getView().findViewById(R.id.cmdChoisirImage) != null ? R.id.cmdChoisirImage : R.id.cmdModifierImage);
        Fragment choix = enfant(cs, "CHOIX_IMG");
        ((RadioButton) choix.getView().findViewById(source)).setChecked(true);
        clic(choix.getView(), R.id.cmdValider);
    }

    void saisirTemps(Fragment dialogue, int h, int m, int s) {
        TimePicker tp = dialogue.getView().findViewById(R.id.timePicker);
        tp.setCurrentHour(h);
        tp.setCurrentMinute(m);
        tp.setCurrentSecond(s);
        clic(dialogue.getView(), R.id.cmdValider);
    }

    void attendre(java.util.function.BooleanSupplier fait) throws InterruptedException {
        for (int i = 0; i < 100 && !fait.getAsBoolean(); i++) { Thread.sleep(50); idle(); }
        assertTrue(fait.getAsBoolean());
    }

    /** Dans la Gallerie, choisit le fichier nommé puis valide ; sans nom, annule. */
    void choisirDansGallerie(Fragment g, String nom) {
        if (nom != null) {
            GridView grille = g.getView().findViewById(R.id.gridview);
            for (int i = 0; i < grille.getCount(); i++)
                if (nom.equals(((TextView) grille.getAdapter().getView(i, null, grille).findViewById(R.id.txtTitre)).getText().toString()))
                    grille.performItemClick(null, i, 0);
        }
        clic(g.getView(), nom == null ? R.id.cmdAnnuler : R.id.cmdValider);
    }
}
