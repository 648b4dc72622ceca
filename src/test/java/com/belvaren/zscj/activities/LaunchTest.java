/*
 * Tests where the launch screen goes next: Main as a guest or when the server is down, Main after
 * a silent login from saved credentials, the ad screen when ads exist, and BindPhone for an
 * unbound third-party account. Saved state is the preference pairs loginName and password, or
 * platform and uid.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LaunchTest extends AccountBase {

    @Test
    public void guestGoesToMain() throws Exception {
        started(open(Launch.class), Main.class);
        assertNull(UserInfo.USER_ID);
    }

    @Test
    public void unreachableServerStillOpensMain() throws Exception {
        backend.stop();
        started(open(Launch.class), Main.class);
    }

    @Test
    public void savedPasswordLogsInSilently() throws Exception {
        String id = user("13900000001", "secret1").getString("userId");
        // commit writes the preferences synchronously, before the activity reads them.
        prefs().edit().putString("loginName", "13900000001").putString("password", "secret1").commit();
        started(open(Launch.class), Main.class);
        assertEquals(id, UserInfo.USER_ID);
    }

    @Test
    public void wrongSavedPasswordGoesOnAsGuest() throws Exception {
        user("13900000001", "secret1");
        prefs().edit().putString("loginName", "13900000001").putString("password", "old111").commit();
        Launch a = open(Launch.class);
        started(a, Main.class);
        // A rejected saved password still opens Main, with a toast and no user set.
        toast("用户名或密码错误");
        assertNull(UserInfo.USER_ID);
    }

    @Test
    public void adsOpenTheAdScreen() throws Exception {
        store.add("ads", new JSONObject().put("img", "ad1.jpg").put("url", "www.a.example/1"));
        store.add("ads", new JSONObject().put("img", "ad2.jpg").put("url", "www.a.example/2"));
        // The ad screen receives the image names and links as two lists in store order.
        Intent ads = started(open(Launch.class), AdvertisementShow.class);
        assertEquals(Arrays.asList("ad1.jpg", "ad2.jpg"), ads.getStringArrayListExtra("adData"));
        assertEquals(Arrays.asList("www.a.example/1", "www.a.example/2"), ads.getStringArrayListExtra("adUrl"));
    }

    @Test
    public void savedThirdPartyAccountLogsIn() throws Exception {
        String id = userWith("13900000002", "wxUID", "union-1").getString("userId");
        // Platform "2" is the one matched against the user's wxUID.
        prefs().edit().putString("platform", "2").putString("uid", "union-1").commit();
        started(open(Launch.class), Main.class);
        assertEquals(id, UserInfo.USER_ID);
    }

    @Test
    public void unboundThirdPartyAccountBindsAPhoneThenLogsIn() throws Exception {
        // Platform "3" with a uid that no user has bound.
        prefs().edit().putString("platform", "3").putString("uid", "qq-7").commit();
        Launch a = open(Launch.class);
        Intent toBind = started(a, BindPhone.class);
        // Main lies beneath, for a user who leaves the binding.
        started(a, Main.class);
        BindPhone bind = open(toBind, BindPhone.class);
        type(bind, R.id.inputPhone, "13900000003");
        click(bind, R.id.getCode);
        type(bind, R.id.inputCode, smsCode("13900000003"));
        click(bind, R.id.bindButton);
        started(bind, Main.class);
        // Binding creates a user carrying the QQ uid and logs it in.
        assertEquals(store.find("users", "qqUID", "qq-7").getString("userId"), UserInfo.USER_ID);
    }
}
