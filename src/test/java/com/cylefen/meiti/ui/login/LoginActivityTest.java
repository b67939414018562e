package com.cylefen.meiti.ui.login;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.ui.CourseActivity;
import com.cylefen.meiti.ui.MainActivity;
import com.cylefen.meiti.ui.MeActivity;
import com.cylefen.meiti.ui.UserEditActivity;
import com.umeng.socialize.UMShareAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

import static com.cylefen.meiti.ui.Taps.account;
import static com.cylefen.meiti.ui.Taps.await;
import static com.cylefen.meiti.ui.Taps.click;
import static com.cylefen.meiti.ui.Taps.codeSentTo;
import static com.cylefen.meiti.ui.Taps.confirm;
import static com.cylefen.meiti.ui.Taps.loginFromHome;
import static com.cylefen.meiti.ui.Taps.newMobile;
import static com.cylefen.meiti.ui.Taps.next;
import static com.cylefen.meiti.ui.Taps.open;
import static com.cylefen.meiti.ui.Taps.text;
import static com.cylefen.meiti.ui.Taps.toast;
import static com.cylefen.meiti.ui.Taps.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Logging in and out, a first login's purchases, a forgotten password (SMS, e-mail), and WeChat login. */
@RunWith(MeitiTestRunner.class)
public class LoginActivityTest {

