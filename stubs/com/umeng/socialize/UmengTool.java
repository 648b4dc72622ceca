// Stand-in for the Umeng social SDK: its debug check of the signature registered with WeChat. There
// is no WeChat registration here to compare against, so it checks nothing.
package com.umeng.socialize;

import android.app.Activity;

public class UmengTool {

    public static void getSignature(Activity activity) {
    }
}
