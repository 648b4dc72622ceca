/*
 * Shows a web page named in the launching Intent (extras "title", "iconUrl", "url") in a
 * com.tencent.smtt WebView, and offers a bottom share sheet. onCreate loads the page, and the
 * lifecycle callbacks forward resume, pause and destroy to the WebView. showShareBoard inflates
 * the sheet and wires each entry either to a Umeng ShareAction for one platform or to copying the
 * link, using the same stored url, title and icon. Opening the sheet dims the window to alpha 0.5,
 * and the dismiss listener restores it to 1. Share outcomes arrive at umShareListener, and
 * onActivityResult hands activity results to UMShareAPI so the SDK can finish shares that went
 * through another app.
 */
package com.belvaren.zscj.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;

public class FindToShow extends MyBaseActivity {
    private LinearLayout mLastButton;
    private TextView mTitle;
    private ImageView mShare;
    private WebView mWebView;
    /**
     * mUrl is the normalized address that was actually loaded, reused for sharing and copying;
     * mTitleStr and mIcon come straight from the Intent extras.
     */
    private String mUrl, mTitleStr, mIcon;


    private void assignViews() {
        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle = (TextView) findViewById(R.id.title);
        mShare = (ImageView) findViewById(R.id.share);
        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareBoard();
            }
        });
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // JavaScript is on for the loaded page. Setting a plain WebViewClient makes link
        // navigation load inside this view instead of leaving the app.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find2show);
        assignViews();
        Intent intent = getIntent();
        if (intent != null) {
            mTitleStr = intent.getStringExtra("title");
            mTitle.setText(mTitleStr);
            mIcon = intent.getStringExtra("iconUrl");
            String url = intent.getStringExtra("url");
            if (!url.contains("http://") && !url.contains("https://")) {
                url = "http://" + url;
            }
            mUrl = url;
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            // Forwarding resume lets the page restart work that was paused in onPause.
            mWebView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mWebView != null) {
            // Paused before super.onPause so the page stops active work while the screen is
            // hidden.
            mWebView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Destroyed and then nulled; the null checks in onResume and onPause depend on this.
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    private void showShareBoard() {
        // A fresh popup and layout are built on every tap of the share icon; nothing is cached
        // between openings.
        final PopupWindow popupWindow = new PopupWindow(this);
        View contentView = View.inflate(this, R.layout.share_popupwindow_view, null);
        LinearLayout _wx = (LinearLayout) contentView.findViewById(R.id.wx);
        _wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each platform entry builds the same share (target url, fixed text, icon image,
                // title) and differs only in SHARE_MEDIA. Results go to umShareListener, and the
                // sheet closes right after the request starts.
                new ShareAction(FindToShow.this).setPlatform(SHARE_MEDIA.WEIXIN).withTargetUrl(mUrl)
                        .withText("掌上昌吉发现分享")
                        .withMedia(new UMImage(FindToShow.this, mIcon))
                        .withTitle(mTitleStr).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _wxcircle = (LinearLayout) contentView.findViewById(R.id.wxcircle);
        _wxcircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(FindToShow.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withTargetUrl(mUrl)
                        .withText("掌上昌吉发现分享")
                        .withMedia(new UMImage(FindToShow.this, mIcon))
                        .withTitle(mTitleStr).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _qq = (LinearLayout) contentView.findViewById(R.id.qq);
        _qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(FindToShow.this).setPlatform(SHARE_MEDIA.QQ).withTargetUrl(mUrl)
                        .withText("掌上昌吉发现分享")
                        .withMedia(new UMImage(FindToShow.this, mIcon))
                        .withTitle(mTitleStr).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _sina = (LinearLayout) contentView.findViewById(R.id.sina);
        _sina.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the other platform entries, the Sina share attaches no icon image, only
                // url, text and title.
                new ShareAction(FindToShow.this).setPlatform(SHARE_MEDIA.SINA).withTargetUrl(mUrl)
                        .withText("掌上昌吉发现分享")
                        .withTitle(mTitleStr).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _tencent = (LinearLayout) contentView.findViewById(R.id.tencent);
        _tencent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new ShareAction(FindToShow.this).setPlatform(SHARE_MEDIA.TENCENT).withTargetUrl(mUrl)
                        .withText("掌上昌吉发现分享")
                        .withMedia(new UMImage(FindToShow.this, mIcon))
                        .withTitle(mTitleStr).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _qzone = (LinearLayout) contentView.findViewById(R.id.qzone);
        _qzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(FindToShow.this).setPlatform(SHARE_MEDIA.QZONE).withTargetUrl(mUrl)
                        .withText("掌上昌吉发现分享")
                        .withMedia(new UMImage(FindToShow.this, mIcon))
                        .withTitle(mTitleStr).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _renren = (LinearLayout) contentView.findViewById(R.id.renren);
        _renren.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new ShareAction(FindToShow.this).setPlatform(SHARE_MEDIA.RENREN).withTargetUrl(mUrl)
                        .withText("掌上昌吉发现分享")
                        .withMedia(new UMImage(FindToShow.this, mIcon))
                        .withTitle(mTitleStr).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _copyLink = (LinearLayout) contentView.findViewById(R.id.copy_link);
        _copyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The link goes to the clipboard as plain text under the label "url".
                ClipData clip = ClipData.newPlainText("url", mUrl);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(TheApplication.getContext(), "已复制链接", Toast.LENGTH_SHORT).show();
                popupWindow.dismiss();
            }
        });
        TextView _cancelShare = (TextView) contentView.findViewById(R.id.cancelShare);
        _cancelShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // 设置SelectPicPopupWindow的View
        popupWindow.setContentView(contentView);
        // 设置SelectPicPopupWindow弹出窗体的宽
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置SelectPicPopupWindow弹出窗体的高
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popupWindowAnimation);
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0000000000);
        // 设置SelectPicPopupWindow弹出窗体的背景
        popupWindow.setBackgroundDrawable(dw);
        // Touchable plus outside-touchable, together with the background set just above, lets a
        // tap outside the sheet dismiss it.
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // 设置背景变暗
        backgroundAlpha(0.5f);
        // Focusable so the sheet receives key events, which lets the back key close it.
        popupWindow.setFocusable(true);
        // 在底部居中显示pop窗口
        popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // 添加pop窗口关闭事件
        popupWindow.setOnDismissListener(new poponDismissListener());

    }

    /**
     * Sets the whole activity window's alpha: 0.5f dims it behind the sheet, and 1f restores full
     * opacity on dismiss.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }


    /**
     * One listener is shared by all six platform shares; the SHARE_MEDIA value is printed into
     * each toast so the user sees which platform answered.
     */
    private UMShareListener umShareListener = new UMShareListener() {


        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            Toast.makeText(TheApplication.getContext(), platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(TheApplication.getContext(), platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
            // Only onError logs, and only when a throwable was supplied.
            if (t != null) {
                Log.d("throw", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(TheApplication.getContext(), platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * An inner class, not static, so onDismiss can call the activity's backgroundAlpha. It undoes
     * the dimming however the sheet is closed.
     */
    class poponDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            // 设置背景颜色变化
            backgroundAlpha(1f);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Platform apps opened by a share report back through this activity's result, which the
        // Umeng SDK needs in order to fire umShareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
