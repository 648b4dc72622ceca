/*
 * Untitled dialog built from the dialog_sign layout, which exposes its message view and lets the
 * caller set the sign button's click handler.
 */
package com.belvaren.zscj.views.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvaren.zscj.R;

/**
 * 每日签到提示框: 一行提示文字和一个签到按钮.
 */
public class MyDialogSign extends Dialog {

    private TextView mTextView;
    private TextView mPositive;

    public MyDialogSign(Context context) {
        super(context);
        // Must precede setContentView, as the platform rejects window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sign);
        mTextView = (TextView) findViewById(R.id.dialog_sign_message);
        mPositive = (TextView) findViewById(R.id.dialog_sign_ok);
    }

    /**
     * 提示文字所在的TextView.
     */
    public TextView getTextView() {
        return mTextView;
    }

    /**
     * 签到按钮的点击事件.
     */
    public void setOnPositiveListener(View.OnClickListener listener) {
        // Only sets the listener; nothing here dismisses the dialog on click.
        mPositive.setOnClickListener(listener);
    }
}
