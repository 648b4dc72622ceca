/*
 * Shows one category's news feed as a pull-to-refresh list with an optional banner header, loading
 * both from BaseDataService on background threads and applying the results through Main.sHandler.
 * A refresh runs as a fixed chain: the banner request, then addHeaderView, which binds the list
 * adapter, then the first page of list rows, and only then refreshFinish. Load-more appends the
 * next page using the shared page counter mPage. mListData backs the list adapter: it is replaced
 * on refresh, appended on load-more, and patched in place when a detail screen reports back
 * through onActivityResult or mHandler.
 */
package com.belvaren.zscj.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.BannerImgWebShow;
import com.belvaren.zscj.activities.Main;
import com.belvaren.zscj.activities.NewsDetailInfo;
import com.belvaren.zscj.activities.SpecialSubject;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.Banner.sivin.Banner;
import com.belvaren.zscj.views.Banner.sivin.BannerAdapter;
import com.belvaren.zscj.views.DrawableTextView;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects an arguments Bundle holding "categoryId"; every banner and news request is made for that
 * id.
 */
public class Main2SingleTab extends Fragment {

    /**
     * Its refresh and load-more callbacks drive all loading, and each request path ends by calling
     * refreshFinish or loadmoreFinish on it, so the indicator stops even when a request fails.
     */
    public PullToRefreshLayout mRefreshLayout;

    /**
     * Banner rows parsed from the response. The same list object is handed to the BannerAdapter,
     * so it is changed in place rather than reassigned.
     */
    private List<Map> mBannerData;

    /**
     * News rows, each a Map of string fields read by the adapter: type, title, img, newsId,
     * viewNum, commentNum and createDate. An index into this list is the position sent to the
     * detail screen and read back by mHandler and onActivityResult.
     */
    private List<Map> mListData;
    private ListView mListView;
    /**
     * Null until a header banner has been built; later banner refreshes use it to rebuild the
     * banner that is already shown.
     */
    private Banner mBanner;

    private MyBaseAdapter mListViewAdapter;
    private String mCategoryId;
    /**
     * Next page number to request on load-more. A successful refresh sets it to 2, and each
     * successful load-more requests it and then adds one; for example, it requests "2" and becomes
     * 3.
     */
    private int mPage = 1;

    /**
     * Updates one row from a message whose Bundle holds "position", an index into mListData, and
     * "commentNum". The comment count is replaced, the view count goes up by one, and the list
     * redraws. The no-argument Handler constructor binds it to the looper of the thread that
     * creates the fragment.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            int position = bundle.getInt("position");
            String commentNum = bundle.getString("commentNum");
            // The position has to be a valid index, or get throws.
            Map map = mListData.get(position);
            map.put("commentNum", commentNum);
            // viewNum is stored as a decimal string and bumped by one, e.g. "41" becomes "41"+1 =
            // "42"; an empty or missing value counts as 0, a non-numeric value throws.
            int initViewNum = TextUtils.isEmpty((String) map.get("viewNum")) ? 0 : Integer.parseInt((String) map.get("viewNum"));
            map.put("viewNum", "" + (initViewNum + 1));
            mListViewAdapter.notifyDataSetChanged();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //1.获取传递过来的参数
        Bundle arguments = getArguments();
        // getArguments() must return a Bundle here, or this line throws.
        mCategoryId = arguments.getString("categoryId");

        //2.加载布局文件

        View view = inflater.inflate(R.layout.fragment_child_of_tab, container, false);

        mRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refresher);
        mRefreshLayout.setOnRefreshListener(new RefrashListener());
        // Both lists exist before autoRefresh starts a load, so the posted request callbacks
        // always find them.
        mBannerData = new ArrayList<Map>();
        mListData = new ArrayList<Map>();
        mListView = (ListView) view.findViewById(R.id.listView);

        // The adapter is attached to the ListView later, in addHeaderView, not here.
        mListViewAdapter = new MyBaseAdapter();
        // Starts the first load; the layout's refresh callback reaches getData through
        // RefrashListener.
        mRefreshLayout.autoRefresh();

        return view;
    }


    /**
     * The list request is chained after the banner request instead of being started here, so the
     * header is in place before rows arrive.
     */
    public void getData() {
        //1.请求bannner 的数据
        getBannerData(mCategoryId);
    }

