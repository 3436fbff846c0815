/*
 * Shows a star rating bar with as many stars as the question's count, in whole-star steps, and
 * reports the chosen rating as an int to onRatingChangedListener. A saved "answer" argument sets
 * the starting rating and is reported straight away. Without one, the bar starts at 1 and nothing
 * is reported.
 */
package com.seldevex.photo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.seldevex.photo.R;
import com.seldevex.photo.network.beans.Question;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class SurveyQuestionStarRatingFragment extends SurveyQuestionFragment {

    MaterialRatingBar mRatingBar;
    Question question;

    OnSubmitListener onSubmitListener;
    OnRatingChangedListener onRatingChangedListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_question_star_rating, container, false);
        question = (Question) getArguments().getSerializable("question");
        mRatingBar = view.findViewById(R.id.rating_bar);
        mRatingBar.setNumStars(question.count);
        // Whole-star steps keep the rating at values like 3.0, so the int casts below lose
        // nothing.
        mRatingBar.setStepSize(1);
        if (getArguments() != null && getArguments().containsKey("answer")) {
            mRatingBar.setRating(getArguments().getInt("answer"));
            // The restored rating is reported during view creation, so onRatingChangedListener
            // must already be set.
            onRatingChangedListener.onRatingChanged((int) mRatingBar.getRating());
        } else {
            // The default of 1 is set before the change listener exists, so it is not reported.
            mRatingBar.setRating(1);
        }
        mRatingBar.setOnRatingChangeListener((ratingBar, rating) -> {
            onRatingChangedListener.onRatingChanged((int) rating);
        });
        return view;
    }

    public interface OnRatingChangedListener {
        void onRatingChanged(Integer answer);
    }

    public interface OnSubmitListener {
        void onSubmit(Integer answer);
    }

}
