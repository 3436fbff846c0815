/*
 * Wraps a single task, set at construction and read back unchanged.
 */
package com.seldevex.photo.events;

import com.seldevex.photo.network.beans.Task;

public class TaskRemovedEvent {

    private Task task;

    public TaskRemovedEvent(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
