/*
 * Hosts two sub-screens in R.id.tab_container, Main2_Tab1 under tag "tab1" and Main2_Tab2 under
 * tag "tab2", and switches between them from a RadioGroup by hiding one and showing or adding the
 * other. onCreateView records whether a user id was present and puts a fresh Main2_Tab1 in the
 * container. onResume and onHiddenChanged swap Main2_Tab1 for a new instance, which refetches its
 * channels, when a channel-changed flag is set or when the user has logged in since the view was
 * created. isUpdated limits the login-triggered rebuild to at most once per Main_2 instance.
 */
package com.belvaren.zscj.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;

/**
 * 第一个页面，含首页\直播
 */
public class Main_2 extends Fragment implements RadioGroup.OnCheckedChangeListener
{

	private RadioGroup group;
	private RadioButton mTab1;
	private RadioButton mTab2;

	/**
	 * Login state captured at view creation and re-read on resume or reveal; empty first and
	 * non-empty after means the user logged in in between.
	 */
	private boolean userIdIsEmptyOfFirst;
	private boolean userIdIsEmptyOfAfter;

	/**
	 * Set once the login-triggered rebuild has run; after that neither onResume nor
	 * onHiddenChanged checks login state again.
	 */
	private boolean isUpdated = false;

	private FragmentManager mFragmentManager;
	private FragmentTransaction transaction;

	public static boolean CATEGORY_HAS_CHANGED = false;

