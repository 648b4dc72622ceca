package com.belvaren.zscj.activities;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdvertisementShowTest extends AccountBase {

    static AdvertisementShow openAds(String... imgs) {
        ArrayList<String> urls = new ArrayList<>();
        for (String img : imgs) {
            urls.add("www.ad.example/" + img);
        }
        // adData and adUrl are parallel lists, entry i of adUrl being the link of image i; both
        // are passed as ArrayLists because putStringArrayListExtra takes that type.
        return open(intent(AdvertisementShow.class).putStringArrayListExtra("adData", new ArrayList<>(Arrays.asList(imgs)))
                .putStringArrayListExtra("adUrl", urls), AdvertisementShow.class);
    }

    @Test
    public void skipLogsInAndOpensMain() throws Exception {
        String id = user("13900000001", "secret1").getString("userId");
        prefs().edit().putString("loginName", "13900000001").putString("password", "secret1").commit();
        AdvertisementShow a = openAds("ad1.jpg");
        click(a, R.id.skipButton);
        started(a, Main.class);
        assertEquals(id, UserInfo.USER_ID);
    }

    @Test
    public void refusedSavedThirdPartyAccountGoesOnToMain() throws Exception {
        // A saved third-party account whose uid has no user in the store is refused by the
        // backend, yet the app still goes on to Main, with no user id set.
        prefs().edit().putString("platform", "3").putString("uid", "qq-gone").commit();
        AdvertisementShow a = openAds("ad1.jpg");
        click(a, R.id.skipButton);
        started(a, Main.class);
        assertNull(UserInfo.USER_ID);
    }

    @Test
    public void adsPageThenGoOnToMain() throws Exception {
        AdvertisementShow a = openAds("ad1.jpg", "ad2.jpg");
        final ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // With two ads and no click, the pager reaching item 1 shows the screen advances by itself
        // before moving on to Main.
        waitFor(() -> pager.getCurrentItem() == 1);
        started(a, Main.class);
        assertNull(UserInfo.USER_ID);
    }

    @Test
    public void tappingAnAdOpensItsLinkWhoseBackLogsIn() throws Exception {
        String id = user("13900000001", "secret1").getString("userId");
        prefs().edit().putString("loginName", "13900000001").putString("password", "secret1").commit();
        AdvertisementShow a = openAds("ad1.jpg");
        ((ViewPager) a.findViewById(R.id.pager)).getChildAt(0).performClick();
        Intent web = started(a, BannerImgWebShow.class);
        assertEquals("www.ad.example/ad1.jpg", web.getStringExtra("linkUrl"));
        // The ad screen finishes as it opens the link, so leaving the web page cannot return to
        // it; instead lastButton logs the saved user in and starts Main.
        assertTrue(a.isFinishing());

        BannerImgWebShow w = open(web, BannerImgWebShow.class);
        assertEquals("http://www.ad.example/ad1.jpg", shadowOf((android.webkit.WebView) w.findViewById(R.id.webView)).getLastLoadedUrl());
        click(w, R.id.lastButton);
        started(w, Main.class);
        assertEquals(id, UserInfo.USER_ID);
    }
}
