/*
 * A Fragment showing a pull-to-refresh list of public-benefit activities below a header that holds
 * an image banner and two totals. A refresh runs init, which starts getBannerData on a worker
 * thread. On sHandler, that method refills mBannerData and then calls getListData in every
 * outcome. getListData reloads page 1, replaces mData and fills the totals, while load-more runs
 * addData, which appends the page after mPage. All list, banner and page state is changed only
 * inside runnables posted to PublicBenefit.sHandler, and a row tap opens BenefitInfo with the
 * row's "welfareId".
 */
package com.belvaren.zscj.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.BannerImgWebShow;
import com.belvaren.zscj.activities.BenefitInfo;
import com.belvaren.zscj.activities.PublicBenefit;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.Banner.sivin.Banner;
import com.belvaren.zscj.views.Banner.sivin.BannerAdapter;
import com.belvaren.zscj.views.DrawableTextView;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.belvaren.zscj.views.pull2refresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Benefit_Tab1 extends Fragment {
    /**
     * Lives inside mHeaderView rather than in the fragment layout, so it scrolls with the list.
     */
    private Banner mBanner;

    private TextView mSumTime;
    private TextView mSumPeople;

    private LinearLayout mLastButton;

    private PullableListView mListView;
    private PullToRefreshLayout mRefresher;
    private View mHeaderView;

    /**
     * Rows for the list adapter, each a Map read by key in getView; replaced by getListData and
     * extended by addData.
     */
    private List mData;
    /**
     * Banner rows, each a Map with "img", "bannerId", "linkUrl", "title" and "shareDescription";
     * they are changed in place with clear and addAll and then announced with
     * mBanner.notifiDataHasChanged().
     */
    private List mBannerData;
    /**
     * Last page number shown: getListData sets it to 1, and addData raises it only after its page
     * has arrived.
     */
    private int mPage;

    private BaseAdapter mBaseAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching, and the image loader is set up before
        // assignViews so banner and row images can load once data arrives.
        View view = inflater.inflate(R.layout.fragment_benefit_tab1, container, false);
        Define.initImageLoader(getActivity());
        assignViews(view);

        // Called after assignViews, so the listener, adapter and header are all in place before
        // the first load.
        mRefresher.autoRefresh();
        return view;
    }

    private void assignViews(View view) {
        mLastButton = (LinearLayout) view.findViewById(R.id.lastButton);
        // The back button finishes the hosting activity rather than popping a fragment.
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        mRefresher = (PullToRefreshLayout) view.findViewById(R.id.refresher);
        mRefresher.setOnRefreshListener(new MyListener());
        mListView = (PullableListView) view.findViewById(R.id.listView);

        mBannerData = new ArrayList();
        mData = new ArrayList();
        // Reuses recycled rows through a ViewHolder kept in the view's tag, so findViewById runs
        // only when a new row is inflated.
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
                // A null convertView means no recycled row is free, so a new row and holder are
                // built and the holder is stored with setTag.
                if (convertView == null) {
                    convertView = View.inflate(TheApplication.getContext(), R.layout.item_benefit, null);
                    viewHolder = new ViewHolder();
                    viewHolder._icon = (ImageView) convertView.findViewById(R.id.icon);
                    viewHolder._peopleNum = (TextView) convertView.findViewById(R.id.peopleNum);
                    viewHolder._date = (DrawableTextView) convertView.findViewById(R.id.date);
                    viewHolder._locate = (DrawableTextView) convertView.findViewById(R.id.locate);
                    viewHolder._state = (TextView) convertView.findViewById(R.id.state);
                    viewHolder._title = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                Map map = (Map) mData.get(position);
                // The id is captured as final for the click listener, and the listener is set
                // again on every bind so a recycled row opens its current item.
                final String id = (String) map.get("welfareId");
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), BenefitInfo.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
                    }
                });

                String peopleNum = (String) map.get("peopleNum");
                // For example, peopleNum "25" shows "25人已报名".
                viewHolder._peopleNum.setText(peopleNum + "人已报名");

                String iconName = (String) map.get("img");
                // The image URL is the fixed prefix Define.BASE_IMG_ADDR followed by the row's
                // "img" value.
                String iconUrl = Define.BASE_IMG_ADDR + iconName;
                ImageLoader.getInstance().displayImage(iconUrl, viewHolder._icon, Define.getDisplayImageOptions());

                String startDate = (String) map.get("startTime");
                String endTime = (String) map.get("endTime");
                // Joins the two dates with "至", e.g. start A and end B show "A至B".
                viewHolder._date.setText(startDate + "至" + endTime);

                String title = (String) map.get("title");
                viewHolder._title.setText(title);
                String locate = (String) map.get("place");
                viewHolder._locate.setText(locate);

                String state = (String) map.get("state");
                // States "1" and "2" both read "火热招募中" in blue but use different backgrounds; "3"
                // and "5" are grey, and "4" is blue.
                if (TextUtils.equals("1",state)) {
                    viewHolder._state.setText("火热招募中");
                    viewHolder._state.setBackgroundResource(R.drawable.shape_get_code_back);
                    viewHolder._state.setTextColor(Color.parseColor("#418DEB"));
                } else if (TextUtils.equals("2",state)) {
                    viewHolder._state.setText("火热招募中");
                    viewHolder._state.setBackgroundResource(R.drawable.shape_zhuanti_item_back);
                    viewHolder._state.setTextColor(Color.parseColor("#418DEB"));
                } else if (TextUtils.equals("3",state)) {
                    viewHolder._state.setText("报名已截止");
                    viewHolder._state.setBackgroundResource(R.drawable.shape_zhuanti_item_back);
                    viewHolder._state.setTextColor(Color.GRAY);
                } else if (TextUtils.equals("4",state)) {
                    viewHolder._state.setText("活动进行中");
                    viewHolder._state.setBackgroundResource(R.drawable.shape_zhuanti_item_back);
                    viewHolder._state.setTextColor(Color.parseColor("#418DEB"));
                } else if (TextUtils.equals("5",state)) {
                    viewHolder._state.setText("活动已结束");
                    viewHolder._state.setBackgroundResource(R.drawable.shape_zhuanti_item_back);
                    viewHolder._state.setTextColor(Color.GRAY);
                }

                return convertView;
            }


            // Holds the six child views of one item_benefit row so a recycled row can be rebound
            // without further lookups.
            class ViewHolder {
                private ImageView _icon;
                private TextView _peopleNum;
                private DrawableTextView _date;
                private TextView _title;
                private DrawableTextView _locate;
                private TextView _state;
            }
        };

        // The header holds the totals and the banner, and it is added to the list as a header row,
        // not placed in the fragment layout.
        mHeaderView = View.inflate(TheApplication.getContext(), R.layout.header_view_of_benefit, null);
        mSumTime = (TextView) mHeaderView.findViewById(R.id.totalTime);
        mSumPeople = (TextView) mHeaderView.findViewById(R.id.peopleNum);
        mBanner = (Banner) mHeaderView.findViewById(R.id.banner);
        // The banner height is half the screen width, truncated to int: a width of 1080 gives 540,
        // and 1081 gives 540 as well.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (TheApplication.screenWidth / 2.0f));
        mBanner.setLayoutParams(params);

        mBanner.setOnBannerItemClickListener(new Banner.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes mBannerData directly, so it must match the order the banner
                // adapter shows.
                Map map = (Map) mBannerData.get(position);
                String bannerId = (String)map.get("bannerId");
                String url = (String) map.get("linkUrl");
                // For example, a "linkUrl" of "/a" and a bannerId of "5" give BASEURL +
                // "ChangjiService/a?bannerId=5".
                String linkUrl = Define.BASEURL + "ChangjiService" + url+"?bannerId="+bannerId;

                String title = (String) map.get("title");
                String shareDescription = (String) map.get("shareDescription");
                String img = (String) map.get("img");

                // linkUrl always contains BASEURL plus fixed text, so the item's own "linkUrl" is
                // checked to skip an item that has none.
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(getActivity(), BannerImgWebShow.class);
                    intent.putExtra("img",img);
                    intent.putExtra("title", title);
                    intent.putExtra("shareDescription", shareDescription);
                    intent.putExtra("linkUrl", linkUrl);
                    startActivity(intent);
                }
            }
        });

        BannerAdapter _BannerAdapter = new BannerAdapter(mBannerData) {

            @Override
            protected void bindTips(TextView tv, Object o) {

            }

            // o is one entry of mBannerData, so it is cast to Map and its "img" gets the same
            // image prefix as the list rows.
            @Override
            public void bindImage(ImageView imageView, Object o) {
                Map map = (Map) o;
                String img = (String) map.get("img");
                String imgUrl = Define.BASE_IMG_ADDR + img;
                ImageLoader.getInstance().displayImage(imgUrl, imageView, Define.getDisplayImageOptions());
            }
        };
        mBanner.setBannerAdapter(_BannerAdapter);
        // Runs while mBannerData is still empty; the real rows come from getBannerData.
        mBanner.notifiDataHasChanged();

        // The header is added before setAdapter, which ListView required on older Android
        // versions.
        mListView.addHeaderView(mHeaderView);
        mListView.setAdapter(mBaseAdapter);
    }

    /**
     * A refresh reloads the banner and only then the list, because getListData is started from the
     * banner's callbacks.
     */
    private void init(){
        getBannerData();
    }

    /**
     * Banner rows are replaced only on code 100; on any other result the old banner stays and the
     * list load still goes ahead.
     */
    private void getBannerData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This network call runs on the worker thread, and its result is handed to
                    // sHandler before any view or list is touched.
                    final JSONObject jsobj = BaseDataService.getBenefitBannerData();
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBannerData.clear();
                                mBannerData.addAll(list);
                                mBanner.notifiDataHasChanged();
                                // The list is also loaded when the banner request fails or
                                // returns a code other than 100.
                                getListData();
                            }
                        });
                    } else {
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getListData();
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    PublicBenefit.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            getListData();
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    PublicBenefit.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                            getListData();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void getListData() {
        // mPage is set before the worker starts, so the request below always asks for page 1.
        mPage = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject jsobj = BaseDataService.getPublicBenefit(mPage+"", "8");
                    // Every branch of this method ends the refresh with refreshFinish, so the
                    // pull-down indicator stops after both success and failure.
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        // The server key is spelled "totleTime"; a missing key or a missing
                        // "peopleNum" throws JSONException, and the whole page is dropped.
                        final int totalTime = jsobj.getInt("totleTime");
                        final int peopleNum = jsobj.getInt("peopleNum");
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The totals come from the same response as page 1, e.g. totleTime
                                // 120 and peopleNum 45 show "公益总时间: 120h" and "志愿者总人数: 45人".
                                mSumTime.setText("公益总时间: "+totalTime+"h");
                                mSumPeople.setText("志愿者总人数: "+peopleNum+"人");
                                // Clear then addAll replaces the old rows rather than adding to
                                // them, and the adapter is notified afterwards.
                                mData.clear();
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.refreshFinish(0);
                            }
                        });
                    } else {
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRefresher.refreshFinish(0);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    PublicBenefit.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    PublicBenefit.sHandler.post(new Runnable() {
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
     * The page is bumped only after a successful request, so a failure retries that page on the
     * next load-more.
     */
    private void addData() {
        // Worked example: right after a refresh mPage is 1, so this asks for page 2, and mPage
        // becomes 2 only on a code-100 reply.
        final int page = mPage + 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Page size and the other arguments match getListData, so page numbers
                    // continue the same sequence.
                    final JSONObject jsobj = BaseDataService.getPublicBenefit(page+"", "8");
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Appends after current rows; loadmoreFinish also runs on failure.
                                mPage = page;
                                mData.addAll(list);
                                mBaseAdapter.notifyDataSetChanged();
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        // A code other than 100 leaves mData and mPage unchanged and only ends the
                        // load-more state.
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
     * Unlike onRefresh in the ranking tab, refreshFinish is not called here; the runnables of
     * getListData call it once the list request ends.
     */
    private class MyListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            init();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // Each pull-up starts a separate request for the page after mPage.
            addData();
        }
    }
}
