/*
 * Robolectric tests drive the disclosure board against the local backend, seeding its store with
 * users, categories and moments before each activity is built. The helpers add store rows, open
 * the activity and wait for the first tab's list to fill, render rows through the list adapter,
 * and fake a pull-up drag. The tests cover one tab per category, paging of approved entries,
 * praise toggling and the guest login prompt, row pictures and the share popup, and the toast
 * shown when the server is down. The store, backend, user, waitFor and toast come from
 * BackendTest.
 */
package com.belvaren.zscj.activities;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvaren.zscj.BackendTest;

import java.time.Duration;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.fragments.DiscloseList;
import com.belvaren.zscj.utils.net.ImagePagerActivity;

import backend.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DiscloseTest extends BackendTest {

    /** Adds a disclosure of the user in the category, with its state and comma-separated images. */
    static JSONObject moment(Store s, String userId, String categoryId, String content, String state,
                             String imgs, String date) throws Exception {
        // The stored row is returned so callers can read fields such as momentId. refuseMsg is
        // filled only when state is "2", and viewNum starts at 0. A comma-separated imgs value
        // such as "a.jpg,b.jpg" becomes one image view per name on the row.
        return s.add("moments", new JSONObject().put("momentId", s.newId()).put("userId", userId)
                .put("categoryId", categoryId).put("content", content).put("address", "").put("imgs", imgs)
                .put("video", "").put("videoImg", "").put("createDate", date).put("state", state)
                .put("refuseMsg", state.equals("2") ? "内容不实" : "").put("viewNum", 0));
    }

    /**
     * Each momentCategories row becomes a board tab; the first test expects the tabs in the order
     * the rows were added.
     */
    static void category(Store s, String id, String name) throws Exception {
        s.add("momentCategories", new JSONObject().put("categoryId", id).put("categoryName", name));
    }

    /** Opens the disclosure board and waits until the first tab lists its first page. */
    static ListView openList(ActivityController<Disclose> c) throws Exception {
        Disclose a = c.setup().get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
        // Categories arrive asynchronously from the backend, so the pager has no pages until that
        // answer is applied.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        // The wait on this fragment's view can only end if getItem hands back the fragment the
        // pager actually attached.
        DiscloseList first = (DiscloseList) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        // A non-empty list means the first page of moments has been loaded and bound.
        waitFor(() -> first.getView() != null && ((ListView) first.getView().findViewById(R.id.listView)).getCount() > 0);
        return (ListView) first.getView().findViewById(R.id.listView);
    }

    static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate a fresh row, so each call reflects the
        // adapter's current data rather than a recycled view's state.
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Drags the refresh layout up past its footer and lets go, as a user loading more does. */
    static void pullUp(View layout) {
        // Advancing the main looper by a second lets pending posts and animations finish before
        // the drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 600, 0));
        // Moves run from y 580 down to -400 in 20-pixel steps, which is 50 events and 1000 pixels
        // of upward drag counted from the touch-down at 600.
        for (int y = 580; y >= -400; y -= 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, -400, 0));
    }

    @Test
    public void boardShowsOneTabPerCategoryWithPagedApprovedDisclosures() throws Exception {
        String id = user("13900000001", "pw").getString("userId");
        category(store, "1", "社会");
        category(store, "2", "交通");
        // Nine approved entries in category 1; the date text takes a single-digit day, so i must
        // stay at 9 or below. Entry 9 is the newest.
        for (int i = 1; i <= 9; i++) {
            moment(store, id, "1", "爆料" + i, "1", "", "2026-12-0" + i + " 10:00:00");
        }
        // Newer than all the others but in state "0", so it must not be listed.
        moment(store, id, "1", "待审核", "0", "", "2026-12-10 10:00:00");
        moment(store, id, "2", "堵车", "1", "", "2026-12-01 10:00:00");

        ActivityController<Disclose> c = Robolectric.buildActivity(Disclose.class);
        ListView list = openList(c);
        TabLayout tabs = (TabLayout) c.get().findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("社会", tabs.getTabAt(0).getText());
        assertEquals("交通", tabs.getTabAt(1).getText());
        // Of the ten category-1 entries, nine are approved, and the first page shows 8 of them,
        // newest first.
        assertEquals(8, list.getCount());
        View first = row(list, 0);
        assertEquals("爆料9", text(first, R.id.content));
        assertEquals("user13900000001", text(first, R.id.nickName));
        // An empty address is shown as the no-location text.
        assertEquals("无定位信息", text(first, R.id.address));
        assertEquals("0", text(first, R.id.praiseNum));

        // Scrolling to row 7, the last loaded row, puts the list at its end so the pull-up asks
        // for page two, which holds the one remaining entry, entry 1.
        list.setSelection(7);
        pullUp((View) list.getParent());
        waitFor(() -> list.getCount() == 9);
        assertEquals("爆料1", text(row(list, 8), R.id.content));
    }

    @Test
    public void praiseTogglesOnTheRowAndAGuestIsAskedToLogIn() throws Exception {
        String id = user("13900000001", "pw").getString("userId");
        category(store, "1", "社会");
        for (int i = 1; i <= 9; i++) {
            moment(store, id, "1", "爆料" + i, "1", "", "2026-12-0" + i + " 10:00:00");
        }
        ActivityController<Disclose> c = Robolectric.buildActivity(Disclose.class);
        ListView list = openList(c);

        // No user is logged in here, so pressing praise asks for a login instead of sending a
        // like.
        row(list, 0).findViewById(R.id.clickToPraise).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登录后可点赞，是否去登录?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        // The lambda can only capture an effectively final variable, so the one-slot array carries
        // the intent out; getNextStartedActivity consumes the intent, which is why it is kept on
        // the first non-null read.
        waitFor(() -> (started[0] = shadowOf(c.get()).getNextStartedActivity()) != null);
        Intent login = started[0];
        assertEquals(LoginAndRegister.class.getName(), login.getComponent().getClassName());
        // With ifCanReturn set, the login screen finishes back to this board instead of opening
        // Main.
        assertEquals(true, login.getBooleanExtra("ifCanReturn", false));

        // Back from logging in, the list reloads from its first page as this user.
        UserInfo.USER_ID = id;
        // A like stored directly for entry 9, which is row 0, so after the reload row 0 must show
        // 1.
        store.add("momentLikes", new JSONObject().put("momentId", store.where("moments", "content", "爆料9")
                .get(0).getString("momentId")).put("userId", id));
        c.pause().resume();
        waitFor(() -> "1".equals(text(row(list, 0), R.id.praiseNum)));
        // Still 8 rows: the reload replaced the first page rather than appending to it.
        assertEquals(8, list.getCount());

        // r is kept across clicks: the first click adds a like (two likes in the store with the
        // seeded one), the second removes it again.
        View r = row(list, 1);
        r.findViewById(R.id.clickToPraise).performClick();
        waitFor(() -> "1".equals(text(r, R.id.praiseNum)));
        assertEquals(2, store.where("momentLikes", "userId", id).size());
        r.findViewById(R.id.clickToPraise).performClick();
        waitFor(() -> "0".equals(text(r, R.id.praiseNum)));
        assertEquals(1, store.where("momentLikes", "userId", id).size());

        // A row reused for another entry before the answer comes keeps that entry's count.
        r.findViewById(R.id.clickToPraise).performClick();
        // Rebinding r to entry 2 while its praise request is still out; praise stays disabled
        // until the answer arrives. The answer must then update entry 1's count (1) and leave r
        // showing entry 2's count (0).
        list.getAdapter().getView(2, r, list);
        waitFor(() -> r.findViewById(R.id.clickToPraise).isEnabled());
        assertEquals("0", text(r, R.id.praiseNum));
        assertEquals("1", text(row(list, 1), R.id.praiseNum));
    }

    @Test
    public void rowPicturesOpenFullScreenAndShareReportsOrCopiesTheLink() throws Exception {
        String id = user("13900000001", "pw").getString("userId");
        category(store, "1", "社会");
        moment(store, id, "1", "路灯坏了", "1", "a.jpg,b.jpg", "2026-12-01 10:00:00");
        ActivityController<Disclose> c = Robolectric.buildActivity(Disclose.class);
        ListView list = openList(c);
        View r = row(list, 0);

        ViewGroup images = (ViewGroup) r.findViewById(R.id.imageContainer);
        // One child per name in "a.jpg,b.jpg".
        assertEquals(2, images.getChildCount());
        images.getChildAt(1).performClick();
        Intent pager = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        // Clicking the second picture opens the pager at index 1, with every row picture passed as
        // a full address made from BASE_IMG_ADDR and the name.
        assertEquals(1, pager.getIntExtra("image_index", -1));
        assertArrayEquals(new String[]{Define.BASE_IMG_ADDR + "a.jpg", Define.BASE_IMG_ADDR + "b.jpg"},
                pager.getStringArrayExtra("image_urls"));

        r.findViewById(R.id.clickToShare).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.wx).performClick();
        toast("WEIXIN 分享成功啦");

        r.findViewById(R.id.clickToShare).performClick();
        // The popup is fetched again because the second share click opens a new one.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.copy_link).performClick();
        assertEquals("已复制链接", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is BASEURL plus a fixed path, the same for every entry.
        assertEquals(Define.BASEURL + "ChangjiService/system/jumpXz.do", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void boardWithoutServerSaysSo() throws Exception {
        // Stopping the backend before the activity is built makes the first category request fail.
        backend.stop();
        Robolectric.buildActivity(Disclose.class).setup();
        toast("服务器链接异常");
    }
}
