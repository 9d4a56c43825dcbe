/*
 * Draws a progress indicator either as a ring with a round cursor or as a square outline traced
 * around the view's edges, both starting at top center. Setters store min, max, progress,
 * direction and colors in fields, and onDraw reads them on each redraw. onDraw turns progress into
 * a sweep angle for the ring, or into a distance along the square's perimeter, then paints a gray
 * track, the blue progress and a cursor disk with a thin black outline. initPaint builds the four
 * Paint objects together; the constructors call it after setting thickness, and setFillContent
 * calls it again, which replaces any colors set earlier.
 */
package com.brivazo.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

/**
 * Both drawing modes size the progress from the view width alone, so the shape matches the track
 * only when the view is square.
 */
public class myProgress extends View {

    /**
     * Also sets the ring's width, the cursor size in round mode and the cursor size in square
     * mode, which is a quarter of it.
     */
    private Integer thickness; //thickness of progress bar
    private static String TAG = "squareProgress"; //logging constant
    private Integer min = 0; //progress bar minimum value
    private Integer max = 100;  //progress bar maximum value
    private Integer val = 0; //progress bar progress value
    private boolean trigo = false; //direction of progress bar: false = clockwise; true = counterclockwise
    private boolean fillContent = false; //fill content. default: only borders are painted
    /**
     * paintBorder draws the gray track, paintProgress the covered part, paintCursor the cursor
     * disk, and paintCursorStroke its 1 px outline and the ring's edge circles.
     */
    private Paint paintBorder, paintProgress, paintCursor, paintCursorStroke;
    /**
     * Chooses between the ring drawing (true, the default) and the square outline drawing in
     * onDraw.
     */
    private boolean isRound = true;

    public myProgress(Context context) {
        super(context);
        // thickness is an Integer and stays null until this assignment, and initPaint unboxes it
        // for the stroke widths. It must therefore be set before initPaint runs, in every
        // constructor.
        thickness = 20;
        initPaint();
    }

