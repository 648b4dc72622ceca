/*
 * Changes the signed-in user's password. The button handler requires all three fields to be filled
 * and the two new entries to match before toModifyPwd sends UserInfo.USER_ID, the old password and
 * the new password from a worker thread. Code 100 opens LoginAndRegister and finishes every
 * tracked activity; any other code is reported as a wrong old password.
 */
package com.belvaren.zscj.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.AllActivitiesHolder;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPwd extends MyBaseActivity {
	private LinearLayout mLastButton;

	private EditText mInputOldPwd, mInputNewPwd, mInputPwdAgain;

	private Button mModifyButton;

	private void assignViews() {
		mLastButton = (LinearLayout) findViewById(R.id.lastButton);
		// The back container just finishes this screen without any request.
		mLastButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ModifyPwd.this.finish();
			}
		});

		mInputOldPwd = (EditText) findViewById(R.id.inputOldPwd);
		mInputNewPwd = (EditText) findViewById(R.id.inputNewPwd);
		mInputPwdAgain = (EditText) findViewById(R.id.inputPwdAgain);
		mModifyButton = (Button) findViewById(R.id.modifyButton);
		mModifyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String oldPwd = mInputOldPwd.getText().toString();
				String newPwd = mInputNewPwd.getText().toString();
				String pwdAgain = mInputPwdAgain.getText().toString();
				// The empty check runs first, so the mismatch message appears only when all three
				// fields have text.
				if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)
						|| TextUtils.isEmpty(pwdAgain)) {
					Toast.makeText(ModifyPwd.this, "输入不完整", Toast.LENGTH_SHORT).show();
				} else {
					if (!TextUtils.equals(newPwd, pwdAgain)) {
						Toast.makeText(ModifyPwd.this, "两次新密码输入不一致", Toast.LENGTH_SHORT).show();
					} else {
						toModifyPwd(oldPwd, newPwd);
					}
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_modify_pwd);

		assignViews();

	}

	private void toModifyPwd(final String oldPwd, final String newPwd) {
		// Shown on the UI thread before the worker starts and dismissed in its finally block.
		final ProgressDialog mProgressDialog = ProgressDialog.show(ModifyPwd.this, "",
				"修改中..");
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jsobj = BaseDataService.modifyPwdByOldPwd(
							UserInfo.USER_ID, oldPwd, newPwd);
					int code = jsobj.getInt("code");
					// Every code other than 100 takes the else branch and shows the
					// wrong-old-password toast, whatever the server's actual reason.
					if (code == 100) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(), "修改成功", Toast.LENGTH_SHORT)
										.show();

								// LoginAndRegister is started first; then finishAllAct closes the
								// tracked activities, and finish closes this one.
								Intent intent = new Intent(ModifyPwd.this,
										LoginAndRegister.class);
								ModifyPwd.this.startActivity(intent);
								AllActivitiesHolder.finishAllAct();
								ModifyPwd.this.finish();
							}
						});
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(), "原密码输入不正确", Toast.LENGTH_SHORT)
										.show();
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
					// Runs on every path, including network and parse errors, after the matching
					// toast runnable has been posted.
					mProgressDialog.dismiss();
				}
			}
		}).start();
	}
}
