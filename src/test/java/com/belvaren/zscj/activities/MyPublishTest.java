/*
 * Checks the volunteer's own declared services. Six stored services load five at first, newest
 * first, and a pull-up brings in the sixth. Only the newest has pictures, shown on its row and on
 * its detail screen. Tapping the first picture of the second container there opens the image pager
 * at index 3.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.utils.net.ImagePagerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MyPublishTest extends BenefitTest {

    @Test
    public void myDeclaredServicesListPageByPageAndOneShowsWithItsPictures() throws Exception {
        String me = volunteer().getString("userId");
        // Each service is inserted at index 0 of the table, so service 6 ends up first.
        for (int i = 1; i <= 6; i++) {
            JSONArray imgs = new JSONArray();
            // The i == 6 guard gives only the last service four pictures, p0 to p3; the rest get
            // an empty list.
            for (int j = 0; i == 6 && j < 4; j++) {
                imgs.put(new JSONObject().put("img", "p" + j + ".jpg"));
            }
            store.table("personalWelfares").add(0, new JSONObject().put("id", store.newId()).put("userId", me)
                    .put("title", "服务" + i).put("startDate", "2027-01-0" + i).put("endDate", "2027-01-0" + i)
                    .put("time", "2").put("introduce", "介绍" + i).put("address", "地点" + i).put("imgList", imgs));
        }
        Define.initImageLoader(RuntimeEnvironment.getApplication()); // done by Main, where My publish is opened
        MyPublish screen = Robolectric.buildActivity(MyPublish.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 5);
        View newest = row(list, 0);
        assertEquals("服务6", text(newest, R.id.title_my_benefit));
        // Start and end dates are joined by 至.
        assertEquals("2027-01-06至2027-01-06", text(newest, R.id.time_my_benefit));
        assertEquals("地点6", text(newest, R.id.address_my_benefit));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.linearImg).getVisibility());
        // A row with no pictures hides linearImg.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.linearImg).getVisibility());
        pullUp(screen.findViewById(R.id.refresher), list);
        waitFor(() -> list.getCount() == 6);
        assertEquals("服务1", text(row(list, 5), R.id.title_my_benefit));

        newest.performClick();
        MyBenefitInfo info = next(screen, MyBenefitInfo.class);
        waitFor(() -> ((TextView) info.findViewById(R.id.benefit_title_info)).getText().toString().equals("服务6"));
        assertEquals("介绍6", ((TextView) info.findViewById(R.id.benefit_content_info)).getText().toString());
        // With four pictures the second container shows and the third stays hidden. The first
        // container holds three, so the second starts with the fourth picture.
        assertEquals(View.VISIBLE, info.findViewById(R.id.imageContainerInfo2).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.imageContainerInfo3).getVisibility());
        ((ViewGroup) info.findViewById(R.id.imageContainerInfo2)).getChildAt(0).performClick();
        Intent pager = shadowOf(info).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(3, pager.getIntExtra("image_index", -1));
        // The pager receives full URLs with BASE_IMG_ADDR in front, and index 3 is p3.
        assertEquals(Define.BASE_IMG_ADDR + "p3.jpg", pager.getStringArrayExtra("image_urls")[3]);
    }
}
