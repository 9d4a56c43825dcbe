/*
 * Scales a Picasso-loaded bitmap to fit a box while keeping its aspect ratio. The longer side
 * becomes ratioY for portrait sources, or ratioX for landscape and square ones, and the other side
 * is scaled in integer math.
 */
package com.brivazo.wear.ui;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class ResizeTransformation implements Transformation {
    private int ratioX;
    private int ratioY;

    public ResizeTransformation(int x, int y){
        this.ratioX = x;
        this.ratioY = y;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = null;
        int newHeight = 0;
        int newWidth = 0;
        int h = source.getHeight();
        int w = source.getWidth();
        // For example, with ratios 200x300 and a 400x800 source, height wins: width = 400*300/800
        // = 150 and height = 300.
        if (h>w){
            newWidth = (w * this.ratioY) / h;
            newHeight = this.ratioY;
        }else{
            newWidth = this.ratioX;
            newHeight = (this.ratioX * h) / w;
        }
        result = Bitmap.createScaledBitmap(source,newWidth,newHeight,false);

        // The source is recycled only when a new bitmap was produced, since Picasso requires that
        // once a different object is returned.
        if (result != source){
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return ("transformation" + " " + "desiredWidth" + " " + this.ratioX + "x" + this.ratioY);
    }
}
