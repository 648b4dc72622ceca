/*
 * Shows the user's service summary, two values fetched from the server, above three tabs whose
 * contents are fragments in R.id.serviceContainer. Each tab fragment is added once under the tag
 * tab1, tab2 or tab3 and afterwards only hidden or shown, so switching tabs keeps the same
 * fragment instances. onCreate wires the tabs, lets init place the first tab's fragment, then has
 * getTitleData load the summary on a worker thread and post it back with runOnUiThread.
 */
package com.belvaren.zscj.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.fragments.MyServiceTab1;
import com.belvaren.zscj.fragments.MyServiceTab2;
import com.belvaren.zscj.fragments.MyServiceTab3;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.DrawableTextView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends MyBaseActivity {
    private LinearLayout mLastButton;
    private TabLayout mTabLayout;
    private FragmentManager mFragmentManager;
    private DrawableTextView mTip;
    private TextView mHours;

    private void assignViews() {
        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyService.this.finish();
            }
        });
        mTip = (DrawableTextView) findViewById(R.id.tip);
        mHours = (TextView) findViewById(R.id.hours);
        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);
        int height = TheApplication.getPxFromDp(3.0F);
        mTabLayout.setSelectedTabIndicatorHeight(height);
        mTabLayout.setSelectedTabIndicatorColor(Color.parseColor("#418DEB"));
        mTabLayout.setTabTextColors(Color.BLACK,Color.parseColor("#418DEB"));
        // These labels double as the switch keys in onTabSelected; renaming one here without
        // changing its case there means selecting it hides every tab fragment and shows none.
        mTabLayout.addTab(mTabLayout.newTab().setText("已报名"));
        mTabLayout.addTab(mTabLayout.newTab().setText("进行中"));
        mTabLayout.addTab(mTabLayout.newTab().setText("已结束"));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String text = tab.getText().toString();
                // One transaction first hides whichever tagged fragments are visible, then shows
                // or adds the selected one, so at most one tab fragment is visible after commit.
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                Fragment oldFragTab1 = mFragmentManager.findFragmentByTag("tab1");
                if (oldFragTab1 != null && !oldFragTab1.isHidden()) {
                    transaction.hide(oldFragTab1);
                }
                Fragment oldFragTab2 = mFragmentManager.findFragmentByTag("tab2");
                if (oldFragTab2 != null && !oldFragTab2.isHidden()) {
                    transaction.hide(oldFragTab2);
                }
                Fragment oldFragTab3 = mFragmentManager.findFragmentByTag("tab3");
                if (oldFragTab3 != null && !oldFragTab3.isHidden()) {
                    transaction.hide(oldFragTab3);
                }
                switch (text) {
                    case "已报名":
                        Fragment frag1 = mFragmentManager.findFragmentByTag("tab1");
                        if (frag1 != null) {
                            transaction.show(frag1);
                        } else {
                            // Only the first visit creates the fragment; the tag lets later visits
                            // find and show this same instance.
                            frag1 = new MyServiceTab1();
                            transaction.add(R.id.serviceContainer, frag1, "tab1");
                        }
                        break;
                    case "进行中":
                        Fragment frag2 = mFragmentManager.findFragmentByTag("tab2");
                        if (frag2 != null) {
                            transaction.show(frag2);
                        } else {
                            frag2 = new MyServiceTab2();
                            transaction.add(R.id.serviceContainer, frag2, "tab2");
                        }
                        break;
                    case "已结束":
                        Fragment frag3 = mFragmentManager.findFragmentByTag("tab3");
                        if (frag3 != null) {
                            transaction.show(frag3);
                        } else {
                            frag3 = new MyServiceTab3();
                            transaction.add(R.id.serviceContainer, frag3, "tab3");
                        }
                        break;
                }
                transaction.commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Assigned after the listener is registered; this holds because the listener reads the
        // field only on later selections, and init, which runs next, needs it set.
        mFragmentManager = getFragmentManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_service);
        assignViews();
        // Must follow assignViews, which sets mFragmentManager.
        init();
        getTitleData();
    }

    /**
     * Adds (or, when restored after re-creation, shows) the first tab's fragment under "tab1"
     * directly and hides the other restored tab fragments, because adding the first tab
     * auto-selects it before the listener is registered, so onTabSelected never ran for it. Later
     * selections of tab 1 find it by that tag and show it instead of adding a second copy.
     */
    private void init() {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        Fragment firstFrag = mFragmentManager.findFragmentByTag("tab1");
        if (firstFrag != null) {
            transaction.show(firstFrag);
        } else {
            firstFrag = new MyServiceTab1();
            transaction.add(R.id.serviceContainer, firstFrag, "tab1");
        }
        Fragment restoredTab2 = mFragmentManager.findFragmentByTag("tab2");
        if (restoredTab2 != null) {
            transaction.hide(restoredTab2);
        }
        Fragment restoredTab3 = mFragmentManager.findFragmentByTag("tab3");
        if (restoredTab3 != null) {
            transaction.hide(restoredTab3);
        }
        transaction.commit();
    }

    /**
     * Fetches the summary for UserInfo.USER_ID; a code other than 100 leaves both views unchanged
     * and shows no message.
     */
    private void getTitleData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsobj;
                try {
                    jsobj = BaseDataService.myselfServiceTitle(UserInfo.USER_ID);
                    if (jsobj.getInt("code") == 100) {
                        List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        String timeNum = null;
                        String rank = null;
                        // When several entries arrive, each overwrites the previous, so the last
                        // entry's num and rank are shown; with an empty array both stay null.
                        for (int i = 0; i < list.size(); i++) {
                            Map map = (Map) list.get(i);
                            timeNum = map.get("num").toString();
                            rank = map.get("rank").toString();
                        }
                        final String finalTimeNum = timeNum;
                        final String finalRank = rank;
                        // The worker thread may not touch views, so the texts are applied through
                        // runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTip.setText(finalTimeNum);
                                mHours.setText(finalRank);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    // Connection and JSON failures only show a short message; the summary views
                    // keep whatever text they already had.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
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

}
