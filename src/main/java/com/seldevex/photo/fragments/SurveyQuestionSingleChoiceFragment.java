/*
 * Lists the option strings of the Question passed as the serializable "question" argument, one row
 * per option, and sends the tapped option to onSubmit. The adapter and the click handler index
 * question.options by the same position, so row n shows and submits options.get(n). The fragment
 * needs arguments holding "question" when its view is created, and onSubmit set before the first
 * tap.
 */
package com.seldevex.photo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevex.photo.R;
import com.seldevex.photo.network.beans.Question;
import com.seldevex.photo.utils.ItemClickSupport;

public class SurveyQuestionSingleChoiceFragment extends Fragment {

    Question question;
    OnSubmitListener onSubmit;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_question_single_choice, container, false);
        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle.
        question = (Question) getArguments().getSerializable("question");
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The click position is the adapter position, which is the same index onBindViewHolder
        // uses, so it selects the option that row shows.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView1, position, v) -> {
            onSubmit.onSubmit(question.options.get(position));
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(new Adapter(getActivity(), question));
        return view;
    }

    /**
     * Binds each option string to one inflated row; the row count equals the options list size, so
     * an empty list shows no rows.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        Context context;
        Question question;

        public Adapter(Context context, Question question) {
            this.context = context;
            this.question = question;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parentView, int viewType) {
            // Inflating with the parent but without attaching lets the row take its layout params
            // from the RecyclerView.
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.survey_single_option_item, parentView, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.optionTextView.setText(question.options.get(position));
        }

        @Override
        public int getItemCount() {
            return question.options.size();
        }

        /**
         * Holds the option label found once per inflated row, so binding doesn't search the view
         * tree again.
         */
        protected class ViewHolder extends RecyclerView.ViewHolder {

            TextView optionTextView;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                optionTextView = (TextView) itemView.findViewById(R.id.option);
            }
        }
    }

    public interface OnSubmitListener {
        void onSubmit(String answer);
    }

}
