/*
 * Shows one posted moment with its images, video, counters and comment list, and lets the user
 * praise it, comment on it or share it. onCreate reads the moment id from the launching intent,
 * and getData fetches the moment on a worker thread. The UI-thread callback copies the first
 * result into mSumData and its commentList into mCommentData, builds mAllImgUrlArray, sets the
 * praise state and calls showToUI to fill the list header. CommentsBaseAdapter draws mCommentData
 * below that header. Praising and publishing a comment update the counters locally, and leaving
 * the screen hands the comment count, like count and liked flag back to the caller through
 * setResult.
 */
package com.belvaren.zscj.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.belvaren.zscj.views.CustomShapeImageView;
import com.belvaren.zscj.views.DrawableTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks: onClick dispatches on view id for the back, portrait, share, comment and
 * praise buttons, so any view given this as listener must carry one of those ids.
 */
public class DiscloseInfo extends MyBaseActivity implements View.OnClickListener{

    /**
     * Request code for CommentContentInput; onActivityResult acts only on this code, so a new
     * comment row is added only when a result comes back under it.
     */
    private static final int PUBLISH_COMMENT_REQUEST_CODE = 10;
    private LinearLayout mLastButton;
    private ImageView mShareButton;
    private ListView mList;
    private ImageView mCommentButton;
    private ImageView mPraiseButton;
    /**
     * Id of the moment, taken from the "momentId" extra and sent with the fetch, the praise toggle
     * and the comment screen.
     */
    private String mMomentId;
    /**
     * Read from the "position" extra, -1 when the extra is absent.
     */
    private int mPosition;
    private CommentsBaseAdapter mBaseAdapter;
    /**
     * Results list from the last successful fetch; only its first element, the map of the moment's
     * fields, is ever read, by getData and by the share button.
     */
    private List mSumData;
    /**
     * Comments shown by CommentsBaseAdapter; filled from the moment's commentList and prepended to
     * after a comment is published, and its size is both the shown comment count and the one
     * returned to the caller.
     */
    private List mCommentData;
    private CustomShapeImageView mPortrait;
    private TextView mNickName;
    private TextView mTime;
    private TextView mContent;
    private LinearLayout mImageContainer1;
    private LinearLayout mImageContainer2;
    private LinearLayout mImageContainer3;
    private DrawableTextView mViewNum;
    private DrawableTextView mCommentNum;
    private DrawableTextView mPraiseNum;
    private TextView mAddress;
    /**
     * Current praise state, set from isLiked on load and flipped by the praise toggle; returned to
     * the caller as "isLiked".
     */
    private boolean mIfPraised;
    private View mHeaderView;
    private FrameLayout mVideoImgLayout;
    private ImageView mVideoThumbnail;
    /**
     * Full image URLs built from the comma separated imgs field; shared by the header grid and the
     * full-screen viewer opened from any thumbnail.
     */
    private String[] mAllImgUrlArray;
    /**
     * Whether no user id was set at the latest onResume; compared with userIdIsEmptyOfFirst to
     * notice a login made from this screen's prompts.
     */
    private boolean userIdIsEmptyOfAfter;
    /**
     * Whether no user id was set when onCreate ran; written only there.
     */
    private boolean userIdIsEmptyOfFirst;

