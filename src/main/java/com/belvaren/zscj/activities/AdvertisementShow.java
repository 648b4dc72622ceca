/*
 * Shows a timed splash of advertisement images, then logs the user back in from saved credentials
 * and moves on to the main screen. The intent's "adData" list gives the image names, one
 * full-screen page each in a ViewPager. The "adUrl" list gives the link opened when the page at
 * the same index is tapped. A Timer advances the pages every two seconds. After the last page, or
 * when skip is pressed, it picks a login path from SharedPreferences: password login, then
 * third-party platform/uid login, else straight to Main. The network calls run on worker threads
 * and post their results and navigation back to the UI thread.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.AllActivitiesHolder;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告界面
 */
public class AdvertisementShow extends MyBaseActivity
{
    /**
     * Skip control; pressing it runs the same login decision as the timer's last tick and stops
     * the timer.
     */
    private TextView       mSkipButton;
    private ViewPager      mViewPager;
    private LinearLayout   mPointsLayout;

    /**
     * Serves the prebuilt pages in mViews; it is attached while the list is still empty and
     * refreshed once onCreate has filled it.
     */
    private PagerAdapter   mPagerAdapter;
    /**
     * One ImageView per entry of mImgs, in the same order, so a page position indexes mViews,
     * mImgs and mUrls alike.
     */
    private List<View>     mViews;
    private List<String>   mImgs;
    /**
     * Link targets from the "adUrl" extra, matched to pages by index.
     */
    private List<String>   mUrls;

    /**
     * Auto-advance timer; its ticks run on a background thread, and it is cancelled on skip, page
     * tap, the last tick and onDestroy so no later tick can navigate again.
     */
    private Timer          mTimer;

