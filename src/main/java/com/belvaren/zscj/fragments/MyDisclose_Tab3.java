/*
 * Shows the current user's disclosure posts with status STATE in a pull-to-refresh list, fetched
 * from BaseDataService eight at a time on background threads. A pull-down calls init, which resets
 * mPage to 1 and replaces mData, and a pull-up calls addData, which requests the next page and
 * appends to it. Every result is posted through MyDisclose.sHandler, so mData, the adapter and the
 * refresher are changed only on that handler's thread. Each row shows either a video thumbnail or
 * up to three images. Tapping a row opens DiscloseInfo, and tapping an image opens
 * ImagePagerActivity at that image.
 */
package com.belvaren.zscj.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.DiscloseInfo;
import com.belvaren.zscj.activities.MyDisclose;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.ImagePagerActivity;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.CustomShapeImageView;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.belvaren.zscj.views.pull2refresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDisclose_Tab3 extends Fragment {
	private PullableListView mListView;
	/**
	 * Status value sent with every request, so this tab only lists posts the server files under
	 * "2".
	 */
	public static final String STATE = "2";
	private PullToRefreshLayout mRefresher;
	/**
	 * Page sent with the next request. It is 1 after a refresh and counts up with each load-more.
	 * The worker thread reads it when it builds its request.
	 */
	private int mPage;
	/**
	 * Rows are Maps parsed by JsonUtils. They are changed only inside runnables posted to
	 * MyDisclose.sHandler, just before notifyDataSetChanged.
	 */
	private List mData;
	private BaseAdapter mBaseAdapter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_disclose_tab3,
				container, false);
		// The image loader must be set up before any row calls ImageLoader.displayImage.
		Define.initImageLoader(getActivity());
		// The refresh listener and mRefresher are set here, so this must run before autoRefresh
		// triggers the first load.
		assignViews(view);
		mRefresher.autoRefresh();
		return view;
	}

	private void assignViews(View view) {
		mRefresher = (PullToRefreshLayout) view.findViewById(R.id.refresher);
		mRefresher.setOnRefreshListener(new MyListener());
		mListView = (PullableListView) view.findViewById(R.id.listView);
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

			// Rows are recycled. A new view stores its looked-up children in a ViewHolder tag, and
			// a reused view reads them back, so every field below is rebound on each call.
			@Override
			public View getView(int position, View convertView, ViewGroup arg2) {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = View.inflate(TheApplication.getContext(),
							R.layout.item_my_disclose_2, null);
					viewHolder = new ViewHolder();
					viewHolder.mPortrait = (CustomShapeImageView) convertView
							.findViewById(R.id.portrait);
					viewHolder.mNickName = (TextView) convertView
							.findViewById(R.id.nickName);
					viewHolder.mTime = (TextView) convertView
							.findViewById(R.id.time);
					viewHolder.mContent = (TextView) convertView
							.findViewById(R.id.content);
					viewHolder.mImageContainer = (LinearLayout) convertView
							.findViewById(R.id.imageContainer);
					viewHolder.mVideoThumbnail = (ImageView) convertView
							.findViewById(R.id.videoThumbnail);
					viewHolder.mVideoImgLayout = (FrameLayout) convertView
							.findViewById(R.id.videoImgLayout);
					viewHolder.mDiscloseCategoryName = (TextView) convertView.findViewById(R.id.categoryName);
					viewHolder.mFadeBack = (TextView) convertView
							.findViewById(R.id.refuseMsg);

					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				// The URL array covers every entry in imgList, not only the three thumbnails
				// shown. With five images the pager can still page through all five. imgList is
				// read without a null check, so each row must carry it.
				final Map map = (Map) mData.get(position);
				final List urlImgList = (List) map.get("imgList");
				final String[] urlsArray = new String[urlImgList.size()];
				for (int i = 0; i < urlImgList.size(); i++) {
					final Map map1 = (Map) urlImgList.get(i);
					urlsArray[i] = Define.BASE_IMG_ADDR + map1.get("img");
				}
				// The listener is set again on every bind, so a recycled row opens the momentId of
				// its current data.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getActivity(),
								DiscloseInfo.class);
						String momentId = (String) map.get("momentId");
						intent.putExtra("momentId", momentId);
						// The request starts from the host activity with code 11, so the
						// activity's onActivityResult receives the answer, not this fragment.
						getActivity().startActivityForResult(intent, 11);
					}
				});

				// 头像
				String imgPath = Define.BASE_IMG_ADDR + map.get("icon");
				ImageLoader.getInstance().displayImage(imgPath,
						viewHolder.mPortrait, Define.getDisplayImageOptions());
				// 名称
				String userName = (String) map.get("userName");
				viewHolder.mNickName.setText(userName);
				// 时间
				String createDate = (String) map.get("createDate");
				viewHolder.mTime.setText(createDate);
				// 正文
				String content = (String) map.get("content");
				viewHolder.mContent.setText(content);
				//Category
				String categoryName = (String)map.get("category");
				viewHolder.mDiscloseCategoryName.setText(categoryName);
				// 失败原因
				String refuseMsg = (String) map.get("refuseMsg");
				viewHolder.mFadeBack.setText(refuseMsg);
				// 视频
				String videoImg = (String) map.get("videoImg");
				// A non-empty videoImg takes precedence: only the video thumbnail is shown, and
				// the image strip is hidden even if imgList has entries.
				if (!TextUtils.isEmpty(videoImg)) {
					viewHolder.mVideoImgLayout.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(
							Define.BASE_IMG_ADDR + videoImg,
							viewHolder.mVideoThumbnail,
							Define.getDisplayImageOptions());
					viewHolder.mImageContainer.setVisibility(View.GONE);
				} else {
					viewHolder.mVideoImgLayout.setVisibility(View.GONE);
					// 图片
					List imgsList = (List) map.get("imgList");
					if (imgsList.size() > 0) {
						viewHolder.mImageContainer.setVisibility(View.VISIBLE);
						// A recycled row may still hold image views from another post, so they are
						// cleared before new ones are added.
						viewHolder.mImageContainer.removeAllViews();
						for (int i = 0; i < imgsList.size(); i++) {
							// Only indexes 0 to 2 get an ImageView. For five images, indexes 3 and
							// 4 reach the break.
							if (i < 3) {
								ImageView img = new ImageView(getActivity());
								// The loop index is copied so each click opens the pager at the
								// tapped image.
								final int finalI = i;
								img.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent toLookBigTitleImg = new Intent(
												getActivity(),
												ImagePagerActivity.class);
										toLookBigTitleImg.putExtra(
												"image_index", finalI);
										toLookBigTitleImg.putExtra(
												"image_urls", urlsArray);
										toLookBigTitleImg.putExtra("isLocal",
												false);
										startActivity(toLookBigTitleImg);
									}
								});

								// 宽为屏幕的三分之一，高填满父控件
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										TheApplication.screenWidth / 3, LinearLayout.LayoutParams.MATCH_PARENT);

								params.rightMargin = TheApplication
										.getPxFromDp(5.0F);// 设置右边距:5dp
								img.setLayoutParams(params);// 设置图示的大小，
								img.setScaleType(ImageView.ScaleType.CENTER_CROP);
								ImageLoader.getInstance().displayImage(
										Define.BASE_IMG_ADDR
												+ ((Map) imgsList.get(i))
														.get("img"), img,
										Define.getDisplayImageOptions());
								viewHolder.mImageContainer.addView(img);
							} else {
								break;
							}
						}
					} else {
						// Rows with an empty imgList and no video show no media area at all.
						viewHolder.mImageContainer.setVisibility(View.GONE);
					}
				}

				return convertView;
			}

			class ViewHolder {
				private CustomShapeImageView mPortrait;
				private TextView mNickName;
				private TextView mTime;
				private TextView mContent;
				private TextView mFadeBack;
				private LinearLayout mImageContainer;
				private ImageView mVideoThumbnail;
				private FrameLayout mVideoImgLayout;
				private TextView mDiscloseCategoryName;
			}
		};
		mListView.setAdapter(mBaseAdapter);
	}

	/**
	 * Runs on a pull-down. mPage is reset on the calling thread before the worker starts, so the
	 * request always asks for page 1 with a page size of "8".
	 */
	private void init() {
		mPage = 1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsobj = BaseDataService.getMyDisclose(
							UserInfo.USER_ID, STATE, "" + mPage, "8");
					// Any code other than 100 shows no message and only finishes the refresh.
					if (jsobj.getInt("code") == 100) {
						JSONArray list = jsobj.getJSONArray("results");
						final List<Map<String, Object>> data = JsonUtils
								.parseJsonArray(list);
						MyDisclose.sHandler.post(new Runnable() {
							@Override
							public void run() {
								// Clearing before adding makes a refresh replace the list rather
								// than extend it.
								mData.clear();
								mData.addAll(data);
								mBaseAdapter.notifyDataSetChanged();
								mRefresher.refreshFinish(0);
							}
						});
					} else {
						MyDisclose.sHandler.post(new Runnable() {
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
					MyDisclose.sHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),
									"服务器链接异常", Toast.LENGTH_SHORT).show();
							mRefresher.refreshFinish(0);
						}
					});
				} catch (final JSONException e) {
					e.printStackTrace();
					MyDisclose.sHandler.post(new Runnable() {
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
	 * Connects the refresher's two gestures to the loaders: pull-down goes to init and pull-up
	 * goes to addData.
	 */
	private class MyListener implements PullToRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			init();
		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			addData();
		}
	}

	/**
	 * Requests page mPage with the same STATE and page size and appends the result without
	 * clearing.
	 */
	private void addData() {
		// The page advances before the request is made; a failed load lowers it again.
		mPage++;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsobj = BaseDataService.getMyDisclose(
							UserInfo.USER_ID, STATE, "" + mPage, "8");
					if (jsobj.getInt("code") == 100) {
						JSONArray list = jsobj.getJSONArray("results");
						final List<Map<String, Object>> data = JsonUtils
								.parseJsonArray(list);

						MyDisclose.sHandler.post(new Runnable() {
							@Override
							public void run() {
								// Appending keeps the earlier pages in place. After a refresh and
								// one load-more, the list holds up to 16 rows.
								mData.addAll(data);
								mBaseAdapter.notifyDataSetChanged();
								mRefresher.loadmoreFinish(0);
							}
						});
					} else {
						MyDisclose.sHandler.post(new Runnable() {
							@Override
							public void run() {
								// The decrement is posted to the handler like the success path. If
								// page 2 fails, mPage drops back to 1, and the next pull-up asks
								// for page 2 again.
								mPage--;
								mRefresher.loadmoreFinish(0);
							}
						});
					}
				}
				// 异常处理
				catch (final NetConnectionException e) {
					e.printStackTrace();
					MyDisclose.sHandler.post(new Runnable() {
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
					MyDisclose.sHandler.post(new Runnable() {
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
