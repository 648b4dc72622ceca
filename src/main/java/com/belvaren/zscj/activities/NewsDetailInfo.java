/*
 * Shows the detail page for one news item, whose id arrives in the launching intent. The article
 * page loads into a WebView. A worker thread fetches the item's data from BaseDataService, and a
 * runOnUiThread callback copies it into shared lists that back three adapters: related news,
 * comments and the grid of tippers. Collecting, commenting, praising, tipping and sharing each
 * start their own thread and come back to the UI thread the same way. Guests are sent to log in,
 * and onResume reloads once after login. Leaving hands the list position back to the caller with
 * setResult.
 */
package com.belvaren.zscj.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.CustomShapeImageView;
import com.belvaren.zscj.views.DrawableTextView;
import com.belvaren.zscj.views.MyListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailInfo extends MyBaseActivity implements OnClickListener {
	private TextView numberMoney;
	private GridView gridView;
	private ImageView admireMoney;
	private LinearLayout mInputBoard;
	private LinearLayout mManipulateBoard;
	private LinearLayout mCancelButton;
	private LinearLayout mPublishButton;
	private EditText mInputContent;
	private ImageView mLastButton;
	private TextView mCallInput;
	private ImageView mCollect;
	private ImageView mShare;

	private static final int PUBLISH_COMMENT_REQUEST_CODE = 10;
	private ProgressDialog mProgressDialog;
	private WebView mWebView;

	/**
	 * Filled by init() from the "results" array. Only element 0 is ever read: it holds the share
	 * fields, recommendList, commentResults and isCollected.
	 */
	private List mData;
	/**
	 * Backs MyRelativeNewsBaseAdapter. It is refilled from recommendList on each successful
	 * init().
	 */
	private List mRelativeNewsData;
	/**
	 * Backs MyBaseAdapter. Its maps are edited in place by praise toggles, so redrawn rows show
	 * the locally changed isLiked and likeNum.
	 */
	private List mCommentData;
	private MyRelativeNewsBaseAdapter mRelativeNewsAdapter;
	private MyListView mRelativeNews;
	private MyListView mComments;
	private MyBaseAdapter mBaseAdapter;

	private String mUrl;
	/**
	 * Read from the intent extra "newsId" and used to build the page address and in every service
	 * call.
	 */
	private String newsId;
	/**
	 * Defaults to -1 when the launching intent has no "position" extra. It is returned unchanged
	 * when the page is left.
	 */
	private int mPosition;
	private String mFromWhere;
	/**
	 * Set from the response's "iosShareUrl" field and used as the target link of every share. It
	 * stays null until a load succeeds.
	 */
	private String androidUrl;
	/**
	 * Runs parallel to mCommentData: entry i is true when comment i is liked.
	 */
	private List<Boolean> mIfPraiseList;
	/**
	 * Holds one map per tipping user, taken from "userList". It backs gridView through MyAdapter,
	 * and the grid's width and column count are set from its size.
	 */
	private List portraitList;
	private MyAdapter adapter;

	// 用户Id是否为空
	private boolean userIdIsEmptyOfFirst, userIdIsEmptyOfAfter;

	/**
	 * Creates every list and adapter empty before any data arrives, so the UI-thread callbacks in
	 * init() and initNoGold() always have targets to fill. It also registers this activity as
	 * click listener for the bottom bar and input board.
	 */
	private void assignViews() {
		portraitList = new ArrayList<>();
		mInputBoard = (LinearLayout) findViewById(R.id.inputBoard);
		mCancelButton = (LinearLayout) findViewById(R.id.cancelButton);
		mCancelButton.setOnClickListener(this);
		mPublishButton = (LinearLayout) findViewById(R.id.publishButton);
		mPublishButton.setOnClickListener(this);
		mInputContent = (EditText) findViewById(R.id.inputContent);
		mManipulateBoard = (LinearLayout) findViewById(R.id.manipulateBoard);
		mLastButton = (ImageView) findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(this);
		mCallInput = (TextView) findViewById(R.id.callInput);
		mCallInput.setOnClickListener(this);
		mCollect = (ImageView) findViewById(R.id.collect);
		mCollect.setOnClickListener(this);
		mShare = (ImageView) findViewById(R.id.share);
		mShare.setOnClickListener(this);
		admireMoney = (ImageView) findViewById(R.id.admireMoney);
		admireMoney.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.grid_admire);
		// portraitList is still empty here, so the grid starts with zero width and zero columns
		// until tippers are loaded.
		horizontal_layout(portraitList.size(), gridView);
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);
		numberMoney = (TextView) findViewById(R.id.number_money);
		mRelativeNews = (MyListView) findViewById(R.id.relativeNews);
		mRelativeNewsData = new ArrayList();
		mRelativeNewsAdapter = new MyRelativeNewsBaseAdapter();
		mRelativeNews.setAdapter(mRelativeNewsAdapter);
		mData = new ArrayList();
		mCommentData = new ArrayList();
		mIfPraiseList = new ArrayList();
		mComments = (MyListView) findViewById(R.id.comments);
		mBaseAdapter = new MyBaseAdapter();
		mComments.setAdapter(mBaseAdapter);
		mWebView = (WebView) findViewById(R.id.webView);
		// The article page itself comes from the server address built below. Everything else on
		// screen comes from the separate JSON request in init().
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		Intent intent = getIntent();
		if (intent != null) {
			newsId = intent.getStringExtra("newsId");
			mPosition = intent.getIntExtra("position", -1);
			// For newsId "42" the address ends in "recipeData.do?newsId=42". mUrl is also the link
			// that "copy link" puts on the clipboard.
			mUrl = Define.BASEADDR
					+ "ChangjiService/national/recipeData.do?newsId=" + newsId;
			mWebView.loadUrl(mUrl);
		}
		mWebView.setVisibility(View.VISIBLE);
	}
	@Override
	public void onBackPressed() {
		// The system Back key returns the position like the top-left button.
		onClick(mLastButton);
	}
	/**
	 * The page is reloaded every time the activity is paused, so it is loaded afresh when the user
	 * comes back.
	 */
	@Override
	protected void onPause() {
		mWebView.reload();
		super.onPause();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// assignViews() must run before init(), because init()'s callback writes into the lists
		// and adapters created there.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail_info);
		assignViews();
		// The image loader is set up before any adapter row calls
		// ImageLoader.getInstance().displayImage.
		Define.initImageLoader(NewsDetailInfo.this);
		// Records whether the user was a guest when the page opened, for the comparison in
		// onResume.
		if (TextUtils.isEmpty(UserInfo.USER_ID)) {
			userIdIsEmptyOfFirst = true;
		} else {
			userIdIsEmptyOfFirst = false;
		}
		init();
	}
	@Override
	protected void onResume() {
		// onResume also runs right after onCreate. At that moment both flags match, so the page is
		// not loaded twice.
		super.onResume();
		if (TextUtils.isEmpty(UserInfo.USER_ID)) {
			userIdIsEmptyOfAfter = true;
		} else {
			userIdIsEmptyOfAfter = false;
		}
		// Reloads only on the move from guest to logged in, for example after returning from
		// LoginAndRegister, and only once.
		if (userIdIsEmptyOfFirst == true && userIdIsEmptyOfAfter == false) {
			userIdIsEmptyOfFirst = false;
			init();
		}
	}
	/**
	 * Shows a progress dialog and calls getNewsInfo on a worker thread. On code 100 it parses
	 * results and userList, sums the tips and updates every list on the UI thread. Any other code
	 * changes nothing on screen, and the dialog closes in all cases.
	 */
	private void init() {
		mProgressDialog = ProgressDialog.show(NewsDetailInfo.this, "", "加载中..");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsobj=BaseDataService.getNewsInfo(newsId
							,UserInfo.USER_ID, String.valueOf(1));
					if (jsobj.getInt("code") == 100) {
						// Starts its own thread to refresh the stored coin balance. It runs
						// alongside the rest of this load.
						getPersonalInfo();
						final List l = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
						androidUrl = jsobj.getString("iosShareUrl");
						final List ll = JsonUtils.parseJsonArray(jsobj.getJSONArray("userList"));
						// Adds up each tipper's money. For values "1.5" and "2", a = 3.5 and
						// number = "2", so the label reads "2人赏3.5元". toString() lets the value
						// arrive as a number or as a string.
						double a = 0;
						for (int i = 0; i < ll.size(); i++) {
							String money = ((Map) ll.get(i)).get("money").toString();
							double d = Double.parseDouble(money);
							a += d;
						}
						// Copied into final locals so the UI runnable can capture them.
						final String number = String.valueOf(ll.size());
						final double finalAllMoney = a;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// All list changes happen inside this UI-thread runnable, the
								// thread the adapters read from, before their notifyDataSetChanged
								// calls.
								mData.clear();
								mData.addAll(l);
								Map dataMap = (Map) mData.get(0);
								portraitList.clear();
								portraitList.addAll(ll);
								// The grid is resized for the new count before a fresh MyAdapter
								// is attached. The field adapter always refers to the adapter now
								// on the grid.
								horizontal_layout(portraitList.size(),gridView);
								adapter = new MyAdapter();
								gridView.setAdapter(adapter);
								numberMoney.setText(number + "人赏" + finalAllMoney + "元");
								mRelativeNewsData.clear();
								// recommendList and commentResults are nested lists inside the
								// first results map.
								mRelativeNewsData.addAll((List) dataMap.get("recommendList"));
								String flag = (String) dataMap.get("isCollected");
								mCommentData.clear();
								mCommentData.addAll((List) dataMap .get("commentResults"));
								mIfPraiseList.clear();
								// Builds one praise flag per comment: "red" is liked and any other
								// isLiked value is not liked.
								for (int i = 0; i < mCommentData.size(); i++) {
									String isLiked = (String) ((Map) mCommentData .get(i))
											.get("isLiked");
									if (!TextUtils.equals("red", isLiked)) {
										mIfPraiseList.add(false);
									} else {
										mIfPraiseList.add(true);
									}
								}
								// Any isCollected value other than "0" or "1" leaves the collect
								// icon as it was.
								if (TextUtils.equals(flag, "0")) {
									mCollect.setSelected(false);
								} else if (TextUtils.equals(flag, "1")) {
									mCollect.setSelected(true);
								}
								mRelativeNewsAdapter.notifyDataSetChanged();
								mBaseAdapter.notifyDataSetChanged();
							}
						});
					}
				} catch (NetConnectionException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}finally{
					// Runs in finally, so the dialog closes after success, a non-100 code or
					// either caught exception.
					mProgressDialog.dismiss();
				}
			}
		}).start();
	}
	@Override
	public void onClick(View v) {
		// Each case below that reads from mData needs init() to have filled it first. Tapping
		// share before the load finishes does nothing.
		switch (v.getId()) {
		// Hands mPosition (-1 if none was given) back with RESULT_OK so the caller can find the
		// item the user came from.
		case R.id.lastButton:
			Intent intent = new Intent();
			intent.putExtra("position", mPosition);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		case R.id.share:
			if (mData.isEmpty()) {
				break;
			}
			Map dataMap1 = (Map) mData.get(0);
			String shareImgStr = (String) dataMap1.get("shareImg");
			// Only the first image of the comma-separated shareImg list is used for the share
			// card, as a full image address. A null shareImg throws here.
			String shareImg = Define.BASE_IMG_ADDR + shareImgStr.split(",")[0];
			String shareTitle = dataMap1.get("shareTitle").toString();
			String shareIntroduce = dataMap1.get("shareIntroduce").toString();
			// The link was captured by the last successful init(), so it matches the data in
			// mData.
			final String androidShareUrl = androidUrl;
			showShareBoard(shareImg,shareTitle,shareIntroduce,androidShareUrl);
			break;
		// A guest gets a login prompt, launched for result with request code 1, which
		// onActivityResult only passes to the share SDK. A logged-in user opens Gratuity with
		// request code 0, and its result reloads the tipper grid. The id goes in the extra
		// "newId".
		case R.id.admireMoney:
			if (TextUtils.isEmpty(UserInfo.USER_ID)) {
				new AlertDialog.Builder(NewsDetailInfo.this).setTitle("提示").setMessage("当前是游客身份，是否去登录?").setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(NewsDetailInfo.this, LoginAndRegister.class);
						intent.putExtra("ifCanReturn", true);
						startActivityForResult(intent, 1);
					}
				}).setNegativeButton("否", null).show();
			}else{
				Intent intent1 = new Intent(NewsDetailInfo.this, Gratuity.class);
				intent1.putExtra("newId", newsId);
				startActivityForResult(intent1, 0);
			}
			break;
		// Clears the draft, swaps the input board back to the bottom bar, and hides the keyboard
		// when the input method is active.
		case R.id.cancelButton:// 取消评论
			mInputContent.setText("");
			mInputContent.clearFocus();
			mInputBoard.setVisibility(View.GONE);
			mManipulateBoard.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE);
			boolean isOpen = imm.isActive();// isOpen若返回true，则表示输入法打开

			if (isOpen) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(mCallInput.getWindowToken(), 0);// 隐藏键盘
			}
			break;
		case R.id.publishButton:// 发布评论
			sendComment();
			break;
		// A logged-in user gets the input board in place of the bottom bar, focus in the text
		// field and a forced soft keyboard.
		case R.id.callInput:// 打开评论
			if (TextUtils.isEmpty(UserInfo.USER_ID)) {
				showTip();
			} else {
				mManipulateBoard.setVisibility(View.GONE);
				mInputBoard.setVisibility(View.VISIBLE);
				mInputContent.requestFocus();

				((InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(mInputContent, InputMethodManager.SHOW_FORCED);
			}
			break;
		case R.id.collect:// 收藏
			// 收藏到后台
			if (TextUtils.isEmpty(UserInfo.USER_ID)) {
				// This prompt uses startActivity, so no result comes back. The onResume check
				// reloads the page once the user has logged in.
				new AlertDialog.Builder(this).setTitle("提示").setMessage("登录后可收藏，是否去登录?").setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(NewsDetailInfo.this, LoginAndRegister.class);
						intent.putExtra("ifCanReturn", true);
						startActivity(intent);
					}
				}).setNegativeButton("否", null).show();
			}else{
				// Disabled until collectNews finishes, whatever its answer.
				mCollect.setEnabled(false);
				collectNews();
			}
			break;
		}
	}
	/**
	 * Login prompt shown to guests who try to comment. After login the onResume check reloads the
	 * page.
	 */
	private void showTip() {
		new AlertDialog.Builder(NewsDetailInfo.this).setTitle("提示").setMessage("登录后可评论，是否去登录?").setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(NewsDetailInfo.this, LoginAndRegister.class);
				intent.putExtra("ifCanReturn", true);
				startActivity(intent);
			}
		}).setNegativeButton("否", null).show();
	}
	/**
	 * A successful share shows a toast and calls newsShareGetCord to claim the share reward. Error
	 * and cancel only show a toast.
	 */
	private UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			Log.d("plat","platform"+platform);
			Toast.makeText(NewsDetailInfo.this, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
			newsShareGetCord();
		}
		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			Toast.makeText(NewsDetailInfo.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
			if(t!=null){
				Log.d("throw","throw:"+t.getMessage());
			}
		}
		@Override
		public void onCancel(SHARE_MEDIA platform) {
			Toast.makeText(NewsDetailInfo.this, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Builds a bottom popup with one row per share target. Each row sends the same image, title,
	 * text and link through a ShareAction with umShareListener, then closes the popup. The
	 * copy-link row copies mUrl, the page address, not androidShareUrl.
	 */
	private void showShareBoard(final String shareImg, final String shareTitle, final String shareIntroduce, final String androidShareUrl) {
		final PopupWindow popupWindow=new PopupWindow(this);
	    @SuppressLint("InflateParams") 
		View contentView = View.inflate(this, R.layout.share_popupwindow_view, null);
		LinearLayout _wx=(LinearLayout) contentView.findViewById(R.id.wx);
		_wx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareAction(NewsDetailInfo.this).setPlatform(SHARE_MEDIA.WEIXIN)
					.withTargetUrl(androidShareUrl)
					.withText(shareIntroduce)
					.withMedia(new UMImage(NewsDetailInfo.this, shareImg))
					.withTitle(shareTitle)
					.setCallback(umShareListener)
					.share();
				popupWindow.dismiss();
			}
		});
		LinearLayout _wxcircle=(LinearLayout) contentView.findViewById(R.id.wxcircle);
		_wxcircle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareAction(NewsDetailInfo.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
					.withTargetUrl(androidShareUrl)
					.withText(shareIntroduce)
					.withMedia(new UMImage(NewsDetailInfo.this, shareImg))
					.withTitle(shareTitle)
					.setCallback(umShareListener)
					.share();
				popupWindow.dismiss();
			}
		});
		LinearLayout _qq=(LinearLayout) contentView.findViewById(R.id.qq);
		_qq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareAction(NewsDetailInfo.this).setPlatform(SHARE_MEDIA.QQ)
					.withTargetUrl(androidShareUrl)
					.withText(shareIntroduce)
					.withMedia(new UMImage(NewsDetailInfo.this, shareImg))
					.withTitle(shareTitle)
					.setCallback(umShareListener)
					.share();
				popupWindow.dismiss();
			}
		});
		LinearLayout _sina=(LinearLayout) contentView.findViewById(R.id.sina);
		_sina.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareAction(NewsDetailInfo.this).setPlatform(SHARE_MEDIA.SINA)
					.withTargetUrl(androidShareUrl)
					.withText(shareIntroduce)
					.withMedia(new UMImage(NewsDetailInfo.this, shareImg))
					.withTitle(shareTitle)
					.setCallback(umShareListener)
					.share();
				popupWindow.dismiss();
			}
		});
		LinearLayout _tencent=(LinearLayout) contentView.findViewById(R.id.tencent);
		_tencent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareAction(NewsDetailInfo.this).setPlatform(SHARE_MEDIA.TENCENT)
					.withTargetUrl(androidShareUrl)
					.withText(shareIntroduce)
					.withMedia(new UMImage(NewsDetailInfo.this, shareImg))
					.withTitle(shareTitle)
					.setCallback(umShareListener)
					.share();
				popupWindow.dismiss();
			}
		});
		LinearLayout _qzone=(LinearLayout) contentView.findViewById(R.id.qzone);
		_qzone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareAction(NewsDetailInfo.this).setPlatform(SHARE_MEDIA.QZONE)
					.withTargetUrl(androidShareUrl)
					.withText(shareIntroduce)
					.withMedia(new UMImage(NewsDetailInfo.this, shareImg))
					.withTitle(shareTitle)
					.setCallback(umShareListener)
					.share();
				popupWindow.dismiss();
			}
		});
		LinearLayout _renren=(LinearLayout) contentView.findViewById(R.id.renren);
		_renren.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareAction(NewsDetailInfo.this).setPlatform(SHARE_MEDIA.RENREN)
					.withTargetUrl(androidShareUrl)
					.withText(shareIntroduce)
					.withMedia(new UMImage(NewsDetailInfo.this, shareImg))
					.withTitle(shareTitle)
					.setCallback(umShareListener)
					.share();
				popupWindow.dismiss();
			}
		});
		LinearLayout _copyLink=(LinearLayout) contentView.findViewById(R.id.copy_link);
		_copyLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("url", mUrl);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(TheApplication.getContext(), "已复制链接", Toast.LENGTH_SHORT).show();
				popupWindow.dismiss();
			}
		});
		TextView _cancelShare=(TextView) contentView.findViewById(R.id.cancelShare);
		_cancelShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		popupWindow.setContentView(contentView);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.popupWindowAnimation);
		// The transparent background together with outside-touchable lets a tap outside the popup
		// close it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// Dims the activity window to half opacity while the popup is open. poponDismissListener
		// sets it back to 1 on every dismissal, including after a target is tapped.
		backgroundAlpha(0.5f);
		popupWindow.setFocusable(true);
		popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popupWindow.setOnDismissListener(new poponDismissListener());
	}
	/**
	 * Sets the window's alpha, where 0 is fully transparent and 1 is fully opaque.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}
	class poponDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			// 恢复背景透明度
			backgroundAlpha(1f);
		}
	}
	/**
	 * Sends the collect request on a worker thread. Code 100 marks the icon selected and 101
	 * unselected, and any other code leaves it unchanged. finally re-enables the button, which
	 * onClick disabled, in every case.
	 */
	private void collectNews() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsobj=BaseDataService.collectNews(newsId, UserInfo.USER_ID);
					int code = jsobj.getInt("code");
					if (code == 100) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mCollect.setSelected(true);
								mCollect.setEnabled(true);
							}
						});
					} else if (code == 101) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mCollect.setSelected(false);
								mCollect.setEnabled(true);
							}
						});
					}
				} catch (NetConnectionException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} finally {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mCollect.setEnabled(true);
						}
					});
				}
			}
		}).start();
	}
	/**
	 * Empty input returns at once with no dialog or request. The dialog here is a local, separate
	 * from the field used by init().
	 */
	private void sendComment() {
		final String content = mInputContent.getText().toString();
		if (!TextUtils.isEmpty(content)) {
			final ProgressDialog mProgressDialog = ProgressDialog.show(NewsDetailInfo.this, "", "发表中..");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject jsobj=BaseDataService.sendNewsComment(UserInfo.USER_ID, newsId, content);
						if (jsobj.getInt("code") == 100) {
							jsobj.getString("commentId");
							getPersonalInfo();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// On success the draft is cleared and the board closed, but
									// the comment list is not reloaded. The toast says the comment
									// will appear once it is approved.
									Toast.makeText(TheApplication.getContext(), "评论发表成功，审核通过后显示", Toast.LENGTH_SHORT).show();
									mInputContent.setText("");
									mInputContent.clearFocus();
									mInputBoard.setVisibility(View.GONE);
									mManipulateBoard.setVisibility(View.VISIBLE);
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									boolean isOpen = imm.isActive();// isOpen若返回true，则表示输入法打开

									if (isOpen) {
										InputMethodManager inputMethodManager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE);
										inputMethodManager.hideSoftInputFromWindow(mCallInput.getWindowToken(), 0);// 隐藏键盘
									}
								}
							});
						}
					} catch (NetConnectionException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
					} catch (JSONException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
					}finally {
						mProgressDialog.dismiss();
					}
				}
			}).start();
		}
	}
	/**
	 * The caller disables v before this runs, and every path re-enables it. Code 100 adds a like
	 * and code 101 removes one: the counter, icon, mIfPraiseList[position] and the comment's map
	 * are updated together so redrawn rows agree.
	 */
	private void toCallWebModifyIfPraiseState(final int position, final String commentId, final View v, final ImageView icon, final TextView num) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsobj=BaseDataService.changeNewsPraiseState(UserInfo.USER_ID, commentId);
					int code = jsobj.getInt("code");
					if (code == 100) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								v.setEnabled(true);
								String initNumStr = num.getText().toString();
								// The counter shows "1万" (ten thousand) once it passes 9999. So
								// 9999 + 1 is shown as "1万", not 10000, and the reverse branch
								// maps "1万" back to 9999. Other text, such as "1万" itself or a
								// larger server value like "1.2万", is kept as it is.
								if (TextUtils.equals("9999", initNumStr)) {
									num.setText("1万");
								} else if (initNumStr.matches("\\d+")) {
									// Plain digits are counted up, for example "41" becomes "42".
									int newNum = Integer.parseInt(initNumStr) + 1;
									num.setText(newNum + "");
								}
								icon.setImageResource(R.drawable.praise);
								// mIfPraiseList is indexed by the same position as mCommentData.
								mIfPraiseList.set(position, true);
								((Map) mCommentData.get(position)).put("isLiked", "red");
								((Map) mCommentData.get(position)).put("likeNum", num.getText().toString());
							}
						});
					} else if (code == 101) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								v.setEnabled(true);
								String initNumStr = num.getText().toString();
								// A count of "0" leaves the counter, icon and flags untouched.
								if (TextUtils.equals("0", initNumStr)) {

								} else {
									if (TextUtils.equals("1万", initNumStr)) {
										num.setText("9999");
									} else if (initNumStr.matches("\\d+")) {
										// For example "12" becomes "11".
										int newNum = Integer.parseInt(initNumStr) - 1;
										num.setText(newNum + "");
									}
									icon.setImageResource(R.drawable.not_praise);
									mIfPraiseList.set(position, false);
									((Map) mCommentData.get(position)).put("isLiked", "gray");
									((Map) mCommentData.get(position)).put("likeNum", num.getText().toString());
								}
							}
						});
					}
				} catch (NetConnectionException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} finally {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							v.setEnabled(true);
						}
					});
				}
			}
		}).start();
	}
	/**
	 * Lists recommended news. Tapping a row opens another NewsDetailInfo for that newsId with no
	 * position extra, stacked on this one.
	 */
	private class MyRelativeNewsBaseAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mRelativeNewsData.size();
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
			if (convertView == null) {
				convertView = View.inflate(NewsDetailInfo.this, R.layout.item_relative_news, null);
				viewHolder = new ViewHolder();
				viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
				viewHolder.mScanNum = (DrawableTextView) convertView.findViewById(R.id.scanNum);
				viewHolder.mCommentNum = (DrawableTextView) convertView.findViewById(R.id.commentNum);
				viewHolder.mDate = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final Map map = (Map) mRelativeNewsData.get(position);
			// The listener is set again on every getView call, so a recycled row opens the news it
			// now shows.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String nextNewsId = (String) map.get("newsId");
					Intent intent = new Intent(NewsDetailInfo.this, NewsDetailInfo.class);
					intent.putExtra("newsId", nextNewsId);
					startActivity(intent);
				}
			});
			// Only the first name in the comma-separated "img" value is shown. For "a.jpg,b.jpg"
			// the row loads BASE_IMG_ADDR + "a.jpg".
			String[] imgNames = (map.get("img").toString().split(","));
			if (imgNames.length >= 0) {
				String imgName = Define.BASE_IMG_ADDR + imgNames[0];
				ImageLoader.getInstance().displayImage(imgName, viewHolder.mIcon, Define.getDisplayImageOptions());
			}

			viewHolder.mTitle.setText((String) map.get("title"));
			viewHolder.mScanNum.setText((String) map.get("viewNum"));
			viewHolder.mCommentNum.setText((String) map.get("commentNum"));
			viewHolder.mDate.setText((String) map.get("createDate"));
			return convertView;
		}

		class ViewHolder {
			private ImageView mIcon;
			private TextView mTitle;
			private DrawableTextView mScanNum;
			private DrawableTextView mCommentNum;
			private TextView mDate;
		}
	}
	/**
	 * Lists comments. Each row's praise button starts a server toggle for that row's commentId.
	 */
	private class MyBaseAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mCommentData.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = View.inflate(NewsDetailInfo.this, R.layout.item_news_comment, null);
				viewHolder = new ViewHolder();
				viewHolder.mPortrait = (CustomShapeImageView) convertView.findViewById(R.id.portrait);
				viewHolder.mNickName = (TextView) convertView.findViewById(R.id.nickName);
				viewHolder.mTime = (TextView) convertView.findViewById(R.id.time);
				viewHolder.mClickToPraise = (LinearLayout) convertView.findViewById(R.id.clickToPraise);
				viewHolder.mPraiseIcon = (ImageView) convertView.findViewById(R.id.praiseIcon);
				viewHolder.mPraiseNum = (TextView) convertView.findViewById(R.id.praiseNum);
				viewHolder.mCommentContent = (TextView) convertView.findViewById(R.id.commentContent);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Map map = (Map) mCommentData.get(position);
			// Copied into a final local so the click listener updates this row's icon and counter.
			final ViewHolder holder = viewHolder;
			// 点赞按钮点击事件
			viewHolder.mClickToPraise.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (TextUtils.isEmpty(UserInfo.USER_ID)) {
						new AlertDialog.Builder(NewsDetailInfo.this).setTitle("提示").setMessage("登录后可点赞，是否去登录?").setPositiveButton("是", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(NewsDetailInfo.this, LoginAndRegister.class);
								intent.putExtra("ifCanReturn", true);
								startActivity(intent);
							}
						}).setNegativeButton("否", null).show();
					} else {
						// The button stays disabled until toCallWebModifyIfPraiseState re-enables
						// it, so one row cannot have two toggle requests in flight.
						v.setEnabled(false);
						String commentId = (String) ((Map) mCommentData.get(position)).get("commentId");
						toCallWebModifyIfPraiseState(position, commentId, v, holder.mPraiseIcon, holder.mPraiseNum);
					}
				}
			});
			// The avatar address is BASE_IMG_ADDR followed by the comment's "icon" value.
			String imgPath = (Define.BASE_IMG_ADDR + map.get("icon"));
			ImageLoader.getInstance().displayImage(imgPath, viewHolder.mPortrait, Define.getDisplayImageOptions());
			String name = (String) map.get("userName");
			viewHolder.mNickName.setText(name);
			String time = (String) map.get("createDate");
			viewHolder.mTime.setText(time);
			String content = (String) map.get("comment");
			viewHolder.mCommentContent.setText(content);
			String likeNum = (String) map.get("likeNum");
			viewHolder.mPraiseNum.setText(likeNum);
			String ifPraise = (String) map.get("isLiked");
			// The icon follows the isLiked value in the comment's map. A local toggle writes
			// isLiked and likeNum back into that map, so scrolling the row back into view keeps it.
			if (TextUtils.equals("gray", ifPraise)) {
				viewHolder.mPraiseIcon.setImageResource(R.drawable.not_praise);
			} else if (TextUtils.equals("red", ifPraise)) {
				viewHolder.mPraiseIcon.setImageResource(R.drawable.praise);
			}
			return convertView;
		}

		class ViewHolder {
			private CustomShapeImageView mPortrait;
			private TextView mNickName;
			private TextView mTime;
			private LinearLayout mClickToPraise;
			private ImageView mPraiseIcon;
			private TextView mPraiseNum;
			private TextView mCommentContent;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed to UMShareAPI first so the share SDK can finish its own
		// callbacks.
		super.onActivityResult(requestCode,resultCode,data);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		// Only request code 0 (Gratuity) is handled here, and only for result codes 0, 1 and 2,
		// each of which reloads the tipper grid.
		if(requestCode==0){
			if(resultCode==1){
				adapter.notifyDataSetChanged();
				initNoGold();
			}
			if(resultCode==0){
				adapter.notifyDataSetChanged();
				initNoGold();
			}
			if(resultCode==2){
				adapter.notifyDataSetChanged();
				initNoGold();
			}
			
		}
	}
	/**
	 * Repeats the tipper part of init(): it fetches userList, rebuilds the grid and its label, and
	 * updates nothing else. It shows no dialog, ignores codes other than 100, and only logs
	 * exceptions.
	 */
	private void initNoGold() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsObj = BaseDataService.getNewsInfoNoGold(newsId, UserInfo.USER_ID);
					if(jsObj.getInt("code")==100){
					
					final List ll = JsonUtils.parseJsonArray(jsObj.getJSONArray("userList"));
					double a=0;
					for(int i=0;i<ll.size();i++){
						Map map = (Map) ll.get(i);
						String money = map.get("money").toString();
						double d = Double.parseDouble(money);
						a=a+d;
					}
					final String number = String.valueOf(ll.size());
					final double finalAllMoney = a;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							portraitList.clear();
							portraitList.addAll(ll);
							horizontal_layout(portraitList.size(),gridView);
							adapter = new MyAdapter();
							gridView.setAdapter(adapter);
							numberMoney.setText(number + "人赏" + finalAllMoney + "元");
						}
					});
					}
				} catch (NetConnectionException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Sizes the grid so every portrait fits in one row. The width is 44 dp per item and each
	 * column is 40 dp. With density 2 and 3 items: allWidth = 264 px, itemWidth = 80 px, 3
	 * columns. The spacing of 5 is in raw pixels, not scaled by density.
	 */
	private void horizontal_layout(int size,GridView gv) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels=dm.widthPixels;
		float density=dm.density;
		int allWidth = (int)(44 * size * density);
		int itemWidth=(int)(40*density);
		LayoutParams params = new LayoutParams(allWidth, LayoutParams.FILL_PARENT);
		gv.setLayoutParams(params);
		gv.setColumnWidth(itemWidth);
		gv.setHorizontalSpacing(5);
		gv.setStretchMode(GridView.NO_STRETCH);
		gv.setNumColumns(size);
	}
	/**
	 * Shows one portrait per tipper in portraitList. It is replaced by a new instance each time
	 * the list is refilled.
	 */
	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return portraitList.size();
		}
		@Override
		public Object getItem(int i) { 
			return null;
		}
		@Override
		public long getItemId(int i) {
			return i;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(NewsDetailInfo.this).inflate(R.layout.item_grid_admire, viewGroup, false);
				viewHolder.img = (CustomShapeImageView) convertView.findViewById(R.id.user_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Each tipper map must carry an "icon" value, which is appended to BASE_IMG_ADDR.
			String icon = ((Map) portraitList.get(position)).get("icon").toString();
			ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + icon, viewHolder.img, Define.getDisplayImageOptions());
			
			return convertView;
		}
		class ViewHolder {
			private CustomShapeImageView img;
		}
	}
	//分享奖励
		private void newsShareGetCord() {
			// Claims the share reward on a worker thread. On code 100 it refreshes the coin
			// balance through getPersonalInfo, which starts one more thread. Failures are only
			// logged.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject json=BaseDataService.newsShareCord(UserInfo.USER_ID);
						if(json.getInt("code")==100){
							getPersonalInfo();
						}
					}catch (NetConnectionException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		//获取用户信息
		private void getPersonalInfo() {
			// Reads goldCoins from the first entry of "results" into the static UserInfo.myCord.
			// It runs on a worker thread and updates no view.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try { 
						JSONObject json = BaseDataService.getPersonalInfo(UserInfo.USER_ID);
						if(json.getInt("code")==100){
							List list = JsonUtils.parseJsonArray(json.getJSONArray("results"));
							String cord = ((Map) list.get(0)).get("goldCoins").toString();
							UserInfo.myCord=cord;
						}
					} catch (NetConnectionException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
}
