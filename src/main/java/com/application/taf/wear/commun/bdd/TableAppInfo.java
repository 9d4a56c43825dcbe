package com.application.taf.wear.commun.bdd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Support de la table APPINFO
 */
public class TableAppInfo {

    /**
     * SQL de création
     */
    public static final String SQL_CREATION = "CREATE TABLE APPINFO (\n" +
                                       "    APP_CD         TEXT PRIMARY KEY\n" +
                                       "                   NOT NULL,\n" +
                                       "    APP_STRING     TEXT,\n" +
                                       "    APP_BLOB       BLOB);";

    /**
     * Initialisation du mail administrateur
     */
    public static final String SQL_MAIL = "INSERT INTO APPINFO (APP_CD, APP_STRING) VALUES('MAIL', null )";
    /**
     * Initialisation du mot de passe administrateur
     */
    public static final String SQL_PASSADMIN = "INSERT INTO APPINFO (APP_CD, APP_BLOB) VALUES('PASSW', null )";
    /**
     * Intialisation de la dernière date de synchronization avec le serveur
     */
    public static final String SQL_DATEATRAITER = "INSERT INTO APPINFO (APP_CD, APP_STRING) VALUES('DTATRAITER', null )";

    /**
     * Initialisation de l'autorisation de traitement pour les alertes provenant d'un dispositif déja associé',
     */
    public static final String AUTHORISATION = "INSERT INTO APPINFO (APP_CD, APP_STRING) VALUES('AUT', 0 )";

    /**
     * Intialisation de la variable Token
     */
    public static final String SQL_TOKEN = "INSERT INTO APPINFO (APP_CD, APP_STRING) VALUES('TOKEN', null )";

    /**
     * Connexion à la base de donnée
     */
    private SQLiteDatabase bdd;

    /**
     * The table holds one row per APP_CD key, and the SQL_* inserts create those rows. Every
     * Enregistrer method only updates an existing row, so a key that was never seeded keeps no
     * value and no error is raised.
     */
    public TableAppInfo(SQLiteDatabase bdd){
        this.bdd = bdd;
    }

    /**
     * Obtient l'adresse Email du compte
     * @return Adresse Email
     */
    public String ObtenirAdresseCompte(){
        String valeur =  null;

        /*
            Lecture de la valeur APP_STRING du paramètre MAIL
        */
        Cursor c = bdd.rawQuery("SELECT " + "APP_STRING FROM APPINFO WHERE APP_CD = 'MAIL'", null);
        // A missing MAIL row and a stored NULL both give null.
        if (c.moveToFirst()) {
            valeur = c.getString(c.getColumnIndex("APP_STRING"));
        }
        c.close();

        return valeur;
    }

    /**
     * Met à jour l'adresse Email du compte internet
     * @param Mail adresse mail
     */
    public void EnregistrerAdresseCompte(String Mail){
        try {
            // Any SQL error is swallowed, so the caller cannot tell a failed write from a
            // successful one.
            bdd.execSQL("UPDATE APPINFO SET APP_STRING = ? WHERE APP_CD = 'MAIL'", new Object[]{Mail});
        }catch(Exception ignored){
        }
    }

    /**
     * Obtient le mot de passe du compte
     * @return Le mot de passe
     */
    public char[] ObtenirMotDepasse(){
        char[] mtp =  null;

        /*
            Lecture de la valeur APP_BLOB du paramètre PASSW
        */
        Cursor c = bdd.rawQuery("SELECT " + "APP_BLOB FROM APPINFO WHERE APP_CD = 'PASSW'", null);
        if (c.moveToFirst()) {
            byte[] bytes = c.getBlob(c.getColumnIndex("APP_BLOB"));

            // APP_CD is the primary key, so at most one row comes back and this loop runs once. A
            // NULL blob gives null and an empty blob gives an empty array.
            while (!c.isAfterLast()) {
                if (bytes != null) {
                    // The bytes are decoded as UTF-8, the reverse of EnregistrerMotDepasse, which
                    // encodes the chars as UTF-8.
                    CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
                    mtp = new char[cb.remaining()];
                    cb.get(mtp);
                }
                c.moveToNext();
            }
        }

        c.close();

        return mtp;
    }