    /**
     * Binds the bottom buttons and the list. Both lists are created before the adapter because its
     * getCount reads mCommentData, and the adapter is attached before initListView adds the header
     * and footer rows.
     */
    private void assignViews(){
        mLastButton= (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);
        mShareButton= (ImageView) findViewById(R.id.clickToShare);
        mShareButton.setOnClickListener(this);
        mCommentButton= (ImageView) findViewById(R.id.clickToComment);
        mCommentButton.setOnClickListener(this);
        mPraiseButton=(ImageView) findViewById(R.id.clickToPraise);
        mPraiseButton.setOnClickListener(this);
        mSumData =new ArrayList<>();
        mCommentData=new ArrayList<>();
        mList= (ListView) findViewById(R.id.list);
        mBaseAdapter=new CommentsBaseAdapter();
        mList.setAdapter(mBaseAdapter);
        initListView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclose_info);
        assignViews();
        // Records the login state at creation so onResume can tell whether the user has since
        // logged in.
        if (TextUtils.isEmpty(UserInfo.USER_ID)) {
            userIdIsEmptyOfFirst=true;
        }else {
            userIdIsEmptyOfFirst=false;
        }
        Define.initImageLoader(this);
        // A missing "momentId" extra leaves mMomentId null, and "position" falls back to -1.
        if (getIntent()!=null){
            mMomentId = getIntent().getStringExtra("momentId");
            mPosition = getIntent().getIntExtra("position",-1);
        }
        getData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (TextUtils.isEmpty(UserInfo.USER_ID)) {
            userIdIsEmptyOfAfter=true;
        }else {
            userIdIsEmptyOfAfter=false;
        }

