/*
 * Lets a signed-in user report a public-benefit service they performed: the form is validated on
 * the main thread, then sent by a worker thread through BaseDataService.myselfBenefit, and the
 * result is posted back through PublicBenefit.sHandler. Pictures come from AlbumActivity by way of
 * the static Bimp.tempSelectBitmap list. onClick clears that list and sets mWaitingAlbum before
 * opening the album, and onResume reads the list only while that flag is set. mImgPaths and the
 * children of mImgContainer are appended together and removed at the same index, so the two stay
 * in the same order.
 */
package com.belvaren.zscj.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.LoginAndRegister;
import com.belvaren.zscj.activities.PublicBenefit;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.ImagePagerActivity;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.SelectPictures.activity.AlbumActivity;
import com.belvaren.zscj.views.SelectPictures.util.Bimp;
import com.belvaren.zscj.views.SelectPictures.util.ImageItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公益的第四个底部标签"申报服务"：填写自己的公益服务（标题、起止日期、服务时长、介绍、图片、地点），
 * 经 myselfBenefit 提交；成功后清空表单，提交的内容出现在"我的发布"（MyPublish）里。
 */
public class Benefit_Tab4 extends Fragment implements View.OnClickListener {

    private EditText mTitle;
    private TextView mStartDate;
    private TextView mEndDate;
    private EditText mTime;
    private EditText mIntroduce;
    private EditText mPlace;
    private LinearLayout mImgContainer;
    private View mAddImg;
    private TextView mSubmit;
    /** 已选图片的本机路径，与 mImgContainer 的子视图一一对应 */
    private List<String> mImgPaths = new ArrayList<String>();
    /** 从本页打开了相册，回来时才取 Bimp 里的图片 */
    private boolean mWaitingAlbum;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_benefit_tab4, container, false);
        view.findViewById(R.id.lastButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        mTitle = (EditText) view.findViewById(R.id.title);
        mStartDate = (TextView) view.findViewById(R.id.startDate);
        mEndDate = (TextView) view.findViewById(R.id.endDate);
        mTime = (EditText) view.findViewById(R.id.time);
        mIntroduce = (EditText) view.findViewById(R.id.introduce);
        mPlace = (EditText) view.findViewById(R.id.place);
        mImgContainer = (LinearLayout) view.findViewById(R.id.imgContainer);
        mAddImg = view.findViewById(R.id.addImg);
        mSubmit = (TextView) view.findViewById(R.id.submit);
        mStartDate.setOnClickListener(this);
        mEndDate.setOnClickListener(this);
        mAddImg.setOnClickListener(this);
        mSubmit.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a resume that follows our own album launch reads Bimp. Returning from the image
        // viewer or the login screen also calls onResume but must not add anything.
        if (mWaitingAlbum) {
            mWaitingAlbum = false;
            for (ImageItem item : Bimp.tempSelectBitmap) {
                // The cap counts pictures already in the form, so extra selections are dropped.
                // For example, with a cap of N and N-1 thumbnails shown, only the first selected
                // item is added.
                if (mImgPaths.size() >= Bimp.MAX_COUNT) {
                    break;
                }
                addImage(item.imagePath);
            }
            // The list is static and shared, so it is emptied here so that leftover picks do not
            // reach another screen or the next album visit.
            Bimp.tempSelectBitmap.clear();
            // At the cap the add button is hidden, so no more pictures can be chosen until one is
            // long-pressed away.
            mAddImg.setVisibility(mImgPaths.size() >= Bimp.MAX_COUNT ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startDate:
            case R.id.endDate:
                pickDate((TextView) v);
                break;
            case R.id.addImg:
                // The album opens with an empty selection, so onResume sees only the picks from
                // this visit.
                Bimp.tempSelectBitmap.clear();
                mWaitingAlbum = true;
                startActivity(new Intent(getActivity(), AlbumActivity.class));
                break;
            case R.id.submit:
                submit();
                break;
        }
    }

    private void pickDate(final TextView target) {
        Calendar c = Calendar.getInstance();
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, hence the +1. The zero-padded year-month-day
                // text keeps string order equal to date order, which the end-before-start check in
                // submit relies on. Month index 0, day 5 becomes "-01-05".
                target.setText(String.format(Locale.CHINA, "%d-%02d-%02d", year, month + 1, dayOfMonth));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** 加一张缩略图：点开看大图，长按移除 */
    private void addImage(final String path) {
        ImageView imageView = new ImageView(getActivity());
        // Thumbnails are 82dp squares with a 5dp gap on the right, converted to pixels for the
        // current screen.
        int side = TheApplication.getPxFromDp(82);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
        params.rightMargin = TheApplication.getPxFromDp(5);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes at a quarter of the width and height, so a 4000x3000 photo
        // becomes 1000x750, 1/16 of the pixels. That keeps memory low for a small thumbnail.
        options.inSampleSize = 4;
        imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
                intent.putExtra("image_index", 0);
                intent.putExtra("image_urls", new String[]{path});
                intent.putExtra("isLocal", true);
                startActivity(intent);
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                new AlertDialog.Builder(getActivity()).setMessage("删除这张图片?")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The position is looked up when the delete is confirmed, not
                                // captured when the view is built, because earlier deletions shift
                                // the children. The same index removes the matching path, since
                                // both lists keep the same order.
                                int index = mImgContainer.indexOfChild(v);
                                if (index >= 0) {
                                    mImgPaths.remove(index);
                                    mImgContainer.removeViewAt(index);
                                    // After a removal the count is below the cap again, so the add
                                    // button comes back.
                                    mAddImg.setVisibility(View.VISIBLE);
                                }
                            }
                        })
                        .setNegativeButton("取消", null).show();
                return true;
            }
        });
        // The path and the view are appended together to keep mImgPaths aligned with the
        // container's children.
        mImgPaths.add(path);
        mImgContainer.addView(imageView);
    }

    private void submit() {
        // A guest with no user id is offered the login screen and nothing is sent.
        if (TextUtils.isEmpty(UserInfo.USER_ID)) {
            new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("当前是游客身份，是否去登录?")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                            intent.putExtra("ifCanReturn", true);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("否", null).show();
            return;
        }
        final String title = mTitle.getText().toString().trim();
        // The dates are not trimmed because these TextViews are only ever written by pickDate and
        // clearForm.
        final String startDate = mStartDate.getText().toString();
        final String endDate = mEndDate.getText().toString();
        final String time = mTime.getText().toString().trim();
        final String introduce = mIntroduce.getText().toString().trim();
        final String place = mPlace.getText().toString().trim();
        // The checks run in form order, and only the first problem found is shown.
        String missing = null;
        if (TextUtils.isEmpty(title)) {
            missing = "请填写服务标题";
        } else if (TextUtils.isEmpty(startDate) || TextUtils.isEmpty(endDate)) {
            missing = "请选择开始和结束日期";
        } else if (endDate.compareTo(startDate) < 0) {
            missing = "结束日期不能早于开始日期";
        } else if (TextUtils.isEmpty(time)) {
            missing = "请填写服务时长";
        } else if (TextUtils.isEmpty(introduce)) {
            missing = "请填写服务介绍";
        } else if (TextUtils.isEmpty(place)) {
            missing = "请填写服务地点";
        }
        if (missing != null) {
            Toast.makeText(TheApplication.getContext(), missing, Toast.LENGTH_SHORT).show();
            return;
        }
        // The worker gets a snapshot, so deleting a thumbnail while the upload runs cannot change
        // the list it reads.
        final List<String> imgs = new ArrayList<String>(mImgPaths);
        // The button stays disabled until the result is posted back, which blocks a second submit
        // of the same form.
        mSubmit.setEnabled(false);
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "提交中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message;
                boolean ok = false;
                try {
                    JSONObject jsobj = BaseDataService.myselfBenefit(UserInfo.USER_ID, title, startDate, endDate,
                            time, introduce, imgs, place);
                    // Only code 100 counts as success. Otherwise the server's msg is shown, or a
                    // generic failure text if msg is absent.
                    ok = jsobj.getInt("code") == 100;
                    message = ok ? "提交成功，可在“我的发布”中查看" : jsobj.optString("msg", "提交失败");
                } catch (NetConnectionException e) {
                    e.printStackTrace();
                    message = "服务器链接异常";
                } catch (JSONException e) {
                    e.printStackTrace();
                    message = "Json解析错误";
                }
                final String finalMessage = message;
                final boolean finalOk = ok;
                // Views may only be touched on the main thread. This block dismisses the dialog
                // and re-enables the button after success, a server failure, or either caught
                // exception.
                PublicBenefit.sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        mSubmit.setEnabled(true);
                        Toast.makeText(TheApplication.getContext(), finalMessage, Toast.LENGTH_SHORT).show();
                        if (finalOk) {
                            // The form is kept on failure so the user can retry without typing
                            // everything again.
                            clearForm();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * This resets every input, the picture list and the thumbnails to the state of a fresh form,
     * and shows the add button again.
     */
    private void clearForm() {
        mTitle.setText("");
        mStartDate.setText("");
        mEndDate.setText("");
        mTime.setText("");
        mIntroduce.setText("");
        mPlace.setText("");
        mImgPaths.clear();
        mImgContainer.removeAllViews();
        mAddImg.setVisibility(View.VISIBLE);
    }
}
