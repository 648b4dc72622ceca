/*
 * Checks the volunteer's activity screen. Three joined welfare activities, in states "2", "4" and
 * "5", land one per tab, and an activity the user did not join shows on none. Each row opens
 * BenefitInfo with the welfare id in the "id" extra.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MyServiceTest extends BenefitTest {

    /**
     * Waits only for the tagged fragment and its view, not for rows, so callers wait on the list
     * count themselves.
     */
    private static ListView list(MyService screen, String tag) throws Exception {
        waitFor(() -> screen.getFragmentManager().findFragmentByTag(tag) != null
                && screen.getFragmentManager().findFragmentByTag(tag).getView() != null);
        return screen.getFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.listView);
    }

    @Test
    public void threeStatesListMyActivitiesAndEachOpensItsPage() throws Exception {
        String me = volunteer().getString("userId");
        String[] titles = {"报名中的", "进行中的", "已结束的"};
        String[] states = {"2", "4", "5"};
        JSONObject[] ws = new JSONObject[3];
        for (int i = 0; i < 3; i++) {
            ws[i] = welfare(titles[i], states[i], 10);
            store.add("welfareJoins", new JSONObject().put("welfareId", ws[i].getString("welfareId"))
                    .put("userId", me).put("signed", i == 2 ? 1 : 0));
        }
        welfare("别人的", "2", 10);
        Define.initImageLoader(RuntimeEnvironment.getApplication()); // done by Main, where My service is opened
        MyService screen = Robolectric.buildActivity(MyService.class).setup().get();
        // Waiting on tip first ensures the header has loaded before hours is read.
        waitFor(() -> ((TextView) screen.findViewById(R.id.tip)).getText().toString().equals("4"));
        assertEquals("1", ((TextView) screen.findViewById(R.id.hours)).getText().toString());

        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).select();
            // Tab i maps to the fragment tag "tab" + (i + 1), so tags count from 1.
            ListView list = list(screen, "tab" + (i + 1));
            waitFor(() -> list.getCount() == 1);
            assertEquals(titles[i], text(row(list, 0), R.id.title));
            row(list, 0).performClick();
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(BenefitInfo.class.getName(), started.getComponent().getClassName());
            assertEquals(ws[i].getString("welfareId"), started.getStringExtra("id"));
        }
    }
}
