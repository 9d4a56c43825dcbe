/*
 * Reports where a view's first drawn circle ends up on screen. The view is laid out at the given
 * size and drawn into an offscreen bitmap. A Canvas subclass tracks each translate and scale in a
 * matrix and maps the first drawCircle centre through it. Returns null if the view draws no
 * circle.
 */
package com.brivazo.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

/** Où une vue, mise à la taille donnée, dessine le centre de son premier cercle, translations et échelles comprises. */
public final class PremierCercle {
    private PremierCercle() {}

    public static float[] centre(View vue, int largeur, int hauteur) {
        // Without a layout the view would draw at zero size.
        vue.layout(0, 0, largeur, hauteur);
        Matrix transformation = new Matrix();
        // A one-element array lets the anonymous canvas store its result despite capturing only
        // effectively final locals.
        float[][] premier = new float[1][];
        vue.draw(new Canvas(Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888)) {
            @Override
            public void translate(float dx, float dy) { transformation.preTranslate(dx, dy); super.translate(dx, dy); }

            @Override
            public void scale(float sx, float sy) { transformation.preScale(sx, sy); super.scale(sx, sy); }

            @Override
            public void drawCircle(float cx, float cy, float rayon, Paint pinceau) {
                // Only the first circle is recorded; later ones are drawn but ignored.
                if (premier[0] == null) {
                    premier[0] = new float[]{cx, cy};
                    // mapPoints rewrites the array in place, turning local coordinates into bitmap
                    // coordinates.
                    transformation.mapPoints(premier[0]);
                }
                super.drawCircle(cx, cy, rayon, pinceau);
            }
        });
        return premier[0];
    }
}
