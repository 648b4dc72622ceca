/*
 * Shows the signed-in user's disclose entries for state "1" as a pull-to-refresh list, fetched
 * from BaseDataService.getMyDisclose in pages of eight. onCreateView initialises the image loader,
 * binds views and the adapter in assignViews, then calls autoRefresh on the refresher whose
 * listener, MyListener, routes pull-down to init and pull-up to addData. init asks for page 1 and
 * replaces mData; addData asks for the next page and appends, undoing its page increment on any
 * failure. Each fetch runs on a new Thread and hands its results, toasts and spinner stops to
 * MyDisclose.sHandler. Each row shows avatar, name, time, text and category plus a video thumbnail
 * or up to three images, and tapping it opens DiscloseInfo.
 */
package com.belvaren.zscj.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.DiscloseInfo;
import com.belvaren.zscj.activities.MyDisclose;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.CustomShapeImageView;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.belvaren.zscj.views.pull2refresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *我的爆料 fragment
 */
public class MyDisclose_Tab1 extends Fragment {

    /**
     * Pull-to-refresh container; every request path ends with refreshFinish or loadmoreFinish on
     * it so its header or footer stops spinning.
     */
    private PullToRefreshLayout mRefresher;
    private PullableListView mListView;
    private BaseAdapter mBaseAdapter;
    /**
     * Rows parsed from the "results" array, one Map per entry, read by getView under keys such as
     * imgList, momentId, icon, userName, createDate, content, category and videoImg; after
     * creation it is only changed inside runnables posted to MyDisclose.sHandler.
     */
    private List mData;
    /**
     * Last page requested: set to 1 by init, raised by addData before its request and lowered
     * again if that request fails, so a failed load-more retries the same page next time.
     */
    private int mPage;
    /**
     * State filter sent with every getMyDisclose request from this tab; the sibling tab sends "0".
     */
    public static final String STATE = "1";


