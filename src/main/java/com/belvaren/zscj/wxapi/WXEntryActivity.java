/*
 * Handles WeChat entry callbacks by inheriting Umeng's WeChat callback activity, and on creation
 * also runs Umeng's signature check tool.
 */
package com.belvaren.zscj.wxapi;

import android.os.Bundle;

import com.umeng.socialize.UmengTool;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //测试检查 友盟第三方配置的微信签名是否正确
        UmengTool.getSignature(this);
    }
}
