/*
 * Plain unit tests of Task's rules: mapping the type string, availability built from counters,
 * places and subtasks, a parent's fingerprint, and the one-day window for ending.
 */
package com.seldevex.photo.network.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** The type and availability rules that the lists, the maps and the counters rest on. */
public class TaskRulesTest {

    /**
     * The id is set to the type string, and available takes null for types whose availability
     * comes from places or subtasks.
     */
    private static Task task(String type, Integer available, int userAvailable) {
        Task task = new Task();
        task.id = type;
        task.type = type;
        task.availableCount = available;
        task.userAvailableCount = userAvailable;
        return task;
    }

    @Test
    public void typeIsParsedFromTheDataString() {
        // "Parent Places" maps the same way as lowercase strings, and both an unknown string and
        // null give UNKNOWN.
        assertEquals(Task.Type.PHOTO_UPLOADING, task("photo uploading", 1, 1).type());
        assertEquals(Task.Type.PARENT_PLACES, task("Parent Places", 1, 1).type());
        assertEquals(Task.Type.PHOTOS_TEMPLATE, task("photos countries template", 1, 1).type());
        assertEquals(Task.Type.UNKNOWN, task("drawing", 1, 1).type());
        assertEquals(Task.Type.UNKNOWN, task(null, 1, 1).type());
    }

    @Test
    public void availabilityDependsOnTheTypesCounters() {
        // Three available but zero for this user: the task is available, yet not available to the
        // user.
        Task photo = task("photo uploading", 3, 0);
        assertTrue(photo.isAvailable());
        assertFalse("taken by others but not by this user", photo.isUserAvailable());

        Task survey = task("survey", 5, 1);
        assertTrue(survey.isUserAvailable());
        // One finished answer is enough to make a survey unavailable, even with an available count
        // of 5.
        survey.finishedCount = 1;
        assertFalse("answered once", survey.isAvailable());

        // A Place left at its defaults counts as done; only the one given a userAvailableCount of
        // 1 counts as open.
        Task places = task("places", null, 0);
        Place done = new Place();
        Place open = new Place();
        open.userAvailableCount = 1;
        places.places = Arrays.asList(done);
        assertFalse(places.isAvailable());
        places.places = Arrays.asList(done, open);
        assertTrue(places.isUserAvailable());
        assertEquals("only the places still open count", Arrays.asList(open), places.availablePlaces());
        assertEquals(1, places.availablePlacesCount());

        Task parent = task("parent", null, 0);
        // The subtask list must be mutable, because add is called on it below.
        parent.subtasks(new java.util.ArrayList<>(Arrays.asList(task("photo uploading", 0, 0))));
        assertFalse(parent.isAvailable());
        parent.subtasks().add(task("video", 2, 0));
        assertTrue(parent.isAvailable());
        // The video subtask has an available count of 2 but 0 for this user, so the parent is
        // available without being available to the user.
        assertFalse("a subtask only others can still do", parent.isUserAvailable());
        parent.subtasks().add(task("video", 2, 1));
        assertTrue("a subtask this user can still do", parent.isUserAvailable());
    }

    @Test
    public void parentFingerprintFollowsItsSubtasks() {
        Task parent = task("parent", null, 0);
        Task subtask = task("video", 1, 1);
        parent.subtasks(new java.util.ArrayList<>(Arrays.asList(subtask)));
        String before = parent.fingerprint();
        // Changing only the subtask's updatedAt must change the parent's fingerprint.
        subtask.updatedAt = 5L;
        assertNotEquals(before, parent.fingerprint());
    }

    @Test
    public void endingMeansExpiringWithinTheNextDay() {
        Task task = task("photo uploading", 1, 1);
        assertFalse("no expiry", task.isEnding());
        // 3600_000 ms is one hour, so two hours ahead is inside the next day and counts as ending.
        // Three days ahead, 3 * 86400_000 ms, is outside it, and an hour in the past is already
        // expired.
        task.expiresAt = System.currentTimeMillis() + 2 * 3600_000L;
        assertTrue(task.isEnding());
        task.expiresAt = System.currentTimeMillis() + 3 * 86400_000L;
        assertFalse(task.isEnding());
        task.expiresAt = System.currentTimeMillis() - 3600_000L;
        assertFalse("already expired", task.isEnding());
    }
}
