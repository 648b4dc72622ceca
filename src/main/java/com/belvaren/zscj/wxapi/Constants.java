/*
 * Holds the WeChat app ID, API key and merchant ID as shared string constants.
 */
package com.belvaren.zscj.wxapi;

public class Constants {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static final String API_KEY = "YOUR_WECHAT_API_KEY";

    public static final String MCH_ID = "YOUR_WECHAT_MCH_ID";
}
