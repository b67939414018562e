package com.cylefen.meiti.ui;

import android.os.Looper;
import android.widget.TextView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About: the version is shown; tapping it the counted number of times turns develop mode on, and again off. */
@RunWith(MeitiTestRunner.class)
@Config(instrumentedPackages = "com.cylefen.meiti.ui.listener") // its one-tap-a-second check reads the looper's clock
public class AboutActivityTest {

    @Test
    public void tappingTheVersionElevenTimesTogglesDevelopMode() {
        TestSupport.resetSingletons();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = activity.findViewById(R.id.version);
        assertEquals("1.0", version.getText().toString());

        tap(version, 10);
        assertFalse(App.isDevelop(activity));
        tap(version, 1);
        assertTrue(App.isDevelop(activity));
        assertEquals("开发模式已开启", ShadowToast.getTextOfLatestToast());

        tap(version, 11);
        assertFalse(App.isDevelop(activity));
        assertEquals("开发模式已关闭", ShadowToast.getTextOfLatestToast());
    }

    private static void tap(TextView view, int times) {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
            view.performClick();
        }
    }
}
