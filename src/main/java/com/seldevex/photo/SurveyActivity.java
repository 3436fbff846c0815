/*
 * Runs a questionnaire one question per screen. It works either for a task, looked up in Storage
 * by the "taskId" extra, or for a Survey passed whole in the "survey" extra. onCreate picks the
 * question list and builds a SurveyResult, then setCurrentPage shows a SurveyQuestionFragment per
 * index; each answer is stored by index and moves on to the next page. After the last answer a
 * dialog sends the result: submitSurvey for a task, which then removes it from Storage and posts a
 * TaskRemovedEvent, or fixSurvey for a survey, which hands the survey back to the caller.
 * isStarted and currentPage, shared by the back handlers, decide whether back leaves, steps back
 * or asks first.
 */
package com.seldevex.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.seldevex.photo.analytics.Analytics;
import com.seldevex.photo.events.TaskRemovedEvent;
import com.seldevex.photo.fragments.SurveyQuestionFragment;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.network.beans.Question;
import com.seldevex.photo.network.beans.Survey;
import com.seldevex.photo.network.beans.SurveyResult;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;
import com.seldevex.photo.utils.JsonUtils;
import com.seldevex.photo.utils.Progress;
import com.seldevex.photo.utils.SharedPreferences;

import java.io.Serializable;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SurveyActivity extends BaseActivity {

    /**
     * Set from Storage when the "taskId" extra resolves, otherwise null; each later branch tests
     * it to choose between the task flow and the survey flow.
     */
    Task task;
    /**
     * Survey given by the caller. When present, its answers pre-fill each page at the same index
     * as the question.
     */
    Survey survey;
    /**
     * Collects answers by question index as pages are answered. It is created in onCreate and sent
     * whole at the end.
     */
    SurveyResult surveyResult;
    /**
     * Holds the task's or the survey's own question list by reference, so ids filled in by
     * onCreate are written onto those question objects.
     */
    List<Question> questions;
    /**
     * Index of the page on screen, read by onBackPressed to step back one page.
     */
    int currentPage;
    /**
     * False only while a task's description is shown. It decides whether back exits directly or
     * goes through the page logic.
     */
    boolean isStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_survey);

        // Either extra may be absent; the screen closes only when neither a task nor a survey is
        // found.
        String taskId = getIntent().getStringExtra("taskId");
        task = Storage.shared().getTask(taskId);
        survey = (Survey)getIntent().getSerializableExtra("survey");

        if (task == null && survey == null) {
            finish();
            return;
        }

        Analytics.trackEvent("survey_task", task);

        // A task shows its description first, and isStarted stays false until Start is pressed. A
        // survey goes straight to the questions and is started at once, so back steps back and
        // asks before leaving.
        if (task != null) {
            findViewById(R.id.start_button).setOnClickListener(view -> {
                findViewById(R.id.description_container).setVisibility(View.GONE);
                findViewById(R.id.questions_container).setVisibility(View.VISIBLE);

                isStarted = true;

                // The analytics params carry the task's id and title and, when the task has a
                // parent id, the parent's id and title.
                Bundle params = new Bundle();
                params.putString("task_id", task.id);
                params.putString("task_name", task.title);
                Task parent = Storage.shared().getTask(task.parentId);
                if (task.parentId != null) {
                    params.putString("parent_id", parent.id);
                    params.putString("parent_name", parent.title);
                }    
                Analytics.sharedInstance().logEvent("survey_started", params);
            });
        } else {
            findViewById(R.id.description_container).setVisibility(View.GONE);
            findViewById(R.id.questions_container).setVisibility(View.VISIBLE);
            isStarted = true;
        }

        TextView details = (TextView)findViewById(R.id.details);

        TextView title = (TextView)findViewById(R.id.title);

        if (task != null) {
            details.setText(task.description);
        }

        // A question without an id gets its position as its id, so the third question (index 2)
        // gets "2". Every question has an id before any page is built.
        questions = (task != null) ? task.questions : survey.questions;
        for (int index = 0; index < questions.size(); index++) {
            Question question = questions.get(index);
            if (question.id == null) {
                question.id = String.valueOf(index);
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Before start, the up arrow behaves like back. After start it always asks through
        // quitFromSurvey and never steps back a page, unlike onBackPressed.
        toolbar.setNavigationOnClickListener(view -> {
            if (!isStarted) {
                SurveyActivity.super.onBackPressed();
                return;
            }
            quitFromSurvey();
        });

        // A task result is keyed by the task id from the extra, a survey result by the survey's
        // id.
        surveyResult = new SurveyResult();
        if (task != null) {
            surveyResult.setTaskId(taskId);
        } else {
            surveyResult.setResultId(survey.id);
        }

        // The first page is shown last, after questions and surveyResult exist, because the page's
        // listener writes into surveyResult.
        setCurrentPage(0);
    }

    /**
     * Shows question index by replacing the fragment in content_frame, and sets the header; for
     * index 2 of 5 it shows the question label with "3/" and then "5". Callers pass 0 to size
     * minus one: the answer listener moves forward and onBackPressed moves back.
     */
    public void setCurrentPage(int index) {
        currentPage = index;

        ((TextView)findViewById(R.id.question_number)).setText(String.format("%s %d/", getString(R.string.question), index + 1));
        ((TextView)findViewById(R.id.question_count)).setText(String.valueOf(questions.size()));


        Bundle arguments = new Bundle();
        arguments.putSerializable("question", questions.get(index));
        // In survey mode survey.answers is read at the question's index, so it needs one entry per
        // question; that entry goes to the fragment as the pre-filled answer.
        if (survey != null) {
            arguments.putSerializable("answer", (Serializable) survey.answers.get(index));
        }

        SurveyQuestionFragment fragment = new SurveyQuestionFragment();
        // The listener captures index, so each answer lands in its own slot. Revisiting a page and
        // answering again overwrites that slot.
        fragment.setListener((question, answer) -> {
            surveyResult.setAnswer(index, answer);
            // Only the last page asks for confirmation. Cancel keeps the last page open with its
            // answer already saved, so answering again brings the dialog back.
            if(index == this.questions.size() - 1){
                new MaterialDialog.Builder(this)
                        .title(R.string.complete_survey)
                        .content(R.string.you_survey_results_will_be_sent_to_processing)
                        .positiveText(R.string.submit)
                        .onPositive((dialog, which) -> {
                            if(task != null){
                                submitSurvey();
                            }else{
                                fixSurvey();
                            }
                        })
                        .negativeText(R.string.cancel)
                        .show();
            } else {
                setCurrentPage(index + 1);
            }
        });
        fragment.setArguments(arguments);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();

    }

    /**
     * Sends surveyResult for a task behind a progress indicator, which both callbacks dismiss
     * first.
     */
    private void submitSurvey() {
        Progress progress = Progress.to(this).show();

        Api.service().submitSurvey(surveyResult).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progress.dismiss();
                if (response.isSuccessful()) {
                    // Marks this task's survey as done under "survey-" plus the task id, e.g.
                    // "survey-42".
                    SharedPreferences.environment().put("survey-" + task.id, "true");

                    // updating user counts
                    task.userAvailableCount = 0;
                    // Both counts are zeroed on the in-memory task object that the removal event
                    // then carries.
                    task.finishedCount = 0;
                    if (task.id.equalsIgnoreCase("12345")) {
                    }
                    Bundle params = new Bundle();
                    params.putString("task_id", task.id);
                    params.putString("task_name", task.title);
                    Task parent = Storage.shared().getTask(task.parentId);
                    if (parent != null) {
                        params.putString("parent_id", parent.id);
                        params.putString("parent_name", parent.title);
                    }
                    Analytics.sharedInstance().logEvent("survey_completed", params);
                    // The task is removed from Storage before the event is posted, so listeners
                    // find it already gone. The screen then closes with RESULT_OK and no data.
                    Storage.shared().removeTask(task.id);
                    EventBus.getDefault().post(new TaskRemovedEvent(task));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // An HTTP error shows the server's error text. Retry sends the same
                    // surveyResult again, while exit only logs a cancel event and leaves this
                    // screen open on the last page.
                    new MaterialDialog.Builder(SurveyActivity.this)
                            .title(R.string.submit_failed)
                            .content(JsonUtils.getErrorMessage(response.errorBody()))
                            .negativeText(R.string.exit).negativeColor(getResources().getColor(R.color.alert_action_button))
                            .positiveText(R.string.retry).positiveColor(getResources().getColor(R.color.alert_action_button))
                            .onPositive((dialog, which) -> SurveyActivity.this.submitSurvey())
                            .onNegative((dialog, which) -> {
                                Bundle params = new Bundle();
                                params.putString("task_id", task.id);
                                params.putString("task_name", task.title);
                                Task parent = Storage.shared().getTask(task.parentId);
                                if (task.parentId != null) {
                                    params.putString("parent_id", parent.id);
                                    params.putString("parent_name", parent.title);
                                }
                                Analytics.sharedInstance().logEvent("survey_canceled", params);
                            })
                        .show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progress.dismiss();
                // A network failure offers retry only; exit just closes the dialog.
                new MaterialDialog.Builder(SurveyActivity.this)
                        .title(R.string.submit_failed)
                        .content(t.getLocalizedMessage())
                        .negativeText(R.string.exit).negativeColor(getResources().getColor(R.color.alert_action_button))
                        .positiveText(R.string.retry).positiveColor(getResources().getColor(R.color.alert_action_button))
                        .onPositive((dialog, which) -> SurveyActivity.this.submitSurvey())
                        .show();
            }
        });
    }

    /**
     * Asks before leaving. Only Leave goes to the base back handling, which bypasses this class's
     * onBackPressed, so the page logic is not re-entered.
     */
    private void quitFromSurvey() {
        new MaterialDialog.Builder(this)
                .title(R.string.you_are_leaving_survey)
                .content(R.string.survey_results_wont_be_saved)
                .positiveText(R.string.leave)
                .onPositive((dialog, which) -> SurveyActivity.super.onBackPressed())
                .negativeText(R.string.stay)
                .show();
    }

    /**
     * Sends the answers for the given survey by its id. On success the same survey object goes
     * back to the caller under "result", which SurveysListActivity uses to drop it from its list.
     */
    private void fixSurvey() {
        Progress progress = Progress.to(this).show();

        Api.service().fixSurvey(survey.id, surveyResult).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progress.dismiss();
                if (response.isSuccessful()) {
                    Intent intent = new Intent();
                    intent.putExtra("result", survey);
                    setResult(RESULT_OK, intent);
                    finish();
                }else if(!response.isSuccessful()){
                    new MaterialDialog.Builder(SurveyActivity.this)
                            .title(R.string.submit_failed)
                            .content(JsonUtils.getErrorMessage(response.errorBody()))
                            .negativeText(R.string.exit).negativeColor(getResources().getColor(R.color.alert_action_button))
                            .positiveText(R.string.retry).positiveColor(getResources().getColor(R.color.alert_action_button))
                            .onPositive((dialog, which) -> SurveyActivity.this.fixSurvey())
                            .show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progress.dismiss();
                new MaterialDialog.Builder(SurveyActivity.this)
                        .title(R.string.submit_failed)
                        .content(t.getLocalizedMessage())
                        .negativeText(R.string.exit).negativeColor(getResources().getColor(R.color.alert_action_button))
                        .positiveText(R.string.retry).positiveColor(getResources().getColor(R.color.alert_action_button))
                        .onPositive((dialog, which) -> SurveyActivity.this.fixSurvey())
                        .show();
            }
        });
    }

    /**
     * Before start, back leaves at once. After start it steps back one page, so from page 3 back
     * shows page 2, and on the first page it asks before leaving.
     */
    @Override
    public void onBackPressed() {
        if (!isStarted) {
            super.onBackPressed();
            return;
        }

        if (currentPage == 0) {
            quitFromSurvey();
        } else {
            setCurrentPage(currentPage - 1);
        }
    }
}
