/*
 * Tests the card-and-voucher screen, whose three tabs list usable, used and expired vouchers taken
 * from the store. voucher() adds a row for the current user; tab() reads the list inside the i-th
 * fragment and name() the title of a row as its adapter builds it. Each test waits until three
 * fragments exist and the first list has the expected count, since the tabs fill asynchronously.
 * One test shows that a physical voucher with no shop entry is still listed; the other sorts four
 * vouchers, redeems a top-up card and opens a physical voucher's detail.
 */
package com.belvaren.zscj.activities;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class CardVoucherTest extends BackendTest {

    /**
     * vuType "0" shows as a balance top-up card named from its denomination, e.g. "5元余额充值卡";
     * vuType "1" takes its name from the shop entry with the same classification id 61. State "1"
     * puts a voucher in the used tab and an endDate in the past puts it in the expired tab.
     */
    private void voucher(String id, String vuType, String state, String endDate) throws Exception {
        store.add("vouchers", new JSONObject().put("voucherId", id).put("userId", UserInfo.USER_ID).put("vuType", vuType)
                .put("classificationId", "61").put("denomination", "5").put("cardNumber", "SW" + id)
                .put("state", state).put("endDate", endDate));
    }

    private static ListView tab(CardVoucher a, int i) {
        // Fragments are taken in the order the manager holds them, matching the tab order these
        // tests rely on.
        Fragment f = a.getSupportFragmentManager().getFragments().get(i);
        return f.getView().findViewById(R.id.listView);
    }

    private static String name(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.item_name)).getText().toString();
    }

    @Test
    public void voucherWhoseRewardLeftTheShopIsStillListed() throws Exception {
        UserInfo.USER_ID = user("13900000001", "secret1").getString("userId");
        voucher("82", "1", "0", "2099-01-01");
        CardVoucher a = Robolectric.buildActivity(CardVoucher.class).setup().get();
        waitFor(() -> a.getSupportFragmentManager().getFragments().size() == 3 && tab(a, 0).getAdapter() != null
                && tab(a, 0).getAdapter().getCount() == 1);
        // With no shop entry for classification 61 the physical voucher is still listed, with an
        // empty name.
        assertEquals("", name(tab(a, 0), 0));
    }

    @Test
    public void tabsSortVouchersAndTopUpCardAddsToBalance() throws Exception {
        Define.initImageLoader(RuntimeEnvironment.getApplication());
        JSONObject me = user("13900000001", "secret1").put("balance", "1.00").put("cardVoucherNum", "2");
        UserInfo.USER_ID = me.getString("userId");
        store.add("goldItems", new JSONObject().put("vuType", "1").put("physicalClassificationId", "61")
                .put("physcialName", "保温杯").put("merchantsImg", "cup.jpg"));
        voucher("81", "0", "0", "2099-01-01");
        voucher("82", "1", "0", "2099-01-01");
        voucher("83", "1", "1", "2099-01-01");
        // 81 and 82 are usable, 83 is used and 84 expired by its 2000 endDate, so the tabs start
        // at two, one and one.
        voucher("84", "0", "0", "2000-01-01");
        CardVoucher a = Robolectric.buildActivity(CardVoucher.class).setup().get();
        waitFor(() -> a.getSupportFragmentManager().getFragments().size() == 3 && tab(a, 0).getAdapter() != null
                && tab(a, 0).getAdapter().getCount() == 2);
        assertEquals("5元余额充值卡", name(tab(a, 0), 0));
        assertEquals("保温杯", name(tab(a, 0), 1));

        // Tapping the top-up card and confirming adds its 5 to the 1.00 balance, giving 6.00; it
        // also leaves the usable tab and cardVoucherNum drops from 2 to 1.
        tab(a, 0).getAdapter().getView(0, null, tab(a, 0)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "充值成功！".equals(ShadowToast.getTextOfLatestToast()) && tab(a, 0).getAdapter().getCount() == 1
                && "1".equals(UserInfo.myCardVoucher));
        assertEquals("6.00", me.getString("balance"));
        waitFor(() -> "6.00".equals(UserInfo.myBalance));

        ((android.support.v4.view.ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The used tab now counts two: voucher 83 and the top-up card just redeemed.
        waitFor(() -> tab(a, 1).getAdapter() != null && tab(a, 1).getAdapter().getCount() == 2);
        assertEquals("已使用", ((TextView) tab(a, 1).getAdapter().getView(0, null, tab(a, 1)).findViewById(R.id.user_rightNow)).getText().toString());
        ((android.support.v4.view.ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(2);
        waitFor(() -> tab(a, 2).getAdapter() != null && tab(a, 2).getAdapter().getCount() == 1);
        assertEquals("已过期", ((TextView) tab(a, 2).getAdapter().getView(0, null, tab(a, 2)).findViewById(R.id.user_rightNow)).getText().toString());

        // After the top-up, row 0 of the usable tab is voucher 82, whose detail shows its card
        // number SW82.
        tab(a, 0).getAdapter().getView(0, null, tab(a, 0)).performClick();
        PhysicalBondDetail detail = next(a, PhysicalBondDetail.class);
        TextView code = detail.findViewById(R.id.order_gold_number);
        waitFor(() -> code.getText().toString().equals("实物券码：SW82"));
    }
}
