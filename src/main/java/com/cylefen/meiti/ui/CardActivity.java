/*
 * Shows an answer sheet: one card per question, laid out by CardAdapter in grid rows of five
 * columns. The static generateDataList must run before the activity starts, because onCreate reads
 * the static mDataList it fills. Each card records the question's position, whether it was
 * practiced, and whether it was answered correctly.
 */
package com.cylefen.meiti.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.CardData;
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.model.vo.PracticeData;
import com.cylefen.meiti.ui.adapter.CardAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class CardActivity extends BaseActivity {
    private static final String TAG = CardActivity.class.getSimpleName();

    // max columns
    private static final int MAX_CARDS = 5;

    private ListView mListView;
    private CardAdapter mListAdapter;

    /**
     * This list is static, so it outlives any single activity instance and is shared across them.
     * It stays null until generateDataList receives a non-null list.
     */
    private static ArrayList<CardData> mDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_activity);
        setHeadTitle("答题卡");

        mListView = (ListView) findViewById(R.id.card_listview);
        mListView.setDivider(null);
        mListAdapter = new CardAdapter(this, MAX_CARDS);

        mListAdapter.addItemsInGrid(mDataList);
        mListView.setAdapter(mListAdapter);
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    /**
     * A null argument leaves the previous list in place. Otherwise the list is rebuilt, with the
     * question's index i as the card position.
     */
    public static void generateDataList(List<QuestionView> questionViews) {
        if (questionViews != null) {
            mDataList = new ArrayList<>();
            int len = questionViews.size();
            for (int i = 0; i < len; i++) {
                QuestionView qv = questionViews.get(i);

                boolean practice = qv.isPractice();
                int correct = qv.getCorrect();

                // A card is marked correct only when the question was practiced and its correct
                // value equals PracticeData.RIGHT. An unpracticed question, WRONG, or any other
                // value leaves it false.
                boolean isCorrect = false;
                if (practice && PracticeData.RIGHT == correct) {
                    isCorrect = true;
                } else if (practice && PracticeData.WRONG == correct){
                    isCorrect = false;
                }

                mDataList.add(new CardData(i, practice, isCorrect));
            }
        }
    }

}
