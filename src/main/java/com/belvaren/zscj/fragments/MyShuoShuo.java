/*
 * Shows the current user's own moments as a pull-to-refresh list that pages from the server eight
 * items at a time. Pulling down calls init, which requests page 1 and replaces everything; pulling
 * up calls addData, which requests the next page and appends it. Each request runs on a new
 * thread, and its results are posted to the main thread. There they fill mData and the side lists
 * for image URLs, like flags, like counts, comment counts and video URLs, which all share mData's
 * index. The adapter binds rows from these lists. Row taps open the detail, video or image
 * screens, show the share popup, or toggle a like through toCallWebModifyIfPraiseState.
 */
package com.belvaren.zscj.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.DiscloseInfo;
import com.belvaren.zscj.activities.LoginAndRegister;
import com.belvaren.zscj.activities.PublicBenefit;
import com.belvaren.zscj.activities.ShowVideo;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.ImagePagerActivity;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.CustomShapeImageView;
import com.belvaren.zscj.views.DrawableTextView;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.belvaren.zscj.views.pull2refresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyShuoShuo extends Fragment {

    /**
     * One like flag per row, at the same index as mData. It is true only when the item's "isLiked"
     * value is "red". It is rebuilt by init, extended by addData and flipped by a successful like
     * toggle.
     */
    public List<Boolean> mIfPraiseList;
    /**
     * Position of the row last tapped to open the detail screen with request code 11. It is set
     * right after that screen is started.
     */
    public int mClickedItem;
    private View mParentView;
    private PullToRefreshLayout mRefresher;
    private PullableListView mListView;
    /**
     * Rows as maps parsed from the "results" array. Every side list below must have the same size
     * and order, because getView and the like toggle index all of them by the same position.
     */
    private List mData;
    private MyBaseAdapter mBaseAdapter;
    /**
     * Comment count per row, kept as the string the server sent. getView shows "0" when it is
     * empty.
     */
    private List<String> mCommentNumList;
    /**
     * Like count per row as a string. The like toggle adds or subtracts one here so that a rebound
     * row shows the new count.
     */
    private List<String> mPraiseNumList;
    /**
     * One slot per row. It starts null when data loads and is set to the full video URL when
     * getView binds a row that has a video.
     */
    private List<String> mVideoUrls;
    /**
     * For each row, the full URLs (BASE_IMG_ADDR plus the "img" value) of every image it has, not
     * only the three thumbnails shown. This array is what the image pager receives.
     */
    private List<String[]> mSingleItemAllImgUrlsList;
    /**
     * Created with the fragment on the main thread. The like toggle posts its UI updates through
     * it.
     */
    Handler mHandler = new Handler();
    /**
     * Page number of the newest request. init sets it to 1 and addData raises it before each
     * load-more request.
     */
    private int mPage;

    /**
     * Receives the share outcome for every platform button in the share popup and shows a toast
     * naming the platform. On error it also logs the throwable's message when one is given.
     */
    private   UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            Toast.makeText(getActivity(), platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(getActivity(), platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
            if (t != null) {
                Log.d("throw", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(getActivity(), platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Must run before autoRefresh. It creates the lists and sets the refresh listener, and it
     * attaches the adapter while mData is still empty, so the list starts with zero rows.
     */
    private void assignViews(View view) {
        // 初始化控件，获取组件实例
        mVideoUrls = new ArrayList<>();
        mSingleItemAllImgUrlsList = new ArrayList<>();
        mCommentNumList = new ArrayList<>();
        mPraiseNumList = new ArrayList<>();
        mIfPraiseList = new ArrayList<>();
        mRefresher = ((PullToRefreshLayout) view.findViewById(R.id.refresher));
        mRefresher.setOnRefreshListener(new MyListener());
        mListView = (PullableListView) view.findViewById(R.id.listView);
        mData = new ArrayList<Map<String, Object>>();
        mBaseAdapter = new MyBaseAdapter();
        mListView.setAdapter(mBaseAdapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_shuoshuo, container, false);
        mParentView = view;
        // The image loader is set up before any row is bound, because getView loads avatars and
        // thumbnails through ImageLoader.getInstance().
        Define.initImageLoader(getActivity());
        assignViews(view);
        // Starts a pull-down refresh at once. That calls MyListener.onRefresh and then init, so
        // page 1 loads as soon as the view opens.
        mRefresher.autoRefresh();
        return view;
    }

    // 进行网络请求，更新外观
    private void init() {
        // Reset on the calling thread before the worker starts, so the request below always asks
        // for page 1.
        mPage = 1;
        new Thread() {
            @Override
            public void run() {
                try {
                    // Arguments are the user ID, the page as a string, a page size of "8" and a
                    // fixed last argument of 2. mPage is read when the thread runs.
                    JSONObject jsobj = BaseDataService.getShuoShuo(UserInfo.USER_ID, "" + mPage, "8", String.valueOf(2));
                    // A missing "code" field makes getInt throw JSONException, which reaches the
                    // parse-error branch below.
                    int code = jsobj.getInt("code");
                    // Only code 100 is handled. Any other code leaves the lists untouched and only
                    // finishes the refresh spinner.
                    if (code == 100) {
                        // 将得到的数据保存
                        final List tempData = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        // All list changes happen in this posted runnable, so the lists the
                        // adapter reads are changed on the thread that draws the list.
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Every side list is emptied before being refilled, so after a
                                // refresh each one again holds exactly one entry per new row.
                                mPraiseNumList.clear();
                                mCommentNumList.clear();
                                mIfPraiseList.clear();
                                mSingleItemAllImgUrlsList.clear();
                                mVideoUrls.clear();
                                for (int i = 0; i < tempData.size(); i++) {
                                    Map tempMap = (Map) tempData.get(i);
                                    // A null placeholder keeps mVideoUrls the same length as
                                    // mData. getView later calls set(position), which needs the
                                    // slot to exist.
                                    mVideoUrls.add(null);
                                    List tempImgUrlList = (List) tempMap.get("imgList");
                                    // The array is sized to the item's image count, so an item
                                    // with no images gets an empty array.
                                    String[] singleItemImgUrlArray = new String[tempImgUrlList.size()];
                                    for (int x = 0; x < tempImgUrlList.size(); x++) {
                                        Map tempImgMap = (Map) tempImgUrlList.get(x);
                                        // For an image entry whose "img" is "a.jpg", the stored
                                        // URL is BASE_IMG_ADDR followed by "a.jpg".
                                        String url = Define.BASE_IMG_ADDR + tempImgMap.get("img");
                                        singleItemImgUrlArray[x] = url;
                                    }
                                    mSingleItemAllImgUrlsList.add(singleItemImgUrlArray);
                                }
                                // mData is replaced only after the image and video lists for the
                                // same rows are built, and both happen before
                                // notifyDataSetChanged.
                                mData.clear();
                                mData.addAll(tempData);
                                for (int i = 0; i < mData.size(); i++) {
                                    Map tempMap = (Map) mData.get(i);
                                    String isLiked = (String) tempMap.get("isLiked");
                                    // "red" marks a moment the user has liked and anything else one
                                    // the user has not liked; mIfPraiseList stores that as true or
                                    // false.
                                    if (!TextUtils.equals("red", isLiked)) {
                                        mIfPraiseList.add(false);
                                    } else {
                                        mIfPraiseList.add(true);
                                    }
                                    // The like and comment counts are stored exactly as received,
                                    // with no parsing here. Null or empty values show as "0" in
                                    // getView.
                                    mPraiseNumList.add((String) tempMap.get("likeNum"));
                                    mCommentNumList.add((String) tempMap.get("commentNum"));
                                }
                                mBaseAdapter.notifyDataSetChanged();
                                // The header is closed on every outcome: success, another code, or
                                // either exception.
                                mRefresher.refreshFinish(0);
                            }
                        });
                    } else {
                        // Any code other than 100 keeps the rows already on screen and only stops
                        // the refresh.
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRefresher.refreshFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    // On a connection failure the toast and the header close happen on the main
                    // thread. The existing rows stay as they were.
                    PublicBenefit.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    PublicBenefit.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // 进行更多网络请求，更新外观
    private void addData() {
        // The page number is raised before the request and lowered again if the request fails, so
        // the next load-more asks for the same page again.
        mPage += 1;
        // mPage was raised on the calling thread before this worker starts, so the worker requests
        // the new page number.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Same request as init but with the raised page. For example, after a refresh
                    // mPage is 1, so the first load-more asks for page 2.
                    JSONObject jsobj = BaseDataService.getShuoShuo(UserInfo.USER_ID, "" + mPage, "8", String.valueOf(2));
                    int code = jsobj.getInt("code");
                    if (code == 100) {
                        // 将得到的数据保存
                        final List tempList = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 每条数据的附加信息也要追加，保证与 mData 的下标对应
                                for (int i = 0; i < tempList.size(); i++) {
                                    Map tempMap = (Map) tempList.get(i);
                                    // Side-list entries are appended in the same order as
                                    // tempList, so the index of each new entry equals its later
                                    // index in mData after addAll.
                                    mVideoUrls.add(null);
                                    List tempImgUrlList = (List) tempMap.get("imgList");
                                    String[] singleItemImgUrlArray = new String[tempImgUrlList.size()];
                                    for (int x = 0; x < tempImgUrlList.size(); x++) {
                                        singleItemImgUrlArray[x] = Define.BASE_IMG_ADDR + ((Map) tempImgUrlList.get(x)).get("img");
                                    }
                                    mSingleItemAllImgUrlsList.add(singleItemImgUrlArray);
                                    // Same "red" rule as in init: "red" means liked, anything else
                                    // means not liked.
                                    String isLiked = (String) tempMap.get("isLiked");
                                    if (!TextUtils.equals("red", isLiked)) {
                                        mIfPraiseList.add(false);
                                    } else {
                                        mIfPraiseList.add(true);
                                    }
                                    mPraiseNumList.add((String) tempMap.get("likeNum"));
                                    mCommentNumList.add((String) tempMap.get("commentNum"));
                                }
                                // 把新得到的数据添加到原来的List里面
                                mData.addAll(tempList);
                                mBaseAdapter.notifyDataSetChanged();
                                // Closes the load-more footer; other codes and failures close it
                                // below.
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // For example, if the request for page 3 returns another code,
                                // mPage goes back to 2 and the next load-more asks for page 3
                                // again. The rows already loaded are kept.
                                mPage--;
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    // A connection failure rolls the page back and closes the footer the same way,
                    // after showing a toast.
                    PublicBenefit.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mPage--;
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    // A parse failure, including a missing "results" array, is handled like the
                    // other failures: toast, page rollback and footer close.
                    PublicBenefit.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                            mPage--;
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds a new bottom popup on each call. Each platform button starts a ShareAction with the
     * same fixed link, text, image and title, reports the outcome to umShareListener and closes
     * the popup. No data from the tapped row is used, so every row shares the same content.
     */
    private void showShareBoard() {
        // The popup is local. Each click handler below captures it so it can dismiss it after
        // acting.
        final PopupWindow popupWindow = new PopupWindow(getActivity());
        View contentView = View.inflate(TheApplication.getContext(), R.layout.share_popupwindow_view, null);
        LinearLayout _wx = (LinearLayout) contentView.findViewById(R.id.wx);
        _wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share is started with the current activity as context. Its success, failure
                // or cancel reaches umShareListener after the popup has already been dismissed.
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN)
                        .withTargetUrl("http://www.news.example/index.php?m=content&c=index&a=lists&catid=407")
                        .withText("测试：新疆全面实施个体工商户“两证整合”登记改革")
                        .withMedia(new UMImage(getActivity(), "http://file27.mafengwo.net/M00/B8/C4/wKgB6lRHWd-AaMzoAA5zTgeLm9o61.jpeg"))
                        .withTitle("测试：掌上昌吉")
                        .setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _wxcircle = (LinearLayout) contentView.findViewById(R.id.wxcircle);
        _wxcircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .withTargetUrl("http://www.news.example/index.php?m=content&c=index&a=lists&catid=407")
                        .withText("测试：新疆全面实施个体工商户“两证整合”登记改革")
                        .withMedia(new UMImage(getActivity(), "http://file27.mafengwo.net/M00/B8/C4/wKgB6lRHWd-AaMzoAA5zTgeLm9o61.jpeg"))
                        .withTitle("测试：掌上昌吉")
                        .setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _qq = (LinearLayout) contentView.findViewById(R.id.qq);
        _qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QQ)
                        .withTargetUrl("http://www.news.example/index.php?m=content&c=index&a=lists&catid=407")
                        .withText("测试：新疆全面实施个体工商户“两证整合”登记改革")
                        .withMedia(new UMImage(getActivity(), "http://file27.mafengwo.net/M00/B8/C4/wKgB6lRHWd-AaMzoAA5zTgeLm9o61.jpeg"))
                        .withTitle("测试：掌上昌吉")
                        .setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _sina = (LinearLayout) contentView.findViewById(R.id.sina);
        _sina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.SINA)
                        .withTargetUrl("http://www.news.example/index.php?m=content&c=index&a=lists&catid=407")
                        .withText("测试：新疆全面实施个体工商户“两证整合”登记改革")
                        .withMedia(new UMImage(getActivity(), "http://file27.mafengwo.net/M00/B8/C4/wKgB6lRHWd-AaMzoAA5zTgeLm9o61.jpeg"))
                        .withTitle("测试：掌上昌吉")
                        .setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _tencent = (LinearLayout) contentView.findViewById(R.id.tencent);
        _tencent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.TENCENT)
                        .withTargetUrl("http://www.news.example/index.php?m=content&c=index&a=lists&catid=407")
                        .withText("测试：新疆全面实施个体工商户“两证整合”登记改革")
                        .withMedia(new UMImage(getActivity(), "http://file27.mafengwo.net/M00/B8/C4/wKgB6lRHWd-AaMzoAA5zTgeLm9o61.jpeg"))
                        .withTitle("测试：掌上昌吉")
                        .setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _qzone = (LinearLayout) contentView.findViewById(R.id.qzone);
        _qzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QZONE)
                        .withTargetUrl("http://www.news.example/index.php?m=content&c=index&a=lists&catid=407")
                        .withText("测试：新疆全面实施个体工商户“两证整合”登记改革")
                        .withMedia(new UMImage(getActivity(), "http://file27.mafengwo.net/M00/B8/C4/wKgB6lRHWd-AaMzoAA5zTgeLm9o61.jpeg"))
                        .withTitle("测试：掌上昌吉")
                        .setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _renren = (LinearLayout) contentView.findViewById(R.id.renren);
        _renren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.RENREN)
                        .withTargetUrl("http://www.news.example/index.php?m=content&c=index&a=lists&catid=407")
                        .withText("测试：新疆全面实施个体工商户“两证整合”登记改革")
                        .withMedia(new UMImage(getActivity(), "http://file27.mafengwo.net/M00/B8/C4/wKgB6lRHWd-AaMzoAA5zTgeLm9o61.jpeg"))
                        .withTitle("测试：掌上昌吉")
                        .setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        // This handler copies the shared link, shows the "copied" toast, then closes the popup.
        LinearLayout _copyLink = (LinearLayout) contentView.findViewById(R.id.copy_link);
        _copyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Puts the same link the platform buttons share onto the system clipboard as plain
                // text labelled "link".
                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("link", "http://www.news.example/index.php?m=content&c=index&a=lists&catid=407"));
                Toast.makeText(TheApplication.getContext(), "已复制链接", Toast.LENGTH_SHORT).show();
                popupWindow.dismiss();
            }
        });
        // The cancel button only closes the popup.
        TextView _cancelShare = (TextView) contentView.findViewById(R.id.cancelShare);
        _cancelShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(contentView);
        // The popup spans the full screen width and is as tall as its content.
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popupWindowAnimation);
        // A background drawable is set together with outside-touchable and focusable, which
        // PopupWindow needs before it closes on an outside touch or the back key.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // mParentView only supplies the window to attach to. The popup is placed at the bottom
        // centre with no offset.
        popupWindow.showAtLocation(mParentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    //上下拉刷新监听
    private class MyListener implements PullToRefreshLayout.OnRefreshListener {
        /**
         * A pull-down reloads from page 1 and replaces all rows.
         */
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            init();
        }

        /**
         * A pull-up appends the next page.
         */
        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            addData();
        }
    }

    /**
     * Binds rows straight from mData and the side lists by position.
     */
    private class MyBaseAdapter extends android.widget.BaseAdapter {

        @Override
        public int getCount() {
            // The row count comes from mData alone, which relies on the side lists having the same
            // length.
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Holder pattern: a new row view is inflated only when none is recycled, and its child
            // views are looked up once and kept in the tag.
            if (convertView == null) {
                convertView = View.inflate(TheApplication.getContext(), R.layout.item_disclose_tab1, null);
                viewHolder = new ViewHolder();
                viewHolder.mPortrait = (CustomShapeImageView) convertView.findViewById(R.id.portrait);
                viewHolder.mNickName = (TextView) convertView.findViewById(R.id.nickName);
                viewHolder.mTime = (TextView) convertView.findViewById(R.id.time);
                viewHolder.mContent = (TextView) convertView.findViewById(R.id.content);
                viewHolder.mAddress = (TextView) convertView.findViewById(R.id.address);
                viewHolder.mImageContainer = (LinearLayout) convertView.findViewById(R.id.imageContainer);
                viewHolder.mShareNum = (DrawableTextView) convertView.findViewById(R.id.shareNum);
                viewHolder.mCommentNum = (DrawableTextView) convertView.findViewById(R.id.commentNum);
                viewHolder.mPraiseIcon = (ImageView) convertView.findViewById(R.id.praiseIcon);
                viewHolder.mPraiseNum = (TextView) convertView.findViewById(R.id.praiseNum);
                viewHolder.mClickToShare = (LinearLayout) convertView.findViewById(R.id.clickToShare);
                viewHolder.mClickToComment = (LinearLayout) convertView.findViewById(R.id.clickToComment);
                viewHolder.mClickToPraise = (LinearLayout) convertView.findViewById(R.id.clickToPraise);
                viewHolder.mVideoThumbnail = (ImageView) convertView.findViewById(R.id.videoThumbnail);
                viewHolder.mVideoImgLayout = (FrameLayout) convertView.findViewById(R.id.videoImgLayout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Captured as final so the click listeners below read this row's map even after the
            // view is recycled.
            final Map map = (Map) mData.get(position);
            // Tapping the row calls the activity's startActivityForResult, so the result goes to
            // the activity. The comment button below uses the fragment's own
            // startActivityForResult, so its result reaches the fragment.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), DiscloseInfo.class);
                    String momentId = (String) map.get("momentId");
                    intent.putExtra("momentId", momentId);
                    getActivity().startActivityForResult(intent, 11);
                    mClickedItem = position;
                }
            });
            viewHolder.mClickToComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DiscloseInfo.class);
                    intent.putExtra("momentId", (String) map.get("momentId"));
                    startActivityForResult(intent, 11);
                    mClickedItem = position;
                }
            });
            viewHolder.mClickToPraise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // With no user ID the like is not sent. A dialog offers to open the login
                    // screen, passing "ifCanReturn" as true.
                    if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                        new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("登录后可点赞，是否去登录?").setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                intent.putExtra("ifCanReturn", true);
                                startActivity(intent);
                            }
                        }).setNegativeButton("否", null).show();
                    } else {
                        // The button stays disabled until the toggle request finishes, so repeated
                        // taps cannot send a second toggle meanwhile.
                        view.setEnabled(false);
                        String momentId = (String) map.get("momentId");
                        // The holder's views are passed so the result can update this row. Because
                        // holders are reused, the callee checks the count view's tag first.
                        toCallWebModifyIfPraiseState(position, momentId, view, viewHolder.mPraiseIcon, viewHolder.mPraiseNum);
                    }
                }
            });
            viewHolder.mClickToShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showShareBoard();
                }
            });
            // The avatar URL is BASE_IMG_ADDR plus the item's "icon" value.
            String imgPath = Define.BASE_IMG_ADDR + map.get("icon");
            ImageLoader.getInstance().displayImage(imgPath, viewHolder.mPortrait, Define.getDisplayImageOptions());
            String userName = (String) map.get("userName");
            viewHolder.mNickName.setText(userName);
            String createDate = (String) map.get("createDate");
            viewHolder.mTime.setText(createDate);
            String content = (String) map.get("content");
            viewHolder.mContent.setText(content);
            String address = (String) map.get("address");
            // Null or empty addresses show the fixed "no location" text.
            if (TextUtils.isEmpty(address)) {
                viewHolder.mAddress.setText("无定位信息");
            } else {
                viewHolder.mAddress.setText(address);
            }
            // When the list is filled it holds one entry per row, so get(position) is in range.
            // Null or empty counts show "0".
            if (mCommentNumList.size() > 0) {
                String commentNum = mCommentNumList.get(position);
                if (!TextUtils.isEmpty(commentNum)) {
                    viewHolder.mCommentNum.setText(commentNum);
                } else {
                    viewHolder.mCommentNum.setText("0");
                }
            }
            // Records which position this count view currently shows. The like toggle compares
            // against this tag before touching the view.
            viewHolder.mPraiseNum.setTag(position);
            if (mPraiseNumList.size() > 0) {
                String praiseNum = mPraiseNumList.get(position);
                if (!TextUtils.isEmpty(praiseNum)) {
                    viewHolder.mPraiseNum.setText(praiseNum);
                } else {
                    viewHolder.mPraiseNum.setText("0");
                }
            }
            // Picks the liked or not-liked icon from the row's flag. This has to be set on every
            // bind, because a recycled view may still show another row's icon.
            if (mIfPraiseList.size() > 0) {
                if (!mIfPraiseList.get(position)) {
                    viewHolder.mPraiseIcon.setImageResource(R.drawable.not_praise);
                    mIfPraiseList.set(position, false);
                } else if (mIfPraiseList.get(position)) {
                    viewHolder.mPraiseIcon.setImageResource(R.drawable.praise);
                    mIfPraiseList.set(position, true);
                }
            }
            // A row with a non-empty "video" shows only the video thumbnail and hides the image
            // strip. Otherwise it shows up to three images.
            final String video = (String) map.get("video");
            String videoImg = (String) map.get("videoImg");
            if (!TextUtils.isEmpty(video)) {
                final String url = Define.BASE_IMG_ADDR + video;
                // The full video URL is stored at this row's index and also passed to ShowVideo as
                // "videoPath" with "isUrl" true.
                mVideoUrls.set(position, url);
                viewHolder.mVideoImgLayout.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + videoImg, viewHolder.mVideoThumbnail, Define.getDisplayImageOptions());
                viewHolder.mVideoImgLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ShowVideo.class);
                        intent.putExtra("videoPath", url);
                        intent.putExtra("isUrl", true);
                        startActivity(intent);
                    }
                });
                viewHolder.mImageContainer.setVisibility(View.GONE);
            } else {
                viewHolder.mVideoImgLayout.setVisibility(View.GONE);
                List imgsList = (List) map.get("imgList");
                // An item with no images hides the strip entirely.
                if (imgsList.size() > 0) {
                    viewHolder.mImageContainer.setVisibility(View.VISIBLE);
                    // Recycled rows can still hold another row's thumbnails, so the strip is
                    // cleared before adding new ones.
                    viewHolder.mImageContainer.removeAllViews();
                    for (int i = 0; i < imgsList.size(); i++) {
                        // Only the first three images are shown. For example, with five images,
                        // thumbnails 0 to 2 appear, and tapping thumbnail 1 opens the pager at
                        // index 1 with all five URLs.
                        if (i >= 3) {
                            break;
                        }
                        ImageView imageView = new ImageView(getActivity());
                        // A final copy of the loop index is needed so each thumbnail's listener
                        // keeps its own index.
                        final int finalI = i;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent toLookBigTitleImg = new Intent(getActivity(), ImagePagerActivity.class);
                                toLookBigTitleImg.putExtra("image_index", finalI);
                                toLookBigTitleImg.putExtra("image_urls", mSingleItemAllImgUrlsList.get(position));
                                toLookBigTitleImg.putExtra("isLocal", false);
                                startActivity(toLookBigTitleImg);
                            }
                        });
                        // Each thumbnail is a third of the screen width and fills the strip's
                        // height, with a 5dp right margin.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(TheApplication.screenWidth / 3, LinearLayout.LayoutParams.MATCH_PARENT);
                        params.rightMargin = TheApplication.getPxFromDp(5.0F);
                        imageView.setLayoutParams(params);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + ((Map) imgsList.get(i)).get("img"), imageView, Define.getDisplayImageOptions());
                        viewHolder.mImageContainer.addView(imageView);
                    }
                } else {
                    viewHolder.mImageContainer.setVisibility(View.GONE);
                }
            }
            // The share count label is cleared on every bind.
            viewHolder.mShareNum.setText("");
            return convertView;
        }

        /**
         * Holds one row's child views so that recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            private CustomShapeImageView mPortrait;
            private TextView mNickName;
            private TextView mTime;
            private TextView mContent;
            private TextView mAddress;
            private DrawableTextView mShareNum;
            private DrawableTextView mCommentNum;
            private ImageView mPraiseIcon;
            private TextView mPraiseNum;
            private LinearLayout mClickToShare;
            private LinearLayout mClickToComment;
            private LinearLayout mClickToPraise;
            private FrameLayout mVideoImgLayout;
            private ImageView mVideoThumbnail;
            private LinearLayout mImageContainer;
        }
    }

    /**
     * Sends one like/unlike toggle for a moment on a background thread, then updates the tapped
     * row's icon and count label together with the list entries at position. The views passed in
     * are only changed while their row still shows that position.
     */
    private void toCallWebModifyIfPraiseState(final int position, final String momentId, final View v, final ImageView icon, final TextView num) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // One call toggles the like on the server. The code it returns says which way
                    // the toggle went.
                    JSONObject jsObj = BaseDataService.changeDisclosePraiseState(UserInfo.USER_ID, momentId);
                    int code = jsObj.getInt("code");
                    // Code 100 is handled as "now liked" and 101 as "now unliked". Any other code
                    // changes nothing and only re-enables the button through the finally block.
                    if (code == 100) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The praise button was disabled before the request. It is enabled
                                // again here, and on every other outcome once the request ends.
                                v.setEnabled(true);
                                // The row may show another entry by now; its views are only
                                // changed while they still show this position.
                                if (Integer.valueOf(position).equals(num.getTag())) {
                                    String initNumStr = num.getText().toString();
                                    // The shown count tops out at "9999": liking once more displays
                                    // "1万" instead of 10000, so the label stays short. Other text
                                    // that is not a plain number, such as "1万", is kept.
                                    if (TextUtils.equals("9999", initNumStr)) {
                                        num.setText("1万");
                                    } else if (initNumStr.matches("\\d+")) {
                                        // A plain count such as "12" becomes "13".
                                        int newNum = Integer.parseInt(initNumStr) + 1;
                                        num.setText("" + newNum);
                                    }
                                    icon.setImageResource(R.drawable.praise);
                                }
                                // The list entries are updated even when the row no longer shows
                                // this position, so the row shows the new state when it is bound
                                // again.
                                mIfPraiseList.set(position, true);
                                // An empty stored count counts as 0. For example, "" becomes "1"
                                // and "12" becomes "13".
                                int newNum = (TextUtils.isEmpty(mPraiseNumList.get(position)) ? 0 : Integer.parseInt(mPraiseNumList.get(position))) + 1;
                                mPraiseNumList.set(position, "" + newNum);
                            }
                        });
                    } else if (code == 101) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                v.setEnabled(true);
                                // When the row shows another position now, the count is taken from
                                // the list, with empty read as "0".
                                boolean shown = Integer.valueOf(position).equals(num.getTag());
                                String initNumStr = shown ? num.getText().toString() : (TextUtils.isEmpty(mPraiseNumList.get(position)) ? "0" : mPraiseNumList.get(position));
                                // A count of "0" leaves the label, icon, flag and list unchanged,
                                // so the shown count never drops below zero.
                                if (!TextUtils.equals("0", initNumStr)) {
                                    if (shown) {
                                        // Reverses the like branch's cap: "1万" goes back to
                                        // "9999". A plain count such as "13" becomes "12".
                                        if (TextUtils.equals("1万", initNumStr)) {
                                            num.setText("9999");
                                        } else if (initNumStr.matches("\\d+")) {
                                            int newNum = Integer.parseInt(initNumStr) - 1;
                                            num.setText("" + newNum);
                                        }
                                        icon.setImageResource(R.drawable.not_praise);
                                    }
                                    mIfPraiseList.set(position, false);
                                    // Parses the stored count and lowers it by one. For example,
                                    // "13" becomes "12".
                                    int newNum = Integer.parseInt(mPraiseNumList.get(position)) - 1;
                                    mPraiseNumList.set(position, "" + newNum);
                                }
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    // A connection failure only shows a toast. The icon, count and lists keep
                    // their old values.
                    PublicBenefit.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    PublicBenefit.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // Posted on every outcome, including other codes and both exceptions. This is
                    // what re-enables the praise button when neither success branch ran.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    });
                }
            }
        }.start();
    }
}
