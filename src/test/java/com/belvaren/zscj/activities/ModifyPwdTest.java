/*
 * Checks the password-change screen end to end. A correct change is written to the stored user,
 * sends the user on to login, and the new password then logs in. Bad input is refused with a toast
 * at each check and leaves the stored password unchanged.
 */
package com.belvaren.zscj.activities;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ModifyPwdTest extends AccountBase {

    @Test
    public void changePasswordThenLogInWithTheNewOne() throws Exception {
        String id = user("13900000001", "old111").getString("userId");
        UserInfo.USER_ID = id;
        ModifyPwd a = open(ModifyPwd.class);
        type(a, R.id.inputOldPwd, "old111");
        type(a, R.id.inputNewPwd, "new222");
        type(a, R.id.inputPwdAgain, "new222");
        click(a, R.id.modifyButton);
        toast("修改成功");
        started(a, LoginAndRegister.class);
        assertEquals("new222", store.find("users", "userId", id).getString("pwd"));

        // Clearing USER_ID makes the login screen start logged out, so the following login is what
        // sets it again to the same id.
        UserInfo.USER_ID = null;
        LoginAndRegister login = open(LoginAndRegister.class);
        LoginAndRegisterTest.logIn(login, "13900000001", "new222");
        started(login, Main.class);
        assertEquals(id, UserInfo.USER_ID);
    }

    @Test
    public void refusesMissingFieldsMismatchAndWrongOldPassword() throws Exception {
        UserInfo.USER_ID = user("13900000001", "old111").getString("userId");
        ModifyPwd a = open(ModifyPwd.class);
        // Only the new password is filled at first, so the incomplete-input toast fires. Each
        // later step fills one more field to reach the next check: the mismatch is reported before
        // the wrong old password is.
        type(a, R.id.inputNewPwd, "new222");
        click(a, R.id.modifyButton);
        toast("输入不完整");
        type(a, R.id.inputOldPwd, "bad111");
        type(a, R.id.inputPwdAgain, "new333");
        click(a, R.id.modifyButton);
        toast("两次新密码输入不一致");
        type(a, R.id.inputPwdAgain, "new222");
        click(a, R.id.modifyButton);
        toast("原密码输入不正确");
        assertEquals("old111", store.find("users", "mobile", "13900000001").getString("pwd"));
    }
}
