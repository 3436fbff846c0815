/*
 * Shows survey counts for the current year and opens the approved, rejected or pending lists in
 * SurveysListActivity. onCreate wires the three cards, sends one statistics request, and sets up a
 * four-tab pager of StatisticsFragment pages for the day, week, month and year ranges. The counts
 * request runs alongside the pager. On success it fills three text views, and on failure it shows
 * a dialog only while the screen is at least started.
 */
package com.seldevex.photo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.seldevex.photo.fragments.StatisticsFragment;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.network.BaseResponse;
import com.seldevex.photo.network.beans.ProfileStatistics;
import io.github.btkelly.gandalf.utils.ActivityStateUtil;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SurveysStatisticsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_surveys_statistics);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.surveys_statistics);
        toolbar.setTitle(R.string.surveys_statistics);

        findViewById(R.id.approved_card_view).setOnClickListener(v -> {
            showApproved();
        });

        findViewById(R.id.rejected_card_view).setOnClickListener(v -> {
            showRejected();
        });

        findViewById(R.id.pending_card_view).setOnClickListener(v -> {
            showPending();
        });

        reloadStatistics();

        ViewPager viewPager = (ViewPager)findViewById(R.id.view_pager);
        // With four pages, a limit of 4 keeps every visited page alive, since each is within four
        // of the current one.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new StatisticsPagerAdapter(this, getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void reloadStatistics() {
        // From is the start of January 1 of the current year in the default time zone.
        DateTime from = LocalDate.now().dayOfYear().withMinimumValue().toDateTimeAtStartOfDay();
        // To is the last day of the year with its time of day set to the maximum, 23:59:59.999, so
        // the range covers the whole year. Both ends are sent as epoch milliseconds.
        DateTime to = LocalDate.now().dayOfYear().withMaximumValue().toDateTimeAtCurrentTime().millisOfDay().withMaximumValue();

        Api.service().surveysStatistics(from.getMillis(), to.getMillis()).enqueue(new Callback<BaseResponse<ProfileStatistics>>() {
            @Override
            public void onResponse(Call<BaseResponse<ProfileStatistics>> call, Response<BaseResponse<ProfileStatistics>> response) {
                // The response may arrive after the screen is stopped; the counts are still filled
                // in, since the request is only sent from onCreate.
                if (!ActivityStateUtil.isActivityValid(SurveysStatisticsActivity.this)) return;

                // An HTTP error or an empty body leaves the texts as laid out, with no message.
                if (!response.isSuccessful() || response.body() == null || response.body().data() == null) {
                    return;
                }

                ProfileStatistics statistics = response.body().data();

                ((TextView)findViewById(R.id.approved_surveys)).setText(getString(R.string.since_last_review_n_surveys_approved, statistics.approved));
                ((TextView)findViewById(R.id.rejected_surveys)).setText(getString(R.string.since_last_review_n_surveys_rejected, statistics.rejected));
                ((TextView)findViewById(R.id.pending_surveys)).setText(getString(R.string.in_review_n_surveys_pending, statistics.pending));
            }

            @Override
            public void onFailure(Call<BaseResponse<ProfileStatistics>> call, Throwable t) {
                // A failure that arrives once the screen is no longer started is dropped without a
                // dialog.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;

                if (t.getLocalizedMessage() != null) Log.d("", t.getLocalizedMessage());

                new MaterialDialog.Builder(SurveysStatisticsActivity.this)
                        .title(R.string.loading_failed)
                        .content(t.getLocalizedMessage())
                        .negativeText(R.string.ok).negativeColor(getResources().getColor(R.color.alert_action_button))
                        .show();
            }
        });
    }

    /**
     * Each card opens the same list screen; only the "list" extra differs.
     */
    private void showApproved() {
        Intent intent = new Intent(this, SurveysListActivity.class);
        intent.putExtra("list", "approved");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void showRejected() {
        Intent intent = new Intent(this, SurveysListActivity.class);
        intent.putExtra("list", "rejected");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void showPending() {
        Intent intent = new Intent(this, SurveysListActivity.class);
        intent.putExtra("list", "pending");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Maps pages to ranges: position 0 is "day", 1 "week", 2 "month", and any position above 2
     * falls through to "year".
     */
    private class StatisticsPagerAdapter extends FragmentPagerAdapter {
        private Context mContext;
        /**
         * Caches one fragment per range name, so getItem returns the same instance for a position.
         */
        private Map<String, StatisticsFragment> fragments;

        StatisticsPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            fragments = new HashMap<>();

            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            String fragmentType;
            if(position == 0){
                fragmentType = "day";
            }else if(position == 1){
                fragmentType = "week";
            }else if(position == 2){
                fragmentType = "month";
            }else {
                fragmentType = "year";
            }
            // Position 1, for example, builds a fragment with range "week" the first time and
            // returns the cached one afterwards.
            if (!fragments.containsKey(fragmentType)) {
                StatisticsFragment fragment = new StatisticsFragment();
                Bundle arguments = new Bundle();
                arguments.putString("range", fragmentType);
                fragment.setArguments(arguments);

                fragments.put(fragmentType, fragment);
            }

            return fragments.get(fragmentType);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same order as getItem, upper-cased. A position outside 0 to 3 gets
            // no title.
            switch (position) {
                case 0:
                    return mContext.getString(R.string.day).toUpperCase();
                case 1:
                    return mContext.getString(R.string.week).toUpperCase();
                case 2:
                    return mContext.getString(R.string.month).toUpperCase();
                case 3:
                    return mContext.getString(R.string.year).toUpperCase();
            }
            return null;
        }

        @Override
        public int getCount() {
            // This count must match the four ranges in getItem and the four titles.
            return 4;
        }
    }
}
