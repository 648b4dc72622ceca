/*
 * Shows a monthly sign-in calendar for the current user and lets them sign in for today or sign a
 * past day using a retroactive card. onCreate runs init, which binds the counters and starts
 * background loads of the sign-in record. It then runs initView and initData, which bind the
 * remaining views and the calendar's day-tap listener. Every server call through BaseDataService
 * runs on a new thread and posts view changes back with runOnUiThread. The static list of signed
 * dates feeds MonthDateView and grows when a sign-in succeeds; after each success the streak is
 * recomputed from a fresh fetch.
 */
package com.belvaren.zscj.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.datePicker.MonthDateView;
import com.belvaren.zscj.views.widget.MyDialogSign;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the rule, card-purchase, gold-exchange and more-earnings views
 * registered in initView; the back button and month arrows use their own anonymous listeners.
 */
public class MySignin extends MyBaseActivity implements View.OnClickListener{
    private ImageView iv_left,iv_right,back,signRule;
    private MonthDateView monthDateView;
    private TextView textTodaySign,textYesterdaySign,textAllCount,tv_date,RetroactiveCard,cardTV,tvContinueSign;
    private LinearLayout moreMoney,goldExchange;
    private boolean isBase = false; //用来判断服务器返回数组中是否有当天时间
    /**
     * Only ever assigned false in the shown code, so the dialog condition in init comes down to
     * isBase alone.
     */
    private boolean isNice = false;
    /**
     * Date string of the last tapped calendar day. signRetroactive and drawCircleRetroactive read
     * it again on their worker threads, so a second tap before confirming changes which date is
     * checked and sent.
     */
    private String nDate;
    private   boolean inBase = true; //用来判断服务器返回数组中是否有补签日时间

    /**
     * 当前年
     */
    private int selYear;
    /**
     * 当前月
     */
    private int selMonth;
    /**
     * 当前日
     */
    private int selDay;
    /**
     * Static; init clears it before each load, so it holds this user's dates once each.
     */
    private static List<String> list = new ArrayList<>();
    private String chatPay = "weiChat";
    private static int sum = 0;
    /**
     * Request code for BuyRetroactiveCard; onActivityResult matches on it to refresh the card
     * count.
     */
    private static int BUY_CARD_NUM = 1;
    int j = 0; //从今天往前推算的天数

