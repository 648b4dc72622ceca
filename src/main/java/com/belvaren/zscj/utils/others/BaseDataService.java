/*
 * Wraps each server endpoint the app calls in one static method that gathers its arguments into a
 * fresh list of NameValuePairEx entries and posts that list to Define.BASEURL plus a fixed path
 * through HttpClientUtils.requestByPost. The JSONObject that call yields is returned unchanged,
 * and NetConnectionException and JSONException are declared rather than caught, so every failure
 * reaches the caller. Most entries are TYPE_STRING fields; only publishDisclose, benefitDisclose,
 * myselfBenefit, savePersonalInfo and bindPhone may add TYPE_FILE entries for images, a video or
 * an avatar. No field is static mutable state and each method builds its own list, so calls share
 * nothing and may run in any order. Several endpoints are reached from more than one method, which
 * then differ only in the keys they send.
 */
package com.belvaren.zscj.utils.others;

import android.text.TextUtils;

import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.utils.net.HttpClientUtils;
import com.belvaren.zscj.utils.net.NameValuePairEx;
import com.belvaren.zscj.utils.net.NetConnectionException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础数据服务
 * 
 */
public class BaseDataService
{
    @SuppressWarnings("unused")
    private static final String TAG = "BaseDataService";

    /**
     * 用户登录
     * 
     * @param loginName
     *            登录名
     * @param pwd
     *            密码
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject userLogin(String loginName, String pwd)
            throws NetConnectionException, JSONException
    {
        // Sends loginName and pwd as two string fields to loginCheck.do and hands back the
        // server's JSON as it comes; nothing is checked, trimmed or hashed here, so a null or
        // empty value is passed on to requestByPost exactly as given.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "loginName", loginName));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pwd", pwd));
        // The path is concatenated straight onto Define.BASEURL with no separator, so any slash
        // between them has to come from BASEURL itself; the trailing question mark carries no
        // query, since the fields are never appended to the URL here and travel only in the list.
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/loginCheck.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 检查用户是否注册
     * 
     * @param phone
     *            电话号码
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject checkIfRegistered(String phone)
            throws NetConnectionException, JSONException
    {
        // The phone goes out under the key phoneNumber, whereas userRegister, modifyPwdByPhone and
        // bindPhone send a phone number under mobile; this endpoint sits under SQWXService rather
        // than ChangjiService, as do modifyPwdByPhone and getCommonQuestion.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "phoneNumber", phone));
        // No trailing question mark on this path, unlike most ChangjiService paths; the single
        // field still goes only through the list.
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "SQWXService/system/telChongfu.do", nameValuePairs);
        return jsonobj;
    }

    /**
     * 发送验证码
     * 
     * @param mobile
     *            电话
     * @param code
     *            验证码值
     * @param vercode
     *            验证码
     * @param appkey
     *            秘钥
     * @param appsecret
     *            秘钥
     * @param version
     *            接口版本
     * @param platform
     *            平台
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject sendVerificationCode(String mobile, String code,
            String vercode, String appkey, String appsecret, String version,
            String platform) throws NetConnectionException, JSONException
    {
        // All seven arguments become string fields in signature order, each under a key spelled
        // exactly like its parameter, so the server sees mobile, code, vercode, appkey, appsecret,
        // version and platform; the method supplies none of them itself, so appkey and appsecret
        // must come from the caller on each call.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "mobile", mobile));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "code", code));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "vercode", vercode));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "appkey", appkey));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "appsecret", appsecret));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "version", version));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "platform", platform));
        // The response is returned without looking at it, so whether a code was actually sent has
        // to be read from the returned JSON by the caller.
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/yanzhengma.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 用户注册
     * 
     * @param phoneNumber
     * @param pwd
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject userRegister(String phoneNumber, String pwd)
            throws NetConnectionException, JSONException
    {
        // The phoneNumber argument is sent under the key mobile and the password under pwd, the
        // same two keys modifyPwdByPhone uses, but to enroll.do instead of resetPwd.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "mobile", phoneNumber));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pwd", pwd));
        // Registration is a single post; nothing here first calls checkIfRegistered, so any
        // duplicate check is up to the caller or the server.
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/enroll.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 通过原密码修改密码
     * 
     * @param userId
     *            用户id
     * @param oldPwd
     *            原密碼
     * @param newPwd
     *            新密码
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject modifyPwdByOldPwd(String userId, String oldPwd,
            String newPwd) throws NetConnectionException, JSONException
    {
        // Identifies the account by userId and sends the current and the new password side by side
        // as oldPwd and newPwd; modifyPwdByPhone and settingNewPwd instead identify the account by
        // a mobile key and send no old password.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "oldPwd", oldPwd));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "newPwd", newPwd));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/changePassword.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 获取常见问题
     * 
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getCommonQuestion() throws NetConnectionException,
            JSONException
    {
        // Posts an empty list, so the request carries no fields at all.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "SQWXService/system/.do", nameValuePairs);
        return jsonobj;
    }

    /**
     * 根据电话号码修改密码
     * 
     * @param phone
     * @param newPwd
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject modifyPwdByPhone(String phone, String newPwd)
            throws NetConnectionException, JSONException
    {
        // The new password goes out under the key pwd, while settingNewPwd sends the same kind of
        // value under newPwd to savePassword.do; a caller switching between them must keep each
        // method with the endpoint whose key it matches.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "mobile", phone));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pwd", newPwd));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "SQWXService/system/resetPwd.do", nameValuePairs);
        return jsonobj;
    }

    /**
     * 获取个人信息
     * 
     * @param userId
     *            用户id
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getPersonalInfo(String userId)
            throws NetConnectionException, JSONException
    {
        // Only userId is sent; the returned object is whatever getPersonalData.do answers, with no
        // caching in this class, so each call makes a new request.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/getPersonalData.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 获取首页banner
     * 
     * @param categoryId
     *            类别id
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getBannerData(String categoryId)
            throws NetConnectionException, JSONException
    {
        // getBannerData, getBanner and getClassBannerData build the identical one-field request
        // from categoryId and differ only in the endpoint: shouyeBanner.do, getBanner.do and
        // ketangBanner.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "categoryId", categoryId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/shouyeBanner.do?", nameValuePairs);
        return jsonobj;
    }
    
    /**
     * Same request shape as getBannerData, a single categoryId field, posted to getBanner.do
     * instead.
     */
    public static JSONObject getBanner(String categoryId)
            throws NetConnectionException, JSONException
    {
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "categoryId", categoryId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "ChangjiService/system/getBanner.do?",
                nameValuePairs);
        return jsonobj;
    }
    

    /**
     * Same single categoryId field once more, posted to ketangBanner.do.
     */
    public static JSONObject getClassBannerData(String categoryId)
            throws NetConnectionException, JSONException
    {
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "categoryId", categoryId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/ketangBanner.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 根据用户类别获取不同的标签展示
     * 
     * @param userId
     *            用户id
     * @param type
     *            类型
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getTabsData(String userId, String type)
            throws NetConnectionException, JSONException
    {
        // Sends userId and type as strings with no mapping of type to any fixed set of values;
        // getCategoryData sends the very same two keys to getAllCategory.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "type", type));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/home.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 获取用户定制页面新闻
     * 
     * @param userId
     * @param page
     *            页码
     * @param pageSize
     *            页面数量
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getMainNewsData(String userId, String page,
            String pageSize) throws NetConnectionException, JSONException
    {
        // page and pageSize are strings, so no numeric check happens here; a caller asking for the
        // first page of twenty items passes "1" and "20", and a non-number is forwarded unchanged.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/homeNews.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 获取指定类型的新闻
     * 
     * @param categoryId
     *            类别id
     * @param userId
     *            用户id
     * @param page
     *            页码
     * @param pageSize
     *            页码数量
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getNewsData(String categoryId, String userId,
            String page, String pageSize) throws NetConnectionException,
            JSONException
    {
        // Fields go out in signature order, categoryId, userId, page, pageSize, to news.do; only
        // the added categoryId sets this apart from getMainNewsData.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "categoryId", categoryId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/news.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 获取今日热词
     * 
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getTodayHots() throws NetConnectionException,
            JSONException
    {
        // No fields are sent; hot words are requested without any user or paging context.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/getHotWords.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 获取爆料信息
     * 
     * @param categoryId
     * @param userId
     * @param page
     *            页码
     * @param pageSize
     *            页码数量
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getDiscloseData(String categoryId, String userId,
            String page, String pageSize) throws NetConnectionException,
            JSONException
    {
        // The list starts with userId and then categoryId, the reverse of the signature, which
        // takes categoryId first; a caller must still pass categoryId as the first argument, since
        // the keys are fixed by name rather than by position.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "categoryId", categoryId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        // Posts to the moment branch of momentListData.do; getShuoShuo posts to the welfare branch
        // of an endpoint with the same name, with type in place of categoryId.
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/moment/momentListData.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 根据用户类别获取新闻类别
     * 
     * @param userId
     *            用户id
     * @param type
     *            类型
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getCategoryData(String userId, String type)
            throws NetConnectionException, JSONException
    {
        // Same userId and type keys as getTabsData, sent to getAllCategory.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "type", type));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/getAllCategory.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 保存用户定制
     * 
     * @param userId
     *            用户id
     * @param idStr
     *            类别id集合
     * @param type
     *            类型
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject saveCategoryData(String userId, String idStr,
            String type) throws NetConnectionException, JSONException
    {
        // idStr is one string field, so a set of category ids has to be joined into a single
        // string by the caller before this call; vote sends its selection under the same key name
        // idStr.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "idStr", idStr));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "type", type));
        // Sends userId, idStr and type in that order to changeNewsChannel.do and returns the raw
        // response, so success has to be read from the returned JSON.
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/changeNewsChannel.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 获取新闻详情
     * 
     * @param newsId
     *            新闻id
     * @param userId
     *            用户id
     * @param type
     *            类型
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getNewsInfo(String newsId, String userId,
            String type) throws NetConnectionException, JSONException
    {
        // newsInfo.do is shared by three methods: this one sends newsId, userId and type,
        // getNewsInfoNoGold drops type, and getNewsUrl sends newsId alone, so the set of keys
        // present is the only difference between the three requests.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "newsId", newsId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "type", type));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/newsInfo.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * Builds the same request as getNewsInfo minus the type field; the newsId and userId keys and
     * their order are identical.
     */
    public static JSONObject getNewsInfoNoGold(String newsId, String userId)
            throws NetConnectionException, JSONException
    {
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "newsId", newsId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/newsInfo.do?", nameValuePairs);
        return jsonobj;
    }
    /**
     * 获取新闻链接
     * @param newsId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getNewsUrl(String newsId)
            throws NetConnectionException, JSONException
    {
        // Only newsId is sent, with no userId, to the same newsInfo.do used by getNewsInfo and
        // getNewsInfoNoGold.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "newsId", newsId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/newsInfo.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 为评论点赞
     * 
     * @param userId
     *            点赞人id
     * @param commentId
     *            评论id
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject changeNewsPraiseState(String userId,
            String commentId) throws NetConnectionException, JSONException
    {
        // Posts userId and commentId to like.do; no like or unlike flag is sent, so repeated calls
        // build an identical request and any toggling is left to the server.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "commentId", commentId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/like.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 为爆料点赞
     * 
     * @param userId
     *            点赞人id
     * @param momentId
     *            爆料id
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject changeDisclosePraiseState(String userId,
            String momentId) throws NetConnectionException, JSONException
    {
        // Same two-field shape as changeNewsPraiseState, but the id goes under momentId to
        // moment/likeMoment.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "momentId", momentId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/moment/likeMoment.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 获取爆料详情
     * 
     * @param userId
     * @param momentId
     *            爆料id
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getDiscloseInfo(String userId, String momentId)
            throws NetConnectionException, JSONException
    {
        // Sends userId and momentId, the same pair changeDisclosePraiseState uses, to
        // getMomentDetail.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "momentId", momentId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/moment/getMomentDetail.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 发表爆料
     * 
     * @param userId
     * @param categoryId
     *            爆料类别
     * @param content
     *            内容
     * @param imgs
     *            图片路径列表
     * @param video
     *            视频路径
     * @param address
     *            定位地址
     * @param videoImg
     *            视频照片
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject publishDisclose(String userId, String categoryId,
            String content, List<String> imgs,String video, String address, String videoImg)
            throws NetConnectionException, JSONException
    {
        // The list is built in a fixed order: userId, categoryId and content as strings, then one
        // file entry per image, then Video and its cover when a video is given, and last the
        // address when it is not the opt-out label.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "categoryId", categoryId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "content", content));
        // A null imgs skips the loop entirely, and an empty list runs it zero times, so either way
        // the post carries no image entries.
        if (imgs != null)
        {
            // Image entries are keyed by position: a list of three strings yields Img0, Img1 and
            // Img2, each a TYPE_FILE entry whose value is the string at that index, so reordering
            // imgs reorders the keys.
            for (int i = 0; i < imgs.size(); i++)
            {
                String img = imgs.get(i);
                nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_FILE,
                        "Img"+i, img));
            }
        }
        // TextUtils.isEmpty is true for both null and the empty string, so the video branch runs
        // only for a non-empty video value.
        if (!TextUtils.isEmpty(video))
        {
            // Video and its cover are added together; the cover videoImg goes out as a file entry
            // keyed Img0 and is not itself tested for emptiness, so a null cover is still added
            // whenever a video is present.
            nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_FILE,
                    "Video", video));
            nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_FILE,
                    "Img0", videoImg));
        }
        // The address entry is left out only when it equals the literal 不显示定位 (do not show
        // location); TextUtils.equals treats null safely, so a null address is unequal to that
        // literal and is still added as a string entry holding null.
        if (!TextUtils.equals("不显示定位", address))
        {
            nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                    "address", address));
        }
        // Posts to moment/toTweet.do; benefitDisclose builds the same body without categoryId and
        // posts it to welfare/toTweet.do.
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/moment/toTweet.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 发送爆料评论
     * 
     * @param userId
     *            评论人
     * @param momentId
     *            爆料id
     * @param content
     *            评论内容
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject sendMomentComment(String userId, String momentId,
            String content) throws NetConnectionException, JSONException
    {
        // Comments on a moment go to moment/addMomentComment.do with the key momentId, a different
        // endpoint from the system/addComment.do used for news, special and vote comments.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "momentId", momentId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "content", content));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/moment/addMomentComment.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 发送新闻评论
     * 
     * @param userId
     *            评论人id
     * @param newId
     *            新闻id
     * @param content
     *            评论内容
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject sendNewsComment(String userId, String newId,
            String content) throws NetConnectionException, JSONException
    {
        // The newId argument is sent under the key newsId; sendNewsComment,
        // publishCommentOfSpecial and publishCommentOfVote share addComment.do and differ only in
        // which id key, newsId, specialId or voteId, accompanies userId and content.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "newsId", newId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "content", content));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/addComment.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 获取爆料类别
     * 
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getDiscloseCategory()
            throws NetConnectionException, JSONException
    {
        // No fields are sent, and the path has no trailing question mark.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/moment/choseCategory.do", nameValuePairs);
        return jsonobj;
    }

    /**
     * 新闻收藏
     * 
     * @param newsId
     * @param userId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject collectNews(String newsId, String userId)
            throws NetConnectionException, JSONException
    {
        // Sends userId before newsId although the signature takes newsId first;
        // collectOrUncollectSpecialSubject posts to the same collect.do with specialId in place of
        // newsId.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "newsId", newsId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/collect.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 保存个人信息
     * 
     * @param userId
     *            用户id
     * @param icon
     *            头像图片
     * @param nickName
     *            昵称
     * @param name
     *            真实姓名
     * @param sex
     *            性别
     * @param status
     *            状态
     * @param company
     *            单位
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject savePersonalInfo(String userId, String icon,
            String nickName, String name, String sex, String status, String company)
            throws NetConnectionException, JSONException
    {
        // Argument names and wire keys differ here: nickName goes out as userName, name as
        // realName, status as isMember and company as department, while userId and sex keep their
        // names; these six string fields are always sent, null or not.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userName", nickName));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "realName", name));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "sex", sex));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "isMember", status));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "department", company));
        // The avatar is optional: a null or empty icon adds no file entry, and otherwise it goes
        // as a TYPE_FILE entry keyed Img0 after all six text fields.
        if (!TextUtils.isEmpty(icon))
        {
            nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_FILE, "Img0",
                    icon));
        }
        // The post goes to savePersonalData.do whether or not an avatar entry was added, so the
        // same call serves both text-only and avatar updates.
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/savePersonalData.do?", nameValuePairs);
        return jsonobj;
    }
    /**
     * 第三方验证登陆
     * @param platform
     * @param UID
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject sendLoginInfo(String platform, String UID)
            throws NetConnectionException, JSONException
    {
        // Sends platform and UID, keyed with UID in capitals; bindPhone sends the same two keys,
        // so the strings used here for one account must match those passed there.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "platform", platform));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "UID", UID));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/thirdPartyLogin.do?", nameValuePairs);
        return jsonobj;
    }
    
    /**
     * 绑定手机
     * @param mobile
     * @param UID
     * @param platform
     * @param nickName
     * @param icon
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject bindPhone (String mobile, String UID, String platform, String nickName, String icon)
            throws NetConnectionException, JSONException
    {
        // Sends mobile, UID, platform and nickName as strings in that order, then the avatar when
        // present; UID and platform use the same keys as sendLoginInfo.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "mobile", mobile));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "UID", UID));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "platform", platform));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "nickName", nickName));
        // Same avatar rule as savePersonalInfo: null or empty icon means no Img0 file entry,
        // otherwise one entry keyed Img0.
        if (!TextUtils.isEmpty(icon))
        {
            nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_FILE,
                    "Img0", icon));
        }
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/bindingTPLogin.do?", nameValuePairs);
        return jsonobj;
    }
    
    /**
     * 获取绑定账户信息
     * @param userId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getAccountInfo(String userId)
            throws NetConnectionException, JSONException
    {
        // Only userId is sent to SAM.do, and the raw response is returned.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/SAM.do?", nameValuePairs);
        return jsonobj;
    }
    
    /**
     * 第三方解绑
     * @param userId
     * @param platform
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject unbind(String userId, String platform)
            throws NetConnectionException, JSONException
    {
        // Sends userId and platform; the platform key matches the one used by sendLoginInfo and
        // bindPhone, so the same platform string identifies the binding to remove.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "platform", platform));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/Unpinless.do?", nameValuePairs);
        return jsonobj;
    }
    
    /**
     * 获取专题详情
     * @param newsId
     * @param userId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getSpecialSubjectInfo(String newsId, String userId)
            throws NetConnectionException, JSONException
    {
        // The special id travels under the key newsId here, whereas
        // collectOrUncollectSpecialSubject and publishCommentOfSpecial send it under specialId.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "newsId", newsId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/specialInfo.do?", nameValuePairs);
        return jsonobj;
    }
    
    /**
     * 专题收藏取消收藏
     * @param specialId
     * @param userId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject collectOrUncollectSpecialSubject (String specialId, String userId)
            throws NetConnectionException, JSONException
    {
        // One method serves both collecting and uncollecting: no direction flag is sent, so every
        // call builds the identical userId and specialId request and the outcome is decided by the
        // server and reported in the returned JSON.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "specialId", specialId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/collect.do?", nameValuePairs);
        return jsonobj;
    }

    /**
     * 专题评论
     * @param userId
     * @param specialId
     * @param content
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject publishCommentOfSpecial (String userId, String specialId, String content)
            throws NetConnectionException, JSONException
    {
        // Sends userId, specialId and content to the shared addComment.do; the specialId key is
        // what distinguishes this request from a news or vote comment.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "specialId", specialId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "content", content));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/addComment.do?", nameValuePairs);
        return jsonobj;
    }
    
    /**
     * 获取视频类别
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getLiveCategory()
            throws NetConnectionException, JSONException
    {
        // No fields are sent to getVideoCategory.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/getVideoCategory.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取视频列表
     * @param categoryId
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getLiveList(String categoryId, String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Sends categoryId, page and pageSize in that order; as with every paged call here, the
        // page values are strings and are not validated.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "categoryId", categoryId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/getVideoList.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 投票项目
     * @param userId
     * @param voteId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getVoteInfo(String userId, String voteId)
            throws NetConnectionException, JSONException
    {
        // Sends userId and voteId to voteItem.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "voteId", voteId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/voteItem.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 投票项目列表
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getVoteList()
            throws NetConnectionException, JSONException
    {
        // No fields are sent, so the vote list is requested without user or paging context.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/voteList.do?", nameValuePairs );
        return jsonobj;
    }
    
    
    /**
     * 投票
     * @param voteId
     * @param selectIdStr
     * @param userId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject vote(String voteId, String selectIdStr, String userId)
            throws NetConnectionException, JSONException
    {
        // The selectIdStr argument goes out under the key idStr, one string field, so several
        // chosen options must be combined into that one string by the caller; voteId is sent first
        // and userId last.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "voteId", voteId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "idStr", selectIdStr));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/selectOptions.do?", nameValuePairs );
        return jsonobj;
    }

    /**
     * 投票评论
     * @param userId
     * @param voteId
     * @param content
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject publishCommentOfVote (String userId, String voteId, String content)
            throws NetConnectionException, JSONException
    {
        // Sends userId, voteId and content to the shared addComment.do; voteId is the key that
        // marks this as a vote comment.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "voteId", voteId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "content", content));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/addComment.do?", nameValuePairs);
        return jsonobj;
    }
    
    /**
     * 获取我的评论新闻
     * @param userId
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getMyCommentsOfNews(String userId,String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // getMyCommentsOfNews, getMyCommentsOfDisClose, getMyCommentsOfSpecial and
        // getMyCommentsOfVote build the identical userId, page, pageSize request and differ only
        // in the endpoint: myNewsComment, myMomentComment, mySpecialComment and myVoteComment.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/myNewsComment.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取我的评论爆料
     * @param userId
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getMyCommentsOfDisClose(String userId, String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Same three fields as getMyCommentsOfNews, sent to myMomentComment.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/myMomentComment.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取我的评论专题
     * @param userId
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getMyCommentsOfSpecial(String userId, String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Same three fields, sent to mySpecialComment.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/mySpecialComment.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取我的评论投票
     * @param userId
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getMyCommentsOfVote(String userId, String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Same three fields, sent to myVoteComment.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/myVoteComment.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取我的收藏
     * @param userId
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getMyCollection(String userId, String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Sends userId, page and pageSize to myCollection.do, the listing side of collectNews and
        // collectOrUncollectSpecialSubject by endpoint name only.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/myCollection.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取我的爆料
     * @param userId
     * @param state
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getMyDisclose(String userId, String state, String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // state is forwarded as a plain string filter with no mapping to fixed values, followed by
        // the usual paging fields.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "state", state));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/myMoment.do?", nameValuePairs );
        return jsonobj;
    }

    /**
     * 搜索
     * @param content
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject search(String content, String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // The search text is sent as typed, with no trimming or encoding done here, so leading or
        // trailing spaces reach the request unchanged.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "content", content));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/search.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取发现
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getFindData(String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Only paging is sent, with no userId, to faxianBanner.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/faxianBanner.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 手机号修改密码
     * @param phone
     * @param newPwd
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject settingNewPwd(String phone, String newPwd)
            throws NetConnectionException, JSONException
    {
        // The phone goes under mobile and the password under newPwd to savePassword.do;
        // modifyPwdByPhone sends a phone and new password too, but keys the password as pwd and
        // posts to resetPwd.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "mobile", phone));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "newPwd", newPwd));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/savePassword.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取福利说说
     * @param userId
     * @param page
     * @param pageSize
     * @param type
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getShuoShuo(String userId, String page, String pageSize, String type)
            throws NetConnectionException, JSONException
    {
        // Sends userId, page, pageSize and type to welfare/momentListData.do, the welfare
        // counterpart of getDiscloseData's moment listing.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "type", type));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/welfare/momentListData.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取榜单信息
     * @param userId
     * @param category
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getBenefitRank(String userId, String category, String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Sends userId, category, page and pageSize in that order; the key is category, not the
        // categoryId used elsewhere in this class.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "category", category));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取全局广告
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getAdvertisement()
            throws NetConnectionException, JSONException
    {
        // No fields are sent and the path has no trailing question mark.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/AD.do", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 福利界面banner
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getBenefitBannerData()
            throws NetConnectionException, JSONException
    {
        // No fields are sent to welfareBanner.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/welfareBanner.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取公益活动
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getPublicBenefit(String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Only page and pageSize are sent, with no userId.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/publicActivities.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取福利详情
     * @param userId
     * @param welfareId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getBenefitInfo(String userId, String welfareId)
            throws NetConnectionException, JSONException
    {
        // getBenefitInfo, signIn and joinIn send the same userId and welfareId pair and differ
        // only in the endpoint: actParticulars.do, qiandao.do and signup.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "welfareId", welfareId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/actParticulars.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 特殊公益活动签到
     * @param userId
     * @param welfareId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject signIn(String userId, String welfareId)
            throws NetConnectionException, JSONException
    {
        // Same userId and welfareId request as getBenefitInfo, posted to qiandao.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "welfareId", welfareId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/qiandao.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 特殊福利活动参加
     * @param userId
     * @param welfareId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject joinIn(String userId, String welfareId)
            throws NetConnectionException, JSONException
    {
        // Same userId and welfareId request again, posted to signup.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "welfareId", welfareId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/signup.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 说说广告
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getShuoShuoBanner()
            throws NetConnectionException, JSONException
    {
        // No fields are sent to shuoshuoBanner.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/shuoshuoBanner.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取试卷
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getExamPaper(String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Paging only, posted under the class branch of the service path.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/class/testpaper.do?", nameValuePairs );
        return jsonobj;
    }
    /**
     * 获取试卷的问题
     * @param paperId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getAllQuestionData(String paperId)
            throws NetConnectionException, JSONException
    {
        // The paper is identified by paperId, the same key commitExamData uses when submitting a
        // score for it.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "paperId", paperId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/class/getQuestions.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 提交得分
     * @param userId
     * @param paperId
     * @param grade
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject commitExamData(String userId,String paperId,String grade)
            throws NetConnectionException, JSONException
    {
        // The grade argument is sent under the key score and stays a string, so its format, such
        // as "85" or "85.5", is whatever the caller produced.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "paperId", paperId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "score", grade));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/class/submit.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 注册成为志愿者
     * @param userId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject registerVolunteer (String userId)
            throws NetConnectionException, JSONException
    {
        // Only userId is sent to yesIdo.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/yesIdo.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 个人排行
     * @param userId
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject personalRank (String userId, String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Sends userId, page and pageSize to welfare/personalRank.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/welfare/personalRank.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 区域排行
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject areaRank ()
            throws NetConnectionException, JSONException
    {
        // No fields are sent to welfare/areaRank.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/welfare/areaRank.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 排行排名
     * @param type
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject publicOrganization (String type, String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Sends type, page and pageSize to welfare/organizationRank.do, with type forwarded as
        // given.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "type", type));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(
                Define.BASEURL + "ChangjiService/welfare/organizationRank.do?", nameValuePairs );
        return jsonobj;
    }
    
    
    /**
     * 发表福利说说
     * @param userId
     * @param content
     * @param imgs
     * @param video
     * @param address
     * @param videoImg
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject benefitDisclose(String userId,
            String content, List<String> imgs,String video, String address, String videoImg)
            throws NetConnectionException, JSONException
    {
        // Builds the same body as publishDisclose without categoryId: userId and content first,
        // then image files, then Video and its cover, then address.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "content", content));
        // A null or empty imgs adds no image entries.
        if (imgs != null)
        {
            // Images are keyed Img0, Img1 and so on by list index, as in publishDisclose.
            for (int i = 0; i < imgs.size(); i++)
            {
                String img = imgs.get(i);
                nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_FILE,
                        "Img"+i, img));
            }
        }
        // The video branch runs only for a non-null, non-empty video, and then always adds
        // videoImg as file entry Img0 without checking it.
        if (!TextUtils.isEmpty(video))
        {
            nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_FILE,
                    "Video", video));
            nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_FILE,
                    "Img0", videoImg));
        }
        // Address is omitted only for the exact opt-out literal; a null address is unequal to it
        // and is still added.
        if (!TextUtils.equals("不显示定位", address))
        {
            nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                    "address", address));
        }
        // Posted to welfare/toTweet.do rather than the moment branch publishDisclose uses.
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/welfare/toTweet.do?", nameValuePairs);
        return jsonobj;
    }
    
    /**
     * 申请福利服务
     * @param userId
     * @param title
     * @param startDate
     * @param endDate
     * @param time
     * @param introduce
     * @param imgs
     * @param place
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject myselfBenefit(String userId, String title,
            String startDate, String endDate, String time, String introduce, List<String> imgs, String place)
            throws NetConnectionException, JSONException
    {
        // title, startDate, endDate, time and introduce are forwarded as strings with no date or
        // time parsing, so their format is set entirely by the caller.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "title", title));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "startDate", startDate));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "endDate", endDate));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "time", time));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "introduce", introduce));
        // Image entries follow the Img plus index naming; there is no video branch in this method.
        if (imgs != null)
        {
            for (int i = 0; i < imgs.size(); i++)
            {
                String img = imgs.get(i);
                nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_FILE,
                        "Img"+i, img));
            }
        }
        // place is always added, with no opt-out check like the address in the disclose methods,
        // and it comes after the image entries in the list.
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "place", place));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/welfare/personalWelfare.do?", nameValuePairs);
        return jsonobj;
    }
    
    /**
     * 我申请的福利服务
     * @param userId
     * @param state
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject myselfService (String userId, String state, String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Sends userId, state, page and pageSize to myWelfareService.do; state is a plain string
        // filter.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "state", state));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/myWelfareService.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 我申请的福利服务标题
     * @param userId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject myselfServiceTitle (String userId)
            throws NetConnectionException, JSONException
    {
        // Only userId is sent to myWelfareInfo.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/myWelfareInfo.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取单位信息
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getWorkPlace ()
            throws NetConnectionException, JSONException
    {
        // No fields are sent; the department list it returns is requested with no user context.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/welfare/getDepartmentList.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 完善信息
     * @param userId
     * @param realName
     * @param sex
     * @param department
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject completeInfo ( String userId,
            String realName,String sex,String department)
            throws NetConnectionException, JSONException
    {
        // Sends realName, sex and department, the same keys savePersonalInfo uses, but to
        // saveMyInfo.do and without userName, isMember or any avatar entry.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "realName", realName));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "sex", sex));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "department", department));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/saveMyInfo.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 我的福利
     * @param userId
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject myBenefit ( String userId, String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Sends userId, page and pageSize to myIssue.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/myIssue.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 我的福利信息
     * @param id
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject myBenefitInfo (String id)
            throws NetConnectionException, JSONException
    {
        // The single key is id, not userId or a named id; the value is forwarded as given to
        // myIssueInfo.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "id", id));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/myIssueInfo.do?", nameValuePairs );
        return jsonobj;
    }
    /**
     * 课堂分类标签
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getClassTab ()
            throws NetConnectionException, JSONException
    {
        // No fields are sent to class/categorys.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/class/categorys.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 课堂列表
     * @param categoryId
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getClassList (String categoryId, String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Sends categoryId, page and pageSize to class/learningStuff.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "categoryId", categoryId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/class/learningStuff.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 学习详情
     * @param stuffId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getStudyDetails (String stuffId)
            throws NetConnectionException, JSONException
    {
        // The item is identified by stuffId, the same key getCommitStudy sends.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "stuffId", stuffId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/class/StuffInfo.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 提交学习进度
     * @param stuffId
     * @param userId
     * @param time
     * @param endDate
     * @param startDate
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getCommitStudy ( String stuffId, String userId,
            String time, String endDate, String startDate)
            throws NetConnectionException, JSONException
    {
        // The signature takes endDate before startDate and the list follows that order, so a
        // positional caller that writes the start first will send its two dates under swapped
        // keys; time is a string and is not checked against the two dates.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "stuffId", stuffId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "time", time));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "endDate", endDate));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "startDate", startDate));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/class/submitLearningTime.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取一周的学习时间
     * @param userId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getWeekTime ( String userId)
            throws NetConnectionException, JSONException
    {
        // Only userId is sent; the span of days covered is decided by the endpoint, not by any
        // argument here.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/class/getSevenDaysTime.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取学习记录
     * @param userId
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getStudyRecord (String userId, String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Sends userId, page and pageSize to class/getLearningRecord.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/class/getLearningRecord.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取城市服务
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getMyService ()
            throws NetConnectionException, JSONException
    {
        // No fields are sent to cityService.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/cityService.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 我的分数
     * @param userId
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getMyGrade ( String userId,String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Sends userId, page and pageSize to woExamination.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/woExamination.do?", nameValuePairs );
        return jsonobj;
    }
    
    
    /**
     * 检查版本更新
     * @param version
     * @param type
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getVersion(String version, String type)
            throws NetConnectionException, JSONException
    {
        // Only forwards the version and type strings; the method reads nothing from the installed
        // package itself, so the caller has to supply the current version.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "version", version));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "type", type));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/getVersion.do?", nameValuePairs );
        return jsonobj;
    }
    /**
     * 关于我们
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject aboutUs()
            throws NetConnectionException, JSONException
    {
        // No fields are sent to aboutUs.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/aboutUs.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 我的系统消息
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject myMessage (String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Only page and pageSize are sent, with no userId, so the request itself names no user.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/systemMessage.do?", nameValuePairs );
        return jsonobj;
    }
    /**
     * 我的信息详情
     * @param messageId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject myMessageInfo (String messageId)
            throws NetConnectionException, JSONException
    {
        // The message is identified by messageId alone.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "messageId", messageId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/systemMessageInfo.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 获取签到信息
     * @param userId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getSignInfo (String userId)
            throws NetConnectionException, JSONException
    {
        // Only userId is sent to signInInfo.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/signInInfo.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 签到或补签
     * @param userId
     * @param type
     * @param signDate
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject signAndRetroactive (String userId,
            String type, String signDate )
            throws NetConnectionException, JSONException
    {
        // The method does not look at type, so signDate is sent every time, null included, whether
        // the call is a plain sign-in or a back-dated one.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "type", type));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "signDate", signDate));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/saveSignIn.do?", nameValuePairs );
        return jsonobj;
    }
    
    
    /**
     * 下单购买签到卡
     * @param payType
     * @param userId
     * @param signInCardNum
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject placeTheOrder (String payType, String userId,
            String signInCardNum)
            throws NetConnectionException, JSONException
    {
        // The list starts with userId although the signature takes payType first; keys are fixed
        // by name, so a positional caller must still pass payType as the first argument, then
        // userId, then signInCardNum.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "payType", payType));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "signInCardNum", signInCardNum));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/saveUserOrderCard.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 签到补签支付
     * @param orderNumber
     * @param payType
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject buyCarePay (String orderNumber, String payType)
            throws NetConnectionException, JSONException
    {
        // Sends orderNumber and payType to balancePay.do; admirePay builds exactly the same
        // two-field request to the same endpoint, so the two produce identical posts for identical
        // arguments.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "orderNumber", orderNumber));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "payType", payType));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/balancePay.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 余额充值
     * @param userId
     * @param payType
     * @param rechargeMoney
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject balanceRecharge (String userId,
            String payType, String rechargeMoney)
            throws NetConnectionException, JSONException
    {
        // rechargeMoney is a string forwarded unparsed, so the amount's format and any range check
        // are left to the caller and the server.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "payType", payType));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "rechargeMoney", rechargeMoney));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/saveUserOrderRecharge.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 打赏
     * @param userId
     * @param payType
     * @param newsId
     * @param money
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject admireOrder (String userId,
            String payType, String newsId, String money)
            throws NetConnectionException, JSONException
    {
        // Sends userId, payType, newsId and money to saveUserOrderAward.do; money is a string, not
        // parsed here, and no orderNumber is sent, unlike admirePay.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "payType", payType));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "newsId", newsId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "money", money));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/saveUserOrderAward.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 打赏提交
     * @param orderNumber
     * @param payType
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject admirePay (String orderNumber, String payType)
            throws NetConnectionException, JSONException
    {
        // Same orderNumber and payType request to balancePay.do as buyCarePay.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "orderNumber", orderNumber));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "payType", payType));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/balancePay.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 余额明细
     * @param pageSize
     * @param userId
     * @param page
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject banlaceDetail (String pageSize, String userId, String page)
            throws NetConnectionException, JSONException
    {
        // The signature takes pageSize first, then userId, then page, unlike the userId, page,
        // pageSize order of the other paged methods; swapping arguments at a call site would send
        // the page number as pageSize.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/getBillingDetails.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 新闻分享卡
     * @param userId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject newsShareCord(String userId)
            throws NetConnectionException, JSONException
    {
        // Only userId is sent to pageShare.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/pageShare.do?", nameValuePairs );
        return jsonobj;
    }
    /**
     * 积分详情
     * @param userId
     * @param page
     * @param pageSize
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject integralDetail (String userId, String page, String pageSize)
            throws NetConnectionException, JSONException
    {
        // Sends userId, page and pageSize under the main branch of the service path.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "page", page));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "pageSize", pageSize));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/main/userIntegralDetail.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 分享奖励
     * @param userId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getShareGift (String userId)
            throws NetConnectionException, JSONException
    {
        // Only userId is sent to shareReward.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/shareReward.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 我的优惠券
     * @param userId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getMyCardVoucher (String userId)
            throws NetConnectionException, JSONException
    {
        // Only userId is sent to userCardVoucher.do.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/userCardVoucher.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 金币消费
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getMyGoldConsume ()
            throws NetConnectionException, JSONException
    {
        // No fields are sent to main/findActivityAll.do, so the request names no user.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/main/findActivityAll.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 兑换优惠券详情
     * @param physicalClassificationId
     * @param physicalVoucherId
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getPhysicalDetail (String physicalClassificationId,
            String physicalVoucherId)
            throws NetConnectionException, JSONException
    {
        // Both ids go out under their own full names, physicalClassificationId and
        // physicalVoucherId, in that order.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "physicalClassificationId", physicalClassificationId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "physicalVoucherId", physicalVoucherId));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/main/findActivityDetail.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 兑换优惠券
     * @param userId
     * @param classificationId
     * @param type
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getGoldChange (String userId,
            String classificationId, String type)
            throws NetConnectionException, JSONException
    {
        // The key here is classificationId, not the physicalClassificationId key getPhysicalDetail
        // sends; userId comes first and type last, forwarded as given.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "userId", userId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "classificationId", classificationId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "type", type));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/main/saveActivityUser.do?", nameValuePairs );
        return jsonobj;
    }
    
    /**
     * 优惠券的使用
     * @param voucherId
     * @param type
     * @return
     * @throws NetConnectionException
     * @throws JSONException
     */
    public static JSONObject getUseCard (String voucherId, String type)
            throws NetConnectionException, JSONException
    {
        // Sends voucherId and type to useCardVoucher.do, with no userId.
        List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "voucherId", voucherId));
        nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING,
                "type", type));
        JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL
                + "ChangjiService/system/useCardVoucher.do?", nameValuePairs );
        return jsonobj;
    }
}
