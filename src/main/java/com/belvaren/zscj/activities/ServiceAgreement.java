/*
 * Shows the service agreement as a fixed-address page in a WebView with JavaScript enabled; the
 * back image closes the screen.
 */
package com.belvaren.zscj.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.belvaren.zscj.R;

public class ServiceAgreement extends MyBaseActivity {

	private ImageView lastButton;
	private String mUrl;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sercive_agree);
		initView();
	}

	private void initView() {
		lastButton = (ImageView) findViewById(R.id.image_last);
		lastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.web_aboutUs);
		// Sets the encoding used for pages that declare no charset.
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setJavaScriptEnabled(true);
		// Attaching a WebViewClient keeps link navigation inside this WebView instead of handing
		// it to an external browser.
		webView.setWebViewClient(new WebViewClient());
		mUrl = "http://agreement.example:8080/AppService/system/userService.do";
		webView.loadUrl(mUrl);
	}
}
