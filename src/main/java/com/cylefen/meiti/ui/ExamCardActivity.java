/*
 * Builds the answer card shown after an exam. It tallies answered and correct questions, total
 * score, correct rate and elapsed time from a serialized map passed in the intent, then shows one
 * card per question under a header. The tallies are kept in fields because the submit button later
 * forwards them all, together with the chapter id, to ExamResultActivity before closing both the
 * in-exam question screen and this one.
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cylefen.meiti.AppManager;
import com.cylefen.meiti.R;
import com.cylefen.meiti.model.CardData;
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.ui.adapter.ExamCardAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 答题卡
 */
public class ExamCardActivity extends BaseActivity {

    private static final String TAG = ExamCardActivity.class.getSimpleName();

    private static final int MAX_CARDS = 5;

    private ListView mListView;

    private ExamCardAdapter mListAdapter;

    // 答题结果
    private String elapsed = "";
    private int answeredCount = 0;
    private int correctCount = 0;
    private double scoreTotal = 0;
    private int correctRate = 0;
    private long chapter;

    private ArrayList<CardData> mDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_card_activity);

        setHeadTitle("答题卡");

        mListView = (ListView) findViewById(R.id.card_listview);
        mListView.setDivider(null);

        mListAdapter = new ExamCardAdapter(this, MAX_CARDS);

        // The map must hold chapter and elapsedTime as Long and questions as a List of
        // QuestionView; a missing number makes the unboxing casts throw.
        @SuppressWarnings("unchecked")
        HashMap<String, Object> map = (HashMap<String, Object>) getIntent()
                .getSerializableExtra("questionMap");
        chapter = (Long) map.get("chapter");
        @SuppressWarnings("unchecked")
        List<QuestionView> questions = (List<QuestionView>) map.get("questions");
        long elapsedTime = (Long) map.get("elapsedTime");
        mDataList = new ArrayList<CardData>();
        for (int i = 0, len = questions.size(); i < len; i++) {
            QuestionView question = questions.get(i);

            // A question counts as answered when isPractice is true, and as correct only if it is
            // also answered and marked RIGHT; only correct answers add their score.
            boolean isComplete = question.isPractice();
            boolean isCorrect = false;
            int correct = question.getCorrect();
            double score = question.getScore();
            // 完成习题有关统计
            if (isComplete)
                answeredCount++;
            if (isComplete && (QuestionView.RIGHT == correct)) {
                // 习题正确, 记录得分
                isCorrect = true;
                correctCount++;
                scoreTotal += score;
            }
            // Each card keeps the question's position in the list along with its answered and
            // correct flags.
            mDataList.add(new CardData(i, isComplete, isCorrect));
        }
        // With nothing answered, the rate is set to 0 instead of dividing by zero.
        if (answeredCount == 0) {
            correctRate = 0;
        } else {
            // Rounded percentage of answered questions that were correct: for example, 7 correct
            // of 9 answered gives 77.8, stored as 78.
            correctRate = Math.round(100f * correctCount / answeredCount);
        }
        elapsed = formatElapsedTime(elapsedTime);

        // The header is added before setAdapter, the order older ListView versions require for
        // header views.
        addHeaderFooters(answeredCount, elapsed);
        mListView.setAdapter(mListAdapter);
        mListAdapter.addItemsInGrid(mDataList);
    }

    private void addHeaderFooters(int completed, String elapsed) {
        // Card spacing is reused as the header's left, top and right padding, with none at the
        // bottom.
        int padding = mListAdapter.getCardSpacing();

        // add data list header
        View header = getLayoutInflater().inflate(R.layout.exam_profile_header, null);
        ((TextView) header.findViewById(R.id.exam_profile_completed)).setText("已答" + completed
                + "题");
        ((TextView) header.findViewById(R.id.exam_profile_time)).setText("耗时" + elapsed);
        header.setPadding(padding, padding, padding, 0);
        mListView.addHeaderView(header);
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    protected int getActionBtnResId() {
        return R.drawable.free;
    }

    @Override
    protected String getActionBtnText() {
        return "交卷";
    }

    @Override
    protected View.OnClickListener getActionBtnOnClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExamCardActivity.this, ExamResultActivity.class);
                intent.putExtra("answeredCount", answeredCount);
                intent.putExtra("correctCount", correctCount);
                intent.putExtra("correctRate", correctRate);
                intent.putExtra("scoreTotal", scoreTotal);
                intent.putExtra("elapsed", elapsed);
                intent.putExtra("chapter", chapter);
                startActivity(intent);
                // The in-exam question screen and this card are both closed after the result
                // screen starts.
                AppManager.getAppManager().finishActivity(ExamQuestionInExamActivity2.class);
                ExamCardActivity.this.finish();
            }
        };
    }

    /**
     * 把毫秒格式化为*时*分*秒.
     * 
     * @param elapsed
     * @return
     */
    private String formatElapsedTime(long elapsed) {
        // 秒数
        int unit = 1000;
        // Integer division drops leftover milliseconds, so 1999 ms counts as one second.
        long timeLeft = elapsed / unit;
        // 时分秒
        long hours = 0;
        long minutes = 0;
        long seconds = 0;
        // Example: 3,725,000 ms is 3725 s, giving 1 hour with 125 s left, then 2 minutes with 5 s
        // left, formatted as 01时02分05秒.
        if (timeLeft >= 3600L) {
            hours = timeLeft / 3600L;
            timeLeft -= hours * 3600L;
        }
        if (timeLeft >= 60L) {
            minutes = timeLeft / 60L;
            timeLeft -= minutes * 60L;
        }
        seconds = timeLeft;
        // The "00" pattern pads each part to at least two digits without capping it, so 100 hours
        // prints as 100.
        DecimalFormat formater = new DecimalFormat("00");
        return formater.format(hours) + "时" + formater.format(minutes) + "分"
                + formater.format(seconds) + "秒";
    }

}
