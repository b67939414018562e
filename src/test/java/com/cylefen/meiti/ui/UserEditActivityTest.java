package com.cylefen.meiti.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.ShadowFileImageDecoder;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.ui.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.cylefen.meiti.ui.Taps.await;
import static com.cylefen.meiti.ui.Taps.click;
import static com.cylefen.meiti.ui.Taps.confirm;
import static com.cylefen.meiti.ui.Taps.newMobile;
import static com.cylefen.meiti.ui.Taps.next;
import static com.cylefen.meiti.ui.Taps.open;
import static com.cylefen.meiti.ui.Taps.text;
import static com.cylefen.meiti.ui.Taps.toast;
import static com.cylefen.meiti.ui.Taps.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Editing the profile from the personal centre: nickname, mobile, avatar and password. */
@RunWith(MeitiTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class UserEditActivityTest {

    private Application context;
    private User user;
    private UserEditActivity edit;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        TestSupport.importBank(context);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        user = TestSupport.login(context);
        click(home, R.id.main_my);
        MeActivity me = open(home, MeActivity.class);
        click(me, R.id.personal_center_name_layout);
        edit = open(me, UserEditActivity.class);
    }

    /** the screen's tap guard lets one tap a second through */
    private static void later() throws InterruptedException {
        Thread.sleep(1100);
    }

    private void back(Intent started, Activity screen) {
        shadowOf(edit).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void editsNicknameMobileAndAvatar() throws Exception {
        click(edit, R.id.user_edit_nickname_layout);
        Intent started = next(edit, UserEditNickNameActivity.class);
        UserEditNickNameActivity nickname = Robolectric.buildActivity(UserEditNickNameActivity.class, started).setup().get();
        assertEquals("小明", text(nickname, R.id.user_edit_nickname));
        type(nickname, R.id.user_edit_nickname, "");
        click(nickname, R.id.edit_nickname_submit_button);
        toast("请输入昵称");
        type(nickname, R.id.user_edit_nickname, "小明同学");
        later();
        click(nickname, R.id.edit_nickname_submit_button);
        toast("昵称修改成功");
        back(started, nickname);
        assertEquals("小明同学", text(edit, R.id.user_edit_nickname));

        assertEquals("未绑定手机", text(edit, R.id.user_edit_mobile));
        click(edit, R.id.user_edit_mobile_layout);
        started = next(edit, UserEditMobileActivity.class);
        UserEditMobileActivity mobile = Robolectric.buildActivity(UserEditMobileActivity.class, started).setup().get();
        String number = newMobile();
        type(mobile, R.id.edit_mobile_mobile, number);
        click(mobile, R.id.edit_mobile_submit_button);
        confirm("手机号绑定后不能修改，确定绑定吗？");
        toast("手机绑定成功");
        back(started, mobile);
        assertEquals(number, text(edit, R.id.user_edit_mobile));

        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(edit, R.id.user_edit_head_layout);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_gallery).performClick();
        started = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, started.getAction());
        File photo = new File(context.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(edit).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        TestSupport.waitFor(() -> App.getLoginUser(context).getHeadImg() != null);

        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        assertEquals("小明同学", text(me, R.id.personal_center_name));
        final ImageView shown = me.findViewById(R.id.personal_center_head);
        TestSupport.waitFor(() -> shown.getDrawable() != null);
    }

    @Test
    public void changesThePasswordThenLogsInAgain() throws Exception {
        click(edit, R.id.user_edit_pwd_layout);
        UserEditPwdActivity pwd = open(edit, UserEditPwdActivity.class);
        type(pwd, R.id.edit_pwd_old, "secret1");
        type(pwd, R.id.edit_pwd_new, "secret2");
        type(pwd, R.id.edit_pwd_confirm, "secret3");
        click(pwd, R.id.edit_pwd_submit_button);
        toast("两次输入的新密码不一致");
        type(pwd, R.id.edit_pwd_confirm, "secret2");
        later();
        click(pwd, R.id.edit_pwd_submit_button);
        toast("密码修改成功");

        LoginActivity login = open(pwd, LoginActivity.class);
        assertEquals(-1, App.getLoginUser(context).getId());
        type(login, R.id.login_auth, user.getName());
        type(login, R.id.login_pwd, "secret2");
        click(login, R.id.login_login);
        await(login, MainActivity.class);
        assertEquals(user.getId(), App.getLoginUser(context).getId());
    }
}
