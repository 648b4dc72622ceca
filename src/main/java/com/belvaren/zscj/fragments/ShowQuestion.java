/*
 * Shows one exam question taken from the shared ExamFrame state: the entry at index sCurrentNo in
 * sAllQuestionList, with a position counter, an image grid, a type label and either tappable
 * option rows or a text input. onCreateView binds the views, and init then reads the question map
 * and splits its comma-separated image names into the array the grid adapter reads. judgeWhichType
 * then picks the layout and finally restores any answer saved in sMyAnswers under the same index.
 * Option rows are built in code into mOptionsContainer with a divider between rows, so rows sit at
 * even child indexes; the click handlers and restoreHistory both depend on that arrangement.
 */
package com.belvaren.zscj.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.ExamFrame;
import com.belvaren.zscj.views.MyGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ShowQuestion extends Fragment {
    private TextView mType;
    private TextView mQuestion;
    private MyGridView mImgContainer;
    private MyBaseAdapter mBaseAdapter;
    /**
     * Image names for the grid; the adapter's count is this array's length, so it must never be
     * null once the adapter is attached.
     */
    private String[] mImgsStrs;
    /**
     * The current question's map; the keys read here are "title", "img", "type" and "xuanxiang".
     */
    private Map mMapData;
    private TextView mQuestionNumber;
    /**
     * Raw type code; it chooses the layout, the selection rule applied on each tap and how a saved
     * answer is restored.
     */
    public String mTypeStr;
    public LinearLayout mOptionsContainer;
    public EditText mGapFillingInput;

    /**
     * Must run before init, because init writes into these views and notifies the adapter created
     * here; the empty array is set before the adapter is attached so getCount has something to
     * read.
     */
    private void assignViews(View view) {
        mImgsStrs = new String[]{};
        mType = (TextView) view.findViewById(R.id.type);
        mQuestion = (TextView) view.findViewById(R.id.question);
        mImgContainer = (MyGridView) view.findViewById(R.id.imgContainer);
        mBaseAdapter = new MyBaseAdapter();
        mImgContainer.setAdapter(mBaseAdapter);
        mQuestionNumber = (TextView) view.findViewById(R.id.questionNumber);
        mOptionsContainer = (LinearLayout) view.findViewById(R.id.optionsContainer);
        mGapFillingInput = (EditText) view.findViewById(R.id.gapFillingInput);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_question, container, false);
        assignViews(view);
        init();
        return view;
    }

    private void init() {
        // sCurrentNo must be a valid index here, and the same index is used later to look up the
        // saved answer.
        mMapData = (Map) ExamFrame.sAllQuestionList.get(ExamFrame.sCurrentNo);
        String title = (String) mMapData.get("title");
        mQuestion.setText(title);
        // Integer addition happens before string concatenation, so index 0 of 20 questions reads
        // "1/20", not "01/20".
        mQuestionNumber.setText(ExamFrame.sCurrentNo + 1 + "/" + ExamFrame.sQuestionQuantity);
        String imgStrs = (String) mMapData.get("img");
        // An empty "img" value means the question has no images.
        mImgsStrs = TextUtils.isEmpty(imgStrs) ? new String[]{} : imgStrs.split(",");
        // The adapter reads mImgsStrs directly, so the grid is refreshed after the array is
        // replaced.
        mBaseAdapter.notifyDataSetChanged();
        mTypeStr = (String) mMapData.get("type");
        judgeWhichType();
    }

    /**
     * Types "1", "2" and "3" (single choice, multiple choice, true/false) build option rows, and
     * "4" (gap filling) hides the rows and shows the input. Any other value leaves the label text
     * null and changes no visibility.
     */
    private void judgeWhichType() {
        String typeStr = null;
        switch (mTypeStr) {
            case "1":
                typeStr = "单选题";
                showOptionLayout();
                break;
            case "2":
                typeStr = "多选题";
                showOptionLayout();
                break;
            case "3":
                typeStr = "判断题";
                showOptionLayout();
                break;
            case "4":
                typeStr = "填空题";
                mOptionsContainer.setVisibility(View.GONE);
                mGapFillingInput.setVisibility(View.VISIBLE);
                break;
        }
        mType.setText(typeStr);
        // Runs after the option rows are built, because restoring selects rows in
        // mOptionsContainer.
        restoreHistory();
    }

    /**
     * One row is built for each entry in "xuanxiang". Each row is a horizontal layout with the
     * letter badge as child 0 and the option text as child 1; the click handler and restoreHistory
     * locate both views by these positions.
     */
    private void showOptionLayout() {
        mGapFillingInput.setVisibility(View.GONE);
        mOptionsContainer.setVisibility(View.VISIBLE);
        List<Map> options = (List<Map>) mMapData.get("xuanxiang");
        for (int i = 0; i < options.size(); i++) {
            Map map = options.get(i);
            final LinearLayout itemLayout = new LinearLayout(TheApplication.getContext());
            itemLayout.setSelected(false);
            LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemLayout.setLayoutParams(params0);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setPadding(TheApplication.getPxFromDp(15), TheApplication.getPxFromDp(10),
                    TheApplication.getPxFromDp(15), TheApplication.getPxFromDp(10));
            // Option letter (A, B, C, ...)
            final TextView icon = new TextView(TheApplication.getContext());
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(TheApplication.getPxFromDp(25), TheApplication.getPxFromDp(25));
            params1.gravity = Gravity.CENTER_VERTICAL;
            icon.setLayoutParams(params1);
            icon.setTextSize(17f);
            icon.setGravity(Gravity.CENTER);
            icon.setTextColor(Color.BLACK);
            icon.setBackground(ContextCompat.getDrawable(TheApplication.getContext(), R.drawable.selector_option_no_back));
            // The letter comes from the option index: index 0 gives 'A' and index 2 gives 'C'.
            char tt = (char) (i + 65);
            icon.setText("" + tt);
            itemLayout.addView(icon);
            final TextView content = new TextView(TheApplication.getContext());
            content.setSelected(false);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.leftMargin = TheApplication.getPxFromDp(10);
            content.setLayoutParams(params2);
            content.setTextColor(Color.BLACK);
            content.setText((String) map.get("content"));
            itemLayout.addView(content);
            // A selected row has the selected flag on the row and the badge, a white letter and
            // orange text; restoreHistory applies the same styling when it reselects a row.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an unselected row always selects it. For types "1" and "3" all other
                    // rows are then cleared, so at most one row stays selected.
                    if (!itemLayout.isSelected()) {
                        itemLayout.setSelected(true);
                        icon.setSelected(true);
                        icon.setTextColor(Color.WHITE);
                        content.setTextColor(ContextCompat.getColor(TheApplication.getContext(), android.R.color.holo_orange_dark));
                        // Single choice or true/false: clear the other options (dividers sit at odd indexes)
                        if (TextUtils.equals("1", mTypeStr) || TextUtils.equals("3", mTypeStr)) {
                            for (int i = 0; i < mOptionsContainer.getChildCount(); i += 2) {
                                View child = mOptionsContainer.getChildAt(i);
                                // v is the tapped row itself, so it is the only row left selected.
                                if (child != v) {
                                    child.setSelected(false);
                                    TextView icon = (TextView) ((LinearLayout) child).getChildAt(0);
                                    icon.setSelected(false);
                                    icon.setTextColor(Color.BLACK);
                                    TextView content = (TextView) ((LinearLayout) child).getChildAt(1);
                                    content.setSelected(false);
                                    content.setTextColor(Color.BLACK);
                                }
                            }
                        }
                    } else {
                        //取消选中(只有在多选题时才生效)
                        if (TextUtils.equals("2", mTypeStr)) {
                            itemLayout.setSelected(false);
                            icon.setSelected(false);
                            icon.setTextColor(Color.BLACK);
                            content.setTextColor(Color.BLACK);
                        }
                    }
                }
            });
            mOptionsContainer.addView(itemLayout);
            // Dividers go only between rows. With three options the children are row, divider,
            // row, divider, row, which puts the rows at indexes 0, 2 and 4.
            if (i != options.size() - 1) {
                TextView divider = new TextView(TheApplication.getContext());
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TheApplication.getPxFromDp(0.5f));
                divider.setLayoutParams(params3);
                divider.setBackgroundColor(ContextCompat.getColor(TheApplication.getContext(), R.color.divider));
                mOptionsContainer.addView(divider);
            }
        }
    }

    /**
     * Provides one grid cell per image name. getView reuses the recycled view and loads the image
     * URL (base address plus name) through the shared ImageLoader with the app's display options;
     * getItem returns null and nothing here reads items.
     */
    private class MyBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImgsStrs.length;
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
            if (convertView == null) {
                convertView = View.inflate(TheApplication.getContext(), R.layout.item_exam_img, null);
            }
            // The root of item_exam_img is cast straight to ImageView, so that layout's root has
            // to be an ImageView.
            ImageView imageView = (ImageView) convertView;
            String imgUrl = Define.BASE_IMG_ADDR + mImgsStrs[position];
            ImageLoader.getInstance().displayImage(imgUrl, imageView, Define.getDisplayImageOptions());
            return convertView;
        }
    }

    /**
     * Saved answers are stored per question index; for option types they are the chosen options'
     * texts joined by ",", for gap filling the raw text.
     */
    private void restoreHistory() {
        String data = ExamFrame.sMyAnswers.get(ExamFrame.sCurrentNo);
        if (!TextUtils.isEmpty(data)) {
            switch (mTypeStr) {
                case "1":
                case "2":
                case "3":
                // default falls in with the option types, so any type other than "4" is restored
                // as selected options.
                default:
                    // Rows are matched by their option text, not their letter: a saved "4,8"
                    // reselects only rows whose text is exactly "4" or "8".
                    List<String> chosen = Arrays.asList(data.split(","));
                    // Option rows sit at even child indexes; each row whose text was chosen is
                    // selected again.
                    for (int index = 0; index < mOptionsContainer.getChildCount(); index += 2) {
                        LinearLayout child = (LinearLayout) mOptionsContainer.getChildAt(index);
                        TextView content = (TextView) child.getChildAt(1);
                        if (!chosen.contains(content.getText().toString())) {
                            continue;
                        }
                        child.setSelected(true);
                        TextView icon = (TextView) child.getChildAt(0);
                        icon.setSelected(true);
                        icon.setTextColor(Color.WHITE);
                        content.setTextColor(ContextCompat.getColor(TheApplication.getContext(), android.R.color.holo_orange_dark));
                    }
                    break;
                case "4":
                    // Gap-filling answers are put back into the input unchanged.
                    mGapFillingInput.setText(data);
                    break;
            }
        }
    }
}
