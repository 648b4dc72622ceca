/*
 * GridView whose items can be reordered by long-press and drag. startDrag snapshots the pressed
 * item into a bitmap and hides it. Each move over another enabled item calls DragAdapter.exchange,
 * and the drag then follows the item to its new index. dispatchDraw paints the bitmap under the
 * finger, and layoutChildren keeps the dragged index's slot blank until lift or cancel shows every
 * item again. The down position must be recorded before the long press fires, because the press
 * offset is taken from it.
 */
package com.belvaren.zscj.views.DragGridListView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * 可拖拽排序的GridView: 长按一个条目后拖动, 经过其他条目时通过 DragAdapter 交换位置.
 * 被设为不可用(setEnabled(false))的条目既不能拖动, 也不能被换走.
 */
public class DragGridView extends GridView {

    //正在拖动的位置, -1 表示没有拖动
    private int mDragPosition = -1;
    private Bitmap mDragBitmap;
    //手指相对拖动条目左上角的位置
    private float mTouchOffsetX;
    private float mTouchOffsetY;
    private float mLastX;
    private float mLastY;
    private final Paint mDragPaint = new Paint();

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDragPaint.setAlpha(200);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press so no item click follows; false leaves
                // normal handling.
                return startDrag(view, position);
            }
        });
    }

    private boolean startDrag(View view, int position) {
        if (!(getAdapter() instanceof DragAdapter) || !view.isEnabled()) {
            return false;
        }
        mDragPosition = position;
        // The bitmap is at least 1x1 because Bitmap.createBitmap rejects zero sizes.
        mDragBitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(mDragBitmap));
        // mLastX and mLastY still hold the ACTION_DOWN point, in the same grid coordinates as
        // getLeft and getTop.
        mTouchOffsetX = mLastX - view.getLeft();
        mTouchOffsetY = mLastY - view.getTop();
        view.setVisibility(INVISIBLE);
        //拖动期间不让外层滚动控件抢走事件
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Also recorded here because when a child takes the touch, this view's onTouchEvent never
        // sees ACTION_DOWN.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastX = ev.getX();
            mLastY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPosition == -1) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mLastX = ev.getX();
                mLastY = ev.getY();
            }
            return super.onTouchEvent(ev);
        }
        mLastX = ev.getX();
        mLastY = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition((int) mLastX, (int) mLastY);
                // pointToPosition gives an adapter index; subtracting the first visible index
                // turns it into a child index.
                View targetView = target == INVALID_POSITION ? null : getChildAt(target - getFirstVisiblePosition());
                if (target != INVALID_POSITION && target != mDragPosition && targetView != null && targetView.isEnabled()) {
                    ((DragAdapter) getAdapter()).exchange(mDragPosition, target);
                    mDragPosition = target;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the drag and requesting layout lets layoutChildren make the dragged
                // item visible again.
                mDragPosition = -1;
                mDragBitmap = null;
                requestLayout();
                invalidate();
                break;
        }
        return true;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        //拖动中的条目留空, 其余条目显示
        for (int i = 0; i < getChildCount(); i++) {
            // Visibility is reset for every child because views are recycled and may have been
            // hidden at another index.
            getChildAt(i).setVisibility(getFirstVisiblePosition() + i == mDragPosition ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragPosition != -1 && mDragBitmap != null) {
            // Drawn after the children so it floats on top. The offset keeps the same point of the
            // item under the finger.
            canvas.drawBitmap(mDragBitmap, mLastX - mTouchOffsetX, mLastY - mTouchOffsetY, mDragPaint);
        }
    }
}
