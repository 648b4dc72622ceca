// Stand-in for the Umeng social SDK: the share and sign-in platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, SINA, TENCENT, QZONE, RENREN
}
