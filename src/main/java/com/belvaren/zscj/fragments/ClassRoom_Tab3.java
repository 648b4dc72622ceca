/*
 * Shows a curve of study hours above a timeline list of study records, both loaded through
 * BaseDataService for UserInfo.USER_ID. A pull-down sets mPage to 1 and starts two separate
 * threads. init fetches a list of hour values for MyCurveView, and refreshData fetches page 1 of
 * records into mData1. A pull-up raises mPage, and addData appends the next page; loadMoreFailed
 * steps the page back on any failure. Results are applied in runnables posted to
 * ClassRoom.sHandler, and MyBaseAdapter builds each record group in code rather than from a layout
 * file.
 */
package com.belvaren.zscj.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.ClassRoom;
import com.belvaren.zscj.activities.StudyDetailInfo;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.MyCurveView;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.belvaren.zscj.views.pull2refresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassRoom_Tab3 extends Fragment {

    private PullToRefreshLayout mRefresher;
    private PullableListView mListView;
    private MyBaseAdapter mBaseAdapter;
    private List mData;
    /**
     * Record groups shown by MyBaseAdapter; each is a Map holding a date under "shijian" and a
     * "stuffList" of entries.
     */
    private List mData1;
    private MyCurveView mCurveView;
    /**
     * Starts at 1; onRefresh resets it, and onLoadMore raises it before addData reads it.
     */
    private int mPage = 1;

    private void assignViews(View view) {
    	mCurveView = (MyCurveView) view.findViewById(R.id.curveView);
        mRefresher = (PullToRefreshLayout) view.findViewById(R.id.refresher);
        mRefresher.setOnRefreshListener(new RefrashListener());
        mData = new ArrayList();
        mData1=new ArrayList();
        mBaseAdapter = new MyBaseAdapter();
        mListView = (PullableListView) view.findViewById(R.id.listView);
        mListView.setAdapter(mBaseAdapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Runs before any view is built, so it comes ahead of the ImageLoader calls in getView.
    	Define.initImageLoader(getActivity());
        View view = inflater.inflate(R.layout.fragment_classroom_tab3, container, false);
        
        assignViews(view);
        // init is called here directly as well as through autoRefresh; the record list itself is
        // loaded only by refreshData from onRefresh.
        mRefresher.autoRefresh();
        init();
        return view;
    }

    private void init(){
    	new Thread(new Runnable() {
    		//查询曲线图所需数据
            @Override
            public void run() {
            	try {
    				// The curve request depends only on the user id, not on mPage, so load-more
    				// never changes the curve.
    				JSONObject jsobj = BaseDataService.getWeekTime(UserInfo.USER_ID);
    				if(jsobj.getInt("code")==100){
    					final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
    					ClassRoom.sHandler.post(new Runnable() {
    						@Override
    						public void run() {
    							// Each row's "hours" string is parsed to a float in row order, for
    							// example "1.5" becomes 1.5f, so every "hours" value must be a
    							// numeric string.
    							List<Float> points = new ArrayList();
    							for(int i=0;i<list.size();++i){
    								String hours = (String) ((Map)list.get(i)).get("hours");
    								float po = Float.parseFloat(hours);
    								points.add(po);
    							}
    							// The whole point list is handed over each time; points are never
    							// appended.
    							mCurveView.setPointsList(points);
    							mData.clear();
    							mData.addAll(list);
    							mBaseAdapter.notifyDataSetChanged();
    							// refreshData also calls refreshFinish, so the pull-down spinner
    							// does not depend on this request alone.
    							mRefresher.refreshFinish(0);
    						}
    					});
    				}
    			} catch (final NetConnectionException e) {
    				// Network and JSON errors here only show a toast; refreshData's own callbacks
    				// end the refresh state, since it calls refreshFinish on every branch.
    				ClassRoom.sHandler.post(new Runnable() {
    					@Override
    					public void run() {
    						Toast.makeText(TheApplication.getContext(),"服务器链接异常",Toast.LENGTH_SHORT).show();
    					}
    				});
    				e.printStackTrace();
    			} catch (final JSONException e) {
    				ClassRoom.sHandler.post(new Runnable() {
    					@Override
    					public void run() {
    						Toast.makeText(TheApplication.getContext(),"Json解析错误",Toast.LENGTH_SHORT).show();
    					}
    				});
    				e.printStackTrace();
    			}
            }
        }).start();
    }


private void refreshData(){
	new Thread(new Runnable() {
//查询学习记录所需数据
        @Override
        public void run() {
        	try {
				// Same user id as the curve request, with page mPage and a fixed page size of "8".
				JSONObject jsobj = BaseDataService.getStudyRecord(UserInfo.USER_ID, "" + mPage, "8");
				if(jsobj.getInt("code")==100){
					final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
					ClassRoom.sHandler.post(new Runnable() {
						@Override
						public void run() {
							// Clearing first means a pull-down replaces every group loaded by
							// earlier load-mores.
							mData1.clear();
							mData1.addAll(list);
							mBaseAdapter.notifyDataSetChanged();
							// This ends the refresh state started by pull-down.
							mRefresher.refreshFinish(0);
						}
					});
				} else {
					ClassRoom.sHandler.post(new Runnable() {
						@Override
						public void run() {
							mRefresher.refreshFinish(0);
						}
					});
				}
			} catch (final NetConnectionException e) {
				ClassRoom.sHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(TheApplication.getContext(),"服务器链接异常",Toast.LENGTH_SHORT).show();
						mRefresher.refreshFinish(0);
					}
				});
				e.printStackTrace();
			} catch (final JSONException e) {
				ClassRoom.sHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(TheApplication.getContext(),"Json解析错误",Toast.LENGTH_SHORT).show();
						mRefresher.refreshFinish(0);
					}
				});
				e.printStackTrace();
			}
        }
    }).start();
}
	
	/**
	 * mPage has already been raised by onLoadMore before this thread starts and reads it.
	 */
	private void addData(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject jsobj = BaseDataService.getStudyRecord(UserInfo.USER_ID,"" + mPage, "8");
					if(jsobj.getInt("code")==100){
						final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
						ClassRoom.sHandler.post(new Runnable() {
							@Override
							public void run() {
								// The next page's groups are appended after those already shown.
								mData1.addAll(list);
								mBaseAdapter.notifyDataSetChanged();
								mRefresher.loadmoreFinish(0);
							}
						});
					} else {
						// A code other than 100 goes straight to loadMoreFailed, with no toast.
						loadMoreFailed();
					}
				} catch (final NetConnectionException e) {
					ClassRoom.sHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),"服务器链接异常",Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
					// loadMoreFailed is called after the toast is posted, so the two runnables run
					// in that order.
					loadMoreFailed();
				} catch (final JSONException e) {
					ClassRoom.sHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(),"Json解析错误",Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
					loadMoreFailed();
				}
			}
		}).start();
	
}
	/**
	 * Undoes the page increment of a failed load-more and ends the load-more state.
	 */
	private void loadMoreFailed(){
		// Posted, not run directly, because addData calls it from its worker thread.
		ClassRoom.sHandler.post(new Runnable() {
			@Override
			public void run() {
				mPage--;
				mRefresher.loadmoreFinish(0);
			}
		});
	}
    class RefrashListener implements PullToRefreshLayout.OnRefreshListener{
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			// Reset before init and refreshData start, so refreshData requests page 1; the two
			// requests run side by side and either may finish first.
			mPage = 1;
			init();
			refreshData();
		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			// Raised before addData runs: from page 1, a pull-up requests page 2, and
			// loadMoreFailed would set it back to 1.
			mPage++;
			addData();
		}
    }
    private class MyBaseAdapter extends BaseAdapter{
    	//学习记录listview
        @Override
        public int getCount() {
            // The count is the number of date groups in mData1, not the number of single records;
            // one group can hold several cards.
            return mData1.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertview, ViewGroup viewgroup) {
            //一个LinearLayout表示单个listview
        	Map study_info = (Map) mData1.get(i);
            LinearLayout item = new LinearLayout(TheApplication.getContext());
            AbsListView.LayoutParams param0 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            item.setLayoutParams(param0);
            // 15dp of side padding, converted to pixels by getPxFromDp like every size below.
            int padding = TheApplication.getPxFromDp(15);
            item.setPadding(padding,0,padding,0);
            item.setBackgroundColor(Color.WHITE);
            item.setOrientation(LinearLayout.HORIZONTAL);
            
           //左侧的小圆点和线条
           LinearLayout dateLead = new LinearLayout(TheApplication.getContext());
           LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
        		   LinearLayout.LayoutParams.WRAP_CONTENT,
        		   LinearLayout.LayoutParams.MATCH_PARENT);
           dateLead.setLayoutParams(params1);
           dateLead.setOrientation(LinearLayout.VERTICAL);
           // The first row gets only a circle with a 4dp top margin; later rows get a 4dp line and
           // then the circle, so in every row the circle starts 4dp down and the line meets the
           // previous row's line.
           if(i == 0){
           	//小圆点
           	TextView circle = new TextView(TheApplication.getContext());
               LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
            		   TheApplication.getPxFromDp(10),
            		   TheApplication.getPxFromDp(10));
               params3.topMargin = TheApplication.getPxFromDp(4);
               circle.setLayoutParams(params3);
               circle.setBackground(ContextCompat.getDrawable(TheApplication.getContext(),
                       R.drawable.shape_circle));
               dateLead.addView(circle);
           }else{
           	//顶部短线
           	TextView headerline = new TextView(TheApplication.getContext());
               LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
            		   TheApplication.getPxFromDp(0.5f),
            		   TheApplication.getPxFromDp(4));
               // A 0.5dp-wide line with a 5dp left margin spans 5 to 5.5dp, near the middle of the
               // 10dp circle above it.
               params2.leftMargin = TheApplication.getPxFromDp(5);
               headerline.setLayoutParams(params2);
               headerline.setBackgroundColor(Color.parseColor("#418DEB"));
               //小圆点
               TextView circle = new TextView(TheApplication.getContext());
               LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
            		   TheApplication.getPxFromDp(10),
            		   TheApplication.getPxFromDp(10));
               circle.setLayoutParams(params3);
               circle.setBackground(ContextCompat.getDrawable(TheApplication.getContext(),
                       R.drawable.shape_circle));
               dateLead.addView(headerline);
               dateLead.addView(circle);
              
           }
           //下侧长线
           TextView underline = new TextView(TheApplication.getContext());
           // MATCH_PARENT lets the lower line fill the rest of the column's height and run on to
           // the next row's top line.
           LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
        		   TheApplication.getPxFromDp(0.5f),
        		   LinearLayout.LayoutParams.MATCH_PARENT);
           params2.leftMargin = TheApplication.getPxFromDp(5);
           underline.setLayoutParams(params2);
           underline.setBackgroundColor(Color.parseColor("#418DEB"));
           dateLead.addView(underline);
           item.addView(dateLead);
            
           //所有的学习记录
           LinearLayout content = new LinearLayout(TheApplication.getContext());
           LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
        		   LinearLayout.LayoutParams.MATCH_PARENT,
        		   LinearLayout.LayoutParams.WRAP_CONTENT);
           // Places the content column 10dp to the right of the timeline column.
           params3.leftMargin = TheApplication.getPxFromDp(10);
           content.setLayoutParams(params3);
           content.setOrientation(LinearLayout.VERTICAL);
           //内容的日期
           TextView dateText = new TextView(TheApplication.getContext());
           LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
        		   LinearLayout.LayoutParams.WRAP_CONTENT,
        		   LinearLayout.LayoutParams.WRAP_CONTENT);
           dateText.setLayoutParams(params4);
           dateText.setPadding(0,0,0,TheApplication.getPxFromDp(15));
           dateText.setTextSize(16);
           dateText.setTextColor(Color.parseColor("#418DEB"));
           final String date = (String) study_info.get("shijian");
           dateText.setText(date);
           content.addView(dateText);
           //具体的单个学习记录
           final List stuffList = (List) study_info.get("stuffList");
           for(int j = 0; j<stuffList.size();++j){
        	    // Declared final so the click listener below can read this entry's "stuffId" and "title".
        	    final Map list = (Map) stuffList.get(j);
	        	LinearLayout single = new LinearLayout(TheApplication.getContext());
	           
	            LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
	            		LinearLayout.LayoutParams.MATCH_PARENT,
	            		TheApplication.getPxFromDp(80));
	            params5.bottomMargin = TheApplication.getPxFromDp(15);
	            single.setLayoutParams(params5);
	            single.setBackgroundColor(Color.parseColor("#F2F2F2"));
	            single.setOrientation(LinearLayout.HORIZONTAL);
	            single.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),StudyDetailInfo.class);
						// StudyDetailInfo receives the tapped entry's "stuffId" and "title".
						intent.putExtra("stuffId", (String)list.get("stuffId"));
						intent.putExtra("title", (String)list.get("title"));
						getActivity().startActivity(intent);
					}
				});
	           //具体的单个学习记录的图片
	            ImageView icon = new ImageView(TheApplication.getContext());
	            LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(
	            		TheApplication.getPxFromDp(90),
	            		TheApplication.getPxFromDp(80));
	            icon.setLayoutParams(params6);
	            // FIT_XY stretches the image to exactly the 90 by 80dp box, whatever its aspect
	            // ratio.
	            icon.setScaleType(ImageView.ScaleType.FIT_XY);
	            String imgAddr = Define.BASE_IMG_ADDR + list.get("img").toString();
	            ImageLoader.getInstance().
	            	displayImage(imgAddr,icon,Define.getDisplayImageOptions());
	            single.addView(icon);
	            //具体的单个学习记录的内容
	            LinearLayout titleAndTime = new LinearLayout(TheApplication.getContext());
	            LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(
	            		LinearLayout.LayoutParams.MATCH_PARENT,
	            		LinearLayout.LayoutParams.WRAP_CONTENT);
	            titleAndTime.setLayoutParams(params7);
	            titleAndTime.setGravity(Gravity.CENTER_VERTICAL);
	            int titlePadding = TheApplication.getPxFromDp(10);
	            titleAndTime.setPadding(titlePadding,titlePadding,titlePadding,titlePadding);
	            titleAndTime.setOrientation(LinearLayout.VERTICAL);
	            //单个学习记录的标题和时间
	            TextView title = new TextView(TheApplication.getContext());
	            LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(
	            		LinearLayout.LayoutParams.WRAP_CONTENT,
	            		LinearLayout.LayoutParams.WRAP_CONTENT);
	            title.setLayoutParams(params8);
	            title.setTextSize(16);
	            // Titles longer than two lines are cut off at two.
	            title.setMaxLines(2);
	            title.setTextColor(Color.BLACK);
	            final String mTitle = list.get("title").toString();
	            title.setText(mTitle);
	            titleAndTime.addView(title);
	            
	            TextView time = new TextView(TheApplication.getContext());
	            LinearLayout.LayoutParams params9 = new LinearLayout.LayoutParams(
	            		LinearLayout.LayoutParams.WRAP_CONTENT,
	            		LinearLayout.LayoutParams.WRAP_CONTENT);
	            // The time sits at the right of the titleAndTime column, 10dp from its edge.
	            params9.gravity = Gravity.RIGHT;
	            params9.rightMargin = TheApplication.getPxFromDp(10);
	            time.setLayoutParams(params9);
	            time.setTextSize(12);
	            time.setTextColor(Color.GRAY);
	            String mTime = list.get("time").toString();
	            // The raw "time" value gets an "h" added, so "2" shows as "2h".
	            time.setText(mTime + "h");

	            titleAndTime.addView(time);
	            single.addView(titleAndTime);
	            
	            content.addView(single);
           }
           // content is added after dateLead, so the timeline stays on the left of each row.
           item.addView(content);
            return item;
        }
    }
}
