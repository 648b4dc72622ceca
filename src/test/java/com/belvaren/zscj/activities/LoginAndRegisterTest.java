/*
 * Tests the login and register screen: phone and password login, registration by SMS code with its
 * checks, and third-party login through the share SDK's authorization. logIn fills the login page
 * and presses its button; it is static so other tests reuse it. The helpers page, type, click,
 * toast, started and prefs come from AccountBase.
 */
package com.belvaren.zscj.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginAndRegisterTest extends AccountBase {

    /** Logs in on the login page; gives the page. */
    static View logIn(Activity a, String mobile, String pwd) {
        // page finds the page that holds the given button, so the inputs are looked up on that
        // page only.
        View login = page(a, R.id.loginButton);
        type(login, R.id.inputPhone, mobile);
        type(login, R.id.inputPwd, pwd);
        click(login, R.id.loginButton);
        return login;
    }

    @Test
    public void loginOpensMainAndKeepsTheAccount() throws Exception {
        // The test expects completeInfo 1 to come back as UserInfo.COMPLATE_INFO being true after
        // login.
        String id = user("13900000001", "secret1").put("completeInfo", 1).getString("userId");
        LoginAndRegister a = open(LoginAndRegister.class);
        logIn(a, "13900000001", "secret1");
        started(a, Main.class);
        assertEquals(id, UserInfo.USER_ID);
        assertTrue(UserInfo.COMPLATE_INFO);
        // The saved credentials are what the launch screen later uses for a silent login.
        assertEquals("13900000001", prefs().getString("loginName", null));
        assertEquals("secret1", prefs().getString("password", null));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        user("13900000001", "secret1");
        LoginAndRegister a = open(LoginAndRegister.class);
        logIn(a, "13900000001", "wrong1");
        toast("用户名或密码错误");
        assertNull(UserInfo.USER_ID);
        // A refused login starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void loginFromInsideTheAppGoesBack() throws Exception {
        String id = user("13900000001", "secret1").getString("userId");
        LoginAndRegister a = open(intent(LoginAndRegister.class).putExtra("ifCanReturn", true), LoginAndRegister.class);
        logIn(a, "13900000001", "secret1");
        waitFor(a::isFinishing);
        // With ifCanReturn set, the screen finishes instead of opening Main, and no result is set,
        // so it stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(id, UserInfo.USER_ID);
    }

    @Test
    public void registerWithSmsCodeThenLogIn() throws Exception {
        LoginAndRegister a = open(LoginAndRegister.class);
        click(a, R.id.switchRegister);
        View reg = page(a, R.id.nextButton);
        type(reg, R.id.inputPhone, "13900000002");
        click(reg, R.id.getCode);
        type(reg, R.id.inputCode, smsCode("13900000002"));
        type(reg, R.id.inputPwd, "secret2");
        type(reg, R.id.inputPwdAgain, "secret2");
        click(reg, R.id.nextButton);
        toast("注册成功");
        started(a, Main.class);
        JSONObject u = store.find("users", "mobile", "13900000002");
        assertEquals("secret2", u.getString("pwd"));

        // Clearing the user ensures the second login is what sets it.
        UserInfo.USER_ID = null;
        LoginAndRegister again = open(LoginAndRegister.class);
        logIn(again, "13900000002", "secret2");
        started(again, Main.class);
        assertEquals(u.getString("userId"), UserInfo.USER_ID);
    }

    @Test
    public void registerChecksPhoneCodeAndPasswords() throws Exception {
        // An existing user, so the final step fails as a duplicate.
        user("13900000003", "secret1");
        LoginAndRegister a = open(LoginAndRegister.class);
        View reg = page(a, R.id.nextButton);
        // A 7-digit number is refused before any code is sent.
        type(reg, R.id.inputPhone, "1390000");
        click(reg, R.id.getCode);
        toast("请输入合法手机号");

        type(reg, R.id.inputPhone, "13900000003");
        click(reg, R.id.getCode);
        String code = smsCode("13900000003");
        type(reg, R.id.inputCode, "x");
        click(reg, R.id.nextButton);
        toast("验证码不正确");
        // the code holds only for the phone it was sent to
        type(reg, R.id.inputPhone, "13900000005");
        type(reg, R.id.inputCode, code);
        // The same toast text is expected again, so the earlier toast is cleared first.
        org.robolectric.shadows.ShadowToast.reset();
        click(reg, R.id.nextButton);
        toast("验证码不正确");
        type(reg, R.id.inputPhone, "13900000003");

        type(reg, R.id.inputCode, code);
        // "12345" has 5 characters, under the 6-character minimum.
        type(reg, R.id.inputPwd, "12345");
        type(reg, R.id.inputPwdAgain, "12345");
        click(reg, R.id.nextButton);
        toast("密码长度不得小于6位");

        type(reg, R.id.inputPwd, "123456");
        click(reg, R.id.nextButton);
        toast("两次新密码输入不一致");

        type(reg, R.id.inputPwdAgain, "123456");
        click(reg, R.id.nextButton);
        toast("该用户已经注册");
        // The refused registration added no second user.
        assertEquals(1, store.where("users", "mobile", "13900000003").size());
    }

    @Test
    public void weChatLoginOfABoundAccountOpensMain() throws Exception {
        String id = userWith("13900000004", "wxUID", "union-1").getString("userId");
        // The WeChat authorization reports uid wx-1 and union id union-1; the user is matched on
        // the union id through wxUID, and the preferences save platform "2" with that union id.
        UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, "wx-1", "union-1", "微信名", "");
        LoginAndRegister a = open(LoginAndRegister.class);
        click(page(a, R.id.loginButton), R.id.loginByWeiXin);
        started(a, Main.class);
        assertEquals(id, UserInfo.USER_ID);
        assertEquals("2", prefs().getString("platform", null));
        assertEquals("union-1", prefs().getString("uid", null));
    }

    @Test
    public void weiboLoginOfABoundAccountOpensMain() throws Exception {
        String id = userWith("13900000005", "weiboUID", "wb-1").getString("userId");
        // Weibo has no union id, so the uid wb-1 is matched through weiboUID and saved with
        // platform "1".
        UMShareAPI.setAccount(SHARE_MEDIA.SINA, "wb-1", null, "微博名", "");
        LoginAndRegister a = open(LoginAndRegister.class);
        click(page(a, R.id.loginButton), R.id.loginByWeiBo);
        started(a, Main.class);
        assertEquals(id, UserInfo.USER_ID);
        assertEquals("1", prefs().getString("platform", null));
    }

    @Test
    public void qqLoginOfANewAccountAsksForAPhone() throws Exception {
        UMShareAPI.setAccount(SHARE_MEDIA.QQ, "qq-1", null, "QQ名", "");
        LoginAndRegister a = open(LoginAndRegister.class);
        click(page(a, R.id.loginButton), R.id.loginByQQ);
        // A QQ account with no bound user goes to BindPhone, which receives its uid and platform
        // 3.
        Intent bind = started(a, BindPhone.class);
        assertEquals("qq-1", bind.getStringExtra("UID"));
        assertEquals(3, bind.getIntExtra("platform", -1));
        assertNull(UserInfo.USER_ID);
    }

    @Test
    public void cancelledAuthorizationSaysSo() throws Exception {
        LoginAndRegister a = open(LoginAndRegister.class);
        // With no QQ account set up in this test, the authorization ends as cancelled.
        click(page(a, R.id.loginButton), R.id.loginByQQ);
        toast("授权取消");
    }
}
