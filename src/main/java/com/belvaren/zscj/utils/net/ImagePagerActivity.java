package com.belvaren.zscj.utils.net;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.MyBaseActivity;
import com.belvaren.zscj.data.Define;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看大图：按页浏览 image_urls（String[]），从 image_index 开始；
 * isLocal 为 true 时是本机文件路径，否则是网络地址。
 */
public class ImagePagerActivity extends MyBaseActivity {

    private String[] mUrls;
    private TextView mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        // The shared loader is initialised before any page asks it for a picture.
        Define.initImageLoader(this);

        String[] urls = getIntent().getStringArrayExtra("image_urls");
        boolean isLocal = getIntent().getBooleanExtra("isLocal", false);
        int index = getIntent().getIntExtra("image_index", 0);
        // A missing image_urls extra leaves an empty array, so the pager shows nothing and the
        // counter reads "0/0".
        mUrls = urls == null ? new String[0] : new String[urls.length];
        for (int i = 0; i < mUrls.length; i++) {
            String url = urls[i] == null ? "" : urls[i];
            mUrls[i] = isLocal && !url.startsWith("file://") ? "file://" + url : url;
        }

        findViewById(R.id.last).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mIndicator = (TextView) findViewById(R.id.indicator);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImageAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        // An out-of-range starting index falls back to the first page. For example, index 5 with 3
        // pictures starts at page 0.
        if (index < 0 || index >= mUrls.length) {
            index = 0;
        }
        pager.setCurrentItem(index);
        // The counter is set directly for the starting page rather than waiting for a page-change
        // callback.
        showIndicator(index);
    }

    private void showIndicator(int position) {
        // Positions are shown one-based, so position 0 of 3 reads "1/3".
        mIndicator.setText(mUrls.length == 0 ? "0/0" : (position + 1) + "/" + mUrls.length);
    }

    private class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mUrls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own ImageView, returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImagePagerActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The loader fills the view asynchronously with the shared display options.
            ImageLoader.getInstance().displayImage(mUrls[position], imageView, Define.getDisplayImageOptions());
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view is removed when the pager drops it, so only pages near the current one
            // stay in memory.
            container.removeView((View) object);
        }
    }
}
