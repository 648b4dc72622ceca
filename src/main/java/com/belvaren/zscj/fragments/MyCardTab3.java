/*
 * Shows the user's card vouchers whose state is "2" as display-only rows marked as expired. The
 * voucher list is fetched on a worker thread, then filtered and handed to a new adapter in a
 * runnable posted to the shared handler, so the views and mData change only on that handler's
 * thread. It loads when its view is created and again whenever it becomes visible after that.
 */
package com.belvaren.zscj.fragments;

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

public class MyCardTab3 extends Fragment {
    private ListView mListView;
    /**
     * Map rows with state "2", rebuilt on every load.
     */
    private List mData;
    private MyCardAdapter myCardAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mycard_tab3, container, false);
        // Makes the first load, since setUserVisibleHint skips loading while mListView is null.
        initView(view);
        return view;
    }

    private void initView(View view) {
        mData = new ArrayList();
        mListView = (ListView) view.findViewById(R.id.listView);
        initData();
    }

    /**
     * This can fire before onCreateView, while mListView is still null, so loading is then left
     * to initView.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each return to this tab fetches the list again from the server.
        if (isVisibleToUser && mListView != null) {
            initData();
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; the posted runnables run
     * there.
     */
    Handler handler = new Handler();

    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getMyCardVoucher(UserInfo.USER_ID);
                    // Other codes leave the current rows in place and show nothing.
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("cvList"));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mData.clear();
                                // state "2": expired vouchers
                                for (int i = 0; i < list.size(); i++) {
                                    // Example: states "2", "0", "2" keep two rows.
                                    if (((Map) list.get(i)).get("state").toString().equals("2")) {
                                        mData.add(list.get(i));
                                    }
                                }
                                myCardAdapter = new MyCardAdapter();
                                // The new adapter reads mData live, so the new rows show at once.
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
            // Example: no expired vouchers gives 1 placeholder row.
            return mData.size() == 0 ? 1 : mData.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v;
            // The placeholder layout fills the single row when nothing has expired.
            if (mData.size() == 0) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.item_card, null);
            } else {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.item_physical_bond, null);
                Map map = (Map) mData.get(i);
                LinearLayout linearBack = (LinearLayout) v.findViewById(R.id.linear_back);
                CustomShapeImageView icon = (CustomShapeImageView) v.findViewById(R.id.icon_bond);
                TextView name = (TextView) v.findViewById(R.id.item_name);
                TextView endTime = (TextView) v.findViewById(R.id.item_end_date);
                TextView useRight = (TextView) v.findViewById(R.id.user_rightNow);
                // vuType "1" rows show the merchant image; other types get the top-up background.
                if (map.get("vuType").toString().equals("1")) {
                    String mIcon = map.get("merchantsImg").toString();
                    String mName = map.get("physcialName").toString();
                    String endDate = map.get("endDate").toString();
                    // A value whose text is "null" skips the image request.
                    if(!mIcon.equals("null"))
                    ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + mIcon, icon, Define.getDisplayImageOptions());
                    name.setText(mName);
                    endTime.setText(endDate);
                    // No click listener is added, so expired rows do nothing when tapped.
                    useRight.setText("已过期");
                } else {
                    String mName = map.get("denomination").toString();
                    String endDate = map.get("endDate").toString();
                    // Example: "20" becomes "20元余额充值卡".
                    name.setText(mName + "元余额充值卡");
                    endTime.setText(endDate);
                    linearBack.setBackgroundResource(R.drawable.back_touup_voucher);
                    useRight.setText("已过期");
                }
            }

            return v;
        }
    }

}
