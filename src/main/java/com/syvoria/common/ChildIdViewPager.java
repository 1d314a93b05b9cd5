package com.syvoria.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that leaves horizontal swipes that start inside the child with the id given to
 * setChildId to that child, instead of turning the page.
 */
public class ChildIdViewPager extends ViewPager {

    private int childId = View.NO_ID;

    public ChildIdViewPager(Context context) {
        super(context);
    }

    public ChildIdViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildId(int childId) {
        this.childId = childId;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // The id is checked only when checkV is true, which excludes the pager itself. Reporting
        // that the child can scroll makes the pager leave that drag to it.
        return (checkV && childId != View.NO_ID && v.getId() == childId) || super.canScroll(v, checkV, dx, x, y);
    }
}
