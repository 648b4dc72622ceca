/*
 * Shows one study item, either a web page or a video thumbnail that opens the player, and reports
 * how long the user stayed on it. onCreate stamps the start time and reads stuffId and title from
 * the intent. It then fetches the item on a worker thread and posts the view switch through a
 * Handler made on the UI thread. Leaving through the back row or the system back key stamps the
 * end time, computes the elapsed hours and sends them with both timestamps from another worker
 * thread.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyDetailInfo extends MyBaseActivity
{
	private ImageView backIcon;
	private TextView studyTitle;
	private String stuffId;
	private WebView webViewStudy;
	private LinearLayout back;
	private ScrollView scrollView;
	private FrameLayout frameLayout;
	private String timeStart;  //视频开始时间
	private String timeEnd;    //视频结束时间
	/**
	 * curDate holds the moment onCreate ran and curDate1 the moment of leaving; their difference
	 * gives the reported duration.
	 */
	private Date curDate;
	private Date curDate1;

	/**
	 * Created as a field while the activity is constructed on the UI thread, so Runnables posted
	 * to it from worker threads run on the UI thread.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.study_detail_info);
		
		// Formatted in the device's default time zone with a 24-hour clock.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        curDate = new Date(System.currentTimeMillis());                           //获取当前时间
        timeStart = formatter.format(curDate); 
		
		// initView must come first: it reads stuffId from the intent, and the fetch thread started
		// by getDetailStudy uses that value.
		initView();
		getDetailStudy();
	}


	private void initView()
	{
		webViewStudy = (WebView) findViewById(R.id.webStudy);
		backIcon = (ImageView) findViewById(R.id.icon);
		scrollView = (ScrollView) findViewById(R.id.study_scroll);
		frameLayout = (FrameLayout) findViewById(R.id.a);
		studyTitle = (TextView) findViewById(R.id.study_detail_title);

		back = (LinearLayout) findViewById(R.id.lastButton);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{	
				   SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		           curDate1 = new Date(System.currentTimeMillis());                           //获取当前时间
		           timeEnd = formatter1.format(curDate1); 
		           
		           // Duration in fractional hours: 90 minutes is 5,400,000 ms, which divided by
		           // 3,600,000 gives 1.5, sent as the string "1.5".
		           long diff=curDate1.getTime()-curDate.getTime();    
		           double diff1 = diff/(1000.0*60*60);
		           String time = String.valueOf(diff1);
		            
		           // The upload runs on its own thread, so finish() does not wait for it.
		           getCommitStudy(time);  //时长 + 开始时间 + 结束时间
				   finish();
			}
		});

		if(getIntent() != null)
		{
			stuffId = getIntent().getStringExtra("stuffId");
			String title = getIntent().getStringExtra("title");
			studyTitle.setText(title);
		}
	}

	/**
	 * Fetches the item by stuffId; code 100 means success, and any other code shows the error
	 * toast.
	 */
	private void getDetailStudy()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject jsobj = BaseDataService.getStudyDetails(stuffId);
					int code = jsobj.getInt("code");
					if (code == 100)
					{
						List<Map<String, Object>> list = null;
						JSONArray msg = jsobj.getJSONArray("results");
						list = JsonUtils.parseJsonArray(msg);
						String content = null, img = null;
						int type = 0;
						// Each pass overwrites content, type and img, so only the last result is
						// displayed; with an empty array type stays 0 and neither branch below
						// changes the view.
						for(int i = 0; i < list.size(); i++){
							Map<String, Object> temp = list.get(i);
							 content = temp.get("content").toString();                // 文本或视频地址
							 type = Integer.parseInt(temp.get("type").toString());  //文本或视频地址的区分标记
							 img = temp.get("Img").toString();                   //视频预览图
						}
						final int finalType = type;
						final String finalContent = content;
						final String finalImg = img;
						handler.post(new Runnable()
						{
							@Override
							public void run() 
							{
								// Type 1: content is a path under BASE_IMG_ADDR loaded into the
								// WebView, and the scroll area replaces the video frame.
								if(finalType == 1)  //如果是文本
								{
									scrollView.setVisibility(View.VISIBLE);
									frameLayout.setVisibility(View.GONE);
									webViewStudy.loadUrl(Define.BASE_IMG_ADDR + finalContent);
									webViewStudy.setWebViewClient(new WebViewClient()
									{
										@Override
										public boolean shouldOverrideUrlLoading(WebView view,
												String url) {
											// Loading the url here and returning true keeps link
											// navigation inside this WebView instead of handing it
											// to another app.
											webViewStudy.loadUrl(url);
											return true;
										}

									});
								}
								else if(finalType == 2)  //如果是视频
								{
									// Type 2: only the preview image loads now; tapping it opens
									// ShowVideo with the full URL and isUrl true, so the player
									// parses it as a URI.
									scrollView.setVisibility(View.GONE);
									frameLayout.setVisibility(View.VISIBLE);
									ImageLoader
											.getInstance()
											.displayImage(Define.BASE_IMG_ADDR + finalImg, backIcon, Define.getDisplayImageOptions());

									backIcon.setOnClickListener(new View.OnClickListener()
									{

										@Override
										public void onClick(View view) 
										{
											// 跳转到视频播放界面
											Intent intent = new Intent(StudyDetailInfo.this, ShowVideo.class);
											intent.putExtra("videoPath", Define.BASE_IMG_ADDR + finalContent);
											intent.putExtra("isUrl", true);
											intent.putExtra("type", "1");
											startActivity(intent);
										}
									});
								}
							}
						});
					} 
					else
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(StudyDetailInfo.this, "课件文件出错！", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				catch (NetConnectionException e)
				{
					e.printStackTrace();
					// Errors are reported through showLoadError, which posts the toast via the
					// Handler because this code runs on the worker thread.
					showLoadError("网络连接失败，请稍后重试！");
				}
				catch (JSONException e2)
				{
					e2.printStackTrace();
					showLoadError("课件文件出错！");
				}

			}
		}).start();
	}
	
	
	
	private void showLoadError(final String text)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(StudyDetailInfo.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Sends stuffId, the user id, the duration in hours, then the end and start timestamps, in the
	 * order getCommitStudy takes them. Failures are only logged, and the screen shows nothing.
	 */
	private void getCommitStudy(final String time)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					JSONObject json = BaseDataService.getCommitStudy(stuffId,UserInfo.USER_ID,time,timeEnd,timeStart);
					int code = json.getInt("code");
					if(code == 100)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
							}
						});
					}
				} 
				catch (NetConnectionException e)
				{
					e.printStackTrace();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}).start();
		
	}

	@Override
	public void onBackPressed() {
		// The system back key finishes through super first and then still records the end time and
		// starts the upload, so the report is sent just as with the back row.
		super.onBackPressed();
		
		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        curDate1 = new Date(System.currentTimeMillis());                           //获取当前时间
        timeEnd = formatter2.format(curDate1); 
        
        long diff=curDate1.getTime()-curDate.getTime();    
        double diff1 = diff/(1000.0*60*60);
        String time1 = String.valueOf(diff1);
        
        getCommitStudy(time1);  //时长 + 开始时间 + 结束时间
	}
}
