/*
 * Pulls a profile's changes from a sync web service and applies them on the device.
 * ObtenirModifications posts the profile's login, password and sync id over HTTPS and returns the
 * reply as a JSONObject, which a caller passes to MettreAJourProfilParSynchro. That method first
 * runs TelechargerMedias, which fetches each image and sound named by the sequences and their
 * steps that is not yet in the application folder, broadcasting progress as it goes. Only when
 * that returns true does it update the UTILISATEUR row and the Profil object, replace the
 * profile's parameters, delete its sequences, steps, alerts and custom occurrences, and reinsert
 * them from the JSON. Singleton.context must implement InterfaceContext, because the server host
 * is read through that cast for the request and for every download.
 */
package com.brivazo.common.synchronization.web;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.application.taf.wear.commun.Metier.Profil;
import com.application.taf.wear.commun.Metier.Singleton;
import com.application.taf.wear.commun.bdd.BddSqlite;
import com.brivazo.common.InterfaceContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All methods are static and share no state of their own; Singleton.context supplies both the
 * Android context for broadcasts and, cast to InterfaceContext, the sync host name.
 */
public class SynchronizeProcess {
    final static String TAG = "SynchronizeProcess";

    /**
     * Sends login, psw and IDProfilSynchro as a form body to GetData.php and parses the whole
     * reply as one JSON object. A status other than 200 raises an Exception carrying the code;
     * connection and I/O errors, and a body that is not a JSON object (JSONException), also reach
     * the caller. The profil argument must not be null, since its getters are read before anything
     * is sent.
     */
    public static JSONObject ObtenirModifications(Profil profil) throws Exception
    {
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("login", profil.getLogin());
        postDataParams.put("psw", profil.getMdp());
        postDataParams.put("IDProfilSynchro", Integer.toString(profil.getIDProfilSynchro()));

        // Only the host part comes from the context; the scheme is fixed to https and the path to
        // /GetData.php. If Singleton.context does not implement InterfaceContext, this cast throws
        // ClassCastException before any connection is opened.
        String lURL = "https://" + ((InterfaceContext) Singleton.context).getWebSiteSynchro() + "/GetData.php";

        URL url = new URL(lURL);
        // The verifier forwards every check to HttpsURLConnection's default verifier, so host name
        // matching follows whatever default verifier is installed at handshake time.
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
            }
        };

        HttpsURLConnection client = (HttpsURLConnection)url.openConnection();
        client.setHostnameVerifier(hostnameVerifier);

        client.setDoOutput(true);
        client.setDoInput(true);
        // Redirects are not followed, so a 301 or 302 reply reaches the response-code check below
        // and is thrown as an invalid response code instead of being posted again elsewhere.
        client.setInstanceFollowRedirects(false);
        client.setRequestMethod("POST");
        // The body written below is the string Singleton.getPostDataString builds from the
        // three-entry map, sent under this form content type.
        client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        client.setRequestProperty("charset", "utf-8");
        client.setUseCaches(false);
        client.setRequestProperty("User-Agent", "Mozilla/5.0");
        DataOutputStream wr = new DataOutputStream(
                client.getOutputStream());

        // The body must be written and the stream closed before getResponseCode is called, because
        // that call reads the server's answer to this body.
        OutputStream os = client.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(Singleton.getPostDataString(postDataParams));

        writer.flush();
        writer.close();
        os.close();

        // The try begins only after the body is sent, so the finally disconnects the connection
        // both when a reply is parsed and when a bad response code is thrown.
        try {
        int responseCode=client.getResponseCode();
        if(responseCode == HttpsURLConnection.HTTP_OK)
        {
            // The reader uses the platform default charset, which on Android is UTF-8. Lines are
            // appended without their line breaks, which JSON treats as optional whitespace between
            // tokens, so the parse result is unchanged.
            BufferedReader in=new BufferedReader(new InputStreamReader(client.getInputStream()));
            StringBuffer sb = new StringBuffer("");
            String line;
            while((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            String retour = sb.toString();
            Log.e("brivazo", "ObtenirModifications - " + retour);
            return new JSONObject(retour);
        }
        else {
            throw(new Exception("Invalid ResponseCode " + responseCode));
        }
        } finally {
            client.disconnect();
        }
    }

    /**
     * Broadcasts a progress update through the local broadcast manager under the action
     * com.brivazo.synchronization.updatestatus. status is an int extra, while NumMaxFile and
     * NumFile are longs, so receivers must read those two with getLongExtra; SyncFileBlue is
     * always 1. Local broadcasts do not leave this application's process.
     */
    private static void SendInfo(int pStatus, long pNumMax, long pNumCours  )
    {
        Intent intent = new Intent ();
        intent.setAction ("com.brivazo.synchronization.updatestatus");
        intent.putExtra ("status", pStatus);
        intent.putExtra ("SyncFileBlue", 1);
        intent.putExtra ("NumMaxFile", pNumMax);
        intent.putExtra ("NumFile", pNumCours);

        LocalBroadcastManager.getInstance (Singleton.context).sendBroadcast (intent);
    }

    /**
     * Downloads the image and sound files named by every sequence and by each step of a sequence,
     * skipping any whose file name already exists in the application folder. Returns false when a
     * download throws, or when pJson has no "Profil" object. Otherwise returns true, even when
     * "Sequences" is missing or a sequence entry cannot be read: those errors land in the inner
     * catch, which only logs and skips the remaining sequences.
     */
    private static boolean TelechargerMedias(JSONObject pJson, Profil pProfil, Profil.ProfileSynchroObserver pObserver)
    {
        Log.e("WebSynchro", "Démarrage des dl");
        try
        {
            JSONObject lJsonProfil = pJson.getJSONObject("Profil");
            try
            {
                JSONArray lSequences = lJsonProfil.getJSONArray("Sequences");
                if (lSequences.length() > 0)
                {
                    for (int i1=0; i1<lSequences.length(); i1++)
                    {
                        // Sent before each sequence is handled, with its zero-based index: with
                        // three sequences, receivers see 0, 1 and 2 out of 3, never 3 out of 3.
                        SendInfo ( 777, lSequences.length(), i1 );
                        JSONObject Sequence = lSequences.getJSONObject(i1);

                        String LocalCheminImg = null;
                        // A local path is built only for a non-null, non-blank value, and isNull
                        // is also true when the key is absent. The text after the last slash is
                        // appended to the application folder, so "media/img/a.png" gives the
                        // folder followed by "/a.png". A value with no slash is used whole,
                        // because lastIndexOf returns -1 and the substring starts at 0.
                        if (Sequence.isNull("CheminImage") == false && Sequence.getString("CheminImage") != null && Sequence.getString("CheminImage").trim().length() > 0) {
                            LocalCheminImg = Singleton.GetApplicationPathSvg() +
                                    "/" + Sequence.getString("CheminImage").substring(Sequence.getString("CheminImage").lastIndexOf("/") + 1);
                        }
                        String localCheminSon = null;
                        if (Sequence.isNull("CheminSon") == false && Sequence.getString("CheminSon") != null && Sequence.getString("CheminSon").trim().length() > 0) {
                            localCheminSon = Singleton.GetApplicationPathSvg() +
                                    "/" + Sequence.getString("CheminSon").substring(Sequence.getString("CheminSon").lastIndexOf("/") + 1);
                        }

                        // Only the file name is checked: a file of that name already in the folder
                        // is kept as it is, whatever its content, and nothing is downloaded for
                        // it.
                        if (LocalCheminImg != null && LocalCheminImg.trim().length() > 0)
                        {
                            File lFichierLocal = new File(LocalCheminImg);
                            if (lFichierLocal.exists() == false) {
                                try {
                                    if (pObserver != null) pObserver.message( lFichierLocal.getName() );
                                    Singleton.downloadFile("https://" + ((InterfaceContext) (Singleton.context)).getWebSiteSynchro()  + "/profils/" + pProfil.Guid() + "/" + lFichierLocal.getName(),
                                            Singleton.GetApplicationPathSvg());
                                }
                                catch (Exception ex) {
                                    Log.e("WebSynchro", "Erreur 00 " + ex.getMessage());
                                    ex.printStackTrace();
                                    // Returning here ends the work at the first failed file, and
                                    // MettreAJourProfilParSynchro then writes nothing to the
                                    // database.
                                    return false;
                                }
                            }
                        }
                        if (localCheminSon != null && localCheminSon.trim().length() > 0)
                        {
                            File lFichierLocal = new File(localCheminSon);
                            if (lFichierLocal.exists() == false) {
                                try {
                                    if (pObserver != null) pObserver.message( lFichierLocal.getName() );
                                    Singleton.downloadFile("https://" + ((InterfaceContext) (Singleton.context)).getWebSiteSynchro() + "/profils/" + pProfil.Guid() + "/" + lFichierLocal.getName(),
                                            Singleton.GetApplicationPathSvg());
                                }
                                catch (Exception ex) {
                                    Log.e("WebSynchro", "Erreur 01 " + ex.getMessage());
                                    ex.printStackTrace();
                                    return false;
                                }
                            }
                        }

                        // Steps get their own try: a step array that cannot be read is logged and
                        // the loop moves on to the next sequence. A failed step download still
                        // returns false, because a return leaves the method without throwing.
                        try
                        {
                            if (Sequence.has("Etapes") == true && Sequence.isNull("Etapes") == false)
                            {
                                JSONArray lEtapes = Sequence.getJSONArray("Etapes");
                                if (lEtapes.length() > 0)
                                {
                                    for (int i2=0; i2<lEtapes.length(); i2++)
                                    {
                                        JSONObject lEtape = lEtapes.getJSONObject(i2);

                                        // Both paths are reset for each step, so a step with no
                                        // image or sound cannot reuse the path left by the
                                        // sequence or by the previous step.
                                        LocalCheminImg = null;
                                        if (lEtape.isNull("CheminImage") == false && lEtape.getString("CheminImage") != null && lEtape.getString("CheminImage").trim().length() > 0) {
                                            LocalCheminImg = Singleton.GetApplicationPathSvg() +
                                                    "/" + lEtape.getString("CheminImage").substring(lEtape.getString("CheminImage").lastIndexOf("/") + 1);
                                        }
                                        localCheminSon = null;
                                        if (lEtape.isNull("CheminSon") == false && lEtape.getString("CheminSon") != null && lEtape.getString("CheminSon").trim().length() > 0) {
                                            localCheminSon = Singleton.GetApplicationPathSvg() +
                                                    "/" + lEtape.getString("CheminSon").substring(lEtape.getString("CheminSon").lastIndexOf("/") + 1);
                                        }

                                        if (LocalCheminImg != null && LocalCheminImg.trim().length() > 0)
                                        {
                                            File lFichierLocal = new File(LocalCheminImg);
                                            if (lFichierLocal.exists() == false) {
                                                try {
                                                    if (pObserver != null) pObserver.message( lFichierLocal.getName() );
                                                    Singleton.downloadFile("https://" + ((InterfaceContext) (Singleton.context)).getWebSiteSynchro() + "/profils/" + pProfil.Guid() + "/" + lFichierLocal.getName(),
                                                            Singleton.GetApplicationPathSvg());
                                                }
                                                catch (Exception ex) {
                                                    Log.e("WebSynchro", "Erreur 02 " + ex.getMessage());
                                                    ex.printStackTrace();
                                                    return false;
                                                }
                                            }
                                        }

                                        if (localCheminSon != null && localCheminSon.trim().length() > 0)
                                        {
                                            File lFichierLocal = new File(localCheminSon);
                                            if (lFichierLocal.exists() == false) {
                                                try {
                                                    if (pObserver != null) pObserver.message( lFichierLocal.getName() );
                                                    Singleton.downloadFile("https://" + ((InterfaceContext) (Singleton.context)).getWebSiteSynchro()  + "/profils/" + pProfil.Guid() + "/" + lFichierLocal.getName(),
                                                            Singleton.GetApplicationPathSvg());
                                                }
                                                catch (Exception ex) {
                                                    Log.e("WebSynchro", "Erreur 04 " + ex.getMessage());
                                                    ex.printStackTrace();
                                                    return false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.e("WebSynchro", "Erreur 05 " + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                }
                Log.e("WebSynchro", "Fin des dl");
            }
            catch (Exception ex)
            {
                // Reached when "Sequences" is missing or a sequence entry or field cannot be read.
                // The remaining sequences are skipped, but true is still returned below.
                Log.e("WebSynchro", "Erreur 1 " + ex.getMessage());
            }
            return true;
        }
        catch (Exception ex)
        {
            // Only a missing or non-object "Profil" gets here, since every later error is caught
            // by the inner handler; it is the second way, besides a failed download, to return
            // false.
            Log.e("WebSynchro", "Erreur 2 " + ex.getMessage());
        }
        return false;
    }



    /**
     * Writes a downloaded profile into the database and into pProfil, but only after
     * TelechargerMedias succeeds; if a download fails, nothing is written and false is returned.
     * After successful downloads the result is true even when parts of the data could not be read.
     * A JSONException from the profile fields is printed and skips the rest, and the parameter,
     * sequence, step, alert and occurrence blocks each catch their own errors. Errors caught
     * nowhere inside, such as a SQLException from the first UPDATE or a NumberFormatException from
     * CouleurTimer, reach the caller.
     */
    public static boolean MettreAJourProfilParSynchro(BddSqlite pBdd, Profil.ProfileSynchroObserver observer, Profil pProfil, JSONObject pJson)
    {
        if (TelechargerMedias(pJson, pProfil, observer))
        {
            try {
                JSONObject lJsonProfil = pJson.getJSONObject("Profil");
                // The row is matched on UTL_IDSYNC against the JSON "IDSynchro"; if no row
                // matches, nothing changes and the rest still runs with pProfil.getID(). The array
                // holds the 26 SET values in column order, then IDSynchro for the WHERE clause.
                // Each getString key must exist, or a JSONException skips everything below. The
                // three alert addresses become NULL when absent or null, and infoAlert becomes an
                // empty string when absent.
                pBdd.getWritableDatabase().execSQL("UPDATE UTILISATEUR SET UTL_NOM  = ?, UTL_SYNOPTEAFFALERT = ?, UTL_MATINDEBUT = ?, UTL_MATINFIN  = ?, UTL_MIDIDEBUT = ?, UTL_MIDIFIN = ?," +
                                "UTL_APRESMIDIDEBUT  = ?, UTL_APRESMIDIFIN  = ?, UTL_SOIRDEBUT = ?, UTL_SOIRFIN = ?, UTL_NUITDEBUT = ?, UTL_NUITFIN =? ," +
                                "UTL_RAPPELALERTE = ? , UTL_RESPECTDELAI = ?, UTL_SEQANNULABLE = ?,UTL_SEQVALIDABLE = ?, UTL_VIBRFINDELAI = ?, UTL_ALTCOURRIEL1 = ?, UTL_ALTCOURRIEL2 = ?, " +
                                "UTL_ALTCOURRIEL3  = ?, UTL_VER = ?, UTL_GUID = ?, UTL_SEQACTMONTRE = ?, UTL_TIMERCOLOR = ?," +
                                "UTL_H24= ?, UTL_INFOALERT = ? WHERE  UTL_IDSYNC = ?",
                        new Object[]{
                                lJsonProfil.getString("Nom"),
                                lJsonProfil.getString("AfficherProchaineAlerteDansLeCentre"),
                                lJsonProfil.getString("matinDebutHeure"),
                                lJsonProfil.getString("matinFinHeure"),
                                lJsonProfil.getString("midiDebutHeure"),
                                lJsonProfil.getString("midiFinHeure"),
                                lJsonProfil.getString("apresMidiDebutHeure"),
                                lJsonProfil.getString("apresMidiFinHeure"),
                                lJsonProfil.getString("soirDebutHeure"),
                                lJsonProfil.getString("soirFinHeure"),
                                lJsonProfil.getString("nuitDebutHeure"),
                                lJsonProfil.getString("nuitFinHeure"),
                                lJsonProfil.getString("rappelAutomatique"),
                                lJsonProfil.getString("respecterDelaiEtape"),
                                lJsonProfil.getString("permettreAnnulationSequence"),
                                lJsonProfil.getString("validerSequenceSansEffectueEtapes"),
                                lJsonProfil.getString("vibrationSurFinDelai"),
                                lJsonProfil.isNull("courrielAlerte1") == true ? null : lJsonProfil.getString("courrielAlerte1"),
                                lJsonProfil.isNull("courrielAlerte2") == true ? null : lJsonProfil.getString("courrielAlerte2"),
                                lJsonProfil.isNull("courrielAlerte3") == true ? null : lJsonProfil.getString("courrielAlerte3"),
                                lJsonProfil.getString("Version"),
                                lJsonProfil.getString("Guid"),
                                lJsonProfil.getString("SequencesAccessiblesSurMontre"),
                                Integer.valueOf( (int) Long.parseLong(lJsonProfil.getString("CouleurTimer"))),
                                lJsonProfil.getString("H24"),
                                lJsonProfil.has("infoAlert") == true ? lJsonProfil.getString("infoAlert") : "",
                                Integer.valueOf(lJsonProfil.getInt("IDSynchro"))
                        });
                // Only the name, the three alert addresses, H24, the timer colour and the watch
                // flag are copied to the object; the other settings go only to the database.
                // CouleurTimer is parsed as a long and then narrowed, so a value such as
                // 4294901760, which Integer.parseInt would reject, becomes the int -65536 with the
                // same 32 bits. SequencesAccessiblesSurMontre is read as an int, and 1 gives true,
                // any other number false.
                pProfil.setNom(lJsonProfil.getString("Nom"));
                pProfil.setCourrielAlerte1(lJsonProfil.isNull("courrielAlerte1") == true ? null : lJsonProfil.getString("courrielAlerte1"));
                pProfil.setCourrielAlerte2(lJsonProfil.isNull("courrielAlerte2") == true ? null : lJsonProfil.getString("courrielAlerte2"));
                pProfil.setCourrielAlerte3(lJsonProfil.isNull("courrielAlerte3") == true ? null : lJsonProfil.getString("courrielAlerte3"));
                pProfil.setJsonH24String(lJsonProfil.getString("H24"));
                pProfil.setColorTimer( (int) Long.parseLong(lJsonProfil.getString("CouleurTimer")) );
                pProfil.setSequencesAccessiblesSurMontre( lJsonProfil.getInt("SequencesAccessiblesSurMontre") == 1 ? true : false);

                try
                {
                    // Parameters are replaced only when the payload has a "Params" key; without
                    // it, the existing utilparam rows stay. Any failure inside is dropped
                    // silently, so rows inserted before a bad entry remain and the later ones are
                    // missing.
                    if (lJsonProfil.has("Params"))
                    {
                        String lRequete = "DELETE FROM utilparam WHERE UTL_ID = " + Integer.toString(pProfil.getID()) + " ";
                        pBdd.getWritableDatabase().execSQL(lRequete);

                        JSONArray lParams = lJsonProfil.getJSONArray("Params");

                        for (int i=0; i<lParams.length(); i++)
                        {
                            JSONObject lParam = lParams.getJSONObject(i);

                            // Code, GroupeCode and Valeur are bound as the raw objects get
                            // returns, so a JSON number is bound as a number rather than converted
                            // to text first.
                            pBdd.getWritableDatabase().execSQL("INSERT INTO utilparam (UTL_ID, PRD_CODE, PPG_CODE, PRD_VALEUR ) values (?,?,?,?)", new Object[] {
                                Integer.valueOf(pProfil.getID()),
                                lParam.get("Code"),
                                lParam.get("GroupeCode"),
                                lParam.get("Valeur")
                            });
                        }
                    }
                }
                catch (Exception ex)
                {}



                // Efface les alertes
                String lRequete = "SELECT EVT_ID FROM EVTTYPE WHERE UTL_ID = " + Integer.toString(pProfil.getID()) + " ";
                // Steps (EVTSEQ) and EVENEMENT rows are deleted for each EVT_ID as the cursor
                // walks the profile's EVTTYPE rows. The EVTTYPE rows are deleted only after the
                // cursor is closed, because the cursor's query needs them to supply those ids.
                Cursor cursor = pBdd.getWritableDatabase().rawQuery(lRequete, null);
                if(cursor.moveToFirst()){
                    while(!cursor.isAfterLast()){
                        lRequete = "DELETE FROM EVTSEQ WHERE EVT_ID = " + cursor.getString(cursor.getColumnIndex("EVT_ID")) + " ";
                        pBdd.getWritableDatabase().execSQL(lRequete);

                        lRequete = "DELETE FROM EVENEMENT WHERE EVT_ID = " + cursor.getString(cursor.getColumnIndex("EVT_ID"));
                        pBdd.getWritableDatabase().execSQL(lRequete);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                lRequete = "DELETE FROM EVTTYPE WHERE UTL_ID = " + Integer.toString(pProfil.getID()) + " ";
                pBdd.getWritableDatabase().execSQL(lRequete);

                // Custom occurrences are cleared for the whole profile here, so the only ones left
                // afterwards are those rebuilt from the AOPs arrays below.
                pBdd.getWritableDatabase().execSQL("DELETE FROM alerte_occurence_personalisee WHERE UTL_ID = ?", new Object[] {
                    Integer.valueOf(pProfil.getID())
                });

                // Insertion des séquences
                try
                {
                    // A missing "Sequences" array, or any error not caught deeper, ends this loop
                    // and prints the trace. By then the deletes above have run, so the profile
                    // keeps only the sequences inserted so far.
                    JSONArray lSequences = lJsonProfil.getJSONArray("Sequences");
                    if (lSequences.length() > 0)
                    {
                        for (int i1=0; i1<lSequences.length(); i1++)
                        {
                            JSONObject Sequence = lSequences.getJSONObject(i1);

                            Integer SeqId = null;

                            lRequete = "SELECT EVT_ID FROM EVTTYPE" + " ";
                            lRequete += "WHERE EVT_GUID =? AND UTL_ID = ?";
                            // The sequence is looked up by its Guid within this profile to choose
                            // between INSERT and UPDATE. Both statements take the same 16
                            // arguments in the same order, ending with UTL_ID and EVT_ID, so a
                            // single argument array below serves either one.
                            Cursor lCursorSequence = pBdd.getWritableDatabase().rawQuery(lRequete, new String[]{Sequence.getString("Guid"), Integer.toString(pProfil.getID())});
                            if (lCursorSequence.getCount() == 0) {
                                // A new id is one more than the largest EVT_ID in the whole table,
                                // across all profiles, or 0 when the table is empty. With ids 0 to
                                // 41 present, the new sequence gets 42.
                                lRequete = "SELECT ifnull(Max(EVT_ID)+1,0) as IDMax  FROM EVTTYPE ";
                                Cursor cursorNum = pBdd.getWritableDatabase().rawQuery(lRequete, null);
                                int numColMax = cursorNum.getColumnIndex("IDMax");
                                if (cursorNum.moveToFirst()) {
                                    SeqId = cursorNum.getInt(numColMax);
                                }
                                cursorNum.close();

                                lRequete = "INSERT INTO EVTTYPE ( EVT_TITRE, EVT_MESSAGE,EVT_PATHIMG, ";
                                lRequete += "EVT_SON,EVT_LIEU, EVT_IMGMD5, ";
                                lRequete += "EVT_SONMD5, EVT_VER, EVT_NFC, ";
                                lRequete += "SEQ_VISIBLEUSR, SEQ_TRANSAUTO, SEQ_CATEGORIE, ";
                                lRequete += "UTL_GUID, EVT_GUID,  UTL_ID,  EVT_ID) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                            } else {
                                lCursorSequence.moveToFirst();
                                SeqId = lCursorSequence.getInt(lCursorSequence.getColumnIndex("EVT_ID"));

                                lRequete = "UPDATE EVTTYPE SET ";
                                lRequete += "EVT_TITRE = ?, " +
                                        "EVT_MESSAGE    = ?, " +
                                        "EVT_PATHIMG    = ?, " +
                                        "EVT_SON        = ?, " +
                                        "EVT_LIEU       = ?, " +
                                        "EVT_IMGMD5     = ?, " +
                                        "EVT_SONMD5     = ?, " +
                                        "EVT_VER        = ?, " +
                                        "EVT_NFC        = ?, " +
                                        "SEQ_VISIBLEUSR = ?, " +
                                        "SEQ_TRANSAUTO  = ?, " +
                                        "SEQ_CATEGORIE  = ?, " +
                                        "UTL_GUID       = ?, EVT_GUID       = ? ";
                                lRequete += "WHERE UTL_ID   = ? ";
                                lRequete += "AND   EVT_ID   = ? ;";
                            }
                            lCursorSequence.close();


                            // Paths are rebuilt by the same rule as in TelechargerMedias, so
                            // EVT_PATHIMG and EVT_SON point at the files downloaded there, or are
                            // NULL when the JSON has none.
                            String LocalCheminImg = null;
                            if (Sequence.isNull("CheminImage") == false && Sequence.getString("CheminImage") != null && Sequence.getString("CheminImage").trim().length() > 0) {
                                LocalCheminImg = Singleton.GetApplicationPathSvg() +
                                        "/" + Sequence.getString("CheminImage").substring(Sequence.getString("CheminImage").lastIndexOf("/") + 1);
                            }
                            String localCheminSon = null;
                            if (Sequence.isNull("CheminSon") == false && Sequence.getString("CheminSon") != null && Sequence.getString("CheminSon").trim().length() > 0) {
                                localCheminSon = Singleton.GetApplicationPathSvg() +
                                        "/" + Sequence.getString("CheminSon").substring(Sequence.getString("CheminSon").lastIndexOf("/") + 1);
                            }

                            // Text fields that are absent or null are stored as NULL, except
                            // categorie, which becomes an empty string. visiblePourUtl defaults to
                            // 1 and transAuto to 0. EVT_VER takes the profile's Version, not a
                            // per-sequence value.
                            pBdd.getWritableDatabase().execSQL(lRequete, new Object[]{
                                    Sequence.isNull("Titre") == true ? null : Sequence.getString("Titre"),
                                    Sequence.isNull("Detail") == true ? null : Sequence.getString("Detail"),
                                    LocalCheminImg,
                                    localCheminSon,
                                    Sequence.isNull("AdresseMAC") == true ? null : Sequence.getString("AdresseMAC"),
                                    Sequence.isNull("MD5Img") == true ? null :  Sequence.getString("MD5Img"),
                                    Sequence.isNull("MD5Son") == true ? null :  Sequence.getString("MD5Son"),
                                    lJsonProfil.getString("Version"),
                                    Sequence.isNull("Nfc") == true ? null :  Sequence.getString("Nfc"),
                                    Integer.valueOf(Sequence.isNull("visiblePourUtl") == true ? 1 : Sequence.getInt("visiblePourUtl")),
                                    Integer.valueOf(Sequence.isNull("transAuto") == true ? 0 : Sequence.getInt("transAuto")),
                                    Sequence.isNull("categorie") == true ? "" : Sequence.getString("categorie"),
                                    lJsonProfil.getString("Guid"),
                                    Sequence.getString("Guid"),
                                    pProfil.getID(), Integer.toString(SeqId)
                            });


                            try {
                                // The steps stored under this SeqId are removed before the
                                // sequence's steps are inserted again, so a reused id does not
                                // collect duplicate steps. A failed delete is only printed.
                                pBdd.getWritableDatabase().execSQL("DELETE FROM EVTSEQ WHERE EVT_ID = ? ", new Object[]{
                                        SeqId
                                });

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Insertion des étapes
                            if (Sequence.has("Etapes") == true && Sequence.get("Etapes") != null)
                            {
                                try
                                {
                                    JSONArray lEtapes = Sequence.getJSONArray("Etapes");
                                    if (lEtapes.length() > 0)
                                    {
                                        for (int i2=0; i2<lEtapes.length(); i2++)
                                        {
                                            JSONObject lEtape = lEtapes.getJSONObject(i2);

                                            // The paths are reset per step for the same reason as
                                            // in TelechargerMedias, so a step without media stores
                                            // NULL instead of the sequence's or the previous
                                            // step's path.
                                            LocalCheminImg = null;
                                            if (lEtape.isNull("CheminImage") == false && lEtape.getString("CheminImage") != null && lEtape.getString("CheminImage").trim().length() > 0) {
                                                LocalCheminImg = Singleton.GetApplicationPathSvg() +
                                                        "/" + lEtape.getString("CheminImage").substring(lEtape.getString("CheminImage").lastIndexOf("/") + 1);
                                            }
                                            localCheminSon = null;
                                            if (lEtape.isNull("CheminSon") == false && lEtape.getString("CheminSon") != null && lEtape.getString("CheminSon").trim().length() > 0) {
                                                localCheminSon = Singleton.GetApplicationPathSvg() +
                                                        "/" + lEtape.getString("CheminSon").substring(lEtape.getString("CheminSon").lastIndexOf("/") + 1);
                                            }

                                            try
                                            {
                                                // EVS_ID is the step's position in the array (0, 1,
                                                // 2 and so on), not a value from the JSON, while
                                                // EVS_NOORD stores the JSON "Noord". A step whose
                                                // insert fails is printed and skipped, and the later
                                                // steps are still inserted.
                                                pBdd.getWritableDatabase().execSQL("INSERT INTO EVTSEQ " +
                                                                "(EVS_ID, EVT_ID, EVS_NOORD, EVS_TXT, EVS_SON, EVS_DUREE, EVS_PATHIMG, EVS_IMGMD5, EVS_SONMD5, EVS_VER, EVT_GUID, EVS_GUID )" +
                                                                "VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?,?,?)",
                                                        new Object[]{
                                                                i2,
                                                                SeqId,
                                                                lEtape.getString("Noord"),
                                                                lEtape.isNull("InfoComplementaire") == true ? null : lEtape.getString("InfoComplementaire"),
                                                                localCheminSon,
                                                                lEtape.getString("piDureeEtape"),
                                                                LocalCheminImg,
                                                                lEtape.isNull("MD5Img") == true ? null : lEtape.getString("MD5Img"),
                                                                lEtape.isNull("MD5Son") == true ? null : lEtape.getString("MD5Son"),
                                                                lJsonProfil.getString("Version"),
                                                                Sequence.getString("Guid"),
                                                                lEtape.getString("Guid")
                                                        });

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {
                                    // étapes illisibles : on passe aux alertes
                                }
                            }

                            // Insertion des alertes
                            if (Sequence.has("Alertes") == true)
                            {
                                // As with steps, a null "Alertes" value passes this check and
                                // makes getJSONArray throw, which drops every alert of this
                                // sequence. An error in any single alert likewise skips the alerts
                                // after it in the same sequence.
                                if (Sequence.get("Alertes") != null)
                                {
                                    try
                                    {
                                        JSONArray lAlertes = Sequence.getJSONArray("Alertes");
                                        if (lAlertes.length() > 0)
                                        {
                                            for (int i2=0; i2<lAlertes.length(); i2++)
                                            {
                                                JSONObject lAlerte = lAlertes.getJSONObject(i2);
                                                Integer EveId = null;

                                                String lRequeteAlerte = "SELECT EVE_ID FROM EVENEMENT";
                                                lRequeteAlerte += " WHERE EVE_GUID = ?";
                                                lRequeteAlerte += " AND UTL_ID = ? ";

                                                // Same pattern as for sequences: the alert is found
                                                // by EVE_GUID within this profile. A new alert gets
                                                // MAX(EVE_ID)+1 over the whole table, or 0 when the
                                                // table is empty.
                                                Cursor lCursorAlerte = pBdd.getWritableDatabase().rawQuery(lRequeteAlerte, new String[]{lAlerte.getString("Guid"), Integer.toString(pProfil.getID())});
                                                if (lCursorAlerte.getCount() == 0) {
                                                    lRequeteAlerte = "SELECT ifnull(Max(EVE_ID)+1,0) as IDMax FROM EVENEMENT";
                                                    Cursor cursorNum = pBdd.getWritableDatabase().rawQuery(lRequeteAlerte, null);
                                                    int numColMax = cursorNum.getColumnIndex("IDMax");
                                                    if (cursorNum.moveToFirst()) {
                                                        EveId = cursorNum.getInt(numColMax);
                                                    }
                                                    cursorNum.close();

                                                    lRequeteAlerte = "INSERT INTO EVENEMENT (" +
                                                            "EVE_ID, " +
                                                            "EVE_DTDEBUT, " +
                                                            "EVE_FREQUENCEVALEUR, " +
                                                            "EVE_FREQUENCEUNITE, " +
                                                            "EVT_ID, " +
                                                            "EVE_VALABLELUNDI, " +
                                                            "EVE_VALABLEMARDI, " +
                                                            "EVE_VALABLEMERCREDI, " +
                                                            "EVE_VALABLEJEUDI, " +
                                                            "EVE_VALABLEVENDREDI, " +
                                                            "EVE_VALABLESAMEDI, " +
                                                            "EVE_VALABLEDIMANCHE, " +
                                                            "EVE_ACTIF, " +
                                                            "EVE_SYNOPTE, " +
                                                            "ALT_SON, " +
                                                            "EVE_DELAI," +
                                                            "EVE_MESSAGE, " +
                                                            "EVE_VER, " +
                                                            "EVT_GUID, " +
                                                            "UTL_GUID, " +
                                                            "ALT_TYPOCC, " +
                                                            "ALT_JOURDT," +
                                                            "ALT_JOURDELAI, " +

                                                            "ALT_SemaineType, EVE_GUID, UTL_ID)" +

                                                            "VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?,?,?,? )";

                                                } else {
                                                    lCursorAlerte.moveToFirst();
                                                    EveId = lCursorAlerte.getInt(lCursorAlerte.getColumnIndex("EVE_ID"));
                                                    // The UPDATE writes back into EVE_ID the value just
                                                    // read, so the id does not change, and it matches
                                                    // the row by EVE_GUID and UTL_ID. Both statements
                                                    // take 26 arguments, with EVE_ID first and EVE_GUID
                                                    // and UTL_ID last, so the shared array below fits
                                                    // either one.
                                                    lRequeteAlerte = "UPDATE EVENEMENT " +
                                                            "SET   " +
                                                            "EVE_ID = ?,  " +
                                                            "EVE_DTDEBUT=?, " +
                                                            "EVE_FREQUENCEVALEUR = ?," +
                                                            " EVE_FREQUENCEUNITE = ?," +
                                                            " EVT_ID = ?," +
                                                            " EVE_VALABLELUNDI = ?," +
                                                            " EVE_VALABLEMARDI =?," +
                                                            " EVE_VALABLEMERCREDI = ?," +
                                                            "EVE_VALABLEJEUDI = ?," +
                                                            " EVE_VALABLEVENDREDI=?," +
                                                            " EVE_VALABLESAMEDI = ?," +
                                                            "EVE_VALABLEDIMANCHE = ?," +
                                                            " EVE_ACTIF = ?," +
                                                            " EVE_SYNOPTE = ?," +
                                                            " ALT_SON = ?," +
                                                            " EVE_DELAI = ?," +
                                                            " EVE_MESSAGE = ? " +
                                                            ", EVE_VER = ?," +
                                                            " EVT_GUID = ?," +
                                                            " UTL_GUID = ?," +
                                                            " ALT_TYPOCC = ?, " +
                                                            "ALT_JOURDT = ?," +
                                                            " ALT_JOURDELAI = ?,  " +

                                                            "ALT_SemaineType = ? " +
                                                            "WHERE EVE_GUID = ? AND UTL_ID = ? ";
                                                }
                                                lCursorAlerte.close();

                                                // EVT_ID is set to SeqId, which ties the alert to
                                                // the sequence just written. Each day flag and
                                                // switch is true only when the JSON int is 1.
                                                // SemaineType is 0 when absent. Version is read here
                                                // with getInt, so a Version that is not numeric
                                                // makes every alert fail and be skipped, even though
                                                // the sequences and steps stored it as text.
                                                pBdd.getWritableDatabase().execSQL(lRequeteAlerte,
                                                        new Object[]
                                                                {
                                                                        EveId,
                                                                        lAlerte.getString("Debut"),
                                                                        lAlerte.getString("ValFrequence"),
                                                                        lAlerte.getString("Frequence"),
                                                                        SeqId,
                                                                        lAlerte.getInt("ValableLundi") == 1 ? true : false,
                                                                        lAlerte.getInt("ValableMardi") == 1 ? true : false,
                                                                        lAlerte.getInt("ValableMercredi") == 1 ? true : false,
                                                                        lAlerte.getInt("ValableJeudi") == 1 ? true : false,
                                                                        lAlerte.getInt("ValableVendredi") == 1 ? true : false,
                                                                        lAlerte.getInt("ValableSamedi") == 1 ? true : false,
                                                                        lAlerte.getInt("ValableDimanche") == 1 ? true : false,
                                                                        lAlerte.getInt("Actif") == 1 ? true : false,
                                                                        lAlerte.getInt("PresenceSynopte") == 1 ? true : false,
                                                                        lAlerte.getInt("SonActif") == 1 ? true : false,
                                                                        lAlerte.getInt("Delai"),
                                                                        lAlerte.getString("Message"),
                                                                        lJsonProfil.getInt("Version"),
                                                                        Sequence.getString("Guid"),
                                                                        lJsonProfil.getString("Guid"),
                                                                        lAlerte.getString("TypeOccurence"),
                                                                        lAlerte.getString("JourFixe"),
                                                                        lAlerte.getInt("DelaiFixe"),

                                                                        lAlerte.has("SemaineType") == true ? lAlerte.getInt("SemaineType") : 0,

                                                                        lAlerte.getString("Guid"),
                                                                        pProfil.getID()
                                                                }
                                                );

                                                // A null "AOPs" value passes these checks and then
                                                // throws in getJSONArray. Either way, an error skips
                                                // only the remaining occurrences of this alert, and
                                                // the next alert is still processed.
                                                if (lAlerte.has("AOPs")==true)
                                                {
                                                    if (lAlerte.get("AOPs") != null)
                                                    {
                                                        try
                                                        {
                                                            JSONArray lAOPs = lAlerte.getJSONArray("AOPs");
                                                            if (lAOPs.length() > 0)
                                                            {
                                                                for (int i3=0; i3<lAOPs.length(); i3++)
                                                                {
                                                                    JSONObject lAOP = lAOPs.getJSONObject(i3);
                                                                    // The named placeholders are bound by position, in
                                                                    // the order they first appear, so the array must
                                                                    // follow the column order. SEQ_ID and ALT_ID take
                                                                    // the local ids SeqId and EveId, and AOP_VER takes
                                                                    // the profile's Version as an int.
                                                                    pBdd.getWritableDatabase().execSQL("INSERT INTO alerte_occurence_personalisee (UTL_ID , SEQ_ID, ALT_ID, UTL_GUID, SEQ_GUID, ALT_GUID, AOP_ACTIF, AOP_DATEORI, AOP_DATE, AOP_VER)" +
                                                                            "VALUES (:UTL_ID , :SEQ_ID, :ALT_ID, :UTL_GUID, :SEQ_GUID, :ALT_GUID, :AOP_ACTIF, :AOP_DATEORI, :AOP_DATE, :AOP_VER )",
                                                                            new Object[]{
                                                                                    pProfil.getID(),
                                                                                    SeqId,
                                                                                    EveId,
                                                                                    lJsonProfil.getString("Guid"),
                                                                                    Sequence.getString("Guid"),
                                                                                    lAlerte.getString("Guid"),
                                                                                    lAOP.getInt("actif"),
                                                                                    lAOP.getString("dateOri"),
                                                                                    lAOP.getString("date"),
                                                                                    lJsonProfil.getInt("Version")
                                                                            });
                                                                }
                                                            }
                                                        }
                                                        catch (Exception ex)
                                                        {
                                                            // occurrences illisibles : on passe à l'alerte suivante
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        // alertes illisibles : on passe à la séquence suivante
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Prints errors that end the sequence loop. The profile UPDATE and the deletes
                    // have already been run, so the method still returns true.
                    ex.printStackTrace();
                }
            } catch (JSONException ex) {
                // A missing or malformed profile field lands here, after which the remaining
                // writes are skipped, yet true is still returned because the downloads succeeded.
                ex.printStackTrace();
            }

            Log.d("SynchronizeProcess", "MettreAJourProfilParSynchro: fin ok ");


            return true;
        }
        Log.d("SynchronizeProcess", "MettreAJourProfilParSynchro: fin nok ");
        // Reached only when TelechargerMedias returned false; in that case no database row and no
        // Profil field has been changed.
        return false;
    }
}
