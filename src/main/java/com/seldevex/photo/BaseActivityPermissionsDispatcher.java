/*
 * Runs BaseActivity's three camera launches only after a runtime permission check. Each
 * WithPermissionCheck method calls the launch directly when every listed permission is held.
 * Otherwise it stores a request object in that action's static pending slot and asks the system.
 * onRequestPermissionsResult later matches the request code, grants the launch or reports the
 * refusal, and clears the slot. The request objects hold the activity weakly and keep the task and
 * place, so the launch can run later with the same arguments; because each slot is static, a
 * second request for the same action before the answer arrives replaces the first.
 */
package com.seldevex.photo;

import androidx.core.app.ActivityCompat;

import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class BaseActivityPermissionsDispatcher {
  /**
   * Request codes 0, 1 and 2 tell the three actions apart in onRequestPermissionsResult; each code
   * is paired with its own permission array and pending slot.
   */
  private static final int REQUEST__TAKEPHOTOAPILEVEL19 = 0;

  /**
   * Holds the deferred launch between the request and the system's answer; because it is static,
   * it outlives the activity instance that set it.
   */
  private static GrantableRequest PENDING__TAKEPHOTOAPILEVEL19;

  /**
   * All four must be held for the pre-Q photo launch; if any one is missing, the whole array is
   * requested.
   */
  private static final String[] PERMISSION__TAKEPHOTOAPILEVEL19 = new String[] {"android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST__TAKEPHOTOAPILEVEL29 = 1;

  private static GrantableRequest PENDING__TAKEPHOTOAPILEVEL29;

  /**
   * The pre-Q set plus ACCESS_MEDIA_LOCATION.
   */
  private static final String[] PERMISSION__TAKEPHOTOAPILEVEL29 = new String[] {"android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION"};

  private static final int REQUEST__TAKEVIDEO = 2;

  private static GrantableRequest PENDING__TAKEVIDEO;

  /**
   * Video asks for RECORD_AUDIO in place of fine location.
   */
  private static final String[] PERMISSION__TAKEVIDEO = new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private BaseActivityPermissionsDispatcher() {
  }

  static void _takePhotoApiLevel19WithPermissionCheck(BaseActivity target, Task task, Place place) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION__TAKEPHOTOAPILEVEL19)) {
      target._takePhotoApiLevel19(task, place);
    } else {
      PENDING__TAKEPHOTOAPILEVEL19 = new BaseActivity_takePhotoApiLevel19PermissionRequest(target, task, place);
      // Only the pre-Q path offers a rationale. When the system says one is due, the activity's
      // dialog decides whether proceed asks again; otherwise the system prompt appears at once.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION__TAKEPHOTOAPILEVEL19)) {
        target.showRationaleForReadExternalStorage(PENDING__TAKEPHOTOAPILEVEL19);
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION__TAKEPHOTOAPILEVEL19, REQUEST__TAKEPHOTOAPILEVEL19);
      }
    }
  }

  static void _takePhotoApiLevel29WithPermissionCheck(BaseActivity target, Task task, Place place) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION__TAKEPHOTOAPILEVEL29)) {
      target._takePhotoApiLevel29(task, place);
    } else {
      // The Q photo and video paths always go straight to the system prompt, with no rationale
      // step.
      PENDING__TAKEPHOTOAPILEVEL29 = new BaseActivity_takePhotoApiLevel29PermissionRequest(target, task, place);
      ActivityCompat.requestPermissions(target, PERMISSION__TAKEPHOTOAPILEVEL29, REQUEST__TAKEPHOTOAPILEVEL29);
    }
  }

  static void _takeVideoWithPermissionCheck(BaseActivity target, Task task) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION__TAKEVIDEO)) {
      target._takeVideo(task);
    } else {
      PENDING__TAKEVIDEO = new BaseActivity_takeVideoPermissionRequest(target, task);
      ActivityCompat.requestPermissions(target, PERMISSION__TAKEVIDEO, REQUEST__TAKEVIDEO);
    }
  }

  /**
   * The pending action runs only if verifyPermissions accepts the results. On denial the action's
   * never-ask-again handler runs when the system will no longer show a rationale, else its denied
   * handler.
   */
  static void onRequestPermissionsResult(BaseActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST__TAKEPHOTOAPILEVEL19:
        // verifyPermissions passes only when every returned result is granted.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          // The null check covers an answer that arrives with no pending launch, for example after
          // the process restarted while the prompt was open and the static slot was reset.
          if (PENDING__TAKEPHOTOAPILEVEL19 != null) {
            PENDING__TAKEPHOTOAPILEVEL19.grant();
          }
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION__TAKEPHOTOAPILEVEL19)) {
          target.onReadExternalStorageNeverAskAgain();
        } else {
          target.onReadExternalStorageDenied();
        }
        // Cleared on every outcome, so a later answer for this code with no new request grants
        // nothing.
        PENDING__TAKEPHOTOAPILEVEL19 = null;
        break;
      case REQUEST__TAKEPHOTOAPILEVEL29:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING__TAKEPHOTOAPILEVEL29 != null) {
            PENDING__TAKEPHOTOAPILEVEL29.grant();
          }
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION__TAKEPHOTOAPILEVEL29)) {
          // A refusal of the Q photo request is reported through the location messages, although
          // camera and storage are in the same set.
          target.onLocationNeverAskAgain();
        } else {
          target.onLocationDenied();
        }
        PENDING__TAKEPHOTOAPILEVEL29 = null;
        break;
      case REQUEST__TAKEVIDEO:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING__TAKEVIDEO != null) {
            PENDING__TAKEVIDEO.grant();
          }
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION__TAKEVIDEO)) {
          // A refusal of the video request is reported through the camera messages.
          target.onCameraNeverAskAgain();
        } else {
          target.onCameraDenied();
        }
        PENDING__TAKEVIDEO = null;
        break;
      // Codes not issued by this dispatcher are ignored.
      default:
        break;
    }
  }

  /**
   * Deferred pre-Q photo launch: proceed asks the system again, grant runs the launch, and cancel
   * reports the refusal.
   */
  private static final class BaseActivity_takePhotoApiLevel19PermissionRequest implements GrantableRequest {
    /**
     * Weak, so the static pending slot does not keep a destroyed activity alive; each callback
     * returns quietly once the activity has been collected.
     */
    private final WeakReference<BaseActivity> weakTarget;

    private final Task task;

    private final Place place;

    private BaseActivity_takePhotoApiLevel19PermissionRequest(BaseActivity target,
        Task task, Place place) {
      this.weakTarget = new WeakReference<>(target);
      this.task = task;
      this.place = place;
    }

    @Override
    public void proceed() {
      BaseActivity target = weakTarget.get();
      if (target == null) return;
      // Called from the rationale dialog's Allow button; the answer comes back through
      // onRequestPermissionsResult under the same code.
      ActivityCompat.requestPermissions(target, PERMISSION__TAKEPHOTOAPILEVEL19, REQUEST__TAKEPHOTOAPILEVEL19);
    }

    @Override
    public void grant() {
      BaseActivity target = weakTarget.get();
      if (target == null) return;
      // Runs with the task and place captured when the request was made.
      target._takePhotoApiLevel19(task, place);
    }

    /**
     * After the rationale is denied, the denied handler runs; the pending slot stays set until the
     * next request for this action replaces it.
     */
    @Override
    public void cancel() {
      BaseActivity target = weakTarget.get();
      if (target == null) return;
      target.onReadExternalStorageDenied();
    }
  }

  /**
   * Deferred Q photo launch, built like the pre-Q one but with the Q permission set and code.
   */
  private static final class BaseActivity_takePhotoApiLevel29PermissionRequest implements GrantableRequest {
    private final WeakReference<BaseActivity> weakTarget;

    private final Task task;

    private final Place place;

    private BaseActivity_takePhotoApiLevel29PermissionRequest(BaseActivity target,
        Task task, Place place) {
      this.weakTarget = new WeakReference<>(target);
      this.task = task;
      this.place = place;
    }

    @Override
    public void proceed() {
      BaseActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION__TAKEPHOTOAPILEVEL29, REQUEST__TAKEPHOTOAPILEVEL29);
    }

    @Override
    public void grant() {
      BaseActivity target = weakTarget.get();
      if (target == null) return;
      target._takePhotoApiLevel29(task, place);
    }

    @Override
    public void cancel() {
    }
  }

  /**
   * Deferred video launch; it keeps only the task, since video takes no place.
   */
  private static final class BaseActivity_takeVideoPermissionRequest implements GrantableRequest {
    private final WeakReference<BaseActivity> weakTarget;

    private final Task task;

    private BaseActivity_takeVideoPermissionRequest(BaseActivity target, Task task) {
      this.weakTarget = new WeakReference<>(target);
      this.task = task;
    }

    @Override
    public void proceed() {
      BaseActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION__TAKEVIDEO, REQUEST__TAKEVIDEO);
    }

    @Override
    public void grant() {
      BaseActivity target = weakTarget.get();
      if (target == null) return;
      target._takeVideo(task);
    }

    @Override
    public void cancel() {
    }
  }
}
