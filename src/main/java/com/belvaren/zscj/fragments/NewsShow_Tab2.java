/*
 * Shows a scrollable tab strip over a ViewPager with one LiveSingleTab_News page per category
 * returned by BaseDataService.getLiveCategory. onCreateView sets up the views and adapter, then a
 * background thread fetches the categories. Only a response whose "code" is 100 is used, and its
 * list is posted to Main.sHandler to fill mTitles and build the pages. The adapter reads
 * mFragments directly, so its page count follows whatever addAllViews has added.
 */
package com.belvaren.zscj.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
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

public class NewsShow_Tab2 extends Fragment {
    private TabLayout mTabLayout;
    private ViewPager mViewpager;
    private MyFragPagerAdapter mFragPagerAdapter;
    private List<Fragment> mFragments;
    private List<Map> mTitles;

    private void assignViews(View view) {
        // Both lists are created before the adapter is attached, because getCount reads mFragments
        // as soon as the pager has an adapter.
        mTitles = new ArrayList<Map>();
        mFragments = new ArrayList<Fragment>();
        mFragPagerAdapter = new MyFragPagerAdapter(getChildFragmentManager());
        mViewpager = (ViewPager) view.findViewById(R.id.viewpager);
        mViewpager.setAdapter(mFragPagerAdapter);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        // Tab styling is applied here, before any data arrives, so the tabs built later pick up
        // the scrollable mode and colours.
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mTabLayout.setSelectedTabIndicatorColor(Color.parseColor("#418DEB"));
        mTabLayout.setTabTextColors(Color.BLACK, Color.parseColor("#418DEB"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_newsshow_tab2, container, false);
        assignViews(view);
        initTabs();
        return view;
    }

    private void initTabs() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getLiveCategory();
                    int code = jsobj.getInt("code");
                    // Any other code is dropped without a toast, so no tabs are added and the
                    // pager stays empty.
                    if (code == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Appends to mTitles; each map's "categoryName" becomes the tab
                                // label and its "categoryId" the page argument.
                                mTitles.addAll(list);
                                addAllViews();
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Creates one page per entry in mTitles and adds it to mFragments. setupWithViewPager runs
     * after notifyDataSetChanged, so the tabs are built from the adapter's current count, and the
     * loop then labels tab i with title i because the adapter supplies no page titles. Example:
     * two categories give pages 0 and 1 and two tabs labelled from "categoryName".
     */
    private void addAllViews() {
        for (int i = 0; i < mTitles.size(); i++) {
            Fragment frag = new LiveSingleTab_News();
            Bundle args = new Bundle();
            args.putString("categoryId", (String) mTitles.get(i).get("categoryId"));
            frag.setArguments(args);
            mFragments.add(frag);
        }
        mFragPagerAdapter.notifyDataSetChanged();
        mTabLayout.setupWithViewPager(mViewpager);
        for (int i = 0; i < mFragments.size(); i++) {
            mTabLayout.getTabAt(i).setText((String) mTitles.get(i).get("categoryName"));
        }
    }

    private class MyFragPagerAdapter extends FragmentPagerAdapter {

        public MyFragPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment prebuilt in addAllViews; no page is created here.
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        // Makes the pager rebuild every page when the data set changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);
            return f;
        }
    }
}
