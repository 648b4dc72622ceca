/*
 * Lists the current user's service records for the tab that passes 3 as the second argument to
 * BaseDataService.myselfService, as pull-to-refresh benefit cards that open BenefitInfo on tap.
 * initView wires the refresher, list and adapter, and onCreateView then starts a refresh.
 * Pull-down runs getListData, which reloads page 1 into mData; pull-up runs addData, which fetches
 * the next page and appends it. Each fetch runs on its own thread and hands results, toasts and
 * the refresher's finish calls back through mHandler.
 */
package com.belvaren.zscj.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.BenefitInfo;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.DrawableTextView;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.belvaren.zscj.views.pull2refresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyServiceTab3 extends Fragment {
    /**
     * Adapter over mData; every successful fetch calls notifyDataSetChanged on it after changing
     * mData.
     */
    private BaseAdapter mBaseAdapter;
    /**
     * Map rows parsed from the "results" array; getView reads each field by key, and a key that is
     * absent reads as null.
     */
    private List mData;
    private PullableListView mListView;
    private PullToRefreshLayout mRefresher;
    /**
     * Bound to the thread that constructs the fragment; the worker threads post every UI update to
     * it.
     */
    private Handler mHandler = new Handler();
    /**
     * Current page number: 1 after a refresh, one higher per load-more, and stepped back when a
     * load-more does not succeed. The worker thread reads it to build the request.
     */
    private int mPage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myservice_tab3,container,false);
        initView(view);

        // The first page arrives only through MyServiceListener.onRefresh, since no other code
        // here calls getListData.
        mRefresher.autoRefresh();

        return view;
    }

    private void initView(View view) {
        mRefresher = (PullToRefreshLayout) view.findViewById(R.id.refresher);
        mListView = (PullableListView) view.findViewById(R.id.listView);
        // Registered before autoRefresh so the refresh started in onCreateView reaches
        // getListData.
        mRefresher.setOnRefreshListener(new MyServiceListener());
        // Must exist before the adapter is attached, because getCount reads its size.
        mData = new ArrayList();
        mBaseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mData.size();
            }

            @Override
            public Object getItem(int position) {
                // getView takes rows from mData by position, so this adapter's own code does not
                // call getItem.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                ViewHolder viewHolder = null;
                // View holder pattern: child views are looked up once per inflated row and reused
                // through the tag when the list recycles a row.
                if (null == convertView) {
                    view = View.inflate(TheApplication.getContext(),R.layout.item_benefit,null);
                    viewHolder = new ViewHolder();
                    viewHolder._icon = (ImageView) view.findViewById(R.id.icon);
                    viewHolder._peopleNum = (TextView) view.findViewById(R.id.peopleNum);
                    viewHolder._date = (DrawableTextView) view.findViewById(R.id.date);
                    viewHolder._locate = (DrawableTextView) view.findViewById(R.id.locate);
                    viewHolder._state = (TextView) view.findViewById(R.id.state);
                    viewHolder._title = (TextView) view.findViewById(R.id.title);
                    view.setTag(viewHolder);

                }else {
                    view = convertView;
                    viewHolder = (ViewHolder) view.getTag();
                }

                // Each field is cast to String, so any non-string value in a row throws
                // ClassCastException here.
                final Map map = (Map) mData.get(position);

                final String id = (String) map.get("welfareId");
                // Reset on each bind so a reused row opens the benefit it currently shows, sending
                // welfareId under the "id" key.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), BenefitInfo.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
                    }
                });

                String peopleNum = (String) map.get("peopleNum");
                // Example: a peopleNum of "7" is shown as "7人已报名".
                viewHolder._peopleNum.setText(peopleNum+"人已报名");

                String iconName = (String) map.get("img");
                // The image URL is the base address followed directly by the row's img value.
                String iconUrl = Define.BASE_IMG_ADDR+iconName;
                ImageLoader.getInstance().displayImage(iconUrl,viewHolder._icon, Define.getDisplayImageOptions());

                String startDate = (String) map.get("startTime");
                String endTime = (String) map.get("endTime");
                // Example: startTime "A" and endTime "B" display as "A至B".
                String date = startDate+"至"+endTime;
                viewHolder._date.setText(date);

                String title = (String) map.get("title");
                viewHolder._title.setText(title);

                String locate = (String) map.get("place");
                viewHolder._locate.setText(locate);

                String state = (String) map.get("state");
                // Five string codes are matched. 1 and 2 share text and color and differ only in
                // background; 3 and 5 are gray; 1, 2 and 4 use #418DEB.
                if (TextUtils.equals("1",state)){
                    viewHolder._state.setText("火热招募中");
                    viewHolder._state.setBackgroundResource(R.drawable.shape_get_code_back);
                    viewHolder._state.setTextColor(Color.parseColor("#418DEB"));
                }else if (TextUtils.equals("2",state)){
                    viewHolder._state.setText("火热招募中");
                    viewHolder._state.setBackgroundResource(R.drawable.shape_zhuanti_item_back);
                    viewHolder._state.setTextColor(Color.parseColor("#418DEB"));
                }else if (TextUtils.equals("3",state)){
                    viewHolder._state.setText("报名已截止");
                    viewHolder._state.setBackgroundResource(R.drawable.shape_zhuanti_item_back);
                    viewHolder._state.setTextColor(Color.GRAY);
                }else if (TextUtils.equals("4",state)){
                    viewHolder._state.setText("活动进行中");
                    viewHolder._state.setBackgroundResource(R.drawable.shape_zhuanti_item_back);
                    viewHolder._state.setTextColor(Color.parseColor("#418DEB"));
                }else if (TextUtils.equals("5",state)){
                    viewHolder._state.setText("活动已结束");
                    viewHolder._state.setBackgroundResource(R.drawable.shape_zhuanti_item_back);
                    viewHolder._state.setTextColor(Color.GRAY);
                }

                return view;
            }

            // Holds one row's child views and is kept as that row's tag.
            class ViewHolder {
                private ImageView _icon;
                private TextView _peopleNum;
                private DrawableTextView _date,_locate;
                private TextView _state;
                private TextView _title;
            }
        };
        mListView.setAdapter(mBaseAdapter);
    }

    /**
     * Called by the listener on pull-down; it only forwards to getListData.
     */
    private void initRefresh(){
        getListData();
    }
    private void getListData(){
        // Reset on the calling thread before the worker starts, so the worker always requests page
        // 1.
        mPage = 1;
        // The network call blocks this new thread, not the caller; results come back through
        // mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.myselfService(UserInfo.USER_ID,String.valueOf(3),mPage+"",String.valueOf(5));
                    // A code other than 100 only finishes the refresh animation, silently.
                    if (jsobj.getInt("code") == 100){
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Replaces rather than appends, so a refresh discards all pages
                                // loaded so far.
                                mData.clear();
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.refreshFinish(0);
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRefresher.refreshFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    // Errors toast and tell the refresher the refresh is finished.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"服务器链接异常",Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);

                        }
                    });
                    // Printed on the worker thread; the toast and refreshFinish run later on the
                    // handler's thread.
                    e.printStackTrace();
                } catch (JSONException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"Json解析错误",Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();

    }
    private void addData(){
        // Incremented before fetching and lowered again if the fetch fails.
        mPage++;
        // Example: with mPage at 1 this requests page 2; a failure posts a decrement back to 1, so
        // the next pull-up requests page 2 again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.myselfService(UserInfo.USER_ID,String.valueOf(3),mPage+"",String.valueOf(5));
                    if (jsobj.getInt("code") == 100){
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Appends the new page. A code-100 reply with an empty array keeps
                                // mPage raised even though no rows are added.
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs inside the posted runnable, so the worker has already used
                                // the raised page number.
                                mPage--;
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"服务器链接异常",Toast.LENGTH_SHORT).show();
                            mPage--;
                            mRefresher.loadmoreFinish(0);

                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"Json解析错误",Toast.LENGTH_SHORT).show();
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
     * Pull-down calls initRefresh to reload page 1; pull-up calls addData to fetch the next page.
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
