/*
 * Shows one news category as a scrolling list with an optional banner header, filled from the
 * server and updated by pull-to-refresh and load-more. A refresh delivered to RefrashListener runs
 * getData, which fetches banners on a worker thread and then hands the result to Main.sHandler.
 * That handler calls addHeaderView, which adds the banner header at most once, attaches the
 * adapter, and then starts getListData for page 1. Load-more calls addListData, which appends the
 * page held in mPage; the first-page fetch resets mPage to 2, and each successful load-more raises
 * it by one. Counts change when the detail screen reports back, either through onActivityResult
 * with request code 111 or through mHandler.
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

public class NewsSingleTab extends Fragment {
    /**
     * Receives both refresh and load-more events, and each request path ends by telling it the
     * operation finished.
     */
    private PullToRefreshLayout mRefreshLayout;
    /**
     * Filled in place and never reassigned, because the BannerAdapter built in addHeaderView keeps
     * a reference to this exact list.
     */
    private List<Map> mBannerData;//存放banner数据
    /**
     * Each row map is read by MyBaseAdapter.getView; the list is replaced on a first-page fetch
     * and appended to on load-more.
     */
    private List<Map> mListData;//存放listView的数据
    private String mCategoryId;//根据这个得到listView的数据
    private ListView mListView;
    private MyBaseAdapter mListViewAdapter;
    /**
     * Null until addHeaderView builds the header, so getBannerData only notifies the banner once
     * it exists.
     */
    private Banner mBanner;
    /**
     * Next page number for load-more; getListData sets it to 2 after page 1 succeeds, and
     * addListData increments it after each success.
     */
    private int mPage = 1;
    private int currentPager;

    /**
     * Receives counts back from the detail screen. Expects a Bundle with "position" as a data-list
     * index and "commentNum" as a string; an empty "viewNum" in the item counts as 0, a
     * non-numeric one makes parseInt throw.
     */
    public Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //从详情界面回来,评论数和浏览数的变化
            Bundle bundle=msg.getData();
            int position=bundle.getInt("position");
            String commentNum=bundle.getString("commentNum");
            // The message must carry a valid index into mListData, or get throws
            // IndexOutOfBoundsException.
            Map map=mListData.get(position);
            map.put("commentNum",commentNum);
            int initViewNum=TextUtils.isEmpty((String)map.get("viewNum")) ? 0 : Integer.parseInt((String)map.get("viewNum"));
            // Counts are kept as strings, so a stored "5" becomes "6" here; an empty value becomes
            // "1".
            map.put("viewNum",(initViewNum+1)+"");

            // Redraws the rows so the new comment and view counts appear at once.
            mListViewAdapter.notifyDataSetChanged();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPager=0;

        View view = inflater.inflate(R.layout.fragment_news_single_tab, container, false);
        mRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refresher);
        mRefreshLayout.setOnRefreshListener(new RefrashListener());
        mBannerData = new ArrayList<>();
        mListData = new ArrayList<>();
        // The fragment must be created with arguments that hold a "categoryId" string; every
        // banner and news request uses this id.
        mCategoryId = (String) getArguments().get("categoryId");

        mListView = (ListView) view.findViewById(R.id.listView);
        // The adapter is only attached in addHeaderView, after the banner request has finished, so
        // any header is added before setAdapter runs.
        mListViewAdapter = new MyBaseAdapter();//应该在getData()之后setAdapter

        // Asks the layout to start a refresh at creation, which is what starts the banner and list
        // loading chain.
        mRefreshLayout.autoRefresh();

        return view;
    }
    /**
     * Only starts the banner request; the list request is chained after the banner result through
     * addHeaderView, so the two run one after the other and never in parallel.
     */
    public void getData() {
        getBannerData(mCategoryId);
    }


    /**
     * 加载更多
     * @param categoryId
     */
    private void addListData(final String categoryId) {

        // The network call runs on a new thread, and every view change is posted back through
        // Main.sHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks for the page in mPage with a page size of 8; after a refresh that is
                    // page 2.
                    JSONObject jsobj = BaseDataService.getNewsData(
                            categoryId,
                            UserInfo.USER_ID,
                            mPage + "",
                            "8");
                    // Only code 100 is treated as success; any other code leaves the data and
                    // mPage unchanged and just ends the load-more.
                    if (jsobj.getInt("code")==100) {
                        // Incremented on the worker thread before the UI post, so a second
                        // load-more started quickly would ask for the following page.
                        mPage++;
                        final List<Map> addedList = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        // The parsed rows are appended on the handler's thread, so mListData and
                        // the adapter are only changed there.
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListData.addAll(addedList);
                                mListViewAdapter.notifyDataSetChanged();
                                // loadmoreFinish is also called on other codes and on
                                // exceptions, so the layout is always told the load ended.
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
                    // A connection failure shows a toast and still ends the load-more, leaving
                    // mPage as it was so the same page is asked for next time.
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefreshLayout.loadmoreFinish(0);
                        }
                    });

                    // Stack traces are only printed; no retry is made.
                    e.printStackTrace();
                } catch (JSONException e) {
                    // A malformed response is handled the same way as a connection failure: a
                    // toast, then the load-more is ended.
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
     * 给listView添加headerview
     *
     * @param listView
     */
    private void addHeaderView(ListView listView) {
        if (mBannerData.size()>0) { //假如获得的banner数据为0的话,不显示banner文件,为防止重复显示,需要加若if语句
            // The header count guard lets addHeaderView run on every refresh without stacking a
            // second banner above the list.
            if(mListView.getHeaderViewsCount()<=0) {
                LinearLayout headerView = (LinearLayout) View.inflate(TheApplication.getContext(), R.layout.header_banner_layout, null);
                Banner banner = (Banner) headerView.findViewById(R.id.banner);
                // A banner tap opens the web screen only when that banner's "linkUrl" is
                // non-empty; banners with no link do nothing when tapped.
                banner.setOnBannerItemClickListener(new Banner.OnBannerItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // The click position is an index into mBannerData, which may have been
                        // refilled by a later refresh since the header was built.
                        Map map2 = mBannerData.get(position);
                        String img = (String) map2.get("img");
                        String title = (String) map2.get("title");
                        String linkUrl = (String) map2.get("linkUrl");
                        String shareDescription = (String) map2.get("shareDescription");
                        if (!TextUtils.isEmpty(linkUrl)) {
                            Intent intent = new Intent(getActivity(), BannerImgWebShow.class);
                            intent.putExtra("img", img);
                            intent.putExtra("title", title);
                            intent.putExtra("linkUrl", linkUrl);
                            intent.putExtra("shareDescription", shareDescription);
                            startActivity(intent);
                        }
                    }
                });

                // The adapter is given mBannerData itself, so refreshes that clear and refill that
                // list change what the banner shows.
                BannerAdapter bannerAdapter = new BannerAdapter(mBannerData) {
                    @Override
                    protected void bindTips(TextView tv, Object o) {
                        Map map = (Map) o;
                        String title = (String) map.get("title");
                        tv.setText(title);
                    }

                    @Override
                    public void bindImage(ImageView imageView, Object o) {
                        Map map = (Map) o;
                        // Server image names are relative, so each one is prefixed with
                        // Define.BASE_IMG_ADDR before loading.
                        String imgUrl = Define.BASE_IMG_ADDR + (String) map.get("img");
                        ImageLoader.getInstance().displayImage(imgUrl, imageView, Define.getDisplayImageOptions());
                    }
                };
                banner.setBannerAdapter(bannerAdapter);
                banner.notifiDataHasChanged();
                // Stored so that getBannerData can tell the existing banner to rebuild when a
                // later refresh brings new banner data.
                mBanner = banner;

                // Adding the header before setAdapter below keeps the order that older ListView
                // versions require for header views.
                listView.addHeaderView(headerView);
            }
        }
        // Runs on every refresh, whether or not there is banner data, so the list is shown even
        // when the banner request fails.
        listView.setAdapter(mListViewAdapter);

        // The first-page list request starts only here, so every branch of getBannerData must
        // reach addHeaderView or the refresh never finishes.
        getListData(mCategoryId);
    }

    /**
     * 请求banner数据
     * @param categoryId
     */
    public void getBannerData(final String categoryId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Banner data is fetched by category id alone, without the user id used by the
                    // news requests.
                    JSONObject jsobj = BaseDataService.getBanner(categoryId);
                    int code = jsobj.getInt("code");
                    // Code 100 means success; any other code skips the banner update but still
                    // moves on to the list.
                    if (code==100) {
                        final List l=JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Replaced in place instead of reassigned because the
                                // BannerAdapter built in addHeaderView holds this same list
                                // object; a banner already shown is told to rebuild.
                                mBannerData.clear();
                                mBannerData.addAll(l);
                                if (mBanner != null) {
                                    mBanner.notifiDataHasChanged();
                                }
                                // Redraws the list rows as well, although the list data itself is
                                // only replaced later by getListData.
                                mListViewAdapter.notifyDataSetChanged();

                                addHeaderView(mListView);
                            }
                        });

                    } else {//没有banner数据,仍然加载listView
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                addHeaderView(mListView);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    // Connection and parsing errors also continue to addHeaderView, so a failed
                    // banner never blocks the news list or leaves the refresh spinning.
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
     * 请求listView的数据
     *
     * @param categoryId
     */
    private void getListData(final String categoryId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A refresh always asks for page "1" with 8 items, whatever mPage holds.
                    JSONObject jsobj = BaseDataService.getNewsData(categoryId, UserInfo.USER_ID, "1", "8");
                    int code = jsobj.getInt("code");
                    if (code==100) {
                        // Page 1 is loaded, so the next load-more must ask for page 2; the value
                        // is set on the worker thread before the UI post.
                        mPage =2;
                        final List l=JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing before adding makes a refresh replace the rows instead
                                // of appending duplicates of the first page.
                                mListData.clear();
                                mListData.addAll(l);
                                mListViewAdapter.notifyDataSetChanged();

                                // refreshFinish is also called for errors and other codes of the
                                // list request, so the refresh indicator does not keep waiting.
                                mRefreshLayout.refreshFinish(0);
                            }
                        });
                    } else {
                        // A non-100 code keeps the old rows visible and only stops the refresh
                        // indicator.
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRefreshLayout.refreshFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    // A connection failure keeps the old rows, shows a toast, and still ends the
                    // refresh.
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefreshLayout.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    // A parse failure is handled in the same way: a toast, then the refresh is
                    // ended.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 111 is the request code used by the row click listeners for card types "1" and "2"; type
        // "3" rows use startActivity and never return here.
        if (requestCode==111) {
            if (data==null){
                return;
            }
            // The detail screen must send back the "position" it was given; if it is missing, the
            // default -1 is rejected on the next check.
            int position = data.getIntExtra("position",-1);
            if (position<0){
                return;
            }
            // The position is the adapter index passed to getView, which counts only data rows and
            // not the banner header, so it indexes mListData directly.
            Map map=mListData.get(position);
            // An empty count (shown as "0") counts as 0.
            int initViewNum=TextUtils.isEmpty((String)map.get("viewNum"))?0:Integer.parseInt((String)map.get("viewNum"));
            // Only the view count goes up here, by one: for example, "12" becomes "13". Comment
            // counts change only through mHandler.
            map.put("viewNum",(initViewNum+1)+"");
            mListViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * ListView适配器
     */
    private class MyBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count is just the size of mListData; the banner header is not counted here.
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            // getView reads mListData directly by position and does not use getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Map map = mListData.get(position);

            String type=(String) map.get("type");
            // Switching on a String throws NullPointerException if "type" is missing; a type other
            // than "1", "2" or "3" returns convertView unchanged.
            switch (type){
                case "1"://卡片布局
                    convertView = View.inflate(TheApplication.getContext(), R.layout.item_hot_list1, null);
                    ImageView mIcon = (ImageView)convertView.findViewById(R.id.icon);
                    TextView mTitle = (TextView)convertView.findViewById(R.id.title);

                    DrawableTextView mScanNum = (DrawableTextView)convertView.findViewById(R.id.scanNum);
                    DrawableTextView mCommentNum = (DrawableTextView)convertView.findViewById(R.id.commentNum);
                    TextView dateView = (TextView)convertView.findViewById(R.id.date);

                    // The click passes the news id and this row's position, and waits for a result
                    // with code 111 so the counts can be updated afterwards.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), NewsDetailInfo.class);
                            intent.putExtra("newsId",(String) map.get("newsId"));
                            intent.putExtra("position",position);
                            startActivityForResult(intent,111);
                        }
                    });

                    String imgPath1 = Define.BASE_IMG_ADDR + map.get("img");
                    if (!TextUtils.isEmpty(imgPath1)) {
                        ImageLoader.getInstance().displayImage(imgPath1, mIcon, Define.getDisplayImageOptions());
                    }

                    String title1 = (String) map.get("title");
                    mTitle.setText(title1);

                    // An empty or missing comment count is shown as "0"; the same rule is used for
                    // the view count below.
                    String commentNum=(String) map.get("commentNum");
                    if (TextUtils.isEmpty(commentNum)){
                        mCommentNum.setText("0");
                    } else {
                        mCommentNum.setText(commentNum);
                    }

                    String scanNum=(String) map.get("viewNum");
                    if (TextUtils.isEmpty(scanNum)){
                        mScanNum.setText("0");
                    } else {
                        mScanNum.setText(scanNum);
                    }

                    // The date is shown exactly as the server sends it, with no parsing or
                    // formatting.
                    String date = (String) map.get("createDate");
                    dateView.setText(date);

                    break;
                case "2"://卡片布局
                    convertView = View.inflate(TheApplication.getContext(), R.layout.item_hot_list2, null);
                    // Same detail launch as card type "1", with the same request code, so both
                    // card kinds update their counts on return.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), NewsDetailInfo.class);
                            intent.putExtra("newsId",(String) map.get("newsId"));
                            intent.putExtra("position",position);
                            startActivityForResult(intent,111);
                        }
                    });
                    TextView titleView = (TextView)convertView.findViewById(R.id.title);
                    ImageView icon1 = (ImageView)convertView.findViewById(R.id.icon1);
                    ImageView icon2 = (ImageView)convertView.findViewById(R.id.icon2);
                    ImageView icon3 = (ImageView)convertView.findViewById(R.id.icon3);

                    DrawableTextView scanNumView = (DrawableTextView)convertView.findViewById(R.id.scanNum);
                    DrawableTextView commentNumView = (DrawableTextView)convertView.findViewById(R.id.commentNum);
                    TextView dateView2 = (TextView)convertView.findViewById(R.id.date);
                    //取出图片
                    String imgs = (String) map.get("img");
                    // The "img" value is a comma-separated list of names; for example,
                    // "a.jpg,b.jpg" fills icon1 and icon2 and leaves icon3 empty.
                    String[] imgNames = imgs.split(",");

                    ImageLoader imageLoader = ImageLoader.getInstance();
                    // Only one to three names are handled; a list with four or more names loads no
                    // image at all.
                    if (imgNames.length==1) {
                        imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[0], icon1, Define.getDisplayImageOptions());

                    } else if (imgNames.length==2) {
                        imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[0], icon1, Define.getDisplayImageOptions());
                        imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[1], icon2, Define.getDisplayImageOptions());

                    } else if (imgNames.length==3) {
                        imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[0], icon1, Define.getDisplayImageOptions());
                        imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[1], icon2, Define.getDisplayImageOptions());
                        imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[2], icon3, Define.getDisplayImageOptions());

                    }

                    String title2 = (String) map.get("title");
                    titleView.setText(title2);

                    // Counts are shown with the same empty-means-"0" rule as card type "1".
                    String commentNum2=(String) map.get("commentNum");
                    if (TextUtils.isEmpty(commentNum2)){
                        commentNumView.setText("0");
                    } else {
                        commentNumView.setText(commentNum2);
                    }

                    String scanNum2=(String) map.get("viewNum");
                    if (TextUtils.isEmpty(scanNum2)){
                        scanNumView.setText("0");
                    } else {
                        scanNumView.setText(scanNum2);
                    }

                    String date2 = (String) map.get("createDate");
                    dateView2.setText(date2);

                    break;
                // Topic rows open SpecialSubject with plain startActivity, so no result comes back
                // and their counts are never changed locally.
                case "3"://专题
                    convertView = View.inflate(TheApplication.getContext(), R.layout.item_hot_list3, null);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), SpecialSubject.class);
                            intent.putExtra("newsId",(String) map.get("newsId"));
                            startActivity(intent);
                        }
                    });
                    TextView titleView3 = (TextView)convertView.findViewById(R.id.title);
                    ImageView iconView = (ImageView)convertView.findViewById(R.id.icon);

                    String title3 = (String) map.get("title");
                    titleView3.setText(title3);

                    String iconName = (String) map.get("img");
                    // A single image name, with the same base address prefix as the other row
                    // types.
                    ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + iconName, iconView, Define.getDisplayImageOptions());

                    break;
            }
            return convertView;
        }


    }

    /**
     * Connects the two gestures of the refresh layout to this fragment's two loading paths.
     */
    class RefrashListener implements PullToRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // A pull to refresh runs the full chain again: banner, header check, then page 1 of
            // the list.
            getData();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // Load-more appends the page held in mPage for the same category.
            addListData(mCategoryId);
        }
    }
}
