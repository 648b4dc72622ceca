/*
 * Hosts the volunteer section as four bottom tabs that swap fragments in one container. On create
 * it records the screen size and sets up the image loader, then gates entry. A non-volunteer gets
 * a dialog: yes registers the user on a background thread and moves to the registration screen,
 * and no closes the activity. A volunteer with incomplete info is sent to the registration screen.
 * Only a volunteer with complete info sees tab 0. Each tab click calls switchTab and then
 * updateIndicator with the same index, so the shown fragment and the highlighted button stay in
 * step.
 */
package com.belvaren.zscj.activities;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.fragments.Benefit_Tab1;
import com.belvaren.zscj.fragments.Benefit_Tab2;
import com.belvaren.zscj.fragments.Benefit_Tab3;
import com.belvaren.zscj.fragments.Benefit_Tab4;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;

import org.json.JSONException;
import org.json.JSONObject;

//公益主界面
public class PublicBenefit extends MyBaseActivity implements View.OnClickListener {

	// 声明fragment管理器
	private FragmentManager mFragmentManager;
	// 声明事物管理器
	private FragmentTransaction mTransaction;

	/**
	 * Each tab has a container, an icon and a label, and updateIndicator sets the selected state
	 * of all three together.
	 */
	private LinearLayout mBottom1;
	private ImageView mBottomImage1;
	private TextView mBottomText1;

	private LinearLayout mBottom2;
	private ImageView mBottomImage2;
	private TextView mBottomText2;

	private LinearLayout mBottom3;
	private ImageView mBottomImage3;
	private TextView mBottomText3;

	private LinearLayout mBottom4;
	private ImageView mBottomImage4;
	private TextView mBottomText4;

	public static Handler sHandler = new Handler();

	/**
	 * Stores the screen size in TheApplication before init runs, because init sizes the dialog
	 * from screenWidth.
	 */
	private void assignViews() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		TheApplication.screenWidth = metric.widthPixels;
		TheApplication.screenHeight = metric.heightPixels;

		mBottom1 = (LinearLayout) findViewById(R.id.main_bottom_button_first);
		mBottom1.setOnClickListener(this);
		mBottomImage1 = (ImageView) findViewById(R.id.bottom_image1);
		mBottomText1 = (TextView) findViewById(R.id.bottom_text1);

		mBottom2 = (LinearLayout) findViewById(R.id.main_bottom_button_second);
		mBottom2.setOnClickListener(this);
		mBottomImage2 = (ImageView) findViewById(R.id.bottom_image2);
		mBottomText2 = (TextView) findViewById(R.id.bottom_text2);

		mBottom3 = (LinearLayout) findViewById(R.id.main_bottom_button_third);
		mBottom3.setOnClickListener(this);
		mBottomImage3 = (ImageView) findViewById(R.id.bottom_image3);
		mBottomText3 = (TextView) findViewById(R.id.bottom_text3);

		mBottom4 = (LinearLayout) findViewById(R.id.main_bottom_button_four);
		mBottom4.setOnClickListener(this);

		mBottomImage4 = (ImageView) findViewById(R.id.bottom_image4);
		mBottomText4 = (TextView) findViewById(R.id.bottom_text4);

