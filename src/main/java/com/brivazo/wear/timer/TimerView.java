/*
 * Draws a countdown dial. It has a disc tinted by setColor, a white sector, a sector in the full
 * colour once little time is left, the remaining mm:ss in a central disc, tick marks with labels,
 * a line at 12 o'clock and the wall-clock time. Callers set the colour and max, then call
 * DrawingTimer, which stores the value and invalidates so that onDraw repaints. The profile's
 * isTimerTrigonometric flag picks one of two mirrored layouts.
 */
package com.brivazo.wear.timer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.application.taf.wear.ContextApplicationWear;

import java.util.Calendar;

public class TimerView extends View{
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG) ;
	private Integer myColor;
	private Integer myColorStart;
	private int max = 3600;
	private int secondToStart = 60;
	int secondes;

	public Integer getSecondToStart() {
		return secondToStart;
	}

	public void setSecondToStart(Integer secondToStart) {
		this.secondToStart = secondToStart;
	}

	public TimerView(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Halves each RGB channel and keeps alpha, so 0xFF8040C0 gives 0xFF402060 for the disc, while
	 * the original colour becomes myColorStart. This must run before the first draw, because both
	 * values are unboxed into paint.setColor.
	 */
	@SuppressWarnings("deprecation")
	public void setColor(Integer couleur){
	
		//cette code doit trouver une couleur de fond en fonction de la couleur principale de Picto.
	
		int couleurFond = Color.argb(Color.alpha(couleur), Color.red(couleur) * 50/100, Color.green(couleur) * 50/100, Color.blue(couleur) * 50/100);
	
		this.myColor = couleurFond;
		myColorStart = couleur;
	}
	
	public Integer getColor(){
		return myColor;
	}
	
	public void setMax(int max){
		this.max = max;
	}
	
	@SuppressWarnings("deprecation")
	public void DrawingTimer(int secondes){
		this.secondes=secondes;
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		int stroke;
		int size;
		if (getHeight() > getWidth()) {
			stroke = getWidth() / 2;
			size = getWidth();
		} else {
			stroke = getHeight() / 2;
			size = getHeight();
		}
		// Integer arithmetic runs before the float conversion: a 300 px dial gives 8400/320 = 26,
		// not 26.25.
		float textSize=size*28/320;
		// Centre the dial's square in the view first
		canvas.translate((getWidth()-size)/2f, (getHeight()-size)/2f);
		//Make slightly smaller to accomendate clock markings
		canvas.scale(.8f,.8f);
		canvas.translate((int) ((size-(.8f*size))/2f+textSize/3), (int) ((size-(.8f*size))/2f+textSize/3));

		RectF timeOval = new RectF(5.0f, 5.0f, size*1.0f-2.5f, size*1.0f-2.5f);
		int marge=5;
		// Ten seconds make one degree: with max 3600 and secondes 3000, 600 s remain and angle is
		// 60; the default secondToStart of 60 gives anglestart 6.
		float angle = ((float) max-secondes) / 10.0f;
		float anglestart = secondToStart / 10.0f;

		// Here the white sector sweeps clockwise from 12 o'clock over 360-angle degrees, leaving
		// the remaining time in the disc colour just counter-clockwise of the top.
		if (ContextApplicationWear.getInstance().profilParDefault().isTimerTrigonometric()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getColor());
			canvas.drawCircle(stroke, stroke, stroke-marge, paint);	
		
			paint.setColor(Color.WHITE);
			canvas.drawArc(timeOval, -90, 360-angle, true, paint);
		
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			canvas.drawArc(timeOval, -90, 360-angle, true, paint);
		
			// This is drawn only once the remaining time is below secondToStart: with 30 s left,
			// angle 3 and anglestart 6 fill 264° to 267°.
			if (anglestart-angle > 0){
				//preparing to draw
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(myColorStart);

				canvas.drawArc(timeOval, 270-anglestart, anglestart-angle, true, paint);

				//set up a black stroke	  	  
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.BLACK);
				
				//draw around the arc again 
				canvas.drawArc(timeOval, 270-anglestart, anglestart-angle, true, paint);
			}
			//draw black stroke  
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);

			//draw around the arc again 
			canvas.drawArc(timeOval, 270-angle, angle, true, paint);
		}else{
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getColor());
			canvas.drawCircle(stroke, stroke, stroke-marge, paint);	
		
			paint.setColor(Color.WHITE);
			// In the mirrored layout the white sector starts angle degrees clockwise of the top,
			// so the remaining time lies just clockwise of 12 o'clock.
			canvas.drawArc(timeOval, angle-90, 360-angle, true, paint);
		
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			canvas.drawArc(timeOval, angle-90, 360-angle, true, paint);
		
			if (anglestart-angle > 0){
				//preparing to draw
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(myColorStart);

				canvas.drawArc(timeOval, anglestart+-90, angle-anglestart, true, paint);

				//set up a black stroke	  	  
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.BLACK);
				
				//draw around the arc again 
				canvas.drawArc(timeOval, anglestart+-90, angle-anglestart, true, paint);
			}
			//draw black stroke  
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);

			//draw around the arc again 
			canvas.drawArc(timeOval, -90, angle, true, paint);
		}

		//print the remaining time
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getColor());
		float radiusOfInnerCircle=1.5f*textSize;
		canvas.drawCircle(stroke, stroke, radiusOfInnerCircle, paint);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(stroke, stroke, radiusOfInnerCircle, paint);

		

		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		Rect bounds = new Rect();

		String countdownText="";

		int temp = (max-secondes);
		int hours = temp / 3600;
		int minutes = (temp % 3600) / 60;
		int secs = (temp % 60);
		// For example, 754 s shows 12:34; a remainder of an hour or more is always shown as 60:00.
		if (hours == 0)
			countdownText=String.format("%02d", minutes)+":"+String.format("%02d", secs);
		else
			countdownText="60:00";

		paint.getTextBounds(countdownText,0,countdownText.length(),bounds);
		canvas.drawText( countdownText,stroke-bounds.width() / 2, stroke+bounds.height() / 2, paint );
		
		//Prepare to draw clock face of numbers
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		//Draw the clock face of numbers
	

		canvas.translate(stroke + 1, stroke + 2);

		int l1=size*10/320;
		int height=size*2/320;
		int num = 0, i = 0;
		
		if (ContextApplicationWear.getInstance().profilParDefault().isTimerTrigonometric()) {
			// Labels fall clockwise from the top (00, 55, 50 …), which matches the remaining
			// sector lying counter-clockwise.
			for (i = 0; i < 360; i+=30) {
				canvas.save();
				canvas.rotate(i - 90);
				canvas.drawRect(stroke - l1, -height, stroke, height, paint);
				canvas.drawText(String.format("%02d", (60 - num) % 60), stroke + 5, 8, paint);
				num += 5;
				canvas.restore();
			}
		}else{
			// Labels rise clockwise (00, 05 …); this loop runs 13 times, so the top tick is drawn
			// twice, each time labelled 00.
			for (i = 360; i >= 0; i-=30) {
				canvas.save();
				canvas.rotate(i - 90);
				canvas.drawRect(stroke - l1, -height, stroke, height, paint);
				canvas.drawText(String.format("%02d", (60 - num) % 60), stroke + 5, 8, paint);
				num += 5;
				canvas.restore();
			}
		}
		
		int l2=size*3/320;
		int height2=size*1/320;		
		
		int j = 0;

		if (ContextApplicationWear.getInstance().profilParDefault().isTimerTrigonometric()) {
			for (j = 0; j < 360; j+=6) {
				canvas.save();
				canvas.rotate(j - 90);
				canvas.drawRect(stroke - l2 * 2, -height2, stroke - l2, height2, paint);
				canvas.restore();
			}
		}else{
			for (j = 360; j >= 0; j-=6) {
				canvas.save();
				canvas.rotate(j - 90);
				canvas.drawRect(stroke - l2 * 2, -height2, stroke - l2, height2, paint);
				canvas.restore();
			}
		}

		// draw minute hand
		
		float minuteHandVerticalRange=2.2f*textSize;
		
		// This line is not rotated, so it stays at 12 o'clock and runs from just outside the
		// central disc to the edge.
		canvas.drawLine(0, -minuteHandVerticalRange, 0, -stroke, paint);

		//get time for current time label
		Calendar now = Calendar.getInstance();
		// The clock reading is taken at each draw, so it only moves as often as DrawingTimer
		// triggers a repaint.
		int hour = now.get(Calendar.HOUR_OF_DAY);
		minutes = now.get(Calendar.MINUTE);
		secs = now.get(Calendar.SECOND);
		
		countdownText ="";
		String myText =String.format("%02d", hour);
		countdownText += myText;
		countdownText += ":";
		myText =String.format("%02d", minutes);
		countdownText += myText;
		countdownText += ":";
		myText =String.format("%02d", secs);
		countdownText += myText;

		paint.getTextBounds(countdownText,0,countdownText.length(),bounds);
		canvas.drawText( countdownText,-bounds.width() / 2.0f, bounds.height() * 3.0f, paint );

	}
}
