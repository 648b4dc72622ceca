/*
 * Opens SpecialSubject for topic 201, seeded with two articles under different item names and one
 * approved comment by another user. The first test covers the header, the category grid, the
 * numbered blocks, liking the comment, posting a comment, collecting and sharing. The others cover
 * a like on 9999 existing likes, a category tap scrolling its block to the top, and a guest being
 * asked to log in before liking, commenting or collecting. Every test goes through open(), which
 * sets the page field that comment() reads.
 */
package com.belvaren.zscj.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SpecialSubjectTest extends BackendTest {

    private SpecialSubject page;

    @Before
    public void data() throws Exception {
        // The topic row (type "3") supplies the title, and its introduce field is shown as the
        // content text.
        store.add("news", new JSONObject().put("newsId", "201").put("type", "3").put("title", "学习专题")
                .put("img", "s.jpg").put("introduce", "资料汇编").put("createDate", "2026-12-04 08:00"));
        // Two item names give two categories and two blocks.
        article("202", "政策解读", "解读一");
        article("203", "基层声音", "声音一");
        // The comment author is a second user, so liking it is never a like on one's own comment.
        JSONObject other = user("13900000002", "secret2").put("userName", "老李");
        store.add("comments", new JSONObject().put("commentId", "502").put("userId", other.getString("userId"))
                .put("specialId", "201").put("content", "专题很实用").put("createDate", "2026-12-04 12:00").put("state", "1"));
    }

    private void article(String id, String item, String title) throws Exception {
        store.add("news", new JSONObject().put("newsId", id).put("specialId", "201").put("itemName", item).put("type", "1")
                .put("title", title).put("img", "n.jpg").put("viewNum", "3").put("createDate", "2026-12-04 09:00"));
    }

    /**
     * Waits until exactly one comment is listed, then builds that row's view; clicks in the tests
     * act on this view.
     */
    private View comment() throws Exception {
        ListView comments = page.findViewById(R.id.commentList);
        waitFor(() -> comments.getAdapter().getCount() == 1);
        return comments.getAdapter().getView(0, null, comments);
    }

    private void open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SpecialSubject.class).putExtra("newsId", "201");
        page = Robolectric.buildActivity(SpecialSubject.class, i).setup().get();
    }

    @Test
    public void topicShowsBlocksAndCommentsAndUserLikesCommentsCollectsAndShares() throws Exception {
        JSONObject me = user("13900000001", "secret1");
        UserInfo.USER_ID = me.getString("userId");
        open();
        View row = comment();
        assertEquals("学习专题", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("资料汇编", ((TextView) page.findViewById(R.id.content)).getText().toString());
        assertEquals(2, ((GridView) page.findViewById(R.id.categoryLayout)).getAdapter().getCount());
        ViewGroup blocks = page.findViewById(R.id.parentLayout);
        ViewGroup second = (ViewGroup) blocks.getChildAt(1);
        ViewGroup head = (ViewGroup) second.getChildAt(0);
        // A block header shows its position over the block total, then the item name.
        assertEquals("2/2", ((TextView) head.getChildAt(0)).getText().toString());
        assertEquals("基层声音", ((TextView) head.getChildAt(1)).getText().toString());
        // Child 1 of a block is its article entry; tapping it opens the article by newsId.
        second.getChildAt(1).performClick();
        assertEquals("203", shadowOf(page).getNextStartedActivity().getStringExtra("newsId"));

        row.findViewById(R.id.clickToPraise).performClick();
        // The like raises the shown count from 0 to 1 once the backend answers, and a like row
        // naming this user is stored.
        waitFor(() -> ((TextView) row.findViewById(R.id.praiseNum)).getText().toString().equals("1"));
        assertEquals(me.getString("userId"), store.find("likes", "commentId", "502").getString("userId"));

        page.findViewById(R.id.callInput).performClick();
        ((EditText) page.findViewById(R.id.inputContent)).setText("收藏了");
        page.findViewById(R.id.publishButton).performClick();
        // A posted comment is only reviewed, not shown; it is stored against specialId 201.
        toast("评论发表成功，审核通过后显示");
        assertEquals("201", store.find("comments", "content", "收藏了").getString("specialId"));

        View collect = page.findViewById(R.id.collect);
        collect.performClick();
        // The collect button becomes selected once the backend confirms the collection.
        waitFor(collect::isSelected);
        assertEquals("201", store.find("collections", "userId", me.getString("userId")).getString("specialId"));

        page.findViewById(R.id.share).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.qq).performClick();
        toast("QQ 分享成功啦");
    }

    @Test
    public void likeOnACountShownAsTenThousandKeepsIt() throws Exception {
        String me = user("13900000001", "secret1").getString("userId");
        UserInfo.USER_ID = me;
        // 9999 likes from other users leave the count one short of ten thousand before this user's
        // like.
        for (int i = 0; i < 9999; i++) {
            store.add("likes", new JSONObject().put("userId", "u" + i).put("commentId", "502"));
        }
        open();
        likeAgainOnTenThousand(comment(), "likes", me);
    }

    @Test
    public void tappedCategoryScrollsItsBlockToTheTop() throws Exception {
        // Adds three articles to 政策解读 (joining 202) and three to 图片新闻, giving three categories
        // with 基层声音.
        for (int i = 0; i < 6; i++) {
            article("30" + i, i < 3 ? "政策解读" : "图片新闻", "文章" + i);
        }
        open();
        GridView grid = page.findViewById(R.id.categoryLayout);
        waitFor(() -> grid.getAdapter().getCount() == 3);
        // Idling lets the grid lay out its children, so getChildAt(2) exists before the click.
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // Advances the clock one second so the scroll started by the tap can complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup blocks = page.findViewById(R.id.parentLayout);
        // The expected scroll is the third block's offset within the scroller content: the top of
        // parentLayout plus the block's own top.
        assertEquals(blocks.getTop() + blocks.getChildAt(2).getTop(), page.findViewById(R.id.scroller).getScrollY());
    }

    @Test
    public void guestIsAskedToLogInToLikeCommentOrCollect() throws Exception {
        open();
        View row = comment();
        // Each tap is paired by index with the login prompt it should raise.
        View[] taps = {row.findViewById(R.id.clickToPraise), page.findViewById(R.id.callInput), page.findViewById(R.id.collect)};
        String[] asks = {"登录后可点赞，是否去登录?", "登录后可评论，是否去登录?", "登录后可收藏，是否去登录?"};
        for (int i = 0; i < taps.length; i++) {
            taps[i].performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(asks[i], shadowOf(ask).getMessage().toString());
            assertEquals(0xFF418DEB, ask.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
            // Dismissing and idling before the next tap keeps getLatestAlertDialog from returning
            // the previous prompt.
            ask.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Declining the prompts stores no like and no collection.
        assertTrue(store.table("likes").isEmpty() && store.table("collections").isEmpty());
    }
}
