/*
 * Shows the user's point balance and the items that points can buy. initData loads the item list
 * on a worker thread and splits it by vuType. Type "1" items go to mData, shown in a single-row
 * horizontal grid, and type "0" card items go to nData, shown in the list. Both exchange buttons
 * check the cached balance in UserInfo.myCord before sending the request on a new thread. A
 * successful exchange reloads the personal info, which rewrites UserInfo and the balance label.
 * Worker threads touch views only through runOnUiThread.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.MyListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGold extends MyBaseActivity implements View.OnClickListener {
    private ImageView back;//返回按钮
    private TextView detailGold;//积分明细
    private TextView allGold;//总积分数
    private TextView changeRule;//兑换规则
    private GridView gridView;//实物兑换列表
    private MyListView myListView;//虚拟兑换列表
    private MyListAdapter adapter;
    /**
     * Physical items, those with vuType "1", as maps parsed from the JSON and read by gridAdapter.
     */
    private List mData;
    /**
     * Card items, those with vuType "0", as maps read by MyListAdapter.
     */
    private List nData;
    /**
     * Exactly one of these two layouts is made visible, depending on whether the loaded item list
     * is empty.
     */
    private LinearLayout linearNoActivity;
    private LinearLayout linearActivity;
    private TextView endDateActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mygold);
        initView();
        initData();
    }

    private void initView() {
        mData = new ArrayList();
        nData = new ArrayList();
        back = (ImageView) findViewById(R.id.last);
        back.setOnClickListener(this);

        detailGold = (TextView) findViewById(R.id.gold_detail);
        detailGold.setOnClickListener(this);

        allGold = (TextView) findViewById(R.id.integer_all);
        // Shows the cached balance until getPersonalInfo replaces it after an exchange.
        allGold.setText(UserInfo.myCord);

        changeRule = (TextView) findViewById(R.id.changeRule);
        changeRule.setOnClickListener(this);

        linearActivity = (LinearLayout) findViewById(R.id.linear_activity);
        linearNoActivity = (LinearLayout) findViewById(R.id.linear_no_activity);
        endDateActivity = (TextView) findViewById(R.id.activity_end_date);
        gridView = (GridView) findViewById(R.id.gridView_gold);

        myListView = (MyListView) findViewById(R.id.myListView_gold);
        // The adapter is bound while nData is still empty. Rows appear once initData fills the
        // list and notifies it.
        adapter = new MyListAdapter();
        myListView.setAdapter(adapter);

    }

    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = BaseDataService.getMyGoldConsume();
                    // Only code 100 is handled; other codes leave both sections as laid out, and
                    // network or JSON errors show a short message.
                    if (json.getInt("code") == 100) {
                        // Each item needs a vuType key, because its toString is called with no
                        // null check.
                        List list = JsonUtils.parseJsonArray(json.getJSONArray("itemList"));
                        final String endDateString = json.getString("endDate");//结束时间
                        // Size of the whole list, including items whose vuType is neither "0" nor
                        // "1". A list of types 1, 0, 2 gives a size of 3 with one item in each
                        // sublist, and only an empty list shows the no-activity layout.
                        final int jsonListSize = list.size();//区分所要展示页面
                        // The sublists are built on the worker thread and only copied into mData
                        // and nData on the UI thread, so the adapters' lists change only on the
                        // main thread.
                        final List mList = new ArrayList();
                        final List nList = new ArrayList();
                        for (int i = 0; i < list.size(); i++) {
                            Map map = (Map) list.get(i);
                            String type = map.get("vuType").toString();
                            if (type.equals("1")) {
                                mList.add(list.get(i));
                            }else if(type.equals("0")){
                                nList.add(list.get(i));
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mData.addAll(mList);
                                nData.addAll(nList);
                                if(jsonListSize==0){
                                    linearNoActivity.setVisibility(View.VISIBLE);
                                    linearActivity.setVisibility(View.GONE);
                                }else{
                                    linearNoActivity.setVisibility(View.GONE);
                                    linearActivity.setVisibility(View.VISIBLE);
                                    endDateActivity.setText(endDateString);
                                    // The grid's width and column count are set from the item
                                    // count before its adapter is attached.
                                    horizontal_layout(mData.size(), gridView);
                                    gridView.setAdapter(new gridAdapter());
                                    adapter.notifyDataSetChanged();
                                }

                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    e.printStackTrace();
                    showToastOnUi("网络异常，请稍后重试！");
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToastOnUi("数据加载失败，请稍后重试！");
                }
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.last:
                finish();
                break;
            case R.id.gold_detail:
                Intent detailIntent = new Intent(MyGold.this, Integral.class);
                startActivity(detailIntent);
                break;
            case R.id.changeRule:
                Intent intent = new Intent(this, WebRule.class);
                intent.putExtra("url", "3");
                startActivity(intent);
                break;
        }
    }

    /**
     * Lays the grid out as one row with one fixed column per item, reserving 125dp per item. With
     * four items at density 2, the grid is 1000px wide, each column is 240px and the spacing is
     * 10px. Four columns plus three gaps take 990px of that.
     */
    private void horizontal_layout(int size, GridView gv) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        float density = dm.density;
        int girdview_width = (int) (size * (120 + 5) * density);
        int item_width = (int) (120 * density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(girdview_width, LinearLayout.LayoutParams.MATCH_PARENT);
        gv.setLayoutParams(params);
        gv.setColumnWidth(item_width);
        // Spacing is set in dp to match the 5dp reserved per column in the width above.
        gv.setHorizontalSpacing((int) (5 * density));
        gv.setStretchMode(GridView.NO_STRETCH);
        gv.setNumColumns(size);
    }

    /**
     * Card-exchange rows backed by nData. Every call inflates a new row, and getItem returns null,
     * so the data is looked up by position.
     */
    class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return nData.size();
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
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            View view = LayoutInflater.from(MyGold.this).inflate(R.layout.item_list_gold, viewGroup, false);
            TextView gold_rechargeable = (TextView) view.findViewById(R.id.text_rechargeable_gold);
            TextView btn_change = (TextView) view.findViewById(R.id.exchange_money);
            Map map = (Map) nData.get(position);
            final String integral = map.get("integral").toString();
            String denomination = map.get("denomination").toString();
            final String cardDetailId = map.get("cardClassificationId").toString();
            // Builds the text as the point cost, then "积分兑换", the denomination, then "元充值卡".
            gold_rechargeable.setText(integral + "积分" + "兑换" + denomination + "元充值卡");
            btn_change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The balance check uses the locally cached balance. Both strings are parsed
                    // as ints, so any non-numeric value throws NumberFormatException. With a
                    // balance of "50" and a cost of "80", only the toast appears and no request is
                    // sent.
                    if (Integer.parseInt(UserInfo.myCord) < Integer.parseInt(integral)) {
                        Toast.makeText(MyGold.this, "积分不足，请先去赚够积分，再来兑换！", Toast.LENGTH_SHORT).show();
                    }else {
                        getCardChange(cardDetailId);
                    }

                }
            });
            return view;
        }
    }

    /**
     * Physical-item cells backed by mData. Inflated cells are reused through a ViewHolder kept in
     * the view's tag.
     */
    class gridAdapter extends BaseAdapter {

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
            final Map map = (Map) mData.get(position);
            String itemIcon = map.get("merchantsImg").toString();
            final String physcialName = map.get("physcialName").toString();
            final String mIntegral = map.get("integral").toString();
            final String detailId = map.get("physicalClassificationId").toString();
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(MyGold.this).inflate(R.layout.item_grid_gold, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.img_activity_gold);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title_activity_gold);
                viewHolder.integral = (TextView) convertView.findViewById(R.id.how_many_gold);
                viewHolder.exchange = (TextView) convertView.findViewById(R.id.btn_exchange);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A literal string "null" from the server means there is no image, so none is loaded.
            if (!itemIcon.equals("null")) {
                ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + itemIcon,
                        viewHolder.icon, Define.getDisplayImageOptions());
            }

            viewHolder.title.setText(physcialName);
            viewHolder.integral.setText(mIntegral);
            // Tapping anywhere on the cell opens the item detail with isBase "0" and the item's
            // id. The exchange button has its own listener.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MyGold.this, PhysicalBondDetail.class);
                    intent.putExtra("isBase", "0");
                    intent.putExtra("detailId", detailId);
                    startActivity(intent);
                }
            });

            viewHolder.exchange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Integer.parseInt(UserInfo.myCord) < Integer.parseInt(mIntegral)) {
                        Toast.makeText(MyGold.this, "积分不足，请先去赚够积分，再来兑换！", Toast.LENGTH_SHORT).show();
                    }else {
                        getPhysicalChange(detailId);
                    }

                }
            });
            return convertView;
        }

        class ViewHolder {
            private ImageView icon;
            private TextView title;
            private TextView integral;
            private TextView exchange;
        }
    }


    /**
     * Requests a physical exchange with type "1", the same value as vuType for the grid items.
     * Code 100 shows success and refreshes the balance, and 103 shows a "too late" toast. Any
     * other code gives no feedback, and JSON errors are only logged.
     */
    private void getPhysicalChange(String classificationId) {
        final String physicalClassificationId = classificationId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int code = BaseDataService.getGoldChange(UserInfo.USER_ID,physicalClassificationId,"1")
                            .getInt("code");
                    if(code==100){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MyGold.this,"兑换成功！",Toast.LENGTH_SHORT).show();
                                getPersonalInfo();
                            }
                        });
                    }else if(code==103){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MyGold.this,"您来晚了！",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    e.printStackTrace();
                    showToastOnUi("网络异常，请稍后查看兑换结果！");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The card version of getPhysicalChange, sending type "0" to match the vuType of list items,
     * with the same result handling.
     */
    private void getCardChange(String classificationId) {
        final String cardClassificationId = classificationId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int code = BaseDataService.getGoldChange(UserInfo.USER_ID,cardClassificationId,"0")
                            .getInt("code");
                    if(code==100){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MyGold.this,"兑换成功！",Toast.LENGTH_SHORT).show();
                                getPersonalInfo();
                            }
                        });
                    }else if(code==103){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MyGold.this,"您来晚了！",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    e.printStackTrace();
                    showToastOnUi("网络异常，请稍后查看兑换结果！");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Lets worker threads post a short toast through the UI thread.
     */
    private void showToastOnUi(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyGold.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reloads the user record and takes the first entry of "results". The worker thread writes the
     * voucher count and balance into the static UserInfo fields, and only the label update runs on
     * the UI thread. An empty results array throws IndexOutOfBoundsException, which neither catch
     * handles.
     */
    private void getPersonalInfo() {
        new Thread(new Runnable(){
            @Override
            public void run () {
                try {
                    JSONObject json = BaseDataService.getPersonalInfo(UserInfo.USER_ID);

                    if (json.getInt("code") == 100) {

                        List list = JsonUtils.parseJsonArray(json.getJSONArray("results"));
                        Map map = (Map) list.get(0);
                        String myCardVoucher = map.get("cardVoucherNum").toString();
                        UserInfo.myCardVoucher=myCardVoucher;
                        String myCord = map.get("goldCoins").toString();
                        UserInfo.myCord=myCord;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                allGold.setText(UserInfo.myCord);
                            }
                        });
                    }

                }catch (NetConnectionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
}
