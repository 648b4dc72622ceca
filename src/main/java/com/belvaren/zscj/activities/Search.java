/*
 * Search screen: the user types a keyword, sees stored search history and today's hot terms, and
 * gets paged results in a list. The mCancel button's label is both display and state. The text
 * watcher sets it to "取消" or "搜索", and its click handler either runs searchFromWeb or saves
 * history and finishes. searchFromWeb loads page 1 and replaces the results. The list's load-more
 * callback runs addData, which appends the next page; both share mPage and mResultData. History
 * terms live as SharedPreferences keys: showHistory builds rows from them and saveHistory rewrites
 * them. Network calls run on plain threads and post UI changes through runOnUiThread.
 */
package com.belvaren.zscj.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.DrawableTextView;
import com.belvaren.zscj.views.ListViewAuto;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索界面
 */
public class Search extends MyBaseActivity {
	/******** 初始化各个控件 ********/
	private EditText mInputContent;// 输入内容
	/**
	 * Its label is read back in the click handler to choose between searching and leaving, so the
	 * two literal strings must stay in step with the text watcher.
	 */
	private TextView mCancel;// 取消
	private LinearLayout mSearchHistory;// 搜索历史(容器)
	/**
	 * Its label is also used as a flag: "清空全部搜索历史" while rows exist, "无搜索历史" when none remain.
	 */
	private TextView mClearAll;// 清空全部历史
	/**
	 * Terms searched during this visit; saveHistory later appends the labels of the rows still
	 * shown, so it may hold duplicates.
	 */
	private List<String> mHistoryList;
	/**
	 * Each history term is stored with itself as both key and value; only the keys are read back.
	 */
	private SharedPreferences mSharedPreferences;
	private TableLayout mHotSearch;// 今日热搜
	/**
	 * Maps with a "word" entry, replaced on a worker thread and then read on the UI thread by
	 * showTodayHot.
	 */
	private List mHotList;// 今日热搜data
	private ListViewAuto mListView;// 显示结果
	private ImageView mClearInput;// 清空输入
	private MyBaseAdapter mBaseAdapter;
	/**
	 * Row maps shown by the adapter; each needs a "type" entry of "1", "2" or "3" to be drawn.
	 */
	private List mResultData;
	private LinearLayout mEmptyTip;// 搜索0结果提示
	/**
	 * Page number sent to the server, starting at 1 after each new search.
	 */
	private int mPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// Must run before init, because showHistory needs mSharedPreferences and mSearchHistory
		// set here.
		assignViews();
		init();
	}

	/**
	 * 滑动到底部添加更多
	 */
	private void addData() {
		// Advances the page before the request is sent; a failed fetch steps mPage back so the
		// next load-more asks for that page again.
		mPage++;
		// Requests page mPage with a page size of "8" off the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jsobj = BaseDataService.search(
							mInputContent.getText().toString(), mPage + "", "8");
					// Only code 100 counts as success; any other code rolls mPage back.
					if (jsobj.getInt("code") == 100) {
						final List list = JsonUtils.parseJsonArray(jsobj
								.getJSONArray("results"));

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mResultData.addAll(list);
								mBaseAdapter.notifyDataSetChanged();
								// Re-arms load-more, which onRefreshBegin switched off.
								mListView.setRun(true);
							}
						});
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mPage--;
								mListView.setRun(true);
							}
						});
					}
				} catch (NetConnectionException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),
									"服务器链接异常", Toast.LENGTH_SHORT).show();
							mPage--;
							mListView.setRun(true);
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),
									"Json解析错误", Toast.LENGTH_SHORT).show();
							mPage--;
							mListView.setRun(true);
						}
					});
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 控件初始化,绑定
	 */
	private void assignViews() {
		mEmptyTip = (LinearLayout) findViewById(R.id.emptyTip);
		mSharedPreferences = getSharedPreferences("searchHistory",
				MODE_PRIVATE);
		mHistoryList = new ArrayList<String>();
		mInputContent = (EditText) findViewById(R.id.inputContent);
		// Empty versus non-empty text decides the button label that the click handler branches on.
		mInputContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the box resets the screen to its pre-search state, hiding both the
				// result list and the empty-result tip.
				if (TextUtils.isEmpty(s)) {// 输入框内容为空
					mCancel.setText("取消");
					mEmptyTip.setVisibility(View.GONE);
					mListView.setVisibility(View.GONE);
				} else {
					mCancel.setText("搜索");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mCancel = (TextView) findViewById(R.id.cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String currentText = mCancel.getText().toString();
				// Tapping while the label is "搜索" searches for the current text and records it.
				if (TextUtils.equals(currentText, "搜索")) {
					String content = mInputContent.getText().toString();
					// Added even if it repeats an earlier term; repeats collapse when saved
					// because preference keys are unique.
					mHistoryList.add(content);
					searchFromWeb();
				} else if (TextUtils.equals(currentText, "取消")) {
					// 输入框为空,取消操作
					saveHistory();
					// History is written before finishing so this visit's searches and deletions
					// persist.
					finish();
				}
			}
		});
		mSearchHistory = (LinearLayout) findViewById(R.id.searchHistory);
		mClearAll = (TextView) findViewById(R.id.clearAll);
		mClearAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String clearAll = mClearAll.getText().toString();
				if (TextUtils.equals("清空全部搜索历史", clearAll)) {
					// Clears the on-screen rows and this visit's searches; the stored preferences
					// are overwritten with what remains the next time saveHistory runs.
					mSearchHistory.removeAllViews();
					mHistoryList.clear();
					mClearAll.setText("无搜索历史");
				} else if (TextUtils.equals("无搜索历史",
						mClearAll.getText().toString())) {
				}
			}
		});
		mHotSearch = (TableLayout) findViewById(R.id.hotSearch);
		mHotList = new ArrayList();
		mResultData = new ArrayList();
		mListView = (ListViewAuto) findViewById(R.id.listView);
		mListView.setOnLoadMoreRefresh(new ListViewAuto.OnLoadMoreRefresh() {

			@Override
			public void onRefreshBegin() {
				// Load-more is switched off here and switched back on once addData has finished,
				// whether the append succeeded or failed.
				mListView.setRun(false);
				addData();
			}
		});
		mBaseAdapter = new MyBaseAdapter();
		mListView.setAdapter(mBaseAdapter);
		mClearInput = (ImageView) findViewById(R.id.clearInput);
		mClearInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The resulting text change fires the watcher, which flips the label back to "取消"
				// and hides the results.
				mInputContent.setText("");
			}
		});
	}

	/**
	 * Builds the history rows synchronously from storage, then starts the hot-term request in the
	 * background.
	 */
	private void init() {
		// 初始化历史搜索
		showHistory();
		// 获取今日热搜数据
		getTodayHotData();
	}

	/**
	 * 从网络搜索
	 */
	private void searchFromWeb() {
		// Resetting here makes the next load-more ask for page 2.
		mPage = 1;
		// Shown on the UI thread and dismissed in the finally block whatever the outcome.
		final ProgressDialog mProgressDialog = ProgressDialog.show(
				Search.this, "", "搜索中..");
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jsobj = BaseDataService.search(
							mInputContent.getText().toString(), mPage + "", "8");
					// A code other than 100 leaves the current results and the keyboard untouched;
					// only the dialog goes away.
					if (jsobj.getInt("code") == 100) {
						final List list = JsonUtils.parseJsonArray(jsobj
								.getJSONArray("results"));
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// An empty result hides the list and shows the empty tip; rows hide it
								// again.
								mEmptyTip.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
								// Results from a new search replace the old rows rather than being
								// appended.
								if (list.size() > 0) {
									mResultData.clear();
									mResultData.addAll(list);
									mBaseAdapter.notifyDataSetChanged();
									mListView.setVisibility(View.VISIBLE);
									mListView.setRun(true);
								} else {
									mListView.setVisibility(View.GONE);
								}
								// The keyboard is hidden once results arrive, so the list is not
								// covered.
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								boolean isOpen = imm.isActive();// isOpen若返回true，则表示输入法打开
								if (isOpen) {
									InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									m.hideSoftInputFromWindow(
											mInputContent.getWindowToken(), 0);
								}
							}
						});
					}
				} catch (NetConnectionException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),
									"服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),
									"Json解析错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} finally {
					mProgressDialog.dismiss();
				}
			}
		}).start();
	}

	/**
	 * 显示搜索历史
	 */
	private void showHistory() {
		// Every stored key becomes one row, in the iteration order of the returned map.
		Map<String, ?> all = mSharedPreferences.getAll();
		Set<String> keySet = all.keySet();
		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			// Final so the delete and tap listeners below capture the term for this row.
			final String content = iterator.next();
			TextView divider = new TextView(this);
			divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					TheApplication.getPxFromDp(0.5f)));
			divider.setBackgroundResource(R.color.divider);
			TextView text = new TextView(this);
			// Zero width with weight 1 lets the text take whatever width the 50dp delete icon
			// leaves.
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT);
			textParams.weight = 1;
			text.setLayoutParams(textParams);
			int paddingLeft = TheApplication.getPxFromDp(30);
			int padding = TheApplication.getPxFromDp(10);
			text.setPadding(paddingLeft, padding, padding, padding);
			text.setText(content);
			text.setTextColor(Color.BLACK);
			text.setTextSize(15f);
			// 删除按钮
			ImageView delete = new ImageView(this);
			LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
					TheApplication.getPxFromDp(50), LinearLayout.LayoutParams.MATCH_PARENT);
			deleteParams.gravity = Gravity.CENTER_VERTICAL;
			deleteParams.rightMargin = TheApplication.getPxFromDp(20);
			padding = TheApplication.getPxFromDp(12);
			delete.setPadding(padding, padding, padding, padding);
			delete.setLayoutParams(deleteParams);
			delete.setImageResource(R.drawable.delete);
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The icon sits in the horizontal item, which sits in the vertical wrapper
					// added to mSearchHistory; removing the wrapper drops both the row and its
					// divider.
					View view = (View) v.getParent();// 线性布局(当前条目)
					View singleView = (View) view.getParent();// 线性布局(包含条目和分割线)
					mSearchHistory.removeView(singleView);
					while (mHistoryList.remove(content));
					// Removing the last row switches the label to the "no history" state.
					if (mSearchHistory.getChildCount() <= 0) {
						mClearAll.setText("无搜索历史");
					}
				}
			});
			LinearLayout item = new LinearLayout(this);
			// Tapping a history row only fills the box; the search runs when the user taps "搜索".
			item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mInputContent.setText(content);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			item.setLayoutParams(params);
			item.setOrientation(LinearLayout.HORIZONTAL);
			item.addView(text);
			item.addView(delete);
			LinearLayout itemLayout = new LinearLayout(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemLayout.setLayoutParams(layoutParams);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.addView(item);
			itemLayout.addView(divider);
			mSearchHistory.addView(itemLayout);
			// The first row added switches the label to offer clearing all history.
			if (TextUtils.equals("无搜索历史", mClearAll.getText().toString())) {
				mClearAll.setText("清空全部搜索历史");
			}
		}
	}

	/**
	 * 获取今日热搜数据并显示
	 */
	private void getTodayHotData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jsobj = BaseDataService.getTodayHots();
					if (jsobj.getInt("code") == 100) {
						// Assigned on the worker thread, then read on the UI thread once
						// showTodayHot is posted.
						mHotList = JsonUtils.parseJsonArray(jsobj
								.getJSONArray("results"));
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showTodayHot();
							}
						});
					}
				} catch (NetConnectionException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),
									"服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),
									"Json解析错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 保存当前显示的和新搜索的历史记录
	 */
	public void saveHistory() {
		LinearLayout linearLayout;
		// Reads each term back from the wrapper → item → first-child TextView layout that
		// showHistory builds, so both must keep that nesting.
		for (int i = 0; i < mSearchHistory.getChildCount(); i++) {// 线性布局:包含条目和下划线
			linearLayout = (LinearLayout) mSearchHistory.getChildAt(i);
			LinearLayout item = (LinearLayout) linearLayout.getChildAt(0);
			TextView textView = (TextView) item.getChildAt(0);
			String string = textView.getText().toString();
			// Merges the rows still shown into this visit's searches; for example, shown [a, b]
			// plus searched [c, a] gives [c, a, a, b] and stores keys a, b and c.
			mHistoryList.add(string);
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// Clearing first drops terms whose rows were deleted or cleared before the merged list is
		// written back.
		editor.clear();
		for (int i = 0; i < mHistoryList.size(); i++) {
			String history = mHistoryList.get(i);
			editor.putString(history, history);
		}
		// commit writes synchronously before the activity finishes.
		editor.commit();
	}

	/**
	 * 显示今日热搜
	 */
	public void showTodayHot() {
		// Lays terms out two per row; for example, 5 terms give rows (0, 1), (2, 3) and (4).
		for (int i = 0; i < mHotList.size(); i += 2) {
			TableRow row = new TableRow(this);
			TableRow.LayoutParams params = new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(params);
			View tab1 = getSingleLayout(i);
			row.addView(tab1);
			// With an odd count, the last row holds a single tab.
			if (i + 1 < mHotList.size()) {
				View tab2 = getSingleLayout(i + 1);
				row.addView(tab2);
			}
			mHotSearch.addView(row);
		}
	}

	/**
	 * 获取单条热搜布局条目
	 */
	private View getSingleLayout(int i) {
		// i is the term's index in mHotList; the badge shows the rank i + 1.
		TextView icon = new TextView(this);
		int size = TheApplication.getPxFromDp(18);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
				size, size);
		iconParams.gravity = Gravity.CENTER_VERTICAL;
		icon.setLayoutParams(iconParams);
		icon.setText((i + 1) + "");
		icon.setGravity(Gravity.CENTER);
		icon.setTextColor(Color.WHITE);
		icon.setTextSize(12f);
		// Ranks 1 to 3 get their own badge backgrounds, and every later rank shares one.
		if (i == 0) {
			icon.setBackgroundResource(R.drawable.first_hot);
		} else if (i == 1) {
			icon.setBackgroundResource(R.drawable.second_hot);
		} else if (i == 2) {
			icon.setBackgroundResource(R.drawable.third_hot);
		} else {
			icon.setBackgroundResource(R.drawable.other_hot);
		}
		final TextView content = new TextView(this);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		contentParams.gravity = Gravity.CENTER_VERTICAL;
		contentParams.leftMargin = TheApplication.getPxFromDp(7);
		content.setLayoutParams(contentParams);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setTextColor(Color.GRAY);
		content.setTextSize(15f);
		// Each hot entry must be a map with a String "word".
		content.setText((String) ((Map) mHotList.get(i)).get("word"));
		LinearLayout tab = new LinearLayout(this);
		// Unlike a history row, tapping a hot term searches immediately.
		tab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mInputContent.setText(content.getText().toString());
				searchFromWeb();
			}
		});
		// Zero width with weight 1 makes the two tabs in a row share its width equally.
		TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		params.rightMargin = TheApplication.getPxFromDp(20);
		tab.setLayoutParams(params);
		tab.setOrientation(LinearLayout.HORIZONTAL);
		int padding = TheApplication.getPxFromDp(10);
		tab.setPadding(padding, padding, padding, padding);
		tab.addView(icon);
		tab.addView(content);
		return tab;
	}

	/**
	 * Draws mResultData, inflating the layout that matches each row's "type" every time a row is
	 * requested.
	 */
	private class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mResultData.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Map map = (Map) mResultData.get(position);
			View.OnClickListener clickListener;
			String type = (String) map.get("type");
			// "1" is a single-image article, "2" a gallery with up to three images, "3" a special
			// topic.
			switch (type) {
			case "1":// 普通列表
				convertView = View.inflate(TheApplication.getContext(),
						R.layout.item_hot_list1, null);
				ImageView mIcon = (ImageView) convertView
						.findViewById(R.id.icon);
				int width = (int) (TheApplication.screenWidth / 3f);
				LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
						width, (int) (width * 0.6666667f));
				TextView mTitle = (TextView) convertView
						.findViewById(R.id.title);
				DrawableTextView mScanNum = (DrawableTextView) convertView
						.findViewById(R.id.scanNum);
				DrawableTextView mCommentNum = (DrawableTextView) convertView
						.findViewById(R.id.commentNum);
				TextView mDate = (TextView) convertView.findViewById(R.id.date);
				clickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Search.this,
								NewsDetailInfo.class);
						intent.putExtra("newsId", (String) map.get("newsId"));
						intent.putExtra("position", position);
						// The row position travels with request code 111 so the returned result
						// can be matched to the row.
						startActivityForResult(intent, 111);
					}
				};
				convertView.setOnClickListener(clickListener);
				String imgPath = Define.BASE_IMG_ADDR
						+ (map.get("img") + "");
				if (!TextUtils.isEmpty(imgPath)) {
					ImageLoader.getInstance().displayImage(imgPath, mIcon,
							Define.getDisplayImageOptions());
				}
				String title = (String) map.get("title");
				mTitle.setText(title);
				String commentNum = (String) map.get("commentNum");
				// Missing or empty counts display as "0".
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
			case "2":// 图集
				convertView = View.inflate(TheApplication.getContext(),
						R.layout.item_hot_list2, null);
				clickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Search.this,
								NewsDetailInfo.class);
						intent.putExtra("newsId", (String) map.get("newsId"));
						intent.putExtra("position", position);
						startActivityForResult(intent, 111);
					}
				};
				convertView.setOnClickListener(clickListener);
				TextView _title = (TextView) convertView
						.findViewById(R.id.title);
				ImageView _icon1 = (ImageView) convertView
						.findViewById(R.id.icon1);
				ImageView _icon2 = (ImageView) convertView
						.findViewById(R.id.icon2);
				ImageView _icon3 = (ImageView) convertView
						.findViewById(R.id.icon3);
				DrawableTextView _scanNum = (DrawableTextView) convertView
						.findViewById(R.id.scanNum);
				DrawableTextView _commentNum = (DrawableTextView) convertView
						.findViewById(R.id.commentNum);
				TextView _date = (TextView) convertView.findViewById(R.id.date);
				String imgs = (String) map.get("img");
				// The gallery's "img" holds comma-separated file names; for example, "a.jpg,b.jpg"
				// fills icon1 and icon2 and leaves icon3 untouched.
				String[] imgNames = imgs.split(",");
				ImageLoader imageLoader = ImageLoader.getInstance();
				if (imgNames.length > 0) {
					imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[0],
							_icon1, Define.getDisplayImageOptions());
				}
				if (imgNames.length > 1) {
					imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[1],
							_icon2, Define.getDisplayImageOptions());
				}
				if (imgNames.length > 2) {
					imageLoader.displayImage(Define.BASE_IMG_ADDR + imgNames[2],
							_icon3, Define.getDisplayImageOptions());
				}
				title = (String) map.get("title");
				_title.setText(title);
				commentNum = (String) map.get("commentNum");
				if (TextUtils.isEmpty(commentNum)) {
					_commentNum.setText("0");
				} else {
					_commentNum.setText(commentNum);
				}
				scanNum = (String) map.get("viewNum");
				if (TextUtils.isEmpty(scanNum)) {
					_scanNum.setText("0");
				} else {
					_scanNum.setText(scanNum);
				}
				String date = (String) map.get("createDate");
				_date.setText(date);
				break;
			case "3":// 专题
				convertView = View.inflate(TheApplication.getContext(),
						R.layout.item_hot_list3, null);
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Search.this,
								SpecialSubject.class);
						// The topic's "specialId" is passed under the "newsId" extra key.
						intent.putExtra("newsId", (String) map.get("specialId"));
						startActivity(intent);
					}
				});
				TextView _title3 = (TextView) convertView
						.findViewById(R.id.title);
				ImageView _icon33 = (ImageView) convertView
						.findViewById(R.id.icon);
				title = (String) map.get("title");
				_title3.setText(title);
				String iconName = (String) map.get("img");
				ImageLoader.getInstance().displayImage(
						Define.BASE_IMG_ADDR + iconName, _icon33,
						Define.getDisplayImageOptions());
				break;
			default:
				break;
			}
			return convertView;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Saves history after the default back handling, which finishes the activity.
		saveHistory();
	}
}
