/*
 * Builds a scrollable row of category tabs tied to a ViewPager, where each page is a
 * StudySingleTab given its category's id. init resets the pager and tabs and fetches the category
 * list on a worker thread; the result is posted to ClassRoom.sHandler and turned into pages by
 * addAllViews. A generation counter lets a later init discard the result of an earlier fetch that
 * is still running. init runs when the view is created, when the category-order activity returns
 * RESULT_OK, and whenever sHandler receives a message.
 */
package com.belvaren.zscj.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.ClassRoom;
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

public class ClassRoom_Tab1 extends Fragment {
    public MyFragPagerAdapter mFragPagerAdapter;
    private TabLayout mTabLayout;
    public ViewPager mViewpager;
    private FragmentManager mFragmentManager;
    /**
     * Each map carries "categoryId" and "categoryName"; index i here pairs with index i in
     * mFragments and with tab i.
     */
    private List<Map> mTitles;//标题集合
    public List<Fragment> mFragments;//Fragment集合
    /**
     * onActivityResult reloads the tabs only for this request code, and only when the result is
     * RESULT_OK.
     */
    public static final int CALL_CATEGORY_ORDER_REQUEST_CODE = 10;//选择标签的请求码
    public static boolean CATEGORY_HAS_CHANGED = false;
    public static boolean mIfFirst = true;
    private boolean userIdIsEmptyOfFirst;
    private boolean userIdIsEmptyOfAfter;
    /**
     * Incremented by every init; each fetch captures the value, and its posted result is applied
     * only if the value is unchanged. For example, two quick init calls leave the counter at 2, so
     * the first fetch, which carries 1, is dropped.
     */
    private int mLoadGeneration;
    /**
     * Builds fresh lists and a fresh adapter on each view creation; the adapter reads mFragments
     * and mTitles directly.
     */
    private void assignViews(View view) {
        mFragmentManager = getChildFragmentManager();
        mTitles = new ArrayList<>();
        mFragments = new ArrayList<>();
        mViewpager = (ViewPager) view.findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        mFragPagerAdapter = new MyFragPagerAdapter(mFragmentManager);
        mViewpager.setAdapter(mFragPagerAdapter);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_classroom_tab1, container, false);
        assignViews(view);
        if(TextUtils.isEmpty(UserInfo.USER_ID)){
            userIdIsEmptyOfFirst = true;
        }else {
            userIdIsEmptyOfFirst = false;
        }
        init();
        return view;
    }

    public void init(){
        mLoadGeneration++;
        // Clearing the fragments and notifying the adapter first empties the pager before the
        // titles and tabs are removed.
        mFragments.clear();
        mFragPagerAdapter.notifyDataSetChanged();
        mTitles.clear();
        mTabLayout.removeAllTabs();
        initTabs();
    }

    /**
     * Creates one StudySingleTab per title, with its categoryId as an argument, and then notifies
     * the adapter. The TabLayout is linked through setupWithViewPager and takes its tabs from the
     * adapter, so the texts are set after that notify. For example, three titles give three pages
     * and three tabs.
     */
    private void addAllViews(){
        for(int i = 0; i < mTitles.size(); i++){
            Fragment fragment = new StudySingleTab();
            Bundle bundle = new Bundle();
            bundle.putString("categoryId", (String) mTitles.get(i).get("categoryId"));
            fragment.setArguments(bundle);
            mFragments.add(fragment);
        }
        mFragPagerAdapter.notifyDataSetChanged();
        for (int i = 0; i < mFragments.size(); i++) {
            mTabLayout.getTabAt(i).setText((String) mTitles.get(i).get("categoryName"));
        }
        // Clears the shared change flag once the tabs reflect the current categories.
        UserInfo.CATEGORY_HAS_CHANGED = false;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CALL_CATEGORY_ORDER_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    init();
                }
                break;
        }
    }
    private void initTabs() {
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);//可滚动tab
        mTabLayout.setSelectedTabIndicatorColor(Color.parseColor("#418DEB"));
        mTabLayout.setTabTextColors(Color.BLACK, Color.parseColor("#418DEB"));
        // Links the tabs to the pager so their count follows the adapter; it is called again on
        // every init.
        mTabLayout.setupWithViewPager(mViewpager);
        final int generation = mLoadGeneration;
        // 获取标题
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getClassTab();
                    // Only code 100 produces pages; any other code leaves the pager empty and
                    // shows no message.
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        ClassRoom.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (generation != mLoadGeneration) {
                                    return;
                                }
                                mTitles.addAll(list);
                                addAllViews();
                            }
                        });
                    }
                } catch (final NetConnectionException e) {
                    ClassRoom.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"服务器链接异常",Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
                    ClassRoom.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"Json解析错误",Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Any message, whatever its contents, triggers a full reload and clears
     * UserInfo.CATEGORY_HAS_CHANGED.
     */
    public Handler sHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            init();
            UserInfo.CATEGORY_HAS_CHANGED = false;
        }
    };
    // 传入FragmentManager
    private class MyFragPagerAdapter extends FragmentStatePagerAdapter {
        public MyFragPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }
        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return mFragments.get(position);
        }
        @Override
        public int getCount() {
            return mFragments.size();
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as stale on each notify, so a rebuilt fragment list
            // replaces all existing pages.
            return POSITION_NONE;
        }
        @Override//在instantiateItem操作里传递参数给fragment
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            Bundle bundle = new Bundle();
            bundle.putString("categoryId", (String) mTitles.get(position).get("categoryId"));
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
