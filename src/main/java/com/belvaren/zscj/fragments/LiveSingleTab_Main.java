/*
 * Shows one category of live items as a pull-to-refresh list, fetched eight at a time from
 * BaseDataService on background threads, and lets the user open an item in ShowVideo or share it
 * through a bottom popup. Pull-down calls getListData, which resets the page counter and replaces
 * the list. Pull-up calls addListData, which advances the counter and appends. Both hand results
 * back through Main.sHandler, so mListData and the adapter change only inside the posted
 * runnables. mPage is the shared state: load-more moves it forward first, and loadMoreFailed rolls
 * it back only when nothing else has moved it since.
 */
package com.belvaren.zscj.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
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

public class LiveSingleTab_Main extends Fragment{

    /**
     * Number of the last page requested; refresh resets it to 1 and each load-more raises it by
     * one before sending.
     */
    private int mPage = 1;

    private PullableListView mListView;
    /**
     * Rows as parsed JSON maps; the adapter reads it directly, so it is only changed in runnables
     * posted to Main.sHandler.
     */
    private List<Map> mListData;
    private MyBaseAdapter mListViewAdapter;
    private PullToRefreshLayout mRefreshLayout;
    /**
     * Category sent with every list request; "1" also turns on the share button and duration label
     * in each row.
     */
    private String mCategoryId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_single_of_main, container, false);

        mRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refresher);
        mRefreshLayout.setOnRefreshListener(new RefrashListener());

        mListData = new ArrayList<>();
        // The fragment must be created with arguments holding a String under "categoryId"; without
        // them this line throws.
        mCategoryId = (String) this.getArguments().get("categoryId");
        mListView = (PullableListView) view.findViewById(R.id.listView);
        mListViewAdapter = new MyBaseAdapter();
        mListView.setAdapter(mListViewAdapter);

        // Called last because RefrashListener reads mCategoryId and the loaders fill mListData and
        // notify mListViewAdapter, which must all be set up first.
        mRefreshLayout.autoRefresh();

        return view;
    }

    private void getListData(final String categoryId) {
        // Reset on the calling thread before the worker starts, so a later load-more counts on
        // from page 1.
        mPage = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The worker reads mPage when it runs, and "8" is the page size. A missing
                    // "code" or "results" key throws JSONException and ends in the catch below.
                    JSONObject jsobj = BaseDataService.getLiveList(categoryId, mPage + "", "8");
                    // Only code 100 updates the list. Any other code only ends the refresh.
                    if (jsobj.getInt("code") == 100) {
                        final List l = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Replacing the list rather than appending drops any rows that
                                // earlier load-mores added.
                                mListData.clear();
                                mListData.addAll(l);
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
                    // Every outcome, success or failure, calls refreshFinish so the pull-down
                    // header never stays open.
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
     * Takes the page the failed request used. If mPage still equals it, nothing has changed the
     * counter since, so stepping back lets the next pull-up ask for the same page again. Example:
     * load-more for page 3 fails while mPage is 3, so mPage becomes 2 and the next pull-up sends
     * 3. If a refresh has reset mPage to 1 in the meantime, the test fails and the counter is left
     * alone.
     */
    private void loadMoreFailed(final int page) {
        Main.sHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread, so the check and decrement are ordered with the
                // other posted updates.
                if (mPage == page) {
                    mPage--;
                }
                mRefreshLayout.loadmoreFinish(0);
            }
        });
    }

    private void addListData(final String categoryId) {
        // The page counter moves forward before the request, so the first load-more asks for page
        // 2; a failed request steps it back again. The page size of 8 must match the value sent
        // in getListData.
        mPage++;
        // Captured in a final local so the request and loadMoreFailed use the same number even if
        // mPage changes while the worker runs.
        final int page = mPage;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getLiveList(categoryId, page + "", "8");
                    // As with refresh, any code other than 100 leaves the list unchanged; it
                    // steps the page back and calls loadmoreFinish.
                    if (jsobj.getInt("code") == 100) {
                        // New rows are appended after the existing ones. The list is not checked
                        // for duplicates, so a page that overlaps an earlier one shows its rows
                        // twice.
                        final List<Map> addedList = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListData.addAll(addedList);
                                mListViewAdapter.notifyDataSetChanged();
                                mRefreshLayout.loadmoreFinish(0);
                            }
                        });
                    } else {
                        loadMoreFailed(page);
                    }
                } catch (NetConnectionException e) {
                    // The error toast and loadMoreFailed are posted as two runnables; the handler
                    // runs them in posting order, so the toast shows before loadmoreFinish closes
                    // the footer.
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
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
     * Binds mListData to the list view, one item_live row per map.
     */
    private class MyBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // An empty list gives zero rows, which is what the list shows before the first refresh
            // returns.
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so an id changes whenever rows shift.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // New views build a ViewHolder and keep it in the view's tag; recycled views reuse
            // that holder instead of searching the layout again.
            if (convertView == null) {
                convertView = View.inflate(TheApplication.getContext(), R.layout.item_live, null);
                viewHolder = new ViewHolder();
                viewHolder._icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder._durationShow = (TextView) convertView.findViewById(R.id.durationShow);
                viewHolder._title = (TextView) convertView.findViewById(R.id.title);
                viewHolder._share = (ImageView) convertView.findViewById(R.id.share_video);
                // Visibility is set only when the view is created. Every row in one fragment
                // shares mCategoryId, so recycled views stay consistent; for other categories both
                // views keep whatever visibility item_live gives them.
                if (mCategoryId.equals("1")) {
                    viewHolder._share.setVisibility(View.VISIBLE);
                    viewHolder._durationShow.setVisibility(View.VISIBLE);
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final Map map = mListData.get(position);
            // The row's "img" value is joined to Define.BASE_IMG_ADDR to form the thumbnail
            // address used for display, sharing and ShowVideo.
            final String imgPath = Define.BASE_IMG_ADDR + map.get("img");
            if (!TextUtils.isEmpty(imgPath))
                ImageLoader.getInstance().displayImage(imgPath, viewHolder._icon, Define.getDisplayImageOptions());
            final String title = (String) map.get("title");
            viewHolder._title.setText(title);
            final String linkUrl = (String) map.get("linkUrl");
            // The share target is the server video file address built from "videoFile", not the
            // row's linkUrl.
            final String videoUrl = Define.BASE_IMG_ADDR + map.get("videoFile");
            // Listeners are set on every bind so a recycled view never keeps the previous row's
            // data.
            viewHolder._share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showShareBoard(imgPath, videoUrl, title);
                }
            });
            String duration = (String) map.get("filmTime");
            viewHolder._durationShow.setText(duration);
            final String type = (String) map.get("type");

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type "1" plays the server video file in ShowVideo. Type "2" opens
                    // linkUrl with the thumbnail in ShowVideo. Any other type makes the
                    // click do nothing.
                    if (TextUtils.equals("1",type)){
                        // The video path is rebuilt here the same way as videoUrl above.
                        Intent intent = new Intent(getActivity(), ShowVideo.class);
                        intent.putExtra("videoPath", Define.BASE_IMG_ADDR + map.get("videoFile"));
                        intent.putExtra("isUrl", true);
                        intent.putExtra("type", type);
                        intent.putExtra("title", title);
                        startActivity(intent);
                    } else if (TextUtils.equals("2",type)){
                        // Type "2" passes imgPath too, which type "1" does not send.
                        Intent intent = new Intent(getActivity(), ShowVideo.class);
                        intent.putExtra("videoPath", linkUrl);
                        intent.putExtra("isUrl", true);
                        intent.putExtra("type", type);
                        intent.putExtra("title", title);
                        intent.putExtra("imgPath", imgPath);
                        startActivity(intent);
                    }
                }
            });
            return convertView;

        }

        /**
         * Holds one row's views so getView can rebind recycled rows without calling findViewById.
         */
        public class ViewHolder {
            private ImageView _icon;
            private TextView _durationShow, _title;
            private ImageView _share;
        }
    }

    /**
     * Maps the layout's pull-down gesture to a full reload and its pull-up gesture to the next
     * page.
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
     * Shared by all share entries in showShareBoard; each callback shows a toast naming the
     * platform, and errors also log the throwable's message when one is given.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            com.umeng.socialize.utils.Log.d("plat", "platform" + platform);
            Toast.makeText(getActivity(), platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(getActivity(), platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
            if (t != null) {
                com.umeng.socialize.utils.Log.d("throw", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(getActivity(), platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Builds a bottom popup of share targets. Every platform entry sends the same text, thumbnail,
     * title and target URL; only the SHARE_MEDIA value differs. Each entry dismisses the popup
     * once the share has started, and the copy entry puts the URL on the clipboard instead.
     */
    private void showShareBoard(final String shareImg, final String androidShareUrl, final String shareTitle) {
        // Local rather than a field, so each tap builds a new popup; the click listeners below
        // capture it to dismiss it.
        PopupWindow popupWindow = new PopupWindow(getActivity());
        View contentView = View.inflate(getActivity(), R.layout.share_popupwindow_view, null);
        LinearLayout _wx = (LinearLayout) contentView.findViewById(R.id.wx);
        _wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN).withTargetUrl(androidShareUrl)
                        .withText("视频连接分享").withMedia(new UMImage(getActivity(), shareImg)).withTitle(shareTitle).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _wxcircle = (LinearLayout) contentView.findViewById(R.id.wxcircle);
        _wxcircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withTargetUrl(androidShareUrl)
                        .withText("视频连接分享").withMedia(new UMImage(getActivity(), shareImg)).withTitle(shareTitle).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _qq = (LinearLayout) contentView.findViewById(R.id.qq);
        _qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QQ).withTargetUrl(androidShareUrl)
                        .withText("视频连接分享").withMedia(new UMImage(getActivity(), shareImg)).withTitle(shareTitle).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _sina = (LinearLayout) contentView.findViewById(R.id.sina);
        _sina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.SINA).withTargetUrl(androidShareUrl)
                        .withText("视频连接分享").withMedia(new UMImage(getActivity(), shareImg)).withTitle(shareTitle).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _tencent = (LinearLayout) contentView.findViewById(R.id.tencent);
        _tencent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.TENCENT).withTargetUrl(androidShareUrl)
                        .withText("视频连接分享").withMedia(new UMImage(getActivity(), shareImg)).withTitle(shareTitle).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _qzone = (LinearLayout) contentView.findViewById(R.id.qzone);
        _qzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QZONE).withTargetUrl(androidShareUrl)
                        .withText("视频连接分享").withMedia(new UMImage(getActivity(), shareImg)).withTitle(shareTitle).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });
        LinearLayout _renren = (LinearLayout) contentView.findViewById(R.id.renren);
        _renren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.RENREN).withTargetUrl(androidShareUrl)
                        .withText("视频连接分享").withMedia(new UMImage(getActivity(), shareImg)).withTitle(shareTitle).setCallback(umShareListener).share();
                popupWindow.dismiss();
            }
        });

        LinearLayout _copyLink = (LinearLayout) contentView.findViewById(R.id.copy_link);
        _copyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)
                        getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies androidShareUrl, the same address the platform entries share.
                ClipData clip = ClipData.newPlainText("url", androidShareUrl);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(TheApplication.getContext(), "已复制链接", Toast.LENGTH_SHORT).show();
                popupWindow.dismiss();
            }
        });

        TextView _cancelShare = (TextView) contentView.findViewById(R.id.cancelShare);
        _cancelShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popupWindowAnimation);
        // A background drawable, transparent here, is needed for setOutsideTouchable to let a
        // touch outside the popup dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // Dims the host window while the popup is up; poponDismissListener restores full opacity
        // whenever the popup closes, by any route.
        backgroundAlpha(0.5f);
        popupWindow.setFocusable(true);
        // The anchor is looked up in the host activity, so that activity's layout must contain
        // R.id.main or this call fails.
        popupWindow.showAtLocation((View) getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Set after showing, but the popup can only close after a later user action, so the
        // listener is in place by then.
        popupWindow.setOnDismissListener(new poponDismissListener());
    }

    /**
     * Sets the alpha of the whole activity window, from 0 (transparent) to 1 (opaque). Example:
     * 0.5f while the share popup is shown, back to 1f on dismiss.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getActivity().getWindow().setAttributes(lp);
    }

    //添加poponWindow关闭事件
    class poponDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            backgroundAlpha(1f);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the Umeng share SDK, which needs them to finish shares that go
        // through another app and to report back to umShareListener.
        UMShareAPI.get(getActivity()).onActivityResult(requestCode, resultCode, data);
    }
}
