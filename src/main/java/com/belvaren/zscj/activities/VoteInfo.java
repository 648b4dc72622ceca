/*
 * Shows one vote (poll) screen, identified by the "voteId" intent extra, and lets the user vote on
 * it and comment on it. onCreate wires the views in assignViews, loads a web page for the vote and
 * calls init. init fetches the vote on a background thread, fills the shared lists mVoteItemData,
 * mPreVoteData and mCommentData on the UI thread, then calls addDataToUI. addDataToUI builds
 * either tappable options or percentage bars, depending on the server's isVoted and type flags.
 * Voting (voteAndFinishShow) and commenting (sendComment) also make their network calls off the UI
 * thread and post every view change back through runOnUiThread.
 */
package com.belvaren.zscj.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.CustomShapeImageView;
import com.belvaren.zscj.views.DrawableTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network call here follows one pattern: show a ProgressDialog, run BaseDataService on a new
 * Thread, treat JSON "code" 100 as success, and toast on NetConnectionException or JSONException.
 * The dialog is dismissed in finally, so it closes whichever way the call ends.
 */
public class VoteInfo extends MyBaseActivity {

    private LinearLayout mLastButton;
    private TextView mTitle;
    private WebView mWebView;
    private DrawableTextView mSmallTitle;
    private TextView mNum;
    private LinearLayout mSingleBefore;
    private LinearLayout mMultiBefore;
    private LinearLayout mAfterLayout;
    private LinearLayout mPreVoteLayout;
    private ListView mComments;
    /**
     * Backs the comment ListView and reads only mCommentData, so changes to that list appear only
     * after notifyDataSetChanged.
     */
    private BaseAdapter mBaseAdapter;
    /**
     * Each element is a Map parsed from the server's "commentList"; the adapter reads its "icon",
     * "userName", "createDate" and "comment" keys as strings.
     */
    private List mCommentData;
    /**
     * Option maps from "selectList", read by "id", "txt" and "percent". Their order must match the
     * order of the rows built in mMultiBefore, because the submit handler matches them by index.
     */
    private List mVoteItemData;
    /**
     * Maps from "titleList", each with a "voteId" and a "title", drawn as tappable links to other
     * votes.
     */
    private List mPreVoteData;
    /**
     * Allocated in assignViews, but nothing shown here reads from it or adds to it.
     */
    private List mVoteInfoData;
    private LinearLayout mCallInputLayout;
    private LinearLayout mInputBoard;
    private LinearLayout mCancelButton;
    private LinearLayout mPublishButton;
    private EditText mInputContent;
    /**
     * Login state when the activity was created. onResume compares it with userIdIsEmptyOfAfter to
     * spot a login that happened while this screen was in the back stack.
     */
    private boolean userIdIsEmptyOfFirst;
    /**
     * Login state at the latest onResume. It is only meaningful inside onResume's comparison.
     */
    private boolean userIdIsEmptyOfAfter;
    /**
     * Taken from the intent in onCreate. It is sent with every request and also put into the web
     * page URL.
     */
    private String mVoteId;

