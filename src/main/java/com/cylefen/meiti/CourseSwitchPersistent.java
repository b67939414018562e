package com.cylefen.meiti;

import android.content.Context;

import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.model.PurchasedCourse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps, per user, the courses shown in the course switcher.
 */
public class CourseSwitchPersistent {

    private static final String PREFS = "meiti_courses";

    public static List<Course> getCourses(Context context, long user) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("courses_" + user, null);
        List<Course> courses = new Gson().fromJson(json, new TypeToken<List<Course>>() {
        }.getType());
        return courses == null ? new ArrayList<Course>() : courses;
    }

    public static void initWithCourses(Context context, List<Course> courses, long user) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("courses_" + user, new Gson().toJson(courses)).apply();
    }

    public static void initWithPurchasedCourses(Context context, List<PurchasedCourse> purchasedCourses, long user) {
        List<Course> courses = new ArrayList<>();
        for (PurchasedCourse pc : purchasedCourses) {
            Course course = new Course();
            course.setId(pc.getCourse());
            course.setName(pc.getName());
            courses.add(course);
        }
        initWithCourses(context, courses, user);
    }

    public static void appendCourse(Context context, Course course, long user) {
        List<Course> courses = getCourses(context, user);
        for (Course c : courses) {
            if (c.getId() == course.getId()) {
                return;
            }
        }
        courses.add(course);
        initWithCourses(context, courses, user);
    }

    public static void removeCourse(Context context, long courseId, long user) {
        List<Course> courses = getCourses(context, user);
        List<Course> kept = new ArrayList<>();
        for (Course c : courses) {
            if (c.getId() != courseId) {
                kept.add(c);
            }
        }
        initWithCourses(context, kept, user);
    }
}