    /**
     * Order matters here: the image loader is initialised before any row can bind, and assignViews
     * must run before autoRefresh because it creates mRefresher, attaches MyListener and sets up
     * mData and the adapter.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_disclose_tab1, container, false);

        // Universal Image Loader needs its configuration before displayImage is used, and getView
        // calls displayImage for every row.
        Define.initImageLoader(getActivity());

        assignViews(view);

        // Starts the first load at once, so the list fills without the user having to pull down.
        mRefresher.autoRefresh();

        return view;
    }


    /**
     * 绑定控件、变量初始化
     *
     * @param view
     */
    private void assignViews(View view) {
        // The listener is attached here, before onCreateView calls autoRefresh, so that first
        // refresh reaches init.
        mRefresher = (PullToRefreshLayout) view.findViewById(R.id.refresher);
        mRefresher.setOnRefreshListener(new MyListener());

        mListView = (PullableListView) view.findViewById(R.id.listView);

        // Created before the adapter is set, so getCount never sees a null list; the same instance
        // is cleared and refilled later rather than replaced.
        mData = new ArrayList<>();

        // The adapter reads mData directly, so calling notifyDataSetChanged after each change to
        // mData is what makes the list redraw.
        mBaseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mData.size();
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

                // Views are inflated only when the list has none to recycle; the child lookups are
                // cached in a ViewHolder stored as the tag, so a recycled view reuses them.
                if (convertView == null) {
                    convertView = View.inflate(TheApplication.getContext(), R.layout.item_my_disclose_1, null);

                    viewHolder = new ViewHolder();
                    viewHolder.mPortrait = (CustomShapeImageView) convertView.findViewById(R.id.portrait);
                    viewHolder.mNickName = (TextView) convertView.findViewById(R.id.nickName);
                    viewHolder.mTime = (TextView) convertView.findViewById(R.id.time);
                    viewHolder.mContent = (TextView) convertView.findViewById(R.id.content);
                    viewHolder.mImageContainer = (LinearLayout) convertView.findViewById(R.id.imageContainer);
                    viewHolder.mVideoThumbnail = (ImageView) convertView.findViewById(R.id.videoThumbnail);
                    viewHolder.mVideoImgLayout = (FrameLayout) convertView.findViewById(R.id.videoImgLayout);
                    viewHolder.mDiscloseCategoryName = (TextView) convertView.findViewById(R.id.categoryName);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // Entry for this row; final so the click listener below captures this row's map
                // and not one from a later bind.
                final Map map = (Map) mData.get(position);
                final List urlImgList = (List) map.get("imgList");
                final String[] urlsArray = new String[urlImgList.size()];
                for (int i = 0; i < urlImgList.size(); i++) {
                    Map map1 = (Map) urlImgList.get(i);
                    urlsArray[i] = (String) map1.get("img");
                }

                // Set on every bind, because a recycled view would otherwise keep the listener,
                // and so the momentId, of the row it showed before.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //跳到爆料详情
                        Intent intent = new Intent(getActivity(), DiscloseInfo.class);

                        String momentId = (String) map.get("momentId");
                        intent.putExtra("momentId", momentId);

                        // Launched through the activity, so the result for request code 11 goes to
                        // the activity's onActivityResult rather than this fragment's.
                        getActivity().startActivityForResult(intent, 11);
                    }
                });

                // Avatar paths are relative and joined onto BASE_IMG_ADDR; the video thumbnail and
                // the images below use the same base.
                String imgPath = Define.BASE_IMG_ADDR + map.get("icon");
                ImageLoader.getInstance().displayImage(imgPath, viewHolder.mPortrait, Define.getDisplayImageOptions());

                String userName = (String) map.get("userName");
                viewHolder.mNickName.setText(userName);

                String createDate = (String) map.get("createDate");
                viewHolder.mTime.setText(createDate);

                String content = (String) map.get("content");
                viewHolder.mContent.setText(content);

                String categoryName = (String) map.get("category");
                viewHolder.mDiscloseCategoryName.setText(categoryName);

                //是否是视频
                String videoImg = (String) map.get("videoImg");
                // A non-empty videoImg marks a video entry; TextUtils.isEmpty treats both null and
                // "" as no video. Both branches set the visibility of the video layout and of the
                // image strip, since a recycled view may still show the other kind.
                if (!TextUtils.isEmpty(videoImg)) {//是视频
                    viewHolder.mVideoImgLayout.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + videoImg, viewHolder.mVideoThumbnail, Define.getDisplayImageOptions());

                    viewHolder.mImageContainer.setVisibility(View.GONE);
                } else {
                    viewHolder.mVideoImgLayout.setVisibility(View.GONE);

                    List imgsList = (List) map.get("imgList");
                    if (imgsList.size() > 0) {
                        viewHolder.mImageContainer.setVisibility(View.VISIBLE);
                        // A recycled container still holds the previous row's ImageViews; without
                        // clearing, images would pile up across binds.
                        viewHolder.mImageContainer.removeAllViews();

                        // Shows at most three images: an entry with five images gets ImageViews
                        // for indices 0, 1 and 2 only; one with two gets two.
                        for (int i = 0; i < imgsList.size() && i < 3; i++) {
                            ImageView imageView = new ImageView(getActivity());

                            // Each image is a third of the screen width with a 5 dp right margin,
                            // for example 360 px wide on a 1080 px screen.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(TheApplication.screenWidth / 3, LinearLayout.LayoutParams.MATCH_PARENT);
                            params.rightMargin = TheApplication.getPxFromDp(5);
                            imageView.setLayoutParams(params);

                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + ((Map) imgsList.get(i)).get("img"), imageView, Define.getDisplayImageOptions());

                            viewHolder.mImageContainer.addView(imageView);
                        }
                    } else {
                        // No images and no video: both media areas stay hidden and only the text
                        // shows.
                        viewHolder.mImageContainer.setVisibility(View.GONE);
                    }
                }


                return convertView;
            }


            // Holds the child views found once per inflated row, so later binds skip findViewById.
            class ViewHolder {
                private CustomShapeImageView mPortrait;
                private TextView mNickName;
                private TextView mTime;
                private TextView mContent;
                private LinearLayout mImageContainer;
                private FrameLayout mVideoImgLayout;
                private ImageView mVideoThumbnail;
                private TextView mDiscloseCategoryName;
            }
        };
        mListView.setAdapter(mBaseAdapter);

    }


    /**
     * 下拉刷星监听器
     */
    private class MyListener implements PullToRefreshLayout.OnRefreshListener {
        /**
         * Pull-down: reload from page 1 and replace the list.
         */
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            init();
        }

        /**
         * Pull-up: fetch the next page and append it.
         */
        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            addData();
        }
    }


    /**
     * 初始化第一页数据
     */
    private void init() {
        // Reset before the thread starts so the request below asks for page 1 whatever load-more
        // did before.
        mPage = 1;

        // The request blocks, so it runs on its own thread; everything touching views or mData is
        // posted back through MyDisclose.sHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Arguments are the user id, this tab's STATE, the page number as a string and
                    // a page size of "8".
                    JSONObject jsobj = BaseDataService.getMyDisclose(UserInfo.USER_ID, STATE, mPage + "", "8");
                    // A code of 100 counts as success; any other code just stops the spinner and
                    // leaves the current rows in place.
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));

                        MyDisclose.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared and refilled in the same posted runnable as
                                // notifyDataSetChanged, so the adapter never counts a half-updated
                                // list and a refresh replaces rows rather than appending them.
                                mData.clear();
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();

                                // Every path through init ends with refreshFinish, so the header
                                // never stays in its refreshing state.
                                mRefresher.refreshFinish(0);
                            }
                        });
                    } else {
                        MyDisclose.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRefresher.refreshFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    // Connection failure: a toast, the spinner stops and the existing rows are
                    // kept.
                    MyDisclose.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    // Raised by getInt or getJSONArray when "code" or "results" is missing or of
                    // the wrong type, or while parsing the array; rows stay as they were.
                    MyDisclose.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 增加数据
     */
    private void addData() {
        // Raised before the thread starts so the request asks for the page after the last one
        // loaded: after init (page 1), the first load-more asks for page 2.
        mPage++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getMyDisclose(UserInfo.USER_ID, STATE, mPage + "", "8");
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));

                        MyDisclose.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Appended without clearing, so earlier pages stay in order above
                                // the new one.
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();

                                // loadmoreFinish rather than refreshFinish, since this path was
                                // started by a pull-up.
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        MyDisclose.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Undoes the increment so the next pull-up asks for the same page
                                // again: page 2 fails, mPage goes back to 1, and the next try asks
                                // for 2 again.
                                mPage--;
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    MyDisclose.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            // Same rollback on a connection failure, done on the handler together
                            // with the toast.
                            mPage--;
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    MyDisclose.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                            // Same rollback when the response cannot be parsed.
                            mPage--;
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
