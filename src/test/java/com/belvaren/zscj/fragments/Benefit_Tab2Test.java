/*
 * Tests the moments tab of the public-benefit screen. The test seeds moments and likes into the
 * backend store, opens the second bottom tab and reaches the lists held by that tab's child
 * fragments "tab1" (latest) and "tab2" (mine). The tests page through the latest moments, toggle a
 * like and check the store after each click, and open a picture pager. They also share and copy a
 * link, and look for the error toast once the backend is stopped. Each lookup waits until the
 * fragment and its view exist before reading from them.
 */
package com.belvaren.zscj.fragments;

import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.BenefitTest;
import com.belvaren.zscj.activities.PublicBenefit;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.utils.net.ImagePagerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class Benefit_Tab2Test extends BenefitTest {

    /**
     * Stores a moment with a fresh id, no address or video and a fixed creation time, and returns
     * the stored row. imgs is a comma-separated list of image names.
     */
    private JSONObject moment(String userId, String content, String imgs) throws Exception {
        return store.add("moments", new JSONObject().put("momentId", store.newId()).put("userId", userId)
                .put("welfare", "1").put("content", content).put("address", "").put("imgs", imgs).put("video", "")
                .put("videoImg", "").put("createDate", "2026-12-01 10:00"));
    }

    /**
     * Builds and shows the screen, switches to the moments bottom tab, and returns only once the
     * "tab2" fragment has a view.
     */
    private static PublicBenefit openMoments() throws Exception {
        PublicBenefit screen = Robolectric.buildActivity(PublicBenefit.class).setup().get();
        screen.findViewById(R.id.main_bottom_button_second).performClick();
        waitFor(() -> screen.getFragmentManager().findFragmentByTag("tab2") != null
                && screen.getFragmentManager().findFragmentByTag("tab2").getView() != null);
        return screen;
    }

    /** The list of the moments tab's child page with that tag ("tab1" latest, "tab2" mine). */
    private static ListView list(PublicBenefit screen, String tag) throws Exception {
        waitFor(() -> child(screen, tag) != null && child(screen, tag).getView() != null);
        return child(screen, tag).getView().findViewById(R.id.listView);
    }

    /**
     * Looks the page up in the moments fragment's child manager. It dereferences "tab2" without a
     * null check, so it is only called after openMoments has waited for that fragment.
     */
    private static Fragment child(PublicBenefit screen, String tag) {
        return screen.getFragmentManager().findFragmentByTag("tab2").getChildFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void latestMomentsLoadPageByPageAndARowOfPage2CanBeLikedAndItsPicturesOpened() throws Exception {
        String me = volunteer().getString("userId");
        // The name set on the returned user row is the one shown as 老王 on that user's moments
        // below.
        String other = user("13900000005", "secret1").put("userName", "老王").getString("userId");
        JSONObject oldest = moment(other, "说说1", "a1.jpg,b1.jpg");
        // One existing like by the author, so the oldest moment starts at a count of 1.
        store.add("momentLikes", new JSONObject().put("momentId", oldest.getString("momentId")).put("userId", other));
        for (int i = 2; i <= 9; i++) {
            // Only 说说9 belongs to the volunteer, and as the newest it shows first, under the
            // volunteer's name 小李.
            moment(i == 9 ? me : other, "说说" + i, "");
        }
        PublicBenefit screen = openMoments();
        ListView list = list(screen, "tab1");
        // Pages hold eight moments, newest first. 说说9 down to 说说2 fill page one, and 说说1 needs a
        // pull-up to appear as row 8.
        waitFor(() -> list.getCount() == 8);
        assertEquals("说说9", text(row(list, 0), R.id.content));
        assertEquals("小李", text(row(list, 0), R.id.nickName));
        assertEquals("无定位信息", text(row(list, 0), R.id.address));

        pullUp(child(screen, "tab1").getView().findViewById(R.id.refresher), list);
        waitFor(() -> list.getCount() == 9);
        View last = row(list, 8);
        assertEquals("老王", text(last, R.id.nickName));
        assertEquals("1", text(last, R.id.praiseNum));
        last.findViewById(R.id.clickToPraise).performClick();
        // The first click adds the volunteer's like (1 to 2) and the second takes it back (2 to
        // 1). The stored like rows are counted after each click to confirm the change reached the
        // backend.
        waitFor(() -> text(last, R.id.praiseNum).equals("2"));
        assertEquals(2, store.where("momentLikes", "momentId", oldest.getString("momentId")).size());
        last.findViewById(R.id.clickToPraise).performClick();
        waitFor(() -> text(last, R.id.praiseNum).equals("1"));
        assertEquals(1, store.where("momentLikes", "momentId", oldest.getString("momentId")).size());

        ((ViewGroup) last.findViewById(R.id.imageContainer)).getChildAt(1).performClick();
        // Clicking the second image opened the pager at index 1. Both image names from the comma
        // list are turned into full URLs by prefixing Define.BASE_IMG_ADDR.
        Intent pager = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra("image_index", -1));
        assertArrayEquals(new String[]{Define.BASE_IMG_ADDR + "a1.jpg", Define.BASE_IMG_ADDR + "b1.jpg"},
                pager.getStringArrayExtra("image_urls"));
    }

    @Test
    public void likeOnACountShownAsTenThousandKeepsItInBothLists() throws Exception {
        String me = volunteer().getString("userId");
        String id = moment(me, "我的说说", "").getString("momentId");
        // 9999 likes from other users, so one more from the volunteer brings the count to 10000.
        for (int i = 0; i < 9999; i++) {
            store.add("momentLikes", new JSONObject().put("momentId", id).put("userId", "u" + i));
        }
        PublicBenefit screen = openMoments();
        ListView latest = list(screen, "tab1");
        waitFor(() -> latest.getCount() == 1);
        // The same check runs here in the latest list and, below, in the mine list.
        likeAgainOnTenThousand(row(latest, 0), "momentLikes", me);

        // Removes the volunteer's like left by the first check, so the mine list starts again from
        // 9999 likes.
        store.table("momentLikes").remove(store.find("momentLikes", "userId", me));
        ((TabLayout) screen.getFragmentManager().findFragmentByTag("tab2").getView().findViewById(R.id.tabLayout))
                .getTabAt(1).select();
        ListView mine = list(screen, "tab2");
        waitFor(() -> mine.getCount() == 1);
        likeAgainOnTenThousand(row(mine, 0), "momentLikes", me);
    }

    @Test
    public void myMomentsShowOnlyMineAndShareCopyAndServerErrorsAreTold() throws Exception {
        String me = volunteer().getString("userId");
        // Another user's moment, which the mine list must leave out, so its single row is the
        // volunteer's.
        moment(user("13900000005", "secret1").getString("userId"), "别人的", "");
        moment(me, "我的说说", "");
        PublicBenefit screen = openMoments();
        ((TabLayout) screen.getFragmentManager().findFragmentByTag("tab2").getView().findViewById(R.id.tabLayout))
                .getTabAt(1).select();
        ListView list = list(screen, "tab2");
        waitFor(() -> list.getCount() == 1);
        View mine = row(list, 0);
        assertEquals("我的说说", text(mine, R.id.content));

        mine.findViewById(R.id.clickToShare).performClick();
        // The share click opens a popup board. Its wx button reports a WEIXIN success toast, and
        // copy_link puts a fixed news-site link on the clipboard.
        PopupWindow board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        board.getContentView().findViewById(R.id.wx).performClick();
        toast("WEIXIN 分享成功啦");
        mine.findViewById(R.id.clickToShare).performClick();
        board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        board.getContentView().findViewById(R.id.copy_link).performClick();
        assertEquals("已复制链接", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://www.news.example/index.php?m=content&c=index&a=lists&catid=407",
                clip.getPrimaryClip().getItemAt(0).getText().toString());

        // With the backend stopped, the like request fails and the screen shows the server link
        // error toast.
        backend.stop();
        mine.findViewById(R.id.clickToPraise).performClick();
        toast("服务器链接异常");
    }
}
