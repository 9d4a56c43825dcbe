// Stand-in for the Wear support library's CurvedChildLayoutManager (not served by any registry):
// a vertical list whose items are pushed inwards so their left edges follow the round screen's circle.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CurvedChildLayoutManager extends LinearLayoutManager {
    public CurvedChildLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        curve();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        curve();
        return scrolled;
    }

    private void curve() {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float dy = Math.min(radius, Math.abs((child.getTop() + child.getBottom()) / 2f - getHeight() / 2f));
            int left = getPaddingLeft() + (int) (radius - Math.sqrt(radius * radius - dy * dy));
            child.offsetLeftAndRight(left - getDecoratedLeft(child));
        }
    }
}
