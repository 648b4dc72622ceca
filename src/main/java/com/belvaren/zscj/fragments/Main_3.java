/*
 * Loads the service categories on a worker thread, builds the screen from them as views created in
 * code, and scrolls to a section when one is requested. onCreateView runs assignViews first, then
 * initData, then init. At that point the list is still empty, so init builds nothing. When a
 * response with code 100 arrives, the handler dismisses the dialog, fills mData, runs init again
 * and then scrollToWhere. A failed load only dismisses the dialog and shows a toast. The static
 * sWhere carries a scroll request from other code, and it is applied either when the fragment is
 * shown again or after a load.
 */
package com.belvaren.zscj.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.FindToShow;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Main_3 extends Fragment implements OnClickListener {
	/**
	 * Container that init appends each title block and item row to. scrollToWhere searches it by
	 * tag.
	 */
	private LinearLayout mParentLayout;
	/**
	 * Raw category list from JsonUtils.parseJsonArray. Each element is cast to a Map read by the
	 * keys serviceCategoryName and serviceList. It is created in assignViews and only changed
	 * inside handler posts.
	 */
	private List mData;
	
	/**
	 * Static and shared by every instance. Other code sets it, and it is read the next time this
	 * fragment is shown or has loaded its data.
	 */
	public static String sWhere=null;
	
	/**
	 * Shown by initData and dismissed by whichever of the success or failure posts runs.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Scrolled by scrollToWhere using the target's getTop, which is measured inside mParentLayout,
	 * the title block's direct parent.
	 */
	private ScrollView mScrollView;
	
	/**
	 * Must run before initData and init, because both use mData and mParentLayout.
	 */
	private void assignViews(View view) {
		mParentLayout = (LinearLayout)view.findViewById(R.id.parentLayout);
		mData = new ArrayList();
		mScrollView = (ScrollView)view.findViewById(R.id.scroller);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main3, container, false);
		assignViews(view);
		// init runs right after this with the empty list assignViews just created, so no category
		// views exist until the load posts its result.
		initData();
		init();
		return view;
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Called when the fragment is hidden or shown rather than recreated. Only showing it
		// applies a pending sWhere.
		if(hidden)
			return;
		scrollToWhere();
	}

	/**
	 * Scrolls to the title block of the section requested through sWhere (each title block is
	 * tagged with its category name), then clears the request. Before the data has loaded the
	 * request is kept; the load calls this again.
	 */
	private void scrollToWhere() {
		// findViewWithTag matches with equals, so sWhere must equal a serviceCategoryName exactly.
		// An unknown name or data not yet built leaves target null, and the request stays set.
		View target = TextUtils.isEmpty(sWhere) ? null : mParentLayout.findViewWithTag(sWhere);
		if (target != null) {
			mScrollView.scrollTo(0, target.getTop());
			sWhere = null;
		}
	}
	/**
	 * Created with the Looper of the thread that constructs the fragment, so posted Runnables run
	 * there and may touch views.
	 */
	Handler mHandler = new Handler();

	private void initData() {
		// The dialog has an empty title and stays up until a success or failure post dismisses it.
		mProgressDialog = ProgressDialog.show(getActivity(), "", "加载中..");
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The request runs off the UI thread. Its result is only applied through
					// mHandler, because views may not be touched from this thread.
					JSONObject json = BaseDataService.getMyService();
					// With a code other than 100, or on an exception, the dialog is dismissed and
					// an error is shown.
					if(json.getInt("code")==100)
					{
						// Parsed on the worker thread, then handed to the UI post as a final
						// local.
						final List list=JsonUtils.parseJsonArray(json.getJSONArray("results"));
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								// A null view means the fragment's view was destroyed before the
								// load finished, so the dialog and layout are left alone.
								if (getView() == null)
									return;
								mProgressDialog.dismiss();
								// clear followed by addAll replaces the contents while keeping the
								// same list object.
								mData.clear();
								mData.addAll(list);
								init();
								// Scrolled once the new views are laid out.
								mParentLayout.post(new Runnable() {
									@Override
									public void run() {
										scrollToWhere();
									}
								});
							}
						});
					} else {
						postLoadFailed();
					}
				} catch (NetConnectionException e) {
					e.printStackTrace();
					postLoadFailed();
				} catch (JSONException e) {
					e.printStackTrace();
					postLoadFailed();
				}
			}
		}).start();
	}

	/**
	 * Shared failure path for a non-100 code and for both exception types. mData and any pending
	 * sWhere are left unchanged.
	 */
	private void postLoadFailed() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (getView() == null)
					return;
				mProgressDialog.dismiss();
				Toast.makeText(getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * For each category it appends one title block, tagged with the category name, followed by its
	 * item rows. Every real item cell opens FindToShow with the item's serviceName as "title" and
	 * its linkUrl as "url".
	 */
	private void init() {
		if(mData!=null)
		{
			for(int i=0;i<mData.size();i++)
			{
				// Each element must be a Map, otherwise the cast throws ClassCastException.
				final Map map = (Map) mData.get(i);
				LinearLayout titleLayout = new LinearLayout(TheApplication.getContext());
				LayoutParams params0 = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				titleLayout.setLayoutParams(params0);
				titleLayout.setBackgroundColor(Color.WHITE);
				titleLayout.setOrientation(LinearLayout.VERTICAL);

				LinearLayout hLayout = new LinearLayout(TheApplication.getContext());
				LayoutParams par = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				hLayout.setLayoutParams(par);
				int padding = TheApplication.getPxFromDp(10);
				hLayout.setPadding(padding, padding, padding, padding);

				// Narrow vertical bar on the left of the title, with the R.drawable.button image
				// stretched by FIT_XY.
				ImageView bar = new ImageView(TheApplication.getContext());
				LayoutParams params1 = new LayoutParams(TheApplication.getPxFromDp(2),
						TheApplication.getPxFromDp(20));
				bar.setLayoutParams(params1);
				bar.setScaleType(ScaleType.FIT_XY);
				bar.setImageResource(R.drawable.button);

				TextView title = new TextView(TheApplication.getContext());
				LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				params2.leftMargin = TheApplication.getPxFromDp(10);
				title.setLayoutParams(params2);
				title.setGravity(Gravity.CENTER);
				title.setTextColor(Color.parseColor("#418DEB"));
				title.setTextSize(15);
				title.setText((String) map.get("serviceCategoryName"));

				hLayout.addView(bar);
				hLayout.addView(title);
				titleLayout.addView(hLayout);

				// A plain TextView used only for its background colour forms the thin rule under
				// the title.
				TextView divider = new TextView(TheApplication.getContext());
				LayoutParams params00 = new LayoutParams(LayoutParams.MATCH_PARENT,
						TheApplication.getPxFromDp(0.5f));
				divider.setLayoutParams(params00);
				divider.setBackgroundColor(Color.parseColor("#DDDDDD"));
				titleLayout.addView(divider);
				
				// The same value as the title text. scrollToWhere finds this block by it.
				titleLayout.setTag(map.get("serviceCategoryName"));
				mParentLayout.addView(titleLayout);
				
				
				// The first category is laid out as a single row; the others in rows of four
				if(i==0)
				{
					// All items of the first category share this one horizontal row. With weight 1
					// each, six items each get a sixth of the width, and their icons are 50dp
					// instead of 30dp.
					LinearLayout singleLayout = new LinearLayout(TheApplication.getContext());
			        LayoutParams par0 = new LayoutParams(LayoutParams.MATCH_PARENT,
			                LayoutParams.WRAP_CONTENT);
			        par0.bottomMargin=TheApplication.getPxFromDp(8);
			        singleLayout.setLayoutParams(par0);
			        int padding0 = TheApplication.getPxFromDp(20);
			        singleLayout.setPadding(padding0, padding0, padding0, padding0);
			        singleLayout.setBackgroundColor(Color.WHITE);
			        singleLayout.setOrientation(LinearLayout.HORIZONTAL);
			        // Each category map must hold a serviceList that is a List.
			        List list=(List) map.get("serviceList");
			        
			        for (int i1 = 0; i1 < list.size(); i1++) {
			            final Map map1 = (Map) list.get(i1);
			            final String url= (String) map1.get("linkUrl");
			            final String tt= (String) map1.get("serviceName");
			            LinearLayout itemLayout = new LinearLayout(TheApplication
			                    .getContext());
			            // tt and url are captured per item, so each cell opens its own link.
			            itemLayout.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent jumpTo=new Intent(getActivity(),FindToShow.class);
								jumpTo.putExtra("title", tt);
								jumpTo.putExtra("url", url);
								startActivity(jumpTo);								
							}
						});
			            // Width 0 with weight 1 splits the row equally. The height matches the
			            // row.
			            LayoutParams par1 = new LayoutParams(0,
			                    LayoutParams.MATCH_PARENT);
			            par1.weight = 1;
			            par1.leftMargin=TheApplication.getPxFromDp(10);
			            par1.rightMargin=TheApplication.getPxFromDp(10);
			            itemLayout.setLayoutParams(par1);
			            itemLayout.setOrientation(LinearLayout.VERTICAL);

			            ImageView img = new ImageView(TheApplication.getContext());
			            LayoutParams params22 = new LayoutParams(
			                    TheApplication.getPxFromDp(50),
			                    TheApplication.getPxFromDp(50));
			            params22.gravity=Gravity.CENTER_HORIZONTAL;
			            img.setLayoutParams(params22);

			            String drawSrc = (String) map1.get("img");
			            // The image address is Define.BASE_IMG_ADDR followed by the item's img
			            // value.
			            ImageLoader.getInstance()
		                .displayImage(Define.BASE_IMG_ADDR + drawSrc, img, Define.getDisplayImageOptions());

			            itemLayout.addView(img);

			            TextView name = new TextView(TheApplication.getContext());
			            LayoutParams params33 = new LayoutParams(
			                    LayoutParams.MATCH_PARENT, 0);
			            params33.topMargin=TheApplication.getPxFromDp(3);
			            params33.weight=1;
			            name.setLayoutParams(params33);
			            name.setGravity(Gravity.CENTER);
			            name.setTextColor(Color.GRAY);
			            name.setTextSize(12);
			            name.setText((String) map1.get("serviceName"));
			            itemLayout.addView(name);

			            singleLayout.addView(itemLayout);
			        }
			        mParentLayout.addView(singleLayout);
				}else {
					List list=(List) map.get("serviceList");
					// Number of rows of four, rounded up. For example, 10 items give 10/4=2 plus 1
					// for the remainder 2, so 3 rows, while 8 items give 2 rows. An empty list
					// gives 0 rows, so only the title appears.
					int singleNums=list.size()/4;
					if(list.size()%4!=0)
						singleNums++;
					for(int i1=0;i1<singleNums;i1++)
					{
				        LinearLayout singleLayout = new LinearLayout(TheApplication.getContext());
				        LayoutParams par0 = new LayoutParams(LayoutParams.MATCH_PARENT,
				                LayoutParams.WRAP_CONTENT);
				        // Only the last row of a category gets the 8dp bottom margin, which
				        // separates categories.
				        if(i1==singleNums-1)
				        {
				        	par0.bottomMargin=TheApplication.getPxFromDp(8);
				        }
				        singleLayout.setLayoutParams(par0);
				        int padding0 = TheApplication.getPxFromDp(20);
				        singleLayout.setPadding(padding0, padding0, padding0, padding0);
				        singleLayout.setBackgroundColor(Color.WHITE);
				        singleLayout.setOrientation(LinearLayout.HORIZONTAL);
				        // Covers slots i1*4 to i1*4+3. The first cell gets only a right margin and
				        // the last cell only a left margin.
				        for (int i2 = (i1*4); i2 < (i1*4)+4; i2++) {
				        	// Empty placeholder keeps the remaining cells of the last row aligned
				        	if(i2>=list.size())
				        	{
					            // The placeholder has weight 1 but no children or click listener.
					            // With 10 items, the third row covers slots 8 to 11, and slots 10
					            // and 11 become placeholders.
					            LinearLayout itemLayout = new LinearLayout(TheApplication
					                    .getContext());
					            
					            LayoutParams par1 = new LayoutParams(0,
					                    LayoutParams.WRAP_CONTENT);
					            par1.weight = 1;
					            if(i2==i1*4)
					            {
					            	par1.rightMargin=TheApplication.getPxFromDp(10);
					            }else if(i2==(i1*4)+3)
					            {
					            	par1.leftMargin=TheApplication.getPxFromDp(10);
					            }else {
						            par1.leftMargin=TheApplication.getPxFromDp(10);
						            par1.rightMargin=TheApplication.getPxFromDp(10);
								}
					            itemLayout.setLayoutParams(par1);
					            itemLayout.setOrientation(LinearLayout.VERTICAL);

					            singleLayout.addView(itemLayout);
				        	}else {
					            // Real cell: 30dp icon, name below it, and the same edge margins
					            // as the placeholder so the columns line up.
					            final Map map1 = (Map) list.get(i2);
					            LinearLayout itemLayout = new LinearLayout(TheApplication
					                    .getContext());
					            final String url= (String) map1.get("linkUrl");
					            final String tt= (String) map1.get("serviceName");
					            itemLayout.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Intent jumpTo=new Intent(getActivity(),FindToShow.class);
										jumpTo.putExtra("title", tt);
										jumpTo.putExtra("url", url);
										startActivity(jumpTo);								
									}
								});
					            LayoutParams par1 = new LayoutParams(0,
					                    LayoutParams.WRAP_CONTENT);
					            par1.weight = 1;
					            if(i2==i1*4)
					            {
					            	par1.rightMargin=TheApplication.getPxFromDp(10);
					            }else if(i2==(i1*4)+3)
					            {
					            	par1.leftMargin=TheApplication.getPxFromDp(10);
					            }else {
						            par1.leftMargin=TheApplication.getPxFromDp(10);
						            par1.rightMargin=TheApplication.getPxFromDp(10);
								}
					            itemLayout.setLayoutParams(par1);
					            itemLayout.setOrientation(LinearLayout.VERTICAL);

					            ImageView img = new ImageView(TheApplication.getContext());
					            LayoutParams params22 = new LayoutParams(
					                    TheApplication.getPxFromDp(30),
					                    TheApplication.getPxFromDp(30));
					            params22.gravity=Gravity.CENTER_HORIZONTAL;
					            img.setLayoutParams(params22);

					            String drawSrc = (String) map1.get("img");
					            ImageLoader.getInstance()
				                .displayImage(Define.BASE_IMG_ADDR + drawSrc, img, Define.getDisplayImageOptions());

					            itemLayout.addView(img);

					            TextView name = new TextView(TheApplication.getContext());
					            LayoutParams params33 = new LayoutParams(
					                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					            params33.topMargin=TheApplication.getPxFromDp(3);
					            name.setLayoutParams(params33);
					            name.setGravity(Gravity.CENTER);
					            name.setTextColor(Color.GRAY);
					            name.setTextSize(12);
					            name.setText((String) map1.get("serviceName"));
					            itemLayout.addView(name);

					            singleLayout.addView(itemLayout);
				        	}					       
				        }
				        mParentLayout.addView(singleLayout);
					}

				}								
			}

		}
	}

	/**
	 * Does nothing. Clicks are handled by the listeners set on each item cell.
	 */
	@Override
	public void onClick(View v) {
	}
}
