/*
 * Lets the user pick an exam date and returns it to the caller as epoch milliseconds in the
 * "select" extra with RESULT_OK. The visible range starts at the earlier of today and the
 * previously chosen date and runs for one year. Only dates after today can be selected, and the
 * activity closes on the first selection.
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.os.Bundle;

import com.cylefen.meiti.R;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.Date;

public class CalendarActivity extends BaseActivity implements CalendarPickerView.OnDateSelectedListener {

    private CalendarPickerView mCalendarPickerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_activity);
        setHeadTitle("距离考试");

        mCalendarPickerView = (CalendarPickerView) findViewById(R.id.calendar_view);

        // -1 means that no date was chosen earlier.
        final long selectedTime = getIntent().getLongExtra("select", -1l);

        final Date today = new Date();
        Date endDate = null;
        Date selectDate = null;
        if (selectedTime != -1l) {
            selectDate = new Date(selectedTime);

            endDate = today;
            // If the stored date is already in the past, the range starts at that date so that it
            // can still be shown as selected. Otherwise the range starts today.
            if (today.compareTo(selectDate) > 0) {
                endDate = selectDate;
            }
        } else {
            endDate = today;
        }

        Calendar nextYear = Calendar.getInstance();
        nextYear.setTime(endDate);
        // The range ends one year after its start, whichever start was chosen.
        nextYear.add(Calendar.YEAR, 1);
        mCalendarPickerView.init(endDate, nextYear.getTime())
                .withSelectedDate(today);

        mCalendarPickerView.setDateSelectableFilter(new CalendarPickerView.DateSelectableFilter() {
            @Override
            public boolean isDateSelectable(Date date) {
                // The comparison is against the instant this activity was created. A calendar cell
                // for today, at its start of day, lies before that instant, so today itself cannot
                // be picked.
                return date.after(today);
            }
        });
        if (selectDate != null) {
            mCalendarPickerView.selectDate(selectDate);
        }
        mCalendarPickerView.setOnDateSelectedListener(this);
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    protected int getActionBtnResId() {
        return R.drawable.md_transparent;
    }

    @Override
    public void onDateSelected(Date date) {
        // The chosen date is sent back under the same "select" key it was read from, so the caller
        // can pass it back in next time.
        Intent data = new Intent();
        data.putExtra("select", date.getTime());

        setResult(RESULT_OK, data);

        finish();
    }

    @Override
    public void onDateUnselected(Date date) {

    }
}
