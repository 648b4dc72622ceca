/*
 * Fills the store with two collected articles and one collected topic. It then checks the
 * collection list's order, the comment count on an article row, and that each kind of row opens
 * its own detail screen. Removing a collection while the detail is open and returning RESULT_OK
 * makes the list reload with one row fewer.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MyCollectionTest extends BackendTest {

    @Test
    public void collectedArticlesAndTopicsShowOpenAndUncollectedLeaves() throws Exception {
        // Rows load images, so the image loader is set up before the activity is built.
        Define.initImageLoader(RuntimeEnvironment.getApplication());
        UserInfo.USER_ID = user("13900000001", "secret1").getString("userId");
        store.add("news", new JSONObject().put("newsId", "101").put("type", "1").put("title", "春耕")
                .put("img", "a.jpg").put("viewNum", "7").put("createDate", "2026-12-01 09:00"));
        store.add("news", new JSONObject().put("newsId", "102").put("type", "2").put("title", "旅游节")
                .put("img", "a.jpg,b.jpg,c.jpg").put("createDate", "2026-12-02 09:00"));
        store.add("news", new JSONObject().put("newsId", "201").put("type", "3").put("title", "学习专题").put("img", "s.jpg"));
        store.add("comments", new JSONObject().put("newsId", "101").put("state", "1"));
        store.add("collections", new JSONObject().put("userId", UserInfo.USER_ID).put("newsId", "101"));
        store.add("collections", new JSONObject().put("userId", UserInfo.USER_ID).put("newsId", "102"));
        store.add("collections", new JSONObject().put("userId", UserInfo.USER_ID).put("specialId", "201"));
        MyCollection a = Robolectric.buildActivity(MyCollection.class).setup().get();
        ListView list = a.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 3);

        // The topic comes first, and the two articles follow with the later createDate (102, on
        // 12-02) ahead of 101.
        String[] titles = {"学习专题", "旅游节", "春耕"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        // The single stored comment on article 101 is expected to show as a count of 1.
        TextView comments = list.getAdapter().getView(2, null, list).findViewById(R.id.commentNum);
        assertEquals("1", comments.getText().toString());

        list.getAdapter().getView(2, null, list).performClick();
        Intent news = shadowOf(a).getNextStartedActivity();
        assertEquals(NewsDetailInfo.class.getName(), news.getComponent().getClassName());
        assertEquals("101", news.getStringExtra("newsId"));
        // Deleting the stored collection before the result comes back lets the reload show the
        // change: three rows become two.
        store.table("collections").remove(store.find("collections", "newsId", "101"));
        shadowOf(a).receiveResult(news, android.app.Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // With 101 gone the topic is still row 0, and topics open SpecialSubject with their id
        // under the "newsId" extra.
        list.getAdapter().getView(0, null, list).performClick();
        Intent topic = shadowOf(a).getNextStartedActivity();
        assertEquals(SpecialSubject.class.getName(), topic.getComponent().getClassName());
        assertEquals("201", topic.getStringExtra("newsId"));
    }
}
