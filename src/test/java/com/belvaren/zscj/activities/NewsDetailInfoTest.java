/*
 * Robolectric tests that drive the news detail screen against the store that BackendTest provides.
 * data() seeds two accounts, two articles in category 1, an approved comment and a pending comment
 * on article 11, and two tips on it. Each test sets UserInfo.USER_ID, or leaves it unassigned for
 * the guest case, and then calls open(). It clicks views and checks both the rendered text and the
 * rows in store. comment() reads the page field, so it only works after open().
 */
package com.belvaren.zscj.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsDetailInfoTest extends BackendTest {

    /**
     * Current user's row; later assertions read balance and goldCoins straight from this object,
     * so the tests expect the backend to update this same object.
     */
    private JSONObject me;
    private NewsDetailInfo page;

    @Before
    public void data() throws Exception {
        // A balance of 5 is what the tip test spends from: a tip of 9 is refused, and a tip of 3
        // leaves 2.00.
        me = user("13900000001", "secret1").put("balance", "5");
        JSONObject other = user("13900000002", "secret2").put("userName", "老李");
        store.add("news", new JSONObject().put("newsId", "11").put("categoryId", "1").put("type", "1").put("title", "春耕忙")
                .put("img", "a.jpg").put("viewNum", "10").put("createDate", "2026-12-01 09:00").put("introduce", "看春耕"));
        store.add("news", new JSONObject().put("newsId", "12").put("categoryId", "1").put("type", "1").put("title", "冬季旅游")
                .put("img", "b.jpg").put("viewNum", "4").put("createDate", "2026-12-02 09:00"));
        // Comment 501 has state "1" and is listed; comment 502 below has state "0" and stays
        // hidden, so the list holds exactly one row.
        store.add("comments", new JSONObject().put("commentId", "501").put("userId", other.getString("userId"))
                .put("newsId", "11").put("content", "写得好").put("createDate", "2026-12-01 10:00").put("state", "1"));
        store.add("comments", new JSONObject().put("commentId", "502").put("userId", other.getString("userId"))
                .put("newsId", "11").put("content", "待审核").put("createDate", "2026-12-01 11:00").put("state", "0"));
        // Both tips come from the same user, yet the header reads "2人赏3.5元": the count follows tip
        // rows (1.5 + 2 = 3.5), not distinct users.
        store.add("admires", new JSONObject().put("userId", other.getString("userId")).put("newsId", "11").put("money", "1.5"));
        store.add("admires", new JSONObject().put("userId", other.getString("userId")).put("newsId", "11").put("money", "2"));
    }

    private void open() throws Exception {
        // The position extra is handed back unchanged in the result when the user presses back.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NewsDetailInfo.class).putExtra("newsId", "11").putExtra("position", 3);
        page = Robolectric.buildActivity(NewsDetailInfo.class, i).setup().get();
        ListView comments = page.findViewById(R.id.comments);
        // Polls until the asynchronous load has filled the list with the one approved comment.
        waitFor(() -> comments.getAdapter().getCount() == 1);
    }

    private View comment() {
        ListView comments = page.findViewById(R.id.comments);
        // Builds a new row for position 0 with a null convertView on each call, rather than
        // returning a view already on screen.
        return comments.getAdapter().getView(0, null, comments);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void articleShowsRelatedNewsCommentsTippersAndCollectStateAndBackReturnsThePosition() throws Exception {
        // Opening article 11 is expected to raise viewNum from 10 to 11 and to set goldCoins to
        // "1" for the reader.
        UserInfo.USER_ID = me.getString("userId");
        store.add("collections", new JSONObject().put("userId", me.getString("userId")).put("newsId", "11"));
        open();
        assertEquals("写得好", text(comment(), R.id.commentContent));
        assertEquals("老李", text(comment(), R.id.nickName));
        ListView related = page.findViewById(R.id.relativeNews);
        assertEquals("冬季旅游", text(related.getAdapter().getView(0, null, related), R.id.title));
        // number_money is looked up from the decor view rather than the content root.
        assertEquals("2人赏3.5元", text(page.getWindow().getDecorView(), R.id.number_money));
        assertTrue(page.findViewById(R.id.collect).isSelected());
        assertEquals("11", store.find("news", "newsId", "11").getString("viewNum"));
        assertEquals("1", me.getString("goldCoins"));

        page.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(3, shadowOf(page).getResultIntent().getIntExtra("position", -1));
    }

    @Test
    public void userCommentsLikesCollectsAndSharesForPoints() throws Exception {
        UserInfo.USER_ID = me.getString("userId");
        open();
        page.findViewById(R.id.publishButton).performClick();
        // Publishing with an empty input stores nothing, so the table still holds the two seeded
        // comments.
        assertEquals(2, store.table("comments").size());
        page.findViewById(R.id.callInput).performClick();
        ((EditText) page.findViewById(R.id.inputContent)).setText("很有用");
        page.findViewById(R.id.publishButton).performClick();
        toast("评论发表成功，审核通过后显示");
        JSONObject mine = store.find("comments", "userId", me.getString("userId"));
        assertEquals("很有用", mine.getString("content"));
        // The new comment is stored with state "0", as the toast says, so it does not join the
        // visible list.
        assertEquals("0", mine.getString("state"));

        View row = comment();
        row.findViewById(R.id.clickToPraise).performClick();
        // The praise button toggles: the first click adds one like row for comment 501, and the
        // second click removes it.
        waitFor(() -> text(row, R.id.praiseNum).equals("1"));
        assertEquals(1, store.where("likes", "commentId", "501").size());
        row.findViewById(R.id.clickToPraise).performClick();
        waitFor(() -> text(row, R.id.praiseNum).equals("0"));
        assertTrue(store.table("likes").isEmpty());

        View collect = page.findViewById(R.id.collect);
        collect.performClick();
        waitFor(collect::isSelected);
        assertEquals("11", store.find("collections", "userId", me.getString("userId")).getString("newsId"));
        collect.performClick();
        // Waits for the button to be enabled again as well as unselected, so the removal request
        // has finished before the store is checked.
        waitFor(() -> collect.isEnabled() && !collect.isSelected());
        assertNull(store.find("collections", "userId", me.getString("userId")));

        page.findViewById(R.id.share).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.wx).performClick();
        // Sharing to WeChat raises goldCoins from 1 (earned by reading) to 4.
        waitFor(() -> "4".equals(me.getString("goldCoins")));
        assertEquals("WEIXIN 分享成功啦", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tipLowersTheBalanceAndJoinsTheTippersAndTooLittleBalanceIsRefused() throws Exception {
        UserInfo.USER_ID = me.getString("userId");
        open();
        page.findViewById(R.id.admireMoney).performClick();
        Intent started = shadowOf(page).getNextStartedActivity();
        // The tip screen receives the article id under the key "newId".
        assertEquals("11", started.getStringExtra("newId"));
        Gratuity tip = Robolectric.buildActivity(Gratuity.class, started).setup().get();
        ((EditText) tip.findViewById(R.id.money)).setText("9");
        tip.findViewById(R.id.pay).performClick();
        // A tip of 9 exceeds the balance of 5, so it is refused and the balance is unchanged.
        toast("余额不足，请先充值");
        assertEquals("5", me.getString("balance"));
        ((EditText) tip.findViewById(R.id.money)).setText("3");
        tip.findViewById(R.id.pay).performClick();
        waitFor(tip::isFinishing);
        // 5 - 3 = 2, stored with two decimals both in the row and in the static
        // UserInfo.myBalance.
        assertEquals("2.00", me.getString("balance"));
        assertEquals("2.00", UserInfo.myBalance);
        // Delivers the tip screen's result code to the detail page by hand, because the two
        // activities were built separately.
        shadowOf(page).receiveResult(started, shadowOf(tip).getResultCode(), null);
        // Three tip rows now exist: 1.5 + 2 + 3 = 6.5.
        waitFor(() -> text(page.getWindow().getDecorView(), R.id.number_money).equals("3人赏6.5元"));
    }

    @Test
    public void guestIsAskedToLogInToCommentCollectOrTip() throws Exception {
        // UserInfo.USER_ID is not assigned here, so the screen is expected to treat the user as a
        // guest.
        open();
        // asks[i] is the prompt expected for buttons[i]; the two arrays must keep the same order.
        String[] asks = {"登录后可评论，是否去登录?", "登录后可收藏，是否去登录?", "当前是游客身份，是否去登录?"};
        int[] buttons = {R.id.callInput, R.id.collect, R.id.admireMoney};
        for (int i = 0; i < buttons.length; i++) {
            page.findViewById(buttons[i]).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(asks[i], shadowOf(ask).getMessage().toString());
            ask.dismiss();
            // Runs posted main-thread work after the dismissal, so the next click's dialog becomes
            // the latest one.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(page.findViewById(R.id.collect).isSelected());
        assertTrue(store.table("collections").isEmpty());
    }

    @Test
    public void likeOnACountShownAsTenThousandKeepsIt() throws Exception {
        UserInfo.USER_ID = me.getString("userId");
        // Seeds 9999 likes from other users on comment 501, so one more like from this user
        // reaches 10000.
        for (int i = 0; i < 9999; i++) {
            store.add("likes", new JSONObject().put("userId", "u" + i).put("commentId", "501"));
        }
        open();
        likeAgainOnTenThousand(comment(), "likes", me.getString("userId"));
    }

    @Test
    public void refusedLikeAndCollectCanBeTriedAgainAndAnUnloadedArticleIsNotShared() throws Exception {
        UserInfo.USER_ID = me.getString("userId");
        open();
        // Removing the user's row makes the backend refuse the like and collect requests; each
        // button must become enabled again and no rows may be written.
        store.table("users").remove(me);
        View praise = comment().findViewById(R.id.clickToPraise);
        praise.performClick();
        waitFor(praise::isEnabled);
        View collect = page.findViewById(R.id.collect);
        collect.performClick();
        waitFor(collect::isEnabled);
        assertTrue(store.table("likes").isEmpty() && store.table("collections").isEmpty());

        // No article with id 999 exists, so nothing loads, and tapping share must not open the
        // share popup.
        Intent gone = new Intent(RuntimeEnvironment.getApplication(), NewsDetailInfo.class).putExtra("newsId", "999");
        NewsDetailInfo empty = Robolectric.buildActivity(NewsDetailInfo.class, gone).setup().get();
        empty.findViewById(R.id.share).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }
}