		// switchTab needs this manager, and init may call switchTab right after this method.
		mFragmentManager = getFragmentManager();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_benefit);

		assignViews();

		Define.initImageLoader(this);
		init();
	}

	private void init() {
		// Reads the static flags in UserInfo only once, at creation. A registration done elsewhere
		// takes effect the next time this activity is created.
		if (!UserInfo.USER_IS_VOLUNTEER) {
			final Dialog dialog = new Dialog(this);
			View dialogView = View.inflate(TheApplication.getContext(),
					R.layout.my_alert_dialog_view, null);
			TextView _yes = (TextView) dialogView.findViewById(R.id.yes);
			_yes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Created on the main thread inside the click, so handleMessage runs there and
					// may dismiss the dialog and start activities. Message 0 means success and 1
					// means failure.
					final Handler handler = new Handler() {
						public void handleMessage(android.os.Message msg) {
							if (msg.what == 1) {
								Toast.makeText(PublicBenefit.this,
										"注册志愿者失败,请重试", Toast.LENGTH_SHORT).show();
								return;
							}
							dialog.dismiss();
							Toast.makeText(PublicBenefit.this,
									"注册志愿者成功,请完善个人信息", Toast.LENGTH_SHORT).show();
							// The local flag is set only after the server returns code 100. On any
							// other code or an error, the dialog stays open and a message is shown.
							UserInfo.USER_IS_VOLUNTEER = true;

							// 注册志愿者成功
							Intent intent = new Intent(PublicBenefit.this,
									ToRegisterVolunteer.class);
							// ifCheng (started from BenefitInfo) adds ifWan, so the registration
							// screen returns there; without it, it comes back to this section.
							if (getIntent().getBooleanExtra("ifCheng", false)) {
								intent.putExtra("ifWan", true);
								startActivity(intent);
								finish();
							} else {
								startActivity(intent);
								finish();
							}
						};
					};
					// The request runs off the main thread. Every outcome, including both
					// exception types, sends one message to the handler.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								JSONObject json = BaseDataService
										.registerVolunteer(UserInfo.USER_ID);
								// A non-100 code shows the failure message; pressing yes again sends
								// another request.
								if (json.getInt("code") == 100) {
									handler.sendEmptyMessage(0);
								} else {
									handler.sendEmptyMessage(1);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(1);
							} catch (NetConnectionException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(1);
							}
						}
					}).start();
				}
			});
			TextView _no = (TextView) dialogView.findViewById(R.id.no);
			_no.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});
			dialog.setContentView(dialogView);
			// Back presses and taps outside cannot dismiss the dialog, so only yes or no leave it.
			dialog.setCancelable(false);
			// The transparent window background leaves only the inflated layout visible. The width
			// is the screen width minus 30dp on each side. For example, with a width of 1080 and
			// getPxFromDp(30) returning 90, the dialog is 1080 - 180 = 900 pixels wide.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			int padding = TheApplication.getPxFromDp(30);
			dialog.getWindow().setLayout(
					TheApplication.screenWidth - padding * 2,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.show();
		} else {
			// A volunteer with complete info gets the first tab. Otherwise a toast asks them to
			// finish their info, they are sent to the registration screen, and this activity
			// closes.
			if (UserInfo.COMPLATE_INFO) {
				switchTab(0);
				updateIndicator(0);
			} else {
				Toast.makeText(PublicBenefit.this, "请继续完善个人信息！", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(PublicBenefit.this,
						ToRegisterVolunteer.class);
				startActivity(intent);
				finish();
			}
		}
	}

	// 切换页面
	private void switchTab(int position) {
		// Each call opens a new transaction. Every added tab is hidden first, and then the
		// requested tab is shown or added, so only that tab is visible after commit. Hidden
		// fragments stay added rather than being replaced.
		mTransaction = mFragmentManager.beginTransaction();

		Fragment tab1 = mFragmentManager.findFragmentByTag("tab1");
		if (tab1 != null && tab1.isAdded()) {
			mTransaction.hide(tab1);
		}
		Fragment tab2 = mFragmentManager.findFragmentByTag("tab2");
		if (tab2 != null && tab2.isAdded()) {
			mTransaction.hide(tab2);
		}
		Fragment tab3 = mFragmentManager.findFragmentByTag("tab3");
		if (tab3 != null && tab3.isAdded()) {
			mTransaction.hide(tab3);
		}
		Fragment tab4 = mFragmentManager.findFragmentByTag("tab4");
		if (tab4 != null && tab4.isAdded()) {
			mTransaction.hide(tab4);
		}
		// A tab fragment is created and added under its tag only the first time it is found
		// missing. Later calls find it by that tag and show it.
		switch (position) {
		case 0:
			Fragment fragment1 = mFragmentManager.findFragmentByTag("tab1");
			if (fragment1 == null) {
				fragment1 = new Benefit_Tab1();
				mTransaction.add(R.id.container, fragment1, "tab1");

			} else {
				if (fragment1.isAdded()) {
					mTransaction.show(fragment1);
				}
			}
			break;

		case 1:
			Fragment fragment2 = mFragmentManager.findFragmentByTag("tab2");
			if (fragment2 == null) {
				fragment2 = new Benefit_Tab2();
				mTransaction.add(R.id.container, fragment2, "tab2");
			} else {
				if (fragment2.isAdded()) {
					mTransaction.show(fragment2);
				}
			}
			break;

		case 2:
			Fragment fragment3 = mFragmentManager.findFragmentByTag("tab3");
			if (fragment3 == null) {
				fragment3 = new Benefit_Tab3();
				mTransaction.add(R.id.container, fragment3, "tab3");
			} else {
				if (fragment3.isAdded()) {
					mTransaction.show(fragment3);
				}
			}
			break;

		case 3:
			Fragment fragment4 = mFragmentManager.findFragmentByTag("tab4");
			if (fragment4 == null) {
				fragment4 = new Benefit_Tab4();
				mTransaction.add(R.id.container, fragment4, "tab4");
			} else {
				if (fragment4.isAdded()) {
					mTransaction.show(fragment4);
				}
			}
			break;
		}
		mTransaction.commit();

	}

	// 更新Indicator的
	private void updateIndicator(int position) {
		// Clears all four tabs and then selects the one at position. A value outside 0 to 3 leaves
		// none selected.
		mBottom1.setSelected(false);
		mBottomImage1.setSelected(false);
		mBottomText1.setSelected(false);

		mBottom2.setSelected(false);
		mBottomImage2.setSelected(false);
		mBottomText2.setSelected(false);

		mBottom3.setSelected(false);
		mBottomImage3.setSelected(false);
		mBottomText3.setSelected(false);

		mBottom4.setSelected(false);
		mBottomImage4.setSelected(false);
		mBottomText4.setSelected(false);
		switch (position) {
		case 0:
			mBottom1.setSelected(true);
			mBottomImage1.setSelected(true);
			mBottomText1.setSelected(true);
			break;

		case 1:
			mBottom2.setSelected(true);
			mBottomImage2.setSelected(true);
			mBottomText2.setSelected(true);
			break;
		case 2:
			mBottom3.setSelected(true);
			mBottomImage3.setSelected(true);
			mBottomText3.setSelected(true);
			break;
		case 3:
			mBottom4.setSelected(true);
			mBottomImage4.setSelected(true);
			mBottomText4.setSelected(true);
			break;
		}

	}

	@Override
	public void onClick(View view) {
		// updateIndicator marks the active container as selected, so tapping the current tab does
		// nothing. The first to fourth buttons map to indices 0 to 3.
		if (!view.isSelected()) {
			switch (view.getId()) {
			case R.id.main_bottom_button_first:

				switchTab(0);
				updateIndicator(0);
				break;

			case R.id.main_bottom_button_second:

				switchTab(1);
				updateIndicator(1);
				break;

			case R.id.main_bottom_button_third:

				switchTab(2);
				updateIndicator(2);
				break;

			case R.id.main_bottom_button_four:

				switchTab(3);
				updateIndicator(3);
				break;

			default:
				break;
			}

		}
	}
}
