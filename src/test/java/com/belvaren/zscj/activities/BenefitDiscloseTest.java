/*
 * One end-to-end test of posting a moment from the public benefit section. A volunteer opens the
 * second bottom tab, taps write, and on the posting screen the empty-content toast, the character
 * counter, picture picking, place choosing and the final post are checked in turn. Picture and
 * place are supplied by filling the album selection and by handing the place result back by hand,
 * as neither AlbumActivity nor Locator is run. The test then checks the stored moment row and
 * finds the post in the moments fragment's second tab.
 */
package com.belvaren.zscj.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.views.SelectPictures.activity.AlbumActivity;
import com.belvaren.zscj.views.SelectPictures.util.Bimp;
import com.belvaren.zscj.views.SelectPictures.util.ImageItem;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BenefitDiscloseTest extends BenefitTest {

    @Test
    public void volunteerPostsTextPicturesAndPlaceAndFindsItInMyMoments() throws Exception {
        String me = volunteer().getString("userId");
        // Location permission is granted before any screen is built, so it is already held when
        // the screens check it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PublicBenefit section = Robolectric.buildActivity(PublicBenefit.class).setup().get();
        section.findViewById(R.id.main_bottom_button_second).performClick();
        // The fragment is added before its view is made, so both must be non-null before its write
        // button can be looked up.
        waitFor(() -> section.getFragmentManager().findFragmentByTag("tab2") != null
                && section.getFragmentManager().findFragmentByTag("tab2").getView() != null);
        Fragment moments = section.getFragmentManager().findFragmentByTag("tab2");
        moments.getView().findViewById(R.id.write).performClick();
        Intent write = shadowOf(section).getNextStartedActivity();
        assertEquals(BenefitDisclose.class.getName(), write.getComponent().getClassName());
        ActivityController<BenefitDisclose> controller = Robolectric.buildActivity(BenefitDisclose.class, write).setup();
        BenefitDisclose screen = controller.get();

        // Posting with no content is refused at once with a toast.
        screen.findViewById(R.id.commitButton).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.inputContent)).setText("今天去敬老院了");
        // The content has 7 characters, so the counter reads 7 out of the 300 allowed.
        assertEquals("7/300", ((TextView) screen.findViewById(R.id.currentTextCount)).getText().toString());
        screen.findViewById(R.id.addImg).performClick();
        assertEquals(AlbumActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // A temporary three-byte .jpg is put in Bimp.tempSelectBitmap as the album would do; pause
        // then resume lets the posting screen pick up the selection in its resume step.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Bimp.tempSelectBitmap.add(new ImageItem(photo.getPath()));
        controller.pause().resume();

        screen.findViewById(R.id.showLocate).performClick();
        Intent locate = shadowOf(screen).getNextStartedActivity();
        assertEquals(Locator.class.getName(), locate.getComponent().getClassName());
        // Locator's result is handed back by hand with the chosen place under selectedPoint, which
        // the screen shows as the location.
        shadowOf(screen).receiveResult(locate, Activity.RESULT_OK, new Intent().putExtra("selectedPoint", "昌吉市敬老院"));
        assertEquals("昌吉市敬老院", ((TextView) screen.findViewById(R.id.locationShow)).getText().toString());

        screen.findViewById(R.id.commitButton).performClick();
        waitFor(screen::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        JSONObject posted = store.find("moments", "userId", me);
        assertEquals("今天去敬老院了", posted.getString("content"));
        assertEquals("昌吉市敬老院", posted.getString("address"));
        // The stored image path ends in the temporary file's name, showing the picked file was
        // uploaded with the post.
        assertTrue(posted.getString("imgs").endsWith(photo.getName()));

        ((TabLayout) moments.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        waitFor(() -> moments.getChildFragmentManager().findFragmentByTag("tab2") != null
                && moments.getChildFragmentManager().findFragmentByTag("tab2").getView() != null);
        ListView mine = moments.getChildFragmentManager().findFragmentByTag("tab2").getView().findViewById(R.id.listView);
        // Exactly one row, the volunteer's new post, is expected in that list.
        waitFor(() -> mine.getCount() == 1);
        assertEquals("今天去敬老院了", text(row(mine, 0), R.id.content));
        assertEquals("昌吉市敬老院", text(row(mine, 0), R.id.address));
    }
}
