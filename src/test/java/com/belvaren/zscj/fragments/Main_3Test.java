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

    @Test
    public void servicesTabListsTheDirectoryAndOpensAService() throws Exception {
        for (String cat : new String[]{"热门服务", "生活缴费"}) {
            JSONArray list = new JSONArray();
            for (String name : cat.equals("热门服务") ? new String[]{"社保查询"} : new String[]{"水费", "电费", "燃气费", "话费", "宽带"}) {
                list.put(new JSONObject().put("serviceName", name).put("linkUrl", "www.example.com/" + name.length()).put("img", "s.png"));
            }
            store.add("cityServices", new JSONObject().put("serviceCategoryName", cat).put("serviceList", list));
        }
        Main main = ClassRoomTest.main(R.id.main_bottom_button_third);
        main.findViewById(R.id.main_bottom_button_third).performClick();
        waitFor(() -> texts(main.getWindow().getDecorView()).contains("宽带"));
        assertTrue(texts(main.getWindow().getDecorView()).contains("生活缴费"));

        ClassRoomTest.clickable(main.getWindow().getDecorView(), "水费").performClick();
        FindToShow page = next(main, FindToShow.class);
        assertTrue(texts(page.getWindow().getDecorView()).contains("水费"));
        assertEquals("http://www.example.com/2", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
