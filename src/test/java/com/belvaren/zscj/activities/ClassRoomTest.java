/*
 * Tests the study classroom: category tabs with a banner and paged material, the material page
 * that records study time on leaving, the error for unknown material, and the study tab listing
 * the week's record. Public static helpers serve these tests and can be used from others: texts
 * walks a view tree, rows, row and clickable find things by shown text, and share, pull and main
 * drive a popup, pull-to-refresh and the home screen. openClassRoom reaches the classroom through
 * the home tile, and stuff adds a material row to the store.
 */
package com.belvaren.zscj.activities;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClassRoomTest extends BackendTest {

    /** The texts of the visible text views under v, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A hidden or gone view adds nothing, nor do its children, so text in collapsed parts
        // never matches.
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Depth-first with a view's own text before its children's, which gives layout order.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** The texts of every row the list's adapter holds, laid out or not. */
    public static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // The null check sits in the loop condition, so a list without an adapter yet yields an
        // empty result and a waitFor around it keeps polling instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter build every row fresh, including rows scrolled
            // out of sight.
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    /** The row of the list showing the text, as the adapter builds it. */
    public static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (texts(v).contains(text)) {
                return v;
            }
        }
        // Fails the test with the missing text named, rather than returning null.
        throw new AssertionError("no row " + text);
    }

    /** The innermost view with a click listener under root that shows the text. */
    public static View clickable(View root, String text) {
        // Children are searched first and the first match returned, so a clickable parent is
        // chosen only when no descendant both has a listener and shows the text.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = clickable(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return root.hasOnClickListeners() && texts(root).contains(text) ? root : null;
    }

    /** The share popup last shown: taps its entry. */
    public static void share(int entry) {
        // Looks the entry up in the content view of the application's latest popup window.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(entry).performClick();
    }

    /** Drags the pull-to-refresh layout by dy (down: refresh, up: load more). */
    public static void pull(View layout, float dy) {
        // lets the last refresh's result tip go, so the layout takes a new pull
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Every event uses t as its time; the move goes in ten equal steps from y 400, so dy -400
        // ends at y 0 on the up event.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 400 + dy * i / 10, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400 + dy, 0));
    }

    /** Starts the home screen and waits until the view is on it. */
    public static Main main(int id) throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The home screen fills in after setup, so the tile may not exist yet.
        waitFor(() -> main.findViewById(id) != null);
        return main;
    }

    /** Opens the classroom from the home tile, as a user does. */
    static ClassRoom openClassRoom() throws Exception {
        Main main = main(R.id.area13);
        main.findViewById(R.id.area13).performClick();
        return next(main, ClassRoom.class);
    }

    void stuff(String id, String category, String title, String type) throws Exception {
        // Type "1" is a page whose content is the id plus ".html"; any other type is a video with
        // the id plus ".mp4".
        store.add("stuffs", new JSONObject().put("stuffId", id).put("categoryId", category).put("title", title)
                .put("img", id + ".jpg").put("type", type).put("content", id + (type.equals("1") ? ".html" : ".mp4")));
    }

    @Test
    public void categoriesShowTheirBannerAndPagedMaterial() throws Exception {
        store.add("classCategories", new JSONObject().put("categoryId", "1").put("categoryName", "党建学习"));
        store.add("classCategories", new JSONObject().put("categoryId", "2").put("categoryName", "法律法规"));
        store.add("classBanners", new JSONObject().put("categoryId", "1").put("img", "b.jpg").put("title", "学习新思想")
                .put("linkUrl", "http://example.com/b").put("shareDescription", ""));
        // Nine materials in category 1, the second a video; the first page holds eight, so "第9讲"
        // appears only after loading more.
        for (int i = 1; i <= 9; i++) {
            stuff("10" + i, "1", "第" + i + "讲", i == 2 ? "2" : "1");
        }
        ClassRoom room = openClassRoom();
        TabLayout tabs = room.findViewById(R.id.tabLayout);
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals("法律法规", tabs.getTabAt(1).getText().toString());
        ListView list = room.findViewById(R.id.listView);
        waitFor(() -> rows(list).contains("第8讲"));
        assertTrue(rows(list).contains("学习新思想"));
        // "视频" is the label the list shows for the video item.
        assertTrue(rows(list).contains("视频"));
        assertFalse(rows(list).contains("第9讲"));

        // The load-more pull is tried only once the last row is visible, so the drag happens at
        // the end of the list.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        pull(room.findViewById(R.id.refresher), -400);
        waitFor(() -> rows(list).contains("第9讲"));
    }

    @Test
    public void studiedPageIsShownAndTimeRecordedOnLeaving() throws Exception {
        String me = user("13900000001", "pw").getString("userId");
        UserInfo.USER_ID = me;
        store.add("classCategories", new JSONObject().put("categoryId", "1").put("categoryName", "党建学习"));
        stuff("101", "1", "党章学习", "1");
        stuff("102", "1", "党史微课", "2");
        ClassRoom room = openClassRoom();
        waitFor(() -> room.findViewById(R.id.listView) != null);
        ListView list = room.findViewById(R.id.listView);
        waitFor(() -> rows(list).contains("党史微课"));

        row(list, "党章学习").performClick();
        StudyDetailInfo page = next(room, StudyDetailInfo.class);
        WebView web = page.findViewById(R.id.webStudy);
        // The page loads BASE_IMG_ADDR plus the material's content file, here 101.html.
        waitFor(() -> (Define.BASE_IMG_ADDR + "101.html").equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(texts(page.getWindow().getDecorView()).contains("党章学习"));
        // Leaving through the back button writes one studies row for this user and material.
        page.findViewById(R.id.lastButton).performClick();
        waitFor(() -> store.table("studies").size() == 1);
        JSONObject study = store.table("studies").get(0);
        assertEquals(me, study.getString("userId"));
        assertEquals("101", study.getString("stuffId"));

        row(list, "党史微课").performClick();
        StudyDetailInfo video = next(room, StudyDetailInfo.class);
        // The play icon gets its listener only after the video material has loaded.
        waitFor(() -> video.findViewById(R.id.icon).hasOnClickListeners());
        video.findViewById(R.id.icon).performClick();
        assertEquals(Define.BASE_IMG_ADDR + "102.mp4",
                shadowOf(video).getNextStartedActivity().getStringExtra("videoPath"));
    }

    @Test
    public void unknownMaterialSaysTheFileIsWrong() throws Exception {
        // Stuff id 999 matches no stored material, so the detail screen shows the file-error
        // toast.
        android.content.Intent i = new android.content.Intent().putExtra("stuffId", "999");
        Robolectric.buildActivity(StudyDetailInfo.class, i).setup();
        toast("课件文件出错！");
    }

    @Test
    public void studyTabShowsTheWeekAndTheRecord() throws Exception {
        UserInfo.USER_ID = user("13900000001", "pw").getString("userId");
        stuff("101", "1", "党章学习", "1");
        // Today's date with a 09:00:00 time for both start and end; the time 1.5 is shown as
        // "1.5h".
        String today = LocalDate.now() + " 09:00:00";
        store.add("studies", new JSONObject().put("userId", UserInfo.USER_ID).put("stuffId", "101").put("time", 1.5)
                .put("startDate", today).put("endDate", today));
        ClassRoom room = openClassRoom();
        room.findViewById(R.id.bottom3).performClick();
        waitFor(() -> room.getSupportFragmentManager().findFragmentByTag("bottom3") != null
                && room.getSupportFragmentManager().findFragmentByTag("bottom3").getView() != null);
        View tab = room.getSupportFragmentManager().findFragmentByTag("bottom3").getView();
        ListView list = tab.findViewById(R.id.listView);
        waitFor(() -> rows(list).contains("1.5h"));
        assertTrue(rows(list).contains(LocalDate.now().toString()));
        assertTrue(rows(list).contains("党章学习"));

        ((ViewGroup) ((ViewGroup) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1))
                .getChildAt(1)).performClick();
        // The click above, on the second child of the first row's second child, started the
        // material's detail with its id and title.
        android.content.Intent open = shadowOf(room).getNextStartedActivity();
        assertEquals("101", open.getStringExtra("stuffId"));
        assertEquals("党章学习", open.getStringExtra("title"));
    }
}
