/*
 * ListView that listens to its own scrolling. It calls OnLoadMoreRefresh when scrolling stops with
 * the last row visible and loading is enabled.
 */
package com.belvaren.zscj.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 滑动到底部时自动加载更多的ListView.
 * 触发一次后由调用者 setRun(false) 关闭, 数据加入后再 setRun(true) 打开.
 */
public class ListViewAuto extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreRefresh {
        void onRefreshBegin();
    }

    private OnLoadMoreRefresh mOnLoadMoreRefresh;
    //是否允许触发加载更多
    private boolean mRun = true;

    public ListViewAuto(Context context) {
        this(context, null);
    }

    public ListViewAuto(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public ListViewAuto(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Registers itself as the scroll listener. Setting another one with setOnScrollListener
        // would replace it and stop load-more.
        setOnScrollListener(this);
    }

    public void setOnLoadMoreRefresh(OnLoadMoreRefresh onLoadMoreRefresh) {
        mOnLoadMoreRefresh = onLoadMoreRefresh;
    }

    public void setRun(boolean run) {
        mRun = run;
    }

    /**
     * Fires on each stop at the bottom while mRun is true, so repeated flings at the end call it
     * again unless setRun(false) comes first.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //停止滑动且最后一行可见时加载更多
        if (scrollState == SCROLL_STATE_IDLE && mRun && mOnLoadMoreRefresh != null
                && getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
            mOnLoadMoreRefresh.onRefreshBegin();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
