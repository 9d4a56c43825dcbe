/*
 * Runs on the IntentService worker thread, so each network step calls doInBackground directly and
 * in sequence instead of executing an AsyncTask. The token reply supplies the central profile id,
 * which is saved locally before changes are fetched and applied. Only after that is the token
 * handed back. Progress and the outcome go out as local broadcasts, finishing with three intents:
 * hide, result and refresh.
 */
package com.brivazo.wear.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.application.taf.wear.commun.Metier.Profil;
import com.brivazo.common.synchronization.web.SynchronizeProcess;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

import org.json.JSONObject;

/**
 * Récupère sur le serveur le profil du compte ("import" : le profil du stepper, sinon le profil par
 * défaut) : jeton (GetAdminMode, IDProfil 0 = profil du compte) qui donne IDProfilCentral, données
 * (GetData.php, SynchronizeProcess), puis restitution du jeton (GetUserMode).
 * Rend compte sur "com.brivazo.web.recuperer.profil" : show/title/message, finishWithSuccess/message (sinon le
 * message d'erreur du serveur), refresh.
 */
public class RecupererProfil extends IntentService {

    public RecupererProfil() {
        super("RecupererProfil");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean importer = intent.getBooleanExtra("import", false);
        MobileApplicationContext ctx = MobileApplicationContext.getInstance();
        Profil profil = importer ? ctx.profilSVG : ctx.profilParDefault();
        boolean ok = false;
        String erreur = "";
        // True only while the token is held, so the catch block gives it back exactly when a
        // failure happens between taking and returning it.
        boolean jetonPris = false;
        try {
            Integer id = profil.getIDProfilSynchro();
            JSONObject jeton = new GetAdminMode(profil.getLogin(), profil.getMdp(), id == null ? 0 : id, ctx.getIDMateriel()).doInBackground();
            if (jeton.getInt("Code") == 1) {
                jetonPris = true;
                // The central id replaces the local one and is saved before the changes are
                // fetched, so it is kept even if a later step throws.
                profil.setIDProfilSynchro(jeton.getInt("IDProfilCentral"));
                Profil.Enregistrer(ctx.getBddParam(), profil);
                JSONObject donnees = SynchronizeProcess.ObtenirModifications(profil);
                profil.setGuid(donnees.getJSONObject("Profil").getString("Guid"));
                // Each progress message becomes a show broadcast with the waiting title. ok holds
                // the update's own result, so a false here still returns the token and reports
                // failure.
                ok = SynchronizeProcess.MettreAJourProfilParSynchro(ctx.getBddParam(), message -> envoyer(new Intent("com.brivazo.web.recuperer.profil")
                        .putExtra("show", true).putExtra("title", getString(R.string.Patientez)).putExtra("message", message)), profil, donnees);
                Profil.Recharger(ctx.getBddParam(), profil);
                // An imported profile is only stored. The default profile is also loaded into the
                // running app together with its planning.
                if (!importer) {
                    ctx.ChargerProfil(profil);
                    ctx.ChargerPlanning(profil);
                }
                // Cleared before the release call, so a throw inside that call does not trigger a
                // second release in the catch block.
                jetonPris = false;
                new GetUserMode(profil.getLogin(), profil.getMdp(), profil.getIDProfilSynchro(), ctx.getIDMateriel(), null).doInBackground();
            } else {
                // A refused token leaves ok false and reports the server's Description, or an
                // empty string when that key is absent.
                erreur = jeton.optString("Description");
            }
        } catch (Exception e) {
            e.printStackTrace();
            erreur = e.toString();
            if (jetonPris) {
                try {
                    new GetUserMode(profil.getLogin(), profil.getMdp(), profil.getIDProfilSynchro(), ctx.getIDMateriel(), null).doInBackground();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        envoyer(new Intent("com.brivazo.web.recuperer.profil").putExtra("show", false));
        envoyer(new Intent("com.brivazo.web.recuperer.profil").putExtra("finishWithSuccess", ok).putExtra("message", ok ? getString(R.string.msgSynchro1) : erreur));
        envoyer(new Intent("com.brivazo.web.recuperer.profil").putExtra("refresh", ok));
    }

    private void envoyer(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
