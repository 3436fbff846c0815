/*
 * Wraps one task; the field is package-visible, not private.
 */
package com.seldevex.photo.events;

import com.seldevex.photo.network.beans.Task;

public class TaskAddedEvent {

    Task task;

    public TaskAddedEvent(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
