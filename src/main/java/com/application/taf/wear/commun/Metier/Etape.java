/*
 * Models one step of a sequence: its position, label, duration, sound and image file names with
 * their hashes, version and GUID. The constructor normalises its inputs: blank hashes become null,
 * paths are cut down to bare file names, and missing hashes are computed from those names. Full
 * file paths are rebuilt on demand through Singleton.RecalculerChemin. Each persistence method
 * sends one aspect of the step to BddSqlite under the code of the edited Sequence. On success it
 * records the current position as the new original position.
 */
package com.application.taf.wear.commun.Metier;

import com.application.taf.wear.commun.bdd.BddSqlite;
import com.brivazo.common.codec.JsonEtapeCodec;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

public class Etape {
    private Integer sequenceId;
    private String sequenceUUID;
    /**
     * Position as last known to the database; the persistence methods reset it to the current
     * position after a successful write.
     */
    private int mNoordOri;
    /**
     * Current position, which set_Noord can move away from mNoordOri until ModifierPosition saves
     * it.
     */
    private int _iNoord;
    private int id;
    private String soundPath = "";
    private String imagePath = null;
    private String label;

    //durée de l'étape
    private int miDureeEtape = 0;

    private String MD5img;
    private String MD5son;

    //version de l'étape
    private Integer version = 0;

    private String guid;

    /**
     * Both positions start equal, and a null label is stored as "". Blank or null paths are stored
     * as null, not "". A hash given as null or blank is replaced by
     * Singleton.getMD5EncryptedString of the stripped file name, not of the file contents. For
     * example, imagePath "x/y/a.png" with MD5img "  " stores "a.png" and the hash of "a.png".
     */
    public Etape(int id, int noord, String label, String soundPath, String imagePath, int dureeEtape, String MD5img, String MD5son, Integer version, String guid){
        mNoordOri = noord;
        _iNoord = noord;

        this.id = id;
        this.soundPath = soundPath;
        this.imagePath = imagePath;
        if (label != null){
            this.label = label;
        } else {
            this.label = "";
        }

        miDureeEtape = dureeEtape;

        this.MD5img = MD5img;
        if (this.MD5img == null || this.MD5img.trim().length() == 0) {
            this.MD5img = null;
        }
        this.MD5son = MD5son;
        if (this.MD5son == null || this.MD5son.trim().length() == 0) {
            this.MD5son = null;
        }

        if(imagePath != null && imagePath.trim().length() != 0) {
            this.imagePath = fileNameOnly(this.imagePath);
        } else {
            this.imagePath = null;
        }
        if(soundPath != null && soundPath.trim().length() != 0) {
            this.soundPath = fileNameOnly(this.soundPath);
        } else {
            this.soundPath = null;
        }

        if (this.imagePath != null && this.MD5img == null ) {
            this.MD5img = Singleton.getMD5EncryptedString(this.imagePath);
        }
        if (this.soundPath != null && this.MD5son == null ) {
            this.MD5son = Singleton.getMD5EncryptedString(this.soundPath);
        }

        this.version = version;

        this.guid =  guid;
    }

    /**
     * Keeps only the text after the last '/'. So "a/b/c.png" gives "c.png", a path with no '/' is
     * returned unchanged, and "dir/" leaves an empty string, which is returned as null, as are
     * null and "".
     */
    protected String fileNameOnly(String path){
        if (path == null) {
            return null;
        }
        if (path.isEmpty()) {
            return null;
        }
        int idx = path.lastIndexOf('/');
        if (idx >= 0) {
            path = path.substring(idx + 1);
        }
        return path == null || path.isEmpty() ? null : path;
    }

    /**
     * Generates a fresh random UUID as the step's GUID and leaves the insert and the returned
     * Etape to PictoCreer, passing the sequence's code and GUID.
     */
    public static Etape Creer(BddSqlite _bdd, Sequence _sequenceEditee, String label, String sFichierAudio, String sFichierImage, Integer iProfilID, String MD5img, String MD5son, int duree){
        String guid = UUID.randomUUID().toString();

        return _bdd.PictoCreer(_sequenceEditee.get_Code(), label, sFichierAudio, sFichierImage, duree, iProfilID, _sequenceEditee.Guid(),guid);
    }

    public int getID() {
        return id;
    }

    public String getImagePath(){
        if (imagePath != null) {
            return imagePath;
        } else {
            return "";
        }
    }

    /**
     * Returns "" when there is no image instead of resolving a null name.
     */
    public String getFullCheminImage() {
        if (imagePath != null) {
            return Singleton.RecalculerChemin(imagePath);
        } else {
            return "";
        }
    }
    public void setImagePath(String path){
        this.imagePath = path;
    }

