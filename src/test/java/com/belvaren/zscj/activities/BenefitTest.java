package com.belvaren.zscj.activities;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/** The public-benefit screens' tests: a logged-in volunteer and activities in the store. */
public abstract class BenefitTest extends BackendTest {

    /** Logs in a volunteer with a complete profile and returns the user row. */
    protected JSONObject volunteer() throws Exception {
        JSONObject u = user("13900000001", "secret1").put("userName", "小李").put("isActor", 1).put("completeInfo", 1);
        UserInfo.USER_ID = u.getString("userId");
        UserInfo.USER_IS_VOLUNTEER = true;
        UserInfo.COMPLATE_INFO = true;
        return u;
    }

    /** The cities and their departments the profile form offers. */
    protected void cities() throws Exception {
        store.add("cities", new JSONObject("{areaName: '昌吉市', departmentList: [{depName: '市政府', departmentId: '11'},"
                + " {depName: '教育局', departmentId: '12'}]}"));
        store.add("cities", new JSONObject("{areaName: '阜康市', departmentList: []}"));
    }

    /** Adds an activity in the given state (1..5) at Changji city hall's spot, worth 4 hours. */
    protected JSONObject welfare(String title, String state, int wantedNum) throws Exception {
        return store.add("welfares", new JSONObject().put("welfareId", store.newId()).put("title", title)
                .put("img", "").put("introduce", "介绍" + title).put("place", "昌吉市").put("areaName", "昌吉市")
                .put("orgName", "青年志愿者协会").put("serviceObj", "老人").put("wantedNum", wantedNum)
                .put("state", state).put("time", 4).put("longitude", "87.3081").put("latitude", "44.0113")
                .put("startDate", "2027-01-10").put("endDate", "2027-01-11")
                .put("signStartTime", "2026-12-01").put("signEndTime", "2027-01-08"));
    }

    /** The row the list shows at the position (headers count), built as the list builds it. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of the view with that id in the row. */
    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Scrolls the list to its end and drags it up, as a user does to load the next page. */
    protected static void pullUp(View refresher, ListView list) throws Exception {
        // Lets the list lay out at its end and the refresher settle after its last refresh.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        float x = refresher.getWidth() / 2f;
        float y = refresher.getHeight() - 5;
        refresher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            refresher.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        refresher.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 400, 0));
    }
}
