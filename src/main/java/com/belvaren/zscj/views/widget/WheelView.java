/*
 * Draws a vertical picker with the current item centred between two lines and its neighbours above
 * and below, all shifted by a fractional drag offset. Touch moves and Scroller fling steps both go
 * through doScroll, which adds the distance to the offset and turns each full row height into a
 * change of the current item, notifying listeners through changeCurrentItem. When a drag ends
 * slowly, or a fling finishes or reaches either end, justify rounds to the nearest item and
 * animates the rest of the offset to zero. The row height comes from measuring the adapter's first
 * item once, and it stays cached until the adapter is replaced.
 */
package com.belvaren.zscj.views.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.belvaren.zscj.views.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器: 显示适配器中当前项及上下各几项, 拖动或快速滑动改变当前项,
 * 当前项改变时通知 OnWheelChangedListener.
 */
public class WheelView extends View {

    private WheelViewAdapter mAdapter;
    private int mCurrentItem;
    /**
     * Rows that the measured height makes room for. onDraw covers mVisibleItems / 2 + 1 rows on
     * each side of the centre; with 5 that is items current-3 to current+3.
     */
    private int mVisibleItems = 5;
    //拖动的剩余偏移, 正数表示内容向下移动
    private float mOffset;
    /**
     * Cached row height; 0 means not measured yet.
     */
    private int mItemHeight;
    /**
     * Row views kept per slot and passed back to the adapter as convertView.
     */
    private View[] mItemViews = new View[0];
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

