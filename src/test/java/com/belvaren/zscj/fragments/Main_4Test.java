/*
 * Checks the fourth bottom tab's feed of finds: a row opens a web page for its URL, and that
 * page's share menu reports a QQ share and copies the link to the clipboard. Two finds are stored,
 * one with a scheme and one without, and the row tested is the one without.
 */
package com.belvaren.zscj.fragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;
import android.widget.ListView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.ClassRoomTest;
import com.belvaren.zscj.activities.FindToShow;
import com.belvaren.zscj.activities.Main;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.belvaren.zscj.activities.ClassRoomTest.row;
import static com.belvaren.zscj.activities.ClassRoomTest.rows;
import static com.belvaren.zscj.activities.ClassRoomTest.share;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class Main_4Test extends BackendTest {

    @Test
    public void discoverFeedOpensAPageThatShares() throws Exception {
        store.add("finds", new JSONObject().put("title", "昌吉美食地图").put("url", "http://www.example.com/food").put("img", "f1.jpg"));
        store.add("finds", new JSONObject().put("title", "周末去哪儿").put("url", "www.example.com/weekend").put("img", "f2.jpg"));
        Main main = ClassRoomTest.main(R.id.main_bottom_button_four);
        main.findViewById(R.id.main_bottom_button_four).performClick();
        // The tab's fragment and its view exist only after the click is handled, so the list is
        // looked up once both are there.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("bottom4") != null
                && main.getSupportFragmentManager().findFragmentByTag("bottom4").getView() != null);
        ListView list = main.getSupportFragmentManager().findFragmentByTag("bottom4").getView().findViewById(R.id.listView);
        waitFor(() -> rows(list).contains("周末去哪儿"));

        row(list, "周末去哪儿").performClick();
        FindToShow page = next(main, FindToShow.class);
        assertEquals("http://www.example.com/weekend", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        page.findViewById(R.id.share).performClick();
        share(R.id.qq);
        toast("QQ 分享成功啦");
        // The share button is clicked again before the second choice, so each choice starts from a
        // newly opened menu.
        page.findViewById(R.id.share).performClick();
        share(R.id.copy_link);
        assertEquals("已复制链接", ShadowToast.getTextOfLatestToast());
        // The clipboard gets the same prefixed URL the page loaded, not the raw stored text.
        assertEquals("http://www.example.com/weekend", ((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
    }
}
