/*
 * Hosts three tab fragments in one container under a title and a three-item bottom bar. init opens
 * the first tab, and each tap on an unselected bottom item clears every bottom selection, selects
 * the tapped item's views, sets the title and shows its fragment. switchFragment works on the
 * shared mTransaction, hiding every tagged tab and then adding the chosen one the first time or
 * showing it afterwards. Callers must begin a fresh transaction in mTransaction before each call,
 * because switchFragment commits it. The back button goes through the same click handler.
 */
package com.belvaren.zscj.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.fragments.ClassRoom_Tab1;
import com.belvaren.zscj.fragments.ClassRoom_Tab2;
import com.belvaren.zscj.fragments.ClassRoom_Tab3;

public class ClassRoom extends MyBaseActivity implements View.OnClickListener
{
    public static Handler sHandler = new Handler();
    private TextView mTitle;
    private LinearLayout mLastButton;
    private LinearLayout mBottom1, mBottom2, mBottom3;
    private ImageView mBottomImage1, mBottomImage2, mBottomImage3;
    private TextView mBottomText1, mBottomText2, mBottomText3;
    private FragmentManager mFragmentManager;
    /**
     * Shared between the callers and switchFragment; a committed transaction cannot be committed
     * again, so each switch needs a new one.
     */
    private FragmentTransaction mTransaction;
    private FrameLayout mContainer;

    private void assignViews()
    {
        mFragmentManager = getSupportFragmentManager();
        mLastButton = (LinearLayout)findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);
        mTitle = (TextView)findViewById(R.id.title);
        mContainer = (FrameLayout)findViewById(R.id.container);
        mBottom1 = (LinearLayout)findViewById(R.id.bottom1);
        mBottom1.setOnClickListener(this);
        mBottomImage1 = (ImageView)findViewById(R.id.bottom_image1);
        mBottomText1 = (TextView)findViewById(R.id.bottom_text1);
        mBottom2 = (LinearLayout)findViewById(R.id.bottom2);
        mBottom2.setOnClickListener(this);
        mBottomImage2 = (ImageView)findViewById(R.id.bottom_image2);
        mBottomText2 = (TextView)findViewById(R.id.bottom_text2);
        mBottom3 = (LinearLayout)findViewById(R.id.bottom3);
        mBottom3.setOnClickListener(this);
        mBottomImage3 = (ImageView)findViewById(R.id.bottom_image3);
        mBottomText3 = (TextView)findViewById(R.id.bottom_text3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom);
        Define.initImageLoader(this);// 图片加载器
        assignViews();
        init();
    }

    private void init()
    {
        Define.initImageLoader(this);
        // 默认显示第一个Tab
        Fragment mFragment = mFragmentManager.findFragmentByTag("bottom1");
        mTransaction = mFragmentManager.beginTransaction();
        switchFragment(mFragment, new ClassRoom_Tab1(), "bottom1");
        mTitle.setText(R.string.tab1);
        mBottom1.setSelected(true);
        mBottomImage1.setSelected(true);
        mBottomText1.setSelected(true);
    }

    @Override
    public void onClick(View v)
    {
        // Tapping the tab already shown does nothing. The back button is never set selected, so it
        // always reaches finish.
        if (!v.isSelected())
        { // 点击的控件未处于选中状态时才处理
            mBottom1.setSelected(false);
            mBottom2.setSelected(false);
            mBottom3.setSelected(false);
            mBottomImage1.setSelected(false);
            mBottomImage2.setSelected(false);
            mBottomImage3.setSelected(false);
            mBottomText1.setSelected(false);
            mBottomText2.setSelected(false);
            mBottomText3.setSelected(false);
            // Begun before the switch because switchFragment commits this field.
            mTransaction = mFragmentManager.beginTransaction();
            switch (v.getId())
            {
                case R.id.lastButton:
                    finish();
                    break;
                case R.id.bottom1:
                {
                    mTitle.setText(R.string.tab1);
                    mBottom1.setSelected(true);
                    mBottomImage1.setSelected(true);
                    mBottomText1.setSelected(true);
                    Fragment mFr = mFragmentManager.findFragmentByTag("bottom1");
                    // A new fragment is built on every tap but is only added when no fragment with
                    // this tag exists yet.
                    Fragment frag = new ClassRoom_Tab1();
                    switchFragment(mFr, frag, "bottom1");
                    break;
                }
                case R.id.bottom2:
                {
                    mTitle.setText(R.string.tab2);
                    mBottom2.setSelected(true);
                    mBottomImage2.setSelected(true);
                    mBottomText2.setSelected(true);
                    Fragment mFr = mFragmentManager.findFragmentByTag("bottom2");
                    Fragment frag = new ClassRoom_Tab2();
                    switchFragment(mFr, frag, "bottom2");
                    break;
                }
                case R.id.bottom3:
                {
                    mTitle.setText(R.string.tab3);
                    mBottom3.setSelected(true);
                    mBottomImage3.setSelected(true);
                    mBottomText3.setSelected(true);
                    Fragment mFr = mFragmentManager.findFragmentByTag("bottom3");
                    Fragment frag = new ClassRoom_Tab3();
                    switchFragment(mFr, frag, "bottom3");
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Example: the first tap on bottom2 hides bottom1 and adds a new Tab2; a later tap on bottom1
     * hides bottom2 and shows bottom1 again. The target is hidden along with the others, then
     * shown; the operations apply in order, so it ends up visible.
     */
    private void switchFragment(Fragment mFr, Fragment frag, String tag)
    {
        Fragment b1 = mFragmentManager.findFragmentByTag("bottom1");
        if (b1 != null && b1.isAdded())
        {
            mTransaction.hide(b1);
        }
        Fragment b2 = mFragmentManager.findFragmentByTag("bottom2");
        if (b2 != null && b2.isAdded())
        {
            mTransaction.hide(b2);
        }
        Fragment b3 = mFragmentManager.findFragmentByTag("bottom3");
        if (b3 != null && b3.isAdded())
        {
            mTransaction.hide(b3);
        }
        Fragment b4 = mFragmentManager.findFragmentByTag("bottom4");
        if (b4 != null && b4.isAdded())
        {
            mTransaction.hide(b4);
        }
        if (mFr == null)
        { // 该Fragment还从来没有被add
            mTransaction.add(R.id.container, frag, tag);
        }
        else
        {
            mTransaction.show(mFr);
        }
        // Ends the transaction the caller began; the next switch must begin another.
        mTransaction.commit();
    }
}
