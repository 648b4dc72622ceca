/*
 * Collects a volunteer's name, sex and department and sends them to the server. On creation a
 * worker thread fetches the city and department list and fills two maps keyed by city name, one
 * with department names and one with department ids at the same positions, then gives the city
 * wheel its adapter on the UI thread. The department popup reuses one inflated view whose confirm
 * button copies the chosen name and id into savedCompany and id, which the registration request
 * sends. On success the UserInfo flags are set and the screen either finishes or opens
 * PublicBenefit.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.widget.OnWheelChangedListener;
import com.belvaren.zscj.views.widget.WheelView;
import com.belvaren.zscj.views.widget.adapters.ArrayWheelAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善用户信息，添加志愿者
 */
public class ToRegisterVolunteer extends MyBaseActivity implements OnClickListener, OnWheelChangedListener{
	private LinearLayout mLastButton;
	private EditText mName;
	private RelativeLayout mSetSex;
	private TextView mSex;
	private RelativeLayout mSetCompany;
	private TextView mCompany;
	private Button mRegisterButton;

	private WheelView mSelectCity;
	private WheelView mSelectCompany;
	private TextView btnOk, btnCancel;

	private String mCurrentCityName;
	private String mCurrentCompanyName;
	private String mCurrentCompanyId;
	private String[] mCities;
	/**
	 * For each city, index j of this array and index j of mCompanieId describe the same
	 * department.
	 */
	private Map<String, String[]> mCompanies;//市与工作单位的Map
	private Map<String, String []> mCompanieId;//存储的id
	private View mContentView;
	/**
	 * Name of the last department set as the selection; updateCompanies looks it up to move the
	 * company wheel back to it.
	 */
	private String savedCompany;

	//记录状态的FLAG
	private boolean FLAG_IF_MODIFIED = false;
	private boolean FLAG_IF_SAVED = true;
	/**
	 * Department id sent by completeMyselfInfo; it is null until the department list loads, then
	 * the first city's first department until the user confirms another.
	 */
	private String id;

