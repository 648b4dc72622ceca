/*
 * Gallery that turns every fling into one D-pad key press, so a swipe moves exactly one item
 * instead of scrolling by velocity.
 */
package com.belvaren.zscj.views.Banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 轮播图用的Gallery: 一次滑动只切换一张.
 */
public class DetialGallery extends Gallery {

    public DetialGallery(Context context) {
        super(context);
    }

    public DetialGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        //向右滑看上一张, 向左滑看下一张
        int keyCode = (e1 != null && e2 != null && e2.getX() > e1.getX())
                ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        // A rightward swipe sends LEFT, which shows the previous item. Anything else, including
        // missing events, sends RIGHT.
        onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return true;
    }
}
