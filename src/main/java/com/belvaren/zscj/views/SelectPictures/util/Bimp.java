/*
 * Shared static holder for the pick limit and picked images, written by AlbumActivity.
 */
package com.belvaren.zscj.views.SelectPictures.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册选图的结果：AlbumActivity 写入，发布页在 onResume 里取走后清空
 */
public class Bimp {
    /** 一次最多可选的图片数 */
    public static final int MAX_COUNT = 9;
    public static List<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
}
