/*
 * Shows counts of approved, rejected and pending videos for the current calendar year, plus a
 * four-tab pager of StatisticsFragment pages for the day, week, month and year ranges.
 * reloadStatistics is called once from onCreate, and its callback fills the three card texts.
 * Clicking a card opens a three-column ZGrid of the matching video list. The pager adapter creates
 * each range fragment once and caches it by range name.
 */
package com.seldevex.photo;

import android.content.Context;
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
import com.pelneto.zgallery.ZGrid;
import com.pelneto.zgallery.entities.ZColor;

import io.github.btkelly.gandalf.utils.ActivityStateUtil;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoStatisticsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_statistics);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.statistics);
        toolbar.setTitle(R.string.statistics);

        findViewById(R.id.approved_card_view).setOnClickListener(view -> showApproved());
        findViewById(R.id.rejected_card_view).setOnClickListener(view -> showRejected());
        findViewById(R.id.pending_card_view).setOnClickListener(view -> showPending());

        // The request is only enqueued here. Retrofit delivers its callback on the main thread
        // after onCreate returns, so the views it writes are already set up by the lines below.
        reloadStatistics();

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // A limit of 4 with 4 pages keeps every range fragment alive while the user swipes between
        // tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new StatisticsPagerAdapter(this, getSupportFragmentManager()));

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        TextView approvedTitle = (TextView) findViewById(R.id.approved_title);
        TextView rejectedTitle = (TextView) findViewById(R.id.rejected_title);
        TextView pendingTitle = (TextView) findViewById(R.id.pending_title);

        approvedTitle.setText(R.string.approved_videos);
        rejectedTitle.setText(R.string.rejected_videos);
        pendingTitle.setText(R.string.pending_videos);
    }

    private void reloadStatistics() {
        // Start of the window: day 1 of the current year at 00:00 in the default time zone.
        DateTime dateTimeFrom = LocalDate.now().dayOfYear().withMinimumValue().toDateTimeAtStartOfDay();
        // End of the window: the last day of the year (day 365, or 366 in a leap year), with the
        // time pushed to the last millisecond of that day, 23:59:59.999.
        DateTime dateTimeTo = LocalDate.now().dayOfYear().withMaximumValue()
                .toDateTimeAtCurrentTime().millisOfDay().withMaximumValue();

        // Both bounds go to the server as epoch milliseconds, so the counts cover the whole
        // current year, including days not yet reached.
        Call<BaseResponse<ProfileStatistics>> call =
                Api.service().videosStatistics(dateTimeFrom.getMillis(), dateTimeTo.getMillis());

        call.enqueue(new Callback<BaseResponse<ProfileStatistics>>() {
            @Override
            public void onResponse(Call<BaseResponse<ProfileStatistics>> call,
                                   Response<BaseResponse<ProfileStatistics>> response) {
                // Filled in while stopped too, since the request is only sent from onCreate.
                if (ActivityStateUtil.isActivityValid(VideoStatisticsActivity.this)) {
                    // A response without a body or without data leaves the three texts at their
                    // layout values and gives the user no message.
                    if (response.isSuccessful() && response.body() != null && response.body().data() != null) {
                        ProfileStatistics statistics = response.body().data();

                        ((TextView) findViewById(R.id.approved_photos))
                                .setText(getString(R.string.since_last_review_n_video_approved, statistics.approved));
                        ((TextView) findViewById(R.id.rejected_photos))
                                .setText(getString(R.string.since_last_review_n_video_rejected, statistics.rejected));
                        ((TextView) findViewById(R.id.pending_photos))
                                .setText(getString(R.string.in_review_n_video_pending, statistics.pending));
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<ProfileStatistics>> call, Throwable t) {
                // Failures that arrive while the screen is stopped are dropped, so no dialog is
                // shown and nothing retries later.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    if (t.getLocalizedMessage() != null) {
                        // The null check keeps a null message out of Log.d; the empty tag is
                        // passed as is.
                        Log.d("", t.getLocalizedMessage());
                    }

                    if (ActivityStateUtil.isActivityValid(VideoStatisticsActivity.this)) {
                        // Unlike the success path, this dialog is cancelable and leaves the screen
                        // open.
                        new MaterialDialog.Builder(VideoStatisticsActivity.this)
                                .title(R.string.loading_failed)
                                .content(t.getLocalizedMessage())
                                .negativeText(R.string.ok)
                                .negativeColor(getResources().getColor(R.color.alert_action_button))
                                .show();
                    }
                }
            }
        });
    }

    /**
     * Opens a grid of the "approved" video list; showRejected and showPending differ only in their
     * title and list name.
     */
    private void showApproved() {
        ZGrid.with(this, null)
                .setToolbarColorResId(R.color.primary)
                .setTitle(getString(R.string.approved))
                .setToolbarTitleColor(ZColor.WHITE)
                .setSpanCount(3)
                .setGridImgPlaceHolder(R.drawable.ic_photo_camera_white_48dp)
                .setList("approved")
                .setType("video")
                .show();
    }

    private void showRejected() {
        ZGrid.with(this, null)
                .setToolbarColorResId(R.color.primary)
                .setTitle(getString(R.string.rejected))
                .setToolbarTitleColor(ZColor.WHITE)
                .setSpanCount(3)
                .setGridImgPlaceHolder(R.drawable.ic_photo_camera_white_48dp)
                .setList("rejected")
                .setType("video")
                .show();
    }

    private void showPending() {
        ZGrid.with(this, null)
                .setToolbarColorResId(R.color.primary)
                .setTitle(getString(R.string.pending))
                .setToolbarTitleColor(ZColor.WHITE)
                .setSpanCount(3)
                .setGridImgPlaceHolder(R.drawable.ic_photo_camera_white_48dp)
                .setList("pending")
                .setType("video")
                .show();
    }

    /**
     * Maps tab positions to range names and hands out one StatisticsFragment per range, each built
     * with that range in its "range" argument.
     */
    private class StatisticsPagerAdapter extends FragmentPagerAdapter {
        private Context mContext;
        /**
         * Keyed by range name, so repeated getItem calls for one position return the same instance
         * instead of a new fragment.
         */
        private Map<String, StatisticsFragment> fragments = new HashMap<>();

        StatisticsPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives "day", 1 gives "week", 2 gives "month", and 3 or any other value
            // gives "year".
            String range = position == 0 ? "day" : position == 1 ? "week" : position == 2 ? "month" : "year";
            if (!fragments.containsKey(range)) {
                StatisticsFragment fragment = new StatisticsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("range", range);
                fragment.setArguments(bundle);
                fragments.put(range, fragment);
            }
            return fragments.get(range);
        }

        @Override
        public int getCount() {
            // Must agree with the four cases in getItem and getPageTitle.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // Titles are upper-cased using the device's default locale.
                    return mContext.getString(R.string.day).toUpperCase();

                case 1:
                    return mContext.getString(R.string.week).toUpperCase();

                case 2:
                    return mContext.getString(R.string.month).toUpperCase();

                case 3:
                    return mContext.getString(R.string.year).toUpperCase();

                default:
                    // Not reached while getCount stays at 4.
                    return null;
            }
        }
    }
}