    /**
     * Must run after setContentView and before init, because init's UI callback writes into the
     * lists, adapter and containers created here.
     */
    private void assignViews() {
        // The lists are created before the adapter so that getCount never sees null, even if the
        // ListView asks for a count before data arrives.
        mCommentData = new ArrayList();
        mVoteItemData = new ArrayList();
        mPreVoteData = new ArrayList();
        mVoteInfoData = new ArrayList();
        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitle = (TextView) findViewById(R.id.title);
        mWebView= (WebView) findViewById(R.id.webView);
        // The web view decodes the page as UTF-8 and runs its JavaScript. The plain WebViewClient
        // keeps link navigation inside this view instead of handing it to a browser.
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8") ;
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient(){
        });
        mSmallTitle = (DrawableTextView) findViewById(R.id.smallTitle);
        mNum = (TextView) findViewById(R.id.num);
        mSingleBefore = (LinearLayout) findViewById(R.id.singleBefore);
        mMultiBefore = (LinearLayout) findViewById(R.id.multiBefore);
        mAfterLayout = (LinearLayout) findViewById(R.id.afterLayout);
        mPreVoteLayout = (LinearLayout) findViewById(R.id.preVoteLayout);
        mComments = (ListView) findViewById(R.id.comments);
        // Inline adapter over mCommentData. getItem returns null, so callers must read rows from
        // mCommentData directly.
        mBaseAdapter = new BaseAdapter() {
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
                // Standard view-holder recycling: the layout is inflated and its children looked
                // up only when convertView is null; otherwise the holder cached in the tag is
                // reused.
                ViewHolder viewHolder = null;
                if (convertView == null) {
                    convertView = View.inflate(TheApplication.getContext(), R.layout.item_comment, null);
                    viewHolder = new ViewHolder();
                    viewHolder._portrait = (CustomShapeImageView) convertView.findViewById(R.id.portrait);
                    viewHolder._nickName = (TextView) convertView.findViewById(R.id.nickName);
                    viewHolder._time = (TextView) convertView.findViewById(R.id.time);
                    viewHolder._commentContent = (TextView) convertView.findViewById(R.id.commentContent);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // Rows are reused, so every field is set again on each call to avoid showing stale
                // data from an earlier position.
                Map map = (Map) mCommentData.get(position);
                // The icon value is a relative path appended to Define.BASE_IMG_ADDR. A missing
                // "icon" key would make the string end in "null".
                String iconPath = Define.BASE_IMG_ADDR + map.get("icon");
                ImageLoader.getInstance().displayImage(iconPath, viewHolder._portrait, Define.getDisplayImageOptions());
                String name = (String) map.get("userName");
                viewHolder._nickName.setText(name);
                String date = (String) map.get("createDate");
                viewHolder._time.setText(date);
                String content = (String) map.get("comment");
                viewHolder._commentContent.setText(content);
                return convertView;
            }

            class ViewHolder {
                private TextView _commentContent;
                private TextView _time;
                private TextView _nickName;
                private CustomShapeImageView _portrait;
            }
        };
        // The comment bar has two states. mCallInputLayout is the collapsed prompt, and
        // mInputBoard is the expanded editor with cancel and publish buttons; the handlers below
        // toggle between them.
        mComments.setAdapter(mBaseAdapter);
        mCallInputLayout = (LinearLayout) findViewById(R.id.callInputLayout);
        mCallInputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commenting needs a logged-in user. Without one, a dialog offers to open
                // LoginAndRegister, and nothing else changes.
                if(TextUtils.isEmpty(UserInfo.USER_ID)){
                    new AlertDialog.Builder(VoteInfo.this).setTitle("提示").setMessage("登录后可评论，是否去登录?").setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent=new Intent(VoteInfo.this,LoginAndRegister.class);
                            // The ifCanReturn extra is passed to the login screen so that onResume
                            // can later notice the new USER_ID and reload.
                            intent.putExtra("ifCanReturn",true);
                            startActivity(intent);
                        }
                    }).setNegativeButton("否",null).show();
                }else{
                    // mInputBoard and mInputContent are assigned later in assignViews. They are
                    // only read here when the click happens, after assignViews has finished.
                    mCallInputLayout.setVisibility(View.GONE);
                    mInputBoard.setVisibility(View.VISIBLE);
                    // Focus goes to the edit field before the keyboard is toggled, so the keyboard
                    // opens attached to it.
                    mInputContent.requestFocus();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        mInputBoard = (LinearLayout) findViewById(R.id.inputBoard);
        mCancelButton = (LinearLayout) findViewById(R.id.cancelButton);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel throws away the draft text and restores the collapsed prompt, the reverse
                // of the open step above.
                mInputContent.setText("");
                mInputContent.clearFocus();
                mInputBoard.setVisibility(View.GONE);
                mCallInputLayout.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // isActive() is true when some view is the current input target. Only then is the
                // keyboard hidden for the edit field's window.
                boolean isOpen = imm.isActive();
                if (isOpen) {
                    InputMethodManager imm2 = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    imm2.hideSoftInputFromWindow(mInputContent.getWindowToken(), 0);
                }
            }
        });
        mPublishButton = (LinearLayout) findViewById(R.id.publishButton);
        mPublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishing only sends the text. The board is collapsed only after a successful
                // reply, in sendComment's UI callback.
                sendComment();
            }
        });
        mInputContent = (EditText) findViewById(R.id.inputContent);
    }

    /**
     * The order matters: views and lists are created, the initial login state is recorded, then
     * the vote is fetched and the web page loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_info);
        assignViews();
        // This snapshot is set only here, so it keeps the login state from the first creation for
        // the activity's whole lifetime.
        if (TextUtils.isEmpty(UserInfo.USER_ID)) {
            userIdIsEmptyOfFirst = true;
        } else {
            userIdIsEmptyOfFirst = false;
        }
        // mVoteId is read from the intent and used both by init and by the URL below.
        if (getIntent() != null) {
            mVoteId = getIntent().getStringExtra("voteId");
            init();
        }
        // The web view shows the server page for this vote. It loads separately from the JSON data
        // fetched by init.
        mWebView.loadUrl(Define.BASEADDR+"ChangjiService/system/vote.do?voteId="+mVoteId);
    }

    /**
     * Detects a login that happened on another screen, such as the LoginAndRegister screen opened
     * from the dialogs, and refreshes the vote for the new user.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (TextUtils.isEmpty(UserInfo.USER_ID)) {
            userIdIsEmptyOfAfter = true;
        } else {
            userIdIsEmptyOfAfter = false;
        }
        // A reload happens only on the change from no user at creation to a user now. Because
        // userIdIsEmptyOfFirst is never updated, every later resume while logged in also matches
        // and calls init again.
        if (userIdIsEmptyOfFirst && !userIdIsEmptyOfAfter) {
            init();
        }
    }

    /**
     * Posts the typed comment for mVoteId as the current user. Empty input does nothing, not even
     * a message.
     */
    private void sendComment() {
        final String content = mInputContent.getText().toString();
        // TextUtils.isEmpty treats "" as empty, so text of only spaces still passes and is sent.
        if(!TextUtils.isEmpty(content)) {
            // The dialog is created on the UI thread before the worker starts, and the worker's
            // finally block dismisses it.
            final ProgressDialog mProgressDialog = ProgressDialog.show(this, "", "发表中..");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsobj = BaseDataService.publishCommentOfVote(UserInfo.USER_ID, mVoteId, content);
                        // Any code other than 100 falls through without a message. The draft and
                        // the open input board stay as they are.
                        if (jsobj.getInt("code") == 100) {
                            jsobj.getString("commentId");
                            // UI changes must run on the main thread. This block clears and
                            // collapses the editor in the same way as the cancel button.
                            VoteInfo.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The toast says the comment was published and will appear
                                    // after it passes review, so the list is not refreshed here.
                                    Toast.makeText(TheApplication.getContext(), "评论发表成功，审核通过后显示", Toast.LENGTH_SHORT).show();
                                    mInputContent.setText("");
                                    mInputContent.clearFocus();
                                    mInputBoard.setVisibility(View.GONE);
                                    mCallInputLayout.setVisibility(View.VISIBLE);
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    boolean isOpen = imm.isActive();
                                    if (isOpen) {
                                        InputMethodManager imm2 = (InputMethodManager)
                                                getSystemService(INPUT_METHOD_SERVICE);
                                        imm2.hideSoftInputFromWindow(mInputContent.getWindowToken(), 0);
                                    }
                                }
                            });
                        }
                    } catch (final NetConnectionException e) {
                        // Network failures are reported with a toast on the main thread and the
                        // stack trace is printed. The input board stays open with its text.
                        VoteInfo.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                            }
                        });
                        e.printStackTrace();
                    } catch (final JSONException e) {
                        VoteInfo.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                            }
                        });
                        e.printStackTrace();
                    } finally {
                        // Runs on success, on a non-100 code and after either caught exception, so
                        // the dialog never stays on screen for those outcomes.
                        mProgressDialog.dismiss();
                    }
                }
            }).start();
        }
    }

    /**
     * Loads the vote details, its options, related votes and comments, and rebuilds the vote area.
     * It is called from onCreate and again from onResume after a login.
     */
    private void init() {
        final ProgressDialog mProgressDialog = ProgressDialog.show(this, "", "加载中..");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj;
                    // When nobody is logged in, an empty string is sent as the user id. The
                    // server's isVoted reply therefore depends on who is asking.
                    if(TextUtils.isEmpty(UserInfo.USER_ID)){
                        jsobj = BaseDataService.getVoteInfo("", mVoteId);
                    }else{
                        jsobj = BaseDataService.getVoteInfo(UserInfo.USER_ID, mVoteId);
                    }
                    // All fields are parsed on the worker thread before anything is posted. A
                    // missing key throws JSONException here, and then no view changes.
                    if (jsobj.getInt("code") == 100) {
                        final String title = jsobj.getString("voteTitle");
                        final String num = jsobj.getString("answerNum");
                        // JsonUtils.parseJsonArray turns each array into a List whose elements the
                        // rest of the class casts to Map.
                        final List itemsList = JsonUtils.parseJsonArray(jsobj.getJSONArray("selectList"));
                        final List preList = JsonUtils.parseJsonArray(jsobj.getJSONArray("titleList"));
                        final List commentList = JsonUtils.parseJsonArray(jsobj.getJSONArray("commentList"));
                        // type picks the option style (1 builds single-tap options, 2 builds
                        // checkboxes) and isVoted picks between options (1) and results (2), as
                        // used in addDataToUI.
                        final int type = jsobj.getInt("type");
                        final int isVoted = jsobj.getInt("isVoted");
                        // The shared lists are replaced only on the UI thread, where the adapter
                        // and addDataToUI also read them, so readers never see a half-filled list.
                        VoteInfo.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTitle.setText(title);
                                mSmallTitle.setText(title);
                                mNum.setText(num);
                                // clear then addAll keeps the same list objects, which matters
                                // because the adapter holds a reference to mCommentData.
                                mVoteItemData.clear();
                                mVoteItemData.addAll(itemsList);
                                mPreVoteData.clear();
                                mPreVoteData.addAll(preList);
                                mCommentData.clear();
                                mCommentData.addAll(commentList);
                                // The adapter is notified before the vote area is rebuilt. The
                                // comment list is refreshed even when addDataToUI builds nothing.
                                mBaseAdapter.notifyDataSetChanged();
                                // mVoteItemData and mPreVoteData must already be filled, because
                                // addDataToUI reads them rather than taking them as parameters.
                                addDataToUI(type,isVoted);
                            }
                        });
                    }
                } catch (final NetConnectionException e) {
                    VoteInfo.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
                    VoteInfo.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } finally {
                    mProgressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Rebuilds the vote area from mVoteItemData and mPreVoteData. Any isVoted value other than 1
     * or 2 leaves every container empty.
     */
    private void addDataToUI(int type,int isVoted) {
        // All four containers are emptied first, so calling init again, for example after a login,
        // replaces the views instead of stacking copies.
        mSingleBefore.removeAllViews();
        mMultiBefore.removeAllViews();
        mAfterLayout.removeAllViews();
        mPreVoteLayout.removeAllViews();
        // The option views and the related-vote links are built only in this branch. The isVoted 2
        // branch draws result bars and no links.
        if(isVoted == 1) {
            // In single-choice mode each option is a full-width TextView, and one tap casts the
            // vote right away with that option's id.
            if (type == 1) {
                for (int i = 0; i < mVoteItemData.size(); i++) {
                    Map map = (Map) mVoteItemData.get(i);
                    TextView item = new TextView(this);
                    // The margins, padding and background are set in code, since these views are
                    // created at runtime rather than inflated from XML.
                    LinearLayout.LayoutParams param0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    param0.leftMargin = TheApplication.getPxFromDp(10);
                    param0.rightMargin = TheApplication.getPxFromDp(10);
                    param0.topMargin = TheApplication.getPxFromDp(5);
                    param0.bottomMargin = TheApplication.getPxFromDp(5);
                    item.setLayoutParams(param0);
                    int padding = TheApplication.getPxFromDp(10);
                    item.setPadding(padding, padding, padding, padding);
                    item.setTextSize(16);
                    item.setTextColor(Color.BLACK);
                    item.setText((String) map.get("txt"));
                    item.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_zhuanti_item_back));
                    item.setGravity(Gravity.CENTER);
                    // The id is copied into a final local so that each listener keeps its own
                    // option's id, not the loop variable.
                    final String id = (String) map.get("id");
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A vote needs a login. The dialog matches the one used for commenting
                            // and also passes ifCanReturn to the login screen.
                            if(TextUtils.isEmpty(UserInfo.USER_ID)){
                                new AlertDialog.Builder(VoteInfo.this).setTitle("提示").setMessage("登录后可参与投票，是否去登录?").setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent=new Intent(VoteInfo.this,LoginAndRegister.class);
                                        intent.putExtra("ifCanReturn",true);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton("否",null).show();
                            }else{
                                // For single choice the vote id string holds exactly one option
                                // id.
                                voteAndFinishShow(id);
                            }
                        }
                    });
                    mSingleBefore.addView(item);
                }
            } else if (type == 2) {
                // Each checkbox sits in its own horizontal LinearLayout row and is that row's
                // first child. The submit handler depends on this nesting when it casts
                // getChildAt(0).
                for (int i = 0; i < mVoteItemData.size(); i++) {
                    Map map = (Map) mVoteItemData.get(i);
                    String title = (String) map.get("txt");
                    LinearLayout multiLayout = new LinearLayout(this);
                    LinearLayout.LayoutParams param0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    param0.leftMargin = TheApplication.getPxFromDp(10);
                    param0.rightMargin = TheApplication.getPxFromDp(10);
                    param0.topMargin = TheApplication.getPxFromDp(5);
                    param0.bottomMargin = TheApplication.getPxFromDp(5);
                    multiLayout.setLayoutParams(param0);
                    multiLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_zhuanti_item_back));
                    multiLayout.setOrientation(LinearLayout.HORIZONTAL);
                    // The checkbox shows the option text itself, so no separate label view is
                    // added.
                    CheckBox checkBox = new CheckBox(this);
                    LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    checkBox.setLayoutParams(param1);
                    checkBox.setTextSize(18);
                    checkBox.setTextColor(Color.BLACK);
                    checkBox.setText(title);
                    multiLayout.addView(checkBox);
                    mMultiBefore.addView(multiLayout);
                }
                // The submit button is added after all the rows, so it is always mMultiBefore's
                // last child.
                Button button = new Button(this);
                LinearLayout.LayoutParams param_btn = new LinearLayout.LayoutParams(TheApplication.getPxFromDp(50), TheApplication.getPxFromDp(25));
                param_btn.gravity = Gravity.CENTER_HORIZONTAL;
                param_btn.bottomMargin = TheApplication.getPxFromDp(5);
                param_btn.topMargin = TheApplication.getPxFromDp(5);
                button.setLayoutParams(param_btn);
                button.setText("提交");
                button.setTextSize(12);
                int padding = TheApplication.getPxFromDp(5);
                button.setPadding(padding, padding, padding, padding);
                button.setTextColor(Color.WHITE);
                button.setBackground(ContextCompat.getDrawable(this, R.drawable.button));
                // Gathers the checked options into one comma-separated id string and submits them
                // as a single vote.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Row index i is matched to mVoteItemData index i, which holds only while
                        // the rows are added in list order with nothing inserted before them.
                        StringBuilder stringBuilder = new StringBuilder();
                        // the last child is the submit button itself
                        for (int i = 0; i < mMultiBefore.getChildCount() - 1; i++) {
                            LinearLayout linearLayout = (LinearLayout) mMultiBefore.getChildAt(i);
                            CheckBox checkBox = (CheckBox) linearLayout.getChildAt(0);
                            if (checkBox.isChecked()) {
                                String voteId = (String) ((Map) mVoteItemData.get(i)).get("id");
                                stringBuilder.append("," + voteId);
                            }
                        }
                        // An empty builder means no box was checked, so a toast asks for at least
                        // one choice and nothing is sent.
                        if (stringBuilder.toString().length() < 1) {
                            Toast.makeText(VoteInfo.this, "至少选一个才能提交~", Toast.LENGTH_SHORT).show();
                        } else {
                            // Each id was added with a leading comma, so the first one is removed.
                            // For example, checked ids "3" and "7" build ",3,7", which becomes
                            // "3,7".
                            String idStr = stringBuilder.deleteCharAt(0).toString();
                            voteAndFinishShow(idStr);
                        }
                    }
                });
                // The button is added even when mVoteItemData is empty. In that case every click
                // shows the pick-at-least-one toast.
                mMultiBefore.addView(button);
            }
            // Links to related votes from titleList. Tapping one opens a new VoteInfo for that
            // voteId on top of this one, so Back returns here.
            for (int i = 0; i < mPreVoteData.size(); i++) {
                Map map = (Map) mPreVoteData.get(i);
                final String id = (String) map.get("voteId");
                String title = (String) map.get("title");
                TextView titleShow = new TextView(this);
                LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleShow.setLayoutParams(param1);
                int padding = TheApplication.getPxFromDp(5);
                titleShow.setPadding(padding, padding, padding, padding);
                // Every other row (odd index) gets a light background to stripe the list. Even
                // rows keep the default.
                if (i % 2 != 0) {
                    titleShow.setBackgroundColor(Color.parseColor("#EFF3F4"));
                }
                titleShow.setTextSize(18);
                titleShow.setText(title);
                titleShow.setTextColor(Color.BLACK);
                titleShow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(VoteInfo.this, VoteInfo.class);
                        intent.putExtra("voteId", id);
                        startActivity(intent);
                    }
                });
                mPreVoteLayout.addView(titleShow);
            }
        }else if(isVoted ==2){
            // Finds the option with the highest percent so its bar and label can be drawn in red.
            // The comparison is strict, so ties keep the earliest option, and if all percents are
            // 0 the first option (index 0) is highlighted.
            int maxI=0;
            float tempValue=0;
            for(int i=0;i<mVoteItemData.size();i++){
                Map map=(Map)mVoteItemData.get(i);
                Float aFloat=Float.parseFloat((String)map.get("percent"));
                // Each "percent" must be a numeric string. Float.parseFloat throws on null or on
                // text that is not a number.
                if(aFloat>tempValue){
                    tempValue=aFloat;
                    maxI=i;
                }
            }
            // Each result row is a vertical layout: the option title, then a horizontal line
            // holding a coloured bar and its percentage label.
            for(int i=0;i<mVoteItemData.size();i++){
                Map map=(Map)mVoteItemData.get(i);
                String title = (String) map.get("txt");
                String voteRate = (String) map.get("percent");
                LinearLayout singleLayout = new LinearLayout(this);
                LinearLayout.LayoutParams param0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param0.leftMargin = TheApplication.getPxFromDp(10);
                param0.rightMargin = TheApplication.getPxFromDp(10);
                param0.topMargin = TheApplication.getPxFromDp(5);
                param0.bottomMargin = TheApplication.getPxFromDp(5);
                singleLayout.setLayoutParams(param0);
                singleLayout.setOrientation(LinearLayout.VERTICAL);
                TextView titleText = new TextView(this);
                LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleText.setLayoutParams(param1);
                titleText.setPadding(TheApplication.getPxFromDp(10),0,TheApplication.getPxFromDp(5),0);
                titleText.setText(title);
                titleText.setTextSize(18);
                titleText.setTextColor(Color.BLACK);
                singleLayout.addView(titleText);
                LinearLayout progressBar = new LinearLayout(this);
                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                progressBar.setLayoutParams(param2);
                progressBar.setOrientation(LinearLayout.HORIZONTAL);
                progressBar.setPadding(TheApplication.getPxFromDp(10),0,0,0);
                LinearLayout myBar = new LinearLayout(this);
                // Only the leading option's bar uses red; every other bar uses the fixed second
                // color.
                if(i == maxI){
                    myBar.setBackgroundColor(Color.RED);
                }else{
                    myBar.setBackgroundColor(Color.parseColor("#418DEB"));
                }
                // percent is on a 0–100 scale, so it is divided by 100 to get a fraction of the
                // available width.
                float exeRate = Float.parseFloat(voteRate) / 100f;
                // The bar width is the screen width minus 80 dp, times that fraction. For example,
                // with a 1080 px screen where 80 dp is 240 px, "25" gives 0.25 × 840 = 210 px. The
                // bar is 2 dp tall.
                int progress = (int) ((TheApplication.screenWidth - TheApplication.getPxFromDp(80)) * exeRate);
                LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(progress, TheApplication.getPxFromDp(2));
                param3.gravity = Gravity.CENTER_VERTICAL;
                myBar.setLayoutParams(param3);
                progressBar.addView(myBar);
                TextView rate = new TextView(this);
                LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param4.leftMargin = TheApplication.getPxFromDp(8);
                rate.setLayoutParams(param4);
                rate.setText(title);
                if(i == maxI){
                    rate.setTextColor(Color.RED);
                }else{
                    rate.setTextColor(Color.parseColor("#418DEB"));
                }
                rate.setTextSize(11);
                // The label's final text is the percent with a "%" sign; this replaces the title
                // text set a few lines earlier.
                rate.setText(voteRate + "%");
                progressBar.addView(rate);
                singleLayout.addView(progressBar);
                mAfterLayout.addView(singleLayout);
            }
        }
    }

    /**
     * Casts the vote and then swaps the option views for result bars built from the server's
     * reply. itemId is either one id or a comma-separated list from the multi-choice submit.
     */
    private void voteAndFinishShow(final String itemId) {
        final ProgressDialog mProgressDialog = ProgressDialog.show(this, "", "投票中");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The argument order is vote id, then item ids, then user id, which differs
                    // from the order used in getVoteInfo and publishCommentOfVote.
                    JSONObject jsobj = BaseDataService.vote(mVoteId, itemId, UserInfo.USER_ID);
                    if (jsobj.getInt("code") == 100) {
                        // On success the reply carries fresh percentages, so the result bars use
                        // this list and not mVoteItemData.
                        final List resultList = JsonUtils.parseJsonArray(jsobj.getJSONArray("selectList"));
                        VoteInfo.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same highest-percent search as in addDataToUI: strict
                                // comparison, so the first maximum wins and an all-zero list
                                // highlights index 0.
                                int maxI=0;
                                float tempValue=0;
                                for(int i=0;i<resultList.size();i++){
                                    Map map=(Map)resultList.get(i);
                                    String voteRate = (String) map.get("percent");
                                    Float aFloat=Float.parseFloat(voteRate);
                                    if(aFloat > tempValue){
                                        tempValue=aFloat;
                                        maxI=i;
                                    }
                                }
                                for (int i = 0; i < resultList.size(); i++){
                                    Map map = (Map) resultList.get(i);
                                    // Result entries here give the option text under "content",
                                    // whereas the options from getVoteInfo use "txt".
                                    String title = (String) map.get("content");
                                    String voteRate = (String) map.get("percent");
                                    LinearLayout singleLayout = new LinearLayout(VoteInfo.this);
                                    LinearLayout.LayoutParams param0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    param0.leftMargin = TheApplication.getPxFromDp(10);
                                    param0.rightMargin = TheApplication.getPxFromDp(10);
                                    param0.topMargin = TheApplication.getPxFromDp(5);
                                    param0.bottomMargin = TheApplication.getPxFromDp(5);
                                    singleLayout.setLayoutParams(param0);
                                    singleLayout.setOrientation(LinearLayout.VERTICAL);
                                    TextView titleText = new TextView(VoteInfo.this);
                                    LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    titleText.setLayoutParams(param1);
                                    titleText.setPadding(TheApplication.getPxFromDp(10),0,TheApplication.getPxFromDp(5),0);
                                    titleText.setText(title);
                                    titleText.setTextSize(18);
                                    titleText.setTextColor(Color.BLACK);
                                    singleLayout.addView(titleText);
                                    LinearLayout progressBar = new LinearLayout(VoteInfo.this);
                                    LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    progressBar.setLayoutParams(param2);
                                    progressBar.setOrientation(LinearLayout.HORIZONTAL);
                                    progressBar.setPadding(TheApplication.getPxFromDp(10),0,0,0);
                                    LinearLayout myBar = new LinearLayout(VoteInfo.this);
                                    if(i == maxI){
                                        myBar.setBackgroundColor(Color.RED);
                                    }else{
                                        myBar.setBackgroundColor(Color.parseColor("#418DEB"));
                                    }
                                    float exeRate = Float.parseFloat(voteRate) / 100f;
                                    int progress = (int) ((TheApplication.screenWidth - TheApplication.getPxFromDp(80)) * exeRate);
                                    LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(progress, TheApplication.getPxFromDp(2));
                                    param3.gravity = Gravity.CENTER_VERTICAL;
                                    myBar.setLayoutParams(param3);
                                    progressBar.addView(myBar);
                                    TextView rate = new TextView(VoteInfo.this);
                                    LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    param4.leftMargin = TheApplication.getPxFromDp(8);
                                    rate.setLayoutParams(param4);
                                    rate.setText(title);
                                    if(i == maxI){
                                        rate.setTextColor(Color.RED);
                                    }else{
                                        rate.setTextColor(Color.parseColor("#418DEB"));
                                    }
                                    rate.setTextSize(11);
                                    rate.setText(voteRate + "%");
                                    progressBar.addView(rate);
                                    singleLayout.addView(progressBar);
                                    mAfterLayout.addView(singleLayout);
                                }
                                // The option views are removed only after the results are added,
                                // so mAfterLayout now holds the results and the related-vote links
                                // stay in place.
                                if(mSingleBefore.getChildCount()>0){
                                    mSingleBefore.removeAllViews();
                                }
                                if(mMultiBefore.getChildCount()>0){
                                    mMultiBefore.removeAllViews();
                                }
                            }
                        });
                    }else{
                        // A reply with any code other than 100 leaves the options on screen, so
                        // the user can try again.
                        VoteInfo.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TheApplication.getContext(), "投票失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (final NetConnectionException e) {
                    VoteInfo.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "服务器链接异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
                    VoteInfo.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(), "Json解析错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } finally {
                    // The dismissal runs on every path that reaches finally, including success,
                    // where the UI rebuild has only been posted and may run after the dialog is
                    // gone.
                    mProgressDialog.dismiss();
                }
            }
        }).start();
    }
}
