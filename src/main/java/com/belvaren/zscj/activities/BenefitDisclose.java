/*
 * Builds the screen where the user writes a disclosure, attaches either a set of images or one
 * video, optionally picks a location, and posts it through BaseDataService.benefitDisclose on a
 * background thread. Picked media arrives two ways: through activity results, and through the
 * shared static list Bimp.tempSelectBitmap, which onResume turns into thumbnails. Each image
 * thumbnail's path is appended to mImgPathsList at the same index as its frame in mImgContainer. A
 * video is held as mVideoPath plus a cached JPEG thumbnail path in mVideoImgPath. The combined add
 * button, the image strip and the video area are shown or hidden together, so one of them stands
 * for the current attachment state. On API 23 and above, runtime permissions are requested before
 * the media chooser or the locator opens.
 */
package com.belvaren.zscj.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.ImagePagerActivity;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//权益曝光界面
public class BenefitDisclose extends MyBaseActivity implements View.OnClickListener {

    /**
     * Pixel bounds used by getZoomScale: the decode sample size doubles until the width and the
     * height divided by it both fall below these values, so each thumbnail bitmap is decoded at
     * under 80 by 80 pixels before the 82dp view scales it.
     */
    private static final int IMAGE_MAX_WIDTH = 80;
    private static final int IMAGE_MAX_HEIGHT = 80;

    private EditText mInputContent;
    private TextView mTextNumShow;
    private Button mCommitButton;
    private LinearLayout mLastButton;
    private Button mAddImg;
    private Button mAddVideo;
    private LinearLayout mImgContainer;
    private LinearLayout mVideoContainer;
    private RelativeLayout mShowLocate;
    private TextView mLocationShow;
    private TextView mContact;
    /**
     * Each add appends a path here and a frame to mImgContainer, and each delete removes the same
     * index from both. Click handlers rely on this to map a clicked frame's position back to its
     * file path.
     */
    private List<String> mImgPathsList; //提交到网络的图片路径
    private Uri mImageUri;
    /**
     * Read only by the CAMERA_REQUEST_CODE branch of onActivityResult, which passes its path to
     * toAddImg.
     */
    private File mFile;
    private String mVideoPath; //提交到网络的视频路径
    /**
     * Set by showVideoThumbnail to the cached JPEG. onResume treats an empty value together with
     * an empty image list as nothing attached.
     */
    private String mVideoImgPath; //提交到网络的视频缩略图路径
    /**
     * Prepared in initView from TheApplication.getAppRootDirectory before any media is added.
     */
    private File mAppRootDirectory;
    private Button mSelectImgOrVideo;
    /**
     * Single entry button shown when nothing is attached. It is swapped with the image strip or
     * the video area whenever the attachment type changes.
     */
    private LinearLayout mSumAddButton;
    /**
     * Request codes route results in onActivityResult. The two permission codes route
     * onRequestPermissionsResult, so each value must stay distinct within its group.
     */
    private static final int GALLERY_REQUEST_CODE = 101;
    private static final int CAMERA_REQUEST_CODE = 102;
    private static final int CALL_LOCATE_REQUEST_CODE = 10;
    private static final int VIDEO_CAPTURE_REQUEST_CODE = 103;
    private static final int VIDEO_GALLERY_REQUEST_CODE = 104;
    private static final int MY_LOCATE_PERMISSION_REQUEST_CODE = 111;
    /**
     * Horizontal scroll wrapper around mImgContainer. Its visibility, not the container's, decides
     * whether the image strip is shown.
     */
    private HorizontalScrollView mAddImgLayout;
    private static final int MY_CAMERA_PERMISSION_REQUEST_CODE = 112;

