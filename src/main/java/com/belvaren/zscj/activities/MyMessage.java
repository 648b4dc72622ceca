/*
 * Lists the user's notifications from BaseDataService.myMessage in a pull-to-refresh list and
 * opens MyMessageInfo for the one tapped. init reloads page 1 and replaces the list, and
 * addListData appends the next page. Both fetch on a new thread and use runOnUiThread for each
 * change they make to mListData, the adapter and the refresh layout. The adapter inflates
 * item_message for each row and passes the row's "messageId" on to the detail screen.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.belvaren.zscj.views.pull2refresh.pullableview.PullableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *我的通知
 */
public class MyMessage extends MyBaseActivity {
    private ListView mListView;
    private ImageView last;
    private MyBaseAdapter mListViewAdapter;
    public PullToRefreshLayout mRefreshLayout;
    private List mListData;
    /**
     * Stays 0 until init sets it to 1; addListData raises it before each request.
     */
    private int mPage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mymessage);
        initView();
        mRefreshLayout.autoRefresh();
    }

    private void initView() {
        mListData = new ArrayList();
        mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresher);
        mRefreshLayout.setOnRefreshListener(new RefrashListener());

        mListView = (PullableListView) findViewById(R.id.listView);
        mListViewAdapter = new MyBaseAdapter();
        mListView.setAdapter(mListViewAdapter);

        last = (ImageView) findViewById(R.id.message_last);
        last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    class RefrashListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // init only starts the request thread, so notifyDataSetChanged and refreshFinish(0)
            // here run before any new data arrives; when a code-100 reply comes back, the posted
            // runnable repeats both with the new rows.
            init();
            mListViewAdapter.notifyDataSetChanged();
            mRefreshLayout.refreshFinish(0);
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            addListData();
        }
    }

    /**
     * On a code other than 100, or a caught exception, the thread only prints the trace; mListData
     * keeps what it had and no toast is shown.
     */
    private void init() {
        mPage = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = BaseDataService.myMessage(mPage + "", "8");
                    int code = json.getInt("code");
                    if (code == 100) {
                        final List list = JsonUtils.parseJsonArray(json.getJSONArray("results"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListData.clear();
                                mListData.addAll(list);
                                mListViewAdapter.notifyDataSetChanged();
                                mRefreshLayout.refreshFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void addListData() {
        // The page is raised before the request; a failed request lowers it again, so that page
        // is asked for again next time.
        mPage++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = BaseDataService.myMessage(mPage + "", "8");
                    int code = json.getInt("code");
                    if (code == 100) {
                        final List list = JsonUtils.parseJsonArray(json.getJSONArray("results"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListData.addAll(list);
                                mListViewAdapter.notifyDataSetChanged();
                                mRefreshLayout.loadmoreFinish(0);
                            }
                        });
                        // Returning here skips the shared tail below, which every other path
                        // (another code, either exception) falls through to.
                        return;
                    }
                } catch (NetConnectionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Here loadmoreFinish gets 1 rather than the 0 used on success. An empty
                        // but code-100 reply counts as success, so on that path the raise stays.
                        mPage--;
                        mRefreshLayout.loadmoreFinish(1);
                    }
                });
            }
        }).start();
    }

    private class MyBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            // Each element must be a Map whose "title", "createDate" and "messageId" values are
            // non-null, since toString is called on each of them.
            final Map map = (Map) mListData.get(position);
            String title = map.get("title").toString();
            String date = map.get("createDate").toString();
            final String messageId = map.get("messageId").toString();
            // A fresh item_message view is inflated on every call, with no parent; messageId is
            // final so the click listener below keeps this row's id.
            View view = View.inflate(TheApplication.getContext(),R.layout.item_message,null);
            TextView messageTitle = (TextView) view.findViewById(R.id.message_title);
            TextView messageDate = (TextView) view.findViewById(R.id.message_date);
            messageTitle.setText(title);
            messageDate.setText(date);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyMessage.this,MyMessageInfo.class);
                    intent.putExtra("messageId",messageId);
                    startActivity(intent);
                }
            });
            return view;
        }
    }
}
