/*
 * Checks the first tab of the public-benefit screen as a signed-in volunteer. The test seeds a
 * banner, nine welfare activities and one signed join, then waits for the list to fill and pulls
 * up for the next page. Row 0 is a summary header, so the activity rows start at index 1. Last, it
 * clicks an activity row and checks that the started BenefitInfo intent carries that activity's
 * id.
 */
package com.belvaren.zscj.fragments;

import android.content.Intent;
import android.widget.ListView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.BenefitInfo;
import com.belvaren.zscj.activities.BenefitTest;
import com.belvaren.zscj.activities.PublicBenefit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class Benefit_Tab1Test extends BenefitTest {

    @Test
    public void volunteerBrowsesActivitiesPageByPageAndOpensOne() throws Exception {
        String me = volunteer().getString("userId");
        store.add("welfareBanners", new JSONObject().put("bannerId", "1").put("img", "").put("title", "志愿服务月")
                .put("linkUrl", "/b.do").put("shareDescription", ""));
        JSONObject first = welfare("活动1", "2", 10);
        // This single signed join by this volunteer gives the header its one volunteer and its
        // hours total.
        store.add("welfareJoins", new JSONObject().put("welfareId", first.getString("welfareId")).put("userId", me).put("signed", 1));
        for (int i = 2; i <= 9; i++) {
            // State codes 2, 3 and 5 show as recruiting, closed and ended in the rows checked
            // below.
            welfare("活动" + i, i == 9 ? "5" : "3", 10);
        }
        PublicBenefit screen = Robolectric.buildActivity(PublicBenefit.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        // 9 is one header row plus a first page of eight activities, so 活动9 only arrives with the
        // next page.
        waitFor(() -> list.getCount() == 9);
        assertEquals("公益总时间: 4h", text(row(list, 0), R.id.totalTime));
        assertEquals("志愿者总人数: 1人", text(row(list, 0), R.id.peopleNum));
        assertEquals("活动1", text(row(list, 1), R.id.title));
        assertEquals("1人已报名", text(row(list, 1), R.id.peopleNum));
        assertEquals("火热招募中", text(row(list, 1), R.id.state));
        assertEquals("2027-01-10至2027-01-11", text(row(list, 1), R.id.date));
        assertEquals("报名已截止", text(row(list, 2), R.id.state));

        // The pull-up asks for the second page, which adds the one remaining activity as row 9.
        pullUp(screen.findViewById(R.id.refresher), list);
        waitFor(() -> list.getCount() == 10);
        assertEquals("活动9", text(row(list, 9), R.id.title));
        assertEquals("活动已结束", text(row(list, 9), R.id.state));

        row(list, 1).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(BenefitInfo.class.getName(), started.getComponent().getClassName());
        assertEquals(first.getString("welfareId"), started.getStringExtra("id"));
    }
}
