/*
 * Shows a scrollable row of news channel tabs, each backed by a NewsSingleTab page in a ViewPager.
 * onCreateView wires the views and adapter, then starts a background thread that fetches the
 * channel list for the current user and channel type. The result is posted to NewsShow.sHandler,
 * where it replaces mTitles and rebuilds mFragments and the tab labels. The pager adapter reads
 * mFragments directly, so its page count follows whatever addAllViews last built. The search box
 * opens Search, and the more button either offers a logged-out user a way to log in or opens
 * CategoryOrder for the same channel type.
 */
package com.belvaren.zscj.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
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
import com.belvaren.zscj.activities.NewsShow;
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

public class NewsShow_Tab1 extends Fragment {
    private TabLayout mTabLayout;
    private ViewPager mViewpager;
    private MyFragPagerAdapter mFragPagerAdapter;
    private List<Fragment> mFragments;
    /**
     * Each entry is one channel map from the tabs response; addAllViews reads its "categoryId" for
     * the page argument and "name" for the tab label.
     */
    private List<Map> mTitles;
    public String mType;
    public String nType;
    private LinearLayout mInputSearch;
    private ImageView mMore;
    /**
     * Must run before init, since initTabs and addAllViews use the views, lists and adapter
     * created here.
     */
    private void assignViews(View view) {
        mType = getActivity().getIntent().getStringExtra("typeFang");
        // mType comes from the host activity's "typeFang" extra. Any value other than "1", or a
        // missing extra, maps to channel type "2".
        if("1".equals(mType)){
            nType = "1";
        }else {
            nType = "2";
        }
        mTitles = new ArrayList<>();
        mInputSearch = (LinearLayout)view.findViewById(R.id.inputSearch);
        mInputSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), Search.class);
                startActivity(it);
            }
        });
        mViewpager = (ViewPager) view.findViewById(R.id.viewpager);
        // Created before the adapter is attached, because getCount reads mFragments once the pager
        // has an adapter.
        mFragments = new ArrayList<Fragment>();
        // The child fragment manager nests the page fragments inside this fragment rather than in
        // the host activity.
        mFragPagerAdapter = new MyFragPagerAdapter(getChildFragmentManager());
        mViewpager.setAdapter(mFragPagerAdapter);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        mMore = (ImageView)view.findViewById(R.id.more);
        mMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty UserInfo.USER_ID counts as logged out, so channel editing is
                // offered only after login.
                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("登录后可添加更多频道，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent it = new Intent(getActivity(), LoginAndRegister.class);
                                    it.putExtra("ifCanReturn", true);
                                    startActivity(it);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    Intent it = new Intent(getActivity(), CategoryOrder.class);
                    // CategoryOrder receives the caller name and the same nType that was used to
                    // load the tabs here.
                    it.putExtra("where", "NewsShow_Tab1");
                    it.putExtra("type",nType);
                    // Started from the fragment, so the result is delivered to the fragment's
                    // onActivityResult with CALL_CATEGORY_ORDER_REQUEST_CODE.
                    startActivityForResult(it, CALL_CATEGORY_ORDER_REQUEST_CODE);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_newsshow_tab1, container, false);
        assignViews(view);
        init();
        return view;
    }

    private void init() {
        initTabs();
    }

    /**
     * Rebuilds one NewsSingleTab per entry in mTitles, passing its categoryId as an argument;
     * clearing mFragments first makes a reload replace the pages instead of appending.
     * notifyDataSetChanged comes before the label loop because the tab strip, already linked in
     * initTabs, regenerates its tabs from the adapter on that change. Labels are set afterwards
     * since the adapter supplies no page titles. Example: three channel maps give three pages and
     * tabs 0 to 2, each labelled with its map's "name".
     */
    private void addAllViews() {
        mFragments.clear();
        for (int i = 0; i < mTitles.size(); i++) {
            Fragment frag = new NewsSingleTab();
            Bundle args = new Bundle();
            args.putString("categoryId", (String) mTitles.get(i).get("categoryId"));
            frag.setArguments(args);
            mFragments.add(frag);
        }
        mFragPagerAdapter.notifyDataSetChanged();
        for (int i = 0; i < mFragments.size(); i++) {
            mTabLayout.getTabAt(i).setText((String) mTitles.get(i).get("name"));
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

    /**
     * Links the tab strip to the pager before any data arrives, so later adapter changes
     * regenerate the tabs. The network call and JSON parsing run on a new thread, and only the
     * list change and view updates are posted through NewsShow.sHandler.
     */
    private void initTabs() {
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mTabLayout.setSelectedTabIndicatorColor(Color.parseColor("#418DEB"));
        mTabLayout.setTabTextColors(Color.BLACK, Color.parseColor("#418DEB"));
        mTabLayout.setupWithViewPager(mViewpager);
        final ProgressDialog loadingDialog = ProgressDialog.show(getActivity(), "", "加载中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetches tabs for the current user id and nType and turns the "results" array
                    // into a list of maps, one per channel. A NetConnectionException or
                    // JSONException skips the update and shows a toast instead, leaving the
                    // existing tabs unchanged.
                    final List list = JsonUtils.parseJsonArray(BaseDataService.getTabsData(UserInfo.USER_ID,nType).getJSONArray("results"));
                    NewsShow.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mTitles.clear();
                            mTitles.addAll(list);
                            addAllViews();
                        }
                    });
                } catch (NetConnectionException e) {
                    NewsShow.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    NewsShow.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // In a finally block, so the loading dialog is closed on success and on every
                    // failure path out of the try.
                    loadingDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Request code passed with the CategoryOrder launch, used to recognise that activity's result.
     */
    public static final int CALL_CATEGORY_ORDER_REQUEST_CODE = 10;
    public static boolean mIfFirst = true;
}
