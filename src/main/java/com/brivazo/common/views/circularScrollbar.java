package com.brivazo.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Scrollbar of a round screen: a short arc that slides along the right edge as position goes
 * from 0 to max.
 */
public class circularScrollbar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cercle = new RectF();
    private int max;
    private int position;

    public circularScrollbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setPosition(int position) {
        this.position = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float marge = paint.getStrokeWidth();
        cercle.set(marge, marge, getWidth() - marge, getHeight() - marge);
        // The track runs from -30° to +30°; the 15° thumb moves along it.
        float debut = -30 + (max > 0 ? 45f * Math.min(position, max) / max : 0);
        canvas.drawArc(cercle, debut, 15, false, paint);
    }
}
