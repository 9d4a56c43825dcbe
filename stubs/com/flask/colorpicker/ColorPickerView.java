// Stand-in for the QuadFlask colour picker (not served by any registry): a grid of colour swatches,
// "density" hues wide, lighter to darker shades down, greys on the last row; a tap selects one.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    /**
     * Only FLOWER exists here, while the library's enum also has CIRCLE; for any setting this view
     * draws a grid of swatches instead of the library's colour wheel.
     */
    public enum WHEEL_TYPE { FLOWER }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int density = 8;
    private int selectedColor = Color.WHITE;
    private OnColorSelectedListener listener;

    public ColorPickerView(Context context) {
        super(context);
    }

    public void setDensity(int density) {
        this.density = Math.max(2, density);
        requestLayout();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    private int rows() {
        return density / 2 + 1;
    }

    private int colorAt(int col, int row) {
        if (row == rows() - 1) {
            return Color.HSVToColor(new float[]{0f, 0f, 1f - col / (density - 1f)});
        }
        float t = (row + 1f) / rows();
        return Color.HSVToColor(new float[]{360f * col / density, Math.min(1f, 2 * t), Math.min(1f, 2 * (1 - t))});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize((int) (density * 32 * getResources().getDisplayMetrics().density), widthMeasureSpec);
        setMeasuredDimension(w, resolveSize(w / density * rows(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = getWidth() / (float) density, ch = getHeight() / (float) rows();
        for (int row = 0; row < rows(); row++) {
            for (int col = 0; col < density; col++) {
                int color = colorAt(col, row);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                canvas.drawRect(col * cw, row * ch, (col + 1) * cw, (row + 1) * ch, paint);
                if (color == selectedColor) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(cw / 8);
                    paint.setColor(Color.red(color) + Color.green(color) + Color.blue(color) > 384 ? Color.BLACK : Color.WHITE);
                    canvas.drawRect(col * cw + cw / 8, row * ch + ch / 8, (col + 1) * cw - cw / 8, (row + 1) * ch - ch / 8, paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
            int col = Math.min(density - 1, Math.max(0, (int) (event.getX() * density / getWidth())));
            int row = Math.min(rows() - 1, Math.max(0, (int) (event.getY() * rows() / getHeight())));
            setSelectedColor(colorAt(col, row));
            if (listener != null) {
                listener.onColorSelected(selectedColor);
            }
        }
        return true;
    }
}
