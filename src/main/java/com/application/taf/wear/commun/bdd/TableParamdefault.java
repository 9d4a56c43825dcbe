/*
 * Holds the SQL for paramdefault, a table of default settings keyed by PRD_CODE, grouped by
 * PPG_CODE, with the value as text, its type in PRD_TYPEVAL and an optional display order in
 * PRD_NOORD. SQL_INIT fills a new table, and the other statements upgrade an existing one: add the
 * order column, set order numbers, move or rename a setting, and insert missing settings. The
 * class has no methods; callers run the strings, and the upgrade order matters because some
 * statements name PRD_NOORD.
 */
package com.application.taf.wear.commun.bdd;

public class TableParamdefault {

    /**
     * PRD_CODE is the primary key, so inserting a code that already exists fails.
     */
    public static final String SQL_CREATION = "CREATE TABLE paramdefault (\n" +
            "  PRD_CODE varchar(20) PRIMARY KEY,\n" +
            "  PPG_CODE varchar(45),\n" +
            "  PRD_LIBELLE varchar(45),\n" +
            "  PRD_VALEUR varchar(45),\n" +
            "  PRD_TYPEVAL varchar(45),\n" +
            "  PRD_CONVERTFIELD varchar(45),\n" +
            "  PRD_NOORD INT\n" +
            ") ";

    /**
     * Must run on an older table before any statement that writes PRD_NOORD, such as the two order
     * updates and the inserts that list PRD_NOORD.
     */
    public static final String SQL_ALTER_ADD_NOORD = "ALTER TABLE paramdefault ADD COLUMN PRD_NOORD INT;";

    /**
     * Gives all seven columns by position, so it needs the table shape of SQL_CREATION; it adds 19
     * rows in one statement, and one code already present makes the whole insert fail. Only the
     * four TIMER rows get an order, 1 to 4.
     */
    public static final String SQL_INIT =
            "INSERT INTO `paramdefault` VALUES " +
            "('AFFALERT','FACE','affAlerte','1','boolean',NULL,NULL), " +
            "('NAVIGATION','PLAN','navPlanning','1','boolean',NULL,NULL)," +
            "('PLANNING','AFFE','affPlanning','1','boolean',NULL,NULL)," +
            "('SEQUENCE','AFFE','affSeq','1','boolean',NULL,NULL), " +
            "('TIMER','AFFE','affTimer','1','boolean',NULL,NULL)," +
            "('PLANNINGACTIF','DEF','activerAlerte','1','boolean',NULL,NULL)," +
            "('SONACTIF','DEF','activerSon','1','boolean',NULL,NULL)," +
            "('RAPPELALERTE','CALT','rappelAuto','0','boolean',NULL,NULL)," +
            "('RESPECTDELAI','CALT','respectDelai','1','boolean',NULL,NULL)," +
            "('SEQANNULABLE','CALT','annulSeq','1','boolean',NULL,NULL)," +
            "('SEQVALIDABLE','CALT','validSeqSansEtape','0','boolean',NULL,NULL)," +
            "('VIBRFINDELAI','CALT','vibreFinEtape','1','boolean',NULL,NULL)," +
            "('SEQQRCODE', 'SEQUENCE', 'SeqQrCode', '0', 'boolean',NULL,NULL)," +
            "('COULEUR','TIMER','couleurMinuteur','#0000FF','color',NULL,1)," +
            "('TIMERTRIGO','TIMER','sensdecompte','1','boolean',NULL,2)," +
            "('ACCES_SON', 'TIMER', 'accesson', '0', 'boolean',NULL,3)," +
            "('FIN_SON', 'TIMER', 'finson', '1', 'boolean',NULL,4), " +
            "('SPEECH', 'SYNTHVOC', 'speech', '0', 'boolean',NULL,null), " +
            "('NEXTALTDLAY', 'FACE', 'nextaltdlay', '0', 'boolean',NULL,null);";

    /**
     * Sets COULEUR first in the TIMER group, as SQL_INIT does.
     */
    public static final String SQL_UPDATE_NOORD_TIMER_COULEUR = "UPDATE paramdefault set PRD_NOORD = 1 WHERE PPG_CODE = 'TIMER' AND PRD_CODE = 'COULEUR'";

    public static final String SQL_UPDATE_NOORD_TIMER_TIMERTRIGO = "UPDATE paramdefault set PRD_NOORD = 2 WHERE PPG_CODE = 'TIMER' AND PRD_CODE = 'TIMERTRIGO'";

    /**
     * Moves AFFALERT from the DEF group to FACE; it changes nothing when the row is already in
     * FACE.
     */
    public static final String SQL_UPDATE_FACE = "UPDATE paramdefault set PPG_CODE = 'FACE' WHERE PPG_CODE = 'DEF' AND PRD_CODE = 'AFFALERT'";

