/*
 * Checks the user's disclosure screen, whose three tabs split the user's moments by review state:
 * approved ("1"), pending ("0") and refused ("2"). The approved tab loads a page of eight, and a
 * pull-up fetches the ninth. A pending row's picture opens the image pager with full addresses,
 * and the row itself opens the detail. A refused row shows its refusal message, and another user's
 * moment appears on no tab.
 */
package com.belvaren.zscj.activities;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.ImagePagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.belvaren.zscj.activities.DiscloseTest.moment;
import static com.belvaren.zscj.activities.DiscloseTest.pullUp;
import static com.belvaren.zscj.activities.DiscloseTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MyDiscloseTest extends BackendTest {

    /** The list of tab i (0..2) once it has rows. */
    static ListView list(MyDisclose a, int i) throws Exception {
        Fragment[] f = new Fragment[1];
        waitFor(() -> (f[0] = a.getFragmentManager().findFragmentByTag("MyDiscloseTab" + i)) != null
                && f[0].getView() != null && ((ListView) f[0].getView().findViewById(R.id.listView)).getCount() > 0);
        return (ListView) f[0].getView().findViewById(R.id.listView);
    }

    @Test
    public void threeTabsListMyDisclosuresByReviewStatePaged() throws Exception {
        String me = user("13900000001", "pw").getString("userId");
        String other = user("13900000002", "pw").getString("userId");
        UserInfo.USER_ID = me;
        DiscloseTest.category(store, "1", "社会");
        // Nine approved moments dated 12-01 to 12-09 make one more than the first page holds.
        for (int i = 1; i <= 9; i++) {
            moment(store, me, "1", "通过" + i, "1", "", "2026-12-0" + i + " 10:00:00");
        }
        moment(store, other, "1", "别人的", "1", "", "2026-12-09 11:00:00");
        // The two comma-separated names are expected in the pager, in order, each with
        // BASE_IMG_ADDR in front.
        String pendingId = moment(store, me, "1", "审核中的", "0", "a.jpg,b.jpg", "2026-12-09 10:00:00").getString("momentId");
        moment(store, me, "1", "被退回的", "2", "", "2026-12-09 10:00:00");

        MyDisclose a = Robolectric.buildActivity(MyDisclose.class).setup().get();
        ListView approved = list(a, 0);
        assertEquals(8, approved.getCount());
        View first = approved.getAdapter().getView(0, null, approved);
        // The newest moment (12-09) comes first, and category id "1" shows the name stored for it
        // above.
        assertEquals("通过9", text(first, R.id.content));
        assertEquals("社会", text(first, R.id.categoryName));
        // The list is scrolled to the last of its 8 rows before the pull-up on its parent, which
        // must add exactly the ninth.
        approved.setSelection(7);
        pullUp((View) approved.getParent());
        waitFor(() -> approved.getCount() == 9);

        a.findViewById(R.id.tab2).performClick();
        ListView pending = list(a, 1);
        assertEquals(1, pending.getCount());
        View row = pending.getAdapter().getView(0, null, pending);
        ((ViewGroup) row.findViewById(R.id.imageContainer)).getChildAt(0).performClick();
        Intent pager = shadowOf(a).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        assertArrayEquals(new String[]{Define.BASE_IMG_ADDR + "a.jpg", Define.BASE_IMG_ADDR + "b.jpg"},
                pager.getStringArrayExtra("image_urls"));
        row.performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DiscloseInfo.class.getName(), detail.getComponent().getClassName());
        assertEquals(pendingId, detail.getStringExtra("momentId"));

        a.findViewById(R.id.tab3).performClick();
        ListView refused = list(a, 2);
        View r = refused.getAdapter().getView(0, null, refused);
        assertEquals("被退回的", text(r, R.id.content));
        assertEquals("内容不实", text(r, R.id.refuseMsg));
    }
}
