/*
 * Shows the signed-in user's comments on news items as a paged list that supports pull-to-refresh
 * and pull-up load-more. onCreateView inflates the layout, wires the views and starts an automatic
 * refresh. The refresh listener then calls init to reload page 1 or addData to append the next
 * page. Each fetch runs on a new thread and posts its results and the indicator finish through
 * MyComment.sHandler. mPage and mData are shared by both paths and change only as those paths
 * describe.
 */
package com.belvaren.zscj.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.MyComment;
import com.belvaren.zscj.activities.NewsDetailInfo;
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
 * 我的-我的评论-新闻评论 列表
 */
public class MyComment_Tab2 extends Fragment {

    /**
     * Fragments are rebuilt through this public no-argument constructor, so initialisation lives
     * in onCreateView.
     */
    public MyComment_Tab2() {
        // Required empty public constructor
    }

    private PullToRefreshLayout mRefresher;
    private PullableListView mListView;
    private BaseAdapter mBaseAdapter;
    /**
     * Holds one Map per comment from JsonUtils.parseJsonArray, and all changes to it happen in
     * Runnables posted to MyComment.sHandler.
     */
    private List mData;
    /**
     * Current page, 1-based; a failed load-more decrements it so the count matches the rows
     * actually shown.
     */
    private int mPage;

    /**
     * The refresh listener, mData and the adapter are set up here, before autoRefresh can trigger
     * a fetch that uses them.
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
                // getView reads mData directly by position, so getItem has no role here.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final ViewHolder viewHolder;
                // Inflates only without a recycled view and caches the child views in the tag, so
                // scrolling reuses rows without new lookups.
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

                // Captured per bind, and the listener is reset on every bind, so a reused row
                // opens the news item it now shows.
                final String newsId = (String) map.get("newsId");
                viewHolder._lookInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), NewsDetailInfo.class);
                        intent.putExtra("newsId", newsId);
                        startActivity(intent);
                    }
                });

                String content = (String) map.get("content");
                viewHolder._commentContent.setText(content);
                // The image URL is Define.BASE_IMG_ADDR followed by the icon value; for example
                // "b.jpg" gives Define.BASE_IMG_ADDR + "b.jpg". The image view's visibility is
                // never changed here.
                String iconUrl = Define.BASE_IMG_ADDR + map.get("icon");

                ImageLoader.getInstance().displayImage(iconUrl, viewHolder._icon, Define.getDisplayImageOptions());

                String title = (String) map.get("title");
                viewHolder._title.setText(title);
                String state = (String) map.get("state");
                // State "0" shows under review, "1" approved and "2" not approved; other codes
                // leave the text unset here.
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

            // Child views of one row, kept in the row view's tag.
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
        View view = inflater.inflate(R.layout.fragment_my_comment_tab2, container, false);
        assignViews(view);
        // Triggers onRefresh at once, which runs init and loads page 1.
        mRefresher.autoRefresh();
        return view;
    }

    /**
     * Routes pull-down to init for a fresh first page and pull-up to addData for the next page.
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
        // Reset before the worker starts, so the request always asks for page 1.
        mPage = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the UI thread; page and size are sent as strings, for example "1"
                    // and "8".
                    JSONObject jsobj = BaseDataService.getMyCommentsOfNews(UserInfo.USER_ID, "" + mPage, "8");

                    // Only code 100 updates the list; other codes only close the refresh
                    // indicator.
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        // The update is posted to MyComment.sHandler so the list and adapter are
                        // never touched by the worker thread.
                        MyComment.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A refresh drops all earlier rows before adding page 1, so rows
                                // are not duplicated.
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
                    // Failures show a toast and close the refresh indicator.
                    MyComment.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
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

    private void addData() {
        // Advanced before the thread starts so the worker requests the following page; for
        // example, after page 2 it sends "3".
        mPage++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getMyCommentsOfNews(UserInfo.USER_ID, "" + mPage, "8");
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        MyComment.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Load-more keeps existing rows and adds the new page at the end.
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        MyComment.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Undone on the handler thread for any code other than 100, so the
                                // next pull-up asks for the same page again.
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
                            // Network failure also rolls back the page, so the retry asks for the
                            // same page.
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
