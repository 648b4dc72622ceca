/*
 * Shows the current user's records from BaseDataService.getMyGrade as a pull-to-refresh timeline.
 * Each list row is one "shijian" heading followed by one card per entry in its "stuffList", and
 * each card shows an image, a title and a "score" and opens Exam when tapped. onCreate builds the
 * views and starts a refresh. RefrashListener sends a pull-down to refreshData (page 1, replace
 * the list) and a pull-up to addData (next page, append). Both loaders fetch on a new thread and
 * post every change to mData, mPage and the refresh layout through mHandler, so those are only
 * touched on the main thread; MyBaseAdapter then builds each row's views in code from mData.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.utils.net.JsonUtils;
import com.belvaren.zscj.utils.net.NetConnectionException;
import com.belvaren.zscj.utils.others.BaseDataService;
import com.belvaren.zscj.views.pull2refresh.PullToRefreshLayout;
import com.belvaren.zscj.views.pull2refresh.pullableview.PullableListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的
 */

public class MyGrade extends MyBaseActivity {
    private PullableListView mListView;
    private PullToRefreshLayout mRefresher;
    private LinearLayout mLastButton;
    private MyBaseAdapter baseAdapter;
    /**
     * Raw list of row maps from JsonUtils.parseJsonArray; the adapter casts each element to Map
     * and reads "shijian" and "stuffList" from it.
     */
    private List mData;
    /**
     * Page last requested: set to 1 by a pull-down, raised by load-more and lowered again when
     * that page yields nothing, so after a failed or empty load-more it names the last page that
     * did load.
     */
    private int mPage = 1;

    /**
     * Must run after setContentView, since every findViewById here reads the activity_my_grade
     * layout; it also creates mData before the adapter, whose getCount reads it.
     */
    private void assignViews() {
        mData = new ArrayList();
        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListView = (PullableListView) findViewById(R.id.listView);
        mRefresher = (PullToRefreshLayout) findViewById(R.id.refresher);
        mRefresher.setOnRefreshListener(new RefrashListener());

        baseAdapter = new MyBaseAdapter();
        mListView.setAdapter(baseAdapter);
    }

