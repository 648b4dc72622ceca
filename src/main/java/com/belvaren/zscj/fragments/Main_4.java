/*
 * Shows a paged list of entries with pull-to-refresh and load-more, eight entries per request.
 * MyListener sends a pull to init, which resets to page 1 and replaces mData, and a load-more to
 * addData, which advances mPage and appends. Both load on a worker thread and apply results
 * through Main.sHandler. On every outcome, each one ends the matching refresher state. The adapter
 * reads mData directly and builds a title-over-image row that opens FindToShow.
 */
package com.belvaren.zscj.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.FindToShow;
import com.belvaren.zscj.activities.Main;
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

public class Main_4 extends Fragment {
	private PullableListView mListView;
	private BaseAdapter mBaseAdapter;
	private PullToRefreshLayout mRefresher;
	/**
	 * Raw maps from JsonUtils.parseJsonArray with the keys title, img and url. It is changed only
	 * inside Main.sHandler posts.
	 */
	private List mData;
	private void assignViews(View view) {
		mRefresher = (PullToRefreshLayout) view.findViewById(R.id.refresher);
		mRefresher.setOnRefreshListener(new MyListener());
		mListView = (PullableListView) view.findViewById(R.id.listView);
		mData = new ArrayList();
		// getItem returns null, so rows are built from mData by position. Each getView call builds
		// a new row and does not use convertView.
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
				LinearLayout tempLayout=new LinearLayout(TheApplication.getContext());
				AbsListView.LayoutParams params0 = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);				
				tempLayout.setLayoutParams(params0);
				tempLayout.setOrientation(LinearLayout.VERTICAL);

				TextView _title = new TextView(TheApplication.getContext());
				LayoutParams params1 = new LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				_title.setLayoutParams(params1);
				int padding = TheApplication.getPxFromDp(10);
				_title.setPadding(padding, padding, padding, padding);
				_title.setSingleLine(true);
				_title.setTextColor(Color.BLACK);
				_title.setTextSize(16);


				ImageView _img = new ImageView(TheApplication.getContext());
				// The image height is half of TheApplication.screenWidth. FIT_XY stretches the
				// picture to that box.
				int height=TheApplication.screenWidth/2;
				LayoutParams params2 = new LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,height);
				_img.setLayoutParams(params2);
				_img.setScaleType(ScaleType.FIT_XY);
				
				Map map=(Map) mData.get(position);
				final String url=(String) map.get("url");
				String iconName=(String) map.get("img");
				// The same full address is used for display and passed to FindToShow as "iconUrl".
				final String iconUrl=Define.BASE_IMG_ADDR+ iconName;
				ImageLoader.getInstance()
                .displayImage(iconUrl, _img, Define.getDisplayImageOptions());
				
				final String title=(String) map.get("title");
				_title.setText(title);
				tempLayout.addView(_title);
				tempLayout.addView(_img);
				
				tempLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(getActivity(),FindToShow.class);
						intent.putExtra("title", title);
						intent.putExtra("url", url);
						intent.putExtra("iconUrl", iconUrl);
						startActivity(intent);
					}
				});
				return tempLayout;
			}
		};
		mListView.setAdapter(mBaseAdapter);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main4, container, false);
		// Called before assignViews sets the adapter, so the image loader is set up before any row
		// loads an image.
		Define.initImageLoader(getActivity());
		assignViews(view);
		// Runs after assignViews, which has already set MyListener on the refresher.
		mRefresher.autoRefresh();
		return view;
	}

	/**
	 * Current page number. init sets it to 1, addData raises it, and a failed load-more lowers it.
	 * The worker threads read it.
	 */
	private int mPage;

	/**
	 * Failure path of init: ends the refresh with mData unchanged.
	 */
	private void postRefreshFinish() {
		Main.sHandler.post(new Runnable() {

			@Override
			public void run() {
				mRefresher.refreshFinish(0);
			}
		});
	}

	/**
	 * Undoes addData's increment, so the same page is requested on the next load-more.
	 */
	private void postLoadmoreFailed() {
		Main.sHandler.post(new Runnable() {

			@Override
			public void run() {
				mPage--;
				mRefresher.loadmoreFinish(0);
			}
		});
	}

	/**
	 * Resets to page 1 and replaces the list. refreshFinish is called whatever the outcome.
	 */
	private void init() {
		mPage = 1;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The page and the page size "8" are sent as strings.
					JSONObject jsobj = BaseDataService.getFindData(mPage +"","8");
					if (jsobj.getInt("code") == 100) {
						final List list = JsonUtils.parseJsonArray(jsobj
								.getJSONArray("results"));
						Main.sHandler.post(new Runnable() {

							@Override
							public void run() {
								mData.clear();
								mData.addAll(list);
								mBaseAdapter.notifyDataSetChanged();
								mRefresher.refreshFinish(0);
							}
						});
					} else {
						// A code other than 100 ends the refresh without a toast. The two
						// exception paths below also show one.
						postRefreshFinish();
					}
				} catch (NetConnectionException e) {
					postRefreshFinish();
					Main.sHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					postRefreshFinish();
					Main.sHandler.post(new Runnable() {
						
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

	private void addData() {
		// The page is increased before the request. A failed load rolls it back, so that page
		// is requested again on the next load-more.
		mPage++;
		 new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Reads mPage after the increment, so the first load-more after a refresh asks
					// for page 2.
					JSONObject jsobj = BaseDataService.getFindData(mPage+"","8");
				if (jsobj.getInt("code") == 100) {
					final List list = JsonUtils.parseJsonArray(jsobj
							.getJSONArray("results"));
					Main.sHandler.post(new Runnable() {

						@Override
						public void run() {
							// Appends after the existing rows, with no check for entries already
							// present.
							mData.addAll(list);
							mBaseAdapter.notifyDataSetChanged();
							mRefresher.loadmoreFinish(0);
						}
					});
				
				} else {
					postLoadmoreFailed();
				}
				} catch (NetConnectionException e) {
					postLoadmoreFailed();
					Main.sHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					postLoadmoreFailed();
					Main.sHandler.post(new Runnable() {
						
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
	 * Connects the refresher's two gestures to init and addData.
	 */
	private class MyListener implements
			PullToRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {		
			init();			
		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {	
			addData();
		}
	}
}
