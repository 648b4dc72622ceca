/*
 * Builds the settings screen: one click listener handles the back, about, update, message and
 * logout rows, and the installed version name is shown as a label. The update check reads that
 * version name, asks BaseDataService on a worker thread, and posts either an UpdateManager prompt
 * or a toast back to the UI thread. Logout wipes the stored login fields and the static UserInfo
 * values, opens the login screen and closes the tracked activities.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.AllActivitiesHolder;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.net.UpdateManager;
import com.belvaren.zscj.utils.others.BaseDataService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the listener for all five clickable views, so onClick dispatches on the
 * view id.
 */
public class Setting extends MyBaseActivity implements View.OnClickListener {

	private LinearLayout mLastButton;
	private Button mExitButton;
	private TextView settingVersion;// 版本号
	private RelativeLayout aboutUs, versionUpdate, myMessage;

	/**
	 * Must run after setContentView, since every lookup searches the inflated activity_setting
	 * layout; each clickable view is registered with this activity as its listener.
	 */
	private void assignViews() {
		mLastButton = (LinearLayout) findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(this);

		mExitButton = (Button) findViewById(R.id.exit);
		mExitButton.setOnClickListener(this);

		// 找到设置的控件
		aboutUs = (RelativeLayout) findViewById(R.id.about_us);
		aboutUs.setOnClickListener(this);// 关于我们

		versionUpdate = (RelativeLayout) findViewById(R.id.version_update);
		versionUpdate.setOnClickListener(this);// 版本更新

		myMessage = (RelativeLayout) findViewById(R.id.my_message);
		myMessage.setOnClickListener(this);
		
		// 显示当前版本号
		settingVersion = (TextView) findViewById(R.id.text_now_version);
		// Flag 0 asks PackageManager for the basic package record only, which is enough to read
		// versionName.
		PackageManager manager = this.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(this.getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = info.versionName;
		// A versionName of "1.2", for example, gives a label ending in "V1.2".
		settingVersion.setText("当前版本号为:V" + version);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		assignViews();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Ids not listed fall to default and do nothing.
		switch (v.getId()) {
		case R.id.lastButton:
			finish();
			break;
		case R.id.about_us:
			// 关于我们
			intent = new Intent(this, AboutUs.class);
			startActivity(intent);
			break;
		case R.id.version_update:
			// 更新版本号
			getVersion();
			break;
		case R.id.my_message:
			// 我的消息
			intent = new Intent(this, MyMessage.class);
			startActivity(intent);
			break;
		// Logout clears the stored login name and password, the third-party login and the
		// in-memory user id and flags before leaving, so nothing keeps the old session.
		case R.id.exit:
			//清除保存的登陆账号
			SharedPreferences.Editor editor = TheApplication
					.getSharedPreferences().edit();
			editor.putString("loginName", null);
			editor.putString("password", null);
			editor.putString("platform", null);
			editor.putString("uid", null);
			// commit writes synchronously, so the cleared values are stored before the login
			// screen starts.
			editor.commit();
			UserInfo.USER_ID = null;
			UserInfo.USER_IS_VOLUNTEER = false;
			UserInfo.COMPLATE_INFO = false;
			
			//页面跳转
			intent = new Intent(this, LoginAndRegister.class);
			startActivity(intent);
			
			//关闭所有页面
			AllActivitiesHolder.finishAllAct();
			// finish() is called in addition to finishAllAct, so this screen closes whether or not
			// the holder tracks it.
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Reads the installed versionName on the UI thread, then runs the server query on a new thread
	 * so the UI thread is not held while it runs; every UI change from that thread goes through
	 * runOnUiThread.
	 */
	private void getVersion() {

		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The second argument is the fixed string "1", passed alongside the
						// current version.
						JSONObject jsobj = BaseDataService.getVersion(version,
								String.valueOf(1));
						int code = jsobj.getInt("code");
						// The msg field is read but not used; a reply without it still throws
						// JSONException.
						jsobj.getString("msg");

						// Only code 102 leads to the update prompt; any other code, including an
						// error code, shows the up-to-date toast.
						if (code == 102) {
							// url and version are read before switching threads, so a missing
							// field throws JSONException here and ends in the failure toast
							// instead of a prompt.
							final String url = jsobj.getString("url");
							final String newVersion = jsobj.getString("version");
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// UpdateManager is created and called on the UI thread with
									// this activity as its context, receiving the download url and
									// the server's version string.
									UpdateManager um = new UpdateManager(
											Setting.this);
									um.checkUpdateInfo(url, newVersion);
								}
							});

						} else {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(Setting.this,
											"当前已是最新版本！", Toast.LENGTH_SHORT)
											.show();
								}
							});

						}

					} catch (NetConnectionException e1) {
						// Network failures and malformed replies both end in the same failure
						// toast.
						e1.printStackTrace();
						showUpdateError();
					} catch (JSONException e2) {
						e2.printStackTrace();
						showUpdateError();
					}
				}
			}).start();
		} catch (PackageManager.NameNotFoundException e1) {
			// If the package lookup fails, no thread starts and the user sees no message.
			e1.printStackTrace();
		}

	}

	/**
	 * Posts the toast through runOnUiThread so the worker thread in getVersion can report
	 * failures.
	 */
	private void showUpdateError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Setting.this, "检查更新失败，请稍后重试！",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

}
