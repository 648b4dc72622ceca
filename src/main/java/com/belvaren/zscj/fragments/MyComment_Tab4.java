/*
 * Shows the signed-in user's comments on votes as a pull-to-refresh list, eight rows per page.
 * onCreateView inflates the layout, assignViews wires the refresher listener and an adapter over
 * mData, and autoRefresh starts the first load. MyListener sends a pull-down to init, which
 * reloads page 1 and replaces mData, and a pull-up to addData, which appends the next page. Each
 * fetch runs on a new thread and posts its list changes, mPage rollbacks and finish calls to
 * MyComment.sHandler. Tapping a row's info area opens VoteInfo with that row's voteId.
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
import com.belvaren.zscj.activities.VoteInfo;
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

public class MyComment_Tab4 extends Fragment {
    /**
     * Last page number requested, starting at 1. init resets it; addData raises it and lowers it
     * after a failed request.
     */
    private int mPage;
    private PullableListView mListView;
    private PullToRefreshLayout mRefresher;
    private BaseAdapter mBaseAdapter;
    /**
     * Row maps parsed from "results". The adapter reads the keys voteId, content, icon, title,
     * state and createDate from each one.
     */
    private List mData;

    /**
     * Assigns mRefresher, mData and mBaseAdapter, so it must run before any load touches them.
     */
    private void assignViews(View view) {
        mRefresher = ((PullToRefreshLayout) view.findViewById(R.id.refresher));
        mRefresher.setOnRefreshListener(new MyListener());
        mListView = ((PullableListView) view.findViewById(R.id.listView));
        // Empty until the first load posts rows, so getCount starts at 0.
        mData = new ArrayList();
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
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder vh;
                // Inflates only when no recycled row is given, and caches the child views in a
                // ViewHolder tag for later binds.
                if (convertView == null) {
                    convertView = View.inflate(TheApplication.getContext(), R.layout.item_my_comment,
                            null);
                    vh = new ViewHolder();
                    vh._commentContent = ((TextView) convertView.findViewById(R.id.commentContent));
                    vh._lookInfo = ((LinearLayout) convertView.findViewById(R.id.lookInfo));
                    vh._icon = ((ImageView) convertView.findViewById(R.id.icon));
                    vh._title = ((TextView) convertView.findViewById(R.id.title));
                    vh._state = ((TextView) convertView.findViewById(R.id.state));
                    vh._date = ((TextView) convertView.findViewById(R.id.date));

                    convertView.setTag(vh);
                } else {
                    vh = ((ViewHolder) convertView.getTag());
                }

                Map map = (Map) mData.get(position);

                // The click listener is replaced on every bind, so a recycled row opens the vote
                // it currently shows.
                final String voteId = (String) map.get("voteId");
                vh._lookInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent in = new Intent(getActivity(), VoteInfo.class);
                        in.putExtra("voteId", voteId);
                        startActivity(in);
                    }
                });

                String content = (String) map.get("content");
                vh._commentContent.setText(content);

                // The icon path from the server is appended to Define.BASE_IMG_ADDR; "b.png", for
                // example, becomes BASE_IMG_ADDR + "b.png".
                String icon = Define.BASE_IMG_ADDR + map.get("icon");
                ImageLoader.getInstance().displayImage(icon, vh._icon, Define.getDisplayImageOptions());

                String title = (String) map.get("title");
                vh._title.setText(title);

                String state = (String) map.get("state");
                // Maps the state code to a review label: "0" means under review, "1" approved and
                // "2" not approved.
                switch (state){
                    case "0" :
                        vh._state.setText("审核中");
                        break;
                    case "1" :
                        vh._state.setText("审核通过");
                        break;
                    case "2" :
                        vh._state.setText("审核未通过");
                        break;
                }

                String date = (String) map.get("createDate");
                vh._date.setText(date);

                return convertView;
            }

            // Holds one row's child views and is stored as the row's tag.
            class ViewHolder {
                private TextView _commentContent, _title, _state, _date;
                private LinearLayout _lookInfo;
                private ImageView _icon;
            }
        };
        mListView.setAdapter(mBaseAdapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false so the framework attaches the returned view, not this inflate call.
        View v = inflater.inflate(R.layout.fragment_my_comment_tab4, container, false);
        assignViews(v);
        mRefresher.autoRefresh();
        return v;
    }

    /**
     * Reloads from page 1 and replaces mData. mPage is reset before the thread starts, so the
     * request reads 1.
     */
    private void init() {
        mPage = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List list;
                try {
                    // Sends the page number and the page size "8" as strings.
                    JSONObject jsobj = BaseDataService.getMyCommentsOfVote(UserInfo.USER_ID, mPage + "",
                            "8");
                    // Only code 100 updates the list. Any other code, like a caught exception,
                    // only ends the refresh.
                    if (jsobj.getInt("code") == 100) {
                        list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        // The list is applied on sHandler's thread, not on this worker thread,
                        // together with the adapter notification and the refresh finish.
                        MyComment.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing and then adding keeps the adapter's list object but
                                // drops rows that earlier load-mores appended.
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
                    // A network failure shows a toast and still finishes the refresh.
                    MyComment.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    // Also reached when "code" or "results" is missing or has the wrong type.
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
     * Asks for the next page of eight and appends its rows. mPage goes up before the request and
     * is lowered again when that request fails, so the next load-more asks for the same page.
     */
    private void addData() {
        // Raised before the worker starts, so the request asks for the next page; after page 1,
        // for example, it asks for page 2.
        mPage++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List list;
                try {
                    JSONObject jsobj = BaseDataService.getMyCommentsOfVote(UserInfo.USER_ID, mPage + "",
                            "8");
                    if (jsobj.getInt("code") == 100) {
                        list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        MyComment.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Appends without clearing, so the rows of earlier pages stay in
                                // place.
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        MyComment.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Undoes the raise on sHandler's thread; for example, a failed
                                // page-3 request leaves mPage at 2.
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


    /**
     * Routes a pull-down to init and a pull-up to addData.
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
}
