/*
 * Hosts three voucher lists in a ViewPager with a TabLayout, one fragment per tab. The adapter
 * builds the fragment for each position and takes tab labels from TITLES, whose length sets the
 * page count. setupWithViewPager builds the tabs from getPageTitle, so it runs after the adapter
 * is set.
 */
package com.belvaren.zscj.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.fragments.MyCardTab1;
import com.belvaren.zscj.fragments.MyCardTab2;
import com.belvaren.zscj.fragments.MyCardTab3;

/**
 * 我的卡券：三个标签页，未使用（MyCardTab1，state "0"）、已使用（MyCardTab2，"1"）、已过期（MyCardTab3，"2"）
 */
public class CardVoucher extends MyBaseActivity {

    /**
     * The order must match the positions in getItem: 0, 1, 2.
     */
    private static final String[] TITLES = {"未使用", "已使用", "已过期"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_voucher);
        ImageView back = (ImageView) findViewById(R.id.last);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // 三页一起建好：MyCardTab2/3 在 setUserVisibleHint(true) 时要用到已建好的列表
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new CardPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // MODE_FIXED spreads the three tabs evenly across the width instead of scrolling them.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The indicator and the selected tab text share one color; unselected text is black.
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#418DEB"));
        tabLayout.setTabTextColors(Color.BLACK, Color.parseColor("#418DEB"));
        tabLayout.setupWithViewPager(viewPager);
    }

    private class CardPagerAdapter extends FragmentPagerAdapter {

        CardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new MyCardTab1();
                case 1:
                    return new MyCardTab2();
                default:
                    return new MyCardTab3();
            }
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }
}
