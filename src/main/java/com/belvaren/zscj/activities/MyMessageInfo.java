/*
 * Shows the full text of one notification. The "messageId" extra from MyMessage is sent to
 * BaseDataService.myMessageInfo, and the "message" field of a code-100 reply is put into the
 * TextView; on failure a toast is shown instead.
 */
package com.belvaren.zscj.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *通知详情
 */
public class MyMessageInfo extends MyBaseActivity {
    private ImageView back;
    private TextView textMyMessage;
    private String messageId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mymessageinfo);
        initView();

    }

    private void initView() {
        textMyMessage = (TextView) findViewById(R.id.myMessageInfo);
        back = (ImageView) findViewById(R.id.messageInfo_last);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // If the extra is absent, getStringExtra gives null, and that null is what
        // getMyMessageInfo receives.
        if (getIntent() != null){
            messageId = getIntent().getStringExtra("messageId");
        }
        // Called after textMyMessage is assigned above, since the worker thread's result is
        // written to it.
        getMyMessageInfo(messageId);
    }

    /**
     * The request runs on a new thread, and the TextView is updated only through runOnUiThread. A
     * code other than 100, or any error caught here, leaves the text blank and shows a short
     * notice to the user.
     */
    private void getMyMessageInfo(final String messageId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = BaseDataService.myMessageInfo(messageId);
                    int code = json.getInt("code");
                    if (code == 100){
                        // getString throws JSONException when "message" is missing, which lands in
                        // the catch below and shows the failure toast.
                        final String messageInfo = json.getString("message");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textMyMessage.setText(messageInfo);
                            }
                        });
                    } else {
                        showLoadFailed();
                    }


                } catch (NetConnectionException e) {
                    e.printStackTrace();
                    showLoadFailed();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showLoadFailed();
                }
            }
        }).start();
    }

    /**
     * Called from the worker thread, so the Toast is built inside runOnUiThread; it uses the
     * activity itself as context rather than TheApplication's.
     */
    private void showLoadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyMessageInfo.this, "通知详情加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
