/*
 * Takes a tip amount from a preset button or typed input and pays it from the balance for the news
 * item passed in the newId extra. Presets only fill the amount box. pay validates the amount, then
 * a worker thread places the order and pays it, while the button stays disabled and a progress
 * dialog stays up until the UI thread gets the outcome. On success the shared UserInfo.myBalance
 * is refreshed from the pay response, the result is set to RESULT_PAID and the page closes.
 */
package com.belvaren.zscj.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打赏文章：选或填金额，先下单（admireOrder），再用余额支付（admirePay）。
 * 由 NewsDetailInfo 以 startActivityForResult(…, 0) 打开，extra "newId" 为新闻 id；
 * 支付成功以结果码 1 返回，直接返回时为 0（RESULT_CANCELED），两者都会让 NewsDetailInfo 刷新打赏列表。
 * 余额不足等被服务器拒绝时，显示服务器的 msg，留在本页。
 */
public class Gratuity extends MyBaseActivity implements View.OnClickListener {

    /** 支付方式：余额 */
    private static final String PAY_TYPE_BALANCE = "0";
    /** 打赏成功的结果码 */
    public static final int RESULT_PAID = 1;

    /**
     * getStringExtra returns null when the extra is absent. The value is passed on to admireOrder
     * as it is.
     */
    private String mNewsId;
    private EditText mMoney;
    private Button mPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gratuity);
        mNewsId = getIntent().getStringExtra("newId");

        ImageView back = (ImageView) findViewById(R.id.last);
        back.setOnClickListener(this);
        TextView balance = (TextView) findViewById(R.id.balance);
        balance.setText("当前余额：" + (TextUtils.isEmpty(UserInfo.myBalance) ? "0" : UserInfo.myBalance) + "元");
        mMoney = (EditText) findViewById(R.id.money);
        findViewById(R.id.money1).setOnClickListener(this);
        findViewById(R.id.money2).setOnClickListener(this);
        findViewById(R.id.money5).setOnClickListener(this);
        findViewById(R.id.money10).setOnClickListener(this);
        mPay = (Button) findViewById(R.id.pay);
        mPay.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.last:
                finish();
                break;
            case R.id.money1:
            case R.id.money2:
            case R.id.money5:
            case R.id.money10:
                // 按钮文字形如"5元"，去掉单位后填入金额框
                String text = ((TextView) v).getText().toString();
                // For example "10元" becomes "10". setSelection puts the cursor after it so further
                // typing appends.
                mMoney.setText(text.replace("元", ""));
                mMoney.setSelection(mMoney.getText().length());
                break;
            case R.id.pay:
                // Same rule as a typed amount: unparsable or non-positive input, such as "" or
                // "0", gets the prompt. The trimmed text, not the double, is what gets sent.
                String money = mMoney.getText().toString().trim();
                double value;
                try {
                    value = Double.parseDouble(money);
                } catch (NumberFormatException e) {
                    value = 0;
                }
                if (value <= 0) {
                    Toast.makeText(TheApplication.getContext(), "请输入打赏金额", Toast.LENGTH_SHORT).show();
                    return;
                }
                pay(money);
                break;
        }
    }

    private void pay(final String money) {
        // Disabled before the thread starts so repeated taps cannot place a second order. It is
        // re-enabled in every outcome because the UI runnable follows the try/catch.
        mPay.setEnabled(false);
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "支付中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message;
                boolean paid = false;
                try {
                    // mNewsId is read on the worker thread. It is set once in onCreate, before any
                    // click can happen.
                    JSONObject order = BaseDataService.admireOrder(UserInfo.USER_ID, PAY_TYPE_BALANCE, mNewsId, money);
                    if (order.getInt("code") == 100) {
                        JSONObject payResult = BaseDataService.admirePay(order.getString("orderNumber"), PAY_TYPE_BALANCE);
                        // Only code 100 on the pay response counts as paid. Any other code shows
                        // the server's msg, or 打赏失败, and the page stays open.
                        paid = payResult.getInt("code") == 100;
                        // If the pay response has no balance field, optString keeps the old cached
                        // value.
                        if (paid) {
                            // 余额已扣，更新缓存，"我的"页回到前台时显示新余额
                            UserInfo.myBalance = payResult.optString("balance", UserInfo.myBalance);
                        }
                        message = paid ? "打赏成功" : payResult.optString("msg", "打赏失败");
                    } else {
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
                // paid and message are reassigned inside the try, so final copies are needed to
                // hand them to the UI runnable.
                final boolean finalPaid = paid;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        mPay.setEnabled(true);
                        Toast.makeText(TheApplication.getContext(), finalMessage, Toast.LENGTH_SHORT).show();
                        if (finalPaid) {
                            // Set before finish so the caller receives RESULT_PAID. Failures leave
                            // the result unset.
                            setResult(RESULT_PAID);
                            finish();
                        }
                    }
                });
            }
        }).start();
    }
}
