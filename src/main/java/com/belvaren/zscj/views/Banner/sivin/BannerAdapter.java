/*
 * Holds the caller's list and two hooks. bindImage fills a page's image when the page is created,
 * and bindTips fills the caption when a page is shown.
 */
package com.belvaren.zscj.views.Banner.sivin;

import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * 轮播图的数据适配器. 持有调用者传入的列表本身, 调用者原地修改列表后调用
 * Banner.notifiDataHasChanged() 刷新.
 */
public abstract class BannerAdapter {

    private final List mData;

    public BannerAdapter(List data) {
        mData = data;
    }

    int getCount() {
        // A null list counts as empty.
        return mData == null ? 0 : mData.size();
    }

    Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * 显示第position页时设置说明文字.
     */
    protected abstract void bindTips(TextView tv, Object obj);

    /**
     * 为一页设置图片.
     */
    public abstract void bindImage(ImageView imageView, Object obj);
}
