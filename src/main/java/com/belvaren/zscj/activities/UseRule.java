/*
 * Shows a rule text passed in the "Rule" extra in a text view, with a back image that closes the
 * screen.
 */
package com.belvaren.zscj.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvaren.zscj.R;

/**
 * 使用规则的展示
 *
 */
public class UseRule extends MyBaseActivity {


	private ImageView back;
	private TextView tvUseRule;
	private String rule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_rule);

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
		tvUseRule = (TextView) findViewById(R.id.tv_useRule);

		if(getIntent()!=null){
			rule = getIntent().getStringExtra("Rule");
		}
		// Without the extra, rule stays null and the text view shows nothing.
		tvUseRule.setText(rule);


	}




}
