/*
 * Builds the live screen, a scrollable TabLayout over a ViewPager with one LiveSingleTab_Main page
 * per live category. onCreateView wires the pager and adapter, then initTabs fetches
 * BaseDataService.getLiveCategory on a worker thread and posts the parsed results back through
 * Main.sHandler. There they are appended to mTitles, and addAllViews builds the pages and tab
 * labels. Unlike the home tab, the list is loaded once per view and never cleared.
 */
package com.belvaren.zscj.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.Main;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面——直播
 */
public class Main2_Tab2 extends Fragment
{

	private ViewPager mViewpager;
	private TabLayout mTabLayout;

	private MyFragPagerAdapter mFragPagerAdapter;
	private List<Fragment> mFragments;
	/**
	 * Parsed category maps; entry i supplies "categoryId" for page i and "categoryName" for tab i.
	 */
	private List<Map> mTitles;

	private void assignViews(View view)
	{
		mTitles = new ArrayList<>();
		mFragments = new ArrayList<>();
		mFragPagerAdapter = new MyFragPagerAdapter(getChildFragmentManager());
		mViewpager = (ViewPager) view.findViewById(R.id.viewpager);
		mViewpager.setAdapter(mFragPagerAdapter);
		mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
		mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		mTabLayout.setSelectedTabIndicatorColor(Color.parseColor("#418DEB"));
		mTabLayout.setTabTextColors(Color.BLACK, Color.parseColor("#418DEB"));
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_main2_tab2, container, false);
		assignViews(view);
		initTabs();
		return view;
	}

	private void initTabs()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject jsobj = BaseDataService.getLiveCategory();
					// Only code 100 builds pages; other codes leave the pager empty with no toast.
					if (jsobj.getInt("code") == 100)
					{
						final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
						Main.sHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Runs on the handler's thread, so mTitles and the views are not
								// changed from the worker thread.
								mTitles.addAll(list);
								addAllViews();
							}
						});
					}
				} catch (NetConnectionException e)
				{
					// Errors show a toast through the same handler, and the pager stays empty.
					Main.sHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e)
				{
					Main.sHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void addAllViews()
	{
		for (int i = 0; i < mTitles.size(); i++)
		{
			Fragment fragment = new LiveSingleTab_Main();
			Bundle bundle = new Bundle();
			// The cast expects the parser to have produced categoryId as a String; any other type
			// throws here.
			bundle.putString("categoryId", (String) mTitles.get(i).get("categoryId"));
			fragment.setArguments(bundle);
			mFragments.add(fragment);
		}

		mFragPagerAdapter.notifyDataSetChanged();
		// Linking after the notify makes the TabLayout create one tab per current page, unlabeled
		// because the adapter has no getPageTitle; the loop below then names them, e.g. two
		// categories give tabs 0 and 1.
		mTabLayout.setupWithViewPager(mViewpager);
		for (int i = 0; i < mFragments.size(); i++)
		{
			mTabLayout.getTabAt(i).setText((String) mTitles.get(i).get("categoryName"));
		}
	}

	/**
	 * Pages come straight from mFragments, and POSITION_NONE makes the pager recreate every page
	 * on each notify; without a getItemId override, page fragments are tagged by position.
	 */
	private class MyFragPagerAdapter extends FragmentPagerAdapter
	{
		public MyFragPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			return mFragments.get(position);
		}

		@Override
		public int getCount()
		{
			return mFragments.size();
		}

		@Override
		public int getItemPosition(Object object)
		{
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			return fragment;
		}
	}
}
