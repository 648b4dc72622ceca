/*
 * A single Robolectric test that starts from the MyGold grid, taps the first reward tile, and
 * checks that PhysicalBondDetail shows the name, points, address and instructions from the seeded
 * goldItems row. Its rule link must open UseRule showing that row's useDirections.
 */
package com.belvaren.zscj.activities;

import android.widget.GridView;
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

public class PhysicalBondDetailTest extends BackendTest {

    @Test
    public void rewardTileShowsDetailAndItsRules() throws Exception {
        // Initialises the image loader before building screens that show the row's images.
        Define.initImageLoader(RuntimeEnvironment.getApplication());
        UserInfo.USER_ID = user("13900000001", "secret1").getString("userId");
        UserInfo.myCord = "0";
        // The key "physcialName" is spelled as the screen reads it; integral 100 is shown as
        // "100积分".
        store.add("goldItems", new JSONObject().put("vuType", "1").put("physicalClassificationId", "61")
                .put("physcialName", "保温杯").put("merchantsImg", "cup.jpg").put("integral", "100").put("stock", 2)
                .put("endDate", "2099-01-01").put("address", "延安北路1号").put("instructions", "到店领取")
                .put("itemIcon", "a.jpg,b.jpg").put("useDirections", "每人限领一次"));
        MyGold gold = Robolectric.buildActivity(MyGold.class).setup().get();
        GridView grid = gold.findViewById(R.id.gridView_gold);
        // Waits for the grid to get a child view, since its data arrives asynchronously.
        waitFor(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();

        PhysicalBondDetail a = next(gold, PhysicalBondDetail.class);
        TextView price = a.findViewById(R.id.order_gold_number);
        // Waits for the price text as the sign that the detail screen has loaded before the other
        // fields are read.
        waitFor(() -> price.getText().toString().equals("100积分"));
        assertEquals("保温杯", ((TextView) a.findViewById(R.id.title_physical_bond)).getText().toString());
        assertEquals("延安北路1号", ((TextView) a.findViewById(R.id.address_physical)).getText().toString());
        assertEquals("到店领取", ((TextView) a.findViewById(R.id.description)).getText().toString());
        a.findViewById(R.id.user_rule).performClick();
        UseRule rule = next(a, UseRule.class);
        assertEquals("每人限领一次", ((TextView) rule.findViewById(R.id.tv_useRule)).getText().toString());
    }
}
