/*
 * Shows one of two server rule pages in a WebView, chosen by the "url" extra, and sets the
 * matching heading; the back image closes the screen.
 */
package com.belvaren.zscj.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvaren.zscj.R;

/**
 * 签到规则与积分规则的网页展示
 *
 */
public class WebRule extends MyBaseActivity {

	private ImageView back;
	private WebView webView;
	private TextView title;
	private String dataIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_rule);

		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		back = (ImageView) findViewById(R.id.last);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		title = (TextView) findViewById(R.id.rule_title);
		webView = (WebView) findViewById(R.id.web_rule);
		// Pages that declare no charset are decoded as UTF-8 so the Chinese text shows correctly.
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		//设置接收过来的数值对比
		if(getIntent()!=null){
			dataIn = getIntent().getStringExtra("url");
			// "1" selects the sign-in rule page; any other value shows the points and red packet
			// rule page.
			if(dataIn.equals("1")){
				String mUrl = "http://portal.example:8080/AppService/system/signInRule.do?";
				String mTitle = "签到规则";
				webView.loadUrl(mUrl);
				title.setText(mTitle);
			}else{
				String mUrl = "http://portal.example:8080/AppService/system/integralRule.do?";
				String mTitle = "掌上昌吉积分与红包规则";
				webView.loadUrl(mUrl);
				title.setText(mTitle);
			}
		}

	}




}
