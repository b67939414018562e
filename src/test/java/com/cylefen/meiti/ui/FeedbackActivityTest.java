package com.cylefen.meiti.ui;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reporting an error in a question. */
@RunWith(MeitiTestRunner.class)
public class FeedbackActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.importBank(RuntimeEnvironment.getApplication());
    }

    @Test
    public void anErrorReportReachesTheServer() throws Exception {
        PracticeQuestionActivity2 q = PracticeQuestionTest.openChapter(0).get();
        PracticeQuestionTest.popup(q, 0);
        Intent intent = shadowOf(q).getNextStartedActivity();
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        EditText input = screen.findViewById(R.id.feedback_input);
        RadioButton answer = screen.findViewById(R.id.feedback_answer);

        input.setText("   ");
        screen.findViewById(R.id.action_btn).performClick();
        assertEquals("请输入反馈信息！", ShadowToast.getTextOfLatestToast());
        input.setText("选项B有错别字");
        screen.findViewById(R.id.action_btn).performClick();
        assertEquals("请选择反馈类型！", ShadowToast.getTextOfLatestToast());

        answer.performClick();
        screen.findViewById(R.id.action_btn).performClick();
        TestSupport.waitFor(() -> "反馈成功".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject report = null;
        for (JsonElement f : JsonParser.parseString(TestSupport.server("admin/feedback", null)).getAsJsonObject().getAsJsonArray("question")) {
            report = "选项B有错别字".equals(f.getAsJsonObject().get("content").getAsString()) ? f.getAsJsonObject() : report;
        }
        assertEquals(3001, report.get("question").getAsLong());
        assertEquals(0, report.get("type").getAsInt()); // 答案有误
        assertEquals("", input.getText().toString()); // the form is cleared for the next report
        assertFalse(answer.isChecked() || ((RadioButton) screen.findViewById(R.id.feedback_title)).isChecked());
    }

    @Test
    public void withoutAQuestionTheScreenCloses() {
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals("请选择一个题目进行反馈", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
