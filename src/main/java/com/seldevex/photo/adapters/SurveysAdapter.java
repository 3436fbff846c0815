/*
 * Lists surveys, showing for each its title, creation date, price and the latest rejection reason
 * when there is one. The caller's list is kept and changed in place: updateSurvey swaps in a
 * survey with a matching id without notifying, and removeSurvey removes matches and refreshes the
 * whole list. getItem returns the survey at a position.
 */
package com.seldevex.photo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.Iterables;
import com.seldevex.photo.R;
import com.seldevex.photo.network.beans.RejectReason;
import com.seldevex.photo.network.beans.Survey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SurveysAdapter extends RecyclerView.Adapter<SurveysAdapter.ItemViewHolder> {
    private Context context;
    private List<Survey> surveys;

    public SurveysAdapter(Context context, List<Survey> subtasks) {
        this.context = context;
        // Keeps the caller's list, so updateSurvey and removeSurvey change that same list.
        this.surveys = subtasks;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.survey_item_view, parent, false);
        ItemViewHolder vh = new ItemViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Survey survey = surveys.get(position);

        holder.surveyTitle.setText(survey.title);

        // Any parse failure leaves the date null, and the date line is hidden.
        // createdAt is in UTC, with milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = sdf.parse(survey.createdAt);
        } catch(ParseException e) {
        }
        if (date == null) {
            holder.surveyDate.setVisibility(View.GONE);
        } else {
            holder.surveyDate.setVisibility(View.VISIBLE);
            // Prints the date only, in the device's default format.
            holder.surveyDate.setText(SimpleDateFormat.getDateInstance().format(date));
        }

        // Price is in cents and shown without sign, e.g. -1250 gives "$12.50"; Locale.US keeps a
        // dot as the decimal separator.
        holder.surveyPrice.setText(String.format(Locale.US, "$%.2f", Math.abs(survey.price.doubleValue()/100.0)));

        if (survey.rejectReasons != null && survey.rejectReasons.size() > 0) {
            // Only the last reason in the list is shown.
            RejectReason reason = survey.rejectReasons.get(survey.rejectReasons.size() - 1);
            holder.taskTitle.setText(reason.description);

            holder.taskTitle.setVisibility(View.VISIBLE);
        } else {
            holder.taskTitle.setVisibility(View.GONE);
        }
    }

    public Survey getItem(int position) {
        return surveys.get(position);
    }

    @Override
    public int getItemCount() {
        return surveys.size();
    }

    public void setSurveys(List<Survey> surveys) {
        this.surveys = surveys;
    }

    /**
     * Replaces the first survey with the same id; the caller must notify the adapter.
     */
    public void updateSurvey(Survey survey) {
        for (int i = 0; i < surveys.size(); i++) {
            Survey s = surveys.get(i);
            if (s.id.equals(survey.id)) {
                surveys.set(i, survey);
                break;
            }
        }
    }

    /**
     * Removes every survey whose id matches, then redraws all rows.
     */
    public void removeSurvey(Survey survey) {
        Iterables.removeIf(surveys, s -> s.id.equals(survey.id));
        notifyDataSetChanged();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView surveyDate;
        TextView taskTitle;
        TextView surveyTitle;
        TextView surveyPrice;

        ItemViewHolder(View v) {
            super(v);

            surveyDate = v.findViewById(R.id.survey_date);
            taskTitle = v.findViewById(R.id.task_title);
            surveyTitle = v.findViewById(R.id.survey_title);
            surveyPrice = v.findViewById(R.id.survey_price);
        }
    }
}
