/*
 * Tests the home fragment of the main screen against seeded categories, one banner, a normal and a
 * special news item, and one vote. Each test opens Main through open(), which first tears down any
 * earlier controller so only the newest screen is driven. Started intents are read through
 * started(), which also checks the target class. The tests cover the banner, hot news and vote
 * tiles, the web and section shortcut tiles, and the login prompt a guest gets compared with the
 * screens a logged-in user reaches.
 */
package com.belvaren.zscj.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.BannerImgWebShow;
import com.belvaren.zscj.activities.FindToShow;
import com.belvaren.zscj.activities.LoginAndRegister;
import com.belvaren.zscj.activities.Main;
import com.belvaren.zscj.activities.NewsDetailInfo;
import com.belvaren.zscj.activities.NewsShow;
import com.belvaren.zscj.activities.SpecialSubject;
import com.belvaren.zscj.activities.VoteInfo;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Main_1Test extends BackendTest {

    /**
     * The screen most recently opened; started() reads its intents from this field.
     */
    private Main main;

    @Before
    public void data() throws Exception {
        store.add("categories", new JSONObject().put("categoryId", "1").put("name", "推荐").put("type", "1").put("sticky", "1"));
        // A banner with an empty categoryId, which the home page still shows. Its link and share
        // text are carried to the banner web screen.
        store.add("banners", new JSONObject().put("categoryId", "").put("img", "b.jpg")
                .put("linkUrl", "https://example.org/spring").put("title", "春耕").put("shareDescription", "看春耕"));
        store.add("news", new JSONObject().put("newsId", "11").put("categoryId", "1").put("type", "1")
                .put("title", "春耕忙").put("img", "a.jpg").put("viewNum", "10").put("createDate", "2026-12-01 09:00"));
        // Type 3 news opens SpecialSubject rather than NewsDetailInfo.
        store.add("news", new JSONObject().put("newsId", "12").put("categoryId", "1").put("type", "3")
                .put("title", "学习专题").put("img", "s.jpg").put("viewNum", "5").put("createDate", "2026-12-02 09:00"));
        store.add("votes", new JSONObject().put("voteId", "31").put("title", "最美乡村").put("img", "v.jpg"));
    }

    /**
     * Kept so the next open() can pause, stop and destroy the previous screen.
     */
    private ActivityController<Main> controller;

    private Main open() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(Main.class).setup();
        return main = controller.get();
    }

    /**
     * Takes the next started intent and fails the test if there is none or it targets another
     * class.
     */
    private Intent started(Class<?> cls) {
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsBannerHotNewsAndVotesThatOpenTheirScreens() throws Exception {
        open();
        LinearLayout votes = main.findViewById(R.id.voteLayout);
        waitFor(() -> votes.getChildCount() == 2);
        ListView hots = main.findViewById(R.id.allHots);
        View row = hots.getAdapter().getView(0, null, hots);
        assertEquals("春耕忙", text(row, R.id.title));
        assertEquals("10", text(row, R.id.scanNum));

        row.performClick();
        Intent detail = started(NewsDetailInfo.class);
        assertEquals("11", detail.getStringExtra("newsId"));
        // Returning from the detail screen with position 0 raises that row's view count from 10 to
        // 11.
        shadowOf(main).receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("position", 0));
        assertEquals("11", text(hots.getAdapter().getView(0, null, hots), R.id.scanNum));

        hots.getAdapter().getView(1, null, hots).performClick();
        assertEquals("12", started(SpecialSubject.class).getStringExtra("newsId"));
        votes.getChildAt(0).performClick();
        assertEquals("31", started(VoteInfo.class).getStringExtra("voteId"));
        // The banner's first child is its pager, and clicking its first page opens the banner's
        // link.
        ViewGroup pager = (ViewGroup) ((ViewGroup) main.findViewById(R.id.banner)).getChildAt(0);
        pager.getChildAt(0).performClick();
        Intent banner = started(BannerImgWebShow.class);
        assertEquals("https://example.org/spring", banner.getStringExtra("linkUrl"));
        assertEquals("看春耕", banner.getStringExtra("shareDescription"));
    }

    @Test
    public void webTilesOpenTheirPageAndSectionTilesSwitchToTheServicesTab() throws Exception {
        open();
        ViewGroup tiles = main.findViewById(R.id.pagerBottom);
        // Waits for at least two tile pages, since the shortcut tiles checked below sit on the
        // second.
        waitFor(() -> tiles.getChildCount() >= 2);
        View page2 = tiles.getChildAt(1);
        page2.findViewById(R.id.area24).performClick();
        Intent web = started(FindToShow.class);
        assertEquals("网上信访", web.getStringExtra("title"));
        // Only the start of the address is checked, not the full URL.
        assertTrue(web.getStringExtra("url").startsWith("http://wsxf."));

        page2.findViewById(R.id.area21).performClick();
        // This tile switches bottom tabs in place, so bottom3 becomes shown and bottom1 hidden.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("bottom3") != null);
        Fragment services = main.getSupportFragmentManager().findFragmentByTag("bottom3");
        assertTrue(services.isAdded() && !services.isHidden());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("bottom1").isHidden());
    }

    @Test
    public void guestIsAskedToLogInAndUserOpensGatedShortcuts() throws Exception {
        open();
        main.findViewById(R.id.linear_sign_main).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前是游客身份，是否去登录?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The login screen is started with ifCanReturn set to true.
        assertTrue(started(LoginAndRegister.class).getBooleanExtra("ifCanReturn", false));

        // With a user id set and the screen reopened, the same shortcuts lead to their screens
        // instead of the login prompt.
        UserInfo.USER_ID = user("13900000001", "secret1").getString("userId");
        open();
        waitFor(() -> main.findViewById(R.id.linear_sign_main) != null);
        main.findViewById(R.id.linear_sign_main).performClick();
        assertEquals("1", started(com.belvaren.zscj.activities.MySignin.class).getStringExtra("isBase"));
        // area21 and area22 are looked up from the screen root, so the first view in the hierarchy
        // with each id is clicked.
        main.findViewById(R.id.area21).performClick();
        Intent live = started(NewsShow.class);
        assertEquals("直播", live.getStringExtra("whichTab"));
        assertEquals("1", live.getStringExtra("typeFang"));
        main.findViewById(R.id.area22).performClick();
        started(com.belvaren.zscj.activities.PublicBenefit.class);
        main.findViewById(R.id.inputSearch).performClick();
        started(com.belvaren.zscj.activities.Search.class);
    }
}
