/*
 * Shows a paged feed of posts that can be pulled down to refresh and pulled up to load more, with
 * each post's images or video, comment and praise counts, a praise toggle and a share panel.
 * Pulling down runs init, which reloads page 1 and rebuilds mData along with parallel per-post
 * lists (video URLs, full image URL arrays, praise flags, praise and comment counts) that share
 * mData's indexes. Pulling up runs addData, which appends the next page to all of them. Each
 * server call runs on a new thread, and every list or view change is posted to
 * PublicBenefit.sHandler rather than made on that thread. MyBaseAdapter binds each row by position
 * from these lists, and a praise tap sends a toggle request whose answer updates both the visible
 * row and the cached lists.
 */
package com.belvaren.zscj.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

/**
 * Expects fragment_new_shuoshuo to contain R.id.refresher and R.id.listView, and starts loading
 * the feed as soon as its view is created.
 */
public class NewShuoShuo extends Fragment {

    /**
     * Root of the inflated layout, kept as the anchor view that the share panel is shown against.
     */
    private View mParentView;
    private PullToRefreshLayout mRefresher;
    private PullableListView mListView;

    /**
     * One Map per post, parsed from the server's "results" array; a post's index here is the
     * position used by every parallel list below and by the adapter.
     */
    private List mData;
    private MyBaseAdapter mBaseAdapter;
    /**
     * Page last requested: init resets it to 1, and addData raises it before its request and
     * lowers it again when that request fails.
     */
    private int mPage;

    /**
     * One entry per post, added as null when data arrives and filled in by getView only when a
     * post with a video is bound.
     */
    private List<String> mVideoUrls;
    /**
     * One array per post with every image URL (BASE_IMG_ADDR plus each img value), handed whole to
     * the image pager even though a row shows at most three thumbnails.
     */
    private List<String[]> mSingleItemAllImgUrlsList;
    /**
     * Comment counts as the server sent them; a null or empty entry is shown as "0".
     */
    private List<String> mCommentNumList;
    /**
     * Praise counts as strings, changed locally after each successful praise toggle so that a
     * rebound row shows the new count.
     */
    private List<String> mPraiseNumList;
    /**
     * Praise flag per post: true when the server's isLiked was "red", false for any other value.
     */
    public List<Boolean> mIfPraiseList;

    /**
     * Request code used when a post's detail screen (DiscloseInfo) is opened.
     */
    public static final int CALL_DETAIL_INFO_REQUEST_CODE = 11;
    /**
     * Position of the post most recently opened from its row or its comment button.
     */
    public int mClickedItem;

    /**
     * Must run before any load, because init and addData append to these lists and the adapter
     * reads them; creating fresh lists here also drops any data held for an earlier view.
     */
    private void assignViews(View view) {
        mVideoUrls = new ArrayList<>();
        mSingleItemAllImgUrlsList = new ArrayList<>();
        mCommentNumList = new ArrayList<>();
        mPraiseNumList = new ArrayList<>();
        mIfPraiseList = new ArrayList<>();

        mRefresher = (PullToRefreshLayout) view.findViewById(R.id.refresher);
        // Pull-down and pull-up gestures reach init and addData through MyListener.
        mRefresher.setOnRefreshListener(new MyListener());

        mListView = (PullableListView) view.findViewById(R.id.listView);
        // mData is created before the adapter is attached, since getCount reads its size.
        mData = new ArrayList();
        mBaseAdapter = new MyBaseAdapter();
        mListView.setAdapter(mBaseAdapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_new_shuoshuo, container, false);
        // Stored before the share panel can be opened, since showShareBoard anchors the popup to
        // this view.
        mParentView = view;
        // The image loader is configured before any row is bound, because getView calls
        // ImageLoader.getInstance() for every portrait and thumbnail.
        Define.initImageLoader(getActivity());
        assignViews(view);
        // Starts a refresh as soon as the view exists, so the first page is requested without the
        // user pulling.
        mRefresher.autoRefresh();
        return view;
    }

