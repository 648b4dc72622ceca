/*
 * Tests the volunteer profile form over data seeded by cities(). openForm waits for the
 * departments to load, and fill picks a name, male and the second department through popup
 * pickers. On success the user row gains the name, sex, department and completeInfo, COMPLATE_INFO
 * is set, PublicBenefit opens and the form finishes. A user id with no row makes the server refuse
 * and keeps the form open. A form with only a name is refused with a toast.
 */
package com.belvaren.zscj.activities;

import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.views.widget.WheelView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ToRegisterVolunteerTest extends BenefitTest {

    /**
     * Each picker opens a new popup, so this must be called after the click that opens it.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens the form and waits until its departments have loaded. */
    private static ToRegisterVolunteer openForm() throws Exception {
        ToRegisterVolunteer screen = Robolectric.buildActivity(ToRegisterVolunteer.class).setup().get();
        Field loaded = ToRegisterVolunteer.class.getDeclaredField("id");
        loaded.setAccessible(true);
        // The private field id stays null until loading is done, so its value serves as the ready
        // signal.
        waitFor(() -> loaded.get(screen) != null);
        return screen;
    }

    /** Fills in 李明, 男 and the second department of the first city. */
    private static void fill(ToRegisterVolunteer screen) {
        ((EditText) screen.findViewById(R.id.name)).setText("李明");
        screen.findViewById(R.id.setSex).performClick();
        popup().getContentView().findViewById(R.id.yesOrMale).performClick();
        screen.findViewById(R.id.setCompany).performClick();
        ((WheelView) popup().getContentView().findViewById(R.id.id_company)).setCurrentItem(1);
        popup().getContentView().findViewById(R.id.pop_ok).performClick();
    }

    @Test
    public void volunteerFillsNameSexAndDepartmentAndReturnsToTheSection() throws Exception {
        cities();
        // The row is the stored user, so later assertions read the fields that saving wrote onto
        // it.
        JSONObject u = user("13900000002", "secret1").put("isActor", 1);
        UserInfo.USER_ID = u.getString("userId");
        UserInfo.USER_IS_VOLUNTEER = true;
        ToRegisterVolunteer screen = openForm();
        fill(screen);
        assertEquals("男", ((TextView) screen.findViewById(R.id.sex)).getText().toString());
        assertEquals("昌吉市教育局", ((TextView) screen.findViewById(R.id.company)).getText().toString());
        // Reopening the wheel and confirming keeps the department chosen before.
        screen.findViewById(R.id.setCompany).performClick();
        popup().getContentView().findViewById(R.id.pop_ok).performClick();
        assertEquals("昌吉市教育局", ((TextView) screen.findViewById(R.id.company)).getText().toString());

        screen.findViewById(R.id.registerButton).performClick();
        next(screen, PublicBenefit.class);
        assertTrue(screen.isFinishing());
        toast("完善个人资料成功！");
        assertEquals("李明", u.getString("realName"));
        // Choosing 男 is stored as sex "1".
        assertEquals("1", u.getString("sex"));
        assertEquals("12", u.getString("departmentId"));
        assertEquals(1, u.getInt("completeInfo"));
        assertTrue(UserInfo.COMPLATE_INFO);
    }

    @Test
    public void saveTheServerRefusesKeepsTheFormOpen() throws Exception {
        cities();
        // No user row has id 999, so the backend refuses the save.
        UserInfo.USER_ID = "999";
        ToRegisterVolunteer screen = openForm();
        fill(screen);

        screen.findViewById(R.id.registerButton).performClick();
        toast("完善个人资料失败！");
        assertFalse(screen.isFinishing());
        assertFalse(UserInfo.COMPLATE_INFO);
        assertFalse(UserInfo.USER_IS_VOLUNTEER);
    }

    @Test
    public void incompleteFormIsRefused() throws Exception {
        cities();
        UserInfo.USER_ID = user("13900000002", "secret1").getString("userId");
        // Built without openForm, so no department is chosen; with only the name filled, the
        // refusal toast appears without any wait.
        ToRegisterVolunteer screen = Robolectric.buildActivity(ToRegisterVolunteer.class).setup().get();
        ((EditText) screen.findViewById(R.id.name)).setText("李明");
        screen.findViewById(R.id.registerButton).performClick();
        assertEquals("信息不完整", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse(UserInfo.COMPLATE_INFO);
    }
}
