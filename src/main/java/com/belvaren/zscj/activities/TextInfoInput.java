/*
 * Edits one profile field chosen by the intent's what extra: nickName and name use the text box,
 * while sex and politicsStatus reuse a two-button radio group relabelled for the field. The value
 * extra pre-fills the control. On confirm, a non-empty answer is returned with RESULT_OK under the
 * result extra; an empty one just closes the screen, which the caller receives as cancelled.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvaren.zscj.R;

public class TextInfoInput extends MyBaseActivity{

	private LinearLayout mLastButton;
	private EditText mInputContent;
	private LinearLayout mChangeShow;
	private TextView mTips;
	private RadioGroup mSelectRadio;
	private RadioButton mYesOrMale, mNoOrFemale;
	private Button mConfirmButton;

	private void assignViews() {
		mLastButton = (LinearLayout) findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextInfoInput.this.finish();
			}
		});
		mInputContent = (EditText) findViewById(R.id.inputContent);
		mChangeShow = (LinearLayout) findViewById(R.id.changeShow);
		mTips = (TextView) findViewById(R.id.tips);
		mSelectRadio = (RadioGroup) findViewById(R.id.selectRadio);
		mYesOrMale = (RadioButton) findViewById(R.id.yesOrMale);
		mNoOrFemale = (RadioButton) findViewById(R.id.noOrFemale);

		mConfirmButton = (Button) findViewById(R.id.confirmButton);
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String result = null;

				// The active control is chosen from visibility and the tip label set in init, not
				// from the what extra, so the tip strings here must match the ones init writes.
				if (mChangeShow.getVisibility() == View.VISIBLE) {
					if (TextUtils.equals(mTips.getText().toString(), "请选择性别")) {
						// For sex, when neither button is checked, result stays null and the
						// screen closes without a result.
						if (mSelectRadio.getCheckedRadioButtonId() == R.id.yesOrMale) {
							result = "男";
						} else if (mSelectRadio.getCheckedRadioButtonId() == R.id.noOrFemale) {
							result = "女";
						}
					} else if (TextUtils.equals(mTips.getText().toString(), "请选择是否是党员")) {
						if (mSelectRadio.getCheckedRadioButtonId() == R.id.yesOrMale) {
							result = "是";
						} else {
							result = "否";
						}
					}
				} else if (mInputContent.getVisibility() == View.VISIBLE) {
					result = mInputContent.getText().toString();
				}
				// An empty text box counts as no answer, the same as null.
				if (TextUtils.isEmpty(result)) {
					TextInfoInput.this.finish();
				} else {
					Intent intent = new Intent();
					intent.putExtra("result", result);
					TextInfoInput.this.setResult(RESULT_OK, intent);
					TextInfoInput.this.finish();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_info_input);

		assignViews();

		init();
	}

	/**
	 * Switching on a String throws NullPointerException when it is null, so every caller must set
	 * the what extra.
	 */
	private void init() {
		// modify what:
		// nickName:昵称
		// name:姓名
		// sex:性别
		// politicsStatus:党员情况
		String modifyWhat = getIntent().getStringExtra("what");

		switch (modifyWhat) {
		case "nickName":
			mChangeShow.setVisibility(View.GONE);
			mInputContent.setHint("请输入昵称");

			String defValue1 = getIntent().getStringExtra("value");
			if (!TextUtils.isEmpty(defValue1)) {
				mInputContent.setText(defValue1);
			}
			break;
		case "name":
			mChangeShow.setVisibility(View.GONE);
			mInputContent.setHint("请输入姓名");

			String defValue2 = getIntent().getStringExtra("value");
			if (!TextUtils.isEmpty(defValue2)) {
				mInputContent.setText(defValue2);
			}
			break;
		case "sex":
			// Hiding the text box while mChangeShow stays visible makes the confirm handler take
			// the radio branch.
			mInputContent.setVisibility(View.GONE);
			mTips.setText("请选择性别");
			mYesOrMale.setText("男");
			mNoOrFemale.setText("女");

			String defValue3 = getIntent().getStringExtra("value");
			if (!TextUtils.isEmpty(defValue3)) {
				// Any stored value other than 男 checks the second button; an empty value leaves
				// both buttons unchecked.
				if(TextUtils.equals("男", defValue3)){
					mSelectRadio.check(R.id.yesOrMale);
				}else{
					mSelectRadio.check(R.id.noOrFemale);
				}
			}

			break;
		case "politicsStatus":
			mInputContent.setVisibility(View.GONE);
			mTips.setText("请选择是否是党员");
			mYesOrMale.setText("是");
			mNoOrFemale.setText("否");

			String defValue4 = getIntent().getStringExtra("value");
			if (!TextUtils.isEmpty(defValue4)) {
				// Any stored value other than 是 checks the second button; an empty value leaves
				// both buttons unchecked.
				if(TextUtils.equals("是", defValue4)){
					mSelectRadio.check(R.id.yesOrMale);
				}else{
					mSelectRadio.check(R.id.noOrFemale);
				}
			}
			
			break;
		// An unknown what leaves the layout as inflated and sets no hint, tip or button labels.
		default:
			break;
		}

	}

}
