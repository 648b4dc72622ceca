/*
 * Robolectric tests of the volunteer gate on PublicBenefit. For a non-volunteer a dialog asks
 * whether to register: yes marks the user as a volunteer and moves on to ToRegisterVolunteer,
 * while no closes the screen. A user already flagged as a volunteer is sent straight to that
 * profile screen. cities(), from BenefitTest, seeds the data before each screen is built.
 */
package com.belvaren.zscj.activities;

import android.app.Dialog;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PublicBenefitTest extends BenefitTest {

    @Test
    public void nonVolunteerConfirmsIsRegisteredAndCompletesProfile() throws Exception {
        cities();
        JSONObject u = user("13900000002", "secret1");
        UserInfo.USER_ID = u.getString("userId");
        PublicBenefit screen = Robolectric.buildActivity(PublicBenefit.class).setup().get();
        // The prompt is shown as soon as setup finishes, with no click needed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("是否注册成为志愿者?", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.yes).performClick();

        ToRegisterVolunteer next = next(screen, ToRegisterVolunteer.class);
        assertEquals("注册志愿者成功,请完善个人信息", ShadowToast.getTextOfLatestToast());
        // Agreeing sets isActor to 1 in the stored row and also sets the static volunteer flag.
        assertEquals(1, u.getInt("isActor"));
        assertTrue(UserInfo.USER_IS_VOLUNTEER);
        assertTrue(screen.isFinishing());
        // This path starts ToRegisterVolunteer without the "ifWan" extra.
        assertFalse(next.getIntent().hasExtra("ifWan"));
    }

    @Test
    public void nonVolunteerSayingNoLeavesAndIncompleteVolunteerIsSentToProfile() throws Exception {
        cities();
        UserInfo.USER_ID = user("13900000002", "secret1").getString("userId");
        PublicBenefit screen = Robolectric.buildActivity(PublicBenefit.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        assertTrue(screen.isFinishing());

        // The static flag is set by hand so the second screen treats the user as a volunteer,
        // shows the toast and redirects.
        UserInfo.USER_IS_VOLUNTEER = true;
        screen = Robolectric.buildActivity(PublicBenefit.class).setup().get();
        assertEquals("请继续完善个人信息！", ShadowToast.getTextOfLatestToast());
        next(screen, ToRegisterVolunteer.class);
        assertTrue(screen.isFinishing());
    }
}
