/*
 * Shows a pull-to-refresh list of exam papers, fetched eight per page through
 * BaseDataService.getExamPaper, and opens Exam for the paper that is tapped. A pull-down runs
 * init, which resets to page 1 and replaces the list. A pull-up runs addData, which requests the
 * next page and appends it. Each request runs on a new background thread, and every change to
 * mData, the adapter and the refresher is posted to ClassRoom.sHandler instead of being made on
 * that thread. mPage and mData are shared by the listener, the worker threads and the adapter.
 */
package com.belvaren.zscj.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.ClassRoom;
import com.belvaren.zscj.activities.Exam;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.belvaren.zscj.views.pull2refresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassRoom_Tab2 extends Fragment {
    private PullableListView mListView;
    private MyBaseAdapter mBaseAdapter;
    /**
     * Raw list of Map rows parsed from the "results" array; getView reads each row by the keys
     * "img", "title", "paperId" and "time".
     */
    private List mData;
    private PullToRefreshLayout mRefresher;
    /**
     * Page number sent to the server: set to 1 by init and raised by one for each load-more.
     */
    private int mPage;

    /**
     * Creates mData before the adapter is attached, because the adapter's getCount reads its size
     * as soon as the list asks.
     */
    private void assignViews(View view) {
        mRefresher = (PullToRefreshLayout) view.findViewById(R.id.refresher);
        mRefresher.setOnRefreshListener(new MyListener());
        mListView = (PullableListView) view.findViewById(R.id.listView);
        mData = new ArrayList();
        mBaseAdapter = new MyBaseAdapter();
        mListView.setAdapter(mBaseAdapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_classroom_tab2, container, false);
        // Runs before assignViews and autoRefresh, so it comes before any getView call that uses
        // ImageLoader.getInstance().
        Define.initImageLoader(getActivity());

        assignViews(view);
        // Asks the refresher to begin a refresh when the view is first created, so the user does
        // not have to pull.
        mRefresher.autoRefresh();
        return view;
    }

    /**
     * Connects the two PullToRefreshLayout gestures to the two loaders: pull-down goes to init and
     * pull-up goes to addData.
     */
    private class MyListener implements PullToRefreshLayout.OnRefreshListener{
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            init();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            addData();
        }
    }

    private class MyBaseAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // The row count comes straight from mData, so it only changes after a posted runnable
            // alters mData and calls notifyDataSetChanged.
            return mData.size();
        }

        @Override
        public Object getItem(int i) {
            // getView reads rows from mData by position instead of through getItem.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertview, ViewGroup viewgroup) {
            // A recycled row keeps its icon and title views in its tag, so findViewById runs only
            // when a row is first inflated.
            ViewHolder viewHolder;
            if(convertview == null){
                convertview = View.inflate(TheApplication.getContext(), R.layout.item_exam_paper_list, null);
                viewHolder = new ViewHolder();
                viewHolder._icon = (ImageView) convertview.findViewById(R.id.icon);
                viewHolder._title = (TextView) convertview.findViewById(R.id.title);
                convertview.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertview.getTag();
            }
            // Every value is cast to String, so the parser must deliver these four fields as
            // strings.
            final Map map  = (Map) mData.get(i);
            String iconName = (String) map.get("img");
            // The server sends only an image name, and Define.BASE_IMG_ADDR is put in front of it:
            // an "img" of "a.png" loads BASE_IMG_ADDR + "a.png".
            String iconUrl = Define.BASE_IMG_ADDR + iconName;
            ImageLoader.getInstance().displayImage(iconUrl, viewHolder._icon, Define.getDisplayImageOptions());

            final String title = (String) map.get("title");
            viewHolder._title.setText(title);
            final String paperId = (String) map.get("paperId");
            final String time = (String) map.get("time");
            // The listener is set on every bind, not only on inflate, so a recycled row opens the
            // paper it shows now and not the one it held before.
            convertview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Exam gets the tapped paper's id, title and time as the extras "paperId",
                    // "paperTitle" and "paperTime".
                    Intent intent = new Intent(getActivity(), Exam.class);
                    intent.putExtra("paperId", paperId);
                    intent.putExtra("paperTitle", title);
                    intent.putExtra("paperTime", time);
                    startActivity(intent);
                }
            });
            return convertview;
        }
        class ViewHolder{
            private ImageView _icon;
            private TextView _title;
        }
    }
    private void init(){
        // Reset before the worker starts, so the request below reads page 1.
        mPage = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The page size is fixed at "8", and both arguments are sent as strings.
                    JSONObject jsobj = BaseDataService.getExamPaper("" + mPage, "8");
                    // Any code other than 100 shows no message; refreshFinish is still called so
                    // the spinner stops.
                    if(jsobj.getInt("code")==100){
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        ClassRoom.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing and then calling addAll replaces all earlier pages, so
                                // a pull-down after several load-mores shows only page 1 again.
                                mData.clear();
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.refreshFinish(0);
                            }
                        });
                    } else {
                        ClassRoom.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRefresher.refreshFinish(0);
                            }
                        });
                    }
                } catch (final NetConnectionException e) {
                    // A network failure shows a short toast and still ends the refresh state;
                    // printStackTrace runs on the worker right after the post.
                    ClassRoom.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"服务器链接异常",Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
                    ClassRoom.sHandler.post(new Runnable() {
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
        // Incremented before the request; a failed or non-100 response steps mPage back, so
        // the next pull asks for the same page again.
        mPage++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // mPage is read when the worker runs, after addData has raised it.
                    JSONObject jsobj = BaseDataService.getExamPaper("" + mPage, "8");
                    if(jsobj.getInt("code")==100){
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        ClassRoom.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Rows are appended, not replaced, so they stay in server page
                                // order: page 2 rows follow page 1 rows.
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        ClassRoom.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPage--;
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    }
                } catch (final NetConnectionException e) {
                    ClassRoom.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"服务器链接异常",Toast.LENGTH_SHORT).show();
                            // Same step back as for a non-100 code, here after a network failure,
                            // so a later pull-up asks for the same page again.
                            mPage--;
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
                    ClassRoom.sHandler.post(new Runnable() {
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
}
