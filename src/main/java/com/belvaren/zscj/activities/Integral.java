/*
 * Shows the signed-in user's points history as a paged list that supports pull-to-refresh and
 * pull-up load-more. onCreate builds the views in initView and then calls autoRefresh. The refresh
 * gesture goes through MyServiceListener to getListData, and the load-more gesture goes to
 * addData. Both fetch pages of 10 from BaseDataService.integralDetail on a new thread and post the
 * result back to the UI thread, where mData is replaced or extended and the adapter is notified.
 * mPage is the state shared by the two loaders: refresh resets it to 1, load-more advances it and
 * rolls it back when the request fails.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.UserInfo;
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
 * Screen for the points list; the total at the top comes from UserInfo.myCord and the rows come
 * from the server page by page.
 */
public class Integral extends MyBaseActivity {
    /**
     * 返回
     */
    private ImageView back;
    /**
     * 积分规则
     */
    private TextView goldRule;
    /**
     * 用户的总积分
     */
    private TextView allGold;
    /**
     * 下拉刷新
     */
    private PullToRefreshLayout mRefresher;
    /**
     * 自定义ListView
     */
    private PullableListView mListView;
    /**
     * 请求加载的页数
     */
    private int mPage;
    /**
     * ListView数据
     */
    private List mData;
    /**
     * Listview适配器
     */
    private MyGoldBaseAdapter mBaseAdapter;

