/*
 * Opens a news page in a WebView with JavaScript enabled, appending the "newId" extra to a fixed
 * server address.
 */
package com.belvaren.zscj.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvaren.zscj.R;

public class WebActivity extends MyBaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = (WebView) findViewById(R.id.webView_push);
        String url = "http://portal.example:8080/AppService/national/recipeData.do?newsId=";
        String newId = getIntent().getStringExtra("newId");
        url += newId;
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links open inside this WebView rather than in another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
