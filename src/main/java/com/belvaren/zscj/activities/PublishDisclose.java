/*
 * Builds the screen where a user writes a report text with a counter against 300 characters, picks
 * a category fetched from the server, attaches images or a video, optionally sets a location text,
 * and submits everything on a background thread. Startup runs assignViews and then init, which
 * loads the categories; every fixed button routes through onClick. Album picks arrive in onResume
 * through the shared Bimp.tempSelectBitmap list, while camera, video and location results arrive
 * in onActivityResult. Each attached image is a frame in mImgContainer whose position matches its
 * path in mImgPathsList, and publishToWeb sends those paths along with mVideoPath and
 * mVideoImgPath.
 */
package com.belvaren.zscj.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.ImagePagerActivity;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.SelectPictures.activity.AlbumActivity;
import com.belvaren.zscj.views.SelectPictures.util.Bimp;
import com.belvaren.zscj.views.SelectPictures.util.ImageItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every fixed button on the page, while thumbnails created at
 * runtime get their own anonymous listeners.
 */
public class PublishDisclose extends MyBaseActivity implements View.OnClickListener {

    private static final int CALL_LOCATE_REQUEST_CODE = 10; // 调用标注位置请求码
    private static final int CAMERA_REQUEST_CODE = 102; // 调用照相请求码
    private static final int GALLERY_REQUEST_CODE = 101; // 调用系统相册请求码
    /**
     * getZoomScale stops doubling only when both edges divided by the scale fall below these
     * values, so each decoded preview is under 80 px per edge before the view scales it to 82 dp.
     */
    private static final int IMAGE_MAX_WIDTH = 80; // 本地掩饰图片的最大边宽度
    private static final int IMAGE_MAX_HEIGHT = 80; // 本体展示图片的最大边高度
    private static final int VIDEO_CAPTURE_REQUEST_CODE = 103; // 调用拍摄视频请求码
    private static final int VIDEO_GALLERY_REQUEST_CODE = 104; // 调用视频相册请求码
    private static final int MY_LOCATE_PERMISSION_REQUEST_CODE = 111; // 定位权限请求码
    private static final int MY_CAMERA_PERMISSION_REQUEST_CODE = 112; // 申请照相权限请求码

    public static Handler sHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private HorizontalScrollView mAddImgLayout;
    private LinearLayout mVideoContainer;
    private TextView mTextNumShow;
    private RelativeLayout mShowLocate;
    private TextView mLocationShow;
    private LinearLayout mImgContainer;
    private Button mAddImg;
    private Button mAddVideo;
    private Button mCommitButton;
    private LinearLayout mSumAddButton;
    private Button mSelectClass;
    private EditText mInputContent;
    private File mAppRootDirectory;
    private TextView mContact;
    private Button mSelectImgOrVideo;
    private LinearLayout mLastButton;
    /**
     * Category records parsed from the server's results array, each map read for categoryName and
     * categoryId; filled once by init on a worker thread.
     */
    private List mClasses;
    /**
     * Display names built from mClasses in the same loop, so position i here is record i there;
     * the category popup relies on that to map a tapped row back to its map.
     */
    private List<String> mClassNames;
    /**
     * Set only when a row is picked in the category popup, which also replaces the button text
     * that the commit check compares against.
     */
    private Map mSelectedClass;
    /**
     * Local paths of attached images, kept in the same order as the frames in mImgContainer; the
     * delete and preview handlers turn a frame's child index into an index into this list.
     */
    private List<String> mImgPathsList;
    /**
     * Target file for the camera app; the camera result branch reads the path from here rather
     * than from the returned Intent.
     */
    private File mFile;
    /**
     * File Uri of mFile, handed to the camera as EXTRA_OUTPUT so the photo is written there.
     */
    private Uri mImageUri;
    /**
     * File path of the recorded or picked video, null when none is attached; publishToWeb sends it
     * as it is.
     */
    private String mVideoPath;
    /**
     * Path of the cached JPEG thumbnail written by showVideoThumbnail; onResume treats an empty
     * value as no video attached.
     */
    private String mVideoImgPath;

