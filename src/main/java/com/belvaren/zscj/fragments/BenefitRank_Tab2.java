/*
 * Shows a ranking of areas in a pull-to-refresh list. Opening the view calls autoRefresh on the
 * layout, and a refresh runs init. init fetches the ranking from BaseDataService.areaRank on a new
 * thread and parses its results array into a list of maps. It then posts a runnable to
 * PublicBenefit.sHandler that replaces mData and notifies the adapter. The worker thread never
 * touches views or mData itself; data swaps and error toasts all go through the handler.
 * MyBaseAdapter reads mData directly and picks one of four row layouts from each entry's rank
 * string.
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
 * Fragment showing a ranking list by area. A pull-to-refresh reloads the whole list. Load-more is
 * never wired up, so addData is unreachable and a pull-up only ends the load-more state.
 */
public class BenefitRank_Tab2 extends Fragment
{
    private PullableListView mListView;
    /**
     * Raw list from JsonUtils.parseJsonArray; getView casts each element to Map and reads String
     * values under rank, areaName, num and time.
     */
    private List mData;
    private PullToRefreshLayout mRefresher;
    /**
     * Page counter that init sets to 1 and addData increments; no request in this class reads it,
     * since areaRank takes no arguments.
     */
    private int mPage;
    /**
     * Reads mData on every getCount and getView call, so mData may only change on the handler's
     * thread, followed by notifyDataSetChanged.
     */
    private MyBaseAdapter mBaseAdapter;

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_benefit_rank, container, false);
        Define.initImageLoader(getActivity());

        // Views, listener and adapter must exist before autoRefresh, because the refresh path uses
        // mRefresher, mData and mBaseAdapter.
        assignViews(view);

        mRefresher.autoRefresh();

        return view;
    }

    private void assignViews(View view)
    {
        mRefresher = view.findViewById(R.id.refresher);
        // The listener is attached before autoRefresh below, so the automatic refresh already
        // reaches MyListener.
        mRefresher.setOnRefreshListener(new MyListener());

        mListView = view.findViewById(R.id.listView);

        // Created before the adapter is attached, because getCount reads mData.size() as soon as
        // the ListView asks for rows.
        mData = new ArrayList();
        mBaseAdapter = new MyBaseAdapter();
        mListView.setAdapter(mBaseAdapter);
    }

    private void init()
    {
        mPage = 1;

        new Thread(new Runnable()
        {
            @Override public void run()
            {
                try
                {
                    // Blocking network call, which is why it runs on a worker thread; a connection
                    // failure surfaces as NetConnectionException, handled below.
                    JSONObject jsobj = BaseDataService.areaRank();
                    // Only code 100 counts as success; any other code leaves mData unchanged and
                    // shows no message. getInt throws JSONException if code is missing or not a
                    // number.
                    if (jsobj.getInt("code") == 100)
                    {
                        // Parsed on the worker thread and held in a final local so the posted
                        // runnable can capture it.
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));

                        // ListView and adapter changes must happen on the thread that owns the
                        // views, so the swap is posted rather than done here.
                        PublicBenefit.sHandler.post(new Runnable()
                        {
                            @Override public void run()
                            {
                                // Clear then addAll replaces the whole list: 10 old entries and 8
                                // fetched leave exactly 8 rows.
                                mData.clear();
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.refreshFinish(0);
                            }
                        });
                    }
                }
                catch (NetConnectionException e)
                {
                    // A Toast needs a thread with a Looper, so it is posted through the handler;
                    // the list keeps its previous contents.
                    PublicBenefit.sHandler.post(new Runnable()
                    {
                        @Override public void run()
                        {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });

                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    // JSON errors, such as a missing results array, take the same path as
                    // connection errors, with a different message.
                    PublicBenefit.sHandler.post(new Runnable()
                    {
                        @Override public void run()
                        {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });

                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void addData()
    {
        mPage += 1;

        new Thread(new Runnable()
        {
            @Override public void run()
            {
                try
                {
                    JSONObject jsobj = BaseDataService.areaRank();
                    if (jsobj.getInt("code") == 100)
                    {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));

                        PublicBenefit.sHandler.post(new Runnable()
                        {
                            @Override public void run()
                            {
                                // Appends without clearing, unlike init, so earlier rows stay in
                                // place: 8 rows plus 8 fetched give 16.
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    }
                }
                catch (NetConnectionException e)
                {
                    PublicBenefit.sHandler.post(new Runnable()
                    {
                        @Override public void run()
                        {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });

                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    PublicBenefit.sHandler.post(new Runnable()
                    {
                        @Override public void run()
                        {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });

                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Adapter over the fragment's mData; getView reads each entry straight from mData by position,
     * and the item id is the position itself.
     */
    private class MyBaseAdapter extends BaseAdapter
    {

        @Override public int getCount()
        { return mData.size(); }

        @Override public Object getItem(int position)
        { return null; }

        @Override public long getItemId(int position)
        { return position; }

        /**
         * Inflates a fresh row on every call without reusing convertView, then fills it from the
         * entry's map. The rank string picks the layout: "1", "2" and "3" each get their own
         * layout. Anything else, including null or a form such as "01", gets the generic layout
         * with the rank printed in rankNum.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;

            // Throws ClassCastException if an element is not a Map or if its rank value is not a
            // String.
            Map map = (Map) mData.get(position);
            String rank = (String) map.get("rank");

            // TextUtils.equals compares by content and accepts null, so a missing rank falls
            // through to the else branch instead of throwing.
            if (TextUtils.equals("1", rank))
            {
                view = View.inflate(TheApplication.getContext(), R.layout.item_benefit_rank_no1, null);
                CustomShapeImageView _portrait = view.findViewById(R.id.portrait);
                // The portrait is hidden in every branch, so each row shows only the name and the
                // description.
                _portrait.setVisibility(View.GONE);

                TextView _nickName = view.findViewById(R.id.nickName);
                _nickName.setText((String) map.get("areaName"));

                DrawableTextView _desc = view.findViewById(R.id.desc);
                // With num "5" and time "12" this gives 5个项目共累计12小时; a missing key is concatenated
                // as the text null.
                _desc.setText((String) map.get("num") + "个项目共累计" + (String) map.get("time") + "小时");

                // Registering a listener makes the row clickable, so the row itself takes the tap
                // and nothing happens.
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    { }
                });
            }
            else if (TextUtils.equals("2", rank))
            {
                view = View.inflate(TheApplication.getContext(), R.layout.item_benefit_rank_no2, null);
                CustomShapeImageView _portrait = view.findViewById(R.id.portrait);
                _portrait.setVisibility(View.GONE);

                TextView _nickName = view.findViewById(R.id.nickName);
                _nickName.setText((String) map.get("areaName"));

                DrawableTextView _desc = view.findViewById(R.id.desc);
                _desc.setText((String) map.get("num") + "个项目共累计" + (String) map.get("time") + "小时");

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    { }
                });
            }
            else if (TextUtils.equals("3", rank))
            {
                view = View.inflate(TheApplication.getContext(), R.layout.item_benefit_rank_no3, null);
                CustomShapeImageView _portrait = view.findViewById(R.id.portrait);
                _portrait.setVisibility(View.GONE);

                TextView _nickName = view.findViewById(R.id.nickName);
                _nickName.setText((String) map.get("areaName"));

                DrawableTextView _desc = view.findViewById(R.id.desc);
                _desc.setText((String) map.get("num") + "个项目共累计" + (String) map.get("time") + "小时");

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    { }
                });
            }
            else
            {
                view = View.inflate(TheApplication.getContext(), R.layout.item_benefit_rank_other, null);

                TextView _rankNum = view.findViewById(R.id.rankNum);
                // setText treats null as empty text, so an entry without a rank shows a blank
                // number here.
                _rankNum.setText(rank);

                CustomShapeImageView _portrait = view.findViewById(R.id.portrait);
                _portrait.setVisibility(View.GONE);

                TextView _nickName = view.findViewById(R.id.nickName);
                _nickName.setText((String) map.get("areaName"));

                DrawableTextView _desc = view.findViewById(R.id.desc);
                _desc.setText((String) map.get("num") + "个项目共累计" + (String) map.get("time") + "小时");

                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    { }
                });
            }

            return view;
        }
    }

    private class MyListener implements PullToRefreshLayout.OnRefreshListener
    {
        @Override public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
        {
            // init only starts a thread and returns, so the two calls below run before any data
            // arrives; the rows change later, when init's posted runnable runs.
            init();
            mBaseAdapter.notifyDataSetChanged();
            mRefresher.refreshFinish(0);
        }

        @Override public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
        {
            mRefresher.loadmoreFinish(0);
        }
    }
}
