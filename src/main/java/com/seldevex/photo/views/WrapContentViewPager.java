/*
 * ViewPager whose height follows its first child instead of filling the space given. onMeasure
 * lets the pager measure as usual, re-measures the child at index 0 with the pager's own specs,
 * keeps the measured width and takes the height from measureHeight.
 */
package com.seldevex.photo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class WrapContentViewPager extends ViewPager {
    public WrapContentViewPager(Context context) {
        super(context);
    }

    public WrapContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the child at index 0 counts, so other pages' heights never change the result; with
        // no child the height is 0 unless the spec is EXACTLY.
        View child = getChildAt(0);
        if (child != null) {
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }

        int width = getMeasuredWidth();
        int height = measureHeight(heightMeasureSpec, child);
        setMeasuredDimension(width, height);
    }

    private int measureHeight(int measureSpec, View child) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the height
            int height = child != null ? child.getMeasuredHeight() : 0;
            // Example: AT_MOST 500 px with a 320 px child gives 320, and an 800 px child gives
            // 500.
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(height, specSize);
            } else {
                // No constraint: use the first child's height
                result = height;
            }
        }

        return result;
    }


}
