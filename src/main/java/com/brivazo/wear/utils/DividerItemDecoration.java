/*
 * Item decoration that shares one divider drawable, loaded from the application instance's
 * resources when the decoration is built. It redraws that drawable under every visible child on
 * each pass.
 */
package com.brivazo.wear.utils;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

/**
 * Draws a small line at the bottom of each item in a RecyclerView.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration{

    /**
     * MobileApplicationContext.getInstance() must already be available when the decoration is
     * constructed.
     */
    private Drawable mDivider = ResourcesCompat.getDrawable(MobileApplicationContext.getInstance().getResources(),
            R.drawable.line_divider, null);

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Drawn in onDrawOver, so it sits above the items. For example, a child ending at 200
            // with an 8 bottom margin and a 2-pixel drawable gets the band from 208 to 210.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(canvas);
        }
    }
}
