/*
 * Shows one category's items in a pull-to-refresh list, fetched from BaseDataService a page of 8
 * at a time, and lets each row open ShowVideo or a share popup. A refresh, including the first one
 * started by autoRefresh, calls getListData, which goes back to page 1 and replaces the list. A
 * load-more calls addListData, which moves to the next page and appends to it. Both run their
 * request on a new Thread and pass the parsed rows back through Main.sHandler, where the list, the
 * adapter and the refresh layout are updated. The share popup hands the row's video URL, image and
 * title to a Umeng ShareAction for the chosen platform, and onActivityResult passes results on to
 * UMShareAPI.
 */
package com.belvaren.zscj.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.ShowVideo;
import com.belvaren.zscj.activities.Main;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.belvaren.zscj.views.pull2refresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The arguments bundle must hold a String under "categoryId". That value picks the list asked of
 * the server and, when it equals "1", also makes every row show its share button and duration.
 */
public class LiveSingleTab_News extends Fragment {
    private PullToRefreshLayout mRefreshLayout;
    private PullableListView mListView;
    /**
     * Rows are maps parsed from the server's "results" array. After creation they are changed only
     * inside Runnables posted to Main.sHandler, right next to notifyDataSetChanged, so the adapter
     * always redraws after each change.
     */
    private List<Map> mListData;
    private MyBaseAdapter mListViewAdapter;
    private String mCategoryId;
    /**
     * Last page requested, starting at 1. getListData sets it back to 1, addListData raises it
     * before asking, and loadMoreFailed lowers it again when that page did not arrive.
     */
    private int mPage = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_single_of_news, container, false);
        mRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refresher);
        // Set before autoRefresh is called below, so a refresh started there already finds this
        // listener.
        mRefreshLayout.setOnRefreshListener(new RefrashListener());

        mListData = new ArrayList<>();
        // getArguments() must not be null, and the value must be a String, or this line throws.
        mCategoryId = (String) getArguments().get("categoryId");
        mListView = (PullableListView) view.findViewById(R.id.listView);
        mListViewAdapter = new MyBaseAdapter();
        mListView.setAdapter(mListViewAdapter);

        // Called last, once the list and the adapter exist, so the first load has somewhere to put
        // its rows.
        mRefreshLayout.autoRefresh();
        return view;
    }

    /**
     * Links the layout's two gestures to the two loaders. A refresh reloads from page 1, and a
     * load-more appends the next page.
     */
    class RefrashListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            getListData(mCategoryId);
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            addListData(mCategoryId);
        }
    }

    /**
     * Reloads the first page of categoryId and, on code 100, replaces the whole list with it. Each
     * of the four handled outcomes (code 100, any other code, NetConnectionException,
     * JSONException) ends with refreshFinish posted to Main.sHandler, so the refresh indicator is
     * closed in each of them.
     */
    private void getListData(final String categoryId) {
        // Set back on the calling thread before the worker starts. The request then asks for page
        // 1, and the next load-more asks for page 2.
        mPage = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsobj = null;
                try {

                    // The page size of 8 is fixed and sent, like the page number, as a string.
                    // addListData sends the same size, so its pages follow on from this one.
                    jsobj = BaseDataService.getLiveList(categoryId, "" + mPage, 8 + "");

                    int code = jsobj.getInt("code");
                    // Only code 100 updates the list; any other code only ends the refresh.
                    if (code == 100) {
                        // Parsed on the worker thread, so the posted Runnable only swaps the rows
                        // and redraws.
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // clear and then addAll replace the rows instead of appending.
                                // After several load-mores, a refresh therefore drops back to the
                                // rows of page 1 alone.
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
                    // On a network or JSON error a toast is shown and the refresh is finished.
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
     * Undoes the raise from addListData and closes the load-more indicator, both on Main.sHandler.
     * The page is stepped back only if mPage still equals the page that failed. For example, a
     * load-more for page 3 fails, mPage goes from 3 to 2, and the next load-more asks for 3 again.
     * If a refresh has set mPage to 1 in the meantime, 1 is not 3, so mPage stays 1.
     */
    private void loadMoreFailed(final int page) {
        Main.sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPage == page) {
                    mPage--;
                }
                mRefreshLayout.loadmoreFinish(0);
            }
        });
    }

    private void addListData(final String categoryId) {
        // The page is advanced before the request and stepped back when the request fails
        // or returns a code other than 100, so the next load-more asks for the same page again.
        mPage++;
        // A copy of the page taken now. The request and any later loadMoreFailed then refer to
        // this page, even if a refresh or another load-more changes mPage before the worker runs.
        final int page = mPage;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsobj = null;
                try {

                    jsobj = BaseDataService.getLiveList(categoryId, "" + page, 8 + "");

                    int code = jsobj.getInt("code");
                    if (code == 100) {
                        // Parsed before posting, so the JSON work stays on the worker and the
                        // Runnable only appends.
                        final List<Map> addedList = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Appends after the rows already shown, so each page's rows follow
                                // the earlier ones in the order the responses are posted.
                                mListData.addAll(addedList);
                                mListViewAdapter.notifyDataSetChanged();
                                mRefreshLayout.loadmoreFinish(0);
                            }
                        });
                    } else {
                        // A code other than 100 counts as a failed page. The page is stepped back,
                        // but unlike the exception paths below no toast is shown.
                        loadMoreFailed(page);
                    }

                } catch (NetConnectionException e) {
                    // As in getListData, a failure shows a toast; it also steps the page back
                    // and calls loadmoreFinish.
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                    // Posted after the toast Runnable on the same handler, so the toast is shown
                    // before the page is stepped back and the indicator closed.
                    loadMoreFailed(page);
                } catch (JSONException e) {
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                    loadMoreFailed(page);
                }
            }
        }).start();
    }

    /**
     * Adapter over mListData. The count is the list size, ids are positions, and getView binds
     * each row straight from mListData.get(position).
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
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // A row is inflated only when there is no view to recycle. Its child views are found
            // once and kept in a ViewHolder tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = View.inflate(TheApplication.getContext(), R.layout.item_live, null);
                viewHolder = new ViewHolder();
                viewHolder._icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder._durationShow = (TextView) convertView.findViewById(R.id.durationShow);
                viewHolder._title = (TextView) convertView.findViewById(R.id.title);
                viewHolder._share = (ImageView) convertView.findViewById(R.id.share_video);
                //只有分类为"1"的列表显示分享按钮和视频时长
                if (mCategoryId.equals("1")) {
                    viewHolder._share.setVisibility(View.VISIBLE);
                    viewHolder._durationShow.setVisibility(View.VISIBLE);
                }

                // Visibility is set only when a row is inflated. That is enough because
                // mCategoryId does not change for the fragment, so every recycled row already has
                // the right visibility.
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Map map = mListData.get(position);
            // BASE_IMG_ADDR followed by the row's "img" value. The same string is the share image
            // and, for type "2", is also passed to ShowVideo.
            final String imgPath = Define.BASE_IMG_ADDR + map.get("img");
            if (!TextUtils.isEmpty(imgPath)) {
                ImageLoader.getInstance().displayImage(imgPath, viewHolder._icon, Define.getDisplayImageOptions());
            }
            final String title = (String) map.get("title");
            viewHolder._title.setText(title);
            final String linkUrl = (String) map.get("linkUrl");
            // BASE_IMG_ADDR followed by the row's "videoFile". showShareBoard shares this URL and
            // its copy-link button copies it.
            final String videoUrl = Define.BASE_IMG_ADDR + map.get("videoFile");
            // A new listener is set on every bind, so a recycled row shares the current row's
            // image, URL and title, not those of the row it was first inflated for.
            viewHolder._share.setOnClickListener(new View.OnClickListener() {//分享按钮点击监听
                @Override
                public void onClick(View view) {
                    showShareBoard(imgPath, videoUrl, title);
                }
            });
            final String duration = (String) map.get("filmTime");
            // The duration text is set on every bind whatever the category; only its visibility
            // depends on mCategoryId.
            viewHolder._durationShow.setText(duration);
            final String type = (String) map.get("type");

            // Both kinds of row open ShowVideo with isUrl true. Type "1" plays BASE_IMG_ADDR plus
            // videoFile, and type "2" plays the raw linkUrl and also passes imgPath. Any other
            // type, or a missing one, makes the click do nothing.
            convertView.setOnClickListener(new View.OnClickListener() {//视频直播列表点击播放监听
                @Override
                public void onClick(View v) {
                    if (TextUtils.equals("1", type)) {//type==1 播放视频文件
                        Intent intent = new Intent(getActivity(), ShowVideo.class);
                        intent.putExtra("videoPath", Define.BASE_IMG_ADDR + map.get("videoFile"));
                        intent.putExtra("isUrl", true);
                        intent.putExtra("title", title);
                        intent.putExtra("type", type);
                        startActivity(intent);
                    } else if (TextUtils.equals("2", type)) {//type==2 播放链接地址
                        Intent linkIntent = new Intent(getActivity(), ShowVideo.class);
                        linkIntent.putExtra("videoPath", linkUrl);
                        linkIntent.putExtra("isUrl", true);
                        linkIntent.putExtra("type", type);
                        linkIntent.putExtra("title", title);
                        linkIntent.putExtra("imgPath", imgPath);
                        startActivity(linkIntent);
                    }
                }
            });

            return convertView;
        }

        public class ViewHolder {
            private ImageView _icon;
            private TextView _durationShow;
            private ImageView _share;
            private TextView _title;
        }

    }

    /**
     * Builds and shows a popup of share targets at the bottom of the screen for one row. Each
     * platform button sends the same ShareAction (target URL, fixed text, image from shareImg,
     * title) to its own SHARE_MEDIA platform with umShareListener as callback, then closes the
     * popup. The activity must contain a view with id main, because the popup is shown against it.
     */
    private void showShareBoard(final String shareImg, final String androidShareUrl, final String shareTitle) {
        // Final so that every button listener below can dismiss this one popup.
        final PopupWindow popupWindow = new PopupWindow(getActivity());
        View contentView = View.inflate(getActivity(), R.layout.share_popupwindow_view, null);
        LinearLayout _wx = (LinearLayout) contentView.findViewById(R.id.wx);
        _wx.setOnClickListener(new View.OnClickListener() {//微信请求分享的监听事件
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN).withTargetUrl(androidShareUrl)
                        .withText("视频连接分享")
                        .withMedia(new UMImage(getActivity(), shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _wxcircle = (LinearLayout) contentView.findViewById(R.id.wxcircle);
        _wxcircle.setOnClickListener(new View.OnClickListener() {//微信朋友圈请求分享的监听事件
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .withTargetUrl(androidShareUrl)
                        .withText("视频连接分享")
                        .withMedia(new UMImage(getActivity(), shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _qq = (LinearLayout) contentView.findViewById(R.id.qq);
        _qq.setOnClickListener(new View.OnClickListener() {//QQ请求分享的监听事件
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QQ).withTargetUrl(androidShareUrl)
                        .withText("视频连接分享")
                        .withMedia(new UMImage(getActivity(), shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _sina = (LinearLayout) contentView.findViewById(R.id.sina);
        _sina.setOnClickListener(new View.OnClickListener() {//新浪微博请求分享的监听事件
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.SINA).withTargetUrl(androidShareUrl)
                        .withText("视频连接分享")
                        .withMedia(new UMImage(getActivity(), shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _tencent = (LinearLayout) contentView.findViewById(R.id.tencent);
        _tencent.setOnClickListener(new View.OnClickListener() {//腾讯微博请求分享的监听事件
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.TENCENT).withTargetUrl(androidShareUrl)
                        .withText("视频连接分享")
                        .withMedia(new UMImage(getActivity(), shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _qzone = (LinearLayout) contentView.findViewById(R.id.qzone);
        _qzone.setOnClickListener(new View.OnClickListener() {//QQ空间请求分享的监听事件
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QZONE).withTargetUrl(androidShareUrl)
                        .withText("视频连接分享")
                        .withMedia(new UMImage(getActivity(), shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _renren = (LinearLayout) contentView.findViewById(R.id.renren);
        _renren.setOnClickListener(new View.OnClickListener() {//人人网请求分享的监听事件
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.RENREN).withTargetUrl(androidShareUrl)
                        .withText("视频连接分享")
                        .withMedia(new UMImage(getActivity(), shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });

        LinearLayout _copyLink = (LinearLayout) contentView.findViewById(R.id.copy_link);
        _copyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Copy link puts the shared video URL on the clipboard as plain text labelled
                // "url" instead of calling a platform.
                ClipData clip = ClipData.newPlainText("url", androidShareUrl);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(TheApplication.getContext(), "已复制链接", Toast.LENGTH_SHORT).show();
                popupWindow.dismiss();
            }
        });

        TextView _cancelShare = (TextView) contentView.findViewById(R.id.cancelShare);
        _cancelShare.setOnClickListener(new View.OnClickListener() {//取消按钮的监听事件
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popupWindowAnimation);
        // A background drawable, transparent here, together with setOutsideTouchable lets a touch
        // outside the popup dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        backgroundAlpha(0.5f);//背景处理成半透明状态
        // Focusable, so the popup receives key events such as Back, which dismisses it.
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation((View) getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        popupWindow.setOnDismissListener(new poponDismissListener());//弹框关闭时恢复背景透明度
    }

    /**
     * Sets the alpha of the whole activity window: 0.5f while the popup is open and 1 once it is
     * dismissed. It reads the current attributes, changes only alpha and writes them back, so the
     * other window settings stay as they were.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getActivity().getWindow().setAttributes(lp);
    }

    //取消弹框透明背景的逻辑
    class poponDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            backgroundAlpha(1);
        }
    }

    //分享回调监听
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {

            // Success callback: it logs the platform and shows a toast that names it.
            // getActivity() supplies the context for each toast in this listener.
            com.umeng.socialize.utils.Log.d("plat", "platform" + platform);

            Toast.makeText(getActivity(), platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(getActivity(), platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
            // The error toast is shown first; the Throwable's message is logged only when one is
            // given.
            if (t != null) {
                com.umeng.socialize.utils.Log.d("throw", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(getActivity(), platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so the Fragment's own handling is kept, and the same three values are
        // then passed on to the share SDK.
        super.onActivityResult(requestCode, resultCode, data);

        //将返回结果交给友盟分享处理
        UMShareAPI.get(getActivity()).onActivityResult(requestCode, resultCode, data);
    }
}
