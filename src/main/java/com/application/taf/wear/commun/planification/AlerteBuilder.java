package com.application.taf.wear.commun.planification;

import com.application.taf.wear.commun.Metier.Sequence;

import java.util.Calendar;

/**
 * A alert builder
 *
 */
public class AlerteBuilder {


    // Permet de définir si le jour est actif lors de chaque journée
    private boolean _bValableLundi = true;

    // Permet de définir si le jour est actif lors de chaque journée
    private boolean _bValableDimanche = true;

    // Permet de définir si le jour est actif lors de chaque journée
    private boolean _bValableMardi = true;

    // Permet de définir si le jour est actif lors de chaque journée
    private boolean _bValableMercredi = true;

    // Permet de définir si le jour est actif lors de chaque journée
    private boolean _bValableJeudi = true;

    // Permet de définir si le jour est actif lors de chaque journée
    private boolean _bValableVendredi = true;

    // Permet de définir si le jour est actif lors de chaque journée
    private boolean _bValableSamedi = true;

    // Identifiant unique
    private Integer id = null;

    // Nom de l'alerte
    private String msMessage = null;

    // représente la date se défenissant l'alerte, on ne retient qu'uniquement l'heure et les minutes
    private Calendar debut = null;

    // Activer la présence de cette alerte dans les différentes vues de l'application
    private boolean mPresenceSynopte;

    // Indique si cette alerte est activée
    private boolean _bEstActif = true;

    // délai avant de déclancher la sequence attachée lors du déclanchement d'une occurence de l'alerte
    private int delai = 0;

    // représente la séquence liée à l'alerte
    private Sequence sequence = null;

    /**
     * version, guid, typeOccurence, delaiFixe, sonActif, msMessage and mPresenceSynopte are
     * reset by reinitialise like the other fields, so a reused builder starts from the defaults.
     */
    private Integer version;

    // Identifiant unique de l'alerte
    private String guid;

    // indique le type d'occurence de la planification
    private String typeOccurence;

    // indique la date d'occurence
    private Calendar dateFixe;

    // indique le délai associé à la date d'occurence fixe
    private int delaiFixe;

    // indique que le son est actif
    private boolean sonActif;

    // indique du type de la semaine de l'occurence
    private int semaineType = 0;



    /**
     * Constructor
     */
    public AlerteBuilder() {
        // Applies the same defaults as the field initializers: every day valid, active, no delay,
        // no debut. debut must be set before construire.
        reinitialise();
    }

    /**
     * Constructor
     */
    public AlerteBuilder(
            int id, Calendar debut, Sequence sequence, boolean estValableLundi
            , boolean estValableMardi, boolean estValableMercredi, boolean estValableJeudi
            , boolean estValableVendredi, boolean estValableSamedi, boolean estValableDimanche, String message
            , boolean estActif, int delai, Integer version, String guid, String typeoccurence,
            Calendar dateOccurenceFixe, int delaiSuperimposition, boolean sonActif, int semaineType

    ) {
        // mPresenceSynopte is not a parameter here and stays false unless PresenceDansSynopte is
        // called. debut is kept by reference and later modified by the Alerte constructor.
        super();

        this.id = id;
        this.debut = debut;
        this.sequence = sequence;
        this._bEstActif = estActif;
        this._bValableLundi = estValableLundi ;
        this._bValableMardi = estValableMardi ;
        this._bValableMercredi = estValableMercredi ;
        this._bValableJeudi = estValableJeudi ;
        this._bValableVendredi = estValableVendredi ;
        this._bValableSamedi = estValableSamedi;
        this._bValableDimanche = estValableDimanche;
        this.msMessage = message;
        this.delai = delai;
        this.version = version;
        this.guid = guid;
        this.typeOccurence = typeoccurence;
        this.dateFixe = dateOccurenceFixe;
        this.delaiFixe = delaiSuperimposition;
        this.sonActif = sonActif;
        this.semaineType = semaineType;
    }

    public AlerteBuilder version(  Integer version ) {
        this.version = version;
        return this;
    }

    public AlerteBuilder id(  Integer id ) {
        this.id = id;
        return this;
    }

    public AlerteBuilder debut(  Calendar debut ) {
        this.debut = debut;
        return this;
    }
    public AlerteBuilder dateFixe(  Calendar dateFixe ) {
        this.dateFixe = dateFixe;
        return this;
    }

    /**
     * A null Integer throws NullPointerException on unboxing.
     */
    public AlerteBuilder delaiFixe(  Integer delaiFixe ) {
        this.delaiFixe = delaiFixe;
        return this;
    }