	private void assignViews() {
		mCompanies = new HashMap<String, String[]>();
		mCompanieId = new HashMap<String, String[]>();
		// Inflated once and reused by every department popup, so both wheels keep their positions
		// between openings.
		mContentView = View.inflate(TheApplication.getContext(), R.layout.popup_wheel, null);
		mSelectCity = (WheelView) mContentView.findViewById(R.id.id_city);
		mSelectCompany = (WheelView) mContentView.findViewById(R.id.id_company);
		btnOk = (TextView) mContentView.findViewById(R.id.pop_ok);
		btnCancel = (TextView) mContentView.findViewById(R.id.pop_cancel);
		mSelectCity.addChangingListener(this);
		mSelectCompany.addChangingListener(this);
		mSelectCity.setVisibleItems(7);
		mSelectCompany.setVisibleItems(7);
		mLastButton = (LinearLayout) findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(this);
		mName = (EditText) findViewById(R.id.name);
		mSetSex = (RelativeLayout) findViewById(R.id.setSex);
		mSetSex.setOnClickListener(this);
		mSex = (TextView) findViewById(R.id.sex);
		mSetCompany = (RelativeLayout) findViewById(R.id.setCompany);
		mSetCompany.setOnClickListener(this);
		mCompany = (TextView) findViewById(R.id.company);
		mRegisterButton = (Button) findViewById(R.id.registerButton);
		mRegisterButton.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_info_complete);
		assignViews();
		getWorkPlace();
	}

	/**
	 * 获取所在部门地址
	 */
	private void getWorkPlace() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsobj = BaseDataService.getWorkPlace();
					// Only code 100 fills the data; any other code leaves mCities null, so
					// showWheelToSelect then returns without showing anything.
					if(jsobj.getInt("code") == 100){
						List<Map<String, Object>> list = JsonUtils.parseJsonArray(jsobj.getJSONArray("cityAndDepList"));
						mCities = new String[list.size()];
						for(int i = 0; i < list.size(); i ++){
							Map<String, Object> map = list.get(i);
							String areaName = map.get("areaName").toString();
							mCities[i] = areaName;
							// Unchecked cast: it relies on JsonUtils turning each nested array
							// into a list of maps.
							List<Map<String, Object>> list1 = (List<Map<String, Object>>) map.get("departmentList");
							String[] companies = null;
							String[] companieId = null;
							if(list1.size() > 0){
								companies = new String[list1.size()];
								companieId = new String[list1.size()];
								for(int j = 0; j < list1.size(); j ++){
									Map<String, Object> map2 = list1.get(j);
									companies[j] = (String) map2.get("depName");
									companieId[j] = (String) map2.get("departmentId");
								}
							}else{
								// A city with no departments gets one "无" entry with an empty id,
								// so index 0 always exists for onChanged and the confirm button,
								// which shows "未设置" for it.
								companieId = new String[]{""};
								companies = new String[]{"无"};
							}
							// Keyed by city name, so a repeated name replaces the earlier city's
							// departments.
							mCompanieId.put(mCities[i], companieId);
							mCompanies.put(mCities[i], companies);
						}
						//数据获取成功之后，在主线程中把城市初始化
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Sets defaults from the first city so id has a value before any
								// popup is confirmed.
								String[] companies  = mCompanies.get(mCities[0]);
								String[] companieId = mCompanieId.get(mCities[0]);
								savedCompany = companies[0];
								id = companieId[0];
								// The maps are fully built on the worker thread before this runs,
								// and the adapter is set here because views may only be touched on
								// the UI thread.
								mSelectCity.setViewAdapter(new ArrayWheelAdapter<String>(ToRegisterVolunteer.this, mCities));

							}
						});
					}
				} catch (NetConnectionException e1) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e1.printStackTrace();
				} catch (JSONException e) {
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
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lastButton:
			finish();
			break;
			//选择性别
		case R.id.setSex:
			showPopupWindow("sex");
			break;

			//选择政治面貌
		case R.id.setPoliticsStatus:
			showPopupWindow("politicsStatus");

			break;

			//选择所在部门
		case R.id.setCompany:
			showWheelToSelect();
			break;

			//点击注册按钮
		case R.id.registerButton:
			String name = mName.getText().toString();
			String sex = mSex.getText().toString();
			String company = mCompany.getText().toString();
			// Any empty field stops registration with a toast and no request.
			if(TextUtils.isEmpty(name) || TextUtils.isEmpty(sex) || TextUtils.isEmpty(company)){
				Toast.makeText(this, "信息不完整", Toast.LENGTH_SHORT).show();
				return;
			}
			// "男" sends 1 and anything else sends 0, so "女" becomes 0.
			int sexDegister = 0;
			if(sex.equals("男")){
				sexDegister = 1;
			}
			// The request runs on a background thread. The flags are set and the activity moves on
			// only once the server reports success.
			completeMyselfInfo(name, sexDegister);



			break;

		}
	}



	/**
	 * 完善用户信息
	 */
	private void completeMyselfInfo(final String name,final int sexDegister) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Sends the department id last confirmed or defaulted, with sex as the string
					// "1" or "0".
					JSONObject jsonObject = BaseDataService.completeInfo(UserInfo.USER_ID, name, String.valueOf(sexDegister), id);
					if(jsonObject.getInt("code") == 100){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ToRegisterVolunteer.this, "完善个人资料成功！", Toast.LENGTH_SHORT).show();
								UserInfo.COMPLATE_INFO = true;
								UserInfo.USER_IS_VOLUNTEER = true;

								//根据传来的值变化 , 此处要是传了值代表的是公益主页面跳过来的，直接回到公益页面。
								if(getIntent().getBooleanExtra("ifWan",false)){
									finish();
								}else {
									Intent toBenefit = new Intent(ToRegisterVolunteer.this,PublicBenefit.class);
									startActivity(toBenefit);
									finish();
								}
							}
						});
					}else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ToRegisterVolunteer.this, "完善个人资料失败！", Toast.LENGTH_SHORT).show();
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
				}

			}
		}).start();
	}

	/**
	 * 选择所在部门
	 */
	private void showWheelToSelect() {
		// mCities stays null until a load succeeds, so taps before that or after a failed load do
		// nothing.
		if (mCities == null) {
			return;
		}
		final PopupWindow popupWindow = new PopupWindow(this);
		// Runs before showing so the company wheel lists the current city's departments and points
		// at savedCompany.
		updateCompanies();
		popupWindow.setContentView(mContentView);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.popupWindowAnimation);
		// A transparent background is set with outside touch enabled so tapping outside can close
		// the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// Listeners are replaced on every opening because the buttons belong to the shared view
		// and must dismiss this new PopupWindow.
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				int companyIndex = mSelectCompany.getCurrentItem();
				// Uses the city name set by updateCompanies or onChanged and the company wheel's
				// index. Example: city "A" with departments [X, Y] and the wheel on 1 gives
				// savedCompany Y, Y's id, and the text "AY".
				savedCompany = mCompanies.get(mCurrentCityName)[companyIndex];
				id = mCompanieId.get(mCurrentCityName)[companyIndex];
				String newText;
				if(TextUtils.equals(savedCompany, "无")){
					newText = "未设置";
				}else{
					newText = mCurrentCityName + savedCompany;
				}
				String oldInfo = mCompany.getText().toString();
				// The flag is true only when the confirmed text differs from what was shown.
				if(!TextUtils.equals(oldInfo, newText)){
					FLAG_IF_MODIFIED = true;
				}else{
					FLAG_IF_MODIFIED = false;
				}
				mCompany.setText(newText);
				popupWindow.dismiss();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * 选择性别
	 * @param selectWhat
	 */
	private void showPopupWindow(String selectWhat) {
		final PopupWindow popupWindow = new PopupWindow(this);
		View contentView = View.inflate(TheApplication.getContext(), R.layout.popupwindow_register_complete, null);
		final TextView yesOrMale = (TextView) contentView.findViewById(R.id.yesOrMale);
		final TextView noOrFemale = (TextView) contentView.findViewById(R.id.noOrFemale);
		// Only "sex" gives the two options click handlers; for other values only the cancel button
		// responds.
		switch (selectWhat) {
		case "sex":
			yesOrMale.setText("男");
			noOrFemale.setText("女");
			yesOrMale.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					// The chosen option's text is copied as is, and registration later compares it
					// with "男".
					mSex.setText(yesOrMale.getText().toString());
				}
			});
			noOrFemale.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					mSex.setText(noOrFemale.getText().toString());
				}
			});
			break;



		}
		TextView cancelButton = (TextView) contentView.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		popupWindow.setContentView(contentView);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		// Opaque black with alpha 110 of 255 dims the screen behind this full-screen popup.
		Drawable backDrawable = new ColorDrawable(0xFF000000);
		backDrawable.setAlpha(110);
		popupWindow.setAnimationStyle(R.style.popupWindowAnimation);
		popupWindow.setBackgroundDrawable(backDrawable);
		popupWindow.setTouchable(true);
		// Outside touches do not close it; only an option or cancel does.
		popupWindow.setOutsideTouchable(false);
		popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}


	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {

		// A city change rebuilds the company wheel and resets the current department to that
		// city's first entry; a company change reads index newValue from the same city's arrays.
		if (wheel == mSelectCity) {
			updateCompanies();
			mCurrentCompanyName = mCompanies.get(mCurrentCityName)[0];
			mCurrentCompanyId = mCompanieId.get(mCurrentCityName)[0];

		}else if (wheel == mSelectCompany) {
			mCurrentCompanyName = mCompanies.get(mCurrentCityName)[newValue];
			mCurrentCompanyId = mCompanieId.get(mCurrentCityName)[newValue];

		}
		// savedCompany and id are taken from the wheels only when the popup is confirmed.
	}

	private void updateCompanies() {
		// City wheel index to city name to department names; a city missing from the map falls
		// back to one empty entry.
		int pCurrent = mSelectCity.getCurrentItem();
		mCurrentCityName = mCities[pCurrent];
		String[] companies = mCompanies.get(mCurrentCityName);
		if (companies == null) {
			companies = new String[] { "" };
		}
		mSelectCompany.setViewAdapter(new ArrayWheelAdapter<String>(this, companies));
		// Selects savedCompany if this city lists it, otherwise index 0. Example: savedCompany Y
		// and list [X, Y] gives index 1.
		int index = 0;
		for(int i = 0; i < companies.length; i++){
			if(TextUtils.equals(savedCompany, companies[i])){
				index = i;
				break;
			}
		}
		mSelectCompany.setCurrentItem(index);
	}
}
