/*
 * Tests the points history screen: it lists a user's point entries newest first, ten per page,
 * shows the total from UserInfo.myCord, and loads the next page on pull-up. pull fakes the drag
 * and is public and static so other tests can use it.
 */
package com.belvaren.zscj.activities;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;

import java.time.Duration;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs on a screen 2000dp tall.
 */
@Config(qualifiers = "h2000dp")
public class IntegralTest extends BackendTest {

    /** Lets the list's last refresh settle, then drags it by dy pixels: pulls down (dy > 0) or up (dy < 0). */
    public static void pull(View v, float dy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dy/10 each, 10 ms apart; for dy = -800 the steps are -80 and the finger
        // ends 800 pixels above the centre, lifting at t + 120.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    @Test
    public void historyShowsNewestFirstAndPullUpLoadsNextPage() throws Exception {
        UserInfo.USER_ID = user("13900000001", "secret1").getString("userId");
        UserInfo.myCord = "35";
        // Eleven entries; the last has type "4" and 11 points and is the newest, so it is the
        // first row, shown as a minus amount, while type "1" entries are shown as plus amounts.
        for (int i = 0; i < 11; i++) {
            store.add("integrals", new JSONObject().put("userId", UserInfo.USER_ID).put("type", i == 10 ? "4" : "1")
                    .put("intergralNum", String.valueOf(i + 1)).put("createDate", "2026-12-01 10:" + (10 + i)));
        }
        Integral a = Robolectric.buildActivity(Integral.class).setup().get();
        ListView list = a.findViewById(R.id.listView);
        // Only the first page of 10 is loaded at first.
        waitFor(() -> list.getAdapter().getCount() == 10);
        assertEquals("35", ((TextView) a.findViewById(R.id.allGold)).getText().toString());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("积分兑换活动", ((TextView) first.findViewById(R.id.add_gold_way)).getText().toString());
        assertEquals("-11", ((TextView) first.findViewById(R.id.add_many_gold)).getText().toString());

        // a pull-up that fails ends, and the next one asks for the same page again
        backend.stop();
        pull(a.findViewById(R.id.refresher), -800);
        toast("服务器链接异常");
        // Port 0 takes any free port, and it may differ from the old one, so BASEURL is pointed at
        // the new backend.
        backend = Backend.start(0, store);
        Define.BASEURL = backend.url();
        pull(a.findViewById(R.id.refresher), -800);
        waitFor(() -> list.getAdapter().getCount() == 11);
        // Row 10 is the oldest entry, i = 0, worth 1 point.
        View last = list.getAdapter().getView(10, null, list);
        assertEquals("阅读资讯", ((TextView) last.findViewById(R.id.add_gold_way)).getText().toString());
        assertEquals("+1", ((TextView) last.findViewById(R.id.add_many_gold)).getText().toString());
    }
}
