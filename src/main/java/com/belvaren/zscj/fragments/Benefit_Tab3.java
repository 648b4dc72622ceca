/*
 * Shows a ranking screen with a back button and four tabs, each backed by a BenefitRank fragment
 * held in the child fragment manager under the tags "tab1" to "tab4". A fragment is created the
 * first time its tab is picked and after that is only hidden or shown, so each keeps its state.
 * onCreateView calls assignViews, which sets up the views and the manager, and then init, which
 * shows the first tab's content. After a state restore, init hides any restored "tab2" to "tab4"
 * and shows "tab1"; otherwise it adds a new first fragment.
 */
package com.belvaren.zscj.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belvaren.zscj.R;

public class Benefit_Tab3 extends Fragment{
    private TabLayout mTabLayout;
    private FragmentManager mFragmentManager;
    private FragmentTransaction mTransaction;
    private LinearLayout mLastButton;

    /**
     * Must run before init, because mFragmentManager is only set at the end of this method.
     */
    private void assignViews(View view){
        mLastButton = (LinearLayout) view.findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button closes the whole host activity.
                getActivity().finish();
            }
        });
        mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        mTabLayout.addTab(mTabLayout.newTab().setText("个人"));
        mTabLayout.addTab(mTabLayout.newTab().setText("县市"));
        mTabLayout.addTab(mTabLayout.newTab().setText("公益组织"));
        mTabLayout.addTab(mTabLayout.newTab().setText("州直"));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // All four tags are hidden first, then the selected one is shown or added.
                // Position n maps to tag "tab" plus n+1; for example, picking position 2 for the
                // first time adds a new BenefitRank_Tab3 under "tab3".
                mTransaction = mFragmentManager.beginTransaction();
                Fragment fragment1 = mFragmentManager.findFragmentByTag("tab1");
                if(fragment1 != null && fragment1.isAdded()){
                    mTransaction.hide(fragment1);
                }
                Fragment fragment2 = mFragmentManager.findFragmentByTag("tab2");
                if(fragment2 != null && fragment2.isAdded()){
                    mTransaction.hide(fragment2);
                }
                Fragment fragment3 = mFragmentManager.findFragmentByTag("tab3");
                if(fragment3 != null && fragment3.isAdded()){
                    mTransaction.hide(fragment3);
                }
                Fragment fragment4 = mFragmentManager.findFragmentByTag("tab4");
                if(fragment4 != null && fragment4.isAdded()){
                    mTransaction.hide(fragment4);
                }
                switch (tab.getPosition()){
                    case 0:
                        Fragment fragment = mFragmentManager.findFragmentByTag("tab1");
                        // A null lookup means this tab was never created, so it is added now. A
                        // fragment that is found but not added is neither shown nor added again.
                        if(fragment == null){
                            fragment = new BenefitRank_Tab1();
                            mTransaction.add(R.id.container,fragment,"tab1");
                        }else {
                            if(fragment.isAdded()){
                                mTransaction.show(fragment);
                            }
                        }
                        break;
                    case 1:
                        fragment = mFragmentManager.findFragmentByTag("tab2");
                        if(fragment == null){
                            fragment = new BenefitRank_Tab2();
                            mTransaction.add(R.id.container,fragment,"tab2");
                        }else {
                            if(fragment.isAdded()){
                                mTransaction.show(fragment);
                            }
                        }
                        break;
                    case 2:
                        fragment = mFragmentManager.findFragmentByTag("tab3");
                        if(fragment == null){
                            fragment = new BenefitRank_Tab3();
                            mTransaction.add(R.id.container,fragment,"tab3");
                        }else {
                            if(fragment.isAdded()){
                                mTransaction.show(fragment);
                            }
                        }
                        break;
                    case 3:
                        fragment = mFragmentManager.findFragmentByTag("tab4");
                        if(fragment == null){
                            fragment = new BenefitRank_Tab4();
                            mTransaction.add(R.id.container,fragment,"tab4");
                        }else {
                            if(fragment.isAdded()){
                                mTransaction.show(fragment);
                            }
                        }
                        break;
                }
                mTransaction.commit();
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        // The listener only reads this field when a tab is selected, after this method has
        // returned.
        mFragmentManager = getChildFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_benefit_tab3,container,false);
        assignViews(view);
        init();
        return view;
    }

    /**
     * Builds one transaction that hides the other restored tabs and shows or adds "tab1", then
     * commits it once.
     */
    private void init(){
        Fragment initFragment = mFragmentManager.findFragmentByTag("tab1");
        mTransaction = mFragmentManager.beginTransaction();
        // Restored children are hidden so only "tab1" matches the first selected tab.
        for (String tag : new String[]{"tab2", "tab3", "tab4"}) {
            Fragment restored = mFragmentManager.findFragmentByTag(tag);
            if (restored != null) {
                mTransaction.hide(restored);
            }
        }
        if (initFragment == null) {
            initFragment = new BenefitRank_Tab1();
            mTransaction.add(R.id.container,initFragment,"tab1");
        } else {
            mTransaction.show(initFragment);
        }
        mTransaction.commit();
    }
}
