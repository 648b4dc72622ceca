/*
 * Shows which WeChat, Weibo and QQ accounts are linked to the current user, shows the phone
 * number, and opens password change. On create, a background thread loads the binding state
 * through BaseDataService and posts the labels to the UI thread. From then on the label texts
 * themselves are the state that clicks read. Clicking an unbound row starts Umeng authorization,
 * whose listener passes the platform identity to BindPhone under request 111, and onActivityResult
 * then marks that row bound. Clicking a bound row asks for confirmation and unbinds on a
 * background thread. The platform codes are 1 Weibo, 2 WeChat and 3 QQ throughout.
 */
package com.belvaren.zscj.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.DrawableTextView;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号与安全主activity
 */

public class AccountSecurity extends MyBaseActivity implements View.OnClickListener{
    /**
     * Back button; clicking it finishes the activity.
     */
    private LinearLayout mLastButton;
    private TextView mPhoneShow;
    private RelativeLayout mToReBindWeiXin;
    /**
     * Each status label's text, "未绑定" (unbound) or "已绑定" (bound), is the only record of binding
     * state, so every path that changes binding must set exactly one of these two strings.
     */
    private DrawableTextView mIfBindWXShow;
    private RelativeLayout mToReBindWeiBo;
    private DrawableTextView mIfBindWBShow;
    private RelativeLayout mToReBindQQ;
    private DrawableTextView mIfBindQQShow;
    private RelativeLayout mToModifyPwd;
    /**
     * Assigned only in onClick just before an authorization starts, so it stays null until the
     * user taps an unbound row.
     */
    private UMShareAPI mShareAPI;   //友盟授权管理类

    /**
     * Looks up views in the inflated layout and registers this activity as click listener for the
     * back button and the four clickable rows; it must run after setContentView.
     */
    private void assignViews() {
        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);

        mPhoneShow = (TextView) findViewById(R.id.phoneShow);

        mToReBindWeiXin = (RelativeLayout) findViewById(R.id.toReBindWeiXin);
        mToReBindWeiXin.setOnClickListener(this);
        mIfBindWXShow = (DrawableTextView) findViewById(R.id.ifBindWXShow);

        mToReBindWeiBo = (RelativeLayout) findViewById(R.id.toReBindWeiBo);
        mToReBindWeiBo.setOnClickListener(this);
        mIfBindWBShow = (DrawableTextView) findViewById(R.id.ifBindWBShow);


        mToReBindQQ = (RelativeLayout) findViewById(R.id.toReBindQQ);
        mToReBindQQ.setOnClickListener(this);
        mIfBindQQShow = (DrawableTextView) findViewById(R.id.ifBindQQShow);

