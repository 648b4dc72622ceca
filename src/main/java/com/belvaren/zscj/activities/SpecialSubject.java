/*
 * Shows one topic page, identified by the "newsId" intent extra, with a title, an introduction, an
 * image, a grid of category names, one block of news rows per category, and a comment list with
 * likes. onCreate binds the views and adapters before init starts the background load, because
 * init's UI-thread runnable fills those adapters and then calls initSingleCategoryList to build
 * the category blocks. mCategotyDataList feeds the grid, the blocks and the share popup.
 * mCommentData and mIfPraiseList are parallel lists, index for index. Liking, bookmarking and
 * posting each run a background request and apply the reply on the UI thread.
 */
package com.belvaren.zscj.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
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
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialSubject extends MyBaseActivity implements View.OnClickListener
{
	private ImageView mLastButton;
	private ImageView mCollect;
	private ImageView mShare;
	/**
	 * Topic id from the "newsId" extra; it is sent with the page load, the comment post and the
	 * bookmark toggle, and is null when the intent has no such extra.
	 */
	private String mId;
	private TextView mCallInput;//调起输入
	private LinearLayout mCancelButton;//取消评论
	private LinearLayout mPublishButton;//发表评论
	private EditText mInputContent;//评论内容
	private LinearLayout mInputBoard;//输入按钮面板
	private LinearLayout mManipulateBoard;//操作按钮面板（分享、收藏、评论）

	private ScrollView mScrollView;
	private LinearLayout mParentLayout;
	private ImageView mIcon;
	private TextView mTitle;
	private TextView mContent;
	private GridView mCategoryLayout;
	
	/**
	 * Raw category maps from the response's "itemList"; each is read for "itemName" and
	 * "newsList", and the first one also supplies "shareImg", "shareTitle" and "shareIntroduce".
	 */
	private List mCategotyDataList;
	/**
	 * One single-key map per category, holding "name", in the same order as mCategotyDataList; the
	 * grid's SimpleAdapter reads it directly, so it must be changed in place and followed by
	 * notifyDataSetChanged.
	 */
	private List<Map<String,String>> mCategotyNameList;
	private SimpleAdapter mSimpleAdapter;

	/**
	 * Comment maps from "commentResults", read for "commentId", "icon", "userName", "createDate",
	 * "comment", "likeNum" and "isLiked"; a like toggle rewrites "likeNum" in place.
	 */
	private List mCommentData;//评论数据集

	private MyListView mCommentList;
	/**
	 * Entry i belongs to mCommentData entry i; getView reads it by position, so it must hold one
	 * entry per comment whenever rows are bound.
	 */
	private List<Boolean> mIfPraiseList;//列表中元素当前是否已经点过赞
	private BaseAdapter mCommnetAdapter;
	/**
	 * Login state at creation and at the latest resume; onResume compares the two to decide
	 * whether to reload.
	 */
	private boolean userIdIsEmptyOfFirst;
	private boolean userIdIsEmptyOfAfter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_special_subject);

		// An empty UserInfo.USER_ID is taken as logged out throughout this class.
		if(TextUtils.isEmpty(UserInfo.USER_ID))
		{
			userIdIsEmptyOfFirst = true;
		}
		else
		{
			userIdIsEmptyOfFirst = false;
		}

		if (getIntent()!=null)
		{
			mId = getIntent().getStringExtra("newsId");
		}
		//初始化每个控件
		assignViews();
		//初始化图片加载
		Define.initImageLoader(this);
		//网络请求数据
		init();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Recomputed on each resume, including the first one that follows onCreate, when both
		// flags agree and no reload happens.
		if(TextUtils.isEmpty(UserInfo.USER_ID))
		{
			userIdIsEmptyOfAfter = true;
		}
		else
		{
			userIdIsEmptyOfAfter = false;
		}

		// A user who was logged out at creation and is now logged in (for example, back from the
		// login page) gets one reload, so the like and bookmark states are fetched for that user.
		if(userIdIsEmptyOfFirst && !userIdIsEmptyOfAfter)
		{
			userIdIsEmptyOfFirst = false;
			init();
		}
	}

	private void assignViews()
	{
		// Created before any adapter so that getView and init never find it null.
		mIfPraiseList = new ArrayList<>();
		mScrollView = (ScrollView)findViewById(R.id.scroller);
		mParentLayout = (LinearLayout) findViewById(R.id.parentLayout);
		mIcon = (ImageView)findViewById(R.id.icon);
		mTitle = (TextView)findViewById(R.id.title);
		mContent = (TextView)findViewById(R.id.content);
		mCategoryLayout = (GridView)findViewById(R.id.categoryLayout);
		mCategotyDataList = new ArrayList();//各类别数据集
		mCategotyNameList = new ArrayList<>();//各类别名称集
		// The "name" key of each mCategotyNameList map is bound to item_text in
		// zhuanti_category_item.
		mSimpleAdapter = new SimpleAdapter(this,mCategotyNameList,R.layout.zhuanti_category_item,new String[]{"name"},new int[]{R.id.item_text});
		mCategoryLayout.setAdapter(mSimpleAdapter);
		mCategoryLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Tapping a category name scrolls to its block. Grid position i maps to child i of
				// mParentLayout, because initSingleCategoryList adds one child per category in the
				// same order as the grid names. The child's top is within mParentLayout, so
				// mParentLayout's own top is added to give the offset within the scrolled content.
				int desPosition = mParentLayout.getTop() + mParentLayout.getChildAt(position).getTop();
				mScrollView.smoothScrollTo(0,desPosition);
			}
		});
		//评论列表
		mCommentData = new ArrayList<>();
		mCommnetAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// Row count comes from mCommentData alone, so mIfPraiseList must be at least as
				// long.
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
				ViewHolder holder;
				// A recycled row keeps its ViewHolder in the view tag, so the findViewById lookups
				// run only when a row is first inflated.
				if (convertView == null) {
					convertView = View.inflate(TheApplication.getContext(), R.layout.item_news_comment, null);
					holder = new ViewHolder();
					holder._portrait = (CustomShapeImageView)convertView.findViewById(R.id.portrait);
					holder._nickName = (TextView)convertView.findViewById(R.id.nickName);
					holder._time = (TextView)convertView.findViewById(R.id.time);
					holder._clickToPraise = (LinearLayout)convertView.findViewById(R.id.clickToPraise);
					holder._praiseIcon = (ImageView)convertView.findViewById(R.id.praiseIcon);
					holder._praiseNum = (TextView)convertView.findViewById(R.id.praiseNum);

					holder._commentContent = (TextView)convertView.findViewById(R.id.commentContent);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// holder1 is a final copy so that the click listener below can reach this row's
				// icon and count views.
				final Map map = (Map) mCommentData.get(position);
				final ViewHolder holder1 = holder;
				// The listener is replaced on every bind, so a recycled row always acts on its
				// current position and comment map.
				holder._clickToPraise.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {//写网络请求，点击点赞
						// A logged-out user gets a dialog that opens LoginAndRegister with
						// "ifCanReturn" set to true; once back and logged in, onResume reloads the
						// page.
						if(TextUtils.isEmpty(UserInfo.USER_ID))   //未登陆
						{
							new AlertDialog.Builder(SpecialSubject.this)
									.setTitle("提示")
									.setMessage("登录后可点赞，是否去登录?")
									.setPositiveButton("是", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(SpecialSubject.this, LoginAndRegister.class);
											intent.putExtra("ifCanReturn",true);
											startActivity(intent);
										}
									})
									.setNegativeButton("否", null)
									.show();
						}
						else   //已登陆
						{
							// The row's own icon and count views are passed in so that the reply
							// can update them without a full list refresh.
							toCallWebModifyIfPraiseState(position,(String)map.get("commentId"),v,holder1._praiseIcon,holder1._praiseNum);
						}
					}
				});

				// Portrait URL is Define.BASE_IMG_ADDR followed by the comment's "icon" value.
				ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + map.get("icon"), holder._portrait, Define.getDisplayImageOptions());
				holder._nickName.setText((String)map.get("userName"));
				holder._time.setText((String)map.get("createDate"));
				holder._commentContent.setText((String)map.get("comment"));
				holder._praiseNum.setText((String)map.get("likeNum"));
				// The like icon comes from mIfPraiseList and a toggle writes likeNum back into the row's map,
				// so both show up after scrolling without a reload.
				if(mIfPraiseList.get(position))
				{
					holder._praiseIcon.setImageResource(R.drawable.praise);
				}
				else
				{
					holder._praiseIcon.setImageResource(R.drawable.not_praise);
				}
				return convertView;
			}

			class ViewHolder {
				private CustomShapeImageView _portrait;
				private TextView _nickName;
				private TextView _time;
				private LinearLayout _clickToPraise;
				private ImageView _praiseIcon;
				private TextView _praiseNum;
				private TextView _commentContent;
			}
		};
		mCommentList = (MyListView)findViewById(R.id.commentList);
		mCommentList.setAdapter(mCommnetAdapter);

		mInputBoard = (LinearLayout)findViewById(R.id.inputBoard);
		mCancelButton = (LinearLayout) findViewById(R.id.cancelButton);
		mCancelButton.setOnClickListener(this);
		mPublishButton = (LinearLayout) findViewById(R.id.publishButton);
		mPublishButton.setOnClickListener(this);
		mInputContent = (EditText) findViewById(R.id.inputContent);  //评论输入框
		mManipulateBoard = (LinearLayout)findViewById(R.id.manipulateBoard);
		mLastButton = (ImageView)findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(this);
		mCallInput = (TextView) findViewById(R.id.callInput);  //调起输入
		mCallInput.setOnClickListener(this);
		mCollect = (ImageView) findViewById(R.id.collect);
		mCollect.setOnClickListener(this);
		mShare = (ImageView) findViewById(R.id.share);
		mShare.setOnClickListener(this);
	}

	private void init()
	{
		// Blocks the screen until the finally block below dismisses it, whatever the outcome.
		final ProgressDialog mProgressDialog = ProgressDialog.show(SpecialSubject.this, "", "加载中..");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// Sends the current user id, empty when logged out, so that the reply can
					// include per-user like and bookmark states.
					final JSONObject jsobj = BaseDataService.getSpecialSubjectInfo(mId,UserInfo.USER_ID);
					// Any code other than 100 leaves the page as it is; only the progress dialog
					// is dismissed.
					if (jsobj.getInt("code") == 100) {
						final String title = jsobj.getString("title");
						final String content = jsobj.getString("introduce");
						final String iconName = jsobj.getString("img");
						// Stored for the share button, which appends it to the share link.
						androidUrlSpecial = jsobj.getString("iosShareUrl");
						final int isCollected = jsobj.getInt("isCollected");
						// Parsing happens on the worker thread, so a malformed field raises
						// JSONException here, before any view is touched.
						final List commentList = JsonUtils.parseJsonArray(jsobj.getJSONArray("commentResults"));
						final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("itemList"));
						// Views and adapter lists are changed only on the UI thread; all values
						// are read into finals first.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//评论数据
								mCommentData.clear();
								// The comments are replaced rather than appended, so a reload from
								// onResume does not duplicate them.
								mCommentData.addAll(commentList);
								mCommnetAdapter.notifyDataSetChanged();
								//将mCommentData中每个对象中是否点过赞的信息转存到相应的list中
								mIfPraiseList.clear();
								// Maps the server's "red" to liked and anything else to not liked.
								for(int i = 0; i < mCommentData.size(); i++)
								{
									// The comment's "isLiked" value decides its like state, so
									// after a reload for a newly logged-in user the icons follow
									// that user.
									String isLiked = (String) ((Map)mCommentData.get(i)).get("isLiked");
									if(!TextUtils.equals("red",isLiked))
									{
										mIfPraiseList.add(false);
									}
									else
									{
										mIfPraiseList.add(true);
									}
								}
								//是否已收藏
								if(isCollected == 0)
								{
									// isCollected 0 clears the selected state, 1 sets it, and any
									// other value leaves mCollect as it was.
									mCollect.setSelected(false);
								}
								else if(isCollected == 1)
								{
									mCollect.setSelected(true);
								}
								//专题内容
								mTitle.setText(title);
								mContent.setText(content);
								// Topic image URL is Define.BASE_IMG_ADDR plus the "img" value.
								ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + iconName, mIcon, Define.getDisplayImageOptions());
								mCategotyDataList.clear();
								// Kept here because the grid, the category blocks and the share
								// button all read this list.
								mCategotyDataList.addAll(list);
								mCategotyNameList.clear();
								// Builds one grid entry per category in list order; the grid-tap
								// scroll depends on this order matching the blocks.
								for(int i = 0; i < mCategotyDataList.size(); i++)
								{
									String itemName = (String)((Map)mCategotyDataList.get(i)).get("itemName");
									Map gridItem = new HashMap();
									gridItem.put("name", itemName);
									mCategotyNameList.add(gridItem);
								}
								mSimpleAdapter.notifyDataSetChanged();
								//根据专题内容单独组装每个类别子列表
								initSingleCategoryList();
							}
						});

					}
				}catch(NetConnectionException e){
					// A network failure shows a toast and leaves whatever was on screen before.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}catch(JSONException e){
					// A missing or mistyped field in the reply lands here, so a partly valid
					// response changes nothing on screen.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}finally {
					// Runs on success, on failure and on a non-100 code alike.
					mProgressDialog.dismiss();
				}
			}
		}).start();
	}

	/**
	 * 去网络请求，改变评论的点赞状态
	 * @param position  点击第几个评论控件
	 * @param commentId  评论id
	 * @param v  被点击的点赞控件
	 * @param icon  点赞图标
	 * @param num  点赞数目控件
	 */
	private void toCallWebModifyIfPraiseState(final int position,final String commentId,final View v,final ImageView icon,final TextView num)
	{
		// Sends a like toggle for one comment; the code in the reply, not the icon shown, decides
		// which way the count moves.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					final JSONObject jsobj = BaseDataService.changeNewsPraiseState(UserInfo.USER_ID,commentId);
					int code = jsobj.getInt("code");
					// Code 100 is handled as "now liked": the count goes up and the icon and flag
					// are set.
					if(code == 100) //点赞
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Keeps the tapped control enabled after each handled reply.
								v.setEnabled(true);
								String initNumStr = num.getText().toString();  //转String类
								// Counts are shown as text: 9999 plus one is shown as "1万" instead
								// of 10000. A plain number goes up by one, for example "41" becomes
								// "42"; a count already abbreviated, such as "1万", is kept.
								if(TextUtils.equals("9999",initNumStr))
								{
									num.setText("1万");
								}
								else if(initNumStr.matches("\\d+"))
								{
									int initNum = Integer.parseInt(initNumStr);
									int newNum = initNum + 1;  //点赞后数目加1
									num.setText(newNum+"");
								}
								icon.setImageResource(R.drawable.praise);
								mIfPraiseList.set(position,true);
								((Map)mCommentData.get(position)).put("likeNum",num.getText().toString());
							}
						});
					}
					else if(code == 101)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								v.setEnabled(true);
								String initNumStr = num.getText().toString();
								// A shown count of "0" is never decremented; in that case the
								// icon, the flag and the stored likeNum are all left untouched.
								if(!TextUtils.equals("0",initNumStr))
								{
									// Reverses the increment step: "1万" becomes "9999", a plain
									// number drops by one (for example "42" becomes "41"), and
									// other text is kept.
									if(TextUtils.equals("1万",initNumStr))
									{
										num.setText("9999");
									}
									else if(initNumStr.matches("\\d+"))
									{
										int initNum = Integer.parseInt(initNumStr);
										int newNum = initNum - 1;
										num.setText(newNum+"");
									}
									// Icon and flag are only reset inside the non-zero branch.
									icon.setImageResource(R.drawable.not_praise);
									mIfPraiseList.set(position,false);
									((Map)mCommentData.get(position)).put("likeNum",num.getText().toString());
								}
							}
						});
					}
				}catch(NetConnectionException e){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}catch(JSONException e){
					runOnUiThread(new Runnable() {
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
	 * Builds one vertical block per category, each holding a title row, then one inflated news row
	 * and one divider per news item.
	 */
	private void initSingleCategoryList()
	{
		// Clears the blocks from an earlier load so that a reload does not stack a second copy
		// under the first.
		mParentLayout.removeAllViews();
		// sum also appears in each title as the total; for example, the third of five categories
		// shows "3/5".
		int sum = mCategotyDataList.size();
		for(int i = 0; i < sum; i++)
		{
			final Map map = (Map)mCategotyDataList.get(i);
			//类别标题布局
			LinearLayout titleLayout = new LinearLayout(SpecialSubject.this);
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			titleLayout.setLayoutParams(titleParams);
			titleLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Padding of 15 dp left and right and 8 dp top and bottom, converted to pixels for the
			// current screen density.
			int paddingH = TheApplication.getPxFromDp(15);
			int paddingV = TheApplication.getPxFromDp(8);
			titleLayout.setPadding(paddingH,paddingV,paddingH,paddingV);
			//序号
			TextView number = new TextView(SpecialSubject.this);
			LinearLayout.LayoutParams numberParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			number.setLayoutParams(numberParams);
			number.setTextColor(Color.parseColor("#418DEB"));
			number.setText((i+1)+"/"+sum);
			number.getPaint().setFakeBoldText(true);
			titleLayout.addView(number);
			//类别名
			TextView name = new TextView(SpecialSubject.this);
			LinearLayout.LayoutParams nameParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			nameParams.leftMargin = TheApplication.getPxFromDp(10);
			name.setLayoutParams(nameParams);
			name.setText((String)map.get("itemName"));
			name.setTextSize(15f);
			titleLayout.addView(name);
			//整个类别布局
			LinearLayout categoryLayout = new LinearLayout(SpecialSubject.this);
			LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			categoryLayout.setLayoutParams(categoryParams);
			categoryLayout.setOrientation(LinearLayout.VERTICAL);
			categoryLayout.addView(titleLayout);
			//对应的新闻布局
			List data = new ArrayList();  //存某个类别的新闻详细信息
			// Copies the category's "newsList" into a local list before building its rows.
			data.addAll((List)map.get("newsList"));
			for(int j = 0; j < data.size(); j++)   //j为某个类别的新闻的个数下标
			{
				final Map newsMap = (Map)data.get(j);
				View convertView = View.inflate(TheApplication.getContext(), R.layout.item_special, null);
				// Tapping a news row opens NewsDetailInfo for that row's "newsId".
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//跳转到新闻详情页
						Intent intent = new Intent(SpecialSubject.this, NewsDetailInfo.class);
						intent.putExtra("newsId",(String)newsMap.get("newsId"));
						startActivityForResult(intent,111);
					}
				});
				ImageView _icon = (ImageView)convertView.findViewById(R.id.icon);
				TextView _title = (TextView)convertView.findViewById(R.id.title);
				DrawableTextView _scanNum = (DrawableTextView)convertView.findViewById(R.id.scanNum);
				DrawableTextView _commentNum = (DrawableTextView)convertView.findViewById(R.id.commentNum);
				TextView _date = (TextView)convertView.findViewById(R.id.date);
				ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR+newsMap.get("newsImg"), _icon, Define.getDisplayImageOptions());  //得到新闻的图片的地址
				_title.setText((String)newsMap.get("title"));  //新闻的标题
				String scanNum = (String)newsMap.get("viewNum");
				// An empty or absent view count is shown as "0"; the comment count below follows
				// the same rule.
				if(TextUtils.isEmpty(scanNum))
				{
					_scanNum.setText("0");
				}
				else
				{
					_scanNum.setText(scanNum);  //新闻的浏览量
				}
				String commentNum = (String)newsMap.get("commentNum");
				if(TextUtils.isEmpty(commentNum))
				{
					_commentNum.setText("0");
				}
				else
				{
					_commentNum.setText(commentNum);  //新闻的评论条数
				}
				_date.setText((String)newsMap.get("createDate"));  //发布时间
				categoryLayout.addView(convertView);
				TextView divider = new TextView(SpecialSubject.this);
				// Each news row is followed by a 0.5 dp grey divider, the last row included.
				LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, TheApplication.getPxFromDp(0.5f));
				divider.setLayoutParams(divParams);
				divider.setBackgroundColor(Color.parseColor("#DDDDDD"));  //灰色分割线
				categoryLayout.addView(divider);
			}
			// Inserting at index i keeps block order equal to grid order even though the list was
			// cleared just above.
			mParentLayout.addView(categoryLayout,i);
		}
	}

	@Override
	public void onClick(View v) {
		// Single click handler for the back, share, cancel, publish, input and bookmark controls
		// wired in assignViews.
		switch(v.getId())
		{
			case R.id.lastButton:
			{
				finish();
			}
			break;
			case R.id.share:  //分享
			{
				// Returns early until a load has filled the category list, since the share data
				// comes from its first entry.
				if(mCategotyDataList.isEmpty())  //数据尚未加载
				{
					break;
				}
				//获取分享面板中图标图片、分享面板标题、分享面板内容的数据
				Map firstCategory = (Map)mCategotyDataList.get(0);  //取第一个类的信息
				// The share image, title and text are all taken from the first category, not from
				// the topic itself.
				String shareImg = Define.BASE_IMG_ADDR + firstCategory.get("shareImg").toString();
				String shareTitle = firstCategory.get("shareTitle").toString();
				String shareIntroduce = firstCategory.get("shareIntroduce").toString();
				// The share link is Define.BASEADDR, then "ChangjiService", then the value stored
				// by init.
				showShareBoard(shareImg, shareTitle, shareIntroduce, Define.BASEADDR+"ChangjiService"+androidUrlSpecial);
			}
			break;
			case R.id.cancelButton:
			{
				// Cancelling discards the typed text and swaps the input panel back for the action
				// panel.
				mInputContent.setText("");
				mInputContent.clearFocus();
				mInputBoard.setVisibility(View.GONE);
				mManipulateBoard.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden through mCallInput's window token, which works because
				// the input field and mCallInput share this activity's window.
				boolean isOpen=imm.isActive();
				if(isOpen)//isOpen若返回true，则表示输入法打开
				{
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(mCallInput.getWindowToken(), 0);
				}
			}
			break;
			case R.id.publishButton:  //评论
			{
				sendComment();
			}
			break;
			case R.id.callInput:  //调起输入
			{
				// Comment input is shown only to logged-in users; others get the login prompt from
				// showTip.
				if(TextUtils.isEmpty(UserInfo.USER_ID))//没有登陆
				{
					showTip();
				}
				else
				{
					// Hides the share/bookmark/comment panel while the input panel is shown, so
					// only one of the two is visible.
					mManipulateBoard.setVisibility(View.GONE);
					mInputBoard.setVisibility(View.VISIBLE);
					mInputContent.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// toggleSoftInput flips the keyboard's current state, so this shows it when it
					// is hidden.
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);//切换键盘显示
				}
			}
			break;
			case R.id.collect:  //收藏
			{
				if(TextUtils.isEmpty(UserInfo.USER_ID))   //未登录
				{
					new AlertDialog.Builder(this)
							.setTitle("提示")
							.setMessage("登录后可收藏，是否去登录?")
							.setPositiveButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(SpecialSubject.this, LoginAndRegister.class);
									intent.putExtra("ifCanReturn",true);
									startActivity(intent);
								}
							})
							.setNegativeButton("否", null)
							.show();
				}
				else  //已登陆
				{
					// Disabled until the server replies so a second tap can't send another toggle.
					// It is re-enabled once the request finishes.
					mCollect.setEnabled(false);
					collectNews();
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Login prompt for commenting; like the like and bookmark prompts, it opens LoginAndRegister
	 * with "ifCanReturn" set to true.
	 */
	private void showTip()
	{
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("登录后可评论，是否去登录?")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(SpecialSubject.this, LoginAndRegister.class);
						intent.putExtra("ifCanReturn",true);
						startActivity(intent);
					}
				})
				.setNegativeButton("否", null)
				.show();
	}

	/**
	 * Posts the typed text as a comment on this topic; empty text does nothing and gives no
	 * message.
	 */
	private void sendComment()
	{
		final String content = mInputContent.getText().toString();
		if(!TextUtils.isEmpty(content))  //如果评论内容不为空
		{
			final ProgressDialog mProgressDialog = ProgressDialog.show(SpecialSubject.this, "", "发表中..");
			new Thread(new Runnable() {
				@Override
				public void run() {

					try{
						// Uses the text captured before the thread started, so edits made during
						// the request are not sent.
						final JSONObject jsobj = BaseDataService.publishCommentOfSpecial(UserInfo.USER_ID,mId,content);
						if (jsobj.getInt("code") == 100) {
							jsobj.getString("commentId");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// On success the comment is not added to mCommentData; the
									// toast says it shows after review, and only a later load
									// would bring it in.
									Toast.makeText(TheApplication.getContext(), "评论发表成功，审核通过后显示", Toast.LENGTH_SHORT).show();
									mInputContent.setText("");
									mInputContent.clearFocus();
									mInputBoard.setVisibility(View.GONE);
									mManipulateBoard.setVisibility(View.VISIBLE);
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									boolean isOpen=imm.isActive();
									if(isOpen)//isOpen若返回true，则表示输入法打开
									{
										InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										inputMethodManager.hideSoftInputFromWindow(mCallInput.getWindowToken(), 0);
									}
								}
							});
						}
					}catch(NetConnectionException e){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
					}catch(JSONException e){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
					}finally {
						// Dismissed on every outcome, including a non-100 code, which gives no
						// message.
						mProgressDialog.dismiss();
					}

				}
			}).start();
		}
	}

	/**
	 * Asks the server to flip this topic's bookmark state and sets mCollect's selected state from
	 * the returned code.
	 */
	private void collectNews()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				//webservice调取收藏/取消收藏
				try{
					final JSONObject jsobj = BaseDataService.collectOrUncollectSpecialSubject(mId, UserInfo.USER_ID);
					int code = jsobj.getInt("code");
					// Code 100 is handled as bookmarked and 101 as not bookmarked; any other code
					// leaves the selected state as it was.
					if(code == 100)  //收藏成功返回
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mCollect.setSelected(true);
								mCollect.setEnabled(true);
							}
						});
					}
					else if(code == 101)  //取消收藏返回
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mCollect.setSelected(false);
								mCollect.setEnabled(true);
							}
						});
					}
				}catch(NetConnectionException e){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}catch(JSONException e){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}finally {
					// Re-enabling here covers the exception paths and unknown codes, so mCollect
					// is always re-enabled once the request ends.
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
	 * Holds the reply's "iosShareUrl" value from the last successful load; null until then.
	 */
	private String androidUrlSpecial;
	/**
	 * Builds a new bottom popup on each call; every platform button sends the same title, text,
	 * image and link and then closes the popup.
	 */
	private void showShareBoard(final String shareImg,final String shareTitle,final String shareIntroduce,final String androidShareUrl)
	{
		final PopupWindow popupWindow = new PopupWindow(this);
		View contentView = View.inflate(TheApplication.getContext(), R.layout.share_popupwindow_view, null);
		//微信
		LinearLayout _wx = (LinearLayout)contentView.findViewById(R.id.wx);
		_wx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share SDK reports the outcome to umShareListener, and its result activity is
				// forwarded from onActivityResult.
				new ShareAction(SpecialSubject.this)
						.setPlatform(SHARE_MEDIA.WEIXIN)
						.withTargetUrl(androidShareUrl)
						.withText(shareIntroduce)
						.withMedia(new UMImage(SpecialSubject.this, shareImg))
						.withTitle(shareTitle)
						.setCallback(umShareListener)
						.share();
				popupWindow.dismiss();
			}
		});
		//微信朋友圈
		LinearLayout _wxcircle = (LinearLayout)contentView.findViewById(R.id.wxcircle);
		_wxcircle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareAction(SpecialSubject.this)
						.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
						.withTargetUrl(androidShareUrl)
						.withText(shareIntroduce)
						.withMedia(new UMImage(SpecialSubject.this, shareImg))
						.withTitle(shareTitle)
						.setCallback(umShareListener)
						.share();
				popupWindow.dismiss();
			}
		});
		//QQ
		LinearLayout _qq = (LinearLayout)contentView.findViewById(R.id.qq);
		_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareAction(SpecialSubject.this)
						.setPlatform(SHARE_MEDIA.QQ)
						.withTargetUrl(androidShareUrl)
						.withText(shareIntroduce)
						.withMedia(new UMImage(SpecialSubject.this, shareImg))
						.withTitle(shareTitle)
						.setCallback(umShareListener)
						.share();
				popupWindow.dismiss();
			}
		});
		//新浪微博
		LinearLayout _sina = (LinearLayout)contentView.findViewById(R.id.sina);
		_sina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareAction(SpecialSubject.this)
						.setPlatform(SHARE_MEDIA.SINA)
						.withTargetUrl(androidShareUrl)
						.withText(shareIntroduce)
						.withMedia(new UMImage(SpecialSubject.this, shareImg))
						.withTitle(shareTitle)
						.setCallback(umShareListener)
						.share();
				popupWindow.dismiss();
			}
		});
		//腾讯微博
		LinearLayout _tencent = (LinearLayout)contentView.findViewById(R.id.tencent);
		_tencent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareAction(SpecialSubject.this)
						.setPlatform(SHARE_MEDIA.TENCENT)
						.withTargetUrl(androidShareUrl)
						.withText(shareIntroduce)
						.withMedia(new UMImage(SpecialSubject.this, shareImg))
						.withTitle(shareTitle)
						.setCallback(umShareListener)
						.share();
				popupWindow.dismiss();
			}
		});
		//QQ空间
		LinearLayout _qzone = (LinearLayout)contentView.findViewById(R.id.qzone);
		_qzone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareAction(SpecialSubject.this)
						.setPlatform(SHARE_MEDIA.QZONE)
						.withTargetUrl(androidShareUrl)
						.withText(shareIntroduce)
						.withMedia(new UMImage(SpecialSubject.this, shareImg))
						.withTitle(shareTitle)
						.setCallback(umShareListener)
						.share();
				popupWindow.dismiss();
			}
		});
		//人人网
		LinearLayout _renren = (LinearLayout)contentView.findViewById(R.id.renren);
		_renren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareAction(SpecialSubject.this)
						.setPlatform(SHARE_MEDIA.RENREN)
						.withTargetUrl(androidShareUrl)
						.withText(shareIntroduce)
						.withMedia(new UMImage(SpecialSubject.this, shareImg))
						.withTitle(shareTitle)
						.setCallback(umShareListener)
						.share();
				popupWindow.dismiss();
			}
		});
		//复制链接
		LinearLayout _copyLink = (LinearLayout)contentView.findViewById(R.id.copy_link);
		_copyLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies only the link, under the label "link", then closes the popup.
				ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.setPrimaryClip(ClipData.newPlainText("link", androidShareUrl));
				Toast.makeText(TheApplication.getContext(), "已复制链接", Toast.LENGTH_SHORT).show();
				popupWindow.dismiss();
			}
		});
		//取消分享
		TextView _cancelShare = (TextView)contentView.findViewById(R.id.cancelShare);
		_cancelShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		popupWindow.setContentView(contentView);  //确定popupWindow内的view
		// Full screen width, with the height taken from the layout.
		popupWindow.setWidth(WindowManager.LayoutParams.FILL_PARENT);  //跟屏幕同宽
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);  //根据布局来定高
		popupWindow.setAnimationStyle(R.style.popupWindowAnimation);  //设置出入动画
		// A transparent background drawable is set so that touches outside the popup can dismiss
		// it together with setOutsideTouchable.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		popupWindow.setTouchable(true);  //响应触摸事件
		popupWindow.setOutsideTouchable(true);  //点击popupWindow外部消失
		popupWindow.setFocusable(true);  //响应键盘事件
		// Anchored at the bottom centre of the view with id main.
		popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Shows a toast naming the platform for each share outcome; an error also logs the Throwable's
	 * message when one is given.
	 */
	private UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			Log.d("plat", "platform" + platform);
			Toast.makeText(SpecialSubject.this, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			Toast.makeText(SpecialSubject.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
			if (t != null) {
				Log.d("throw", "throw:" + t.getMessage());
			}
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			Toast.makeText(SpecialSubject.this, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Passes every activity result to UMShareAPI so the share SDK can finish the flows it started;
	 * this activity handles no request code itself.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
}
