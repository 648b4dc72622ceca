/*
 * Robolectric tests of the NewsShow section screen, reached by tapping tiles on Main. data() seeds
 * categories, one article and two video categories, then builds Main. Each test taps a tile, takes
 * the NewsShow it started with next(), and waits for its tab bar and list to load. tabs() joins
 * the tab labels with single spaces, so a whole bar can be compared as one string.
 */
package com.belvaren.zscj.activities;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NewsShowTest extends BackendTest {

    /**
     * Built last in data(), so the seeded rows already exist when Main starts.
     */
    private Main main;

    @Before
    public void data() throws Exception {
        store.add("categories", new JSONObject().put("categoryId", "1").put("name", "推荐").put("type", "1").put("sticky", "1"));
        store.add("categories", new JSONObject().put("categoryId", "5").put("name", "访惠聚").put("type", "2").put("sticky", "1"));
        // viewNum is empty; the row shows "0" and, after a return from the detail screen, "1".
        store.add("news", new JSONObject().put("newsId", "51").put("categoryId", "5").put("type", "1").put("title", "驻村日记")
                .put("img", "a.jpg").put("viewNum", "").put("createDate", "2026-12-01 09:00"));
        store.add("videoCategories", new JSONObject().put("categoryId", "1").put("categoryName", "直播"));
        store.add("videoCategories", new JSONObject().put("categoryId", "2").put("categoryName", "回放"));
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    private static String tabs(NewsShow show) {
        TabLayout tabs = show.findViewById(R.id.tabLayout);
        StringBuilder b = new StringBuilder();
        // The null check makes tabs() return an empty string while no tabLayout exists, so waitFor
        // keeps polling instead of throwing.
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            b.append(tabs.getTabAt(i).getText()).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void sectionWithoutTabBarShowsItsTitleChannelsAndRows() throws Exception {
        main.findViewById(R.id.area44).performClick();
        NewsShow show = next(main, NewsShow.class);
        // The area44 tile hides the radio group and shows the section title instead.
        assertEquals(View.GONE, show.findViewById(R.id.group).getVisibility());
        assertEquals(View.VISIBLE, show.findViewById(R.id.tv_fanghuiju).getVisibility());
        waitFor(() -> tabs(show).equals("访惠聚"));
        ListView list = show.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("驻村日记", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("0", ((TextView) row.findViewById(R.id.scanNum)).getText().toString());
        row.performClick();
        android.content.Intent detail = org.robolectric.Shadows.shadowOf(show).getNextStartedActivity();
        assertEquals("51", detail.getStringExtra("newsId"));
        // A RESULT_OK carrying position 0 bumps the shown view count of row 0 from 0 to 1 without
        // reloading.
        org.robolectric.Shadows.shadowOf(show).receiveResult(detail, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("position", 0));
        assertEquals("1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.scanNum)).getText().toString());
        show.findViewById(R.id.lastButton).performClick();
        assertTrue(show.isFinishing());
    }

    @Test
    public void liveTileOpensTheLiveCategoriesAndTheNewsTabShowsNewsChannels() throws Exception {
        main.findViewById(R.id.area21).performClick();
        NewsShow show = next(main, NewsShow.class);
        // The area21 tile shows the radio group with tab2 checked, and its tab bar lists the two
        // video categories in order.
        assertEquals(View.VISIBLE, show.findViewById(R.id.group).getVisibility());
        assertTrue(((RadioButton) show.findViewById(R.id.tab2)).isChecked());
        waitFor(() -> tabs(show).equals("直播 回放"));
        show.findViewById(R.id.tab1).performClick();
        // The "tab1" fragment exists only after the click, so its presence is checked before its
        // view is read.
        waitFor(() -> show.getSupportFragmentManager().findFragmentByTag("tab1") != null
                && ((TabLayout) show.getSupportFragmentManager().findFragmentByTag("tab1").getView().findViewById(R.id.tabLayout)).getTabCount() == 1);
        TabLayout news = show.getSupportFragmentManager().findFragmentByTag("tab1").getView().findViewById(R.id.tabLayout);
        assertEquals("推荐", news.getTabAt(0).getText().toString());
    }

    @Test
    public void channelsChosenFromTheNewsTabShowOnReturn() throws Exception {
        // Category 6 has isDefault "0", so it is the single channel offered in the add grid; the
        // logged-in user is the one who picks it.
        store.add("categories", new JSONObject().put("categoryId", "6").put("name", "驻村").put("type", "2").put("isDefault", "0"));
        UserInfo.USER_ID = user("13800000000", "123456").getString("userId");
        main.findViewById(R.id.area44).performClick();
        // Keeps the controller so the screen can be paused and resumed after CategoryOrder
        // finishes.
        ActivityController<NewsShow> c = Robolectric.buildActivity(NewsShow.class, started(main, NewsShow.class)).setup();
        NewsShow show = c.get();
        waitFor(() -> tabs(show).equals("访惠聚"));
        show.findViewById(R.id.more).performClick();
        CategoryOrder order = next(show, CategoryOrder.class);
        GridView more = order.findViewById(R.id.addGridView);
        waitFor(() -> more.getAdapter().getCount() == 1);
        more.performItemClick(more.getAdapter().getView(0, null, more), 0, 0);
        order.findViewById(R.id.lastButton).performClick();
        waitFor(order::isFinishing);
        // The pause and resume cycle makes the screen show the newly chosen channel after the
        // first one.
        c.pause().resume();
        waitFor(() -> tabs(show).equals("访惠聚 驻村"));
    }
}
