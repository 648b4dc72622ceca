/*
 * Tests the disclosure detail screen: the post header, the comment list, the image pager, likes,
 * commenting through the input screen and video playback. Categories and posts come from
 * DiscloseTest's helpers, comment() adds a comment row, started() polls for the next started
 * activity, and open() builds the detail and waits until the header's content is filled. Counts
 * changed on the detail go back as the activity result, which the tests hand to the list by hand
 * before checking the row.
 */
package com.belvaren.zscj.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.ImagePagerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.belvaren.zscj.activities.DiscloseTest.category;
import static com.belvaren.zscj.activities.DiscloseTest.moment;
import static com.belvaren.zscj.activities.DiscloseTest.openList;
import static com.belvaren.zscj.activities.DiscloseTest.row;
import static com.belvaren.zscj.activities.DiscloseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DiscloseInfoTest extends BackendTest {

    /**
     * The createDate is fixed; state "1" is an approved comment and "0" one awaiting review, which
     * the comment count leaves out.
     */
    private void comment(String momentId, String userId, String content, String state) throws Exception {
        store.add("momentComments", new JSONObject().put("commentId", store.newId()).put("momentId", momentId)
                .put("userId", userId).put("content", content).put("createDate", "2026-12-05 10:00:00").put("state", state));
    }

    private static Intent started(Activity from) throws Exception {
        // The one-element array lets the lambda keep the intent it polled, since captured locals
        // must be effectively final.
        Intent[] i = new Intent[1];
        // Each call takes one started intent off the queue, so the poll continues until one
        // arrives and returns that one.
        waitFor(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
        return i[0];
    }

    private static DiscloseInfo open(Intent intent) throws Exception {
        DiscloseInfo d = Robolectric.buildActivity(DiscloseInfo.class, intent).setup().get();
        // The header lives inside the list view, so its content text is looked up there.
        waitFor(() -> d.findViewById(R.id.content) != null && !text(d.findViewById(R.id.list), R.id.content).isEmpty());
        return d;
    }

    @Test
    public void detailShowsTheDisclosureAndHandsNewCountsBackToTheRow() throws Exception {
        // Main.sHandler is set to a handler on the main looper, as the home screen is never
        // started in this test.
        Main.sHandler = new Handler(Looper.getMainLooper());
        // The author has an empty name, so the header shows the masked phone "139***0001".
        JSONObject author = user("13900000001", "pw").put("userName", "");
        String me = user("13900000002", "pw").put("userName", "12345").getString("userId");
        UserInfo.USER_ID = me;
        category(store, "1", "社会");
        String id = moment(store, author.getString("userId"), "1", "路灯坏了", "1", "a.jpg,b.jpg", "2026-12-01 10:00:00")
                .put("address", "北京南路").getString("momentId");
        comment(id, me, "已报修", "1");
        // One approved and one pending comment; the header's comment count reads 1 because the
        // pending one is not counted.
        comment(id, me, "审核中的评论", "0");

        ActivityController<Disclose> c = Robolectric.buildActivity(Disclose.class);
        ListView list = openList(c);
        row(list, 0).findViewById(R.id.clickToComment).performClick();
        Intent toDetail = started(c.get());
        DiscloseInfo d = open(toDetail);
        View head = d.findViewById(R.id.list);
        assertEquals("路灯坏了", text(head, R.id.content));
        assertEquals("139***0001", text(head, R.id.nickName));
        assertEquals("北京南路", text(head, R.id.address));
        assertEquals("1", text(head, R.id.viewNum));
        assertEquals("1", text(head, R.id.commentNum));
        assertEquals("0", text(head, R.id.praiseNum));
        ListView comments = (ListView) d.findViewById(R.id.list);
        assertEquals(3, comments.getAdapter().getCount());
        View c0 = comments.getAdapter().getView(1, null, comments);
        assertEquals("12345", text(c0, R.id.nickName));
        assertEquals("已报修", text(c0, R.id.commentContent));

        ((ViewGroup) d.findViewById(R.id.imageContainer1)).getChildAt(1).performClick();
        // Tapping the second image opens the pager with every image URL, b.jpg at index 1.
        Intent pager = started(d);
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(Define.BASE_IMG_ADDR + "b.jpg", pager.getStringArrayExtra("image_urls")[1]);

        // Liking raises the shown count from 0 to 1 and adds one momentLikes row for this post.
        d.findViewById(R.id.clickToPraise).performClick();
        waitFor(() -> "1".equals(text(head, R.id.praiseNum)));
        assertEquals(1, store.where("momentLikes", "momentId", id).size());
        d.findViewById(R.id.lastButton).performClick();
        assertTrue(d.isFinishing());
        // Hands the detail's result back to the list, whose row then shows the new like and
        // comment counts.
        shadowOf(c.get()).receiveResult(toDetail, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        waitFor(() -> "1".equals(text(row(list, 0), R.id.praiseNum)));
        assertEquals("1", text(row(list, 0), R.id.commentNum));
    }

    @Test
    public void tenThousandthLikeIsShownAsSuchAndCanBeTakenBackOnTheRow() throws Exception {
        Main.sHandler = new Handler(Looper.getMainLooper());
        String me = user("13900000002", "pw").getString("userId");
        UserInfo.USER_ID = me;
        category(store, "1", "社会");
        String id = moment(store, me, "1", "路灯坏了", "1", "", "2026-12-01 10:00:00").getString("momentId");
        // 9999 likes from other users, so one more makes ten thousand, which the row shows as
        // "1万".
        for (int i = 0; i < 9999; i++) {
            store.add("momentLikes", new JSONObject().put("momentId", id).put("userId", "u" + i));
        }
        ActivityController<Disclose> c = Robolectric.buildActivity(Disclose.class);
        ListView list = openList(c);
        row(list, 0).findViewById(R.id.clickToComment).performClick();
        Intent toDetail = started(c.get());
        DiscloseInfo d = open(toDetail);
        likeAgainOnTenThousand(d.getWindow().getDecorView(), "momentLikes", me);

        d.findViewById(R.id.lastButton).performClick();
        shadowOf(c.get()).receiveResult(toDetail, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        waitFor(() -> "1万".equals(text(row(list, 0), R.id.praiseNum)));
        View r = row(list, 0);
        r.findViewById(R.id.clickToPraise).performClick();
        // Taking the like back on the row removes this user's like, and the count drops to 9999,
        // shown in full.
        waitFor(() -> store.find("momentLikes", "userId", me) == null);
        waitForWorkers();
        assertEquals("9999", text(row(list, 0), R.id.praiseNum));
    }

    @Test
    public void commentIsAskedOfAGuestAndStoredForReviewThenCounted() throws Exception {
        String me = user("13900000002", "pw").getString("userId");
        category(store, "1", "社会");
        String id = moment(store, me, "1", "路灯坏了", "1", "", "2026-12-01 10:00:00").getString("momentId");
        // The intent carries only the post id; each opening copies it and sets the detail class on
        // the copy.
        Intent intent = new Intent().putExtra("momentId", id);
        DiscloseInfo d = open(new Intent(intent).setClassName("com.belvaren.zscj", DiscloseInfo.class.getName()));

        d.findViewById(R.id.clickToComment).performClick();
        // No user id is set yet, so the guest is asked to log in instead of reaching the input
        // screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登录后可评论，是否去登录?", shadowOf(dialog).getMessage().toString());

        UserInfo.USER_ID = me;
        d.findViewById(R.id.clickToComment).performClick();
        Intent toInput = started(d);
        assertEquals(id, toInput.getStringExtra("momentId"));
        CommentContentInput input = Robolectric.buildActivity(CommentContentInput.class, toInput).setup().get();
        View send = input.findViewById(R.id.sendComment);
        // Sending stays disabled until some text is entered.
        assertFalse(send.isEnabled());
        ((EditText) input.findViewById(R.id.inputContent)).setText("已经修好了");
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor(input::isFinishing);
        assertEquals("评论发表成功，审核通过后显示", ShadowToast.getTextOfLatestToast());
        JSONObject stored = store.where("momentComments", "momentId", id).get(0);
        assertEquals("已经修好了", stored.getString("content"));
        // The new comment is stored with state "0", awaiting review.
        assertEquals("0", stored.getString("state"));

        // Approving the comment in the store and reopening the detail raises its comment count to
        // 1.
        stored.put("state", "1");
        DiscloseInfo again = open(new Intent(intent).setClassName("com.belvaren.zscj", DiscloseInfo.class.getName()));
        assertEquals("1", text(again.findViewById(R.id.list), R.id.commentNum));
    }

    @Test
    public void videoOfADisclosurePlaysInShowVideo() throws Exception {
        String me = user("13900000002", "pw").getString("userId");
        // A video and its cover image make the detail show the video layout.
        String id = moment(store, me, "1", "视频爆料", "1", "", "2026-12-01 10:00:00")
                .put("video", "v.mp4").put("videoImg", "v.jpg").getString("momentId");
        DiscloseInfo d = open(new Intent().putExtra("momentId", id).setClassName("com.belvaren.zscj", DiscloseInfo.class.getName()));
        View video = d.findViewById(R.id.videoImgLayout);
        assertEquals(View.VISIBLE, video.getVisibility());
        video.performClick();
        Intent play = started(d);
        assertEquals(ShowVideo.class.getName(), play.getComponent().getClassName());
        assertEquals(Define.BASE_IMG_ADDR + "v.mp4", play.getStringExtra("videoPath"));
        // Builds the player with the started intent, so the test also fails if ShowVideo cannot
        // set up with that path.
        Robolectric.buildActivity(ShowVideo.class, play).setup();
    }
}
