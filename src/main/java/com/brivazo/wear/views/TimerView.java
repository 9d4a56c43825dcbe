/*
 * Draws a circular countdown dial of up to an hour and lets the user set its length by touch.
 * Remaining time is max minus secondes, at 10 seconds per degree. The remaining time is a dark
 * sector, the rest of the dial is white, and a sector in the original colour covers the span
 * between secondToStart and the remaining time. The default profile's isTimerTrigonometric flag,
 * read on every draw and touch, decides whether time runs counter-clockwise or clockwise from 12
 * o'clock. setDrawingTimer advances the timer and redraws, while touches made with isOnPause true
 * pick whole minutes and reset elapsed time to zero.
 */
package com.brivazo.wear.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.brivazo.wear.MobileApplicationContext;

public class TimerView extends View {

    /**
     * Touch adjustment works only while this is true, and it starts true.
     */
    public boolean isOnPause = true;

    private static String TAG = TimerView.class.getSimpleName();
    // Shadow constants
    private static final int SHADOW_RADIUS = 6;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Elapsed seconds. The initial -1 makes the remaining time max + 1, e.g. 3601, which the
     * readout shows as 60:00.
     */
    int secondes = -1;
    private Integer myColor;
    /**
     * Unmodified colour from setColor, used for the secondToStart sector; myColor holds the
     * darkened version.
     */
    private Integer myColorStart;
    /**
     * Centre of the view, set in onDraw and read by the touch code, so touches before the first
     * draw measure from 0,0.
     */
    private int mTranslateX;
    private int mTranslateY;
    private boolean mClockwise = false;
    private int secondToStart = 0;
    private boolean mTouchInside = true;
    private int mStartAngle = 0;
    private int mSweepAngle = 360;
    private double mTouchAngle;
    private int mRotation = 0;
    /**
     * Total seconds of the countdown; 3600 fills a full turn at 10 seconds per degree.
     */
    private int max = 3600;

    public TimerView(Context context) {
        super(context);
    }

    public void setColor(Integer paramColor) {
        int blue = Color.blue(paramColor);
        int red = Color.red(paramColor);
        int green = Color.green(paramColor);

        int alpha = Color.alpha(paramColor);
        // Halves each colour channel with integer maths and keeps alpha, e.g. red 255 becomes 127.
        // setColor must run before the first draw, since onDraw unboxes myColor.
        myColor = Color.argb(alpha, red * 50 / 100, green * 50 / 100, blue * 50 / 100);
        myColorStart = paramColor;
    }

    public Integer getColor() {
        return myColor;
    }

    public Integer getSecondToStart() {
        return secondToStart;
    }

    public void setSecondToStart(Integer paramsecondToStart) {
        secondToStart = paramsecondToStart;
    }

    public boolean getOnPause() {
        return isOnPause;
    }

    public void setOnPause(boolean Pause) {
        isOnPause = Pause;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int Max) {
        max = Max;
    }

    public int getDrawingTimer() {
        return secondes;
    }

