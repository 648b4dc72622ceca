/*
 * GridView measured to the full height of all its cells, for use inside a scrolling parent.
 */
package com.belvaren.zscj.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在ScrollView中使用的GridView: 高度展开显示全部格子, 自身不滚动.
 */
public class MyGridView extends GridView {

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //高度取全部格子之和
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // MeasureSpec keeps the size in the low 30 bits, so MAX_VALUE >> 2 is the largest size it
        // holds. AT_MOST with that size lets GridView measure every row.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
