/*
 * Tests of the exam flow reached through the classroom's exam tab: papers and questions are seeded
 * in the store, a paper is opened, answered and submitted, and the grade row and the analysis
 * screen are checked. question stores one question with its options and right answers as arrays of
 * content objects, openPaper walks from the classroom to the Exam activity, choose picks an
 * option, and tap presses a button and waits for the expected text. The classroom helpers rows,
 * texts, row and openClassRoom come from ClassRoomTest, and next from BackendTest.
 */
package com.belvaren.zscj.activities;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.belvaren.zscj.activities.ClassRoomTest.rows;
import static com.belvaren.zscj.activities.ClassRoomTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExamTest extends BackendTest {

    /**
     * The types used here show as follows: "1" single choice, "2" multiple choice, "3" true or
     * false, "4" fill in the blank. resolve is the title plus the analysis suffix, which the
     * analysis check reads back.
     */
    void question(String paperId, String title, String type, String[] options, String... answers) throws Exception {
        JSONArray opts = new JSONArray(), ans = new JSONArray();
        for (String o : options) {
            opts.put(new JSONObject().put("content", o));
        }
        for (String a : answers) {
            ans.put(new JSONObject().put("content", a));
        }
        store.add("questions", new JSONObject().put("paperId", paperId).put("title", title).put("type", type)
                .put("img", "").put("xuanxiang", opts).put("answer", ans).put("resolve", title + "解析"));
    }

    /** Opens the paper from the classroom's exam tab. */
    Exam openPaper(String title) throws Exception {
        ClassRoom room = ClassRoomTest.openClassRoom();
        room.findViewById(R.id.bottom2).performClick();
        // The exam tab's fragment is added under tag "bottom2" and has no view until it has been
        // created.
        waitFor(() -> room.getSupportFragmentManager().findFragmentByTag("bottom2") != null
                && room.getSupportFragmentManager().findFragmentByTag("bottom2").getView() != null);
        ListView list = room.getSupportFragmentManager().findFragmentByTag("bottom2").getView().findViewById(R.id.listView);
        // Paper titles arrive from the backend, so the row is only clickable once the title shows.
        waitFor(() -> rows(list).contains(title));
        ClassRoomTest.row(list, title).performClick();
        return next(room, Exam.class);
    }

    /**
     * Options sit at even child indices, so option n is child 2n and the odd children are skipped.
     */
    void choose(Exam exam, int option) {
        ((LinearLayout) exam.findViewById(R.id.optionsContainer)).getChildAt(option * 2).performClick();
    }

    void tap(Exam exam, int id, String shows) throws Exception {
        exam.findViewById(id).performClick();
        // Waiting for the expected text makes each tap wait until the question has actually
        // changed.
        waitFor(() -> texts(exam.findViewById(R.id.container)).contains(shows));
    }

    @Test
    public void answeredPaperIsScoredSubmittedAndAnalysed() throws Exception {
        UserInfo.USER_ID = user("13900000001", "pw").getString("userId");
        // A time of "10" starts the countdown at 10:00, so two idle seconds later it reads 9:58
        // across the minute and second views.
        store.add("papers", new JSONObject().put("paperId", "301").put("title", "党章测试").put("img", "p.jpg").put("time", "10"));
        question("301", "最高领导机关是？", "1", new String[]{"全国代表大会", "政治局"}, "全国代表大会");
        // The first question gets two image names after it is stored; the analysis later shows
        // both.
        store.table("questions").get(0).put("img", "q1.jpg,q2.jpg");
        question("301", "党的纪律有？", "2", new String[]{"政治纪律", "纪律", "组织纪律"}, "政治纪律", "组织纪律");
        question("301", "成立于哪年？", "4", new String[]{}, "1921");
        Exam exam = openPaper("党章测试");
        waitFor(() -> texts(exam.findViewById(R.id.container)).contains("1/3"));
        assertEquals("党章测试", ((android.widget.TextView) exam.findViewById(R.id.title)).getText().toString());
        assertTrue(texts(exam.findViewById(R.id.container)).contains("单选题"));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("9:58", ((android.widget.TextView) exam.findViewById(R.id.countDownShow)).getText().toString()
                + ((android.widget.TextView) exam.findViewById(R.id.countSecondDownShow)).getText());

        // Moving on without an answer and committing before every question is answered are both
        // refused with a toast.
        exam.findViewById(R.id.nextQuestion).performClick();
        assertEquals("答案不能为空~", ShadowToast.getTextOfLatestToast());
        exam.findViewById(R.id.commit).performClick();
        assertEquals("答完所有题目才能提交~", ShadowToast.getTextOfLatestToast());

        choose(exam, 0);
        tap(exam, R.id.nextQuestion, "2/3");
        tap(exam, R.id.lastQuestion, "1/3");
        // Coming back to the first question keeps option 0 selected.
        assertTrue(((LinearLayout) exam.findViewById(R.id.optionsContainer)).getChildAt(0).isSelected());
        tap(exam, R.id.nextQuestion, "多选题");
        // "纪律" is part of both right answers but is not one of them
        choose(exam, 0);
        choose(exam, 1);
        tap(exam, R.id.nextQuestion, "填空题");
        ((EditText) exam.findViewById(R.id.gapFillingInput)).setText("1921");
        exam.findViewById(R.id.commit).performClick();

        GradeShow grade = next(exam, GradeShow.class);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // Two of three answers are right (the multiple-choice pick is wrong): 2/3 is stored as
        // "66.67%" and 66 is shown.
        assertTrue(texts(grade.getWindow().getDecorView()).contains("66"));
        JSONObject row = store.table("grades").get(0);
        assertEquals("66.67%", row.getString("score"));
        assertEquals("301", row.getString("paperId"));

        grade.findViewById(R.id.lookAnalyze).performClick();
        AnswerAnalyze analyze = next(grade, AnswerAnalyze.class);
        java.util.List<String> shown = rows((ListView) analyze.findViewById(R.id.listView));
        // The analysis lists the right answers and the user's picks, each joined with commas.
        assertTrue(shown.contains("政治纪律,组织纪律"));
        assertTrue(shown.contains("政治纪律,纪律"));
        assertTrue(shown.contains("成立于哪年？解析"));
        // the question's two images are shown in the analysis too
        ListView analysed = analyze.findViewById(R.id.listView);
        View first = analysed.getAdapter().getView(0, null, analysed);
        assertEquals(2, ((android.widget.GridView) first.findViewById(R.id.imgContainer)).getAdapter().getCount());
    }

    @Test
    public void emptyPaperIsAnnouncedAndGuestSubmitFails() throws Exception {
        // A paper with no questions at all.
        store.add("papers", new JSONObject().put("paperId", "301").put("title", "空试卷").put("img", "p.jpg").put("time", "10"));
        store.add("papers", new JSONObject().put("paperId", "302").put("title", "一题试卷").put("img", "p.jpg").put("time", "5"));
        // A single true-or-false question; this test has no logged-in user.
        question("302", "党员必须履行义务。", "3", new String[]{"对", "错"}, "对");
        Exam empty = openPaper("空试卷");
        // The latest dialog is the loading one until the paper's answer arrives
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "该套试卷暂时没有试题，敬请期待~".equals(
                ((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message))
                        .getText().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // committing a paper without questions scores nothing
        empty.findViewById(R.id.commit).performClick();
        assertTrue(store.table("grades").isEmpty());
        // Confirming the empty-paper dialog closes the exam.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> empty.isFinishing());

        Exam exam = openPaper("一题试卷");
        waitFor(() -> texts(exam.findViewById(R.id.container)).contains("判断题"));
        // Committing on the only question still requires an answer first.
        exam.findViewById(R.id.commit).performClick();
        assertEquals("答案不能为空~", ShadowToast.getTextOfLatestToast());
        choose(exam, 1);
        exam.findViewById(R.id.commit).performClick();
        // With no logged-in user the submit fails and no grade row is written.
        toast("提交失败");
        assertTrue(store.table("grades").isEmpty());

        // Leaving a paper that has not been submitted asks for confirmation.
        exam.findViewById(R.id.lastButton).performClick();
        assertTrue(texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("您还没有提交，确定要退出答题吗?"));
    }
}
