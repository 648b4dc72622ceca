/*
 * Shows the user's comments under four tabs, each backed by its own fragment class, in the
 * myCommentContainer view. Each fragment is added once under the tag "tab" plus its index and
 * afterwards only hidden or shown, so a tab keeps its fragment while another is on screen.
 * assignViews builds the tabs and a selection listener that hides every added tab fragment and
 * then shows, or first adds, the chosen one in a single transaction. onCreate then calls init to
 * display tab 0.
 */
package com.belvaren.zscj.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.LinearLayout;

import com.belvaren.zscj.R;
import com.belvaren.zscj.fragments.MyComment_Tab1;
import com.belvaren.zscj.fragments.MyComment_Tab2;
import com.belvaren.zscj.fragments.MyComment_Tab3;
import com.belvaren.zscj.fragments.MyComment_Tab4;

public class MyComment extends MyBaseActivity {
    private LinearLayout mLastButton;

    private FragmentManager mFragmentManager;
    /**
     * Holds only the transaction being built; a new one is begun for each tab selection and in
     * init.
     */
    private FragmentTransaction mFragmentTransaction;
    private TabLayout mTabLayout;

    /**
     * Being static, it is shared by all instances and outlives any one activity. The no-argument
     * constructor binds it to the Looper of the thread that initializes the class.
     */
    public static Handler sHandler = new Handler();

    private void assignViews() {
        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mFragmentManager = getFragmentManager();

        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setSelectedTabIndicatorColor(Color.parseColor("#418DEB"));
        mTabLayout.setTabTextColors(Color.BLACK, Color.parseColor("#418DEB"));
        mTabLayout.addTab(mTabLayout.newTab().setText("爆料"));
        mTabLayout.addTab(mTabLayout.newTab().setText("资讯"));
        mTabLayout.addTab(mTabLayout.newTab().setText("专题"));
        mTabLayout.addTab(mTabLayout.newTab().setText("投票"));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                mFragmentTransaction = mFragmentManager.beginTransaction();
                // Hiding all four first means the chosen tab needs no special case: a show placed
                // after its hide in the same transaction leaves it visible.
                for (int i = 0; i < 4; i++) {
                    String tag = "tab" + i;
                    Fragment fragment = mFragmentManager.findFragmentByTag(tag);
                    if (fragment != null && fragment.isAdded()) {
                        mFragmentTransaction.hide(fragment);
                    }
                }
                switch (tab.getPosition()) {
                    case 0:
                        Fragment willBeShow = mFragmentManager.findFragmentByTag("tab0");
                        // An existing fragment is only shown, and a new one is created only when
                        // its tag is absent, so each tab's fragment is built at most once per
                        // fragment manager.
                        if (willBeShow != null) {
                            if (willBeShow.isAdded()) {
                                mFragmentTransaction.show(willBeShow);
                            }
                        } else {
                            Fragment newFragment = new MyComment_Tab1();
                            mFragmentTransaction.add(R.id.myCommentContainer, newFragment, "tab0");
                        }
                        break;
                    case 1:
                        willBeShow = mFragmentManager.findFragmentByTag("tab1");
                        if (willBeShow != null) {
                            if (willBeShow.isAdded()) {
                                mFragmentTransaction.show(willBeShow);
                            }
                        } else {
                            Fragment newFragment = new MyComment_Tab2();
                            mFragmentTransaction.add(R.id.myCommentContainer, newFragment, "tab1");
                        }
                        break;
                    case 2:
                        willBeShow = mFragmentManager.findFragmentByTag("tab2");
                        if (willBeShow != null) {
                            if (willBeShow.isAdded()) {
                                mFragmentTransaction.show(willBeShow);
                            }
                        } else {
                            Fragment newFragment = new MyComment_Tab3();
                            mFragmentTransaction.add(R.id.myCommentContainer, newFragment, "tab2");
                        }
                        break;
                    case 3:
                        willBeShow = mFragmentManager.findFragmentByTag("tab3");
                        if (willBeShow != null) {
                            if (willBeShow.isAdded()) {
                                mFragmentTransaction.show(willBeShow);
                            }
                        } else {
                            Fragment newFragment = new MyComment_Tab4();
                            mFragmentTransaction.add(R.id.myCommentContainer, newFragment, "tab3");
                        }
                        break;
                }
                // A single commit applies all the hides together with the show or add.
                mFragmentTransaction.commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_comment);
        assignViews();
        // The listener was attached after the tabs were added, so it never ran for the first tab.
        // init() adds the "tab0" fragment directly (or, after re-creation, shows the restored one and
        // hides the other restored tabs); re-selecting tab 0 finds it by that tag.
        init();
    }

    private void init() {
        mFragmentTransaction = mFragmentManager.beginTransaction();
        // The loop starts at 1 because tab0 is handled below; on a fresh start none of tabs 1 to 3
        // exist yet, so nothing is hidden.
        for (int i = 1; i < 4; i++) {
            Fragment restored = mFragmentManager.findFragmentByTag("tab" + i);
            if (restored != null) {
                mFragmentTransaction.hide(restored);
            }
        }
        // Showing or adding happens in the same transaction as the hides, and commit only
        // schedules it, so it runs after onCreate returns.
        Fragment firstFrag = mFragmentManager.findFragmentByTag("tab0");
        if (firstFrag != null) {
            mFragmentTransaction.show(firstFrag).commit();
        } else {
            firstFrag = new MyComment_Tab1();
            mFragmentTransaction.add(R.id.myCommentContainer, firstFrag, "tab0").commit();
        }
    }
}
