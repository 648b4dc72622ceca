/*
 * Shows the cached balance at once, then refreshes it from the server, and lets the user recharge
 * by placing an order and handing it to Payment.pay. onCreate draws UserInfo.myBalance first so
 * the figure is not blank, then getBalance overwrites that shared static and redraws. recharge
 * runs the order and payment on a worker thread while the button is disabled and a progress dialog
 * is up. Back on the UI thread it dismisses the dialog, re-enables the button, shows a toast and
 * calls getBalance again whatever the outcome. The entered text, not the parsed double, is what
 * gets sent as the amount.
 */
package com.belvaren.zscj.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.billing.Payment;
import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的余额：显示当前余额（getPersonalInfo 的 balance），"明细"打开 DetailBalance，
 * 充值先下单（balanceRecharge），再交给第三方支付（支付宝 "1" / 微信 "2"）；未付成功时余额不变。
 * 由 Main_5 以请求码 1 打开；本页不设结果（RESULT_CANCELED = 0），Main_5 据此刷新余额。
 */
public class Balance extends MyBaseActivity implements View.OnClickListener {

    private TextView mBalance;
    private EditText mRechargeMoney;
    private RadioGroup mPayType;
    private Button mRecharge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        ImageView back = (ImageView) findViewById(R.id.last);
        back.setOnClickListener(this);
        findViewById(R.id.detail).setOnClickListener(this);
        mBalance = (TextView) findViewById(R.id.balance);
        mRechargeMoney = (EditText) findViewById(R.id.recharge_money);
        mPayType = (RadioGroup) findViewById(R.id.pay_type);
        mRecharge = (Button) findViewById(R.id.recharge);
        mRecharge.setOnClickListener(this);
        showBalance();
        getBalance();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.last:
                finish();
                break;
            case R.id.detail:
                startActivity(new Intent(this, DetailBalance.class));
                break;
            case R.id.recharge:
                // Empty input and unparsable text both fall to value 0, so "", "abc", "0" and "-5"
                // all get the same prompt. "12.5" passes, and the trimmed string "12.5" is what is
                // sent.
                String money = mRechargeMoney.getText().toString().trim();
                double value;
                try {
                    value = Double.parseDouble(money);
                } catch (NumberFormatException e) {
                    value = 0;
                }
                if (value <= 0) {
                    Toast.makeText(TheApplication.getContext(), "请输入充值金额", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Any checked id other than pay_wechat, including no selection (-1), maps to "1".
                String payType = mPayType.getCheckedRadioButtonId() == R.id.pay_wechat ? "2" : "1";
                recharge(payType, money);
                break;
        }
    }

    /**
     * A null cache, as before the first fetch, displays as 0元.
     */
    private void showBalance() {
        mBalance.setText((UserInfo.myBalance == null ? "0" : UserInfo.myBalance) + "元");
    }

    /** 从服务器读取最新余额 */
    private void getBalance() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the UI thread and writes the shared UserInfo.myBalance, which
                    // BuyRetroactiveCard and Gratuity also read and overwrite. Failures are only
                    // logged, so the previous figure stays on screen.
                    JSONObject json = BaseDataService.getPersonalInfo(UserInfo.USER_ID);
                    if (json.getInt("code") == 100) {
                        // get(...).toString() accepts balance as either a JSON number or a string;
                        // for example 35.5 becomes "35.5".
                        UserInfo.myBalance = json.getJSONArray("results").getJSONObject(0).get("balance").toString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showBalance();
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
    }

    private void recharge(final String payType, final String money) {
        // Disabled before the thread starts so a second tap cannot place another order. It is
        // re-enabled in every outcome because the UI runnable is posted after the try/catch.
        mRecharge.setEnabled(false);
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "下单中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message;
                boolean paid = false;
                try {
                    JSONObject order = BaseDataService.balanceRecharge(UserInfo.USER_ID, payType, money);
                    if (order.getInt("code") == 100) {
                        // Called on the worker thread with the order number the server returned.
                        // Its boolean only chooses the toast text; the figure shown comes from the
                        // later getBalance.
                        paid = Payment.pay(Balance.this, payType, order.getString("orderNumber"), money);
                        message = paid ? "支付完成" : "支付未完成，余额未变";
                    } else {
                        // optString falls back to 下单失败 when the response carries no msg.
                        message = order.optString("msg", "下单失败");
                    }
                } catch (NetConnectionException e) {
                    e.printStackTrace();
                    message = "服务器链接异常";
                } catch (JSONException e) {
                    e.printStackTrace();
                    message = "Json解析错误";
                }
                final String finalMessage = message;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        mRecharge.setEnabled(true);
                        Toast.makeText(TheApplication.getContext(), finalMessage, Toast.LENGTH_SHORT).show();
                        // 余额以服务器为准，付没付成都重新读取
                        getBalance();
                    }
                });
            }
        }).start();
    }
}
