package com.cylefen.meiti.ui.signup;

import android.app.Application;

import com.cylefen.meiti.App;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.ui.MainActivity;
import com.cylefen.meiti.ui.MeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.cylefen.meiti.ui.Taps.await;
import static com.cylefen.meiti.ui.Taps.click;
import static com.cylefen.meiti.ui.Taps.codeSentTo;
import static com.cylefen.meiti.ui.Taps.confirm;
import static com.cylefen.meiti.ui.Taps.newMobile;
import static com.cylefen.meiti.ui.Taps.open;
import static com.cylefen.meiti.ui.Taps.text;
import static com.cylefen.meiti.ui.Taps.toast;
import static com.cylefen.meiti.ui.Taps.type;
import static org.junit.Assert.assertEquals;

/** Signing up from the personal centre: mobile and SMS code, then nickname and password. */
@RunWith(MeitiTestRunner.class)
public class SignupActivityTest {

    private Application context;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        TestSupport.importBank(context);
    }

    @Test
    public void signsUpWithTheSmsCodeAndIsLoggedIn() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, R.id.main_my);
        confirm("该功能需要登录，是否现在登录？");
        MeActivity me = open(home, MeActivity.class);
        click(me, R.id.personal_center_register_button);
        SignupActivity signup = open(me, SignupActivity.class);

        type(signup, R.id.signup_mobile, "1234");
        click(signup, R.id.signup_getcode);
        toast("手机号格式不正确");
        String mobile = newMobile();
        type(signup, R.id.signup_mobile, mobile);
        click(signup, R.id.signup_getcode);
        String code = codeSentTo(mobile);
        type(signup, R.id.signup_code, "12345");
        click(signup, R.id.signup_next_btn);
        toast("验证码校验失败 验证码错误或已过期");
        type(signup, R.id.signup_code, code);
        click(signup, R.id.signup_next_btn);

        SignupMoreActivity more = await(signup, SignupMoreActivity.class);
        assertEquals(mobile, text(more, R.id.signup_mobile));
        click(more, R.id.signup_register_btn);
        toast("请填写昵称");
        type(more, R.id.signup_nickname, "新同学");
        type(more, R.id.signup_pwd, "secret1");
        type(more, R.id.signup_confirm_pwd, "secret2");
        click(more, R.id.signup_register_btn);
        toast("两次填写的密码不一致");
        type(more, R.id.signup_confirm_pwd, "secret1");
        click(more, R.id.signup_register_btn);

        await(more, MainActivity.class);
        User user = App.getLoginUser(context);
        assertEquals("新同学", user.getNickName());
        assertEquals(mobile, user.getMobile());
    }
}
