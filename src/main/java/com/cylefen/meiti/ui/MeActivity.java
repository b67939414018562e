/*
 * Personal-center screen that switches between a logged-out layout (login and register buttons)
 * and a logged-in layout (the user's name, avatar and order entry). onCreate binds the views and
 * routes every clickable one to the single onClick dispatcher. Each onResume reloads the login
 * user and the current course from App and redraws the header and the exam countdown, so changes
 * made on other screens show up on return. The calendar and login screens are started for a
 * result. onActivityResult applies their answers, storing a picked deadline through App and
 * refreshing the countdown text.
 */
package com.cylefen.meiti.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.ui.login.LoginActivity;
import com.cylefen.meiti.ui.signup.SignupActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Calendar;
import java.util.Date;

public class MeActivity extends BaseActivity implements View.OnClickListener
{
    private RelativeLayout mLoginLayout;

    private View mLoginButton;

    private View mRegisterButton;

    private RelativeLayout mLoginUserNameLayout;

    private TextView mLoginUserName;

    private ImageView mUserHead;

    /**
     * Shows the label built by setCountdown, or empty text when there is no current course or no
     * stored deadline.
     */
    private TextView mCountdown;

    private RelativeLayout mRecentLayout;

    private RelativeLayout mCountdownLayout;

    private RelativeLayout mCourseLayout;

    /**
     * Visible only while a user is logged in; needLogin and loginDone toggle it together with the
     * name row.
     */
    private RelativeLayout mOrderLayout;

