/*
 * Shows the user's balance-related orders as a paged list loaded from
 * BaseDataService.banlaceDetail. Pulling down reaches getListData through MyServiceListener: it
 * resets to page 1 and replaces the rows. Pulling up reaches addData: it asks for the next page
 * and appends the rows. Each request blocks on a new worker thread. Results are posted back with
 * runOnUiThread, and only there are mData, the adapter and the refresher touched. mPage is shared
 * between the calling thread, the worker that reads it and the UI callbacks that roll it back.
 */
package com.belvaren.zscj.activities;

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

public class DetailBalance extends MyBaseActivity {

    private ImageView back;
    /**
     * Drives both pull-down refresh and pull-up load-more; every branch of the two loaders ends
     * with refreshFinish or loadmoreFinish, so the spinner is released on success, on a non-100
     * code and on each caught exception.
     */
    private PullToRefreshLayout mRefresher;
    private PullableListView mListView;
    private MyBaseAdapter mBaseAdapter;
    /**
     * One Map per order, parsed from the userOrderList array; it is changed only inside
     * runOnUiThread blocks, so the adapter always reads it on the UI thread.
     */
    private List mData;
    /**
     * Page most recently requested: refresh sets it to 1, load-more raises it by one, and a failed
     * load-more lowers it back.
     */
    private int mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_balance);

        initView();
        // autoRefresh fires the listener's onRefresh, which needs the listener, mData and the
        // adapter that initView has just set up.
        mRefresher.autoRefresh();
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.last);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mRefresher = (PullToRefreshLayout) findViewById(R.id.refresher);
        mListView = (PullableListView) findViewById(R.id.listView);

        // One listener serves both gestures, sending refresh to initRefresh and load-more to
        // addData.
        mRefresher.setOnRefreshListener(new MyServiceListener());

        mData = new ArrayList();
        mBaseAdapter = new MyBaseAdapter();
        mListView.setAdapter(mBaseAdapter);

    }

    private void initRefresh() {
        getListData();
    }

    /**
     * Resets to page 1 and replaces the whole list. When the code is not 100, or the request
     * throws, the list is kept and refreshFinish is still called.
     */
    private void getListData() {
        // Set on the calling thread before the worker starts, so the worker reads 1. Example:
        // after two successful load-mores mPage is 3; pulling down sets it back to 1 and the reply
        // replaces every row.
        mPage = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking network call with the fixed "8", the current user id and the page
                    // as a string, which is why it runs off the main thread.
                    JSONObject jsobj = BaseDataService.banlaceDetail(String.valueOf(8), UserInfo.USER_ID, "" + mPage);
                    // Only code 100 counts as success; any other code leaves the list as it was.
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("userOrderList"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // clear and addAll run in the same UI-thread block as
                                // notifyDataSetChanged, so the list is never drawn half-replaced.
                                mData.clear();
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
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
                } catch (final NetConnectionException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the application context, so the toast does not depend on this
                            // activity's window.
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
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
        }).start();
    }

    /**
     * Increments the page before fetching, so the first load-more asks for page 2. A failed or
     * non-100 reply lowers mPage again and calls loadmoreFinish.
     */
    private void addData() {
        // Raised on the calling thread before the worker starts, so the worker requests the new
        // page.
        mPage++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.banlaceDetail(String.valueOf(8), UserInfo.USER_ID, "" + mPage);
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("userOrderList"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Appends the page after the existing rows without checking
                                // whether any of them are already present.
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rolled back on the UI thread so the next pull-up asks for the
                                // same page again. Example: mPage goes from 2 to 3, the server
                                // answers with a code other than 100, and mPage returns to 2; the
                                // next load-more requests page 3 again.
                                mPage--;
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    }
                } catch (final NetConnectionException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mPage--;
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
                    runOnUiThread(new Runnable() {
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
     * Reads mData directly: the row count is the list size, and each row's text comes from the Map
     * at that position.
     */
    private class MyBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null for every position; getView reads mData itself rather than going
            // through this method.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row view is inflated and its TextViews are looked up only when no recycled
            // view is offered; a recycled view brings its ViewHolder back through its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(DetailBalance.this).inflate(R.layout.item_detail_balance, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.detailTitle = (TextView) convertView.findViewById(R.id.detail_title);
                viewHolder.detailPayThing = (TextView) convertView.findViewById(R.id.detail_pay_thing);
                viewHolder.detailPayMoney = (TextView) convertView.findViewById(R.id.detail_pay_money);
                viewHolder.detailOrderNum = (TextView) convertView.findViewById(R.id.detail_order_number);
                viewHolder.detailPayTime = (TextView) convertView.findViewById(R.id.detail_pay_time);
                viewHolder.detailPayWay = (TextView) convertView.findViewById(R.id.detail_pay_way);
                viewHolder.detailOrderState = (TextView) convertView.findViewById(R.id.detail_order_state);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Each element is treated as a Map. Its type value, "1", "2" or "3", decides the title
            // and item text.
            Map map = (Map) mData.get(position);
            String type = map.get("type").toString();

            // Type 1 builds the item text from cardNum; the amount, order number and time come
            // from payMoney, orderNumber and createDate.
            if (type.equals("1")) {
                String payMoney = map.get("payMoney").toString();
                String cardNum = map.get("cardNum").toString();
                String orderNumber = map.get("orderNumber").toString();
                String createDate = map.get("createDate").toString();

                viewHolder.detailTitle.setText("购买补签卡");
                viewHolder.detailPayThing.setText("购买" + cardNum + "张补签卡");
                viewHolder.detailPayMoney.setText("¥" + payMoney);
                viewHolder.detailOrderNum.setText(orderNumber);
                viewHolder.detailPayTime.setText(createDate);

                // payType values "0", "1" and "2" each map to one payment-way label. Any other
                // value leaves this TextView unchanged, so a recycled row keeps its old label.
                String payType = map.get("payType").toString();
                if (payType.equals("0")) {
                    viewHolder.detailPayWay.setText("余额支付");
                } else if (payType.equals("1")) {
                    viewHolder.detailPayWay.setText("支付宝支付");
                } else if (payType.equals("2")) {
                    viewHolder.detailPayWay.setText("微信支付");
                }

                String payState = map.get("payState").toString();
                // Any payState other than "0", including an empty string, shows the paid label.
                if (payState.equals("0")) {
                    viewHolder.detailOrderState.setText("未支付");
                } else {
                    viewHolder.detailOrderState.setText("已支付");
                }
            } else if (type.equals("2")) {
                String payMoney = map.get("payMoney").toString();
                String orderNumber = map.get("orderNumber").toString();
                String createDate = map.get("createDate").toString();

                viewHolder.detailTitle.setText("充值订单");
                viewHolder.detailPayThing.setText("充值" + payMoney + "元");
                viewHolder.detailPayMoney.setText("¥" + payMoney);
                viewHolder.detailOrderNum.setText(orderNumber);
                viewHolder.detailPayTime.setText(createDate);

                String payType = map.get("payType").toString();
                if (payType.equals("0")) {
                    viewHolder.detailPayWay.setText("余额支付");
                } else if (payType.equals("1")) {
                    viewHolder.detailPayWay.setText("支付宝支付");
                } else if (payType.equals("2")) {
                    viewHolder.detailPayWay.setText("微信支付");
                }

                String payState = map.get("payState").toString();
                if (payState.equals("0")) {
                    viewHolder.detailOrderState.setText("未支付");
                } else {
                    viewHolder.detailOrderState.setText("已支付");
                }
            } else if (type.equals("3")) {
                String payMoney = map.get("payMoney").toString();
                String orderNumber = map.get("orderNumber").toString();
                String createDate = map.get("createDate").toString();

                viewHolder.detailTitle.setText("打赏");
                viewHolder.detailPayThing.setText("打赏" + payMoney + "元");
                viewHolder.detailPayMoney.setText("¥" + payMoney);
                viewHolder.detailOrderNum.setText(orderNumber);
                viewHolder.detailPayTime.setText(createDate);

                String payType = map.get("payType").toString();
                if (payType.equals("0")) {
                    viewHolder.detailPayWay.setText("余额支付");
                } else if (payType.equals("1")) {
                    viewHolder.detailPayWay.setText("支付宝支付");
                } else if (payType.equals("2")) {
                    viewHolder.detailPayWay.setText("微信支付");
                }

                String payState = map.get("payState").toString();
                if (payState.equals("0")) {
                    viewHolder.detailOrderState.setText("未支付");
                } else {
                    viewHolder.detailOrderState.setText("已支付");
                }
            }

            // When the type matches none of the three branches, no setText runs, so a recycled row
            // keeps the text it last showed.
            return convertView;

        }

        /**
         * Holds the seven TextViews of one row so findViewById runs only once for each inflated
         * view.
         */
        class ViewHolder {
            private TextView detailTitle;
            private TextView detailPayThing;
            private TextView detailPayMoney;
            private TextView detailOrderNum;
            private TextView detailPayTime;
            private TextView detailPayWay;
            private TextView detailOrderState;
        }
    }

    /**
     * Connects the refresher's two gestures to the two loaders.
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
}
