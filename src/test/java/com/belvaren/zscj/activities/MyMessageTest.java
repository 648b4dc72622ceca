/*
 * Checks the paged message list. Ten stored messages first load eight. An upward drag on the
 * refresh layout at the end of the list loads the remaining two and shows 加载成功. The tenth row
 * opens the message detail, which shows its content.
 */
package com.belvaren.zscj.activities;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MyMessageTest extends AccountBase {

    /**
     * Runs main-looper tasks due within the next second, so layout and scrolling after
     * setSelection take effect before views are read.
     */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Sends a single touch at x=100 and the given y, with down time and event time both now, and
     * recycles the event after dispatch.
     */
    static void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 100, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void pagedListLoadsMoreAndOpensAMessage() throws Exception {
        for (int i = 1; i <= 10; i++) {
            store.add("messages", new JSONObject().put("messageId", "" + i).put("title", "通知" + i)
                    .put("createDate", "2026-12-" + (10 + i)).put("message", "内容" + i));
        }
        MyMessage a = open(MyMessage.class);
        final ListView list = (ListView) a.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 8);
        // Row 7 is the last of the first eight, which puts the list at its end before the pull-up.
        list.setSelection(7);
        settle();

        PullToRefreshLayout pull = (PullToRefreshLayout) a.findViewById(R.id.refresher);
        // A press at y=400 followed by moves to 300 and then 0 makes a 400-pixel upward drag
        // before release.
        touch(pull, MotionEvent.ACTION_DOWN, 400);
        touch(pull, MotionEvent.ACTION_MOVE, 300);
        touch(pull, MotionEvent.ACTION_MOVE, 0);
        touch(pull, MotionEvent.ACTION_UP, 0);
        waitFor(() -> list.getAdapter().getCount() == 10);
        // The layout's third child is expected to hold the load-more status text.
        assertEquals("加载成功", ((TextView) pull.getChildAt(2)).getText().toString());

        list.setSelection(9);
        settle();
        // After scrolling to row 9, the last laid-out child is the tenth message.
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("通知10", ((TextView) last.findViewById(R.id.message_title)).getText().toString());
        last.performClick();
        final MyMessageInfo info = open(started(a, MyMessageInfo.class), MyMessageInfo.class);
        waitFor(() -> text(info, R.id.myMessageInfo).equals("内容10"));
    }
}
