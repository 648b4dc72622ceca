/*
 * Tests the news channels under the main screen's second bottom tab. Each test starts from three
 * channels, one sticky, one default and one other, plus a banner and nine news rows in channel 1.
 * The tests check that the sticky and default channels become tabs and that the list shows a
 * banner header above eight rows, with the ninth loaded on demand. They also check that an empty
 * channel list leaves no tabs, and that a user's choice saved in the channel manager changes the
 * tabs after a resume. Load-more and refresh are called directly on the listener kept in
 * PullToRefreshLayout's private mListener field, read by reflection.
 */
package com.belvaren.zscj.fragments;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.CategoryOrder;
import com.belvaren.zscj.activities.Main;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Main2_Tab1Test extends BackendTest {

    @Before
    public void data() throws Exception {
        // The third argument names the flag set to "1". The sticky and isDefault channels appear
        // as the tabs 推荐 本地, while the other one does not.
        channel("1", "推荐", "sticky");
        channel("2", "本地", "isDefault");
        channel("3", "文化", "other");
        store.add("banners", new JSONObject().put("categoryId", "1").put("img", "b.jpg").put("linkUrl", "").put("title", "本地要闻"));
        for (int i = 1; i <= 9; i++) {
            // Ids run 101 to 109 and dates run 2026-12-01 to 2026-12-09, so 新闻9 is the newest and
            // shows as the first row after the header.
            store.add("news", new JSONObject().put("newsId", "10" + i).put("categoryId", "1").put("type", "1")
                    .put("title", "新闻" + i).put("img", "a.jpg").put("viewNum", "1").put("createDate", "2026-12-0" + i + " 09:00"));
        }
    }

    private void channel(String id, String name, String flag) throws Exception {
        store.add("categories", new JSONObject().put("categoryId", id).put("name", name).put("type", "1").put(flag, "1"));
    }

    /**
     * Joins the tab titles with single spaces and trims the trailing one, giving an empty string
     * when there are no tabs.
     */
    private static String tabs(Main main) {
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            b.append(tabs.getTabAt(i).getText()).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void channelTabsShowBannerAndRowsAndLoadMore() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_bottom_button_second).performClick();
        waitFor(() -> main.findViewById(R.id.tabLayout) != null && tabs(main).equals("推荐 本地"));
        ListView list = main.findViewById(R.id.listView);
        // 1 + 8 is the banner header plus the first page of eight news rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 8);
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("新闻9", ((android.widget.TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString());

        PullToRefreshLayout refresher = main.findViewById(R.id.refresher);
        // mListener is private, so it is read by reflection; renaming the field would break this
        // test.
        Field listener = PullToRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((PullToRefreshLayout.OnRefreshListener) listener.get(refresher)).onLoadMore(refresher);
        // The ninth news row arrives with the second page.
        waitFor(() -> list.getAdapter().getCount() == 1 + 9);

        // A refresh that brings another banner shows it in the banner already at the top.
        store.add("banners", new JSONObject().put("categoryId", "1").put("img", "c.jpg").put("linkUrl", "").put("title", "文化要闻"));
        ((PullToRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh(refresher);
        // A refresh brings the list back to one page of eight, and the banner's pager holds two
        // pages, one per stored banner.
        ViewPager pages = (ViewPager) ((ViewGroup) list.findViewById(R.id.banner)).getChildAt(0);
        waitFor(() -> list.getAdapter().getCount() == 1 + 8 && pages.getChildCount() == 2);
    }

    @Test
    public void noChannelsShowNoTabs() throws Exception {
        // With the categories table emptied, the tab layout still appears but has no tabs.
        store.table("categories").clear();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_bottom_button_second).performClick();
        waitFor(() -> main.findViewById(R.id.tabLayout) != null);
        // the test ends only once the empty channel list has been shown
        assertEquals("", tabs(main));
    }

    @Test
    public void channelManagerSavesTheChoiceAndTheTabsFollow() throws Exception {
        JSONObject me = user("13900000001", "secret1");
        // Setting the static user id makes the channel choice get saved under this user.
        UserInfo.USER_ID = me.getString("userId");
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        Main main = c.get();
        waitFor(() -> main.findViewById(R.id.main_bottom_button_second) != null);
        main.findViewById(R.id.main_bottom_button_second).performClick();
        waitFor(() -> main.findViewById(R.id.tabLayout) != null && tabs(main).equals("推荐 本地"));
        main.findViewById(R.id.more).performClick();
        CategoryOrder order = next(main, CategoryOrder.class);
        GridView chosen = order.findViewById(R.id.dragGridView);
        GridView more = order.findViewById(R.id.addGridView);
        // Two chosen channels (推荐 and 本地) and one more (文化) to start.
        waitFor(() -> chosen.getAdapter().getCount() == 2 && more.getAdapter().getCount() == 1);

        // Adding 文化 makes three chosen channels. The count is back to two after the next two
        // clicks, and the tabs end as 推荐 文化, so the sticky 推荐 stays.
        more.performItemClick(more.getAdapter().getView(0, null, more), 0, 0);
        chosen.performItemClick(chosen.getAdapter().getView(0, null, chosen), 0, 0);
        chosen.performItemClick(chosen.getAdapter().getView(1, null, chosen), 1, 0);
        assertEquals(2, chosen.getAdapter().getCount());
        order.onBackPressed();
        waitFor(order::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        JSONObject saved = store.find("userChannels", "userId", me.getString("userId"));
        assertEquals("1", saved.getString("type"));
        // Saved with type 1, and idStr lists only channel 3; the sticky channel is not among the
        // saved ids.
        assertEquals("3", saved.getString("idStr"));

        // Pause and resume make the main screen show the saved choice in its tabs.
        c.pause().resume();
        waitFor(() -> tabs(main).equals("推荐 文化"));
    }
}
