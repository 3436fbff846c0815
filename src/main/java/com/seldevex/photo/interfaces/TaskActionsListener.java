/*
 * Callbacks for taking a photo, finding a location, or submitting a given task.
 */
package com.seldevex.photo.interfaces;

import com.seldevex.photo.network.beans.Task;

public interface TaskActionsListener {
    void onTakePhoto(Task task);
    void onFindLocation(Task task);
    void onSubmitTask(Task task);
}
