// Stand-in for com.github.jjobes.slidedatetimepicker.SlideDateTimePicker (SlideDateTimePicker library), over the framework date and time dialogs.
package com.github.jjobes.slidedatetimepicker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows a date dialog, then a time dialog, starting at the initial date (now if none). The date
 * dialog does not go below the minimum date. Setting both calls onDateTimeSet with the picked
 * date and time (seconds zero); cancelling either calls onDateTimeCancel.
 */
public class SlideDateTimePicker {
    private final Context mContext;
    private final SlideDateTimeListener mListener;
    private final boolean mIs24HourTime;
    private final Date mInitialDate;
    private Date mMinDate;

    private SlideDateTimePicker(Builder builder) {
        mContext = builder.mFragmentManager.getActivity();
        mListener = builder.mListener;
        mIs24HourTime = builder.mIs24HourTime;
        mInitialDate = builder.mInitialDate;
    }

    public void setMinDate(Date minDate) {
        mMinDate = minDate;
    }

    /**
     * Shows two framework dialogs one after the other, unlike the library, which shows one dialog
     * with date and time tabs; a null listener is not rejected here and fails only when a dialog
     * ends.
     */
    public void show() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(mInitialDate != null ? mInitialDate : new Date());
        DatePickerDialog dateDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                showTimeDialog(calendar);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (mMinDate != null) {
            dateDialog.getDatePicker().setMinDate(mMinDate.getTime());
        }
        dateDialog.setOnCancelListener(mCancelListener);
        dateDialog.show();
    }

    private void showTimeDialog(final Calendar calendar) {
        TimePickerDialog timeDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                mListener.onDateTimeSet(calendar.getTime());
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), mIs24HourTime);
        timeDialog.setOnCancelListener(mCancelListener);
        timeDialog.show();
    }

    private final DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            mListener.onDateTimeCancel();
        }
    };

    public static class Builder {
        private final FragmentManager mFragmentManager;
        private SlideDateTimeListener mListener;
        private boolean mIs24HourTime;
        private Date mInitialDate;

        public Builder(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setIs24HourTime(boolean is24HourTime) {
            mIs24HourTime = is24HourTime;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            mInitialDate = initialDate;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }
}
