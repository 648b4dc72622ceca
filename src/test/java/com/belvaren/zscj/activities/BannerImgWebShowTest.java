/*
 * Tests the web page screen reached from a home banner and from an ad. Both paths load the link
 * into the WebView, share through the popup's wx button and leave by lastButton. From a banner the
 * screen only finishes; with toMain set it first logs the saved user in, then starts Main and
 * finishes, or shows an error toast when the saved password is wrong.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.webkit.WebView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BannerImgWebShowTest extends BackendTest {

    /**
     * Copies the given extras onto an explicit intent for BannerImgWebShow and builds the screen
     * through its full setup.
     */
    private BannerImgWebShow open(Intent extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BannerImgWebShow.class).putExtras(extras);
        return Robolectric.buildActivity(BannerImgWebShow.class, i).setup().get();
    }

    /**
     * Opens the share popup, clicks its wx button and waits for the success toast that names the
     * WEIXIN platform.
     */
    private static void share(BannerImgWebShow page) throws Exception {
        page.findViewById(R.id.firstBannerShare).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.wx).performClick();
        toast("WEIXIN 分享成功啦");
    }

    @Test
    public void homeBannerOpensItsLinkSharesAndGoesBack() throws Exception {
        store.add("banners", new JSONObject().put("categoryId", "").put("img", "b.jpg")
                .put("linkUrl", "https://example.org/spring").put("title", "春耕").put("shareDescription", "看春耕"));
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        android.view.ViewGroup banner = main.findViewById(R.id.banner);
        // Banners load asynchronously, so the test waits until the banner pager has at least one
        // page before clicking it.
        waitFor(() -> ((android.view.ViewGroup) banner.getChildAt(0)).getChildCount() > 0);
        ((android.view.ViewGroup) banner.getChildAt(0)).getChildAt(0).performClick();
        BannerImgWebShow page = next(main, BannerImgWebShow.class);
        // A link that already has the https scheme is loaded unchanged.
        assertEquals("https://example.org/spring", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        share(page);
        page.findViewById(R.id.lastButton).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void adPageSharesAndLogsTheSavedUserInOnTheWayToMain() throws Exception {
        // isActor and completeInfo are set to 1, so the login on leaving is expected to set
        // USER_IS_VOLUNTEER and COMPLATE_INFO.
        String id = user("13900000001", "secret1").put("isActor", 1).put("completeInfo", 1).getString("userId");
        TheApplication.getSharedPreferences().edit().putString("loginName", "13900000001").putString("password", "secret1").commit();
        Intent ad = new Intent().putExtra("toMain", true).putExtra("title", "").putExtra("linkUrl", "example.org/ad");
        BannerImgWebShow page = open(ad);
        assertEquals("http://example.org/ad", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        share(page);
        page.findViewById(R.id.lastButton).performClick();
        waitFor(page::isFinishing);
        assertEquals(id, UserInfo.USER_ID);
        assertTrue(UserInfo.USER_IS_VOLUNTEER && UserInfo.COMPLATE_INFO);
        assertEquals(Main.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // Second round on the same intent: no current user and a wrong saved password, so leaving
        // shows the login error toast, still finishes, and leaves USER_ID null.
        UserInfo.USER_ID = null;
        TheApplication.getSharedPreferences().edit().putString("password", "wrong").commit();
        BannerImgWebShow again = open(ad);
        again.findViewById(R.id.lastButton).performClick();
        waitFor(again::isFinishing);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(null, UserInfo.USER_ID);
    }
}
