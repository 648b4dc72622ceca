/*
 * Builds the home screen's channel pager, a scrollable TabLayout over a ViewPager with one
 * Main2SingleTab page per channel returned by BaseDataService.getTabsData for the current
 * UserInfo.USER_ID. init empties the pager and starts initTabs, whose worker thread fetches and
 * parses the list and then posts back through Main.sHandler to fill mTitles and run addAllViews.
 * mFragments and mTitles are matched by position, so entry i of each is page i and tab i. The
 * search bar opens Search, and the more button leads either to a login prompt or to CategoryOrder.
 */
package com.belvaren.zscj.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.CategoryOrder;
import com.belvaren.zscj.activities.LoginAndRegister;
import com.belvaren.zscj.activities.Main;
import com.belvaren.zscj.activities.Search;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面——首页
 */
public class Main2_Tab1 extends Fragment
{

	public static final int CALL_CATEGORY_ORDER_REQUEST_CODE = 10;
	public static boolean CATEGORY_HAS_CHANGED = false;

	public ViewPager mViewpager;
	private TabLayout mTabLayout;

	public MyFragPagerAdapter mFragPagerAdapter;
	private FragmentManager mFragmentManager;
	public List<Fragment> mFragments;
	/**
	 * Parsed channel maps; addAllViews reads "categoryId" and "name" from each, in the same order
	 * as mFragments.
	 */
	private List<Map> mTitles;

	private LinearLayout mInputSearch;
	private ImageView mMore;

	/**
	 * Whether UserInfo.USER_ID was empty when this view was created.
	 */
	private boolean userIdIsEmptyOfFirst;
	private boolean userIdIsEmptyOfAfter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.fragment_main2_tab1, container, false);
		assignViews(view);
		
		if(TextUtils.isEmpty(UserInfo.USER_ID)){
			userIdIsEmptyOfFirst = true;
		}else{
			userIdIsEmptyOfFirst = false;
		}
		init();
		return view;
	}

	private void assignViews(View view)
	{
		mFragmentManager = getChildFragmentManager();
		mTitles = new ArrayList<>();
		mInputSearch = (LinearLayout) view.findViewById(R.id.inputSearch);
		mInputSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), Search.class);
				startActivity(intent);
			}

		});
		mFragments = new ArrayList<>();

		mViewpager = (ViewPager) view.findViewById(R.id.viewpager);
		mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
		// The adapter reads mFragments directly, so that list must exist first; the pager starts
		// with zero pages.
		mFragPagerAdapter = new Main2_Tab1.MyFragPagerAdapter(mFragmentManager);
		mViewpager.setAdapter(mFragPagerAdapter);
		mMore = (ImageView) view.findViewById(R.id.more);
		mMore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without a user id, channel editing sits behind a login prompt, and "否" just
				// dismisses the dialog.
				if (TextUtils.isEmpty(UserInfo.USER_ID))
				{
					new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("登录后可添加更多频道，是否去登录?").setPositiveButton("是", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent intent = new Intent(getActivity(), LoginAndRegister.class);
							intent.putExtra("ifCanReturn", true);
							startActivity(intent);
						}

					}).setNegativeButton("否", null).show();
				} else
				{
					Intent intent = new Intent(getActivity(), CategoryOrder.class);
					intent.putExtra("where", "Main2_Tab1");
					intent.putExtra("type", "1");
					// Started for result with CALL_CATEGORY_ORDER_REQUEST_CODE; type "1" is the
					// same type string initTabs sends to getTabsData.
					startActivityForResult(intent, CALL_CATEGORY_ORDER_REQUEST_CODE);
				}
			}

		});
	}

	/**
	 * Empties the pages, notifies the adapter so the pager drops them, clears titles and tabs,
	 * then refetches; onCreateView and sHandler both use it to rebuild in place.
	 */
	public void init()
	{
		mFragments.clear();
		mFragPagerAdapter.notifyDataSetChanged();
		mTitles.clear();
		mTabLayout.removeAllTabs();
		initTabs();
	}

	private void initTabs()
	{
		mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		mTabLayout.setSelectedTabIndicatorColor(Color.parseColor("#418DEB"));
		mTabLayout.setTabTextColors(Color.BLACK, Color.parseColor("#418DEB"));
		// Linking makes the TabLayout follow the adapter, so each later notifyDataSetChanged
		// recreates one tab per page; the adapter has no getPageTitle, so those tabs are blank
		// until addAllViews labels them.
		mTabLayout.setupWithViewPager(mViewpager);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject jsobj = BaseDataService.getTabsData(UserInfo.USER_ID, "1");
					// Only code 100 builds pages; any other code leaves the pager empty with no
					// message.
					if (jsobj.getInt("code") == 100)
					{
						final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
						// mTitles and the views are changed only inside this posted runnable, not
						// on the worker thread.
						Main.sHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								mTitles.addAll(list);
								addAllViews();
							}
						});
					}
				} catch (NetConnectionException e)
				{
					// Failures show a toast through the same handler, and mTitles stays empty, so
					// no pages appear.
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

	public Fragment fragment;

	/**
	 * Leaves the pager without pages when mTitles is empty. Each page
	 * receives its channel's categoryId as a string argument.
	 */
	private void addAllViews()
	{
		if (mTitles.isEmpty())
		{
			return;
		}
		{
			Fragment fragment1 = new Main2SingleTab();
			Bundle bundle = new Bundle();
			// toString accepts whatever type the parser produced for categoryId, so a number 5 is
			// passed on as "5".
			bundle.putString("categoryId", mTitles.get(0).get("categoryId").toString());
			fragment1.setArguments(bundle);
			mFragments.add(fragment1);
		}
		for (int i = 1; i < mTitles.size(); i++)
		{
			fragment = new Main2SingleTab();
			Bundle bundle = new Bundle();
			bundle.putString("categoryId", mTitles.get(i).get("categoryId").toString());
			fragment.setArguments(bundle);
			mFragments.add(fragment);
		}

		// Notifying first lets the linked TabLayout rebuild its tabs, so getTabAt(i) exists for
		// each page; with three channels, tabs 0, 1 and 2 get the "name" of mTitles entries 0, 1
		// and 2.
		mFragPagerAdapter.notifyDataSetChanged();
		mTabLayout.getTabAt(0).setText((String) mTitles.get(0).get("name"));
		for (int i = 1; i < mFragments.size(); i++)
		{
			mTabLayout.getTabAt(i).setText((String) mTitles.get(i).get("name"));
		}
		// Clears the shared channel-changed flag that Main_2.onHiddenChanged checks, since the
		// pager now shows the latest list.
		UserInfo.CATEGORY_HAS_CHANGED = false;
	}

	/**
	 * Any message, whatever it holds, rebuilds the pager through init and clears the shared flag.
	 */
	public Handler sHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			init();
			UserInfo.CATEGORY_HAS_CHANGED = false;
		}
	};
	public static boolean mIfFirst = true;
	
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
		public long getItemId(int position)
		{
			// FragmentPagerAdapter tags each page fragment with its item id and reuses a fragment
			// already found under that tag. The identity hash gives every newly built fragment its
			// own tag, so after init rebuilds the list, position 0 gets the new fragment instead
			// of the old page's.
			return System.identityHashCode(mFragments.get(position));
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE marks every existing page as gone on notifyDataSetChanged, so the
			// pager rebuilds all of them; this is what lets init empty it.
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
