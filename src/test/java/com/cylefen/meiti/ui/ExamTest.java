package com.cylefen.meiti.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Chapter4Update;
import com.cylefen.meiti.model.Question;
import com.cylefen.meiti.model.Question4Update;
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.ui.adapter.question.QuestionPagerAdapter;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.cylefen.meiti.ui.PracticeQuestionTest.option;
import static com.cylefen.meiti.ui.PracticeQuestionTest.page;
import static com.cylefen.meiti.ui.PracticeQuestionTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mock exam: papers, the timed exam, the card, the result, the answers, and the paper in practice mode. */
@RunWith(MeitiTestRunner.class)
public class ExamTest {

    private static final long E01 = 1004, E02 = 1005;

    private Context context;
    private Intent cardIntent;

    /**
     * The example paper E01 (single choice B, true/false 对, 2 points each) gets a multiple choice (ABD, 2) and a
     * short answer (5), merged into the course DB as a bank update merges them; the example's locked paper E02
     * has no time limit (fill-in, uncertain choice AB, case).
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        TestSupport.importBank(context);
        MtService mt = new MtService(App.getCourseSQLiteOpenHelper(context, TestSupport.COURSE));
        List<Question> bank = new ArrayList<>(mt.getQuestionList(1002));
        List<Question4Update> added = new ArrayList<>();
        for (long[] copy : new long[][]{{3002, E01}, {3004, E01}}) {
            for (Question q : bank) {
                if (q.getId() == copy[0]) {
                    Question4Update row = new Gson().fromJson(new Gson().toJson(q), Question4Update.class);
                    row.setId(copy[0] + 100);
                    row.setChapter(copy[1]);
                    row.setChapterType(1);
                    added.add(row);
                }
            }
        }
        mt.mergeQuestion(added);
        Chapter4Update e01 = new Gson().fromJson(new Gson().toJson(mt.getChapterList(new Long[]{E01}).get(0)), Chapter4Update.class);
        e01.setCount(4);
        mt.mergeChapter(Arrays.asList(e01));
    }

    @Test
    public void takeAnExamFromPaperToResult() throws Exception {
        ActivityController<ExamActivity> tree = Robolectric.buildActivity(ExamActivity.class).setup();
        ListView papers = tree.get().findViewById(R.id.exam_chapter_listview);
        assertEquals("2024年初级会计实务模拟试卷（一）(可试用)", text(papers, 0, R.id.exam_chapter_list_item_name));
        assertEquals("已完成：0/4", text(papers, 0, R.id.exam_chapter_list_item_completed));

        shadowOf(papers).performItemClick(1); // the locked paper opens its row, but not the exam
        assertEquals(View.VISIBLE, papers.getChildAt(1).findViewById(R.id.exam_chapter_list_item_action_layout).getVisibility());
        papers.getChildAt(1).findViewById(R.id.exam_chapter_list_item_start_exam).performClick();
        assertEquals(context.getString(R.string.exam_course_need_active), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tree.get()).getNextStartedActivity());

        ActivityController<ExamQuestionInExamActivity2> exam = startExam(papers, 0);
        ViewPager pager = exam.get().findViewById(R.id.view_pager);
        TextView countdown = exam.get().findViewById(R.id.countdownview);
        assertEquals("01:00:00", countdown.getText().toString()); // the paper's 60 minutes

        option(page(pager, 0), "B").performClick(); // right, 2 points
        assertEquals(View.GONE, page(pager, 0).findViewById(R.id.question_myanswer_layout).getVisibility()); // no verdict in an exam
        next(exam, pager, 1);
        option(page(pager, 1), "错").performClick(); // wrong
        next(exam, pager, 2); // the multiple choice is left
        next(exam, pager, 3);
        option(page(pager, 3), "会").performClick(); // a short answer judged by oneself: right, 5 points
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals("00:58:30", countdown.getText().toString());

        ExamCardActivity card = submit(exam);
        assertEquals("已答3题", text(card, R.id.exam_profile_completed));
        assertEquals("耗时00时01分30秒", text(card, R.id.exam_profile_time));
        ViewGroup numbers = (ViewGroup) ((ListView) card.findViewById(R.id.card_listview)).getChildAt(1);
        numbers.getChildAt(2).findViewById(R.id.name).performClick(); // back to the one left
        shadowOf(exam.get()).receiveResult(cardIntent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        assertEquals(2, pager.getCurrentItem());

        card = submit(exam);
        card.findViewById(R.id.action_btn).performClick(); // 交卷
        assertTrue(card.isFinishing());
        assertTrue(exam.get().isFinishing());
        ExamResultActivity result = Robolectric.buildActivity(ExamResultActivity.class,
                shadowOf(card).getNextStartedActivity()).setup().get();
        assertEquals("3", text(result, R.id.answer_result_total));
        assertEquals("2", text(result, R.id.answer_result_correct));
        assertEquals("67%", text(result, R.id.answer_result_correct_rate));
        assertEquals("7.0", text(result, R.id.answer_result_score));
        assertEquals("00时01分30秒", text(result, R.id.answer_result_time));
        assertFalse(userData().loadQuestionWithPracticeRecord(E01).get(0).isPractice()); // exam answers are not kept

        result.findViewById(R.id.toolbar_view_answer_button).performClick();
        ExamQuestionInAnswerViewActivity answers = Robolectric.buildActivity(ExamQuestionInAnswerViewActivity.class,
                shadowOf(result).getNextStartedActivity()).setup().get();
        ViewPager answerPager = answers.findViewById(R.id.view_pager);
        assertEquals(4, answerPager.getAdapter().getCount());
        assertEquals("B", text(page(answerPager, 0), R.id.question_answer));
        assertEquals("解析：计提资产减值准备体现了谨慎性要求。", text(page(answerPager, 0), R.id.question_analysis));
        answers.findViewById(R.id.toolbar_next_button).performClick();
        assertEquals("对", text(page(answerPager, 1), R.id.question_answer));

        result.findViewById(R.id.toolbar_ok_button).performClick(); // back to the papers: the same screen, brought to front
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, context.getPackageManager()
                .getActivityInfo(new ComponentName(context, ExamActivity.class), 0).launchMode);
        Intent back = shadowOf(result).getNextStartedActivity();
        assertEquals(ExamActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(result.isFinishing());
        tree.pause().newIntent(back).resume();
        assertEquals(2, papers.getAdapter().getCount());
    }

    /** what counts as answered and right in an exam, whatever the type, and the time limit a paper without one gets */
    @Test
    public void examCountsWhatIsAnsweredAndScoresWhatIsRight() throws Exception {
        TestSupport.activate(context, TestSupport.login(context).getId());
        ActivityController<ExamActivity> tree = Robolectric.buildActivity(ExamActivity.class).setup();
        ListView papers = tree.get().findViewById(R.id.exam_chapter_listview);
        assertEquals("2024年初级会计实务模拟试卷（一）", text(papers, 0, R.id.exam_chapter_list_item_name));
        ActivityController<ExamQuestionInExamActivity2> exam = startExam(papers, 1);
        ViewPager pager = exam.get().findViewById(R.id.view_pager);
        assertEquals("02:00:00", ((TextView) exam.get().findViewById(R.id.countdownview)).getText().toString());

        View filling = page(pager, 0); // fill-in 所有者权益, 1 point
        filling.findViewById(R.id.filling_text_submit).performClick(); // empty: not an answer
        ((EditText) filling.findViewById(R.id.filling_text_input)).setText("所有者权益");
        filling.findViewById(R.id.filling_text_submit).performClick();
        next(exam, pager, 1);
        page(pager, 1).findViewById(R.id.multiple_choice_submit).performClick(); // nothing ticked: not an answer
        option(page(pager, 1), "A").performClick(); // AB asked: part of it is wrong
        page(pager, 1).findViewById(R.id.multiple_choice_submit).performClick();
        next(exam, pager, 2);
        option(page(pager, 2), "不会").performClick(); // a case one cannot do: answered, wrong

        List<QuestionView> kept = ((QuestionPagerAdapter) pager.getAdapter()).getData();
        assertEquals(1.0, kept.get(0).getMyscore(), 0);
        assertEquals(QuestionView.WRONG, kept.get(1).getCorrect());
        assertEquals("A", kept.get(1).getMyanswer());
        ExamCardActivity card = submit(exam);
        assertEquals("已答3题", text(card, R.id.exam_profile_completed));
        card.findViewById(R.id.action_btn).performClick();
        ExamResultActivity result = Robolectric.buildActivity(ExamResultActivity.class,
                shadowOf(card).getNextStartedActivity()).setup().get();
        assertEquals("1", text(result, R.id.answer_result_correct));
        assertEquals("33%", text(result, R.id.answer_result_correct_rate));
        assertEquals("1.0", text(result, R.id.answer_result_score));

        exam = startExam(papers, 1);
        pager = exam.get().findViewById(R.id.view_pager);
        ((EditText) page(pager, 0).findViewById(R.id.filling_text_input)).setText("所有者权益");
        page(pager, 0).findViewById(R.id.filling_text_submit).performClick();
        popup(exam.get(), 3); // reset: nothing answered, no rate to divide
        card = submit(exam);
        assertEquals("已答0题", text(card, R.id.exam_profile_completed));
        card.findViewById(R.id.action_btn).performClick();
        result = Robolectric.buildActivity(ExamResultActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        assertEquals("0%", text(result, R.id.answer_result_correct_rate));
        assertEquals("0.0", text(result, R.id.answer_result_score));
    }

    @Test
    public void thePaperInPracticeModeKeepsItsAnswers() throws Exception {
        ActivityController<ExamActivity> tree = Robolectric.buildActivity(ExamActivity.class).setup();
        ListView papers = tree.get().findViewById(R.id.exam_chapter_listview);
        shadowOf(papers).performItemClick(1);
        papers.getChildAt(1).findViewById(R.id.exam_chapter_list_item_start_practice).performClick();
        assertEquals(context.getString(R.string.exam_course_need_active), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tree.get()).getNextStartedActivity());

        shadowOf(papers).performItemClick(0);
        papers.getChildAt(0).findViewById(R.id.exam_chapter_list_item_start_practice).performClick();
        Intent intent = shadowOf(tree.get()).getNextStartedActivity();
        ActivityController<ExamQuestionInPracticeActivity2> practice = Robolectric.buildActivity(ExamQuestionInPracticeActivity2.class, intent).setup();
        ViewPager pager = practice.get().findViewById(R.id.view_pager);
        TestSupport.waitFor(() -> pager.getAdapter().getCount() > 0);
        option(page(pager, 0), "A").performClick();
        assertEquals(View.VISIBLE, page(pager, 0).findViewById(R.id.question_answer_wrong).getVisibility()); // judged at once
        practice.get().findViewById(R.id.toolbar_next_button).performClick();
        practice.pause().stop().destroy();

        List<QuestionView> kept = userData().loadQuestionWithPracticeRecord(E01);
        assertEquals("A", kept.get(0).getMyanswer());
        assertFalse(kept.get(1).isPractice());
        tree.pause().resume();
        assertEquals("已完成：1/4", text(papers, 0, R.id.exam_chapter_list_item_completed));
        assertEquals("正确率：0%", text(papers, 0, R.id.exam_chapter_list_item_correct_rate));

        practice = Robolectric.buildActivity(ExamQuestionInPracticeActivity2.class, intent).setup(); // where it was left, answer kept
        ViewPager again = practice.get().findViewById(R.id.view_pager);
        TestSupport.waitFor(() -> again.getAdapter().getCount() > 0);
        assertEquals(1, again.getCurrentItem());
        assertEquals("A", text(page(again, 0), R.id.question_answer_myanswer));
    }

