/*
 * Shows the details of one physical item or voucher. The isBase extra decides whether an item id
 * or a voucher id is sent. A background thread fetches the detail JSON through BaseDataService,
 * and the UI thread then fills in the title, the points or card code, the end date, the address,
 * the instructions and up to four images. initView must run before initData because it reads the
 * intent extras that the request and the UI branch depend on. The use-rule row becomes clickable
 * only after a successful load, and network or parse failures show a toast.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.CustomShapeImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class PhysicalBondDetail extends MyBaseActivity {
	private CustomShapeImageView icon;
	private TextView mTitle;
	private TextView mOrderNum;
	private TextView mInstructions;
	private ImageView img1, img2, img3;
	private TextView mEndDate;
	private TextView mAddress;
	/**
	 * Set only when isBase is "0". It is sent as the first argument of getPhysicalDetail, with an
	 * empty second argument.
	 */
	private String physicalClassificationId;
	/**
	 * Set only when isBase is "1". It is sent as the second argument, with an empty first
	 * argument.
	 */
	private String physicalVoucherId;
	/**
	 * Chooses which id is read from the intent, and later which JSON key fills mOrderNum. It is
	 * read on both the loading thread and the UI thread.
	 */
	private String isBase;

	private RelativeLayout relativeUserRule;
	private ImageView back;// 返回按钮
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_physicalbond);
		initView();
		initData();
	}

	private void initView() {
		back = (ImageView) findViewById(R.id.last);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		icon = (CustomShapeImageView) findViewById(R.id.physical_icon);
		mTitle = (TextView) findViewById(R.id.title_physical_bond);
		mOrderNum = (TextView) findViewById(R.id.order_gold_number);
		mInstructions = (TextView) findViewById(R.id.description);
		img1 = (ImageView) findViewById(R.id.image_one);
		img2 = (ImageView) findViewById(R.id.image_two);
		img3 = (ImageView) findViewById(R.id.image_three);
		mEndDate = (TextView) findViewById(R.id.end_date);
		mAddress = (TextView) findViewById(R.id.address_physical);
		// isBase "0" reads the detailId extra and "1" reads voucherId, so only one of the two id
		// fields is filled.
		if (getIntent() != null) {
			isBase = getIntent().getStringExtra("isBase");
			if (isBase.equals("0")) {
				physicalClassificationId = getIntent().getStringExtra(
						"detailId");
			} else if (isBase.equals("1")) {
				physicalVoucherId = getIntent().getStringExtra("voucherId");
			}
		}
		relativeUserRule = (RelativeLayout) findViewById(R.id.user_rule);

	}

	private void initData() {
		// The request runs off the main thread because it does network I/O. Views are touched only
		// inside runOnUiThread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject json = null;
					if (isBase.equals("0")) {
						json = BaseDataService.getPhysicalDetail(
								physicalClassificationId, "");
					} else if (isBase.equals("1")) {
						json = BaseDataService.getPhysicalDetail("",
								physicalVoucherId);
					}
					// Only code 100 fills the screen. A missing key makes getString throw
					// JSONException, which ends in the load-error toast.
					if (json.getInt("code") == 100) {
						final String name = json.getString("physcialName");
						final String address = json.getString("address");
						final String instructions = json
								.getString("instructions");
						final String endDate = json.getString("endDate");
						final String merchantsImg = json
								.getString("merchantsImg");
						final String itemIcon = json.getString("itemIcon");
						final String userRule = json.getString("useDirections");
						// A final reference lets the UI runnable read integral or cardNumber
						// there, depending on isBase.
						final JSONObject finalJson = json;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mTitle.setText(name);
								// Branch "0" shows the value with the points suffix, and branch
								// "1" adds the card-code label in front. A missing key is only
								// logged, and the text is left as it was.
								if (isBase.equals("0")) {
									try {
										String orderNum = finalJson.getString("integral");
										mOrderNum.setText(orderNum + "积分");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else if (isBase.equals("1")) {
									try {
										String orderNum = finalJson.getString("cardNumber");
										mOrderNum.setText("实物券码："+orderNum);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								mEndDate.setText(endDate);
								mAddress.setText(address);
								mInstructions.setText(instructions);
								// A merchantsImg value of the text "null" skips loading the
								// merchant icon.
								if (!merchantsImg.equals("null")) {
									ImageLoader.getInstance().displayImage(
											Define.BASE_IMG_ADDR + merchantsImg, icon,
											Define.getDisplayImageOptions());
								}
								// itemIcon is a comma-separated list of image names, and the first
								// three go to img1 to img3 in order. For example, "a.jpg,b.jpg"
								// fills img1 and img2 and leaves img3 untouched. Any names after
								// the third are ignored.
								String[] imgNames = itemIcon.split(",");
								if (imgNames.length > 0) {
									ImageLoader.getInstance().displayImage(
											Define.BASE_IMG_ADDR + imgNames[0], img1,
											Define.getDisplayImageOptions());
								}
								if (imgNames.length > 1) {
									ImageLoader.getInstance().displayImage(
											Define.BASE_IMG_ADDR + imgNames[1], img2,
											Define.getDisplayImageOptions());
								}
								if (imgNames.length > 2) {
									ImageLoader.getInstance().displayImage(
											Define.BASE_IMG_ADDR + imgNames[2], img3,
											Define.getDisplayImageOptions());
								}
								// UseRule receives the useDirections text under the Rule extra.
								relativeUserRule
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												Intent intent = new Intent(PhysicalBondDetail.this,UseRule.class);
												intent.putExtra("Rule", userRule);
												startActivity(intent);
											}
										});
							}
						});
					}
				} catch (NetConnectionException e) {
					e.printStackTrace();
					showLoadError();
				} catch (JSONException e) {
					e.printStackTrace();
					showLoadError();
				}
			}
		}).start();
	}

	/**
	 * Posts the toast to the UI thread because it is called from the loading thread.
	 */
	private void showLoadError() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(PhysicalBondDetail.this, "加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
	}

}
