/*
 * Holds a watch's name and identifier, both set by the constructor.
 */
package com.application.taf.wear.commun.Metier;

/**
 * Représente une montre.
 */

public class montre
{   
    public String Nom;
    public String ID;
    
	public montre(String nom,String id)
	{
		this.Nom=nom;
		this.ID=id;
	}
}
