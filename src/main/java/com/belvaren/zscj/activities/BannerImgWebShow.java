/*
 * Shows a web page passed in through the launching Intent inside a WebView, and offers a bottom
 * popup for sharing that page or copying its link. onCreate reads the extras into fields,
 * normalizes the URL and loads it; the back button and share board later read those same fields.
 * When the "toMain" extra is true, leaving the page first tries a background login with stored
 * credentials, then a stored platform/uid pair, and otherwise opens Main as a guest. Network calls
 * run on plain threads and every UI change, saved preference and navigation is posted back with
 * runOnUiThread.
 */
package com.belvaren.zscj.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.AllActivitiesHolder;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页广告详情
 */
public class BannerImgWebShow extends MyBaseActivity {

    /**
     * Back control; its click handler decides whether to just close this screen or go through the
     * login path to Main.
     */
    private LinearLayout mLastButton;
    private WebView mWebView;
    private ImageView firstBannerShare;
    /**
     * Filled once in onCreate from Intent extras; mTitle and mShareDescription hold the text
     * "null" rather than null when the extra is absent.
     */
    private String mUrl, mImg, mTitle, mShareDescription;
    /**
     * True only when the launcher passed "toMain"; selects the login-and-go-to-Main exit instead
     * of a plain finish().
     */
    private boolean mToMain;

