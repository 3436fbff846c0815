/*
 * Collects a multiple-choice answer: each option of the question is a row, a tap toggles that row,
 * and after every change the current selection is passed to onChange. The adapter keeps one flag
 * per option, at the same index as in question.options. A stored "answer" list is replayed as
 * toggles before the list is shown. onChange must be assigned before the view is created when an
 * answer is stored, and before any tap.
 */
package com.seldevex.photo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevex.photo.R;
import com.seldevex.photo.network.beans.Question;
import com.seldevex.photo.utils.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

public class SurveyQuestionMultiChoiceFragment extends Fragment {

    Adapter adapter;
    Question question;
    OnChangeListener onChange;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey_question_single_choice, container, false);

        question = (Question) getArguments().getSerializable("question");

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                (parent, position, itemView) -> check(position));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        adapter = new Adapter(getActivity(), question);

        // Each restored value must be one of question.options, because indexOf gives -1 for
        // anything else. A value listed twice toggles back off. The restored selection is reported
        // to onChange as the question's answer.
        if(getArguments() != null && getArguments().containsKey("answer")) {
            List<String> answer = (ArrayList<String>) getArguments().getSerializable("answer");
            if(answer != null) {
                for(String value : answer){
                    adapter.toggle(question.options.indexOf(value));
                }
                onChange.onChange(adapter.selected());
            }
        }

        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Flips one row and reports the whole new selection, not just the option that changed.
     */
    private void check(int position)
    {
        adapter.toggle(position);
        onChange.onChange(adapter.selected());
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder>
    {
        Context context;
        /**
         * One flag per option, in the same order and of the same size as question.options, all
         * false at the start.
         */
        List<Boolean> checked;
        Question question;

        public Adapter(Context context, Question question){
            this.context = context;
            this.question = question;
            checked = new ArrayList<>();
            for(String option : question.options) checked.add(false);
        }

        /**
         * Expects a position within question.options; toggling the same row twice restores it.
         */
        public void toggle(int position)
        {
            checked.set(position, !checked.get(position));
            notifyItemChanged(position);
        }

        /**
         * Returns options in question order, not tap order: with options A, B and C, tapping C and
         * then A gives [A, C].
         */
        public List<String> selected(){
            List<String> selected = new ArrayList<>();
            for(int i = 0; i < checked.size(); i ++){
                if(Boolean.TRUE.equals(checked.get(i))) selected.add(question.options.get(i));
            }
            return selected;
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(
                    LayoutInflater
                        .from(context)
                        .inflate(R.layout.survey_multi_option_item, parent, false)
            );
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.optionTextView.setText(question.options.get(position));

            // The mark is set both ways on every bind, because a recycled row can carry the
            // visibility of the row it showed before.
            if(Boolean.TRUE.equals(checked.get(position))) {
                holder.itemView.findViewById(R.id.checked).setVisibility(View.VISIBLE);
            }
            else {
                holder.itemView.findViewById(R.id.checked).setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return question.options.size();
        }

        protected class ViewHolder extends RecyclerView.ViewHolder {
            TextView optionTextView;

            public ViewHolder(View itemView) {
                super(itemView);
                optionTextView = (TextView) itemView.findViewById(R.id.option);
            }
        }
    }

    public interface OnChangeListener{
        void onChange(List<String> selected);
    }

}