    /**
     * Donne la durée de l'étape
     * @return Durée
     */
    public int getDuration(){
        return miDureeEtape;
    }

    public void setDureeEtape(int dureeEtape){
        miDureeEtape = dureeEtape;
    }

    public String getLabel(){
        return label;
    }

    public void setLabel(String lab){
        if (lab == null){
            label = "";
        } else {
            label = lab;
        }
    }

    public String getImageFileHash(){
        return MD5img;
    }
    public void setMD5img(String MD5img){
        this.MD5img = MD5img;
    }
    public String getSoundFileHash(){
        return MD5son;
    }
    public void setMD5son(String MD5son){
        this.MD5son = MD5son;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String Guid() {
        return guid;
    }

    public int get_Noord() {
        return _iNoord;
    }

    public void set_Noord(int noord) {
        _iNoord = noord;
    }
    public String getSoundPath() {
        return soundPath;
    }
    public String getFullCheminSon() {
        String ret = Singleton.RecalculerChemin(soundPath);
        return ret;
    }
    /**
     * Deletion happens only when an existing non-empty sound path is replaced by exactly "".
     * Passing null does not delete. The file is removed before the field changes because
     * getFullCheminSon resolves the old name.
     */
    public void setCheminSon(String chemin){
        // Supprime le fichier son existant quand le chemin est vidé
        if (soundPath != null && soundPath.length() > 0 && "".equals(chemin)) {
            File f = new File(getFullCheminSon());
            if (f.exists()) {
                f.delete();
            }
        }
        this.soundPath = chemin;
    }

    /**
     * Sends both the new position and mNoordOri, so the database can tell where the step moved
     * from. On success the original becomes the current position, so a second call describes a
     * move from the saved position.
     */
    public boolean ModifierPosition(BddSqlite _bdd, Sequence _sequenceEditee){
        boolean ret = false;
        if (_bdd.PictoModifierPosition(_sequenceEditee.get_Code(), id, get_Noord(), mNoordOri, version)){
            mNoordOri = get_Noord();
            ret = true;
        }
        return ret;
    }

    /**
     * Deletes by sequence code and current position rather than by id.
     */
    public boolean Supprimer(BddSqlite _bdd, Sequence _sequenceEditee){
        boolean ret = false;
        if (_bdd.PictoSupprimer(_sequenceEditee.get_Code(), get_Noord())){
            mNoordOri = get_Noord();
            ret = true;
        }

        return ret;
    }

    public boolean EnregistrerImage(BddSqlite _bdd, Sequence _sequenceEditee){
        boolean ret = false;
        if (_bdd.PictoEnregistrerImage(_sequenceEditee.get_Code(), id, getFullCheminImage(), getImageFileHash(), version)){
            mNoordOri = get_Noord();
            ret = true;
        }
        return ret;
    }

    public boolean EnregistrerInfoComplementaire(BddSqlite _bdd, Sequence _sequenceEditee){
        boolean ret = false;
        if (_bdd.PictoEnregistrerInfoComplementaire(_sequenceEditee.get_Code(), id, getLabel(), getVersion())){
            mNoordOri = get_Noord();
            ret = true;
        }
        return ret;
    }

    public boolean EnregistrerDuree(BddSqlite _bdd, Sequence _sequenceEditee){
        boolean ret = false;
        if (_bdd.PictoEnregistrerDuree(_sequenceEditee.get_Code(), id, getDuration(), version)){
            mNoordOri = get_Noord();
            ret = true;
        }
        return ret;
    }

    public boolean PictoEnregistrerSon(BddSqlite _bdd, Sequence _sequenceEditee){
        boolean ret = false;
        if (_bdd.PictoEnregistrerSon(_sequenceEditee.get_Code(), id, soundPath, getSoundFileHash(), getVersion())){
            mNoordOri = get_Noord();
            ret = true;
        }
        return ret;

    }

    /**
     * Any exception raised by the codec is swallowed, and the caller then gets an empty
     * JSONObject.
     */
    public org.json.JSONObject toJson() {
        org.json.JSONObject retour = new org.json.JSONObject();
        try {
            retour = new JsonEtapeCodec().encode(this);
        } catch (Exception e) {
        }

        return retour;
    }

    public Integer getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(Integer sequenceId) {
        this.sequenceId = sequenceId;
    }

    public String getSequenceUUID() {
        return sequenceUUID;
    }

    public void setSequenceUUID(String sequenceUUID) {
        this.sequenceUUID = sequenceUUID;
    }
}
