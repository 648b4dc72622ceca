// Stand-in for the Umeng social SDK: the activity WeChat returns to after sign-in or share. No WeChat
// client exists here, so nothing ever comes back to handle and it closes at once.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
