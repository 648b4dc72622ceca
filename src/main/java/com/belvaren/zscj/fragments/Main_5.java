/*
 * Shows a personal-centre page: the user's portrait and nickname, the balance, points and voucher
 * counts, and a set of entries that each open another screen. Every value shown comes from static
 * fields of UserInfo. When UserInfo.USER_ID is empty the page treats the user as a guest: it shows
 * zero counts and the login/register label, and each handled tap opens a dialog offering
 * LoginAndRegister instead of the target screen. onResume redraws the counts and, for a signed-in
 * user, getUserInfo fetches the profile on a background thread, writes it into UserInfo and posts
 * the portrait and nickname update through Main.sHandler. Screens started with request code 1 come
 * back to onActivityResult, which on result code 0 runs getPersonalInfo to refresh the three
 * counts the same way.
 */
package com.belvaren.zscj.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.activities.AccountSecurity;
import com.belvaren.zscj.activities.Balance;
import com.belvaren.zscj.activities.CardVoucher;
import com.belvaren.zscj.activities.Integral;
import com.belvaren.zscj.activities.LoginAndRegister;
import com.belvaren.zscj.activities.Main;
import com.belvaren.zscj.activities.MyCollection;
import com.belvaren.zscj.activities.MyComment;
import com.belvaren.zscj.activities.MyDisclose;
import com.belvaren.zscj.activities.MyGrade;
import com.belvaren.zscj.activities.MyPublish;
import com.belvaren.zscj.activities.MyService;
import com.belvaren.zscj.activities.MySignin;
import com.belvaren.zscj.activities.PersonalInfo;
import com.belvaren.zscj.activities.Recommend;
import com.belvaren.zscj.activities.Setting;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.CustomShapeImageView;
import com.belvaren.zscj.views.DrawableTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so every view registered in assignViews shares the
 * single onClick switch, which dispatches on the view id.
 */
public class Main_5 extends Fragment implements View.OnClickListener{
    /**
     * Portrait view; it is filled by ImageLoader in getUserInfo only when a portrait path is
     * known, and tapping it opens PersonalInfo or the login prompt.
     */
    private CustomShapeImageView mPortrait;
    /**
     * Shows either the login/register label (guest, set by init) or UserInfo.NICK_NAME (after
     * getUserInfo); tapping it behaves the same as tapping the portrait.
     */
    private TextView mToLoginOrNickName;
    /**
     * These three labels always show a UserInfo string plus a unit suffix, and assignViews,
     * onResume and getPersonalInfo build that text the same way.
     */
    private TextView myBalance;
    private TextView myGold;
    private TextView myVoucher;
    /**
     * Grid entries; each opens its own screen only when a USER_ID is set, and otherwise shows the
     * login prompt.
     */
    private DrawableTextView mTable11, mTable12, mTable21, mTable22, mTable31, mTable32, mTable41, mTable42;
    private TableLayout mTableLayout;
    /**
     * Frame animation read back from tvRecommend's background; assignViews starts it once for each
     * inflated view.
     */
    AnimationDrawable animaition;
    /**
     * Sign-in entry; for a signed-in user it starts MySignin with the extra isBase set to the
     * string "1".
     */
    private ImageView tvSign;
    private ImageView tvRecommend;
    /**
     * Tappable rows around the three count labels: balance opens Balance for a result, while
     * integral and card open their screens directly.
     */
    private LinearLayout linearBalance, linearGold, linearCard;

