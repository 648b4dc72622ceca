/*
 * Shows a recommendation screen whose share button opens a bottom popup of share targets, all
 * offering the same download link, text, image and title. Each platform entry starts a Umeng
 * ShareAction and closes the popup. The copy-link entry puts the same URL on the clipboard
 * instead. While the popup is open the activity window is dimmed, and the popup's dismiss listener
 * undims it. A share that reports success triggers getGift, which asks the server on a background
 * thread for a share reward for the current user. Share results from platform client activities
 * reach the listener by way of onActivityResult.
 */
package com.belvaren.zscj.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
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

public class Recommend extends MyBaseActivity {
    private ImageView back;
    private ImageView share;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);
        initView();
    }
    /**
     * Must run after setContentView in onCreate, because findViewById searches the inflated layout
     * and would return null before it, failing on the setOnClickListener calls.
     */
    private void initView(){
        back= (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        share= (ImageView) findViewById(R.id.recommend_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareRecommend();
            }
        });
    }
    //分享弹出框
    private void showShareRecommend() {
        // Both values are locals captured by the anonymous click handlers below, so they must stay
        // unassigned after this point. The image is a fixed file under the image base address, and
        // the link is a server endpoint under the base URL.
        String shareImg =  Define.BASE_IMG_ADDR + "1487299677268_1.jpg";
        String androidShareUrl =  Define.BASEURL + "ChangjiService/system/jumpXz.do";
        // Declared final so every click handler in the popup can dismiss the same window.
        final PopupWindow popupWindow;
        popupWindow = new PopupWindow(this);
        View contentView = View.inflate(this, R.layout.share_popupwindow_view, null);
        LinearLayout _wx = (LinearLayout) contentView.findViewById(R.id.wx);
        _wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each platform entry builds an identical ShareAction apart from the SHARE_MEDIA
                // constant. The outcome arrives later through umShareListener, so the popup is
                // dismissed right after starting the share without waiting for a result.
                new ShareAction(Recommend.this).setPlatform(SHARE_MEDIA.WEIXIN)
                        .withTargetUrl(androidShareUrl)
                        .withText("分享爆料，分享资讯，分享视频，通通可以获得积分")
                        .withMedia(new UMImage(Recommend.this, shareImg))
                        .withTitle( "掌上昌吉客户端快来下载")
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });
        // Same content as the WeChat entry above, sent to the WeChat moments target.
        LinearLayout _wxcircle = (LinearLayout) contentView.findViewById(R.id.wxcircle);
        _wxcircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(Recommend.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .withTargetUrl(androidShareUrl)
                        .withText("分享爆料，分享资讯，分享视频，通通可以获得积分")
                        .withMedia(new UMImage(Recommend.this, shareImg))
                        .withTitle("掌上昌吉客户端快来下载")
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });
        // From here to the Renren entry, each block repeats the same share content with only the
        // platform constant changed.
        LinearLayout _qq = (LinearLayout) contentView.findViewById(R.id.qq);
        _qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(Recommend.this).setPlatform(SHARE_MEDIA.QQ)
                        .withTargetUrl(androidShareUrl)
                        .withText("分享爆料，分享资讯，分享视频，通通可以获得积分")
                        .withMedia(new UMImage(Recommend.this, shareImg))
                        .withTitle( "掌上昌吉客户端快来下载")
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _sina = (LinearLayout) contentView.findViewById(R.id.sina);
        _sina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(Recommend.this).setPlatform(SHARE_MEDIA.SINA)
                        .withTargetUrl(androidShareUrl)
                        .withText("分享爆料，分享资讯，分享视频，通通可以获得积分")
                        .withMedia(new UMImage(Recommend.this, shareImg))
                        .withTitle( "掌上昌吉客户端快来下载")
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _tencent = (LinearLayout) contentView.findViewById(R.id.tencent);
        _tencent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(Recommend.this).setPlatform(SHARE_MEDIA.TENCENT)
                        .withTargetUrl(androidShareUrl)
                        .withText("分享爆料，分享资讯，分享视频，通通可以获得积分")
                        .withMedia(new UMImage(Recommend.this, shareImg))
                        .withTitle( "掌上昌吉客户端快来下载")
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _qzone = (LinearLayout) contentView.findViewById(R.id.qzone);
        _qzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(Recommend.this).setPlatform(SHARE_MEDIA.QZONE)
                        .withTargetUrl(androidShareUrl)
                        .withText("分享爆料，分享资讯，分享视频，通通可以获得积分")
                        .withMedia(new UMImage(Recommend.this, shareImg))
                        .withTitle( "掌上昌吉客户端快来下载")
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _renren = (LinearLayout) contentView.findViewById(R.id.renren);
        _renren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(Recommend.this).setPlatform(SHARE_MEDIA.RENREN)
                        .withTargetUrl(androidShareUrl)
                        .withText("分享爆料，分享资讯，分享视频，通通可以获得积分")
                        .withMedia(new UMImage(Recommend.this, shareImg))
                        .withTitle( "掌上昌吉客户端快来下载")
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });
        // Copying the link never goes through umShareListener, so it never calls getGift and earns
        // no reward request.
        LinearLayout _copyLink = (LinearLayout) contentView.findViewById(R.id.copy_link);
        _copyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clip carries the plain download URL under the label "url"; the confirmation
                // toast uses the application context instead of the activity.
                ClipboardManager clipboard =
                        (ClipboardManager) Recommend.this.getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("url", androidShareUrl);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(TheApplication.getContext(),"已复制链接",Toast.LENGTH_SHORT).show();
                popupWindow.dismiss();
            }
        });
        // Cancel only dismisses; undimming the window is left to the dismiss listener, so all exit
        // paths restore the alpha the same way.
        TextView _cancelShare = (TextView) contentView.findViewById(R.id.cancelShare);
        _cancelShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popupWindowAnimation);
        // A fully transparent background drawable lets the popup layout draw its own look.
        // Together with the outside-touchable and focusable flags, it lets a tap outside or the
        // back key close the popup.
        ColorDrawable dw = new ColorDrawable(0);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // The window is dimmed to half alpha before the popup is shown. The dismiss listener set
        // below restores it to 1, however the popup is closed.
        backgroundAlpha(0.5f);
        popupWindow.setFocusable(true);
        // Anchored to the view with id main in activity_recommend, so that id must exist in the
        // layout. The popup sits at the bottom, full width, with zero offsets.
        popupWindow.showAtLocation((View) Recommend.this.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        popupWindow.setOnDismissListener(new poponDismissListener());
    }
    /**
     * Shared by all seven platform entries. Only onResult leads to a reward request; errors and
     * cancellations just show a toast, and errors also log the throwable's message when one is
     * given.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            getGift();
            Toast.makeText(Recommend.this, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(Recommend.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
            if (t != null) {
                Log.d("throw", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(Recommend.this, platform + " 分享取消了", Toast.LENGTH_SHORT).show();

        }
    };
    /**
     * The Umeng SDK needs the results of the platform client activities it launches to report a
     * share outcome to umShareListener. Without this forwarding, those callbacks may not arrive
     * for platforms that return through an activity result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 将结果交给友盟分享处理
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Sets the alpha of the whole activity window, from 0.0 (transparent) to 1.0 (opaque). The
     * code here uses 0.5 to dim and 1 to restore.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * Restores full window opacity whenever the share popup closes, matching the
     * backgroundAlpha(0.5f) set before it is shown.
     */
    class poponDismissListener implements PopupWindow.OnDismissListener{

        @Override
        public void onDismiss() {
            backgroundAlpha(1f);
        }
    }
    /**
     * The network call runs on a new thread so the UI thread is not blocked. Only code 102
     * produces visible feedback, and that toast is posted back with runOnUiThread because toasts
     * must be shown from the UI thread.
     */
    private void getGift() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes the user id as currently stored in UserInfo.USER_ID; the JSON reply
                    // is expected to carry an integer "code" field.
                    JSONObject gift = BaseDataService.getShareGift(UserInfo.USER_ID);
                    int resultCode = gift.getInt("code");
                    // Code 100 means the reward was granted and stays silent. Code 102 shows a
                    // no-reward message. Any other code is ignored with no feedback.
                    if (resultCode == 100) {
                        // 领取成功，不提示
                    } else if (resultCode == 102) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Recommend.this,"暂无奖励！",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    // Network and JSON failures are only printed, so the user sees nothing if the
                    // reward request fails.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
