// Stand-in for com.github.jjobes.slidedatetimepicker.SlideDateTimeListener (SlideDateTimePicker library).
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);

    /**
     * Called when the user cancels the date or the time.
     */
    public void onDateTimeCancel() {
    }
}