    // ------------------------------------------------------------------ helpers

    /** opens the paper's row and starts the exam */
    private static ActivityController<ExamQuestionInExamActivity2> startExam(ListView papers, int row) throws Exception {
        shadowOf(papers).populateItems();
        shadowOf(papers).performItemClick(row);
        papers.getChildAt(row).findViewById(R.id.exam_chapter_list_item_start_exam).performClick();
        Intent intent = shadowOf((Activity) papers.getContext()).getNextStartedActivity();
        final ActivityController<ExamQuestionInExamActivity2> exam = Robolectric.buildActivity(ExamQuestionInExamActivity2.class, intent).setup();
        TestSupport.waitFor(() -> ((ViewPager) exam.get().findViewById(R.id.view_pager)).getAdapter().getCount() > 0);
        return exam;
    }

    /** the submit button opens the exam card */
    private ExamCardActivity submit(ActivityController<ExamQuestionInExamActivity2> exam) {
        exam.get().findViewById(R.id.toolbar_submit_button).performClick();
        cardIntent = shadowOf(exam.get()).getNextStartedActivityForResult().intent;
        ExamCardActivity card = Robolectric.buildActivity(ExamCardActivity.class, cardIntent).setup().get();
        shadowOf((ListView) card.findViewById(R.id.card_listview)).populateItems();
        return card;
    }

    private static void next(ActivityController<ExamQuestionInExamActivity2> exam, ViewPager pager, int to) {
        exam.get().findViewById(R.id.toolbar_next_button).performClick();
        assertEquals(to, pager.getCurrentItem());
    }

    private UserDataService userData() {
        return new UserDataService(App.getUserSQLiteOpenHelper(context),
                new MtService(App.getCourseSQLiteOpenHelper(context, TestSupport.COURSE)));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(ListView list, int row, int id) {
        shadowOf(list).populateItems();
        return text(list.getChildAt(row), id);
    }
}
