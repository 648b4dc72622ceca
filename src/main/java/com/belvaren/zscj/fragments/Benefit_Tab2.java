/*
 * Hosts a screen with a back button, a write button that opens BenefitDisclose, an image banner
 * filled from the server, and two tabs whose content fragments live in the child fragment manager
 * under the tags "tab1" and "tab2". onCreateView wires the views through assignViews, starts the
 * banner download on a worker thread and shows the first tab's fragment. The banner list is shared
 * by the adapter, the click listener and the download, which changes it only through a runnable
 * posted to PublicBenefit.sHandler. Switching tabs hides both children and then shows or creates
 * the selected one, so each tab fragment is built once and keeps its state.
 */
package com.belvaren.zscj.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.BannerImgWebShow;
import com.belvaren.zscj.activities.BenefitDisclose;
import com.belvaren.zscj.activities.PublicBenefit;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.Banner.sivin.Banner;
import com.belvaren.zscj.views.Banner.sivin.BannerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Benefit_Tab2 extends Fragment{
    private ImageView mWrite;
    private TabLayout mTabLayout;
    private FragmentManager mFragmentManager;
    /**
     * Reused for each transaction; every beginTransaction call replaces it, so it only refers to
     * the transaction currently being built.
     */
    private FragmentTransaction mTransaction;
    private LinearLayout mLastButton;
    private Banner mBanner;
    /**
     * Raw list of maps read by the keys "img", "title", "linkUrl" and "shareDescription". The same
     * instance is handed to the adapter, so updates clear and refill it rather than assign a new
     * list.
     */
    private List mBannerData;
    /**
     * Must run before onCreateView touches mFragmentManager, because the manager is only set at
     * the end of this method.
     */
    private void assignViews(View view){
        mLastButton = (LinearLayout) view.findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
        mWrite = (ImageView) view.findViewById(R.id.write);
        mWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),BenefitDisclose.class);
                startActivity(intent);
            }
        });
        mBannerData = new ArrayList();
        mBanner = (Banner) view.findViewById(R.id.banner);
        // The banner is half as tall as the screen is wide, for example 1080 pixels wide gives 540
        // pixels tall.
        LinearLayout.LayoutParams ivPictureParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (TheApplication.screenWidth / 2.0f));
        mBanner.setLayoutParams(ivPictureParams);
        mBanner.setOnBannerItemClickListener(new Banner.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes mBannerData directly, so it relies on the banner's item
                // order matching the list order.
                Map map = (Map) mBannerData.get(position);
                String title = (String) map.get("title");
                String shareDescription = (String) map.get("shareDescription");
                String linkUrl = (String) map.get("linkUrl");
                String img = (String) map.get("img");
                // Items with an empty or null link URL are ignored on click; only linked items
                // open the web page.
                if(!TextUtils.isEmpty(linkUrl)){
                    Intent intent = new Intent(getActivity(),BannerImgWebShow.class);
                    intent.putExtra("img",img);
                    intent.putExtra("title",title);
                    intent.putExtra("linkUrl",linkUrl);
                    intent.putExtra("shareDescription",shareDescription);
                    startActivity(intent);
                }
            }
        });
        BannerAdapter bannerAdapter = new BannerAdapter(mBannerData) {
            @Override
            protected void bindTips(TextView tv, Object o) {

            }
            @Override
            public void bindImage(ImageView imageView, Object o) {
                Map map = (Map)o;
                // The stored image path is relative and is prefixed with Define.BASE_IMG_ADDR
                // before loading.
                String imgUrl = Define.BASE_IMG_ADDR + (String) map.get("img");
                ImageLoader.getInstance().displayImage(imgUrl,imageView, Define.getDisplayImageOptions());
            }
        };
        mBanner.setBannerAdapter(bannerAdapter);
        // The banner starts out empty; getBannerData fills the list later and notifies again.
        mBanner.notifiDataHasChanged();

        mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        mTabLayout.addTab(mTabLayout.newTab().setText("最新说说"));
        mTabLayout.addTab(mTabLayout.newTab().setText("我的说说"));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Both tags are hidden first so that only the selected one ends up visible. For
                // example, picking position 1 for the first time hides "tab1" and adds a new
                // MyShuoShuo under "tab2".
                mTransaction = mFragmentManager.beginTransaction();
                Fragment fragment1 = mFragmentManager.findFragmentByTag("tab1");
                if(fragment1 != null && fragment1.isAdded()){
                    mTransaction.hide(fragment1);
                }
                Fragment fragment2 = mFragmentManager.findFragmentByTag("tab2");
                if(fragment2 != null && fragment2.isAdded()){
                    mTransaction.hide(fragment2);
                }
                switch (tab.getPosition()){
                    case 0:
                        Fragment fragment = mFragmentManager.findFragmentByTag("tab1");
                        // A null lookup means the tab was never created in this manager, so it is
                        // added; otherwise the existing instance is shown, and one that is found
                        // but not added is left alone.
                        if(fragment == null){
                            fragment = new NewShuoShuo();
                            mTransaction.add(R.id.container,fragment,"tab1");
                        }else {
                            if(fragment.isAdded()){
                                mTransaction.show(fragment);
                            }
                        }
                        break;
                    case 1:
                        fragment = mFragmentManager.findFragmentByTag("tab2");
                        if(fragment == null){
                            fragment = new MyShuoShuo();
                            mTransaction.add(R.id.container,fragment,"tab2");
                        }else {
                            if(fragment.isAdded()){
                                mTransaction.show(fragment);
                            }
                        }
                        break;
                }
                mTransaction.commit();
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        // The listener only reads this field when a tab is selected later, so setting it after the
        // listener is registered still leaves it ready.
        mFragmentManager = getChildFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_benefit_tab2,container,false);
        assignViews(view);
        getBannerData();
        // A new NewShuoShuo is built on every call but is only used when no "tab1" fragment exists
        // yet.
        Fragment initFragment = new NewShuoShuo();
        mTransaction = mFragmentManager.beginTransaction();
        // This adds the first tab's content by hand, because the tab listener is not called for
        // the initial selection.
        // A restored "tab1" is shown again and a restored "tab2" hidden, as the first tab is selected.
        if(mFragmentManager.findFragmentByTag("tab1") == null){
            mTransaction.add(R.id.container,initFragment,"tab1").commit();
        } else {
            mTransaction.show(mFragmentManager.findFragmentByTag("tab1"));
            if(mFragmentManager.findFragmentByTag("tab2") != null){
                mTransaction.hide(mFragmentManager.findFragmentByTag("tab2"));
            }
            mTransaction.commit();
        }
        return view;
    }

    /**
     * Shows a progress dialog, then fetches the banner list on a new thread. A "code" of 100 means
     * success, and the "results" array is parsed into the list of maps. Every UI change is posted
     * to PublicBenefit.sHandler.
     */
    private void getBannerData(){
        final ProgressDialog mProgressDialog =ProgressDialog.show(getActivity(),"","加载中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getShuoShuoBanner();
                    if(jsobj.getInt("code") == 100){
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing and refilling inside the posted runnable keeps list
                                // changes on the handler's thread, the same thread that then calls
                                // notifiDataHasChanged.
                                mBannerData.clear();
                                mBannerData.addAll(list);
                                mBanner.notifiDataHasChanged();
                            }
                        });
                    }else {
                        // Any code other than 100 only shows a toast and leaves the current banner
                        // untouched.
                        PublicBenefit.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TheApplication.getContext(),"修改头像失败",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (final NetConnectionException e) {
                    PublicBenefit.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"服务器链接异常",Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
                    PublicBenefit.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"Json解析错误",Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }finally {
                    // Runs whether the request succeeds, returns another code or throws, so the
                    // dialog is closed in every case.
                    mProgressDialog.dismiss();
                }
            }
        }).start();
    }
}
