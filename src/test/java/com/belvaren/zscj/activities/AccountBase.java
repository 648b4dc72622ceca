/*
 * Base for the start, login and account screen tests: before each test it clears third-party
 * accounts set on UMShareAPI, and it offers static helpers to build an activity through its
 * Robolectric lifecycle, type into and click views by id, read text and find a ViewPager page. Its
 * instance helpers use the inherited store and user to read the latest SMS code for a phone or to
 * create a user with password secret1 and one extra field.
 */
package com.belvaren.zscj.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.constants.TheApplication;
import com.umeng.socialize.UMShareAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * What the start, login and account screen tests share: no third-party accounts, and short ways to
 * drive a screen.
 */
abstract class AccountBase extends BackendTest {

    /**
     * Runs before each test, so an account set by an earlier test through UMShareAPI.setAccount
     * cannot leak into the next.
     */
    @Before
    public void noThirdPartyAccounts() {
        UMShareAPI.clearAccounts();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * first requests are under way when it is returned.
     */
    static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    static <T extends Activity> T open(Intent intent, Class<T> cls) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Intent intent(Class<?> cls) {
        return new Intent(TheApplication.getContext(), cls);
    }

    static SharedPreferences prefs() {
        return TheApplication.getSharedPreferences();
    }


    /**
     * The id must name a TextView or a subclass such as EditText; any other view fails the cast.
     */
    static void type(View in, int id, String text) {
        ((TextView) in.findViewById(id)).setText(text);
    }

    static void type(Activity in, int id, String text) {
        type(in.getWindow().getDecorView(), id, text);
    }

    static void click(View in, int id) {
        in.findViewById(id).performClick();
    }

    static void click(Activity in, int id) {
        click(in.getWindow().getDecorView(), id);
    }

    static String text(Activity in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** The ViewPager page that holds the view with this id. */
    static View page(Activity a, int id) {
        // The view must sit inside a ViewPager; the walk climbs one parent at a time and returns
        // the ancestor that is the pager's direct child, that is, the page itself.
        View v = a.findViewById(id);
        while (!(v.getParent() instanceof ViewPager)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The SMS code the stand-in was asked to send to the phone. */
    String smsCode(final String mobile) throws Exception {
        // Waits until at least one sms row exists for the phone, then takes the last row where
        // returns, so after several requests the latest code is used.
        waitFor(() -> store.find("sms", "mobile", mobile) != null);
        java.util.List<JSONObject> sent = store.where("sms", "mobile", mobile);
        return sent.get(sent.size() - 1).getString("code");
    }

    /**
     * The user is always created with password secret1; the field is put on the returned store
     * row.
     */
    JSONObject userWith(String mobile, String field, String value) throws Exception {
        return user(mobile, "secret1").put(field, value);
    }
}
