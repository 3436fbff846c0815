/*
 * Robolectric tests that drive the survey screen one question at a time against the test backend.
 * The first test puts nearby tasks into Storage, answers a new survey with text, a date, a rating
 * and choice questions, then checks that the task leaves Storage and that the stored result holds
 * the six answers. The second test opens a rejected survey from its list, checks an answer
 * restored from before, back navigation and the leave dialog, resubmits, and passes the result
 * back to the list. It then stops the backend and checks that a fresh list shows its empty state
 * and no spinner. The helpers wrap the screen's controls; after each tap they let the main looper
 * run, so delayed UI work and network answers land before the next step.
 */
package com.seldevex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.storage.Storage;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    @Rule
    public TestHost host = new TestHost();

    @Before
    public void signIn() throws Exception {
        MainActivityTest.signedInInBerlin();
    }

    /**
     * Two hundred milliseconds of main-looper time, enough for a question's change and any answer
     * on its way to arrive.
     */
    private static void settle() {
        TestHost.settle(200);
    }

    /**
     * The floating button moves on or submits; the settle afterwards lets the next question, or
     * the confirm dialog, appear.
     */
    private static void next(Activity survey) {
        survey.findViewById(R.id.fab).performClick();
        settle();
    }

    /**
     * Only fills the field; nothing moves on until next is called.
     */
    private static void type(Activity survey, String text) {
        ((TextInputLayout) survey.findViewById(R.id.input)).getEditText().setText(text);
    }

    /**
     * row is a position among the rows on screen, not an adapter position, and getChildAt returns
     * null when fewer rows are laid out.
     */
    private static void tapRow(Activity survey, int row) {
        ((RecyclerView) survey.findViewById(R.id.recycler_view)).getChildAt(row).performClick();
        settle();
    }

    /**
     * Assumes the latest dialog is a MaterialDialog; any other dialog makes the cast throw.
     */
    private static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Looks results up by "_id" and returns null when none matches.
     */
    private JsonObject result(String id) {
        for (JsonElement r : host.backend.data().getAsJsonArray("results")) {
            if (r.getAsJsonObject().get("_id").getAsString().equals(id)) return r.getAsJsonObject();
        }
        return null;
    }

    /** Job 12: every kind of question answered; the survey is sent for review and the task goes. */
    @Test
    public void answeredSurveyIsSubmittedAndLeavesTheTasks() throws Exception {
        // A one-element array, because the lambda can only set state through an effectively final
        // local.
        boolean[] loaded = new boolean[1];
        // The request runs synchronously on the test thread; the callback flips the flag once
        // Storage has taken the tasks, so the survey can then find its task by id.
        Storage.shared().getTasks(Api.service().nearbyTasks(52.52, 13.40, 50).execute().body().data(), t -> loaded[0] = true);
        TestHost.waitFor(() -> loaded[0]);
        Activity survey = Robolectric.buildActivity(SurveyActivity.class, new Intent().putExtra("taskId", "t-parent-survey")).setup().get();
        survey.findViewById(R.id.start_button).performClick();
        settle();

        type(survey, "Brand A");
        next(survey);
        type(survey, "Full and tidy");
        next(survey);
        // MotionEvent.obtain with action 0, which is ACTION_DOWN, at (1, 1); touching the input
        // opens the AlertDialog that is accepted just below.
        survey.findViewById(R.id.input).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1, 1, 0));
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        next(survey);
        ((MaterialRatingBar) survey.findViewById(R.id.rating_bar)).setRating(4);
        next(survey);
        // These three taps and the one next produce the last two answers: index 4 must be "Yes",
        // and index 5 must be an array of two choices.
        tapRow(survey, 0);
        tapRow(survey, 0);
        tapRow(survey, 2);
        next(survey);
        confirm();
        // Submitting is asynchronous, so the test waits for the activity to finish before reading
        // Storage and the backend.
        TestHost.waitFor(survey::isFinishing);

        assertNull(Storage.shared().getTask("t-parent-survey"));
        // If several results carry this taskId, the last one in the array wins; an entry without
        // taskId throws.
        JsonObject sent = null;
        for (JsonElement r : host.backend.data().getAsJsonArray("results")) {
            if ("t-parent-survey".equals(r.getAsJsonObject().get("taskId").getAsString())) sent = r.getAsJsonObject();
        }
        assertEquals("pending", sent.get("status").getAsString());
        JsonArray answers = sent.getAsJsonArray("answers");
        assertEquals(6, answers.size());
        assertEquals("Brand A", answers.get(0).getAsString());
        // Only the yyyy-MM-dd digit shape is checked, so the test does not depend on the day it
        // runs.
        assertTrue(answers.get(2).getAsString().matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals(4, answers.get(3).getAsInt());
        assertEquals("Yes", answers.get(4).getAsString());
        assertEquals(2, answers.get(5).getAsJsonArray().size());
    }

    /** Job 15: a rejected survey opened from its list is fixed with its restored answers and leaves the rejected list. */
    @Test
    public void rejectedSurveyIsFixedAndLeavesTheList() {
        Activity list = Robolectric.buildActivity(SurveysListActivity.class, new Intent().putExtra("list", "rejected")).setup().get();
        RecyclerView rows = list.findViewById(R.id.surveys);
        // Waits for exactly one rejected row; this test's later steps expect that single survey.
        TestHost.waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Bakery opening hours", ((TextView) rows.getChildAt(0).findViewById(R.id.survey_title)).getText().toString());
        rows.getChildAt(0).performClick();
        // peekNextStartedActivityForResult leaves the intent queued, so the get on the next line
        // can still take it.
        TestHost.waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;

        Activity survey = Robolectric.buildActivity(SurveyActivity.class, open).setup().get();
        settle();
        // The first answer must be restored from the rejected result before the user types
        // anything.
        assertEquals("Closed on Sundays", ((TextInputLayout) survey.findViewById(R.id.input)).getEditText().getText().toString());
        next(survey);
        // back steps back a question, then asks before leaving
        survey.onBackPressed();
        settle();
        assertTrue(((TextView) survey.findViewById(R.id.question_number)).getText().toString().endsWith(" 1/"));
        survey.onBackPressed();
        MaterialDialog leave = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(survey.getString(R.string.you_are_leaving_survey), leave.getTitleView().getText().toString());
        // The negative button dismisses the dialog and keeps the survey open, so the answers can
        // still be sent.
        leave.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(!survey.isFinishing());
        next(survey);
        next(survey);
        // The answer at index 1 is never touched in this test, so its expected 3 is the value
        // restored from the rejected result.
        tapRow(survey, 1);
        confirm();
        TestHost.waitFor(survey::isFinishing);
        // Robolectric delivers no activity result by itself; handing the survey's result intent to
        // the list is what makes it refresh.
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(survey).getResultIntent());

        TestHost.waitFor(() -> list.findViewById(R.id.no_surveys_container).getVisibility() == View.VISIBLE);
        JsonObject fixed = result("r-s1");
        assertEquals("pending", fixed.get("status").getAsString());
        assertEquals("Closed on Sundays", fixed.getAsJsonArray("answers").get(0).getAsString());
        assertEquals(3, fixed.getAsJsonArray("answers").get(1).getAsInt());
        assertEquals("No", fixed.getAsJsonArray("answers").get(2).getAsString());

        // With the backend stopped, a new list must still reach its empty state and hide the
        // progress container, not leave the spinner showing.
        host.backend.stop();
        Activity offline = Robolectric.buildActivity(SurveysListActivity.class, new Intent().putExtra("list", "rejected")).setup().get();
        TestHost.waitFor(() -> offline.findViewById(R.id.no_surveys_container).getVisibility() == View.VISIBLE);
        assertEquals("no endless spinner without a network", View.GONE, offline.findViewById(R.id.progress_container).getVisibility());
    }
}
