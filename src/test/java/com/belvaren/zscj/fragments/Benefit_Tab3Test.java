/*
 * Checks the ranking tab of the public-benefit screen, whose child fragments "tab1" to "tab4" rank
 * people, counties, organisations and prefecture units. The test seeds two users, two cities, two
 * organisations and two activities with signed joins, then opens the third bottom tab. It selects
 * each inner tab in turn and reads names and project-and-hours lines from each list.
 */
package com.belvaren.zscj.fragments;

import android.app.Fragment;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.BenefitTest;
import com.belvaren.zscj.activities.PublicBenefit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class Benefit_Tab3Test extends BenefitTest {

    /**
     * Waits for the ranking page with the given tag and its view, then returns that page's list.
     */
    private static ListView list(PublicBenefit screen, String tag) throws Exception {
        waitFor(() -> rank(screen, tag) != null && rank(screen, tag).getView() != null);
        return rank(screen, tag).getView().findViewById(R.id.listView);
    }

    /**
     * Returns null while "tab3" is missing, so the wait in list keeps polling instead of throwing.
     */
    private static Fragment rank(PublicBenefit screen, String tag) {
        Fragment tab3 = screen.getFragmentManager().findFragmentByTag("tab3");
        return tab3 == null ? null : tab3.getChildFragmentManager().findFragmentByTag(tag);
    }

    private void signed(JSONObject welfare, String userId) throws Exception {
        store.add("welfareJoins", new JSONObject().put("welfareId", welfare.getString("welfareId"))
                .put("userId", userId).put("signed", 1));
    }

    @Test
    public void rankingsOfPeopleCountiesOrganisationsAndPrefectureUnits() throws Exception {
        String me = volunteer().getString("userId");
        // The second user ranks below the volunteer, having signed one activity against the
        // volunteer's two.
        String other = user("13900000006", "secret1").put("userName", "老王").put("isActor", 1).getString("userId");
        store.add("cities", new JSONObject().put("areaName", "昌吉市").put("departmentList", new org.json.JSONArray()));
        store.add("cities", new JSONObject().put("areaName", "阜康市").put("departmentList", new org.json.JSONArray()));
        store.add("organizations", new JSONObject().put("departmentName", "青年志愿者协会").put("type", "1"));
        store.add("organizations", new JSONObject().put("departmentName", "州团委").put("type", "2"));
        JSONObject a = welfare("活动A", "5", 10);
        // Activity B moves to 阜康市 and 州团委, while activity A keeps the welfare helper's values.
        JSONObject b = welfare("活动B", "5", 10).put("areaName", "阜康市").put("orgName", "州团委");
        signed(a, me);
        signed(b, me);
        signed(a, other);

        PublicBenefit screen = Robolectric.buildActivity(PublicBenefit.class).setup().get();
        screen.findViewById(R.id.main_bottom_button_third).performClick();
        ListView people = list(screen, "tab1");
        // Two people ranked, one per user with a signed join.
        waitFor(() -> people.getCount() == 2);
        assertEquals("小李", text(row(people, 0), R.id.nickName));
        // 2 projects (A and B) at 4 hours each give the volunteer 8 hours.
        assertEquals("2个项目共累计8小时", text(row(people, 0), R.id.desc));
        assertEquals("老王", text(row(people, 1), R.id.nickName));

        TabLayout tabs = screen.getFragmentManager().findFragmentByTag("tab3").getView().findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        ListView counties = list(screen, "tab2");
        waitFor(() -> counties.getCount() == 2);
        assertEquals("昌吉市", text(row(counties, 0), R.id.nickName));
        // The 昌吉市 row shows one project and 8 hours, which matches activity A's two signed joins
        // at 4 hours each.
        assertEquals("1个项目共累计8小时", text(row(counties, 0), R.id.desc));

        tabs.getTabAt(2).select();
        ListView orgs = list(screen, "tab3");
        waitFor(() -> orgs.getCount() == 1);
        // Only one of the two organisations is listed here; the other, of type 2, appears among
        // the prefecture units instead.
        assertEquals("青年志愿者协会", text(row(orgs, 0), R.id.nickName));

        tabs.getTabAt(3).select();
        ListView units = list(screen, "tab4");
        waitFor(() -> units.getCount() == 1);
        assertEquals("州团委", text(row(units, 0), R.id.nickName));
        // Only activity B, signed by the volunteer alone, counts for 州团委, giving 1 project and 4
        // hours.
        assertEquals("1个项目共累计4小时", text(row(units, 0), R.id.desc));
    }
}
