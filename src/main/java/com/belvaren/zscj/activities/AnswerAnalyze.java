/*
 * Lists every question of the exam just taken, showing its title, images, analysis text, the
 * correct answer and the user's answer. The data comes from ExamFrame's static lists, which must
 * already be filled when this screen opens. Rows and answers are matched by list position. Each
 * row gets its own grid adapter, which splits the question's comma-separated image names into
 * image cells.
 */
package com.belvaren.zscj.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.R;
import com.belvaren.zscj.constants.TheApplication;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.ExamFrame;
import com.belvaren.zscj.views.MyGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 考试解析
 */
public class AnswerAnalyze extends MyBaseActivity
{
    private ListView           mListView;
    private MyBaseAdapter      mBaseAdapter;
    private MyGridAdapter      mGridAdapter;
    private LinearLayout mLastButton;
    /**
     * Not read by the code here; the grid adapter keeps its own image name array.
     */
    private List<String[]>     mImgsStrs;

    private void assignViews()
    {
        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AnswerAnalyze.this.finish();
            }
        });
        mImgsStrs = new ArrayList<>();
        mListView = (ListView) findViewById(R.id.listView);
        mBaseAdapter = new MyBaseAdapter();
        mListView.setAdapter(mBaseAdapter);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyze);
        assignViews();
    }

    /**
     * 主ListView适配器
     */
    private class MyBaseAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            // One row per question in ExamFrame.sAllQuestionList.
            return ExamFrame.sAllQuestionList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses the cached child views of a recycled row instead of looking them up again.
            ViewHolder viewHolder;
            if (convertView == null)
            {
                convertView = View.inflate(TheApplication.getContext(), R.layout.item_analyze, null);
                viewHolder = new ViewHolder();
                viewHolder._type = (TextView) convertView.findViewById(R.id.type);
                viewHolder._question = (TextView) convertView.findViewById(R.id.question);
                viewHolder._imgContainer = (MyGridView) convertView.findViewById(R.id.imgContainer);
                viewHolder._optionsContainer = (LinearLayout) convertView.findViewById(R.id.optionsContainer);
                viewHolder._correctAnswer = (TextView) convertView.findViewById(R.id.correctAnswer);
                viewHolder._myAnswer = (TextView) convertView.findViewById(R.id.myAnswer);
                viewHolder._analyze = (TextView) convertView.findViewById(R.id.analyze);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Map<String, Object> data = ExamFrame.sAllQuestionList.get(position);

            String title = (String) data.get("title");
            viewHolder._question.setText(title);

            // A new grid adapter per bind, so a recycled row shows the images of its new position.
            mGridAdapter = new MyGridAdapter(position);
            viewHolder._imgContainer.setAdapter(mGridAdapter);

            String analyze = (String) data.get("resolve");
            viewHolder._analyze.setText(analyze);

            String rightAnswer;
            // The correct answer joins the "content" of every answer entry with commas, e.g.
            // entries A and C give "A,C". The list must hold at least one entry, because the first
            // is read without a check.
            List<Map<String, String>> answers = (List<Map<String, String>>) data.get("answer");
            rightAnswer = answers.get(0).get("content");
            for (int i = 1; i < answers.size(); i++)
            {
                rightAnswer += "," + answers.get(i).get("content");
            }
            viewHolder._correctAnswer.setText(rightAnswer);

            // ExamFrame.sMyAnswers is indexed like sAllQuestionList, so it needs an entry for each
            // question.
            String myAnswer = ExamFrame.sMyAnswers.get(position);
            viewHolder._myAnswer.setText(myAnswer);

            return convertView;
        }

        class ViewHolder
        {
            private TextView     _type;
            private TextView     _question;
            private MyGridView   _imgContainer;
            private LinearLayout _optionsContainer;
            private TextView     _correctAnswer;
            private TextView     _myAnswer;
            private TextView     _analyze;
        }

    }

    	/**
	     * 题目选项图片列表适配器
	     */
	    private class MyGridAdapter extends BaseAdapter
	    {

	        /**
	         * Image names for one question, taken from its "img" value.
	         */
	        String[] mImgsStrs;
	        public MyGridAdapter(int index)
	        {
	            String imgStrs = (String) ExamFrame.sAllQuestionList.get(index).get("img");
	            // A null or empty "img" gives no cells; "a.png,b.png" gives two.
	            this.mImgsStrs = TextUtils.isEmpty(imgStrs) ? new String[]{} : imgStrs.split(",");
	        }

	        @Override
	        public int getCount()
	        {
	            return mImgsStrs.length;
	        }

	        @Override
	        public Object getItem(int position)
	        {
	            return null;
	        }

	        @Override
	        public long getItemId(int position)
	        {
	            return position;
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent)
	        {
	            if (convertView == null)
	            {
	                // The item layout's root view is the ImageView itself, which is why the cast
	                // below works for new and recycled cells.
	                convertView = View.inflate(TheApplication.getContext(), R.layout.item_exam_img, null);
	            }
	            ImageView imageView = (ImageView) convertView;

	            // Full image URL is the shared base address followed by the stored name.
	            String imgUrl = Define.BASE_IMG_ADDR;
	            imgUrl += mImgsStrs[position];

	            ImageLoader.getInstance().displayImage(imgUrl, imageView, Define.getDisplayImageOptions());
	            return convertView;
	        }
	    }
}