    private RelativeLayout mNoticeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity);

        setHeadTitle(R.string.personal_center_title);

        mLoginLayout = (RelativeLayout) findViewById(R.id.personal_center_login_layout);

        // Every button and row wired below uses this activity as its listener, and onClick tells
        // them apart by comparing view references.
        mLoginButton = findViewById(R.id.personal_center_login_button);
        mLoginButton.setOnClickListener(this);

        mRegisterButton = findViewById(R.id.personal_center_register_button);
        mRegisterButton.setOnClickListener(this);

        mLoginUserNameLayout = (RelativeLayout) findViewById(R.id.personal_center_name_layout);
        mLoginUserNameLayout.setOnClickListener(this);

        mRecentLayout = (RelativeLayout) findViewById(R.id.personal_center_recent_layout);
        mRecentLayout.setOnClickListener(this);

        mCountdownLayout = (RelativeLayout) findViewById(R.id.personal_center_count_down_layout);
        mCountdownLayout.setOnClickListener(this);

        mCourseLayout = (RelativeLayout) findViewById(R.id.personal_center_course_layout);
        mCourseLayout.setOnClickListener(this);

        mOrderLayout = (RelativeLayout) findViewById(R.id.personal_center_order_layout);
        mOrderLayout.setOnClickListener(this);

        mNoticeLayout = (RelativeLayout) findViewById(R.id.personal_center_notice_layout);
        mNoticeLayout.setOnClickListener(this);

        // These three views only display data and get no click listener.
        mLoginUserName = (TextView) findViewById(R.id.personal_center_name);

        mUserHead = (ImageView) findViewById(R.id.personal_center_head);

        mCountdown = (TextView) findViewById(R.id.personal_center_count_down);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A user id of -1 marks the logged-out state; any other id shows the logged-in layout.
        User loginUser = App.getLoginUser(this);
        if (loginUser.getId() != -1) {
            loginDone();
            final String headImg = loginUser.getHeadImg();
            final String nickName = loginUser.getNickName();

            if (!TextUtils.isEmpty(headImg)) {
                // The image is decoded for a 40 by 40 target and set from the loader's callback
                // once loading completes. Until then, or if loading never completes, the view
                // keeps whatever it showed before.
                ImageSize targetSize = new ImageSize(40, 40);
                ImageLoader.getInstance().loadImage(headImg, targetSize, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mUserHead.setImageBitmap(loadedImage);
                    }
                });
            } else {
                mUserHead.setImageResource(R.drawable.ic_account_circle2);
            }
            // An empty or null nickname falls back to a fixed placeholder text.
            mLoginUserName.setText(TextUtils.isEmpty(nickName) ? "未设置昵称" : nickName);
        } else {
            needLogin();
        }

        // A course id of -1 means no current course, and a deadline of -1 means none is stored. In
        // both cases the countdown is cleared rather than keeping text from an earlier visit.
        Course currentCourse = App.getCurrentCourse(this);
        long currentCourseId = currentCourse.getId();
        if (currentCourseId == -1) {
            mCountdown.setText("");
        } else {
            // 截止日期
            long endDateTime = App.getDeadLine(this, currentCourseId);

            if (endDateTime != -1)
                setCountdown(endDateTime);
            else
                mCountdown.setText("");
        }
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    public void onClick(View v)
    {
        // Views are matched by identity, so each branch handles exactly one of the fields set in
        // onCreate, and any other view is ignored.
        if (v == mLoginUserNameLayout) {
            startActivity(new Intent(this, UserEditActivity.class));
        } else if (v == mRecentLayout) {
            // Recent practice and the countdown both need a current course; with id -1 a toast is
            // shown and no screen starts.
            Course currentCourse = App.getCurrentCourse(this);
            long course = currentCourse.getId();
            if (course == -1) {
                Toast.makeText(this, R.string.main_need_course, Toast.LENGTH_SHORT).show();
            } else {
                startActivity(new Intent(this, RecentPracticeActivity.class));
            }
        } else if (v == mCountdownLayout) {
            Course currentCourse = App.getCurrentCourse(this);
            long course = currentCourse.getId();
            if (course == -1) {
                Toast.makeText(this, R.string.main_need_course, Toast.LENGTH_SHORT).show();
            } else {
                // The calendar gets the stored deadline as its "select" extra only when one
                // exists, and its answer comes back under request code 1.
                long deadLine = App.getDeadLine(this, course);
                Intent intent = new Intent(this, CalendarActivity.class);
                if (deadLine != -1)
                    intent.putExtra("select", deadLine);
                startActivityForResult(intent, 1);
            }
        } else if (v == mLoginButton) {
            Intent intent = new Intent(this, LoginActivity.class);
            // Login is started in its result mode under request code 2, so control returns here
            // after a successful login.
            intent.putExtra("boot_mode", "result_mode");
            startActivityForResult(intent, 2);
        } else if (v == mRegisterButton) {
            startActivity(new Intent(this, SignupActivity.class));
        } else if (v == mCourseLayout) {
            startActivity(new Intent(this, CourseActivity.class));
        } else if (v == mOrderLayout) {
            startActivity(new Intent(this, UserOrderActivity.class));
        } else if (v == mNoticeLayout) {
            startActivity(new Intent(this, SysNoticeActivity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Request 1: a missing or -1 "select" extra leaves both the countdown label and
                // the stored deadline unchanged.
                if (Activity.RESULT_OK == resultCode) {
                    long endDateTime = data.getLongExtra("select", -1);
                    if (endDateTime != -1)
                        setCountdown(endDateTime);

                    Course currentCourse = App.getCurrentCourse(this);
                    long course = currentCourse.getId();
                    // Deadlines are saved per course id, so nothing is stored when no course is
                    // selected, even though the label above was already updated.
                    if (course != -1 && endDateTime != -1) {
                        App.saveOrUpdateDeadLine(this, course, endDateTime);
                    }
                }

                break;
            case 2:
                if (Activity.RESULT_OK == resultCode) {
                    // Request 2: the login result carries a serialized User under "user". Android
                    // runs onResume after this callback, and that reloads the header from
                    // App.getLoginUser.
                    User user = (User) data.getSerializableExtra("user");
                    loginDone();
                    mLoginUserName.setText(user.getName());
                }

                break;
        }
    }

    /**
     * Shows the login/register block and hides the name row and order entry; loginDone is its
     * exact inverse.
     */
    private void needLogin() {
        mLoginLayout.setVisibility(View.VISIBLE);
        mLoginUserNameLayout.setVisibility(View.GONE);
        mOrderLayout.setVisibility(View.GONE);
    }

    private void loginDone() {
        mLoginLayout.setVisibility(View.GONE);
        mLoginUserNameLayout.setVisibility(View.VISIBLE);
        mOrderLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Compares now with the deadline by calendar day and picks one of three texts. Zero gives the
     * today text, a positive count gives the days remaining, and a negative count gives the days
     * passed as its absolute value.
     */
    private void setCountdown(long endDateTime) {
        long startDateTime = System.currentTimeMillis();
        int distance = distance(startDateTime, endDateTime);
        if (distance == 0)
            mCountdown.setText("今天");
        else if (distance > 0)
            mCountdown.setText("还有" + distance  + "天");
        else
            mCountdown.setText("过去" + Math.abs(distance) + "天");
    }

    /**
     * Returns the count of calendar days from "from" to "to" in the default time zone, ignoring
     * time of day. It takes the day-of-year difference first, then corrects it by whole year
     * lengths. Example: from day 365 of a 365-day year to day 2 of the next year gives 2 - 365 =
     * -363, and the first loop then adds 365 for the from-year, giving 2.
     */
    private int distance(long from, long to) {
        Calendar toC = Calendar.getInstance();
        toC.setTime(new Date(to));

        Calendar fromC = Calendar.getInstance();
        fromC.setTime(new Date(from));

        int toDayOfYear = toC.get(Calendar.DAY_OF_YEAR);
        int fromDayOfYear = fromC.get(Calendar.DAY_OF_YEAR);

        int days = toDayOfYear - fromDayOfYear;
        // add the lengths of the whole years lying between the two dates
        while (fromC.get(Calendar.YEAR) < toC.get(Calendar.YEAR)) {
            days += fromC.getActualMaximum(Calendar.DAY_OF_YEAR);
            fromC.add(Calendar.YEAR, 1);
        }
        // When "to" lies in an earlier year, this loop subtracts each to-year length while
        // stepping "to" forward. Only one of the two loops ever runs, because after either one the
        // years are equal.
        while (toC.get(Calendar.YEAR) < fromC.get(Calendar.YEAR)) {
            days -= toC.getActualMaximum(Calendar.DAY_OF_YEAR);
            toC.add(Calendar.YEAR, 1);
        }

        return days;
    }
}
