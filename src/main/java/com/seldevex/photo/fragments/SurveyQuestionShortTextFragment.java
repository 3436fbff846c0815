/*
 * Shows a one-line text answer field for a survey question and reports its text to two listener
 * fields that the host must set before the view is created. Every edit, including restoring a
 * saved "answer" argument, goes to onTextChanged. Pressing the keyboard's Next action hides the
 * keyboard, clears focus and, only when the field is not empty, sends the text to onSubmit.
 */
package com.seldevex.photo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.seldevex.photo.R;

public class SurveyQuestionShortTextFragment extends Fragment {

    OnSubmitListener onSubmit;
    OnTextChangedListener onTextChanged;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_question_short_text, container, false);
        TextInputLayout inputLayout = view.findViewById(R.id.input);
        EditText input = inputLayout.getEditText();
        // The keyboard is hidden before the text check, so Next closes it even when the field is
        // empty. Returning true for empty text marks the action as handled, and returning false
        // after a submit leaves it to default handling.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    input.clearFocus();
                }
                // An empty field never reaches onSubmit, so a blank answer can't be submitted
                // through the Next key.
                if (input.getText().toString().length() > 0) {
                    onSubmit.onSubmit(input.getText().toString());
                    return false;
                }
                return true;
            }
            return false;
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This fires for every change, including setText on a restored answer while the
                // view is still being created, so onTextChanged must already be assigned by then.
                onTextChanged.onTextChanged(s.toString());
            }
        });
        // A saved answer under "answer" is put back into the field after the watcher is added, so
        // onTextChanged reports it as the question's answer.
        if (getArguments() != null && getArguments().containsKey("answer")) {
            input.setText(getArguments().getString("answer"));
        }
        return view;
    }

    public interface OnTextChangedListener {
        void onTextChanged(String text);
    }

    public interface OnSubmitListener {
        void onSubmit(String name);
    }
}
