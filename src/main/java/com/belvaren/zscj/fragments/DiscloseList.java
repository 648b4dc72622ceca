/*
 * Shows one category's posts in a pull-to-refresh list, fetched in pages of 8 from BaseDataService
 * on worker threads. Each result is posted to Disclose.sHandler before any list is touched. Every
 * post's map sits in mDatas, and parallel lists hold its video URL, image URLs, comment count,
 * praise count and praise flag, all indexed by the same row position, so they must grow, shrink
 * and clear together. A refresh replaces every list and resets paging; load-more appends the next
 * page. Rows open the detail screen and remember mClickedItem so sHandler can write the returned
 * counts back, toggle praise through a server call, open a share popup, and show a video thumbnail
 * or up to three images. onResume reloads page 1 once if a user has logged in since the view was
 * created.
 */
package com.belvaren.zscj.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.Disclose;
import com.belvaren.zscj.activities.DiscloseInfo;
import com.belvaren.zscj.activities.LoginAndRegister;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment must be created with an arguments bundle holding "categoryId", because onCreateView
 * reads it without a null check and every list request sends it.
 */
public class DiscloseList extends Fragment {

    private ListView mListShow;
    private MyBaseAdapter mBaseAdapter;
    /**
     * Raw list of Map, one per post; its size is the row count, and every parallel list below is
     * read at the same index, so they must always match its length.
     */
    private List mDatas;
    public PullToRefreshLayout mRefreshLayout;// 刷新控件
    /**
     * Next page number to request. A successful refresh leaves it at 2 and each successful
     * load-more adds one, while failures leave it unchanged so a retry asks for the same page.
     */
    private int mPage=1;
    /**
     * One entry per row: null when the row is added, replaced by the full video URL when getView
     * binds a row whose post has a video.
     */
    private List<String> mVideoUrls;
    /**
     * For each row, the full URLs of all of that post's images, not only the three shown; the
     * image pager receives the whole array.
     */
    private List<String[]> mSingleItemAllImgUrlsList;
    /**
     * Counts are kept as the strings the server sent, or the strings handed back through sHandler,
     * and getView shows them as they are.
     */
    private List<String> mCommentNumList;
    private List<String> mPraiseNumList;
    public List<Boolean> mIfPraiseList;
    private String mCategoryId;
    /**
     * Login state when the view was created; compared in onResume with userIdIsEmptyOfAfter to
     * detect a login that happened in between.
     */
    private boolean userIdIsEmptyOfFirst;
    private boolean userIdIsEmptyOfAfter;

    /**
     * Position of the last row opened to the detail screen; sHandler writes into this index, so it
     * must still be inside the lists when the message arrives.
     */
    public int mClickedItem;
    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the fragment,
     * so the list writes below run on that thread.
     */
    public Handler sHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The message must carry "commentNum", "likeNum" and "isLiked" in its data bundle; a
            // missing "isLiked" is read as false.
            Bundle bundle=msg.getData();
            // For example, with mClickedItem 3 and a bundle of commentNum "5", likeNum "12",
            // isLiked true, only index 3 of the three lists changes and the rebind shows 5, 12 and
            // the praised icon.
            mCommentNumList.set(mClickedItem, bundle.getString("commentNum"));
            mPraiseNumList.set(mClickedItem, bundle.getString("likeNum"));
            mIfPraiseList.set(mClickedItem, bundle.getBoolean("isLiked",false));
            mBaseAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Kept so showShareBoard has a view to anchor its popup to.
     */
    private View mParentView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the creation-time state is recorded here; onResume records the later one.
        if(TextUtils.isEmpty(UserInfo.USER_ID)){
            userIdIsEmptyOfFirst=true;
        }else{
            userIdIsEmptyOfFirst=false;
        }
        mVideoUrls=new ArrayList<>();
        mSingleItemAllImgUrlsList = new ArrayList<>();
        mCommentNumList =new ArrayList<>();
        mPraiseNumList=new ArrayList<>();
        mIfPraiseList=new ArrayList<>();
        // getArguments returns the bundle set before the fragment was attached; categoryId decides
        // which posts every request returns.
        Bundle bundle = getArguments();
        mCategoryId = bundle.getString("categoryId");
        //根据categoryId加载不同的数据

