/*
 * Shows three tabs, each backed by a fragment that the fragment manager keeps under the tag
 * "MyDiscloseTab" plus its index, with a cursor bar that slides under the chosen tab. onCreate
 * binds the views and computes the cursor width and fragment manager in assignViews before init
 * opens tab 0, because switchFragment needs all three. Each tab click hides whichever tagged
 * fragment is showing, then shows or adds the chosen one. It also animates the cursor from the
 * position in lastPager to the new one.
 */
package com.belvaren.zscj.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.fragments.MyDisclose_Tab1;
import com.belvaren.zscj.fragments.MyDisclose_Tab2;
import com.belvaren.zscj.fragments.MyDisclose_Tab3;

/**
 * 我要爆料
 */
public class MyDisclose extends MyBaseActivity implements View.OnClickListener
{

    private LinearLayout mLastButton;
    
    private TabWidget mTabs;
    
    /**
     * Width of one tab slot in pixels: the screen width minus 20dp, split in three. For example,
     * 1080px wide at density 3 gives (1080 - 60) / 3 = 340.
     */
    private float cursorWidth;
    private TextView mCursor;
    private TextView mTab1;
    private TextView mTab2;
    private TextView mTab3;
    
    /**
     * Index of the tab the cursor currently sits under, which is the start point of the next
     * slide.
     */
    private int lastPager = 0;
    private TranslateAnimation mTranslateAnimation;
    
    private FragmentManager mFragmentManager;
    
    public static Handler sHandler =new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_disclose);

        assignViews();
        init();
    }
    
    private void assignViews()
    {
        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);

        mTabs = (TabWidget) findViewById(R.id.tabs);

        // 导航条
        mCursor = (TextView) findViewById(R.id.cursor);
        mTab1 = (TextView) findViewById(R.id.tab1);
        mTab1.setOnClickListener(this);
        mTab2 = (TextView) findViewById(R.id.tab2);
        mTab2.setOnClickListener(this);
        mTab3 = (TextView) findViewById(R.id.tab3);
        mTab3.setOnClickListener(this);
        // 计算偏移量
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen size is also written into static fields on TheApplication, where other code
        // can read it.
        TheApplication.screenWidth = dm.widthPixels;
        TheApplication.screenHeight = dm.heightPixels;
        cursorWidth = (TheApplication.screenWidth - TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, dm))
                / 3;
        mCursor = (TextView) findViewById(R.id.cursor);
        // The cursor is sized to exactly one tab slot. The FrameLayout params assume its parent is
        // a FrameLayout.
        mCursor.setLayoutParams(new FrameLayout.LayoutParams((int) cursorWidth,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mFragmentManager = getFragmentManager();
    }
    
    private void init()
    {
	switchFragment(0);
    }

    private void switchFragment(int position)
    {
	mTabs.setCurrentTab(position);
	FragmentTransaction mFragmentTransaction = mFragmentManager
		.beginTransaction();
	String prefix = "MyDiscloseTab";
	// Hides any of the three tagged fragments that is visible, so only the chosen one remains
	// shown after the commit.
	for (int i = 0; i < 3; i++)
	{
	    Fragment fragment = mFragmentManager.findFragmentByTag(prefix + i);
	    if (fragment != null && fragment.isAdded() && !fragment.isHidden())
	    {
		mFragmentTransaction.hide(fragment);
	    }
	}
	int id = 0;
	Fragment fragment = null;
	// A new fragment is built on every call, but it is only added when no fragment with that tag
	// exists yet. Otherwise the existing instance is shown and the new one is dropped.
	switch (position)
	{
	case 0:
	    id = 0;
	    fragment = new MyDisclose_Tab1();
	    
	    mTab1.setSelected(true);
	    break;
	    
	case 1:
	    id = 1;
	    fragment = new MyDisclose_Tab2();
	    
	    mTab2.setSelected(true);
	    break;
	    
	case 2:
	    id = 2;
	    fragment = new MyDisclose_Tab3();
	    
	    mTab3.setSelected(true);
	    break;
	}
	String currentTag = prefix + id;
	Fragment under = mFragmentManager.findFragmentByTag(currentTag);
	if (under == null)
	{
	    mFragmentTransaction.add(R.id.container, fragment, currentTag);
	}
	else if (under.isAdded())
	{
	    mFragmentTransaction.show(under);
	}
	mFragmentTransaction.commit();

	// The start point is read before lastPager is overwritten. Moving from tab 0 to tab 2 with a
	// width of 340 slides from 0 to 680px, and setFillAfter keeps the cursor there after the
	// animation.
	float startPoint = lastPager * cursorWidth ;
	lastPager = position;
	float endPoint = cursorWidth  * position ;
	mTranslateAnimation = new TranslateAnimation(startPoint, endPoint, 0, 0);
	mTranslateAnimation.setDuration(300);
	mTranslateAnimation.setFillAfter(true);
	mCursor.startAnimation(mTranslateAnimation);
    }

    @Override
    public void onClick(View v)
    {
	switch (v.getId())
	{
	case R.id.lastButton:
	    finish();	    
	    break;
	    
	case R.id.tab1:
	    switchFragment(0);
	    break;
	    
	case R.id.tab2:
	    switchFragment(1);
	    break;
	    
	case R.id.tab3:
	    switchFragment(2);
	    break;
	}
    }
}