    /**
     * Must run after setContentView, because findViewById returns null before the layout is
     * inflated, and before onCreate touches mWebView.
     */
    private void assignViews() {
        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved account/password pairs are tried first, then a saved third-party platform
                // and uid; both branches end in Main asynchronously, so no finish() is called
                // here.
                if (mToMain) {
                    SharedPreferences sharedPreferences = TheApplication.getSharedPreferences();
                    final String loginName = sharedPreferences.getString("loginName", null);
                    final String password = sharedPreferences.getString("password", null);
                    // 保存了账号密码时用第一种方式登录，否则用第二种方式登录
                    if (loginName != null && password != null) {
                        // Both stored values must be non-null; an empty string still counts as
                        // saved and is sent to the server as is.
                        toLogin(loginName, password);
                    } else {
                        // 用第三方登录信息完成登录(第二种登录方式)
                        String platform = sharedPreferences.getString("platform", null);
                        String uid = sharedPreferences.getString("uid", null);
                        // Unlike the account check above, empty strings are treated the same as
                        // missing values here.
                        if (!TextUtils.isEmpty(platform) && !TextUtils.isEmpty(uid)) {
                            sendLoginInfoToWeb(platform, uid, null);
                        } else {
                            // 两种登录方法均未登录,直接跳转回首页，不登录，游客模式
                            Intent intent = new Intent(BannerImgWebShow.this, Main.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                } else {
                    // Without "toMain" the screen simply closes and the previous activity in the
                    // back stack shows again.
                    finish();
                }
            }
        });

        // Share icon; each tap builds and shows a new popup through showShareBoard.
        firstBannerShare = (ImageView) findViewById(R.id.firstBannerShare);
        firstBannerShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareBoard();
            }
        });
        // Only looked up here; JavaScript, the client and the URL are set up by onCreate right
        // after this method returns.
        mWebView=(WebView)findViewById(R.id.webView);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner_img_web_show);
        // Reset so that a missing Intent leaves known defaults instead of values from a previous
        // instance.
        mUrl=null;
        mImg=null;
        mTitle=null;
        mShareDescription=null;
        mToMain=false;
        if (getIntent() != null) {
            mUrl = getIntent().getStringExtra("linkUrl");
            mImg=getIntent().getStringExtra("img");
            // String.valueOf turns a missing extra into the four-letter text "null", which is why
            // the share handlers compare against both "" and "null".
            mTitle=String.valueOf(getIntent().getStringExtra("title"));
            mShareDescription = String.valueOf(getIntent().getStringExtra("shareDescription"));
            // Defaults to false, so callers that omit the extra get the plain-close behaviour.
            mToMain = getIntent().getBooleanExtra("toMain", false);
            if(!mUrl.contains("http://") && !mUrl.contains("https://")){
                mUrl="http://"+mUrl;
            }
        }

        assignViews();
        // Pages that depend on scripts would not render their dynamic parts with JavaScript left
        // off.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Setting a plain WebViewClient makes link clicks load inside this WebView instead of
        // being handed to an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(mUrl);
    }

    /**
     * 使用loginName和password登录
     */
    private void toLogin(final String loginName, final String password) {
        // Runs the blocking login request off the UI thread; the activity fields are not touched
        // here, only the final parameters and the shared UserInfo values.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //开启子线程连接网络，防止阻塞主线程
                try {
                    // Throws NetConnectionException on connection failure; the JSON reads below
                    // throw JSONException if a key is missing or has the wrong type.
                    JSONObject jsobj = BaseDataService.userLogin(loginName, password);
                    int code = jsobj.getInt("code");
                    // Only code 100 stores the session; any other code shows the wrong-credentials
                    // toast, and both cases still end in Main through the finally block.
                    if (code == 100) {
                        // These static fields are written on the worker thread before the save
                        // task is posted, so they are already set by the time Main starts from the
                        // finally block.
                        UserInfo.USER_ID = (String) jsobj.get("userId");
                        UserInfo.USER_IS_VOLUNTEER = jsobj.getInt("isActor") == 1;
                        UserInfo.COMPLATE_INFO = jsobj.getInt("completeInfo") == 1;
                        //切换到UI线程
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //保存用户登录信息
                                SharedPreferences sharedPreferences = TheApplication.getSharedPreferences();
                                // Writes back the same credentials that were read, keeping the
                                // stored pair in place for the next launch.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("loginName", loginName);
                                editor.putString("password", password);
                                // commit() writes synchronously on the UI thread and returns
                                // whether the write succeeded, which is ignored here.
                                editor.commit();//提交保存
                            }
                        });
                    } else {
                        //切换到UI线程更新UI提示
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the application context so the toast still shows even if
                                // this activity finishes right after.
                                Toast.makeText(TheApplication.getContext(), "用户名或密码错误", Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    //切换到UI线程更新UI提示
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    //切换到UI线程更新UI提示
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } finally {
                    //跳转到首页并finish当前界面
                    runOnUiThread(new Runnable() {
                        // Posted from finally, so it runs after any success, error or exception
                        // task queued above; for example a JSONException shows the toast first and
                        // then opens Main, and any other runtime exception still reaches this
                        // navigation.
                        @Override
                        public void run() {
                            //跳转到首页
                            Intent intent = new Intent(BannerImgWebShow.this, Main.class);
                            startActivity(intent);
                            //finish当前界面
                            finish();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 向服务器传第三方登录信息以完成登录
     */
    private void sendLoginInfoToWeb(final String platform, final String uid, final String iconUrl) {
        //开启子线程连接网络，防止阻塞主线程
        new Thread(new Runnable() {
            // Unlike toLogin, each branch below does its own navigation because there is no
            // finally block; the iconUrl parameter is not used in this method.
            @Override
            public void run() {
                try {
                    // Only the platform and uid are sent; the response must contain "code", and
                    // "userId" when the code is 100.
                    JSONObject jsobj = BaseDataService.sendLoginInfo(platform, uid);
                    int code = jsobj.getInt("code");
                    if (code == 100) {
                        // Only the user id is set on this path; the volunteer and profile-complete
                        // flags keep whatever values they already had.
                        UserInfo.USER_ID = (String) jsobj.get("userId");
                        //切换到UI线程
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //保存用户登录信息
                                SharedPreferences sharedPreferences = TheApplication.getSharedPreferences();
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("platform", platform);
                                editor.putString("uid", uid);
                                editor.commit();//提交保存
                                //跳转到首页
                                Intent intent = new Intent(BannerImgWebShow.this, Main.class);
                                startActivity(intent);
                                // Called after startActivity so Main is already requested before
                                // the held activities are finished; this screen then finishes
                                // itself as well.
                                AllActivitiesHolder.finishAllAct();
                                finish();
                            }
                        });

                    } else {
                        // A code other than 100 still goes to Main without any message and without
                        // changing the saved platform and uid.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(BannerImgWebShow.this, Main.class));
                                finish();
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    //切换到UI线程更新UI提示
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            // The network and JSON failure branches show a toast and then go to
                            // Main, so the user never stays on this screen after the back press.
                            startActivity(new Intent(BannerImgWebShow.this, Main.class));
                            finish();
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    //切换到UI线程更新UI提示
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(BannerImgWebShow.this, Main.class));
                            finish();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shared by all six share buttons; the platform is printed through the enum's toString in each
     * toast.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {

            // Logs through the share SDK's own Log utility, not android.util.Log.
            Log.d("plat", "platform" + platform);

            Toast.makeText(BannerImgWebShow.this, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(BannerImgWebShow.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
            // The throwable may be null, so the message is read only when one was given.
            if (t != null) {
                Log.d("throw", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(BannerImgWebShow.this, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    //弹出分享界面
    private void showShareBoard() {
        // Built once per popup: the image address is the Define prefix followed by the "img"
        // extra, so a relative path like "a/b.jpg" becomes BASE_IMG_ADDR + "a/b.jpg".
        final String shareImg= Define.BASE_IMG_ADDR+mImg;
        // Captured when the popup is built; it is already normalized with an http/https prefix by
        // onCreate.
        final String androidShareUrl=mUrl;
        // A new PopupWindow and content view are created on every share tap; each listener below
        // closes over this instance to dismiss it.
        final PopupWindow popupWindow = new PopupWindow(this);
        View view = View.inflate(this, R.layout.share_popupwindow_view, null);
        LinearLayout _wx = (LinearLayout) view.findViewById(R.id.wx);
        _wx.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String shareTitle;
                String shareDescription;
                // Falls back to a fixed default title when the extra was missing, which reads as
                // "null", or was sent empty.
                if (mTitle.equals("") || mTitle.equals("null")) {
                    shareTitle = "掌上昌吉";
                } else {
                    shareTitle = mTitle;
                }
                if (mShareDescription.equals("") || mShareDescription.equals("null")) {
                    shareDescription = "轮播图连接分享";
                } else {
                    shareDescription = mShareDescription;
                }
                // Sends the page link, description, image and title to the SHARE_MEDIA.WEIXIN
                // target; the outcome arrives later through umShareListener.
                new ShareAction(BannerImgWebShow.this).setPlatform(SHARE_MEDIA.WEIXIN).withTargetUrl(androidShareUrl).withText(shareDescription).withMedia(new UMImage(BannerImgWebShow.this, shareImg)).withTitle(shareTitle).setCallback(umShareListener).share();
                // Dismissing runs poponDismissListener, which brings the window back to full
                // brightness.
                popupWindow.dismiss();
            }
        });
        // Same title and description fallbacks as the button above, differing only in the
        // SHARE_MEDIA target.
        LinearLayout _wxcircle = (LinearLayout) view.findViewById(R.id.wxcircle);
        _wxcircle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String shareTitle;
                String shareDescription;
                if (mTitle.equals("") || mTitle.equals("null")) {
                    shareTitle = "掌上昌吉";
                } else {
                    shareTitle = mTitle;
                }
                if (mShareDescription.equals("") || mShareDescription.equals("null")) {
                    shareDescription = "轮播图连接分享";
                } else {
                    shareDescription = mShareDescription;
                }
                new ShareAction(BannerImgWebShow.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withTargetUrl(androidShareUrl).withText(shareDescription).withMedia(new UMImage(BannerImgWebShow.this, shareImg)).withTitle(shareTitle).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }

        });
        // Each remaining share button repeats the fallback logic; changing the default text means
        // editing every copy.
        LinearLayout _qq = (LinearLayout) view.findViewById(R.id.qq);
        _qq.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String shareTitle;
                String shareDescription;
                if (mTitle.equals("") || mTitle.equals("null")) {
                    shareTitle = "掌上昌吉";
                } else {
                    shareTitle = mTitle;
                }
                if (mShareDescription.equals("") || mShareDescription.equals("null")) {
                    shareDescription = "轮播图连接分享";
                } else {
                    shareDescription = mShareDescription;
                }
                new ShareAction(BannerImgWebShow.this).setPlatform(SHARE_MEDIA.QQ).withTargetUrl(androidShareUrl).withText(shareDescription).withMedia(new UMImage(BannerImgWebShow.this, shareImg)).withTitle(shareTitle).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _sina = (LinearLayout) view.findViewById(R.id.sina);
        _sina.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String shareTitle;
                String shareDescription;
                if (mTitle.equals("") || mTitle.equals("null")) {
                    shareTitle = "掌上昌吉";
                } else {
                    shareTitle = mTitle;
                }
                if (mShareDescription.equals("") || mShareDescription.equals("null")) {
                    shareDescription = "轮播图连接分享";
                } else {
                    shareDescription = mShareDescription;
                }
                new ShareAction(BannerImgWebShow.this).setPlatform(SHARE_MEDIA.SINA).withTargetUrl(androidShareUrl).withText(shareDescription).withMedia(new UMImage(BannerImgWebShow.this, shareImg)).withTitle(shareTitle).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _tencent = (LinearLayout) view.findViewById(R.id.tencent);
        _tencent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String shareTitle;
                String shareDescription;
                if (mTitle.equals("") || mTitle.equals("null")) {
                    shareTitle = "掌上昌吉";
                } else {
                    shareTitle = mTitle;
                }
                if (mShareDescription.equals("") || mShareDescription.equals("null")) {
                    shareDescription = "轮播图连接分享";
                } else {
                    shareDescription = mShareDescription;
                }
                new ShareAction(BannerImgWebShow.this).setPlatform(SHARE_MEDIA.TENCENT).withTargetUrl(androidShareUrl).withText(shareDescription).withMedia(new UMImage(BannerImgWebShow.this, shareImg)).withTitle(shareTitle).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _qzone = (LinearLayout) view.findViewById(R.id.qzone);
        _qzone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String shareTitle;
                String shareDescription;
                if (mTitle.equals("") || mTitle.equals("null")) {
                    shareTitle = "掌上昌吉";
                } else {
                    shareTitle = mTitle;
                }
                if (mShareDescription.equals("") || mShareDescription.equals("null")) {
                    shareDescription = "轮播图连接分享";
                } else {
                    shareDescription = mShareDescription;
                }
                new ShareAction(BannerImgWebShow.this).setPlatform(SHARE_MEDIA.QZONE).withTargetUrl(androidShareUrl).withText(shareDescription).withMedia(new UMImage(BannerImgWebShow.this, shareImg)).withTitle(shareTitle).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _renren = (LinearLayout) view.findViewById(R.id.renren);
        _renren.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String shareTitle;
                String shareDescription;
                if (mTitle.equals("") || mTitle.equals("null")) {
                    shareTitle = "掌上昌吉";
                } else {
                    shareTitle = mTitle;
                }
                if (mShareDescription.equals("") || mShareDescription.equals("null")) {
                    shareDescription = "轮播图连接分享";
                } else {
                    shareDescription = mShareDescription;
                }
                new ShareAction(BannerImgWebShow.this).setPlatform(SHARE_MEDIA.RENREN).withTargetUrl(androidShareUrl).withText(shareDescription).withMedia(new UMImage(BannerImgWebShow.this, shareImg)).withTitle(shareTitle).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });

        // Copies the link instead of sharing it; reads the mUrl field at click time rather than
        // the captured androidShareUrl, which hold the same value here.
        LinearLayout _copyLink = (LinearLayout) view.findViewById(R.id.copy_link);
        _copyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //复制到剪贴板
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The "url" label is only a description shown with the clip; the copied text is
                // the normalized page URL.
                ClipData clip = ClipData.newPlainText("url", mUrl);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(TheApplication.getContext(), "已复制链接", Toast.LENGTH_SHORT).show();
                popupWindow.dismiss();
            }
        });


        // Only closes the popup; the dismiss listener still restores the background brightness.
        TextView _cancelShare = (TextView) view.findViewById(R.id.cancelShare);
        _cancelShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Full width and content height, so the share board spans the screen bottom edge to edge.
        popupWindow.setContentView(view);
        popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popupWindowAnimation);
        // The literal is an octal zero, that is ARGB 0, a fully transparent background; a
        // background drawable is what lets outside touches and the back key dismiss a PopupWindow
        // on older platforms.
        ColorDrawable dw = new ColorDrawable(0000000000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setTouchable(true);
        // Combined with the background above, a tap outside the board closes it and triggers the
        // dismiss listener.
        popupWindow.setOutsideTouchable(true);

        //设置背景变暗
        backgroundAlpha(0.5f);
        //设置PopupWindow具备焦点.
        popupWindow.setFocusable(true);

        // Anchored to the view with id main in this layout, at the bottom centre with no offset;
        // showing needs that view to be attached to the window.
        popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Registered after show, which is fine because it only has to be in place before the first
        // dismiss; without it the window would stay dimmed at 0.5.
        popupWindow.setOnDismissListener(new poponDismissListener());
    }

    //当popupWindow消失时，背景重现
    class poponDismissListener implements PopupWindow.OnDismissListener {

        /**
         * Sets alpha back to 1, undoing the 0.5 set when the popup was shown.
         */
        @Override
        public void onDismiss() {
            //恢复背景亮度
            backgroundAlpha(1f);
        }

    }


    //设置Activity的灰色阴影背景部分
    public void backgroundAlpha(float bgAlpha) {

        // Changes the whole activity window's alpha; 0.5 halves its opacity and 1 restores it, and
        // the change applies only after setAttributes.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to the share SDK so that share flows that open another
        // activity can report back to umShareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
