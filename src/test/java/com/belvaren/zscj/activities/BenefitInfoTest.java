/*
 * Tests the welfare activity detail screen: the details shown, sign-up in each activity state, who
 * may sign up, and location check-in. open starts the screen with the welfare id and waits until
 * the title shows, and welfare and volunteer seed an activity and a current volunteer user.
 * Results are checked on the screen's labels, in toasts and in the welfareJoins rows.
 */
package com.belvaren.zscj.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BenefitInfoTest extends BenefitTest {

    private BenefitInfo open(JSONObject welfare) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BenefitInfo.class)
                .putExtra("id", welfare.getString("welfareId"));
        final BenefitInfo screen = Robolectric.buildActivity(BenefitInfo.class, intent).setup().get();
        // Waiting for the title means every later read sees the loaded activity rather than the
        // empty layout.
        waitFor(() -> text(screen, R.id.title).equals(welfare.getString("title")));
        return screen;
    }

    private static String text(BenefitInfo screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void volunteerSeesActivityAndSignsUpUntilItIsFull() throws Exception {
        String me = volunteer().getString("userId");
        // State 2 with room for one person, shown as 1人, so one sign-up fills it.
        JSONObject w = welfare("关爱老人", "2", 1);
        BenefitInfo screen = open(w);
        assertEquals("介绍关爱老人", text(screen, R.id.content));
        assertEquals("1人", text(screen, R.id.peopleNum));
        assertEquals("2027-01-10至2027-01-11", text(screen, R.id.activeDate));
        assertEquals("已有0人报名", text(screen, R.id.hasAppliedPeopleNum));

        screen.findViewById(R.id.clickToApply).performClick();
        waitFor(() -> text(screen, R.id.activeState).equals("已报名"));
        assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
        // The join row for this activity must carry the first volunteer's id.
        assertEquals(me, store.find("welfareJoins", "welfareId", w.getString("welfareId")).getString("userId"));

        // A second volunteer becomes the current user; with one of one place taken, the sign-up is
        // refused and the label stays unchanged.
        UserInfo.USER_ID = volunteer().getString("userId");
        BenefitInfo other = open(w);
        assertEquals("已有1人报名", text(other, R.id.hasAppliedPeopleNum));
        other.findViewById(R.id.clickToApply).performClick();
        toast("招募人数已满");
        assertEquals("报名", text(other, R.id.activeState));
    }

    @Test
    public void activityNotRecruitingGivesItsStateMessage() throws Exception {
        volunteer();
        // Messages are looked up at state minus 1, so state 4 gives index 3, the fourth message;
        // index 1 belongs to state 2, the recruiting state, which the loop never uses.
        String[] messages = {"活动正在准备中,敬请期待~", null, "报名已截止,下次要早点哦~", "活动已经开始了~", "活动已经结束了~"};
        for (String state : new String[]{"1", "3", "4", "5"}) {
            BenefitInfo screen = open(welfare("活动" + state, state, 10));
            screen.findViewById(R.id.clickToApply).performClick();
            assertEquals(messages[Integer.parseInt(state) - 1], ShadowToast.getTextOfLatestToast());
        }
        // No state in the loop may have created a join row.
        assertTrue(store.table("welfareJoins").isEmpty());
    }

    @Test
    public void nonVolunteerIsSentToRegisterAndGuestIsAskedToLogIn() throws Exception {
        JSONObject w = welfare("关爱老人", "2", 10);
        // A user who is not a volunteer is sent to PublicBenefit with ifCheng set instead of
        // joining.
        UserInfo.USER_ID = user("13900000003", "secret1").getString("userId");
        BenefitInfo screen = open(w);
        screen.findViewById(R.id.clickToApply).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(PublicBenefit.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("ifCheng", false));
        Dialog joining = ShadowDialog.getLatestDialog();
        // The dialog shown while the sign-up runs must close, and no join row may be stored.
        waitFor(() -> !joining.isShowing());
        assertNull(store.find("welfareJoins", "welfareId", w.getString("welfareId")));

        // An empty user id counts as a guest: opening the screen shows a login prompt, which the
        // loop finds among all shown dialogs by its message, keeping the last match.
        UserInfo.USER_ID = "";
        screen = open(w);
        AlertDialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && "当前是游客身份，是否去登录?".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                dialog = (AlertDialog) d;
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginAndRegister login = next(screen, LoginAndRegister.class);
        // Confirming the prompt opens LoginAndRegister with ifCanReturn set.
        assertTrue(login.getIntent().getBooleanExtra("ifCanReturn", false));
    }

    @Test
    public void volunteerWithIncompleteInfoCompletesItBeforeJoining() throws Exception {
        volunteer();
        // Clearing COMPLATE_INFO after volunteer() makes the sign-up go to ToRegisterVolunteer
        // with ifWan set instead of joining.
        UserInfo.COMPLATE_INFO = false;
        BenefitInfo screen = open(welfare("植树", "2", 10));
        screen.findViewById(R.id.clickToApply).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ToRegisterVolunteer.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("ifWan", false));
        Dialog latest = ShadowDialog.getLatestDialog();
        waitFor(() -> !latest.isShowing());
        assertTrue(store.table("welfareJoins").isEmpty());
    }

    @Test
    public void checkInWorksWithin2000MetresOnlyAfterSigningUp() throws Exception {
        volunteer();
        JSONObject w = welfare("植树", "4", 10);
        // A join row with signed 0 makes the volunteer signed up but not yet checked in for this
        // activity, which is in state 4.
        store.add("welfareJoins", new JSONObject().put("welfareId", w.getString("welfareId"))
                .put("userId", UserInfo.USER_ID).put("signed", 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so simulated fixes reach the screen's location request.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BenefitInfo screen = open(w);

        // Each click asks for a location, and the simulated fix that follows is what the screen
        // compares against the 2000 metre limit.
        screen.findViewById(R.id.clickToSignIn).performClick();
        // Longitude 87.40 lies about 0.09 degrees east of the later points, roughly 7 km at
        // latitude 44, so the check-in is refused and the label stays.
        shadowOf(lm).simulateLocation(at(87.40, 44.0113));
        toast("不在签到范围内，无法签到~");
        assertEquals("签到", text(screen, R.id.signState));

        screen.findViewById(R.id.clickToSignIn).performClick();
        // This fix is accepted: the label changes and the join row's signed becomes 1.
        shadowOf(lm).simulateLocation(at(87.3090, 44.0120));
        waitFor(() -> text(screen, R.id.signState).equals("已签到"));
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.find("welfareJoins", "welfareId", w.getString("welfareId")).getInt("signed"));

        // The second activity has no join row for this user, so even a nearby fix ends in the
        // check-in failure toast.
        BenefitInfo other = open(welfare("义诊", "4", 10));
        other.findViewById(R.id.clickToSignIn).performClick();
        shadowOf(lm).simulateLocation(at(87.3081, 44.0113));
        toast("签到失败");
    }

    /**
     * Builds a GPS fix at the given longitude and latitude, stamped with the current time so it
     * reads as a fresh fix.
     */
    private static Location at(double lon, double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
