/*
 * Holds the SQL for a small table of settings groups, keyed by a short code, with an order number,
 * a label, a panel-state flag and an optional info text. The creation statement and one bulk
 * insert seed eight groups, and a blanket update resets every panel flag. Each guarded insert adds
 * a single group only when its code is missing, so it can run again without breaking the primary
 * key.
 */
package com.application.taf.wear.commun.bdd;

public class TableParamgroup {

    public static final String SQL_CREATION = "CREATE TABLE paramgroup (\n" +
            "  PPG_CODE varchar(10) PRIMARY KEY,\n" +
            "  PPG_NOORD INTEGER,\n" +
            "  PPG_LIBELLE varchar(45),\n" +
            "  PPG_PANELETAT INTEGER,\n" +
            "  PPG_INFO varchar(45) \n" +
            ")";
    /**
     * Meant for an empty table: a code that already exists makes this whole statement fail on the
     * primary key. The quoted '7' and '1' end up as integers through SQLite column affinity.
     */
    public static final String SQL_INIT = "INSERT INTO paramgroup VALUES ('AFFE',4,'EcranModeUser',1,NULL), ('CALT',3,'ComportementAlerte',1,'InfoAlerte'), ('DEF',1,'Alerte',1,NULL), ('PLAN',5,'Planning',1,NULL),('FACE',6,'Visuel',1,NULL),('TIMER',2,'Minuteur',1,NULL),('SEQUENCE', '7', 'Sequence', '1', NULL),('SYNTHVOC', '8', 'SynthVoc', '1', NULL)";
    public static final String SQL_UPDATE_1 = "UPDATE paramgroup set PPG_PANELETAT = 1;";

    /**
     * The NOT EXISTS filter makes the SELECT return no row when FACE is present, so running this
     * twice inserts FACE only once.
     */
    public static final String SQL_INSERT_FACE = "INSERT INTO paramgroup \n" +
            "select 'FACE',6,'Visuel',1,NULL\n" +
            "WHERE NOT EXISTS (select 1\n" +
            "\t\t\t\t from paramgroup\n" +
            "\t\t\t\t where PPG_CODE = 'FACE')";

    public static final String SQL_INSERT_SEQUENCE = "INSERT INTO paramgroup \n" +
            "select 'SEQUENCE', '7', 'Sequence', '1', NULL\n" +
            "WHERE NOT EXISTS (select 1\n" +
            "\t\t\t\t from paramgroup\n" +
            "\t\t\t\t where PPG_CODE = 'SEQUENCE')";

    public static final String SQL_INSERT_SYNTHVOC = "INSERT INTO paramgroup \n" +
            "select 'SYNTHVOC', '8', 'SynthVoc', '1', NULL\n" +
            "WHERE NOT EXISTS (select 1\n" +
            "\t\t\t\t from paramgroup\n" +
            "\t\t\t\t where PPG_CODE = 'SYNTHVOC')";
}
