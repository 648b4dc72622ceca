/*
 * Hosts a five-tab bottom navigation bar and the fragment behind each tab. onCreate measures the
 * screen and binds the tab views. With no user id it shows tab 1 at once; otherwise it first loads
 * the profile on a worker thread into UserInfo and then calls init on the UI thread. Tab clicks
 * reset the selected state of all fifteen tab views and go through switchFragment, which hides
 * every tagged tab fragment and adds or shows the chosen one in the single transaction held in
 * mTransaction. A parallel version check hands any update prompt to UpdateManager, and two back
 * presses within 1500 ms end the process.
 */
package com.belvaren.zscj.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.AllActivitiesHolder;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.fragments.Main_1;
import com.belvaren.zscj.fragments.Main_2;
import com.belvaren.zscj.fragments.Main_3;
import com.belvaren.zscj.fragments.Main_4;
import com.belvaren.zscj.fragments.Main_5;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.net.UpdateManager;
import com.belvaren.zscj.utils.others.BaseDataService;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the main activity, whose content is the five bottom buttons'
 * Fragments;
 * 
 */
public class Main extends MyBaseActivity implements View.OnClickListener {
	/**
	 * Created in assignViews on the main thread, so it posts to the main looper; it stays null
	 * until the first onCreate has run.
	 */
	public static Handler sHandler;

	private FragmentManager mFragmentManager;
	/**
	 * Begun in onClick and committed by switchFragment; a transaction can be committed only once,
	 * so each switch needs a fresh one from onClick.
	 */
	private FragmentTransaction mTransaction;

	public static final int CALL_CATEGORY_ORDER_REQUEST_CODE = 10;

	/**
	 * Holds the tab 1 fragment found or created by init.
	 */
	private Fragment mFragment;

	/**
	 * Kept so onDestroy can dismiss the dialog that getUserInfo shows if the activity goes away
	 * while the request is still running.
	 */
	private ProgressDialog mUserInfoDialog;

	/**
	 * The tab views are static so setBottomNavButton can be called without an instance; every
	 * assignViews call reassigns them to the newest Main's views.
	 */
	public static LinearLayout mMainBottomButtonFirst, mMainBottomButtonSecond,
			mMainBottomButtonThird, mMainBottomButtonFour, mMainBottomButtonFive;

	public static ImageView mBottomImage1, mBottomImage2, mBottomImage3, mBottomImage4,
			mBottomImage5;

	public static TextView mBottomText1, mBottomText2, mBottomText3, mBottomText4,
			mBottomText5;

	/**
	 * Time in ms of the last back press that showed the exit toast; 0 means no press is pending.
	 */
	private long lastBackPressedTime = 0;

