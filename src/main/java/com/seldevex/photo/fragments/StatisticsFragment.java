/*
 * Shows earnings and approved, rejected and pending counts for one day, week, month or year,
 * chosen by the "range" argument. The user can step between periods or pick one in a date dialog.
 * Every change of period goes through setDate, which turns the anchor date into the startDate and
 * endDate bounds, and then through reloadData, which labels the period and requests the statistics
 * for those bounds. The endpoint and the earnings caption both depend on whether the host activity
 * is the surveys screen, the videos screen or any other. Responses are matched to the period that
 * asked for them through startDate.
 */
package com.seldevex.photo.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.seldevex.photo.R;
import com.seldevex.photo.SurveysStatisticsActivity;
import com.seldevex.photo.VideoStatisticsActivity;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.network.BaseResponse;
import com.seldevex.photo.network.beans.ProfileStatistics;
import com.seldevex.photo.utils.JsonUtils;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StatisticsFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    View contentContainer;
    View progressBar;
    View earningsContainer;
    View statisticsContainer;
    TextView dateTextView;
    /**
     * Anchor day of the shown period, which may be any day inside it; it is the only period state
     * written out by onSaveInstanceState.
     */
    LocalDate date;
    /**
     * Must be non-null, since every branch calls equalsIgnoreCase on it; any value other than day,
     * week and month is handled as a year.
     */
    String range;

    /**
     * Inclusive bounds of the current period, recomputed by every setDate call and sent to the
     * server as epoch milliseconds.
     */
    DateTime startDate;
    DateTime endDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistics, container, false);
        dateTextView = (TextView) view.findViewById(R.id.date);

        IconicsDrawable icon = new IconicsDrawable(getContext(), GoogleMaterial.Icon.gmd_date_range)
                .color(Color.parseColor("#828683"))
                .iconOffsetYDp(1)
                .sizeDp(14);
        dateTextView.setCompoundDrawables(icon, null, null, null);

        progressBar = view.findViewById(R.id.progress_container);
        earningsContainer = view.findViewById(R.id.earnings_container);
        statisticsContainer = view.findViewById(R.id.statistics_container);
        contentContainer = view.findViewById(R.id.content_container);

        // Steps back one unit of the range; Joda clamps the day when the target month is shorter,
        // so a 31st stepped back one month lands on that month's last day.
        view.findViewById(R.id.previous).setOnClickListener((v) -> {
            if(range.equalsIgnoreCase("day")) {
                setDate(date.minusDays(1));
            }
            else if(range.equalsIgnoreCase("week")) {
                setDate(date.minusWeeks(1));
            }
            else if(range.equalsIgnoreCase("month")) {
                setDate(date.minusMonths(1));
            }
            else{
                setDate(date.minusYears(1));
            }

            // The old figures stay hidden while the new request runs; the response or failure
            // handler shows them again.
            progressBar.setVisibility(View.VISIBLE);
            earningsContainer.setVisibility(View.INVISIBLE);
            statisticsContainer.setVisibility(View.INVISIBLE);
            reloadData();
        });

        view.findViewById(R.id.next).setOnClickListener((v) -> {
            if(range.equalsIgnoreCase("day")) {
                setDate(date.plusDays(1));
            }
            else if(range.equalsIgnoreCase("week")) {
                setDate(date.plusWeeks(1));
            }
            else if(range.equalsIgnoreCase("month")) {
                setDate(date.plusMonths(1));
            }
            else{
                setDate(date.plusYears(1));
            }

            progressBar.setVisibility(View.VISIBLE);
            earningsContainer.setVisibility(View.INVISIBLE);
            statisticsContainer.setVisibility(View.INVISIBLE);
            reloadData();
        });

        // Relies on onCreate having already called setDate, otherwise reloadData returns at once
        // because startDate is null.
        reloadData();

        view.findViewById(R.id.date).setOnClickListener((v) -> {
            // Opens on the anchor date; Joda months run 1 to 12 while the picker takes 0 to 11,
            // hence the minus one.
            DatePickerDialog dpd = DatePickerDialog.newInstance(
                    StatisticsFragment.this,
                    date.getYear(),
                    date.getMonthOfYear() - 1,
                    date.getDayOfMonth()
            );
            dpd.setFirstDayOfWeek(Calendar.MONDAY);
            // A day range keeps the picker's default selection, while the other ranges select a
            // whole week, month or year.
            if(range.equalsIgnoreCase("week")) {
                dpd.setSelectionMode(DatePickerDialog.SelectionMode.WEEK);
            }
            else if(range.equalsIgnoreCase("month")) {
                dpd.setSelectionMode(DatePickerDialog.SelectionMode.MONTH);
            }
            else if(range.equalsIgnoreCase("year")) {
                dpd.setSelectionMode(DatePickerDialog.SelectionMode.YEAR);
            }
            dpd.show(getActivity().getFragmentManager(), "DATE_PICKER");
        });

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before setDate runs, because all of setDate's branches depend on range.
        range = getArguments().getString("range");

        // A saved date is in LocalDate's ISO yyyy-MM-dd form, which LocalDate.parse reads back;
        // without one the fragment starts at today.
        if (savedInstanceState != null && savedInstanceState.containsKey("date")) {
            date = LocalDate.parse(savedInstanceState.getString("date"));
        }
        if (date == null) {
            setDate(LocalDate.now());
        } else {
            setDate(date);
        }
    }

    /**
     * The caption uses the same activity checks that reloadData uses to pick the endpoint, so the
     * label and the figures refer to the same kind of item.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView earningsFromApproved = (TextView) getView().findViewById(R.id.earnings_from_approved);
        if (getActivity() instanceof SurveysStatisticsActivity) {
            earningsFromApproved.setText(R.string.earnings_from_approved_surveys);
        } else if (getActivity() instanceof VideoStatisticsActivity) {
            earningsFromApproved.setText(R.string.earnings_from_approved_videos);
        } else {
            earningsFromApproved.setText(R.string.earnings_from_approved_photos);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("date", date.toString());
    }

    /**
     * Derives the period bounds from any day inside it: startDate is midnight of the period's
     * first day and endDate is 23:59:59.999 of its last day, both in the default time zone.
     */
    private void setDate(LocalDate date) {
        this.date = date;

        if(range.equalsIgnoreCase("day")) {
            startDate = date.toDateTimeAtStartOfDay();
            // millisOfDay().withMaximumValue() keeps the date and moves the time to the day's
            // final millisecond.
            endDate = date.toDateTimeAtCurrentTime()
                    .millisOfDay()
                    .withMaximumValue();
        }
        else if(range.equalsIgnoreCase("week")) {
            // Joda weeks run Monday to Sunday, so a Wednesday gives Monday 00:00:00.000 through
            // Sunday 23:59:59.999, matching the picker's Monday first day of week.
            startDate = date.dayOfWeek()
                    .withMinimumValue()
                    .toDateTimeAtStartOfDay();

            endDate = date.dayOfWeek()
                    .withMaximumValue()
                    .toDateTimeAtCurrentTime()
                    .millisOfDay()
                    .withMaximumValue();
        }
        else if(range.equalsIgnoreCase("month")) {
            // For example, a day in February of a leap year gives the 1st at midnight through the
            // 29th at 23:59:59.999.
            startDate = date.dayOfMonth()
                    .withMinimumValue()
                    .toDateTimeAtStartOfDay();

            endDate = date.dayOfMonth()
                    .withMaximumValue()
                    .toDateTimeAtCurrentTime()
                    .millisOfDay()
                    .withMaximumValue();
        }
        else{
            // Any day of a year gives 1 January at midnight through 31 December at 23:59:59.999.
            startDate = date.dayOfYear()
                    .withMinimumValue()
                    .toDateTimeAtStartOfDay();

            endDate = date.dayOfYear()
                    .withMaximumValue()
                    .toDateTimeAtCurrentTime()
                    .millisOfDay()
                    .withMaximumValue();
        }
    }

    /**
     * Updates the period label, then requests statistics from startDate to endDate from the
     * endpoint that matches the host activity; the callback fills in the figures or falls back to
     * zeros.
     */
    private void reloadData() {
        if (startDate == null || endDate == null) {
            return;
        }

        if(range.equalsIgnoreCase("day")) {
            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
            dateTextView.setText(format.format(date.toDate()));
        }
        else if(range.equalsIgnoreCase("week")) {
            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
            // A week is labelled with both of its bounds, each in the locale's medium date style.
            dateTextView.setText(String.format("%s - %s", format.format(startDate.toDate()),
                    format.format(endDate.toDate())));
        }
        else if(range.equalsIgnoreCase("month")) {
            // Month names come from the default locale.
            SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy");
            dateTextView.setText(format.format(date.toDate()));
        }
        else{
            SimpleDateFormat format = new SimpleDateFormat("yyyy");
            dateTextView.setText(format.format(date.toDate()));
        }

        Call<BaseResponse<ProfileStatistics>> api;
        // The host activity's type picks the surveys, videos or photos endpoint; any other
        // activity gets photo statistics.
        if (getActivity() instanceof SurveysStatisticsActivity) {
            api = Api.service().surveysStatistics(
                    startDate.getMillis(),
                    endDate.getMillis()
            );
        } else if (getActivity() instanceof VideoStatisticsActivity) {
            api = Api.service().videosStatistics(
                    startDate.getMillis(),
                    endDate.getMillis()
            );
        } else {
            api = Api.service().photosStatistics(
                    startDate.getMillis(),
                    endDate.getMillis()
            );
        }
        // An answer for a period the user has already left is dropped.
        final DateTime period = startDate;
        api.enqueue(new Callback<BaseResponse<ProfileStatistics>>() {
            @Override
            public void onResponse(Call<BaseResponse<ProfileStatistics>> call, Response<BaseResponse<ProfileStatistics>> response) {
                if (!period.equals(startDate)) return;
                // getView() is null once the view has been destroyed while the call was running;
                // the else branch then runs, and onFailure returns at its own guard.
                if (response.isSuccessful() && response.body() != null && response.body().data() != null && getView() != null) {

                    ProfileStatistics data = response.body().data();

                    TextView earnings = (TextView) getView().findViewById(R.id.earnings);
                    TextView approved = (TextView) getView().findViewById(R.id.approved);
                    TextView rejected = (TextView) getView().findViewById(R.id.rejected);
                    TextView pending = (TextView) getView().findViewById(R.id.pending);

                    // earnings arrive in cents
                    earnings.setText(String.format(Locale.US, "$%.2f", (Double)(data.earnings.doubleValue() / 100)));
                    approved.setText(data.approved);
                    rejected.setText(data.rejected);
                    pending.setText(data.pending);

                    // Hides the spinner and reveals the figures set above.
                    progressBar.setVisibility(View.GONE);
                    earningsContainer.setVisibility(View.VISIBLE);
                    statisticsContainer.setVisibility(View.VISIBLE);
                    contentContainer.setVisibility(View.VISIBLE);

                } else {
                    // An error status or an empty body is shown as a failed load.
                    onFailure(call, new Exception(JsonUtils.getErrorMessage(response.errorBody())));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<ProfileStatistics>> call, Throwable t) {
                // Same guards as in onResponse: with no view there is nothing to update.
                if(getView() == null || !period.equals(startDate)) return;

                // Only a non-null message is passed to the log.
                if(t.getLocalizedMessage() != null){
                    Log.d("", t.getLocalizedMessage());
                }

                // Tells the user the load failed; for a server error, the message is the text that
                // JsonUtils extracted from the error body.
                MaterialDialog mMaterialDialog = new MaterialDialog.Builder(getActivity())
                        .title(R.string.loading_failed)
                        .content(t.getLocalizedMessage())
                        .negativeText(R.string.ok)
                        .negativeColor(getResources().getColor(R.color.alert_action_button))
                        .show();

                TextView earnings = (TextView) getView().findViewById(R.id.earnings);
                TextView approved = (TextView) getView().findViewById(R.id.approved);
                TextView rejected = (TextView) getView().findViewById(R.id.rejected);
                TextView pending = (TextView) getView().findViewById(R.id.pending);

                // The figures are reset to zero so that no earlier period's numbers stay on screen
                // under the new label.
                earnings.setText(String.format(Locale.US, "$%.2f", (Double) 0.0));
                approved.setText("0");
                rejected.setText("0");
                pending.setText("0");

                progressBar.setVisibility(View.GONE);
                earningsContainer.setVisibility(View.VISIBLE);
                statisticsContainer.setVisibility(View.VISIBLE);
                contentContainer.setVisibility(View.VISIBLE);
            }


        });
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker reports a 0-based month, hence the plus one; setDate then widens the chosen
        // day to the whole period of the current range.
        setDate(new LocalDate()
                .withYear(year)
                .withMonthOfYear(monthOfYear + 1)
                .withDayOfMonth(dayOfMonth)
        );

        // The period is stored even when there is no view, so that a later reload uses it.
        if(getView() == null) return;
        progressBar.setVisibility(View.VISIBLE);
        earningsContainer.setVisibility(View.INVISIBLE);
        statisticsContainer.setVisibility(View.INVISIBLE);

        // The reload is posted 500 ms later to the current thread's looper instead of running
        // straight away.
        new Handler().postDelayed(() -> reloadData(), 500);
    }
}