    /**
     * The millis are read as an instant. The hour and minute kept are those of that instant in the
     * default time zone, then the date becomes today and seconds are zeroed. Milliseconds of the
     * instant remain.
     */
    public AlerteBuilder debut( long dateGMT0 ) {
        this.debut = Calendar.getInstance();
        debut.clear();
        debut.setTimeInMillis(dateGMT0);

        // now we set date to current one
        Calendar now = Calendar.getInstance();
        this.debut.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

        this.debut.set(Calendar.SECOND, 0);
        return this;
    }

    /**
     * Unlike debut(long), the exact instant is kept, date included.
     */
    public AlerteBuilder dateFixe( long dateGMT0 ) {
        this.dateFixe = Calendar.getInstance();
        dateFixe.clear();
        dateFixe.setTimeInMillis(dateGMT0);
        return this;
    }


    public AlerteBuilder sequence(  Sequence sequence) {
        this.sequence = sequence;
        return this;
    }

    public AlerteBuilder ValableLundi(  boolean valableLundi) {
        this._bValableLundi = valableLundi;
        return this;
    }
    public AlerteBuilder ValableMardi( boolean valableMardi) {
        this._bValableMardi = valableMardi;
        return this;
    }
    public AlerteBuilder ValableMercredi( boolean valableMercredi) {
        this._bValableMercredi = valableMercredi;
        return this;
    }
    public AlerteBuilder ValableJeudi( boolean valableJeudi) {
        this._bValableJeudi = valableJeudi;
        return this;
    }
    public AlerteBuilder ValableVendredi( boolean valableVendredi) {
        this._bValableVendredi = valableVendredi;
        return this;
    }
    public AlerteBuilder ValableSamedi( boolean valableSamedi) {
        this._bValableSamedi = valableSamedi;
        return this;
    }
    public AlerteBuilder ValableDimanche( boolean valableDimanche) {
        this._bValableDimanche = valableDimanche;
        return this;
    }
    public AlerteBuilder Actif( boolean actif) {
        this._bEstActif = actif;
        return this;
    }
    public AlerteBuilder SonActif( boolean sonActif) {
        this.sonActif = sonActif;
        return this;
    }

    public AlerteBuilder Message( String message) {
        this.msMessage = message;
        return this;
    }
    public AlerteBuilder PresenceDansSynopte( boolean presenceDansSynopte) {
        this.mPresenceSynopte = presenceDansSynopte;
        return this;
    }

    public AlerteBuilder Delai( int delai) {
        this.delai = delai;
        return this;
    }

    public AlerteBuilder Guid( String guid) {
        this.guid = guid;
        return this;
    }

    public AlerteBuilder typeOccurence( String typeOccurence) {
        this.typeOccurence = typeOccurence;
        return this;
    }

    public AlerteBuilder SemaineType( int typeSemaine) {
        this.semaineType = typeSemaine;
        return this;
    }





    /**
     * Permet de construire un objet Alerte
     */
    public Alerte construire()
            throws Exception {

        // construit l'occurence
        Alerte alerte = new Alerte(
              id, debut,  _bValableLundi,  _bValableMardi
            , _bValableMercredi,  _bValableJeudi,  _bValableVendredi,  _bValableSamedi,  _bValableDimanche
            , msMessage,  _bEstActif, mPresenceSynopte,  delai ,
                version, guid, typeOccurence, dateFixe, delaiFixe, sonActif, semaineType
        );

        // The sequence is set after construction because the Alerte constructor takes none, and
        // this also triggers notifyChange. If debut was never set, the constructor has already
        // thrown InvalidParameterException.
        alerte.setSequence(sequence);

        // on reinitialise la valeur
        reinitialise();

        return alerte;
    }


    /**
     * Permet de réinitialiser l'instance afin de pouvoir la réutiliser
     */
    private void reinitialise() {

        // Resets every field to its default so that nothing survives into the next build.
        this.id = null;
        this.debut = null;
        this.sequence = null;
        this._bValableLundi = true;
        this._bValableMardi= true ;
        this._bValableMercredi = true ;
        this._bValableJeudi= true ;
        this._bValableVendredi= true ;
        this._bValableSamedi= true;
        this._bValableDimanche= true;
        this._bEstActif = true;
        this.delai = 0;

        dateFixe = null;
        semaineType = 0;
        this.version = null;
        this.guid = null;
        this.msMessage = null;
        this.typeOccurence = null;
        this.delaiFixe = 0;
        this.sonActif = false;
        this.mPresenceSynopte = false;
    }


}
