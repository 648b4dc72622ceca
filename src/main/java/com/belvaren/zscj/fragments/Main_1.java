/*
 * Builds the home tab: a banner carousel, a three-page grid of shortcut tiles with dot indicators,
 * a hot-news list and a vote list built by hand. Data loads as a chain. onCreateView calls
 * getAllData, which fetches banners on a worker thread. When that succeeds, a runnable posted to
 * Main.sHandler fills the banner and calls getNews. When news succeeds, it refills the static
 * mData and calls initAllHotData, which refreshes the list and starts getVoteData. The selected
 * tile page is stored in Frame_Main1.currentPagerBottom, and onStart restores it, so it survives
 * the view being rebuilt.
 */
package com.belvaren.zscj.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.BannerImgWebShow;
import com.belvaren.zscj.activities.FindToShow;
import com.belvaren.zscj.activities.ClassRoom;
import com.belvaren.zscj.activities.Disclose;
import com.belvaren.zscj.activities.LoginAndRegister;
import com.belvaren.zscj.activities.Main;
import com.belvaren.zscj.activities.MySignin;
import com.belvaren.zscj.activities.NewsDetailInfo;
import com.belvaren.zscj.activities.NewsShow;
import com.belvaren.zscj.activities.PublicBenefit;
import com.belvaren.zscj.activities.Recommend;
import com.belvaren.zscj.activities.Search;
import com.belvaren.zscj.activities.SpecialSubject;
import com.belvaren.zscj.activities.VoteInfo;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.Frame_Main1;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.Banner.sivin.Banner;
import com.belvaren.zscj.views.Banner.sivin.BannerAdapter;
import com.belvaren.zscj.views.DrawableTextView;
import com.belvaren.zscj.views.MyListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that views registered with setOnClickListener(this) share one
 * id-based switch in onClick: the search box, the sign-in and share rows, and the tiles of the
 * first bottom page.
 */
public class Main_1 extends Fragment implements View.OnClickListener {
	private BannerAdapter mBannerAdapter;
	/**
	 * The same list instance is handed to BannerAdapter, so getBannerData clears and refills it in
	 * place; assigning a new list here would leave the adapter reading the old one.
	 */
	private List<Map> mBannerData;
	private Banner mBanner;
	private ImageView mDotOne;
	private ImageView mDotTwo;
	private ImageView mDotThree;

	private LinearLayout mVoteLayout;

	/**
	 * Holds the maps parsed from the vote response; showVoteUI reads title, img and voteId from
	 * each entry.
	 */
	private List mVoteData;

	private ListView mAllHots;
	private SwipeRefreshLayout mRefreshLayout;

	private LinearLayout mInputSearch;

	private ViewPager mPagerBottom;
	private List<View> bottomViews;
	private BottomPagerAdapter mBottomAdapter;

	/**
	 * Static and shared by every instance; assignViews replaces it with a fresh list each time a
	 * view is created, and both MyAdapter and onActivityResult index into it by list row position.
	 */
	public static List mData;
	private MyAdapter mAdapter;

