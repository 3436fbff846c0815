/*
 * Lists surveys of one kind, named by the "list" extra ("approved", "rejected" or "pending" as
 * sent by SurveysStatisticsActivity), fetched through Api and shown with SurveysAdapter. Only the
 * rejected list reacts to taps: it loads the full survey, turns its raw answers into typed values
 * by question type, and opens SurveyActivity for a result. When that screen returns a survey under
 * "result", it is removed from the adapter and the list is fetched again.
 */
package com.seldevex.photo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.seldevex.photo.adapters.SurveysAdapter;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.network.BaseResponse;
import com.seldevex.photo.network.beans.Question;
import com.seldevex.photo.network.beans.Survey;
import com.seldevex.photo.utils.ItemClickSupport;
import com.seldevex.photo.utils.Progress;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SurveysListActivity extends BaseActivity {

    /**
     * Replaced by each successful reloadSurveys, and null until the first load succeeds.
     */
    SurveysAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_surveys_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.surveys);
        toolbar.setTitle(R.string.surveys);

        RecyclerView surveys = (RecyclerView)findViewById(R.id.surveys);
        surveys.setLayoutManager(new LinearLayoutManager(SurveysListActivity.this, LinearLayoutManager.VERTICAL, false));

        surveys.setHasFixedSize(false);

        // The "list" extra is required. It picks the tap behaviour here and the list requested in
        // reloadSurveys.
        String list = getIntent().getExtras().getString("list");

        if(list.equals("rejected")){
            ItemClickSupport.addTo(surveys).setOnItemClickListener((recyclerView, position, v) -> {
                Progress progress = Progress.to(SurveysListActivity.this).show();

                // The position is resolved against whichever adapter is current at tap time.
                Survey item = adapter.getItem(position);

                Api.service().survey(item.id).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        progress.dismiss();
                        // With no body, the progress is dismissed and the screen stays on the list
                        // with no message.
                        if (response.body() == null) {
                            return;
                        }

                        // process response
                        String body = null;
                        try {
                            body = response.body().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        Gson json = new Gson();
                        // The body is parsed by hand instead of straight into a bean so that each
                        // answer can be decoded by the type of the question at the same position.
                        JsonObject jobject = json.fromJson(body, JsonElement.class).getAsJsonObject();
                        Survey survey = json.fromJson(jobject.get("data"), Survey.class);
        
                        ArrayList<Object> answers = new ArrayList<>();
                        int index = 0;
                        // Answers pair with questions by position: answer i is decoded with
                        // question i's type.
                        JsonArray result = jobject.getAsJsonObject("data").getAsJsonArray("answers");
                        for (JsonElement respElem : result) {
                            Question question = survey.questions.get(index);
                            Object answer = null;
                            // Multiple choice becomes a list of strings, so ["a","b"] gives two
                            // strings, and star rating becomes an int, so 4 gives the Integer 4.
                            // Every other listed type becomes a string, and a type with no case
                            // adds null, which keeps the list aligned with the questions.
                            switch (question.type()) {
                                case UNKNOWN:
                                    answer = respElem.getAsString();
                                    break;
                                case MULTIPLE_CHOICE:
                                    Type listType = new TypeToken<ArrayList<String>>() {
                                    }.getType();
                                    answer = new Gson().fromJson(respElem, listType);
                                    break;
                                case SINGLE_CHOICE:
                                    answer =  respElem.getAsString();
                                    break;
                                case SHORT_TEXT:
                                    answer = respElem.getAsString();
                                    break;
                                case DATE:
                                    answer = respElem.getAsString();
                                    break;
                                case LONG_TEXT:
                                    answer = respElem.getAsString();
                                    break;
                                case STAR_RATING:
                                    answer = respElem.getAsInt();
                                    break;
        
                            }
                            answers.add(answer);
                            index++;
                        }
                        // SurveyActivity reads this list by index as the pre-filled answer for
                        // each page.
                        survey.answers = answers;
        
                        if (survey == null) {
                            return;
                        }
                        // The id from the tapped list item is put on the survey, so
                        // SurveyActivity's fixSurvey and its returned result use it.
                        survey.id = item.id;

                        Intent intent = new Intent(SurveysListActivity.this, SurveyActivity.class);
                        intent.putExtra("survey", survey);
                        // Request code 101 is not checked in onActivityResult; any result carrying
                        // "result" is handled there.
                        startActivityForResult(intent, 101);
                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        progress.dismiss();
                    }
                });



            });
        }
        reloadSurveys();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, a back press, or a result without data leaves the list as it is.
        if (data == null || !data.hasExtra("result")) {
            return;
        }

        // The returned survey is dropped from the adapter at once, then the list is fetched again,
        // which replaces the adapter.
        adapter.removeSurvey((Survey)data.getSerializableExtra("result"));
        reloadSurveys();
    }

    /**
     * A new adapter is built on every successful load. A failed request, or an empty or bodiless
     * response, shows the empty state instead.
     */
    private void reloadSurveys() {
        // While the request runs, only the progress container is visible.
        findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        findViewById(R.id.surveys_container).setVisibility(View.GONE);
        findViewById(R.id.no_surveys_container).setVisibility(View.GONE);

        String list = getIntent().getExtras().getString("list");

        Api.service().surveys(list).enqueue(new Callback<BaseResponse<List<Survey>>>() {
            @Override
            public void onResponse(Call<BaseResponse<List<Survey>>> call, Response<BaseResponse<List<Survey>>> response) {
                findViewById(R.id.progress_container).setVisibility(View.GONE);
                // Each of these cases counts as no surveys, and the surveys container stays
                // hidden.
                if (!response.isSuccessful() || response.body() == null || response.body().data() == null || response.body().data().size() == 0) {
                    findViewById(R.id.no_surveys_container).setVisibility(View.VISIBLE);
                    return;
                }

                RecyclerView surveys = (RecyclerView) findViewById(R.id.surveys);
                SurveysListActivity.this.adapter = new SurveysAdapter(SurveysListActivity.this, response.body().data());
                surveys.setAdapter(SurveysListActivity.this.adapter);

                findViewById(R.id.no_surveys_container).setVisibility(View.GONE);
                findViewById(R.id.surveys_container).setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<BaseResponse<List<Survey>>> call, Throwable t) {
                if (t.getLocalizedMessage() != null) Log.d("", t.getLocalizedMessage());
                findViewById(R.id.progress_container).setVisibility(View.GONE);
                findViewById(R.id.no_surveys_container).setVisibility(View.VISIBLE);
            }
        });
    }
}
