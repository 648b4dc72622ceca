/*
 * Holds server addresses derived from one base URL and sets up the shared Universal Image Loader.
 * BASEADDR and BASE_IMG_ADDR are computed once at class load from BASEURL, so changing BASEURL
 * later does not change them. initImageLoader must run before any displayImage call; the display
 * options are built once and reused.
 */
package com.belvaren.zscj.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.belvaren.zscj.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 服务器地址与图片加载设置
 */
public class Define {
    /** 服务器根地址，以"/"结尾；默认指向本机，可由系统属性 zscj.server 改写 */
    public static String BASEURL = System.getProperty("zscj.server", "http://127.0.0.1:8080/");
    /** 网页地址的根 */
    public static String BASEADDR = BASEURL;
    /** 服务器返回的相对图片路径的前缀 */
    public static String BASE_IMG_ADDR = BASEURL + "upload/";

    private static DisplayImageOptions sOptions;

    public static void initImageLoader(Context context) {
        // The isInited check makes every call after the first do nothing, such as the call made in
        // each fragment's onCreateView.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .threadPoolSize(3).build());
        }
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        // Built on first use. Both the loading state and a failure show the default portrait, and
        // RGB_565 uses two bytes per pixel instead of four.
        if (sOptions == null) {
            sOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_portrait)
                    .showImageOnFail(R.drawable.default_portrait)
                    .cacheInMemory(true).cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
        }
        return sOptions;
    }
}
