// Stand-in for the Umeng social SDK: the activity Weibo returns to after a share. No Weibo client
// exists here, so nothing ever comes back to handle and it closes at once.
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
