/*
 * Keeps SwipeRefreshLayout's pull-to-refresh from reacting to sideways drags by comparing each
 * move with the point where the gesture went down.
 */
package com.belvaren.zscj.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {
    private float mDownX;
    private float mDownY;

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }
    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A move further sideways than vertical is consumed here and reaches neither this
            // layout nor its children.
            if (Math.abs(event.getX() - mDownX) > Math.abs(event.getY() - mDownY))
                return true;
        }
        // Every other event is passed to super, so this layout and its children get down, up and
        // vertical-move events.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Only clearly vertical moves are intercepted, with onTouchEvent's result; mDownX and
            // mDownY come from dispatchTouchEvent, which runs first.
            if (Math.abs(event.getX() - mDownX) < Math.abs(event.getY() - mDownY))
                return onTouchEvent(event);
        }
        return false;
    }
}