    /**
     * initView must run before autoRefresh, because it assigns mRefresher, attaches the refresh
     * listener and creates mData and the adapter that the loaders write into; reversing the order
     * would dereference a null mRefresher.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral);
        initView();
        mRefresher.autoRefresh();
    }

    /**
     * 初始化布局
     */
    private void initView() {

        back = (ImageView) findViewById(R.id.last);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        goldRule = (TextView) findViewById(R.id.gold_rule);
        goldRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Integral.this, WebRule.class);
                // WebRule is sent the literal value "2" under the key "url", not an address.
                intent.putExtra("url", "2");
                startActivity(intent);
            }
        });

        allGold = (TextView) findViewById(R.id.allGold);
        // The total is set once when the screen is created; refreshing or loading more rows does
        // not update this text.
        allGold.setText(UserInfo.myCord);

        mRefresher = (PullToRefreshLayout) findViewById(R.id.refresher);
        mListView = (PullableListView) findViewById(R.id.listView);
        // A single listener handles both gestures: a downward pull calls onRefresh and an upward
        // pull calls onLoadMore.
        mRefresher.setOnRefreshListener(new MyServiceListener());

        // The adapter reads mData directly by reference, so every change to this list must happen
        // on the UI thread and be followed by notifyDataSetChanged.
        mData = new ArrayList();
        mBaseAdapter = new MyGoldBaseAdapter();
        mListView.setAdapter(mBaseAdapter);
    }

    /**
     * 下拉刷新，获得数据
     */
    private void initRefresh() {
        // Refresh simply reloads from the first page.
        getListData();
    }

    /**
     * 下拉刷新，获得数据
     */
    private void getListData() {
        // The page is reset to 1 before the thread starts, so a refresh always requests the first
        // page, whatever load-more had reached.
        mPage = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The page number is sent as a string and the page size is fixed at 10.
                    JSONObject jsobj = BaseDataService.integralDetail(UserInfo.USER_ID, mPage + "", String.valueOf(10));
                    int resultCode = jsobj.getInt("code");
                    // Only code 100 counts as success; any other code just stops the spinner and
                    // leaves the current rows in place.
                    if (resultCode == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("idList"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing before addAll replaces the list instead of appending a
                                // duplicate first page.
                                mData.clear();
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                // Every branch and catch block calls refreshFinish, so the refresh
                                // indicator is closed whatever the outcome.
                                mRefresher.refreshFinish(0);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRefresher.refreshFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }
        ).

                start();

    }

    /**
     * 向上滑动，获得更多内容
     */
    private void addData() {
        // The page is advanced before the request. For example, from page 1 it requests page 2; if
        // that fails, each failure path subtracts 1 again, so the next pull retries page 2 and
        // does not skip to 3.
        mPage += 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.integralDetail(UserInfo.USER_ID, mPage + "", String.valueOf(10));
                    int resultCode = jsobj.getInt("code");
                    if (resultCode == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("idList"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rows are appended without clearing, so each loaded page extends
                                // the list.
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A non-100 code is treated as a failure and the page counter is
                                // rolled back.
                                mPage -= 1;
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mPage -= 1;
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                            mPage -= 1;
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }

        ).

                start();

    }

    /**
     * 自定义下拉刷新
     */
    private class MyServiceListener implements PullToRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            initRefresh();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            addData();
        }
    }


    /**
     * ListView的适配器
     **/
    class MyGoldBaseAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The row count follows mData directly, so it changes only after a notify call on the
            // UI thread.
            return mData.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The row id is just its position.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder mViewHolder;
            // Rows are recycled: a new view is inflated only when no convertView exists, and its
            // three TextViews are cached in a ViewHolder stored as the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(Integral.this).inflate(R.layout.integral_item, viewGroup, false);
                mViewHolder = new ViewHolder();
                mViewHolder.addGoldWay = (TextView) convertView.findViewById(R.id.add_gold_way);
                mViewHolder.addGoldTime = (TextView) convertView.findViewById(R.id.add_gold_time);
                mViewHolder.addManyGold = (TextView) convertView.findViewById(R.id.add_many_gold);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            // Each entry is a Map parsed from the "idList" JSON array. It must contain "type",
            // "createDate" and "intergralNum"; a missing key makes toString throw a
            // NullPointerException.
            Map data = (Map) mData.get(position);
            String type = data.get("type").toString();
            // The type selects the label. "0" is daily login, "1" reading news, "2" commenting on
            // news and "3" sharing news, and all four show a plus sign. For example, type "1" with
            // intergralNum 5 shows the reading label and "+5".
            if (type.equals("0")) {
                String time = data.get("createDate").toString();
                String gold = data.get("intergralNum").toString();
                mViewHolder.addGoldWay.setText("每日登陆");
                mViewHolder.addGoldTime.setText(time);
                mViewHolder.addManyGold.setText("+" + gold);
            } else if (type.equals("1")) {
                String time = data.get("createDate").toString();
                String gold = data.get("intergralNum").toString();
                mViewHolder.addGoldWay.setText("阅读资讯");
                mViewHolder.addGoldTime.setText(time);
                mViewHolder.addManyGold.setText("+" + gold);
            } else if (type.equals("2")) {
                String time = data.get("createDate").toString();
                String gold = data.get("intergralNum").toString();
                mViewHolder.addGoldWay.setText("资讯评论");
                mViewHolder.addGoldTime.setText(time);
                mViewHolder.addManyGold.setText("+" + gold);
            } else if (type.equals("3")) {
                String time = data.get("createDate").toString();
                String gold = data.get("intergralNum").toString();
                mViewHolder.addGoldWay.setText("资讯分享");
                mViewHolder.addGoldTime.setText(time);
                mViewHolder.addManyGold.setText("+" + gold);
            } else {
                String time = data.get("createDate").toString();
                String gold = data.get("intergralNum").toString();
                mViewHolder.addGoldWay.setText("积分兑换活动");
                mViewHolder.addGoldTime.setText(time);
                mViewHolder.addManyGold.setText("-" + gold);
            }
            return convertView;
        }

        /**
         * Caches the source, time and amount views of one row so getView avoids repeated
         * findViewById calls.
         */
        class ViewHolder {
            /**
             * 金币来源
             */
            private TextView addGoldWay;
            /**
             * 获得金币时间
             */
            private TextView addGoldTime;
            /**
             * 获金币数量
             */
            private TextView addManyGold;
        }
    }
}
