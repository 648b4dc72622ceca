/*
 * Robolectric tests that open each rule, agreement and push screen with its intent extras. Each
 * test checks the title text and the URL that the screen's WebView last loaded. The URL is read
 * through the WebView's shadow, so no page is fetched. open, intent and text come from the
 * AccountBase parent.
 */
package com.belvaren.zscj.activities;

import android.app.Activity;
import android.webkit.WebView;

import com.belvaren.zscj.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WebRuleTest extends AccountBase {

    /**
     * Returns the URL most recently handed to the WebView with the given id, as Robolectric's
     * shadow recorded it.
     */
    static String loaded(Activity a, int webView) {
        return shadowOf((WebView) a.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void eachRuleValueOpensItsPage() throws Exception {
        // The url extra "1" selects the sign-in rule page.
        WebRule sign = open(intent(WebRule.class).putExtra("url", "1"), WebRule.class);
        assertEquals("签到规则", text(sign, R.id.rule_title));
        assertEquals("http://portal.example:8080/AppService/system/signInRule.do?", loaded(sign, R.id.web_rule));
        // The values 2, 3 and 4 all lead to the same points-and-red-packet page and title.
        for (String url : new String[]{"2", "3", "4"}) {
            WebRule points = open(intent(WebRule.class).putExtra("url", url), WebRule.class);
            assertEquals("掌上昌吉积分与红包规则", text(points, R.id.rule_title));
            assertEquals("http://portal.example:8080/AppService/system/integralRule.do?", loaded(points, R.id.web_rule));
        }
    }

    @Test
    public void useRuleAgreementAndPushPagesOpen() throws Exception {
        UseRule rule = open(intent(UseRule.class).putExtra("Rule", "凭券到店使用"), UseRule.class);
        assertEquals("凭券到店使用", text(rule, R.id.tv_useRule));
        // Each of the last two screens loads a fixed page. The push screen appends its newId extra
        // as the newsId query value.
        assertEquals("http://agreement.example:8080/AppService/system/userService.do",
                loaded(open(ServiceAgreement.class), R.id.web_aboutUs));
        assertEquals("http://portal.example:8080/AppService/national/recipeData.do?newsId=42",
                loaded(open(intent(WebActivity.class).putExtra("newId", "42"), WebActivity.class), R.id.webView_push));
    }
}
