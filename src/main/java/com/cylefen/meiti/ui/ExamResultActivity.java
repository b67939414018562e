/*
 * Shows an exam's results taken from the launching intent's extras and offers two ways on. The
 * toolbar OK button and the back button both start ExamActivity and close this screen. The
 * view-answer button opens the answer review for the same chapter and keeps this screen
 * underneath. The layout must be set before the views are looked up, or findViewById finds
 * nothing.
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.ui.base.BaseActivity;

public class ExamResultActivity extends BaseActivity {

    private static final String TAG = ExamResultActivity.class.getSimpleName();
    private TextView mAnsweredCount;
    private TextView mCorrectCount;
    private TextView mCorrectRate;
    private TextView mScore;
    private TextView mTime;
    private View mOk;
    private View mViewAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_result_activity);
        setHeadTitle(R.string.answer_result_title);

        mAnsweredCount = (TextView)findViewById(R.id.answer_result_total);
        mCorrectCount = (TextView)findViewById(R.id.answer_result_correct);
        mCorrectRate = (TextView)findViewById(R.id.answer_result_correct_rate);
        mScore = (TextView)findViewById(R.id.answer_result_score);
        mTime = (TextView)findViewById(R.id.answer_result_time);
        mOk = findViewById(R.id.toolbar_ok_button);
        mViewAnswer = findViewById(R.id.toolbar_view_answer_button);

        Intent intent = getIntent();
        // chapter defaults to -1 when the extra is absent. It is final so the view-answer listener
        // can capture it and forward it unchanged.
        final long chapter = intent.getLongExtra("chapter",-1);
        int answeredCount = intent.getIntExtra("answeredCount",0);
        int correctCount = intent.getIntExtra("correctCount",0);
        int correctRate = intent.getIntExtra("correctRate",0);
        double scoreTotal = intent.getDoubleExtra("scoreTotal",0);
        String elapsed = intent.getStringExtra("elapsed");

        // Numbers are joined to an empty string to pass text. A bare int given to setText would be
        // read as a string resource id instead.
        mAnsweredCount.setText(""+answeredCount);
        mCorrectCount.setText(""+correctCount);
        // correctRate is taken as a whole percentage, so 85 shows as "85%".
        mCorrectRate.setText(correctRate+"%");
        // The double uses its default text form, so a score of 90 shows as "90.0".
        mScore.setText(""+scoreTotal);
        mTime.setText(elapsed);

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExamResultActivity.this,ExamActivity.class);
                startActivity(intent);
                // Finishing here keeps back from the new exam from returning to these results.
                finish();
            }
        });

        mViewAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent answerViewIntent = new Intent(ExamResultActivity.this,ExamQuestionInAnswerViewActivity.class);
                answerViewIntent.putExtra("chapter",chapter);
                // This screen is not finished, so leaving the review lands back on these results.
                startActivity(answerViewIntent);
            }
        });
    }

    @Override
    protected int getBackBtnResId(){
        return R.drawable.back_btn;
    }

    @Override
    protected int getActionBtnResId(){
        return R.drawable.free;
    }

    /**
     * Back behaves like OK: it opens a new ExamActivity and finishes, rather than just popping to
     * the previous screen.
     */
    @Override
    protected View.OnClickListener getBackBtnOnClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExamResultActivity.this,ExamActivity.class);
                startActivity(intent);
                finish();
            }
        };
    }

}
