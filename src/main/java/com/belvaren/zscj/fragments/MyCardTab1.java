/*
 * Loads the user's card vouchers from the server on a worker thread and shows only those whose
 * state is "0" in a ListView, through the inner MyCardAdapter. All views and mData are updated
 * only inside runnables posted to the shared handler; network and JSON work never touches them
 * directly. A row's vuType picks its look and its tap action. Type "1" rows open a detail
 * activity. Other rows ask for confirmation, then getCardUsed runs, and on success it reloads the
 * list and starts getPersonalInfo to refresh the cached values in UserInfo.
 */
package com.belvaren.zscj.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.PhysicalBondDetail;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.CustomShapeImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCardTab1 extends Fragment {
    private ListView mListView;
    /**
     * Raw list of Map rows, the state-"0" subset of the server's cvList; the adapter indexes it
     * directly by position.
     */
    private List mData;
    /**
     * Replaced by a new instance on every load instead of being notified of changes.
     */
    private MyCardAdapter myCardAdapter;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_mycard_tab1, container, false);
        // Starts the load before the view is returned; the rows appear later, when the posted
        // result runs.
        initView(view);
        return view;
    }


    private void initView(View view) {
        // Must exist before initData, because the posted result clears and refills this list.
        mData = new ArrayList();
        mListView = (ListView) view.findViewById(R.id.listView);
        initData();

    }

    /**
     * Created with the fragment, so it is bound to the looper of the thread that constructs it;
     * every UI update below goes through it.
     */
    Handler handler = new Handler();

    /**
     * Each call starts a new thread and, on success, replaces mData and the adapter, so repeated
     * calls just reload.
     */
    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getMyCardVoucher(UserInfo.USER_ID);
                    // Any code other than 100 leaves the list as it was and shows no message.
                    if (jsobj.getInt("code") == 100) {
                        // Parsing runs on the worker thread; a missing cvList array throws
                        // JSONException and ends in the parse-error toast.
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("cvList"));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Filtering runs here on the handler's thread so mData never
                                // changes while the adapter reads it. Example: entries with states
                                // "0", "1", "0" leave two rows.
                                mData.clear();
                                // state "0": vouchers not used yet
                                for (int i = 0; i < list.size(); i++) {
                                    // The state is compared as text after toString, so a number 0
                                    // and a string "0" both match.
                                    if(((Map)list.get(i)).get("state").toString().equals("0")){
                                        mData.add(list.get(i));
                                    }
                                }
                                // getCount and getView read mData live, so the fresh adapter shows
                                // the new rows at once.
                                myCardAdapter = new MyCardAdapter();
                                mListView.setAdapter(myCardAdapter);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Logged on the worker thread, after the toast has been queued.
                    e.printStackTrace();
                } catch (JSONException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }


    class MyCardAdapter extends BaseAdapter {

        // an empty list still shows one placeholder row
        @Override
        public int getCount() {
            // Example: 0 vouchers gives 1 row, 3 vouchers give 3 rows.
            return mData.size() == 0 ? 1 : mData.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows are not looked up through getItem; getView reads mData by position instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The recycled view argument is ignored, so each call inflates a new row.
            View v;
            // With no data the only position is 0, drawn with the item_card placeholder layout.
            if (mData.size() == 0) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.item_card, null);
            } else {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.item_physical_bond, null);
                // Position i is a valid index here because getCount equals mData.size() whenever
                // mData is not empty.
                Map map = (Map) mData.get(i);
                LinearLayout linearBack = (LinearLayout) v.findViewById(R.id.linear_back);
                CustomShapeImageView icon = (CustomShapeImageView) v.findViewById(R.id.icon_bond);
                TextView name = (TextView) v.findViewById(R.id.item_name);
                TextView endTime = (TextView) v.findViewById(R.id.item_end_date);
                TextView useRight = (TextView) v.findViewById(R.id.user_rightNow);
                // vuType "1" gets the merchant image and the detail screen; any other value is
                // shown as a balance top-up card.
                if (map.get("vuType").toString().equals("1")) {
                    String mIcon = map.get("merchantsImg").toString();
                    String mName = map.get("physcialName").toString();
                    String endDate = map.get("endDate").toString();
                    // Final so the click listener below can capture it.
                    final String voucherId = map.get("physicalVoucherId").toString();
                    // A value whose text is "null" skips the image request; otherwise the path is
                    // appended to Define.BASE_IMG_ADDR.
                    if(!mIcon.equals("null"))
                        ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + mIcon, icon, Define.getDisplayImageOptions());
                    name.setText(mName);
                    endTime.setText(endDate);
                    useRight.setText("未使用");
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), PhysicalBondDetail.class);
                            // The detail screen gets the voucher id together with an isBase flag
                            // of "1".
                            intent.putExtra("isBase", "1");
                            intent.putExtra("voucherId", voucherId);
                            startActivity(intent);
                        }
                    });
                } else {
                    String mName = map.get("denomination").toString();
                    String endDate = map.get("endDate").toString();
                    final String voucherId = map.get("cardVoucherId").toString();
                    // Example: a denomination of "50" shows as "50元余额充值卡".
                    name.setText(mName + "元余额充值卡");
                    endTime.setText(endDate);
                    // Only top-up rows change the background; physical rows keep the layout's own.
                    linearBack.setBackgroundResource(R.drawable.back_touup_voucher);
                    useRight.setText("未使用");
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only the positive button uses the card; the negative button just
                            // closes the dialog.
                            new AlertDialog.Builder(getActivity()).setTitle("充值卡").setMessage("确定要使用该充值卡充值余额吗？")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            // getCardUsed starts its own thread, so the click
                                            // handler returns at once.
                                            getCardUsed(voucherId);
                                        }
                                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).show();
                        }
                    });
                }
            }

            return v;
        }
    }


    /**
     * Marks the voucher as used on the server. A failure or a non-100 code is logged and shown to
     * the user as a short message.
     */
    private void getCardUsed(final String mVoucherId) {
        // Sends the voucher id with a second argument of "0"; the result decides which toast is
        // posted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getUseCard(mVoucherId,"0");
                    // Only code 100 counts as success; any other code gets the failure toast.
                    if(jsobj.getInt("code") == 100){
                        // Posted through the handler so it still runs if the fragment was
                        // detached while the request ran.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TheApplication.getContext(),"充值成功！",Toast.LENGTH_SHORT).show();
                                // initData and getPersonalInfo each start their own thread, so
                                // their requests can finish in either order.
                                initData();
                                getPersonalInfo();
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TheApplication.getContext(), "充值失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Refreshes the cached balance, gold coins and voucher count in UserInfo. No view is updated
     * here, so screens show the new values only when they read them again.
     */
    private void getPersonalInfo() {
        // Failures here are only logged; the user sees no message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json= BaseDataService.getPersonalInfo(UserInfo.USER_ID);
                    if (json.getInt("code") == 100) {
                        // Only the first entry of the results array is read.
                        Map map = (Map) JsonUtils.parseJsonArray(json.getJSONArray("results")).get(0);
                        String balance = map.get("balance").toString();
                        // The static UserInfo fields are written straight from this worker thread,
                        // without going through the handler.
                        UserInfo.myBalance = balance;
                        String cord = map.get("goldCoins").toString();
                        UserInfo.myCord = cord;
                        UserInfo.myCardVoucher = map.get("cardVoucherNum").toString();
                    }
                } catch (NetConnectionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
