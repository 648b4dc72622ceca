/*
 * Drives the phone-binding screen that follows a third-party login. Each test opens it with a
 * platform uid and platform number, enters a phone and the SMS code the store issued, then checks
 * either the created or updated user row and the saved login, or the refusal toasts. openFor
 * builds the launch intent and openFrom waits until the loading dialog is gone, so every test
 * starts with the form ready for input.
 */
package com.belvaren.zscj.activities;

import android.app.Dialog;
import android.content.Intent;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class BindPhoneTest extends AccountBase {

    static BindPhone openFor(String uid, int platform) throws Exception {
        // The icon URL extra is put as an explicit null, so the screen opens with no avatar to
        // fetch.
        return openFrom(intent(BindPhone.class).putExtra("UID", uid).putExtra("platform", platform)
                .putExtra("iconUrl", (String) null));
    }

    static BindPhone openFrom(Intent intent) throws Exception {
        BindPhone a = open(intent, BindPhone.class);
        // the loading dialog goes even when there is no avatar to fetch
        final Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        return a;
    }

    @Test
    public void bindingANewQqAccountMakesItAndLogsIn() throws Exception {
        UserInfo.NICK_NAME = "QQ名";
        // Platform 3 pairs with the qqUID column asserted below, as platform 2 pairs with wxUID in
        // the next test.
        BindPhone a = openFor("qq-1", 3);
        type(a, R.id.inputPhone, "13900000004");
        click(a, R.id.getCode);
        type(a, R.id.inputCode, smsCode("13900000004"));
        click(a, R.id.bindButton);
        started(a, Main.class);
        JSONObject u = store.find("users", "qqUID", "qq-1");
        assertEquals("13900000004", u.getString("mobile"));
        assertEquals("QQ名", u.getString("userName"));
        assertEquals(u.getString("userId"), UserInfo.USER_ID);
        // The saved platform reads back as the string "3", though it was passed to the screen as
        // the int 3.
        assertEquals("3", prefs().getString("platform", null));
        assertEquals("qq-1", prefs().getString("uid", null));
    }

    @Test
    public void bindingToAnExistingPhoneAddsThePlatform() throws Exception {
        String id = user("13900000005", "secret1").getString("userId");
        BindPhone a = openFor("union-9", 2);
        type(a, R.id.inputPhone, "13900000005");
        click(a, R.id.getCode);
        type(a, R.id.inputCode, smsCode("13900000005"));
        click(a, R.id.bindButton);
        started(a, Main.class);
        assertEquals("union-9", store.find("users", "userId", id).getString("wxUID"));
        assertEquals(id, UserInfo.USER_ID);
    }

    @Test
    public void bindChecksPhoneAndCode() throws Exception {
        BindPhone a = openFor("qq-1", 3);
        // Twelve digits, one too many, so the code request is refused with the invalid-phone
        // toast.
        type(a, R.id.inputPhone, "139000000041");
        click(a, R.id.getCode);
        toast("请输入合法手机号");
        type(a, R.id.inputPhone, "13900000004");
        click(a, R.id.getCode);
        // Has a code issued for the valid phone, then types the wrong code "x" in its place.
        smsCode("13900000004");
        type(a, R.id.inputCode, "x");
        click(a, R.id.bindButton);
        toast("验证码不正确");
        // No user row holds the QQ uid, so the failed bind created nothing.
        assertNull(store.find("users", "qqUID", "qq-1"));
    }
}