    public void setDrawingTimer(int paramSecondes) {
        secondes = paramSecondes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setAntiAlias(true);

        paint.setStrokeCap(Paint.Cap.ROUND);

        mTranslateX = this.getWidth() / 2;
        mTranslateY = this.getHeight() / 2;

        int radius = 0;
        int minEdge = 0;
        if (this.getHeight() > this.getWidth()) {
            radius = this.getWidth() / 2;
            minEdge = this.getWidth();
        }
        else {
            radius = this.getHeight() / 2;
            minEdge = this.getHeight();
        }

        // Integer division happens before the float conversion: minEdge 320 gives 28, and 300
        // gives 26.
        float textSize = minEdge * 28 / 320;
        // Centers the dial's square in the view, then shrinks the dial to 80% and centers it in
        // that square, leaving a margin for the minute labels drawn outside the ring.
        canvas.translate((this.getWidth() - minEdge) / 2f, (this.getHeight() - minEdge) / 2f);
        canvas.scale(0.8f, 0.8f);
        float shift = textSize / 3;
        // Adding shift, a third of the text size, moves the dial down and right by that amount.
        canvas.translate((int) ((minEdge - minEdge * 0.8f) / 2 + shift), (int) (((minEdge - minEdge * 0.8f) / 2) + shift));

        RectF movePointer = new RectF(5, 5, minEdge - 2.5f, minEdge - 2.5f);
        // Converts remaining seconds to degrees: max 1500 and secondes 300 give 120°. angleDepart
        // converts secondToStart the same way.
        float angleTemps = (max - secondes) / 10.0f;
        float angleDepart = secondToStart / 10.0f;
        Log.d(TAG, "onDraw secondes max : ----------------------------");
        Log.d(TAG, "onDraw secondes max : " + Integer.toString(max));
        Log.d(TAG, "onDraw secondes : " + Integer.toString(secondes));
        Log.d(TAG, "onDraw secondToStart : " + Integer.toString(secondToStart));

        // Counter-clockwise mode: white sweeps 360 - angleTemps clockwise from 12 o'clock, leaving
        // the remaining time dark and counter-clockwise from the top.
        if (MobileApplicationContext.getInstance().profilParDefault().isTimerTrigonometric()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getColor());
            canvas.drawCircle(radius, radius, (radius) - 5, paint);

            paint.setColor(Color.WHITE);
            float startDraw = -90;
            canvas.drawArc(movePointer, startDraw, 360 - angleTemps,
                    true, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawArc(movePointer, startDraw, 360 - angleTemps,
                    true, paint);
            //Dessin de endCoutdown
            if (angleDepart - angleTemps > 0) {
                // Drawn only when secondToStart exceeds the remaining time. With angleDepart 150
                // and angleTemps 120, it paints the 30° just beyond the remaining sector in
                // myColorStart.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(myColorStart);
                canvas.drawArc(movePointer, startDraw + 360 - angleDepart, angleDepart - angleTemps,
                        true, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLACK);
                canvas.drawArc(movePointer, startDraw + 360 - angleDepart, angleDepart - angleTemps,
                        true, paint);
            }

            //Dessin du pointer
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            // Outlines the remaining sector, from 270 - angleTemps up to 12 o'clock.
            canvas.drawArc(movePointer, -90 - angleTemps + 360, angleTemps,
                    true, paint);
        } else {
            // Clockwise mode mirrors the other branch: the remaining time is the dark sector
            // running clockwise from 12 o'clock.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getColor());
            canvas.drawCircle(radius, radius, (radius) - 5, paint);

            paint.setColor(Color.WHITE);
            canvas.drawArc(movePointer, angleTemps - 90, 360 - angleTemps,
                    true, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawArc(movePointer, angleTemps - 90, 360 - angleTemps,
                    true, paint);
            //Dessin de endCoutdown
            if (angleDepart - angleTemps > 0) {
                // The sweep angleTemps - angleDepart is negative here, so the sector runs
                // counter-clockwise from angleDepart back to the edge of the remaining sector.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(myColorStart);
                canvas.drawArc(movePointer, angleDepart + -90, angleTemps - angleDepart,
                        true, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLACK);
                canvas.drawArc(movePointer, angleDepart + -90, angleTemps - angleDepart,
                        true, paint);
            }

            //Dessin du pointer
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);

            canvas.drawArc(movePointer, -90, angleTemps,
                    true, paint);
        }
        //affichage du centre
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getColor());
        // Centre disc of radius 1.5 × textSize behind the readout; the 12 o'clock line drawn last
        // starts just outside it, at 2.2 × textSize.
        canvas.drawCircle(radius, radius, 1.5f * textSize, paint);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(radius, radius, 1.5f * textSize, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        Rect bounds = new Rect();
        String text;
        // The readout uses remaining seconds: 1505 gives 0 h, 25 min and 5 s, shown as 25:05. Any
        // remaining time of an hour or more shows 60:00.
        int hours = (max - secondes) / 3600;
        int minutes = (max - secondes) % 3600 / 60;
        int seconds = (max - secondes) % 60;

        if (hours == 0) {
            text = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        }
        else {
            text = "60:00";
        }

        paint.getTextBounds(text, 0, text.length(), bounds);

        // Subtracting half the width and adding half the height centres the text, since drawText
        // positions by the baseline.
        canvas.drawText(text, radius - bounds.width() / 2, radius + bounds.height() / 2, paint);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        //Centre le canva
        canvas.translate(radius + 1, radius + 2);

        // With the origin now at the dial centre, nudged by 1 and 2 px, each rotation below pivots
        // there. Tick sizes use integer division, e.g. minEdge 320 gives 10 and 2.
        float traitMark = minEdge * 10 / 320;
        float traitLarge = minEdge * 2 / 320;

        if (MobileApplicationContext.getInstance().profilParDefault().isTimerTrigonometric()) {
            //dessin des textes et des marks
            int text1 = 0;
            // Twelve major ticks every 30°. rotate(i - 90) puts i = 0 at the top, and labels step
            // down by 5 going clockwise: 00, 55, 50 and so on.
            for (int i = 0; i < 360; i += 30) {
                canvas.save();
                canvas.rotate(i - 90);
                canvas.drawRect(radius - traitMark, -traitLarge, radius, traitLarge, paint);

                canvas.drawText(String.format("%02d", (60 - text1) % 60), radius + 5, 8, paint);

                canvas.restore();
                text1 += 5;
            }
        } else {
            //dessin des textes et des marks
            int text1 = 0;
            // Runs from 360 down to 0 in 13 passes, with both ends at the top labelled 00, so
            // labels step up by 5 going clockwise and 30° gets 05.
            for (int i = 360; i >= 0; i -= 30) {
                canvas.save();
                canvas.rotate(i - 90);
                canvas.drawRect(radius - traitMark, -traitLarge, radius, traitLarge, paint);

                canvas.drawText(String.format("%02d", (60 - text1) % 60), radius + 5, 8, paint);

                canvas.restore();
                text1 += 5;
            }
        }
        //dessin des tracts secondaires
        traitMark = minEdge * 3 / 320;
        // Minor ticks every 6°, one per minute. At minEdge 320 they span from radius - 6 to radius
        // - 3.
        traitLarge = minEdge / 320;
        if (MobileApplicationContext.getInstance().profilParDefault().isTimerTrigonometric()) {
            for (int i = 0; i < 360; i += 6) {
                canvas.save();
                canvas.rotate(i - 90);
                canvas.drawRect(radius - 2 * traitMark, -traitLarge, radius - traitMark, traitLarge, paint);
                canvas.restore();
            }
        } else {
            for (int i = 360; i >= 0; i -= 6) {
                canvas.save();
                canvas.rotate(i - 90);
                canvas.drawRect(radius - 2 * traitMark, -traitLarge, radius - traitMark, traitLarge, paint);
                canvas.restore();
            }
        }

        //dessin du trait
        canvas.drawLine(0, -textSize * 2.2f, 0, -radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the timer runs, returning false lets touches pass on; while paused, every event is
        // consumed.
        if (!isOnPause) {
            return false;
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                updateOnTouch(event);
                break;

            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                break;

            case MotionEvent.ACTION_UP:
                setPressed(false);
                break;

            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
        }

        return true;
    }

    private void updateOnTouch(MotionEvent event) {

        boolean ignoreTouch = ignoreTouch(event.getX(), event.getY());
        if (ignoreTouch) {

            return;
        }
        setPressed(true);
        mTouchAngle = getTouchDegrees(event.getX(), event.getY());
        // Truncates to whole 6° steps and adds one minute: 95° gives 15, then 15 × 60 + 60 = 960
        // seconds, so the shortest setting is 60.
        int progress = (int) mTouchAngle / 6;
        progress = progress * 60 + 60;
        setMax(progress);
        // secondToStart equals max, so angleDepart equals angleTemps at zero elapsed and the start
        // sector stays hidden until time passes.
        setSecondToStart(progress);
        // Resetting elapsed time to zero also redraws through invalidate.
        setDrawingTimer(0);
    }

    private boolean ignoreTouch(float xPos, float yPos) {
        boolean ignore = false;
        float x = xPos - mTranslateX;
        float y = yPos - mTranslateY;

        float touchRadius = (float) Math.sqrt(((x * x) + (y * y)));

        if (!mTouchInside) {

            if (touchRadius < 0) {
                ignore = true;
            }
        } else {
            if (touchRadius < 0) {
                ignore = true;
            }
        }
        return ignore;
    }

    private double getTouchDegrees(float xPos, float yPos) {
        float x = xPos - mTranslateX;
        float y = yPos - mTranslateY;

        // convert to arc Angle and adjust to 0 at the 12 o'clock positon
        double angle = 0;

        // Screen y grows downward, so atan2(y, x) runs clockwise from 3 o'clock. Adding 90° moves
        // zero to 12 o'clock, and negating x mirrors it so angles grow counter-clockwise in this
        // mode.
        if (MobileApplicationContext.getInstance().profilParDefault().isTimerTrigonometric())
        {
            angle = Math.toDegrees(Math.atan2(y, -x) + Math.PI / 2 - Math.toRadians(mRotation));
        }
        else
        {
            angle = Math.toDegrees(Math.atan2(y, x) + Math.PI / 2 - Math.toRadians(mRotation));
        }


        // Raw values fall in (-90°, 270°], and adding 360 to the non-positive ones maps them into
        // (0°, 360°]. For example, a touch straight right of centre gives 90° in clockwise mode or
        // 270° in counter-clockwise mode.
        if (angle <= 0) {
            angle += 360;
        }

        //convert to progress Angle taking the start angle into account
        angle = angle - mStartAngle;

        if (angle == 0) {
            angle = 360;
        }

        return (angle);
    }

    private float valuePerDegree() {
        return max / (float) mSweepAngle;
    }
}
