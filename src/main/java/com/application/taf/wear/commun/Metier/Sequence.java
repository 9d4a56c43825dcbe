/*
 * Holds one sequence: its title, detail, ordered steps, image and sound file names with their MD5
 * values, Bluetooth MAC, NFC tag, GUID, version, category, owning profile, and the visibility and
 * auto-transition flags. The full constructor normalises its input: blank MD5 values and paths
 * become null, paths keep only the part after the last '/', and a null MAC becomes "". Static
 * helpers hand persistence to a BddSqlite instance. toJson builds the export object with
 * JsonSequenceCodec, then appends the steps and any given alerts.
 */
package com.application.taf.wear.commun.Metier;

import com.application.taf.wear.commun.bdd.BddSqlite;
import com.application.taf.wear.commun.planification.Alerte;
import com.brivazo.common.codec.JsonSequenceCodec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sequence {

	/**
	 * Starts at -1 in both constructors; get_Code and set_Code expose it, and toString returns it.
	 */
	private int id;
	
	public String getCategorie() {
		return categorie;
	}

	public void setCategorie(String categorie) {
		this.categorie = categorie;
	}

	private Integer profilId;
	
	public Integer getProfilId() {
		return profilId;
	}

	public void setProfilId(Integer id) {
		this.profilId = id;
	}
	
	private String profilUUID;
	
	public String getProfilUUID() {
		return profilUUID;
	}

	public void setProfilUUID(String guid) {
		this.profilUUID = guid;
	}
	

	public Sequence() {
		  this.id=-1;
		  this._sTitre=null;
		  this._sDetail=null;
		  this._seqEtape = new ArrayList<Etape>();
		  this.soundPath="";
		  this.imagePath="";
		  this.msAdresseMac="";
		  this.version=0;
		  this.visiblePourUtilisateur = 1;
		  this.transitionAuto = 0;
	}
	
	/**
	 * @param id
	 * @param _sTitre
	 * @param _sDetail
	 * @param soundPath
	 * @param imagePath
	 * @param msAdresseMac = Si cette séquence doit être déclenché par un TAG bluetooth
	 * @param MD5img
	 * @param MD5son
	 * @param Version
	 * @param GUID
	 * @param TagNFC = Si cette séquence doit être déclenché par un TAG NFC
	 * @param visiblePourUtilisateur
	 * @param categorie
	 * @param transitionAuto
	 */
	public Sequence(int id,
				    String _sTitre, 
			   	    String _sDetail,
				    String soundPath,
				    String imagePath,
				    String msAdresseMac,
				    String MD5img,
				    String MD5son,
				    Integer Version,
				    String GUID,
				    String TagNFC,
				    Integer visiblePourUtilisateur,
				    String categorie,
				    Integer transitionAuto) {
		
		  // Sets the same defaults as the no-argument constructor; most are then overwritten from
		  // the arguments below.
		  this.id=-1;
		  this._sTitre=null;
		  this._sDetail=null;
		  this._seqEtape = new ArrayList<Etape>();
		  this.soundPath="";
		  this.imagePath="";
		  this.msAdresseMac="";
		  this.version=0;
		  this.visiblePourUtilisateur = 1;
		  this.transitionAuto = 0;
		  
		  this._sTitre=_sTitre;
		  this.id=id;
		  this._sDetail=_sDetail;
		  this.soundPath=soundPath;
		  this.imagePath=imagePath;
		  // A null MAC is stored as "", so a sequence with no Bluetooth trigger holds an empty
		  // string.
		  if(msAdresseMac!=null)
			  this.msAdresseMac = msAdresseMac;
		  else
			  this.msAdresseMac = "";		  
		  this.MD5img= MD5img;
		  // A blank hash is stored as null, which lets RecalculerMD5Img fill it in later, since
		  // that method only writes a missing hash.
		  if(MD5img==null || MD5img.trim().length()==0)
			  this.MD5img=null;
		  this.MD5son=MD5son;
		  if(MD5son==null || MD5son.trim().length()==0)
			  this.MD5son=null;
		  
		  // Keeps only the file name, e.g. "media/img/photo.png" becomes "photo.png"; a blank path
		  // or one ending in '/' ends up null.
		  if(this.imagePath==null || this.imagePath.trim().length()==0)
			  this.imagePath=null;
		  else
			  this.imagePath = fileNameOnly(this.imagePath);
		  
		  if(this.soundPath==null || this.soundPath.trim().length()==0)
			  this.soundPath=null;
		  else
			  this.soundPath = fileNameOnly(this.soundPath);
			  
		  this.version = Version;
		  this.guid = GUID;
		  this.NFC = TagNFC;
		  // Stored as an Integer flag that isVisiblePourUtilisateur reads as true only when it
		  // equals 1.
		  this.visiblePourUtilisateur = visiblePourUtilisateur;
		  this.transitionAuto = transitionAuto;
		  this.categorie = categorie;
	}

	
	
	private Integer visiblePourUtilisateur;	
	private Integer transitionAuto;	
	private String categorie;	
	private String guid;	
	private String NFC;
	private Integer version;
	private String _sTitre=null;
	private String _sDetail=null;
	private List<Etape> _seqEtape = new ArrayList<Etape>();
	private String soundPath="";
	private String imagePath="";
	private String msAdresseMac="";//Si cette séquence doit être déclenché par un TAG bluetooth
	private String MD5img;
	private String MD5son;
	
	/**
	 * Returns the text after the last '/', or the whole input if it has none; null or empty input,
	 * and a path ending in '/', give null.
	 */
	protected String fileNameOnly(String input) {
		
		if(input==null)
			return null;		
		if(input.isEmpty())
			return null;
		
		int pos = input.lastIndexOf('/');
		if(pos>=0) {
			input = input.substring(pos+1);
		}
		if(input==null || input.isEmpty())
			return null;
		
		return input;
	}
	
	public static boolean EstRattacheAUnEvenement(BddSqlite db,int CodeTypeEvt) {
		return db.EstRattacheAUnEvenement(CodeTypeEvt);
	}
	
	public static boolean Enregistrer(BddSqlite bdd,Profil Profil,Sequence TypeEvt) {
		return bdd.EnregistrerSequence(Profil, TypeEvt);
	}
	
	public static boolean Supprimer(BddSqlite bdd,Sequence TypeEvt) {
		return bdd.TypeEvtSupprimer(TypeEvt);
	}
	
	public static boolean CodeDejaExistant(BddSqlite bdd,int id) {
		return bdd.TypeEvtCodeExistant(id);
	}
	
	/**
	 * Returns true as soon as any non-null sequence has a non-blank MAC address. A null
	 * collection, no match, or any exception during the scan gives false.
	 */
	public static boolean ContientUneBaliseSequence(Collection<Sequence> seqs) {
		try {			
			if (seqs == null) 
				return false;
			
			for (Sequence s : seqs) {
				if(s ==null)
					continue;
				// getMsAdresseMac trims the value and gives "" for null, so both null and blank
				// addresses are skipped.
				if(s.getMsAdresseMac().trim().length()==0)
					continue;
				
				//déclenche par la balise...
				return true;						
			}
		}
		catch(Exception ex) {
		}
		
		return false;
		
	}
	
	public String getCheminImage() {
		return this.imagePath;
	}
	public String getFullCheminImage() {
		return Singleton.RecalculerChemin(this.imagePath);
	}
	public void setCheminImage(String chemin) {
		this.imagePath = chemin;
	}
		
	public String getMsAdresseMac() {
		if(this.msAdresseMac!=null)
			return this.msAdresseMac.trim();
		
		return "";
	}

	public void setMsAdresseMac(String msAdresseMac) {
		this.msAdresseMac = msAdresseMac;
	}
		
	public String getMD5img() {
		return MD5img;
	}
	public void setMD5img(String md5) {
		MD5img = md5;
	}
	public String getMD5son() {
		return MD5son;
	}
	public void setMD5son(String md5) {
		MD5son = md5;
	}	
	public String Guid() {
		return guid;
	}
	public String getNFC() { return NFC;}	
	public void setNFC(String nfc) {
		this.NFC = nfc;
	}	
	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}
	
	/**
	 * Sets the hash only when an image name is set and no hash is stored yet, passing the stored
	 * image name to Singleton.getMD5EncryptedString. It returns true only when it sets one, and it
	 * never replaces an existing hash.
	 */
	public boolean RecalculerMD5Img() {
		boolean retour = false;
		if(this.imagePath!=null && MD5img==null) {
			MD5img = Singleton.getMD5EncryptedString(this.imagePath);
			retour = true;
		}
		return retour;
	}	
	
	/**
	 * Same rule as RecalculerMD5Img, applied to the sound name and MD5son.
	 */
	public boolean RecalculerMD5Son() {
		boolean retour = false;
		if(this.soundPath!=null && MD5son==null) {
			MD5son = Singleton.getMD5EncryptedString(this.soundPath);
			retour = true;
		}
		return retour;
	}	
	
	public int get_Code() {
		return id;
	}
	public void set_Code(int id) {
		this.id = id;
	}		
	
	public boolean isVisiblePourUtilisateur() {
		// Any stored value other than 1, such as 0 or 2, reads as not visible.
		return (this.visiblePourUtilisateur==1);
	}

	public void setVisiblePourUtilisateur(boolean visiblePourUtilisateur) {		
		this.visiblePourUtilisateur = visiblePourUtilisateur?1:0;
	}

	public boolean isTransitionAuto() {
		return (this.transitionAuto==1);
	}

	public void setTransitionAuto(boolean transitionAuto) {
		this.transitionAuto = transitionAuto?1:0;
	}

	public String get_Titre() {
		return _sTitre;
	}
	public void set_Titre(String _sTitre) {
		// The setter turns null into "", but the full constructor can still store a null title.
		if (_sTitre == null) {_sTitre = "";}
		this._sTitre = _sTitre;
	}
	

	
	public String get_Detail() {
		return _sDetail;
	}
	public void set_Detail(String _sDetail) {
		if (_sDetail == null) {_sDetail = "";}
		this._sDetail = _sDetail;
	}
	
	public String getCheminSon() {
		return soundPath;
	}
	
	public String getFullCheminSon() {
		return Singleton.RecalculerChemin(soundPath);
	}
	/**
	 * Deletes the current sound file from disk only when a non-empty name is stored and the new
	 * value is exactly "". Any other value replaces the name and leaves files alone.
	 */
	public void setCheminSon(String cheminSon) {
		
		if (this.soundPath!=null)
			if (this.soundPath.length()>0 && "".equals(cheminSon)) {//Supression
				java.io.File f=new java.io.File(getFullCheminSon());
				if(f.exists())
					f.delete();
			}
		
			// Runs on every call; only the deletion depends on the checks above.
			soundPath = cheminSon;
	}
	
	public List<Etape> getEtapes() {
		// Returns the stored list itself, so changes made by the caller change this sequence's
		// steps.
		return _seqEtape;
	}
	
	public void setEtapes(List<Etape> seqEtape) {
		this._seqEtape = seqEtape;
	}
	
	@Override
	public String toString() {
		// Gives only the id, e.g. "12", or "-1" for a sequence built with no arguments.
		String sTitre = Integer.toString(this.get_Code());				
		return sTitre;
	}

	/**
	 * Format JSON à l'export
	 * 
	 * @param evenements alertes à exporter avec la séquence
	 * @return
	 */
	public JSONObject toJson(List<Alerte> evenements) {
	
		// Returned empty if the codec throws before producing its own object.
		JSONObject json = new JSONObject();
		
		try {
			JsonSequenceCodec jsonSequenceCodec = new JsonSequenceCodec();
			// The codec's object replaces the empty one; the "Etapes" and "Alertes" keys are then
			// added to it.
			json = jsonSequenceCodec.encode(this);						
			
			// Etapes
			JSONArray jtab = new JSONArray();
			// Steps are written in list order, each through its own toJson.
			for (Etape etape : this._seqEtape) {
				JSONObject ejson = etape.toJson();
				jtab.put(ejson);
			}
			json.put("Etapes",jtab);
			
			// OCCURENCE PERSO
			JSONArray jaop = new JSONArray();				
			// A null alert list still writes "Alertes" as an empty array.
			if (evenements != null) {
				for (Alerte evt: evenements) {
					JSONObject ajson = evt.toJson();
					jaop.put(ajson);
				}
			}
			json.put("Alertes",jaop);
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
		 
		
		return json;		
	}

	
}
