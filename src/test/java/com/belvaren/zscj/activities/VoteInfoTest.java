/*
 * Tests VoteInfo over votes seeded with two options each, 甲 and 乙. A single-choice vote (type 1
 * here) is cast by tapping an option and then shows each option's share. A multiple-choice vote
 * (type 2) refuses submission with nothing checked and stores one answer per checked box. Approved
 * comments are listed, while a new one is sent for review and closes the input board. open waits
 * for the voter count text before the tests read the screen.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VoteInfoTest extends BenefitTest {

    /**
     * Option ids are the vote id followed by 1 or 2; for vote 81 they are 811 and 812.
     */
    private JSONObject vote(String id, String title, int type) throws Exception {
        return store.add("votes", new JSONObject().put("voteId", id).put("title", title).put("img", "").put("type", type)
                .put("content", "说明").put("options", new org.json.JSONArray()
                        .put(new JSONObject().put("id", id + "1").put("txt", "甲"))
                        .put(new JSONObject().put("id", id + "2").put("txt", "乙"))));
    }

    private VoteInfo open(String voteId) throws Exception {
        Define.initImageLoader(RuntimeEnvironment.getApplication()); // done by Main, where votes are opened
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoteInfo.class).putExtra("voteId", voteId);
        VoteInfo screen = Robolectric.buildActivity(VoteInfo.class, intent).setup().get();
        waitFor(() -> ((TextView) screen.findViewById(R.id.num)).length() > 0);
        return screen;
    }

    /** Every text shown inside the view, in order. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        // The instanceof test in the loop condition stops the walk at leaf views.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void singleChoiceVoteIsCastWithOneTapAndShowsResults() throws Exception {
        vote("81", "选哪个", 1);
        vote("82", "另一个投票", 1);
        // Another user's answer makes the count 1 before this user votes.
        store.add("voteAnswers", new JSONObject().put("voteId", "81").put("userId", "other").put("id", "812"));
        UserInfo.USER_ID = user("13900000007", "secret1").getString("userId");
        VoteInfo screen = open("81");
        assertEquals("选哪个", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("1", ((TextView) screen.findViewById(R.id.num)).getText().toString());
        // Other votes are listed below the open one.
        assertTrue(texts(screen.findViewById(R.id.preVoteLayout)).contains("另一个投票"));

        ((ViewGroup) screen.findViewById(R.id.singleBefore)).getChildAt(0).performClick();
        waitFor(() -> texts(screen.findViewById(R.id.afterLayout)).contains("50%"));
        // One answer each for 811 and 812 gives 1 of 2, or 50%, per option.
        assertEquals("[甲, 50%, 乙, 50%]", texts(screen.findViewById(R.id.afterLayout)).toString());
        assertEquals("811", store.find("voteAnswers", "userId", UserInfo.USER_ID).getString("id"));

        // Reopening shows two voters and goes straight to the results.
        VoteInfo again = open("81");
        assertEquals("2", ((TextView) again.findViewById(R.id.num)).getText().toString());
        assertEquals("[甲, 50%, 乙, 50%]", texts(again.findViewById(R.id.afterLayout)).toString());
    }

    @Test
    public void multipleChoiceNeedsOneCheckedAndSendsAllChecked() throws Exception {
        vote("91", "多选", 2);
        UserInfo.USER_ID = user("13900000007", "secret1").getString("userId");
        VoteInfo screen = open("91");
        ViewGroup options = screen.findViewById(R.id.multiBefore);
        // The last child of the option list is the submit button.
        options.getChildAt(options.getChildCount() - 1).performClick();
        assertEquals("至少选一个才能提交~", ShadowToast.getTextOfLatestToast());

        ((CheckBox) ((ViewGroup) options.getChildAt(0)).getChildAt(0)).setChecked(true);
        ((CheckBox) ((ViewGroup) options.getChildAt(1)).getChildAt(0)).setChecked(true);
        options.getChildAt(options.getChildCount() - 1).performClick();
        waitFor(() -> texts(screen.findViewById(R.id.afterLayout)).contains("50%"));
        // Both checked options are stored, one answer row each.
        assertEquals(2, store.where("voteAnswers", "userId", UserInfo.USER_ID).size());
    }

    @Test
    public void commentIsSentForReviewAndApprovedOnesAreListed() throws Exception {
        vote("81", "选哪个", 1);
        JSONObject u = user("13900000007", "secret1");
        UserInfo.USER_ID = u.getString("userId");
        // A comment with state "1" is in the list when the screen opens.
        store.add("comments", new JSONObject().put("commentId", "5").put("userId", UserInfo.USER_ID).put("voteId", "81")
                .put("content", "早就该投了").put("createDate", "2026-12-01").put("state", "1"));
        VoteInfo screen = open("81");
        ListView comments = screen.findViewById(R.id.comments);
        assertEquals(1, comments.getAdapter().getCount());
        assertEquals("早就该投了", text(comments.getAdapter().getView(0, null, comments), R.id.commentContent));

        screen.findViewById(R.id.callInputLayout).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.inputBoard).getVisibility());
        ((EditText) screen.findViewById(R.id.inputContent)).setText("支持");
        screen.findViewById(R.id.publishButton).performClick();
        toast("评论发表成功，审核通过后显示");
        assertEquals(View.GONE, screen.findViewById(R.id.inputBoard).getVisibility());
        // The new comment is stored next to the listed one, giving two for vote 81.
        assertEquals(2, store.where("comments", "voteId", "81").size());
    }
}
