package com.belvaren.zscj.views.pull2refresh.pullableview;

/**
 * 可被PullToRefreshLayout拉动的内容view.
 */
public interface Pullable {
    /** 内容在顶部, 可以下拉刷新 */
    boolean canPullDown();

    /** 内容在底部, 可以上拉加载 */
    boolean canPullUp();
}
