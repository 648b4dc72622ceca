/*
 * Hosts two news tabs as fragments in one container. It switches between them by hiding and
 * showing, so a fragment, once added, stays in the container. onCreate records whether the user
 * was logged out at start, then init checks a tab, which fires onCheckedChanged to add or show its
 * fragment. onResume rebuilds tab1 when the public static CATEGORY_HAS_CHANGED flag is set or the
 * user has logged in since the screen opened, but only while tab1 is checked.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.fragments.NewsShow_Tab1;
import com.belvaren.zscj.fragments.NewsShow_Tab2;

public class NewsShow extends MyBaseActivity implements RadioGroup.OnCheckedChangeListener {
	private RadioGroup group;
	private RadioButton mTab1, mTab2;
	private LinearLayout mLastButton;
	public static Handler sHandler = new Handler();
	private FragmentManager mFragmentManager;
	private FragmentTransaction transaction;
	/**
	 * When true at onResume with tab1 checked, tab1 is rebuilt; each rebuild clears it again.
	 */
	public static boolean CATEGORY_HAS_CHANGED = false;
	private boolean userIdIsEmptyOfFirst; // 标识程序刚开始的时候用户是否未登录, 记录当时的状态
	private boolean userIdIsEmptyOfAfter; // 标识回到该页面时用户是否未登录
	/**
	 * Set once tab1 has been rebuilt. After that the login check in onResume no longer runs, but a
	 * set CATEGORY_HAS_CHANGED still triggers a rebuild.
	 */
	private boolean isUpdated = false;
	private String mType;
	private TextView mTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_show);
		Define.initImageLoader(this);
		// assignViews must run before init, so the checked-change listener is registered before
		// init checks a tab.
		assignViews();
		if (TextUtils.isEmpty(UserInfo.USER_ID)) {
			userIdIsEmptyOfFirst = true;
		} else {
			userIdIsEmptyOfFirst = false;
		}
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 标识在该页面, 频道已经发生了改变
		if (CATEGORY_HAS_CHANGED && mTab1.isChecked()) {
			NewsShow_Tab1 fragment = ((NewsShow_Tab1) mFragmentManager
					.findFragmentByTag("tab1"));
			NewsShow_Tab1 newFrag = new NewsShow_Tab1();
			// Removes the tagged fragment and adds a new one under the same tag, so
			// onCheckedChanged keeps finding it as "tab1".
			mFragmentManager.beginTransaction().remove(fragment)
					.add(R.id.tab_container, newFrag, "tab1").commit();
			CATEGORY_HAS_CHANGED = false; // 改变变量的值
			isUpdated = true;
		} else {
			// 没有在该页面发生改变
			if (!isUpdated) { // 在该页面没有进行刷新操作
				if (TextUtils.isEmpty(UserInfo.USER_ID)) {
					userIdIsEmptyOfAfter = true;
				} else {
					userIdIsEmptyOfAfter = false;
				}
				// 该页面开始时没有登录, 回到该页面时登录了, 则刷新
				if (userIdIsEmptyOfFirst && !userIdIsEmptyOfAfter) {
					CATEGORY_HAS_CHANGED = true;
				}
				// If tab2 is checked, the flag stays set and tab1 is rebuilt on a later resume.
				if (CATEGORY_HAS_CHANGED) {
					if (mTab1.isChecked()) {
						NewsShow_Tab1 fragment = ((NewsShow_Tab1) mFragmentManager
								.findFragmentByTag("tab1"));
						NewsShow_Tab1 newFrag = new NewsShow_Tab1();
						mFragmentManager.beginTransaction().remove(fragment)
								.add(R.id.tab_container, newFrag, "tab1")
								.commit();
						CATEGORY_HAS_CHANGED = false; // 改变变量的值
						isUpdated = true;
					}
				}
			}
		}
	}

	private void assignViews() {
		mLastButton = (LinearLayout) findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		group = (RadioGroup) findViewById(R.id.group);
		group.setOnCheckedChangeListener(this);
		mTab1 = (RadioButton) findViewById(R.id.tab1);
		mTab2 = (RadioButton) findViewById(R.id.tab2);
		mFragmentManager = getSupportFragmentManager();
		mTitle = (TextView) findViewById(R.id.tv_fanghuiju);
		if(getIntent()!=null){
			mType = getIntent().getStringExtra("typeFang");
		} 
		// Only "1" shows the tab bar; any other value, or a missing extra, shows the title.
		if("1".equals(mType)){
			group.setVisibility(View.VISIBLE);
			mTitle.setVisibility(View.GONE);
		} else {
			group.setVisibility(View.GONE);
			mTitle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * "直播" selects tab2; "资讯", any other value, a missing extra or no intent selects tab1.
	 * Checking a button fires onCheckedChanged, which adds the first fragment.
	 */
	private void init() {
		Intent intent = getIntent();
		if (intent != null) {
			String initialWhichTab = intent.getStringExtra("whichTab");
			if (TextUtils.equals(initialWhichTab, "直播")) {
				mTab2.setChecked(true);
			} else if (TextUtils.equals(initialWhichTab, "资讯")){
				mTab1.setChecked(true);
			}else{
				mTab1.setChecked(true);
			}
		} else {
			mTab1.setChecked(true);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// One transaction per change hides the other tab and shows or adds the chosen one, then
		// commits.
		transaction = mFragmentManager.beginTransaction();
		switch (checkedId) {
		case R.id.tab1:
			Fragment page2 = mFragmentManager.findFragmentByTag("tab2");
			if (page2 != null && page2.isAdded())
				transaction.hide(page2);
			Fragment page1 = mFragmentManager.findFragmentByTag("tab1");
			// A fragment found under the tag but not added is neither shown nor re-added.
			if (page1 != null) {
				if (page1.isAdded()) {
					transaction.show(page1);
				}
			} else {
				Fragment fragment = new NewsShow_Tab1();
				transaction.add(R.id.tab_container, fragment, "tab1");
			}
			break;
		case R.id.tab2:
			Fragment page1_1 = mFragmentManager.findFragmentByTag("tab1");
			if (page1_1 != null && page1_1.isAdded())
				transaction.hide(page1_1);

			Fragment page2_2 = mFragmentManager.findFragmentByTag("tab2");
			if (page2_2 != null) {
				if (page2_2.isAdded()) {
					transaction.show(page2_2);
				}
			} else {
				Fragment fragment = new NewsShow_Tab2();
				transaction.add(R.id.tab_container, fragment, "tab2");
			}
			break;
		default:
			break;
		}
		transaction.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
