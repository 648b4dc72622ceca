/*
 * Shows the personal ranking in a pull-to-refresh list loaded page by page. A refresh resets mPage
 * to 1 and replaces mData. A load-more increments mPage first and appends, and finishFailed rolls
 * that increment back when the load fails, so the next pull asks for the same page. Network calls
 * run on a new thread, and every change to mData and to the refresher is posted through
 * PublicBenefit.sHandler. The first load comes from autoRefresh in onCreateView.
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
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.CustomShapeImageView;
import com.belvaren.zscj.views.DrawableTextView;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.belvaren.zscj.views.pull2refresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人排行（排行榜的"个人"页）：personalRank 分页，每页8条；下拉从第1页重新加载，上拉追加下一页。
 * 行：rank、userName、icon（相对文件名）、num、time。
 */
public class BenefitRank_Tab1 extends Fragment
{
    private PullableListView mListView;
    /**
     * A raw list filled from JsonUtils.parseJsonArray; getView casts each element to Map.
     */
    private List mData;
    private PullToRefreshLayout mRefresher;
    /**
     * The page number of the latest request, set to 1 on refresh and raised before each load-more.
     */
    private int mPage;
    private MyBaseAdapter mBaseAdapter;

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_benefit_rank, container, false);
        Define.initImageLoader(getActivity());

        mRefresher = view.findViewById(R.id.refresher);
        mRefresher.setOnRefreshListener(new MyListener());
        mListView = view.findViewById(R.id.listView);
        mData = new ArrayList();
        mBaseAdapter = new MyBaseAdapter();
        mListView.setAdapter(mBaseAdapter);

        // loadPage is called only from MyListener, so the first page is reached through the
        // refresher's listener.
        mRefresher.autoRefresh();
        return view;
    }

    /**
     * 取第 page 页；append 为 false 时替换整个列表
     */
    private void loadPage(final int page, final boolean append)
    {
        new Thread(new Runnable()
        {
            @Override public void run()
            {
                try
                {
                    // Page and size go as strings with a fixed size of 8; for example, the third
                    // pull-up after a refresh requests page 4 with size 8.
                    JSONObject jsobj = BaseDataService.personalRank(UserInfo.USER_ID, page + "", "8");
                    if (jsobj.getInt("code") == 100)
                    {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        PublicBenefit.sHandler.post(new Runnable()
                        {
                            @Override public void run()
                            {
                                // Clearing here rather than before the request keeps the old rows
                                // on screen until the new ones arrive.
                                if (!append)
                                {
                                    mData.clear();
                                }
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                if (append)
                                {
                                    mRefresher.loadmoreFinish(0);
                                }
                                else
                                {
                                    mRefresher.refreshFinish(0);
                                }
                            }
                        });
                    }
                    else
                    {
                        // A code other than 100 still ends the refresh or load indicator and, for
                        // a load-more, undoes the page increment.
                        finishFailed(append);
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
                    // finishFailed posts its own runnable after the toast's, and the handler runs
                    // them in the order they were posted.
                    finishFailed(append);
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
                    finishFailed(append);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 加载未成功时结束刷新/加载状态；上拉失败时页码退回
     */
    private void finishFailed(final boolean append)
    {
        PublicBenefit.sHandler.post(new Runnable()
        {
            @Override public void run()
            {
                if (append)
                {
                    // Undoes the increment from onLoadMore. For example, if loading page 3 fails,
                    // mPage goes back to 2 and the next pull asks for 3 again.
                    mPage -= 1;
                    mRefresher.loadmoreFinish(0);
                }
                else
                {
                    mRefresher.refreshFinish(0);
                }
            }
        });
    }

    private class MyBaseAdapter extends BaseAdapter
    {
        @Override public int getCount()
        { return mData.size(); }

        @Override public Object getItem(int position)
        { return mData.get(position); }

        @Override public long getItemId(int position)
        { return position; }

        /**
         * 名次 "1"/"2"/"3" 各有自己的行布局，其余用通用布局并显示名次
         */
        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row view is inflated on every call and convertView is not reused, because the
            // layout depends on the rank.
            Map map = (Map) mData.get(position);
            // String.valueOf makes a numeric 1 and a string "1" compare the same. A missing rank
            // becomes "null" and gets the general layout.
            String rank = String.valueOf(map.get("rank"));
            View view;
            if (TextUtils.equals("1", rank))
            {
                view = View.inflate(TheApplication.getContext(), R.layout.item_benefit_rank_no1, null);
            }
            else if (TextUtils.equals("2", rank))
            {
                view = View.inflate(TheApplication.getContext(), R.layout.item_benefit_rank_no2, null);
            }
            else if (TextUtils.equals("3", rank))
            {
                view = View.inflate(TheApplication.getContext(), R.layout.item_benefit_rank_no3, null);
            }
            else
            {
                view = View.inflate(TheApplication.getContext(), R.layout.item_benefit_rank_other, null);
                TextView _rankNum = view.findViewById(R.id.rankNum);
                _rankNum.setText(rank);
            }

            CustomShapeImageView _portrait = view.findViewById(R.id.portrait);
            Object icon = map.get("icon");
            // A missing or empty icon shows the default portrait directly; otherwise the file name
            // is appended to BASE_IMG_ADDR.
            if (icon == null || TextUtils.isEmpty(icon.toString()))
            {
                _portrait.setImageResource(R.drawable.default_portrait);
            }
            else
            {
                ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + icon, _portrait, Define.getDisplayImageOptions());
            }

            TextView _nickName = view.findViewById(R.id.nickName);
            _nickName.setText(String.valueOf(map.get("userName")));

            DrawableTextView _desc = view.findViewById(R.id.desc);
            // For example, num 3 and time 12 give 3个项目共累计12小时; missing values print as null.
            _desc.setText(map.get("num") + "个项目共累计" + map.get("time") + "小时");
            return view;
        }
    }

    private class MyListener implements PullToRefreshLayout.OnRefreshListener
    {
        @Override public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
        {
            // Reset before requesting, so a later load-more continues from page 2.
            mPage = 1;
            loadPage(mPage, false);
        }

        @Override public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
        {
            // Incremented before the request; finishFailed rolls it back if the load fails.
            mPage += 1;
            loadPage(mPage, true);
        }
    }
}