	/**
	 * Must run after setContentView, because every findViewById here depends on activity_main's
	 * views.
	 */
	private void assignViews() {
		sHandler = new Handler();

		// get width & height for this screen
		DisplayMetrics dm = new DisplayMetrics();
		// The pixel size is stored in TheApplication's static fields for other code to read.
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		TheApplication.screenWidth = dm.widthPixels;
		TheApplication.screenHeight = dm.heightPixels;

		mMainBottomButtonFirst = (LinearLayout) findViewById(R.id.main_bottom_button_first);
		mMainBottomButtonFirst.setOnClickListener(this);
		mBottomImage1 = (ImageView) findViewById(R.id.bottom_image1);
		mBottomText1 = (TextView) findViewById(R.id.bottom_text1);

		mMainBottomButtonSecond = (LinearLayout) findViewById(R.id.main_bottom_button_second);
		mMainBottomButtonSecond.setOnClickListener(this);
		mBottomImage2 = (ImageView) findViewById(R.id.bottom_image2);
		mBottomText2 = (TextView) findViewById(R.id.bottom_text2);

		mMainBottomButtonThird = (LinearLayout) findViewById(R.id.main_bottom_button_third);
		mMainBottomButtonThird.setOnClickListener(this);
		mBottomImage3 = (ImageView) findViewById(R.id.bottom_image3);
		mBottomText3 = (TextView) findViewById(R.id.bottom_text3);

		mMainBottomButtonFour = (LinearLayout) findViewById(R.id.main_bottom_button_four);
		mMainBottomButtonFour.setOnClickListener(this);
		mBottomImage4 = (ImageView) findViewById(R.id.bottom_image4);
		mBottomText4 = (TextView) findViewById(R.id.bottom_text4);

		mMainBottomButtonFive = (LinearLayout) findViewById(R.id.main_bottom_button_five);
		mMainBottomButtonFive.setOnClickListener(this);
		mBottomImage5 = (ImageView) findViewById(R.id.bottom_image5);
		mBottomText5 = (TextView) findViewById(R.id.bottom_text5);

		// Must be set before init or onClick, since both look up fragments by tag through it.
		mFragmentManager = this.getSupportFragmentManager();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		Define.initImageLoader(this);

		assignViews();

		// TextUtils.isEmpty treats null and "" alike, so both go straight to init. With a user id,
		// init runs only once the profile response has code 100.
		if (TextUtils.isEmpty(UserInfo.USER_ID)) {
			init();
		} else {
			getUserInfo();
		}

		// The version check runs on both branches, independently of the profile request.
		getVersion();

		// Only when UserInfo.dataType equals "3": after 500 ms it opens BenefitInfo, passing on
		// this activity's "id" extra, which is null if the launching intent had none.
		if("3".equals(UserInfo.dataType)){
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					String id = Main.this.getIntent().getStringExtra("id");
					Intent intent = new Intent(Main.this, BenefitInfo.class);
					intent.putExtra("id", id);
					Main.this.startActivity(intent);
				}
			}, 500);
			
		}
		
		
	}

	/**
	 * Reads the installed versionName and sends it, with "1", to BaseDataService.getVersion on a
	 * worker thread. Network and JSON errors are only printed, so a failed check shows the user
	 * nothing.
	 */
	private void getVersion() {
		PackageManager manager = getPackageManager();

		try {
			final PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			final String version = info.versionName;
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 检测版本更新
					try {
						JSONObject jsobj = BaseDataService.getVersion(version,
								String.valueOf(1));
						// "code" and "version" are both read before the code is tested, so a
						// response without "version" ends the check with a JSONException even when
						// no update is offered.
						int code = jsobj.getInt("code");
						final String versionOne = jsobj.getString("version");
						// The value is discarded, but a response without "msg" still throws here.
						jsobj.getString("msg");
						// Only code 102 leads to reading "url" and showing the update prompt; any
						// other code ends the check silently.
						if (code == 102) {

							final String url = jsobj.getString("url");

							// UpdateManager is created and called on the UI thread rather than on
							// the worker.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									UpdateManager um = new UpdateManager(Main.this);
									um.checkUpdateInfo(url, versionOne);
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

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a progress dialog and runs the profile request on a worker thread. With code 100 it
	 * copies the first record of "results" into UserInfo's static fields and then posts init.
	 */
	private void getUserInfo() {
		// show progressDialog while getting data
		final ProgressDialog mProgressDialog = ProgressDialog.show(Main.this, "",
				"初始化中..");
		mUserInfoDialog = mProgressDialog;

		new Thread(new Runnable() {

			@SuppressWarnings("unchecked")
			public void run() {
				try {
					JSONObject jsobj = BaseDataService
							.getPersonalInfo(UserInfo.USER_ID);
					int code = jsobj.getInt("code");
					if (code == 100) {
						List<Map<String, Object>> list = JsonUtils.parseJsonArray(jsobj
								.getJSONArray("results"));
						Map<String, Object> map;
						// Needs at least one element; an empty "results" array makes get(0) throw
						// IndexOutOfBoundsException, which neither catch below handles.
						map = list.get(0);
						String balance = (String) map.get("balance");

						UserInfo.myBalance = balance;
						// goldCoins and cardVoucherNum go through toString, so they may be any
						// non-null type. balance and the other fields are cast and must be Strings
						// or null.
						String cord = map.get("goldCoins").toString();

						UserInfo.myCord = cord;
						String card = map.get("cardVoucherNum").toString();

						UserInfo.myCardVoucher = card;

						String iconName = (String) map.get("icon");
						// Only a non-empty icon name replaces the stored portrait path; otherwise
						// the previous value is kept. The nickname below follows the same rule.
						if (!TextUtils.isEmpty(iconName)) {
							UserInfo.USER_PORTRAIT_IMG_PATH = Define.BASE_IMG_ADDR + iconName;
						}

						String nickName = (String) map.get("userName");
						if (!TextUtils.isEmpty(nickName)) {
							UserInfo.NICK_NAME = nickName;
						}

						// realName, department and mobile are assigned unconditionally, so a
						// missing key sets them to null.
						UserInfo.USER_NAME = (String) map.get("realName");

						String sexInt = (String) map.get("sex");
						// Only "0" and "1" are mapped to a label; any other value, or null, leaves
						// UserInfo.SEX as it was. isMember below is handled the same way for
						// POLITICS_STATUS.
						if (TextUtils.equals(sexInt, "0")) {
							UserInfo.SEX = "女";
						} else if (TextUtils.equals(sexInt, "1")) {
							UserInfo.SEX = "男";
						}

						String statusInt = (String) map.get("isMember");
						if (TextUtils.equals(statusInt, "0")) {
							UserInfo.POLITICS_STATUS = "否";
						} else if (TextUtils.equals(statusInt, "1")) {
							UserInfo.POLITICS_STATUS = "是";
						}

						UserInfo.COMPANY = (String) map.get("department");
						UserInfo.PHONE = (String) map.get("mobile");

						// init touches views and fragments, so it is posted to the UI thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								init();
							}

						});
					}
				} catch (NetConnectionException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT)
									.show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT)
									.show();
						}
					});
					e.printStackTrace();
				} finally {
					// Runs whatever the outcome. On success this runnable is posted after the one
					// that calls init, so the dialog closes after tab 1 is added.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Changes only the visual state and switches no fragment. It clears all fifteen views, then
	 * selects the three belonging to tab which (1–5); any other value leaves every tab unselected.
	 * It needs assignViews to have run.
	 */
	public static void setBottomNavButton(int which) {
		mMainBottomButtonFirst.setSelected(false);
		mMainBottomButtonSecond.setSelected(false);
		mMainBottomButtonThird.setSelected(false);
		mMainBottomButtonFour.setSelected(false);
		mMainBottomButtonFive.setSelected(false);
		mBottomImage1.setSelected(false);
		mBottomImage2.setSelected(false);
		mBottomImage3.setSelected(false);
		mBottomImage4.setSelected(false);
		mBottomImage5.setSelected(false);
		mBottomText1.setSelected(false);
		mBottomText2.setSelected(false);
		mBottomText3.setSelected(false);
		mBottomText4.setSelected(false);
		mBottomText5.setSelected(false);

		switch (which) {
		case 1:
			mMainBottomButtonFirst.setSelected(true);
			mBottomImage1.setSelected(true);
			mBottomText1.setSelected(true);
			break;
		case 2:
			mMainBottomButtonSecond.setSelected(true);
			mBottomImage2.setSelected(true);
			mBottomText2.setSelected(true);
			break;
		case 3:
			mMainBottomButtonThird.setSelected(true);
			mBottomImage3.setSelected(true);
			mBottomText3.setSelected(true);
			break;
		case 4:
			mMainBottomButtonFour.setSelected(true);
			mBottomImage4.setSelected(true);
			mBottomText4.setSelected(true);
			break;
		case 5:
			mMainBottomButtonFive.setSelected(true);
			mBottomImage5.setSelected(true);
			mBottomText5.setSelected(true);
			break;
		}
	}

	/**
	 * Adds Main_1 under the tag "bottom1" if no fragment has that tag yet, and marks tab 1 as
	 * selected. A second call adds no further fragment.
	 */
	private void init() {
		// The image loader is initialised here as well as in onCreate and onStart.
		Define.initImageLoader(this);

		// Looking up by tag reuses a fragment the FragmentManager restored after recreation,
		// instead of adding a second Main_1.
		mFragment = mFragmentManager.findFragmentByTag("bottom1");
		if (mFragment == null) {
			mFragment = new Main_1();
			// commitAllowingStateLoss lets this succeed when init arrives from getUserInfo after
			// onSaveInstanceState; plain commit would throw IllegalStateException there.
			mFragmentManager.beginTransaction()
					.add(R.id.container, mFragment, "bottom1").commitAllowingStateLoss();
		}
		// Unlike setBottomNavButton, this does not clear the other tabs' selected state.
		mMainBottomButtonFirst.setSelected(true);
		mBottomImage1.setSelected(true);
		mBottomText1.setSelected(true);

	}

	@Override
	protected void onStart() {
		super.onStart();

		Define.initImageLoader(this);
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed before super.onDestroy.
		if (mUserInfoDialog != null && mUserInfoDialog.isShowing()) {
			mUserInfoDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		// v is a tab container, and its selected flag marks the current tab. Re-tapping it returns
		// early, before the selected state is reset or a transaction is begun.
		if (v.isSelected()) {
			return;
		}

		mMainBottomButtonFirst.setSelected(false);
		mMainBottomButtonSecond.setSelected(false);
		mMainBottomButtonThird.setSelected(false);
		mMainBottomButtonFour.setSelected(false);
		mMainBottomButtonFive.setSelected(false);
		mBottomImage1.setSelected(false);
		mBottomImage2.setSelected(false);
		mBottomImage3.setSelected(false);
		mBottomImage4.setSelected(false);
		mBottomImage5.setSelected(false);
		mBottomText1.setSelected(false);
		mBottomText2.setSelected(false);
		mBottomText3.setSelected(false);
		mBottomText4.setSelected(false);
		mBottomText5.setSelected(false);

		// Stored in the field so switchFragment can add its hide/show/add steps to it and commit
		// it.
		mTransaction = mFragmentManager.beginTransaction();

		switch (v.getId()) {
		case R.id.main_bottom_button_first:
			mMainBottomButtonFirst.setSelected(true);
			mBottomImage1.setSelected(true);
			mBottomText1.setSelected(true);

			Fragment mFr = mFragmentManager.findFragmentByTag("bottom1");
			// A new instance is created on every click. switchFragment adds it only when no
			// fragment has the tag yet; otherwise it is dropped and the existing one is shown.
			Fragment frag = new Main_1();

			switchFragment(mFr, frag, "bottom1");
			break;

		case R.id.main_bottom_button_second:
			mMainBottomButtonSecond.setSelected(true);
			mBottomImage2.setSelected(true);
			mBottomText2.setSelected(true);

			Fragment mFrTwo = mFragmentManager.findFragmentByTag("bottom2");
			Fragment fragmentTwo = new Main_2();

			switchFragment(mFrTwo, fragmentTwo, "bottom2");
			break;

		case R.id.main_bottom_button_third:
			mMainBottomButtonThird.setSelected(true);
			mBottomImage3.setSelected(true);
			mBottomText3.setSelected(true);

			Fragment mFrThird = mFragmentManager.findFragmentByTag("bottom3");
			Fragment fragmentThird = new Main_3();

			switchFragment(mFrThird, fragmentThird, "bottom3");
			break;

		case R.id.main_bottom_button_four:
			mMainBottomButtonFour.setSelected(true);
			mBottomImage4.setSelected(true);
			mBottomText4.setSelected(true);

			Fragment mFrFour = mFragmentManager.findFragmentByTag("bottom4");
			Fragment fragmentFour = new Main_4();

			switchFragment(mFrFour, fragmentFour, "bottom4");
			break;

		case R.id.main_bottom_button_five:
			mMainBottomButtonFive.setSelected(true);
			mBottomImage5.setSelected(true);
			mBottomText5.setSelected(true);

			Fragment mFrFive = mFragmentManager.findFragmentByTag("bottom5");
			Fragment fragmentFive = new Main_5();

			switchFragment(mFrFive, fragmentFive, "bottom5");
			break;
		}

	}

	/**
	 * Expects mTransaction to be freshly begun. It hides every added tab fragment, then shows mFr
	 * or adds frag under tag, all in one commit. Hidden fragments stay added and keep their state.
	 */
	private void switchFragment(Fragment mFr, Fragment frag, String tag) {
		Fragment b1 = mFragmentManager.findFragmentByTag("bottom1");
		if (b1 != null && b1.isAdded()) {
			mTransaction.hide(b1);
		}
		Fragment b2 = mFragmentManager.findFragmentByTag("bottom2");
		if (b2 != null && b2.isAdded()) {
			mTransaction.hide(b2);
		}
		Fragment b3 = mFragmentManager.findFragmentByTag("bottom3");
		if (b3 != null && b3.isAdded()) {
			mTransaction.hide(b3);
		}
		Fragment b4 = mFragmentManager.findFragmentByTag("bottom4");
		if (b4 != null && b4.isAdded()) {
			mTransaction.hide(b4);
		}
		Fragment b5 = mFragmentManager.findFragmentByTag("bottom5");
		if (b5 != null && b5.isAdded()) {
			mTransaction.hide(b5);
		}
		if (mFr == null) {
			// The tag is what the next click looks up, so it must match the one passed in onClick.
			mTransaction.add(R.id.container, frag, tag);
		} else {
			mTransaction.show(mFr);
		}

		// Plain commit throws IllegalStateException if the activity state has already been saved.
		mTransaction.commit();
	}

	@Override
	public void onBackPressed() {

		Date date = new Date();
		long currentBackPressedTime = date.getTime();

		// Example: a first press at t=10,000 shows the toast and stores 10,000. A press at 11,200
		// (difference 1,200) exits; one at 12,000 (difference 2,000) shows the toast again and
		// stores 12,000. Since the initial value is 0, the first press always shows the toast.
		if (currentBackPressedTime - lastBackPressedTime < 1500) {
			lastBackPressedTime = 0;
			// Every activity tracked through MyBaseActivity is finished, then System.exit(0) ends
			// the process.
			AllActivitiesHolder.finishAllAct();
			System.exit(0);
		} else {
			Toast.makeText(this, "再次点击退出", 1500).show();
			lastBackPressedTime = currentBackPressedTime;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

}
