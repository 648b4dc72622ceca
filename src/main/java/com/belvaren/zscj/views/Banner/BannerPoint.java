/*
 * Draws a row of equal dots, one per page, with the current one in a different color, and turns a
 * tap into a page index. setPoint fixes the count and triggers a relayout, while setCurrentPoint
 * only redraws. A tap both selects the dot and reports its index to OnSelItemListener.
 */
package com.belvaren.zscj.views.Banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * 轮播图的指示点: 当前页为红色, 其余为灰色; 点击某个点选中该页.
 */
public class BannerPoint extends View {

    public interface OnSelItemListener {
        void onSelItemListener(int idx);
    }

    private int mCount;
    private int mCurrent;
    //点的直径和间距
    private final int mDotSize;
    private final int mGap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSelItemListener mListener;

    public BannerPoint(Context context) {
        super(context);
        // Sizes are dp scaled to pixels. At density 2 a dot is 16 px wide and the gap is 12 px.
        float density = getResources().getDisplayMetrics().density;
        mDotSize = (int) (8 * density);
        mGap = (int) (6 * density);
    }

    public void setOnSelItemListener(OnSelItemListener listener) {
        mListener = listener;
    }

    /**
     * 设置点的个数.
     */
    public void setPoint(int count) {
        mCount = count;
        // Keeps the highlight in range when the count shrinks. For example, a current index of 4
        // with a new count of 3 goes back to 0.
        if (mCurrent >= count) {
            mCurrent = 0;
        }
        // A relayout is needed because the measured width depends on the count.
        requestLayout();
        invalidate();
    }

    public void setCurrentPoint(int idx) {
        mCurrent = idx;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from the count alone. At density 2, three dots give 3*16 + 2*12 = 72 px
        // before padding, and no dots give zero.
        int w = mCount > 0 ? mCount * mDotSize + (mCount - 1) * mGap : 0;
        setMeasuredDimension(w + getPaddingLeft() + getPaddingRight(),
                mDotSize + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = mDotSize / 2f;
        float cy = getPaddingTop() + r;
        for (int i = 0; i < mCount; i++) {
            mPaint.setColor(i == mCurrent ? Color.parseColor("#E53935") : Color.parseColor("#BDBDBD"));
            canvas.drawCircle(getPaddingLeft() + i * (mDotSize + mGap) + r, cy, r, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true below consumes ACTION_DOWN, which is what lets the later ACTION_UP reach
        // this view.
        if (mCount == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Each dot plus the gap after it counts as one step, so a tap in a gap selects the dot
            // to its left. With a 28 px step, x = 30 past the padding gives index 1.
            int idx = (int) ((event.getX() - getPaddingLeft()) / (mDotSize + mGap));
            if (idx >= 0 && idx < mCount) {
                setCurrentPoint(idx);
                if (mListener != null) {
                    mListener.onSelItemListener(idx);
                }
            }
        }
        return true;
    }
}
