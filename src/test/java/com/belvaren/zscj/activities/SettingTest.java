/*
 * Tests the Setting screen using the account helpers of AccountBase. Logging out must reset the
 * static login flags, drop the stored password and uid and open LoginAndRegister, so a later
 * Launch goes to Main as a guest. The About row must render its HTML content as plain text. The
 * version row must toast when the stored version equals the running one and show an update dialog
 * for a newer one.
 */
package com.belvaren.zscj.activities;

import android.app.AlertDialog;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AccountBase {

    @Test
    public void logOutMakesTheNextStartAGuest() throws Exception {
        UserInfo.USER_ID = userWith("13900000001", "wxUID", "union-1").getString("userId");
        // Stores credentials as a returning login would, so the test can check which of them
        // logout removes.
        prefs().edit().putString("loginName", "13900000001").putString("password", "secret1")
                .putString("platform", "2").putString("uid", "union-1").commit();
        // Both flags start true so the assertions after exit show that logout cleared them.
        UserInfo.USER_IS_VOLUNTEER = UserInfo.COMPLATE_INFO = true;
        Setting a = open(Setting.class);
        assertEquals("当前版本号为:V1.0", text(a, R.id.text_now_version));
        click(a, R.id.exit);
        started(a, LoginAndRegister.class);
        assertNull(UserInfo.USER_ID);
        assertFalse(UserInfo.USER_IS_VOLUNTEER || UserInfo.COMPLATE_INFO);
        // Only password and uid are checked; loginName is left unasserted.
        assertNull(prefs().getString("password", null));
        assertNull(prefs().getString("uid", null));

        // With no stored password, Launch goes straight to Main and no user id is set.
        started(open(Launch.class), Main.class);
        assertNull(UserInfo.USER_ID);
    }

    @Test
    public void aboutUsAndMessagesOpen() throws Exception {
        store.add("about", new JSONObject().put("content", "<b>关于</b>掌上昌吉"));
        Setting a = open(Setting.class);
        click(a, R.id.my_message);
        started(a, MyMessage.class);
        click(a, R.id.about_us);
        final AboutUs about = open(started(a, AboutUs.class), AboutUs.class);
        // The HTML tags are expected to be gone, leaving only the visible text.
        waitFor(() -> text(about, R.id.content).equals("关于掌上昌吉"));
    }

    @Test
    public void versionRowSaysLatestOrOffersTheUpdate() throws Exception {
        // Version 1.0 matches the V1.0 shown on the screen, so the check answers with the
        // latest-version toast.
        store.add("versions", new JSONObject().put("version", "1.0").put("msg", "").put("url", ""));
        Setting a = open(Setting.class);
        click(a, R.id.version_update);
        toast("当前已是最新版本！");

        store.add("versions", new JSONObject().put("version", "1.1").put("msg", "新版").put("url", backend.url() + "app.apk"));
        click(a, R.id.version_update);
        // The dialog arrives after the backend reply, hence the wait; its title shows the check
        // used the 1.1 row.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本1.1", shadowOf(offer).getTitle().toString());
    }
}
