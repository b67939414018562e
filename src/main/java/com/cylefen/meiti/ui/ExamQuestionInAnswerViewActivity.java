package com.cylefen.meiti.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.model.Question;
import com.cylefen.meiti.ui.adapter.QuestionViewPagerAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.DES;
import com.cylefen.meiti.util.StringUtils;

import java.util.List;

/**
 * 答案解析视图.
 */
public class ExamQuestionInAnswerViewActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = ExamQuestionInAnswerViewActivity.class.getSimpleName();

    private ViewPager mViewPager;
    private QuestionViewPagerAdapter mPagerAdapter;

    private MtService mMtService;

    private long chapter;

    private View mPreviousButton;
    private View mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_question_in_answerview_activity);
        setHeadTitle("答案解析");

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mPagerAdapter = new QuestionViewPagerAdapter(this);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        mPreviousButton = findViewById(R.id.toolbar_previous_button);
        mNextButton = findViewById(R.id.toolbar_next_button);

        long courseId = App.getCurrentCourse(this).getId();
        mMtService = new MtService(App.getCourseSQLiteOpenHelper(this, courseId));

        Intent intent = getIntent();
        this.chapter = intent.getLongExtra("chapter", -1);

        payload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mViewPager.setOnPageChangeListener(null);
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    /**
     * Called when the current page has been changed.
     * 
     * @param position 当前页面由0开始的位置
     */
    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Called when the scroll state changes. Useful for discovering when the
     * user begins dragging, when the pager is automatically settling to the
     * current page, or when it is fully stopped/idle.
     * 
     * @param state 1 is dragging, 2 is settling, 0 is idle
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Called when the current page is scrolling.
     * 
     * @param position Position index of the first page currently being
     *            displayed. Page position+1 will be visible if
     *            positionOffset is nonzero.
     * @param positionOffset Value from [0, 1) indicating the offset from the
     *            page at position.
     * @param positionOffsetPixels Value in pixels indicating the offset from
     *            position.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_previous_button:
                if (mViewPager != null && mViewPager.getCurrentItem() > 0) {
                    mViewPager
                            .setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                } else {
                    Toast.makeText(this, R.string.tips_is_first, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.toolbar_next_button:
                if (mViewPager != null
                        && mViewPager.getCurrentItem() < mViewPager.getAdapter()
                                .getCount() - 1) {
                    mViewPager
                            .setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                } else {
                    Toast.makeText(this, R.string.tips_is_last, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
        }
    }

    // 加载习题
    private void payload() {
        List<Question> data = mMtService.getQuestionList(chapter);
        if (data != null && data.size() > 0) {
            for (Question q : data) {
                String title = q.getTitle();
                String question = q.getQuestion();
                String description = q.getDescription();
                try {
                    title = StringUtils.isEmpty(title) ? "" : DES
                            .decryptDES(title);
                    question = StringUtils.isEmpty(question) ? "" : DES
                            .decryptDES(question);
                    description = StringUtils.isEmpty(description) ? "" : DES
                            .decryptDES(description);
                    q.setTitle(title);
                    q.setQuestion(question);
                    q.setDescription(description);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mPagerAdapter.init(data);
            mViewPager.setCurrentItem(0, true);
            mPreviousButton.setOnClickListener(this);
            mNextButton.setOnClickListener(this);
        }

    }

}