        // Reloads on the change from logged out at creation to logged in now, so the praise state
        // matches the new user. userIdIsEmptyOfFirst is never updated after onCreate, so every
        // later resume while logged in reloads again.
        if (userIdIsEmptyOfFirst==true&&userIdIsEmptyOfAfter==false) {
            getData();
        }
    }

    /**
     * The header holds the moment itself and the footer the link row; both go through the
     * ListView, so adapter positions start at the first comment.
     */
    private void initListView(){
        addHeaderView();
        addFooterView();
    }

    /**
     * Builds the footer in code: centered text with 10dp of top and bottom padding, converted to
     * pixels for the current screen density.
     */
    private void addFooterView() {
        TextView footerView=new TextView(this);
        AbsListView.LayoutParams params=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        footerView.setLayoutParams(params);
        footerView.setPadding(0, (int) TypedValue.applyDimension(TypedValue.
                COMPLEX_UNIT_DIP,10,getResources().getDisplayMetrics()),0,(int) TypedValue.applyDimension(TypedValue.
                COMPLEX_UNIT_DIP,10,getResources().getDisplayMetrics()));
        footerView.setGravity(Gravity.CENTER);
        footerView.setText("查看全部评论");
        footerView.setTextSize(16);
        footerView.setBackgroundResource(R.color.main);
        footerView.setTextColor(Color.parseColor("#418DEB"));
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mList.addFooterView(footerView);
        mBaseAdapter.notifyDataSetChanged();
    }

    private void addHeaderView() {
        // Inflates the header that shows the moment and keeps its views in fields, which showToUI
        // fills after each fetch.
        mHeaderView = View.inflate(TheApplication.getContext(), R.layout.headerview_disclose_info, null);
        mPortrait = (CustomShapeImageView) mHeaderView.findViewById(R.id.portrait);
        // Portrait taps reach onClick under R.id.portrait.
        mPortrait.setOnClickListener(this);
        mNickName = (TextView) mHeaderView.findViewById(R.id.nickName);
        mTime = (TextView) mHeaderView.findViewById(R.id.time);
        mContent = (TextView) mHeaderView.findViewById(R.id.content);
        // Three rows of three image slots; showToUI makes a row visible when the first image lands
        // in it.
        mImageContainer1 = (LinearLayout) mHeaderView.findViewById(R.id.imageContainer1);
        mImageContainer2 = (LinearLayout) mHeaderView.findViewById(R.id.imageContainer2);
        mImageContainer3 = (LinearLayout) mHeaderView.findViewById(R.id.imageContainer3);
        mViewNum = (DrawableTextView) mHeaderView.findViewById(R.id.viewNum);
        mCommentNum = (DrawableTextView) mHeaderView.findViewById(R.id.commentNum);
        mPraiseNum = (DrawableTextView) mHeaderView.findViewById(R.id.praiseNum);
        mAddress = (TextView) mHeaderView.findViewById(R.id.address);
        mVideoImgLayout = (FrameLayout) mHeaderView.findViewById(R.id.videoImgLayout);
        mVideoThumbnail = (ImageView) mHeaderView.findViewById(R.id.videoThumbnailShow);
        mList.addHeaderView(mHeaderView);
        mBaseAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the moment and its comments off the UI thread while a progress dialog covers the
     * screen. Only code 100 is applied, inside a runOnUiThread block; any other code changes
     * nothing. Network and JSON failures are reported by toasts, and the finally block closes the
     * dialog whatever happened.
     */
    public void getData(){
        final ProgressDialog mProgressDialog = ProgressDialog.show(this, "", "加载中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The inner try catches the expected failures; the outer try exists only so
                    // the dialog is dismissed even after an unchecked exception.
                    try {
                        JSONObject jsobj= BaseDataService.getDiscloseInfo(UserInfo.USER_ID,mMomentId);
                        int code=jsobj.getInt("code");
                        if (code==100){
                            // Parsed here on the worker thread; only the finished list crosses to
                            // the UI thread, captured as a final local.
                            final List resultList= JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Replaces rather than appends, so a reload after login does
                                    // not duplicate the moment or its comments.
                                    mSumData.clear();
                                    mSumData.addAll(resultList);

                                    // Expects the moment as the first result and a commentList
                                    // inside it; addAll throws on a null list.
                                    final Map map = (Map) mSumData.get(0);
                                    final List commentList = (List) map.get("commentList");
                                    mCommentData.clear();
                                    mCommentData.addAll(commentList);

                                    // Each comma separated name is prefixed with BASE_IMG_ADDR, so
                                    // "a.jpg,b.jpg" becomes a two-element array of
                                    // BASE_IMG_ADDR+"a.jpg" and BASE_IMG_ADDR+"b.jpg". The array
                                    // is replaced only when imgs is non-empty.
                                    String imgs=(String) map.get("imgs");
                                    if (!TextUtils.isEmpty(imgs)){
                                        String arr[] = imgs.split(",");
                                        mAllImgUrlArray=new String[arr.length];
                                        for (int i = 0; i < arr.length; i++) {
                                            mAllImgUrlArray[i]= Define.BASE_IMG_ADDR+arr[i];
                                        }
                                    }

                                    // "gray" means not praised and "red" praised; any other value
                                    // leaves the icon and mIfPraised as they were.
                                    String ifPraised = (String) map.get("isLiked");
                                    if (TextUtils.equals(ifPraised,"gray")){
                                        mPraiseButton.setImageResource(R.drawable.not_praise);
                                        mIfPraised=false;
                                    }else if (TextUtils.equals(ifPraised,"red")){
                                        mPraiseButton.setImageResource(R.drawable.praise);
                                        mIfPraised=true;
                                    }
                                    // Called after mCommentData and mAllImgUrlArray are set,
                                    // because showToUI reads both.
                                    showToUI(map);
                                }
                            });
                        }

                    } catch (NetConnectionException e) {
                        // The toast is posted through runOnUiThread because this catch runs on the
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
                                Toast.makeText(TheApplication.getContext(),"Json解析错误",Toast.LENGTH_SHORT).show();
                            }
                        });
                        e.printStackTrace();
                    }
                }finally {
                    // Runs on the worker thread after success, failure or any other exception;
                    // Dialog.dismiss may be called from any thread.
                    mProgressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Copies the moment map's fields into the header views and refreshes the list. It casts values
     * to String, and userName must be non-null because matches is called on it.
     */
    private void showToUI(final Map map) {
        //head portrait
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // The icon field is a path relative to BASE_IMG_ADDR, the same way comment icons are built
        // in the adapter.
        String iconPath = Define.BASE_IMG_ADDR + map.get("icon");
        imageLoader.displayImage(iconPath,mPortrait, Define.getDisplayImageOptions());
        //昵称
        String name = (String) map.get("userName");
        mNickName.setText(name);
        //昵称全部为数字时视为手机号码，隐藏中间四位数字
        boolean isNum=name.matches("[0-9]{11,}");
        if (isNum){
            String str1 = name.substring(0, 3);
            String str2 = name.substring(7, 11);
            String user=str1+"***"+str2;
            mNickName.setText(user);
        }else {
            mNickName.setText(name);
        }
        //发表时间
        String time = (String) map.get("createDate");
        mTime.setText(time);
        //内容
        String content = (String) map.get("content");
        mContent.setText(content);
        //视频，竖屏播放
        final String video = (String) map.get("video");
        String videoImg = (String) map.get("videoImg");
        // The video area appears only when a video path exists; its thumbnail comes from videoImg
        // and a tap opens ShowVideo with the full video URL.
        if (!TextUtils.isEmpty(video)) {
            final String videoUrl = Define.BASE_IMG_ADDR + video;
            mVideoImgLayout.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + videoImg, mVideoThumbnail, Define.getDisplayImageOptions());
            mVideoImgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DiscloseInfo.this, ShowVideo.class);
                    intent.putExtra("videoPath",videoUrl);
                    intent.putExtra("isUrl", true);
                    startActivity(intent);
                }
            });
        }
        //图片
        if (mAllImgUrlArray !=null) {
            for (int i = 0; i < mAllImgUrlArray.length; i++) {
                ImageView imageView=null;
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
                if (imageView!=null) {
                    imageView.setVisibility(View.VISIBLE);
                    String imgPath = mAllImgUrlArray[i];
                    imageLoader.displayImage(imgPath, imageView, Define.getDisplayImageOptions());
                    // Copied to a final local so each listener opens the viewer at the tapped
                    // index over the whole URL array.
                    final int finalI = i;
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent toLookBigTitleImg = new Intent(DiscloseInfo.this, ImagePagerActivity.class);
                            toLookBigTitleImg.putExtra("image_index", finalI);
                            toLookBigTitleImg.putExtra("image_urls", mAllImgUrlArray);
                            toLookBigTitleImg.putExtra("isLocal", false);
                            startActivity(toLookBigTitleImg);
                        }
                    });
                }
            }
        }
        //浏览量
        String viewNum = (String) map.get("viewNum");
        mViewNum.setText(viewNum);
        //评论量
        int commentNum = mCommentData.size();
        mCommentNum.setText(commentNum + "");
        //点赞量
        String praiseNum =(String) map.get("likedNum");
        mPraiseNum.setText(praiseNum);
        //地址
        String address = (String) map.get("address");
        // An empty or missing address shows a placeholder text.
        if (TextUtils.isEmpty(address)){
            mAddress.setText("无定位信息");
        }else {
            mAddress.setText(address);
        }
        // Redraws the rows from the freshly filled mCommentData.
        mBaseAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the server to toggle the praise on this moment and applies the answer to the counter
     * and icon. Code 100 adds a praise and 101 removes one, going by how each branch updates the
     * view. The caller disables the button first, and it is enabled again once the request ends.
     */
    private void toCallWebModifyIfPraiseState(final ImageView v){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject resultObj = BaseDataService.changeDisclosePraiseState(UserInfo.USER_ID,mMomentId);
                    int code=resultObj.getInt("code");
                    if (code==100){
                        // View updates are posted through Main.sHandler rather than made from this
                        // worker thread.
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                v.setEnabled(true);
                                String initNumStr = mPraiseNum.getText().toString();
                                // "9999" turns into "1万" at the threshold; a plain number is
                                // incremented, so "41" becomes "42", and other text is kept.
                                if (TextUtils.equals("9999",initNumStr)){
                                    mPraiseNum.setText("1万");
                                }else if (initNumStr.matches("\\d+")){
                                    int initNum = Integer.parseInt(initNumStr);
                                    mPraiseNum.setText((initNum + 1) + "");
                                }
                                v.setImageResource(R.drawable.praise);
                                mIfPraised=true;
                                mBaseAdapter.notifyDataSetChanged();
                            }
                        });
                    }else if (code==101){
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                v.setEnabled(true);
                                String initNumStr = mPraiseNum.getText().toString();
                                // A shown count of "0" stops here after re-enabling the button,
                                // leaving the icon and mIfPraised unchanged.
                                if (TextUtils.equals("0",initNumStr)){
                                    return;
                                }
                                // "1万" steps back to "9999", undoing the increment's threshold;
                                // plain numbers are decremented, so "42" becomes "41".
                                if (TextUtils.equals("1万",initNumStr)){
                                    mPraiseNum.setText("9999");
                                }else if (initNumStr.matches("\\d+")){
                                    int initNum = Integer.parseInt(initNumStr);
                                    mPraiseNum.setText((initNum - 1) + "");
                                }
                                v.setImageResource(R.drawable.not_praise);
                                mIfPraised=false;
                                mBaseAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                } catch (NetConnectionException e) {
                    // Failures leave the counter and the icon as they were.
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),"Json解析错误",Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } finally {
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lastButton:
                // Same result as onBackPressed: comment count as a string, the counter text as
                // shown (possibly "1万") and the praise flag, so the caller can update its own copy
                // without refetching.
                Intent data = new Intent();
                data.putExtra("commentNum", "" + mCommentData.size());
                data.putExtra("likeNum", mPraiseNum.getText().toString());
                data.putExtra("isLiked", mIfPraised);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.portrait:
                // A portrait tap only shows a toast.
                Toast.makeText(DiscloseInfo.this,"查看发布人信息",Toast.LENGTH_SHORT).show();
                break;
            case R.id.clickToShare:
                //根据本地已有数据分享
                if (mSumData.isEmpty()) {
                    break;
                }
                Map map1=(Map)mSumData.get(0);
                String shareImg=map1.get("shareImg").toString();
                String shareTitle=map1.get("shareTitle").toString();
                String shareIntroduce=map1.get("shareIntroduce").toString();
                // Every share targets the same page built from BASEURL, with nothing specific to
                // this moment in the URL.
                showShareBoard(shareImg,shareTitle,shareIntroduce, Define.BASEURL+"ChangjiService/system/jumpXz.do");
                break;
            case R.id.clickToComment:
                // Commenting needs a login; the dialog offers LoginAndRegister with ifCanReturn
                // set, and onResume reloads once the user comes back logged in.
                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(DiscloseInfo.this).setTitle("提示")
                            .setMessage("登录后可评论，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(DiscloseInfo.this, LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn",true);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("否", null).show();
                    return;
                }else {
                    Intent intent = new Intent(DiscloseInfo.this, CommentContentInput.class);
                    intent.putExtra("momentId", mMomentId);
                    // Started for result so a published comment can be inserted locally in
                    // onActivityResult.
                    startActivityForResult(intent, PUBLISH_COMMENT_REQUEST_CODE);
                }
                break;
            case R.id.clickToPraise:
                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(DiscloseInfo.this).setTitle("提示")
                            .setMessage("登录后可点赞，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(DiscloseInfo.this, LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn",true);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("否", null).show();
                }else {
                    // Disabled until the server answers, so repeated taps cannot send overlapping
                    // toggles.
                    v.setEnabled(false);
                    toCallWebModifyIfPraiseState((ImageView) v);
                }
                break;
        }
    }

    /**
     * Shows a bottom popup with one button per share target. Each platform button builds a
     * ShareAction with the same title, text, image and URL, reports through umShareListener and
     * closes the popup; copy link puts the URL on the clipboard instead.
     */
    private void showShareBoard(final String shareImg, final String shareTitle, final String shareIntroduce, final String shareUrl) {
        final PopupWindow popupWindow=new PopupWindow(this);

        View contentView = View.inflate(TheApplication.getContext(), R.layout.share_popupwindow_view, null);

        LinearLayout _wx = (LinearLayout) contentView.findViewById(R.id.wx);
        _wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(DiscloseInfo.this).setPlatform(SHARE_MEDIA.WEIXIN)
                        .withTargetUrl(shareUrl)
                        .withText(shareIntroduce)
                        .withMedia(new UMImage(DiscloseInfo.this,shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });

        LinearLayout _wxcircle = (LinearLayout) contentView.findViewById(R.id.wxcircle);
        _wxcircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(DiscloseInfo.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .withTargetUrl(shareUrl)
                        .withText(shareIntroduce)
                        .withMedia(new UMImage(DiscloseInfo.this,shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });

        LinearLayout _qq = (LinearLayout) contentView.findViewById(R.id.qq);
        _qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(DiscloseInfo.this).setPlatform(SHARE_MEDIA.QQ)
                        .withTargetUrl(shareUrl)
                        .withText(shareIntroduce)
                        .withMedia(new UMImage(DiscloseInfo.this, shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });

        LinearLayout _sina = (LinearLayout) contentView.findViewById(R.id.sina);
        _sina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(DiscloseInfo.this).setPlatform(SHARE_MEDIA.SINA)
                        .withTargetUrl(shareUrl)
                        .withText(shareIntroduce)
                        .withMedia(new UMImage(DiscloseInfo.this, shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });

        LinearLayout _tencent = (LinearLayout) contentView.findViewById(R.id.tencent);
        _tencent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(DiscloseInfo.this).setPlatform(SHARE_MEDIA.TENCENT)
                        .withTargetUrl(shareUrl)
                        .withText(shareIntroduce)
                        .withMedia(new UMImage(DiscloseInfo.this, shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });

        LinearLayout _qzone = (LinearLayout) contentView.findViewById(R.id.qzone);
        _qzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(DiscloseInfo.this).setPlatform(SHARE_MEDIA.QZONE)
                        .withTargetUrl(shareUrl)
                        .withText(shareIntroduce)
                        .withMedia(new UMImage(DiscloseInfo.this, shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });

        LinearLayout _renren = (LinearLayout) contentView.findViewById(R.id.renren);
        _renren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(DiscloseInfo.this).setPlatform(SHARE_MEDIA.RENREN)
                        .withTargetUrl(shareUrl)
                        .withText(shareIntroduce)
                        .withMedia(new UMImage(DiscloseInfo.this, shareImg))
                        .withTitle(shareTitle)
                        .setCallback(umShareListener)
                        .share();
                popupWindow.dismiss();
            }
        });

        LinearLayout _copyLink = (LinearLayout) contentView.findViewById(R.id.copy_link);
        _copyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("url",shareUrl);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(TheApplication.getContext(),"已复制链接",Toast.LENGTH_SHORT).show();
                popupWindow.dismiss();
            }
        });

        TextView _cancelShare = (TextView) contentView.findViewById(R.id.cancelShare);
        _cancelShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.setContentView(contentView);
        popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popupWindowAnimation);
        // A background drawable, here transparent, is set so that together with
        // setOutsideTouchable and setFocusable a touch outside the popup or the back key closes
        // it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Anchored at the bottom of the activity's root view R.id.main, spanning the full width.
        popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 分享的回调函数
     */
    private UMShareListener umShareListener = new UMShareListener() {
        // Each share callback shows a toast naming the platform.
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat","platform"+platform);
            Toast.makeText(DiscloseInfo.this,platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(DiscloseInfo.this,platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
            // The throwable is logged only when one is given.
            if(t!=null){
                Log.d("throw","throw:"+ t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(DiscloseInfo.this,platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the comment screen is handled; other request codes and cancelled
        // results change nothing.
        switch (requestCode){
            case PUBLISH_COMMENT_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    String commentId=null;
                    String content=null;
                    // A null data intent leaves content and commentId null in the new row.
                    if (data!=null){
                        content = data.getStringExtra("content");
                        commentId = data.getStringExtra("commentId");
                    }

                    Map map=new HashMap<>();
                    // Keeps only the part of the portrait path after "FileManagerService/img/",
                    // because the adapter prefixes BASE_IMG_ADDR to icon:
                    // "x/FileManagerService/img/a.jpg" gives "a.jpg", and a path without that
                    // marker gives an empty icon.
                    String[] ss = UserInfo.USER_PORTRAIT_IMG_PATH.split("FileManagerService/img/");
                    String iconName="";
                    if (ss.length>1){
                        iconName = ss[1];
                    }
                    map.put("icon",iconName);
                    map.put("userId",UserInfo.USER_ID);
                    map.put("userName", UserInfo.NICK_NAME);
                    Date date=new Date();
                    // The row's time comes from the device clock, not from the server.
                    SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dateStr=simpleDateFormat.format(date);
                    map.put("createDate", dateStr);
                    map.put("commentId", commentId);
                    map.put("content",content);
                    // Inserted at index 0 so the new comment appears first without a reload.
                    mCommentData.add(0,map);

                    // Incremented from the shown text, which showToUI set from the list size, so
                    // with three comments it reads "4" after this insert.
                    String s = mCommentNum.getText().toString();
                    int ii = Integer.parseInt(s) + 1;
                    mCommentNum.setText(ii + "");
                    mBaseAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity; a result set
        // afterwards would not reach the caller.
        Intent data = new Intent();
        data.putExtra("commentNum", "" + mCommentData.size());
        data.putExtra("likeNum", mPraiseNum.getText().toString());
        data.putExtra("isLiked", mIfPraised);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    /**
     * Renders mCommentData; the ListView places the header and footer around it, so position here
     * indexes mCommentData directly.
     */
    private class CommentsBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCommentData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyViewHolder viewHolder;
            // Views are recycled: a row is inflated and its children cached in a MyViewHolder tag
            // only when no convertView is given.
            if (convertView == null) {
                convertView = View.inflate(TheApplication.getContext(), R.layout.item_comment, null);
                viewHolder = new MyViewHolder();
                viewHolder.mPortrait = (CustomShapeImageView) convertView.findViewById(R.id.portrait);
                viewHolder.mNickName = (TextView) convertView.findViewById(R.id.nickName);
                viewHolder.mTime = (TextView) convertView.findViewById(R.id.time);
                viewHolder.mCommentContent = (TextView) convertView.findViewById(R.id.commentContent);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MyViewHolder) convertView.getTag();
            }
            // Each comment map is expected to hold icon, userName, createDate and content;
            // userName must be non-null because matches is called on it.
            Map map = (Map) mCommentData.get(position);
            String imgPath = Define.BASE_IMG_ADDR + map.get("icon");
            ImageLoader.getInstance().displayImage(imgPath, viewHolder.mPortrait, Define.getDisplayImageOptions());
            String nickName=(String) map.get("userName");
            //判断昵称是否全部是数字，如果是则视为评论人手机号码
            boolean isNum=nickName.matches("[0-9]{11,}");
            if (isNum){
                //隐藏手机号码中间四位数字
                String str1 = nickName.substring(0, 3);
                String str2 = nickName.substring(7, 11);
                String user=str1+"***"+str2;
                viewHolder.mNickName.setText(user);
            }else {
                viewHolder.mNickName.setText(nickName);
            }
            String date =(String) map.get("createDate");
            viewHolder.mTime.setText(date);
            String content = (String) map.get("content");
            viewHolder.mCommentContent.setText(content);
            return convertView;
        }

        /**
         * Holds one row's child views so a recycled row skips findViewById.
         */
        class MyViewHolder {
            private CustomShapeImageView mPortrait;
            private TextView mNickName;
            private TextView mTime;
            private TextView mCommentContent;

        }

    }
}