    /**
     * One listener shared by every share target; each outcome shows a toast that names the
     * platform it came from.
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
            // The throwable may be null, so its message is logged only when one is present.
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
     * Builds a new bottom panel on every call. Each platform button shares the same fixed link,
     * text, image and title through ShareAction with umShareListener and then dismisses the panel,
     * so the panel closes right after share() is called rather than when sharing finishes.
     */
    private void showShareBoard() {
        // Declared final so the click listeners below can dismiss it.
        final PopupWindow popupWindow = new PopupWindow(getActivity());
        // Inflated with the application context and no parent; the popup supplies the layout size
        // below.
        View contentView = View.inflate(TheApplication.getContext(), R.layout.share_popupwindow_view, null);

        LinearLayout _wx = (LinearLayout) contentView.findViewById(R.id.wx);
        _wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ShareAction is built against the host activity, which the share library uses to
                // launch the target platform.
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN)
                        .withTargetUrl("http://www.news-portal.example/index.php?m=content&c=index&a=lists&catid=407")
                        .withText("测试：新疆全面实施个体工商户“两证整合”登记改革")
                        .withMedia(new UMImage(getActivity(), "http://file27.mafengwo.net/M00/B8/C4/wKgB6lRHWd-AaMzoAA5zTgeLm9o61.jpeg"))
                        .withTitle("测试：掌上昌吉")
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });

        LinearLayout _wxcircle = (LinearLayout) contentView.findViewById(R.id.wxcircle);
        _wxcircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .withTargetUrl("http://www.news-portal.example/index.php?m=content&c=index&a=lists&catid=407")
                        .withText("测试：新疆全面实施个体工商户“两证整合”登记改革")
                        .withMedia(new UMImage(getActivity(), "http://file27.mafengwo.net/M00/B8/C4/wKgB6lRHWd-AaMzoAA5zTgeLm9o61.jpeg"))
                        .withTitle("测试：掌上昌吉")
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });

        LinearLayout _qq = (LinearLayout) contentView.findViewById(R.id.qq);
        _qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QQ)
                        .withTargetUrl("http://www.news-portal.example/index.php?m=content&c=index&a=lists&catid=407")
                        .withText("测试：新疆全面实施个体工商户“两证整合”登记改革")
                        .withMedia(new UMImage(getActivity(), "http://file27.mafengwo.net/M00/B8/C4/wKgB6lRHWd-AaMzoAA5zTgeLm9o61.jpeg"))
                        .withTitle("测试：掌上昌吉")
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });

        LinearLayout _sina = (LinearLayout) contentView.findViewById(R.id.sina);
        _sina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.SINA)
                        .withTargetUrl("http://www.news-portal.example/index.php?m=content&c=index&a=lists&catid=407")
                        .withText("测试：新疆全面实施个体工商户“两证整合”登记改革")
                        .withMedia(new UMImage(getActivity(), "http://file27.mafengwo.net/M00/B8/C4/wKgB6lRHWd-AaMzoAA5zTgeLm9o61.jpeg"))
                        .withTitle("测试：掌上昌吉")
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });

        LinearLayout _tencent = (LinearLayout) contentView.findViewById(R.id.tencent);
        _tencent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.TENCENT)
                        .withTargetUrl("http://www.news-portal.example/index.php?m=content&c=index&a=lists&catid=407")
                        .withText("测试：新疆全面实施个体工商户“两证整合”登记改革")
                        .withMedia(new UMImage(getActivity(), "http://file27.mafengwo.net/M00/B8/C4/wKgB6lRHWd-AaMzoAA5zTgeLm9o61.jpeg"))
                        .withTitle("测试：掌上昌吉")
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });

        LinearLayout _qzone = (LinearLayout) contentView.findViewById(R.id.qzone);
        _qzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QZONE)
                        .withTargetUrl("http://www.news-portal.example/index.php?m=content&c=index&a=lists&catid=407")
                        .withText("测试：新疆全面实施个体工商户“两证整合”登记改革")
                        .withMedia(new UMImage(getActivity(), "http://file27.mafengwo.net/M00/B8/C4/wKgB6lRHWd-AaMzoAA5zTgeLm9o61.jpeg"))
                        .withTitle("测试：掌上昌吉")
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });

        LinearLayout _renren = (LinearLayout) contentView.findViewById(R.id.renren);
        _renren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.RENREN)
                        .withTargetUrl("http://www.news-portal.example/index.php?m=content&c=index&a=lists&catid=407")
                        .withText("测试：新疆全面实施个体工商户“两证整合”登记改革")
                        .withMedia(new UMImage(getActivity(), "http://file27.mafengwo.net/M00/B8/C4/wKgB6lRHWd-AaMzoAA5zTgeLm9o61.jpeg"))
                        .withTitle("测试：掌上昌吉")
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });

        // The copy button shares nothing through ShareAction; it only puts the same link on the
        // clipboard.
        LinearLayout _copyLink = (LinearLayout) contentView.findViewById(R.id.copy_link);
        _copyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared link is copied, and then the toast is shown and the panel closed.
                ClipboardManager clip = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                // The clip is stored as plain text with the label "link".
                clip.setPrimaryClip(ClipData.newPlainText("link", "http://www.news-portal.example/index.php?m=content&c=index&a=lists&catid=407"));
                Toast.makeText(TheApplication.getContext(), "已复制链接", Toast.LENGTH_SHORT).show();
                popupWindow.dismiss();
            }
        });

        // Cancel only closes the panel, so no share callback or toast follows.
        TextView _cancelShare = (TextView) contentView.findViewById(R.id.cancelShare);
        _cancelShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        popupWindow.setContentView(contentView);
        // Full screen width and only as tall as its content, so it sits as a strip at the bottom.
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popupWindowAnimation);
        // A non-null background together with outside-touchable lets a tap outside the panel
        // dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // Focusable lets the popup take key input, so the back key closes it instead of reaching
        // the activity.
        popupWindow.setFocusable(true);
        // Shown in mParentView's window, pinned to the bottom and centred, with no offset.
        popupWindow.showAtLocation(mParentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Toggles the praise state of one item on the server and, on success, updates that row's icon,
     * visible count and the cached lists at position. Code 100 means the item is now praised and
     * 101 means the praise was removed; any other code leaves the UI untouched apart from
     * re-enabling the praise button, which happens on every outcome. The views are
     * passed in directly, so they must still belong to this row when the result arrives.
     */
    private void toCallWebModifyIfPraiseState(final int position, final String momentId, final View v, final ImageView icon, final TextView num) {
        // A new thread is started for each tap; the caller disables the praise button first, so
        // this row cannot send a second request until this one ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the user id and momentId are sent; the server decides whether this call
                    // adds or removes the praise, and its code says which.
                    JSONObject jsonObject = BaseDataService.changeDisclosePraiseState(UserInfo.USER_ID, momentId);
                    int code = jsonObject.getInt("code");
                    if (code == 100) {//点赞成功
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Re-enabled here and again by the finally block; enabling twice
                                // has no further effect.
                                v.setEnabled(true);
                                // The row may show another entry by now; its views are only
                                // changed while they still show this position.
                                if (Integer.valueOf(position).equals(num.getTag())) {
                                    String initNumStr = num.getText().toString();
                                    // A count of "9999" is shown in its abbreviated form once it
                                    // grows by one.
                                    if (TextUtils.equals("9999", initNumStr)) {
                                        num.setText("1万");
                                    } else if (initNumStr.matches("\\d+")) {
                                        // A plain number goes up by one, for example "41" becomes
                                        // 42; other text, such as "1万", is kept.
                                        int newNum = Integer.parseInt(initNumStr) + 1;
                                        num.setText("" + newNum);
                                    }
                                    icon.setImageResource(R.drawable.praise);
                                }
                                // The cached flag and count are updated even when the row now
                                // shows another post, so this post is drawn correctly when it is
                                // next bound.
                                mIfPraiseList.set(position, true);

                                // A null or empty cached count is treated as 0: an empty count
                                // becomes "1", and "12" becomes "13".
                                int newNum = (TextUtils.isEmpty(mPraiseNumList.get(position)) ? 0 : Integer.parseInt(mPraiseNumList.get(position))) + 1;
                                mPraiseNumList.set(position, "" + newNum);
                            }
                        });
                    } else if (code == 101) {//取消点赞成功
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                v.setEnabled(true);
                                // True only while the row's count view still carries this position
                                // as its tag, which getView resets on every bind.
                                boolean shown = Integer.valueOf(position).equals(num.getTag());
                                // If the row now shows another post, the cached count is used as
                                // the starting value instead, with an empty value read as "0".
                                String initNumStr = shown ? num.getText().toString() : (TextUtils.isEmpty(mPraiseNumList.get(position)) ? "0" : mPraiseNumList.get(position));
                                // When the count is already "0", nothing is changed, so no
                                // negative count is shown and the flag stays as it was.
                                if (!TextUtils.equals("0", initNumStr)) {
                                    if (shown) {
                                        // The abbreviated form goes back to "9999" on removal,
                                        // mirroring the step up from 9999.
                                        if (TextUtils.equals("1万", initNumStr)) {
                                            num.setText("9999");
                                        } else if (initNumStr.matches("\\d+")) {
                                            int newNum = Integer.parseInt(initNumStr) - 1;
                                            num.setText("" + newNum);
                                        }
                                        // The icon is swapped only on the row that still shows
                                        // this post.
                                        icon.setImageResource(R.drawable.not_praise);
                                    }
                                    mIfPraiseList.set(position, false);

                                    // The cached count is lowered apart from the visible text; for
                                    // example, a cached "5" becomes "4" even when the row shows
                                    // another post.
                                    int newNum = Integer.parseInt(mPraiseNumList.get(position)) - 1;
                                    mPraiseNumList.set(position, "" + newNum);
                                }
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    // Network and parse failures are reported with a toast from the main thread;
                    // nothing is rolled back here, and the finally block re-enables the button.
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
                    // Runs for every outcome, including codes other than 100 and 101, so the
                    // praise button never stays disabled.
                    PublicBenefit.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reloads the feed from page 1 with 8 posts per page. On code 100 it replaces mData and
     * rebuilds every parallel list; any other code or a failure keeps the current data and only
     * ends the refresh animation.
     */
    private void init() {
        mPage = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Page and page size are sent as strings; the request runs on this worker
                    // thread, never on the handler's.
                    JSONObject jsobj = BaseDataService.getShuoShuo(UserInfo.USER_ID, "" + mPage, "8", String.valueOf(1));
                    int code = jsobj.getInt("code");
                    if (code == 100) {
                        // Parsed on the worker thread; only the posted runnable touches the lists
                        // and the adapter.
                        final List list = JsonUtils.parseJsonArray(jsobj
                                .getJSONArray("results"));
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // All parallel lists are cleared together with mData below, so no
                                // stale entry shifts the indexes of the new posts.
                                mPraiseNumList.clear();
                                mCommentNumList.clear();
                                mIfPraiseList.clear();
                                mSingleItemAllImgUrlsList.clear();
                                mVideoUrls.clear();

                                int i;
                                for (i = 0; i < list.size(); i++) {
                                    Map map = (Map) list.get(i);

                                    // A null placeholder keeps mVideoUrls at one entry per post
                                    // until getView records the real URL.
                                    mVideoUrls.add(null);

                                    // Each post is expected to carry an imgList array; an empty
                                    // one yields a zero-length URL array.
                                    List l1 = (List) map.get("imgList");
                                    String[] strs = new String[l1.size()];
                                    for (int i1 = 0; i1 < l1.size(); i1++) {
                                        Map map1 = (Map) l1.get(i1);
                                        // Each URL is BASE_IMG_ADDR followed by the post's img
                                        // value, the same form getView uses for thumbnails.
                                        String url = Define.BASE_IMG_ADDR + map1.get("img");
                                        strs[i1] = url;
                                    }
                                    mSingleItemAllImgUrlsList.add(strs);
                                }

                                // mData is swapped only once the image and video lists match the
                                // new page, so the adapter never sees a post without its entries.
                                mData.clear();
                                mData.addAll(list);
                                // The praise state is true only when isLiked is "red"; any other
                                // value adds false, so the flags stay aligned with mData.
                                for (i = 0; i < mData.size(); i++) {
                                    Map map = (Map) mData.get(i);
                                    String isLiked = (String) map.get("isLiked");
                                    if (!TextUtils.equals("red", isLiked)) {
                                        mIfPraiseList.add(false);
                                    } else {
                                        mIfPraiseList.add(true);
                                    }

                                    mPraiseNumList.add((String) map.get("likeNum"));
                                    mCommentNumList.add((String) map.get("commentNum"));
                                }
                                // Notified only after all lists are filled, so the rows bound by
                                // this call read complete data.
                                mBaseAdapter.notifyDataSetChanged();
                                // Ends the pull-to-refresh animation; other codes and failures
                                // end it below.
                                mRefresher.refreshFinish(0);
                            }
                        });
                    } else {
                        // Any code other than 100 keeps the current feed on screen and only stops
                        // the refresh.
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRefresher.refreshFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    // Network failures show a toast and end the refresh; the data shown before the
                    // pull stays.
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
        }).start();
    }

    /**
     * Loads the next page of 8 items and appends it to mData. The page number is advanced before
     * the request starts, so the background thread reads the new value, and lowered again if the
     * request fails.
     */
    private void addData() {
        // Raised on the calling thread before the worker starts, so the request below asks for the
        // new page.
        mPage++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same request as init apart from the page number.
                    JSONObject jsobj = BaseDataService.getShuoShuo(UserInfo.USER_ID, "" + mPage, "8", String.valueOf(1));
                    int code = jsobj.getInt("code");
                    if (code == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj
                                .getJSONArray("results"));
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The per-item lists grow with mData, as in init, so indexes stay aligned.
                                for (int i = 0; i < list.size(); i++) {
                                    Map map = (Map) list.get(i);
                                    mVideoUrls.add(null);
                                    List l1 = (List) map.get("imgList");
                                    String[] strs = new String[l1.size()];
                                    for (int i1 = 0; i1 < l1.size(); i1++) {
                                        strs[i1] = Define.BASE_IMG_ADDR + ((Map) l1.get(i1)).get("img");
                                    }
                                    mSingleItemAllImgUrlsList.add(strs);
                                    // Same rule as init: only "red" counts as praised.
                                    mIfPraiseList.add(TextUtils.equals("red", (String) map.get("isLiked")));
                                    mPraiseNumList.add((String) map.get("likeNum"));
                                    mCommentNumList.add((String) map.get("commentNum"));
                                }
                                // Appended after the parallel lists have grown, so the list sizes
                                // match mData again before the adapter is notified.
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                // Ends the load-more state of the refresh layout.
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The page is restored so the next pull-up asks for the same page
                                // again; for example, if page 3 fails, mPage goes back to 2 and
                                // the next load-more requests 3.
                                mPage--;
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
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
        }).start();
    }

    /**
     * Pull-down reloads from the first page; pull-up appends the next page.
     */
    private class MyListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            init();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            addData();
        }
    }

    /**
     * Binds each row straight from mData and the parallel lists by position.
     */
    private class MyBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows read mData directly; this returns null for every position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                // A new row is inflated only when the list has no recycled view to reuse.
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
                viewHolder.mVideoThumbnail = (ImageView) view.findViewById(R.id.videoThumbnail);
                viewHolder.mVideoImgLayout = (FrameLayout) view.findViewById(R.id.videoImgLayout);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Captured as final so the click listeners below act on the post bound by this call.
            final Map map = (Map) mData.get(position);

            // The whole row opens the detail screen through the host activity's
            // startActivityForResult, so its result is delivered to the activity.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), DiscloseInfo.class);
                    String momentId = (String) map.get("momentId");
                    intent.putExtra("momentId", momentId);
                    getActivity().startActivityForResult(intent, CALL_DETAIL_INFO_REQUEST_CODE);
                    // Set right after the launch call; the detail screen starts later, so the
                    // value is in place before any result returns.
                    mClickedItem = position;
                }
            });

            // The comment button uses the fragment's own startActivityForResult, so its result is
            // routed through the activity to this fragment.
            viewHolder.mClickToComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), DiscloseInfo.class);
                    intent.putExtra("momentId", (String) map.get("momentId"));
                    startActivityForResult(intent, CALL_DETAIL_INFO_REQUEST_CODE);
                    mClickedItem = position;
                }
            });

            // Final copy so the praise listener can reach this row's icon and count views.
            final ViewHolder holder = viewHolder;
            viewHolder.mClickToPraise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // An empty USER_ID is treated as logged out: a dialog offers the login screen,
                    // launched with "ifCanReturn" set to true, and no request is sent.
                    if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("提示")
                                .setMessage("登录后可点赞，是否去登录?")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                        intent.putExtra("ifCanReturn", true);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("否", null).show();
                    } else {
                        // Disabled until the request ends; toCallWebModifyIfPraiseState turns it
                        // back on.
                        view.setEnabled(false);
                        String momentId = (String) map.get("momentId");
                        // The row's own icon and count views are passed along; the tag set on the
                        // count view below lets the result tell whether this row still shows the
                        // post.
                        toCallWebModifyIfPraiseState(position, momentId, view, holder.mPraiseIcon, holder.mPraiseNum);
                    }
                }
            });

            viewHolder.mClickToShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showShareBoard();
                }
            });

            // Portrait URL is BASE_IMG_ADDR followed by the post's icon value.
            String imgPath = Define.BASE_IMG_ADDR + map.get("icon");
            ImageLoader.getInstance().displayImage(imgPath, viewHolder.mPortrait, Define.getDisplayImageOptions());
            String userName = (String) map.get("userName");
            viewHolder.mNickName.setText(userName);
            String createDate = (String) map.get("createDate");
            viewHolder.mTime.setText(createDate);
            String content = (String) map.get("content");
            viewHolder.mContent.setText(content);
            String address = (String) map.get("address");
            // A null or empty address shows a fixed placeholder text instead.
            if (TextUtils.isEmpty(address)) {
                viewHolder.mAddress.setText("无定位信息");
            } else {
                viewHolder.mAddress.setText(address);
            }

            // When the list has no entry for this position, the text from the recycled row is left
            // as it was.
            if (mCommentNumList.size() > 0 && mCommentNumList.size() > position) {
                String commentNum = mCommentNumList.get(position);
                if (!TextUtils.isEmpty(commentNum)) {
                    viewHolder.mCommentNum.setText(commentNum);
                } else {
                    viewHolder.mCommentNum.setText("0");
                }
            }
            // The count view is tagged with the bound position on every bind, which is what
            // toCallWebModifyIfPraiseState checks before it edits the row.
            viewHolder.mPraiseNum.setTag(position);
            if (mPraiseNumList.size() > 0 && mPraiseNumList.size() > position) {
                String praiseNum = mPraiseNumList.get(position);
                if (!TextUtils.isEmpty(praiseNum)) {
                    viewHolder.mPraiseNum.setText(praiseNum);
                } else {
                    viewHolder.mPraiseNum.setText("0");
                }
            }

            // Both branches set the icon, so a recycled row's icon is always overwritten when a
            // flag exists for this position.
            if (mIfPraiseList.size() > 0 && mIfPraiseList.size() > position) {
                if (!mIfPraiseList.get(position)) {
                    viewHolder.mPraiseIcon.setImageResource(R.drawable.not_praise);
                    mIfPraiseList.set(position, false);
                } else if (mIfPraiseList.get(position)) {
                    viewHolder.mPraiseIcon.setImageResource(R.drawable.praise);
                    mIfPraiseList.set(position, true);
                }
            }


            // A post with a video shows only its thumbnail and hides the image strip, even if it
            // also has images.
            String video = (String) map.get("video");
            String videoImg = (String) map.get("videoImg");
            if (!TextUtils.isEmpty(video)) {
                final String url = Define.BASE_IMG_ADDR + video;
                // The URL is recorded only once the list has an entry at this position.
                if (mVideoUrls.size() > position) {
                    mVideoUrls.set(position, url);
                }
                viewHolder.mVideoImgLayout.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + videoImg, viewHolder.mVideoThumbnail, Define.getDisplayImageOptions());
                // The listener is replaced on every bind, so a recycled row plays the video of the
                // post it now shows.
                viewHolder.mVideoImgLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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

                // Here imgList must be present; an empty list hides the strip.
                if (imgsList.size() > 0) {
                    viewHolder.mImageContainer.setVisibility(View.VISIBLE);
                    // Thumbnails from the recycled row are removed before new ones are added.
                    viewHolder.mImageContainer.removeAllViews();

                    // at most three thumbnails per item
                    for (int i = 0; i < imgsList.size(); i++) {
                        // Only the first three images get thumbnails; with five images, indexes 0
                        // to 2 are shown, and tapping index 1 opens the pager at 1 with all five
                        // URLs.
                        if (i >= 3) {
                            break;
                        }

                        ImageView imageView = new ImageView(getActivity());
                        // Final copy of the index for the click listener, which passes it as
                        // "image_index".
                        final int finalI = i;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent toLookBigTitleImg = new Intent(getActivity(), ImagePagerActivity.class);
                                toLookBigTitleImg.putExtra("image_index", finalI);
                                toLookBigTitleImg.putExtra("image_urls", mSingleItemAllImgUrlsList.get(position));
                                toLookBigTitleImg.putExtra("isLocal", false);
                                startActivity(toLookBigTitleImg);
                            }
                        });
                        // Each thumbnail is a third of TheApplication.screenWidth wide and as tall
                        // as the strip, with a 5dp right margin converted to pixels.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(TheApplication.screenWidth / 3, ViewGroup.LayoutParams.MATCH_PARENT);
                        params.rightMargin = TheApplication.getPxFromDp(5);
                        imageView.setLayoutParams(params);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + ((Map) imgsList.get(i)).get("img"), imageView, Define.getDisplayImageOptions());
                        viewHolder.mImageContainer.addView(imageView);
                    }
                } else {
                    viewHolder.mImageContainer.setVisibility(View.GONE);
                }
            }

            // The share count is always shown as empty text.
            viewHolder.mShareNum.setText("");

            return view;
        }

        /**
         * Holds the row's subviews, found once when the row is inflated and reused on every later
         * bind.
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
            private FrameLayout mVideoImgLayout;
            private ImageView mVideoThumbnail;
        }
    }
}
