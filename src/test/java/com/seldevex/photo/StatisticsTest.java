/*
 * Robolectric tests of the statistics screen, run against the backend that the TestHost rule
 * starts for each test. The first test checks the year's approved and rejected totals, then steps
 * the month page back one month and checks its label and its three status counts. The second
 * follows the approved card into the grid screen, then into the gallery screen, and drives the
 * gallery's pager and thumbnail strip. Expected counts are not fixed numbers: count recomputes
 * them from host.backend.data(), so the assertions hold whatever results the backend holds.
 */
package com.seldevex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelneto.zgallery.activities.ZGalleryActivity;
import com.pelneto.zgallery.activities.ZGridActivity;
import com.seldevex.photo.fragments.StatisticsFragment;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * The rule's before step runs ahead of openPhotoStatistics, so the backend is already
     * listening when sign-in and the activity's setup run.
     */
    @Rule
    public TestHost host = new TestHost();

    private StatisticsActivity activity;

    @Before
    public void openPhotoStatistics() throws Exception {
        // Sign-in comes before the activity is built, so the screen starts in whatever signed-in
        // state this helper leaves behind.
        MainActivityTest.signedInInBerlin();
        // setup() takes the activity through create, start and resume, so its views exist and its
        // first loads have begun when each test starts.
        activity = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
    }

    /** The backend's photo results with this status made within the period, counted from its data. */
    private int count(String status, DateTime from, DateTime to) throws Exception {
        // The pattern quotes T and Z as literal text, so Z sets no zone; the UTC zone set on the
        // next line is what makes the parsed instant right.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        int n = 0;
        // Every entry in "results" is read, so an entry without createdAt, kind or status throws
        // instead of being skipped.
        for (JsonElement e : host.backend.data().getAsJsonArray("results")) {
            JsonObject r = e.getAsJsonObject();
            long at = iso.parse(r.get("createdAt").getAsString()).getTime();
            // The period is inclusive at both ends. With to set to a day's last millisecond, a
            // result stamped at exactly that millisecond counts, and one a millisecond later does
            // not.
            if ("photo".equals(r.get("kind").getAsString()) && status.equals(r.get("status").getAsString())
                    && at >= from.getMillis() && at <= to.getMillis()) n++;
        }
        return n;
    }

    /**
     * Throws if the id is missing from the view tree or names a view that is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Job 13: the year's counts, and a period's counts that follow the previous-period button. */
    @Test
    public void showsTheCountsOfThePeriodAndOfThePreviousOne() throws Exception {
        // Uses the default time zone, as do the two bounds built from it; count compares plain
        // millisecond instants, so the UTC stamps line up with them.
        LocalDate today = LocalDate.now();
        DateTime yearStart = today.dayOfYear().withMinimumValue().toDateTimeAtStartOfDay();
        // Taking the year's last day and maxing millisOfDay gives that day's last millisecond, so
        // results made late on the last day still fall in range.
        DateTime yearEnd = today.dayOfYear().withMaximumValue().toDateTimeAtCurrentTime().millisOfDay().withMaximumValue();
        // The label fills in after a network answer; comparing before it has any text would test
        // the empty placeholder.
        TestHost.waitFor(() -> text(activity.getWindow().getDecorView(), R.id.approved_photos).length() > 0);
        // The expected text is built from the same string resource, with the count as its
        // argument, so only the number is really under test.
        assertEquals(activity.getString(R.string.since_last_review_n_photo_approved, String.valueOf(count("approved", yearStart, yearEnd))),
                text(activity.getWindow().getDecorView(), R.id.approved_photos));
        assertEquals(activity.getString(R.string.since_last_review_n_photo_rejected, String.valueOf(count("rejected", yearStart, yearEnd))),
                text(activity.getWindow().getDecorView(), R.id.rejected_photos));

        // Picks the StatisticsFragment whose "range" argument is "month"; if several match, the
        // last one listed wins.
        Fragment month = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof StatisticsFragment && "month".equals(f.getArguments().getString("range"))) month = f;
        }
        View page = month.getView();
        // The container is waited on both before the click and after it, so each set of numbers is
        // read from a loaded page.
        TestHost.waitFor(() -> page.findViewById(R.id.statistics_container).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.previous).performClick();
        TestHost.waitFor(() -> page.findViewById(R.id.statistics_container).getVisibility() == View.VISIBLE);

        // Joda clamps the day when a month is shorter: the 31st minus one month into a 30-day
        // month gives the 30th. Only the month matters here, because both bounds are rebuilt from
        // it.
        LocalDate last = today.minusMonths(1);
        DateTime from = last.dayOfMonth().withMinimumValue().toDateTimeAtStartOfDay();
        DateTime to = last.dayOfMonth().withMaximumValue().toDateTimeAtCurrentTime().millisOfDay().withMaximumValue();
        // Uses the default locale, as the screen's label is expected to, so month names agree
        // under any locale the test runs in.
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(last.toDate()), text(page, R.id.date));
        assertEquals(String.valueOf(count("approved", from, to)), text(page, R.id.approved));
        assertEquals(String.valueOf(count("rejected", from, to)), text(page, R.id.rejected));
        assertEquals(String.valueOf(count("pending", from, to)), text(page, R.id.pending));
    }

    /** Job 14: the approved card opens the grid of the approved photos; a tap opens the gallery there. */
    @Test
    public void approvedCardOpensTheGridAndATapTheGallery() {
        // getNextStartedActivity takes the recorded intent off Robolectric's queue; Robolectric
        // starts no activity itself, so the grid is built from this intent by hand.
        activity.findViewById(R.id.approved_card_view).performClick();
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZGridActivity.class.getName(), grid.getComponent().getClassName());

        ZGridActivity gridScreen = Robolectric.buildActivity(ZGridActivity.class, grid).setup().get();
        // The title travels as an intent extra under the gallery library's key, and both the grid
        // and the gallery toolbars must show it.
        String title = grid.getStringExtra(com.pelneto.zgallery.Constants.IntentPassingParams.TITLE);
        assertEquals(title, ((Toolbar) gridScreen.findViewById(io.seldevex.tasks.R.id.toolbar)).getTitle().toString());
        RecyclerView items = gridScreen.findViewById(io.seldevex.tasks.R.id.grid);
        // Both conditions are needed: the adapter can report items before any row holding an image
        // view has been laid out.
        TestHost.waitFor(() -> items.getAdapter().getItemCount() > 0 && items.findViewById(io.seldevex.tasks.R.id.imageView) != null);
        // The tap goes to the image's parent row, not to the image view itself.
        View photo = items.findViewById(io.seldevex.tasks.R.id.imageView);
        ((View) photo.getParent()).performClick();

        Intent gallery = shadowOf(gridScreen).getNextStartedActivity();
        assertEquals(ZGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        ZGalleryActivity galleryScreen = Robolectric.buildActivity(ZGalleryActivity.class, gallery).setup().get();
        ViewPager pager = galleryScreen.findViewById(io.seldevex.tasks.R.id.pager);
        assertEquals(title, ((Toolbar) galleryScreen.findViewById(io.seldevex.tasks.R.id.toolbar)).getTitle().toString());
        TestHost.waitFor(() -> pager.getHeight() > 0);
        // Both heights are read only after layout has given the pager a height above zero.
        assertTrue("the large image takes most of the screen", pager.getHeight() > galleryScreen.findViewById(io.seldevex.tasks.R.id.thumbnails).getHeight());
        assertEquals(3, pager.getAdapter().getCount());
        // The pager must open at the position passed as "selectedImgPos". The default of -1 makes
        // a missing extra fail, because a pager position is never negative.
        assertEquals(gallery.getIntExtra("selectedImgPos", -1), pager.getCurrentItem());
        String caption = text(galleryScreen.getWindow().getDecorView(), io.seldevex.tasks.R.id.caption);
        assertEquals(true, caption.contains("approved"));

        // the strip of thumbnails moves the pager to the one tapped
        RecyclerView strip = galleryScreen.findViewById(io.seldevex.tasks.R.id.thumbnails);
        // Only children of the strip that contain an iv view are kept, and getChildCount counts
        // only rows that are laid out.
        java.util.List<View> thumbnails = new java.util.ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            View thumbnail = strip.getChildAt(i).findViewById(io.seldevex.tasks.R.id.iv);
            if (thumbnail != null) thumbnails.add(thumbnail);
        }
        assertEquals(3, thumbnails.size());
        // Tapping the second thumbnail, index 1, must move the pager straight to page 1.
        thumbnails.get(1).performClick();
        assertEquals(1, pager.getCurrentItem());
    }
}