        mToModifyPwd = (RelativeLayout) findViewById(R.id.toModifyPwd);
        mToModifyPwd.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        assignViews();
        // init fills labels that assignViews has just looked up, so this order is required.
        init();
    }

    /**
     * Loads binding state off the UI thread because BaseDataService makes a network call, and
     * blocks the screen with a progress dialog until it returns.
     */
    private void init(){
        final ProgressDialog mProgressDialog = ProgressDialog.show(this,"","加载中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //获取绑定状态
                    JSONObject jsobj = BaseDataService.getAccountInfo(UserInfo.USER_ID);

                    // Only code 100 counts as success; any other code leaves the labels as they
                    // were and shows no message.
                    if(jsobj.getInt("code")==100){
                        // Values are read on this thread into finals so the UI runnable can
                        // capture them; a missing key throws JSONException, which is handled
                        // below.
                        final int wxUID = jsobj.getInt("wxUID");
                        final int weiboUID = jsobj.getInt("weiboUID");
                        final int qqUID = jsobj.getInt("qqUID");
                        final String mobile = jsobj.getString("mobile");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                    mPhoneShow.setText(mobile);

                                    // 0 means unbound and 1 means bound; any other value leaves
                                    // the label as it was.
                                    if(wxUID==0){
                                        mIfBindWXShow.setText("未绑定");
                                        mIfBindWXShow.setTextColor(Color.GRAY);
                                    }else if(wxUID==1){
                                        mIfBindWXShow.setText("已绑定");
                                        mIfBindWXShow.setTextColor(Color.parseColor("#418DEB"));
                                    }

                                    if(weiboUID==0){
                                        mIfBindWBShow.setText("未绑定");
                                        mIfBindWBShow.setTextColor(Color.GRAY);
                                    }else if (weiboUID==1){
                                        mIfBindWBShow.setText("已绑定");
                                        mIfBindWBShow.setTextColor(Color.parseColor("#418DEB"));
                                    }

                                    if(qqUID==0){
                                        mIfBindQQShow.setText("未绑定");
                                        mIfBindQQShow.setTextColor(Color.GRAY);
                                    }else if (qqUID==1){
                                        mIfBindQQShow.setText("已绑定");
                                        mIfBindQQShow.setTextColor(Color.parseColor("#418DEB"));
                                    }
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } finally{
                    // Runs on every outcome, a non-100 code included, so the dialog does not stay
                    // open.
                    mProgressDialog.dismiss();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; each social row decides from its label text, so a label holding
        // neither state string makes that row do nothing.
        switch (v.getId()){
            case R.id.lastButton:
                finish();
                break;
            case R.id.toReBindWeiXin:
                String bindState_weixin = mIfBindWXShow.getText().toString();
                // An unbound row starts Umeng authorization, and the result arrives in
                // umGetInfoListener.
                if(TextUtils.equals("未绑定",bindState_weixin)){
                    mShareAPI = UMShareAPI.get(this);
                    SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
                    mShareAPI.getPlatformInfo(this, platform, umGetInfoListener); //授权回调
                }else if(TextUtils.equals("已绑定",bindState_weixin)){
                    showAlertDialog(2);
                }

                break;

            case R.id.toReBindWeiBo:
                String bindState_weibo = mIfBindWBShow.getText().toString();
                if(TextUtils.equals("未绑定",bindState_weibo)){
                    mShareAPI = UMShareAPI.get(this);
                    SHARE_MEDIA platform_weibo = SHARE_MEDIA.SINA;
                    mShareAPI.getPlatformInfo(this, platform_weibo, umGetInfoListener);   //授权回调
                }else if(TextUtils.equals("已绑定",bindState_weibo)){
                    // Weibo uses code 1, the same code the listener and onActivityResult use for
                    // it.
                    showAlertDialog(1);
                }
                break;
            case R.id.toReBindQQ:
                String bindState_qq = mIfBindQQShow.getText().toString();
                if(TextUtils.equals("未绑定",bindState_qq)){
                    mShareAPI = UMShareAPI.get(this);
                    SHARE_MEDIA platform_qq = SHARE_MEDIA.QQ;
                    mShareAPI.getPlatformInfo(this, platform_qq, umGetInfoListener);   //授权回调
                }else if(TextUtils.equals("已绑定",bindState_qq)){
                    // QQ uses code 3.
                    showAlertDialog(3);
                }
                break;
            // Password change needs no result back, so a plain startActivity is enough.
            case R.id.toModifyPwd:
                Intent intent = new Intent(this,ModifyPwd.class);
                startActivity(intent);
                break;
        }
    }

    //弹出框
    private void showAlertDialog(final int flag) {
        // Asks to confirm unbinding the platform given by flag; only the positive button is set,
        // so dismissing the dialog changes nothing.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("警告");
        alertDialog.setMessage("确定要解除该账号的绑定吗？");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The unbind request runs on its own thread behind a progress dialog so the
                // network call does not block the UI thread.
                final ProgressDialog mProgressDialog = ProgressDialog.show(AccountSecurity.this,"","解除绑定中..");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The flag is sent as its decimal string, for example 2 becomes "2"
                            // for WeChat.
                            JSONObject jsobj = BaseDataService.unbind(UserInfo.USER_ID, "" + flag);
                            //解除绑定成功
                            if (jsobj.getInt("code") == 100) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TheApplication.getContext(),"成功解除绑定",Toast.LENGTH_SHORT).show();
                                        // Only the row of the unbound platform is reset to the
                                        // unbound text, so a later click on it starts
                                        // authorization again.
                                        switch (flag){
                                            case 1:
                                                mIfBindWBShow.setText("未绑定");
                                                mIfBindWBShow.setTextColor(Color.GRAY);
                                                break;
                                            case 2:
                                                mIfBindWXShow.setText("未绑定");
                                                mIfBindWXShow.setTextColor(Color.GRAY);
                                                break;
                                            case 3:
                                                mIfBindQQShow.setText("未绑定");
                                                mIfBindQQShow.setTextColor(Color.GRAY);
                                                break;
                                        }
                                    }
                                });
                            } else {
                                // A non-100 code leaves the label bound, so the user can retry.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TheApplication.getContext(), "未能成功解除绑定,请重试", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (NetConnectionException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                                }
                            });
                            e.printStackTrace();
                        } catch (JSONException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                                }
                            });
                            e.printStackTrace();
                        } finally {
                            // Dismisses the dialog on success, failure and exceptions alike.
                            mProgressDialog.dismiss();
                        }
                    }
                }).start();
            }
        });

        alertDialog.show();

    }


    /**
     * Receives the result of the getPlatformInfo call made in onClick and hands the platform
     * identity to BindPhone, which does the binding itself.
     */
    private UMAuthListener umGetInfoListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
            // A null map is ignored without any message.
            if (map != null) {
                String uid=null;
                String faceUrl=null;
                // Stays -1, with uid null, for any platform other than these three, which ends in
                // the failure toast below.
                int platform = -1;
                if(share_media==SHARE_MEDIA.SINA){
                    platform = 1;
                    uid = map.get("uid");
                    faceUrl = map.get("profile_image_url");
                    // Overwrites the shared static nickname as a side effect, before any binding
                    // has succeeded.
                    UserInfo.NICK_NAME = map.get("screen_name");
                }else if(share_media==SHARE_MEDIA.WEIXIN){
                    platform = 2;
                    // WeChat is identified by unionid rather than uid.
                    uid = map.get("unionid");
                    faceUrl = map.get("profile_image_url");
                    UserInfo.NICK_NAME = map.get("screen_name");
                } else if(share_media==SHARE_MEDIA.QQ){
                    platform = 3;
                    uid = map.get("uid");
                    faceUrl = map.get("profile_image_url");
                    UserInfo.NICK_NAME = map.get("screen_name");
                    Toast.makeText(AccountSecurity.this, "qq授权成功！", Toast.LENGTH_SHORT).show();
                }
                // TextUtils.isEmpty treats null and "" alike, so a platform that returns no id
                // never reaches BindPhone.
                if(!TextUtils.isEmpty(uid)){
                    Intent intent = new Intent(AccountSecurity.this,BindPhone.class);
                    // BindPhone receives the id, the avatar URL, the platform code and the phone
                    // number currently shown.
                    intent.putExtra("UID",uid);
                    intent.putExtra("iconUrl",faceUrl);
                    intent.putExtra("platform",platform);
                    intent.putExtra("mobile",mPhoneShow.getText().toString());
                    // Request code 111 is matched in onActivityResult to mark the row bound.
                    startActivityForResult(intent,111);
                }else{
                    Toast.makeText(AccountSecurity.this, "登录失败:uid为null", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
            // Failure and cancel only show a toast, and the label stays unbound.
            Toast.makeText(getApplicationContext(),"授权失败" , Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int action) {
            Toast.makeText(getApplicationContext(),"授权取消" , Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share API must see every result so its authorization flow can finish; it is
        // fetched here because mShareAPI is set only in onClick and may be null.
        UMShareAPI.get(this).onActivityResult(requestCode,resultCode,data);

        // Only request 111 is handled here; other codes reach only the Umeng call above.
        switch (requestCode){
            //从BindPhone页面跳转来的
            case 111:
                // A canceled BindPhone or a missing result intent leaves the row unbound.
                if(resultCode==RESULT_OK&&data!=null){
                    // BindPhone must return the platform code; the -1 default for a missing extra
                    // matches no case, so nothing changes.
                    switch (data.getIntExtra("platform",-1)){
                        case 1:
                            mIfBindWBShow.setText("已绑定");
                            mIfBindWBShow.setTextColor(Color.parseColor("#418DEB"));
                            break;
                        case 2:
                            mIfBindWXShow.setText("已绑定");
                            mIfBindWXShow.setTextColor(Color.parseColor("#418DEB"));
                            break;
                        case 3:
                            mIfBindQQShow.setText("已绑定");
                            mIfBindQQShow.setTextColor(Color.parseColor("#418DEB"));
                            break;
                    }
                }
                break;
        }
    }
}