    /**
     * Inflates the layout, then initView. initView must finish before onResume, which reads
     * mImgPathsList and the containers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benefit_disclose);
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Any entries waiting in the static Bimp.tempSelectBitmap when the screen resumes become
        // thumbnails here. toAddMultiImgs clears the list afterwards, so a later resume does not
        // add the same images again.
        if(Bimp.tempSelectBitmap != null && Bimp.tempSelectBitmap.size() > 0) {
            toAddMultiImgs();
        }

        //当视频缩略图不存在和图片集合数小于1时，修改UI显示
        if(mImgPathsList.size() < 1 && TextUtils.isEmpty(mVideoImgPath)) {
            // With no image paths and no video thumbnail path, the screen falls back to the
            // combined add button. This happens, for example, when the album was left without
            // choosing anything after the photo option had already hidden that button.
            mSumAddButton.setVisibility(View.VISIBLE);
            mAddImgLayout.setVisibility(View.GONE);
            mVideoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every view, wires click listeners and creates the path list. Nothing is attached
     * yet, so the layout's initial visibility decides what the user sees first.
     */
    public void initView() {
        mTextNumShow = (TextView) findViewById(R.id.currentTextCount);
        mImgPathsList = new ArrayList<>();
        //创建app根目录
        String appDirectoryPath = TheApplication.getAppRootDirectory();
        mAppRootDirectory = new File(appDirectoryPath);
        // File.delete removes a directory only when it is empty. mkdirs then creates the directory
        // and any missing parents, so the path is expected to name an existing directory
        // afterwards.
        if (mAppRootDirectory.exists() && mAppRootDirectory.isDirectory()) {
            mAppRootDirectory.delete();
        }
        mAppRootDirectory.mkdirs();

        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);

        //输入文字内容
        mInputContent = (EditText) findViewById(R.id.inputContent);
        // Updates the counter on every edit, e.g. 42 characters shows "42/300". This listener only
        // displays the count; it does not shorten the text.
        mInputContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mTextNumShow.setText(s.length() + "/" + 300);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        //增加图片的容器
        mImgContainer = (LinearLayout) findViewById(R.id.imgContainer);

        //添加图片的按钮
        mAddImg = (Button) findViewById(R.id.addImg);
        mAddImg.setOnClickListener(this);

        //定位
        mShowLocate = (RelativeLayout) findViewById(R.id.showLocate);
        mShowLocate.setOnClickListener(this);

        mLocationShow = (TextView) findViewById(R.id.locationShow);

        //发布按钮
        mCommitButton = (Button) findViewById(R.id.commitButton);
        mCommitButton.setOnClickListener(this);

        //沟通电话
        mContact = (TextView) findViewById(R.id.contact);
        mContact.setOnClickListener(this);

        //视频容器
        mVideoContainer = (LinearLayout) findViewById(R.id.videoContainer);

        //添加视频按钮
        mAddVideo = (Button) findViewById(R.id.addVideo);
        mAddVideo.setOnClickListener(this);

        //整体添加按钮容器，以免控件重叠影响动画效果
        mSumAddButton = (LinearLayout) findViewById(R.id.sumAddButton);
        mSelectImgOrVideo = (Button) findViewById(R.id.selectImgOrVideo);
        mSelectImgOrVideo.setOnClickListener(this);

