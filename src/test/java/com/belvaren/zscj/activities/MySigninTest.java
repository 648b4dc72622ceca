/*
 * Checks the sign-in calendar screen against stored sign-in records. A first open leads to a
 * sign-in for today, with a dialog giving the user's place among today's users and counts that
 * update. Leaving before the answer arrives must show no dialog. Tapping a past day spends a
 * make-up card, and a second past day with no cards left is refused. Dates are built relative to
 * today from the real calendar.
 */
package com.belvaren.zscj.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.views.datePicker.MonthDateView;
import com.belvaren.zscj.views.widget.MyDialogSign;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MySigninTest extends BackendTest {

    /**
     * Formats today plus the offset in days as yyyy-MM-dd, the same form the stored createDate
     * values use.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private void signed(String userId, String date) throws Exception {
        store.add("signIns", new JSONObject().put("userId", userId).put("createDate", date));
    }

    private static String text(MySignin a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Shows the month of the day offset from today and taps that day on the calendar. */
    private static void tap(MySignin a, int offset) throws Exception {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        String month = c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月";
        // The first click goes left and any later ones go right. For offsets of -1 or -2, no click
        // is needed if the target's month already shows; otherwise one left click reaches it.
        for (int i = 0; !text(a, R.id.date_text).equals(month); i++) {
            a.findViewById(i == 0 ? R.id.left_sign : R.id.right_sign).performClick();
        }
        MonthDateView v = a.findViewById(R.id.monthDateView);
        waitFor(() -> v.getHeight() > 0);
        int day = c.get(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Cells count from Sunday in the first row. If the 1st falls on a Tuesday (DAY_OF_WEEK 3),
        // day 10 is cell 3-1+10-1 = 11, which is row 1, column 4.
        int cell = c.get(Calendar.DAY_OF_WEEK) - 1 + day - 1;
        // A 30dp header is taken off the top, and the rest of the view's height is split into six
        // week rows.
        float head = 30 * a.getResources().getDisplayMetrics().density;
        float x = v.getWidth() / 7f * (cell % 7 + 0.5f);
        float y = head + (v.getHeight() - head) / 6f * (cell / 7 + 0.5f);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void firstSignInShowsCountsThenTodayIsSignedAndCounted() throws Exception {
        UserInfo.USER_ID = user("13900000001", "secret1").getString("userId");
        String other = user("13900000002", "secret1").getString("userId");
        // Another user signed yesterday and today, so yesterday shows 1人 and this user becomes
        // today's second.
        signed(other, day(-1));
        signed(other, day(0));
        MySignin a = Robolectric.buildActivity(MySignin.class).setup().get();

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyDialogSign && text(a, R.id.yesterday_sign).equals("1人"));
        MyDialogSign dialog = (MyDialogSign) ShadowDialog.getLatestDialog();
        assertEquals("您是今天第2个签到的用户", dialog.getTextView().getText().toString());
        // Before the dialog is dismissed, the user's own count still reads 0天.
        assertEquals("0天", text(a, R.id.mySignCount));
        dialog.findViewById(R.id.dialog_sign_ok).performClick();

        waitFor(() -> text(a, R.id.today_sign).equals("2人") && text(a, R.id.tv_continue_sign).equals("连续签到1天"));
        assertEquals("1天", text(a, R.id.mySignCount));
        assertEquals(day(0), store.find("signIns", "userId", UserInfo.USER_ID).getString("createDate"));
    }

    @Test
    public void leftBeforeTheAnswerShowsNoDialog() throws Exception {
        UserInfo.USER_ID = user("13900000001", "secret1").getString("userId");
        MySignin a;
        // The activity is built and backed out of while this thread holds the store's monitor, so
        // any backend work that synchronizes on store must wait until after onBackPressed.
        synchronized (store) {
            a = Robolectric.buildActivity(MySignin.class).setup().get();
            a.onBackPressed();
        }
        waitFor(() -> text(a, R.id.today_sign).equals("0人"));
        // Letting background work finish first means a dialog that arrived late would be caught by
        // the null check.
        waitForWorkers();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pastDaySpendsMakeUpCardThenNoneLeftIsRefused() throws Exception {
        JSONObject me = user("13900000001", "secret1").put("retroactiveCard", "1");
        UserInfo.USER_ID = me.getString("userId");
        // Today is already signed, so the only alert expected is the make-up confirmation.
        signed(UserInfo.USER_ID, day(0));
        MySignin a = Robolectric.buildActivity(MySignin.class).setup().get();
        waitFor(() -> text(a, R.id.card_num).equals("您还有1张补签卡"));

        tap(a, -2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(a, R.id.card_num).equals("您还有0张补签卡"));
        assertEquals("补签成功，消耗了您一张补签卡", ShadowToast.getTextOfLatestToast());
        // Today plus the day made up two days back give 2天.
        assertEquals("2天", text(a, R.id.mySignCount));
        assertEquals("0", me.getString("retroactiveCard"));

        tap(a, -1);
        toast("补签卡不足，请及时购买！");
        // The refused tap adds no record, so only today's and the made-up day's sign-ins remain.
        assertEquals(2, store.where("signIns", "userId", UserInfo.USER_ID).size());
    }
}
