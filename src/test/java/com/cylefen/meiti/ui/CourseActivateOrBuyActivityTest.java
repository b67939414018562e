package com.cylefen.meiti.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.cylefen.meiti.App;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.cylefen.meiti.ui.Taps.click;
import static com.cylefen.meiti.ui.Taps.next;
import static com.cylefen.meiti.ui.Taps.open;
import static com.cylefen.meiti.ui.Taps.text;
import static com.cylefen.meiti.ui.Taps.toast;
import static com.cylefen.meiti.ui.Taps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activating the current course with a code, or buying it, from the home screen. */
@RunWith(MeitiTestRunner.class)
public class CourseActivateOrBuyActivityTest {

    private Application context;
    private User user;
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        TestSupport.importBank(context);
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        user = TestSupport.login(context); // in the personal centre, as the home screen stays open
    }

    @After
    public void tearDown() {
        PayTask.setPaid(false);
    }

    private boolean active() {
        return new UserDataService(App.getUserSQLiteOpenHelper(context), new MtService(App.getCourseSQLiteOpenHelper(context, TestSupport.COURSE)))
                .isActiveCourse(user.getId(), TestSupport.COURSE);
    }

    private CourseActivateOrBuyActivity openFromHome() {
        click(home, R.id.main_activation);
        CourseActivateOrBuyActivity screen = open(home, CourseActivateOrBuyActivity.class);
        assertEquals("初级会计实务", text(screen, R.id.course_name));
        return screen;
    }

    @Test
    public void aWrongCodeIsRefusedWithTheServersMessage() throws Exception {
        CourseActivateOrBuyActivity screen = openFromHome();
        click(screen, R.id.activate_btn);
        toast("请输入激活码");

        type(screen, R.id.activate_code, "MT2018-ABCD-1234");
        click(screen, R.id.activate_btn);
        toast("激活失败 激活码无效");
        assertFalse(active());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void buyingCreatesAnOrderAndOpensItsPaymentWhichStaysUnpaid() throws Exception {
        final CourseActivateOrBuyActivity screen = openFromHome();
        click(screen, R.id.buy_btn);
        TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent payment = next(screen, CourseBuyConfirmActivity.class);
        final CourseBuyConfirmActivity confirm = Robolectric.buildActivity(CourseBuyConfirmActivity.class, payment).setup().get();
        TestSupport.waitFor(() -> text(confirm, R.id.total_price_text_view).length() > 0);
        assertEquals("初级会计实务", text(confirm, R.id.course_name_text_view));
        assertEquals("￥98.00", text(confirm, R.id.total_price_text_view));

        click(confirm, R.id.pay_button);
        toast("支付已取消");
        assertFalse(confirm.isFinishing());
        assertFalse(active());

        // behind the check: the test's own call makes the billing stand-in pay
        PayTask.setPaid(true);
        click(confirm, R.id.pay_button);
        TestSupport.waitFor(() -> confirm.isFinishing());
        shadowOf(screen).receiveResult(payment, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertTrue(active());
        assertTrue(screen.isFinishing());
    }
}
