/*
 * Two start-flow tests on the shared store: a guest reaches Main and sees the seeded banner and
 * news item on the first tab, and saved login credentials lead to the user's nickname on the fifth
 * tab. Each test builds Launch, takes the Main it starts through next, and polls with waitFor
 * because the screens fill from the backend asynchronously.
 */
package com.belvaren.zscj;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvaren.zscj.activities.Launch;
import com.belvaren.zscj.activities.Main;
import com.belvaren.zscj.constants.TheApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: Launch, then Main with its tabs, against the backend stand-in (the ads: LaunchTest). */
public class StartTest extends BackendTest {

    @Test
    public void guestReachesMainWhoseFirstTabShowsBannersAndNews() throws Exception {
        // One banner, one sticky category with id 1 and one news item in that category are seeded,
        // so the first tab can be checked against single, known entries.
        store.add("banners", new JSONObject().put("categoryId", "").put("img", "b.jpg").put("linkUrl", "")
                .put("title", "春耕").put("shareDescription", ""));
        store.add("categories", new JSONObject().put("categoryId", "1").put("name", "推荐").put("type", "1")
                .put("sticky", "1"));
        store.add("news", new JSONObject().put("newsId", "7").put("categoryId", "1").put("type", "1")
                .put("title", "冬季旅游节开幕").put("img", "n.jpg").put("viewNum", "3").put("createDate", "今天"));

        // Launch decides by itself to open Main; the test only takes the screen it starts.
        final Main main = next(Robolectric.buildActivity(Launch.class).setup().get(), Main.class);
        waitFor(() -> shows(main.getWindow().getDecorView(), "冬季旅游节开幕"));
        final ViewGroup banner = main.findViewById(R.id.banner);
        // The banner's first child is cast to a ViewPager; an adapter count of exactly 1 shows the
        // one seeded banner reached it.
        waitFor(() -> ((android.support.v4.view.ViewPager) banner.getChildAt(0)).getAdapter().getCount() == 1);
    }

    @Test
    public void savedLoginShowsTheNicknameOnTheFifthTab() throws Exception {
        // The stored user gets a userName, and saving the same phone and password in preferences
        // is what makes the launch log in instead of staying a guest.
        user("13900000001", "pw1234").put("userName", "小李");
        TheApplication.getSharedPreferences().edit().putString("loginName", "13900000001")
                .putString("password", "pw1234").commit();

        final Main main = next(Robolectric.buildActivity(Launch.class).setup().get(), Main.class);
        // Waiting for the fragment tagged bottom1 lets Main finish setting up its tabs before the
        // fifth bottom button is clicked.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("bottom1") != null);
        main.findViewById(R.id.main_bottom_button_five).performClick();
        waitFor(() -> "小李".equals(((TextView) main.findViewById(R.id.toLoginOrNickName)).getText().toString()));
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; unlike
     * StartApp's print it does not skip invisible views, so hidden text also counts.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
