package com.belvaren.zscj.data;

/**
 * 首页（Main_1）的界面状态
 */
public class Frame_Main1 {
    /** 首页底部功能区当前所在的页 */
    public static int currentPagerBottom;
}
