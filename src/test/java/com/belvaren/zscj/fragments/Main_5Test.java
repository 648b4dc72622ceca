/*
 * Checks the fifth bottom tab, the account page, for a logged-in user and for a guest. openTab
 * builds the main activity, switches to the tab and waits for the name line, which reads the
 * nickname for a known user or the login prompt for a guest. The first test reads the balance,
 * points and vouchers, walks the entries to their screens, and expects a balance reload on return
 * from the balance screen. The second expects zeros for a guest and a dialog that leads to login.
 */
package com.belvaren.zscj.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.Balance;
import com.belvaren.zscj.activities.CardVoucher;
import com.belvaren.zscj.activities.Integral;
import com.belvaren.zscj.activities.LoginAndRegister;
import com.belvaren.zscj.activities.Main;
import com.belvaren.zscj.activities.MyCollection;
import com.belvaren.zscj.activities.MySignin;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Main_5Test extends BackendTest {

    private static String text(Main a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Main openTab(boolean loggedIn) throws Exception {
        Main a = Robolectric.buildActivity(Main.class).setup().get();
        // The tab button is clicked only after the first fragment is attached.
        waitFor(() -> a.getSupportFragmentManager().getFragments().size() > 0);
        a.findViewById(R.id.main_bottom_button_five).performClick();
        waitFor(() -> a.findViewById(R.id.toLoginOrNickName) != null
                && text(a, R.id.toLoginOrNickName).equals(loggedIn ? "小王" : "登录/注册"));
        return a;
    }

    @Test
    public void accountFiguresShowEntriesOpenAndReturnFromBalanceRefreshes() throws Exception {
        // The figures are stored as strings and shown with a unit appended, so "12.50" becomes
        // "12.50元" and "30" becomes "30分".
        JSONObject me = user("13900000001", "secret1").put("userName", "小王").put("balance", "12.50")
                .put("goldCoins", "30").put("cardVoucherNum", "1");
        // This is set before the activity is built, so the tab loads this user.
        UserInfo.USER_ID = me.getString("userId");
        Main a = openTab(true);
        assertEquals("12.50元", text(a, R.id.myBalance));
        assertEquals("30分", text(a, R.id.text_integral));
        assertEquals("1张", text(a, R.id.my_card_voucher));

        // ids and screens are parallel arrays: the entry at index i must start screens[i]. started
        // keeps the last intent, the one for Balance.
        int[] ids = {R.id.tv_sign, R.id.linear_integral, R.id.linear_CardVoucher, R.id.table22, R.id.linear_balance};
        Class<?>[] screens = {MySignin.class, Integral.class, CardVoucher.class, MyCollection.class, Balance.class};
        Intent started = null;
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            started = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        me.put("balance", "32.50");
        // Result code 0 is Activity.RESULT_CANCELED, and the test still expects a reload that
        // shows the 32.50 set just above.
        shadowOf(a).receiveResult(started, 0, null);
        waitFor(() -> text(a, R.id.myBalance).equals("32.50元"));
    }

    @Test
    public void guestSeesZerosAndIsAskedToLogIn() throws Exception {
        Main a = openTab(false);
        assertEquals("0元", text(a, R.id.myBalance));
        a.findViewById(R.id.linear_integral).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前是游客身份，是否去登录?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda store the intent, since captured locals must be
        // effectively final. The start is awaited because it can come after the click returns.
        Intent[] login = new Intent[1];
        waitFor(() -> (login[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(LoginAndRegister.class.getName(), login[0].getComponent().getClassName());
        assertTrue(login[0].getBooleanExtra("ifCanReturn", false));
    }
}
