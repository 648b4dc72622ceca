/*
 * TextView with only the standard constructors; its icons come from the layout's compound
 * drawables, as on any TextView.
 */
package com.belvaren.zscj.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 带图标的计数文字(浏览数,评论数等). 图标由布局的 android:drawableLeft 等给出.
 */
public class DrawableTextView extends TextView {

    public DrawableTextView(Context context) {
        super(context);
    }

    public DrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
