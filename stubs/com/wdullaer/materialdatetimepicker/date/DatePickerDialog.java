/*
 * Stand-in for the fork of materialdatetimepicker the app uses (not served; no served version has
 * selection modes). A dialog on the framework FragmentManager with a year, a month and a day wheel:
 * DAY and WEEK pick a day (the week is the one holding it), MONTH a month and YEAR a year; the
 * listener gets the picked date with months counted from 0, as java.util.Calendar counts them.
 */
package com.wdullaer.materialdatetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    public enum SelectionMode {
        DAY, WEEK, MONTH, YEAR
    }

    private OnDateSetListener listener;
    private DialogInterface.OnCancelListener onCancelListener;
    private SelectionMode selectionMode = SelectionMode.DAY;
    private int year;
    private int month;
    private int day;
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    /** The wheels show no weeks, so the first day of one changes nothing here. */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        yearPicker = wheel(year - 20, year + 20, year);
        monthPicker = wheel(0, 11, month);
        monthPicker.setDisplayedValues(Arrays.copyOf(DateFormatSymbols.getInstance().getShortMonths(), 12));
        dayPicker = wheel(1, 31, day);
        NumberPicker.OnValueChangeListener fitDays = (picker, oldValue, newValue) -> fitDays();
        yearPicker.setOnValueChangedListener(fitDays);
        monthPicker.setOnValueChangedListener(fitDays);
        fitDays();
        monthPicker.setVisibility(selectionMode == SelectionMode.YEAR ? View.GONE : View.VISIBLE);
        dayPicker.setVisibility(selectionMode == SelectionMode.YEAR || selectionMode == SelectionMode.MONTH ? View.GONE : View.VISIBLE);

        LinearLayout wheels = new LinearLayout(getActivity());
        wheels.setGravity(android.view.Gravity.CENTER);
        wheels.addView(dayPicker);
        wheels.addView(monthPicker);
        wheels.addView(yearPicker);
        return new AlertDialog.Builder(getActivity())
                .setTitle("Pick a " + selectionMode.name().toLowerCase())
                .setView(wheels)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onDateSet(this, yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onCancelListener != null) onCancelListener.onCancel(dialog);
    }

    private NumberPicker wheel(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }

    /** The day wheel ends at the last day of the picked month. */
    private void fitDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(yearPicker.getValue(), monthPicker.getValue(), 1);
        dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }
}
