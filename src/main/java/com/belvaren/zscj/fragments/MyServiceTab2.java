/*
 * Shows the current user's service records as a pull-to-refresh list of benefit cards, and opens
 * BenefitInfo when a card is tapped. onCreateView builds the list and adapter through initView,
 * then calls autoRefresh; the listener set there leads to getListData on pull-down and addData on
 * pull-up. Both fetch one page from BaseDataService.myselfService on a new thread and post the
 * result back through mHandler, so mData and the adapter change only inside posted runnables. A
 * refresh resets mPage to 1 and replaces mData, while a load-more raises mPage and appends. This
 * tab passes 2 as the second request argument.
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

public class MyServiceTab2 extends Fragment {
    /**
     * Anonymous adapter created in initView; it reads rows straight from mData, and
     * notifyDataSetChanged is called on it after each successful change to mData.
     */
    private BaseAdapter mBaseAdapter;
    /**
     * Rows as returned by JsonUtils.parseJsonArray, each cast to Map in getView and read by string
     * key, so a key the server leaves out comes back as null.
     */
    private List mData;
    private PullableListView mListView;
    private PullToRefreshLayout mRefresher;
    /**
     * Created when the fragment object is constructed, so runnables posted from the worker threads
     * run on that constructing thread's looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Last page requested: set to 1 by getListData, raised by addData and lowered again when a
     * load-more fails. It is read inside the worker thread when the request is built.
     */
    private int mPage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myservice_tab2,container,false);
        initView(view);

        // Nothing else in this class calls getListData, so the first page is loaded only through
        // the listener registered in initView; until that request posts back, the list is empty.
        mRefresher.autoRefresh();

        return view;
    }

    private void initView(View view) {
        mRefresher = (PullToRefreshLayout) view.findViewById(R.id.refresher);
        mListView = (PullableListView) view.findViewById(R.id.listView);
        // This listener is the only route to getListData and addData, so it has to be in place
        // before autoRefresh runs in onCreateView.
        mRefresher.setOnRefreshListener(new MyServiceListener());
        // Created before the adapter because getCount reads its size as soon as the list asks.
        mData = new ArrayList();
        mBaseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mData.size();
            }

            @Override
            public Object getItem(int position) {
                // Rows are read from mData directly in getView, so nothing in this adapter depends
                // on getItem.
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
                // A new row is inflated and its child views are looked up once and kept in the
                // tag; a recycled row takes its holder back from the tag, so findViewById runs
                // only for new rows.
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

                // Values are cast to String, so a non-string value from the parser throws
                // ClassCastException during binding.
                final Map map = (Map) mData.get(position);

                final String id = (String) map.get("welfareId");
                // The listener is set again on every bind, so a recycled row opens the item it now
                // shows, passing its welfareId as the "id" extra.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), BenefitInfo.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
                    }
                });

                String peopleNum = (String) map.get("peopleNum");
                // The count is shown as given plus a fixed suffix; "12" becomes "12人已报名".
                viewHolder._peopleNum.setText(peopleNum+"人已报名");

                String iconName = (String) map.get("img");
                // The img value is appended to Define.BASE_IMG_ADDR as it is, with no separator
                // added here.
                String iconUrl = Define.BASE_IMG_ADDR+iconName;
                ImageLoader.getInstance().displayImage(iconUrl,viewHolder._icon, Define.getDisplayImageOptions());

                String startDate = (String) map.get("startTime");
                String endTime = (String) map.get("endTime");
                // The two times are joined with 至, so startTime "A" and endTime "B" show as "A至B".
                String date = startDate+"至"+endTime;
                viewHolder._date.setText(date);

                String title = (String) map.get("title");
                viewHolder._title.setText(title);

                String locate = (String) map.get("place");
                viewHolder._locate.setText(locate);

                String state = (String) map.get("state");
                // The state code is compared as a string. Codes 1 and 2 show the same text and
                // color and differ only in background; 3 and 5 use gray text, and 1, 2 and 4 use
                // #418DEB.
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

            // Child views of one item_benefit row, stored as that row's tag by getView.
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
     * Pull-down entry point from MyServiceListener; it only delegates to getListData.
     */
    private void initRefresh(){
        getListData();
    }
    private void getListData(){
        // Set before the thread starts, so the request always asks for page 1 and the next
        // load-more continues from page 2.
        mPage = 1;
        // The request and the JSON parsing run off the calling thread; every view or mData change
        // below goes through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.myselfService(UserInfo.USER_ID,String.valueOf(2),mPage+"",String.valueOf(5));
                    // Only code 100 updates the list. For any other code only refreshFinish is
                    // posted, so the refresh indicator still stops.
                    if (jsobj.getInt("code") == 100){
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing first means a refresh drops any pages added by earlier
                                // load-mores.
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
                    // On failure a toast is shown and refreshFinish is called.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"服务器链接异常",Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);

                        }
                    });
                    // The stack trace is printed on the worker thread, while the toast runs later
                    // on the handler's thread.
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
        // The page is incremented before the request is made and is rolled back when the
        // request fails, so the next load-more asks for the same page again.
        mPage++;
        // Unlike getListData, mPage is not reset here. Example: after a refresh mPage is 1, so
        // this asks for page 2; if that fails it returns to 1 and the next pull-up asks for page 2
        // again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.myselfService(UserInfo.USER_ID,String.valueOf(2),mPage+"",String.valueOf(5));
                    if (jsobj.getInt("code") == 100){
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Appends after the rows already shown. An empty result with code
                                // 100 changes nothing on screen but leaves mPage raised.
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The rollback runs in the posted runnable, after the worker has
                                // already sent the raised value.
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
     * Connects the refresher's gestures to this fragment: pull-down reloads page 1 and pull-up
     * fetches the next page.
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
