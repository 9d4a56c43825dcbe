/*
 * Draws a string along the top of an oval inset 36 px: a translucent white rounded band, then the
 * text filled in white and outlined in black. setText swaps the string and invalidates the view to
 * redraw it.
 */
package com.brivazo.wear.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class CurvedText extends View {

	private String				MY_TEXT = "TEXTTEXTTEXTTEXTTEXTTEXTTEXTTEXTTEXTTEXTTEXTTEXT";

	public CurvedText(Context context) {
		super(context);
	}

	public CurvedText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CurvedText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CurvedText(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public void setText(String Text) {
		this.MY_TEXT = Text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			Path path = new Path();

			Paint textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(36);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			// The band's length comes from the upper-cased text with a dash on each side, not from
			// the string as drawn.
			float textWidth = textPaint.measureText('-' + MY_TEXT.toUpperCase() + '-');

			final float circumference = getWidth() * (float) Math.PI;
			RectF oval = new RectF(36, 36, getWidth() - 36, getHeight() - 36);
			// Convert the text width in pixels to an angle around the circumference
			float startAngle = - 90- 360 * textWidth / circumference / 2;
			float sweep = 360 * textWidth / circumference;
			Paint tPaint = new Paint();
			tPaint.setStrokeWidth(44);
			tPaint.setAntiAlias(true);
			tPaint.setStrokeCap(Paint.Cap.ROUND);
			tPaint.setStyle(Paint.Style.STROKE);
			tPaint.setColor(0x80ffffff);
			// This oval's top is 18 px higher than the text path's, so the thick band sits above
			// the text's baseline.
			RectF ovalfond  = new RectF(36, 18, getWidth() - 36, getHeight() - 36);			
			canvas.drawArc(ovalfond, startAngle, sweep, false, tPaint);
			path.addArc(oval, startAngle, sweep); 
			textPaint.setColor(Color.WHITE);
			
			canvas.drawTextOnPath(MY_TEXT,path, 0, 0, textPaint); 

			textPaint.setStyle(Paint.Style.STROKE);
			textPaint.setStrokeWidth(convertDpToPixel(1, this.getContext()));
			textPaint.setColor(Color.BLACK);
			canvas.drawTextOnPath(MY_TEXT,path, 0, 0, textPaint); 
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// At 320 dpi, 1 dp gives 2 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

}
