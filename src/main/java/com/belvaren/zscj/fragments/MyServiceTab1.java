/*
 * Lists the current user's welfare entries from BaseDataService.myselfService in a pull-to-refresh
 * list, five per page. A pull-down runs getListData, which resets mPage to 1 and replaces mData,
 * and a pull-up runs addData, which appends the next page. Workers run on new threads and post
 * every change to mData, the adapter and the refresher through the handler field. Each row shows
 * image, title, place, date range and sign-up count, plus a state label whose text, background and
 * colour come from the state code. Tapping a row opens BenefitInfo for that entry's welfareId.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyServiceTab1 extends Fragment {
	private PullToRefreshLayout mRefresher;
	private PullableListView mListView;
	private List mData;
	private int mPage;
	private BaseAdapter mBaseAdapter;
	/**
	 * Created when the fragment is built, so it posts to that thread's Looper. Worker results are
	 * applied there.
	 */
	Handler handler = new Handler();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_myservice_tab1,
				container, false);
		initView(view);
		mRefresher.autoRefresh();
		return view;
	}

	private void initView(View view) {
		mRefresher = (PullToRefreshLayout) view.findViewById(R.id.refresher);
		mListView = (PullableListView) view.findViewById(R.id.listView);
		mRefresher.setOnRefreshListener(new MyServiceListener());
		mData = new ArrayList();
		mBaseAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return mData.size();
			}

			@Override
			public Object getItem(int i) {
				return null;
			}

			@Override
			public long getItemId(int i) {
				return i;
			}

			// Recycles rows through a ViewHolder kept in the view's tag. Every bound field is
			// rewritten on each call, including the click listener.
			@Override
			public View getView(int i, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = View.inflate(TheApplication.getContext(),
							R.layout.item_benefit, null);
					viewHolder = new ViewHolder();
					viewHolder._icon = (ImageView) convertView
							.findViewById(R.id.icon);
					viewHolder._peopleNum = (TextView) convertView
							.findViewById(R.id.peopleNum);
					viewHolder._date = (DrawableTextView) convertView
							.findViewById(R.id.date);
					viewHolder._locate = (DrawableTextView) convertView
							.findViewById(R.id.locate);
					viewHolder._state = (TextView) convertView
							.findViewById(R.id.state);
					viewHolder._title = (TextView) convertView
							.findViewById(R.id.title);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				// The row's welfareId is captured as final so the click listener opens the entry
				// bound at this moment, not a later one from a recycled view.
				final Map map = (Map) mData.get(i);
				final String id = (String) map.get("welfareId");
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getActivity(),
								BenefitInfo.class);
						intent.putExtra("id", id);
						startActivity(intent);
					}
				});
				// 显示报名人数
				String peopleNum = (String) map.get("peopleNum");
				// The server sends peopleNum as a String, and it is shown before a fixed suffix.
				viewHolder._peopleNum.setText(peopleNum + "人已报名");
				// 显示图片
				String iconName = (String) map.get("img");
				String iconUrl = Define.BASE_IMG_ADDR + iconName;
				ImageLoader.getInstance().displayImage(iconUrl,
						viewHolder._icon, Define.getDisplayImageOptions());
				// 显示日期
				String startDate = (String) map.get("startTime");
				String endTime = (String) map.get("endTime");
				// The range is shown as startTime, a separator, then endTime, all taken as
				// strings.
				viewHolder._date.setText(startDate + "至" + endTime);
				// title
				String title = (String) map.get("title");
				viewHolder._title.setText(title);

				String locate = (String) map.get("place");
				viewHolder._locate.setText(locate);
				String state = (String) map.get("state");
				// Maps state codes 1 to 5 to a label and style. Codes 1 and 2 share the same text
				// and blue colour but differ in background. Codes 3 and 5 use gray text. Code 4
				// uses blue text.
				if (TextUtils.equals("1", state)) {
					viewHolder._state.setText("火热招募中");
					viewHolder._state
							.setBackgroundResource(R.drawable.shape_get_code_back);
					viewHolder._state.setTextColor(Color.parseColor("#418DEB"));
				} else if (TextUtils.equals("2", state)) {
					viewHolder._state.setText("火热招募中");
					viewHolder._state
							.setBackgroundResource(R.drawable.shape_zhuanti_item_back);
					viewHolder._state.setTextColor(Color.parseColor("#418DEB"));
				} else if (TextUtils.equals("3", state)) {
					viewHolder._state.setText("报名已截止");
					viewHolder._state
							.setBackgroundResource(R.drawable.shape_zhuanti_item_back);
					viewHolder._state.setTextColor(Color.GRAY);
				} else if (TextUtils.equals("4", state)) {
					viewHolder._state.setText("活动进行中");
					viewHolder._state
							.setBackgroundResource(R.drawable.shape_zhuanti_item_back);
					viewHolder._state.setTextColor(Color.parseColor("#418DEB"));
				} else if (TextUtils.equals("5", state)) {
					viewHolder._state.setText("活动已结束");
					viewHolder._state
							.setBackgroundResource(R.drawable.shape_zhuanti_item_back);
					viewHolder._state.setTextColor(Color.GRAY);
				}
				return convertView;
			}

			class ViewHolder {
				private ImageView _icon;
				private DrawableTextView _date;
				private DrawableTextView _locate;
				private TextView _state;
				private TextView _title;
				private TextView _peopleNum;
			}
		};
		mListView.setAdapter(mBaseAdapter);
	}

	/**
	 * Pull-down entry point, which only delegates to getListData.
	 */
	private void initRefresh() {
		getListData();
	}

	/**
	 * Loads page 1 on a worker thread. The call passes type "1", the page, and a page size of "5".
	 * mPage is set before the thread starts, so the worker always sends "1".
	 */
	private void getListData() {
		mPage = 1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jo = BaseDataService.myselfService(
							UserInfo.USER_ID, String.valueOf(1), "" + mPage,
							String.valueOf(5));
					// Non-100 codes only finish the refresh indicator; no message is shown.
					if (jo.getInt("code") == 100) {
						JSONArray list = jo.getJSONArray("results");
						final List<Map<String, Object>> data = JsonUtils
								.parseJsonArray(list);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Clearing before adding makes a refresh replace whatever pages
								// were loaded before.
								mData.clear();
								mData.addAll(data);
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
				}
				// 异常处理
				catch (final NetConnectionException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),
									"服务器链接异常", Toast.LENGTH_SHORT).show();
							mRefresher.refreshFinish(0);
						}
					});
				} catch (final JSONException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),
									"Json解析错误", Toast.LENGTH_SHORT).show();
							mRefresher.refreshFinish(0);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Routes the refresher's pull-down to initRefresh and its pull-up to addData.
	 */
	private class MyServiceListener implements
			PullToRefreshLayout.OnRefreshListener {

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
	 * Requests the next page with the same type and page size and appends it to mData.
	 */
	private void addData() {
		// The page advances before the request and is lowered again if the load-more fails.
		mPage++;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jo = BaseDataService.myselfService(
							UserInfo.USER_ID, String.valueOf(1), "" + mPage,
							String.valueOf(5));
					if (jo.getInt("code") == 100) {
						JSONArray list = jo.getJSONArray("results");
						final List<Map<String, Object>> data = JsonUtils
								.parseJsonArray(list);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Rows are appended, so after a refresh and two load-mores the
								// list holds up to 15 entries.
								mData.addAll(data);
								mBaseAdapter.notifyDataSetChanged();
								mRefresher.loadmoreFinish(0);
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// If page 3 fails, mPage returns to 2, so the next pull-up asks
								// for page 3 again.
								mPage--;
								mRefresher.loadmoreFinish(0);
							}
						});
					}
				}
				// 异常处理
				catch (final NetConnectionException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),
									"服务器链接异常", Toast.LENGTH_SHORT).show();
							mPage--;
							mRefresher.loadmoreFinish(0);
						}
					});
				} catch (final JSONException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),
									"Json解析错误", Toast.LENGTH_SHORT).show();
							mPage--;
							mRefresher.loadmoreFinish(0);
						}
					});
				}
			}
		}).start();
	}
}