	private void assignViews(View view)
	{
		group = (RadioGroup) view.findViewById(R.id.group);
		group.setOnCheckedChangeListener(this);

		mTab1 = (RadioButton) view.findViewById(R.id.tab1);
		mTab2 = (RadioButton) view.findViewById(R.id.tab2);

		mFragmentManager = getChildFragmentManager();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.fragment_main2, container, false);
		assignViews(view);
		if (TextUtils.isEmpty(UserInfo.USER_ID))
		{
			userIdIsEmptyOfFirst = true;
		} else
		{
			userIdIsEmptyOfFirst = false;
		}
		init();
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// When the channel list changed and the home tab is visible, the home fragment is swapped
		// for a new instance so it reloads its tabs. The login baseline is then reset so the login
		// check below does not rebuild it a second time.
		if (CATEGORY_HAS_CHANGED && mTab1.isChecked()){
			Main2_Tab1 fragment1 = (Main2_Tab1) mFragmentManager.findFragmentByTag("tab1");
			Main2_Tab1 newFrag = new Main2_Tab1();
			mFragmentManager.beginTransaction().remove(fragment1).add(R.id.tab_container, newFrag, "tab1").commit();
			CATEGORY_HAS_CHANGED = false;
			userIdIsEmptyOfFirst = TextUtils.isEmpty(UserInfo.USER_ID);
		
		}else if(isUpdated == false){
			if (TextUtils.isEmpty(UserInfo.USER_ID))
			{
				userIdIsEmptyOfAfter = true;
			} else
			{
				userIdIsEmptyOfAfter = false;
			}
	
			// Only a change from no user id to a user id counts, and only while this fragment is
			// visible; when hidden, onHiddenChanged handles it on reveal. For example, if the
			// screen opened logged out and returns from login, first is true and after is false,
			// so the home tab is rebuilt.
			if (userIdIsEmptyOfFirst && !userIdIsEmptyOfAfter && !this.isHidden())
			{
				if (mTab1.isChecked())
				{
					Main2_Tab1 fragment1 = (Main2_Tab1) mFragmentManager.findFragmentByTag("tab1");
					Main2_Tab1 newFrag = new Main2_Tab1();
					mFragmentManager.beginTransaction().remove(fragment1).add(R.id.tab_container, newFrag, "tab1").commit();
				} else
				{
					// With tab2 showing, the stale home fragment is only removed; onCheckedChanged
					// finds no "tab1" and adds a fresh one when the user switches back.
					Main2_Tab1 fragment1 = (Main2_Tab1) mFragmentManager.findFragmentByTag("tab1");
					if (fragment1 != null)
					{
						mFragmentManager.beginTransaction().remove(fragment1).commit();
					}
				}
				CATEGORY_HAS_CHANGED = false;
				isUpdated = true;
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if (!hidden)
		{
			// 频道改变后重新创建首页
			if (UserInfo.CATEGORY_HAS_CHANGED)
			{
				// One transaction removes both sub-screens and adds a new Main2_Tab1, so the live
				// tab is also recreated the next time it is selected.
				transaction = mFragmentManager.beginTransaction();
				Main2_Tab1 fragment1 = (Main2_Tab1) mFragmentManager.findFragmentByTag("tab1");
				if (fragment1 != null)
				{
					if (fragment1.isAdded())
					{
						transaction.remove(fragment1);
					}
				}
				Main2_Tab2 fragment2 = (Main2_Tab2) mFragmentManager.findFragmentByTag("tab2");
				if (fragment2 != null)
				{
					if (fragment2.isAdded())
					{
						transaction.remove(fragment2);
					}
				}
				Main2_Tab1 newFrag = new Main2_Tab1();
				transaction.add(R.id.tab_container, newFrag, "tab1").commit();
				UserInfo.CATEGORY_HAS_CHANGED = false;
				CATEGORY_HAS_CHANGED = false;
				// Both flags and the login baseline are reset, so the login block below finds no
				// change and does not rebuild again.
				userIdIsEmptyOfFirst = TextUtils.isEmpty(UserInfo.USER_ID);
				if (!mTab1.isChecked())
				{
					// Running the pending add first lets onCheckedChanged, fired by setChecked,
					// find the new "tab1" by tag and show it rather than add a second instance.
					mFragmentManager.executePendingTransactions();
					mTab1.setChecked(true);
				}
			}
		
			if (isUpdated == false){
				// 登录后重新创建首页
				if (TextUtils.isEmpty(UserInfo.USER_ID))
				{
					userIdIsEmptyOfAfter = true;
				} else
				{
					userIdIsEmptyOfAfter = false;
				}
		
				if (userIdIsEmptyOfFirst && !userIdIsEmptyOfAfter)
				{
					// A login since creation is treated like a channel change, so the block below
					// rebuilds the home tab.
					CATEGORY_HAS_CHANGED = true;
				}
		
				if (CATEGORY_HAS_CHANGED)
				{
					transaction = mFragmentManager.beginTransaction();
					Main2_Tab1 fragment1 = (Main2_Tab1) mFragmentManager.findFragmentByTag("tab1");
					if (fragment1 != null)
					{
						if (fragment1.isAdded())
						{
							transaction.remove(fragment1);
						}
					}
					Main2_Tab2 fragment2 = (Main2_Tab2) mFragmentManager.findFragmentByTag("tab2");
					if (fragment2 != null)
					{
						if (fragment2.isAdded())
						{
							transaction.remove(fragment2);
						}
					}
					Main2_Tab1 newFrag = new Main2_Tab1();
					transaction.add(R.id.tab_container, newFrag, "tab1").commit();
					CATEGORY_HAS_CHANGED = false;
					isUpdated = true;
					if (!mTab1.isChecked())
					{
						mFragmentManager.executePendingTransactions();
						mTab1.setChecked(true);
					}
				}
			}
		}
	}

	private void init()
	{
		// replace clears whatever the container holds, so the home tab starts as the only
		// sub-screen.
		Fragment fragment = new Main2_Tab1();
		transaction = mFragmentManager.beginTransaction();
		transaction.replace(R.id.tab_container, fragment, "tab1").commit();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// A switch hides the other sub-screen instead of removing it, so its fragment and state
		// stay in the manager; a screen is created only when its tag is not found.
		transaction = mFragmentManager.beginTransaction();
		switch (checkedId)
		{
		case R.id.tab1:
		{
			Fragment fragment = mFragmentManager.findFragmentByTag("tab2");
			if (fragment != null)
			{
				if (fragment.isAdded())
				{
					transaction.hide(fragment);
				}
			}
			fragment = mFragmentManager.findFragmentByTag("tab1");
			if (fragment != null)
			{
				if (fragment.isAdded())
				{
					transaction.show(fragment);
				}
			} else
			{
				fragment = new Main2_Tab1();
				transaction.add(R.id.tab_container, fragment, "tab1");
			}
		}
			break;
		case R.id.tab2:
		{
			Fragment fragment = mFragmentManager.findFragmentByTag("tab1");
			if (fragment != null)
			{
				if (fragment.isAdded())
				{
					transaction.hide(fragment);
				}
			}
			fragment = mFragmentManager.findFragmentByTag("tab2");
			if (fragment != null)
			{
				if (fragment.isAdded())
				{
					transaction.show(fragment);
				}
			} else
			{
				fragment = new Main2_Tab2();
				transaction.add(R.id.tab_container, fragment, "tab2");
			}
		}
			break;
		}
		transaction.commit();
	}
}
