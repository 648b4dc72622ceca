/*
 * Lists the signed-in user's disclose entries for state "0", loaded eight per page from
 * BaseDataService.getMyDisclose into a pull-to-refresh list. onCreateView initialises the image
 * loader, builds the views and adapter in assignViews and then calls autoRefresh; MyListener sends
 * pull-down to init, which loads page 1 and replaces mData, and pull-up to addData, which appends
 * the next page and steps mPage back if that fails. Requests run on new threads and post their
 * results, toasts and spinner stops through MyDisclose.sHandler. Rows show avatar, name, time,
 * text and category with a video thumbnail or up to three images; tapping a row opens
 * DiscloseInfo, and tapping an image opens ImagePagerActivity on the entry's full image list.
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
import com.belvaren.zscj.utils.net.ImagePagerActivity;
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
 * 我的爆料 fragment
 */
public class MyDisclose_Tab2 extends Fragment {

    /**
     * Pull-to-refresh container; init always ends with refreshFinish and addData with
     * loadmoreFinish on it, on success or failure.
     */
    private PullToRefreshLayout mRefresher;
    private PullableListView mListView;
    private BaseAdapter mBaseAdapter;
    /**
     * One Map per entry from the "results" array; getView reads keys such as imgList, momentId,
     * icon, userName, createDate, content, category and videoImg. Changed only in runnables posted
     * to MyDisclose.sHandler once created.
     */
    private List mData;
    /**
     * Page last asked for: init sets it to 1, addData raises it before requesting and lowers it
     * again on any failure, so the next pull-up retries that page.
     */
    private int mPage;
    /**
     * State filter this tab sends with every getMyDisclose call; the other tab sends "1".
     */
    public static final String STATE = "0";


