/*
 * Drives the Search activity against a backend seeded with two hot words and ten news rows whose
 * titles contain 春耕: one type "3" topic and nine type "1" articles. The first test covers hot-word
 * order, paging, the search count bump and clicks that start the next screen with a newsId. The
 * second covers history kept in the "searchHistory" preferences, the empty-result tip, clearing
 * all history and finishing on an empty cancel. Each test sets the shared page field before it
 * calls search.
 */
package com.belvaren.zscj.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.views.ListViewAuto;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends BackendTest {

    private Search page;

    @Before
    public void data() throws Exception {
        Define.initImageLoader(RuntimeEnvironment.getApplication()); // done by Main, which opens Search
        store.add("hotWords", new JSONObject().put("word", "春耕").put("count", "3"));
        store.add("hotWords", new JSONObject().put("word", "旅游").put("count", "5"));
        store.add("news", new JSONObject().put("newsId", "200").put("type", "3").put("title", "春耕专题")
                .put("img", "s.jpg").put("createDate", "2026-12-20 08:00"));
        // Builds newsIds 101 to 109 dated the 1st to the 9th; the date string is only well formed
        // while i stays a single digit.
        for (int i = 1; i <= 9; i++) {
            store.add("news", new JSONObject().put("newsId", "10" + i).put("categoryId", "1").put("type", "1")
                    .put("title", "春耕第" + i + "天").put("img", "a.jpg").put("viewNum", "1").put("createDate", "2026-12-0" + i + " 09:00"));
        }
    }

    /**
     * The button reads 搜索 only after text is entered, so the label check proves it has switched
     * from cancel to search before the click.
     */
    private void search(String word) {
        ((EditText) page.findViewById(R.id.inputContent)).setText(word);
        TextView button = page.findViewById(R.id.cancel);
        assertEquals("搜索", button.getText().toString());
        button.performClick();
    }

    /**
     * Builds a fresh row through the adapter with no recycled view and reads its title text.
     */
    private static String title(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void hotWordsAndPagedResultsThatOpenArticlesAndTopics() throws Exception {
        page = Robolectric.buildActivity(Search.class).setup().get();
        ViewGroup hot = page.findViewById(R.id.hotSearch);
        waitFor(() -> hot.getChildCount() == 1);
        // The hot-word panel holds one row; child 1 of that row's first cell is the word. 旅游
        // (count 5) is expected ahead of 春耕 (count 3).
        ViewGroup firstCell = (ViewGroup) ((ViewGroup) hot.getChildAt(0)).getChildAt(0);
        assertEquals("旅游", ((TextView) firstCell.getChildAt(1)).getText().toString());

        search("春耕");
        ListViewAuto list = page.findViewById(R.id.listView);
        // Ten rows match and the first page holds 8: the topic, then seven articles.
        waitFor(() -> list.getAdapter().getCount() == 8);
        assertEquals("春耕专题", title(list, 0));
        // The search itself raised the stored count of 春耕 from 3 to 4.
        assertEquals("4", store.find("hotWords", "word", "春耕").getString("count"));
        // The load-more listener is private, so it is read by reflection and fired directly.
        Field more = ListViewAuto.class.getDeclaredField("mOnLoadMoreRefresh");
        more.setAccessible(true);
        ((ListViewAuto.OnLoadMoreRefresh) more.get(list)).onRefreshBegin();
        waitFor(() -> list.getAdapter().getCount() == 10);
        // Page two adds the last two articles. Row 9 is the article dated the 1st, so articles run
        // newest first: 9 to 3 on page one, then 2 and 1.
        assertEquals("春耕第1天", title(list, 9));

        // Both the topic row and an article row pass their newsId as an extra: 200 for the topic,
        // 101 for the oldest article.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals("200", shadowOf(page).getNextStartedActivity().getStringExtra("newsId"));
        list.getAdapter().getView(9, null, list).performClick();
        assertEquals("101", shadowOf(page).getNextStartedActivity().getStringExtra("newsId"));
    }

    @Test
    public void historyIsKeptEmptyResultShowsTheTipAndClearAllForgetsIt() throws Exception {
        // Seeds one history entry whose key and value are both the word.
        RuntimeEnvironment.getApplication().getSharedPreferences("searchHistory", Context.MODE_PRIVATE)
                .edit().putString("旧词", "旧词").commit();
        page = Robolectric.buildActivity(Search.class).setup().get();
        ViewGroup history = page.findViewById(R.id.searchHistory);
        TextView clearAll = page.findViewById(R.id.clearAll);
        assertEquals(1, history.getChildCount());
        assertEquals("清空全部搜索历史", clearAll.getText().toString());

        search("没有这个");
        View tip = page.findViewById(R.id.emptyTip);
        waitFor(() -> tip.getVisibility() == View.VISIBLE);
        search("春耕");
        waitFor(() -> tip.getVisibility() == View.GONE && page.findViewById(R.id.listView).getVisibility() == View.VISIBLE);
        // After the back press, three entries are saved: the seeded word plus the two searches.
        page.onBackPressed();
        assertEquals(3, page.getSharedPreferences("searchHistory", Context.MODE_PRIVATE).getAll().size());

        page = Robolectric.buildActivity(Search.class).setup().get();
        search("旅游");
        // Clear all also drops the 旅游 search made just before it, which the empty preferences
        // check at the end confirms.
        page.findViewById(R.id.clearAll).performClick();
        assertEquals("无搜索历史", ((TextView) page.findViewById(R.id.clearAll)).getText().toString());
        ((EditText) page.findViewById(R.id.inputContent)).setText("");
        page.findViewById(R.id.cancel).performClick();
        assertTrue(page.isFinishing());
        assertTrue(page.getSharedPreferences("searchHistory", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