    /**
     * Built while the activity is constructed on the main thread, so it posts to the main looper;
     * the worker threads in refreshData and addData use it to hand results back to the UI.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_grade);
        assignViews();
        // Called last, once assignViews has attached RefrashListener and the adapter, so anything
        // this triggers finds them in place.
        mRefresher.autoRefresh();
    }

    /**
     * Maps the refresh layout's two gestures onto the loaders: a pull-down restarts at page 1, a
     * pull-up asks for the page after mPage.
     */
    class RefrashListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // Reset before refreshData starts its thread, which reads mPage when building the
            // request, so a refresh fetches page 1 whatever page load-more had reached.
            mPage = 1;
            refreshData();
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // The page number goes up before the request is sent; if the request fails or returns
            // no rows, it is lowered again so the next load-more asks for the same page.
            mPage++;
            addData();
        }
    }

    /**
     * Fetches page mPage and, on code 100, replaces the whole list with it, so rows gathered by
     * earlier load-mores are dropped; mPage itself is not changed here. Example: after pages 1 to
     * 3 gave 24 rows, a refresh returning 8 rows leaves exactly those 8.
     */
    private void refreshData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // mPage is turned into a string, so page 1 is sent as "1"; the user id comes
                    // from UserInfo.USER_ID and the same "8" is passed as in addData.
                    JSONObject jsobj = BaseDataService.getMyGrade(UserInfo.USER_ID, mPage + "", "8");
                    // Any code other than 100 shows no toast; refreshFinish is still called,
                    // and the list keeps its old contents.
                    if (jsobj.getInt("code") == 100) {
                        // Parsed on the worker thread; only the finished list is handed to the
                        // posted runnable, which is why it is declared final.
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clear and addAll run on the main thread right before
                                // notifyDataSetChanged, so the adapter does not see mData
                                // half-filled during a layout pass.
                                mData.clear();
                                mData.addAll(list);
                                baseAdapter.notifyDataSetChanged();
                                // refreshFinish(0) is reached on each handled outcome of this
                                // method (success, other code, and both caught exceptions), so the
                                // pull-down indicator is released in each of them.
                                mRefresher.refreshFinish(0);
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mRefresher.refreshFinish(0);
                            }
                        });
                    }
                } catch (final NetConnectionException e) {
                    // TheApplication's context is used so the toast does not hold this activity.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),
                                    "服务器链接异常", Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
                    // Thrown when "code" or "results" is missing or of the wrong type; handled
                    // like a connection error apart from the toast text.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),
                                    "Json解析错误", Toast.LENGTH_SHORT).show();
                            mRefresher.refreshFinish(0);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches page mPage, already raised by onLoadMore, and appends its rows to mData; each
     * handled outcome ends with loadmoreFinish(0), and each one that adds nothing lowers mPage by
     * one. Example: after a refresh mPage is 1; a pull-up makes it 2 and 8 rows are appended; the
     * next makes it 3, the server returns an empty results array, so mPage falls back to 2 and the
     * following pull-up asks for page 3 again.
     */
    private void addData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getMyGrade(UserInfo.USER_ID, mPage + "", "8");
                    if (jsobj.getInt("code") == 100) {
                        final List list = JsonUtils.parseJsonArray(jsobj.getJSONArray("results"));
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // addAll of an empty list changes nothing, but
                                // notifyDataSetChanged and loadmoreFinish still run, so the
                                // load-more indicator is released.
                                if (list.isEmpty()) {
                                    mPage--;
                                }
                                mData.addAll(list);
                                baseAdapter.notifyDataSetChanged();
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A reply with another code adds nothing and shows no toast, the
                                // same as in refreshData.
                                mPage--;
                                mRefresher.loadmoreFinish(0);
                            }
                        });
                    }
                } catch (final NetConnectionException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),
                                    "服务器链接异常", Toast.LENGTH_SHORT).show();
                            // The decrement happens on the main thread inside the posted runnable,
                            // the same thread that made the increment in onLoadMore.
                            mPage--;
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                } catch (final JSONException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TheApplication.getContext(),
                                    "Json解析错误", Toast.LENGTH_SHORT).show();
                            mPage--;
                            mRefresher.loadmoreFinish(0);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Supplies one row per element of mData, building every view of the row in code from that
     * element's map.
     */
    private class MyBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mData.size();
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
            // Each element must be a Map holding a String under "shijian" and a List under
            // "stuffList"; values of other types fail the casts below with ClassCastException.
            Map map = (Map) mData.get(position);

            // Root of the row: a horizontal strip with the timeline column (dateLead) on the left
            // and the content column on the right, with 15dp padding on both sides.
            final LinearLayout linearLayout1 = new LinearLayout(TheApplication.getContext());
            AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            linearLayout1.setLayoutParams(params1);
            int padding1 = TheApplication.getPxFromDp(15);
            linearLayout1.setPadding(padding1, 0, padding1, 0);
            linearLayout1.setBackgroundColor(Color.WHITE);
            linearLayout1.setOrientation(LinearLayout.HORIZONTAL);

            // Timeline column; its width comes from its widest child, the 10dp circle, and its
            // height is set to match the row so the line below can run to the bottom.
            LinearLayout dateLead = new LinearLayout(TheApplication.getContext());
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            dateLead.setLayoutParams(params2);
            dateLead.setOrientation(LinearLayout.VERTICAL);

            // The first row starts the timeline with a bare circle pushed 4dp down. Later rows put
            // a 4dp-tall stub of line above the circle instead, which meets the line hanging from
            // the row above so the timeline reads as one line.
            if (position == 0) {
                TextView circle = new TextView(TheApplication.getContext());
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                        TheApplication.getPxFromDp(10), TheApplication.getPxFromDp(10));
                params3.topMargin = TheApplication.getPxFromDp(4);
                circle.setLayoutParams(params3);
                circle.setBackground(ContextCompat.getDrawable(TheApplication.getContext(), R.drawable.shape_circle));
                dateLead.addView(circle);
            } else {
                TextView headerline = new TextView(TheApplication.getContext());
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                        TheApplication.getPxFromDp(0.7f), TheApplication.getPxFromDp(4));
                // The 5dp left margin puts the 0.7dp line near the middle of the 10dp circle,
                // spanning about 5dp to 5.7dp.
                params3.leftMargin = TheApplication.getPxFromDp(5);
                headerline.setLayoutParams(params3);
                headerline.setBackgroundColor(Color.parseColor("#6EB2F7"));

                TextView circle = new TextView(TheApplication.getContext());
                LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
                        TheApplication.getPxFromDp(10), TheApplication.getPxFromDp(10));
                circle.setLayoutParams(params4);
                circle.setBackground(ContextCompat.getDrawable(TheApplication.getContext(), R.drawable.shape_circle));
                dateLead.addView(headerline);
                dateLead.addView(circle);
            }
            // This line takes the remaining height of the column, so it runs from below the circle
            // to the bottom of the row however many cards the row holds.
            TextView underline = new TextView(TheApplication.getContext());
            LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
                    TheApplication.getPxFromDp(0.7f), LinearLayout.LayoutParams.MATCH_PARENT);
            params4.leftMargin = TheApplication.getPxFromDp(5);
            underline.setLayoutParams(params4);
            underline.setBackgroundColor(Color.parseColor("#6EB2F7"));
            dateLead.addView(underline);
            linearLayout1.addView(dateLead);

            LinearLayout content = new LinearLayout(TheApplication.getContext());
            LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The negative margin pulls the content column back over the timeline. With dateLead
            // about 10dp wide, content starts near 1dp from the padding edge, so the 22dp margin
            // on dateText and the 25dp margin on each card set the real gaps from the line.
            params5.leftMargin=TheApplication.getPxFromDp(-9);
            content.setLayoutParams(params5);
            content.setOrientation(LinearLayout.VERTICAL);


            TextView dateText = new TextView(TheApplication.getContext());
            LinearLayout.LayoutParams params51 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params51.leftMargin = TheApplication.getPxFromDp(22);
            dateText.setLayoutParams(params51);
            // The 25dp bottom padding spaces the heading from the first card.
            dateText.setPadding(0, 0, 0, TheApplication.getPxFromDp(25));
            dateText.setTextSize(16);
            dateText.setTextColor(Color.parseColor("#418DEB"));
            String dateStudy = (String) map.get("shijian");
            dateText.setText(dateStudy);
            content.addView(dateText);

            // An empty stuffList gives a row with only the heading and the timeline; each entry
            // becomes one card.
            List list1 = (List) map.get("stuffList");
            for (int i = 0; i < list1.size(); i++) {
                final Map map1 = (Map) list1.get(i);

                // Fixed 110dp slot per entry with a 15dp gap after it; it stacks a header line
                // (dot and time) over the 90dp card.
                LinearLayout single1 = new LinearLayout(TheApplication.getContext());
                LinearLayout.LayoutParams params61 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, TheApplication.getPxFromDp(110));
                params61.bottomMargin = TheApplication.getPxFromDp(15);
                single1.setLayoutParams(params61);
                single1.setOrientation(LinearLayout.VERTICAL);


                LinearLayout single2 = new LinearLayout(TheApplication.getContext());
                LinearLayout.LayoutParams params62 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params62.bottomMargin = TheApplication.getPxFromDp(5);
                params62.gravity = Gravity.CENTER_VERTICAL;
                single2.setLayoutParams(params62);
                single2.setOrientation(LinearLayout.HORIZONTAL);

                TextView circle1 = new TextView(TheApplication.getContext());
                LinearLayout.LayoutParams params63 = new LinearLayout.LayoutParams(
                        TheApplication.getPxFromDp(8), TheApplication.getPxFromDp(8));
                params63.topMargin = TheApplication.getPxFromDp(5);
                circle1.setLayoutParams(params63);
                circle1.setBackground(ContextCompat.getDrawable(TheApplication.getContext(), R.drawable.shape_circle_one));
                single2.addView(circle1);

                TextView timeText1 = new TextView(TheApplication.getContext());
                LinearLayout.LayoutParams params64 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params64.leftMargin = TheApplication.getPxFromDp(15);
                timeText1.setLayoutParams(params64);
                timeText1.setTextSize(16);
                timeText1.setTextColor(Color.parseColor("#6EB2F7"));
                String timeStudy = (String) map1.get("createDate");
                // Keeps characters 11 to 18, eight in all; for a createDate laid out as yyyy-MM-dd
                // HH:mm:ss that is the HH:mm:ss part. A string shorter than 19 characters throws
                // StringIndexOutOfBoundsException, and the row cannot be drawn.
                String time1 = timeStudy.substring(11, 19);
                timeText1.setText(time1);
                single2.addView(timeText1);

                single1.addView(single2);


                // The 25dp left margin indents the card past the dot of the header line; the click
                // listener is set on this whole gray card, not only its image.
                LinearLayout single = new LinearLayout(TheApplication.getContext());
                LinearLayout.LayoutParams params71 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, TheApplication.getPxFromDp(90));
                params71.gravity = Gravity.CENTER_VERTICAL;
                params71.bottomMargin = TheApplication.getPxFromDp(5);
                params71.leftMargin = TheApplication.getPxFromDp(25);
                single.setLayoutParams(params71);
                single.setBackgroundColor(Color.parseColor("#F2F2F2"));
                single.setOrientation(LinearLayout.HORIZONTAL);
                // map1 is final, so each card's listener keeps its own record; tapping opens Exam
                // with that record's "paperId", "time" and "title", all cast to String.
                single.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyGrade.this, Exam.class);
                        intent.putExtra("paperId", (String) map1.get("paperId"));
                        intent.putExtra("paperTime", (String) map1.get("time"));
                        intent.putExtra("paperTitle", (String) map1.get("title"));
                        startActivity(intent);
                    }
                });

                ImageView icon = new ImageView(TheApplication.getContext());
                LinearLayout.LayoutParams params72 = new LinearLayout.LayoutParams(
                        TheApplication.getPxFromDp(80), LinearLayout.LayoutParams.MATCH_PARENT);
                icon.setLayoutParams(params72);
                icon.setScaleType(ImageView.ScaleType.FIT_XY);
                // The path from "img" is appended to Define.BASE_IMG_ADDR; ImageLoader loads it
                // off the main thread and sets it on the icon, with FIT_XY stretching it to the
                // 80dp-wide, full-card-height box.
                ImageLoader.getInstance().displayImage(Define.BASE_IMG_ADDR + map1.get("img").toString(), icon,
                        Define.getDisplayImageOptions());
                single.addView(icon);  //图片


                LinearLayout titleAndTime = new LinearLayout(TheApplication.getContext());
                LinearLayout.LayoutParams params73 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                titleAndTime.setGravity(Gravity.CENTER_VERTICAL);
                titleAndTime.setLayoutParams(params73);
                int padding = TheApplication.getPxFromDp(10);
                titleAndTime.setPadding(padding, padding, padding, padding);
                titleAndTime.setOrientation(LinearLayout.HORIZONTAL);


                // The title gets a fixed 120dp and at most two lines, leaving the rest of the card
                // row for the score badge.
                TextView title = new TextView(TheApplication.getContext());
                LinearLayout.LayoutParams params74 = new LinearLayout.LayoutParams(
                        TheApplication.getPxFromDp(120), LinearLayout.LayoutParams.WRAP_CONTENT);
                title.setLayoutParams(params74);
                title.setTextSize(16);
                title.setMaxLines(2);
                title.setTextColor(Color.BLACK);
                String mTitle = map1.get("title").toString();
                title.setText(mTitle);

                titleAndTime.addView(title);


                // Score badge: 80dp wide and the full card height, with the num_back drawable
                // behind the centered score text.
                LinearLayout scrodLinear = new LinearLayout(TheApplication.getContext());
                LinearLayout.LayoutParams params75 = new LinearLayout.LayoutParams(
                        TheApplication.getPxFromDp(80), LinearLayout.LayoutParams.MATCH_PARENT);
                params75.gravity = Gravity.RIGHT;
                scrodLinear.setBackgroundResource(R.drawable.num_back);
                scrodLinear.setGravity(Gravity.CENTER);
                scrodLinear.setLayoutParams(params75);

                TextView scoreText = new TextView(TheApplication.getContext());
                LinearLayout.LayoutParams params76 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                scoreText.setLayoutParams(params76);
                scoreText.setTextSize(12);
                scoreText.setTextColor(Color.WHITE);
                // Shows the "score" value inside the num_back badge.
                String score = map1.get("score").toString();
                scoreText.setText(score);

                scrodLinear.addView(scoreText);

                titleAndTime.addView(scrodLinear);

                single.addView(titleAndTime);
                single1.addView(single);

                content.addView(single1);
            }
            linearLayout1.addView(content);
            // The finished tree is returned as the list's row for this position.
            return linearLayout1;
        }
    }
}
