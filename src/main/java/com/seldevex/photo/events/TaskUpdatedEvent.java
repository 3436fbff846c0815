/*
 * Wraps one task; the field is package-visible, not private.
 */
package com.seldevex.photo.events;

import com.seldevex.photo.network.beans.Task;

public class TaskUpdatedEvent {

    Task task;

    public TaskUpdatedEvent(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
