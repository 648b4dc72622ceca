/*
 * Shows the signed-in user's comments on disclosure posts as a paged list that supports
 * pull-to-refresh and pull-up load-more. onCreateView builds the views and then starts an
 * automatic refresh, and MyListener sends refresh to init and load-more to addData. Both run the
 * request on a new worker thread, then post the list update and the indicator finish through
 * MyComment.sHandler. init and addData share mPage and mData: a refresh resets to page 1 and
 * replaces the rows, and a load-more appends the next page.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.DiscloseInfo;
import com.belvaren.zscj.activities.MyComment;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.belvaren.zscj.views.pull2refresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的-我的评论-曝光评论 列表
 */
public class MyComment_Tab1 extends Fragment {

    /**
     * The framework recreates fragments through a public no-argument constructor, so all setup
     * happens in onCreateView instead.
     */
    public MyComment_Tab1() {
        // Required empty public constructor
    }

    /**
     * Pull container whose listener drives every fetch; its refreshFinish and loadmoreFinish calls
     * close the indicators that init and addData opened.
     */
    private PullToRefreshLayout mRefresher;
    private PullableListView mListView;
    private BaseAdapter mBaseAdapter;
    /**
     * Raw list of Map rows as returned by JsonUtils.parseJsonArray; it is read and changed only
     * inside Runnables posted to MyComment.sHandler, and by the adapter.
     */
    private List mData;
    /**
     * Last page number requested; init sets it to 1, and addData raises it before fetching and
     * lowers it again when the fetch fails.
     */
    private int mPage;

    /**
     * The listener, mData and the adapter must all exist before autoRefresh runs, because the
     * refresh callback writes into mData and notifies mBaseAdapter.
     */
    private void assignViews(View view) {
        mRefresher = (PullToRefreshLayout) view.findViewById(R.id.refresher);
        mRefresher.setOnRefreshListener(new MyListener());
        mListView = (PullableListView) view.findViewById(R.id.listView);
        mData = new ArrayList();
        mBaseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mData.size();
            }

            @Override
            public Object getItem(int position) {
                // Rows are read straight from mData by position in getView, so nothing goes
                // through getItem.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final ViewHolder viewHolder;
                // A row view is inflated only when none is recycled; its child views are looked up
                // once and cached in the tag, so a reused row skips findViewById.
                if (convertView == null) {
                    convertView = View.inflate(TheApplication.getContext(), R.layout.item_my_comment, null);
                    viewHolder = new ViewHolder();
                    viewHolder._commentContent = (TextView) convertView.findViewById(R.id.commentContent);
                    viewHolder._lookInfo = (LinearLayout) convertView.findViewById(R.id.lookInfo);
                    viewHolder._icon = (ImageView) convertView.findViewById(R.id.icon);
                    viewHolder._title = (TextView) convertView.findViewById(R.id.title);
                    viewHolder._state = (TextView) convertView.findViewById(R.id.state);
                    viewHolder._date = (TextView) convertView.findViewById(R.id.date);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                Map map = (Map) mData.get(position);

                // The id is captured as final per bind and the click listener is replaced on every
                // bind, so a recycled row opens its current item and never the one it showed
                // before.
                final String momentId = (String) map.get("momentId");
                viewHolder._lookInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), DiscloseInfo.class);
                        intent.putExtra("momentId", momentId);
                        startActivity(intent);
                    }
                });

                String content = (String) map.get("content");
                viewHolder._commentContent.setText(content);
                String iconName = (String) map.get("icon");
                // A null or empty icon name hides the image. Otherwise the view is set VISIBLE
                // again, since a recycled row may still be GONE. For example, icon "a.png" loads
                // Define.BASE_IMG_ADDR + "a.png".
                if (TextUtils.isEmpty(iconName)) {
                    viewHolder._icon.setVisibility(View.GONE);
                } else {
                    viewHolder._icon.setVisibility(View.VISIBLE);
                    String iconUrl = Define.BASE_IMG_ADDR + iconName;
                    ImageLoader.getInstance().displayImage(iconUrl, viewHolder._icon, Define.getDisplayImageOptions());
                }

                String title = (String) map.get("momentTXT");
                viewHolder._title.setText(title);
                String state = (String) map.get("state");
                // Maps the review state code: "0" under review, "1" approved, "2" not approved;
                // any other code sets no text here.
                switch (state) {
                    case "0":
                        viewHolder._state.setText("审核中");
                        break;
                    case "1":
                        viewHolder._state.setText("审核通过");
                        break;
                    case "2":
                        viewHolder._state.setText("审核未通过");
                        break;

                }

                String date = (String) map.get("createDate");
                viewHolder._date.setText(date);

                return convertView;
            }

            // Cached child views of one row, stored as the row view's tag.
            class ViewHolder {
                private TextView _commentContent;
                private LinearLayout _lookInfo;
                private ImageView _icon;
                private TextView _title;
                private TextView _state;
                private TextView _date;
            }
        };
        mListView.setAdapter(mBaseAdapter);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_comment_tab1, container, false);
        // The image loader is initialised before assignViews, because binding rows calls
        // ImageLoader.getInstance().displayImage.
        Define.initImageLoader(getActivity());
        assignViews(view);
        // Opens the refresh indicator and fires onRefresh, so the first page loads without a user
        // gesture.
        mRefresher.autoRefresh();
        return view;
    }

    /**
     * Pull-down goes to init, which reloads from page 1; pull-up goes to addData, which appends
     * the next page.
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

    private void init() {
        // Set before the thread starts, so the worker always requests page 1 even after several
        // load-mores.
        mPage = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Network call on the worker thread; page and page size go as strings, for
                    // example page 1 with 8 rows per page sends "1" and "8".
                    JSONObject jsobj = BaseDataService.getMyCommentsOfDisClose(UserInfo.USER_ID, "" + mPage, "8");

                    // Only code 100 counts as success; any other code leaves the list as it was
                    // and only finishes the refresh indicator.
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        // List changes are posted to MyComment.sHandler rather than made on the
                        // worker, so mData and the adapter only change on that handler's thread.
                        MyComment.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing first makes a refresh replace the rows, so repeated
                                // refreshes never duplicate them.
                                mData.clear();
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.refreshFinish(0);
                            }
                        });
                    } else {
                        MyComment.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRefresher.refreshFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    // A network or parse failure shows a toast and finishes the refresh indicator.
                    MyComment.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    // The trace is printed on the worker after the toast is posted, so its timing
                    // does not affect the UI.
                    e.printStackTrace();
                } catch (JSONException e) {
                    MyComment.sHandler.post(new Runnable() {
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
     * Advances the page before it fetches; with 8 per page, page 3 asks for items 17 to 24. A
     * failed fetch rolls the counter back so the same page is asked for again.
     */
    private void addData() {
        // Raised on the calling thread before the worker starts, so the worker reads the new page
        // number; for example, after page 1 the request is for "2".
        mPage++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getMyCommentsOfDisClose(UserInfo.USER_ID, "" + mPage, "8");
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        MyComment.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Appends without clearing, so earlier pages stay in order above
                                // the new rows.
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        MyComment.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Rolled back inside the posted Runnable, so the next pull-up asks
                                // for the same page again.
                                mPage--;
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    MyComment.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mPage--;
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    MyComment.sHandler.post(new Runnable() {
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

}
