/*
 * Shows categorized posts in a scrollable tab strip paired with a ViewPager, with one DiscloseList
 * fragment per category. initTabs sets up the tabs and binds them to the pager. It then fetches
 * the categories on a worker thread into mTitles. addAllViews, back on the UI thread, builds a
 * fragment for each category with its categoryId, installs a new adapter and labels the tabs with
 * categoryName. The publish button opens the publish screen only when UserInfo.USER_ID is
 * non-empty. onActivityResult reloads the categories, or passes the comment and like state
 * returned by a detail screen to the fragment currently shown.
 */
package com.belvaren.zscj.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.fragments.DiscloseList;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//爆料主页面

public class Disclose extends MyBaseActivity {

    private LinearLayout mLastButton; //上一个页面的按钮
    private ImageView mPublishDisclose; //发布爆料的按钮

    private ViewPager mViewpager;
    private TabLayout mTabLayout;
    private MyFragPagerAdapter mFragPagerAdapter;
    /**
     * Same index as mTitles and the tabs; it stays null until the first category response has been
     * handled.
     */
    private List<Fragment> mFragments;
    /**
     * Category Maps carrying categoryId and categoryName, filled from the results array.
     */
    private List<Map> mTitles;

    /**
     * Public so another screen can start with this code; when its result arrives, the tabs are
     * reloaded whatever the result code.
     */
    public static final int CALL_CATEGORY_ORDER_REQUEST_CODE = 10;
    public static final int CALL_DETAIL_INFO_REQUEST_CODE = 11; //跳转到爆料详情页返回数据的请求码
    private static final int CALL_PUBLISH_DISCLOSE = 22; //调用发布爆料页面是的请求码

    public static Handler sHandler = new Handler();
    public static boolean mIfFirst = true;

    private void assignViews() {
        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mPublishDisclose = (ImageView) findViewById(R.id.publishDisclose);
        mPublishDisclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or null user id counts as logged out; only then is the login prompt
                // shown instead of the publish screen.
                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(Disclose.this).setTitle("提示").setMessage("登录后可发布爆料，是否去登录?").setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Disclose.this, LoginAndRegister.class);
                            intent.putExtra("ifCanReturn", true);
                            startActivity(intent);
                        }
                    }).setNegativeButton("否", null).show();
                } else {
                    Intent intent = new Intent(Disclose.this, PublishDisclose.class);
                    // The result of this launch falls to the default branch of onActivityResult
                    // and is passed only to UMShareAPI.
                    startActivityForResult(intent, CALL_PUBLISH_DISCLOSE);
                }
            }
        });
        mViewpager = (ViewPager) findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Created only here, so assignViews has to run before init, which fills it.
        mTitles = new ArrayList<>();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclose);

        Define.initImageLoader(this);
        assignViews();
        init();
    }

    private void init() {
        initTabs();
    }

    private void addAllViews() {
        // A new list is built on every call, so a reload drops the previous fragment objects from
        // this list.
        mFragments = new ArrayList<>();

        for (int i = 0; i < mTitles.size(); i++) {
            Fragment fragment = new DiscloseList(); //创建要显示的多个fragment

            Bundle bundle = new Bundle();
            // Each fragment receives its own category's id, cast to String, in its arguments.
            bundle.putString("categoryId", (String) mTitles.get(i).get("categoryId")); //向所有的fragment传递categoryId
            fragment.setArguments(bundle);

            mFragments.add(fragment);
        }

        mFragPagerAdapter = new MyFragPagerAdapter(getSupportFragmentManager());
        // A new adapter is installed on every rebuild, so the pager takes its pages from the new
        // mFragments.
        mViewpager.setAdapter(mFragPagerAdapter);

        // The adapter supplies no page titles, so each tab's text is set by hand after the adapter
        // is installed, reading the title at the same index.
        for (int i = 0; i < mFragments.size(); i++) {
            mTabLayout.getTabAt(i).setText((String) mTitles.get(i).get("categoryName"));
        }

    }

    private void initTabs() {
        // Scrollable mode lets many categories fit in one strip. The tabs are bound to the pager
        // before any adapter exists and are labelled later in addAllViews.
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mTabLayout.setSelectedTabIndicatorColor(Color.parseColor("#418DEB"));
        mTabLayout.setTabTextColors(Color.BLACK, Color.parseColor("#418DEB"));
        mTabLayout.setupWithViewPager(mViewpager);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking network call, kept off the main thread; addAllViews runs only after
                    // the whole list has been parsed.
                    JSONObject jsobj = BaseDataService.getDiscloseCategory();
                    // mTitles is filled on the worker thread and read afterward on the UI thread.
                    // Calling this again, as onActivityResult does, replaces the existing titles.
                    mTitles.clear();
                    mTitles.addAll(JsonUtils.parseJsonArray(jsobj.getJSONArray("results")));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addAllViews();
                        }
                    });
                } catch (final NetConnectionException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to UMShareAPI first, whatever the request code.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CALL_CATEGORY_ORDER_REQUEST_CODE:
                // Fetches the categories again and rebuilds every page and tab.
                init();
                break;
            case CALL_DETAIL_INFO_REQUEST_CODE:
                // Only an OK result that carries an Intent is passed on; a cancel changes nothing.
                if (resultCode == RESULT_OK && data != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("commentNum", data.getStringExtra("commentNum")); //评论条数
                    bundle.putBoolean("isLiked", data.getBooleanExtra("isLiked", false)); //是否点赞
                    bundle.putString("likeNum", data.getStringExtra("likeNum")); //点赞数量
                    Message message = new Message();
                    message.setData(bundle);

                    // The message goes to the fragment at the pager's current index. Example: a
                    // detail opened from the third tab, liked and closed reaches
                    // mFragments.get(2), which gets commentNum, isLiked and likeNum.
                    DiscloseList frag = (DiscloseList) mFragments.get(mViewpager.getCurrentItem());
                    frag.sHandler.sendMessage(message);
                }
                break;
            default:
                break;
        }
    }

    private class MyFragPagerAdapter extends FragmentPagerAdapter {
        public MyFragPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public int getItemPosition(Object object) { //更新的关键
            // Marks every page as stale when the adapter is notified, so the pager re-instantiates
            // all of them instead of keeping the old ones.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Delegates to FragmentPagerAdapter, which reattaches a fragment the manager already
            // holds for this position and otherwise adds the one getItem returns.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            return fragment;
        }
    }

}
