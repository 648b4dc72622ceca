/*
 * Checks buying make-up sign-in cards from the sign-in screen. A user with a 2.50 balance and a
 * sign-in today opens the buy screen, raises the quantity once and buys. The test then checks the
 * balance, the card count and the refreshed sign-in screen, and finally that a second purchase
 * with too little money left is refused and changes nothing.
 */
package com.belvaren.zscj.activities;

import android.widget.TextView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BuyRetroactiveCardTest extends BackendTest {

    @Test
    public void cardsArePaidFromBalanceAndTooLittleBalanceIsRefused() throws Exception {
        // 2.50 less 0.50 left after two cards means each card costs 1.00, so the remaining 0.50
        // cannot pay for even one in the second attempt.
        JSONObject me = user("13900000001", "secret1").put("balance", "2.50");
        UserInfo.USER_ID = me.getString("userId");
        // Today's date, formatted as yyyy-MM-dd, gives the sign-in screen a record for today to
        // load.
        store.add("signIns", new JSONObject().put("userId", UserInfo.USER_ID)
                .put("createDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        MySignin signin = Robolectric.buildActivity(MySignin.class).setup().get();
        TextView cards = signin.findViewById(R.id.card_num);
        waitFor(() -> cards.getText().toString().equals("您还有0张补签卡"));
        signin.findViewById(R.id.retroactive_card).performClick();

        BuyRetroactiveCard a = next(signin, BuyRetroactiveCard.class);
        a.findViewById(R.id.plus).performClick();
        a.findViewById(R.id.buy).performClick();
        waitFor(a::isFinishing);
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0.50", me.getString("balance"));
        assertEquals("0.50", UserInfo.myBalance);
        assertEquals("2", me.getString("retroactiveCard"));
        // Delivers the buy screen's result to the sign-in screen by hand, with result code 0,
        // after which its card count reads 2.
        shadowOf(signin).receiveResult(shadowOf(signin).getNextStartedActivityForResult().intent, 0, null);
        waitFor(() -> cards.getText().toString().equals("您还有2张补签卡"));

        // A fresh buy screen with its default quantity, which the 0.50 balance cannot cover.
        BuyRetroactiveCard again = Robolectric.buildActivity(BuyRetroactiveCard.class).setup().get();
        again.findViewById(R.id.buy).performClick();
        toast("余额不足，请先充值");
        assertTrue(!again.isFinishing());
        assertEquals("0.50", me.getString("balance"));
        assertEquals("2", me.getString("retroactiveCard"));
    }
}
