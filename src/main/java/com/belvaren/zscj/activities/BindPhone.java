/*
 * Links a third-party account (identified by UID and platform from the launching Intent) to a
 * phone number confirmed by a six-digit code. The screen downloads the account's portrait into a
 * cache JPEG on a background thread. Requesting a code stores that code and phone number, sends
 * both with an MD5 signature, and starts a 60-second countdown on the request button. The bind
 * button checks the typed code and phone against the stored pair, then uploads them with the
 * cached portrait. On success it either returns the platform to the caller or registers the login
 * and jumps to the main screen, depending on whether a mobile number was passed in.
 */
package com.belvaren.zscj.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.AllActivitiesHolder;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.CheckInternetConnectivity;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.utils.others.MD5;
import com.belvaren.zscj.views.CustomShapeImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All network calls run on plain threads and post every view or Toast change back through
 * runOnUiThread.
 */
public class BindPhone extends MyBaseActivity implements View.OnClickListener {
	private CustomShapeImageView  mPortrait;
	private EditText  mInputPhone;
	private EditText  mInputCode;
	private TextView  mGetCode;
	
	private Button  mBindButton;
	
	private RadioButton  mIfAgree;
	
	private TextView  mLookContact;
	private LinearLayout mLastButton;
	
	private ProgressDialog  mProgressDialog;
	
	/**
	 * Cache JPEG holding the downloaded portrait; its path is what bindPhone uploads.
	 */
	private File  mIconFile;
	
	private  String  mIconUrl;
	private  String  mUID;
	private  int     mPlatform;
	private  String   mMobile;//传入的手机号
	
	/**
	 * Null until a code is requested, so checkVerifyCode fails until then; each new request
	 * replaces both this and latestPhone.
	 */
	private  String  latestCode; //最新的验证码
	private  String  latestPhone; //收到最新验证码的手机号
	private  Timer  mCountDownTimer;
	private  String  versionCode;
	/**
	 * Reused for every signature; ifSend clears it first so an earlier request's fields never leak
	 * into the next one.
	 */
	private  StringBuilder stringBuilder;
	