    /**
     * The SELECT of constants yields one row when no TIMERTRIGO row exists and none otherwise, so
     * running it twice adds nothing. PRD_NOORD is not listed and stays NULL until
     * SQL_UPDATE_NOORD_TIMER_TIMERTRIGO sets it to 2.
     */
    public static final String SQL_INSERT_SENS_DECOMPTE = "INSERT INTO paramdefault (PRD_CODE,PPG_CODE, PRD_LIBELLE,PRD_VALEUR,PRD_TYPEVAL,PRD_CONVERTFIELD ) \n" +
            "SELECT 'TIMERTRIGO', 'TIMER', 'sensdecompte', '1', 'boolean', null\n" +
            "WHERE NOT EXISTS (SELECT 1\n" +
                                "\t\t\t\t  FROM paramdefault\n" +
                                "\t\t\t\t  where PPG_CODE = 'TIMER'\n" +
                                "\t\t\t\t  and   PRD_CODE = 'TIMERTRIGO')";

    /**
     * Same insert-if-missing form for SEQQRCODE, also without an order.
     */
    public static final String SQL_INSERT_SEQUENCE_QRCODE = "INSERT INTO paramdefault (PRD_CODE,PPG_CODE, PRD_LIBELLE,PRD_VALEUR,PRD_TYPEVAL,PRD_CONVERTFIELD ) \n" +
            "SELECT 'SEQQRCODE', 'SEQUENCE', 'SeqQrCode', '0', 'boolean', null\n" +
            "WHERE NOT EXISTS (SELECT 1\n" +
            "\t\t\t\t  FROM paramdefault\n" +
            "\t\t\t\t  where PPG_CODE = 'SEQUENCE'\n" +
            "\t\t\t\t  and   PRD_CODE = 'SEQQRCODE')";

    /**
     * Lists PRD_NOORD, so the column must already exist; the order is left NULL.
     */
    public static final String SQL_INSERT_FACE_PARAM_NEXTALTDLAY = "INSERT INTO paramdefault (PRD_CODE,PPG_CODE, PRD_LIBELLE,PRD_VALEUR,PRD_TYPEVAL,PRD_CONVERTFIELD,PRD_NOORD) \n" +
            "SELECT 'NEXTALTDLAY', 'FACE', 'nextaltdlay', '0', 'boolean', null,null\n" +
            "WHERE NOT EXISTS (SELECT 1\n" +
            "\t\t\t\t  FROM paramdefault\n" +
            "\t\t\t\t  where PPG_CODE = 'FACE'\n" +
            "\t\t\t\t  and   PRD_CODE = 'NEXTALTDLAY')";

    /**
     * Adds ACCES_SON as third in the TIMER order when missing.
     */
    public static final String SQL_INSERT_TIMER_PARAM_ACCES_SON = "INSERT INTO paramdefault (PRD_CODE,PPG_CODE, PRD_LIBELLE,PRD_VALEUR,PRD_TYPEVAL,PRD_CONVERTFIELD,PRD_NOORD)\n" +
            "SELECT 'ACCES_SON', 'TIMER', 'accesson', '0', 'boolean', null,3\n" +
            "WHERE NOT EXISTS (SELECT 1\n" +
            "\t\t\t\t  FROM paramdefault\n" +
            "\t\t\t\t  where PPG_CODE = 'TIMER'\n" +
            "\t\t\t\t  and   PRD_CODE = 'ACCES_SON')";

    /**
     * Adds FIN_SON as fourth in the TIMER order when missing.
     */
    public static final String SQL_INSERT_TIMER_PARAM_FIN_SON = "INSERT INTO paramdefault (PRD_CODE,PPG_CODE, PRD_LIBELLE,PRD_VALEUR,PRD_TYPEVAL,PRD_CONVERTFIELD,PRD_NOORD) \n" +
            "SELECT 'FIN_SON', 'TIMER', 'finson', '1', 'boolean', null,4\n" +
            "WHERE NOT EXISTS (SELECT 1\n" +
            "\t\t\t\t  FROM paramdefault\n" +
            "\t\t\t\t  where PPG_CODE = 'TIMER'\n" +
            "\t\t\t\t  and   PRD_CODE = 'FIN_SON')";

    /**
     * Sets the label of an existing SPEECH row to the value used in SQL_INIT; with no such row
     * nothing changes.
     */
    public static final String SQL_UPDATE_LIBEL_PARAM_SPEECH = "UPDATE paramdefault set PRD_LIBELLE = 'speech' where PPG_CODE = 'SYNTHVOC' and   PRD_CODE = 'SPEECH'";

    /**
     * Adds SPEECH, off by default and with no order, only when the SYNTHVOC group lacks it.
     */
    public static final String SQL_INSERT_SYNTHVOC_PARAM_SPEECH = "INSERT INTO paramdefault (PRD_CODE,PPG_CODE, PRD_LIBELLE,PRD_VALEUR,PRD_TYPEVAL,PRD_CONVERTFIELD,PRD_NOORD) \n" +
                "SELECT 'SPEECH', 'SYNTHVOC', 'speech', '0', 'boolean', null,null\n" +
                "WHERE NOT EXISTS (SELECT 1\n" +
                "\t\t\t\t  FROM paramdefault\n" +
                "\t\t\t\t  where PPG_CODE = 'SYNTHVOC'\n" +
                "\t\t\t\t  and   PRD_CODE = 'SPEECH')";

}
