/*
 * Lets the user pick a card count with minus and plus, then buys that many cards from the balance
 * in two server calls on a worker thread: order, then pay. The count lives in mNum and is copied
 * into mCardNum on every change. On a successful payment the shared UserInfo.myBalance is updated
 * from the pay response and the page closes. Any other outcome shows a message and stays open with
 * the buy button re-enabled.
 */
package com.belvaren.zscj.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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
 * 购买补签卡：选张数，先下单（placeTheOrder），再用余额支付（buyCarePay）。
 * 由 MySignin 以请求码 1 打开；本页总是以结果码 0（RESULT_CANCELED，不设结果）关闭，
 * MySignin 据此重新读取补签卡张数。余额不足等被服务器拒绝时显示服务器的 msg。
 */
public class BuyRetroactiveCard extends MyBaseActivity implements View.OnClickListener {

    /** 支付方式：余额 */
    private static final String PAY_TYPE_BALANCE = "0";

    /**
     * Starts at 1, and the minus handler never takes it below 1.
     */
    private int mNum = 1;
    private TextView mCardNum;
    private Button mBuy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_retroactive_card);
        ImageView back = (ImageView) findViewById(R.id.last);
        back.setOnClickListener(this);
        TextView balance = (TextView) findViewById(R.id.balance);
        // TextUtils.isEmpty treats null and "" alike, so both show 0元. This is read once in
        // onCreate and is not refreshed while the page is open.
        balance.setText("当前余额：" + (TextUtils.isEmpty(UserInfo.myBalance) ? "0" : UserInfo.myBalance) + "元");
        mCardNum = (TextView) findViewById(R.id.card_num);
        findViewById(R.id.minus).setOnClickListener(this);
        findViewById(R.id.plus).setOnClickListener(this);
        mBuy = (Button) findViewById(R.id.buy);
        mBuy.setOnClickListener(this);
        mCardNum.setText(String.valueOf(mNum));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.last:
                finish();
                break;
            case R.id.minus:
                if (mNum > 1) {
                    mNum--;
                    mCardNum.setText(String.valueOf(mNum));
                }
                break;
            case R.id.plus:
                mNum++;
                mCardNum.setText(String.valueOf(mNum));
                break;
            case R.id.buy:
                buy();
                break;
        }
    }

    private void buy() {
        // Disabled before the thread starts so repeated taps cannot place a second order. It is
        // re-enabled in every outcome because the UI runnable follows the try/catch.
        mBuy.setEnabled(false);
        // Captured on the UI thread before the thread starts, so plus or minus taps during payment
        // do not change the count sent.
        final String num = String.valueOf(mNum);
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "支付中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message;
                boolean paid = false;
                try {
                    // Only the order call carries the count; the pay call gets just the order
                    // number and the pay type.
                    JSONObject order = BaseDataService.placeTheOrder(PAY_TYPE_BALANCE, UserInfo.USER_ID, num);
                    if (order.getInt("code") == 100) {
                        JSONObject payResult = BaseDataService.buyCarePay(order.getString("orderNumber"), PAY_TYPE_BALANCE);
                        // Only code 100 counts as paid. Any other code keeps paid false, and the
                        // server's msg, or 购买失败, becomes the toast.
                        paid = payResult.getInt("code") == 100;
                        // If the pay response has no balance field, optString keeps the old cached
                        // value instead of clearing it.
                        if (paid) {
                            // 余额已扣，更新缓存，"我的"页回到前台时显示新余额
                            UserInfo.myBalance = payResult.optString("balance", UserInfo.myBalance);
                        }
                        message = paid ? "购买成功" : payResult.optString("msg", "购买失败");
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
                // paid is reassigned inside the try, so a final copy is needed for the UI
                // runnable. Finishing only on success keeps the chosen count on screen after a
                // failure.
                final boolean finalPaid = paid;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        mBuy.setEnabled(true);
                        Toast.makeText(TheApplication.getContext(), finalMessage, Toast.LENGTH_SHORT).show();
                        if (finalPaid) {
                            finish();
                        }
                    }
                });
            }
        }).start();
    }
}
