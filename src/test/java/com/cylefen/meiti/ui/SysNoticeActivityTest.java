package com.cylefen.meiti.ui;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.util.DateUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server's notices (nine, eight a page) load a page at a time; refresh starts again from the first. */
@RunWith(MeitiTestRunner.class)
public class SysNoticeActivityTest {

    @Test
    public void firstPageLoadsMoreOnLoadMoreAndRefreshReloads() throws Exception {
        TestSupport.resetSingletons();
        SysNoticeActivity activity = Robolectric.buildActivity(SysNoticeActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.list);
        SmartRefreshLayout layout = activity.findViewById(R.id.refresh_layout);
        waitForCount(list, 8);
        assertEquals("题库更新通知", text(list, 0, R.id.notice_title));
        assertEquals(DateUtils.dfFull.format(new Date(1704153600000L)), text(list, 0, R.id.notice_time));

        assertTrue(layout.autoLoadmore());
        waitForCount(list, 9);
        assertEquals("考试报名提醒", text(list, 8, R.id.notice_title));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(layout.autoLoadmore()); // finds all loaded: no more load-more after it
        assertFalse(layout.autoLoadmore());
        assertEquals(9, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(layout.autoRefresh());
        waitForCount(list, 8);
        assertEquals("题库更新通知", text(list, 0, R.id.notice_title));
    }

    private static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void waitForCount(final ListView list, final int count) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        });
    }
}
