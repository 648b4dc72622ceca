/*
 * Checks the third bottom tab, a directory of city services grouped by category, against rows put
 * into the backend store. One test opens a service from the list into a web page, and the other
 * checks that a home-page tile scrolls the directory to that category's section.
 */
package com.belvaren.zscj.fragments;

import android.webkit.WebView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.ClassRoomTest;
import com.belvaren.zscj.activities.FindToShow;
import com.belvaren.zscj.activities.Main;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static com.belvaren.zscj.activities.ClassRoomTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Main_3Test extends BackendTest {

    void services(String category, String... names) throws Exception {
        JSONArray list = new JSONArray();
        for (String name : names) {
            list.put(new JSONObject().put("serviceName", name).put("linkUrl", "www.example.com/" + name.length()).put("img", "s.png"));
        }
        store.add("cityServices", new JSONObject().put("serviceCategoryName", category).put("serviceList", list));
    }

    @Test
    public void servicesTabListsTheDirectoryAndOpensAService() throws Exception {
        services("热门服务", "社保查询");
        services("生活缴费", "水费", "电费", "燃气费", "话费", "宽带");
        Main main = ClassRoomTest.main(R.id.main_bottom_button_third);
        main.findViewById(R.id.main_bottom_button_third).performClick();
        // "宽带" is the last service of the last category, so once it shows, the whole list has been
        // drawn.
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("宽带"));
        assertTrue(texts(main.getWindow().getDecorView()).contains("生活缴费"));

        ClassRoomTest.clickable(main.getWindow().getDecorView(), "水费").performClick();
        FindToShow page = next(main, FindToShow.class);
        assertTrue(texts(page.getWindow().getDecorView()).contains("水费"));
        assertEquals("http://www.example.com/2", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void homeTileOpensTheServicesAtItsSection() throws Exception {
        services("热门服务", "社保查询");
        for (String category : new String[]{"政务办事", "交通出行", "生活缴费", "企业服务"}) {
            // Nine services per category make each section tall enough that the chosen one starts
            // below the top, so the scroller has to move.
            services(category, "一", "二", "三", "四", "五", "六", "七", "八", "九");
        }
        Main main = ClassRoomTest.main(R.id.area21);
        // the home tile of the second tile page
        ClassRoomTest.clickable(main.getWindow().getDecorView(), "生活缴费").performClick();
        // The section is built and scrolled after layout, so the test waits for a positive scroll
        // before comparing it with the section's top.
        waitFor(() -> main.findViewById(R.id.parentLayout) != null
                && main.findViewById(R.id.parentLayout).findViewWithTag("生活缴费") != null
                && main.findViewById(R.id.scroller).getScrollY() > 0);
        assertEquals(main.findViewById(R.id.parentLayout).findViewWithTag("生活缴费").getTop(),
                main.findViewById(R.id.scroller).getScrollY());
    }
}
