package com.cylefen.meiti.ui;

import android.content.Context;
import android.widget.EditText;

import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** App feedback: it needs a logged-in user and some content, and then reaches the server. */
@RunWith(MeitiTestRunner.class)
public class AppFeedbackActivityTest {

    private Context context;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loggedInFeedbackReachesTheServerButEmptyContentIsRefused() throws Exception {
        User user = TestSupport.login(context);
        final AppFeedbackActivity activity = Robolectric.buildActivity(AppFeedbackActivity.class).setup().get();

        activity.findViewById(R.id.app_feedback_submit).performClick();
        assertEquals(context.getString(R.string.app_feedback_require_content), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.app_feedback_content)).setText("希望增加夜间模式 ");
        ((EditText) activity.findViewById(R.id.app_feedback_contact)).setText("xm@example.com");
        activity.findViewById(R.id.app_feedback_submit).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(context.getString(R.string.app_feedback_tip_success), ShadowToast.getTextOfLatestToast());

        JSONArray all = new JSONObject(TestSupport.server("admin/feedback", null)).getJSONArray("app");
        JSONObject sent = all.getJSONObject(all.length() - 1);
        assertEquals(user.getId(), sent.getLong("user"));
        assertEquals("希望增加夜间模式", sent.getString("content"));
        assertEquals("xm@example.com", sent.getString("email"));
    }

    @Test
    public void aUserNotLoggedInIsToldSo() {
        AppFeedbackActivity activity = Robolectric.buildActivity(AppFeedbackActivity.class).setup().get();
        assertEquals(context.getString(R.string.app_feedback_require_login), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
