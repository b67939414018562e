package com.cylefen.meiti.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.ui.login.LoginActivity;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives the screens as a user does: taps, typing, and following each to the screen it opens. */
public final class Taps {

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** the screen this one started last, checked to be of that class */
    public static Intent next(Activity a, Class<?> cls) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertNotNull("no screen started by " + a.getClass().getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** follows to the screen this one started last, and starts it */
    public static <T extends Activity> T open(Activity a, Class<T> cls) {
        return Robolectric.buildActivity(cls, next(a, cls)).setup().get();
    }

    /** waits until the screen (after a server's answer) starts another */
    public static <T extends Activity> T await(final Activity a, Class<T> cls) throws Exception {
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return open(a, cls);
    }

    /** waits for the server's answer shown as this toast */
    public static void toast(final String text) throws Exception {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** waits for the dialog with this message, then presses its positive button */
    public static void confirm(final String message) throws Exception {
        TestSupport.waitFor(() -> dialog(message) != null);
        dialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                CharSequence shown = shadowOf((AlertDialog) d).getMessage();
                if (shown != null && message.equals(shown.toString())) {
                    return (AlertDialog) d;
                }
            }
        }
        return null;
    }

    /** a mobile number no account has yet */
    public static String newMobile() {
        return "139" + String.format("%08d", System.nanoTime() % 100000000L);
    }

    /** an account made on the server through its admin API, e.g. {"password":"secret1","mobile":...} */
    public static User account(String json) throws Exception {
        return new Gson().fromJson(TestSupport.server("admin/user", json), User.class);
    }

    /** waits for the verification code the server sends to that mobile or address */
    public static String codeSentTo(final String to) throws Exception {
        final String[] code = new String[1];
        TestSupport.waitFor(() -> (code[0] = new JSONObject(TestSupport.server("admin/code?to=" + to, null))
                .optString("code", null)) != null);
        return code[0];
    }

    /** home (with a course), personal centre through the login gate, then its login button */
    public static LoginActivity loginFromHome() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, R.id.main_my);
        confirm("该功能需要登录，是否现在登录？");
        MeActivity me = open(home, MeActivity.class);
        click(me, R.id.personal_center_login_button);
        return open(me, LoginActivity.class);
    }

    private Taps() {
    }
}
