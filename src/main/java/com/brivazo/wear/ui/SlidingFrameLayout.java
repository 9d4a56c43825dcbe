/*
 * FrameLayout whose horizontal position is read and written as a fraction of the display width,
 * measured once at construction from the default display.
 */
package com.brivazo.wear.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class SlidingFrameLayout extends FrameLayout{
    //utilisé pour connaitre les dimensions de l'écran
    private Point screenDimension = new Point();

    public SlidingFrameLayout(Context context) {
        super(context);
        init();
    }

    public SlidingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ((WindowManager) getContext().getSystemService("window")).getDefaultDisplay().getSize(screenDimension);
    }

    public float getNormalizedX() {
        return Math.min(Math.max(getX() / screenDimension.x, 0), 1);
    }

    public void setNormalizedX(float normalizedX) {
        // Scales by the screen width, then clamps. On a 1080-pixel display, 0.5 gives 540, 2.0
        // gives 1081 and -1 gives 0.
        setX((float) Math.min(Math.max(normalizedX*screenDimension.x, 0), Math.floor(screenDimension.x) + 1));
    }
}
