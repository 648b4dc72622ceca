/*
 * Shows the details of one welfare activity, chosen by the "id" intent extra, and lets a volunteer
 * register for it or sign in on site. onCreate binds the views, warns a guest user who has no user
 * id, and then calls init. init fetches the record on a worker thread and hands the parsed values
 * to the UI thread. Sign-in first gets location permission, then starts a LocationClient whose
 * listener passes the fix to checkIfCanSign, and signIn runs only within range. Registering calls
 * joinIn only when the loaded state is 2. The worker threads write the coordinate, state and
 * sign/join fields, which the click handlers and the listener read later.
 */
package com.belvaren.zscj.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.LocatedUtil;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.DrawableTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for the back button and the sign-in and register rows, which
 * are all wired up in assignViews.
 */
public class BenefitInfo extends MyBaseActivity implements View.OnClickListener {
    private LinearLayout mLastButton;
    private ImageView mIcon;
    /**
     * mPeopleNum shows the server's "wantedNum", the recruiting quota. mHasAppliedPeopleNum shows
     * "peopleNum", the number already registered.
     */
    private TextView mTitle,mContent,mPosition,mOrganization,mDestination,mPeopleNum,mRecruitDate,mActiveDate,mHasAppliedPeopleNum;
    private RelativeLayout mClickToSignIn,mClickToApply;
    /**
     * These texts start out empty and change to the signed or registered wording after init,
     * signIn or joinIn succeeds.
     */
    private DrawableTextView mSignState,mActiveState;

    /**
     * 福利标识符
     */
    private String mWelfareId;
    /**
     * 经纬度
     */
    private String mLongitude,mLatitude;
    /**
     * 是否已签到
     */
    private boolean mIfSign;
    /**
     * 是否已报名
     */
    private boolean mIfJoin;

    /**
     * The activity phase from the server's "state" field. It stays 0 until init succeeds, and 0
     * matches no case in the register switch, so a tap before loading finishes does nothing.
     */
    private int mState;

    /**
     * Must run after setContentView, because every lookup here reads the inflated
     * activity_benefit_info layout.
     */
    private void assignViews(){

        mLastButton = (LinearLayout)findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);

        mIcon = (ImageView)findViewById(R.id.icon);
        // The icon fills the parent's width and its height is half the screen width (integer
        // division). For example, a 1080 px wide screen gives a 540 px tall image.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                TheApplication.screenWidth/2);
        mIcon.setLayoutParams(params);

        mTitle = (TextView)findViewById(R.id.title);

        mContent = (TextView)findViewById(R.id.content);

        mPosition = (TextView)findViewById(R.id.position);

        mOrganization = (TextView)findViewById(R.id.organization);

        mDestination = (TextView)findViewById(R.id.destination);

        mPeopleNum = (TextView)findViewById(R.id.peopleNum);

        mRecruitDate = (TextView)findViewById(R.id.recruitDate);

        mActiveDate = (TextView)findViewById(R.id.activeDate);

        mHasAppliedPeopleNum = (TextView)findViewById(R.id.hasAppliedPeopleNum);

        mClickToSignIn = (RelativeLayout)findViewById(R.id.clickToSignIn);
        mClickToSignIn.setOnClickListener(this);
        mSignState = (DrawableTextView)findViewById(R.id.signState);

