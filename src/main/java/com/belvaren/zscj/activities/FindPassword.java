/*
 * A password-reset screen where the user enters a phone number, asks for a verification code, then
 * types the code and a new password twice. ifSend makes a six-digit code on the device and keeps
 * it in latestCode, with the target phone in mRealPhone. It builds an MD5 signature over a
 * comma-joined key=value string and sends it from a background thread, then starts a one-second
 * countdown that locks the "get code" view. On confirm, the typed code, the password rules and the
 * phone match are checked in that order before settingNewPwd submits on a worker thread. Worker
 * results come back through runOnUiThread, and onDestroy cancels the countdown timer.
 */
package com.belvaren.zscj.activities;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.utils.net.CheckInternetConnectivity;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.utils.others.MD5;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class FindPassword extends MyBaseActivity implements View.OnClickListener {
    private LinearLayout mLastButton;
    private EditText mInputPhone, mInputCode;
    private EditText mInputNewPwd, mInputPwdAgain;
    private Button mConfirmButton;
    private TextView mGetCode;
    private String versionCode;
    /**
     * Reused for every signature build and emptied with setLength(0) first, so text from an
     * earlier request never carries into the next one.
     */
    private StringBuilder stringBuilder;
    /**
     * latestCode is the code from the most recent send and is null until the first send, so
     * confirming before any send always fails the code check. mRealPhone is the number that code
     * went to, compared again at confirm time.
     */
    private String latestCode, mRealPhone;
    /**
     * Seconds left in the countdown, read and decremented only inside the runnable posted to the
     * UI thread, and reset to COUNT_DOWN_TIME when a countdown ends.
     */
    private int remainTime = COUNT_DOWN_TIME;
    /**
     * Holds the latest countdown timer so onDestroy can stop it.
     */
    private Timer mTimer;

    private void assignViews() {
        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);
        mInputPhone = (EditText) findViewById(R.id.inputPhone);
        mInputCode = (EditText) findViewById(R.id.inputCode);
        mGetCode = (TextView) findViewById(R.id.getCode);
        mGetCode.setOnClickListener(this);
        mInputNewPwd = (EditText) findViewById(R.id.inputNewPwd);
        mInputPwdAgain = (EditText) findViewById(R.id.inputPwdAgain);
        mConfirmButton = (Button) findViewById(R.id.confirmButton);
        mConfirmButton.setOnClickListener(this);
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The int version code is kept as a string because it goes both into the signature text
        // and into the send request as a parameter.
        int version = info.versionCode;
        versionCode = String.valueOf(version);
        stringBuilder = new StringBuilder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd);
        assignViews();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops further ticks from posting text changes to views of an activity
        // that is being torn down.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lastButton:
                finish();
                break;
            case R.id.getCode:
                String phoneNumber = mInputPhone.getText().toString();
                ifSend(phoneNumber);
                break;
            case R.id.confirmButton:
                // The checks are nested, so the first failing one shows its own toast and the rest
                // are skipped: at most one message per tap.
                if (checkVerifyCode()) {
                    if (judgePwd()) {
                        // A code counts only for the number it was sent to. If the user edits the
                        // phone field after requesting a code, confirm is blocked until the
                        // original number is back.
                        if (!TextUtils.equals(mInputPhone.getText().toString(), mRealPhone)) {
                            Toast.makeText(TheApplication.getContext(), "请填写获取到验证码的手机号", Toast.LENGTH_SHORT).show();
                        } else {
                            final String mobile = mInputPhone.getText().toString();
                            // The second password field is used; judgePwd has already proved both
                            // fields are equal.
                            final String newPwd = mInputPwdAgain.getText().toString();
                            settingNewPwd(mobile, newPwd);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void settingNewPwd(final String phone, final String pwd) {
        // The dialog is shown before the worker starts and is dismissed in the finally block, so
        // it closes after success, a network error or a JSON error alike.
        final ProgressDialog mProgressDialog = ProgressDialog.show(this, "", "设置中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a response "code" of 100 counts as success; any other value falls
                    // through with no toast and leaves the screen open.
                    if (BaseDataService.settingNewPwd(phone, pwd).getInt("code") == 100) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FindPassword.this, "设置成功", Toast.LENGTH_SHORT).show();
                                finish();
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

    /**
     * 验证码验证
     */
    private boolean checkVerifyCode() {
        boolean result = false;
        String inputCode = mInputCode.getText().toString();
        // TextUtils.equals compares the strings exactly. If the sent code was "048213" and the
        // user typed "48213", they differ and the toast is shown.
        if (!TextUtils.equals(latestCode, inputCode)) {
            Toast.makeText(TheApplication.getContext(), "验证码不正确", Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 判断新密码输入是否合法
     */
    private boolean judgePwd() {
        boolean result = false;
        String newPwd = mInputNewPwd.getText().toString();
        String againNewPwd = mInputPwdAgain.getText().toString();
        // Length is checked before equality, so "12345" typed into both fields fails here even
        // though the two entries match.
        if (newPwd.length() < 6) {
            Toast.makeText(TheApplication.getContext(), "密码长度不得小于6位", Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.equals(newPwd, againNewPwd)) {
            Toast.makeText(TheApplication.getContext(), "两次新密码输入不一致", Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }


    private boolean ifSend(String phone) {
        boolean result = false;
        // Any non-empty text of 11 or more characters passes, with no digit check. A 10-character
        // entry is rejected; "13800000000" is accepted.
        if (!TextUtils.isEmpty(phone) && phone.length() >= 11) {
            if (!CheckInternetConnectivity.isEnable()) {
                Toast.makeText(TheApplication.getContext(), "网络连接异常,请检查后重试", Toast.LENGTH_SHORT).show();
            } else {
                // Each send replaces the previous code, so only the most recently sent code is
                // accepted at confirm.
                latestCode = createNewVerifyCode();
                mRealPhone = phone;
                /*拼接签名字符串*/
                stringBuilder.setLength(0);
                // Fields are joined in a fixed order as key=value, separated by commas with none
                // after the last. For example, version 12, phone 13800000000 and code 048213 end
                // with "...,version=12,platform=android,mobile=13800000000,code=048213" before
                // hashing.
                stringBuilder.append("appkey=YOUR_APP_KEY,")
                        .append("appsecret=YOUR_APP_SECRET,")
                        .append("version=" + versionCode + ",")
                        .append("platform=android,")
                        .append("mobile=" + phone + ",")
                        .append("code=" + latestCode);
                String signSource = stringBuilder.toString();
                String verCode = MD5.getMD5Str(signSource);
                // The send runs asynchronously and the countdown starts straight away, whatever
                // the server later answers.
                sendVerifyCode(phone, latestCode, verCode);
                changeButtonShow();
                result = true;
            }
        } else {
            Toast.makeText(TheApplication.getContext(), "请输入合法手机号", Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * 生成新的验证码
     */
    private String createNewVerifyCode() {
        // Six draws of nextInt(10) each give one digit from 0 to 9. Leading zeros are kept as
        // text, e.g. "007315", so there are 10^6 possible codes.
        StringBuilder randomCode = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 6; i++) {
            int number = random.nextInt(10);
            randomCode.append(number);
        }
        return randomCode.toString();
    }

    /**
     * 发送验证码
     *
     * @param phone   手机号码
     * @param code    验证码
     * @param verCode 验证码校验码
     */
    private void sendVerifyCode(final String phone, final String code, final String verCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same key, secret, version and platform that went into the signature are
                    // sent next to it, along with the phone and the code.
                    if (BaseDataService.sendVerificationCode(phone, code, verCode,
                            "YOUR_APP_KEY", "YOUR_APP_SECRET", versionCode, "android").getInt("code") == 100) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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
     * Countdown length in seconds before the code can be requested again.
     */
    private static final int COUNT_DOWN_TIME = 60;

    /**
     * 获取验证码后 按钮状态的变化
     */
    private void changeButtonShow() {
        // The view ignores taps until the countdown's final tick makes it clickable again.
        mGetCode.setClickable(false);
        final Timer timer = new Timer();
        mTimer = timer;
        // With no delay and a 1000 ms period, the first tick shows 60 at once. The text then
        // counts down to 0, and the 62nd tick, about 61 s in, restores the label and cancels the
        // timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Decrementing inside the UI runnable keeps every change to remainTime on
                        // the main thread.
                        if (remainTime >= 0) {
                            mGetCode.setText((remainTime--) + "秒后可重新获取");
                        } else {
                            mGetCode.setText("重新获取验证码");
                            remainTime = COUNT_DOWN_TIME;
                            mGetCode.setClickable(true);
                            // This cancels the captured local timer, which ends this countdown's
                            // ticks.
                            timer.cancel();
                        }
                    }
                });
            }
        }, 0, 1000);
    }
}
