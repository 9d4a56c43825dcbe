/*
 * Builds the two-level navigation list of visible sequences. A sequence with a non-blank category
 * goes under a NavCategorie for that name, and any other sequence stays at top level. Each
 * category starts with a NavReturn that points back to the top-level list. Top-level items are
 * categories first, then uncategorised sequences. Both groups are sorted by a French collator at
 * primary strength, which ignores case and accents. Each item can load its own thumbnail into an
 * ImageView through Picasso.
 */
package com.application.taf.wear.commun.Metier;

import android.widget.ImageView;

import com.application.taf.wear.commun.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NavSequences {
    List<NavItem> items;

    /**
     * Categories are looked up by their exact name, so "Jeux" and "jeux" make two separate
     * folders.
     */
    public NavSequences(HashMap<String, Sequence> sequences) {
        items = new ArrayList<>();

        // Create categories and sequences
        HashMap<String, NavCategorie> catFather = new HashMap<String, NavCategorie>();
        List<NavItem> nav_cat = new ArrayList<NavItem>();
        List<NavItem> nav_seq = new ArrayList<NavItem>();
        for (String key : sequences.keySet()) {
            Sequence seq = sequences.get(key);
            if (seq.isVisiblePourUtilisateur()) {
                if (seq.getCategorie() != null && seq.getCategorie().trim().length() > 0) {
                    if (!catFather.containsKey(seq.getCategorie())) {
                        NavCategorie cat = new NavCategorie(seq.getCategorie());
                        // The return item keeps a reference to items while that list is still
                        // empty. It is filled at the end of the constructor, so the reference
                        // reaches the finished top level.
                        cat.getItems().add(new NavSequences.NavReturn(items));
                        NavSequences.NavSequence navSeq = new NavSequences.NavSequence(seq);
                        cat.getItems().add(navSeq);

                        catFather.put(seq.getCategorie(), cat);
                        nav_cat.add(cat);
                    } else {
                        NavCategorie cat = catFather.get(seq.getCategorie());
                        NavSequences.NavSequence navSeq = new NavSequences.NavSequence(seq);
                        cat.getItems().add(navSeq);
                    }
                } else {
                    NavSequences.NavSequence navSeq = new NavSequences.NavSequence(seq);
                    nav_seq.add(navSeq);
                }
            }
        }
        // Sort categories and sequences
        Collections.sort(nav_cat, (c1, c2) -> {
            Collator collator = Collator.getInstance(Locale.FRENCH);
            collator.setStrength(Collator.PRIMARY);
            return collator.compare(c1.getNom(), c2.getNom());
        });
        Collections.sort(nav_seq, (c1, c2) -> {
            Collator collator = Collator.getInstance(Locale.FRENCH);
            collator.setStrength(Collator.PRIMARY);
            return collator.compare(c1.getNom(), c2.getNom());
        });

        // Categories are added before uncategorised sequences, whatever their names.
        items.addAll(nav_cat);
        items.addAll(nav_seq);
    }

    public List<NavItem> getNavItems() {
        return items;
    }

    /**
     * Common contract for list entries: a display name, a secondary text and a way to draw the
     * thumbnail.
     */
    public abstract class NavItem {
        public abstract String getNom();

        public abstract String getInfo();

        public abstract void loadImage(ImageView v);

    }

    public class NavSequence extends NavItem {
        public Sequence sequence;

        public NavSequence(Sequence s) {
            sequence = s;
        }

        @Override
        public void loadImage(ImageView v) {
            // A target height of 0 scales the image to 400 pixels wide and keeps its aspect ratio.
            Picasso.get()
                    .load(new File(sequence.getFullCheminImage()))
                    .resize(400, 0)
                    .into(v);
        }

        @Override
        public String getNom() {
            return sequence.get_Titre();
        }

        public String getInfo() {
            return sequence.get_Detail();
        }
    }

    public class NavCategorie extends NavItem {
        private String nom;
        private List<NavItem> sequences = new ArrayList<NavItem>();

        public NavCategorie(String nom) {
            this.nom = nom;
        }

        @Override
        public void loadImage(ImageView v) {
            Picasso.get().load(R.drawable.folder2).into(v);

        }

        /**
         * Sorts the children in place on every call, the ".." return entry included, by name with
         * the same collator as the top level.
         */
        public List<NavItem> getItems() {
            Collections.sort(sequences, (c1, c2) -> {
                Collator collator = Collator.getInstance(Locale.FRENCH);
                collator.setStrength(Collator.PRIMARY);
                return collator.compare(c1.getNom(), c2.getNom());
            });
            return sequences;
        }

        public String getNom() {
            return nom;
        }

        public String getInfo() {
            return "";
        }
    }

    /**
     * Entry that leads back to the list it was given. Its name is always "..".
     */
    public class NavReturn extends NavItem {

        List<NavItem> parent;

        public NavReturn(List<NavItem> parent) {
            this.parent = parent;
        }

        public List<NavItem> getParent() {
            return parent;
        }

        public String getNom() {
            return "..";
        }

        @Override
        public void loadImage(ImageView v) {
            Picasso.get().load(R.drawable.back2).into(v);
        }

        public String getInfo() {
            return "";
        }


    }

}
