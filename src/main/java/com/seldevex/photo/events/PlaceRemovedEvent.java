/*
 * Holds a task and a place, both set once by the constructor and only read back through getters,
 * with no setters and no null checks.
 */
package com.seldevex.photo.events;

import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;

public class PlaceRemovedEvent {

    private Task task;
    private Place place;

    public PlaceRemovedEvent(Task task, Place place) {
        this.task = task;
        this.place = place;
    }

    public Task getTask() {
        return task;
    }

    public Place getPlace() {
        return place;
    }
}
