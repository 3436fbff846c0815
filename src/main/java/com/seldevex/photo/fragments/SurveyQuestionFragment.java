/*
 * Shows one survey question with a forward button and hosts a child fragment that collects the
 * answer for the question's type. The "question" argument selects the child, and an "answer"
 * argument, if present, is passed on so the child can show it. Children report changes through
 * callbacks that update result and show or hide the button. Pressing the button, or a child's own
 * submit, sends the question and its answer to the Listener set with setListener, which must be
 * set before either can fire.
 */
package com.seldevex.photo.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.seldevex.photo.R;
import com.seldevex.photo.network.beans.Question;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.LocalDate;

public class SurveyQuestionFragment extends Fragment
{
    private SurveyQuestionFragment.Listener listener;
    /**
     * Latest answer reported by the child: a String for text and date questions, the star rating's
     * value, or a List of options for multiple choice; it stays null until the child reports one.
     */
    private Object result;

    public SurveyQuestionFragment(){}

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_survey_question, container, false);

        final Question question = (Question) getArguments().getSerializable("question");
        Serializable answer = getArguments().getSerializable("answer");

        // Without a question, the bare layout is returned with no title, no button handler and no
        // child.
        if(question == null) return view;

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setImageDrawable(new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_arrow_forward)
                .color(Color.WHITE)
                .sizeDp(32)
                .contourColor(Color.TRANSPARENT)
                .contourWidthDp(4));
        // Submits whatever result holds at the moment of the click.
        fab.setOnClickListener((v) -> {
            listener.onSubmit(question, result);
        });

        Fragment fragment = null;
        Bundle args = new Bundle();

        // Each case passes the stored answer in the type that its child reads back: a String for
        // text and date, an int for star rating and an ArrayList for multiple choice; single
        // choice gets no stored answer.
        switch(question.type()){
            // Long and short text questions use the same text fragment with the same callbacks.
            case LONG_TEXT:{
                args.putSerializable("question", question);
                if(answer != null) {
                    args.putString("answer", (String) answer);
                }
                SurveyQuestionShortTextFragment textFragment = new SurveyQuestionShortTextFragment();
                fragment = textFragment;
                textFragment.setArguments(args);
                // The button is offered only while the text is non-empty, so an empty answer
                // cannot be submitted with it.
                textFragment.onTextChanged = (newText) -> {
                    result = newText;
                    if(newText.length() > 0){
                        fab.show();
                    }
                    else{
                        fab.hide();
                    }
                };
                // The child can also submit directly, passing its own text rather than the field
                // result.
                textFragment.onSubmit = (String result) -> {
                    listener.onSubmit(question, result);
                };
                break;
            }
            case SHORT_TEXT:{
                args.putSerializable("question", question);
                if(answer != null) {
                    args.putString("answer", (String) answer);
                }
                SurveyQuestionShortTextFragment textFragment = new SurveyQuestionShortTextFragment();
                fragment = textFragment;
                textFragment.setArguments(args);
                textFragment.onTextChanged = (newText) -> {
                    result = newText;
                    if(newText.length() > 0){
                        fab.show();
                    }
                    else{
                        fab.hide();
                    }
                };
                textFragment.onSubmit = (String result) -> {
                    listener.onSubmit(question, result);
                };
                break;
            }
            case DATE:{
                args.putSerializable("question", question);
                if(answer != null) {
                    args.putString("answer", (String) answer);
                }
                SurveyQuestionDateFragment dateFragment = new SurveyQuestionDateFragment();
                fragment = dateFragment;
                dateFragment.setArguments(args);
                // Stores the day as yyyy-MM-dd in Locale.US, the form the date fragment parses
                // from a stored answer; a restored answer is reported during the child's view
                // creation, so it can be submitted at once.
                dateFragment.onDateSelected = (LocalDate selected) -> {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    fab.show();
                    result = format.format(selected.toDate());
                };
                break;
            }
            case STAR_RATING:{
                args.putSerializable("question", question);
                if(answer != null) {
                    args.putInt("answer", (Integer) answer);
                }
                SurveyQuestionStarRatingFragment starRatingFragment = new SurveyQuestionStarRatingFragment();
                fragment = starRatingFragment;
                starRatingFragment.setArguments(args);
                starRatingFragment.onSubmitListener = (value) -> {
                    listener.onSubmit(question, value);
                };
                // The button stays hidden until the first change of rating.
                starRatingFragment.onRatingChangedListener = (value) -> {
                    result = value;
                    fab.show();
                };
                fab.hide();
                break;
            }
            case SINGLE_CHOICE:{
                args.putSerializable("question", question);
                SurveyQuestionSingleChoiceFragment singleChoiceFragment = new SurveyQuestionSingleChoiceFragment();
                fragment = singleChoiceFragment;
                singleChoiceFragment.setArguments(args);
                // Single choice submits on selection through its own callback, so the button stays
                // hidden and result is never set.
                singleChoiceFragment.onSubmit = (value) -> {
                    listener.onSubmit(question, value);
                };
                fab.hide();
                break;
            }
            case MULTIPLE_CHOICE:{
                args.putSerializable("question", question);
                if(answer != null) {
                    args.putSerializable("answer", (java.util.ArrayList) answer);
                }
                SurveyQuestionMultiChoiceFragment multiChoiceFragment = new SurveyQuestionMultiChoiceFragment();
                fragment = multiChoiceFragment;
                multiChoiceFragment.setArguments(args);
                multiChoiceFragment.onChange = (value) -> {
                    result = value;
                    // The button is shown only while at least one option is selected.
                    if(value.size() > 0) fab.show(); else fab.hide();

                };
                fab.hide();
                break;
            }
            // An unhandled type leaves the question with no title and no child, and with the
            // button hidden.
            default:{
                fab.hide();
                return view;
            }
        }

        ((TextView) view.findViewById(R.id.question_title)).setText(question.title);

        // The child is added to content_frame through the child fragment manager, so it follows
        // this fragment's lifecycle.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment);
        transaction.commit();

        return view;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener{
        void onSubmit(Question question, Object result);
    }

}