        mAddImgLayout = (HorizontalScrollView) findViewById(R.id.addImgLayout);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Every button wired in initView lands in one of these cases.
        switch (v.getId()) {
            case R.id.lastButton: //上一个按钮
                //将图片路径列表清空
                mImgPathsList.clear();
                BenefitDisclose.this.finish();
                break;
            case R.id.selectImgOrVideo: //上传视频或者图片
                // On API 23 and above, storage and camera permissions are checked first. The
                // chooser opens at once if both are already granted, or from
                // onRequestPermissionsResult once the user grants them.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkCameraPermission4Version6Up();
                } else {
                    showPopupWindowOfSelectImgOrVideo();
                }
                break;
            case R.id.addVideo: //上传视频
                // Opens the video source dialog directly, without the permission check used by the
                // combined button.
                showAlertDialogOfSelectVideoResource();
                break;
            case R.id.addImg: //添加图片
                // No request code is used. This screen picks up album selections in onResume from
                // Bimp.tempSelectBitmap rather than in onActivityResult.
                Intent intent = new Intent(BenefitDisclose.this, AlbumActivity.class);
                startActivity(intent);
                break;
            case R.id.showLocate: //定位
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkLocatePermission4Version6Up();
                } else {
                    // Below API 23 the locator opens directly; its result comes back under
                    // CALL_LOCATE_REQUEST_CODE.
                    Intent intentToLocate = new Intent(BenefitDisclose.this, Locator.class);
                    startActivityForResult(intentToLocate, CALL_LOCATE_REQUEST_CODE);
                }
                break;
            case R.id.commitButton: //提交按钮
                String content = mInputContent.getText().toString();
                // Only the text is required. A post with no images, video or location is still
                // sent.
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(BenefitDisclose.this, "内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    publishToWeb(content);
                }
                break;
        }
    }

    @TargetApi(23)
    private void checkCameraPermission4Version6Up() {
        // Collects only the permissions not yet granted, so the system prompt asks for just those.
        // When the list stays empty, e.g. both were granted earlier, the chooser opens without any
        // prompt.
        List<String> permissionsList = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.CAMERA);
        }
        if (permissionsList.size() != 0) {
            String[] permissions = new String[permissionsList.size()];
            for (int i = 0; i < permissionsList.size(); i++) {
                permissions[i] = permissionsList.get(i);
            }
            ActivityCompat.requestPermissions(this, permissions, MY_CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            showPopupWindowOfSelectImgOrVideo();
        }
    }

    @TargetApi(23)
    private void checkLocatePermission4Version6Up() {
        // Same pattern as the camera check, with fine location as the only permission. When it is
        // already granted, the locator opens right away.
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
        } else { //已授权，则进入定位页面
            Intent intentToLocate = new Intent(BenefitDisclose.this, Locator.class);
            startActivityForResult(intentToLocate, CALL_LOCATE_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_LOCATE_PERMISSION_REQUEST_CODE:
                // A single denied entry ends handling with a toast and returns before super is
                // called. An empty grantResults array skips the loop and carries on as if
                // everything was granted.
                for (int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        Toast.makeText(TheApplication.getContext(),"您已拒绝了定位权限，无法使用定位功能，请通过授权或者手动在系统设置中打开权限",Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent intentToLocate = new Intent(BenefitDisclose.this, Locator.class);
                startActivityForResult(intentToLocate, CALL_LOCATE_REQUEST_CODE);
                break;
            case MY_CAMERA_PERMISSION_REQUEST_CODE:
                for (int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        Toast.makeText(TheApplication.getContext(),"您已拒绝了授权，无法上传图片或视频，请通过授权或者手动在系统设置中打开权限",Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                showPopupWindowOfSelectImgOrVideo();
                break;
        }
        // Reached only when every result was granted, or when the request code matched neither
        // case.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //向服务器发送信息
    private void publishToWeb(final String content) {
        // A label equal to "不显示定位" is sent as an empty address. Any other label text, such as a
        // place set from the locator result, is sent as it stands.
        String address = mLocationShow.getText().toString();
        if(TextUtils.equals("不显示定位", address)) {
            address = "";
        }
        // Copied into a final local so the anonymous Runnable below can capture it.
        final String finalAddress = address;
        // Shown before the worker starts. The finally block below dismisses it however the request
        // ends.
        final ProgressDialog mProgressDialog = ProgressDialog.show(BenefitDisclose.this, "", "发布中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Called off the UI thread. The image paths, video path and thumbnail path are
                    // read from the fields at the moment this runs.
                    JSONObject jsonObject = BaseDataService.benefitDisclose(UserInfo.USER_ID, content, mImgPathsList, mVideoPath, finalAddress, mVideoImgPath);
                    int code = jsonObject.getInt("code");
                    // Only code 100 counts as success: it toasts, returns RESULT_OK to the caller
                    // and closes the screen. Any other code only dismisses the progress dialog and
                    // leaves the form as it was, with no message.
                    if (code == 100) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TheApplication.getContext(), "发布成功", Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK);
                                BenefitDisclose.this.finish();
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    // Toasts are posted back with runOnUiThread because this catch runs on the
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
                    // Runs after success and after both caught exceptions alike, so the progress
                    // dialog never outlives the request.
                    mProgressDialog.dismiss();
                }
            }
        }).start();
    }

    //跳出选择拍照还是选择视频的弹出pop
    private void showPopupWindowOfSelectImgOrVideo()
    {
        // Shows a full-screen popup offering photo, video or cancel. Choosing photo resets the
        // recorded image paths and the video path; choosing video resets them too. The visible
        // attachment area is switched to match the choice.
        final PopupWindow popupWindow = new PopupWindow(BenefitDisclose.this);
        final View contentView = View.inflate(TheApplication.getContext(), R.layout.popupwindow_register_complete, null);
        TextView addImg = (TextView) contentView.findViewById(R.id.yesOrMale);
        TextView addVideo = (TextView) contentView.findViewById(R.id.noOrFemale);
        addImg.setText("上传照片");
        addVideo.setText("上传视频");
        addImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image strip is shown before the album opens. onResume falls back to the
                // combined button if nothing was picked.
                mAddImgLayout.setVisibility(View.VISIBLE);
                mVideoContainer.setVisibility(View.GONE);
                mSumAddButton.setVisibility(View.GONE);
                Intent intent = new Intent(BenefitDisclose.this, AlbumActivity.class);
                startActivity(intent);
                popupWindow.dismiss();
                contentView.clearAnimation();
                mImgPathsList.clear();
                mVideoPath = null;
            }
        });
        addVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video area is shown before the source dialog opens. If that dialog is
                // cancelled, its cancel listener switches back to the combined add button.
                mVideoContainer.setVisibility(View.VISIBLE);
                mAddImgLayout.setVisibility(View.GONE);
                mSumAddButton.setVisibility(View.GONE);
                mImgPathsList.clear();
                showAlertDialogOfSelectVideoResource();
                popupWindow.dismiss();
                contentView.clearAnimation();
                mVideoPath = null;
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

        //设置PopupWindow的View
        popupWindow.setContentView(contentView);
        //设置PopupWindow弹出窗体的宽
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置PopupWindow弹出窗体的高
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Alpha 110 of 255 gives a translucent black backdrop. Because the popup is MATCH_PARENT
        // in both directions, it dims the whole screen behind the choices.
        ColorDrawable backDrawable = new ColorDrawable(Color.BLACK);
        backDrawable.setAlpha(110);
        // Starts the slide-in animation on the content. Every dismiss path also clears it, so no
        // running animation is left on the detached view.
        contentView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_translate_in));
        //设置PopupWindow的背景
        popupWindow.setBackgroundDrawable(backDrawable);
        //设置PopupWindow是否能响应点击事件
        popupWindow.setTouchable(true);
        //设置PopupWindow是否能响应外部点击事件
        popupWindow.setOutsideTouchable(false);
        //显示PopupWindow
        View rootview = findViewById(R.id.main);
        // showAtLocation needs a view from this window as its token. R.id.main serves that role,
        // placed at the bottom centre with no offset.
        popupWindow.showAtLocation(rootview, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    //跳出选择视频来源的alert Dialog
    private void showAlertDialogOfSelectVideoResource()
    {
        // Creates an empty dialog and shows it, then replaces its window content with the
        // alert_dialog layout. The content is set after show() because the dialog installs its own
        // layout when it is first shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(BenefitDisclose.this);
        final AlertDialog mAlertDialog = builder.create();
        // Cancel fires on back or an outside touch, not on dismiss(). Choosing a source therefore
        // keeps the video area visible. Backing out resets the screen to the combined add button
        // and drops any recorded image paths and video path.
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mVideoContainer.setVisibility(View.GONE);
                mAddImgLayout.setVisibility(View.GONE);
                mSumAddButton.setVisibility(View.VISIBLE);
                mImgPathsList.clear();
                mVideoPath = null;
            }
        });
        mAlertDialog.show();

        View view = View.inflate(TheApplication.getContext(), R.layout.alert_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText("选择视频来源");
        ((TextView) view.findViewById(R.id.content)).setText("请选择通过哪种方式获取视频");
        TextView fromGallery = (TextView) view.findViewById(R.id.confirm);
        fromGallery.setText("图库");
        fromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //选择本地视频
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                // The picked video comes back under VIDEO_GALLERY_REQUEST_CODE as a content URI
                // that onActivityResult queries.
                BenefitDisclose.this.startActivityForResult(intent, VIDEO_GALLERY_REQUEST_CODE);
                mAlertDialog.dismiss();
            }
        });
        TextView fromCamera = (TextView) view.findViewById(R.id.cancle);
        fromCamera.setText("录制");
        fromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //拍摄视频
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // MediaStore defines quality 1 as high quality, and the duration limit is given in
                // seconds, so recordings stop at 60 seconds. The result returns under
                // VIDEO_CAPTURE_REQUEST_CODE.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
                BenefitDisclose.this.startActivityForResult(intent, VIDEO_CAPTURE_REQUEST_CODE);
                mAlertDialog.dismiss();
            }
        });
        mAlertDialog.getWindow().setContentView(view);
        // A transparent window background leaves only the inflated layout's own drawing visible.
        mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Log.d("SD", "onClick: " + TheApplication.screenWidth *0 + "||" + TheApplication.screenHeight *0);
        // Sizes the window to two thirds of the screen width and a quarter of its height. On a
        // 1080×1920 screen that is 720×480 pixels.
        mAlertDialog.getWindow().setLayout((int) (0.6666667f * TheApplication.screenWidth),(int) (0.25f * TheApplication.screenHeight));
    }

    //将图片添加到图片容器里
    private void toAddImg(String imageFilePath) {
        //先隐藏所有图片边的删除按钮
        for (int i = 0; i < mImgContainer.getChildCount(); i++) {
            // Leaves delete mode first: any thumbnail still showing its delete button has it
            // hidden and its shake animation stopped, so the new image joins a strip at rest.
            View childView = mImgContainer.getChildAt(i);
            View deleteButton = childView.findViewWithTag("deleteButton");
            if (deleteButton.getVisibility() == View.VISIBLE) {
                deleteButton.setVisibility(View.GONE);
                childView.clearAnimation();
            }
        }

        //在图片容器里添加图片，并为每个图片添加一个可选的删除按钮
        ImageView imageView = new ImageView(BenefitDisclose.this);
        // An 82dp image is centred in a 90dp frame. At density 2.0 that is 164 px inside 180 px,
        // with the 30 px delete button overlapping the top-right corner.
        int imgSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 82, BenefitDisclose.this.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(imgSize, imgSize);
        imageParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        //对图片进行压缩后再加载
        int scale = getZoomScale(imageFilePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        Bitmap localBitmap = BitmapFactory.decodeFile(imageFilePath, options);
        imageView.setImageBitmap(localBitmap);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //查看大图
                Intent toLookBigTitleImg = new Intent(BenefitDisclose.this, ImagePagerActivity.class);
                // The position is looked up from the clicked view's parent frame at click time, so
                // it stays correct after earlier thumbnails are deleted. The viewer receives only
                // this one path, at index 0.
                View view = (View) v.getParent();
                int index = mImgContainer.indexOfChild(view);
                toLookBigTitleImg.putExtra("image_index", 0);
                toLookBigTitleImg.putExtra("image_urls", new String[]{mImgPathsList.get(index)});
                toLookBigTitleImg.putExtra("isLocal", true);
                BenefitDisclose.this.startActivity(toLookBigTitleImg);
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long click on any thumbnail puts the whole strip into delete mode: every frame
                // shows its delete button and starts shaking.
                for (int i = 0; i < mImgContainer.getChildCount(); i++) {
                    View childView = mImgContainer.getChildAt(i);
                    View deleteButton = childView.findViewWithTag("deleteButton");
                    deleteButton.setVisibility(View.VISIBLE);
                    childView.startAnimation(AnimationUtils.loadAnimation(BenefitDisclose.this, R.anim.image_view_shake));
                }
                return true;
            }
        });

        ImageView deleteButton = new ImageView(BenefitDisclose.this);
        int buttonLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, BenefitDisclose.this.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonLength, buttonLength);
        buttonParams.gravity = Gravity.RIGHT | Gravity.TOP;
        deleteButton.setLayoutParams(buttonParams);
        deleteButton.setImageResource(R.drawable.delete);
        deleteButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        deleteButton.setVisibility(View.GONE);
        // This tag is how the hide loops, the long-click handlers and onBackPressed find the
        // delete button inside each frame.
        deleteButton.setTag("deleteButton");
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the same index from the path list and from the container to keep them
                // aligned. Deleting the second of three thumbnails removes path 1 and frame 1, and
                // the third then sits at index 1 in both.
                ViewParent frameLayout = v.getParent();
                View view = (View) frameLayout;
                view.clearAnimation();
                int index = mImgContainer.indexOfChild(view);
                mImgPathsList.remove(index);
                mImgContainer.removeView(view);
                // Going below the cap brings back the add button that was hidden at nine images.
                if (mAddImg.getVisibility() == View.GONE) {
                    mAddImg.setVisibility(View.VISIBLE);
                }
                // With no images left, the screen returns to the combined add button.
                if (mImgContainer.getChildCount() <= 0) {
                    mAddImgLayout.setVisibility(View.GONE);
                    mVideoContainer.setVisibility(View.GONE);
                    mSumAddButton.setVisibility(View.VISIBLE);
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(BenefitDisclose.this);
        int lengthOfSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, BenefitDisclose.this.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(lengthOfSide, lengthOfSide);
        params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, BenefitDisclose.this.getResources().getDisplayMetrics())
                , 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, BenefitDisclose.this.getResources().getDisplayMetrics()), 0);
        params.gravity = Gravity.CENTER_VERTICAL;
        frameLayout.setLayoutParams(params);
        frameLayout.addView(imageView);
        frameLayout.addView(deleteButton);
        // Path and frame are appended together, so the new path and the new frame share one index.
        mImgPathsList.add(imageFilePath);
        mImgContainer.addView(frameLayout);
        // Nine thumbnails is the cap at which the add button is hidden.
        if (mImgContainer.getChildCount() >= Bimp.MAX_COUNT) {
            mAddImg.setVisibility(View.GONE);
        }
    }

    //添加多张图片
    private void toAddMultiImgs() {
        //先隐藏所有图片边的删除按钮
        for (int i = 0; i < mImgContainer.getChildCount(); i++) {
            // Builds the same thumbnail frame as toAddImg for each entry in the shared
            // Bimp.tempSelectBitmap. Delete mode is ended first here too.
            View childView = mImgContainer.getChildAt(i);
            View deleteButton = childView.findViewWithTag("deleteButton");
            if (deleteButton.getVisibility() == View.VISIBLE) {
                deleteButton.setVisibility(View.GONE);
                childView.clearAnimation();
            }
        }

        // Appends in list order, so the thumbnails appear left to right in the order the entries
        // were selected.
        for(int i=0; i<Bimp.tempSelectBitmap.size(); i++) {
            ImageItem imageItem = Bimp.tempSelectBitmap.get(i);
            String imageFilePath = imageItem.imagePath;

            //在图片容器里添加图片，并为每个图片添加一个可选的删除按钮
            ImageView imageView = new ImageView(BenefitDisclose.this);
            int imgSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 82, BenefitDisclose.this.getResources().getDisplayMetrics());
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(imgSize, imgSize);
            imageParams.gravity = Gravity.CENTER;
            imageView.setLayoutParams(imageParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            //对图片进行压缩后再加载
            int scale = getZoomScale(imageFilePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            Bitmap localBitmap = BitmapFactory.decodeFile(imageFilePath, options);
            imageView.setImageBitmap(localBitmap);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //查看大图
                    Intent toLookBigTitleImg = new Intent(BenefitDisclose.this, ImagePagerActivity.class);
                    View view = (View) v.getParent();
                    // Index lookup at click time, as in toAddImg, keeps the path mapping valid
                    // after deletions.
                    int index = mImgContainer.indexOfChild(view);
                    toLookBigTitleImg.putExtra("image_index", 0);
                    toLookBigTitleImg.putExtra("image_urls", new String[]{mImgPathsList.get(index)});
                    toLookBigTitleImg.putExtra("isLocal", true);
                    BenefitDisclose.this.startActivity(toLookBigTitleImg);
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    for (int i = 0; i < mImgContainer.getChildCount(); i++) {
                        View childView = mImgContainer.getChildAt(i);
                        View deleteButton = childView.findViewWithTag("deleteButton");
                        deleteButton.setVisibility(View.VISIBLE);
                        childView.startAnimation(AnimationUtils.loadAnimation(BenefitDisclose.this, R.anim.image_view_shake));
                    }
                    return true;
                }
            });

            ImageView deleteButton = new ImageView(BenefitDisclose.this);
            int buttonLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, BenefitDisclose.this.getResources().getDisplayMetrics());
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonLength, buttonLength);
            buttonParams.gravity = Gravity.RIGHT | Gravity.TOP;
            deleteButton.setLayoutParams(buttonParams);
            deleteButton.setImageResource(R.drawable.delete);
            deleteButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            deleteButton.setVisibility(View.GONE);
            deleteButton.setTag("deleteButton");
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewParent frameLayout = v.getParent();
                    View view = (View) frameLayout;
                    view.clearAnimation();
                    int index = mImgContainer.indexOfChild(view);
                    // Keeps mImgPathsList and mImgContainer aligned by removing the same index
                    // from each.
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

            FrameLayout frameLayout = new FrameLayout(BenefitDisclose.this);
            int lengthOfSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, BenefitDisclose.this.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(lengthOfSide, lengthOfSide);
            params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, BenefitDisclose.this.getResources().getDisplayMetrics())
                    , 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, BenefitDisclose.this.getResources().getDisplayMetrics()), 0);
            params.gravity = Gravity.CENTER_VERTICAL;
            frameLayout.setLayoutParams(params);
            frameLayout.addView(imageView);
            frameLayout.addView(deleteButton);
            // Each entry's path and frame are appended together, so they share one index.
            mImgPathsList.add(imageFilePath);
            mImgContainer.addView(frameLayout);
        }

        //取地址完了后,清空临时路径集合
        Bimp.tempSelectBitmap.clear();

        // The nine-image check runs once after the whole batch. The add button stays hidden while
        // the count is nine or more.
        if (mImgContainer.getChildCount() >= Bimp.MAX_COUNT) {
            mAddImg.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes by request code. In every branch a result other than RESULT_OK is ignored,
        // leaving the screen unchanged.
        switch (requestCode) {
            case CALL_LOCATE_REQUEST_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    // The chosen place is read from the "selectedPoint" extra. It replaces the
                    // location label, which publishToWeb later sends as the address.
                    String selectedLocation = data.getStringExtra("selectedPoint");
                    mLocationShow.setText(selectedLocation);
                }
                break;
            case CAMERA_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Adds the photo at mFile's path as a single thumbnail through toAddImg.
                    toAddImg(mFile.getPath());
                }
                break;
            case VIDEO_CAPTURE_REQUEST_CODE:
                if(resultCode == RESULT_OK) {
                    // Queries the returned content URI for the row's _ID and DATA columns. The _ID
                    // fetches the media store's micro thumbnail and the DATA path becomes
                    // mVideoPath. If the query yields no row, nothing is attached.
                    Uri uri = data.getData();
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if(cursor !=null && cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                        String videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                        showVideoThumbnail(bitmap, videoPath);
                        mVideoPath = videoPath;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case VIDEO_GALLERY_REQUEST_CODE:
                if(resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    // getColumnIndexOrThrow throws IllegalArgumentException when a column is
                    // absent, instead of returning -1. Here the thumbnail is generated from the
                    // file path with ThumbnailUtils rather than read from the media store.
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor !=null) {
                        if (cursor.moveToFirst()) {
                            //_ID
                            int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                            //TITLE
                            String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                            //_DATA
                            String data1 = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                            //DURATION
                            int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                            //_SIZE
                            long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                            //缩略图
                            String videoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                            int videoId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
                            showVideoThumbnail(bitmap, data1);
                            // Recorded after the thumbnail is shown. publishToWeb sends it
                            // together with the cached thumbnail path.
                            mVideoPath = data1;
                        }
                        cursor.close();
                    }
                }
                break;
        }
    }

    //显示视频截图
    private void showVideoThumbnail(Bitmap bitmap, final String videoPath)
    {
        // Writes the thumbnail as JPEG, at quality 80, to one fixed file in the cache directory.
        // Each new video overwrites the previous thumbnail file. mVideoImgPath receives that path
        // even when the file could not be opened.
        File file = new File(BenefitDisclose.this.getCacheDir() + File.separator + "videoImg.jpg");
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        mVideoImgPath = file.getPath(); //获取视频缩略图路径

        //创建ImageView并显示缩略图
        ImageView imageView = new ImageView(BenefitDisclose.this);
        int imgSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 82, BenefitDisclose.this.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(imgSize, imgSize);
        imageParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The in-memory bitmap is shown directly; the file written above is only used for upload.
        imageView.setImageBitmap(bitmap);

        //创建一个删除按钮
        ImageView deleteButton = new ImageView(BenefitDisclose.this);
        int buttonLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, BenefitDisclose.this.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonLength, buttonLength);
        buttonParams.gravity = Gravity.RIGHT | Gravity.TOP;
        deleteButton.setLayoutParams(buttonParams);
        deleteButton.setImageResource(R.drawable.delete);
        deleteButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setTag("deleteButton");
        // Removing the video restores the add-video button and the combined add button, and clears
        // mVideoPath.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewParent viewParent = v.getParent();
                FrameLayout frameLayout = (FrameLayout) viewParent;
                frameLayout.clearAnimation();
                mVideoContainer.removeView(frameLayout);
                mAddImgLayout.setVisibility(View.GONE);
                mAddVideo.setVisibility(View.VISIBLE);
                mVideoContainer.setVisibility(View.GONE);
                mSumAddButton.setVisibility(View.VISIBLE);
                mVideoPath = null;
                mVideoImgPath = null;
            }
        });

        //将缩略图和删除按钮添加到容器中
        FrameLayout frameLayout = new FrameLayout(BenefitDisclose.this);
        int lengthOfSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, BenefitDisclose.this.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(lengthOfSide, lengthOfSide);
        params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, BenefitDisclose.this.getResources().getDisplayMetrics())
                , 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, BenefitDisclose.this.getResources().getDisplayMetrics()), 0);
        params.gravity = Gravity.CENTER_VERTICAL;
        frameLayout.setLayoutParams(params);
        // A tap plays the video in ShowVideo, using the path captured when the frame was built.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callShowVideo = new Intent(BenefitDisclose.this, ShowVideo.class);
                callShowVideo.putExtra("videoPath", videoPath);
                BenefitDisclose.this.startActivity(callShowVideo);
            }
        });
        // Unlike the image strip, a long click here shows the delete button and shakes only this
        // one frame.
        frameLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View deleteButton = v.findViewWithTag("deleteButton");
                deleteButton.setVisibility(View.VISIBLE);
                v.startAnimation(AnimationUtils.loadAnimation(BenefitDisclose.this, R.anim.image_view_shake));
                return true;
            }
        });
        frameLayout.addView(imageView);
        frameLayout.addView(deleteButton);
        // Only one video is kept: the add-video button is hidden while a video frame is present,
        // and the delete handler shows it again.
        mAddVideo.setVisibility(View.GONE);
        mVideoContainer.addView(frameLayout);
    }

    /**压缩图片加载到内存后显示的图片大小，
     *返回值为缩放的比例，如1为原始大小，2为一半*/
    private int getZoomScale(String imageFilePath)
    {
        //只读取图片的宽高
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image bounds, without allocating pixels, then doubles the scale until
        // both dimensions divided by it are under 80. For 1000×600 the steps give 500×300,
        // 250×150, 125×75, then 62×37 at scale 16, which is returned. A file that cannot be
        // decoded leaves non-positive bounds, so 1 is returned at once.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFilePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        int scale = 1;
        while(true) {
            if (width/scale < IMAGE_MAX_WIDTH && height/scale < IMAGE_MAX_HEIGHT) {
                break;
            }
            scale *= 2;
        }
        return scale;
    }

    @Override
    public void onBackPressed() {
        // The first back press only ends delete mode. If any image thumbnail shows its delete
        // button, all of them are hidden, their shake stops and the screen stays. Back closes the
        // screen only when none are visible. The video frame's delete button is not checked here.
        boolean isExitImgLongClick = false;
        for (int i = 0; i < mImgContainer.getChildCount(); i++) {
            View childView = mImgContainer.getChildAt(i);
            View deleteButton = childView.findViewWithTag("deleteButton");
            if (deleteButton.getVisibility() == View.VISIBLE) {
                deleteButton.setVisibility(View.GONE);
                childView.clearAnimation();
                isExitImgLongClick = true;
            }
        }
        if (isExitImgLongClick == false) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Bimp.tempSelectBitmap is static and outlives this activity. Clearing it on destroy keeps
        // unconsumed selections from appearing on the next instance's first resume.
        super.onDestroy();
        //清空临时图片路径集合
        Bimp.tempSelectBitmap.clear();
    }
}
