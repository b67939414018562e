package com.cylefen.meiti;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: the launcher screen named by the manifest, under Robolectric, against
 * the server at -Dmeiti.server (not a test: run it by name, see README), and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MeitiLauncher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(screen, launch).setup().get();
        for (int i = 0; i < 30; i++) { // the server's answers arrive on the main looper
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("美题 on " + App.API_URI + ": " + screen.getSimpleName());
        System.out.println("  title: " + ((TextView) home.findViewById(R.id.title_tv)).getText());
        StringBuilder buttons = new StringBuilder();
        print(home.getWindow().getDecorView(), buttons);
        System.out.println("  buttons:" + buttons);
        Intent next = shadowOf(home).peekNextStartedActivity();
        System.out.println("  opens: " + (next == null ? "-" : next.getComponent().getShortClassName()));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            System.out.println("  dialog: " + shadowOf(d).getTitle());
        }
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            out.append(" [").append(((Button) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
