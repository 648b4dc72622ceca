/*
 * Checks that sharing the app from the recommend page pays the daily gift only once. With a gift
 * of 5 coins at once per day, the first share credits 5 coins and records an integral row. A
 * second share the same day gets the no-reward toast and leaves the balance at 5.
 */
package com.belvaren.zscj.activities;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.belvaren.zscj.activities.ClassRoomTest.share;
import static org.junit.Assert.assertEquals;

public class RecommendTest extends BackendTest {

    @Test
    public void sharingTheAppEarnsTheDailyRewardOnce() throws Exception {
        store.add("shareGift", new JSONObject().put("gold", 5).put("timesPerDay", 1));
        UserInfo.USER_ID = user("13900000001", "pw").getString("userId");
        Recommend page = (Recommend) MyGradeTest.fromAccountTab(R.id.tv_recommend, Recommend.class);
        // waitFor polls this row's goldCoins, so the check depends on find returning the row that
        // the backend updates.
        JSONObject me = store.find("users", "userId", UserInfo.USER_ID);

        page.findViewById(R.id.recommend_share).performClick();
        share(R.id.wx);
        waitFor(() -> "5".equals(me.getString("goldCoins")));
        assertEquals("WEIXIN 分享成功啦", ShadowToast.getTextOfLatestToast());
        assertEquals("3", store.where("integrals", "userId", UserInfo.USER_ID).get(0).getString("type"));

        page.findViewById(R.id.recommend_share).performClick();
        share(R.id.sina);
        toast("暂无奖励！");
        assertEquals("5", me.getString("goldCoins"));
    }
}
