/*
 * Shows a swiping image carousel built on DetialGallery, with a BannerPoint dot indicator in the
 * bottom-right corner and an automatic advance every five seconds. Each image carries a title,
 * which is shown in a TextView owned by the caller whenever that image becomes selected. Callers
 * fill it with clear, addImage for each image, then refresh, which notifies the adapter at once
 * and rebuilds the indicator one second later. Timer ticks and refresh steps are posted to
 * mHandler, so view changes run on the thread that built the view. The timer runs only while the
 * view is attached.
 */
package com.belvaren.zscj.views.Banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvaren.zscj.data.Define;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Banner2Right extends FrameLayout {
    Map map;
    String img;
    protected DetialGallery gallery;

    private LinearLayout layoutBannerPoint;
    private BannerPoint bannerPoint;
    private ImageAdapter imageAdapter;
    String Url;
    private Handler mHandler = new Handler();
    private Timer timer;
    /**
     * One HashMap per image with keys img, smallcardId, id, url and title, in display order; the
     * adapter and the indicator both size themselves from it.
     */
    private List listData = new ArrayList<Map>();
    TextView tvTitle;
    protected boolean isNetMode = false;


    /**
     * The context must be an Activity because of the cast. textView lives outside this layout and
     * is only shown, hidden and given text from the selection listener.
     */
    public Banner2Right(Context context, String img, final TextView textView, AdapterView.OnItemClickListener onItemClickListener) {
        super(context);
        this.act = (Activity) context;
        this.img = img;
        gallery = new DetialGallery(context);
        layoutBannerPoint = new LinearLayout(getContext());
        bannerPoint = new BannerPoint(getContext());

        imageAdapter = new ImageAdapter(context);
        gallery.setAdapter(imageAdapter);

        // A tapped dot selects that image; the gallery's selection listener then moves the dot
        // back in step, so the two stay in sync either way.
        bannerPoint.setOnSelItemListener(new BannerPoint.OnSelItemListener() {
            @Override
            public void onSelItemListener(int idx) {
                gallery.setSelection(idx);
            }
        });



        AdapterView.OnItemSelectedListener listener2 = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                Map map = (Map) listData.get(position);
                bannerPoint.setCurrentPoint(position);

                // TextUtils.isEmpty treats null and "" alike, so an image without a title hides
                // the caller's TextView with GONE instead of leaving the previous title visible.
                String title = (String) map.get("title");
                if (TextUtils.isEmpty(title)){
                    textView.setVisibility(View.GONE);
                }else{
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(title);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        gallery.setOnItemSelectedListener(listener2);
        addView(gallery, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        tvTitle = new TextView(getContext());
        tvTitle.setTextSize(20);

        tvTitle.setTextColor(Color.RED);
        tvTitle.setPadding(5, 0, 130, 3);
        tvTitle.setMaxLines(1);
        tvTitle.setMaxEms(40);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;


        //每5秒自动切换到下一张
        startTimer();
    }

    private void startTimer() {
        timer = new Timer();
        TimerTask task = new TimerTask() {

            // Runs on the timer's background thread, so it only posts the actual step to mHandler.
            public void run() {
                Banner2Right.this.mHandler.post(new Runnable() {

                    public void run() {
                        int n = Banner2Right.this.gallery.getSelectedItemPosition();

                        n++;
                        // Wraps after the last image: with 4 images and position 3 selected, n
                        // becomes 4, which equals getCount, so it resets to 0.
                        if (n >= Banner2Right.this.gallery.getCount()) {
                            n = 0;
                        }
                        // The one-argument setSelection, without the animate flag that Banner
                        // passes.
                        Banner2Right.this.gallery.setSelection(n);
                    }
                });
            }
        };
        // First advance 5000 ms after start, then every 5000 ms.
        timer.schedule(task, 5000L, 5000L);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor's timer is still set on the first attach, so only a re-attach after
        // onDetachedFromWindow starts a new one.
        if (timer == null) {
            startTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only empties the data; the screen changes after refresh.
     */
    public void clear() {
        listData.clear();
    }


    /**
     * img, url and smallcardId must be non-null because getView calls toString on each; title may
     * be null or empty and simply hides the caller's TextView.
     */
    public void addImage(String img, String smallcardId, String id, String url, String title) {
        Map map = new HashMap();
        map.put("img", img);
        map.put("smallcardId", smallcardId);
        map.put("id", id);
        map.put("url", url);
        map.put("title", title);
        listData.add(map);
    }

    /**
     * Posting both steps lets callers invoke refresh from any thread; the one-second delay lets
     * the gallery pick up the new data before the indicator is rebuilt with listData.size()
     * points.
     */
    public void refresh() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                imageAdapter.notifyDataSetChanged();
            }
        });
        //延迟重建指示点
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Each loop below takes a view out of its parent before it is added again, since
                // addView throws for a view that still has a parent; repeated refresh calls
                // therefore leave one indicator.
                layoutBannerPoint.removeAllViews();
                int i = 0;
                int j = Banner2Right.this.getChildCount();
                View childAt = null;
                while (i < j) {
                    childAt = Banner2Right.this.getChildAt(i);
                    if (childAt == Banner2Right.this.bannerPoint) {
                        Banner2Right.this.removeView(Banner2Right.this.bannerPoint);
                        break;
                    }
                    i++;
                }

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Unlike Banner, the dot strip is anchored to the bottom-right corner, above the
                // gallery because it is added after it.
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                i = 0;
                j = getChildCount();
                while (i < j) {
                    childAt = getChildAt(i);
                    if (childAt == layoutBannerPoint) {
                        removeView(layoutBannerPoint);
                        break;
                    }
                    i++;
                }

                addView(layoutBannerPoint, layoutParams);
                // 5 dp converted to pixels for this display, e.g. 15 px at density 3.0.
                int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics());
                layoutBannerPoint.setPadding(p, p, p, p);

                bannerPoint.setPoint(listData.size());

                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams2.gravity = Gravity.TOP | Gravity.RIGHT;
                i = 0;
                j = layoutBannerPoint.getChildCount();
                while (i < j) {
                    childAt = layoutBannerPoint.getChildAt(i);
                    if (childAt == bannerPoint) {
                        layoutBannerPoint.removeView(bannerPoint);
                        break;
                    }
                    i++;
                }

                layoutBannerPoint.addView(bannerPoint, layoutParams2);

                // Starts on the first dot; the next selection event moves it to the gallery's
                // actual position.
                bannerPoint.setCurrentPoint(0);


            }
        }, 1000);
    }

    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int idx, View convertView, ViewGroup parent) {
            // A new full-size ImageView on each call, filled by ImageLoader from the img URL with
            // the shared options from Define.
            ImageView i = new ImageView(mContext);
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            Map map = (Map) listData.get(idx);
            String img = map.get("img").toString();
            String url = map.get("url").toString();
            String smallcardId = map.get("smallcardId").toString();
            i.setLayoutParams(new Gallery.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(img, i, Define.getDisplayImageOptions());
            return i;
        }
    }

    class ImgData {
        public boolean isLoad = false;
        public Drawable img = null;
        public String url;
        public String param;
        public int imgid;

    }

    private Activity act;

}
