/*
 * Checks the grade history screen reached from Main's account tab. A grade added after the screen
 * opens appears after a pull-down refresh, showing its score, date, time and paper title. Tapping
 * the title starts the exam again, passing the paper's id, time and title.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Test;

import static com.belvaren.zscj.activities.ClassRoomTest.rows;
import static com.belvaren.zscj.activities.ClassRoomTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyGradeTest extends BackendTest {

    /** Opens the screen from the account tab entry, for the user logged in. */
    static android.app.Activity fromAccountTab(int entry, Class<? extends android.app.Activity> cls) throws Exception {
        Main main = ClassRoomTest.main(R.id.main_bottom_button_five);
        main.findViewById(R.id.main_bottom_button_five).performClick();
        waitFor(() -> main.findViewById(entry) != null && main.findViewById(entry).isShown());
        main.findViewById(entry).performClick();
        return next(main, cls);
    }

    @Test
    public void historyShowsScoresRefreshesAndRetakes() throws Exception {
        // The paper is stored first so the grade row can show its title and pass its time.
        store.add("papers", new JSONObject().put("paperId", "301").put("title", "党章测试").put("img", "p.jpg").put("time", "10"));
        UserInfo.USER_ID = user("13900000001", "pw").getString("userId");
        MyGrade grades = (MyGrade) fromAccountTab(R.id.table12, MyGrade.class);
        // The grade is added only after the screen has opened, so the pull-down below is what is
        // expected to bring it in.
        store.add("grades", new JSONObject().put("userId", UserInfo.USER_ID).put("paperId", "301").put("score", "75.00%")
                .put("createDate", "2026-12-02 10:15:00"));
        View screen = grades.getWindow().getDecorView();
        // Waiting for the first load's success text keeps the pull from overlapping that load.
        waitFor(() -> texts(screen).contains("刷新成功"));

        ClassRoomTest.pull(grades.findViewById(R.id.refresher), 400);
        ListView list = grades.findViewById(R.id.listView);
        waitFor(() -> rows(list).contains("75.00%"));
        // The createDate is shown split, so its date and time parts are each checked on their own.
        assertTrue(rows(list).contains("2026-12-02"));
        assertTrue(rows(list).contains("10:15:00"));
        assertTrue(rows(list).contains("党章测试"));
        waitFor(() -> texts(screen).contains("刷新成功"));

        ClassRoomTest.clickable(list.getAdapter().getView(0, null, list), "党章测试").performClick();
        Intent retake = shadowOf(grades).getNextStartedActivity();
        assertEquals(Exam.class.getName(), retake.getComponent().getClassName());
        assertEquals("301", retake.getStringExtra("paperId"));
        // The paper's "time" of "10" is passed as the paperTime extra, as a string.
        assertEquals("10", retake.getStringExtra("paperTime"));
        assertEquals("党章测试", retake.getStringExtra("paperTitle"));
    }
}
