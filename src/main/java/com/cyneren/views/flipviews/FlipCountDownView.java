package com.cyneren.views.flipviews;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.cyneren.R;

import java.util.concurrent.TimeUnit;

/**
 * Countdown shown as flip digits: four for days and two each for hours, minutes and seconds.
 */
public class FlipCountDownView extends LinearLayout {
	private CountDownTimer mCountDownTimer;
	private FlipSpinner[] mMinFlips;
	private FlipSpinner[] mSecFlips;
	private FlipSpinner[] mHourFlips;
	private FlipSpinner[] mDayFlips;
	private OnCountDownFinishListener mFinishListener;

	public void setOnFinishListener(OnCountDownFinishListener listener) {
		this.mFinishListener = listener;
	}

	public FlipCountDownView(Context context) {
		super(context);
		init();
	}

	public FlipCountDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FlipCountDownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	// Initialize the layout and all of the views from the xml
	private void init() {
		// Inflate the view from the layout resource.
		LayoutInflater li;
		li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.layout_countdown_view, this, true);

		mMinFlips = new FlipSpinner[2];
		mMinFlips[0] = (FlipSpinner) findViewById(R.id.countdown_min_1);
		mMinFlips[1] = (FlipSpinner) findViewById(R.id.countdown_min_10);

		mSecFlips = new FlipSpinner[2];
		mSecFlips[0] = (FlipSpinner) findViewById(R.id.countdown_sec_1);
		mSecFlips[1] = (FlipSpinner) findViewById(R.id.countdown_sec_10);

		mHourFlips = new FlipSpinner[2];
		mHourFlips[0] = (FlipSpinner) findViewById(R.id.countdown_hour_1);
		mHourFlips[1] = (FlipSpinner) findViewById(R.id.countdown_hour_10);

		mDayFlips = new FlipSpinner[4];
		mDayFlips[0] = (FlipSpinner) findViewById(R.id.countdown_day_1);
		mDayFlips[1] = (FlipSpinner) findViewById(R.id.countdown_day_10);
		mDayFlips[2] = (FlipSpinner) findViewById(R.id.countdown_day_100);
		mDayFlips[3] = (FlipSpinner) findViewById(R.id.countdown_day_1000);
	}

	/**
	 * Splits the time into days, hours, minutes and seconds; zero or negative shows all zeros.
	 * Example: 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second.
	 */
	private void setValues(long timeInMillis, boolean animate) {
		long days = 0, hours = 0, minutes = 0, seconds = 0;
		if (timeInMillis > 0) {
			days = TimeUnit.MILLISECONDS.toDays(timeInMillis);
			timeInMillis -= TimeUnit.DAYS.toMillis(days);
			hours = TimeUnit.MILLISECONDS.toHours(timeInMillis);
			timeInMillis -= TimeUnit.HOURS.toMillis(hours);
			minutes = TimeUnit.MILLISECONDS.toMinutes(timeInMillis);
			timeInMillis -= TimeUnit.MINUTES.toMillis(minutes);
			seconds = TimeUnit.MILLISECONDS.toSeconds(timeInMillis);
		}

		setDaySpinnerValue(days, animate);
		setSpinnerValue(mHourFlips, hours, animate);
		setSpinnerValue(mMinFlips, minutes, animate);
		setSpinnerValue(mSecFlips, seconds, animate);
	}

	/**
	 * Fills the day digits from the thousands down. Only the hundreds and thousands hide, when
	 * they are leading zeros, so the tens digit always shows. Example: 125 hides the thousands and shows 1, 2, 5.
	 */
	private void setDaySpinnerValue(long value, boolean animate) {
		long temp = value;
		for (int i = mDayFlips.length - 1; i > 0; i--) {
			int mult = (int) (Math.pow(10, i));
			int digit = (int) Math.floor(temp / mult);
			temp -= (digit * mult);
			// Hide the hundreds and thousands digits when they are leading zeros
			if (i > 1 && value < mult) {
				mDayFlips[i].setVisibility(GONE);
			} else {
				mDayFlips[i].setVisibility(VISIBLE);
				mDayFlips[i].setDigit(digit, animate);
			}
		}
		mDayFlips[0].setDigit(temp, animate);
	}

	/**
	 * Index 0 is the ones digit. With two spinners, 47 puts 4 in index 1 and 7 in index 0.
	 */
	private void setSpinnerValue(FlipSpinner[] spinners, long value,
			boolean animate) {
		long temp = value;
		for (int i = spinners.length - 1; i > 0; i--) {
			int mult = (int) (Math.pow(10, i));
			int digit = (int) Math.floor(temp / mult);
			temp -= (digit * mult);
			spinners[i].setDigit(digit, animate);
		}
		spinners[0].setDigit(temp, animate);
	}

	public void startRefreshTimer(long futr_date) {
		// Cancel any running timer so only one timer updates the digits.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		// This is negative when the date has already passed.
		long diff = futr_date - System.currentTimeMillis();
		// The remaining time is kept in the view's tag and renewed on each tick
		setTag(Long.valueOf(diff));
		mCountDownTimer = new CountDownTimer(diff, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// The timer's own remaining time, so skipped ticks do not make the display lag.
				long time = millisUntilFinished;
				setTag(Long.valueOf(time));
				setCountDownTime(time);
			}

			@Override
			public void onFinish() {
				setCountDownTime(0);
				// The listener is optional.
				if (mFinishListener != null) {
					mFinishListener.onFinish();
				}
			}

		}.start();

	}

	private void setCountDownTime(long timeInMillis) {
		setValues(timeInMillis, true);
	}

	/**
	 * Can be called when no timer is running.
	 */
	public void stopRefreshTimer() {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
	}

	public interface OnCountDownFinishListener {
		public abstract void onFinish();
	}
}
