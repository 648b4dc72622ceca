/*
 * Holds the application context in a static field set in onCreate, plus helpers built on it: the
 * app's preferences file, dp and sp to pixel conversion, and a root folder for files. Every helper
 * reads sContext, so none of them may run before onCreate.
 */
package com.belvaren.zscj.constants;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

import java.io.File;

/**
 * 应用入口，保存全局上下文和屏幕尺寸
 */
public class TheApplication extends Application {

    private static Context sContext;
    public static int screenWidth;
    public static int screenHeight;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * 应用唯一的配置文件
     */
    public static SharedPreferences getSharedPreferences() {
        return sContext.getSharedPreferences("zscj", Context.MODE_PRIVATE);
    }

    public static int getPxFromDp(float dp) {
        // The cast truncates: 10dp at density 1.5 gives 15, and 1dp at density 2.75 gives 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                sContext.getResources().getDisplayMetrics());
    }

    public static int getPxFromSp(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                sContext.getResources().getDisplayMetrics());
    }

    /**
     * 应用文件根目录（头像、图片、视频的临时文件）
     */
    public static String getAppRootDirectory() {
        // getExternalFilesDir returns null when external storage is unavailable, in which case the
        // internal files dir is used. The zscj subfolder is only named here, not created.
        File dir = sContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = sContext.getFilesDir();
        }
        return new File(dir, "zscj").getAbsolutePath();
    }
}