    /**
     * met à jour le mot de passe du compte Internet
     * @param password le mot de passe
     */
    public void EnregistrerMotDepasse(char[] password){

        try {
            if (password != null){
                // The chars are encoded as UTF-8, one byte per ASCII char.
                ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
                byte[] bytes = new byte[bb.remaining()];
                bb.get(bytes);

                bdd.execSQL("UPDATE APPINFO SET APP_BLOB = ? WHERE APP_CD = 'PASSW'", new Object[]{bytes});
            }
            else{
                // A null password clears the blob instead of writing an empty one, so
                // ObtenirMotDepasse then returns null.
                bdd.execSQL("UPDATE APPINFO SET APP_BLOB = NULL WHERE APP_CD = 'PASSW'");
            }
        }catch(Exception ignored){
        }
    }

    /**
     * Dernière date de synchronization avec le serveur
     * @return La date enregistrée, ou null si absente
     */
    public Calendar DernierDateAlerte(){
        Calendar valeur =  null;

        /*
            Lecture de la valeur APP_STRING du paramètre DTATRAITER
        */
        Cursor c = bdd.rawQuery("SELECT " + "APP_STRING FROM APPINFO WHERE APP_CD = 'DTATRAITER'", null);
        if (c.moveToFirst()) {

            String sValeur = c.getString(c.getColumnIndex("APP_STRING"));

            // APP_CD is the primary key, so this loop runs at most once.
            while (!c.isAfterLast()) {
                try {
                    /*
                        La valeur ne contient qu'une chaine de chiffres
                     */
                    if ((sValeur != null) && (sValeur.length() > 0)) {
                        // The text is the decimal millisecond count written by
                        // EnregistrerDerniereDateATraiter. Null or empty text leaves the result
                        // null.
                        valeur = Calendar.getInstance();
                        valeur.setTimeInMillis(Long.parseLong(sValeur));
                    }
                }
                catch (Exception ignored) {
                }
                c.moveToNext();
            }
        }

        c.close();

        return valeur;
    }

    /**
     * Met à jour le paramètre de la dernière date de synchronisation
     * @param DernierDateATraiter date, enregistrée en millisecondes
     */
    public void EnregistrerDerniereDateATraiter(Calendar DernierDateATraiter){
        try {
            // The date is stored as its decimal millisecond count, for example 90000 ms becomes
            // "90000", which DernierDateAlerte parses back. A null argument throws inside the try
            // and nothing is written.
            bdd.execSQL("UPDATE APPINFO SET APP_STRING = ? WHERE APP_CD = 'DTATRAITER'", new Object[]{Long.toString(DernierDateATraiter.getTimeInMillis())});
        }catch(Exception ignored){
        }
    }

    /**
     * Lit le token de connexion avec le serveur
     * @return Token
     */
    public String lireToken(){
        String token =  null;

        /*
            Lecture de la valeur APP_STRING du paramètre TOKEN
        */
        Cursor c = bdd.rawQuery("SELECT APP_STRING FROM APPINFO WHERE APP_CD = 'TOKEN'", null);
        if (c.moveToFirst()) {
            token = c.getString(c.getColumnIndex("APP_STRING"));
        }
        c.close();

        return token;
    }

    /**
     * Met à jour le token de connexion avec le serveur
     * @param LeToken nouveau token
     */
    public void EnregistrerToken(String LeToken){
        try {
            bdd.execSQL("UPDATE APPINFO SET APP_STRING = ? WHERE APP_CD = 'TOKEN'", new Object[]{LeToken});
        }catch(Exception ignored){
        }
    }

    /**
     * Lecture de l'autorisation de traitement pour le dispositif lié.
     * @return Vrai si l'alerte provenant du dispositif associé doit être traité
     */
    public boolean lireAuthorisation(){

        String valeur =  null;

        /*
            Lecture de la valeur APP_STRING du paramètre AUT
        */
        Cursor c = bdd.rawQuery("SELECT APP_STRING FROM APPINFO WHERE APP_CD = 'AUT'", null);
        if (c.moveToFirst()) {
            valeur = c.getString(c.getColumnIndex("APP_STRING"));
        }
        c.close();

        // Anything other than the exact text "0" counts as authorised, including a missing row or
        // a NULL value.
        return !"0".equals(valeur);
    }

    /**
     * Enregistre autorisation de traitement des alertes provenant du dispositif associé
     * @param LeToken vrai si le traitement est autorisé
     */
    public void EnregistrerAuthorisation(boolean LeToken){
        try {
            // The flag is stored as the text "1" or "0" to match the comparison in
            // lireAuthorisation.
            String valeur = LeToken ? "1" : "0";
            bdd.execSQL("UPDATE APPINFO SET APP_STRING = ? WHERE APP_CD = 'AUT'", new Object[]{valeur});
        }catch(Exception ignored){
        }
    }

}
