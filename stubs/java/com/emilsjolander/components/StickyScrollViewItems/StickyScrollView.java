// Stand-in for emilsjolander's StickyScrollView, because that library is not served here. A
// ScrollView whose descendants tagged "sticky" (collected by notifyStickyAttributeChanged) stay
// pinned to the top edge once scrolled past it: the last one passed is drawn again there.
package com.emilsjolander.components.StickyScrollViewItems;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class StickyScrollView extends ScrollView
{
    private final List<View> stickyViews = new ArrayList<>();

    public StickyScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void notifyStickyAttributeChanged()
    {
        stickyViews.clear();
        collectSticky(this);
        invalidate();
    }

    private void collectSticky(View view)
    {
        if (view != this && view.getTag() instanceof String && ((String) view.getTag()).contains("sticky")) {
            stickyViews.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectSticky(group.getChildAt(i));
            }
        }
    }

    /** Left and top of view in this scroll view's content. */
    private int[] offset(View view)
    {
        int[] position = {0, 0};
        for (View v = view; v != this && v != null; v = (View) v.getParent()) {
            position[0] += v.getLeft();
            position[1] += v.getTop();
        }
        return position;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        View pinned = null;
        int pinnedTop = Integer.MIN_VALUE;
        for (View view : stickyViews) {
            int top = view.getParent() != null ? offset(view)[1] : Integer.MAX_VALUE;
            if (top < getScrollY() && top > pinnedTop) {
                pinned = view;
                pinnedTop = top;
            }
        }
        if (pinned != null) {
            canvas.save();
            // The pinned view is drawn fixed at the top, with no push-up as the next sticky view
            // arrives, unlike the real library.
            canvas.translate(offset(pinned)[0], getScrollY());
            pinned.draw(canvas);
            canvas.restore();
        }
    }
}
