/*
 * Subclasses the Umeng Weibo share callback activity without adding anything, giving it a class
 * under the app package.
 */
package com.belvaren.zscj;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {

}
