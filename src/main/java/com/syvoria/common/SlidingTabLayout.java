/*
 * Builds one bold TextView per adapter page into a LinearLayout inside the scroll view and keeps
 * it in step with the pager through the internal listener registered in setViewPager. On each page
 * selection it marks the matching tab selected, scrolls it towards the centre and redraws, and
 * onDraw paints the underline beneath the pager's current tab. The listener given to
 * setOnPageChangeListener hears each event after the strip has reacted. setViewPager must come
 * before refreshTabs, which reads the pager.
 */
package com.syvoria.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A strip of tabs, one per page title of the ViewPager given to setViewPager. Tapping a tab shows
 * its page; the tab of the shown page is underlined and scrolled into view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint();
    /**
     * Three dp in pixels; for example density 2.0 gives 6 px. The cast drops any fraction.
     */
    private final int indicatorHeight;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // A scroll view skips onDraw by default; without this the underline would never be
        // painted.
        setWillNotDraw(false);
        indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        // A fully opaque ARGB colour (alpha FF).
        indicatorPaint.setColor(0xFF33B5E5);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Gets the pager's page changes after this layout has followed them. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());
        refreshTabs();
    }

    /** Makes the tabs again from the pager's adapter, e.g. after its pages changed. */
    public void refreshTabs() {
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        // A pager with no adapter gives an empty strip.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // Each click listener captures its own copy of the index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
        // Marks the tab of the page already shown right away, without waiting for a page change.
        selectTab(viewPager.getCurrentItem());
    }

    public View getFirstTab() {
        return tabStrip.getChildAt(0);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++)
            tabStrip.getChildAt(i).setSelected(i == position);
        View tab = tabStrip.getChildAt(position);
        if (tab != null)
            smoothScrollTo(tab.getLeft() + tab.getWidth() / 2 - getWidth() / 2, 0);
        // Requests onDraw so the underline moves to the new tab.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getChildAt returns null for an index with no tab, so no underline is drawn then.
        View tab = viewPager == null ? null : tabStrip.getChildAt(viewPager.getCurrentItem());
        if (tab != null)
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (viewPagerPageChangeListener != null)
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // The strip is updated before the caller's listener runs, so that listener already
            // sees the new tab selected.
            selectTab(position);
            if (viewPagerPageChangeListener != null)
                viewPagerPageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (viewPagerPageChangeListener != null)
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
