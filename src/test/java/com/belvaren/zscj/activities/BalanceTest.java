/*
 * Tests the balance screen's top-up and its bills list against the store. In the paid test a
 * shadow replaces Payment.pay so the order is marked paid and the stored balance raised at once;
 * in the other test no shadow is used and the top-up stays unpaid. The unpaid test also opens the
 * bills screen, checks its first page of rows and pulls for the next page.
 */
package com.belvaren.zscj.activities;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.billing.Payment;
import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import java.math.BigDecimal;

import backend.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/**
 * Every test here runs on a screen 2000dp high.
 */
@Config(qualifiers = "h2000dp")
public class BalanceTest extends BackendTest {

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The payment service set to paid: it pays the order and, as its notice to the backend, credits the balance. */
    @Implements(Payment.class)
    public static class PaidPayment {
        /**
         * Static because Robolectric calls the static pay method with no shadow instance; each
         * test that uses the shadow must set it before paying, since pay locks and reads it.
         */
        static Store store;

        @Implementation
        protected static boolean pay(Context context, String payType, String orderNumber, String money) throws Exception {
            // Holds the store's monitor across both updates, so other code that synchronizes on
            // the store sees the order marked paid and the balance raised together.
            synchronized (store) {
                JSONObject o = store.find("orders", "orderNumber", orderNumber).put("payState", "1");
                JSONObject u = store.find("users", "userId", o.getString("userId"));
                // BigDecimal keeps the sums exact: a balance of 1.00 plus a payMoney of 20 or
                // 20.00 gives 21.00, which the screen shows as 21.00元.
                u.put("balance", new BigDecimal(u.getString("balance")).add(new BigDecimal(o.getString("payMoney"))).toPlainString());
            }
            // Returning true reports the payment as successful to the balance screen.
            return true;
        }
    }

    @Test
    @Config(shadows = PaidPayment.class, instrumentedPackages = "com.belvaren.billing")
    public void paidTopUpRaisesBalance() throws Exception {
        PaidPayment.store = store;
        UserInfo.USER_ID = user("13900000001", "secret1").put("balance", "1.00").getString("userId");
        Balance a = Robolectric.buildActivity(Balance.class).setup().get();
        ((EditText) a.findViewById(R.id.recharge_money)).setText("20");
        a.findViewById(R.id.pay_wechat).performClick();
        a.findViewById(R.id.recharge).performClick();
        waitFor(() -> ((TextView) a.findViewById(R.id.balance)).getText().toString().equals("21.00元"));
        assertEquals("支付完成", ShadowToast.getTextOfLatestToast());
        // Choosing pay_wechat before recharging stores the order with payType 2.
        assertEquals("2", store.find("orders", "userId", UserInfo.USER_ID).getString("payType"));
    }

    @Test
    public void unpaidTopUpKeepsBalanceAndBillsArePaged() throws Exception {
        JSONObject me = user("13900000001", "secret1").put("balance", "12.50");
        UserInfo.USER_ID = me.getString("userId");
        // Eight paid orders of 1.00 are seeded, each of type 1 buying one card, with createDate
        // seconds 0 to 7.
        for (int i = 0; i < 8; i++) {
            store.add("orders", new JSONObject().put("orderNumber", "N" + i).put("userId", UserInfo.USER_ID).put("type", "1")
                    .put("cardNum", "1").put("payMoney", "1.00").put("payType", "0").put("payState", "1")
                    .put("createDate", "2026-12-01 10:00:0" + i));
        }
        Balance a = Robolectric.buildActivity(Balance.class).setup().get();
        TextView balance = a.findViewById(R.id.balance);
        waitFor(() -> balance.getText().toString().equals("12.50元"));

        a.findViewById(R.id.recharge).performClick();
        // An empty amount is rejected at once with a toast, before any order is made.
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.recharge_money)).setText("20");
        a.findViewById(R.id.recharge).performClick();
        // Without the shadow the payment does not complete, so the balance is unchanged on screen
        // and in the store.
        toast("支付未完成，余额未变");
        assertEquals("12.50元", balance.getText().toString());
        assertEquals("12.50", me.getString("balance"));

        a.findViewById(R.id.detail).performClick();
        DetailBalance bills = next(a, DetailBalance.class);
        ListView list = bills.findViewById(R.id.listView);
        // The new unpaid top-up brings the user's orders to nine; the first page holds eight and
        // the top row is that new 20.00 top-up.
        waitFor(() -> list.getAdapter().getCount() == 8);
        android.view.View top = list.getAdapter().getView(0, null, list);
        assertEquals("充值订单", text(top, R.id.detail_title));
        assertEquals("充值20.00元", text(top, R.id.detail_pay_thing));
        assertEquals("支付宝支付", text(top, R.id.detail_pay_way));
        assertEquals("未支付", text(top, R.id.detail_order_state));

        // Pulling the refresher by -800 loads the next page, bringing the list to nine rows; the
        // last is a seeded order, shown as buying one card paid from the balance.
        IntegralTest.pull(bills.findViewById(R.id.refresher), -800);
        waitFor(() -> list.getAdapter().getCount() == 9);
        android.view.View last = list.getAdapter().getView(8, null, list);
        assertEquals("购买1张补签卡", text(last, R.id.detail_pay_thing));
        assertEquals("余额支付", text(last, R.id.detail_pay_way));
        assertEquals("已支付", text(last, R.id.detail_order_state));
    }
}
