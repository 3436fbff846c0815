/*
 * Shows the user's photo review statistics as three summary cards (approved, rejected, pending)
 * above a four-tab pager. The tabs hold StatisticsFragment instances for day, week, month and year
 * ranges. reloadStatistics asks for counts over the current calendar year once in onCreate and
 * fills the card texts when the reply arrives; a failed request shows an OK dialog instead.
 * Tapping a card opens a ZGrid photo grid set to the matching list name.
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

public class StatisticsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_statistics);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.statistics);
        // The title is set on both the action bar and the toolbar.
        toolbar.setTitle(R.string.statistics);

        findViewById(R.id.approved_card_view).setOnClickListener((v) -> showApproved());
        findViewById(R.id.rejected_card_view).setOnClickListener((v) -> showRejected());
        findViewById(R.id.pending_card_view).setOnClickListener((v) -> showPending());

        // The request goes out before the pager is built. Its callback looks up the card text
        // views by id later, and those views already exist once setContentView has run.
        reloadStatistics();

        ViewPager pager = findViewById(R.id.view_pager);
        // With four pages, a limit of 4 covers every other page, so all tab fragments stay
        // attached once they are created.
        pager.setOffscreenPageLimit(4);
        pager.setAdapter(new StatisticsPagerAdapter(this, getSupportFragmentManager()));

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(pager);

        TextView approved = findViewById(R.id.approved_title);
        TextView rejected = findViewById(R.id.rejected_title);
        TextView pending = findViewById(R.id.pending_title);

        approved.setText(R.string.approved_photos);
        rejected.setText(R.string.rejected_photos);
        pending.setText(R.string.pending_photos);
    }

    /**
     * Maps tab positions to range names and caches one fragment per range.
     */
    private class StatisticsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The cache is keyed by range name, so repeated getItem calls for the same position return
         * the same instance.
         */
        private Map<String, StatisticsFragment> fragments = new HashMap<>();
        private Context mContext;

        StatisticsPagerAdapter(Context context, FragmentManager fm) {
            super(fm);

            mContext = context;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 to 3 map to upper-cased localized labels; any other position gives null.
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
            // This count must match the four positions handled in getPageTitle and getItem.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            // "year" is the default, so position 3 gives "year" and so would any position above 3,
            // such as 7.
            String type = "year";

            if (position == 0) {
                type = "day";
            } else if (position == 1) {
                type = "week";
            } else if (position == 2) {
                type = "month";
            }

            if (!fragments.containsKey(type)) {
                StatisticsFragment fragment = new StatisticsFragment();

                Bundle arguments = new Bundle();
                // The range name is passed as the "range" argument and set before the fragment is
                // returned to the pager.
                arguments.putString("range", type);

                fragment.setArguments(arguments);

                fragments.put(type, fragment);
            }

            return fragments.get(type);
        }
    }

    private void reloadStatistics() {
        // Both bounds use the default time zone. The start is the first day of the current year at
        // 00:00:00.000. The end is the last day of that year with the time of day pushed to
        // 23:59:59.999, so the whole year is covered.
        DateTime startDate = LocalDate.now().dayOfYear().withMinimumValue().toDateTimeAtStartOfDay();
        DateTime endDate = LocalDate.now().dayOfYear().withMaximumValue().toDateTimeAtCurrentTime().millisOfDay().withMaximumValue();

        // Both bounds are sent as epoch milliseconds.
        Api.service().photosStatistics(startDate.getMillis(), endDate.getMillis()).enqueue(new Callback<BaseResponse<ProfileStatistics>>() {
            @Override
            public void onResponse(Call<BaseResponse<ProfileStatistics>> call, Response<BaseResponse<ProfileStatistics>> response) {
                // UI updates are skipped when the activity is below STARTED, for example after the
                // user left the screen before the reply came.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    return;
                }

                // A successful reply with no body or no data leaves the card texts as they were
                // and shows no error.
                if (response.isSuccessful() && response.body() != null && response.body().data() != null) {

                    ProfileStatistics statistics = response.body().data();

                    TextView approved = findViewById(R.id.approved_photos);
                    // Each count is formatted into its own string resource.
                    approved.setText(getString(R.string.since_last_review_n_photo_approved, statistics.approved));

                    TextView rejected = findViewById(R.id.rejected_photos);
                    rejected.setText(getString(R.string.since_last_review_n_photo_rejected, statistics.rejected));

                    TextView pending = findViewById(R.id.pending_photos);
                    pending.setText(getString(R.string.in_review_n_photo_pending, statistics.pending));

                }

            }

            @Override
            public void onFailure(Call<BaseResponse<ProfileStatistics>> call, Throwable t) {
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    return;
                }

                // The message is logged only when it is present.
                if (t.getLocalizedMessage() != null) {
                    Log.d("", t.getLocalizedMessage());
                }

                // The error dialog is shown only while the activity is still valid; it can be
                // dismissed with OK.
                if (ActivityStateUtil.isActivityValid(StatisticsActivity.this)) {
                    new MaterialDialog.Builder(StatisticsActivity.this)
                            .title(R.string.loading_failed)
                            .content(t.getLocalizedMessage())
                            .negativeText(R.string.ok)
                            .negativeColor(getResources().getColor(R.color.alert_action_button))
                            .show();
                }

            }
        });

    }

    /**
     * Opens a three-column grid for the "approved" list of type "photo". showRejected and
     * showPending differ from this only in their title and list name.
     */
    private void showApproved() {
        ZGrid.with(this, null)
                .setToolbarColorResId(R.color.primary)
                .setTitle(getString(R.string.approved))
                .setToolbarTitleColor(ZColor.WHITE)
                .setSpanCount(3)
                .setGridImgPlaceHolder(R.drawable.ic_photo_camera_white_48dp)
                .setList("approved")
                .setType("photo")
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
                .setType("photo")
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
                .setType("photo")
                .show();
    }
}
