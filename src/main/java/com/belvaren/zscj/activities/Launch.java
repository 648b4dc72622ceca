/*
 * Launch screen that decides where the app goes next. onCreate sets up the image loader, stores
 * the screen size and starts a 1.5-second timer; when it fires, getAdvertisementData runs. If the
 * server returns ads, their image and link lists are passed to AdvertisementShow. Otherwise
 * enterWithoutAd tries the saved login: a stored name and password go to toLogin, a stored
 * platform and uid go to sendLoginInfoToWeb, and with neither the app goes straight to Main. Each
 * network call runs on its own thread and posts back with runOnUiThread, and login results are
 * written to UserInfo static fields and SharedPreferences. Separately, when UserInfo.dataType is
 * "3", BenefitInfo opens after 5 seconds.
 */
package com.belvaren.zscj.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.AllActivitiesHolder;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页面
 */
public class Launch extends MyBaseActivity {

    /**
     * 广告图片数据
     */
    private List<String> mAdImgData;
    /**
     * 广告URL数据
     */
    private List<String> mAdUrlData;
    /**
     * Created in onCreate on the main thread, so its delayed runnable runs on the UI thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // Both lists are created as ArrayList, which the casts in getAdvertisementData depend on.
        mAdImgData = new ArrayList<>();
        mAdUrlData = new ArrayList<>();
        // init imageLoader
        Define.initImageLoader(Launch.this);
        // 停留1.5秒,请求广告接口
        final Timer timer = new Timer();
        // The task runs on the Timer's own thread, not the UI thread. Cancelling after the single
        // run releases that thread.
        TimerTask task = new TimerTask() {
            public void run() {
                getAdvertisementData();
                timer.cancel();
            }
        };
        // The launch screen stays for 1500 ms before the ad request starts.
        timer.schedule(task, 1500);
        // 获取屏幕的宽和高
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen size is stored in static fields on TheApplication for use elsewhere in the app.
        TheApplication.screenWidth = dm.widthPixels;
        TheApplication.screenHeight = dm.heightPixels;
        checkDownloadPermission();

        handler = new Handler();
        // Calling equals on the literal keeps a null dataType from throwing. This 5000 ms delay
        // runs independently of the ad and login flow.
        if ("3".equals(UserInfo.dataType)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The "id" extra is read from the intent that started Launch only when the
                    // delayed runnable fires.
                    String id = getIntent().getStringExtra("id");
                    Intent i = new Intent(Launch.this, BenefitInfo.class);
                    i.putExtra("id", id);// 信息id
                    startActivity(i);
                }
            }, 5000);
        }
    }

    /**
     * 6.0以上检查存储权限
     */
    private void checkDownloadPermission() {
        // Runtime permission checks apply only from API 23 (M) onward; below that, storage
        // permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList();
            // If either storage permission is missing, both are added to permissionsList.
            if (ActivityCompat.checkSelfPermission(Launch.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(Launch.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * 进入首页
     */
    private void goToMain() {
        // Wrapped in runOnUiThread so background threads can call it. finish removes Launch, so
        // Back from Main does not return here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Launch.this, Main.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * 无广告或广告获取失败：先用本地保存的登录数据登录，再进首页
     */
    private void enterWithoutAd() {
        // Called both from the UI thread (empty ad list) and from background threads (error
        // paths). runOnUiThread runs the body immediately in the first case and posts it in the
        // second.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 先读取本地保存的登录数据
                SharedPreferences sharedPreferences = TheApplication.getSharedPreferences();
                String userName = sharedPreferences.getString("loginName", null);
                String password = sharedPreferences.getString("password", null);
                // Both values must be non-empty. A saved name and password take priority over
                // saved third-party data.
                if (!(TextUtils.isEmpty(userName)) && !(TextUtils.isEmpty(password))
                        ) {
                    toLogin(userName, password);
                } else {
                    // 本地没有登录数据
                    String platform = sharedPreferences.getString("platform", null);
                    String uid = sharedPreferences.getString("uid", null);
                    if (!TextUtils.isEmpty(platform) && !TextUtils.isEmpty(uid)
                            ) {
                        // No icon URL is stored locally, so null is passed. It only reaches
                        // BindPhone if the server returns code 101.
                        sendLoginInfoToWeb(platform, uid, null);
                    } else {
                        // 没有任何登录数据，直接进首页
                        goToMain();
                    }
                }
            }
        });
    }

    /**
     * 获取广告数据
     */
    private void getAdvertisementData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getAdvertisement();
                    // Only code 100 is treated as a valid ad response; any other code falls
                    // through to enterWithoutAd.
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 有广告直接进广告界面，无广告进首页
                                if (list.size() > 0) {
                                    // 图片数据
                                    for (int i = 0; i < list.size(); i++) {
                                        // Images and URLs are read in the same order, so index i
                                        // in mAdImgData and mAdUrlData refers to the same ad.
                                        String img = (String) ((Map) list.get(i)).get("img");
                                        mAdImgData.add(img);
                                    }
                                    // URL数据
                                    for (int i = 0; i < list.size(); i++) {
                                        String url = (String) ((Map) list.get(i)).get("url");
                                        mAdUrlData.add(url);
                                    }
                                    Intent intent = new Intent(Launch.this, AdvertisementShow.class);
                                    // These casts succeed only because both fields were created as
                                    // ArrayList in onCreate.
                                    intent.putStringArrayListExtra("adData", (ArrayList<String>) mAdImgData);
                                    intent.putStringArrayListExtra("adUrl", (ArrayList<String>) mAdUrlData);
                                    startActivity(intent);
                                    // Launch finishes after handing off, so it leaves the back
                                    // stack.
                                    finish();
                                } else {
                                    enterWithoutAd();
                                }
                            }
                        });
                    } else {
                        enterWithoutAd();
                    }
                } catch (NetConnectionException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                    // After the toast, startup still continues without ads, so a network failure
                    // does not leave the user on the launch screen.
                    enterWithoutAd();
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                    enterWithoutAd();
                }
            }
        }).start();
    }

    /**
     * 第三方发送登录信息
     */
    private void sendLoginInfoToWeb(String platform, String uid, String iconUrl) {
        // Final copies let the anonymous Runnable capture the arguments.
        final String p = platform;
        final String u = uid;
        final String icon = iconUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.sendLoginInfo(p + "", u);
                    int resultCode = jsobj.getInt("code");
                    if (resultCode == 100) {
                        // On success the server's userId becomes the app-wide user id before the
                        // UI update runs.
                        UserInfo.USER_ID = (String) jsobj.get("userId");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences sharedPreferences = TheApplication.getSharedPreferences();
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // The platform and uid are saved so that a later launch can log in
                                // again through enterWithoutAd.
                                editor.putString("platform", p);
                                editor.putString("uid", u);
                                editor.commit();

                                // 登录成功后进首页
                                Intent intent = new Intent(Launch.this, Main.class);
                                startActivity(intent);
                                // Other activities held by AllActivitiesHolder are closed before
                                // this one finishes, leaving Main as the remaining screen.
                                AllActivitiesHolder.finishAllAct();
                                finish();
                            }
                        });
                    } else if (resultCode == 101) {
                        // 第三方信息需要跟手机号绑定
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Main opens beneath, so leaving the binding goes on as a guest.
                                goToMain();
                                Intent intent = new Intent(Launch.this, BindPhone.class);
                                intent.putExtra("UID", u);
                                intent.putExtra("iconUrl", icon);
                                // The platform string must be numeric; otherwise Integer.parseInt
                                // throws a NumberFormatException on the UI thread.
                                intent.putExtra("platform", Integer.parseInt(p));
                                startActivity(intent);
                            }
                        });

                    } else {
                        // Any other code opens Main without setting a user id.
                        goToMain();
                    }
                } catch (NetConnectionException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                    goToMain();
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                    goToMain();
                }
            }
        }
        ).start();
    }

    /**
     * 自动登录
     */
    private void toLogin(String phoneNum, String psw) {
        // Final copies for capture by the anonymous Runnable.
        final String loginName = phoneNum;
        final String pwd = psw;

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = BaseDataService.userLogin(loginName, pwd);
                            int code = jsonObject.getInt("code");
                            if (code == 100) {
                                UserInfo.USER_ID = (String) jsonObject.get("userId");

                                // A value of 0 clears USER_IS_VOLUNTEER and 1 sets it; any other
                                // value leaves the previous value unchanged. completeInfo below
                                // follows the same rule.
                                int actor = jsonObject.getInt("isActor");
                                if (actor == 0) {
                                    UserInfo.USER_IS_VOLUNTEER = false;
                                } else {
                                    if (actor == 1) {
                                        UserInfo.USER_IS_VOLUNTEER = true;
                                    }
                                }
                                int com = jsonObject.getInt("completeInfo");
                                if (com == 0) {
                                    UserInfo.COMPLATE_INFO = false;
                                } else {
                                    if (com == 1) {
                                        UserInfo.COMPLATE_INFO = true;
                                    }
                                }

                                // Credentials are saved again after a successful login, so the
                                // next launch can repeat the auto-login.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SharedPreferences sharedPreferences = TheApplication.getSharedPreferences();
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("loginName", loginName);
                                        editor.putString("password", pwd);
                                        editor.commit();
                                    }
                                });
                            } else {
                                // 用户名或密码错
                                runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(TheApplication.getContext(), "用户名或密码错误", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                );
                            }
                        } catch (NetConnectionException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                                }
                            });
                            e.printStackTrace();
                        } catch (JSONException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                                }
                            });
                            e.printStackTrace();
                        } finally {
                            // finally opens Main after success, a wrong password or an exception
                            // alike. Its runnable is posted after the one that saves the
                            // credentials, so those are saved before Main starts.
                            goToMain();
                        }
                    }
                }
        ).start();
    }
}
