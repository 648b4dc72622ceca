/*
 * ListView that reports to PullToRefreshLayout whether its first or last item sits fully inside
 * the padded list area.
 */
package com.belvaren.zscj.views.pull2refresh.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 放在PullToRefreshLayout中的ListView.
 */
public class PullableListView extends ListView implements Pullable {

    public PullableListView(Context context) {
        super(context);
    }

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean canPullDown() {
        //没有数据或第一行完整显示在顶部
        if (getCount() == 0) {
            // Otherwise item 0 must be the first child and its top must be at or below the top
            // padding, so a partly scrolled first row blocks the pull.
            return true;
        }
        View first = getChildAt(0);
        return getFirstVisiblePosition() == 0 && first != null && first.getTop() >= getPaddingTop();
    }

    @Override
    public boolean canPullUp() {
        //最后一行完整显示在底部
        if (getCount() == 0) {
            // An empty list never allows loading more; otherwise the last item must be showing and
            // end at or above the bottom padding edge.
            return false;
        }
        View last = getChildAt(getChildCount() - 1);
        return getLastVisiblePosition() == getCount() - 1 && last != null
                && last.getBottom() <= getHeight() - getPaddingBottom();
    }
}
