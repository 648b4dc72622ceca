/*
 * Drives the declaration form on the fourth tab of the public-benefit screen as a volunteer. The
 * test fills in the title, dates, hours, introduction and place, attaches a picture, submits, and
 * checks the row written to the backend store. A submit before any dates are chosen must be
 * refused with a toast. The picture goes into Bimp's static selection list, and a pause and resume
 * of the activity makes the form show it.
 */
package com.belvaren.zscj.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.BenefitTest;
import com.belvaren.zscj.activities.PublicBenefit;
import com.belvaren.zscj.views.SelectPictures.activity.AlbumActivity;
import com.belvaren.zscj.views.SelectPictures.util.Bimp;
import com.belvaren.zscj.views.SelectPictures.util.ImageItem;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Benefit_Tab4Test extends BenefitTest {

    /**
     * Opens the date dialog of the given field, sets the date and confirms. month is zero-based as
     * in DatePickerDialog, so 2027, 0, 5 is stored as 2027-01-05.
     */
    private static void pickDate(View tab, int id, int year, int month, int day) throws Exception {
        tab.findViewById(id).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the field shows text, so the next step sees the chosen date.
        waitFor(() -> ((TextView) tab.findViewById(id)).length() > 0);
    }

    @Test
    public void volunteerDeclaresAServiceWithAPicture() throws Exception {
        String me = volunteer().getString("userId");
        ActivityController<PublicBenefit> controller = Robolectric.buildActivity(PublicBenefit.class).setup();
        PublicBenefit screen = controller.get();
        screen.findViewById(R.id.main_bottom_button_four).performClick();
        waitFor(() -> screen.getFragmentManager().findFragmentByTag("tab4") != null
                && screen.getFragmentManager().findFragmentByTag("tab4").getView() != null);
        View tab = screen.getFragmentManager().findFragmentByTag("tab4").getView();

        ((EditText) tab.findViewById(R.id.title)).setText("为邻居修电器");
        // Only the title is filled at this point, so submit is refused for the missing dates.
        tab.findViewById(R.id.submit).performClick();
        assertEquals("请选择开始和结束日期", ShadowToast.getTextOfLatestToast());
        pickDate(tab, R.id.startDate, 2027, 0, 5);
        pickDate(tab, R.id.endDate, 2027, 0, 6);
        ((EditText) tab.findViewById(R.id.time)).setText("3");
        ((EditText) tab.findViewById(R.id.introduce)).setText("修好了电视");
        ((EditText) tab.findViewById(R.id.place)).setText("建国路");

        tab.findViewById(R.id.addImg).performClick();
        // The add-picture button only starts the album screen; the picture is supplied directly
        // below.
        assertEquals(AlbumActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // Adds the three-byte temporary file to the static Bimp.tempSelectBitmap list. After the
        // pause and resume, the image container has one child for it.
        Bimp.tempSelectBitmap.add(new ImageItem(photo.getPath()));
        controller.pause().resume();
        assertEquals(1, ((LinearLayout) tab.findViewById(R.id.imgContainer)).getChildCount());

        tab.findViewById(R.id.submit).performClick();
        toast("提交成功，可在“我的发布”中查看");
        JSONObject row = store.find("personalWelfares", "userId", me);
        assertEquals("为邻居修电器", row.getString("title"));
        assertEquals("2027-01-05", row.getString("startDate"));
        assertEquals("2027-01-06", row.getString("endDate"));
        assertEquals("3", row.getString("time"));
        assertEquals("建国路", row.getString("address"));
        // The stored picture path ends with the temporary file's name.
        assertTrue(row.getJSONArray("imgList").getJSONObject(0).getString("img").endsWith(photo.getName()));
        // A successful submit clears the form, which the empty title shows.
        assertEquals("", ((EditText) tab.findViewById(R.id.title)).getText().toString());
    }
}