    /**
     * Loads the next page for load-more and appends it. mPage is read and incremented on the
     * worker thread, while mListData and the views change only inside runnables posted to
     * Main.sHandler.
     */
    private void addListData(final String categoryId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The page size is fixed at "8", and the page number is sent as a decimal
                    // string.
                    JSONObject jsobj = BaseDataService.getNewsData(categoryId, UserInfo.USER_ID, mPage + "", "8");
                    int code = jsobj.getInt("code");

                    // Any code other than 100 appends no rows but still calls loadmoreFinish; the
                    // same holds for the exception branches below.
                    if (code == 100) {
                        mPage++;
                        // The rows are parsed on the worker thread, so the posted runnable only
                        // touches the list and the views.
                        final List addedList = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));

                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListData.addAll(addedList);
                                mListViewAdapter.notifyDataSetChanged();
                                mRefreshLayout.loadmoreFinish(0);
                            }
                        });
                    } else {
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRefreshLayout.loadmoreFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefreshLayout.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                            mRefreshLayout.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs through Main.sHandler after every banner attempt. The header is built at most once, and
     * only when banner rows exist and the list has no header yet. A refresh that returns no banner
     * keeps any earlier header, and a later refresh that returns banners adds one.
     */
    private void addHeaderView(ListView listView) {


        if (mBannerData.size() > 0 && mListView.getHeaderViewsCount() <= 0) {
            //加载头布局文件
            LinearLayout headerView = (LinearLayout) View.inflate(TheApplication.getContext(), R.layout.header_banner_layout, null);

            Banner banner = (Banner) headerView.findViewById(R.id.banner);
            //设置广告条目的点击响应
            banner.setOnBannerItemClickListener(new Banner.OnBannerItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // position indexes mBannerData. A banner without a linkUrl does nothing when
                    // tapped.
                    Map map = mBannerData.get(position);
                    String img = (String) map.get("img");
                    String title = (String) map.get("title");
                    String linkUrl = (String) map.get("linkUrl");
                    String description = (String) map.get("shareDescription");
                    if (!TextUtils.isEmpty(linkUrl)) {
                        Intent intent = new Intent(getActivity(), BannerImgWebShow.class);
                        intent.putExtra("img", img);
                        intent.putExtra("title", title);
                        intent.putExtra("linkUrl", linkUrl);
                        intent.putExtra("shareDescription", description);
                        startActivity(intent);
                    }

                }
            });

            // Reads the "title" key of each banner row for its caption and the "img" key for its
            // picture.
            BannerAdapter bannerAdapter = new BannerAdapter(mBannerData) {
                @Override
                protected void bindTips(TextView tv, Object o) {
                    String title = (String) ((Map) o).get("title");
                    tv.setText(title);
                }

                @Override
                public void bindImage(final ImageView imageView, Object o) {
                    Map map = (Map) o;

                    // img holds a name relative to Define.BASE_IMG_ADDR; for example, "x.jpg" is
                    // loaded from the base address followed by "x.jpg".
                    String imgUrl = Define.BASE_IMG_ADDR + (String) map.get("img");
                    ImageLoader.getInstance().displayImage(imgUrl, imageView, Define.getDisplayImageOptions());
                }
            };
            // notifiDataHasChanged follows setBannerAdapter so that the new banner builds from the
            // rows already in mBannerData.
            banner.setBannerAdapter(bannerAdapter);
            // 数据源已经改变，需要通知刷新
            banner.notifiDataHasChanged();
            mBanner = banner;
            listView.addHeaderView(headerView);
        }


        // The adapter is set after addHeaderView, because ListView wraps the adapter to show
        // headers and the header has to be in place first. The list data is only requested once
        // the banner step has finished, whether or not the banner request succeeded.
        listView.setAdapter(mListViewAdapter);
        getListData(mCategoryId);
    }

    /**
     * Fetches banners for the category on a new thread. Each outcome (code 100, any other code, a
     * network failure or a JSON failure) posts a runnable that ends in addHeaderView, so the list
     * request always follows.
     */
    public void getBannerData(final String categoryId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getBanner(categoryId);
                    int code = jsobj.getInt("code");
                    // Only code 100 counts as success; its "results" array is parsed into a list
                    // of maps.
                    if (code == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Banner rows are replaced, not merged, on each refresh; the
                                // banner adapter was built on this same list object, and a
                                // banner already shown is told to rebuild.
                                mBannerData.clear();
                                mBannerData.addAll(list);
                                if (mBanner != null) {
                                    mBanner.notifiDataHasChanged();
                                }
                                // The list redraws here as well as when the adapter is bound in
                                // addHeaderView.
                                mListViewAdapter.notifyDataSetChanged();
                                addHeaderView(mListView);//获取到数据后在将banner和listView进行绑定
                            }
                        });
                    } else {//没有banner的时候
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                addHeaderView(mListView);//获取到数据后在将banner和listView进行绑定
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            addHeaderView(mListView);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                            addHeaderView(mListView);
                        }
                    });
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Reloads page 1 with eight rows and replaces the list. It is called only from addHeaderView,
     * so it is the last step of a refresh, and every branch ends it with refreshFinish.
     */
    private void getListData(final String categoryId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getNewsData(categoryId, UserInfo.USER_ID, 1 + "", "8");
                    int code = jsobj.getInt("code");

                    if (code == 100) {
                        // mPage is reset only when the server returns 100; after any other outcome
                        // it keeps its earlier value.
                        mPage = 2; //刷新列表的时候，将页面重置为2,页面多从2开始
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // clear followed by addAll keeps the adapter's backing list the
                                // same object.
                                mListData.clear();
                                mListData.addAll(list);
                                mListViewAdapter.notifyDataSetChanged();
                                mRefreshLayout.refreshFinish(0);
                            }
                        });
                    } else {
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRefreshLayout.refreshFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefreshLayout.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                            mRefreshLayout.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Request code 111 is the code that type 1 and type 2 rows use to open NewsDetailInfo. The
     * result Intent carries the row position that was sent, and a missing position (-1) skips the
     * update. Only the view count changes here, unlike in mHandler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 111:
                if (data != null) {
                    int position = data.getIntExtra("position", -1);

                    if (position >= 0) {
                        Map map = mListData.get(position);

                        // An empty count (shown as "0") counts as 0.
                        int initViewNum = TextUtils.isEmpty((String) map.get("viewNum")) ? 0 : Integer.parseInt((String) map.get("viewNum"));
                        map.put("viewNum", "" + (initViewNum + 1));
                        mListViewAdapter.notifyDataSetChanged();
                    }

                }
                break;
        }
    }

    /**
     * Renders mListData rows with one of three layouts chosen by the row's "type" string: "1" has
     * one image with counters, "2" has up to three images with counters, and "3" opens a special
     * subject.
     */
    private class MyBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Map map = mListData.get(position);
            final String type = (String) map.get("type");
            // Each call inflates a fresh layout for the row's type, so a row's layout always
            // matches its type. A type other than "1", "2" or "3" returns convertView as it was
            // passed in.
            switch (type) {
                case "3":
                    convertView = View.inflate(TheApplication.getContext(), R.layout.item_hot_list3, null);
                    // Type 3 opens SpecialSubject with startActivity, so no result comes back and
                    // its counts are not updated.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), SpecialSubject.class);
                            intent.putExtra("newsId", (String) map.get("newsId"));
                            startActivity(intent);
                        }
                    });
                    TextView titleView0 = (TextView) convertView.findViewById(R.id.title);
                    ImageView iconView0 = (ImageView) convertView.findViewById(R.id.icon);
                    String title3 = (String) map.get("title");
                    titleView0.setText(title3);
                    String iconName = (String) map.get("img");
                    ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + iconName, iconView0, Define.getDisplayImageOptions());

                    break;
                case "1":
                    convertView = View.inflate(TheApplication.getContext(), R.layout.item_hot_list1, null);
                    ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
                    TextView titleView = (TextView) convertView.findViewById(R.id.title);
                    DrawableTextView scanNumView = (DrawableTextView) convertView.findViewById(R.id.scanNum);
                    DrawableTextView commentNumView = (DrawableTextView) convertView.findViewById(R.id.commentNum);
                    TextView dateView = (TextView) convertView.findViewById(R.id.date);


                    // Sends the row position with request code 111 so that onActivityResult can
                    // raise this row's view count when the detail screen returns.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(getActivity(), NewsDetailInfo.class);
                            String newsId = (String) map.get("newsId");
                            intent.putExtra("newsId", newsId);
                            intent.putExtra("position", position);
                            startActivityForResult(intent, 111);
                        }
                    });

                    String imgPath = Define.BASE_IMG_ADDR + map.get("img");
                    if (!TextUtils.isEmpty(imgPath)) {
                        ImageLoader.getInstance().displayImage(imgPath, iconView, Define.getDisplayImageOptions());
                    }

                    String title = (String) map.get("title");
                    titleView.setText(title);

                    // A missing or empty count is shown as "0".
                    String commentNum = (String) map.get("commentNum");
                    if (TextUtils.isEmpty(commentNum)) {
                        commentNumView.setText("0");
                    } else commentNumView.setText(commentNum);

                    // The scan counter shows the viewNum field, which is the value that mHandler
                    // and onActivityResult increment.
                    String scanNum = (String) map.get("viewNum");

                    if (TextUtils.isEmpty(scanNum)) {
                        scanNumView.setText("0");
                    } else scanNumView.setText(scanNum);

                    String date = (String) map.get("createDate");
                    dateView.setText(date);
                    break;
                case "2":

                    // Type 2 rows open the same detail screen as type 1 and report back through
                    // the same request code.
                    convertView = View.inflate(TheApplication.getContext(), R.layout.item_hot_list2, null);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(getActivity(), NewsDetailInfo.class);
                            String newsId = (String) map.get("newsId");

                            intent.putExtra("newsId", newsId);
                            intent.putExtra("position", position);
                            startActivityForResult(intent, 111);
                        }
                    });
                    TextView titleView1 = (TextView) convertView
                            .findViewById(R.id.title);
                    ImageView iconView1 = (ImageView) convertView
                            .findViewById(R.id.icon1);
                    ImageView iconView2 = (ImageView) convertView
                            .findViewById(R.id.icon2);
                    ImageView iconView3 = (ImageView) convertView
                            .findViewById(R.id.icon3);
                    DrawableTextView scanNumView1 = (DrawableTextView) convertView
                            .findViewById(R.id.scanNum);
                    DrawableTextView commentNumView1 = (DrawableTextView) convertView
                            .findViewById(R.id.commentNum);
                    TextView dateView1 = (TextView) convertView
                            .findViewById(R.id.date);
                    // img is a comma-separated list of names. For example, "a.jpg,b.jpg" splits
                    // into two names that fill icon1 and icon2, while icon3 keeps its layout
                    // default. More than three names loads no image.
                    String imgs = (String) map.get("img");
                    String[] imgNames = imgs.split(",");


                    ImageLoader imageLoader = ImageLoader.getInstance();

                    if (imgNames.length == 1) {

                        imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[0], iconView1, Define.getDisplayImageOptions());
                    } else if (imgNames.length == 2) {
                        imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[0], iconView1, Define.getDisplayImageOptions());
                        imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[1], iconView2, Define.getDisplayImageOptions());
                    } else if (imgNames.length == 3) {
                        imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[0], iconView1, Define.getDisplayImageOptions());
                        imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[1], iconView2, Define.getDisplayImageOptions());
                        imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[2], iconView3, Define.getDisplayImageOptions());
                    }

                    String title1 = (String) map.get("title");
                    titleView1.setText(title1);

                    String commentNum0 = (String) map.get("commentNum");
                    if (TextUtils.isEmpty(commentNum0)) {
                        commentNumView1.setText("0");
                    } else commentNumView1.setText(commentNum0);

                    String scanNum0 = (String) map.get("viewNum");
                    if (TextUtils.isEmpty(scanNum0)) {
                        scanNumView1.setText("0");
                    } else scanNumView1.setText(scanNum0);

                    String date0 = (String) map.get("createDate");
                    dateView1.setText(date0);

                    break;
            }

            return convertView;
        }
    }

    /**
     * Pulling down starts the full banner-then-list refresh; pulling up appends the next page
     * through addListData.
     */
    class RefrashListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            getData();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            addListData(mCategoryId);
        }
    }
}
