package com.cylefen.meiti.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Chapter4Update;
import com.cylefen.meiti.model.MistakeTimes;
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.ui.adapter.question.QuestionPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Practising a chapter, the answer card, the answer settings and how each question type is judged. */
@RunWith(MeitiTestRunner.class)
public class PracticeQuestionTest {

    private static final long LEAF_0101 = 1002, LEAF_0102 = 1003;

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        TestSupport.importBank(context);
    }

    @Test
    public void practiseATrialChapter() throws Exception {
        ActivityController<PracticeActivity> tree = Robolectric.buildActivity(PracticeActivity.class).setup();
        ListView chapters = tree.get().findViewById(R.id.practice_chapter_listview);
        assertEquals("第一节 会计概念与目标(可试用)", text(chapters, 0, R.id.practice_chapter_list_item_name));
        assertEquals("已完成：0/4", text(chapters, 0, R.id.practice_chapter_list_item_completed));

        shadowOf(chapters).performItemClick(1); // 0102 is not free: the course needs activating
        assertEquals(context.getString(R.string.practice_course_need_active), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tree.get()).getNextStartedActivity());

        shadowOf(chapters).performItemClick(0);
        ActivityController<PracticeQuestionActivity2> q = open(shadowOf(tree.get()).getNextStartedActivity());
        ViewPager pager = q.get().findViewById(R.id.view_pager);
        q.get().findViewById(R.id.toolbar_previous_button).performClick();
        assertEquals(context.getString(R.string.tips_is_first), ShadowToast.getTextOfLatestToast());

        View page = page(pager, 0); // single choice, answer A
        assertEquals(View.GONE, page.findViewById(R.id.question_myanswer_layout).getVisibility());
        option(page, "B").performClick();
        option(page, "C").performClick(); // changed, still wrong: the mistake counts twice
        assertEquals(View.VISIBLE, page.findViewById(R.id.question_answer_wrong).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.question_answer_right).getVisibility());
        assertEquals("C", text(page, R.id.question_answer_myanswer));
        assertEquals("A", text(page, R.id.question_answer));
        assertEquals("解析：会计的基本职能是会计核算和会计监督。", text(page, R.id.question_analysis));
        assertEquals(View.VISIBLE, page.findViewById(R.id.question_analysis_layout).getVisibility());

        next(q, pager, 1);
        page = page(pager, 1); // multiple choice, answer ABD, ticked in another order
        option(page, "D").performClick();
        option(page, "A").performClick();
        option(page, "B").performClick();
        page.findViewById(R.id.multiple_choice_submit).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.question_answer_right).getVisibility());
        assertEquals("ABD", text(page, R.id.question_answer_myanswer));

        List<QuestionView> kept = userData().loadQuestionWithPracticeRecord(LEAF_0101);
        assertEquals("C", kept.get(0).getMyanswer());
        assertEquals(QuestionView.WRONG, kept.get(0).getCorrect());
        assertEquals(QuestionView.RIGHT, kept.get(1).getCorrect());
        assertEquals(-1, kept.get(2).getCorrect());
        for (MistakeTimes t : userData().loadMistakeCountGroupByTimes(TestSupport.COURSE)) {
            assertEquals(t.getTimes().toString(), t.getTimes() == MistakeTimes.Times.TWICE ? 1 : 0, t.getCount());
        }

        next(q, pager, 2);
        next(q, pager, 3);
        q.get().findViewById(R.id.toolbar_next_button).performClick();
        assertEquals(context.getString(R.string.tips_is_last), ShadowToast.getTextOfLatestToast());
        assertEquals(3, pager.getCurrentItem());
        q.pause().stop().destroy();

        tree.pause().resume();
        assertEquals("已完成：2/4", text(chapters, 0, R.id.practice_chapter_list_item_completed));
        assertEquals("进度：50%", text(chapters, 0, R.id.practice_chapter_list_item_progress));
        assertEquals("正确率：50%", text(chapters, 0, R.id.practice_chapter_list_item_correct_rate));

        shadowOf(chapters).performItemClick(0); // the last position comes back
        q = open(shadowOf(tree.get()).getNextStartedActivity());
        pager = q.get().findViewById(R.id.view_pager);
        assertEquals(3, pager.getCurrentItem());

        popup(q.get(), 3); // reset the chapter
        final ViewPager shown = pager;
        TestSupport.waitFor(() -> shown.getCurrentItem() == 0 && answered(shown) == 0);
        tree.pause().resume();
        assertEquals("已完成：0/4", text(chapters, 0, R.id.practice_chapter_list_item_completed));
        assertEquals(0, App.getLastViewPosition(context, LEAF_0101, 0));
    }

    @Test
    public void chapterTreeGoesDownAndUpInTheSameScreen() throws Exception {
        Chapter4Update second = new Chapter4Update(); // a second chapter, as a bank update brings it
        second.setId(1099);
        second.setCode("02");
        second.setName("第二章 会计基础");
        second.setCourse(TestSupport.COURSE);
        new MtService(App.getCourseSQLiteOpenHelper(context, TestSupport.COURSE)).mergeChapter(Collections.singletonList(second));

        ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, PracticeActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode); // it restarts itself: the same instance must get it

        ActivityController<PracticeActivity> tree = Robolectric.buildActivity(PracticeActivity.class).setup();
        ListView chapters = tree.get().findViewById(R.id.practice_chapter_listview);
        assertEquals("第一章 会计概述", text(chapters, 0, R.id.practice_chapter_list_item_name));
        assertEquals("已完成：0/8", text(chapters, 0, R.id.practice_chapter_list_item_completed));

        shadowOf(chapters).performItemClick(0);
        restart(tree);
        assertEquals("第一章 会计概述", ((TextView) tree.get().findViewById(R.id.title_tv)).getText().toString());
        assertEquals("第二节 会计要素与会计等式", text(chapters, 1, R.id.practice_chapter_list_item_name));

        tree.get().onBackPressed();
        restart(tree);
        assertEquals("章节练习", ((TextView) tree.get().findViewById(R.id.title_tv)).getText().toString());
        assertEquals("第二章 会计基础", text(chapters, 1, R.id.practice_chapter_list_item_name));
        tree.get().onBackPressed();
        assertTrue(tree.get().isFinishing());
    }

    @Test
    public void answerCardMarksAnswersAndJumps() throws Exception {
        ActivityController<PracticeQuestionActivity2> q = openChapter(0);
        ViewPager pager = q.get().findViewById(R.id.view_pager);
        option(page(pager, 0), "A").performClick();
        next(q, pager, 1);
        option(page(pager, 1), "C").performClick();
        page(pager, 1).findViewById(R.id.multiple_choice_submit).performClick();

        popup(q.get(), 2);
        Intent cardIntent = shadowOf(q.get()).getNextStartedActivityForResult().intent;
        CardActivity card = Robolectric.buildActivity(CardActivity.class, cardIntent).setup().get();
        ListView grid = card.findViewById(R.id.card_listview);
        shadowOf(grid).populateItems();
        ViewGroup row = (ViewGroup) grid.getChildAt(0);
        assertEquals(color(R.color.dui_bg), ((ColorDrawable) row.getChildAt(0).getBackground()).getColor());
        assertEquals(color(R.color.common_red), ((ColorDrawable) row.getChildAt(1).getBackground()).getColor());
        assertEquals(color(R.color.common_grey_word), ((ColorDrawable) row.getChildAt(2).getBackground()).getColor());
        assertEquals(View.INVISIBLE, row.getChildAt(4).getVisibility()); // four questions, five a row

        row.getChildAt(3).findViewById(R.id.name).performClick();
        assertTrue(card.isFinishing());
        shadowOf(q.get()).receiveResult(cardIntent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void answerSettingsAreKeptAndUsedOnReturn() throws Exception {
        ActivityController<PracticeQuestionActivity2> q = openChapter(0);
        ViewPager pager = q.get().findViewById(R.id.view_pager);
        float before = ((TextView) page(pager, 0).findViewById(R.id.question_title)).getTextSize();

        popup(q.get(), 4);
        q.pause();
        SettingAnswerActivity settings = Robolectric.buildActivity(SettingAnswerActivity.class,
                shadowOf(q.get()).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.setting_sizetext).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(3);
        assertEquals("当前字体：大", text(settings.getWindow().getDecorView(), R.id.setting_sizetext_str));
        settings.findViewById(R.id.setting_vibration).performClick();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        settings.findViewById(R.id.setting_vibration).performClick(); // on again: a sample, the screen not held up
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(vibrator).isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shadowOf(vibrator).isVibrating());
        settings.findViewById(R.id.setting_vibration).performClick();
        settings.findViewById(R.id.setting_auto_next).performClick();
        settings.findViewById(R.id.setting_fullscreen).performClick();
        settings.finish();
        assertFalse(App.isVibrate(context));
        assertTrue(App.isAutoNext(context));

        q.resume();
        assertTrue((q.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        TextView title = page(pager, 0).findViewById(R.id.question_title);
        assertEquals(App.getPrimaryTextSize(context), title.getTextSize(), 0.01);
        assertTrue(title.getTextSize() > before);

        option(page(pager, 0), "A").performClick(); // right: on to the next one, without vibrating
        assertEquals(1, pager.getCurrentItem());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /** single and true/false: the option equals the answer; multiple and uncertain: the same set; fill-in: the keywords; Q&A and case: "会" */
    @Test
    public void eachQuestionTypeIsJudged() throws Exception {
        TestSupport.activate(context, TestSupport.login(context).getId());
        ActivityController<PracticeQuestionActivity2> q = openChapter(0);
        ViewPager pager = q.get().findViewById(R.id.view_pager);
        View multiple = page(pager, 1);
        multiple.findViewById(R.id.multiple_choice_submit).performClick(); // nothing ticked: not an answer
        assertEquals(View.GONE, multiple.findViewById(R.id.question_myanswer_layout).getVisibility());
        option(multiple, "A").performClick();
        option(multiple, "B").performClick();
        multiple.findViewById(R.id.multiple_choice_submit).performClick();
        assertVerdict(multiple, false);
        next(q, pager, 1);
        next(q, pager, 2);
        option(page(pager, 2), "对").performClick();
        assertVerdict(page(pager, 2), false);
        next(q, pager, 3);
        option(page(pager, 3), "会").performClick();
        assertVerdict(page(pager, 3), true);

        q = openChapter(1); // 0102, open now that the course is active
        pager = q.get().findViewById(R.id.view_pager);
        View filling = page(pager, 0);
        filling.findViewById(R.id.filling_text_submit).performClick(); // empty: not an answer
        assertEquals(View.GONE, filling.findViewById(R.id.question_myanswer_layout).getVisibility());
        ((EditText) filling.findViewById(R.id.filling_text_input)).setText("所有者 权益");
        filling.findViewById(R.id.filling_text_submit).performClick();
        assertVerdict(filling, true);
        next(q, pager, 1);
        next(q, pager, 2);
        option(page(pager, 2), "B").performClick();
        option(page(pager, 2), "A").performClick();
        page(pager, 2).findViewById(R.id.multiple_choice_submit).performClick();
        assertVerdict(page(pager, 2), true);
        next(q, pager, 3);
        option(page(pager, 3), "不会").performClick();
        assertVerdict(page(pager, 3), false);

        List<QuestionView> kept = userData().loadQuestionWithPracticeRecord(LEAF_0102);
        assertEquals("所有者 权益", kept.get(0).getMyanswer());
        assertTrue(kept.get(0).isPractice());
        assertFalse(kept.get(1).isPractice()); // not answered
        assertEquals("AB", kept.get(2).getMyanswer());
        assertEquals("不会", kept.get(3).getMyanswer());
        q.pause().stop().destroy();

        pager = openChapter(1).get().findViewById(R.id.view_pager); // a kept answer shows its verdict again
        assertVerdict(page(pager, 0), true);
        q = openChapter(0); // and a Q&A kept as "会" is right
        pager = q.get().findViewById(R.id.view_pager);
        while (pager.getCurrentItem() < 3) {
            q.get().findViewById(R.id.toolbar_next_button).performClick();
        }
        assertVerdict(page(pager, 3), true);
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void theActionPopupIsSizedForTheScreenDensity() throws Exception {
        openChapter(0).get().findViewById(R.id.action_btn).performClick();
        assertEquals(150, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getWidth()); // 200 dp at 0.75
    }

    // ------------------------------------------------------------------ helpers

    private static int answered(ViewPager pager) {
        int n = 0;
        for (QuestionView v : ((QuestionPagerAdapter) pager.getAdapter()).getData()) {
            n += v.isPractice() ? 1 : 0;
        }
        return n;
    }

    private UserDataService userData() {
        return new UserDataService(App.getUserSQLiteOpenHelper(context),
                new MtService(App.getCourseSQLiteOpenHelper(context, TestSupport.COURSE)));
    }

    /** opens the practice tree and the chapter of that row */
    static ActivityController<PracticeQuestionActivity2> openChapter(int row) throws Exception {
        PracticeActivity tree = Robolectric.buildActivity(PracticeActivity.class).setup().get();
        shadowOf((ListView) tree.findViewById(R.id.practice_chapter_listview)).performItemClick(row);
        return open(shadowOf(tree).getNextStartedActivity());
    }

    private static ActivityController<PracticeQuestionActivity2> open(Intent intent) throws Exception {
        final ActivityController<PracticeQuestionActivity2> q = Robolectric.buildActivity(PracticeQuestionActivity2.class, intent).setup();
        TestSupport.waitFor(() -> ((ViewPager) q.get().findViewById(R.id.view_pager)).getAdapter().getCount() > 0);
        return q;
    }

    /** the tree screen started itself: it gets the intent as its single top instance does */
    private static void restart(ActivityController<PracticeActivity> tree) {
        Intent intent = shadowOf(tree.get()).getNextStartedActivity();
        assertEquals(PracticeActivity.class.getName(), intent.getComponent().getClassName());
        tree.pause().newIntent(intent).resume();
    }

    static void popup(Activity activity, int action) {
        activity.findViewById(R.id.action_btn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView actions = popup.getContentView().findViewById(R.id.listview);
        shadowOf(actions).populateItems();
        shadowOf(actions).performItemClick(action);
    }

    private static void next(ActivityController<PracticeQuestionActivity2> q, ViewPager pager, int to) {
        if (pager.getCurrentItem() != to) {
            q.get().findViewById(R.id.toolbar_next_button).performClick();
        }
        assertEquals(to, pager.getCurrentItem());
    }

    /** the page that shows question position + 1 */
    static View page(ViewPager pager, int position) {
        String index = "第" + (position + 1) + "题";
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (index.equals(text(pager.getChildAt(i), R.id.question_index))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + index);
    }

    static View option(View page, String text) {
        ViewGroup input = page.findViewById(R.id.question_input_layout);
        ArrayList<View> found = new ArrayList<>();
        input.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (text.equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no option " + text);
    }

    private static void assertVerdict(View page, boolean right) {
        assertEquals(View.VISIBLE, page.findViewById(R.id.question_answer_layout).getVisibility());
        assertEquals(right ? View.VISIBLE : View.GONE, page.findViewById(R.id.question_answer_right).getVisibility());
        assertEquals(right ? View.GONE : View.VISIBLE, page.findViewById(R.id.question_answer_wrong).getVisibility());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(ListView list, int row, int id) {
        shadowOf(list).populateItems();
        return text(list.getChildAt(row), id);
    }

    private int color(int id) {
        return context.getResources().getColor(id);
    }
}
