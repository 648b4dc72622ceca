/*
 * Drives the main activity through two start-up paths against a backend whose data the tests fill
 * in. In a logged-in start, the profile must be loaded into UserInfo before the first bottom tab
 * appears. In an update check, a newer version in the store raises an offer dialog, and its
 * positive button ends in an install intent. Both tests poll with waitFor because the screen loads
 * its data in the background.
 */
package com.belvaren.zscj.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AccountBase {

    @Test
    public void loggedInStartLoadsTheProfileThenTheFirstTab() throws Exception {
        // Setting USER_ID before open makes the start count as logged in, and the name and
        // department put on the stored user are what the profile fields are checked against.
        UserInfo.USER_ID = user("13900000001", "secret1").put("userName", "小王")
                .put("department", "昌吉市教育局").getString("userId");
        final Main m = open(Main.class);
        // The profile values are asserted only once the "bottom1" fragment exists, so the profile
        // is expected to be in place by the time the first tab is shown.
        waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("bottom1") != null);
        assertEquals("小王", UserInfo.NICK_NAME);
        assertEquals("昌吉市教育局", UserInfo.COMPANY);
        assertEquals("13900000001", UserInfo.PHONE);
    }

    @Test
    public void startOffersANewerVersionAndInstallsWhatItDownloads() throws Exception {
        // any file the stand-in serves stands in for the package
        store.add("versions", new JSONObject().put("version", "1.1").put("msg", "新版")
                .put("url", backend.url() + "ChangjiService/system/AD.do"));
        final Main m = open(Main.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本1.1", shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda hand the matched intent out, and polling passes over
        // started intents that are not ACTION_VIEW.
        final Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = shadowOf(m).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
    }
}
