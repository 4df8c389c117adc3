/*
 * Turns a date chosen in a DatePickerDialog into epoch milliseconds for local midnight of that day
 * and hands it to the DateCallback given at construction.
 */
package app.dialer;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

import kotlin.jvm.internal.Intrinsics;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener {

    public final DateCallback callback;

    public DateSetListener(DateCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Intrinsics.checkNotNullParameter(datePicker, "<anonymous parameter 0>");
        Calendar calendar = Calendar.getInstance();
        // Month passes through unchanged because the picker and Calendar both count it from zero;
        // the time of day is zeroed here.
        calendar.set(year, month, day, 0, 0, 0);
        // Calendar.getInstance carries the current millisecond, which would otherwise leak into
        // the result.
        calendar.set(Calendar.MILLISECOND, 0);
        Intrinsics.checkNotNullExpressionValue(calendar, "calendar");
        this.callback.onTimeSelected(calendar.getTimeInMillis());
    }
}
