/*
 * Asks the user whether to update. On confirmation it downloads the installer into the app's root
 * directory on a worker thread and then opens the package installer. mHandler is bound to the main
 * looper, so progress updates, the failure toast and install all run on the UI thread even though
 * the download does not. Any exception during the download is caught and reported as a failed
 * download.
 */
package com.belvaren.zscj.utils.net;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.belvaren.zscj.constants.TheApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：提示发现新版本，确认后下载安装包（显示进度），下完后打开安装界面
 */
public class UpdateManager {

    private final Context mContext;
    /**
     * The handler is tied to the main looper, not the calling thread, so posts from the download
     * thread reach the UI.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context) {
        mContext = context;
    }

    /**
     * The version text is only shown in the dialog title. The url is downloaded only if the user
     * confirms.
     */
    public void checkUpdateInfo(final String url, String version) {
        new AlertDialog.Builder(mContext)
                .setTitle("发现新版本" + version)
                .setMessage("是否下载并安装新版本？")
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(url);
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    private void download(final String url) {
        final ProgressDialog progress = new ProgressDialog(mContext);
        progress.setTitle("正在下载");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        // The progress dialog cannot be cancelled, so it stays until the worker posts its result.
        progress.setCancelable(false);
        progress.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(TheApplication.getAppRootDirectory());
                dir.mkdirs();
                // The file name is fixed, so each download overwrites the previous installer.
                final File apk = new File(dir, "update.apk");
                boolean ok = false;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(20000);
                    // Any status other than 200 leaves ok false, so the user sees the failure
                    // toast.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // When the server gives no length, this is -1, the percentage is skipped
                        // and the bar stays at 0.
                        final int length = conn.getContentLength();
                        InputStream in = conn.getInputStream();
                        OutputStream out = new FileOutputStream(apk);
                        try {
                            byte[] buffer = new byte[8192];
                            long done = 0;
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                                done += n;
                                if (length > 0) {
                                    // The arithmetic is done in long because done*100 would
                                    // overflow an int for files over about 21 MB. For example,
                                    // 512000 of 1024000 bytes gives 50.
                                    final int percent = (int) (done * 100 / length);
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progress.setProgress(percent);
                                        }
                                    });
                                }
                            }
                        } finally {
                            // The streams are closed even if a read or write throws. The exception
                            // then reaches the outer catch and the download counts as failed.
                            out.close();
                            in.close();
                        }
                        // This is reached only after the whole body has been copied without error.
                        ok = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                final boolean success = ok;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        if (success) {
                            install(apk);
                        } else {
                            Toast.makeText(TheApplication.getContext(), "下载失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because mContext may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apk);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(TheApplication.getContext(), "无法打开安装包", Toast.LENGTH_SHORT).show();
        }
    }
}
