/*
 * Drives a two-page screen for signing in or signing up, with a tab cursor that follows the page
 * shown in the ViewPager. Phone and password sign-in, sign-up and UMShareAPI third-party sign-in
 * each run their request on a new thread, then post UI work back with runOnUiThread. On success
 * the results go into static UserInfo fields and the app's SharedPreferences, and the screen opens
 * Main or returns to its caller. Sign-up first asks for a six-digit code for the phone; the code
 * and phone are kept here and compared locally before the register request is sent.
 */
package com.belvaren.zscj.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.AllActivitiesHolder;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.CheckInternetConnectivity;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.utils.others.MD5;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on every tappable view of both pages; onClick tells them apart by view id.
 */
public class LoginAndRegister extends MyBaseActivity implements
		View.OnClickListener {

	/**
	 * Back arrow, shown only when the starting intent asks for it; its visibility also decides
	 * which sign-in path loginButton takes.
	 */
	private ImageView mLastButton;
	private TextView mCursor;
	private TextView mSwitchLogin;
	private TextView mSwitchRegister;
	private ViewPager mContentSwitcher;
	private PagerAdapter mPagerAdapter;

	/**
	 * Holds the login page at index 0 and the register page at index 1; the adapter and
	 * onPageSelected depend on that order.
	 */
	private List<View> mViews;
	private EditText mInputPhoneLogin;
	private EditText mInputPwdLogin;
	private LinearLayout mToFindPwd;
	private ImageView mLoginByWeiXin;
	private ImageView mLoginByWeiBo;
	private ImageView mLoginByQQ;
	private Button mLoginButton;

	private EditText mInputPhoneRegister;
	private EditText mInputCode;
	private TextView mGetCode;
	private EditText mInputPwdRegister;
	private EditText mInputPwdAgain;
	private Button mNextButton;

	/**
	 * Half the screen width in pixels, the width of the cursor and the distance it slides between
	 * tabs.
	 */
	private float cursorWidth;
	private TranslateAnimation mTranslateAnimation;

	private static final float TAB_NUM = 2.0f;

	/**
	 * Code and phone from the last send in ifSend; checkVerifyCode needs both to match the
	 * register form.
	 */
	private String latestCode;
	private String latestPhone;
	private String textLoginPhone;
	private String textLoginPwd;
	/**
	 * Built once in assignViews and reused by ifSend to form the signature source.
	 */
	private StringBuilder stringBuilder;
	/**
	 * App version code as a string, put into the signature source and sent with the code request.
	 */
	private String versionCode;

	private static final int COUNT_DOWN_TIME = 60;
	/**
	 * Seconds still shown on the get-code button; changeButtonShow counts it down and resets it to
	 * COUNT_DOWN_TIME.
	 */
	private int remainTime = COUNT_DOWN_TIME;
	private Timer mCountDownTimer;

	private UMShareAPI mShareAPI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// addPagerViews must run before assignViews, because setAdapter there reads mViews through
		// getCount.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_and_register);
		addPagerViews();
		assignViews();
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra counts as false, so the back arrow stays hidden and loginButton
			// opens Main instead of returning a result.
			boolean ifCanReturn = intent.getBooleanExtra("ifCanReturn", false);
			if (ifCanReturn==true) {
				mLastButton.setVisibility(View.VISIBLE);
			} else {
				mLastButton.setVisibility(View.GONE);
			}
		} else {
			mLastButton.setVisibility(View.GONE);
		}
		// The pager starts on page 0 and onPageSelected does not fire for that, so the login tab
		// is marked selected by hand.
		mSwitchLogin.setSelected(true);
		mSwitchRegister.setSelected(false);
	}

	private void assignViews() {
		mLastButton=(ImageView) findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(this);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Screen size is written to static TheApplication fields, so other code reading them sees
		// this display's size.
		TheApplication.screenWidth = displayMetrics.widthPixels;
		TheApplication.screenHeight = displayMetrics.heightPixels;
		// Example: a width of 1080 px gives a 540 px cursor, so the cursor moves 540 px between
		// tabs.
		cursorWidth = TheApplication.screenWidth / TAB_NUM;

		mCursor = (TextView) findViewById(R.id.cursor);
		mCursor.setLayoutParams(new FrameLayout.LayoutParams(
				(int) cursorWidth, FrameLayout.LayoutParams.MATCH_PARENT));

		mSwitchLogin = (TextView) findViewById(R.id.switchLogin);
		mSwitchLogin.setOnClickListener(this);

		mSwitchRegister = (TextView) findViewById(R.id.switchRegister);
		mSwitchRegister.setOnClickListener(this);

		mContentSwitcher = (ViewPager) findViewById(R.id.contentSwitch);
		mPagerAdapter = new MyPagerAdapter();
		mContentSwitcher.setAdapter(mPagerAdapter);
		// Keeps the cursor and tab selection in step when the user swipes rather than taps a tab.
		mContentSwitcher.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					// Slides from cursorWidth to 0, back under the login tab; setFillAfter keeps
					// the cursor there once the animation ends.
					mTranslateAnimation = new TranslateAnimation(cursorWidth, 0,
							0, 0);
					mTranslateAnimation.setDuration(300);
					mTranslateAnimation.setFillAfter(true);
					mCursor.startAnimation(mTranslateAnimation);
					mSwitchLogin.setSelected(true);
					mSwitchRegister.setSelected(false);
					break;
				case 1:
					mTranslateAnimation = new TranslateAnimation(0,
							cursorWidth, 0, 0);
					mTranslateAnimation.setDuration(300);
					mTranslateAnimation.setFillAfter(true);
					mCursor.startAnimation(mTranslateAnimation);
					mSwitchLogin.setSelected(false);
					mSwitchRegister.setSelected(true);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// The version code read here feeds the signature in ifSend and the code request in
		// sendVerifyCode.
		PackageManager manager = getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int version = info.versionCode;
		versionCode = String.valueOf(version);
		stringBuilder = new StringBuilder();

	}

	/**
	 * 操作PagerViews
	 */
	private void addPagerViews() {
		// Both pages are inflated once here and reused; the adapter only attaches and detaches
		// them.
		View loginViews = assignLoginViews();
		View registerViews = assignRegisterViews();
		mViews = new ArrayList<View>();
		mViews.add(loginViews);
		mViews.add(registerViews);
	}

	/**
	 * Serves the two views in mViews and never inflates new ones.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so an identity check is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mViews.get(position);
			// The view comes from mViews, so destroyItem must remove it before the pager can add
			// it again.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mViews.get(position));
		}

	}

	/**
	 * 登录完成后返回上一界面
	 */
	private void toLoginAndReturn(final String loginName, final String pwd) {
		
		// The dialog appears on the UI thread and is dismissed in the worker's finally block,
		// whatever the outcome.
		final ProgressDialog mProgressDialog=ProgressDialog.show(this, "", "登录中..");
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jsobj=BaseDataService.userLogin(loginName, pwd);
					// Code 100 means success; any other code gets the same wrong name or password
					// message.
					if (jsobj.getInt("code")==100) {
						//设置用户id
						UserInfo.USER_ID=(String) jsobj.get("userId");
						// Only 0 and 1 change USER_IS_VOLUNTEER; any other value keeps what an
						// earlier sign-in left there.
						int isActor=jsobj.getInt("isActor");
						if (isActor==0) {
							UserInfo.USER_IS_VOLUNTEER=false;
						} else if(isActor==1) {
							UserInfo.USER_IS_VOLUNTEER=true;
						}
						int completeInfo=jsobj.getInt("completeInfo");
						// Unlike login, a completeInfo value other than 0 or 1 leaves
						// COMPLATE_INFO unchanged.
						if (completeInfo==0) {
							UserInfo.COMPLATE_INFO=false;
						} else if (completeInfo==1) {
							UserInfo.COMPLATE_INFO=true;
						}
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Saves the name and password, starts the balance fetch, then
								// returns result 0 to the caller and closes.
								SharedPreferences.Editor editor = TheApplication.getSharedPreferences().edit();
								editor.putString("loginName", loginName);
								editor.putString("password", pwd);
								editor.commit();
								getPersonalInfo();
								setResult(0);
								LoginAndRegister.this.finish();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(), "用户名或密码错误", Toast.LENGTH_SHORT).show();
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
						public void run() {
							Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}finally{
					mProgressDialog.dismiss();
				}
			}
		}).start();
	}
	
	/**
	 * Fetches on its own thread and writes the first entry of results into UserInfo balance, coins
	 * and voucher count; errors only print a stack trace.
	 */
	private void getPersonalInfo(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject json=BaseDataService.getPersonalInfo(UserInfo.USER_ID);
					if (json.getInt("code")==100) {
						List<Map<String, String>>personalInfoList=JsonUtils.parseJsonArray(json.getJSONArray("results"));
						// Reads only index 0, so the results array must hold at least one entry.
						Map<String, String> personalInfo=personalInfoList.get(0);
						String balance=personalInfo.get("balance").toString();
						UserInfo.myBalance=balance;
						String cord=personalInfo.get("goldCoins").toString();
						UserInfo.myCord=cord;
						String card=personalInfo.get("cardVoucherNum").toString();
						UserInfo.myCardVoucher=card;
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
	 * 配置登录界面控件
	 */
	private View assignLoginViews() {
		// Fills the login-page fields; it must run before onClick can touch them.
		View loginView = View
				.inflate(TheApplication.getContext(), R.layout.login_layout,null);
		mInputPhoneLogin = (EditText) loginView.findViewById(R.id.inputPhone);
		mInputPwdLogin = (EditText) loginView.findViewById(R.id.inputPwd);
		mLoginButton = (Button) loginView.findViewById(R.id.loginButton);
		mLoginButton.setOnClickListener(this);
		mToFindPwd = (LinearLayout) loginView.findViewById(R.id.toFindPwd);
		mToFindPwd.setOnClickListener(this);

		mLoginByWeiXin = (ImageView) loginView.findViewById(R.id.loginByWeiXin);
		mLoginByWeiXin.setOnClickListener(this);
		mLoginByWeiBo = (ImageView) loginView.findViewById(R.id.loginByWeiBo);
		mLoginByWeiBo.setOnClickListener(this);
		mLoginByQQ = (ImageView) loginView.findViewById(R.id.loginByQQ);
		mLoginByQQ.setOnClickListener(this);

		return loginView;
	}

	/**
	 * 配置注册界面控件
	 */
	private View assignRegisterViews() {
		// Fills the register-page fields; mInputPwdAgain's text is what register later sends.
		View registerView = View.inflate(TheApplication.getContext(),
				R.layout.register_layout, null);
		mInputPhoneRegister = (EditText) registerView
				.findViewById(R.id.inputPhone);
		mInputCode = (EditText) registerView.findViewById(R.id.inputCode);
		mGetCode = (TextView) registerView.findViewById(R.id.getCode);
		mGetCode.setOnClickListener(this);
		mInputPwdRegister = (EditText) registerView.findViewById(R.id.inputPwd);
		mInputPwdAgain = (EditText) registerView.findViewById(R.id.inputPwdAgain);
		mNextButton = (Button) registerView.findViewById(R.id.nextButton);
		mNextButton.setOnClickListener(this);

		return registerView;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.lastButton:
			this.finish();
			break;
		case R.id.getCode:
			String phoneNumber=mInputPhoneRegister.getText().toString();
			// The phone is read when the button is tapped, and ifSend keeps that value in
			// latestPhone for checkVerifyCode.
			ifSend(phoneNumber);
			break;
		case R.id.switchLogin:
			// Does what onPageSelected does for page 0, and also sets the page, so tapping a tab
			// and swiping move the cursor alike.
			mTranslateAnimation = new TranslateAnimation(cursorWidth, 0, 0, 0);
			mTranslateAnimation.setDuration(300);
			mTranslateAnimation.setFillAfter(true);
			mCursor.startAnimation(mTranslateAnimation);
			mContentSwitcher.setCurrentItem(0);
			mSwitchLogin.setSelected(true);
			mSwitchRegister.setSelected(false);
			break;
		case R.id.switchRegister:
			mTranslateAnimation = new TranslateAnimation(0, cursorWidth, 0, 0);
			mTranslateAnimation.setDuration(300);
			mTranslateAnimation.setFillAfter(true);
			mCursor.startAnimation(mTranslateAnimation);
			mContentSwitcher.setCurrentItem(1);
			mSwitchLogin.setSelected(false);
			mSwitchRegister.setSelected(true);
			break;
			
		case R.id.loginButton:
			String loginName=mInputPhoneLogin.getText().toString();
			String pwd=mInputPwdLogin.getText().toString();
			// A visible back arrow means a caller asked for a result, so sign-in returns to it;
			// otherwise it opens Main.
			if (mLastButton.getVisibility()==View.VISIBLE) {
				toLoginAndReturn(loginName, pwd);
			} else {
				login(loginName,pwd);
			}
			break;
		case R.id.toFindPwd:
			Intent intent=new Intent(this,FindPassword.class);
			startActivity(intent);
			break;
		case R.id.loginByWeiXin:
			// Each third-party button asks UMShareAPI for the user's profile, and the result
			// reaches umGetInfoListener through onActivityResult.
			mShareAPI = UMShareAPI.get(this);
			SHARE_MEDIA platformWeiXin = SHARE_MEDIA.WEIXIN;
			mShareAPI.getPlatformInfo(this, platformWeiXin, umGetInfoListener);
			break;
		case R.id.loginByWeiBo:
			mShareAPI = UMShareAPI.get(this);
			SHARE_MEDIA platformWeiBo = SHARE_MEDIA.SINA;
			mShareAPI.getPlatformInfo(this, platformWeiBo, umGetInfoListener);
			break;
		case R.id.loginByQQ:
			mShareAPI = UMShareAPI.get(this);
			SHARE_MEDIA platformQQ = SHARE_MEDIA.QQ;
			mShareAPI.getPlatformInfo(this, platformQQ, umGetInfoListener);
			break;
		case R.id.nextButton:
			// The && stops after a failed code check, so only one message shows and the password
			// rules are checked only once the code matches.
			if (checkVerifyCode() && judgePwd()) {
				String mobile=mInputPhoneRegister.getText().toString();
				// The confirm field is sent, which judgePwd has already found equal to the first
				// password field.
				String registerPwd=mInputPwdAgain.getText().toString();
				register(mobile,registerPwd);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Maps the profile returned by UMShareAPI to a platform flag and user id, then passes them to
	 * sendLoginInfoToWeb.
	 */
	private UMAuthListener umGetInfoListener = new UMAuthListener() {
		@Override
		public void onComplete(SHARE_MEDIA platform, int action,
				Map<String, String> data) {
			if (data != null) {
				String uid=null;
				String iconUrl=null;
				int platformFlag=-1;
				// Flags are 1 for SINA, 2 for WEIXIN and 3 for QQ; any other platform keeps -1 and
				// a null uid.
				if (platform == SHARE_MEDIA.SINA) {
					platformFlag=1;
					uid = data.get("uid");
					iconUrl=data.get("profile_image_url");
					UserInfo.NICK_NAME=data.get("screen_name");
					} else if (platform == SHARE_MEDIA.WEIXIN) {
						platformFlag=2;
						// WEIXIN reads its id from the unionid key, while SINA and QQ read uid.
						uid = data.get("unionid");
						iconUrl=data.get("profile_image_url");
						UserInfo.NICK_NAME=data.get("screen_name");
					} else if (platform == SHARE_MEDIA.QQ) {
						platformFlag=3;
						uid = data.get("uid");
						iconUrl=data.get("profile_image_url");
						UserInfo.NICK_NAME=data.get("screen_name");
					}
					// Example: a QQ profile without uid, or an unlisted platform, shows the
					// failure toast and sends nothing.
					if (!TextUtils.isEmpty(uid)) {
						sendLoginInfoToWeb(platformFlag, uid,iconUrl);
					} else {
						Toast.makeText(LoginAndRegister.this, "登录失败:uid为null", Toast.LENGTH_SHORT).show();
					}
			}
		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			Toast.makeText(getApplicationContext(), "授权失败",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			Toast.makeText(getApplicationContext(), "授权取消",
					Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Sends the platform flag and third-party id to the server; code 100 signs in and 101 goes to
	 * phone binding.
	 */
	private void sendLoginInfoToWeb(final int platform,final String uid, final String iconUrl){
		final ProgressDialog mProgressDialog=ProgressDialog.show(this, "", "登录中..");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The flag is sent as text, so 2 is sent as "2".
					JSONObject jsobj=BaseDataService.sendLoginInfo(""+platform,uid);
					int code=jsobj.getInt("code");
					if (code==100) {
						//设置用户id
						UserInfo.USER_ID=(String) jsobj.get("userId");
						runOnUiThread(new Runnable() {
							public void run() {
								SharedPreferences.Editor editor=TheApplication.getSharedPreferences().edit();
								editor.putString("platform", String.valueOf(platform));
								editor.putString("uid", uid);
								// Null name and password values mean a later read finds no phone
								// sign-in saved, only the platform and uid.
								editor.putString("loginName", null);
								editor.putString("password", null);
								editor.commit();
								Intent intent=new Intent(LoginAndRegister.this, Main.class);
								LoginAndRegister.this.startActivity(intent);
								// Closes every activity in AllActivitiesHolder so Main becomes the
								// only screen, then closes this one.
								AllActivitiesHolder.finishAllAct();
								LoginAndRegister.this.finish();
							}
						});
					} else if (code==101) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Intent rebindIntent=new Intent(LoginAndRegister.this, BindPhone.class);
								rebindIntent.putExtra("UID", uid);
								rebindIntent.putExtra("iconUrl", iconUrl);
								rebindIntent.putExtra("platform", platform);
								LoginAndRegister.this.startActivity(rebindIntent);
							}
						});
					}
				} catch (NetConnectionException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}finally{
					mProgressDialog.dismiss();
				}
			}
		}).start();
	}
	
	/**
	 * Same request as toLoginAndReturn, but on success it opens Main instead of returning a
	 * result.
	 */
	private void login(final String loginName, final String pwd) {
		
		final ProgressDialog mProgressDialog=ProgressDialog.show(this, "", "登录中..");
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jsobj=BaseDataService.userLogin(loginName, pwd);
					if (jsobj.getInt("code")==100) {
						//设置用户id
						UserInfo.USER_ID=(String) jsobj.get("userId");
						int isActor=jsobj.getInt("isActor");
						if (isActor==0) {
							UserInfo.USER_IS_VOLUNTEER=false;
						} else if(isActor==1) {
							UserInfo.USER_IS_VOLUNTEER=true;
						}
						// Here any value but 1 sets COMPLATE_INFO false, so 2 gives false rather
						// than keeping the old value.
						UserInfo.COMPLATE_INFO=jsobj.getInt("completeInfo")==1;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Saves the typed name and password under the keys
								// toLoginAndReturn and register use, so all three paths store
								// sign-in details alike.
								SharedPreferences.Editor editor = TheApplication.getSharedPreferences().edit();
								editor.putString("loginName", loginName);
								editor.putString("password", pwd);
								editor.commit();
								Intent intent=new Intent(LoginAndRegister.this, Main.class);
								LoginAndRegister.this.startActivity(intent);
								LoginAndRegister.this.finish();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(), "用户名或密码错误", Toast.LENGTH_SHORT).show();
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
						public void run() {
							Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}finally{
					mProgressDialog.dismiss();
				}
			}
		}).start();
	}
	
	/**
	 * Registers the phone and password on a worker thread, then on success saves them and opens
	 * Main.
	 */
	private void register(final String phone, final String pwd) {
		
		final ProgressDialog mProgressDialog=ProgressDialog.show(this, "", "注册中..");
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jsobj=BaseDataService.userRegister(phone, pwd);
					// Any code but 100, whatever its cause, shows the already registered message.
					if (jsobj.getInt("code")==100) {
						//设置用户id
						UserInfo.USER_ID=(String) jsobj.get("userId");
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								SharedPreferences.Editor editor = TheApplication.getSharedPreferences().edit();
								editor.putString("loginName", phone);
								editor.putString("password", pwd);
								editor.commit();
								Toast.makeText(TheApplication.getContext(), "注册成功", Toast.LENGTH_SHORT).show();
								Intent intent=new Intent(LoginAndRegister.this, Main.class);
								LoginAndRegister.this.startActivity(intent);
								LoginAndRegister.this.finish();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(), "该用户已经注册", Toast.LENGTH_SHORT).show();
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
						public void run() {
							Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}finally{
					mProgressDialog.dismiss();
				}
			}
		}).start();
	}

	/**
	 * Checks that the password has at least six characters, then that both fields match; only the
	 * first failing rule shows a message.
	 */
	private boolean judgePwd() {
		boolean result = false;
		String newPwd = mInputPwdRegister.getText().toString();
		String againNewPwd = mInputPwdAgain.getText().toString();
		// Example: "abc12" has five characters and is rejected here before the fields are
		// compared.
		if(newPwd.length()<6){
			Toast.makeText(LoginAndRegister.this, "密码长度不得小于6位", Toast.LENGTH_SHORT).show();
		} else if (!TextUtils.equals(newPwd, againNewPwd)) {
			Toast.makeText(LoginAndRegister.this, "两次新密码输入不一致", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Gates code sending on a phone of 11 or more characters and a working network, then makes and
	 * sends a new code and starts the countdown.
	 */
	private boolean ifSend(String phone) {
		boolean result = false;
		if (!TextUtils.isEmpty(phone) && phone.length() >= 11) {
			boolean enable=CheckInternetConnectivity.isEnable();
			if (!enable) {
				Toast.makeText(TheApplication.getContext(), "网络连接异常,请检查后重试", Toast.LENGTH_SHORT).show();
				return false;
			}
			// The new code and phone replace the old ones at once, so a code from an earlier send
			// no longer passes checkVerifyCode.
			latestCode = createNewVerifyCode();
			latestPhone = phone;
			// Clears the text of the previous send, or the old fields would stay ahead of the new
			// ones.
			stringBuilder.setLength(0);
			stringBuilder.append("appkey=" + "YOUR_APP_KEY" + ",");
			stringBuilder.append("appsecret=" + "YOUR_APP_SECRET" + ",");
			stringBuilder.append("version=" + versionCode + ",");
			stringBuilder.append("platform=android,");
			stringBuilder.append("mobile=" + phone + ",");
			stringBuilder.append("code=" + latestCode);
			// The source is comma-joined key=value pairs in a fixed order: appkey, appsecret,
			// version, platform, mobile, then code; the signature is its MD5.
			String signSource = stringBuilder.toString();
			String verCode = MD5.getMD5Str(signSource);
			sendVerifyCode(phone, latestCode, verCode);
			// The countdown starts right after the send thread is launched, without waiting for
			// the server's reply.
			changeButtonShow();
			result = true;
		} else {
			Toast.makeText(LoginAndRegister.this, "请输入合法手机号", Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	/**
	 * 发送验证码
	 */
	private void sendVerifyCode(final String phone, final String code,final String verCode) {
		// Runs on its own thread; only network and JSON failures show a message, and a code other
		// than 100 shows nothing.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jo = BaseDataService.sendVerificationCode(phone, code, verCode, "YOUR_APP_KEY", "YOUR_APP_SECRET", versionCode, "android");
					int customCode = jo.getInt("code");
					if (customCode == 100) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
							}
						});
					} 
				} catch (NetConnectionException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {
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
	 * 创建一个6位长度的验证码
	 */
	private String createNewVerifyCode() {
		// Builds six digits, each from 0 to 9, so leading zeros are kept, as in "042917", and
		// there are 1,000,000 possible codes.
		StringBuilder randomCode = new StringBuilder();
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < 6; i++) {
			int number = random.nextInt(10);
			randomCode.append(number);
		}
		return randomCode.toString();
	}

	/**
	 * 改变获取验证码按钮的文字
	 */
	private void changeButtonShow() {
		// Disables the button first so another send cannot begin during the countdown.
		mGetCode.setClickable(false);
		final Timer timer = new Timer();
		mCountDownTimer = timer;
		// Fires at once and then each second, and each tick updates the button on the UI thread.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Post-decrement shows 60 first and 0 last, 61 ticks; the next tick finds
						// -1, resets to 60, re-enables the button and stops the timer.
						if(remainTime>=0){
							mGetCode.setText((remainTime--) + "秒后可重新获取");
						}else{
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
	 * 验证验证码
	 */
	private boolean checkVerifyCode() {
		boolean result = false;
		String inputCode = mInputCode.getText().toString();
		// Both the code and the phone must match the last send; changing the phone after sending
		// fails here.
		if (!TextUtils.equals(latestCode, inputCode)
				|| !TextUtils.equals(latestPhone, mInputPhoneRegister.getText().toString())) {
			Toast.makeText(LoginAndRegister.this, "验证码不正确", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Stops the last countdown so no more ticks update the button after the activity is
		// destroyed.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result of the third-party screen to UMShareAPI so umGetInfoListener gets
		// its callback.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

}
