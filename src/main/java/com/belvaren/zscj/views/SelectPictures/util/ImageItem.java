/*
 * One picked image, holding its local file path.
 */
package com.belvaren.zscj.views.SelectPictures.util;

/**
 * 相册里选中的一张图片
 */
public class ImageItem {
    /** 图片在本机的文件路径 */
    public String imagePath;

    public ImageItem(String imagePath) {
        this.imagePath = imagePath;
    }
}
