/*
 * Checks the channel-ordering screen's cap of twelve chosen channels and that a failed save keeps
 * the screen open. Thirteen type-2 categories are stored: twelve start chosen and the thirteenth
 * is offered in the add grid.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.widget.GridView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CategoryOrderTest extends BackendTest {

    @Test
    public void atMostTwelveChannelsAndARefusedSaveKeepsTheScreen() throws Exception {
        for (int i = 1; i <= 13; i++) {
            // Channel 1 gets the "sticky" key and the rest "isDefault"; the value is "1" for
            // channels 1 to 12 and "0" for 13, so only channel 13 starts unchosen.
            store.add("categories", new JSONObject().put("categoryId", "" + i).put("name", "频道" + i).put("type", "2")
                    .put(i == 1 ? "sticky" : "isDefault", i < 13 ? "1" : "0"));
        }
        // This user id has no row in the store's users table.
        UserInfo.USER_ID = "999";
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CategoryOrder.class)
                .putExtra("where", "NewsShow_Tab1").putExtra("type", "2");
        CategoryOrder order = Robolectric.buildActivity(CategoryOrder.class, i).setup().get();
        GridView chosen = order.findViewById(R.id.dragGridView);
        GridView more = order.findViewById(R.id.addGridView);
        waitFor(() -> chosen.getAdapter().getCount() == 12 && more.getAdapter().getCount() == 1);

        more.performItemClick(more.getAdapter().getView(0, null, more), 0, 0);
        assertEquals("最多添加12个频道~", ShadowToast.getTextOfLatestToast());
        assertEquals(12, chosen.getAdapter().getCount());

        // Taps the twelfth chosen channel, then saves; the save is refused, the screen stays and
        // no userChannels row is written.
        chosen.performItemClick(chosen.getAdapter().getView(11, null, chosen), 11, 0);
        order.findViewById(R.id.lastButton).performClick();
        toast("保存失败");
        assertFalse(order.isFinishing());
        assertTrue(store.table("userChannels").isEmpty());
    }
}
