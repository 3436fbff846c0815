/*
 * Collects a task's survey answers into a list indexed by position, with the Gson keys set by
 * @SerializedName.
 */
package com.seldevex.photo.network.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SurveyResult {

    @SerializedName("taskId")
    private String taskId;

    @SerializedName("surveyResultId")
    private String resultId;

    @SerializedName("answers")
    private List<Object> answers = new ArrayList<Object>();

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setResultId(String resultId) {
        this.resultId = resultId;
    }

    /**
     * Replaces the answer at an existing index and otherwise inserts. An index above the current
     * size makes add throw IndexOutOfBoundsException: with two answers stored, index 2 appends but
     * index 3 fails.
     */
    public void setAnswer(Integer index, Object answer) {
        if (index < answers.size()) {
            answers.set(index, answer);
        } else {
            answers.add(index, answer);
        }
    }
}