    /**
     * Wires the views, adapter and listeners; must run before onCreate adds pages, because it
     * creates the lists that onCreate fills.
     */
    private void assignViews()
    {
        mUrls = new ArrayList<>();
        if (getIntent() != null)
        {
            mUrls.addAll(getIntent().getStringArrayListExtra("adUrl"));
        }
        mPointsLayout = (LinearLayout) findViewById(R.id.pointsLayout);
        mViews = new ArrayList<View>();
        mImgs = new ArrayList<>();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new PagerAdapter()
        {

            @Override
            public int getCount()
            {
                return mViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position)
            {
                View imageView = mViews.get(position);
                // A tap opens the page's link with mUrls.get(position), so "adUrl" needs at least
                // as many entries as "adData".
                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(AdvertisementShow.this, BannerImgWebShow.class);
                        // Closes this screen and cancels the timer so a pending tick cannot start
                        // a second navigation.
                        intent.putExtra("toMain", true);
                        intent.putExtra("title", "");
                        intent.putExtra("linkUrl", mUrls.get(position));
                        startActivity(intent);
                        AdvertisementShow.this.finish();
                        if (mTimer != null)
                        {
                            mTimer.cancel();
                            mTimer.purge();
                        }
                    }
                });
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                // Removes the same instance that instantiateItem added; the view stays in mViews
                // and is added again if the page comes back.
                container.removeView(mViews.get(position));
            }

        };
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageSelected(int position)
            {
                // Keeps the indicator points in step with swipes as well as timer moves.
                updateIndicatorPoint(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int position)
            {
            }
        });
        mSkipButton = (TextView) findViewById(R.id.skipButton);
        mSkipButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Saved password credentials take priority; the third-party platform/uid pair is
                // tried only when either loginName or password is missing.
                SharedPreferences sp = TheApplication.getSharedPreferences();
                String login_name = sp.getString("loginName", null);
                String password = sp.getString("password", null);
                if (login_name != null && password != null)
                {
                    toLogin(login_name, password);
                }
                else
                {
                    String platform = sp.getString("platform", null);
                    String uid = sp.getString("uid", null);
                    if (!TextUtils.isEmpty(platform) && !TextUtils.isEmpty(uid))
                    {
                        // The third-party path needs both values non-empty, while the password
                        // path only checks for null.
                        sendLoginInfoToWeb(platform, uid, null);
                    }
                    else
                    {
                        goToMain();
                    }

                }
                // Stops the auto-advance so the timer's own last-page branch does not start a
                // second login.
                if (mTimer != null)
                {
                    mTimer.cancel();
                    mTimer.purge();
                }
            }
        });

    }

    /**
     * 向服务器发送第三方登陆信息
     * 
     * @param platform
     * @param uid
     * @param img
     */
    private void sendLoginInfoToWeb(final String platform, final String uid, final String img)
    {
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    JSONObject jsobj = BaseDataService.sendLoginInfo(platform, uid);

                    int code = jsobj.getInt("code");
                    if (code == 100)
                    {
                        // Static user state is set on the worker thread before the UI-thread block
                        // starts Main.
                        UserInfo.USER_ID = (String) jsobj.get("userId");
                        AdvertisementShow.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                SharedPreferences sp = TheApplication.getSharedPreferences();
                                android.content.SharedPreferences.Editor editor = sp.edit();
                                editor.putString("platform", platform);
                                editor.putString("uid", uid);
                                editor.commit();

                                Intent intent = new Intent(AdvertisementShow.this, Main.class);
                                startActivity(intent);
                                // Finishing every held activity after starting Main leaves Main as
                                // the only screen in the stack.
                                AllActivitiesHolder.finishAllAct();
                                AdvertisementShow.this.finish();
                            }
                        });
                    }
                    else
                    {
                        AdvertisementShow.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                goToMain();
                            }
                        });
                    }
                }
                catch (final NetConnectionException e)
                {
                    AdvertisementShow.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            goToMain();
                        }
                    });
                    e.printStackTrace();
                }
                catch (final JSONException e)
                {
                    AdvertisementShow.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                            goToMain();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement);
        // The image loader is set up here, before any displayImage call below.
        Define.initImageLoader(this);
        assignViews();
        Intent intent = getIntent();
        if (intent != null)
        {
            // Builds one full-screen, stretched image page per name; each URL is
            // Define.BASE_IMG_ADDR followed by the name.
            mImgs.addAll(intent.getStringArrayListExtra("adData"));
            for (int i = 0; i < mImgs.size(); ++i)
            {
                ImageView imageView = new ImageView(TheApplication.getContext());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + mImgs.get(i), imageView,
                        Define.getDisplayImageOptions());
                mViews.add(imageView);
            }
            // The adapter was attached while mViews was empty, so it must be told the pages now
            // exist.
            mPagerAdapter.notifyDataSetChanged();

            // Indicator points are added only for two or more images, one per page. Each is 4dp
            // square with 5dp margins on both sides, so neighbours are 10dp apart.
            if (mImgs.size() > 1)
            {
                for (int i = 0; i < mImgs.size(); ++i)
                {
                    ImageView imageView = new ImageView(TheApplication.getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            TheApplication.getPxFromDp(4),
                            TheApplication.getPxFromDp(4));
                    params.leftMargin = TheApplication.getPxFromDp(5);
                    params.rightMargin = TheApplication.getPxFromDp(5);
                    imageView.setLayoutParams(params);
                    imageView.setImageResource(R.drawable.selector_banner_point);
                    mPointsLayout.addView(imageView);
                }
                // Marks the first point, since no page-selected event fires for the initial page.
                updateIndicatorPoint(0);
            }

            // The first tick comes 2000 ms after scheduling and then every 2000 ms. With three
            // images: 2 s shows page 1, 4 s shows page 2, and 6 s starts the login decision.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Ticks arrive on the Timer thread, so the page change and navigation are
                    // posted to the UI thread.
                    AdvertisementShow.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // 翻到下一页，最后一页之后跳转
                            int currentIndex = mViewPager.getCurrentItem();
                            // Only advances while a later page exists, which needs at least two
                            // images, so the indicator points exist whenever it runs.
                            if (currentIndex < mImgs.size() - 1)
                            {
                                ++currentIndex;
                                mViewPager.setCurrentItem(currentIndex, true);
                                updateIndicatorPoint(currentIndex);
                            }
                            else
                            {
                                // Same login priority as the skip button: password credentials,
                                // then a non-empty platform/uid pair, else Main.
                                SharedPreferences sp = TheApplication.getSharedPreferences();
                                String login_name = sp.getString("loginName", null);
                                String password = sp.getString("password", null);
                                if (login_name != null && password != null)
                                {
                                    toLogin(login_name, password);
                                }
                                else
                                {
                                    String platform = sp.getString("platform", null);
                                    String uid = sp.getString("uid", null);
                                    if (!TextUtils.isEmpty(platform) && !TextUtils.isEmpty(uid))
                                    {
                                        sendLoginInfoToWeb(platform, uid, null);
                                    }
                                    else
                                    {
                                        goToMain();
                                    }

                                }
                                // Cancelling here keeps the next tick from repeating the login
                                // decision while the login thread is still running.
                                if (mTimer != null)
                                {
                                    mTimer.cancel();
                                    mTimer.purge();
                                }
                            }
                        }
                    });
                }
            }, 2000, 2000);
        }
    }

    private void goToMain()
    {
        startActivity(new Intent(AdvertisementShow.this, Main.class));
        AdvertisementShow.this.finish();
    }

    @Override
    protected void onDestroy()
    {
        // Stops any remaining ticks so none reach an activity that is being destroyed.
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer.purge();
        }
        super.onDestroy();
    }

    /**
     * 更新标志点颜色
     * 
     * @param position
     */
    private void updateIndicatorPoint(int position)
    {
        for (int i = 0; i < mPointsLayout.getChildCount(); i++)
        {
            mPointsLayout.getChildAt(i).setEnabled(false);
        }
        mPointsLayout.getChildAt(position).setEnabled(true);
    }

    /**
     * 登陆
     * 
     * @param loginName 用户名
     * @param pwd 密码
     */
    private void toLogin(final String loginName, final String pwd)
    {

        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    final JSONObject jsobj = BaseDataService.userLogin(loginName, pwd);
                    final int code = jsobj.getInt("code");
                    if (code == 100)
                    {
                        UserInfo.USER_ID = (String) jsobj.get("userId");

                        // isActor and completeInfo only change state for the values 0 and 1; any
                        // other number leaves the earlier static value in place.
                        int isActor = jsobj.getInt("isActor");
                        if (isActor == 0)
                        {
                            UserInfo.USER_IS_VOLUNTEER = false;
                        }
                        else if (isActor == 1)
                        {
                            UserInfo.USER_IS_VOLUNTEER = true;
                        }
                        int completeInfo = jsobj.getInt("completeInfo");
                        if (completeInfo == 0)
                        {
                            UserInfo.COMPLATE_INFO = false;
                        }
                        else if (completeInfo == 1)
                        {
                            UserInfo.COMPLATE_INFO = true;
                        }
                        AdvertisementShow.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                SharedPreferences sp = TheApplication.getSharedPreferences();
                                android.content.SharedPreferences.Editor editor = sp.edit();
                                editor.putString("loginName", loginName);
                                editor.putString("password", pwd);
                                editor.commit();
                            }
                        });
                    }
                    else
                    {
                        AdvertisementShow.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(TheApplication.getContext(), "用户名或密码错误", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                catch (final NetConnectionException e)
                {
                    AdvertisementShow.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
                catch (final JSONException e)
                {
                    AdvertisementShow.this.runOnUiThread(new Runnable()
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
                    // Runs on success, on a rejected login and on either exception, so this path
                    // always ends on Main.
                    AdvertisementShow.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            goToMain();
                        }
                    });
                }
            }
        }).start();
    }
}
