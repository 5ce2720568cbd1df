/*
 * Hands each vertical scroll offset of a ScrollView to a single listener, and drops the horizontal
 * offset. With no listener set, it behaves like a plain ScrollView.
 */
package com.dortaren.jryq.wight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll offset, so FindFragment can pin its tab bar at the top.
 */
public class FloatScrollView extends ScrollView {
    /**
     * Only one listener is kept: setting another replaces it, and setting null turns reporting
     * off.
     */
    private OnFloatScrollListener onScrollListener;

    public FloatScrollView(Context context) {
        super(context);
    }

    public FloatScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollListener(OnFloatScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            // t is the new top scroll offset in px, counted from the top of the content, not a
            // delta. It is reported after the superclass has already updated its scroll state.
            onScrollListener.onScroll(t);
        }
    }

    public interface OnFloatScrollListener {
        /**
         * @param scrollY 滚动的 Y 方向距离
         */
        void onScroll(int scrollY);
    }
}
