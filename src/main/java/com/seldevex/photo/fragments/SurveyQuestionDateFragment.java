/*
 * Collects a date answer for a survey question: touching the text field opens a date picker, and
 * the chosen day is shown in the locale's short format and passed to onDateSelected. A saved
 * answer in the "answer" argument is shown as given and reported the same way while the view is
 * built. onDateSelected must therefore be assigned before the fragment's view is created.
 */
package com.seldevex.photo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.seldevex.photo.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.joda.time.LocalDate;

public class SurveyQuestionDateFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Non-null only while a picker is open, which keeps repeated touch events from opening a
     * second dialog.
     */
    DatePickerDialog dialog;
    OnDateSelectedListener onDateSelected;
    LocalDate date;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_question_date, container, false);

        // Hides any open soft keyboard when the question appears.
        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

        TextInputLayout input = view.findViewById(R.id.input);

        // A saved yyyy-MM-dd answer is shown and reported to onDateSelected as the picked date.
        if(getArguments() != null && getArguments().containsKey("answer")) {
            input.getEditText().setText(getArguments().getString("answer"));
            onDateSelected.onDateSelected(LocalDate.parse(getArguments().getString("answer")));
        }

        // Both listeners return false so the touch still reaches the field's own handling; every
        // touch event, down and up alike, calls showDatePickerDialog, which ignores all but the
        // first while a dialog is open.
        input.setOnTouchListener((v, event) -> {
            showDatePickerDialog();
            return false;
        });

        input.getEditText().setOnTouchListener((v, event) -> {
            showDatePickerDialog();
            return false;
        });

        return view;
    }

    private void showDatePickerDialog()
    {
        TextInputLayout input = getView().findViewById(R.id.input);

        if(dialog != null) return;
        input.getEditText().requestFocus();

        // The picker always opens on today rather than on a saved answer, and its month is
        // 0-based.
        LocalDate date = LocalDate.now();
        dialog = DatePickerDialog.newInstance(
                SurveyQuestionDateFragment.this,
                date.getYear(),
                date.getMonthOfYear() - 1,
                date.getDayOfMonth()
        );

        // Cancelling clears the guard so that the next touch can open a new picker.
        dialog.setOnCancelListener((dialogInterface) -> {
            input.getEditText().clearFocus();
            dialog = null;
        });

        dialog.setFirstDayOfWeek(Calendar.MONDAY);
        dialog.show(getActivity().getFragmentManager(), "DATE_PICKER");
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        dialog = null;

        TextInputLayout input = getView().findViewById(R.id.input);
        // The displayed text uses the locale's short style, while the parent receives the
        // LocalDate itself.
        DateFormat format = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
        date = new LocalDate()
                .withYear(year)
                .withMonthOfYear(monthOfYear + 1)
                .withDayOfMonth(dayOfMonth);
        input.getEditText().setText(format.format(date.toDate()));
        input.getEditText().clearFocus();

        onDateSelected.onDateSelected(date);
    }

    public static interface OnDateSelectedListener{
        void onDateSelected(LocalDate date);
    }
}