        View view=inflater.inflate(R.layout.fragment_disclose_list, container, false);
        mParentView=view;
        mRefreshLayout = (PullToRefreshLayout)view.findViewById(R.id.refresher);
        mRefreshLayout.setOnRefreshListener(new DiscloseList.RefrashListener());
        // The lists and adapter are built before autoRefresh, because a finished load writes into
        // them on the UI thread.
        mDatas =
        new ArrayList();
        mBaseAdapter = new MyBaseAdapter();
        mListShow = (ListView) view.findViewById(R.id.listView);
        mListShow.setAdapter(mBaseAdapter);
        // No data is loaded directly in this method; the list stays empty until a load started
        // through the refresh layout finishes.
        mRefreshLayout.autoRefresh();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on every resume, so it reflects a login done in another screen.
        if(TextUtils.isEmpty(UserInfo.USER_ID)){
            userIdIsEmptyOfAfter=true;
        }else{
            userIdIsEmptyOfAfter=false;
        }
        // Reloads only on the change from logged out at creation to logged in now. For example,
        // creation with an empty USER_ID sets the first flag; after logging in, the next resume
        // sees a non-empty id, resets to page 1 and clears the first flag so later resumes do not
        // reload again.
        if(userIdIsEmptyOfFirst&&!userIdIsEmptyOfAfter){
            mPage=1;
            userIdIsEmptyOfFirst=false;
            init();
        }
    }

    /**
     * Builds a bottom popup whose buttons share the same image, title, text and target URL to
     * different platforms, copy the URL, or cancel; every button dismisses the popup.
     */
    private void showShareBoard(final String shareImg,final String shareTitle,final String shareIntroduce, final String androidShareUrl) {
        // A new popup is created on each call; its views are inflated from the application context
        // rather than the activity.
        final PopupWindow popupWindow = new PopupWindow(getActivity());

        View contentView = View.inflate(TheApplication.getContext(), R.layout.share_popupwindow_view, null);
        LinearLayout _wx = (LinearLayout) contentView.findViewById(R.id.wx);
        _wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The platform buttons differ only in SHARE_MEDIA; each shares asynchronously with
                // umShareListener as callback and closes the popup right after starting the share.
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN)
                        .withTargetUrl(androidShareUrl)
                        .withText(shareIntroduce)
                        .withMedia(new UMImage(getActivity(), shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _wxcircle = (LinearLayout) contentView.findViewById(R.id.wxcircle);
        _wxcircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .withTargetUrl(androidShareUrl)
                        .withText(shareIntroduce)
                        .withMedia(new UMImage(getActivity(), shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _qq = (LinearLayout) contentView.findViewById(R.id.qq);
        _qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QQ)
                        .withTargetUrl(androidShareUrl)
                        .withText(shareIntroduce)
                        .withMedia(new UMImage(getActivity(), shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _sina = (LinearLayout) contentView.findViewById(R.id.sina);
        _sina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.SINA)
                        .withTargetUrl(androidShareUrl)
                        .withText(shareIntroduce)
                        .withMedia(new UMImage(getActivity(), shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _tencent = (LinearLayout) contentView.findViewById(R.id.tencent);
        _tencent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.TENCENT)
                        .withTargetUrl(androidShareUrl)
                        .withText(shareIntroduce)
                        .withMedia(new UMImage(getActivity(), shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _qzone = (LinearLayout) contentView.findViewById(R.id.qzone);
        _qzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QZONE)
                        .withTargetUrl(androidShareUrl)
                        .withText(shareIntroduce)
                        .withMedia(new UMImage(getActivity(), shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _renren = (LinearLayout) contentView.findViewById(R.id.renren);
        _renren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.RENREN)
                        .withTargetUrl(androidShareUrl)
                        .withText(shareIntroduce)
                        .withMedia(new UMImage(getActivity(), shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _copyLink = (LinearLayout) contentView.findViewById(R.id.copy_link);
        _copyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies only androidShareUrl, under the clip label "url", and confirms with a
                // short toast.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("url", androidShareUrl);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(TheApplication.getContext(), "已复制链接", Toast.LENGTH_SHORT).show();
                popupWindow.dismiss();
            }
        });
        TextView _cancelShare= (TextView) contentView.findViewById(R.id.cancelShare);
        _cancelShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(contentView);
        // Full screen width and content height, shown at the bottom centre of mParentView below.
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popupWindowAnimation);
        // A transparent background is set so the popup can react to touches outside it and close,
        // which PopupWindow needs a background for on older platform versions.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // The activity window is dimmed to half alpha before the popup appears; the dismiss
        // listener set next restores it.
        backgroundAlpha(0.5f);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(mParentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Set after showAtLocation; it is still in place before any dismissal can happen, since
        // dismissal needs a later tap.
        popupWindow.setOnDismissListener(new poponDismissListener());

    }
    /**
     * Restores full window alpha however the popup closes: a button, an outside touch or the back
     * key.
     */
    class poponDismissListener implements PopupWindow.OnDismissListener{
        @Override
        public void onDismiss() {
            backgroundAlpha(1f);
        }
    }
    /**
     * Changes the alpha of the whole activity window, not just this fragment, and needs the
     * fragment attached because it reads getActivity().
     */
    public void backgroundAlpha(float bgAlpha)
    {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getActivity().getWindow().setAttributes(lp);
    }
    /**
     * One listener shared by all platform buttons; it shows a toast with the platform name for
     * success, failure and cancel, and logs the error message when one is given.
     */
    private UMShareListener umShareListener = new UMShareListener() {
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
     * Full reload: always fetches page mPage. The refresh listener and onResume set that to 1
     * first.
     */
    private void init(){
        getDiscloseData();
    }
    /**
     * Fetches a page of 8 items on a worker thread. On code 100 the UI-thread block replaces every
     * parallel list. Any other code or a failure leaves the data untouched and still calls
     * refreshFinish, so the refresh indicator is closed.
     */
    public void getDiscloseData(){
        // The service call blocks on the network, so it runs on a new thread; only parsing happens
        // there, and the lists are changed only inside posted runnables.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsobj;
                try {
                    // Sends the page as a string and a fixed page size of "8".
                    jsobj = BaseDataService.getDiscloseData(mCategoryId,UserInfo.USER_ID, mPage+"", "8");
                    if(jsobj.getInt("code")==100){
                        // Page 1 has just loaded, so the next load-more asks for page 2.
                        mPage=2;
                        final List dataList = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        Disclose.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // All derived lists are cleared before rebuilding so they start
                                // from length 0 together with mDatas.
                                mPraiseNumList.clear();
                                mCommentNumList.clear();
                                mIfPraiseList.clear();
                                mSingleItemAllImgUrlsList.clear();
                                mVideoUrls.clear();
                                for (int i = 0; i < dataList.size(); i++) {
                                    Map map = (Map) dataList.get(i);
                                    // A null placeholder keeps mVideoUrls aligned; getView fills
                                    // the real URL later.
                                    mVideoUrls.add(null);
                                    List imgList=(List)map.get("imgList");
                                    // Each result must carry "imgList". For example, two entries
                                    // with "img" values a.jpg and b.jpg give a String[2] of
                                    // Define.BASE_IMG_ADDR plus each name.
                                    String [] strs=new String[imgList.size()];
                                    for (int j=0;j<imgList.size();j++){
                                        Map imgMap=(Map) imgList.get(j);
                                        String url = Define.BASE_IMG_ADDR + imgMap.get("img");
                                        strs[j]= url;
                                    }
                                    mSingleItemAllImgUrlsList.add(strs);
                                }
                                // mDatas is replaced after the image lists, and the count lists
                                // are filled from it next, so all reach the same length before the
                                // adapter is notified.
                                mDatas.clear();
                                mDatas.addAll(dataList);
                                /**
                                 * 为评论数、点赞数和是否点赞初始化
                                 */
                                for (int i = 0; i < mDatas.size(); i++) {
                                    Map map = (Map) mDatas.get(i);
                                    // Only "red" adds true. Any other value, including null, adds
                                    // false, so the flags stay aligned with mDatas.
                                    String isLiked = (String) map.get("isLiked");
                                    if (!TextUtils.equals("red",isLiked)) {
                                        mIfPraiseList.add(false);
                                    }else{
                                        mIfPraiseList.add(true);
                                    }
                                    // Counts are stored as strings, possibly null or empty;
                                    // getView shows empty ones as "0".
                                    mPraiseNumList.add((String) map.get("likeNum"));
                                    mCommentNumList.add((String) map.get("commentNum"));
                                }
                                mBaseAdapter.notifyDataSetChanged();
                                // Closes the refresh indicator only after the new data is in
                                // place.
                                mRefreshLayout.refreshFinish(0);
                            }
                        });
                    }else{
                        Disclose.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRefreshLayout.refreshFinish(0);
                            }
                        });
                    }
                } catch (final NetConnectionException e) {
                    // Network failure: the indicator is closed and a toast is shown; the old data
                    // stays on screen.
                    Disclose.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mRefreshLayout.refreshFinish(0);
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
                    // A malformed response, including a missing "code" or "results", ends here
                    // with the same outcome as a network failure.
                    Disclose.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mRefreshLayout.refreshFinish(0);
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } finally {
                    Disclose.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Appends the next page. mDatas and every parallel list are appended together on the UI
     * thread, so they keep the same length.
     */
    public void addDiscloseData(){
        // Same request as getDiscloseData but with the current mPage, and nothing is cleared.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsobj;
                try {
                    jsobj = BaseDataService.getDiscloseData(mCategoryId,UserInfo.USER_ID, mPage+"", "8");
                    if(jsobj.getInt("code")==100){
                        // For example, after a refresh mPage is 2; this request fetched page 2 and
                        // the next one asks for page 3.
                        mPage++;
                        final List dataList = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        Disclose.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // New entries are appended at indices starting at the old size, so
                                // each new row's image array, flag and counts land at the same
                                // index as its map in mDatas.
                                for (int i = 0; i < dataList.size(); i++) {
                                    Map map = (Map) dataList.get(i);
                                    mVideoUrls.add(null);
                                    List imgList=(List)map.get("imgList");
                                    String [] strs=new String[imgList.size()];
                                    for (int j=0;j<imgList.size();j++){
                                        Map imgMap=(Map) imgList.get(j);
                                        String url = Define.BASE_IMG_ADDR + imgMap.get("img");
                                        strs[j]= url;
                                    }
                                    mSingleItemAllImgUrlsList.add(strs);
                                }
                                mDatas.addAll(dataList);
                                for (int i = 0; i < dataList.size(); i++) {
                                    Map map = (Map) dataList.get(i);
                                    String isLiked = (String) map.get("isLiked");
                                    if (!TextUtils.equals("red",isLiked)) {
                                        mIfPraiseList.add(false);
                                    }else{
                                        mIfPraiseList.add(true);
                                    }
                                    mPraiseNumList.add((String) map.get("likeNum"));
                                    mCommentNumList.add((String) map.get("commentNum"));
                                }
                                mBaseAdapter.notifyDataSetChanged();
                                // Other codes and exceptions call loadmoreFinish below.
                                mRefreshLayout.loadmoreFinish(0);
                            }
                        });
                    }else{
                        Disclose.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A code other than 100 only closes the load-more indicator; the
                                // page number and data stay unchanged.
                                mRefreshLayout.loadmoreFinish(0);
                            }
                        });
                    }
                } catch (final NetConnectionException e) {
                    Disclose.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mRefreshLayout.loadmoreFinish(0);
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
                    Disclose.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mRefreshLayout.loadmoreFinish(0);
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } finally {
                    Disclose.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 获取视频缩略图
     * @param path 网络地址
     */
    public Bitmap getVideoThumbnail(String path,String videoName) {
        // Reads a frame from the remote video at path; videoName names the JPEG written to the
        // external cache directory.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        //根据url获取缩略图
        retriever.setDataSource(path, new HashMap());
        Uri.parse("http://cdn.example/sample.mp4");
        //获得第一帧图片
        Bitmap bitmap = retriever.getFrameAtTime(-1);
        if(bitmap==null){
            bitmap = retriever.getFrameAtTime(300000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }
        FileOutputStream outStream = null;
        try {
            // Needs the fragment attached and external cache storage available, since both
            // getActivity() and getExternalCacheDir() are used directly.
            File appCacheDir = new File(getActivity().getExternalCacheDir().getAbsolutePath());
            File file = new File(appCacheDir.getAbsolutePath() + "/" + videoName + ".jpg");
            outStream = new FileOutputStream(file);
            if (bitmap != null) {
                // Quality 10 on the 0 to 100 scale keeps the file small; when no frame was found
                // the file is still created but nothing is written into it.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 10, outStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // Released only after the frame has been compressed, since both frame calls read from
            // the retriever.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result may be null when neither frame call returns a bitmap.
        return bitmap;
    }
    /**
     * Binds the refresh layout's gestures to the two load paths: pull down resets paging and
     * reloads, pull up appends.
     */
    class RefrashListener implements PullToRefreshLayout.OnRefreshListener {
        /**
         * 下拉刷新
         */
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // Must be set before init, which requests whatever page mPage holds.
            mPage=1;
            init();
        }
        /**
         * 上滑加载更多
         */
        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // mPage is left as is; it already points at the next unloaded page.
            addDiscloseData();
        }
    }
    /**
     * Toggles the praise state on the server. Code 100 means the item is now praised; 101 means
     * the praise was removed. The caller disabled v, and it is re-enabled on every outcome,
     * including other codes and exceptions.
     */
    private void toCallWebModifyIfPraiseState(final int position, final String momentId, final View v, final ImageView icon, final TextView num){
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsobj;
                try {
                    // The server toggles the state; the reply code tells which way it went.
                    jsobj = BaseDataService.changeDisclosePraiseState(UserInfo.USER_ID, momentId);
                    int code=jsobj.getInt("code");
                     if(code==100){
                            Disclose.sHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    v.setEnabled(true);
                                    // The row may show another entry by now; its views are only
                                    // changed while they still show this position.
                                    if(Integer.valueOf(position).equals(num.getTag())){
                                        // The label is read from the view, so it reflects what the
                                        // user currently sees.
                                        String initNumStr=num.getText().toString();
                                        // The label is capped in text: "9999" plus one shows "1万", and
                                        // "1万" minus one shows "9999". Other labels that are not a
                                        // plain number are kept. mPraiseNumList keeps the exact
                                        // number, for example 9999 becomes 10000.
                                        if(TextUtils.equals("9999",initNumStr)){
                                            num.setText("1万");
                                        }else if(initNumStr.matches("\\d+")){
                                            // For example, a label of "12" becomes "13".
                                            int newNum=Integer.parseInt(initNumStr)+1;
                                            num.setText(newNum+"");
                                        }
                                        icon.setImageResource(R.drawable.praise);
                                    }
                                    mIfPraiseList.set(position,true);
                                    // The stored count is raised separately from the label; an
                                    // empty count counts as 0, so "" becomes "1" and "12" becomes
                                    // "13".
                                    int newNum=(TextUtils.isEmpty(mPraiseNumList.get(position))?0:Integer.parseInt(mPraiseNumList.get(position)))+1;
                                    mPraiseNumList.set(position,newNum+"");
                                }
                            });

                    }else if(code==101){
                         Disclose.sHandler.post(new Runnable() {
                             @Override
                             public void run() {
                                 v.setEnabled(true);
                                 // True only while this row's praise label still carries this
                                 // position as its tag, as set in getView.
                                 boolean shown=Integer.valueOf(position).equals(num.getTag());
                                 // The number to check comes from the label when shown, else from
                                 // the stored count, with empty treated as "0".
                                 String initNumStr=shown?num.getText().toString():(TextUtils.isEmpty(mPraiseNumList.get(position))?"0":mPraiseNumList.get(position));
                                 // A count of "0" is never lowered; in that case neither the icon,
                                 // the flag nor the stored count changes.
                                 if(!TextUtils.equals("0",initNumStr)){
                                     if(shown){
                                         if(TextUtils.equals("1万",initNumStr)){
                                             num.setText("9999");
                                         }else if(initNumStr.matches("\\d+")){
                                             // For example, "13" becomes "12"; the icon switches
                                             // to not praised only for a visible row.
                                             int newNum=Integer.parseInt(initNumStr)-1;
                                             num.setText(newNum+"");
                                         }
                                         icon.setImageResource(R.drawable.not_praise);
                                     }
                                     mIfPraiseList.set(position,false);
                                     // The detail screen hands back its label, which may read "1万".
                                     int newNum=TextUtils.equals("1万",mPraiseNumList.get(position))?9999:Integer.parseInt(mPraiseNumList.get(position))-1;
                                     // The stored count is lowered even when the row is not
                                     // visible, so the next bind shows the new value.
                                     mPraiseNumList.set(position,newNum+"");
                                 }
                             }
                         });
                     }else{
                         Disclose.sHandler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // Any other code leaves the state unchanged and only re-enables
                                 // the button.
                                 v.setEnabled(true);
                             }
                         });
                     }

                } catch (final NetConnectionException e) {
                    Disclose.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
                    Disclose.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Builds each row from mDatas and the parallel lists at the row's position; getCount follows
     * mDatas.size().
     */
    private class MyBaseAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The position itself is the id; rows have no stable id beyond their index.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A new row is inflated only when there is nothing to recycle, and its child views are
            // looked up once and stored in the holder tag.
            if (view == null) {
                view = View.inflate(TheApplication.getContext(), R.layout.item_disclose_tab1, null);
                viewHolder = new ViewHolder();
                viewHolder.mPortrait = (CustomShapeImageView) view.findViewById(R.id.portrait);
                viewHolder.mNickName = (TextView) view.findViewById(R.id.nickName);
                viewHolder.mTime = (TextView) view.findViewById(R.id.time);
                viewHolder.mContent = (TextView) view.findViewById(R.id.content);
                viewHolder.mAddress = (TextView) view.findViewById(R.id.address);
                viewHolder.mImageContainer = (LinearLayout) view.findViewById(R.id.imageContainer);
                viewHolder.mShareNum = (DrawableTextView) view.findViewById(R.id.shareNum);
                viewHolder.mCommentNum = (DrawableTextView) view.findViewById(R.id.commentNum);
                viewHolder.mPraiseIcon = (ImageView) view.findViewById(R.id.praiseIcon);
                viewHolder.mPraiseNum = (TextView) view.findViewById(R.id.praiseNum);
                viewHolder.mClickToShare = (LinearLayout) view.findViewById(R.id.clickToShare);
                viewHolder.mClickToComment = (LinearLayout) view.findViewById(R.id.clickToComment);
                viewHolder.mClickToPraise = (LinearLayout) view.findViewById(R.id.clickToPraise);
                viewHolder.mVideoThumbnail= (ImageView) view.findViewById(R.id.videoThumbnail);
                viewHolder.mVideoImgLayout= (FrameLayout) view.findViewById(R.id.videoImgLayout);
                view.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Rows are recycled, so every listener below is set again on each bind, capturing this
            // position and this map.
            final Map map=(Map)mDatas.get(i);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(getActivity(),DiscloseInfo.class);
                    String momentId=(String) map.get("momentId");
                    intent.putExtra("momentId", momentId);
                    // Started through the activity, so the activity receives the result for
                    // CALL_DETAIL_INFO_REQUEST_CODE.
                    getActivity().startActivityForResult(intent, Disclose.CALL_DETAIL_INFO_REQUEST_CODE);
                    // Recorded after the detail screen starts, so sHandler's reply updates this
                    // row.
                    mClickedItem=i;
                }
            });
            // The comment area opens the same detail screen as a tap on the row and records the
            // same position.
            viewHolder.mClickToComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(getActivity(),DiscloseInfo.class);
                    String momentId=(String) map.get("momentId");
                    intent.putExtra("momentId",momentId);
                    getActivity().startActivityForResult(intent,Disclose.CALL_DETAIL_INFO_REQUEST_CODE);
                    mClickedItem=i;
                }
            });
            // A final copy of the holder so the praise listener can hand its icon and label to the
            // server call.
            final ViewHolder holder=viewHolder;
            viewHolder.mClickToPraise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A logged-out user is offered the login screen instead of a server call; "否"
                    // just closes the dialog.
                    if(TextUtils.isEmpty(UserInfo.USER_ID)){
                        new AlertDialog.Builder(getActivity())
                                .setTitle("提示")
                                .setMessage("登录后可点赞，是否去登录?")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent=new Intent(getActivity(),LoginAndRegister.class);
                                        // The flag is passed to the login screen; its meaning is
                                        // decided there.
                                        intent.putExtra("ifCanReturn",true);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("否", null)
                                .show();
                    }else {
                        // The button stays disabled until the request ends, which blocks repeat
                        // taps on one row while a toggle is in flight; every outcome re-enables
                        // it.
                        v.setEnabled(false);
                        String momentId = (String) map.get("momentId");
                        toCallWebModifyIfPraiseState(i, momentId, v, holder.mPraiseIcon, holder.mPraiseNum);
                    }
                }
            });
            // Each post map must carry shareImg, shareTitle and shareIntroduce, since toString is
            // called on them directly.
            final String shareImg = map.get("shareImg").toString();
            final String shareTitle = map.get("shareTitle").toString();
            final String shareIntroduce = map.get("shareIntroduce").toString();
            viewHolder.mClickToShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared link is the same fixed service path for every post; only the
                    // image, title and text vary.
                    showShareBoard(shareImg, shareTitle, shareIntroduce, Define.BASEURL + "ChangjiService/system/jumpXz.do");
                }
            });
            String iconName = (String) map.get("icon");
            if (!TextUtils.isEmpty(iconName)) {
                // Avatar names are relative; the image base address is prepended, and a missing
                // name shows the default portrait.
                String headImg = Define.BASE_IMG_ADDR+iconName;
                ImageLoader.getInstance().displayImage(headImg,viewHolder.mPortrait, Define.getDisplayImageOptions());
            } else {
                viewHolder.mPortrait.setImageResource(R.drawable.default_portrait);
            }
            String userName = (String) map.get("userName");
            // 是否满足为手机号的规则
            if (userName.matches("[0-9]+") && userName.length() >= 11) {
                // All-digit names of at least 11 characters are masked: "12345678901" gives "123"
                // plus "***" plus "8901", and any digits past the eleventh are dropped.
                String user = userName.substring(0, 3);
                String phone = userName.substring(7, 11);
                String result = user + "***" + phone;
                viewHolder.mNickName.setText(result);
            } else {
                viewHolder.mNickName.setText(userName);
            }
            String createDate = (String) map.get("createDate");
            viewHolder.mTime.setText(createDate);
            String content = (String) map.get("content");
            viewHolder.mContent.setText(content);
            String address = (String) map.get("address");
            // A null or empty address shows a fixed placeholder text.
            if(TextUtils.isEmpty(address)){
                viewHolder.mAddress.setText("无定位信息");
            }else{
                viewHolder.mAddress.setText(address);
            }
            // The size guard keeps an empty list from being indexed; once filled, the list has an
            // entry for index i.
            if (mCommentNumList.size() > 0) {
                String commentNum = mCommentNumList.get(i);
                if (!TextUtils.isEmpty(commentNum)) {
                    viewHolder.mCommentNum.setText(commentNum);
                } else {
                    viewHolder.mCommentNum.setText("0");
                }
            }
            //点赞功能
            viewHolder.mPraiseNum.setTag(i);
            // The praise label now carries position i as its tag, which
            // toCallWebModifyIfPraiseState compares before changing a recycled row.
            if (mPraiseNumList.size() > 0) {
                String praiseNum = mPraiseNumList.get(i);
                if (!TextUtils.isEmpty(praiseNum)) {
                    viewHolder.mPraiseNum.setText(praiseNum);
                } else {
                    viewHolder.mPraiseNum.setText("0");
                }
            }
            if (mIfPraiseList.size() > 0) {
                // The flag picks the praised or not-praised icon; rows with no flags keep whatever
                // icon the recycled view had.
                if (mIfPraiseList.get(i).equals(false)) {
                    viewHolder.mPraiseIcon.setImageResource(R.drawable.not_praise);
                    mIfPraiseList.set(i,false);
                }else if (mIfPraiseList.get(i).equals(true)) {
                    viewHolder.mPraiseIcon.setImageResource(R.drawable.praise);
                    mIfPraiseList.set(i,true);
                }
            }
            final String video = (String) map.get("video");
            final String videoImg = (String) map.get("videoImg");
            // A post with a video shows only its thumbnail frame, and tapping it opens the player
            // with the full URL; otherwise its images are shown.
            if (!TextUtils.isEmpty(video)) {
                final String url = Define.BASE_IMG_ADDR + video;
                // This is where mVideoUrls gets its value, replacing the null placeholder added at
                // load time.
                mVideoUrls.set(i, url);
                viewHolder.mVideoImgLayout.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + videoImg,viewHolder.mVideoThumbnail,Define.getDisplayImageOptions());
                viewHolder.mVideoImgLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ShowVideo.class);
                        intent.putExtra("videoPath", url);
                        intent.putExtra("isUrl", true);
                        startActivity(intent);
                    }
                });
                // The image strip is hidden so a recycled row does not show images from another
                // post.
                viewHolder.mImageContainer.setVisibility(View.GONE);
            } else {
                    viewHolder.mVideoImgLayout.setVisibility(View.GONE);
                    List imgsList = (List) map.get("imgList");
                    if (imgsList.size() > 0) {
                        viewHolder.mImageContainer.setVisibility(View.VISIBLE);
                        // Old image views from a recycled row are removed before new ones are
                        // added.
                        viewHolder.mImageContainer.removeAllViews();
                        // At most three thumbnails are shown even when the post has more images.
                        for (int imgSrcI = 0; imgSrcI < imgsList.size() && imgSrcI < 3; imgSrcI++) {
                            final ImageView imageView = new ImageView(getActivity());
                            final int finalI = imgSrcI;
                            //为imageView绑定一个OnClick事件;使查看大图功能在拖动图片等大图功能生效
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent toLookBigTitleImg = new Intent(getActivity(), ImagePagerActivity.class);
                                    toLookBigTitleImg.putExtra("image_index", finalI);
                                    // The pager gets all of the post's URLs, not just the visible
                                    // three. For example, with five images, tapping the second
                                    // thumbnail sends index 1 and an array of five URLs.
                                    toLookBigTitleImg.putExtra("image_urls", mSingleItemAllImgUrlsList.get(i));
                                    //连网请求
                                    toLookBigTitleImg.putExtra("isLocal", false);
                                    startActivity(toLookBigTitleImg);
                                }
                            });
                            // Each thumbnail is a third of the screen width with a 5 dp right
                            // margin, so three of them together are slightly wider than the
                            // screen.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(TheApplication.screenWidth / 3, ViewGroup.LayoutParams.MATCH_PARENT);
                            params.rightMargin = TheApplication.getPxFromDp(5.0f);
                            imageView.setLayoutParams(params);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + ((Map) imgsList.get(imgSrcI)).get("img"), imageView, Define.getDisplayImageOptions());
                            viewHolder.mImageContainer.addView(imageView);
                        }
                    } else {
                        viewHolder.mImageContainer.setVisibility(View.GONE);
                    }
            }

            // The share label is always cleared; no share count is shown.
            viewHolder.mShareNum.setText("");
            return view;
        }
        /**
         * Caches one row's child views so recycled rows skip findViewById.
         */
        class ViewHolder {
            private CustomShapeImageView mPortrait;
            private TextView mNickName;
            private TextView mTime;
            private TextView mContent;
            private TextView mAddress;
            private LinearLayout mImageContainer;
            private DrawableTextView mShareNum;
            private DrawableTextView mCommentNum;
            private ImageView mPraiseIcon;
            private TextView mPraiseNum;
            private LinearLayout mClickToShare;
            private LinearLayout mClickToComment;
            private LinearLayout mClickToPraise;
            private ImageView mVideoThumbnail;
            private FrameLayout mVideoImgLayout;
         }
        }
}
