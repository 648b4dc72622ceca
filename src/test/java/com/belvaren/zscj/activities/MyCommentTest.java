/*
 * Checks the four-tab screen that lists the logged-in user's comments. Moment, news, topic and
 * vote comments each appear on their own tab with the commented item's title, a review-state
 * label, and a link that opens that item. Another user's comment on the same news must not show,
 * and the one-row check in firstRow covers this. A second test recreates the activity and checks
 * that afterwards only the first tab's fragment is visible.
 */
package com.belvaren.zscj.activities;

import android.app.Fragment;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.belvaren.zscj.activities.DiscloseTest.moment;
import static com.belvaren.zscj.activities.DiscloseTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MyCommentTest extends BackendTest {

    /**
     * Selects a tab, waits until the fragment tagged "tab" plus the index has a view with a filled
     * list, and returns the first row built fresh from the adapter. Asserting exactly one row
     * catches comments of other users or other kinds leaking into the tab.
     */
    private static View firstRow(MyComment a, int tab) throws Exception {
        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        Fragment[] f = new Fragment[1];
        waitFor(() -> (f[0] = a.getFragmentManager().findFragmentByTag("tab" + tab)) != null && f[0].getView() != null
                && ((ListView) f[0].getView().findViewById(R.id.listView)).getCount() > 0);
        ListView list = (ListView) f[0].getView().findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        return list.getAdapter().getView(0, null, list);
    }

    /**
     * The key name (newsId, specialId or voteId) decides which tab the comment belongs to, and
     * every comment gets a fresh id from the store and the same fixed date.
     */
    private void comment(String userId, String key, String id, String content, String state) throws Exception {
        store.add("comments", new JSONObject().put("commentId", store.newId()).put("userId", userId).put(key, id)
                .put("content", content).put("createDate", "2026-12-05 10:00:00").put("state", state));
    }

    /** Checks the row's texts, then that its link opens the commented item. */
    private static void opens(MyComment a, View row, String title, String state, Class<?> screen, String key, String id) {
        assertEquals(title, text(row, R.id.title));
        assertEquals(state, text(row, R.id.state));
        row.findViewById(R.id.lookInfo).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertEquals(id, i.getStringExtra(key));
    }

    @Test
    public void fourTabsListMyCommentsAndOpenWhatWasCommented() throws Exception {
        String me = user("13900000001", "pw").getString("userId");
        UserInfo.USER_ID = me;
        // Moment comments are kept in their own momentComments table rather than in comments.
        String momentId = moment(store, me, "1", "路灯坏了", "1", "", "2026-12-01 10:00:00").getString("momentId");
        store.add("momentComments", new JSONObject().put("commentId", store.newId()).put("momentId", momentId)
                .put("userId", me).put("content", "已报修").put("createDate", "2026-12-05 10:00:00").put("state", "0"));
        store.add("news", new JSONObject().put("newsId", "11").put("type", "1").put("title", "新闻标题").put("img", "n.jpg"));
        store.add("news", new JSONObject().put("newsId", "12").put("type", "3").put("title", "专题标题").put("img", ""));
        store.add("votes", new JSONObject().put("voteId", "13").put("title", "投票标题").put("img", ""));
        // States "1", "2" and the moment comment's "0" are expected to read as 审核通过, 审核未通过 and 审核中
        // in the rows below.
        comment(me, "newsId", "11", "好新闻", "1");
        comment(me, "specialId", "12", "好专题", "2");
        comment(me, "voteId", "13", "好投票", "1");
        // Another user's comment on news 11, which tab 1 must leave out.
        comment(user("13900000002", "pw").getString("userId"), "newsId", "11", "别人的", "1");

        MyComment a = Robolectric.buildActivity(MyComment.class).setup().get();
        View moment = firstRow(a, 0);
        assertEquals("已报修", text(moment, R.id.commentContent));
        opens(a, moment, "路灯坏了", "审核中", DiscloseInfo.class, "momentId", momentId);
        opens(a, firstRow(a, 1), "新闻标题", "审核通过", NewsDetailInfo.class, "newsId", "11");
        // The topic opens SpecialSubject with its id under "newsId", although the comment stored
        // it under "specialId".
        opens(a, firstRow(a, 2), "专题标题", "审核未通过", SpecialSubject.class, "newsId", "12");
        opens(a, firstRow(a, 3), "投票标题", "审核通过", VoteInfo.class, "voteId", "13");
    }

    @Test
    public void recreatedScreenShowsTheFirstTabOnce() throws Exception {
        UserInfo.USER_ID = user("13900000001", "pw").getString("userId");
        ActivityController<MyComment> c = Robolectric.buildActivity(MyComment.class).setup();
        // Selecting tab 2 first puts more than one tab fragment in the manager before recreation,
        // and the returned names are ignored here.
        firstTabs(c.get(), 2);
        c.recreate();
        // Idling the main looper runs the fragment work posted by recreation before the visible
        // tabs are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // "[tab0]" means exactly one visible tab fragment, the first, with no duplicate left over
        // from before recreation.
        assertEquals("[tab0]", firstTabs(c.get(), -1));
    }

    /** Selects the tab (unless -1), then names the tab fragments whose views show. */
    private static String firstTabs(MyComment a, int tab) {
        // A tab of -1 only reads the current state without selecting anything.
        if (tab >= 0) {
            ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        }
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (Fragment f : a.getFragmentManager().getFragments()) {
            // Only fragments with a view that is VISIBLE are named, so hidden tabs stay out of the
            // result.
            if (f.getView() != null && f.getView().getVisibility() == View.VISIBLE) {
                shown.add(f.getTag());
            }
        }
        return shown.toString();
    }
}
