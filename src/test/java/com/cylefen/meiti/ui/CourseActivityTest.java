package com.cylefen.meiti.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.CourseSwitchPersistent;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.model.Course;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.cylefen.meiti.ui.Taps.click;
import static com.cylefen.meiti.ui.Taps.next;
import static com.cylefen.meiti.ui.Taps.open;
import static com.cylefen.meiti.ui.Taps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing a course: category, sub-category, course, its download; and the list of my courses. */
@RunWith(MeitiTestRunner.class)
public class CourseActivityTest {

    private Application context;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    /** waits for the list of a screen to load from the server and taps the row showing that name */
    private static void pick(Activity screen, String name) throws Exception {
        final ListView list = screen.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals(name, row.getText().toString());
        shadowOf(list).performItemClick(0);
    }

    @Test
    public void choosesACourseDownloadsItAndTheHomeScreenShowsItsName() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        CourseActivity courses = open(home.get(), CourseActivity.class);
        click(courses, R.id.action_btn);
        CategorySelectActivity categories = open(courses, CategorySelectActivity.class);
        pick(categories, "财会类");
        CategorySubSelectActivity subCategories = open(categories, CategorySubSelectActivity.class);
        pick(subCategories, "初级会计职称");
        CourseSelectActivity select = open(subCategories, CourseSelectActivity.class);
        pick(select, "初级会计实务");

        Intent download = next(select, CourseDownloadActivity2.class);
        final CourseDownloadActivity2 downloading = Robolectric.buildActivity(CourseDownloadActivity2.class, download).setup().get();
        TestSupport.waitFor(() -> downloading.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(downloading).getResultCode());
        shadowOf(select).receiveResult(download, Activity.RESULT_OK, shadowOf(downloading).getResultIntent());

        next(select, MainActivity.class);
        home.pause().resume();
        assertEquals("初级会计实务", text(home.get(), R.id.title_tv));
        assertEquals("初级会计实务", CourseSwitchPersistent.getCourses(context, -1).get(0).getName());
    }

    @Test
    public void theCourseListKeepsMyCoursesSwitchesBetweenThemAndRemovesOne() throws Exception {
        TestSupport.importBank(context);
        CourseSwitchPersistent.appendCourse(context, App.getCurrentCourse(context), -1);
        Course other = new Course();
        other.setId(102);
        other.setName("中级会计实务");
        CourseSwitchPersistent.appendCourse(context, other, -1);
        App.appendDownloadCourse(context, 102, 1);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, R.id.title_tv);
        CourseActivity courses = open(home, CourseActivity.class);
        ListView list = courses.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        next(courses, MainActivity.class);
        assertTrue(courses.isFinishing());
        assertEquals("中级会计实务", App.getCurrentCourse(context).getName());

        courses = Robolectric.buildActivity(CourseActivity.class).setup().get();
        list = courses.findViewById(R.id.list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_del).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(102, CourseSwitchPersistent.getCourses(context, -1).get(0).getId());
    }
}
