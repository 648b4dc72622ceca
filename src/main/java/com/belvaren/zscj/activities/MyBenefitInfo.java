/*
 * Shows the detail of one benefit item, picked by the "id" string extra. onCreate binds the views
 * and then getListData fetches the item on a background thread through
 * BaseDataService.myBenefitInfo. The response is used only when its code is 100, and each field is
 * taken from the last map in its "results" array. A Runnable posted to handler then fills the text
 * views and up to nine thumbnails, laid out as three rows of three; tapping a thumbnail opens
 * ImagePagerActivity over every image URL. Network and JSON failures post a toast instead.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.utils.net.ImagePagerActivity;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBenefitInfo extends MyBaseActivity {
    private LinearLayout mImageContainer1;
	private LinearLayout mImageContainer2;
	private LinearLayout mImageContainer3;
	private TextView titleInfo;
    private TextView dateInfo;
    private TextView contentInfo;
    private TextView addressInfo;
    /**
     * Image entries, each a map with an "img" key, from the last result. They are written on the
     * worker thread and read later by the posted UI Runnable to place the thumbnails.
     */
    private List imageList;
    /**
     * Full URLs built as Define.BASE_IMG_ADDR plus each "img" value, kept in the same order as
     * imageList. The whole array goes to the pager, so even images beyond the nine thumbnails can
     * be viewed there.
     */
    private String[] mAllImgUrlArray;
    private LinearLayout back;
    private String id;
    /**
     * Created along with the activity, so Runnables posted from the worker thread run on the UI
     * thread, where views may be touched.
     */
    Handler handler=new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mybenefit_info);
        // initView must run first: it reads the id that getListData sends and binds the views that
        // the result is written into.
        initView();
        getListData();

	}

	private void initView() {
        titleInfo = (TextView) findViewById(R.id.benefit_title_info);
        dateInfo = (TextView) findViewById(R.id.benefit_date_info);
        contentInfo = (TextView) findViewById(R.id.benefit_content_info);
        addressInfo = (TextView) findViewById(R.id.address_my_benefit_info);
        mImageContainer1 = (LinearLayout) findViewById(R.id.imageContainerInfo1);
        mImageContainer2 = (LinearLayout) findViewById(R.id.imageContainerInfo2);
        mImageContainer3 = (LinearLayout) findViewById(R.id.imageContainerInfo3);
        back= (LinearLayout) findViewById(R.id.imageBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
		// If the extra is absent, id stays null and is still passed to the request.
		if (getIntent()!=null){
			id=getIntent().getStringExtra("id");
		}
	}
	/**
	 * The request blocks, so it runs on a new Thread, and every view update and toast goes back
	 * through handler.
	 */
	private void getListData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsobj = BaseDataService.myBenefitInfo(id);
					// Any code other than 100 is dropped silently, with no toast, and the views
					// keep their layout defaults.
					if (jsobj.getInt("code") == 100) {
						List list = JsonUtils.parseJsonArray(jsobj
								.getJSONArray("results"));
                        String mTitle = null;
                        String startDate = null;
                        String endTime = null;
                        String introduce = null;
                        String locate = null;
                        // Each pass overwrites the locals and both image fields, so with several
                        // results only the last is shown. With an empty array the loop doesn't run
                        // and the strings stay null.
                        for (int i = 0; i < list.size(); i++) {
                            Map map= (Map) list.get(i);
                            mTitle  = (String) map.get("title");
                            startDate = (String) map.get("startDate");
                            endTime = (String) map.get("endDate");
                            introduce = (String) map.get("introduce");
                            locate = (String) map.get("address");
                            imageList = (List) map.get("imgList");
                            // The array is sized to this result's image count. For example, 4
                            // images give indices 0 to 3, each holding BASE_IMG_ADDR + img.
                            mAllImgUrlArray = new String[imageList.size()];
                            for (int j = 0; j < imageList.size(); j++) {
                                mAllImgUrlArray[j] = Define.BASE_IMG_ADDR + ((Map)imageList.get(j)).get("img");
                            }
                        }
                        // These are copied into final locals so the anonymous Runnable below can
                        // capture them.
                        final String finalMTitle = mTitle;
                        final String finalStartDate = startDate;
                        final String finalEndTime = endTime;
                        final String finalIntroduce = introduce;
                        final String finalLocate = locate;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                titleInfo.setText(finalMTitle);
                                // Start and end dates share one TextView, joined by "至".
                                dateInfo.setText(finalStartDate + "至" + finalEndTime);
                                contentInfo.setText(finalIntroduce);
                                addressInfo.setText(finalLocate);

                                if (imageList != null && imageList.size() != 0) {
                                    // Index i picks row i / 3 and column i % 3; for example, i = 4
                                    // lands in mImageContainer2 at child 1. A row becomes visible
                                    // with its first image, and indices above 8 get no thumbnail.
                                    for (int i = 0; i < imageList.size(); i++) {
                                        ImageView imageView = null;
                                        if (i < 3) {
                                            if (mImageContainer1.getVisibility() == View.GONE) {
                                                mImageContainer1.setVisibility(View.VISIBLE);
                                            }
                                            imageView = (ImageView) mImageContainer1.getChildAt(i % 3);
                                        } else if (i < 6 && i > 2) {
                                            if (mImageContainer2.getVisibility() == View.GONE) {
                                                mImageContainer2.setVisibility(View.VISIBLE);
                                            }
                                            imageView = (ImageView) mImageContainer2.getChildAt(i % 3);
                                        } else if (i < 9 && i > 5) {
                                            if (mImageContainer3.getVisibility() == View.GONE) {
                                                mImageContainer3.setVisibility(View.VISIBLE);
                                            }
                                            imageView = (ImageView) mImageContainer3.getChildAt(i % 3);
                                        }

                                        // imageView stays null when i is 9 or more, or when
                                        // getChildAt finds no child at that column.
                                        if (imageView != null) {
                                            imageView.setVisibility(View.VISIBLE);
                                            String imgPath = Define.BASE_IMG_ADDR + ((Map)imageList.get(i)).get("img");
                                            ImageLoader.getInstance().displayImage(imgPath, imageView, Define.getDisplayImageOptions());
                                            // finalI indexes the full list, which matches the same
                                            // URL's position in mAllImgUrlArray, so the pager
                                            // opens on the tapped picture.
                                            final int finalI = i;
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent toLookBigTitleImg = new Intent(MyBenefitInfo.this,
                                                            ImagePagerActivity.class);
                                                    toLookBigTitleImg.putExtra("image_index",
                                                            finalI);
                                                    toLookBigTitleImg.putExtra(
                                                            "image_urls", mAllImgUrlArray);
                                                    toLookBigTitleImg.putExtra("isLocal", false);
                                                    startActivity(toLookBigTitleImg);
                                                }
                                            });
                                        }

                                    }
                                }

                            }
                        });
						}
				} catch (NetConnectionException e) {
					// Failures are shown only as a toast on the UI thread, using the application
					// context; the views are left unfilled.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "服务器链接异常",
									Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					// A missing "code" or "results" key ends up here as well as a malformed body,
					// because the getInt and getJSONArray calls throw JSONException.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "Json解析错误",
									Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}
			}
		}).start();

	}
}