        mClickToApply = (RelativeLayout)findViewById(R.id.clickToApply);
        mClickToApply.setOnClickListener(this);
        mActiveState = (DrawableTextView)findViewById(R.id.activeState);

    }
    /**
     * 使用百度定位
     */
    public LocationClient mLocationClient = null;
    /**
     * This one listener instance is registered with each new LocationClient that a sign-in attempt
     * creates, so every client reports to the same callback.
     */
    public BDLocationListener myListener = new BenefitInfo.MyLocationListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image loader has to be set up before init's UI callback calls displayImage.
        Define.initImageLoader(this);
        setContentView(R.layout.activity_benefit_info);
        assignViews();
        if (getIntent()!=null){
            // If the extra is missing this is null, and it is passed unchanged to every server
            // call that uses mWelfareId.
            mWelfareId = getIntent().getStringExtra("id");

            // The dialog does not block, so init still runs for a guest. "是" opens
            // LoginAndRegister on top of this screen, and "否" closes this screen.
            if(TextUtils.isEmpty(UserInfo.USER_ID)){
                new AlertDialog.Builder(BenefitInfo.this)
                        .setTitle("提示")
                        .setMessage("当前是游客身份，是否去登录?")
                        .setPositiveButton("是", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(BenefitInfo.this, LoginAndRegister.class);
                                // ifCanReturn is true, so the login screen is opened with a way
                                // back to this one.
                                intent.putExtra("ifCanReturn", true);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("否", new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .show();

            }

            // Loading starts whether or not the guest dialog was shown.
            init();
        }
    }


    @Override
    protected void onDestroy() {
        // Only the most recent client is held here, and stopping it ends any pending location
        // callbacks before the activity goes away.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        super.onDestroy();
    }

    private void init(){
        // The dialog is shown on the UI thread before the worker starts, and the finally block
        // always dismisses it, whether loading succeeds or fails.
        final ProgressDialog mProgressDialog = ProgressDialog.show(BenefitInfo.this,"","加载中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A blocking network call, which is why it runs on this worker thread and not
                    // on the UI thread.
                    JSONObject jsobj = BaseDataService.getBenefitInfo(UserInfo.USER_ID,mWelfareId);
                    int code = jsobj.getInt("code");
                    // Only code 100 fills the screen. Any other code leaves the views empty and
                    // shows no message.
                    if (code == 100) {
                        JSONArray jsary = jsobj.getJSONArray("results");
                        // Only the first result is used. An empty array throws JSONException and
                        // ends in the parse-error toast.
                        JSONObject jsonObject = jsary.getJSONObject(0);

                        final String iconName = jsonObject.getString("img");
                        final String title = jsonObject.getString("title");
                        final String introduce = jsonObject.getString("introduce");
                        final String place = jsonObject.getString("place");
                        final String orgName = jsonObject.getString("orgName");
                        final String serviceObj = jsonObject.getString("serviceObj");
                        final int peopleNum = jsonObject.getInt("peopleNum");
                        final int recruitNum = jsonObject.getInt("wantedNum");
                        // These fields are written on the worker thread and read later by onClick
                        // and checkIfCanSign. Until this point they keep their defaults: state 0
                        // and null coordinates.
                        mState = jsonObject.getInt("state");
                        mLongitude = jsonObject.getString("longitude");
                        mLatitude = jsonObject.getString("latitude");
                        final String startTime = jsonObject.getString("startDate");
                        final String endTime = jsonObject.getString("endDate");
                        final String signStartTime = jsonObject.getString("signStartTime");
                        final String signEndTime = jsonObject.getString("signEndTime");

                        // Any nonzero value counts as signed in. For example, 0 gives false and 1
                        // or 2 gives true. The registration flag below follows the same rule.
                        int i = jsonObject.getInt("qiandaoState");
                        if (i==0){
                            mIfSign =false;
                        }else {
                            mIfSign =true;
                        }
                        int j = jsonObject.getInt("baomingState");
                        if (j==0){
                            mIfJoin =false;
                        }else {
                            mIfJoin =true;
                        }


                        // Views can only be changed on the UI thread, so the parsed values are
                        // captured as finals and applied inside this Runnable.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The image URL is the fixed base address with the server's "img"
                                // value appended.
                                ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR+iconName,mIcon,Define.getDisplayImageOptions());

                                mTitle.setText(title);
                                mContent.setText(introduce);
                                // This shows the quota, not the registered count. For example,
                                // wantedNum 30 shows "30人".
                                mPeopleNum.setText(recruitNum+"人");
                                mDestination.setText(serviceObj);
                                mPosition.setText(place);
                                mOrganization.setText(orgName);

                                // Start and end values are joined with "至" exactly as the server
                                // sends them, with no date formatting.
                                mRecruitDate.setText(signStartTime+"至"+signEndTime);
                                mActiveDate.setText(startTime+"至"+endTime);
                                // Fills the "已有…人报名" text with the registered count from
                                // peopleNum.
                                mHasAppliedPeopleNum.setText("已有"+peopleNum+"人报名");

                                if (mIfSign){
                                    mSignState.setText("已签到");
                                }else {
                                    mSignState.setText("签到");
                                }

                                if (mIfJoin){
                                    mActiveState.setText("已报名");
                                }else {
                                    mActiveState.setText("报名");
                                }

                            }
                        });


                    }
                }catch (NetConnectionException e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"服务器链接异常",Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }catch (JSONException e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"Json解析错误",Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }finally {
                    mProgressDialog.dismiss();
                }

            }
        }).start();
    }

    /**
     * Sent with the permission request and matched in onRequestPermissionsResult, which is where
     * location is started after the user grants access.
     */
    private static final int MY_LOCATE_PERMISSION_REQUEST_CODE = 111;
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lastButton:
                finish();
                break;
            // Sign-in needs both the volunteer flag and complete info. A non-volunteer is sent to
            // PublicBenefit, and a volunteer with incomplete info is sent to ToRegisterVolunteer.
            case R.id.clickToSignIn:
                if(UserInfo.USER_IS_VOLUNTEER){
                    if(UserInfo.COMPLATE_INFO){
                        // A user who has already signed in gets no response, and no location
                        // request is made.
                        if(!mIfSign){
                            int SDK_VERSION = android.os.Build.VERSION.SDK_INT;
                            // On API 23 and later, location access is a runtime permission and has
                            // to be checked first. On older versions it is granted at install, so
                            // the client starts right away.
                            if(SDK_VERSION>=23){
                                checkLocatePermission4Version6Up();
                            }else {
                                // 定位初始化
                                if (mLocationClient != null) {
                                    // Any earlier client is stopped before it is replaced, so the
                                    // shared listener is not fed by two clients.
                                    mLocationClient.stop();
                                }
                                mLocationClient = new LocationClient(TheApplication.getContext());
                                // The listener is registered before start so that the first fix
                                // reaches it. initLocation needs mLocationClient to be assigned
                                // already.
                                mLocationClient.registerLocationListener(myListener);
                                // 通过LocationClientOption设置LocationClient相关参数
                                initLocation();
                                // 开启定位
                                mLocationClient.start();
                            }
                        }
                    }else {
                        Intent i  = new Intent(this,ToRegisterVolunteer.class);
                        i.putExtra("ifWan",true);
                        startActivity(i);

                        // startActivity returns at once, so this check reads the static flags as
                        // they are now, not after the opened screen finishes.
                        if(UserInfo.COMPLATE_INFO && !mIfSign){
                            int SDK_VERSION = android.os.Build.VERSION.SDK_INT;
                            if(SDK_VERSION>=23){
                                checkLocatePermission4Version6Up();
                            }else {
                                // 定位初始化
                                mLocationClient = new LocationClient(TheApplication.getContext());
                                mLocationClient.registerLocationListener(myListener);
                                // 通过LocationClientOption设置LocationClient相关参数
                                initLocation();
                                // 开启定位
                                mLocationClient.start();
                            }
                        }
                    }
                }else {
                    Intent i = new Intent(this,PublicBenefit.class);
                    i.putExtra("ifCheng",true);
                    startActivity(i);

                    // This check also reads the flags straight after startActivity, before the
                    // user has done anything on PublicBenefit.
                    if(UserInfo.USER_IS_VOLUNTEER && !mIfSign){
                        int SDK_VERSION = android.os.Build.VERSION.SDK_INT;
                        if(SDK_VERSION>=23){
                            checkLocatePermission4Version6Up();
                        }else {
                            // 定位初始化
                            mLocationClient = new LocationClient(TheApplication.getContext());
                            mLocationClient.registerLocationListener(myListener);
                            // 通过LocationClientOption设置LocationClient相关参数
                            initLocation();
                            // 开启定位
                            mLocationClient.start();
                        }
                    }
                }
                break;
            // Registration uses the same volunteer and complete-info gating as sign-in, but it
            // needs no location.
            case R.id.clickToApply:
                if(UserInfo.USER_IS_VOLUNTEER){
                    if(UserInfo.COMPLATE_INFO){
                        if(!mIfJoin){
                            // Only state 2 sends the request. States 1, 3, 4 and 5 show the
                            // matching toast, and any other value, including the unloaded 0, does
                            // nothing.
                            switch (mState){
                                case 1:
                                    Toast.makeText(TheApplication.getContext(),"活动正在准备中,敬请期待~",Toast.LENGTH_SHORT).show();
                                    break;
                                case 2:
                                    joinIn();
                                    break;
                                case 3:
                                    Toast.makeText(TheApplication.getContext(),"报名已截止,下次要早点哦~",Toast.LENGTH_SHORT).show();
                                    break;
                                case 4:
                                    Toast.makeText(TheApplication.getContext(),"活动已经开始了~",Toast.LENGTH_SHORT).show();
                                    break;
                                case 5:
                                    Toast.makeText(TheApplication.getContext(),"活动已经结束了~",Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }else {
                        Intent i  = new Intent(this,ToRegisterVolunteer.class);
                        i.putExtra("ifWan",true);
                        startActivity(i);

                        if(UserInfo.COMPLATE_INFO && !mIfJoin){
                            switch (mState){
                                case 1:
                                    Toast.makeText(TheApplication.getContext(),"活动正在准备中,敬请期待~",Toast.LENGTH_SHORT).show();
                                    break;
                                case 2:
                                    joinIn();
                                    break;
                                case 3:
                                    Toast.makeText(TheApplication.getContext(),"报名已截止,下次要早点哦~",Toast.LENGTH_SHORT).show();
                                    break;
                                case 4:
                                    Toast.makeText(TheApplication.getContext(),"活动已经开始了~",Toast.LENGTH_SHORT).show();
                                    break;
                                case 5:
                                    Toast.makeText(TheApplication.getContext(),"活动已经结束了~",Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }
                }else {
                    Intent i = new Intent(this,PublicBenefit.class);
                    i.putExtra("ifCheng",true);
                    startActivity(i);

                    if(UserInfo.USER_IS_VOLUNTEER && !mIfJoin){
                        switch (mState){
                            case 1:
                                Toast.makeText(TheApplication.getContext(),"活动正在准备中,敬请期待~",Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                joinIn();
                                break;
                            case 3:
                                Toast.makeText(TheApplication.getContext(),"报名已截止,下次要早点哦~",Toast.LENGTH_SHORT).show();
                                break;
                            case 4:
                                Toast.makeText(TheApplication.getContext(),"活动已经开始了~",Toast.LENGTH_SHORT).show();
                                break;
                            case 5:
                                Toast.makeText(TheApplication.getContext(),"活动已经结束了~",Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked. If it is missing, a request is made and location
     * starts later in onRequestPermissionsResult. If it is held, location starts here straight
     * away.
     */
    private void checkLocatePermission4Version6Up(){

        List<String> permissionsList = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permissionsList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionsList.size() != 0) {
            // The pending list is copied into an array because requestPermissions takes a String
            // array.
            String[] permissions = new String[permissionsList.size()];
            for (int i = 0;i<permissionsList.size();i++){
                permissions[i] = permissionsList.get(i);
            }
            ActivityCompat.requestPermissions(this, permissions,
                    MY_LOCATE_PERMISSION_REQUEST_CODE);
        } else {
            //说明权限都已经通过
            // 定位初始化
            if (mLocationClient != null) {
                mLocationClient.stop();
            }
            mLocationClient = new LocationClient(TheApplication.getContext());
            mLocationClient.registerLocationListener(myListener);
            // 通过LocationClientOption设置LocationClient相关参数
            initLocation();
            // 开启定位
            mLocationClient.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode即所声明的权限获取码，在requestPermissions时传入
        switch (requestCode) {
            case MY_LOCATE_PERMISSION_REQUEST_CODE:
                // An empty result array means the request ended with no answer, so nothing starts
                // and no toast appears.
                if (grantResults.length==0){
                    break;
                }
                // One denied permission is enough to stop here. Returning also skips the
                // superclass call at the end of this method.
                for (int i=0;i<grantResults.length;i++){
                    if (grantResults[i]!=PackageManager.PERMISSION_GRANTED)
                    {
                        Toast.makeText(TheApplication.getContext(),"您已拒绝了定位权限，无法使用定位功能，请通过授权或者手动在系统设置中打开权限",Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                //如果没有return，说明就是同意了授予权限
                // 定位初始化
                if (mLocationClient != null) {
                    mLocationClient.stop();
                }
                // This is the same start sequence as in onClick, reached once the user has granted
                // the permission.
                mLocationClient = new LocationClient(TheApplication.getContext());
                mLocationClient.registerLocationListener(myListener);
                // 通过LocationClientOption设置LocationClient相关参数
                initLocation();
                // 开启定位
                mLocationClient.start();
                break;
        }
        // Reached for other request codes, for an empty result, and after a grant.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Must be called after mLocationClient is assigned, because it ends by setting these options
     * on that client. Each short comment that follows a setter describes that setter.
     */
    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        /**
         * 高精度定位模式：这种定位模式下，会同时使用网络定位和GPS定位，优先返回最高精度的定位结果；以及对结果进行优化，提供地址描述
         * 低功耗定位模式：这种定位模式下，不会使用GPS，只使用网络定位（Wi-Fi和基站定位）；
         * 仅用设备定位模式：这种定位模式下，不需要连接网络，只使用GPS进行定位
         */
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // 可选，设置定位模式
        option.setCoorType("bd09ll");
        // 可选，默认gcj02,设置返回的定位结果坐标系
        option.setIsNeedAddress(true);
        // 可选，设置是否需要地址信息，默认不需要
        option.setOpenGps(true);
        // 可选，默认false,设置是否使用gps
        option.setLocationNotify(true);
        // 可选，默认false，设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setIsNeedLocationDescribe(true);
        // 可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
        option.setIsNeedLocationPoiList(true);
        // 可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList里得到
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        // 可选，默认false，设置是否收集Crash信息，默认收集
        option.setEnableSimulateGps(false);
        // 可选，默认false，设置是否需要过滤GPS仿真结果，默认需要
        mLocationClient.setLocOption(option);
    }

    /**
     * Takes the current fix and the activity's stored coordinates, longitude first, and signs in
     * only when getDistance returns 2000 or less. For example, 1500 signs in and 2500 shows the
     * out-of-range toast.
     */
    private void checkIfCanSign(double longitude,double latitude){
        double desLontitude;
        double desLatitude;
        try {
            // Double.valueOf throws NullPointerException when init has not yet stored the
            // coordinates, and NumberFormatException for non-numeric text. Both cases end in the
            // toast below.
            desLontitude = Double.valueOf(mLongitude);
            desLatitude = Double.valueOf(mLatitude);
        } catch (NumberFormatException | NullPointerException e) {
            Toast.makeText(BenefitInfo.this,"签到位置获取失败~",Toast.LENGTH_SHORT).show();
            return;
        }
        // The argument order is the current longitude and latitude, then the activity's longitude
        // and latitude.
        double distance = LocatedUtil.getDistance(longitude,latitude,desLontitude,desLatitude);
        if (distance<=2000){
            signIn();
        }else {
            Toast.makeText(BenefitInfo.this,"不在签到范围内，无法签到~",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sends the registration on a worker thread. Code 100 marks the user as registered, code 101
     * reports a full quota, and any other code ends with no message.
     */
    private void joinIn(){
        final ProgressDialog mProgressDialog = ProgressDialog.show(BenefitInfo.this,"","报名中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = BaseDataService.joinIn(UserInfo.USER_ID,mWelfareId);
                    int code = jsonObject.getInt("code");
                    if (code==100){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TheApplication.getContext(),"报名成功",Toast.LENGTH_SHORT).show();
                                mActiveState.setText("已报名");
                                // The flag is set on the UI thread, so a later tap on the register
                                // row skips the request.
                                mIfJoin = true;
                            }
                        });
                    }else if(code==101){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TheApplication.getContext(),"招募人数已满",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }catch (NetConnectionException e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"服务器链接异常",Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }catch (JSONException e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"Json解析错误",Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }finally {
                    mProgressDialog.dismiss();
                }
            }
        }).start();
    }


    /**
     * Sends the sign-in on a worker thread. Code 100 marks the user as signed in, and any other
     * code shows the failure toast.
     */
    private void signIn(){
        final ProgressDialog mProgressDialog = ProgressDialog.show(BenefitInfo.this,"","签到中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.signIn(UserInfo.USER_ID,mWelfareId);
                    int code = jsobj.getInt("code");
                    if (code ==100){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TheApplication.getContext(),"签到成功",Toast.LENGTH_SHORT).show();
                                mSignState.setText("已签到");
                                // Once this is true, onClick stops making location requests for
                                // sign-in.
                                mIfSign = true;
                            }
                        });
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TheApplication.getContext(),"签到失败",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }catch (NetConnectionException e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"服务器链接异常",Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }catch (JSONException e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"Json解析错误",Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }finally {
                    mProgressDialog.dismiss();
                }

            }
        }).start();

    }


    /**
     * 实现定位回调监听
     */
    public class MyLocationListener implements BDLocationListener {

        /**
         * Called by the location SDK with each fix. The coordinates go to checkIfCanSign before
         * the location type is examined, so the distance check runs for every callback.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            //Receive Location
            StringBuffer sb = new StringBuffer(256);
            sb.append("time : ");
            sb.append(location.getTime());
            sb.append("\nerror code : ");
            sb.append(location.getLocType());
            sb.append("\nlatitude : ");
            sb.append(location.getLatitude());
            // The coordinates are read into locals here, because checkIfCanSign takes plain
            // doubles with longitude first.
            double latitude =location.getLatitude();
            sb.append("\nlontitude : ");
            sb.append(location.getLongitude());
            double longitude =location.getLongitude();
            checkIfCanSign(longitude,latitude);
            sb.append("\nradius : ");
            sb.append(location.getRadius());
            // These branches only add a description of the location type to the log text. They do
            // not change whether sign-in is attempted.
            if (location.getLocType() == BDLocation.TypeGpsLocation){
                sb.append("\nspeed : ");
                sb.append(location.getSpeed());
                sb.append("\nsatellite : ");
                sb.append(location.getSatelliteNumber());
                sb.append("\nheight : ");
                sb.append(location.getAltitude());
                sb.append("\ndirection : ");
                sb.append(location.getDirection());
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());
                sb.append("\ndescribe : ");
                sb.append("gps定位成功");
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());
                //运营商信息
                sb.append("\noperationers : ");
                sb.append(location.getOperators());
                sb.append("\ndescribe : ");
                sb.append("网络定位成功");
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
                sb.append("\ndescribe : ");
                sb.append("离线定位成功，离线定位结果也是有效的");
            } else if (location.getLocType() == BDLocation.TypeServerError) {
                sb.append("\ndescribe : ");
                sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
            } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                sb.append("\ndescribe : ");
                sb.append("网络不同导致定位失败，请检查网络是否通畅");
            } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                sb.append("\ndescribe : ");
                sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
            }
            sb.append("\nlocationdescribe : ");
            location.getLocationDescribe();
            sb.append(location.getLocationDescribe());
            List<Poi> list = location.getPoiList();
            // The POI list is checked for null before use, because it can be missing even though
            // POI results were requested in initLocation.
            if (list != null) {
                sb.append("\npoilist size = : ");
                sb.append(list.size());
                for (Poi p : list) {
                    sb.append("\npoi= : ");
                    p.getName();
                    p.getRank();
                    sb.append(p.getId() + " "+p.getName() + " "+ p.getRank());
                }
            }
            // The assembled text goes only to the info log. None of it is shown to the user.
            Log.i("BaiduLocationApiDem", sb.toString());
            // The client stops after its first callback, so each tap on the sign-in row gets one
            // fix, and the next tap creates a new client.
            mLocationClient.stop();

        }
    }
}
