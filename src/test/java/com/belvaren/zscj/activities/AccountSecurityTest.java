/*
 * Tests the account security screen's third-party bind labels and its unbind and bind flows
 * against the store. openLoaded creates a user with a wxUID, makes it the current user and waits
 * for its phone number to show. Tests then click a bind row, confirm or complete the flow, and
 * check both the label and the stored row me.
 */
package com.belvaren.zscj.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class AccountSecurityTest extends AccountBase {

    /**
     * The live user row in the store: tests edit it to change what the backend sees and read it to
     * check what the backend changed.
     */
    JSONObject me;

    AccountSecurity openLoaded() throws Exception {
        me = userWith("13900000001", "wxUID", "union-1");
        UserInfo.USER_ID = me.getString("userId");
        final AccountSecurity a = open(AccountSecurity.class);
        // Waiting for the phone number shows the user's data has arrived before any bind label is
        // read.
        waitFor(() -> text(a, R.id.phoneShow).equals("13900000001"));
        return a;
    }

    static void confirmUnbind() {
        // Clicks the positive button of the most recently shown alert dialog, so it must follow
        // directly on the click that opens the confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsBindStatesAndUnbinds() throws Exception {
        final AccountSecurity a = openLoaded();
        assertEquals("已绑定", text(a, R.id.ifBindWXShow));
        assertEquals("未绑定", text(a, R.id.ifBindWBShow));
        assertEquals("未绑定", text(a, R.id.ifBindQQShow));
        click(a, R.id.toReBindWeiXin);
        confirmUnbind();
        toast("成功解除绑定");
        assertEquals("未绑定", text(a, R.id.ifBindWXShow));
        // The unbind must also have removed wxUID from the stored row.
        assertFalse(me.has("wxUID"));
    }

    @Test
    public void unbindRefusedByTheServerSaysSo() throws Exception {
        AccountSecurity a = openLoaded();
        // wxUID is removed from the stored row only after the screen has loaded, so the screen
        // still shows bound while the backend refuses the unbind; the label must stay unchanged.
        me.remove("wxUID");
        click(a, R.id.toReBindWeiXin);
        confirmUnbind();
        toast("未能成功解除绑定,请重试");
        assertEquals("已绑定", text(a, R.id.ifBindWXShow));
    }

    @Test
    public void bindingQqGoesThroughBindPhone() throws Exception {
        // A QQ account with uid qq-5 is set before the screen opens, so clicking the QQ row finds
        // it and hands on to BindPhone with the user's mobile.
        UMShareAPI.setAccount(SHARE_MEDIA.QQ, "qq-5", null, "QQ名", "");
        AccountSecurity a = openLoaded();
        click(a, R.id.toReBindQQ);
        Intent toBind = started(a, BindPhone.class);
        assertEquals("13900000001", toBind.getStringExtra("mobile"));

        BindPhone bind = BindPhoneTest.openFrom(toBind);
        click(bind, R.id.getCode);
        // The code is read from the sms rows the backend stored after getCode was clicked.
        type(bind, R.id.inputCode, smsCode("13900000001"));
        click(bind, R.id.bindButton);
        waitFor(bind::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        assertEquals("qq-5", me.getString("qqUID"));

        // Robolectric does not pass BindPhone's result back by itself; receiveResult hands it to
        // AccountSecurity, which then updates the QQ label.
        shadowOf(a).receiveResult(toBind, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
        assertEquals("已绑定", text(a, R.id.ifBindQQShow));
    }
}
