/*
 * Shows and edits the signed-in user's profile: portrait, nickname, real name, sex, member status
 * and a city-then-department choice, and posts changes to the server. onCreate binds the views and
 * the wheel popup, then loads the profile on a worker thread. That thread copies fields into
 * UserInfo statics and posts back to the UI thread to fill the labels and build the wheel data.
 * Text fields are edited in TextInfoInput and come back through onActivityResult; the portrait
 * goes through a permission check, gallery or camera, then a crop into mFile. Each accepted edit
 * sets FLAG_IF_MODIFIED and clears FLAG_IF_SAVED, which gate the save button and the back prompt.
 */
package com.belvaren.zscj.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import com.belvaren.zscj.views.widget.OnWheelChangedListener;
import com.belvaren.zscj.views.widget.WheelView;
import com.belvaren.zscj.views.widget.adapters.ArrayWheelAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfo extends MyBaseActivity implements OnClickListener, OnWheelChangedListener {
	/**
	 * Request codes for the photo flow; onActivityResult routes by these and by the text-field
	 * codes below, so all values must stay distinct.
	 */
	private static final int GALLERY_REQUEST_CODE = 101;
	private static final int CAMERA_REQUEST_CODE = 102;
	private static final int CROP_REQUEST_CODE = 103;
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult; any other code goes
	 * to super.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CODE = 10;
	
	/**
	 * Codes for TextInfoInput launches; onActivityResult maps each one's "result" extra back to
	 * one label.
	 */
	private static final int NICKNAME_REQUEST_CODE = 1;
	private static final int NAME_REQUEST_CODE = 2;
	private static final int SEX_REQUEST_CODE = 3;
	private static final int POLITICS_STATUS_REQUEST_CODE = 4;
	private static final int COMPANY_REQUEST_CODE = 5;

	/**
	 * Target file for the cropped portrait, made fresh for each pick under mAppRootDirectory;
	 * mImageUri is its file Uri and is given as the camera and crop output. saveInfoToWeb uploads
	 * it only when it exists.
	 */
	private File mFile;
	private Uri mImageUri;

	/**
	 * Set true by any accepted edit and never cleared here; the save button does nothing until it
	 * is true.
	 */
	private boolean FLAG_IF_MODIFIED = false;
	/**
	 * Starts true, goes false on each edit and back to true only after a successful save; while
	 * false the back button asks before leaving.
	 */
	private boolean FLAG_IF_SAVED = true;

	private LinearLayout mLastButton;
	private Button mSaveButton;

	private RelativeLayout mSetPortrait;
	private CustomShapeImageView mPortrait;

	private RelativeLayout mSetNickName;
	private TextView mNickName;

	private RelativeLayout mSetName;
	private TextView mName;

	private RelativeLayout mSetSex;
	private TextView mSex;

	private RelativeLayout mSetPoliticsStatus;
	private TextView mPoliticsStatus;

	private RelativeLayout mSetCompany;
	private TextView mCompany;

	private TextView mPhone;

	/**
	 * Raw "cityAndDepList" entries from the profile response, each a map with "areaName" and
	 * "departmentList"; setUpWheelData turns them into mCities and the two maps keyed by area
	 * name.
	 */
	private List mCompaniesList;
	/**
	 * Area name to department names; mCompanieId holds the department ids at the same positions,
	 * so one wheel index looks up both.
	 */
	private Map<String, String[]> mCompanies;
	private File mAppRootDirectory;

	private View mContentView;
	private WheelView mSelectCity;
	private WheelView mSelectCompany;
	private TextView btnCancel;
	private TextView btnOk;

	/**
	 * Null until the profile has loaded, which keeps the company popup closed before then.
	 */
	private String[] mCities;

	private String mCurrentCityName;
	private String mCurrentCompanyName;
	private String mCurrentCompanyId;
	/**
	 * Department name the company wheel tries to reselect when its list is rebuilt; id is the
	 * matching department id sent on save.
	 */
	private String savedCompany;
	private String id;

	private Map<String, String[]> mCompanieId;

	private void assignViews() {
		mCompaniesList = new ArrayList();
		mCompanies = new HashMap<String, String[]>();
		mCompanieId = new HashMap<String, String[]>();

		// The popup view is inflated once and reused by every showWheelToSelect call, so the
		// wheels keep their positions between openings.
		mContentView = View.inflate(TheApplication.getContext(), R.layout.popup_wheel, null);
		mSelectCity = (WheelView) mContentView.findViewById(R.id.id_city);
		mSelectCompany = (WheelView) mContentView.findViewById(R.id.id_company);
		btnOk = (TextView) mContentView.findViewById(R.id.pop_ok);
		btnCancel = (TextView) mContentView.findViewById(R.id.pop_cancel);

		mSelectCity.addChangingListener(this);
		mSelectCompany.addChangingListener(this);

		mSelectCity.setVisibleItems(7);
		mSelectCompany.setVisibleItems(7);

		String appDirectoryPath = TheApplication.getAppRootDirectory();
		mAppRootDirectory = new File(appDirectoryPath);
		// File.delete removes only an empty directory; with files inside it stays in place and
		// mkdirs then returns false, but the directory is already there for new portrait files.
		if(mAppRootDirectory.exists() && mAppRootDirectory.isDirectory()){
			mAppRootDirectory.delete();
		}
		mAppRootDirectory.mkdirs();

		mLastButton = (LinearLayout) findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(this);

		mSetPortrait = (RelativeLayout) findViewById(R.id.setPortrait);
		mSetPortrait.setOnClickListener(this);
		mPortrait = (CustomShapeImageView) findViewById(R.id.portrait);

		mSetNickName = (RelativeLayout) findViewById(R.id.setNickName);
		mSetNickName.setOnClickListener(this);
		mNickName = (TextView) findViewById(R.id.nickName);

		mSetName = (RelativeLayout) findViewById(R.id.setName);
		mSetName.setOnClickListener(this);
		mName = (TextView) findViewById(R.id.name);

		mSetSex = (RelativeLayout) findViewById(R.id.setSex);
		mSetSex.setOnClickListener(this);
		mSex = (TextView) findViewById(R.id.sex);
		
		mSetPoliticsStatus = (RelativeLayout) findViewById(R.id.setPoliticsStatus);
		mSetPoliticsStatus.setOnClickListener(this);
		mPoliticsStatus = (TextView) findViewById(R.id.politicsStatus);
		
		mSetCompany = (RelativeLayout) findViewById(R.id.setCompany);
		mSetCompany.setOnClickListener(this);
		mCompany = (TextView) findViewById(R.id.company);

		mPhone = (TextView) findViewById(R.id.phone);

		mSaveButton = (Button) findViewById(R.id.saveButton);
		mSaveButton.setOnClickListener(this);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);

		// assignViews must run first, since the load started by init posts code that uses the
		// wheels, labels and mCompaniesList it creates.
		assignViews();
		init();
	}

	private void init() {
		Define.initImageLoader(this);
		getUserInfo();
	}

	private void getUserInfo() {		
		// Shown on the UI thread before the worker starts and dismissed in finally after success
		// or a caught failure.
		final ProgressDialog mProgressDialog = ProgressDialog.show(PersonalInfo.this, "", "获取中..");

		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsobj;

				try {
					// Runs off the UI thread because BaseDataService performs the network call; a
					// code of 100 counts as success, and any other code leaves the labels as they
					// are.
					jsobj = BaseDataService.getPersonalInfo(UserInfo.USER_ID);
					int code = jsobj.getInt("code");
					if (code == 100) {
						List results = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
						// Only the first entry of "results" is read.
						Map map = (Map) results.get(0);

						String iconName = (String) map.get("icon");
						// Icon and nickname overwrite the UserInfo statics only when non-empty, so
						// an earlier value survives a blank field; real name, department and
						// mobile are copied as given, null included.
						if(!TextUtils.isEmpty(iconName)){
							UserInfo.USER_PORTRAIT_IMG_PATH = Define.BASE_IMG_ADDR + iconName;
						}
						
						String nickName = (String) map.get("userName");
						if(!TextUtils.isEmpty(nickName)){
							UserInfo.NICK_NAME = nickName;
						}
						
						UserInfo.USER_NAME =  (String) map.get("realName");

						String sexInt =  (String) map.get("sex");
						// The server sends "0" or "1"; any other value leaves UserInfo.SEX
						// unchanged. isMember below uses the same scheme.
						if(TextUtils.equals(sexInt, "0")){
							UserInfo.SEX = "女";
						}
						else if(TextUtils.equals(sexInt, "1")){
							UserInfo.SEX = "男";
						}		
						
						String statusInt = (String) map.get("isMember");
						if(TextUtils.equals(statusInt, "0")){
							UserInfo.POLITICS_STATUS = "否";
						}
						else if(TextUtils.equals(statusInt, "1")){
							UserInfo.POLITICS_STATUS = "是";
						}
						
						UserInfo.COMPANY =  (String) map.get("department");

						UserInfo.PHONE = (String) map.get("mobile");
						
						List l = (List) map.get("cityAndDepList");
						// Filled here on the worker before the UI runnable is posted, so
						// setUpWheelData sees the complete list.
						mCompaniesList.addAll(l);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Builds the wheel data on the UI thread because it sets the city
								// wheel's adapter; after this mCities is non-null and the company
								// row responds.
								setUpWheelData();
								
								// Each label is replaced only for a non-empty value; otherwise it
								// keeps the text it already had.
								if(!TextUtils.isEmpty(UserInfo.USER_PORTRAIT_IMG_PATH)){
									ImageLoader.getInstance().displayImage(UserInfo.USER_PORTRAIT_IMG_PATH, mPortrait, Define.getDisplayImageOptions());
								}
								
								if(!TextUtils.isEmpty(UserInfo.NICK_NAME)){
									mNickName.setText(UserInfo.NICK_NAME);
								}
								
								if(!TextUtils.isEmpty(UserInfo.USER_NAME)){
									mName.setText(UserInfo.USER_NAME);
								}
								
								if(!TextUtils.isEmpty(UserInfo.SEX)){
									mSex.setText(UserInfo.SEX);
								}
								
								if(!TextUtils.isEmpty(UserInfo.POLITICS_STATUS)){
									mPoliticsStatus.setText(UserInfo.POLITICS_STATUS);
								}

								if(!TextUtils.isEmpty(UserInfo.COMPANY)){
									mCompany.setText(UserInfo.COMPANY);
								}

								if(!TextUtils.isEmpty(UserInfo.PHONE)){
									mPhone.setText(UserInfo.PHONE);
								}
							}
						});
					}

				} catch (NetConnectionException e) {
					// This catch runs on the worker, so the toast is posted to the UI thread.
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
					mProgressDialog.dismiss();
				}
			}
		}).start();
	}

	private void saveInfoToWeb(){
		// An empty path tells the service there is no new portrait; it is set only when a crop has
		// left mFile on disk.
		String imgPath = "";
		if(mFile != null && mFile.exists()){
			imgPath = mFile.getPath();
		}
		
		String getNickName = mNickName.getText().toString();
		// The "未设置" placeholder is sent as an empty string, and sex and member status go back to
		// the server's codes: 男 becomes "1", 女 "0", 是 "1", 否 "0". Any other label is sent as
		// shown.
		if(TextUtils.equals("未设置", getNickName)){
			getNickName = "";
		}
		
		String getName = mName.getText().toString();
		if(TextUtils.equals("未设置", getName)){
			getName = "";
		}

		String getSex = mSex.getText().toString();
		if(TextUtils.equals("未设置", getSex)){
			getSex = "";
		}
		else if(TextUtils.equals("男", getSex)){
			getSex = "1";
		}
		else if(TextUtils.equals("女",getSex)){
			getSex = "0";
		}
		
		
		String getPoliticsStatus = mPoliticsStatus.getText().toString();
		if(TextUtils.equals("未设置", getPoliticsStatus)){
			getPoliticsStatus = "";
		}
		else if(TextUtils.equals("是", getPoliticsStatus)){
			getPoliticsStatus = "1";
		}
		else if(TextUtils.equals("否",getPoliticsStatus)){
			getPoliticsStatus = "0";
		}
		
		String getCompany = mCompany.getText().toString();
		if(TextUtils.equals("未设置", getCompany)){

		}
		
		
		
		final ProgressDialog mProgressDialog = ProgressDialog.show(PersonalInfo.this, "", "保存中..");
		
		// Copied into finals so the worker's anonymous Runnable can capture them.
		final String finalImgPath = imgPath;
		final String finalGetNickName = getNickName;
		final String finalGetName = getName;
		final String finalGetSex = getSex;
		final String finalGetPoliticsStatus = getPoliticsStatus;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsobj;

				try {
					// The department is sent as id, taken from the wheel's last selection, not as
					// the company label text; id stays null if the wheel was never used.
					jsobj = BaseDataService.savePersonalInfo(UserInfo.USER_ID, finalImgPath, finalGetNickName, finalGetName, finalGetSex, finalGetPoliticsStatus,id);
					int code = jsobj.getInt("code");
					if (code == 100) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PersonalInfo.this, "保存成功", Toast.LENGTH_SHORT).show();
								// Marks the page saved and closes it; on failure the flags stay as
								// they were, so the back prompt still appears.
								FLAG_IF_SAVED = true;
								finish();
							}
						});
					}
					else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(), "保存失败", Toast.LENGTH_SHORT).show();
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
					mProgressDialog.dismiss();
				}
			}
		}).start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Back control: leaves at once when saved, otherwise asks; "是" saves and finishes only
			// if the save succeeds, "否" discards the edits.
			case R.id.lastButton:{
				if(!FLAG_IF_SAVED){
					new AlertDialog.Builder(this)
							.setTitle("提示")
							.setMessage("您修改的资料还没有保存，是否保存?")
							.setPositiveButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									saveInfoToWeb();
								}
							})
							.setNegativeButton("否", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
							.show();
				}
				else{
					finish();
				}
				break;
			}

			case R.id.setPortrait:{
				// Runtime permissions exist from API 23; older versions go straight to the source
				// picker.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					checkPermission4Version6Up();
				}
				else{
					showAlertDialogOfSelectImgResource();
				}
				break;
			}

			case R.id.setNickName:{
				// Each text row opens TextInfoInput with "what" naming the field and "value"
				// holding the current text, which is left out when the label shows the
				// placeholder.
				Intent toNext = new Intent(this, TextInfoInput.class);
				toNext.putExtra("what", "nickName");

				String nickName = mNickName.getText().toString();
				if(!TextUtils.equals("未设置", nickName)){
					toNext.putExtra("value", nickName);
				}
				
				startActivityForResult(toNext, NICKNAME_REQUEST_CODE);
				
				break;
			}

			case R.id.setName:{
				Intent toNext = new Intent(this, TextInfoInput.class);
				toNext.putExtra("what", "name");

				String name = mName.getText().toString();
				if(!TextUtils.equals("未设置", name)){
					toNext.putExtra("value", name);
				}
				
				startActivityForResult(toNext, NAME_REQUEST_CODE);
				
				break;
			}

			case R.id.setSex:{
				Intent toNext = new Intent(this, TextInfoInput.class);
				toNext.putExtra("what", "sex");

				String sex = mSex.getText().toString();
				if(!TextUtils.equals("未设置", sex)){
					toNext.putExtra("value", sex);
				}
				
				startActivityForResult(toNext, SEX_REQUEST_CODE);
				
				break;
			}

			case R.id.setPoliticsStatus:{
				Intent toNext = new Intent(this, TextInfoInput.class);
				toNext.putExtra("what", "politicsStatus");

				String status = mPoliticsStatus.getText().toString();
				if(!TextUtils.equals("未设置",status)){
					toNext.putExtra("value", status);
				}
				
				startActivityForResult(toNext, POLITICS_STATUS_REQUEST_CODE);
				
				break;
			}

			case R.id.setCompany:{
				// mCities is set only by setUpWheelData, so a tap before the profile has loaded
				// does nothing.
				if(mCities != null){
					showWheelToSelect();
				}
				break;
			}

			case R.id.saveButton:{
				// Saving is skipped when nothing has been edited.
				if(FLAG_IF_MODIFIED) {
					saveInfoToWeb();
				}

				break;
			}

			default:
				break;
		}
	}

	private void checkPermission4Version6Up() {
		// Collects only the permissions not yet granted; if both are already granted the picker
		// opens directly.
		List<String> permissionsList = new ArrayList<String>();

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(Manifest.permission.CAMERA);
		}

		if(permissionsList.size() != 0){
			String[] permissions = new String[permissionsList.size()];

			for(int i = 0; i < permissionsList.size(); i ++){
				permissions[i] = permissionsList.get(i);
			}

			ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_CODE);
		}
		else{
			showAlertDialogOfSelectImgResource();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == MY_PERMISSIONS_REQUEST_CODE) {
			// One denial aborts with a toast. An empty grantResults, as when the request is
			// interrupted, passes the loop and still opens the picker.
			for(int i = 0; i < grantResults.length; i ++){
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(TheApplication.getContext(), "您已拒绝了授权，无法上传头像，请通过授权或者手动在系统设置中打开权限", Toast.LENGTH_LONG).show();
					return;
				}
			}

			showAlertDialogOfSelectImgResource();
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void setUpWheelData() {
		// Builds parallel data: mCities[i] is an area, and the two maps hold names and ids at
		// matching indexes. An area with no departments gets the single entry "无" with id "",
		// which btnOk shows as "未设置". Duplicate area names overwrite earlier map entries.
		mCities = new String[mCompaniesList.size()];

		for (int i = 0; i < mCompaniesList.size(); i++) {
			Map map = (Map) mCompaniesList.get(i);
			mCities[i] = (String) map.get("areaName");
			List l = (List) map.get("departmentList");
			String[] companies;
			String[] companieId;
			if (l.size() > 0) {
				companies = new String[l.size()];
				companieId = new String[l.size()];
				for (int i2 = 0; i2 < l.size(); i2++) {

					Map map2 = (Map) l.get(i2);
					companies[i2] = (String) map2.get("depName");
					companieId[i2] = (String) map2.get("departmentId");
				}
			} else {
				companieId = new String[]{""};
				companies = new String[]{ "无" };
			}
			mCompanieId.put(mCities[i],companieId);
			mCompanies.put(mCities[i], companies);
		}

		// Starts the remembered choice at the first department of the first area, so
		// updateCompanies selects index 0 until the user moves a wheel.
		String[] strs = mCompanies.get(mCities[0]);
		savedCompany = strs[0];


		mSelectCity.setViewAdapter(new ArrayWheelAdapter<String>(this, mCities));
	}

	private void showWheelToSelect() {
		final PopupWindow popupWindow = new PopupWindow(this);
		// Refreshes the company wheel for whichever area the city wheel shows before the popup
		// appears.
		updateCompanies();
		popupWindow.setContentView(mContentView);
		popupWindow.setWidth(LayoutParams.FILL_PARENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.popupWindowAnimation);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// Dims the activity while the popup is open; poponDismissListener restores alpha 1 on any
		// dismissal, including outside touches.
		backgroundAlpha(0.5f);
		popupWindow.setFocusable(true);
		popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		// The listeners are set again on each opening so they close this popupWindow, since
		// mContentView is shared between openings.
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String newText;
				// The label is the area name followed directly by the department name, e.g. "A"
				// and "B" give "AB".
				if(TextUtils.equals(savedCompany, "无")){
					newText = "未设置";
				}
				else{
					newText = mCurrentCityName + savedCompany;
				}
				
				// The id comes from the company wheel's current index in the current area's id
				// array, the same position as the name.
				id = mCompanieId.get(mCurrentCityName)[mSelectCompany.getCurrentItem()];
				String oldInfo = mCompany.getText().toString();
				// Flags change only when the label actually differs, so confirming the same choice
				// does not mark the page as edited.
				if(!TextUtils.equals(oldInfo, newText)){
					FLAG_IF_MODIFIED = true;
					FLAG_IF_SAVED = false;
				}

				mCompany.setText(newText);
				popupWindow.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindow.dismiss();
			}
		});

		popupWindow.setOnDismissListener(new poponDismissListener());
	}

	/**
	 * Sets the alpha of the whole activity window: 0.5 while the popup shows, 1 to restore.
	 */
	public void backgroundAlpha(float bgAlpha)
	{
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; //0.0-1.0
		getWindow().setAttributes(lp);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// A city change rebuilds the company list and takes its first entry as the choice; a
		// company change reads name and id at the new index. Both paths update savedCompany and
		// id, which btnOk and the save later use.
		if (wheel == mSelectCity) {
			updateCompanies();

			mCurrentCompanyName = mCompanies.get(mCurrentCityName)[0];
			mCurrentCompanyId = mCompanieId.get(mCurrentCityName)[0];
		} else if (wheel == mSelectCompany) {
			mCurrentCompanyName = mCompanies.get(mCurrentCityName)[newValue];
			mCurrentCompanyId = mCompanieId.get(mCurrentCityName)[newValue];
		}
		savedCompany = mCurrentCompanyName;
		id = mCurrentCompanyId;
		
	}

	private void updateCompanies() {
		// Looks up the area's departments, with a single empty entry for an unknown area. The
		// wheel then reselects savedCompany if this area contains it, else index 0; savedCompany
		// "B" in {"A","B","C"} gives index 1.
		int pCurrent = mSelectCity.getCurrentItem();
		mCurrentCityName = mCities[pCurrent];
		String[] areas = mCompanies.get(mCurrentCityName);
		if (areas == null) {
			areas = new String[] { "" };
		}

		mSelectCompany.setViewAdapter(new ArrayWheelAdapter<String>(this, areas));
		int index = 0;
		for(int i = 0; i < areas.length; i ++){
			if(TextUtils.equals(savedCompany, areas[i])){
				index = i;
				break;
			}
		}
		mSelectCompany.setCurrentItem(index);
	}


	/**
	 * Restores full window opacity when the company popup closes.
	 */
	class poponDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			backgroundAlpha(1f);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored; an empty text result leaves the label and flags
		// unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case NICKNAME_REQUEST_CODE:{
					String inputNickName = data.getStringExtra("result");
					if(!TextUtils.isEmpty(inputNickName)){
						mNickName.setText(inputNickName);
						
						FLAG_IF_MODIFIED = true;
						FLAG_IF_SAVED = false;
					}
					break;
				}

				case NAME_REQUEST_CODE:{
					String inputName = data.getStringExtra("result");
					if(!TextUtils.isEmpty(inputName)){
						mName.setText(inputName);
						
						FLAG_IF_MODIFIED = true;
						FLAG_IF_SAVED = false;
					}
					break;
				}

				case SEX_REQUEST_CODE:{
					String inputSex = data.getStringExtra("result");
					if(!TextUtils.isEmpty(inputSex)){
						mSex.setText(inputSex);
						
						FLAG_IF_MODIFIED = true;
						FLAG_IF_SAVED = false;
					}
					break;
				}

				case POLITICS_STATUS_REQUEST_CODE:{
					String inputPoliticsStatus = data.getStringExtra("result");
					if(!TextUtils.isEmpty(inputPoliticsStatus)){
						mPoliticsStatus.setText(inputPoliticsStatus);
						
						FLAG_IF_MODIFIED = true;
						FLAG_IF_SAVED = false;
					}
					break;
				}

				case COMPANY_REQUEST_CODE:{
					String inputCompany = data.getStringExtra("result");
					if(!TextUtils.isEmpty(inputCompany)){
						mCompany.setText(inputCompany);
						
						FLAG_IF_MODIFIED = true;
						FLAG_IF_SAVED = false;
					}
					break;
				}

				case GALLERY_REQUEST_CODE: {
					// Gallery results carry the picked image Uri in data; camera results were
					// written to mImageUri and may return null data, which callCrop handles.
					callCrop(data);
					break;
				}

				case CAMERA_REQUEST_CODE: {
					callCrop(data);
					break;
				}

				case CROP_REQUEST_CODE: {
					// The crop wrote to mImageUri, which points at mFile, so the new portrait is
					// decoded from that path.
					String path = mFile.getPath();

					Bitmap bitmap = BitmapFactory.decodeFile(path);
					mPortrait.setImageBitmap(bitmap);
					
					FLAG_IF_MODIFIED = true;
					FLAG_IF_SAVED = false;
					
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * Crops the picked image, or the camera file when data is null, to a 1:1 region scaled to 250
	 * by 250 and written to mImageUri; the result returns as CROP_REQUEST_CODE.
	 */
	private void callCrop(Intent data) {
		Intent intent = new Intent("com.android.camera.action.CROP");

		if (data != null) {
			intent.setDataAndType(data.getData(), "image/*");
		}
		else{
			intent.setDataAndType(mImageUri, "image/*");
		}
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

		startActivityForResult(intent, CROP_REQUEST_CODE);
	}

	private void showAlertDialogOfSelectImgResource(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog is shown first, and its window then gets the custom layout, a transparent
		// background and a fixed size.
		final AlertDialog mAlertDialog = builder.create();
		mAlertDialog.show();

		View view = View.inflate(TheApplication.getContext(), R.layout.alert_dialog, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText("选择图片来源");

		TextView content = (TextView)view.findViewById(R.id.content);
		content.setText("请选择通过哪种方式获取图片");

		// The layout's confirm and cancle views serve as the gallery and camera choices.
		TextView fromGallery = (TextView) view.findViewById(R.id.confirm);
		fromGallery.setText("图库");
		fromGallery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each choice makes a new file named by the current time in milliseconds plus
				// ".jpg" and points mImageUri at it before starting the intent.
				String randomName = String.valueOf(new Date().getTime());
				mFile = new File(mAppRootDirectory, randomName + ".jpg");
				mImageUri = Uri.fromFile(mFile);

				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, GALLERY_REQUEST_CODE);

				mAlertDialog.dismiss();
			}
		});

		TextView fromCamera = (TextView) view.findViewById(R.id.cancle);
		fromCamera.setText("相机");
		fromCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String randomName = String.valueOf(new Date().getTime());
				mFile = new File(mAppRootDirectory, randomName + ".jpg");
				mImageUri = Uri.fromFile(mFile);

				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full photo to mImageUri, so callCrop then crops that same
				// file.
				camera.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
				startActivityForResult(camera, CAMERA_REQUEST_CODE);

				mAlertDialog.dismiss();
			}
		});

		mAlertDialog.getWindow().setContentView(view);
		mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		// Sizes the dialog to two thirds of the screen width and a quarter of its height, e.g. a
		// 1080 by 1920 screen gives 720 by 480.
		mAlertDialog.getWindow().setLayout(((int)(TheApplication.screenWidth * 0.6666667f)), (int)(TheApplication.screenHeight * 0.25f));
	}
}
