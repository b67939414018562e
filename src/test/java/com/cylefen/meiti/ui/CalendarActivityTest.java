package com.cylefen.meiti.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylefen.meiti.App;

import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A day after today chosen in the calendar is returned as the exam date; today is not selectable. */
@RunWith(MeitiTestRunner.class)
public class CalendarActivityTest {

    @Test
    public void aLaterDayIsReturnedButTodayIsRefused() throws Exception {
        TestSupport.resetSingletons();
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class, new Intent()).setup().get();
        CalendarPickerView picker = activity.findViewById(R.id.calendar_view);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);

        ShadowToast.reset();
        clickDay(picker, day.getTime());
        assertFalse(activity.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());

        day.add(Calendar.DAY_OF_MONTH, 1);
        clickDay(picker, day.getTime());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(day.getTimeInMillis(), shadowOf(activity).getResultIntent().getLongExtra("select", -1));
    }

    @Test
    public void theMeScreenCountsDownToTheCurrentCoursesExamDate() throws Exception {
        TestSupport.resetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        App.saveCurrentCourse(context, TestSupport.COURSE, "初级会计实务");
        App.saveOrUpdateDeadLine(context, TestSupport.COURSE, System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
        ActivityController<MeActivity> me = Robolectric.buildActivity(MeActivity.class).setup();
        TextView countdown = me.get().findViewById(R.id.personal_center_count_down);
        assertEquals("还有3天", countdown.getText().toString());

        App.saveCurrentCourse(context, 202, "另一科目"); // no exam date chosen for it
        me.pause().resume();
        assertEquals("", countdown.getText().toString());
    }

    /** taps the day's cell, as a finger would, in the month that shows it */
    private static void clickDay(CalendarPickerView picker, Date date) throws Exception {
        for (int month = 0; month < picker.getAdapter().getCount(); month++) {
            View cell = find(picker.getAdapter().getView(month, null, picker), date);
            if (cell != null) {
                cell.performClick();
                return;
            }
        }
        throw new AssertionError("no cell for " + date);
    }

    private static View find(View view, Date date) throws Exception {
        Object tag = view.getTag();
        if (tag != null && tag.getClass().getSimpleName().equals("MonthCellDescriptor")) {
            Method m = tag.getClass().getMethod("getDate");
            m.setAccessible(true);
            Method current = tag.getClass().getMethod("isCurrentMonth");
            current.setAccessible(true);
            return date.equals(m.invoke(tag)) && (Boolean) current.invoke(tag) ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), date);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
