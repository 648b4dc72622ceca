/*
 * Static fields holding the logged-in user's session and profile, shared by every screen.
 */
package com.belvaren.zscj.data;

/**
 * 当前登录用户的会话与资料
 */
public class UserInfo {
    /** 推送消息类型，"3"表示打开公益信息 */
    public static String dataType;
    public static String USER_ID;
    public static boolean USER_IS_VOLUNTEER;
    public static boolean COMPLATE_INFO;
    public static boolean CATEGORY_HAS_CHANGED;
    /**
     * The cached balance as text, null until first set. Balance sets it from getPersonalInfo, and
     * balance payments overwrite it.
     */
    public static String myBalance;
    public static String myCord;
    public static String myCardVoucher;
    public static String USER_PORTRAIT_IMG_PATH;
    public static String NICK_NAME;
    public static String USER_NAME;
    public static String SEX;
    public static String POLITICS_STATUS;
    public static String COMPANY;
    public static String PHONE;
}
