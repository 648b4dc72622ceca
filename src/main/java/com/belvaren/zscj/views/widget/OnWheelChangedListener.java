package com.belvaren.zscj.views.widget;

/**
 * WheelView 当前项改变的监听.
 */
public interface OnWheelChangedListener {
    /**
     * @param wheel    当前项改变的WheelView
     * @param oldValue 原来的当前项
     * @param newValue 新的当前项
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
