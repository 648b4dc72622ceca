/*
 * Takes comment text and posts it either to a news item or to a moment, chosen from the intent
 * extras. The send button is enabled only while the input is non-empty. Sending shows a dialog and
 * calls the matching service on a worker thread. On code 100, a moment comment shows a toast and
 * closes. A news comment returns the server's commentId and the text to the caller as RESULT_OK.
 * Other codes only dismiss the dialog, and the screen stays open.
 */
package com.belvaren.zscj.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentContentInput extends MyBaseActivity implements View.OnClickListener
{
    private LinearLayout mLastButton;
    private Button mSendComment;
    private EditText mInputContent; // 评论输入框
    /**
     * Stays null when neither extra is a non-empty string.
     */
    private String mId; // newsId / momentId
    /**
     * An int field defaults to 0, so with neither id present a send still takes the news path,
     * with mId null.
     */
    private int mFlag; // 0代表newsId、1代表momentId

    private void assignViews()
    {
        mLastButton = (LinearLayout)findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);
        mSendComment = (Button)findViewById(R.id.sendComment);
        mSendComment.setOnClickListener(this);
        mInputContent = (EditText)findViewById(R.id.inputContent);
        mInputContent.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // isEmpty treats whitespace-only text as non-empty, so it enables sending.
                if (TextUtils.isEmpty(s))
                {
                    // This runs only after the text changes; the button's state before the first
                    // edit comes from the layout.
                    mSendComment.setEnabled(false);
                }
                else
                {
                    mSendComment.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_input);
        assignViews();
        if (getIntent() != null)
        {
            String momentId = getIntent().getStringExtra("momentId");
            String newsId = getIntent().getStringExtra("newsId");
            // momentId is checked first, so if both extras are present the comment goes to the
            // moment.
            if (!TextUtils.isEmpty(momentId))
            {
                mId = momentId;
                mFlag = 1;
            }
            else if (!TextUtils.isEmpty(newsId))
            {
                mId = newsId;
                mFlag = 0;
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.lastButton:
            {
                CommentContentInput.this.finish();
                break;
            }
            case R.id.sendComment:
            {
                // Dispatches on mFlag, which onCreate set from whichever extra was present.
                if (mFlag == 0)
                {
                    sendNewsComment();
                }
                else if (mFlag == 1)
                {
                    sendMomentComment();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Posts the text as a comment on the moment mId. On success it shows a review notice and
     * closes without returning a result.
     */
    private void sendMomentComment()
    {
        final ProgressDialog mProgressDialog = ProgressDialog.show(CommentContentInput.this, "", "发表中..");
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // The text is read from the worker thread at the moment of sending.
                    JSONObject jsobj =
                        BaseDataService.sendMomentComment(UserInfo.USER_ID, mId, mInputContent.getText().toString());
                    int result = jsobj.getInt("code");
                    if (result == 100)
                    {
                        // getString throws JSONException when "commentId" is absent, which sends
                        // even a code-100 reply to the parse-error toast.
                        String commentId = jsobj.getString("commentId"); // 获得服务器产生的commentId
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(TheApplication.getContext(), "评论发表成功，审核通过后显示", Toast.LENGTH_SHORT).show();
                                CommentContentInput.this.finish();
                            }
                        });
                    }
                }
                catch (final NetConnectionException e)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
                finally
                {
                    // Runs on every path, including other codes and exceptions, so the dialog
                    // always closes.
                    mProgressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Posts the text as a comment on the news item mId and hands the result back to the caller
     * instead of showing a toast.
     */
    private void sendNewsComment()
    {
        final ProgressDialog mProgressDialog = ProgressDialog.show(CommentContentInput.this, "", "发布中..");
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    JSONObject jsobj =
                        BaseDataService.sendNewsComment(UserInfo.USER_ID, mId, mInputContent.getText().toString());
                    int result = jsobj.getInt("code");
                    if (result == 100)
                    {
                        // Final so the UI-thread block can put it into the result intent.
                        final String commentId = jsobj.getString("commentId"); // 获得服务器产生的commentId
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Intent intent = new Intent();
                                intent.putExtra("commentId", commentId);
                                // Read again on the UI thread, so the caller gets the text in the
                                // box when the screen finishes.
                                intent.putExtra("content", mInputContent.getText().toString());
                                CommentContentInput.this.setResult(RESULT_OK, intent);
                                CommentContentInput.this.finish();
                            }
                        });
                    }
                }
                catch (final NetConnectionException e)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
                finally
                {
                    // Also dismissed when the code is not 100; in that case the screen stays open
                    // and shows no message.
                    mProgressDialog.dismiss();
                }
            }
        }).start();
    }
}