	/**
	 * Must run before any fetch starts, because the posted callbacks write to mBannerData,
	 * mVoteData, mData and mAdapter, which are all created here.
	 */
	private void assignViews(View v) {
		mVoteData = new ArrayList();
		mVoteLayout = (LinearLayout) v.findViewById(R.id.voteLayout);

		mInputSearch = (LinearLayout) v.findViewById(R.id.inputSearch);
		mInputSearch.setOnClickListener(this);
		mBannerData = new ArrayList<Map>();
		mBanner = (Banner) v.findViewById(R.id.banner);
		// The banner height follows the screen width: width / 3 × 1.3, so a 1080 px wide screen
		// gives 360 × 1.3 = 468 px.
		mBanner.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (TheApplication.screenWidth / 3f * 1.3f)));

		mBanner.setOnBannerItemClickListener(new Banner.OnBannerItemClickListener() {

			@Override
			public void onItemClick(int position) {
				// The clicked position indexes mBannerData directly; an entry with an empty or
				// missing linkUrl does nothing on click.
				Map map = mBannerData.get(position);
				String img = (String) map.get("img");
				String linkUrl = (String) map.get("linkUrl");
				String title = (String) map.get("title");
				String description = (String) map.get("shareDescription");
				if (!TextUtils.isEmpty(linkUrl)) {
					Intent intent = new Intent(getActivity(),
							BannerImgWebShow.class);
					intent.putExtra("img", img);
					intent.putExtra("linkUrl", linkUrl);
					intent.putExtra("title", title);
					intent.putExtra("shareDescription", description);
					startActivity(intent);
				}
			}
		});

		// bindTips is left empty, so no caption text is drawn; bindImage prefixes
		// Define.BASE_IMG_ADDR to the entry's img value before loading it.
		mBannerAdapter = new BannerAdapter(mBannerData) {

			@Override
			protected void bindTips(TextView tv, Object obj) {

			}

			@Override
			public void bindImage(ImageView imageView, Object obj) {
				Map map = (Map) obj;

				String imgUrl = Define.BASE_IMG_ADDR + (String) map.get("img");
				ImageLoader.getInstance().displayImage(imgUrl, imageView,
						Define.getDisplayImageOptions());
			}
		};

		mBanner.setBannerAdapter(mBannerAdapter);
		// At this point the list is still empty; the banner is refreshed again once getBannerData
		// fills mBannerData.
		mBanner.notifiDataHasChanged();

		mPagerBottom = (ViewPager) v.findViewById(R.id.pagerBottom);
		// mPagerBottom has to be assigned first, because initBottomViewPager sets its adapter and
		// page listener.
		initBottomViewPager();

		mDotOne = (ImageView) v.findViewById(R.id.dot_one);
		mDotTwo = (ImageView) v.findViewById(R.id.dot_two);
		mDotThree = (ImageView) v.findViewById(R.id.dot_three);

		// A new list each time the view is built, so rows from an earlier view are gone until
		// getNews refills it.
		mData = new ArrayList();
		mAllHots = (MyListView) v.findViewById(R.id.allHots);
		mAllHots.setFocusable(false);
		// A footer row at the end of the hot list opens NewsShow with typeFang "1".
		TextView footerView = new TextView(TheApplication.getContext());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		footerView.setLayoutParams(params);
		footerView.setPadding(0, TheApplication.getPxFromDp(10), 0,
				TheApplication.getPxFromDp(10));
		footerView.setGravity(Gravity.CENTER);
		footerView.setText("进入众读");
		footerView.setTextSize(14);
		footerView.setBackgroundResource(R.color.main);
		footerView.setTextColor(Color.parseColor("#418DEB"));
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent nextIntent = new Intent(getActivity(), NewsShow.class);
				nextIntent.putExtra("typeFang", "1");
				startActivity(nextIntent);
			}
		});
		// The footer is added before setAdapter, since older ListView versions accept footers only
		// before an adapter is set.
		mAllHots.addFooterView(footerView);
		mAdapter = new MyAdapter();
		mAllHots.setAdapter(mAdapter);

		// 签到，分享
		linearSign = (LinearLayout) v.findViewById(R.id.linear_sign_main);
		linearSign.setOnClickListener(this);
		linearShare = (LinearLayout) v.findViewById(R.id.linear_share_main);
		linearShare.setOnClickListener(this);
	}

	/**
	 * Declared below assignViews but assigned inside it, like the other view fields.
	 */
	private LinearLayout linearSign;
	private LinearLayout linearShare;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View v = inflater.inflate(R.layout.fragment_main1, container, false);
		assignViews(v);
		// Starts the load chain on every view creation; only the banner fetch is started directly,
		// and news and votes follow from its success.
		getAllData();
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-applies the saved tile page to both the pager and the dots, then redraws the list
		// from the current mData.
		init();
		mAdapter.notifyDataSetChanged();
	}

	public void getAllData() {
		getBannerData();
	}

	/**
	 * Runs on the main thread right after mData has been refilled, so the list redraw sees the new
	 * rows before the vote fetch begins.
	 */
	private void initAllHotData() {

		mAdapter.notifyDataSetChanged();
		getVoteData();

	}

	/**
	 * The network call runs on a new thread; all list and view updates are posted to Main.sHandler
	 * because views may be touched only from the main thread. A response whose code is not 100 is
	 * dropped without any message.
	 */
	public void getVoteData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsobj = BaseDataService.getVoteList();
					if (jsobj.getInt("code") == 100) {
						JSONArray jsonarray = jsobj.getJSONArray("results");
						final List list = JsonUtils.parseJsonArray(jsonarray);
						Main.sHandler.post(new Runnable() {
							@Override
							public void run() {
								// Clearing and refilling inside the posted runnable keeps every
								// change to mVoteData on the main thread, where showVoteUI reads
								// it.
								mVoteData.clear();
								mVoteData.addAll(list);
								showVoteUI();
							}
						});
					}
				} catch (NetConnectionException e) {
					// The toast is posted as well, since the worker thread has no looper to show
					// it from.
					Main.sHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),
									"服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					Main.sHandler.post(new Runnable() {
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
	 * Rebuilds the whole vote section on each call; removing the old children first keeps repeated
	 * fetches from stacking duplicates. Each vote adds two children, a tappable block and a
	 * divider, so n votes give 2n children.
	 */
	private void showVoteUI() {
		if (mVoteLayout.getChildCount() > 0) {
			mVoteLayout.removeAllViews();
		}

		for (int i = 0; i < mVoteData.size(); i++) {
			Map map = (Map) mVoteData.get(i);
			String titleStr = (String) map.get("title");
			String iconUrl = Define.BASE_IMG_ADDR + map.get("img");
			// Declared final so the click listener below can capture this entry's id.
			final String voteId = (String) map.get("voteId");
			LinearLayout singleLayout = new LinearLayout(
					TheApplication.getContext());
			LinearLayout.LayoutParams param0 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			singleLayout.setLayoutParams(param0);
			singleLayout.setOrientation(LinearLayout.VERTICAL);
			int padding = TheApplication.getPxFromDp(8);
			// 8 dp of padding on all sides, converted to pixels by TheApplication.getPxFromDp.
			singleLayout.setPadding(padding, padding, padding, padding);
			singleLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), VoteInfo.class);
					intent.putExtra("voteId", voteId);
					startActivity(intent);
				}
			});

			TextView title = new TextView(TheApplication.getContext());
			LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			title.setLayoutParams(param1);
			int padding1 = TheApplication.getPxFromDp(5);
			title.setPadding(0, padding1, 0, padding1);
			title.setSingleLine(true);
			title.setTextColor(Color.BLACK);
			title.setTextSize(16);
			title.setText(titleStr);
			singleLayout.addView(title);

			ImageView icon = new ImageView(TheApplication.getContext());
			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					TheApplication.getPxFromDp(150));
			param2.topMargin = TheApplication.getPxFromDp(5);

			icon.setLayoutParams(param2);
			// FIT_XY stretches every image to the full width × 150 dp box, whatever its aspect
			// ratio.
			icon.setScaleType(ImageView.ScaleType.FIT_XY);
			ImageLoader.getInstance().displayImage(iconUrl, icon,
					Define.getDisplayImageOptions());
			singleLayout.addView(icon);
			mVoteLayout.addView(singleLayout);

			TextView divider = new TextView(TheApplication.getContext());
			LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			divider.setLayoutParams(pa);
			divider.setBackgroundColor(Color.parseColor("#DDDDDD"));
			mVoteLayout.addView(divider);
		}
	}

	/**
	 * Within this class it is started only after the banner fetch succeeds, so the hot list stays
	 * empty whenever the banner request fails. The call passes UserInfo.USER_ID and the fixed
	 * strings "0" and "8".
	 */
	public void getNews() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsobj = BaseDataService.getMainNewsData(
							UserInfo.USER_ID, "0", "8");
					if (jsobj.getInt("code") == 100) {
						JSONArray jsonarray = jsobj.getJSONArray("results");
						final List list = JsonUtils.parseJsonArray(jsonarray);
						Main.sHandler.post(new Runnable() {
							@Override
							public void run() {
								// The list is replaced inside the posted runnable, and
								// initAllHotData then redraws it and starts the vote fetch.
								mData.clear();
								mData.addAll(list);
								initAllHotData();
							}
						});
					}
				} catch (NetConnectionException e) {
					Main.sHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),
									"服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					Main.sHandler.post(new Runnable() {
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
	 * Builds three prebuilt pages. On the first page, every tile routes through this class's
	 * onClick by view id. The second and third pages reuse the same ids (area11, area12 and so on)
	 * but attach their own listeners, because sending them to onClick would make them act like the
	 * first page's tiles.
	 */
	private void initBottomViewPager() {
		bottomViews = new ArrayList<View>();

		View view1 = View.inflate(TheApplication.getContext(),
				R.layout.view1_bottom_pager, null);
		// 资讯
		LinearLayout item1 = (LinearLayout) view1.findViewById(R.id.area11);
		item1.setOnClickListener(this);
		// 公开
		LinearLayout item2 = (LinearLayout) view1.findViewById(R.id.area12);
		item2.setOnClickListener(this);
		// 讲堂
		LinearLayout item3 = (LinearLayout) view1.findViewById(R.id.area13);
		item3.setOnClickListener(this);
		// 信箱
		LinearLayout item4 = (LinearLayout) view1.findViewById(R.id.area14);
		item4.setOnClickListener(this);
		// 直播
		LinearLayout item5 = (LinearLayout) view1.findViewById(R.id.area21);
		item5.setOnClickListener(this);
		// 公益
		LinearLayout item6 = (LinearLayout) view1.findViewById(R.id.area22);
		item6.setOnClickListener(this);
		// 文化
		LinearLayout item7 = (LinearLayout) view1.findViewById(R.id.area23);
		item7.setOnClickListener(this);
		LinearLayout item8 = (LinearLayout) view1.findViewById(R.id.area44);
		item8.setOnClickListener(this);

		View view2 = View.inflate(TheApplication.getContext(),
				R.layout.view2_bottom_pager, null);

		// Each web tile opens FindToShow with a title and url extra.
		LinearLayout item8_1 = (LinearLayout) view2.findViewById(R.id.area24);
		item8_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent nextIntent = new Intent(getActivity(),
						FindToShow.class);
				nextIntent.putExtra("title", "网上信访");
				nextIntent
						.putExtra("url",
								"http://wsxf.xjxfj.gov.cn/html/login/login.jsp?regionCode=652300000000");
				startActivity(nextIntent);
			}
		});

		// This area11 is looked up inside view2, so it is a different view from view1's area11 and
		// is given its own listener instead of the shared switch.
		LinearLayout item9 = (LinearLayout) view2.findViewById(R.id.area11);
		item9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						FindToShow.class);
				intent.putExtra("title", "宣讲员");
				intent.putExtra("url", "speakers.vendor.example");
				startActivity(intent);
			}
		});
		LinearLayout item10 = (LinearLayout) view2.findViewById(R.id.area12);
		item10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						FindToShow.class);
				intent.putExtra("title", "身份证办理");
				intent.putExtra("url", "http://services.portal.example/sfzbl.htm");
				startActivity(intent);
			}
		});
		LinearLayout item11 = (LinearLayout) view2.findViewById(R.id.area13);
		item11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						FindToShow.class);
				intent.putExtra("title", "公积金查询");
				intent.putExtra("url", "http://www.portal.example/gjj.htm");
				startActivity(intent);
			}
		});
		LinearLayout item12 = (LinearLayout) view2.findViewById(R.id.area14);
		item12.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						FindToShow.class);
				intent.putExtra("title", "社保查询");
				intent.putExtra("url", "http://203.0.113.10:8080/Query/");
				startActivity(intent);
			}
		});
		// Hides this tab and switches to the fragment tagged "bottom3". If that fragment exists and
		// is added, it is shown; if none exists, a new Main_3 is added to R.id.container under that
		// tag. Either way the bottom navigation is then set to index 3.
		LinearLayout item13 = (LinearLayout) view2.findViewById(R.id.area21);
		item13.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager manager = getActivity()
						.getSupportFragmentManager();

				FragmentTransaction transaction = manager.beginTransaction();
				transaction.hide(Main_1.this);

				Fragment bianmin = manager.findFragmentByTag("bottom3");

				if (bianmin != null) {
					if (bianmin.isAdded())
						transaction.show(bianmin);
				} else {
					Fragment bianmin2 = new Main_3();
					transaction.add(R.id.container, bianmin2, "bottom3");
				}
				// The static Main_3.sWhere is assigned before commit. Because commit is applied
				// asynchronously, the value is already in place when the transaction runs.
				Main_3.sWhere = "生活缴费";
				transaction.commit();
				Main.setBottomNavButton(3);
			}
		});
		LinearLayout item14 = (LinearLayout) view2.findViewById(R.id.area22);
		item14.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager manager = getActivity()
						.getSupportFragmentManager();

				FragmentTransaction transaction = manager.beginTransaction();
				transaction.hide(Main_1.this);

				Fragment bianmin = manager.findFragmentByTag("bottom3");

				if (bianmin != null) {
					if (bianmin.isAdded())
						transaction.show(bianmin);
				} else {
					Fragment bianmin2 = new Main_3();
					transaction.add(R.id.container, bianmin2, "bottom3");
				}
				// Same flow as the tile above, with a different section label in Main_3.sWhere.
				Main_3.sWhere = "政务办事";
				transaction.commit();
				Main.setBottomNavButton(3);
			}
		});
		LinearLayout item15 = (LinearLayout) view2.findViewById(R.id.area23);
		item15.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						FindToShow.class);
				intent.putExtra("title", "公示公告");
				intent.putExtra("url",
						"http://www.portal.example/info/iList.jsp?cat_id=10476");
				startActivity(intent);
			}
		});

		View view3 = View.inflate(TheApplication.getContext(),
				R.layout.view3_bottom_pager, null);
		LinearLayout item16 = (LinearLayout) view3.findViewById(R.id.area24);
		item16.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						FindToShow.class);
				intent.putExtra("title", "便民提示");
				intent.putExtra("url",
						"http://www.portal.example/info/iList.jsp?cat_id=10477");
				startActivity(intent);
			}
		});

		LinearLayout item17 = (LinearLayout) view3.findViewById(R.id.area11);
		item17.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						FindToShow.class);
				intent.putExtra("title", "环境气象");
				intent.putExtra("url", "http://xj.weather.com.cn");
				startActivity(intent);
			}
		});
		LinearLayout item18 = (LinearLayout) view3.findViewById(R.id.area12);
		item18.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager manager = getActivity()
						.getSupportFragmentManager();

				FragmentTransaction transaction = manager.beginTransaction();
				transaction.hide(Main_1.this);

				Fragment bianmin = manager.findFragmentByTag("bottom3");

				if (bianmin != null) {
					if (bianmin.isAdded())
						transaction.show(bianmin);
				} else {
					Fragment bianmin2 = new Main_3();
					transaction.add(R.id.container, bianmin2, "bottom3");
				}
				// Third tile using the same "bottom3" show-or-add flow, here with its own section
				// label.
				Main_3.sWhere = "企业服务";
				transaction.commit();
				Main.setBottomNavButton(3);
			}
		});
		LinearLayout item19 = (LinearLayout) view3.findViewById(R.id.area33);
		item19.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						FindToShow.class);
				intent.putExtra("title", "网络举报");
				intent.putExtra("url", "http://xjwljb.ts.cn/wap/index");
				startActivity(intent);
			}
		});

		// The order of these adds fixes page indexes 0, 1 and 2, which updateBottomIndicatePoint
		// maps to the first, second and third dot.
		bottomViews.add(view1);
		bottomViews.add(view2);
		bottomViews.add(view3);

		mBottomAdapter = new BottomPagerAdapter();
		mPagerBottom.setAdapter(mBottomAdapter);
		// Only onPageSelected does any work: it moves the dots and stores the page in
		// Frame_Main1.currentPagerBottom so onStart can restore it later.
		mPagerBottom.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				updateBottomIndicatePoint(position);
				Frame_Main1.currentPagerBottom = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		mBottomAdapter.notifyDataSetChanged();
	}

	/**
	 * Serves the three prebuilt page views instead of creating new ones. instantiateItem returns
	 * the view itself as the page key, which is why isViewFromObject compares by identity.
	 * destroyItem only detaches the view, and it stays in bottomViews for reuse.
	 */
	private class BottomPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return bottomViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = bottomViews.get(position);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(bottomViews.get(position));
		}
	}

	private void init() {
		// Frame_Main1.currentPagerBottom starts from whatever value it held, so a page chosen
		// before the view was rebuilt comes back selected.
		updateBottomIndicatePoint(Frame_Main1.currentPagerBottom);
	}

	/**
	 * Clears all three dots, then selects the one matching position; a position outside 0–2 leaves
	 * every dot unselected.
	 */
	private void updateBottomIndicatePoint(int position) {
		mDotOne.setSelected(false);
		mDotTwo.setSelected(false);
		mDotThree.setSelected(false);
		switch (position) {
		case 0:
			mDotOne.setSelected(true);
			break;
		case 1:
			mDotTwo.setSelected(true);
			break;
		case 2:
			mDotThree.setSelected(true);
			break;
		}

		// setCurrentItem fires onPageSelected, which calls this method again; this guard makes
		// that second call skip setCurrentItem, which ends the loop.
		if (mPagerBottom.getCurrentItem() != position) {
			mPagerBottom.setCurrentItem(position);
		}
	}

	/**
	 * First link of the load chain. On success it fills the banner and then starts getNews from
	 * the posted runnable. On a network or parse error it shows a toast, and the later stages
	 * never start.
	 */
	public void getBannerData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsobj = BaseDataService.getBannerData("");
					if (jsobj.getInt("code") == 100) {
						JSONArray jsonarray = jsobj.getJSONArray("results");
						final List l = JsonUtils.parseJsonArray(jsonarray);
						Main.sHandler.post(new Runnable() {
							@Override
							public void run() {
								// mBannerData is refilled in place because BannerAdapter holds
								// this same list instance.
								mBannerData.clear();
								mBannerData.addAll(l);
								mBanner.notifiDataHasChanged();
								getNews();
							}
						});
					}
				} catch (NetConnectionException e) {
					Main.sHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),
									"服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					Main.sHandler.post(new Runnable() {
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

	@Override
	public void onClick(View v) {
		// Handles only the views registered with this: the search box, the sign-in and share rows,
		// and the first page's tiles. The second and third pages use their own listeners.
		switch (v.getId()) {
		case R.id.inputSearch:
			Intent nextIntent = new Intent(getActivity(), Search.class);
			startActivity(nextIntent);
			break;

		case R.id.linear_sign_main:
			// 签到
			if(TextUtils.isEmpty(UserInfo.USER_ID)){
				new AlertDialog.Builder(getActivity())
						.setTitle("提示")
						.setMessage("当前是游客身份，是否去登录?")
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												getActivity(),
												LoginAndRegister.class);
										intent.putExtra("ifCanReturn", true);
										startActivityForResult(intent, 1);
									}
								}).setNegativeButton("否", null).show();
			}else{
				Intent i = new Intent(getActivity(), MySignin.class);
				i.putExtra("isBase", "1");
				startActivity(i);
			}
			break;
		// Same guest check as sign-in; a logged-in user goes straight to Recommend.
		case R.id.linear_share_main:
			// 推荐
			if(TextUtils.isEmpty(UserInfo.USER_ID)){
				new AlertDialog.Builder(getActivity())
						.setTitle("提示")
						.setMessage("当前是游客身份，是否去登录?")
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												getActivity(),
												LoginAndRegister.class);
										intent.putExtra("ifCanReturn", true);
										startActivityForResult(intent, 1);
									}
								}).setNegativeButton("否", null).show();
			}else{
				Intent i = new Intent(getActivity(), Recommend.class);
				startActivity(i);
			}

			break;

		// The news tile opens NewsShow on the "资讯" tab with typeFang "1"; area44 below opens the
		// same tab with typeFang "2".
		case R.id.area11:
			Intent nextIntent1 = new Intent(getActivity(), NewsShow.class);
			nextIntent1.putExtra("whichTab", "资讯");
			nextIntent1.putExtra("typeFang", "1");
			startActivity(nextIntent1);
			break;
		case R.id.area12:
			Intent nextIntent2 = new Intent(getActivity(), Disclose.class);
			startActivity(nextIntent2);
			break;
		case R.id.area13:
			Intent nextIntent3 = new Intent(getActivity(), ClassRoom.class);
			startActivity(nextIntent3);
			break;
		case R.id.area14:
			Intent nextIntent4 = new Intent(getActivity(),
					FindToShow.class);
			nextIntent4.putExtra("title", "州长信箱");
			nextIntent4.putExtra("url",
					"http://www.portal.example/appeal/form.jsp?model_id=7");
			startActivity(nextIntent4);
			break;
		case R.id.area21:
			Intent nextIntent5 = new Intent(getActivity(), NewsShow.class);
			nextIntent5.putExtra("whichTab", "直播");
			nextIntent5.putExtra("typeFang", "1");
			startActivity(nextIntent5);
			break;
		case R.id.area22:
			// Unlike sign-in and share, this login prompt uses startActivity rather than
			// startActivityForResult, and it shows its own message.
			if(TextUtils.isEmpty(UserInfo.USER_ID)){
				new AlertDialog.Builder(getActivity())
						.setTitle("提示")
						.setMessage("登录后可查看公益内容，是否去登录?")
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												getActivity(),
												LoginAndRegister.class);
										intent.putExtra("ifCanReturn", true);
										startActivity(intent);
									}
								}).setNegativeButton("否", null).show();
			}else{
				Intent nextIntent6 = new Intent(getActivity(),
						PublicBenefit.class);
				startActivity(nextIntent6);
			}

			break;
		case R.id.area23:
			Intent nextIntent7 = new Intent(getActivity(),
					FindToShow.class);
			nextIntent7.putExtra("title", "文化");
			nextIntent7.putExtra("url", "http://culture.vendor.example/");
			startActivity(nextIntent7);
			break;
		case R.id.area44:
			Intent nextIntent8 = new Intent(getActivity(), NewsShow.class);
			nextIntent8.putExtra("whichTab", "资讯");
			nextIntent8.putExtra("typeFang", "2");
			startActivity(nextIntent8);
			break;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * Every call inflates a fresh row layout from the entry's type field: "1" is a single-image
	 * row, "2" a three-image row and "3" a subject row. Any other type returns the passed
	 * convertView unchanged.
	 */
	private class MyAdapter extends BaseAdapter {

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
		public View getView(final int position, View convertView,
				ViewGroup viewGroup) {
			final Map map = (Map) mData.get(position);
			String type = (String) map.get("type");

			switch (type) {
			case "1":
				convertView = View.inflate(TheApplication.getContext(),
						R.layout.item_hot_list1, null);

				ImageView mIcon = (ImageView) convertView
						.findViewById(R.id.icon);
				int width = (int) (TheApplication.screenWidth / 3f);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						width, (int) (width * 0.6666667f));
				TextView mTitle = (TextView) convertView
						.findViewById(R.id.title);
				DrawableTextView mScanNum = (DrawableTextView) convertView
						.findViewById(R.id.scanNum);
				DrawableTextView mCommentNum = (DrawableTextView) convertView
						.findViewById(R.id.commentNum);
				TextView mDate = (TextView) convertView.findViewById(R.id.date);

				// Opens the detail screen with request code 111 and passes along the row position,
				// so onActivityResult can bump that row's view count when the screen returns.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								NewsDetailInfo.class);
						intent.putExtra("newsId", (String) map.get("newsId"));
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
				// A null or empty count is shown as "0" rather than left blank.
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
				convertView = View.inflate(TheApplication.getContext(),
						R.layout.item_hot_list2, null);

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								NewsDetailInfo.class);
						intent.putExtra("newsId", (String) map.get("newsId"));
						intent.putExtra("position", position);
						startActivityForResult(intent, 111);
					}
				});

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
				// img holds a comma-separated list of names, of which at most the first three are
				// shown. For "a.jpg,b.jpg", icon1 and icon2 load their images and icon3 keeps its
				// layout default.
				String[] imgNames = imgs.split(",");

				ImageLoader imageLoader = ImageLoader.getInstance();
				if (imgNames.length > 0) {
					imageLoader.displayImage(Define.BASE_IMG_ADDR
							+ imgNames[0], _icon1, Define.getDisplayImageOptions());
				}
				if (imgNames.length > 1) {
					imageLoader.displayImage(Define.BASE_IMG_ADDR
							+ imgNames[1], _icon2,
							Define.getDisplayImageOptions());
				}
				if (imgNames.length > 2) {
					imageLoader.displayImage(Define.BASE_IMG_ADDR
							+ imgNames[2], _icon3,
							Define.getDisplayImageOptions());
				}

				String title2 = (String) map.get("title");
				_title.setText(title2);

				String commentNum2 = (String) map.get("commentNum");
				if (TextUtils.isEmpty(commentNum2)) {
					_commentNum.setText("0");
				} else {
					_commentNum.setText(commentNum2);
				}

				String scanNum2 = (String) map.get("viewNum");
				if (TextUtils.isEmpty(scanNum2)) {
					_scanNum.setText("0");
				} else {
					_scanNum.setText(scanNum2);
				}

				String date = (String) map.get("createDate");
				_date.setText(date);
				break;
			case "3":
				convertView = View.inflate(TheApplication.getContext(),
						R.layout.item_hot_list3, null);

				// Subject rows open SpecialSubject with startActivity, so returning from them
				// never reaches the request-111 view-count bump.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								SpecialSubject.class);
						intent.putExtra("newsId", (String) map.get("newsId"));
						startActivity(intent);
					}
				});

				TextView _title3 = (TextView) convertView
						.findViewById(R.id.title);
				ImageView _icon33 = (ImageView) convertView
						.findViewById(R.id.icon);

				String title3 = (String) map.get("title");
				_title3.setText(title3);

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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 111 is acted on; every other code, including the 1 used for the login
		// prompts, falls to default and does nothing.
		switch (requestCode) {
		case 111:
			// Returning from a news detail: bump that item's view count
			if (data != null) {
				// -1 is the fallback when the position extra is missing, and that case is skipped.
				// A valid position indexes mData the same way the tapped row did.
				int position = data.getIntExtra("position", -1);
				if (position >= 0 && position < mData.size()) {
					Map map = (Map) mData.get(position);
					String viewNum = (String) map.get("viewNum");
					// An empty count counts as 0, so the first return stores "1"; a stored "41"
					// becomes "42". The value is written back to the map as a string so that
					// getView can display it directly.
					int initViewNum = TextUtils.isEmpty(viewNum) ? 0
							: Integer.parseInt(viewNum);
					map.put("viewNum", (initViewNum + 1) + "");
					mAdapter.notifyDataSetChanged();
				}
			}
			break;

		default:
			break;
		}
	}
}
