package com.cylefen.meiti.ui;

import android.app.Application;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exam guide, the outline tree level by level down to a leaf's page. */
@RunWith(MeitiTestRunner.class)
public class TipsActivityTest {

    @Test
    public void outlineOpensLevelByLevelAndALeafShowsItsPage() throws Exception {
        TestSupport.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.importBank(app);
        TestSupport.activate(app, TestSupport.login(app).getId());

        TipsActivity tips = Robolectric.buildActivity(TipsActivity.class).setup().get();
        ListView list = tips.findViewById(R.id.listview);
        assertEquals(2, list.getCount()); // the list's header and the top level
        assertEquals("考试大纲", row(list, 1));
        list.performItemClick(null, 1, 1);
        assertEquals("第一章 会计概述", row(list, 1));
        list.performItemClick(null, 1, 1);

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(tips).getNextStartedActivity()).setup().get();
        assertEquals("第一章 会计概述", ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
        String html = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("掌握会计的概念、职能与目标"));
    }

    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tips_name)).getText().toString();
    }
}
