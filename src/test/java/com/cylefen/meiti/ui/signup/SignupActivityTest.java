package com.cylefen.meiti.ui.signup;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.ShadowFileImageDecoder;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.ui.MainActivity;
import com.cylefen.meiti.ui.MeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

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
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Signing up from the personal centre: mobile and SMS code, then nickname and password. */
@RunWith(MeitiTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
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

        // an avatar from the gallery, while the system recreates the screen
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(more, R.id.signup_head_upload_layout);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(more).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, shadowOf(more).getNextStartedActivity().getAction());
        Bundle state = new Bundle();
        more.onSaveInstanceState(state);
        more = Robolectric.buildActivity(SignupMoreActivity.class, more.getIntent()).create(state).start().resume().get();
        File photo = new File(context.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        more.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertNotNull(((ImageView) more.findViewById(R.id.wechat_head)).getDrawable());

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
