/*
 * Runs a timed exam for one paper, with question state shared through static lists in ExamFrame.
 * init clears that state, reads the paper title, id and duration from the launching intent, loads
 * the questions on a worker thread and starts a countdown that ticks once a second. Each question
 * is shown by a new ShowQuestion fragment tagged "questionShow". Moving forward checks the shown
 * answer, records it in sMyAnswers and sMyCorrectStatistics by sCurrentNo, then advances.
 * Submitting on the last question scores it, turns the correct count into a percentage and posts
 * it to the server before GradeShow opens.
 */
package com.belvaren.zscj.activities;

import static com.belvaren.zscj.data.ExamFrame.sAllQuestionList;
import static com.belvaren.zscj.data.ExamFrame.sCurrentNo;
import static com.belvaren.zscj.data.ExamFrame.sMyAnswers;
import static com.belvaren.zscj.data.ExamFrame.sMyCorrectStatistics;
import static com.belvaren.zscj.data.ExamFrame.sQuestionQuantity;
import static com.belvaren.zscj.data.UserInfo.USER_ID;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.fragments.ShowQuestion;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Exam extends MyBaseActivity implements View.OnClickListener{

	private LinearLayout mLastButton;
	private TextView mTitle;
	
	private TextView mCountDownShow;//记时显示
	private TextView mCountSecondDownShow;//记时显示
	private TextView mCommit;//提交

	private TextView mLastQuestion;
	private TextView mNextQuestion;
	private FragmentManager mFragmentManager;
	
	private String mPaperId;
	
	/**
	 * Seconds left in the exam, set from the paperTime extra (minutes times 60) and lowered by one
	 * on each tick.
	 */
	private long remainingTime;
	Handler handler = new Handler();
	/**
	 * Each tick takes one second off and splits the "minute：second" text on the full-width colon
	 * that formatLongToTimeStr writes. For example, 125 seconds gives "2：5", shown as "2:" and
	 * "5". The runnable posts itself again only while time is above zero, so it stops at 0.
	 */
	Runnable runnable = new Runnable() {
	
		@Override  
        public void run() {  
			remainingTime--;
			String str = formatLongToTimeStr(remainingTime);
			String[]  token=  str.split("："); 
			for (int i = 0; i < token.length; i++) { 
			   if(i==0)
				  mCountDownShow.setText(token[0]+":");
			   if(i==1)
				   mCountSecondDownShow.setText(""+token[1]);
			   
			}
           if(remainingTime>0){
        	   handler.postDelayed(this, 1000);//每秒执行一次runnable.
           }
        }  
   };  
	/**
	 * Must run after setContentView, because findViewById searches the layout inflated there. It
	 * also sets this activity as click handler for the back, submit, previous and next controls.
	 */
	private void assignViews() {
		mLastButton = (LinearLayout) findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(this);
		
		mTitle = (TextView)findViewById(R.id.title);
		mCountDownShow = (TextView)findViewById(R.id.countDownShow);
		mCountSecondDownShow = (TextView)findViewById(R.id.countSecondDownShow);
		mCommit = (TextView)findViewById(R.id.commit);
		mCommit.setOnClickListener(this);
		mLastQuestion = (TextView)findViewById(R.id.lastQuestion);
		mLastQuestion.setOnClickListener(this);
		mNextQuestion = (TextView)findViewById(R.id.nextQuestion);
		mNextQuestion.setOnClickListener(this);
		mFragmentManager = getFragmentManager();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Define.initImageLoader(this);
		setContentView(R.layout.activity_exam);
		assignViews();
		init();
	}
	
	/**
	 * The ExamFrame lists are static and outlive this activity, so a previous exam's entries must
	 * be cleared first. Otherwise the add calls during loading would append after the old ones and
	 * shift every index.
	 */
	private void init() {
		//初始化相关重要变量的值 防止bug
		sQuestionQuantity = 0;
		sMyCorrectStatistics.clear();
		sMyAnswers.clear();
		sCurrentNo = 0;
		sAllQuestionList.clear();
		
		Intent intent = getIntent();
		if(intent!=null){
			String title = intent.getStringExtra("paperTitle");
			if(!TextUtils.isEmpty(title)){
				mTitle.setText(title);
			}
			mPaperId = intent.getStringExtra("paperId");
			if(!TextUtils.isEmpty(mPaperId)){
				getAllQuestionData();//获取全部试题信息
			}
			// paperTime must be a whole number of minutes as a string; a null or non-numeric extra
			// makes Integer.parseInt throw here.
			String time = intent.getStringExtra("paperTime");
			int t = Integer.parseInt(time);
			remainingTime = t*60;
		}
		// The countdown starts even while questions are still loading or if loading fails; the
		// first tick comes one second later.
		handler.postDelayed(runnable, 1000);
	}
	/** 
     * 把时间换算成分：秒 
     */  
    public String formatLongToTimeStr(Long l) {  
    	int minute = 0;
    	int second = l.intValue();
    	if(second>=60){
    		minute = second/60;
    		second = second%60;
    	}
    	String strtime = minute + "："+ second;  
        return strtime;  
    }  
	
	
	/**
	 * The network call runs on a new thread, and every view or dialog change is posted back with
	 * runOnUiThread. The finally block closes the progress dialog after success or either caught
	 * exception. A response code other than 100 leaves the lists empty and shows no message.
	 */
	private void getAllQuestionData() {
		final ProgressDialog mProgressDialog = ProgressDialog.show(this, "", "考题加载中..");
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					JSONObject jsobj = BaseDataService.getAllQuestionData(mPaperId);
					if(jsobj.getInt("code")==100){
						final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									// An empty paper opens a dialog that cannot be cancelled; its
									// only button closes the activity.
									if(list.size()<1){
										new AlertDialog.Builder(Exam.this).setCancelable(false).setTitle("友情提示").setMessage("该套试卷暂时没有试题，敬请期待~").setPositiveButton("好吧",new DialogInterface.OnClickListener() {
										    @Override
											public void onClick(DialogInterface dialog,int which) {
												finish();
											}
										}).show();
										return;
									}
									sQuestionQuantity = list.size();
									sAllQuestionList.addAll(list);
									//预先添加进去初始的标志为的值
									for (int i = 0; i < sAllQuestionList.size(); i++) {
										sMyCorrectStatistics.add(false);//初始化
										sMyAnswers.add(null);
									}
									//开始显示第一道数据
									Fragment firstQuestion = new ShowQuestion();
									mFragmentManager.beginTransaction().replace(R.id.container,firstQuestion,"questionShow").commit();
								}});
					}
				} catch (NetConnectionException e) {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
						}});
					e.printStackTrace();
				} catch (JSONException e) {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
						}});
					e.printStackTrace();
				}finally{
					mProgressDialog.dismiss();
				}
			}}).start();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.lastButton:
				popupDialog();
				break;
			case R.id.commit:
				// Submitting needs sCurrentNo to be the last index; with 10 questions it must be
				// 9. With an empty list, size-1 is -1, so this branch is skipped and
				// calculateGrade returns early.
				if(sCurrentNo < sAllQuestionList.size()-1){
					//必需回答完全部问题才提交
					Toast.makeText(Exam.this, "答完所有题目才能提交~", Toast.LENGTH_SHORT).show();
					return;
				}else{
					//最后一题 要判断题目 做出最后处理
					ShowQuestion existFrag = (ShowQuestion)mFragmentManager.findFragmentByTag("questionShow");
					boolean isAnswered = false;
					// Type "4" is the gap-filling question, which has no option container. Only
					// the other types are checked for a selected option here.
					if(existFrag!=null&&!TextUtils.equals("4",existFrag.mTypeStr)){//如果是判断或者选择题目才需要判断是否为空
						//如果有题目 就看下用户做了没 如果没做，就要提示提交为空没有意义
						for (int i = 0; i < existFrag.mOptionsContainer.getChildCount(); i++) {
							// Only even-indexed children of mOptionsContainer count as option
							// rows; the scoring code below casts those same children to
							// LinearLayout.
							if(i%2==0){
								View child = existFrag.mOptionsContainer.getChildAt(i);
								boolean isSelected = child.isSelected();
								if(isSelected){
									isAnswered = true;
									break;
								}
							}
						}
						if(isAnswered==false){
							Toast.makeText(Exam.this, "答案不能为空~", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					calculateGrade();//计算成绩
				}
				break;
			case R.id.lastQuestion:
				// Going back does not record the shown question's answer; entries already stored
				// for earlier questions stay as they are.
				if(sCurrentNo <= 0){
					Toast.makeText(TheApplication.getContext(), "已是第一题~", Toast.LENGTH_SHORT).show();
					return;
				}
				sCurrentNo--;
				//展示新的题目
				Fragment fragment = new ShowQuestion();
				mFragmentManager.beginTransaction().replace(R.id.container,fragment,"questionShow").commit();
				break;
			case R.id.nextQuestion:
				// Before questions load, sQuestionQuantity is 0, so 0 >= -1 holds and this toast
				// is shown instead of moving forward.
				if(sCurrentNo >= sQuestionQuantity-1){
					Toast.makeText(TheApplication.getContext(), "已是最后一题~", Toast.LENGTH_SHORT).show();
					return;
				}else{
					// 判断当前题目是否选择，如果未选择提示不允许下一题
					ShowQuestion existFrag = (ShowQuestion)mFragmentManager.findFragmentByTag("questionShow");
					boolean isAnswered = false;
					if(existFrag!=null&&!TextUtils.equals("4",existFrag.mTypeStr)){//如果是判断或者选择题目才需要判断是否为空
						//如果有题目 就看下用户做了没 如果没做，就要提示提交为空没有意义
						for (int i = 0; i < existFrag.mOptionsContainer.getChildCount(); i++) {
							if(i%2==0){
								View child = existFrag.mOptionsContainer.getChildAt(i);
								boolean isSelected = child.isSelected();
								if(isSelected){
									isAnswered = true;
									break;
								}
							}
						}
						if(isAnswered==false){
							//未回答
							Toast.makeText(Exam.this, "答案不能为空~", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					//判断填空题 判断题是否回答正确 
					List correctList = (List) ((Map) sAllQuestionList.get(sCurrentNo)).get("answer");
					if(existFrag!=null){
						// A gap-filling answer is right only if the typed text equals the first
						// answer's content exactly. Case and spaces count, so "Paris " does not
						// match "Paris".
						if (TextUtils.equals("4",existFrag.mTypeStr)) {//表示为填空题 没有选项容器
							Map m_Answer = (Map) correctList.get(0);
							String correctAnswer = (String) m_Answer.get("content");
							String myAnswer = existFrag.mGapFillingInput.getText().toString();
							sMyAnswers.set(sCurrentNo, myAnswer);//添加我的答案到集合
							//和正确答案作比较
							if (TextUtils.equals(correctAnswer, myAnswer)) {
								sMyCorrectStatistics.set(sCurrentNo, true);
							}else{
								sMyCorrectStatistics.set(sCurrentNo, false);//如果都没有对应的匹配不上，则跳过去的这一题就可以任务本题没有正确
							}
						}else{
							// Joins the text of each selected option with a leading comma, which
							// deleteCharAt(0) then removes; selecting "A" and "C" stores "A,C".
							// The check above ensures at least one option is selected, so there is
							// a first character to delete.
							StringBuilder stringBuilder = new StringBuilder();
							//收集 我选择的答案答案选项
							//从容器里面去选择的答案选项
							int mySum = 0;
							for (int i = 0; i < existFrag.mOptionsContainer.getChildCount(); i++) {
								if(i%2==0){
									LinearLayout child = (LinearLayout) existFrag.mOptionsContainer.getChildAt(i);
									if (child.isSelected()) {
										mySum++;//仅做记数用
										TextView content = (TextView) child.getChildAt(1);
										String myAnswer = content.getText().toString();
										stringBuilder.append(","+myAnswer);
									}
								}
							}
							String string = stringBuilder.deleteCharAt(0).toString();
							sMyAnswers.set(sCurrentNo, string);//我的答案选择至数据集合
							//开始比较我选择的和正确的是否一样（个数不同即为错）
							sMyCorrectStatistics.set(sCurrentNo, false);
							if(mySum == correctList.size()){
									for (int i = 0; i < correctList.size(); i++) {
									Map m_Answer = (Map) correctList.get(i);
									String correct = (String) m_Answer.get("content");
									//比较选择
									if(Arrays.asList(string.split(",")).contains(correct)){
										sMyCorrectStatistics.set(sCurrentNo, true);
									}else{
										sMyCorrectStatistics.set(sCurrentNo, false);
										break;//一旦有一个包含不同，判断为错误
									}
								}
							}
						}
					}
					//答案验证完成
					sCurrentNo++;
					//展示新的题目
					Fragment fragment2 = new ShowQuestion();
					mFragmentManager.beginTransaction().replace(R.id.container,fragment2,"questionShow").commit();
					break;
				}
		}
	}
	/**
	 * Asks for confirmation before leaving. The confirm button closes the dialog and the activity,
	 * and the cancel button only closes the dialog. Since the dialog cannot be cancelled, only
	 * these two buttons dismiss it.
	 */
	private void popupDialog() {
		//初始化退出确认对话框
		Dialog dialog = new Dialog(this);
		View contentView = View.inflate(TheApplication.getContext(), R.layout.my_alert_dialog_view, null);
		
		(((TextView)contentView.findViewById(R.id.title))).setText("您还没有提交，确定要退出答题吗?");
		TextView _yes = (TextView)contentView.findViewById(R.id.yes);
		_yes.setText("确定");
		_yes.setTextColor(Color.DKGRAY);
		_yes.setBackground(ContextCompat.getDrawable(TheApplication.getContext(), R.drawable.shape_button_no));
		_yes.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}});
		TextView _no = (TextView)contentView.findViewById(R.id.no);
		_no.setText("取消");
		_no.setTextColor(Color.WHITE);
		_no.setBackground(ContextCompat.getDrawable(TheApplication.getContext(), R.drawable.shape_button_yes));
		_no.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}});
		
		dialog.setContentView(contentView);
		dialog.setCancelable(false);
		// A transparent window background lets the layout's own shapes show instead of the default
		// dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		int margin = TheApplication.getPxFromDp(30);
		// The dialog is the screen width minus 30dp on each side, converted to pixels, and as tall
		// as its content.
		dialog.getWindow().setLayout(TheApplication.screenWidth-margin*2,LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.show();
	}

	//保存集合记录
	private void savedHistory() {
		ShowQuestion existFrag = (ShowQuestion)mFragmentManager.findFragmentByTag("questionShow");
		if (TextUtils.equals("4",existFrag.mTypeStr)) {//表示为填空题 没有选项容器
			String myAnswer = existFrag.mGapFillingInput.getText().toString();
			sMyAnswers.set(sCurrentNo, myAnswer);//添加我的答案到集合
		}else{
			StringBuilder stringBuilder = new StringBuilder();
			//收集 我选择的答案答案选项
			//从容器里面去选择的答案选项
			for (int i = 0; i < existFrag.mOptionsContainer.getChildCount(); i++) {
				if(i%2==0){
					LinearLayout child = (LinearLayout) existFrag.mOptionsContainer.getChildAt(i);
					if (child.isSelected()) {
						stringBuilder.append(","+i);
					}
				}
			}
			if(stringBuilder.length()>0){//如果不为0才需要存储起来
				String string = stringBuilder.deleteCharAt(0).toString();
				sMyAnswers.set(sCurrentNo, string);//我的答案选择至数据集合
			}
		}
	}
	
	/**
	 * The last question is never passed through the next button, so it is recorded and scored here
	 * with the same rules before the total is counted. The method returns without submitting if no
	 * fragment is shown or no questions were loaded.
	 */
	private void calculateGrade() {
		int grade = 0;//成绩
		ShowQuestion existFrag = (ShowQuestion)mFragmentManager.findFragmentByTag("questionShow");
		if(existFrag==null||sAllQuestionList.isEmpty()){
			return;
		}
		List correctList = (List) ((Map) sAllQuestionList.get(sCurrentNo)).get("answer");
		//判断是否是本套试卷的最后一题呢 如果是对于当前题目也需要比较，再计算准确率
		if (TextUtils.equals("4",existFrag.mTypeStr)) {//表示为填空题 没有选项容器
			//和正确答案作比较
			Map m_Answer = (Map) correctList.get(0);
			String correctAnswer = (String) m_Answer.get("content");
			String myAnswer = existFrag.mGapFillingInput.getText().toString();
			sMyAnswers.set(sCurrentNo, myAnswer);//添加我的答案到集合
			if (TextUtils.equals(correctAnswer, myAnswer)) {
				sMyCorrectStatistics.set(sCurrentNo, true);
			}else{
				sMyCorrectStatistics.set(sCurrentNo, false);//如果都没有对应的匹配不上，则跳过去的这一题就可以任务本题没有正确
			}
		}else{
			StringBuilder stringBuilder = new StringBuilder();
			//收集 我选择的答案答案选项
			//从容器里面去选择的答案选项
			int mySum = 0;
			for (int i = 0; i < existFrag.mOptionsContainer.getChildCount(); i++) {
				if(i%2==0){
					LinearLayout child = (LinearLayout) existFrag.mOptionsContainer.getChildAt(i);
					if (child.isSelected()) {
						mySum++;//仅做记数用
						TextView content = (TextView) child.getChildAt(1);
						String myAnswer = content.getText().toString();
						stringBuilder.append(","+myAnswer);
					}
				}
			}
			String string = stringBuilder.deleteCharAt(0).toString();
			sMyAnswers.set(sCurrentNo, string);//我的答案选择至数据集合
			//开始比较我选择的和正确的是否一样（个数不同即为错）
			sMyCorrectStatistics.set(sCurrentNo, false);
			if(mySum == correctList.size()){
				for (int i = 0; i < correctList.size(); i++) {
					Map m_Answer = (Map) correctList.get(i);
					String correct = (String) m_Answer.get("content");
					//比较选择
					if(Arrays.asList(string.split(",")).contains(correct)){
						sMyCorrectStatistics.set(sCurrentNo, true);
					}else{
						sMyCorrectStatistics.set(sCurrentNo, false);
						break;//一旦有一个包含不同，判断为错误
					}
				}
			}
		}
		//计算成绩
		int correctSum = 0;
		for (int i = 0; i < sMyCorrectStatistics.size(); i++) {
			boolean flag = sMyCorrectStatistics.get(i);
			if(flag){
				correctSum++;
			}
		}
		// The rate is the share of true flags as a percentage. For example, 7 correct out of 9
		// gives 77.77…, sent as "77.78%", while the int cast truncates the grade to 77.
		double rate = (double)correctSum/(double)sAllQuestionList.size()*100;
        grade = (int) rate;  
        //定义小数位数，"0.00"表示小数点后面2位。 
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String rateStr = decimalFormat.format(rate)+"%";
        commitToWeb(rateStr,grade);
	}

	/**
	 * Sends the user id, paper id and formatted rate on a worker thread. On code 100 it opens
	 * GradeShow with the integer grade as a string and closes the exam. On any other code it shows
	 * a toast and stays open, so submit can be pressed again.
	 */
	private void commitToWeb(final String rate,final int grade) {
		final ProgressDialog mProgressDialog = ProgressDialog.show(this, "", "提交中..");
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					JSONObject jsobj = BaseDataService.commitExamData(USER_ID,mPaperId,rate);
					if(jsobj.getInt("code")==100){
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(), "提交成功", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(Exam.this,GradeShow.class);
								intent.putExtra("grade", grade+"");
								intent.putExtra("paperId", mPaperId);
								startActivity(intent);
								finish();
							}});
					}else {
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(TheApplication.getContext(), "提交失败", Toast.LENGTH_SHORT).show();
							}});
					}
				} catch (NetConnectionException e) {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
						}});
					e.printStackTrace();
				} catch (JSONException e) {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
						}});
					e.printStackTrace();
				}finally{
					mProgressDialog.dismiss();
				}
			}}).start();
	}
	
	/**
	 * Back is sent to the confirmation dialog instead of super, so pressing back alone never
	 * closes the exam.
	 */
	@Override
	public void onBackPressed() {
		// 防止在考试过程中 点击返回键退出试卷
		popupDialog();
	}

	/**
	 * Removing the pending tick stops the countdown from posting itself again and updating views
	 * after the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

}
