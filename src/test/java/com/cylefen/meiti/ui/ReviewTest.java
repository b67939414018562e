package com.cylefen.meiti.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Question;
import com.cylefen.meiti.model.Question4Update;
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.ui.adapter.FaultQuestionAnswerPagerAdapter;
import com.cylefen.meiti.ui.adapter.QuestionViewPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.cylefen.meiti.ui.PracticeQuestionTest.option;
import static com.cylefen.meiti.ui.PracticeQuestionTest.page;
import static com.cylefen.meiti.ui.PracticeQuestionTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reviewing: mistakes, favourites, memory review, random practice, recent practice. */
@RunWith(MeitiTestRunner.class)
public class ReviewTest {

    private static final long COURSE = TestSupport.COURSE, LEAF_0101 = 1002, LEAF_0102 = 1003;
    private static final int NAME = R.id.favorite_list_item_name, COUNT = R.id.favorite_list_item_count;

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        TestSupport.importBank(context);
    }

    @Test
    public void mistakesByTimesAreAnsweredAgain() throws Exception {
        for (Class<?> tree : new Class<?>[]{FaultActivity.class, FavActivity.class, PracticeRandomActivity.class}) {
            ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, tree), 0);
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode); // they restart themselves a level down and up
        }
        practise0101(false); // 3001 wrong twice, 3003 wrong once

        ActivityController<FaultActivity> tree = Robolectric.buildActivity(FaultActivity.class).setup();
        ListView chapters = tree.get().findViewById(R.id.fault_left_listview);
        assertEquals("第一章 会计概述 共2题", row(chapters, 0, NAME, COUNT));
        shadowOf(chapters).performItemClick(0);
        restart(tree);
        assertEquals("第一节 会计概念与目标 共2题", row(chapters, 0, NAME, COUNT));
        tree.get().onBackPressed();
        restart(tree);
        assertEquals("第一章 会计概述 共2题", row(chapters, 0, NAME, COUNT));

        tree.get().findViewById(R.id.fault_nav_right).performClick();
        ListView times = tree.get().findViewById(R.id.fault_right_listview);
        assertEquals(View.VISIBLE, times.getVisibility());
        assertEquals(View.GONE, chapters.getVisibility());
        assertEquals("错1次 共1题|错2次 共1题|错3次及以上 共0题", timesRows(times));

        shadowOf(times).performItemClick(1);
        FaultQuestionActivity redo = openPager(FaultQuestionActivity.class, shadowOf(tree.get()).getNextStartedActivity());
        ViewPager pager = redo.findViewById(R.id.view_pager);
        assertEquals(1, pager.getAdapter().getCount());
        View page = page(pager, 0);
        assertEquals("会计的基本职能是（　）。", text(page, R.id.question_title));
        assertEquals(View.GONE, page.findViewById(R.id.question_myanswer_layout).getVisibility()); // asked afresh
        option(page, "D").performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.question_answer_wrong).getVisibility());
        assertEquals("解析：会计的基本职能是会计核算和会计监督。", text(page, R.id.question_analysis));
        assertEquals("D", userData().loadQuestionWithPracticeRecord(LEAF_0101).get(0).getMyanswer());

        redo.finish();
        tree.pause().resume();
        assertEquals("错1次 共1题|错2次 共0题|错3次及以上 共1题", timesRows(times));
        tree.get().onBackPressed(); // the times tab closes the screen
        assertTrue(tree.get().isFinishing());
    }

    @Test
    public void mistakesOfAChapterShowTheirOwnCardAndAreDeleted() throws Exception {
        practise0101(true); // the practice screen's card was opened (four questions)

        ActivityController<FaultActivity> tree = Robolectric.buildActivity(FaultActivity.class).setup();
        ListView chapters = tree.get().findViewById(R.id.fault_left_listview);
        shadowOf(chapters).performItemClick(0);
        restart(tree);
        shadowOf(chapters).performItemClick(0);
        Intent intent = shadowOf(tree.get()).getNextStartedActivity();
        assertEquals(LEAF_0101, intent.getLongExtra("chapter", -1));
        FaultQuestionActivity redo = openPager(FaultQuestionActivity.class, intent);
        ViewPager pager = redo.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        option(page(pager, 0), "A").performClick();

        popup(redo, 2);
        CardActivity card = Robolectric.buildActivity(CardActivity.class, shadowOf(redo).getNextStartedActivityForResult().intent).setup().get();
        ListView grid = card.findViewById(R.id.card_listview);
        shadowOf(grid).populateItems();
        ViewGroup cells = (ViewGroup) grid.getChildAt(0);
        assertEquals(color(R.color.dui_bg), ((ColorDrawable) cells.getChildAt(0).getBackground()).getColor());
        assertEquals(color(R.color.common_grey_word), ((ColorDrawable) cells.getChildAt(1).getBackground()).getColor());
        assertEquals(View.INVISIBLE, cells.getChildAt(2).getVisibility()); // this screen's two questions

        redo.findViewById(R.id.toolbar_delete_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, pager.getAdapter().getCount());
        redo.findViewById(R.id.toolbar_delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> pager.getAdapter().getCount() == 1);
        assertEquals(3003, ((FaultQuestionAnswerPagerAdapter) pager.getAdapter()).getItem(0).getId());
        assertEquals(1, pager.getChildCount()); // the deleted page is gone from the screen
        assertEquals("会计主体一定是法律主体。", text(pager.getChildAt(0), R.id.question_title));
        assertEquals(1, userData().loadMistakeQuestions(LEAF_0101).size());

        redo.finish();
        tree.pause().resume();
        assertEquals("第一节 会计概念与目标 共1题", row(chapters, 0, NAME, COUNT));
    }

    /** buckets: once, twice, more than twice; a list of none says so; a mistake whose question a bank update removed */
    @Test
    public void mistakeTimesBucketsAndEmptyLists() throws Exception {
        FaultActivity screen = Robolectric.buildActivity(FaultActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fault_textview_empty).getVisibility());

        UserDataService data = userData();
        long[] questions = {3001, 3002, 3003, 3005};
        int[] times = {1, 2, 3, 5};
        for (int i = 0; i < questions.length; i++) {
            long chapter = questions[i] < 3005 ? LEAF_0101 : LEAF_0102;
            data.makeMistake(COURSE, chapter, chapter == LEAF_0101 ? "0101" : "0102", questions[i], times[i], -1);
        }
        screen = Robolectric.buildActivity(FaultActivity.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.fault_textview_empty).getVisibility());
        ListView rows = screen.findViewById(R.id.fault_right_listview);
        assertEquals("错1次 共1题|错2次 共1题|错3次及以上 共2题", timesRows(rows));
        shadowOf(rows).performItemClick(2);
        Intent more = shadowOf(screen).getNextStartedActivity();
        assertEquals(3, more.getIntExtra("times", -1));
        ViewPager pager = openPager(FaultQuestionActivity.class, more).findViewById(R.id.view_pager);
        List<Long> ids = new ArrayList<>();
        for (QuestionView q : ((FaultQuestionAnswerPagerAdapter) pager.getAdapter()).getData()) {
            ids.add(q.getId());
        }
        Collections.sort(ids);
        assertEquals("[3003, 3005]", ids.toString());

        Question4Update stopped = new Question4Update();
        stopped.setId(3001);
        stopped.setStopped(true);
        new MtService(App.getCourseSQLiteOpenHelper(context, COURSE)).mergeQuestion(Collections.singletonList(stopped));
        shadowOf(rows).performItemClick(0); // its mistake stays counted, the question is gone
        final FaultQuestionActivity gone = Robolectric.buildActivity(FaultQuestionActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> gone.findViewById(R.id.toolbar_delete_button).getVisibility() == View.GONE);
        assertEquals(0, ((ViewPager) gone.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void favouriteAppearsUnderItsChapterOpensReadOnlyAndIsDeleted() throws Exception {
        ActivityController<PracticeQuestionActivity2> q = PracticeQuestionTest.openChapter(0);
        final TextView favourite = q.get().findViewById(R.id.toolbar_favorite_button);
        favourite.performClick();
        TestSupport.waitFor(() -> context.getString(R.string.toolbar_favorite_cancel_button).equals(favourite.getText().toString()));

        ActivityController<FavActivity> tree = Robolectric.buildActivity(FavActivity.class).setup();
        ListView chapters = tree.get().findViewById(R.id.favorite_chapter_listview);
        assertEquals("第一章 会计概述 共1题", row(chapters, 0, NAME, COUNT));
        shadowOf(chapters).performItemClick(0);
        restart(tree);
        assertEquals("第一节 会计概念与目标 共1题", row(chapters, 0, NAME, COUNT));
        shadowOf(chapters).performItemClick(0);
        FavQuestionActivity fav = openPager(FavQuestionActivity.class, shadowOf(tree.get()).getNextStartedActivity());
        ViewPager pager = fav.findViewById(R.id.view_pager);
        assertEquals(1, pager.getAdapter().getCount());
        View page = pager.getChildAt(0);
        assertEquals("会计的基本职能是（　）。", text(page, R.id.question_title));
        assertEquals("A", text(page, R.id.question_answer));
        assertEquals("解析：会计的基本职能是会计核算和会计监督。", text(page, R.id.question_analysis));
        assertNull(page.findViewById(R.id.question_input_layout)); // nothing to answer

        fav.findViewById(R.id.toolbar_delete_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> pager.getAdapter().getCount() == 0);
        assertEquals(0, pager.getChildCount());
        assertEquals(0, userData().loadFavoriteQuestions(LEAF_0101).size());

        fav.finish();
        tree.pause().resume();
        assertEquals(0, chapters.getAdapter().getCount());
        assertEquals(View.VISIBLE, tree.get().findViewById(R.id.favorite_textview_empty).getVisibility());
    }

    @Test
    public void theDeletedFavouriteLeavesThePagerThoughTheUserSwipedOn() throws Exception {
        userData().makeFavorite(COURSE, LEAF_0101, "0101", 3001, -1);
        userData().makeFavorite(COURSE, LEAF_0101, "0101", 3002, -1);
        ActivityController<FavActivity> tree = Robolectric.buildActivity(FavActivity.class).setup();
        ListView chapters = tree.get().findViewById(R.id.favorite_chapter_listview);
        shadowOf(chapters).performItemClick(0);
        restart(tree);
        shadowOf(chapters).performItemClick(0);
        FavQuestionActivity fav = openPager(FavQuestionActivity.class, shadowOf(tree.get()).getNextStartedActivity());
        ViewPager pager = fav.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        fav.findViewById(R.id.toolbar_delete_button).performClick(); // 3001
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(1, false); // on to 3002 before the delete is done
        background.runAll();
        TestSupport.waitFor(() -> pager.getAdapter().getCount() == 1);
        assertEquals(3002, ((QuestionViewPagerAdapter) pager.getAdapter()).getItem(0).getId());
    }

    /** back at a tree's top closes it; a second back before it is gone does not fail */
    @Test
    public void backTwiceAtTheTopOfEachTree() {
        for (Class<? extends Activity> type : Arrays.asList(FaultActivity.class, FavActivity.class, PracticeRandomActivity.class, ExamActivity.class)) {
            Activity tree = Robolectric.buildActivity(type).setup().get();
            tree.onBackPressed();
            tree.onBackPressed();
            assertTrue(type.getSimpleName(), tree.isFinishing());
        }
    }

    /** favourited 10 minutes, 6 hours, 3 days and 20 days ago, and just now (not due yet) */
    @Test
    public void memoryReviewPeriodsHoldFavouritesByWhenTheyWereFavourited() throws Exception {
        TestSupport.activate(context, TestSupport.login(context).getId());
        long now = System.currentTimeMillis(), minute = 60000, hour = 60 * minute, day = 24 * hour;
        long[] ago = {10 * minute, 6 * hour, 3 * day, 20 * day, 0};
        long[] questions = {3001, 3002, 3003, 3004, 3005};
        UserDataService data = userData();
        for (int i = 0; i < ago.length; i++) {
            boolean first = questions[i] < 3005;
            data.makeFavorite(COURSE, first ? LEAF_0101 : LEAF_0102, first ? "0101" : "0102", questions[i], now - ago[i]);
        }

        MemoActivity memo = Robolectric.buildActivity(MemoActivity.class).setup().get();
        ListView list = memo.findViewById(R.id.listview);
        StringBuilder periods = new StringBuilder();
        for (int i = 1; i <= 8; i++) { // row 0 is the list's header
            View row = list.getAdapter().getView(i, null, list);
            periods.append(text(row, R.id.item_ques_content)).append(i == 8 ? "" : "|");
        }
        assertEquals("第一个科学记忆周期", text(list.getAdapter().getView(1, null, list), R.id.item_ques_title));
        assertEquals("共1题|共1题|共0题|共0题|共1题|共0题|共0题|共1题", periods.toString());

        memo.findViewById(R.id.action_btn).performClick(); // "帮助": the eight periods
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(list).performItemClick(3);
        assertEquals("没有题目哟!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(memo).getNextStartedActivity());

        String[] titles = {"下列各项中，属于会计基本假设的有（　）。", "会计主体一定是法律主体。"};
        int[] rows = {2, 5};
        for (int i = 0; i < rows.length; i++) {
            shadowOf(list).performItemClick(rows[i]);
            ViewPager pager = openPager(MemoDetailActivity.class, shadowOf(memo).getNextStartedActivity()).findViewById(R.id.view_pager);
            assertEquals(1, pager.getAdapter().getCount());
            assertEquals(titles[i], text(pager.getChildAt(0), R.id.question_title));
        }
    }

    @Test
    public void randomPracticeDrawsTheChosenNumberAndRecordsNothing() throws Exception {
        TestSupport.activate(context, TestSupport.login(context).getId());
        PracticeRandomActivity chapters = Robolectric.buildActivity(PracticeRandomActivity.class).setup().get();
        ListView list = chapters.findViewById(R.id.practice_chapter_listview);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("第二节 会计要素与会计等式", text(row, R.id.practice_random_chapter_list_item_name));
        assertEquals("共4题", text(row, R.id.practice_random_chapter_list_item_count));
        shadowOf(list).performItemClick(1);

        PracticeRandomProfileActivity profile = Robolectric.buildActivity(PracticeRandomProfileActivity.class,
                shadowOf(chapters).getNextStartedActivity()).setup().get();
        View screen = profile.getWindow().getDecorView();
        assertEquals("4 4 100 %", text(screen, R.id.practice_random_profile_total_count) + " "
                + text(screen, R.id.practice_random_profile_limit_count) + " " + text(screen, R.id.practice_random_profile_percent));
        profile.findViewById(R.id.practice_random_profile_ok).performClick(); // not dragged: the whole chapter
        Intent whole = shadowOf(profile).getNextStartedActivity();
        assertEquals(4, whole.getIntExtra("limit", -1));
        assertEquals(4, ((ViewPager) openPager(PracticeRandomQuestionActivity2.class, whole).findViewById(R.id.view_pager)).getAdapter().getCount());
        drag(profile, 3);
        assertEquals("3 75 %", text(screen, R.id.practice_random_profile_limit_count) + " " + text(screen, R.id.practice_random_profile_percent));
        profile.findViewById(R.id.practice_random_profile_ok).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra("limit", -1));

        PracticeRandomQuestionActivity2 random = openPager(PracticeRandomQuestionActivity2.class, intent);
        ViewPager pager = random.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        answer(page(pager, 0)); // shuffled: whichever question came first
        for (QuestionView kept : userData().loadQuestionWithPracticeRecord(LEAF_0102)) {
            assertEquals(-1, kept.getCorrect());
        }
        assertEquals(0, userData().loadMistakeCountGroupByTimes(COURSE).get(0).getCount());

        drag(profile, 0); // none chosen: an empty screen
        profile.findViewById(R.id.practice_random_profile_ok).performClick();
        PracticeRandomQuestionActivity2 none = Robolectric.buildActivity(PracticeRandomQuestionActivity2.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((ViewPager) none.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    /** the draw: as many as asked, at most the chapter's, each once, in a shuffled order */
    @Test
    public void randomDrawCountAndOrder() {
        MtService mt = new MtService(App.getCourseSQLiteOpenHelper(context, COURSE));
        assertEquals(2, ids(mt.getRandomQuestions(LEAF_0101, 2)).size());
        assertEquals("[3001, 3002, 3003, 3004]", sorted(ids(mt.getRandomQuestions(LEAF_0101, 9))));
        assertEquals(0, mt.getRandomQuestions(LEAF_0101, 0).size());
        List<Long> order = ids(mt.getRandomQuestions(LEAF_0101, 4));
        for (int i = 0; i < 100 && order.toString().equals("[3001, 3002, 3003, 3004]"); i++) {
            order = ids(mt.getRandomQuestions(LEAF_0101, 4));
        }
        assertNotEquals("[3001, 3002, 3003, 3004]", order.toString());
    }

    @Test
    public void recentPracticeOpensTheChaptersPractisedLately() throws Exception {
        ActivityController<RecentPracticeActivity> recent = Robolectric.buildActivity(RecentPracticeActivity.class).setup();
        assertEquals(View.VISIBLE, recent.get().findViewById(R.id.practice_textview_empty).getVisibility());

        ViewPager practised = PracticeQuestionTest.openChapter(0).get().findViewById(R.id.view_pager);
        option(page(practised, 0), "A").performClick();

        recent.pause().resume();
        ListView chapters = recent.get().findViewById(R.id.practice_chapter_listview);
        assertEquals("第一节 会计概念与目标 共4题", row(chapters, 0, NAME, COUNT));
        shadowOf(chapters).performItemClick(0);
        RecentPracticeQuestionActivity again = openPager(RecentPracticeQuestionActivity.class, shadowOf(recent.get()).getNextStartedActivity());
        ViewPager pager = again.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("A", text(page(pager, 0), R.id.question_answer_myanswer));
        assertEquals(View.VISIBLE, page(pager, 0).findViewById(R.id.question_answer_right).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** practises 0101: 3001 wrong twice, 3003 wrong once; opens the practice screen's card if asked */
    private static void practise0101(boolean card) throws Exception {
        ActivityController<PracticeQuestionActivity2> q = PracticeQuestionTest.openChapter(0);
        ViewPager pager = q.get().findViewById(R.id.view_pager);
        option(page(pager, 0), "B").performClick();
        option(page(pager, 0), "C").performClick();
        q.get().findViewById(R.id.toolbar_next_button).performClick();
        q.get().findViewById(R.id.toolbar_next_button).performClick();
        option(page(pager, 2), "对").performClick();
        if (card) {
            popup(q.get(), 2);
        }
        q.pause().stop().destroy();
    }

    private static <T extends Activity> T openPager(Class<T> type, Intent intent) throws Exception {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        final T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.waitFor(() -> ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount() > 0);
        return activity;
    }

    /** the tree screen started itself: it gets the intent as its single top instance does */
    private static void restart(ActivityController<? extends Activity> tree) {
        Intent intent = shadowOf(tree.get()).getNextStartedActivity();
        assertEquals(tree.get().getClass().getName(), intent.getComponent().getClassName());
        tree.pause().newIntent(intent).resume();
    }

    /** answers the page whatever its type */
    private static void answer(View page) {
        TextView filling = page.findViewById(R.id.filling_text_input);
        if (filling != null) {
            filling.setText("资产");
            page.findViewById(R.id.filling_text_submit).performClick();
        } else if (page.findViewById(R.id.single_choice_option_know) != null) {
            page.findViewById(R.id.single_choice_option_unknow).performClick();
        } else {
            option(page, "A").performClick();
            View submit = page.findViewById(R.id.multiple_choice_submit);
            if (submit != null) {
                submit.performClick();
            }
        }
        assertEquals(View.VISIBLE, page.findViewById(R.id.question_myanswer_layout).getVisibility());
    }

    private static void drag(PracticeRandomProfileActivity profile, int to) {
        SeekBar bar = profile.findViewById(R.id.practice_random_profile_seekbar);
        bar.setProgress(to);
        profile.onStopTrackingTouch(bar);
    }

    private static String timesRows(ListView times) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < times.getAdapter().getCount(); i++) {
            s.append(i == 0 ? "" : "|").append(row(times, i, R.id.fault_list_item_name, R.id.fault_list_item_count));
        }
        return s.toString();
    }

    private static String row(ListView list, int position, int nameId, int countId) {
        View row = list.getAdapter().getView(position, null, list);
        return text(row, nameId) + " " + text(row, countId);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<Long> ids(List<Question> questions) {
        List<Long> ids = new ArrayList<>();
        for (Question q : questions) {
            ids.add(q.getId());
        }
        return ids;
    }

    private static String sorted(List<Long> ids) {
        Collections.sort(ids);
        return ids.toString();
    }

    private UserDataService userData() {
        return new UserDataService(App.getUserSQLiteOpenHelper(context), new MtService(App.getCourseSQLiteOpenHelper(context, COURSE)));
    }

    private int color(int id) {
        return context.getResources().getColor(id);
    }
}