    /**
     * Looks up views, wires listeners and creates the empty collections; it must run after
     * setContentView and before init, because init's worker thread appends to the lists created
     * here.
     */
    private void assignViews() {
        mTextNumShow = (TextView) findViewById(R.id.currentTextCount);
        mImgPathsList = new ArrayList();
        String appDirectoryPath = TheApplication.getAppRootDirectory();
        mAppRootDirectory = new File(appDirectoryPath);
        // The directory is asked to be deleted and then created again with mkdirs, so the folder
        // that camera photos are written into exists before any capture.
        if (mAppRootDirectory.exists() && mAppRootDirectory.isDirectory()) {
            mAppRootDirectory.delete();
        }
        mAppRootDirectory.mkdirs();
        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);
        mClasses = new ArrayList();
        mClassNames = new ArrayList<>();
        mSelectClass = (Button) findViewById(R.id.selectClass);
        mSelectClass.setOnClickListener(this);
        mInputContent = (EditText) findViewById(R.id.inputContent);
        mInputContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only refreshes the counter, for example 42 typed characters show 42/300; the
                // listener itself does not trim the text.
                mTextNumShow.setText(s.length() + "/300");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mImgContainer = (LinearLayout) findViewById(R.id.imgContainer);
        mAddImg = (Button) findViewById(R.id.addImg);
        mAddImg.setOnClickListener(this);
        mShowLocate = (RelativeLayout) findViewById(R.id.showLocate);
        mShowLocate.setOnClickListener(this);
        mLocationShow = (TextView) findViewById(R.id.locationShow);
        mCommitButton = (Button) findViewById(R.id.commitButton);
        mCommitButton.setOnClickListener(this);
        mContact = (TextView) findViewById(R.id.contact);
        mContact.setOnClickListener(this);
        mVideoContainer = (LinearLayout) findViewById(R.id.videoContainer);
        mAddVideo = (Button) findViewById(R.id.addVideo);
        mAddVideo.setOnClickListener(this);
        mSumAddButton = (LinearLayout) findViewById(R.id.sumAddButton);
        mSelectImgOrVideo = (Button) findViewById(R.id.selectImgOrVideo);
        mSelectImgOrVideo.setOnClickListener(this);
        mAddImgLayout = (HorizontalScrollView) findViewById(R.id.addImgLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_disclose);
        assignViews();
        Define.initImageLoader(this);
        init();
    }

    /**
     * 进入Activity时的事件
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Returning from AlbumActivity: its selections wait in the shared Bimp.tempSelectBitmap
        // list and become thumbnails here; toAddMultiImgs empties the list, so a later resume does
        // not add them twice.
        if (Bimp.tempSelectBitmap != null && Bimp.tempSelectBitmap.size() > 0) {
            toAddMultiImgs();
        }

        // With no image paths and no video thumbnail, the page falls back to the single combined
        // add button, for example after the album was left without picking anything.
        if (mImgPathsList.size() < 1 && TextUtils.isEmpty(mVideoImgPath)) {
            mSumAddButton.setVisibility(View.VISIBLE);
            mAddImgLayout.setVisibility(View.GONE);
            mVideoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化页面
     */
    private void init() {
        // Shown on the UI thread and dismissed in finally, so it closes on success, on a non-100
        // code and after either caught failure.
        final ProgressDialog mProgressDialog = ProgressDialog.show(this, "", "加载中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getDiscloseCategory();
                    // Only code 100 fills the lists; any other code leaves them empty without a
                    // message, so the category popup then has no rows.
                    if (jsobj.getInt("code") == 100) {
                        mClasses.addAll(JsonUtils.parseJsonArray(jsobj.getJSONArray("results")));
                        for (int i = 0; i < mClasses.size(); i++) {
                            Map map = (Map) mClasses.get(i);
                            mClassNames.add((String) map.get("categoryName"));
                        }
                    }
                } catch (NetConnectionException e) {
                    // Toasts are posted back with runOnUiThread because this block runs on the
                    // worker thread.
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
                }finally {
                    mProgressDialog.dismiss();
                }
            }
        }).start();

    }

    /**
     * 点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lastButton:
                finish();
                break;

            case R.id.selectImgOrVideo:
                // On API 23 and above, storage and camera permissions are checked first and the
                // chooser opens either directly or from onRequestPermissionsResult; older versions
                // grant them at install and open it at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkCameraPermission4Version6Up();
                } else {
                    showPopupWindowOfSelectImgOrVideo();
                }
                break;

            case R.id.addVideo:
                showAlertDialogOfSelectVideoResource();
                break;

            case R.id.addImg:
                // Started without a request code; the picked images come back through
                // Bimp.tempSelectBitmap in onResume, not through onActivityResult.
                Intent intent = new Intent(PublishDisclose.this, AlbumActivity.class);
                startActivity(intent);
                break;

            case R.id.showLocate:
                // Location follows the same split: API 23 and above goes through the permission
                // check, older versions start Locator for a result right away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkLocatePermission4Version6Up();
                } else {
                    Intent intent1 = new Intent(this, Locator.class);
                    startActivityForResult(intent1, CALL_LOCATE_REQUEST_CODE);
                }
                break;

            case R.id.commitButton:
                String content = mInputContent.getText().toString();
                // Checks run in order: empty text first, then the category button still showing
                // its placeholder text; only when both pass is the post sent.
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(PublishDisclose.this, "内容不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.equals("点击选择分类", mSelectClass.getText().toString())) {
                    Toast.makeText(PublishDisclose.this, "请选择爆料类别", Toast.LENGTH_SHORT).show();
                } else {
                    publishToWeb(content);
                }
                break;

            case R.id.contact:
                // 打开《服务协议》界面
                Intent in = new Intent(this, ServiceAgreement.class);
                startActivity(in);
                break;

            case R.id.selectClass: {
                // A 150 dp wide drop-down list under the category button; the transparent
                // background together with outside touch lets a tap elsewhere close it.
                final PopupWindow popupWindow = new PopupWindow(this);
                View contentView = View.inflate(TheApplication.getContext(), R.layout.popupwindow_content_view, null);
                ListView listView = (ListView) contentView;
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes mClasses directly, which holds because mClassNames was
                        // built from mClasses in the same order.
                        Map map = (Map) mClasses.get(position);
                        mSelectedClass = map;
                        String name = (String) map.get("categoryName");
                        mSelectClass.setText(name);
                        popupWindow.dismiss();
                    }
                });
                // Opening the popup before init has finished shows only the names collected so
                // far, possibly none.
                ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.popup_item_layout, mClassNames);
                listView.setAdapter(arrayAdapter);
                popupWindow.setContentView(contentView);
                int width = TheApplication.getPxFromDp(150);
                popupWindow.setWidth(width);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.showAsDropDown(mSelectClass);
            }
            break;

            default:
                break;
        }
    }

    /**
     * 判断和请求6.0相机权限
     */
    private void checkCameraPermission4Version6Up() {
        // Collects only the permissions not yet granted; if storage is granted but the camera is
        // not, the request holds just CAMERA, and when nothing is missing the chooser opens
        // directly.
        List<String> permissionsList = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.CAMERA);
        }

        if (permissionsList.size() != 0) {
            // Copied into an array because requestPermissions takes String[]; the answer is routed
            // to onRequestPermissionsResult under this request code.
            String[] permissions = new String[permissionsList.size()];
            for (int i = 0; i < permissionsList.size(); i++) {
                permissions[i] = permissionsList.get(i);
            }
            ActivityCompat.requestPermissions(this, permissions, MY_CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            showPopupWindowOfSelectImgOrVideo();
        }
    }

    /**
     * 判断和请求6.0定位权限
     */
    private void checkLocatePermission4Version6Up() {
        // Same pattern as the camera check with fine location as the only permission; once
        // granted, Locator starts for a result under CALL_LOCATE_REQUEST_CODE.
        List<String> permissionsList = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (permissionsList.size() != 0) {
            String[] permissions = new String[permissionsList.size()];
            for (int i = 0; i < permissionsList.size(); i++) {
                permissions[i] = permissionsList.get(i);
            }
            ActivityCompat.requestPermissions(this, permissions, MY_LOCATE_PERMISSION_REQUEST_CODE);
        } else {
            Intent intent = new Intent(this, Locator.class);
            startActivityForResult(intent, CALL_LOCATE_REQUEST_CODE);
        }
    }

    /**
     * 处理权限回调结果
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every entry in grantResults must be granted; the first refusal shows a long toast and
        // returns before the follow-up action and before the super call.
        switch (requestCode) {
            case MY_CAMERA_PERMISSION_REQUEST_CODE:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(TheApplication.getContext(), "您已拒绝了授权，无法上传图片或视频，请通过授权或者手动在系统设置中打开权限", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // 权限申请成功
                showPopupWindowOfSelectImgOrVideo();
                break;

            case MY_LOCATE_PERMISSION_REQUEST_CODE:
                for (int i = 0; i < grantResults.length; i++) {
                    // 判断是否授权成功
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(TheApplication.getContext(), "您已拒绝了定位权限，无法使用定位功能，请通过授权或者手动在系统设置中打开权限", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // All requested location permissions were granted, so the location picker starts
                // just as on older versions.
                Intent intent = new Intent(this, Locator.class);
                startActivityForResult(intent, CALL_LOCATE_REQUEST_CODE);
                break;

            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 发布至服务器
     *
     * @param content
     */
    private void publishToWeb(final String content) {
        // The location is read from the label; the placeholder 不显示定位 means no location and is sent
        // as an empty string.
        String address = mLocationShow.getText().toString();
        if (TextUtils.equals("不显示定位", address)) {
            address = "";
        }
        final String finalAddress = address;
        // A progress dialog blocks the page while the upload runs on a worker thread; the final
        // copies of content and address let the anonymous Runnable read them.
        final ProgressDialog mProgressDialog = ProgressDialog.show(this, "", "发布中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends user id, the selected category's categoryId, text, image paths, video
                    // path, address and thumbnail path in one call; the lists and paths are read
                    // on the worker thread as they stand at that moment.
                    JSONObject json = BaseDataService.publishDisclose(UserInfo.USER_ID, (String)
                            mSelectedClass.get("categoryId"), content, mImgPathsList, mVideoPath,finalAddress,mVideoImgPath);
                    // Only code 100 shows success, returns RESULT_OK to the caller and closes the
                    // page; any other code only dismisses the dialog and leaves the page open for
                    // another try.
                    if(json.getInt("code")==100){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TheApplication.getContext(),"发布成功",Toast.LENGTH_SHORT).show();
                                PublishDisclose.this.setResult(RESULT_OK);
                                PublishDisclose.this.finish();
                            }
                        });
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
                }finally {
                    mProgressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * 显示选择图片或视频的选择框
     */
    private void showPopupWindowOfSelectImgOrVideo() {
        // Full-screen chooser between photos and video that slides in from the bottom, reusing a
        // layout whose two option views are relabelled here.
        final PopupWindow popupWindow = new PopupWindow(this);
        final View contentView = View.inflate(TheApplication.getContext(), R.layout.popupwindow_register_complete, null);

        TextView addImg = (TextView) contentView.findViewById(R.id.yesOrMale);
        TextView addVideo = (TextView) contentView.findViewById(R.id.noOrFemale);
        addImg.setText("上传照片");
        addVideo.setText("上传视频");

        addImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Photos chosen: shows the image row, hides the video area and combined button,
                // then opens the album; clearing the old paths after startActivity still happens
                // before the album returns, since onResume runs later on the same thread.
                mAddImgLayout.setVisibility(View.VISIBLE);
                mVideoContainer.setVisibility(View.GONE);
                mSumAddButton.setVisibility(View.GONE);
                Intent intent = new Intent(PublishDisclose.this, AlbumActivity.class);
                startActivity(intent);
                popupWindow.dismiss();
                contentView.clearAnimation();
                mImgPathsList.clear(); // 清空存放上一次相册选择的图片本地路径的集合列表
                mVideoPath = null; // 将之前选择的视频路径置空
            }
        });

        addVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Video chosen: shows the video area, drops any image paths and asks where the
                // video comes from; that dialog's cancel listener restores the initial layout.
                mVideoContainer.setVisibility(View.VISIBLE);
                mAddImgLayout.setVisibility(View.GONE);
                mSumAddButton.setVisibility(View.GONE);
                mImgPathsList.clear();
                showAlertDialogOfSelectVideoResource();
                popupWindow.dismiss();
                contentView.clearAnimation();
                mVideoPath = null; // 将之前视频的路径置空
            }
        });

        TextView cancelButton = (TextView) contentView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                contentView.clearAnimation();

            }
        });
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置动画
        Drawable backDrawable = new ColorDrawable(Color.BLACK);
        backDrawable.setAlpha(110);
        contentView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_translate_in));
        popupWindow.setBackgroundDrawable(backDrawable);
        popupWindow.setTouchable(true);
        // Outside touches do not dismiss, so only the two options or the cancel text close the
        // sheet.
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 展示提示对话框，让用户选择视频来源（录制或者从库中选择）
     */
    private void showAlertDialogOfSelectVideoResource() {
        // Builds a dialog from the shared alert_dialog layout; show() runs first, and afterwards
        // the window's content, transparent background and size are replaced.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog mAlertDialog = builder.create();

        // Runs only on a cancel such as the back key or a touch outside; the two option buttons
        // call dismiss, which does not trigger this listener.
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) { //取消对话框后，将各状态置零
                mVideoContainer.setVisibility(View.GONE);
                mAddImgLayout.setVisibility(View.GONE);
                mSumAddButton.setVisibility(View.VISIBLE);
                mImgPathsList.clear();
                mVideoPath = null;
            }
        });

        mAlertDialog.show();
        View view = View.inflate(TheApplication.getContext(), R.layout.alert_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText("选择视频来源");
        TextView content = (TextView) view.findViewById(R.id.content);
        content.setText("请选择通过哪种方式获取视频");
        TextView fromGallery = (TextView) view.findViewById(R.id.confirm);
        fromGallery.setText("图库");
        fromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 调用系统相册显示视频
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                // The picked video comes back under VIDEO_GALLERY_REQUEST_CODE, where the returned
                // row is queried for its path and a thumbnail.
                startActivityForResult(intent, VIDEO_GALLERY_REQUEST_CODE);
                mAlertDialog.dismiss();
            }
        });

        TextView fromCamera = (TextView) view.findViewById(R.id.cancle);
        fromCamera.setText("录制");
        fromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Quality value 1 asks for high quality, and the duration limit extra is given in
                // seconds.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60); // 限制只能录制一分钟的视频
                startActivityForResult(intent, VIDEO_CAPTURE_REQUEST_CODE);
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.getWindow().setContentView(view);
        mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Log.d("SD", "onClick: " + TheApplication.screenWidth * 0 + "||" + TheApplication.screenHeight * 0);
        // The dialog takes two thirds of the screen width and a quarter of its height; on a 1080 x
        // 1920 screen that is 720 x 480 px.
        mAlertDialog.getWindow().setLayout((int) (0.6666667f * TheApplication.screenWidth), (int) (0.25f * TheApplication.screenHeight));
    }

    /**
     * 展示提示对话框，让用户选择照片来源（相机或者从图库中选择）
     */
    private void showAlertDialogOfSelectImgResource() {
        // Image counterpart of the video source dialog, choosing between the gallery and the
        // camera.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog mAlertDialog = builder.create();

        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel resets the page only when no image frame exists yet, so cancelling while
                // images are attached keeps them.
                if (mImgContainer.getChildCount() < 1) {
                    mVideoContainer.setVisibility(View.GONE);
                    mAddImgLayout.setVisibility(View.GONE);
                    mSumAddButton.setVisibility(View.VISIBLE);
                    mImgPathsList.clear();
                    mVideoPath = null;
                }

            }
        });
        mAlertDialog.show();
        View view = View.inflate(TheApplication.getContext(), R.layout.alert_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText("选择图片来源");
        TextView content = (TextView) view.findViewById(R.id.content);
        content.setText("请选择通过哪种方式获取图片");
        TextView fromGallery = (TextView) view.findViewById(R.id.confirm);
        fromGallery.setText("图库");
        fromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 调用系统相册显示图片
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, GALLERY_REQUEST_CODE);
                mAlertDialog.dismiss();
            }
        });

        TextView fromCamera = (TextView) view.findViewById(R.id.cancle);
        fromCamera.setText("相机");
        fromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 调用系统相机照相并显示图片
                String randomName = String.valueOf(new Date().getTime());
                mFile = new File(mAppRootDirectory, randomName + ".jpg");
                mImageUri = Uri.fromFile(mFile);

                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                startActivityForResult(intent, CAMERA_REQUEST_CODE);
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.getWindow().setContentView(view);
        mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Log.d("SD", "onClick: " + TheApplication.screenWidth * 0 + "||" + TheApplication.screenHeight * 0);
        mAlertDialog.getWindow().setLayout((int) (0.6666667f * TheApplication.screenWidth), (int) (0.25f * TheApplication.screenHeight));
    }

    /**
     * 将图片展示在页面上,添加一张图片的情形
     *
     * @param imageFilePath
     */
    private void toAddImg(final String imageFilePath) {

        // 给所有已添加的图片恢复状态（隐藏deleteButton,并关闭删除的动画）
        for (int i = 0; i < mImgContainer.getChildCount(); i++) {
            // Each frame in this row holds one child tagged deleteButton, because every frame is
            // built with one below, so the lookup always finds it.
            View childView = mImgContainer.getChildAt(i);
            View deleteButton = childView.findViewWithTag("deleteButton");
            if (deleteButton.getVisibility() == View.VISIBLE) {
                deleteButton.setVisibility(View.GONE);
                childView.clearAnimation();
            }
        }

        // 创建ImageView组件
        ImageView imageView = new ImageView(this);
        // Sizes: the frame is 90 dp square with 5 dp left and right margins, the thumbnail 82 dp
        // centred inside it and the delete button 15 dp in the top right corner; at density 3.0
        // these are 270, 246 and 45 px.
        int imgSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 82, getResources().getDisplayMetrics());
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(imgSize, imgSize);
        imageParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Decodes a downsampled bitmap instead of the full file, so a large photo costs only a
        // small preview in memory.
        int scale = getZoomScale(imageFilePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        imageView.setImageBitmap(BitmapFactory.decodeFile(imageFilePath, options));
        imageView.setOnClickListener(new View.OnClickListener() { // 点击事件打开一张大图
            @Override
            public void onClick(View v) {
                Intent toLookBigTitleImg = new Intent(PublishDisclose.this, ImagePagerActivity.class);
                View view = (View) v.getParent();
                // The tapped image's frame position gives the path index, and the viewer receives
                // a one-element array starting at index 0 with isLocal set to true.
                int index = mImgContainer.indexOfChild(view);
                toLookBigTitleImg.putExtra("image_index", 0);
                toLookBigTitleImg.putExtra("image_urls", new String[]{
                        mImgPathsList.get(index),
                });
                toLookBigTitleImg.putExtra("isLocal", true);
                startActivity(toLookBigTitleImg);
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() { // 长按事件开启所有deleteButton的动画
            @Override
            public boolean onLongClick(View v) {
                // Long press puts every frame in the row into delete mode, not only the pressed
                // one: all delete buttons shown and each frame shaking.
                for (int i = 0; i < mImgContainer.getChildCount(); i++) {
                    View childView = mImgContainer.getChildAt(i);
                    childView.findViewWithTag("deleteButton").setVisibility(View.VISIBLE);
                    childView.startAnimation(AnimationUtils.loadAnimation(PublishDisclose.this, R.anim.image_view_shake));
                }
                return true;
            }
        });

        // 创建删除键
        ImageView deleteButton = new ImageView(this);
        int buttonLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonLength, buttonLength);
        buttonParams.gravity = Gravity.RIGHT | Gravity.TOP;
        deleteButton.setLayoutParams(buttonParams);
        deleteButton.setImageResource(R.drawable.delete);
        deleteButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setTag("deleteButton"); // 设置Tag标识，便于其它图片添加的时候将所有photo恢复状态
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete button's parent is its frame; that frame's index is removed from
                // mImgPathsList before the view itself, which keeps paths and frames aligned.
                ViewParent frameLayout = v.getParent();
                View view = (View) frameLayout;
                view.clearAnimation();
                int index = mImgContainer.indexOfChild(view);
                mImgPathsList.remove(index);
                mImgContainer.removeView(view);
                // Dropping below nine frames brings back the add button hidden by the limit check.
                if (mAddImg.getVisibility() == View.GONE) {
                    mAddImg.setVisibility(View.VISIBLE);
                }
                // Removing the last frame returns the page to its initial state with only the
                // combined add button.
                if (mImgContainer.getChildCount() <= 0) {
                    mAddImgLayout.setVisibility(View.GONE);
                    mVideoContainer.setVisibility(View.GONE);
                    mSumAddButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // 创建framelayout容器
        FrameLayout frameLayout = new FrameLayout(this);
        int lengthOfSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(lengthOfSide, lengthOfSide);
        params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 0);
        params.gravity = Gravity.CENTER_VERTICAL;
        frameLayout.setLayoutParams(params);

        frameLayout.addView(imageView);
        frameLayout.addView(deleteButton);

        // Path and frame are appended together so their positions stay equal.
        mImgPathsList.add(imageFilePath);
        mImgContainer.addView(frameLayout);
        // The add button is hidden once the row holds nine or more frames.
        if (mImgContainer.getChildCount() >= Bimp.MAX_COUNT) { //限制图片上传最大个数为9张
            mAddImg.setVisibility(View.GONE);
        }
    }


    /**
     * 将图片展示在页面上,添加多张图片的情形
     *
     */
    private void toAddMultiImgs() {
        // 给所有已添加的图片恢复状态（隐藏deleteButton,并关闭删除的动画）
        for (int i = 0; i < mImgContainer.getChildCount(); i++) {
            View childView = mImgContainer.getChildAt(i);
            View deleteButton = childView.findViewWithTag("deleteButton");
            if (deleteButton.getVisibility() == View.VISIBLE) {
                deleteButton.setVisibility(View.GONE);
                childView.clearAnimation();
            }
        }

        // Builds the same frame as toAddImg for each ImageItem in Bimp.tempSelectBitmap, in list
        // order, with identical preview, long-press and delete behaviour, up to nine in all.
        for (int t = 0; t < Bimp.tempSelectBitmap.size() && mImgContainer.getChildCount() < Bimp.MAX_COUNT; t++) {
            ImageItem imageItem = Bimp.tempSelectBitmap.get(t);
            final String imageFilePath = imageItem.imagePath;
            // 创建ImageView组件
            ImageView imageView = new ImageView(this);
            int imgSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 82, getResources().getDisplayMetrics());
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(imgSize, imgSize);
            imageParams.gravity = Gravity.CENTER;
            imageView.setLayoutParams(imageParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int scale = getZoomScale(imageFilePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            imageView.setImageBitmap(BitmapFactory.decodeFile(imageFilePath, options));
            imageView.setOnClickListener(new View.OnClickListener() { // 点击事件打开一张大图
                @Override
                public void onClick(View v) {
                    Intent toLookBigTitleImg = new Intent(PublishDisclose.this, ImagePagerActivity.class);
                    View view = (View) v.getParent();
                    int index = mImgContainer.indexOfChild(view);
                    toLookBigTitleImg.putExtra("image_index", 0);
                    toLookBigTitleImg.putExtra("image_urls", new String[]{
                            mImgPathsList.get(index),
                    });
                    toLookBigTitleImg.putExtra("isLocal", true);
                    startActivity(toLookBigTitleImg);
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() { // 长按事件开启所有deleteButton的动画
                @Override
                public boolean onLongClick(View v) {
                    for (int i = 0; i < mImgContainer.getChildCount(); i++) {
                        View childView = mImgContainer.getChildAt(i);
                        childView.findViewWithTag("deleteButton").setVisibility(View.VISIBLE);
                        childView.startAnimation(AnimationUtils.loadAnimation(PublishDisclose.this, R.anim.image_view_shake));
                    }
                    return true;
                }
            });

            // 创建删除键
            ImageView deleteButton = new ImageView(this);
            int buttonLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonLength, buttonLength);
            buttonParams.gravity = Gravity.RIGHT | Gravity.TOP;
            deleteButton.setLayoutParams(buttonParams);
            deleteButton.setImageResource(R.drawable.delete);
            deleteButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            deleteButton.setVisibility(View.GONE);
            deleteButton.setTag("deleteButton"); // 设置Tag标识，便于其它图片添加的时候将所有photo恢复状态
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewParent frameLayout = v.getParent();
                    View view = (View) frameLayout;
                    view.clearAnimation();
                    int index = mImgContainer.indexOfChild(view);
                    mImgPathsList.remove(index);
                    mImgContainer.removeView(view);
                    if (mAddImg.getVisibility() == View.GONE) {
                        mAddImg.setVisibility(View.VISIBLE);
                    }
                    if (mImgContainer.getChildCount() <= 0) {
                        mAddImgLayout.setVisibility(View.GONE);
                        mVideoContainer.setVisibility(View.GONE);
                        mSumAddButton.setVisibility(View.VISIBLE);
                    }
                }
            });

            // 创建framelayout容器
            FrameLayout frameLayout = new FrameLayout(this);
            int lengthOfSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(lengthOfSide, lengthOfSide);
            params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 0,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 0);
            params.gravity = Gravity.CENTER_VERTICAL;
            frameLayout.setLayoutParams(params);

            frameLayout.addView(imageView);
            frameLayout.addView(deleteButton);

            // Appended together for each item, keeping the path list in step with the row.
            mImgPathsList.add(imageFilePath);
            mImgContainer.addView(frameLayout);
        }
        // Emptying the shared list marks the selection as consumed, so onResume does not add the
        // same images again.
        Bimp.tempSelectBitmap.clear();
        if (mImgContainer.getChildCount() >= Bimp.MAX_COUNT) { //限制图片上传最大个数为9张
            mAddImg.setVisibility(View.GONE);
        }
    }

    /**
     * 处理调用之后，返回的图片地址数据
     * 不处理失败的情况
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch acts only on RESULT_OK, so a cancelled picker or camera leaves the page
        // unchanged; unknown request codes fall through to default.
        switch (requestCode) {

            case CALL_LOCATE_REQUEST_CODE:  // 标注路线的Activity回调方法,选出来的位置文字放到页面上
                if (resultCode == RESULT_OK && data != null) {
                    // The location picker returns its text in the extra selectedPoint; it is shown
                    // as is and later sent by publishToWeb.
                    String resultStr = data.getStringExtra("selectedPoint");
                    mLocationShow.setText(resultStr);
                }
                break;

            case CAMERA_REQUEST_CODE:   // 相机照相回调处理
                if (resultCode == Activity.RESULT_OK) { // 正常情况
                    // The photo was written to mFile, whose path was fixed before the camera
                    // started, so the returned Intent is not read here.
                    toAddImg(mFile.getPath());
                }
                break;

            case VIDEO_CAPTURE_REQUEST_CODE: // 录制视频回调处理
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    ContentResolver cr = this.getContentResolver();
                    /** 数据库查询操作
                     * 第一个参数 uri：为要查询的数据库+表的名称
                     * 第二个参数 projection ： 要查询的列
                     * 第三个参数 selection ： 查询的条件，相当于SQL where，以“values”这样的方式传递，可以包含"?"
                     * 第四个参数 selectArgs ： 查询条件中的占位符
                     * 第五个参数 sortOrder ： 结果排序
                     */
                    Cursor cursor = cr.query(uri, null, null, null, null);
                    // Only the first row is used: its _ID feeds the system thumbnail lookup and
                    // its DATA column is the file path kept for upload.
                    if (cursor != null && cursor.moveToNext()) {
                        /**视频的ID*/
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                        /**视频的文件路径*/
                        String recordedVideoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                        showVideoThumbnail(bitmap, recordedVideoPath);
                        mVideoPath = recordedVideoPath;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;

            case VIDEO_GALLERY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    ContentResolver cr = this.getContentResolver();
                    /** 数据库查询操作
                     * 第一个参数 uri：为要查询的数据库+表的名称
                     * 第二个参数 projection ： 要查询的列
                     * 第三个参数 selection ： 查询的条件，相当于SQL where，以“values”这样的方式传递，可以包含"?"
                     * 第四个参数 selectArgs ： 查询条件中的占位符
                     * 第五个参数 sortOrder ： 结果排序
                     */
                    Cursor cursor = cr.query(uri, null, null, null, null);
                    /**列是视频ID，视频显示的标题，视频的文件路径，视频总的播放时长*/
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {

                            int id1 = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                            String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                            String videoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                            int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                            long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));

                            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                            int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

                            // 对占用内存缩减，有可能会对图片显示有影响
                            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
                            // The thumbnail is built straight from the file path with
                            // ThumbnailUtils, then shown, and the path is stored just as for a
                            // recorded video.
                            showVideoThumbnail(bitmap,videoPath);
                            mVideoPath = videoPath;
                        }
                        // The cursor is closed whether or not a row was found.
                        cursor.close();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * 展示上传的视频的缩率图
     *
     * @param bitmap
     */
    private void showVideoThumbnail(Bitmap bitmap, final String videoPath) {
        // The thumbnail always goes to the same cache file, videoImg.jpg, as JPEG at quality 80,
        // so a new video overwrites the previous image; mVideoImgPath then points to it for
        // upload.
        File file = new File(this.getCacheDir() + File.separator + "videoImg.jpg");
        try {
            OutputStream outputStream = new FileOutputStream(file);
            try {
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                }
                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mVideoImgPath = file.getPath();
        // 创建ImageView组件
        ImageView imageView = new ImageView(this);
        int imgSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 82, getResources().getDisplayMetrics());
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(imgSize, imgSize);
        imageParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);

        // 创建删除键
        ImageView deleteButton = new ImageView(this);
        int buttonLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonLength, buttonLength);
        buttonParams.gravity = Gravity.RIGHT | Gravity.TOP;
        deleteButton.setLayoutParams(buttonParams);
        deleteButton.setImageResource(R.drawable.delete);
        deleteButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setTag("deleteButton"); // 设置Tag标识，便于其它图片添加的时候将所有photo恢复状态
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewParent frameLayout = v.getParent();
                View view = (View) frameLayout;
                view.clearAnimation();
                // Deleting the video removes its frame, brings back the video add button and
                // returns the page to the combined add button.
                mVideoContainer.removeView(view);
                mAddImgLayout.setVisibility(View.GONE);
                mAddVideo.setVisibility(View.VISIBLE);
                mVideoContainer.setVisibility(View.GONE);
                mSumAddButton.setVisibility(View.VISIBLE);
                // 删除视频后不再随发布上传
                mVideoPath = null;
                mVideoImgPath = null;
            }
        });

        // 创建framelayout容器
        FrameLayout frameLayout = new FrameLayout(this);
        int lengthOfSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(lengthOfSide, lengthOfSide);
        params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 0);
        params.gravity = Gravity.CENTER_VERTICAL;
        frameLayout.setLayoutParams(params);
        // Tapping the frame opens ShowVideo with the path captured when this frame was built.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到该视频的展示页面
                Intent callShowVideo = new Intent(PublishDisclose.this, ShowVideo.class);
                callShowVideo.putExtra("videoPath", videoPath);
                startActivity(callShowVideo);
            }
        });

        frameLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Unlike the image row, long press here puts only this one frame into delete mode.
                v.findViewWithTag("deleteButton").setVisibility(View.VISIBLE);
                v.startAnimation(AnimationUtils.loadAnimation(PublishDisclose.this, R.anim.image_view_shake));
                return true;
            }
        });
        frameLayout.addView(imageView);
        frameLayout.addView(deleteButton);
        // Hiding the add button keeps the container to one video frame at a time.
        mAddVideo.setVisibility(View.GONE);
        mVideoContainer.addView(frameLayout);
    }

    /**
     * 获取Uri对应的本地文件路径
     *
     * @param context
     * @param uri
     * @return
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        // Resolves a Uri to a file path: no scheme or the file scheme use the Uri's path, so a
        // file Uri for /sdcard/a.jpg returns /sdcard/a.jpg; content Uris are queried for the DATA
        // column; a null Uri, another scheme, an empty cursor or a missing column returns null.
        String data = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme == null) {
                data = uri.getPath();
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                data = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            data = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
            }
        }
        return data;
    }

    /**
     * 计算图片的缩放值
     *
     * @param imageFilePath
     * @return
     */
    private int getZoomScale(String imageFilePath) {
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and returns no
        // bitmap, so the local bitmap is null.
        BitmapFactory.Options options = new BitmapFactory.Options();
        int scale = 1;
        options.inJustDecodeBounds = true; // 不加载存储空间的情况下获取原图片参数
        Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, options);
        // Worked case: a 1000 x 800 photo passes scales 1, 2, 4 and 8 (still 125 x 100), reaches
        // 16 at 62 x 50 and returns 16; a file that cannot be decoded reports -1 sizes and returns
        // 1.
        while (options.outWidth / scale >= IMAGE_MAX_WIDTH || //当缩略图宽或高大于设置的最大值时循环缩放
                options.outHeight / scale >= IMAGE_MAX_HEIGHT) {
            scale *= 2;
        }
        return scale;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves delete mode: if any image frame shows its delete button, all are reset
        // and the page stays; only when none was showing does back close the page, and the video
        // frame is not checked.
        boolean flag = false;
        for (int i = 0; i < mImgContainer.getChildCount(); i++) {
            View childView = mImgContainer.getChildAt(i);
            View deleteButton = childView.findViewWithTag("deleteButton");
            if (deleteButton.getVisibility() == View.VISIBLE) {
                deleteButton.setVisibility(View.GONE);
                childView.clearAnimation();
                flag = true;
            }
        }
        if (!flag) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the shared selection list so leftovers from this page are not added when it is
        // opened again and onResume runs.
        Bimp.tempSelectBitmap.clear();
    }
}
