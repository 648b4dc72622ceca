/*
 * Shows a grade string passed in the Intent in bold and lets the user open AnswerAnalyze for the
 * same paper, identified by the "paperId" extra.
 */
package com.belvaren.zscj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvaren.zscj.R;

/*
* 成绩展示界面
* */
public class GradeShow extends MyBaseActivity {
    private LinearLayout mLastButton;
    private TextView mGradeShow;
    private Button mLookAnalyze;
    /**
     * Read from the "paperId" extra in onCreate and passed on unchanged to AnswerAnalyze.
     */
    private String mPaperId;

    private void assignViews() {
        mLastButton = (LinearLayout) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mGradeShow = (TextView) findViewById(R.id.gradeShow);
        mLookAnalyze = (Button) findViewById(R.id.lookAnalyze);
        mLookAnalyze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GradeShow.this, AnswerAnalyze.class);
                intent.putExtra("paperId", mPaperId);
                startActivity(intent);
                // Finishing here means back from the analysis screen skips over this grade screen.
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grade_show);
        assignViews();
        if (getIntent() != null) {
            mPaperId = getIntent().getStringExtra("paperId");
            String grade = getIntent().getStringExtra("grade");
            // Bolding is done on the TextView's paint, so it applies to whatever grade text is set
            // next.
            mGradeShow.getPaint().setFakeBoldText(true);
            mGradeShow.setText(grade);
        }
    }
}
