/*
 * Tests resetting a password by SMS on FindPassword, then logging in with the new one, plus the
 * checks that refuse a wrong code, a short or mismatched password and a changed phone. The helpers
 * open, type, click, smsCode, toast and started come from AccountBase.
 */
package com.belvaren.zscj.activities;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FindPasswordTest extends AccountBase {

    @Test
    public void newPasswordBySmsThenLogsIn() throws Exception {
        String id = user("13900000001", "old111").getString("userId");
        FindPassword a = open(FindPassword.class);
        type(a, R.id.inputPhone, "13900000001");
        click(a, R.id.getCode);
        // smsCode reads the code the backend sent to this phone.
        type(a, R.id.inputCode, smsCode("13900000001"));
        type(a, R.id.inputNewPwd, "new222");
        type(a, R.id.inputPwdAgain, "new222");
        click(a, R.id.confirmButton);
        toast("设置成功");
        waitFor(a::isFinishing);
        // The store's password is replaced only after every check passes.
        assertEquals("new222", store.find("users", "userId", id).getString("pwd"));

        LoginAndRegister login = open(LoginAndRegister.class);
        LoginAndRegisterTest.logIn(login, "13900000001", "new222");
        started(login, Main.class);
        assertEquals(id, UserInfo.USER_ID);
    }

    @Test
    public void checksCodePasswordsAndThePhoneTheCodeWentTo() throws Exception {
        user("13900000001", "old111");
        FindPassword a = open(FindPassword.class);
        type(a, R.id.inputPhone, "13900000001");
        click(a, R.id.getCode);
        String code = smsCode("13900000001");
        type(a, R.id.inputCode, "x");
        click(a, R.id.confirmButton);
        toast("验证码不正确");
        type(a, R.id.inputCode, code);
        type(a, R.id.inputNewPwd, "new2");
        click(a, R.id.confirmButton);
        // "new2" has 4 characters, under the 6-character minimum.
        toast("密码长度不得小于6位");
        type(a, R.id.inputNewPwd, "new222");
        type(a, R.id.inputPwdAgain, "new333");
        click(a, R.id.confirmButton);
        toast("两次新密码输入不一致");
        type(a, R.id.inputPwdAgain, "new222");
        // The code is valid only for the phone it was sent to.
        type(a, R.id.inputPhone, "13900000009");
        click(a, R.id.confirmButton);
        toast("请填写获取到验证码的手机号");
        assertFalse(a.isFinishing());
        // None of the refused attempts changed the stored password.
        assertEquals("old111", store.find("users", "mobile", "13900000001").getString("pwd"));
    }
}
