package com.syvoria.common;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Fades a page out as it slides away from the centre.
 */
public class CustomPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // Position 0 is the centred page, so half a page away gives alpha 0.5, and one page or
        // more gives 0.
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