    private Application context;
    private String mobile;
    private User user;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        TestSupport.importBank(context);
        mobile = newMobile();
        user = account("{\"password\":\"secret1\",\"mobile\":\"" + mobile + "\",\"email\":\"u" + mobile
                + "@example.com\",\"name\":\"u" + mobile + "\",\"nickname\":\"小刘\"}");
    }

    @After
    public void tearDown() {
        UMShareAPI.setAccount(null);
    }

    /** logs in on that screen, and the home screen opens for the user */
    private MainActivity logIn(LoginActivity login, String authkey, String password) throws Exception {
        type(login, R.id.login_auth, authkey);
        type(login, R.id.login_pwd, password);
        click(login, R.id.login_login);
        MainActivity home = await(login, MainActivity.class);
        assertEquals(user.getId(), App.getLoginUser(context).getId());
        return home;
    }

    @Test
    public void logsInShowingTheUserInThePersonalCentreThenLogsOut() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, R.id.main_my);
        confirm("该功能需要登录，是否现在登录？");
        ActivityController<MeActivity> me = Robolectric.buildActivity(MeActivity.class, next(home, MeActivity.class)).setup();
        click(me.get(), R.id.personal_center_login_button);
        Intent intent = next(me.get(), LoginActivity.class);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        click(login, R.id.login_login);
        toast("请输入账号");
        type(login, R.id.login_auth, "u" + mobile);
        click(login, R.id.login_login);
        toast("请输入密码");
        type(login, R.id.login_pwd, "secret2");
        click(login, R.id.login_login);
        toast("登录失败 密码错误");
        type(login, R.id.login_pwd, "secret1");
        click(login, R.id.login_login);
        TestSupport.waitFor(() -> login.isFinishing());

        shadowOf(me.get()).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        me.pause().resume();
        assertEquals("小刘", text(me.get(), R.id.personal_center_name));
        assertEquals(View.GONE, me.get().findViewById(R.id.personal_center_login_layout).getVisibility());

        click(me.get(), R.id.personal_center_name_layout);
        UserEditActivity edit = open(me.get(), UserEditActivity.class);
        click(edit, R.id.user_edit_logout_button);
        assertEquals("normal_mode", next(edit, LoginActivity.class).getStringExtra("boot_mode"));
        assertEquals(-1, App.getLoginUser(context).getId());
    }

    @Test
    public void aFirstLoginOffersThePurchasedCoursesForRecovery() throws Exception {
        TestSupport.server("admin/order", "{\"user\":" + user.getId() + ",\"course\":" + TestSupport.COURSE + "}");
        Intent intent = new Intent(context, LoginActivity.class).putExtra("boot_mode", "normal_mode");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        MainActivity home = logIn(login, mobile, "secret1");
        confirm("检测到您已购买的科目，是否恢复？");
        assertEquals("美题", text(home, R.id.title_tv));
        ListView list = open(home, CourseActivity.class).findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("初级会计实务", ((Course) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void resetsAForgottenPasswordWithAnSmsCode() throws Exception {
        LoginActivity login = loginFromHome();
        click(login, R.id.login_forgot_pwd);
        ForgotPwdQuickActivity forgot = open(login, ForgotPwdQuickActivity.class);
        type(forgot, R.id.forgot_pwd_mobile, mobile);
        click(forgot, R.id.forgot_pwd_get_code);
        type(forgot, R.id.forgot_pwd_code, codeSentTo(mobile));
        type(forgot, R.id.forgot_pwd_new, "secret9");
        type(forgot, R.id.forgot_pwd_new_confirm, "secret8");
        click(forgot, R.id.forgot_pwd_reset);
        toast("两次输入的密码不一致");
        type(forgot, R.id.forgot_pwd_new_confirm, "secret9");
        click(forgot, R.id.forgot_pwd_reset);
        toast("密码重置成功");
        logIn(open(forgot, LoginActivity.class), mobile, "secret9");
    }

    @Test
    public void aRefusedCodeRequestEndsTheCountdown() throws Exception {
        LoginActivity login = loginFromHome();
        click(login, R.id.login_forgot_pwd);
        final ForgotPwdQuickActivity forgot = open(login, ForgotPwdQuickActivity.class);
        type(forgot, R.id.forgot_pwd_mobile, newMobile()); // no account has it: the server refuses
        // the refusal arrives just as the countdown's first second ends: its post reads the clock after the second
        synchronized (ShadowPausedSystemClock.class) {
            click(forgot, R.id.forgot_pwd_get_code);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        Thread.sleep(1000);
        TestSupport.waitFor(() -> forgot.findViewById(R.id.forgot_pwd_get_code).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, forgot.findViewById(R.id.forgot_pwd_countdown).getVisibility());
    }

    @Test
    public void resetsAForgottenPasswordWithAnEmailedCode() throws Exception {
        LoginActivity login = loginFromHome();
        click(login, R.id.login_forgot_pwd);
        ForgotPwdQuickActivity quick = open(login, ForgotPwdQuickActivity.class);
        click(quick, R.id.action_btn);
        ForgotPwdOneActivity one = open(quick, ForgotPwdOneActivity.class);
        type(one, R.id.forgot_pwd_email, "u" + mobile);
        click(one, R.id.forgot_pwd_send);
        toast("邮箱格式不正确");
        type(one, R.id.forgot_pwd_email, "u" + mobile + "@example.com");
        click(one, R.id.forgot_pwd_send);
        ForgotPwdTwoActivity two = await(one, ForgotPwdTwoActivity.class);
        type(two, R.id.forgot_pwd_code, "12345");
        type(two, R.id.forgot_pwd_new, "secret9");
        type(two, R.id.forgot_pwd_new_confirm, "secret9");
        click(two, R.id.forgot_pwd_reset);
        toast("密码重置失败");
        type(two, R.id.forgot_pwd_code, codeSentTo("u" + mobile + "@example.com"));
        click(two, R.id.forgot_pwd_reset);
        toast("密码重置成功");
        logIn(open(two, LoginActivity.class), "u" + mobile + "@example.com", "secret9");
    }

    /** the sign-in stand-in answers with a new WeChat account; the WeChat button is tapped */
    private LoginWeChatMainActivity weChat(LoginActivity login) throws Exception {
        UMShareAPI.setAccount(Collections.singletonMap("unionid", "wx" + System.nanoTime()));
        click(login, R.id.third_party_login_weixin);
        return await(login, LoginWeChatMainActivity.class);
    }

    @Test
    public void aNewWeChatAccountBindsToAnExistingUser() throws Exception {
        LoginWeChatMainActivity main = weChat(loginFromHome());
        click(main, R.id.bind_account);
        LoginWeChatBindAccountActivity bind = open(main, LoginWeChatBindAccountActivity.class);
        click(bind, R.id.login_and_bind);
        toast("请输入账号");
        type(bind, R.id.bind_auth, mobile);
        type(bind, R.id.bind_pwd, "secret1");
        click(bind, R.id.login_and_bind);
        await(bind, MainActivity.class);
        assertEquals(user.getId(), App.getLoginUser(context).getId());

        App.removeLoginUser(context); // the next WeChat login goes straight in
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(again, R.id.third_party_login_weixin);
        await(again, MainActivity.class);
        assertEquals(user.getId(), App.getLoginUser(context).getId());
        assertEquals(App.getLoginUser(context).getUserToken(), TokenPersistent.getToken(context)); // the new session's token
    }

    @Test
    public void aNewWeChatAccountRegistersANewUser() throws Exception {
        LoginWeChatMainActivity main = weChat(loginFromHome());
        click(main, R.id.create_account);
        LoginWeChatNewAccountActivity register = open(main, LoginWeChatNewAccountActivity.class);
        type(register, R.id.register_mobile, mobile.substring(1));
        click(register, R.id.login_wechat_register_get_code);
        toast("手机号格式不正确");
        String other = newMobile();
        type(register, R.id.register_mobile, other);
        click(register, R.id.login_wechat_register_get_code);
        type(register, R.id.register_code, codeSentTo(other));
        click(register, R.id.register_next_btn);

        LoginWeChatNewAccountMoreActivity more = await(register, LoginWeChatNewAccountMoreActivity.class);
        type(more, R.id.register_nickname, "微信小李");
        type(more, R.id.register_pwd, "secret1");
        type(more, R.id.register_confirm_pwd, "secret1");
        click(more, R.id.register_and_bind_btn);
        await(more, MainActivity.class);
        assertEquals(other, App.getLoginUser(context).getMobile());
        assertEquals("微信小李", App.getLoginUser(context).getNickName());
    }
}
