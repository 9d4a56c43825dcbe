/*
 * Holds one drawer entry, set once in the constructor and read through getters: id, label, icon
 * resource id, background color, decallage flag and an associated Profil. The adapters in this
 * package read the label, icon, decallage flag and id.
 */
package com.brivazo.wear.drawer;

import com.application.taf.wear.commun.Metier.Profil;

public class DrawerItem {

    // The label to display
    private String label;

    // The icon to display
    private int iconResourceId;

    // The background color
    private int backgroundColor;
    
    // The identifier of the item
    private int id;

    /**
     * When true, the adapters show the row's spacer view; when false they hide it with GONE.
     */
    private boolean decallage;

    /**
     * Returned by getProfil; neither adapter shown here reads it.
     */
    private Profil profilAssocie;

    // Constructor
    public DrawerItem(int _id,String label, Profil _profil, boolean _decallage, int iconResourceId, int backgroundColor) {
        this.id = _id;
        this.label = label;
        this.iconResourceId = iconResourceId;
        this.backgroundColor = backgroundColor;
        this.decallage = _decallage;
        this.profilAssocie = _profil;
    }

    // Getters
    public String getLabel() {
        return label;
    }
    public int getIconResourceId() {
        return iconResourceId;
    }
    public int getBackgroundColor() {
        return backgroundColor;
    }
    public int getId() {
        return id;
    }
    public boolean isDecallage() {
        return decallage;
    }
    public Profil getProfil() {
        return profilAssocie;
    }


}
