/*
 * Lists the current user's collected items in a pull-to-refresh list, loading eight per page from
 * BaseDataService.getMyCollection. onCreate builds the views and starts a refresh with
 * autoRefresh; MyListener sends pull-down refreshes to init, which replaces mData with page 1, and
 * pull-up loads to addData, which appends the next page. Both loaders run the blocking request on
 * a new Thread and return through runOnUiThread to change mData, notify the adapter and end the
 * refresher's animation. Rows are built by item "type": two news layouts open NewsDetailInfo for a
 * result with request code 111, and a topic layout opens SpecialSubject.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.belvaren.zscj.views.DrawableTextView;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.belvaren.zscj.views.pull2refresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCollection extends MyBaseActivity {
    private LinearLayout mLastButton;
    private PullToRefreshLayout mRefresher;
    private PullableListView mListView;
    /**
     * Raw maps from JsonUtils.parseJsonArray, one per row. It is changed only inside runOnUiThread
     * blocks, so the adapter always reads it on the thread that lays out the list.
     */
    private List mData;
    private BaseAdapter mBaseAdapter;
    /**
     * The last page that loaded. init resets it to 1, and addData raises it only after a page
     * arrives.
     */
    private int mPage;

    /**
     * Must run after setContentView and before any load, because init and addData rely on mData,
     * mBaseAdapter and mRefresher, which are created here.
     */
    private void assignViews() {
        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRefresher = (PullToRefreshLayout) findViewById(R.id.refresher);
        mRefresher.setOnRefreshListener(new MyListener());
        mListView = (PullableListView) findViewById(R.id.listView);
        mData = new ArrayList();
        mBaseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mData.size();
            }

            @Override
            public Object getItem(int position) {
                // Rows never go through getItem; getView reads each map straight from mData by
                // position.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final Map map = (Map) mData.get(position);
                String type = (String) map.get("type");
                switch (type) {
                    case "1":
                        convertView = View.inflate(TheApplication.getContext(), R.layout.item_hot_list1, null);
                        ImageView mIcon = (ImageView) convertView.findViewById(R.id.icon);
                        int width = (int) ((float) TheApplication.screenWidth / 3f);
                        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(width, (int) (width * 2 / 3f));
                        TextView mTitle = (TextView) convertView.findViewById(R.id.title);
                        DrawableTextView mScanNum = (DrawableTextView) convertView.findViewById(R.id.scanNum);
                        DrawableTextView mCommentNum = (DrawableTextView) convertView.findViewById(R.id.commentNum);
                        TextView mDate = (TextView) convertView.findViewById(R.id.date);
                        // The article is opened with request code 111 so that onActivityResult
                        // reloads the list on return; the row position goes along in the intent as
                        // well.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MyCollection.this, NewsDetailInfo.class);
                                intent.putExtra("newsId",
                                        (String) map.get("newsId"));
                                intent.putExtra("position", position);
                                startActivityForResult(intent, 111);
                            }
                        });
                        String imgPath = Define.BASE_IMG_ADDR + map.get("img");
                        if (!TextUtils.isEmpty(imgPath)) {
                            ImageLoader.getInstance().displayImage(imgPath, mIcon,
                                    Define.getDisplayImageOptions());
                        }
                        String title = (String) map.get("title");
                        mTitle.setText(title);
                        String commentNum = (String) map.get("commentNum");
                        // A missing or empty count shows as "0"; the same rule applies to the view
                        // count and again in type "2".
                        if (TextUtils.isEmpty(commentNum)) {
                            mCommentNum.setText("0");
                        } else {
                            mCommentNum.setText(commentNum);
                        }
                        String scanNum = (String) map.get("viewNum");
                        if (TextUtils.isEmpty(scanNum)) {
                            mScanNum.setText("0");
                        } else {
                            mScanNum.setText(scanNum);
                        }

                        mDate.setText((String) map.get("createDate"));
                        break;
                    case "2":
                        convertView = View.inflate(TheApplication.getContext(), R.layout.item_hot_list2, null);
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MyCollection.this, NewsDetailInfo.class);
                                intent.putExtra("newsId",
                                        (String) map.get("newsId"));
                                intent.putExtra("position", position);
                                startActivityForResult(intent, 111);
                            }
                        });
                        TextView titleView = (TextView) convertView.findViewById(R.id.title);
                        ImageView icon1 = (ImageView) convertView.findViewById(R.id.icon1);
                        ImageView icon2 = (ImageView) convertView.findViewById(R.id.icon2);
                        ImageView icon3 = (ImageView) convertView.findViewById(R.id.icon3);
                        DrawableTextView scanNumView = (DrawableTextView) convertView
                                .findViewById(R.id.scanNum);
                        DrawableTextView commentNumView = (DrawableTextView) convertView
                                .findViewById(R.id.commentNum);
                        TextView dateView = (TextView) convertView.findViewById(R.id.date);

                        String imgs = (String) map.get("img");
                        // For this layout "img" holds comma-separated file names, and the first
                        // three fill icon1 to icon3. For example, "a.jpg,b.jpg,c.jpg" loads
                        // BASE_IMG_ADDR + "b.jpg" into icon2.
                        String[] imgNames = imgs.split(",");
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[0], icon1,
                                Define.getDisplayImageOptions());
                        imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[1], icon2,
                                Define.getDisplayImageOptions());
                        imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[2], icon3,
                                Define.getDisplayImageOptions());

                        title = (String) map.get("title");
                        titleView.setText(title);
                        commentNum = (String) map.get("commentNum");
                        if (TextUtils.isEmpty(commentNum)) {
                            commentNumView.setText("0");
                        } else {
                            commentNumView.setText(commentNum);
                        }
                        scanNum = (String) map.get("viewNum");
                        if (TextUtils.isEmpty(scanNum)) {
                            scanNumView.setText("0");
                        } else {
                            scanNumView.setText(scanNum);
                        }
                        String date = (String) map.get("createDate");
                        dateView.setText(date);
                        break;
                    case "3":
                        convertView = View.inflate(TheApplication.getContext(), R.layout.item_hot_list3, null);
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Topics open with plain startActivity, passing the "specialId"
                                // value under the key "newsId"; returning from one causes no
                                // reload.
                                Intent intent = new Intent(MyCollection.this, SpecialSubject.class);
                                intent.putExtra("newsId",
                                        (String) map.get("specialId"));
                                startActivity(intent);
                            }
                        });
                        TextView titleView1 = (TextView) convertView.findViewById(R.id.title);
                        ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
                        String title1 = (String) map.get("title");
                        titleView1.setText(title1);
                        String iconName = (String) map.get("img");
                        ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + iconName,
                                iconView, Define.getDisplayImageOptions());
                        break;
                }
                return convertView;
            }
        };
        mListView.setAdapter(mBaseAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_collection);
        assignViews();
        mRefresher.autoRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from an article: reload, so one that is no longer collected leaves the list.
        if (requestCode == 111) {
            init();
        }
    }

    /**
     * Reloads from page 1 and replaces the list, eight items per page. refreshFinish runs whatever
     * the outcome; on an exception a toast is also shown.
     */
    private void init() {
        // The reset happens before the outcome is known. If this reload fails, mPage is already 1
        // while the old rows remain, so the next load-more asks for page 2.
        mPage = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Page number and page size are sent as strings; addData uses the same size,
                    // "8".
                    JSONObject jsobj = BaseDataService.getMyCollection(UserInfo.USER_ID, mPage + "", "8");
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj
                                .getJSONArray("results"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing and refilling happen together on the UI thread,
                                // directly before notifyDataSetChanged, so the list sees the old
                                // data replaced in one step.
                                mData.clear();
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.refreshFinish(0);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRefresher.refreshFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常",
                                    Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误",
                                    Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Appends page mPage + 1. Only the response code is checked, so a page with zero results still
     * advances mPage.
     */
    private void addData() {
        // The next page number is kept only once its load succeeds, so a failed page is asked for
        // again on the next load.
        final int page = mPage + 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getMyCollection(UserInfo.USER_ID,
                            page + "", "8");
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj
                                .getJSONArray("results"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // New rows follow the existing ones. For example, after two full
                                // pages, the first row of page 3 sits at position 16.
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mPage = page;
                                // Like refreshFinish in init, loadmoreFinish is reached on every
                                // outcome, so the load-more footer is always released.
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常",
                                    Toast.LENGTH_SHORT).show();
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误",
                                    Toast.LENGTH_SHORT).show();
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Routes the refresher's two gestures to the loaders: a pull-down refresh replaces the list
     * through init, and a pull-up load appends through addData.
     */
    private class MyListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
            init();
        }

        @Override
        public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
            addData();
        }
    }
}
