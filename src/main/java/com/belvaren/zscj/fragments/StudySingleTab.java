/*
 * Shows one category's list of study items, with an optional banner header, inside a
 * pull-to-refresh layout. A refresh runs a chain. getBannerData fetches banners on a worker
 * thread; then addHeaderView, posted through Main.sHandler, adds the header once, attaches the
 * list adapter and calls getListData, which reloads page 1 and ends the refresh. Loading more
 * fetches the page held in mPage and appends it. Worker threads do only the network call and JSON
 * parsing, and every change to mBannerData, mListData and the views is posted to the handler. A
 * server code of 100 is treated as success, and every path, including failures, finishes the
 * refresh or load-more indicator.
 */
package com.belvaren.zscj.fragments;

import android.content.Intent;
import android.os.Bundle;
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
import com.belvaren.zscj.activities.StudyDetailInfo;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.Banner.sivin.Banner;
import com.belvaren.zscj.views.Banner.sivin.BannerAdapter;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StudySingleTab extends Fragment {

    private PullToRefreshLayout mRefreshLayout;
    private ListView mListView;
    /**
     * One list instance lasts for the fragment's life because the BannerAdapter is built on it. It
     * is only cleared and refilled, never reassigned.
     */
    private List<Map> mBannerData;
    private MyBaseAdapter mListViewAdapter;
    /**
     * Rows the list adapter reads directly: replaced on refresh and appended to on load more.
     */
    private List<Map> mListData;
    /**
     * Null until the header has been built; getBannerData uses this to decide whether an existing
     * banner must be rebuilt.
     */
    private Banner mBanner;
    /**
     * Next page to request on load more. Pages hold 8 items; getListData resets this to 2 after
     * loading page 1, and addListData increments it after each successful page.
     */
    private int mPage = 1;
    private String mCategoryId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_study_single_tab, container, false);
        mRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refresher);
        mRefreshLayout.setOnRefreshListener(new RefrashListener());
        mBannerData = new ArrayList<Map>();
        mListData = new ArrayList<Map>();
        // The arguments must carry a "categoryId" string before the view is created; every request
        // is made with it.
        mCategoryId = (String) getArguments().get("categoryId");
        mListView = (ListView) view.findViewById(R.id.listView);
        // The adapter is created here but attached only in addHeaderView, after any header has
        // been added.
        mListViewAdapter = new MyBaseAdapter();
        // The first load is started through the refresh layout; nothing is fetched directly in
        // this method.
        mRefreshLayout.autoRefresh();
        return view;
    }

    /**
     * A refresh always fetches banners first; the list reload follows from addHeaderView once the
     * banner request is done.
     */
    public void getData() {
        getBannerData(mCategoryId);
    }

    /**
     * A pull reloads banners and then page 1; a load-more request appends the page held in mPage.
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

    /**
     * Requests page mPage with 8 items. After a refresh mPage is 2, so a load more asks for "2"
     * and on success leaves mPage at 3.
     */
    private void addListData(final String categoryId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getClassList(categoryId, "" + mPage, "8");
                    if (jsobj.getInt("code") == 100) {
                        // mPage is advanced on the worker thread, before the new rows are posted
                        // to the main thread.
                        mPage++;
                        final List<Map> addedList = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        // Posting keeps every change to mListData and the adapter on the handler's
                        // thread.
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListData.addAll(addedList);
                                mListViewAdapter.notifyDataSetChanged();
                                // Also called on a non-100 code or an exception, so the
                                // load-more indicator is always finished.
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
                } catch (final NetConnectionException e) {
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefreshLayout.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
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
     * Adds the banner header only when banner data exists and the list has no header yet, so
     * repeated refreshes never stack headers. Whether or not a header is added, it then attaches
     * the adapter and reloads page 1, so it runs after every banner request, whatever the outcome.
     */
    private void addHeaderView(ListView listView) {
        if (mBannerData.size() > 0 && mListView.getHeaderViewsCount() <= 0) {
            LinearLayout headerView = (LinearLayout) View.inflate(TheApplication.getContext(), R.layout.header_banner_layout, null);
            Banner banner = (Banner) headerView.findViewById(R.id.banner);
            banner.setOnBannerItemClickListener(new Banner.OnBannerItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Taps on banners whose "linkUrl" is missing or empty are ignored. Other taps
                    // open BannerImgWebShow with that banner's img, title, linkUrl and
                    // shareDescription.
                    Map<String, String> map = mBannerData.get(position);
                    String img = map.get("img");
                    String title = map.get("title");
                    String linkUrl = map.get("linkUrl");
                    String shareDescription = map.get("shareDescription");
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
            // Each banner's tip shows its "title", and its image loads from the base address plus
            // its "img" value.
            final BannerAdapter _BannerAdapter = new BannerAdapter(mBannerData){
                @Override
                protected void bindTips(TextView tv, Object o) {
                    String title = (String) ((Map)o).get("title");
                    tv.setText(title);
                }

                @Override
                public void bindImage(ImageView imageView, Object o) {
                    Map<String, String> map = (Map<String, String>) o;
                    String imgUrl = Define.BASE_IMG_ADDR + map.get("img");
                    ImageLoader.getInstance().displayImage(imgUrl, imageView, Define.getDisplayImageOptions());
                }
            };
            banner.setBannerAdapter(_BannerAdapter);
            banner.notifiDataHasChanged();
            mBanner = banner;
            // The header is added before setAdapter below.
            listView.addHeaderView(headerView);
        }
        listView.setAdapter(mListViewAdapter);
        getListData(mCategoryId);
    }

    /**
     * Code 100 replaces banner data and adds the header; any other code, or a failure, still
     * proceeds to load the list with no new banner.
     */
    public void getBannerData(final String categoryId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getClassBannerData(categoryId);
                    int code = jsobj.getInt("code");
                    if (code == 100) {
                        // Only the parsing runs on the worker thread; the parsed list is applied
                        // on the handler's thread.
                        final List l = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared and refilled in place so the banner adapter, which was
                                // given this same list, sees the new items once the banner
                                // already shown is told to rebuild.
                                mBannerData.clear();
                                mBannerData.addAll(l);
                                // On the first load there is no banner yet, and the header built
                                // in addHeaderView reads mBannerData directly.
                                if (mBanner != null) {
                                    mBanner.notifiDataHasChanged();
                                }
                                mListViewAdapter.notifyDataSetChanged();
                                addHeaderView(mListView);
                            }
                        });
                    }else{
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                addHeaderView(mListView);
                            }
                        });
                    }
                } catch (final NetConnectionException e) {
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            addHeaderView(mListView);
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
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
     * Binds each row from mListData through a ViewHolder stored in the row's tag, so lookups by id
     * happen only when a row is inflated. getItem returns null; the click handler reads mListData
     * by position instead.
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
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_class_list, null);
                viewHolder = new ViewHolder();
                viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
                viewHolder.mVideo = (TextView) convertView.findViewById(R.id.study_list_video);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A new listener is set on every bind so that a recycled row opens the item now at its
            // position; "stuffId" and "title" are passed to StudyDetailInfo.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> map = mListData.get(position);
                    Intent intent = new Intent(getActivity(), StudyDetailInfo.class);
                    intent.putExtra("stuffId", map.get("stuffId"));
                    intent.putExtra("title", map.get("title"));
                    getActivity().startActivity(intent);
                }
            });
            // The image URL is the base address plus the item's "img" value.
            String imgPath = Define.BASE_IMG_ADDR + mListData.get(position).get("img");
            if (!TextUtils.isEmpty(imgPath)) {
                ImageLoader.getInstance().displayImage(imgPath, viewHolder.mIcon, Define.getDisplayImageOptions());
            }
            String title = (String) mListData.get(position).get("title");
            viewHolder.mTitle.setText(title);

            // type 2 marks a video item
            if (Integer.parseInt((String) mListData.get(position).get("type")) == 2) {
                viewHolder.mVideo.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mVideo.setVisibility(View.GONE);
            }
            return convertView;
        }

        public class ViewHolder {
            private ImageView mIcon;
            private TextView mTitle;
            private TextView mVideo;
        }
    }

    /**
     * Always requests page 1 with 8 items. On success it replaces the whole list and sets mPage to
     * 2 so that the next load more continues from page 2.
     */
    private void getListData(final String categoryId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getClassList(categoryId, "1", "8");
                    if (jsobj.getInt("code") == 100) {
                        // Set on the worker thread before the post, as in addListData.
                        mPage = 2;
                        final List l = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The rows are replaced rather than appended, so a refresh never
                                // duplicates items loaded earlier.
                                mListData.clear();
                                mListData.addAll(l);
                                mListViewAdapter.notifyDataSetChanged();
                                // Ends the pull-to-refresh; other codes and exceptions end it
                                // too.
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
                } catch (final NetConnectionException e) {
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefreshLayout.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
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
     * For request code 111 with a non-negative "position" extra, that item's "viewNum" is raised
     * by one and the list is redrawn. The position must be within mListData.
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
                        // A missing or empty count counts as 0, so it becomes "1"; a count of "5"
                        // becomes "6". The count is stored back as a string.
                        int initViewNum = TextUtils.isEmpty((String) map.get("viewNum")) ? 0 : Integer.parseInt((String) map.get("viewNum"));
                        map.put("viewNum", "" + (initViewNum + 1));
                        mListViewAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }
}
