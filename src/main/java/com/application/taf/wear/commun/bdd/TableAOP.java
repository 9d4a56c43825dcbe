/*
 * Supplies the create and drop statements for the alerte_occurence_personalisee table, and empties
 * it through the BddSqlite passed in.
 */
package com.application.taf.wear.commun.bdd;

/**
 * Gestion des états personnalisés des déclenchements de séquences.
 * 
 */

public class TableAOP 
{
	
	//Les tables SQLITE	 
	 public static final String TABLE_NAME             = "alerte_occurence_personalisee" ;	 
	  
	  /**
	   * Stores each user, sequence and alert link twice, as an integer id and as a GUID string;
	   * AOP_ACTIF, AOP_DATEORI and AOP_VER are NOT NULL, so every insert must supply them.
	   */
	  public static final String SQL_CREATION = "CREATE TABLE " + TABLE_NAME + " (" +
												"AOP_ID INTEGER PRIMARY KEY  AUTOINCREMENT," +
												"UTL_ID INTEGER," +
												"SEQ_ID INTEGER," +
												"ALT_ID INTEGER," +
												"UTL_GUID VARCHAR(100),"+
												"SEQ_GUID VARCHAR(100),"+
												"ALT_GUID VARCHAR(100)," +
												"AOP_ACTIF INT NOT NULL," + 
												"AOP_DATEORI DATETIME NOT NULL," + 
												"    AOP_DATE DATETIME NULL, " +
												"AOP_VER INT(11) NOT NULL)";	
	  public static final String SQL_DROP = "DROP TABLE " + TABLE_NAME +" ";
	 
		    /** Main member */
	   private BddSqlite bdd;

	   /**
	     * Constructor
	     * 
	     * @param bdd
	     */
	   public TableAOP(BddSqlite bdd) {
			super();
			this.bdd = bdd;
	   }


		public void clearTable() {
			// A null where clause deletes every row but keeps the table, unlike SQL_DROP.
			bdd.getWritableDatabase().delete(TABLE_NAME, null, null);
		}
}
