/*
 * Tests the video page under the main screen's second bottom tab. The test seeds videos in two
 * categories, opens the video sub-tab and finds the page fragment whose categoryId argument is
 * "1". It checks that this page lists only that category's videos, that a file video plays from
 * Define.BASE_IMG_ADDR plus its file name, and that a live video plays from its link. It also
 * checks that sharing reports success or copies the video URL. Row lookup, row texts, the share
 * board and the opened Main come from ClassRoomTest's static helpers.
 */
package com.belvaren.zscj.fragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.Main;
import com.belvaren.zscj.activities.ShowVideo;
import com.belvaren.zscj.data.Define;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.belvaren.zscj.activities.ClassRoomTest.row;
import static com.belvaren.zscj.activities.ClassRoomTest.rows;
import static com.belvaren.zscj.activities.ClassRoomTest.share;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveSingleTab_MainTest extends BackendTest {

    @Test
    public void videoPageListsPlaysAndSharesItsVideos() throws Exception {
        store.add("videos", new JSONObject().put("categoryId", "1").put("title", "昌吉风光").put("img", "v.jpg")
                .put("type", "1").put("videoFile", "v.mp4").put("linkUrl", "").put("filmTime", "03:20"));
        // Type 2 plays from linkUrl and has no film time, while type 1 plays its videoFile and
        // shows its film time.
        store.add("videos", new JSONObject().put("categoryId", "1").put("title", "新闻直播").put("img", "l.jpg")
                .put("type", "2").put("videoFile", "").put("linkUrl", "http://live.example.com/a.m3u8").put("filmTime", ""));
        // A category 2 video, which must not appear on the category 1 page.
        store.add("videos", new JSONObject().put("categoryId", "2").put("title", "别的频道").put("type", "1"));
        // the news tab shown first needs a channel
        store.add("categories", new JSONObject().put("categoryId", "9").put("name", "推荐").put("type", "1").put("sticky", "1"));
        // The two video categories become the two tabs, the second titled 回放.
        store.add("videoCategories", new JSONObject().put("categoryId", "1").put("categoryName", "直播"));
        store.add("videoCategories", new JSONObject().put("categoryId", "2").put("categoryName", "回放"));
        Main main = com.belvaren.zscj.activities.ClassRoomTest.main(R.id.main_bottom_button_second);
        main.findViewById(R.id.main_bottom_button_second).performClick();
        waitFor(() -> main.findViewById(R.id.tab2) != null);
        main.findViewById(R.id.tab2).performClick();
        // Waits until both bottom2 and its tab2 child exist before casting the child to
        // Main2_Tab2.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("bottom2") != null
                && main.getSupportFragmentManager().findFragmentByTag("bottom2").getChildFragmentManager().findFragmentByTag("tab2") != null);
        Main2_Tab2 videos = (Main2_Tab2) main.getSupportFragmentManager().findFragmentByTag("bottom2")
                .getChildFragmentManager().findFragmentByTag("tab2");
        waitFor(() -> videos.getView() != null && ((TabLayout) videos.getView().findViewById(R.id.tabLayout)).getTabCount() == 2);
        assertEquals("回放", ((TabLayout) videos.getView().findViewById(R.id.tabLayout)).getTabAt(1).getText().toString());
        // Keeps the child page whose categoryId argument is "1". If several match, the last one
        // wins, and page stays null if none does.
        android.support.v4.app.Fragment page = null;
        for (android.support.v4.app.Fragment f : videos.getChildFragmentManager().getFragments()) {
            page = "1".equals(f.getArguments().getString("categoryId")) ? f : page;
        }
        ListView list = page.getView().findViewById(R.id.listView);
        // Waits for the live row, then checks the file video's 03:20 film time and that the
        // category 2 video is absent.
        waitFor(() -> rows(list).contains("新闻直播"));
        assertTrue(rows(list).contains("03:20"));
        assertTrue(!rows(list).contains("别的频道"));

        row(list, "昌吉风光").performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowVideo.class.getName(), play.getComponent().getClassName());
        assertEquals(Define.BASE_IMG_ADDR + "v.mp4", play.getStringExtra("videoPath"));
        row(list, "新闻直播").performClick();
        assertEquals("http://live.example.com/a.m3u8", shadowOf(main).getNextStartedActivity().getStringExtra("videoPath"));

        // Each share click opens the board again before a button is chosen from it.
        row(list, "昌吉风光").findViewById(R.id.share_video).performClick();
        share(R.id.wx);
        toast("WEIXIN 分享成功啦");
        row(list, "昌吉风光").findViewById(R.id.share_video).performClick();
        share(R.id.copy_link);
        assertEquals("已复制链接", ShadowToast.getTextOfLatestToast());
        // The copied link is the same full video URL that playing used.
        assertEquals(Define.BASE_IMG_ADDR + "v.mp4", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
    }
}
