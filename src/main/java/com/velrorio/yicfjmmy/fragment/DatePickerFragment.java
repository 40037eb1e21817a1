/*
 * Shows a date picker that starts at a given date and reports the picked day to the host activity.
 * newInstance stores the text in the arguments, so it survives recreation. onCreateDialog parses
 * the text and falls back to today. onDateSet builds a Calendar set to midnight of the picked day
 * and passes it to the activity only if it implements DatePickerDialogListener; otherwise the date
 * is dropped.
 */
package com.velrorio.yicfjmmy.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.DatePicker;

import com.velrorio.yicfjmmy.utils.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker dialog. It opens at the date in the text given to newInstance
 * (DateUtil.DEFAULT_PATTERN), or today when that text does not parse, and hands the picked date to
 * the host activity, which implements DatePickerDialogListener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String ARG_DATE_TEXT = "date_text";

    public interface DatePickerDialogListener {
        void onDatePicked(DialogFragment dialog, Calendar c);
    }

    /**
     * The text is stored in arguments because the framework recreates fragments through the
     * no-argument constructor and restores only their arguments.
     */
    public static DatePickerFragment newInstance(String dateText) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATE_TEXT, dateText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        String dateText = getArguments() != null ? getArguments().getString(ARG_DATE_TEXT) : null;
        if (!TextUtils.isEmpty(dateText)) {
            Date date = DateUtil.parseDate(dateText, DateUtil.DEFAULT_PATTERN);
            if (date != null) {
                c.setTime(date);
            }
        }
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is midnight of the picked day. For
        // example, 2000, 0, 15 gives 15 January 2000 at 00:00; the month counts from 0, as
        // DatePicker reports it.
        c.clear();
        c.set(year, month, dayOfMonth);
        // If the host does not implement the listener, the date is dropped.
        if (getActivity() instanceof DatePickerDialogListener) {
            ((DatePickerDialogListener) getActivity()).onDatePicked(this, c);
        }
    }
}