    /**
     * Must run on the freshly inflated layout before any other method touches the views, because
     * onResume, init, the posted runnables and onClick all dereference these fields. Each id is
     * expected to exist in fragment_main5; a missing id gives null and the following
     * setOnClickListener call throws.
     */
    private void assignViews(View view) {
        mPortrait = (CustomShapeImageView) view.findViewById(R.id.portrait);
        mPortrait.setOnClickListener(this);
        mToLoginOrNickName = (TextView) view.findViewById(R.id.toLoginOrNickName);
        mToLoginOrNickName.setOnClickListener(this);

        mTable11 = (DrawableTextView) view.findViewById(R.id.table11);
        mTable11.setOnClickListener(this);
        mTable12 = (DrawableTextView) view.findViewById(R.id.table12);
        mTable12.setOnClickListener(this);
        mTable21 = (DrawableTextView) view.findViewById(R.id.table21);
        mTable21.setOnClickListener(this);
        mTable22 = (DrawableTextView) view.findViewById(R.id.table22);
        mTable22.setOnClickListener(this);
        mTable31 = (DrawableTextView) view.findViewById(R.id.table31);
        mTable31.setOnClickListener(this);
        mTable32 = (DrawableTextView) view.findViewById(R.id.table32);
        mTable32.setOnClickListener(this);
        mTable41 = (DrawableTextView) view.findViewById(R.id.table41);
        mTable41.setOnClickListener(this);
        mTable42 = (DrawableTextView) view.findViewById(R.id.table42);
        mTable42.setOnClickListener(this);
        tvSign = (ImageView) view.findViewById(R.id.tv_sign);
        tvSign.setOnClickListener(this);
        tvRecommend = (ImageView) view.findViewById(R.id.tv_recommend);
        // The background has to be set before getBackground is read. The resource must be an
        // animation-list so that the cast to AnimationDrawable succeeds; start() then begins
        // playing its frames at once.
        tvRecommend.setBackgroundResource(R.drawable.animation);
        tvRecommend.setOnClickListener(this);
        animaition = (AnimationDrawable) tvRecommend.getBackground();
        animaition.start();

        linearBalance = (LinearLayout) view.findViewById(R.id.linear_balance);
        linearBalance.setOnClickListener(this);
        linearGold = (LinearLayout) view.findViewById(R.id.linear_integral);
        linearGold.setOnClickListener(this);
        linearCard = (LinearLayout) view.findViewById(R.id.linear_CardVoucher);
        linearCard.setOnClickListener(this);

        myBalance = (TextView) view.findViewById(R.id.myBalance);
        myGold = (TextView) view.findViewById(R.id.text_integral);
        myVoucher = (TextView) view.findViewById(R.id.my_card_voucher);
        // This is the guest check used throughout: TextUtils.isEmpty treats a null and an empty
        // USER_ID alike as not signed in, so the counts show zero rather than cached values.
        // Otherwise the cached strings get a unit suffix; for example, myBalance "12.5" becomes
        // "12.5元".
        if (TextUtils.isEmpty(UserInfo.USER_ID)) {
            myBalance.setText("0元");
            myGold.setText("0分");
            myVoucher.setText("0张");
        } else {
            myBalance.setText(UserInfo.myBalance + "元");
            myGold.setText(UserInfo.myCord + "分");
            myVoucher.setText(UserInfo.myCardVoucher + "张");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; assignViews then wires every listener before the view is handed back.
        View view = inflater.inflate(R.layout.fragment_main5, container, false);
        assignViews(view);

        return view;
    }

    @Override
    public void onResume() {
        // Repeats the count rendering from assignViews because the fragment resumes again when
        // other screens close, and the UserInfo statics may have changed in the meantime; init
        // then refreshes the name area.
        super.onResume();
        if (TextUtils.isEmpty(UserInfo.USER_ID)) {
            myBalance.setText("0元");
            myGold.setText("0分");
            myVoucher.setText("0张");
        } else {
            myBalance.setText(UserInfo.myBalance + "元");
            myGold.setText(UserInfo.myCord + "分");
            myVoucher.setText(UserInfo.myCardVoucher + "张");
        }
        init();
    }

    /**
     * Splits on the same guest rule: a signed-in user gets a network refresh of the profile, while
     * a guest gets the login/register label at once, with no request sent.
     */
    private void init() {
        if (!TextUtils.isEmpty(UserInfo.USER_ID)) {
            getUserInfo();
        } else {
            mToLoginOrNickName.setText("登录/注册");
        }
    }

    /**
     * Runs the request on a new plain Thread so the network call stays off the calling thread, and
     * posts every view change back through Main.sHandler instead of making it here. Each call
     * starts its own thread, so every resume of a signed-in user starts another fetch.
     */
    private void getUserInfo() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // USER_ID is read on the worker thread when the request starts, so the request
                    // uses whatever value is current at that moment.
                    JSONObject jsobj = BaseDataService.getPersonalInfo(UserInfo.USER_ID);
                    // Only a response whose code field equals 100 is applied; any other code
                    // leaves UserInfo and the views untouched and shows nothing to the user. A
                    // missing code key makes getInt throw JSONException, which the second catch
                    // handles.
                    if (jsobj.getInt("code") == 100) {
                        List<Map<String, Object>> results = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        // Only the first record of results is used. An empty results list makes
                        // get(0) throw IndexOutOfBoundsException, which is not one of the two
                        // caught types.
                        Map<String, Object> map = results.get(0);
                        String iconName = (String) map.get("icon");
                        // The portrait path and nickname are overwritten only when the server
                        // sends a non-empty value, so an earlier value survives a blank field.
                        // realName, department and mobile below are copied as they are, null
                        // included.
                        if (!TextUtils.isEmpty(iconName)) {
                            UserInfo.USER_PORTRAIT_IMG_PATH = Define.BASE_IMG_ADDR + iconName;
                        }
                        String nickName = (String) map.get("userName");
                        if (!TextUtils.isEmpty(nickName)) {
                            UserInfo.NICK_NAME = nickName;
                        }
                        UserInfo.USER_NAME = (String) map.get("realName");
                        // Codes are mapped to display text: sex "0" gives 女 and "1" gives 男;
                        // isMember "0" gives 否 and "1" gives 是. Any other value, null included,
                        // leaves the previous UserInfo text in place, because TextUtils.equals
                        // returns false for it.
                        String sexInt = (String) map.get("sex");
                        if (TextUtils.equals(sexInt, "0")) {
                            UserInfo.SEX = "女";
                        } else if (TextUtils.equals(sexInt, "1")) {
                            UserInfo.SEX = "男";
                        }
                        String statusInt = (String) map.get("isMember");
                        if (TextUtils.equals(statusInt, "0")) {
                            UserInfo.POLITICS_STATUS = "否";
                        } else if (TextUtils.equals(statusInt, "1")) {
                            UserInfo.POLITICS_STATUS = "是";
                        }
                        UserInfo.COMPANY = (String) map.get("department");
                        UserInfo.PHONE = (String) map.get("mobile");

                        // Posted only after every UserInfo field is written, so the runnable reads
                        // the fresh values. It touches mPortrait and mToLoginOrNickName, which
                        // assignViews must already have set.
                        Main.sHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // The portrait load is skipped when no path has ever been set;
                                // ImageLoader loads the image into the view in the background,
                                // using the shared options from Define.
                                if (!TextUtils.isEmpty(UserInfo.USER_PORTRAIT_IMG_PATH)) {
                                    ImageLoader.getInstance().displayImage(UserInfo.USER_PORTRAIT_IMG_PATH, mPortrait, Define.getDisplayImageOptions());
                                }
                                // NICK_NAME is shown whether or not this response changed it, so a
                                // blank server nickname leaves the last known one on screen.
                                mToLoginOrNickName.setText(UserInfo.NICK_NAME);
                            }
                        });
                    }

                } catch (final NetConnectionException e) {
                    // A network failure is reported with a short toast through the application
                    // context. The toast is posted to the handler because the worker thread has no
                    // Looper of its own. The stack trace is then printed.
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
                    // JSON errors, such as a missing code or results key, get their own toast text
                    // by the same posting route.
                    Main.sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Cases that open a plain screen only set toNext and rely on the single startActivity at
        // the end. Cases that need an extra or a result start their activity inline and leave
        // toNext null.
        Intent toNext = null;
        switch (v.getId()) {
            case R.id.portrait:
                // Every case repeats this guest gate. With no USER_ID a dialog asks whether to
                // sign in, and only its positive button acts; the negative button has a null
                // listener and just closes the dialog. toNext stays null in that branch, so
                // nothing else starts.
                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("当前是游客身份，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Request code 1 brings the login result back to
                                    // onActivityResult, where result code 0 triggers
                                    // getPersonalInfo; ifCanReturn is passed as true for
                                    // LoginAndRegister to read.
                                    Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn", true);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    // For a signed-in user, the portrait and the nickname both lead to
                    // PersonalInfo.
                    toNext = new Intent(getActivity(), PersonalInfo.class);
                }
                break;
            case R.id.toLoginOrNickName:
                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("当前是游客身份，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn", true);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    toNext = new Intent(getActivity(), PersonalInfo.class);
                }
                break;
            case R.id.tv_sign:
                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("当前是游客身份，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn", true);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    Intent i = new Intent(getActivity(), MySignin.class);
                    // isBase is passed as the string "1", not a boolean, so MySignin has to read
                    // it as a string extra.
                    i.putExtra("isBase", "1");
                    startActivity(i);
                }

                break;
            case R.id.tv_recommend:
                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("当前是游客身份，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn", true);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    Intent i = new Intent(getActivity(), Recommend.class);
                    startActivity(i);
                }

                break;
            case R.id.linear_balance:
                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("当前是游客身份，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn", true);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    Intent i = new Intent(getActivity(), Balance.class);
                    // Apart from the login prompt, Balance is the only target started for a
                    // result. It uses the same request code 1, so returning from it with result
                    // code 0 also refreshes the counts.
                    startActivityForResult(i, 1);
                }
                break;
            case R.id.linear_CardVoucher:
                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("当前是游客身份，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn", true);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    Intent i = new Intent(getActivity(), CardVoucher.class);
                    startActivity(i);
                }
                break;
            case R.id.linear_integral:
                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("当前是游客身份，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn", true);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    Intent i = new Intent(getActivity(), Integral.class);
                    startActivity(i);
                }
                break;
            case R.id.table11:
                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("当前是游客身份，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn", true);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    toNext = new Intent(getActivity(), MyComment.class);
                }

                break;
            case R.id.table12:

                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("当前是游客身份，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn", true);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    toNext = new Intent(getActivity(), com.belvaren.zscj.activities.MyGrade.class);
                }

                break;
            case R.id.table21:

                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("当前是游客身份，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn", true);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    toNext = new Intent(getActivity(), MyDisclose.class);
                }

                break;
            case R.id.table22:

                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("当前是游客身份，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn", true);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    toNext = new Intent(getActivity(), MyCollection.class);
                }

                break;
            case R.id.table31:

                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("当前是游客身份，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn", true);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    toNext = new Intent(getActivity(), MyPublish.class);
                }

                break;
            case R.id.table32:

                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("当前是游客身份，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn", true);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    toNext = new Intent(getActivity(), MyService.class);
                }

                break;
            case R.id.table41:

                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("当前是游客身份，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn", true);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    toNext = new Intent(getActivity(), AccountSecurity.class);
                }

                break;
            case R.id.table42:
                if (TextUtils.isEmpty(UserInfo.USER_ID)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("当前是游客身份，是否去登录?")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), LoginAndRegister.class);
                                    intent.putExtra("ifCanReturn", true);
                                    startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                } else {
                    toNext = new Intent(getActivity(), Setting.class);
                }
                break;
            default:
                break;
        }
        // toNext is null when a guest dialog was shown, when the case started its activity inline,
        // or when the id matched no case.
        if (toNext != null) {
            startActivity(toNext);
        }

    }

    /**
     * Makes the same BaseDataService.getPersonalInfo call as getUserInfo but keeps only the three
     * count fields. It stores them in UserInfo as strings and then rewrites the labels on the
     * handler. Unlike getUserInfo, its failures are only printed and are never shown to the user.
     */
    private void getPersonalInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    final JSONObject json = BaseDataService.getPersonalInfo(UserInfo.USER_ID);
                    // The same gate as in getUserInfo applies: any code other than 100 leaves the
                    // stored counts and labels as they were.
                    if (json.getInt("code") == 100) {
                        JSONArray array = json.getJSONArray("results");
                        List<Map<String, Object>> list = JsonUtils.parseJsonArray(array);
                        Map<String, Object> map = list.get(0);
                        // toString() turns whatever type JsonUtils produced into text; for
                        // example, a numeric balance of 12.5 becomes "12.5". A missing key gives
                        // null from the map, so toString throws NullPointerException, which
                        // neither catch clause covers.
                        String balance = map.get("balance").toString();
                        UserInfo.myBalance = balance;
                        String cord = map.get("goldCoins").toString();
                        UserInfo.myCord = cord;
                        String card = map.get("cardVoucherNum").toString();
                        UserInfo.myCardVoucher = card;
                        Main.sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the same unit suffixes as assignViews and onResume, so all
                                // three paths render a given value the same way.
                                myBalance.setText(UserInfo.myBalance + "元");
                                myGold.setText(UserInfo.myCord + "分");
                                myVoucher.setText(UserInfo.myCardVoucher + "张");
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request-code-1 launches in onClick come back here: the login prompt and Balance.
        // Only result code 0 starts the count refresh; any other result leaves the labels as
        // onResume drew them from the cached statics.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 0) {
            getPersonalInfo();
        }
    }
}