	private static  final  int   COUNT_DOWN_TIME=60;
	/**
	 * Seconds still shown on the countdown; reset to COUNT_DOWN_TIME once it runs past zero.
	 */
	private  int  remainTime=COUNT_DOWN_TIME;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_phone);
		
		assignViews();
		
		// A missing "platform" extra leaves -1, which makes the bind button do nothing.
		if(getIntent() !=null){
			mIconUrl = getIntent().getStringExtra("iconUrl");
			mUID = getIntent().getStringExtra("UID");
			mPlatform =getIntent().getIntExtra("platform", -1);
			mMobile=getIntent().getStringExtra("mobile");
		}
		
		Define.initImageLoader(this);
		init();
	}
	
	private void assignViews() {
		
		mLastButton=(LinearLayout)findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(this);
		
		mPortrait=(CustomShapeImageView)findViewById(R.id.portrait);
		mInputPhone=(EditText)findViewById(R.id.inputPhone);
		mInputCode=(EditText)findViewById(R.id.inputCode);
		mGetCode=(TextView)findViewById(R.id.getCode);
		mGetCode.setOnClickListener(this);
		
		mBindButton=(Button)findViewById(R.id.bindButton);
		mBindButton.setOnClickListener(this);
		
		mIfAgree=(RadioButton)findViewById(R.id.ifAgree);
		mIfAgree.setOnClickListener(this);
		
		mLookContact=(TextView)findViewById(R.id.lookContact);
		mLookContact.setOnClickListener(this);
		
		// The file is deleted and recreated, so it stays empty until the download thread in init
		// writes a decoded bitmap into it.
		mIconFile =new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), "3portrait.jpeg");
		if (mIconFile.exists()) {
			mIconFile.delete();
		}
		try {
			mIconFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Dismissed by the portrait download thread in init, so assignViews must run before init.
		mProgressDialog=ProgressDialog.show(BindPhone.this, "", "加载中..");
		
		PackageManager  manager=this.getPackageManager();
		PackageInfo  info=null;
		try {
			info=manager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// versionCode becomes part of every verification signature and request.
		int version=info.versionCode;
		versionCode=String.valueOf(version);
		stringBuilder=new StringBuilder();		
	}
	
	/**
	 * The agree button starts selected, matching the bind button, which starts enabled.
	 */
	private void init() {
		mIfAgree.setSelected(true);
		ImageLoader.getInstance().displayImage(mIconUrl, mPortrait,
				Define.getDisplayImageOptions());
		if (!TextUtils.isEmpty(mMobile)) {
			mInputPhone.setText(mMobile);
		}
		// Downloads the portrait off the UI thread and re-encodes it at JPEG quality 50 into
		// mIconFile.
		new Thread(new Runnable() {

			@Override
			public void run() {
				URL  bitmapUrl;
				try {
					bitmapUrl = new URL(mIconUrl);

					HttpURLConnection conn;
					try {
						conn = (HttpURLConnection) bitmapUrl.openConnection();
						InputStream is = null;
						FileOutputStream bos = null;
						try {
							is = conn.getInputStream();
							Bitmap bitmap=BitmapFactory.decodeStream(is);

							// If the stream can't be decoded, the file is left empty rather than
							// half-written.
							if (bitmap != null) {
								bos = new FileOutputStream(mIconFile);
								
								bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
							}
						} finally {
							try {
								if (bos != null) {
									bos.close();
								}
							} finally {
								try {
									if (is != null) {
										is.close();
									}
								} finally {
									conn.disconnect();
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} finally {
					// Runs on success, on a bad URL and on an IO error, so the loading dialog
					// always closes.
					mProgressDialog.dismiss();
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
		case R.id.getCode:
			String  phoneNumber=mInputPhone.getText().toString();
			ifSend(phoneNumber);
			break;
		case R.id.bindButton:
			if(checkVerifyCode()){
			String mobile=mInputPhone.getText().toString();
			// Binding needs both an identity and a known platform; otherwise the click is dropped
			// silently after the code check.
			if (mPlatform == -1 || TextUtils.isEmpty(mUID)) {
				return;
			}
			bindPhone(mobile);
			
			}
			break;
		// Toggles agreement and ties the bind button's enabled state to it.
		case R.id.ifAgree:
			if (!mIfAgree.isSelected()) {
				mIfAgree.setSelected(true);
				mBindButton.setEnabled(true);
			}else{
				mIfAgree.setSelected(false);
				mBindButton.setEnabled(false);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Server code 100 means bound; any other code shows a failure Toast. The local dialog here
	 * shadows the field of the same name.
	 */
	private  void  bindPhone(final String  mobile){
		final ProgressDialog mProgressDialog = ProgressDialog.show(BindPhone.this, "", "绑定中..");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject  jsobj = BaseDataService.bindPhone(mobile, mUID, mPlatform+"",
							UserInfo.NICK_NAME,
							mIconFile.getPath());
					int   code=jsobj.getInt("code");
					if (code == 100) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// With no mobile passed in, the account is first registered on the
								// app's own server, which leads to Main. Otherwise the platform is
								// handed back to the caller with RESULT_OK.
								if (TextUtils.isEmpty(mMobile)) {
									sendLoginInfoToWeb(mPlatform,mUID,mIconUrl);
								}else {
									Intent  intent=new Intent();
									intent.putExtra("platform", mPlatform);
									setResult(RESULT_OK,intent);
									finish();
								}
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(),
										"绑定失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (NetConnectionException e) {
					{// runOnUiThread
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(),
										"服务器链接异常", Toast.LENGTH_SHORT).show();

							}
						});
					}
					e.printStackTrace();
				} catch (JSONException e) {
					{// runOnUiThread
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(),
										"Json解析错误", Toast.LENGTH_SHORT).show();
							}
						});
					}
					e.printStackTrace();
				}finally {
					mProgressDialog.dismiss();
				}
			}
		}).start();
		
	
	}
	
	
	/**
	 * On code 100 the user id is kept in UserInfo and platform and uid are stored as the saved
	 * login. The stored name and password are cleared, Main starts and every activity in
	 * AllActivitiesHolder is finished. Code 101 changes nothing.
	 */
	private  void sendLoginInfoToWeb(final int platform,final String  uid,String url){
		/**
		 * 再请求一次将用户信息登记入自己的服务器
		 */
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject jsobj = BaseDataService.sendLoginInfo(platform + "", uid);
						int code = jsobj.getInt("code");
						if (code == 100) {
							UserInfo.USER_ID = (String) jsobj.get("userId");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									SharedPreferences.Editor editor = TheApplication
											.getSharedPreferences().edit();
									editor.putString("platform", String.valueOf(platform));
									editor.putString("uid", uid);
									// Clearing these leaves the third-party identity as the only
									// saved login.
									editor.putString("loginName", null);
									editor.putString("password", null);
									editor.commit();
									//直接跳转到主模块
									Intent  intent=new Intent(BindPhone.this,Main.class);
									startActivity(intent);
									AllActivitiesHolder.finishAllAct();
									finish();
								}
							});
						} else if (code == 101) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {

								}
							});
						}
					} catch (NetConnectionException e) {
						{// runOnUiThread
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(TheApplication.getContext(),
											"服务器链接异常", Toast.LENGTH_SHORT).show();

								}
							});
						}
						e.printStackTrace();
					} catch (JSONException e) {
						{// runOnUiThread
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(TheApplication.getContext(),
											"Json解析错误", Toast.LENGTH_SHORT).show();
								}
							});
						}
						e.printStackTrace();
					}
				}
			}).start();
	}
	
	
	/**
	 * Both the code and the phone must match what the last request sent. Changing the number after
	 * requesting a code fails, for example "13800000000" requested but "13800000001" typed.
	 */
	private  boolean checkVerifyCode(){
		boolean check=false;
		String  inputCode=mInputCode.getText().toString();
		if (!TextUtils.equals(latestCode, inputCode)
				|| !TextUtils.equals(latestPhone, mInputPhone.getText().toString())) {
			Toast.makeText(this, "验证码不正确", Toast.LENGTH_SHORT).show();
		}else{
			check=true;
		}
		return check;
	}
	
	
	/**
	 * Returns true only when a request was actually started.
	 */
	private  boolean  ifSend(String  phone){
		boolean  ifSend=false;
		// Only exactly 11 characters pass: 10 or 12 digits are rejected. Content isn't checked
		// beyond length.
		if (TextUtils.isEmpty(phone)||(phone.length()<11)||(phone.length()>11)) {
			Toast.makeText(this, "请输入合法手机号", Toast.LENGTH_SHORT).show();
		}else {
			if (!CheckInternetConnectivity.isEnable()) {
				Toast.makeText(TheApplication.getContext(), "网络连接异常,请检查后重试",
						Toast.LENGTH_SHORT).show();
			} else {
				// The code is kept locally so checkVerifyCode can compare against it without a
				// server round trip.
				latestCode=createNewVerifyCode();
				latestPhone=phone;
				// sign only this request's fields
				stringBuilder.setLength(0);
				stringBuilder .append("appkey=YOUR_APP_KEY,").append("appsecret=YOUR_APP_SECRET,")
				.append("version="+versionCode+",").append("platform=android,").append("mobile="+phone+",")
				.append("code="+latestCode);
				String  signSource=stringBuilder.toString();
				String  verCode=MD5.getMD5Str(signSource);
				sendVerifyCode(phone,latestCode,verCode);
				changeButtonShow();
				ifSend=true;
			}
		}
		return ifSend;
	}
	
	/**
	 * Six independent digits from SecureRandom, kept as a String so leading zeros survive, e.g.
	 * "047215".
	 */
	private  String  createNewVerifyCode(){
		
		StringBuilder randomCode=new StringBuilder();
		Random  random=new SecureRandom();
		for (int i = 0; i < 6; i++) {
			int number=random.nextInt(10);
			randomCode.append(number);
		}	
		return randomCode.toString();
	}
	
	/**
	 * Sends the phone, the locally made code and its MD5 signature. A reply code of 100 leads to
	 * no visible change, and only connection or JSON errors are reported.
	 */
	private   void sendVerifyCode(final String phone,final String code,final String verCode){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject  jsobj = BaseDataService.sendVerificationCode
							(phone, code,verCode,"YOUR_APP_KEY", "YOUR_APP_SECRET",versionCode, "android");
					int  ret=jsobj.getInt("code");
					if (ret ==100) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
							}
						});
					}	
				} catch (NetConnectionException e) {
					{// runOnUiThread
					  runOnUiThread(new Runnable() {
						  @Override
						  public void run() {
							  Toast.makeText(TheApplication
									  .getContext(), "服务器链接异常", Toast.LENGTH_SHORT) .show(); }
					  });}
					e.printStackTrace();
				} catch (JSONException e) {
					{// runOnUiThread
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(),
										"Json解析错误", Toast.LENGTH_SHORT).show();
							}
						});
					}
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Ticks every second from now, starting at 0 ms. The button can't be clicked until the
	 * countdown ends.
	 */
	private  void  changeButtonShow(){
		mGetCode.setClickable(false);
		Timer timer = new Timer();
		mCountDownTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Shows 60 down to 0, so the text reads "0秒…" on the 61st tick. The next
						// tick finds -1, restores the label, re-enables clicks and stops this
						// timer.
						if (remainTime >= 0) {
							mGetCode.setText(remainTime-- + "秒后可重新获取");
						} else {
							mGetCode.setText("重新获取验证码");
							remainTime = COUNT_DOWN_TIME;
							mGetCode.setClickable(true);
							timer.cancel();
						}
					}
				});
			}
		}, 0, 1000);
	}

	/**
	 * Cancels the countdown so its task stops posting updates to views of a finished activity.
	 */
	@Override
	protected void onDestroy() {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		super.onDestroy();
	}
}