    int sumContinue = 0; //用来记录得出连续签到的总天数
    /**
     * Every createDate string joined with no separator. A day counts as signed when its yyyy-MM-dd
     * text occurs anywhere in it.
     */
    String allDate = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        // init must come before initView, because initView hands the date label to monthDateView,
        // which init looks up.
        init();
        initView();
        initData();
    }

    private void init(){
        monthDateView = (MonthDateView)this.findViewById(R.id.monthDateView);
        textTodaySign = (TextView) findViewById(R.id.today_sign);
        textYesterdaySign = (TextView) findViewById(R.id.yesterday_sign);
        textAllCount = (TextView)findViewById(R.id.mySignCount);
        tvContinueSign = (TextView)findViewById(R.id.tv_continue_sign);
        // Starts its own fetch and thread, separate from the one below, so the streak label may
        // update before or after the calendar.
        getContinuousSign(); //获取连续签到的天数
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Today's date as yyyy-MM-dd in the default locale and time zone. It is matched against
        // createDate by plain string equality, so a server date in any other format never counts
        // as today.
        final String mDate = sdf.format(new Date());
        list.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = BaseDataService.getSignInfo(UserInfo.USER_ID);
                    // Any code other than 100 leaves every view untouched. Network and JSON
                    // failures are only logged.
                    if(json.getInt("code")==100){
                        JSONArray dates = json.getJSONArray("signDateList");
                        final String todaySignNum = json.getString("todaySignNum");
                        final String yesterdaySignNum = json.getString("yesterdaySignNum");
                        final String cardNumOne = json.getString("retroactiveCard");
                        final List l = JsonUtils.parseJsonArray(dates);
                        //循环遍历上面数组中的元素
                        for (int i = 0;i < l.size();i++){
                            String date = ((Map<String,Object>) l.get(i)).get("createDate").toString();
                                if(mDate.equals(date)){
                                    isBase = true;//如果包含当天的日期，设置标记为true
                                }else {
                                    isNice = false;
                                }
                             // Every returned date is added, today included, so the list mirrors
                             // the server's record.
                             list.add(date);
                        }
                        // Posted once after the loop, so the counts show even with no sign-ins.
                        // cardTV is assigned in initView, which runs after init on the UI thread,
                        // so it is set before the posted runnable runs.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                monthDateView.invalidate();
                                monthDateView.setDaysHasThingList(list);
                                textTodaySign.setText(todaySignNum + "人");
                                textYesterdaySign.setText(yesterdaySignNum + "人");
                                // The total shown is the number of dates the server returned.
                                textAllCount.setText(String.valueOf(l.size()) + "天");
                                cardTV.setText("您还有" + cardNumOne + "张补签卡");
                            }
                        });
                        // Checked only after the whole loop, so isBase is true if today appears
                        // anywhere in the list.
                        if(!isBase && !isNice){ //如果不包含今天的日期，显示弹框
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // No dialog once the user has left the screen.
                                    if (isFinishing()) {
                                        return;
                                    }
                                    sum = sum + 1;
                                    // Passes today's date and the server's count of users who have
                                    // already signed today.
                                    dialog(mDate,todaySignNum);
                                }
                            });

                        }
                    }
                } catch (NetConnectionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }


    /*
 *自定义弹框的提示信息
 */
    private void dialog(final String date,final String todaySign) {
        // The rank shown is todaySign plus one; for example, "12" is shown as 13. todaySign must
        // be an integer string, or parseInt throws.
        final MyDialogSign dialogSign = new MyDialogSign(this);
        TextView textView1 = dialogSign.getTextView();
        textView1.setText("您是今天第" + (Integer.parseInt(todaySign) + 1) + "个签到的用户");
        //提示弹框点击确定事件
        dialogSign.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogSign.dismiss();
                // Today is signed only from the positive button, after the dialog closes.
                drawCircle(date,todaySign);
            }
        });
        Window window = dialogSign.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // An alpha of 0.85 makes the whole dialog window slightly see-through.
        lp.alpha = 0.85f;
        window.setAttributes(lp);
        dialogSign.show();
    }




    /**
     * Signs date as today's sign-in. On code 100 it adds the date to the calendar, shows the total
     * as the list size, raises today's count by one and starts a new streak computation.
     */
    private void drawCircle(final String date,final String todayNum){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes "1" here, where drawCircleRetroactive passes "0" for a past day.
                    JSONObject jsonObject = BaseDataService.signAndRetroactive(UserInfo.USER_ID,"1",date);
                    if(jsonObject.getInt("code")==100){
                        list.add(date);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                monthDateView.invalidate();
                                monthDateView.setDaysHasThingList(list);
                                textAllCount.setText(String.valueOf(list.size()) + "天");
                                // Builds the count from the number fetched in init, not from a
                                // fresh fetch. For example, "12" becomes 13.
                                String num = String.valueOf(Integer.parseInt(todayNum)+1);
                                textTodaySign.setText(num + "人");
                                getContinuousSign(); //获取连续签到的天数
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

    /**
     * Computes the current streak. It fetches the dates again, then steps back one day at a time
     * from today while each day appears in allDate. For example, signing today and yesterday but
     * not the day before gives 2. If today is not signed, the result is 0 whatever came earlier.
     */
    private void getContinuousSign(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike the other fetches, this one does not check code. A response without
                    // signDateList throws JSONException, which is only logged and leaves the label
                    // as it was.
                    JSONArray dates = BaseDataService.getSignInfo(UserInfo.USER_ID).getJSONArray("signDateList");
                    final List l = JsonUtils.parseJsonArray(dates);
                    //每次重新计算
                    allDate = "";
                    j = 0;
                    sumContinue = 0;
                    for (int i = 0;i < l.size();i++){
                        String date = ((Map<String,Object>) l.get(i)).get("createDate").toString();
                        allDate = allDate + date;
                    }
                    // At most l.size() steps, since a streak cannot be longer than the number of
                    // signed dates; j is both the offset from today and the count so far.
                    for (int i = 0;i < l.size();i++){
                        Calendar ca = Calendar.getInstance();
                        ca.setTime(new Date());
                        // Moves back j days from now, so step 0 is today, step 1 yesterday, and so
                        // on.
                        ca.add(Calendar.DATE,-j);
                        Date lastDay = ca.getTime();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String mDate = sdf.format(lastDay);
                        // A substring search over the joined dates, not a per-element comparison.
                        if(allDate.indexOf(mDate)!=-1){
                            sumContinue++;
                            j++;
                        }else{
                            break;
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvContinueSign.setText("连续签到"+sumContinue+"天");
                        }
                    });
                } catch (NetConnectionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    private void initView(){
        //返回键
        back = (ImageView)findViewById(R.id.last);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //日历相关控件
        Calendar calendar = Calendar.getInstance();
        int mCurrYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January is stored as 0 in selMonth.
        int mCurrMonth = calendar.get(Calendar.MONTH);
        int mCurrDay = calendar.get(Calendar.DAY_OF_MONTH);
        setSelectYearMonth(mCurrYear, mCurrMonth, mCurrDay);
        iv_left = (ImageView)findViewById(R.id.left_sign);
        iv_right = (ImageView)findViewById(R.id.right_sign);
        tv_date = (TextView)findViewById(R.id.date_text);
        monthDateView.setTextView(tv_date);
        setOnlistener();
        signRule = (ImageView)findViewById(R.id.sign_rule);
        signRule.setOnClickListener(this);
        //购买补签卡
        RetroactiveCard = (TextView)findViewById(R.id.retroactive_card);
        RetroactiveCard.setOnClickListener(this);
        //金币兑换
        goldExchange = (LinearLayout)findViewById(R.id.gold_exchange_linear);
        goldExchange.setOnClickListener(this);
        cardTV = (TextView)findViewById(R.id.card_num);
        moreMoney = (LinearLayout)findViewById(R.id.linear_more_money);
        moreMoney.setOnClickListener(this);
    }

    private void setSelectYearMonth(int year, int month, int day) {
        selYear = year;
        selMonth = month;
        selDay = day;
    }


    private void setOnlistener() {
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthDateView.onLeftClick();
            }
        });
        iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthDateView.onRightClick();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.sign_rule: //签到规则
                // The rule screen and the more-earnings screen share WebRule and differ only by
                // the "url" extra, "1" or "4".
                Intent intent1 = new Intent(MySignin.this,WebRule.class);
                intent1.putExtra("url","1");
                startActivity(intent1);
                break;
            case R.id.retroactive_card:
                Intent intent = new Intent(MySignin.this, BuyRetroactiveCard.class);
                // Started for a result with BUY_CARD_NUM so that returning here refreshes the card
                // count.
                startActivityForResult(intent,BUY_CARD_NUM);
                break;
            case R.id.linear_more_money: //解锁更多挣钱项目
                Intent intent3 = new Intent(MySignin.this,WebRule.class);
                intent3.putExtra("url","4");
                startActivity(intent3);
                break;
            case R.id.gold_exchange_linear:
                Intent intent2 = new Intent(MySignin.this,MyGold.class);
                startActivity(intent2);
                break;
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        monthDateView.setOnItemSelectListener(new MonthDateView.OnItemSelectListener() {
            @Override
            public void onItemSelect(int x, int y) {
                // The returned string must parse as yyyy-MM-dd, or the ParseException below is
                // only logged.
                nDate = monthDateView.doClickAction(x,y);
                Date nowdate=new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
                try {
                    // Only days before today can be retroactively signed; today and later dates
                    // do nothing, and a parse failure is only logged.
                    boolean flag = sdf.parse(nDate).before(sdf.parse(sdf.format(nowdate)));
                    if(flag){
                        signRetroactive(); //判断是否在基础数据中有这个时间日期
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    //判断是否具备补签条件
    private void signRetroactive(){
        // Re-fetches the record and checks that nDate is not already signed. If not, it shows the
        // confirmation dialog when at least one card is left, or a toast otherwise.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = BaseDataService.getSignInfo(UserInfo.USER_ID);
                    if(json.getInt("code")==100){
                        JSONArray dates = json.getJSONArray("signDateList");
                        final String cardNumTwo = json.getString("retroactiveCard");
                        final List l = JsonUtils.parseJsonArray(dates);
                        //循环遍历上面数组中的元素,判断是否在服务器的数组中
                        for (int i = 0;i < l.size();i++){
                            String mDate = ((Map<String,Object>) l.get(i)).get("createDate").toString();
                            if(nDate.equals(mDate)){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                                // A match marks the date as already signed and stops the scan, so
                                // no dialog or toast follows.
                                inBase = false;
                                break;
                            }
                            // Reset on every non-matching element. With an empty list the loop
                            // never runs, so inBase keeps the value left by the previous tap, true
                            // at first.
                            inBase = true;
                        }
                        if(inBase) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int card = Integer.parseInt(cardNumTwo);
                                    // Zero or fewer cards shows the toast instead of the dialog.
                                    if(card > 0){

                                        showRetroactiveDialog();
                                    }else{
                                        Toast.makeText(MySignin.this, "补签卡不足，请及时购买！", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });
                        }
                    }
                } catch (NetConnectionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Only the positive button goes on to drawCircleRetroactive; cancel just closes the dialog.
     */
    private void showRetroactiveDialog(){
        new AlertDialog.Builder(this).setTitle("友情提示").setMessage("是否要补签此日期，补签会消耗您的补签卡！")
                .setPositiveButton("确定",new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        drawCircleRetroactive();  //补签效果的实现
                    }
                })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }
    /**
     * Sends nDate as a retroactive sign-in. On code 100 it marks the day, refreshes the card count
     * and total from the server, and starts a new streak computation.
     */
    private void drawCircleRetroactive(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = BaseDataService.signAndRetroactive(UserInfo.USER_ID,"0",nDate);
                    if(jsonObject.getInt("code")==100){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Added on the UI thread here, whereas drawCircle adds from its
                                // worker thread.
                                list.add(nDate);
                                monthDateView.invalidate();
                                monthDateView.setDaysHasThingList(list);
                                getCardNum();
                                Toast.makeText(MySignin.this,"补签成功，消耗了您一张补签卡",Toast.LENGTH_SHORT).show();
                                getContinuousSign(); //重新获取连续签到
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

    /**
     * 补签后重新计算当前的补签卡数量
     */
    private void getCardNum(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = BaseDataService.getSignInfo(UserInfo.USER_ID);
                    if(json.getInt("code")==100){
                        final String cardNum = json.getString("retroactiveCard");
                        JSONArray dates = json.getJSONArray("signDateList");
                        final List l = JsonUtils.parseJsonArray(dates);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cardTV.setText("您还有" + cardNum + "张补签卡");
                                // Here the total comes from the server's list, not from the local
                                // list size as in drawCircle.
                                textAllCount.setText(String.valueOf(l.size()) + "天");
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A resultCode of 0 is the value of Activity.RESULT_CANCELED.
        if(requestCode == BUY_CARD_NUM && resultCode == 0)
        {
            getCardNum();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
