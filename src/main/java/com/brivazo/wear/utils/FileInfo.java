/*
 * Holder for one browser row: a name, an icon resource id, a kind (file by default) and a
 * selection flag; toString returns the name.
 */
package com.brivazo.wear.utils;

public class FileInfo {

    public String file;
    public int icon;
    public typeFichier type = typeFichier.file;
    public boolean selectionne;
    public enum typeFichier {
        folder,
        file,
        up
    }

    public FileInfo(String d, Integer i) {
        file = d;
        icon = i;
    }

    public String toString() {
        return file;
    }
}
