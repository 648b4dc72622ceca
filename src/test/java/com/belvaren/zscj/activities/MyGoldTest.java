/*
 * Checks the points shop with a top-up card priced at 100 points and stock 3, and a sold-out
 * physical item with stock 0. The sold-out item is refused with a late-arrival toast. With 150
 * points the first card purchase succeeds, leaving 50 points and one voucher. The second purchase
 * is refused for too few points.
 */
package com.belvaren.zscj.activities;

import android.view.View;
import android.widget.GridView;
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

import static org.junit.Assert.assertEquals;

public class MyGoldTest extends BackendTest {

    /**
     * Waits until the list or grid has laid out a child, then finds the view in the first laid-out
     * child, so clicks go to views the screen actually holds.
     */
    private static View row(android.widget.AbsListView list, int id) throws Exception {
        waitFor(() -> list.getChildCount() > 0);
        return list.getChildAt(0).findViewById(id);
    }

    @Test
    public void pointsBuyTopUpCardUntilTooFewAndSoldOutRewardIsLate() throws Exception {
        Define.initImageLoader(RuntimeEnvironment.getApplication());
        JSONObject me = user("13900000001", "secret1").put("goldCoins", "150");
        UserInfo.USER_ID = me.getString("userId");
        // myCord is set to the same 150 as the stored goldCoins, so the screen and the store start
        // in agreement.
        UserInfo.myCord = "150";
        // vuType "1" ends up in the grid and vuType "0" in the card list, as the assertions below
        // read them.
        store.add("goldItems", new JSONObject().put("vuType", "1").put("physicalClassificationId", "61")
                .put("physcialName", "保温杯").put("merchantsImg", "cup.jpg").put("integral", "100")
                .put("stock", 0).put("endDate", "2099-01-01"));
        store.add("goldItems", new JSONObject().put("vuType", "0").put("cardClassificationId", "71")
                .put("denomination", "5").put("integral", "100").put("stock", 3).put("endDate", "2099-01-01"));
        MyGold a = Robolectric.buildActivity(MyGold.class).setup().get();

        ListView cards = a.findViewById(R.id.myListView_gold);
        // The label puts the integral (100) before the denomination (5).
        assertEquals("100积分兑换5元充值卡", ((TextView) row(cards, R.id.text_rechargeable_gold)).getText().toString());
        assertEquals("2099-01-01", ((TextView) a.findViewById(R.id.activity_end_date)).getText().toString());
        GridView grid = a.findViewById(R.id.gridView_gold);
        assertEquals("保温杯", ((TextView) row(grid, R.id.title_activity_gold)).getText().toString());
        row(grid, R.id.btn_exchange).performClick();
        toast("您来晚了！");

        row(cards, R.id.exchange_money).performClick();
        toast("兑换成功！");
        // 150 minus the card's 100 leaves the 50 shown once the purchase is applied.
        waitFor(() -> ((TextView) a.findViewById(R.id.integer_all)).getText().toString().equals("50"));
        assertEquals("1", UserInfo.myCardVoucher);
        assertEquals("5", store.find("vouchers", "userId", UserInfo.USER_ID).getString("denomination"));

        row(cards, R.id.exchange_money).performClick();
        toast("积分不足，请先去赚够积分，再来兑换！");
        // The refused second purchase leaves the user's goldCoins at 50 instead of going below
        // zero.
        assertEquals("50", me.getString("goldCoins"));
    }
}