    /**
     * assignViews must come before autoRefresh because it creates mRefresher, attaches MyListener
     * and creates mData and the adapter; the image loader is set up before any row binds.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_disclose_tab2, container, false);

        // Universal Image Loader must be configured before displayImage, which every bound row
        // calls for its avatar and media.
        Define.initImageLoader(getActivity());

        assignViews(view);

        // Triggers the first page load as soon as the view exists, without a manual pull.
        mRefresher.autoRefresh();

        return view;
    }


    /**
     * 绑定控件、变量初始化
     *
     * @param view
     */
    private void assignViews(View view) {
        mRefresher = (PullToRefreshLayout) view.findViewById(R.id.refresher);
        // Attached before autoRefresh runs, so the initial refresh reaches init.
        mRefresher.setOnRefreshListener(new MyListener());

        mListView = (PullableListView) view.findViewById(R.id.listView);

        // Exists before the adapter is set so getCount has a list to size; later loads clear and
        // refill this same instance.
        mData = new ArrayList<>();

        // Backed directly by mData, so each change to mData is followed by notifyDataSetChanged to
        // redraw the list.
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

                // Inflates only when no recycled view is offered; the ViewHolder kept in the tag
                // saves repeating the findViewById calls on reuse.
                if (convertView == null) {
                    convertView = View.inflate(TheApplication.getContext(), R.layout.item_my_disclose_0, null);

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

                // This row's entry, final so both the row listener and the image listeners capture
                // it rather than whatever the view shows after being recycled.
                final Map map = (Map) mData.get(position);
                final List urlImgList = (List) map.get("imgList");
                // Full URLs, BASE_IMG_ADDR plus each "img" value, for every image of the entry,
                // not only the three shown; rebuilt on each bind so the image listeners below
                // capture this row's list.
                final String[] urlsArray = new String[urlImgList.size()];
                for (int i = 0; i < urlImgList.size(); i++) {
                    Map map1 = (Map) urlImgList.get(i);
                    urlsArray[i] = Define.BASE_IMG_ADDR + map1.get("img");
                }

                // Replaced on every bind so a recycled view opens the momentId of the row it now
                // shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //跳到爆料详情
                        Intent intent = new Intent(getActivity(), DiscloseInfo.class);

                        String momentId = (String) map.get("momentId");
                        intent.putExtra("momentId", momentId);

                        // Started via the activity, so the result for request code 11 is delivered
                        // to the activity's onActivityResult, not this fragment's.
                        getActivity().startActivityForResult(intent, 11);
                    }
                });

                // Stored paths are relative; BASE_IMG_ADDR is prepended here and for the video
                // thumbnail and images below.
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
                // A non-null, non-empty videoImg means a video entry. Each branch sets both the
                // video layout and the image strip, because a recycled view may still show the
                // other kind.
                if (!TextUtils.isEmpty(videoImg)) {//是视频
                    viewHolder.mVideoImgLayout.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + videoImg, viewHolder.mVideoThumbnail, Define.getDisplayImageOptions());

                    viewHolder.mImageContainer.setVisibility(View.GONE);
                } else {
                    viewHolder.mVideoImgLayout.setVisibility(View.GONE);

                    List imgsList = (List) map.get("imgList");
                    if (imgsList.size() > 0) {
                        viewHolder.mImageContainer.setVisibility(View.VISIBLE);
                        // Clears ImageViews left from the row this view showed before; otherwise
                        // images would accumulate.
                        viewHolder.mImageContainer.removeAllViews();

                        // Caps the strip at three: with five images only indices 0, 1 and 2 get
                        // views, though urlsArray still holds all five.
                        for (int i = 0; i < imgsList.size() && i < 3; i++) {
                            ImageView imageView = new ImageView(getActivity());
                            // The loop index changes, so a final copy is captured by the listener:
                            // the first image passes 0, the third passes 2.
                            final int finalI = i;
                            // Giving the image its own click listener makes it handle the tap
                            // itself, so tapping a thumbnail opens the pager instead of
                            // DiscloseInfo.
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent toLookBigTitleImg = new Intent(getActivity(), ImagePagerActivity.class);
                                    // The index is within the first three, and urlsArray holds all
                                    // of the entry's images, so the pager opens on the tapped one.
                                    toLookBigTitleImg.putExtra("image_index", finalI);
                                    toLookBigTitleImg.putExtra("image_urls", urlsArray);
                                    toLookBigTitleImg.putExtra("isLocal", false);
                                    // Started from the fragment with startActivity; unlike the row
                                    // click, no result is expected back.
                                    startActivity(toLookBigTitleImg);
                                }
                            });

                            // A third of the screen width each plus a 5 dp right margin, e.g. 360
                            // px wide on a 1080 px screen.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(TheApplication.screenWidth / 3, LinearLayout.LayoutParams.MATCH_PARENT);
                            params.rightMargin = TheApplication.getPxFromDp(5);
                            imageView.setLayoutParams(params);

                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // Built the same way as urlsArray[i], so thumbnail i and pager page i
                            // show the same image.
                            ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + ((Map) imgsList.get(i)).get("img"), imageView, Define.getDisplayImageOptions());

                            viewHolder.mImageContainer.addView(imageView);
                        }
                    } else {
                        // No images: the strip is hidden, and with no video the row shows only
                        // text.
                        viewHolder.mImageContainer.setVisibility(View.GONE);
                    }
                }

                return convertView;
            }


            // Caches a row's child views once per inflation so later binds skip findViewById.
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
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // Pull-down: start again from page 1 and replace the list.
            init();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // Pull-up: request the following page and append it.
            addData();
        }
    }


    /**
     * 初始化第一页数据
     */
    private void init() {
        // Set before the thread starts so the request asks for page 1 regardless of earlier
        // load-more calls.
        mPage = 1;

        // The blocking request runs off the caller's thread; views and mData are only touched in
        // runnables posted to MyDisclose.sHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes user id, STATE, the page as a string and a page size of "8".
                    JSONObject jsobj = BaseDataService.getMyDisclose(UserInfo.USER_ID, STATE, mPage + "", "8");
                    // Only code 100 is success; other codes stop the spinner and keep the current
                    // rows.
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));

                        MyDisclose.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clear, fill and notify happen in one posted runnable, so a
                                // refresh replaces the rows and the adapter never sees a partial
                                // list.
                                mData.clear();
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();

                                // refreshFinish is called on every path through init so the header
                                // always leaves its refreshing state.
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
                    // Connection failure: toast, stop the spinner, keep the existing rows.
                    MyDisclose.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    // getInt, getJSONArray or the array parsing failed, for example a missing
                    // "code" or "results"; rows stay unchanged.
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
        // Raised before the thread starts: after init loads page 1, the first pull-up requests
        // page 2.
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
                                // Appends without clearing, so the new page follows the ones
                                // already shown.
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();

                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        MyDisclose.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Steps back so the next pull-up retries the same page: a failed
                                // page 2 returns mPage to 1, and the retry asks for 2 again.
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
                            // Same rollback after a connection failure, together with the toast.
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