    public myProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        thickness = 20;
        initPaint();
    }

    public myProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thickness = 20;
        initPaint();
    }

    /**
     * The four-argument View constructor exists only from API 21, so this overload carries the
     * same limit.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public myProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        thickness = 20;
        initPaint();
    }

    /**
     * @param min progress bar minimum
     */
    public void setMin(int min) {
        // No check is made against max; if min equals max, both drawing branches of onDraw divide
        // by zero.
        this.min = min;
        invalidate();
    }

    /**
     * @param max progress bar maximum
     */
    public void setMax(int max) {
        // As with setMin, no range check; max equal to min makes onDraw throw.
        this.max = max;
        invalidate();
    }

    public int getMax() {
        return this.max;
    }

    public void setRound(boolean isRound){
        // No invalidate here, so the change shows only on the next redraw, for example after
        // setProgress.
        this.isRound = isRound;
    }

    /**
     * @param val value to set progress bar to
     */
    public void setProgress(int val) {
        // The value is not clamped. In square mode a value above max gives an index above 8, so
        // only the track is drawn.
        this.val = val;
        invalidate();
    }

    public int getProgress() {
        return this.val;
    }

    /**
     * @param trigo set direction of progress. counterclockwise or clockwise
     */
    public void setTrigonometric(boolean trigo) {
        // Like setRound, this does not invalidate, so the new direction shows on the next redraw.
        this.trigo = trigo;
    }

    /**
     * @param color of bar background
     */
    public void setProgressBackground(int color) {
        // Call this after setFillContent, because setFillContent rebuilds paintBorder as gray.
        paintBorder.setColor(color);
    }

    /**
     * @param color of progress
     */
    public void setProgressColor(int color) {
        // The cursor takes the same color as the progress line, while its outline stays black.
        // Call this after setFillContent, which resets both paints to blue.
        paintProgress.setColor(color);
        paintCursor.setColor(color);
    }

    /**
     * @param fillContent is set to true, it will paint inside the view. Otherwise onl borders will be painted
     */
    public void setFillContent(boolean fillContent) {
        // initPaint recreates every Paint, so colors set earlier go back to gray and blue.
        this.fillContent = fillContent;
        initPaint();
    }

    /**
     * Builds fresh Paint objects each call rather than changing the old ones. Setters that change
     * colors must therefore run after the last call.
     */
    private void initPaint() {
        paintBorder = new Paint();
        paintBorder.setAntiAlias(true);
        paintBorder.setStrokeWidth(thickness);
        paintBorder.setColor(Color.GRAY);
        // FILL_AND_STROKE turns the round mode's base circle into a filled disk. Android's
        // drawLine ignores the paint style, so the square mode track looks the same either way.
        if (fillContent) {
            paintBorder.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paintBorder.setStyle(Paint.Style.STROKE);
        }


        paintProgress = new Paint();
        paintProgress.setAntiAlias(true);
        paintProgress.setStrokeWidth(thickness);
        paintProgress.setColor(Color.BLUE);
        // STROKE together with drawArc's useCenter false paints only the arc band, with no wedge
        // to the center.
        paintProgress.setStyle(Paint.Style.STROKE);

        paintCursor = new Paint();
        paintCursor.setAntiAlias(true);
        paintCursor.setColor(Color.BLUE);
        paintCursor.setStyle(Paint.Style.FILL);

        paintCursorStroke = new Paint();
        paintCursorStroke.setAntiAlias(true);
        paintCursorStroke.setColor(Color.BLACK);
        paintCursorStroke.setStyle(Paint.Style.STROKE);
        paintCursorStroke.setStrokeWidth(1);

        // Requests a redraw so the new paints show.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // In round mode the center is (width/2, width/2) and the height is never read.
        if(isRound) {
            // Base dimensions
            int radiusT = thickness;
            // The stroke is centered on this radius, so the ring spans from width/2 - thickness to
            // width/2. With width 200 and thickness 20 the radius is 90 and the ring covers 80 to
            // 100 from the center, the same band the oval inset by thickness/2 gives the arc.
            int radius = (canvas.getWidth() - thickness) / 2;


            // Base circle
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2, radius, paintBorder);

            // Progress
            RectF oval = new RectF(thickness / 2, thickness / 2, getWidth() - thickness / 2, getWidth() - thickness / 2);

            // The multiplication and division are done in int before the result becomes a float,
            // so the angle is truncated: progress 1 with max 7 gives 51, not 51.43. max must not
            // equal min.
            float angle = ((getProgress() - min) * 360) / (getMax() - min);

            // Test if clockwise or counterclockwise
            if (trigo) {
                // Start -90 is twelve o'clock; a negative sweep runs counterclockwise on Android's
                // y-down canvas.
                canvas.drawArc(oval, -90, -angle, false, paintProgress);
                // Using sin for x and cos for y with angle + 180 mirrors the clockwise formula. At
                // angle 90, f = -radius and g = 0, so the cursor sits at nine o'clock, where the
                // counterclockwise arc ends.
                double f = (radius) * Math.sin(Math.toRadians(angle + 180));
                double g = (radius) * Math.cos(Math.toRadians(angle + 180));
                // A cursor radius of thickness/2 makes the disk as wide as the ring. The next call
                // draws the same circle again with the 1 px outline paint.
                canvas.drawCircle((float) (getWidth() / 2 + f), (float) (getWidth() / 2 + g), radiusT / 2.0F, paintCursor);
                canvas.drawCircle((float) (getWidth() / 2 + f), (float) (getWidth() / 2 + g), radiusT / 2.0F, paintCursorStroke);
            } else {
                // A positive sweep from -90 runs clockwise from twelve o'clock.
                canvas.drawArc(oval, -90, angle, false, paintProgress);
                // Puts the cursor on the arc's end point. With min 0, max 100 and progress 25,
                // angle is 90, f = 90 and g = 0, so the cursor center is (190, 100) for width 200.
                double f = (radius) * Math.cos(Math.toRadians(angle - 90));
                double g = (radius) * Math.sin(Math.toRadians(angle - 90));
                canvas.drawCircle((float) (getWidth() / 2 + f), (float) (getWidth() / 2 + g), radiusT / 2.0F, paintCursor);
                canvas.drawCircle((float) (getWidth() / 2 + f), (float) (getWidth() / 2 + g), radiusT / 2.0F, paintCursorStroke);
            }

            // Outline the inner and outer edges of the ring
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2, (canvas.getWidth() - thickness * 2) / 2, paintCursorStroke);
            // Together with the circle above at width/2 - thickness, this 1 px outline traces the
            // outer edge of the ring.
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2, canvas.getWidth() / 2, paintCursorStroke);
        }
        else {

            // In square mode each cursor center sits radiusT in from the edge it travels on, so
            // the disk of radius radiusT touches that edge. Thickness 20 gives 5.
            int radiusT = thickness / 4;

            // Base rectangle
            canvas.drawLine(0, 0, 0, canvas.getHeight(), paintBorder);
            // The track uses the canvas height, but the progress cases below use the width for
            // vertical positions too.
            canvas.drawLine(0, canvas.getHeight(), canvas.getWidth(), canvas.getHeight(), paintBorder);
            canvas.drawLine(canvas.getWidth(), canvas.getHeight(), canvas.getWidth(), 0, paintBorder);
            canvas.drawLine(canvas.getWidth(), 0, 0, 0, paintBorder);

            // Each eighth of the perimeter is half a side.
            // Index 0 to 7 picks the half-side the cursor is on, going clockwise from top center,
            // and 8 means the full rectangle. With range 100, val 30 gives index 2. An index above
            // 8 matches no case, so only the base rectangle is drawn.
            int index = (val - min) * 8 / (max - min);        // Get the index of the current state to display
            // W*4*(val-min)/(max-min) is the distance covered along a perimeter of 4W. Subtracting
            // W/2 per finished half-side leaves the distance into the current one, from 0 up to
            // W/2. With W 200, range 100 and val 30: 800*30/100 = 240, minus 100*2 = 40. Integer
            // division means max equal to min throws ArithmeticException here.
            int _perf = (getWidth() * 4 * (val - min)) / (max - min) - getWidth() / 2 * index; // Get the progression between the two states

            // Draw acquired progression sides; each case is one half-side, starting at the top center
            switch (index) {
                // First half-side, along the top edge away from center: leftward when trigo is
                // set, rightward otherwise.
                case 0:
                    if (trigo) {
                        canvas.drawLine(getWidth() / 2, 0, getWidth() / 2 - _perf, 0, paintProgress);
                        canvas.drawCircle(getWidth() / 2 - _perf, radiusT, radiusT, paintCursor);
                        canvas.drawCircle(getWidth() / 2 - _perf, radiusT, radiusT, paintCursorStroke);
                    }
                    else {
                        canvas.drawLine(getWidth() / 2,  0,getWidth() / 2 + _perf, 0, paintProgress);
                        canvas.drawCircle(getWidth() / 2 + _perf, radiusT, radiusT, paintCursor);
                        canvas.drawCircle(getWidth() / 2 + _perf, radiusT, radiusT, paintCursorStroke);
                    }
                    break;

                // Top half complete; progress runs down a side edge, the left one when trigo is
                // set, the right one otherwise. getWidth() / 2 * 2 is the width rounded down to an
                // even number.
                case 1:
                    if (trigo) {
                        canvas.drawLine(getWidth() / 2, 0, 0, 0, paintProgress);
                        canvas.drawLine(0, 0, 0, _perf, paintProgress);
                        canvas.drawCircle(radiusT, _perf, radiusT, paintCursor);
                        canvas.drawCircle(radiusT, _perf, radiusT, paintCursorStroke);
                    }
                    else {
                        // Clockwise: top right half, then down the right edge by _perf, with the
                        // cursor inset radiusT from that edge.
                        canvas.drawLine(getWidth() / 2,  0, getWidth() / 2 * 2, 0, paintProgress);
                        canvas.drawLine(getWidth() / 2 * 2, 0, getWidth() / 2 * 2, _perf, paintProgress);
                        canvas.drawCircle(getWidth() / 2 * 2 - radiusT, _perf, radiusT, paintCursor);
                        canvas.drawCircle(getWidth() / 2 * 2 - radiusT, _perf, radiusT, paintCursorStroke);
                    }
                    break;

                // Side edge past its midpoint. Continuing the example with _perf 40, the clockwise
                // line runs down the right edge to y 140, where the cursor is drawn.
                case 2:
                    if (trigo) {
                        canvas.drawLine(getWidth() / 2, 0, 0, 0, paintProgress);
                        canvas.drawLine(0, 0, 0, getWidth() / 2, paintProgress);
                        canvas.drawLine(0, 0,0, getWidth() / 2 + _perf, paintProgress);
                        canvas.drawCircle(radiusT, getWidth() / 2 + _perf, radiusT, paintCursor);
                        canvas.drawCircle(radiusT, getWidth() / 2 + _perf, radiusT, paintCursorStroke);
                    }
                    else {
                        canvas.drawLine(getWidth() / 2,  0, getWidth() / 2 * 2, 0, paintProgress);
                        canvas.drawLine(getWidth() / 2 * 2, 0, getWidth() / 2 * 2, getWidth() / 2 + _perf, paintProgress);
                        canvas.drawCircle(getWidth() / 2 * 2 - radiusT, getWidth() / 2 + _perf, radiusT, paintCursor);
                        canvas.drawCircle(getWidth() / 2 * 2 - radiusT, getWidth() / 2 + _perf, radiusT, paintCursorStroke);
                    }
                    break;

                // Full side edge, then along the bottom toward center: from x 0 rightward when
                // trigo is set, from the right corner leftward otherwise.
                case 3:
                    if (trigo) {
                        canvas.drawLine(getWidth() / 2, 0, 0, 0, paintProgress);
                        canvas.drawLine(0, 0, 0, getWidth() / 2, paintProgress);
                        canvas.drawLine(0, 0, 0, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(0, getWidth() / 2 * 2,_perf, getWidth() / 2 * 2, paintProgress);
                        canvas.drawCircle(_perf, getWidth() / 2 * 2 - radiusT, radiusT, paintCursor);
                        canvas.drawCircle(_perf, getWidth() / 2 * 2 - radiusT, radiusT, paintCursorStroke);
                    }
                    else {
                        canvas.drawLine(getWidth() / 2,  0, getWidth() / 2 * 2, 0, paintProgress);
                        canvas.drawLine(getWidth() / 2 * 2, 0, getWidth() / 2 * 2, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(getWidth() / 2 * 2, getWidth() / 2 * 2, getWidth() / 2 * 2 - _perf, getWidth() / 2 * 2, paintProgress);
                        canvas.drawCircle(getWidth() / 2 * 2 - _perf, getWidth() / 2 * 2 - radiusT, radiusT, paintCursor);
                        canvas.drawCircle(getWidth() / 2 * 2 - _perf, getWidth() / 2 * 2 - radiusT, radiusT, paintCursorStroke);
                    }
                    break;

                // Bottom edge past its midpoint, with the cursor at W/2 ± _perf near the bottom.
                case 4:
                    if (trigo) {
                        canvas.drawLine(getWidth() / 2, 0, 0, 0, paintProgress);
                        canvas.drawLine(0, 0, 0, getWidth() / 2, paintProgress);
                        canvas.drawLine(0, 0, 0, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(0, getWidth() / 2 * 2,getWidth() / 2 + _perf, getWidth() / 2 * 2, paintProgress);
                        canvas.drawCircle(getWidth() / 2 + _perf, getWidth() / 2 * 2 - radiusT, radiusT, paintCursor);
                        canvas.drawCircle(getWidth() / 2 + _perf, getWidth() / 2 * 2 - radiusT, radiusT, paintCursorStroke);
                    }
                    else {
                        canvas.drawLine(getWidth() / 2,  0, getWidth() / 2 * 2, 0, paintProgress);
                        canvas.drawLine(getWidth() / 2 * 2, 0, getWidth() / 2 * 2, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(getWidth() / 2 * 2, getWidth() / 2 * 2, getWidth() / 2 - _perf, getWidth() / 2 * 2, paintProgress);
                        canvas.drawCircle(getWidth() / 2 - _perf, getWidth() / 2 * 2 - radiusT, radiusT, paintCursor);
                        canvas.drawCircle(getWidth() / 2 - _perf, getWidth() / 2 * 2 - radiusT, radiusT, paintCursorStroke);
                    }
                    break;

                // Full bottom edge, then up the opposite side from the bottom corner: the right
                // side when trigo is set, the left side otherwise.
                case 5:
                    if (trigo) {
                        canvas.drawLine(getWidth() / 2, 0, 0, 0, paintProgress);
                        canvas.drawLine(0, 0, 0, getWidth() / 2, paintProgress);
                        canvas.drawLine(0, 0, 0, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(0, getWidth() / 2 * 2, getWidth() / 2 * 2, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(getWidth() / 2 * 2, getWidth() / 2 * 2, getWidth() / 2 * 2, getWidth() / 2 * 2 - _perf, paintProgress);
                        canvas.drawCircle(getWidth() / 2 * 2 - radiusT, getWidth() / 2 * 2 - _perf, radiusT, paintCursor);
                        canvas.drawCircle(getWidth() / 2 * 2 - radiusT, getWidth() / 2 * 2 - _perf, radiusT, paintCursorStroke);
                    }
                    else {
                        canvas.drawLine(getWidth() / 2,  0, getWidth() / 2 * 2, 0, paintProgress);
                        canvas.drawLine(getWidth() / 2 * 2, 0, getWidth() / 2 * 2, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(getWidth() / 2 * 2, getWidth() / 2 * 2, 0, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(0, getWidth() / 2 * 2, 0, getWidth() / 2 * 2  - _perf, paintProgress);
                        canvas.drawCircle(radiusT, getWidth() / 2 * 2 - _perf, radiusT, paintCursor);
                        canvas.drawCircle(radiusT, getWidth() / 2 * 2 - _perf, radiusT, paintCursorStroke);
                    }
                    break;

                // Second side past its midpoint, moving up from W/2 to W/2 - _perf.
                case 6:
                    if (trigo) {
                        canvas.drawLine(getWidth() / 2, 0, 0, 0, paintProgress);
                        canvas.drawLine(0, 0, 0, getWidth() / 2, paintProgress);
                        canvas.drawLine(0, 0, 0, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(0, getWidth() / 2 * 2, getWidth() / 2 * 2, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(getWidth() / 2 * 2, getWidth() / 2 * 2, getWidth() / 2 * 2, getWidth() / 2 - _perf, paintProgress);
                        canvas.drawCircle(getWidth() / 2 * 2 - radiusT, getWidth() / 2 - _perf, radiusT, paintCursor);
                        canvas.drawCircle(getWidth() / 2 * 2 - radiusT, getWidth() / 2 - _perf, radiusT, paintCursorStroke);
                    }
                    else {
                        canvas.drawLine(getWidth() / 2,  0, getWidth() / 2 * 2, 0, paintProgress);
                        canvas.drawLine(getWidth() / 2 * 2, 0, getWidth() / 2 * 2, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(getWidth() / 2 * 2, getWidth() / 2 * 2, 0, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(0, getWidth() / 2 * 2, 0, getWidth() / 2  - _perf, paintProgress);
                        canvas.drawCircle(radiusT, getWidth() / 2 - _perf, radiusT, paintCursor);
                        canvas.drawCircle(radiusT, getWidth() / 2 - _perf, radiusT, paintCursorStroke);
                    }
                    break;

                // Last half-side, along the top back toward the start, so the two ends meet at top
                // center.
                case 7:
                    if (trigo) {
                        canvas.drawLine(getWidth() / 2, 0, 0, 0, paintProgress);
                        canvas.drawLine(0, 0, 0, getWidth() / 2, paintProgress);
                        canvas.drawLine(0, 0, 0, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(0, getWidth() / 2 * 2, getWidth() / 2 * 2, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(getWidth() / 2 * 2, getWidth() / 2 * 2, getWidth() / 2 * 2, 0, paintProgress);
                        // getWidth() / 2 + getWidth() / 2 - _perf walks leftward from the top
                        // right corner.
                        canvas.drawLine(getWidth() / 2 * 2, 0, getWidth() / 2 + getWidth() / 2 - _perf, 0, paintProgress);
                        canvas.drawCircle(getWidth() / 2 + getWidth() / 2 - _perf, radiusT, radiusT, paintCursor);
                        canvas.drawCircle(getWidth() / 2 + getWidth() / 2 - _perf, radiusT, radiusT, paintCursorStroke);
                    }
                    else {
                        canvas.drawLine(getWidth() / 2,  0, getWidth() / 2 * 2, 0, paintProgress);
                        canvas.drawLine(getWidth() / 2 * 2, 0, getWidth() / 2 * 2, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(getWidth() / 2 * 2, getWidth() / 2 * 2, 0, getWidth() / 2 * 2, paintProgress);
                        canvas.drawLine(0, getWidth() / 2 * 2, 0, 0, paintProgress);
                        // Clockwise finishes by moving rightward from the top left corner to
                        // _perf.
                        canvas.drawLine(0, 0, _perf, 0, paintProgress);
                        canvas.drawCircle(_perf, radiusT, radiusT, paintCursor);
                        canvas.drawCircle(_perf, radiusT, radiusT, paintCursorStroke);
                    }
                    break;

                // Index 8 happens only when val equals max. The whole rectangle is repainted in
                // the progress color, with the cursor back at top center.
                case 8:
                    canvas.drawLine(0, 0, 0, canvas.getHeight(), paintProgress);
                    canvas.drawLine(0, canvas.getHeight(), canvas.getWidth(), canvas.getHeight(), paintProgress);
                    canvas.drawLine(canvas.getWidth(), canvas.getHeight(), canvas.getWidth(), 0, paintProgress);
                    canvas.drawLine(canvas.getWidth(), 0, 0, 0, paintProgress);
                    canvas.drawCircle(getWidth() / 2, radiusT, radiusT, paintCursor);
                    canvas.drawCircle(getWidth() / 2, radiusT, radiusT, paintCursorStroke);
            }
        }
    }
}
