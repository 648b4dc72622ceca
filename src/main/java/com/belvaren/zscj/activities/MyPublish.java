/*
 * Shows the current user's published entries as a pull-to-refresh list, loading them page by page
 * on background threads and applying each result on the main thread. Pulling down runs
 * getListData, which resets the page counter to 1 and replaces the whole list; pulling up runs
 * addData, which requests the next page and appends it. On success, on a non-100 code and on each
 * of the two caught exceptions, a loader posts its UI work through handler and ends the matching
 * indicator. The adapter reads each entry as a Map keyed by id, title, startDate, endDate,
 * introduce, imgList and address. A tap on a row opens MyBenefitInfo with that entry's id.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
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

public class MyPublish extends MyBaseActivity {

    private LinearLayout mLastButton;
    private PullToRefreshLayout mRefresher;
    private PullableListView mListView;
    /**
     * Built when the activity object is constructed on the main thread, so it binds to the main
     * looper; Runnables the worker threads post here therefore run where views and mData may be
     * touched.
     */
    Handler handler = new Handler();

    private BaseAdapter mBaseAdapter;
    /**
     * Raw list of row Maps shared by the adapter and both loaders; after creation it is changed
     * only inside Runnables posted to handler, so the adapter never sees it change off the main
     * thread.
     */
    private List mData;
    private List<String[]> mSingleItemAllImgUrlsList;

    /**
     * Must run after setContentView, since it finds views by id, and before the first refresh,
     * because getListData and addData use the adapter and refresher it assigns.
     */
    private void assignViews() {
        mData = new ArrayList();
        mSingleItemAllImgUrlsList = new ArrayList<>();
        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPublish.this.finish();
            }
        });
        mRefresher = (PullToRefreshLayout) findViewById(R.id.refresher);
        mListView = (PullableListView) findViewById(R.id.listView);


        // Routes the pull-down gesture to initRefresh and the pull-up gesture to addData.
        mRefresher.setOnRefreshListener(new MyBenefitListener());
        mBaseAdapter = new BaseAdapter() {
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
                ViewHolder viewHolder;
                // A row is inflated and its child views cached in a ViewHolder tag only when no
                // recycled view is offered; otherwise the earlier tag is reused, so every field
                // must be rebound below.
                if (convertView == null) {
                    convertView = View.inflate(TheApplication.getContext(), R.layout.mybenegit_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.title = (TextView) convertView.findViewById(R.id.title_my_benefit);
                    viewHolder.date = (TextView) convertView.findViewById(R.id.time_my_benefit);
                    viewHolder.content = (TextView) convertView.findViewById(R.id.content_my_benefit);
                    viewHolder.address = (TextView) convertView.findViewById(R.id.address_my_benefit);
                    viewHolder.img1 = (ImageView) convertView.findViewById(R.id.img1);
                    viewHolder.img2 = (ImageView) convertView.findViewById(R.id.img2);
                    viewHolder.img3 = (ImageView) convertView.findViewById(R.id.img3);
                    viewHolder.linearImgContaint = (LinearLayout) convertView.findViewById(R.id.linearImg);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                Map map = (Map) mData.get(position);
                // Captured as final so the click listener, which is replaced on every bind, opens
                // the entry this possibly recycled row currently shows.
                final String id = (String) map.get("id");
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyPublish.this,MyBenefitInfo.class);
                        intent.putExtra("id",id);
                        startActivity(intent);
                    }
                });
                String mTitle = (String) map.get("title");
                viewHolder.title.setText(mTitle);
                String startDate = (String) map.get("startDate");
                String endTime = (String) map.get("endDate");
                // Start and end values appear as one string joined by a fixed separator character.
                viewHolder.date.setText(startDate + "至" + endTime);
                String introduce = (String) map.get("introduce");
                viewHolder.content.setText(introduce);
                // Every entry must carry imgList, since size() is called on it unconditionally;
                // each element is a Map whose "img" value is appended to Define.BASE_IMG_ADDR to
                // form the image address.
                List imgsList = (List) map.get("imgList");
                // At most three thumbnails are shown; img2 and img3 are cleared first so a recycled
                // row does not keep earlier pictures in them.
                viewHolder.img2.setImageDrawable(null);
                viewHolder.img3.setImageDrawable(null);
                if (imgsList.size()>0){
                    viewHolder.linearImgContaint.setVisibility(View.VISIBLE);
                    // For example, four images fill img1 to img3 from indexes 0 to 2 and the
                    // fourth is ignored; two images fill img1 and img2 while img3 stays cleared
                    // from above.
                    if (imgsList.size() == 1){
                        ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + ((Map) imgsList.get(0)).get("img"),
                                viewHolder.img1, Define.getDisplayImageOptions());
                    }else if (imgsList.size()==2){
                        ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + ((Map) imgsList.get(0)).get("img"),
                                viewHolder.img1, Define.getDisplayImageOptions());
                        ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + ((Map) imgsList.get(1)).get("img"),
                                viewHolder.img2, Define.getDisplayImageOptions());
                    }else if (imgsList.size()>=3){
                        ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + ((Map) imgsList.get(0)).get("img"),
                                viewHolder.img1, Define.getDisplayImageOptions());
                        ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + ((Map) imgsList.get(1)).get("img"),
                                viewHolder.img2, Define.getDisplayImageOptions());
                        ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + ((Map) imgsList.get(2)).get("img"),
                                viewHolder.img3, Define.getDisplayImageOptions());
                    }
                }else{
                    // With no images the whole strip is collapsed, so pictures left in a recycled
                    // row are not visible.
                    viewHolder.linearImgContaint.setVisibility(View.GONE);
                }
                String locate = (String) map.get("address");
                viewHolder.address.setText(locate);
                return convertView;
            }

            // Caches the child views found once per inflated row so later binds skip findViewById.
            class ViewHolder {
                private TextView title;
                private TextView date;
                private TextView content;
                private ImageView img1;
                private ImageView img2;
                private ImageView img3;
                private TextView address;
                private LinearLayout linearImgContaint;
            }
        };
        mListView.setAdapter(mBaseAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_publish);
        assignViews();
        // Asks the refresh layout for an automatic refresh once assignViews has attached the
        // listener and adapter, so the first page loads without a user pull.
        mRefresher.autoRefresh();
    }

    private void initRefresh() {
        getListData();
    }

    /**
     * Page counter: set to 1 at the start of getListData, before its worker starts, and advanced
     * only in addData's main-thread success callback.
     */
    private int mPage;

    private void getListData() {
        mPage = 1;
        // The network call runs off the main thread; every result returns through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsobj;
                try {
                    // A refresh always requests page 1, with the fixed argument 5, for the current
                    // UserInfo.USER_ID.
                    jsobj = BaseDataService.myBenefit(UserInfo.USER_ID, mPage + "",String.valueOf(5));
                    // Only code 100 counts as success; any other code, and both exception paths
                    // below, still end the refresh indicator.
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing before addAll makes a refresh replace the list rather
                                // than extend it, dropping any pages appended by addData.
                                mData.clear();
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.refreshFinish(0);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRefresher.refreshFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    handler.post(new Runnable() {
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
     * Bridges the refresh layout's two gestures to this activity's loaders.
     */
    private class MyBenefitListener implements PullToRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            initRefresh();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            addData();
        }
    }

    /**
     * Requests the page after mPage and advances mPage only once that page has loaded, so a
     * failed load is requested again by the next pull-up. A refresh started in between can
     * still change mPage.
     */
    private void addData() {
        // With mPage at 1 this requests page 2 and, on success, sets mPage to 2, so the following
        // pull-up asks for page 3.
        final int page = mPage + 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsobj;
                try {
                    jsobj = BaseDataService.myBenefit(UserInfo.USER_ID, page + "",String.valueOf(5));
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPage = page;
                                // Appending keeps the pages already shown; an empty results array
                                // still counts as success, advancing mPage while leaving the list
                                // unchanged.
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                // Ends the pull-up indicator; each path in addData ends with this
                                // call, so the gesture never stays open after a caught failure.
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    handler.post(new Runnable() {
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
}