    private final Scroller mScroller;
    /**
     * Scroller y already applied, so each computeScroll step uses only the change since the
     * previous frame.
     */
    private int mLastScrollY;
    private VelocityTracker mVelocityTracker;
    private float mLastTouchY;
    private ValueAnimator mJustifyAnimator;
    private final int mMinFlingVelocity;
    private final Paint mLinePaint = new Paint();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new Scroller(context);
        mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        mLinePaint.setColor(Color.parseColor("#DDDDDD"));
        mLinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    /**
     * 设置可见的项数(包括当前项).
     */
    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
        invalidate();
    }

    /**
     * 设置适配器; 当前项回到第一项(不通知监听).
     */
    public void setViewAdapter(WheelViewAdapter adapter) {
        mAdapter = adapter;
        // Set directly, so listeners are not told. Clearing the height and row views makes the new
        // adapter's item 0 set the height and supply fresh rows.
        mCurrentItem = 0;
        mOffset = 0;
        mItemHeight = 0;
        mItemViews = new View[0];
        stopScrolling();
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * 设置当前项, 改变时通知监听.
     */
    public void setCurrentItem(int index) {
        // Stopping first keeps a fling or snap animation from moving the item right after it is
        // set; out-of-range indexes are clamped.
        stopScrolling();
        mOffset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    private int count() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    /**
     * Clamps to 0..n-1 and notifies every listener in the order added, only when the item really
     * changes; with no items it does nothing.
     */
    private void changeCurrentItem(int index) {
        int n = count();
        if (n == 0) {
            return;
        }
        index = Math.max(0, Math.min(n - 1, index));
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            for (OnWheelChangedListener listener : mChangingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    /**
     * Measures item 0, with no convertView or parent, at its natural size. With no items or a 0
     * result it uses 40 dp, 120 px at density 3, and this value stays cached until setViewAdapter.
     */
    private int itemHeight() {
        if (mItemHeight == 0) {
            int h = 0;
            if (count() > 0) {
                View v = mAdapter.getItem(0, null, null);
                v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                h = v.getMeasuredHeight();
            }
            mItemHeight = h > 0 ? h : (int) (40 * getResources().getDisplayMetrics().density);
        }
        return mItemHeight;
    }

    /**
     * 按拖动距离移动, 满一项高度就换当前项; 到头时返回true.
     */
    private boolean doScroll(float delta) {
        int n = count();
        if (n == 0) {
            return true;
        }
        int h = itemHeight();
        mOffset += delta;
        // Whole rows in the offset, truncated toward zero; a positive offset brings earlier items
        // to the centre. Example: height 40, current 5, offset 10 plus delta 85 gives 95, steps 2,
        // pos 3, and an offset of 95 - 80 = 15. At current 1, offset 95 clamps pos to 0 and leaves
        // 55, which the end check sets to 0.
        int steps = (int) (mOffset / h);
        int pos = Math.max(0, Math.min(n - 1, mCurrentItem - steps));
        mOffset -= (mCurrentItem - pos) * h;
        changeCurrentItem(pos);
        boolean atEnd = false;
        // At either end the leftover offset is dropped so the wheel cannot move past the first or
        // last item; the true result lets computeScroll stop a fling.
        if ((mCurrentItem == 0 && mOffset > 0) || (mCurrentItem == n - 1 && mOffset < 0)) {
            mOffset = 0;
            atEnd = true;
        }
        invalidate();
        return atEnd;
    }

    /**
     * 停下后对齐到最近的一项.
     */
    private void justify() {
        int n = count();
        if (n == 0) {
            return;
        }
        int h = itemHeight();
        // Rounds rather than truncates, so more than half a row snaps to the next item. Example:
        // height 40, current 5, offset 25 rounds to 1, the current item becomes 4 and the offset
        // -15 animates to 0 in 150 ms.
        int pos = Math.max(0, Math.min(n - 1, mCurrentItem - Math.round(mOffset / h)));
        mOffset -= (mCurrentItem - pos) * h;
        changeCurrentItem(pos);
        mJustifyAnimator = ValueAnimator.ofFloat(mOffset, 0);
        mJustifyAnimator.setDuration(150);
        mJustifyAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mJustifyAnimator.start();
    }

    private void stopScrolling() {
        // Stops a fling and the snap animation, leaving the offset where it is.
        mScroller.forceFinished(true);
        if (mJustifyAnimator != null) {
            mJustifyAnimator.cancel();
            mJustifyAnimator = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture is still consumed but changes nothing.
        if (!isEnabled() || count() == 0) {
            return true;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopScrolling();
                mLastTouchY = event.getY();
                if (getParent() != null) {
                    // Keeps a scrolling parent from intercepting once the wheel has the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                doScroll(event.getY() - mLastTouchY);
                mLastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second. The tracker is released on up and on cancel, but
                // only a fast up flings; a cancel always snaps.
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > mMinFlingVelocity) {
                    mLastScrollY = 0;
                    // Starts from y 0 with a very wide range so that the Scroller's own bounds do
                    // not stop it; doScroll enforces the real ends.
                    mScroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                    postInvalidateOnAnimation();
                } else {
                    justify();
                }
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // Runs during drawing; it keeps requesting frames until the fling ends or reaches an end,
        // then snaps to an item.
        if (mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            boolean atEnd = doScroll(y - mLastScrollY);
            mLastScrollY = y;
            if (atEnd || mScroller.isFinished()) {
                mScroller.forceFinished(true);
                justify();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (100 * getResources().getDisplayMetrics().density)
                : MeasureSpec.getSize(widthMeasureSpec);
        // Room for the visible rows plus padding; for example 5 rows of 40 px with 10 px padding
        // on each side gives 220, which resolveSize then fits to the parent's spec. An unspecified
        // width becomes 100 dp.
        int height = itemHeight() * mVisibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = count();
        int h = itemHeight();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        // Top of the centre row in the padded area; the separator lines are drawn even with no
        // items.
        int centerTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
        //当前项上下的分隔线
        canvas.drawLine(getPaddingLeft(), centerTop, getPaddingLeft() + w, centerTop, mLinePaint);
        canvas.drawLine(getPaddingLeft(), centerTop + h, getPaddingLeft() + w, centerTop + h, mLinePaint);
        if (n == 0) {
            return;
        }
        int half = mVisibleItems / 2 + 1;
        // 2 * half + 1 slots for rows -half..half, reallocated only when setVisibleItems changes
        // that count.
        if (mItemViews.length != 2 * half + 1) {
            mItemViews = new View[2 * half + 1];
        }
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getHeight() - getPaddingBottom());
        for (int i = -half; i <= half; i++) {
            int index = mCurrentItem + i;
            if (index < 0 || index >= n) {
                continue;
            }
            // Each slot keeps its view across frames by position relative to the current item, so
            // the adapter rebinds it to the new index before it is measured and laid out at the
            // row size.
            View v = mAdapter.getItem(index, mItemViews[i + half], null);
            mItemViews[i + half] = v;
            v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            v.layout(0, 0, w, h);
            canvas.save();
            // Row i sits i rows from the centre and moves with the drag offset; the clip hides
            // whatever passes into the padding.
            canvas.translate(getPaddingLeft(), centerTop + i * h + mOffset);
            v.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }
}
