/*
 * Auto-rotating image banner: a full-size ViewPager under a bottom bar that holds a caption and
 * BannerPoint dots. setBannerAdapter wraps the BannerAdapter in a PagerAdapter, and
 * notifiDataHasChanged must follow it, and follow each list change, to rebuild pages, size the
 * dots and start rotation. Page changes from swipes, dot taps or the timer all reach showPage
 * through onPageSelected, which rewrites the caption and the highlighted dot. The rotation timer
 * runs while the view is attached and pauses while a finger is down.
 */
package com.belvaren.zscj.views.Banner.sivin;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvaren.zscj.views.Banner.BannerPoint;

/**
 * 自动轮播的图片栏: 每隔几秒切换到下一页, 底部显示说明文字和指示点,
 * 点击某页时把它的位置交给 OnBannerItemClickListener.
 */
public class Banner extends FrameLayout {

    public interface OnBannerItemClickListener {
        void onItemClick(int position);
    }

    //自动切换间隔
    private static final long INTERVAL = 4000;

    private ViewPager mPager;
    private TextView mTips;
    private BannerPoint mPoint;
    private LinearLayout mBottomBar;
    private BannerAdapter mAdapter;
    private OnBannerItemClickListener mListener;

    /**
     * Advances one page with wraparound (page 2 of 3 goes to 0) and reposts itself. With one page
     * or none it does not repost, so the chain stops until startAutoScroll runs again.
     */
    private final Runnable mAutoScroll = new Runnable() {
        @Override
        public void run() {
            int count = mAdapter == null ? 0 : mAdapter.getCount();
            if (count > 1) {
                mPager.setCurrentItem((mPager.getCurrentItem() + 1) % count, true);
                postDelayed(this, INTERVAL);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // p is 5 dp, so the bar gets 10 dp of padding left and right and 5 dp top and bottom.
        int p = (int) (5 * getResources().getDisplayMetrics().density);
        mBottomBar = new LinearLayout(context);
        mBottomBar.setGravity(Gravity.CENTER_VERTICAL);
        mBottomBar.setPadding(2 * p, p, 2 * p, p);
        mTips = new TextView(context);
        mTips.setTextColor(Color.WHITE);
        mTips.setTextSize(14);
        mTips.setSingleLine();
        mTips.setEllipsize(TruncateAt.END);
        // Zero width with weight 1 lets the caption take all the space the dots leave, ellipsizing
        // at the end.
        mBottomBar.addView(mTips, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mPoint = new BannerPoint(context);
        mPoint.setOnSelItemListener(new BannerPoint.OnSelItemListener() {
            @Override
            public void onSelItemListener(int idx) {
                // Only moves the pager; the caption and dot update arrive through onPageSelected.
                mPager.setCurrentItem(idx, true);
            }
        });
        mBottomBar.addView(mPoint, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mBottomBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
    }

    public void setOnBannerItemClickListener(OnBannerItemClickListener listener) {
        mListener = listener;
    }

    public void setBannerAdapter(BannerAdapter adapter) {
        mAdapter = adapter;
        // The wrapper reads mAdapter on every call, so the page count follows the list as it
        // changes in place.
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mAdapter.getCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                //数据变化后重建所有页
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                // Each page gets a new ImageView, which destroyItem later removes from the
                // container. The click listener keeps the page's position.
                ImageView iv = new ImageView(getContext());
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onItemClick(position);
                        }
                    }
                });
                mAdapter.bindImage(iv, mAdapter.getItem(position));
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    /**
     * 适配器的列表变化后调用: 重建页面和指示点, 重新开始自动切换.
     */
    public void notifiDataHasChanged() {
        if (mAdapter == null) {
            return;
        }
        // Because the wrapper returns POSITION_NONE, this rebuilds every page.
        mPager.getAdapter().notifyDataSetChanged();
        int count = mAdapter.getCount();
        mPoint.setPoint(count);
        // Dots are hidden when there is only one page or none.
        mPoint.setVisibility(count > 1 ? VISIBLE : GONE);
        // Keeps the caption index inside the new list. A pager on page 4 with 3 items shows item
        // 2, and an empty list passes -1, which only clears the caption.
        showPage(count > 0 ? Math.min(mPager.getCurrentItem(), count - 1) : -1);
        startAutoScroll();
    }

    private void showPage(int position) {
        // Cleared first so that a bindTips that sets nothing leaves the caption empty and the bar
        // transparent.
        mTips.setText("");
        if (position >= 0) {
            mAdapter.bindTips(mTips, mAdapter.getItem(position));
            mPoint.setCurrentPoint(position);
        }
        //有说明文字时加半透明底色
        mBottomBar.setBackgroundColor(TextUtils.isEmpty(mTips.getText()) ? Color.TRANSPARENT : 0x66000000);
    }

    private void startAutoScroll() {
        // Removing first keeps only one timer pending, so repeated calls do not speed up rotation.
        removeCallbacks(mAutoScroll);
        postDelayed(mAutoScroll, INTERVAL);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //手指按下时暂停自动切换, 抬起后继续
        int action = ev.getActionMasked();
        // Handled in dispatchTouchEvent so the pause also covers touches that the pager or a page
        // consumes.
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(mAutoScroll);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            startAutoScroll();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending callback so it does not run after detach.
        removeCallbacks(mAutoScroll);
        super.onDetachedFromWindow();
    }
}
