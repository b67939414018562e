package com.cylefen.meiti.ui;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.cylefen.meiti.ui.Taps.click;
import static com.cylefen.meiti.ui.Taps.confirm;
import static com.cylefen.meiti.ui.Taps.next;
import static com.cylefen.meiti.ui.Taps.text;
import static com.cylefen.meiti.ui.Taps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The home screen: where the app starts, and the gates before its jobs (course, then login, then activation). */
@RunWith(MeitiTestRunner.class)
public class MainActivityTest {

    private Context context;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startsOnTheHomeScreenAndWithoutACourseOpensTheCourseList() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("美题", text(main, R.id.title_tv));
        next(main, CourseActivity.class);

        click(main, R.id.main_my);
        next(main, CourseActivity.class);
    }

    @Test
    public void gatesHoldInOrderCourseThenLoginThenActivation() throws Exception {
        TestSupport.importBank(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("初级会计实务", text(main, R.id.title_tv));

        click(main, R.id.main_practise);
        next(main, PracticeActivity.class);
        click(main, R.id.main_memo);
        confirm("该功能需要登录，是否现在登录？");
        next(main, MeActivity.class);

        User user = TestSupport.login(context);
        click(main, R.id.main_note);
        next(main, MyNoteActivity2.class);
        click(main, R.id.main_memo);
        confirm("当前科目尚未激活，是否现在激活？");
        next(main, CourseActivateOrBuyActivity.class);

        TestSupport.activate(context, user.getId());
        click(main, R.id.main_memo);
        next(main, MemoActivity.class);
    }

    @Test
    public void backTwiceWithinASecondLeaves() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        toast("再按一次退出美题");
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
