/*
 * Fetches the about-us text on a worker thread and shows it in a TextView after Html.fromHtml
 * renders its tags. onCreate wires the back arrow to finish and then starts the fetch. A network
 * failure and a JSON failure each post their own toast back to the UI thread. A response whose
 * code is not 100 leaves the text empty and shows no message.
 */
package com.belvaren.zscj.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于我们：显示 aboutUs.do 返回的 results[0].content（可含简单的 HTML 标记）
 */
public class AboutUs extends MyBaseActivity {

    /**
     * Assigned in onCreate before getAboutUs starts the thread, so the runnable posted later
     * always finds it set.
     */
    private TextView mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        ImageView back = (ImageView) findViewById(R.id.last);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mContent = (TextView) findViewById(R.id.content);
        getAboutUs();
    }

    private void getAboutUs() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.aboutUs();
                    if (jsobj.getInt("code") == 100) {
                        // Only the first element of results is read. An empty array throws
                        // JSONException here, which ends in the parse-error toast.
                        final String content = jsobj.getJSONArray("results").getJSONObject(0).getString("content");
                        // Views may only be touched on the UI thread, so the parsed text is handed
                        // back through runOnUiThread. content is final so the inner runnable can
                        // capture it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mContent.setText(Html.fromHtml(content));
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
}
