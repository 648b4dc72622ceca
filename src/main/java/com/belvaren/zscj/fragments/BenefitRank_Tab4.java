/*
 * A Fragment that lists organizations by rank, each row showing a name and a "N个项目共累计T小时" summary,
 * fetched page by page from BaseDataService.publicOrganization. onCreateView builds the list and
 * adapter, then calls mRefresher.autoRefresh(). MyListener routes a pull-down to init, which
 * reloads page 1 and replaces mData, and a pull-up to addData, which fetches the page after mPage
 * and appends it. Both requests run on a new worker thread, and every change to mData, mPage and
 * the views is posted to PublicBenefit.sHandler. The adapter reads the shared mData list on each
 * getView.
 */
package com.belvaren.zscj.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.PublicBenefit;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.CustomShapeImageView;
import com.belvaren.zscj.views.DrawableTextView;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.belvaren.zscj.views.pull2refresh.pullableview.PullableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 机构类别排行榜页面模块【4】
 */
public class BenefitRank_Tab4 extends Fragment {

    private PullableListView mListView;
    private PullToRefreshLayout mRefresher;
    /**
     * Raw list of Map rows from JsonUtils.parseJsonArray; getView casts each entry to Map and
     * reads "rank", "departmentName", "num" and "time" from it.
     */
    private List mData;
    private MyBaseAdapter mBaseAdapter;
    /**
     * Page number of the last page shown; init resets it to 1 and addData advances it once the
     * next page arrives, so the first load-more asks for page 2.
     */
    private int mPage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is handed back to the framework, which
        // attaches it to container itself.
        View view = inflater.inflate(R.layout.fragment_benefit_rank, container, false);
        Define.initImageLoader(getActivity());
        assignViews(view);
        // Called only after assignViews has set the refresh listener and the adapter, so the first
        // load lands in a list that already exists.
        mRefresher.autoRefresh();
        return view;
    }

    private void assignViews(View view) {
        mRefresher = (PullToRefreshLayout) view.findViewById(R.id.refresher);
        mRefresher.setOnRefreshListener(new MyListener());
        mListView = (PullableListView) view.findViewById(R.id.listView);
        // mData is created before the adapter is attached, so getCount never meets a null list.
        mData = new ArrayList();
        mBaseAdapter = new MyBaseAdapter();
        mListView.setAdapter(mBaseAdapter);
    }

    /**
     * Ignores convertView and inflates a new row on every getView call. getItem returns null, so
     * row data can only be read from mData by position.
     */
    private class MyBaseAdapter extends BaseAdapter{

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
            View view = null;

            Map map = (Map)mData.get(position);

            // rank arrives as a String and picks the row layout; TextUtils.equals is false for a
            // null rank, so such a row falls through to the last branch.
            String rank = (String) map.get("rank");

            // Ranks "1", "2" and "3" each get their own layout; any other value uses
            // item_benefit_rank_other and also prints the rank, e.g. "7" shows 7 in rankNum.
            if(TextUtils.equals("1",rank)){
                view = View.inflate(TheApplication.getContext(), R.layout.item_benefit_rank_no1, null);
                CustomShapeImageView portrait = (CustomShapeImageView) view.findViewById(R.id.portrait);
                // The portrait view is hidden in every branch, so rows show only text.
                portrait.setVisibility(View.GONE);
                TextView nickName = (TextView) view.findViewById(R.id.nickName);
                nickName.setText((String)map.get("departmentName"));
                DrawableTextView desc = (DrawableTextView) view.findViewById(R.id.desc);
                // Built by string concatenation: num "3" and time "12" give "3个项目共累计12小时"; a
                // missing key appears as the text "null".
                desc.setText((String)map.get("num") + "个项目共累计" + (String)map.get("time") + "小时");
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }else if(TextUtils.equals("2",rank)){
                view = View.inflate(TheApplication.getContext(), R.layout.item_benefit_rank_no2, null);
                CustomShapeImageView portrait = (CustomShapeImageView) view.findViewById(R.id.portrait);
                portrait.setVisibility(View.GONE);
                TextView nickName = (TextView) view.findViewById(R.id.nickName);
                nickName.setText((String)map.get("departmentName"));
                DrawableTextView desc = (DrawableTextView) view.findViewById(R.id.desc);
                desc.setText((String)map.get("num") + "个项目共累计" + (String)map.get("time") + "小时");
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }else if(TextUtils.equals("3",rank)){
                view = View.inflate(TheApplication.getContext(), R.layout.item_benefit_rank_no3, null);
                CustomShapeImageView portrait = (CustomShapeImageView) view.findViewById(R.id.portrait);
                portrait.setVisibility(View.GONE);
                TextView nickName = (TextView) view.findViewById(R.id.nickName);
                nickName.setText((String)map.get("departmentName"));
                DrawableTextView desc = (DrawableTextView) view.findViewById(R.id.desc);
                desc.setText((String)map.get("num") + "个项目共累计" + (String)map.get("time") + "小时");
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }else{
                view = View.inflate(TheApplication.getContext(),R.layout.item_benefit_rank_other, null);
                TextView rankNum = (TextView) view.findViewById(R.id.rankNum);
                // Only this layout has a rankNum field; the top three layouts show their position
                // without a number.
                rankNum.setText(rank);
                CustomShapeImageView portrait = (CustomShapeImageView) view.findViewById(R.id.portrait);
                portrait.setVisibility(View.GONE);
                TextView nickName = (TextView) view.findViewById(R.id.nickName);
                nickName.setText((String)map.get("departmentName"));
                DrawableTextView desc = (DrawableTextView) view.findViewById(R.id.desc);
                desc.setText((String)map.get("num") + "个项目共累计" + (String)map.get("time") + "小时");
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }

            return view;
        }

    }

    /**
     * mPage is reset on the calling thread before the worker starts, so the request below reads
     * page 1.
     */
    private void init(){
        mPage = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Takes the same first and third arguments as addData, so refresh and
                    // load-more page through the same result set.
                    final JSONObject jsobj = BaseDataService.publicOrganization(String.valueOf(2), mPage+"", "8");
                    // On a code other than 100, or after an exception, nothing here calls
                    // refreshFinish; onRefresh has already called it right after starting this
                    // thread.
                    if (jsobj.getInt("code") == 100) {
                        // A missing "results" array throws JSONException, which is caught below
                        // and only shows a toast.
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clear then addAll replaces every row, and the adapter is
                                // notified after the change, all on the handler's thread.
                                mData.clear();
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.refreshFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    // The toast is posted to sHandler so it is shown from that handler's thread
                    // rather than from the worker.
                    PublicBenefit.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    PublicBenefit.sHandler.post(new Runnable() {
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
     * mPage is advanced only after the page arrives, so a failed page is asked for again by the
     * next load-more.
     */
    private void addData(){
        // Worked example: after a refresh mPage is 1, so this requests page 2, and only the
        // success path below moves mPage to 2.
        final int page = mPage + 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject jsobj = BaseDataService.publicOrganization(String.valueOf(2), page+"", "8");
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // mPage is updated inside the posted runnable, on the same thread
                                // that changes mData.
                                mPage = page;
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        // A code other than 100 still ends the load-more state, and mData and
                        // mPage stay as they were.
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    PublicBenefit.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    PublicBenefit.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Connects the pull gestures of mRefresher to this fragment's loaders.
     */
    private class MyListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // init returns as soon as its thread starts, so this notify and refreshFinish run
            // before the data arrives; the success runnable later notifies and calls refreshFinish
            // again.
            init();
            mBaseAdapter.notifyDataSetChanged();
            mRefresher.refreshFinish(0);

        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // Each pull-up starts its own request for mPage + 1.
            addData();
        }
    }
}
