/*
 * Sends photos and videos for tasks as multipart HTTP requests, keeps each batch as an ObjectBox
 * record, and shows its progress and result as notifications. The static entry points forward to
 * one shared instance made by init. Each private entry method builds an Upload or VideoUpload
 * record, links the media to it, stores it, posts a progress notice, and then passes the record to
 * a request builder. That builder attaches the files and a delegate whose callbacks mark the
 * record and its media as succeeded or failed, swap the progress notice for a result notice, post
 * EventBus events and log analytics. Errors are also written to a Firebase database node. The
 * notification builder and the id counter are shared by every upload.
 */
package com.seldevex.photo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.exifinterface.media.ExifInterface;

import com.android.camera.data.LocalData;
import com.android.camera.data.LocalMediaData;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jaredrummler.android.device.DeviceName;
import com.seldevex.photo.analytics.Analytics;
import com.seldevex.photo.database.Photo;
import com.seldevex.photo.database.Upload;
import com.seldevex.photo.database.Video;
import com.seldevex.photo.database.VideoUpload;
import com.seldevex.photo.events.PlaceRemovedEvent;
import com.seldevex.photo.events.TaskRemovedEvent;
import com.seldevex.photo.events.UploadCompletedEvent;
import com.seldevex.photo.events.UploadStartedEvent;
import com.seldevex.photo.network.Token;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;
import com.seldevex.photo.utils.CryptoUtils;
import com.seldevex.photo.utils.JsonUtils;
import com.seldevex.photo.utils.SharedPreferences;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class UploadManager {

    /**
     * Placeholder tokens that notification text resources may contain. replace substitutes the
     * upload rate and the uploaded and total file counts for the first three. For a hypothetical
     * template "[[UPLOADED_FILES]]/[[TOTAL_FILES]]", a three-photo batch in progress shows "0/3".
     * replace does not touch PROGRESS or ELAPSED_TIME.
     */
    private static final String UPLOAD_RATE = "[[UPLOAD_RATE]]";
    private static final String UPLOADED_FILES = "[[UPLOADED_FILES]]";
    private static final String TOTAL_FILES = "[[TOTAL_FILES]]";
    private static final String PROGRESS = "[[PROGRESS]]";
    private static final String ELAPSED_TIME = "[[ELAPSED_TIME]]";

    /**
     * Kept for the life of the singleton. It is used for resources, system services, toasts and
     * building requests, and it is what the delegate callbacks fall back on for notification text.
     */
    private Context context;
    private BoxStore boxStore;

    /**
     * The callbacks write through these boxes, so a status change made when a request ends is
     * stored and does not live only on the in-memory objects.
     */
    private Box<Photo> photoBox;
    private Box<Video> videoBox;
    private Box<Upload> uploadBox;
    private Box<VideoUpload> videoUploadBox;

    /**
     * One builder serves every upload. Each method changes it in place and then builds a snapshot
     * for notify. Any attribute a callback sets, such as auto-cancel, not ongoing or a failure
     * title, therefore stays on the builder for later notices unless a later call sets it again.
     */
    private NotificationCompat.Builder notification;
    private NotificationManager notificationManager;

    /**
     * Counter for notification ids. Each upload raises it to n and uses n for its progress notice;
     * its callbacks show the result under n + 1. The counter is then raised again to n + 1, so the
     * next upload starts at n + 2. Starting from 1001, the first upload uses 1002 and 1003 and the
     * second uses 1004 and 1005, so notices from two uploads never share an id.
     */
    private int notificationId = 1001;
    /**
     * Records of started uploads, keyed by the progress notification id they were given. An entry
     * is added before the request is built, so a record is present here even when building fails.
     */
    private Map<Integer, Upload> photoUploads = new HashMap<Integer, Upload>();
    private Map<Integer, VideoUpload> videoUploads = new HashMap<Integer, VideoUpload>();
    /**
     * The upload service holds a request's delegate only weakly, so the requests are kept here for
     * their delegates to outlive the upload.
     */
    private Map<Integer, MultipartUploadRequest> requests = new HashMap<Integer, MultipartUploadRequest>();

    /**
     * This stays null until init runs, so a static entry point called earlier throws
     * NullPointerException when it dereferences it.
     */
    private static UploadManager sharedInstance;
    /**
     * Must run exactly once, before any static entry point; a second call throws. The context must
     * be the SeldevexApplication, because the constructor casts it to get the BoxStore.
     */
    public static void init(Context context) {
        if (sharedInstance != null) {
            throw new RuntimeException("UploadManager already initialized");
        }

        sharedInstance = new UploadManager(context);
    }

    /**
     * Returns the stored record at once with status IN_PROGRESS. The outcome arrives later through
     * the delegate, which changes the same record object and posts UploadCompletedEvent. placeId
     * may be null; the batch is then counted against the task instead of a place.
     */
    public static Upload uploadPhotos(List<Photo> photos, String taskId, String placeId) {
        return sharedInstance._uploadPhotos(photos, taskId, placeId);
    }

    /**
     * Same flow as uploadPhotos, but for videos and with no place. This path does no Wi-Fi check,
     * and the completion events for videos carry null instead of the record.
     */
    public static VideoUpload uploadVideos(List<Video> videos, String taskId) {
        return sharedInstance._uploadVideos(videos, taskId);
    }

    /**
     * Re-sends a single photo as a PUT addressed by uploadId. Returns null and creates no record
     * when the Wi-Fi-only preference is on and the active network is not Wi-Fi.
     */
    public static Upload fixPhoto(Photo photo, String taskId, String placeId, String uploadId) {
        return sharedInstance._fixPhoto(photo, taskId, placeId, uploadId);
    }

    /**
     * Video counterpart of fixPhoto. It returns null under the same Wi-Fi-only condition,
     * otherwise a stored record with status IN_PROGRESS.
     */
    public static VideoUpload fixVideo(Video video, String taskId, String uploadId) {
        return sharedInstance._fixVideo(video, taskId, uploadId);
    }

    /**
     * Reached only through init. It fetches the four boxes once; from then on the rest of the
     * class reaches storage only through them, not through boxStore.
     */
    private UploadManager(Context context) {
        this.context = context;
        this.boxStore = ((SeldevexApplication) context).getBoxStore();

        this.photoBox = boxStore.boxFor(Photo.class);
        this.videoBox = boxStore.boxFor(Video.class);
        this.uploadBox = boxStore.boxFor(Upload.class);
        this.videoUploadBox = boxStore.boxFor(VideoUpload.class);

        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "seldevex" must match the channel
        // id passed to the builder below, or notifications on newer devices are not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence notificationChannelName = context.getString(R.string.notification_channel_name);
            String notificationChannelDescription = context.getString(R.string.notification_channel_description);
            NotificationChannel notificationChannel = new NotificationChannel("seldevex", notificationChannelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(notificationChannelDescription);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(context.getColor(R.color.primary));
            notificationChannel.enableVibration(false);
            // Low importance, no sound and no vibration keep the frequent progress updates quiet
            // on devices that use this channel.
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Every method that posts a notice sets the title and text first, so the placeholder
        // values here are never shown. setGroup places these notices in the upload service's
        // namespace group, and setOnlyAlertOnce stops repeated progress updates under one id from
        // alerting again.
        this.notification = new NotificationCompat.Builder(context, "seldevex");
        this.notification.setContentTitle("Title")
                .setContentText("Progress")
                .setSmallIcon(android.R.drawable.ic_menu_upload)
                .setOnlyAlertOnce(true)
                .setColor(0)
                .setGroup(UploadService.NAMESPACE)
                .setOngoing(true);
    }

    private Upload _fixPhoto(Photo photo, String taskId, String placeId, String photoId) {
        // Comparing with Boolean.TRUE treats a null preference as off instead of throwing when it
        // is unboxed.
        Boolean wifiOnly = SharedPreferences.environment().getBoolean("wifi_only_upload");
        if (Boolean.TRUE.equals(wifiOnly)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // This blocks only when a network is active and it is not Wi-Fi. With no active
                // network, or no connectivity service, the method goes on and builds the upload.
                if (activeNetwork != null && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                    // The context held here is the application context, which cannot show a
                    // dialog, so the user is told with a toast.
                    Toast.makeText(context, R.string.please_connect_wifi_to_upload_your_photos, Toast.LENGTH_LONG).show();

                    return null;
                }
            }
        }

        // Takes id n for this upload's progress notice; see the rule on the counter field.
        notificationId++;
        Upload upload = new Upload();
        upload.setStatus(Upload.Status.IN_PROGRESS);
        upload.setTaskId(taskId);
        upload.setPhotoId(photoId);
        if (placeId != null) {
            upload.setPlaceId(placeId);
        }

        // The record holds exactly one photo, which fixPhoto later reads back with get(0). The
        // photo's own to-one link is pointed at the record in memory before the record is put.
        List<Photo> photos = upload.getPhotos();
        photos.add(photo);
        photo.getUpload().setTarget(upload);
        // The record is stored before any network work, so it exists even if building the request
        // throws; notStarted then marks this same object as failed.
        photoUploads.put(notificationId, upload);
        uploadBox.put(upload);

        this.notification.setContentTitle(this.context.getString(R.string.uploading_title));
        this.notification.setContentText(this.context.getString(R.string.uploading_started));
        // Indeterminate bar, shown until the first onProgress callback switches it to a percentage
        // of 100.
        this.notification.setProgress(100, 1, true);

        notificationManager.notify(notificationId, notification.build());

        // fixPhoto must run after the record is stored, because each of its callbacks puts the
        // same record again with a final status. The second increment reserves n + 1 for the
        // result notice.
        fixPhoto(taskId, placeId, photoId, upload, notificationId);
        notificationId++;

        return upload;
    }

    /**
     * Same steps as _fixPhoto, with a VideoUpload holding one video. It reuses the photo Wi-Fi
     * message, and it sets no place id.
     */
    private VideoUpload _fixVideo(Video video, String taskId, String uploadId) {
        Boolean wifiOnly = SharedPreferences.environment().getBoolean("wifi_only_upload");
        if (Boolean.TRUE.equals(wifiOnly)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                    Toast.makeText(context, R.string.please_connect_wifi_to_upload_your_photos, Toast.LENGTH_LONG).show();

                    return null;
                }
            }
        }

        // Progress id n; the result notice goes under n + 1, and the second increment below
        // reserves it.
        notificationId++;
        VideoUpload upload = new VideoUpload();
        upload.setStatus(VideoUpload.Status.IN_PROGRESS);
        upload.setTaskId(taskId);
        upload.setVideoId(uploadId);

        List<Video> videos = upload.getVideos();
        videos.add(video);
        video.getUpload().setTarget(upload);
        this.videoUploads.put(notificationId, upload);
        this.videoUploadBox.put(upload);

        this.notification.setContentTitle(this.context.getString(R.string.uploading_title));
        this.notification.setContentText(this.context.getString(R.string.uploading_started));
        this.notification.setProgress(100, 1, true);

        this.notificationManager.notify(notificationId, notification.build());

        // fixVideo reads the single video with get(0), so the list must hold exactly the one added
        // above.
        fixVideo(taskId, uploadId, upload, notificationId);
        notificationId++;

        return upload;
    }

    /**
     * Every photo in the list is linked to this one record, so the whole batch succeeds or fails
     * together and is sent as one request. Unlike the fix paths, this method does no Wi-Fi check.
     */
    private Upload _uploadPhotos(List<Photo> photos, String taskId, String placeId) {
        notificationId++;
        Upload upload = new Upload();
        upload.setStatus(Upload.Status.IN_PROGRESS);
        upload.setTaskId(taskId);
        if (placeId != null) {
            upload.setPlaceId(placeId);
        }

        List<Photo> uploadPhotos = upload.getPhotos();
        for (Photo photo : photos) {
            uploadPhotos.add(photo);
            photo.getUpload().setTarget(upload);
        }

        // Stored under progress id n before the request is built. The delegate keeps the record
        // object itself, so status changes reach this map entry as well.
        photoUploads.put(notificationId, upload);
        uploadBox.put(upload);

        this.notification.setContentTitle(this.context.getString(R.string.uploading_title));
        this.notification.setContentText(this.context.getString(R.string.uploading_started));
        this.notification.setProgress(100, 1, true);

        notificationManager.notify(notificationId, notification.build());

        // The record must already be stored here, since startPhotosUpload reads its task id, place
        // id and photo list for analytics and for the request.
        startPhotosUpload(taskId, placeId, upload, notificationId);
        notificationId++;

        return upload;
    }

    /**
     * Video counterpart of _uploadPhotos: all videos share one record and one request, and nothing
     * about a place is stored.
     */
    private VideoUpload _uploadVideos(List<Video> videos, String taskId) {
        notificationId++;
        VideoUpload upload = new VideoUpload();
        upload.setStatus(VideoUpload.Status.IN_PROGRESS);
        upload.setTaskId(taskId);

        List<Video> uploadVideos = upload.getVideos();
        for (Video video : videos) {
            uploadVideos.add(video);
            video.getUpload().setTarget(upload);
        }

        videoUploads.put(notificationId, upload);
        videoUploadBox.put(upload);

        this.notification.setContentTitle(this.context.getString(R.string.uploading_title));
        this.notification.setContentText(this.context.getString(R.string.uploading_started));
        this.notification.setProgress(100, 1, true);

        notificationManager.notify(notificationId, notification.build());

        // startVideosUpload reads the task id and video list from the stored record; the extra
        // increment afterwards reserves n + 1 for the result notice.
        startVideosUpload(taskId, upload, notificationId);
        notificationId++;

        return upload;
    }

    /**
     * Returns an empty string for a null or empty template. uploadRate must not be null, because
     * String.replace throws on a null replacement, and the counts are unboxed, so null counts
     * throw as well. With uploadedFiles 0 and totalFiles 4, "[[UPLOADED_FILES]]/[[TOTAL_FILES]]"
     * gives "0/4".
     */
    private static String replace(String string, String uploadRate, Integer uploadedFiles, Integer totalFiles) {
        if (string == null || string.isEmpty()) {
            return "";
        }

        String result = string.replace(UPLOAD_RATE, uploadRate)
                .replace(UPLOADED_FILES, Integer.toString(uploadedFiles))
                .replace(TOTAL_FILES, Integer.toString(totalFiles));

        return result;
    }

    /**
     * email, timestamp and identifier are fixed when the request is built, not when an error
     * happens. A Firebase report for this request is therefore keyed by the build time: the
     * milliseconds followed by the MD5 that CryptoUtils makes from the email.
     */
    private void startPhotosUpload(String taskId, String placeId, final Upload upload, final int notificationId) {
        final String email = SharedPreferences.environment().get("email");
        final String timestamp = String.valueOf(DateTime.now().getMillis());
        final String identifier = timestamp + CryptoUtils.md5String(email);

        Bundle bundle = new Bundle();
        bundle.putString("task_type", "photo");
        bundle.putString("task_id", upload.getTaskId());
        if (upload.getPlaceId() != null) {
            bundle.putString("place_id", upload.getPlaceId());
        }
        // Bundle values are all strings, including the photo count.
        bundle.putString("photos_count", String.valueOf(upload.getPhotos().size()));
        Analytics.trackEvent("upload_started", bundle);

        try {
            // The count is taken once here and shown by every progress and result notice of this
            // request.
            final int total = upload.getPhotos().size();

            // The endpoint is the api_base_url resource with the photos path appended, so the
            // resource must end in a separator for the URL to be well formed.
            MultipartUploadRequest request = new MultipartUploadRequest(this.context, this.context.getString(R.string.api_base_url) + "mobile/v1/results/photos");
            request.addHeader("Authorization", "Bearer: " + Token.accessToken());
            if (placeId != null) {
                request.addParameter("placeId", placeId);
            }
            // Besides the place id, the task id is the only form field. The library may retry
            // twice before it reports an error to the delegate.
            request.addParameter("taskId", taskId)
                    .setMaxRetries(2)
                    .setDelegate(new UploadStatusDelegate() {
                        @Override
                        public void onProgress(Context context, UploadInfo info) {
                            // The uploaded count stays 0 while the request runs, because the batch
                            // travels as one request; only the bar moves. Three photos at 40
                            // percent show 0 of 3 with the bar at 40.
                            notification.setContentText(replace(context.getString(R.string.uploading_content), info.getUploadRateString(), 0, total));
                            notification.setProgress(100, info.getProgressPercent(), false);
                            notificationManager.notify(notificationId, notification.build());
                        }

                        @Override
                        public void onError(Context context, UploadInfo info, ServerResponse serverResponse, Exception e) {
                            // A refused upload comes with the server's response and no exception.
                            if (e == null) e = new Exception(serverResponse.getBodyAsString());
                            // Each failure writes one child under mobile/UploadErrors, named by
                            // the identifier fixed at build time, with the user, the task, the
                            // file paths, the GPS pairs, device fields and the error text.
                            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("mobile").child("UploadErrors");
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put("email", email);
                            data.put("timestamp", timestamp);
                            data.put("taskId", upload.getTaskId());
                            if (upload.getPlaceId() != null) {
                                data.put("placeId", upload.getPlaceId());
                            }

                            List<String> photos = new ArrayList<String>();
                            for (Photo photo : upload.getPhotos()) {
                                photos.add(photo.getImageUrl());
                            }

                            // A photo whose file can't be read, or whose GPS data can't be turned
                            // into a pair, is dropped by the empty catch, so this list can be
                            // shorter than the photo list. Locale.US keeps the dot as the decimal
                            // separator, giving pairs such as "12.34567,-7.65432".
                            List<String> coordinates = new ArrayList<String>();
                            for (Photo photo : upload.getPhotos()) {
                                try {
                                    ExifInterface exifData = new ExifInterface(photo.getImageUrl());
                                    if (exifData.hasAttribute(ExifInterface.TAG_GPS_LATITUDE)) {
                                        double[] latLong = exifData.getLatLong();
                                        coordinates.add(String.format(Locale.US, "%.5f,%.5f", latLong[0], latLong[1]));
                                    }
                                } catch (Exception ex) {}
                            }

                            data.put("photos", photos);
                            data.put("coordinates", coordinates);

                            // If anything here throws, the remaining device fields are left out,
                            // but the report is still written below.
                            try {
                                DeviceName.DeviceInfo deviceInfo = DeviceName.getDeviceInfo(context);
                                data.put("device_name", deviceInfo.getName());
                                data.put("manufacturer", deviceInfo.manufacturer);
                                data.put("codename", deviceInfo.codename);
                                data.put("model", deviceInfo.model);
                                data.put("android_version_name", Build.VERSION.RELEASE);
                                data.put("android_version_int", Build.VERSION.SDK_INT);
                                data.put("app_version", 76);
                            } catch (Exception ex) {}

                            data.put("error", e.getLocalizedMessage());
                            databaseReference.child(identifier).setValue(data);

                            // The batch is stored as failed, and each photo's submitted flag is
                            // cleared and stored, so every photo in the request reads as not
                            // submitted.
                            upload.setStatus(Upload.Status.FAILED);
                            uploadBox.put(upload);

                            for (Photo photo : upload.getPhotos()) {
                                photo.setIsSubmitted(false);
                                photoBox.put(photo);
                            }

                            // JsonUtils extracts the text shown to the user from the exception
                            // message. For a refused upload, that message is the server body set
                            // at the top of this method or passed in by onCompleted.
                            String errorMessage = JsonUtils.getErrorMessage(e.getMessage());
                            notification.setContentTitle(context.getString(R.string.uploading_failed))
                                    .setContentText(errorMessage)
                                    .setAutoCancel(true)
                                    .setProgress(0, 0, false)
                                    .setOngoing(false);

                            // The ongoing progress notice is removed, and the result goes under n
                            // + 1 as a notice that is not ongoing and clears when tapped.
                            notificationManager.cancel(notificationId);
                            notificationManager.notify(notificationId + 1, notification.build());

                            // The same event type is posted for success, failure and cancel, so
                            // subscribers tell them apart by the record's status, which is already
                            // stored at this point.
                            EventBus.getDefault().post(new UploadCompletedEvent(upload));

                            Bundle bundle = new Bundle();
                            bundle.putString("task_type", "photo");
                            bundle.putString("task_id", upload.getTaskId());
                            if (upload.getPlaceId() != null) {
                                bundle.putString("place_id", upload.getPlaceId());
                            }
                            bundle.putString("photos_count", String.valueOf(upload.getPhotos().size()));
                            bundle.putString("reason", errorMessage);
                            Analytics.sharedInstance().logEvent("upload_failed", bundle);

                        }

                        @Override
                        public void onCompleted(Context context, UploadInfo info, ServerResponse response) {
                            // Integer division keeps the hundreds digit, so only codes 200 to 299
                            // count as success: 201 / 100 = 2 goes on, while 404 / 100 = 4 goes to
                            // onError with the body as the message.
                            if ((response.getHttpCode() / 100) != 2) {
                                onError(context, info, response, new Exception(response.getBodyAsString()));
                                return;
                            }

                            // Each photo's submitted flag is set and stored together with the
                            // record's success status.
                            upload.setStatus(Upload.Status.SUCCEEDED);
                            uploadBox.put(upload);

                            for (Photo photo : upload.getPhotos()) {
                                photo.setIsSubmitted(true);
                                photoBox.put(photo);
                            }

                            // A successful batch uses up one of the user's available slots: the
                            // place's when a place id was given, otherwise the task's. These
                            // counts are changed on the objects Storage returns, and a missing
                            // place or task is skipped.
                            if (placeId != null) {
                                Place place = Storage.shared().getPlace(taskId, placeId);
                                if (place != null) {
                                    place.userAvailableCount -= 1;
                                }
                            } else {
                                Task task = Storage.shared().getTask(taskId);
                                if (task != null) {
                                    task.userAvailableCount -= 1;
                                }
                            }

                            // On success the text uses total for both counts, so three photos show
                            // 3 of 3 together with the final rate.
                            notification.setContentTitle(context.getString(R.string.uploading_completed))
                                    .setContentText(replace(context.getString(R.string.upload_complete), info.getUploadRateString(), total, total))
                                    .setAutoCancel(true)
                                    .setProgress(0, 0, false)
                                    .setOngoing(false);

                            notificationManager.cancel(notificationId);
                            notificationManager.notify(notificationId + 1, notification.build());

                            EventBus.getDefault().post(new UploadCompletedEvent(upload));

                            Bundle bundle = new Bundle();
                            bundle.putString("task_type", "photo");
                            bundle.putString("task_id", upload.getTaskId());
                            if (upload.getPlaceId() != null) {
                                bundle.putString("place_id", upload.getPlaceId());
                            }
                            bundle.putString("photos_count", String.valueOf(upload.getPhotos().size()));
                            Analytics.sharedInstance().logEvent("upload_completed", bundle);

                            // This runs after the decrement above, so a place or task whose count
                            // was 1 reaches 0 and its removal event is posted. finishedCount is
                            // raised on the task whenever Storage has it, and PlaceRemovedEvent is
                            // posted even when the task lookup returned null.
                            if (placeId != null) {
                                Task task = Storage.shared().getTask(taskId);
                                Place place = Storage.shared().getPlace(taskId, placeId);
                                if (task != null) {
                                    ++task.finishedCount;
                                }
                                if (place != null && place.userAvailableCount == 0) {
                                    EventBus.getDefault().post(new PlaceRemovedEvent(task, place));
                                }
                            } else {
                                Task task = Storage.shared().getTask(taskId);
                                if (task != null) {
                                    ++task.finishedCount;
                                    if (task.userAvailableCount == 0) {
                                        EventBus.getDefault().post(new TaskRemovedEvent(task));
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(Context context, UploadInfo info) {
                            // A cancel is stored like a failure, but with no Firebase report and no
                            // analytics event.
                            upload.setStatus(Upload.Status.FAILED);
                            uploadBox.put(upload);

                            for (Photo photo : upload.getPhotos()) {
                                photo.setIsSubmitted(false);
                                photoBox.put(photo);
                            }

                            notification.setContentTitle(context.getString(R.string.uploading_canceled))
                                    .setAutoCancel(true)
                                    .setProgress(0, 0, false)
                                    .setOngoing(false);

                            notificationManager.cancel(notificationId);
                            notificationManager.notify(notificationId + 1, notification.build());

                            EventBus.getDefault().post(new UploadCompletedEvent(upload));
                        }
                    });

            // Parts are named photo0, photo1 and so on in the record's list order, so three photos
            // give photo0, photo1 and photo2, each sent as JPEG.
            int index = 0;
            for (Photo photo : upload.getPhotos()) {
                // Photos without GPS tags get the location stored in the media store written back
                try {
                    // An exception at either level, such as no media store entry or a null
                    // location, skips only the GPS rewrite; the photo is still attached after the
                    // catches.
                    final android.media.ExifInterface exif = new android.media.ExifInterface(photo.getImageUrl());
                    try {
                        // getLatLong fills the array and returns false when the file has no usable
                        // GPS tags; only then is a location looked up.
                        if (!exif.getLatLong(new float[2])) {
                            File file = new File(photo.getImageUrl());
                            // getImageContentUri may insert a new media store entry for this path
                            // when none is found.
                            Uri contentUri = getImageContentUri(context, file);
                            LocalData localData = LocalMediaData.PhotoData.fromContentUri(context.getContentResolver(), contentUri);
                            // The location is used only when the loaded item is a PhotoData; any
                            // other result leaves the file as it is.
                            if (localData instanceof LocalMediaData.PhotoData) {
                                Location location = new Location("");
                                location.setLatitude(localData.getLatLong()[0]);
                                location.setLongitude(localData.getLatLong()[1]);

                                // The androidx ExifInterface writes the tags, and saveAttributes
                                // rewrites the file in place before its path is attached to the
                                // request.
                                ExifInterface exif2 = new ExifInterface(photo.getImageUrl());
                                exif2.setGpsInfo(location);
                                exif2.saveAttributes();
                            }
                        }
                    } catch (Exception ex) {}
                } catch (Exception ex) {}

                request.addFileToUpload(photo.getImageUrl(), "photo" + index, "photo" + index, "image/jpeg");
                index++;
            }

            // Kept under progress id n before startUpload, so the request is held while the
            // transfer runs.
            requests.put(notificationId, request);
            request.startUpload();
        } catch (Exception exc) {
            // If building or starting the request throws, no delegate callback runs.
            Log.e("UploadManager", exc.getMessage(), exc);
            // Marks the record failed and removes the progress notice, since no delegate callback
            // will ever run for this request.
            notStarted(upload, notificationId);
        }
    }

    /**
     * A request that could not be built or started gets no delegate callback, so its upload is
     * stored as failed here and its progress notice removed.
     */
    private void notStarted(Upload upload, int notificationId) {
        upload.setStatus(Upload.Status.FAILED);
        uploadBox.put(upload);
        for (Photo photo : upload.getPhotos()) {
            photo.setIsSubmitted(false);
            photoBox.put(photo);
        }
        notificationManager.cancel(notificationId);
        EventBus.getDefault().post(new UploadCompletedEvent(upload));
    }

    /**
     * Same as the photo version, except that the event carries null, as every video event posted
     * in this class does.
     */
    private void notStarted(VideoUpload upload, int notificationId) {
        upload.setStatus(VideoUpload.Status.FAILED);
        videoUploadBox.put(upload);
        for (Video video : upload.getVideos()) {
            video.setIsSubmitted(false);
            videoBox.put(video);
        }
        notificationManager.cancel(notificationId);
        EventBus.getDefault().post(new UploadCompletedEvent(null));
    }

    /**
     * Finds the media store entry whose DATA column equals the file's absolute path and returns
     * its content URI. When there is none, it inserts an entry if the file exists; it returns null
     * when the file is missing.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            // A match with id 42 gives the images content URI with "/42" appended. The cursor is
            // closed on both branches before returning.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (imageFile.exists()) {
                // From API 29, a new entry is created in a DCIM folder with a fresh random UUID
                // name, so each call for an unindexed file makes a separate entry. It is inserted
                // as pending and then updated to not pending.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = context.getContentResolver();
                    Uri picCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    ContentValues picDetail = new ContentValues();
                    picDetail.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFile.getName());
                    picDetail.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                    picDetail.put(MediaStore.MediaColumns.RELATIVE_PATH,"DCIM/" + UUID.randomUUID().toString());
                    picDetail.put(MediaStore.MediaColumns.IS_PENDING,1);
                    Uri finalUri = resolver.insert(picCollection, picDetail);
                    picDetail.clear();
                    picDetail.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(finalUri, picDetail, null, null);
                    return finalUri;
                } else {
                    // Before API 29, the existing path is written straight into the DATA column of
                    // the new entry.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            } else {
                return null;
            }
        }
    }


    /**
     * Same structure as startPhotosUpload without place handling or the GPS step. Its Firebase
     * report lists only the video paths and the error, with no coordinates or device fields.
     */
    private void startVideosUpload(String taskId, final VideoUpload upload, final int notificationId) {
        final String email = SharedPreferences.environment().get("email");
        final String timestamp = String.valueOf(DateTime.now().getMillis());
        final String identifier = timestamp + CryptoUtils.md5String(email);

        Bundle bundle = new Bundle();
        bundle.putString("task_type", "video");
        bundle.putString("task_id", upload.getTaskId());
        bundle.putString("videos_count", String.valueOf(upload.getVideos().size()));
        Analytics.trackEvent("upload_started", bundle);

        try {
            // The count is taken once; progress shows 0 of total and the result shows total of
            // total.
            final int total = upload.getVideos().size();

            MultipartUploadRequest request = new MultipartUploadRequest(this.context, this.context.getString(R.string.api_base_url) + "mobile/v1/results/videos");
            request.addHeader("Authorization", "Bearer: " + Token.accessToken());
            request.addParameter("taskId", taskId)
                    .setMaxRetries(2)
                    .setDelegate(new UploadStatusDelegate() {
                        @Override
                        public void onProgress(Context context, UploadInfo info) {
                            // As with photos, only the percentage moves during the upload, because
                            // all videos go in one request.
                            notification.setContentText(replace(context.getString(R.string.uploading_content), info.getUploadRateString(), 0, total));
                            notification.setProgress(100, info.getProgressPercent(), false);
                            notificationManager.notify(notificationId, notification.build());
                        }

                        @Override
                        public void onError(Context context, UploadInfo info, ServerResponse serverResponse, Exception e) {
                            // A refused upload comes with the server's response and no exception.
                            if (e == null) e = new Exception(serverResponse.getBodyAsString());
                            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("mobile").child("UploadErrors");
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put("email", email);
                            data.put("timestamp", timestamp);
                            data.put("taskId", upload.getTaskId());

                            List<String> videos = new ArrayList<String>();
                            for (Video video : upload.getVideos()) {
                                videos.add(video.getVideoUrl());
                            }
                            data.put("videos", videos);
                            data.put("error", e.getLocalizedMessage());
                            databaseReference.child(identifier).setValue(data);

                            // Failure stores the record and clears each video's submitted flag, as
                            // in the photo flow.
                            upload.setStatus(VideoUpload.Status.FAILED);
                            videoUploadBox.put(upload);

                            for (Video video : upload.getVideos()) {
                                video.setIsSubmitted(false);
                                videoBox.put(video);
                            }

                            String errorMessage = JsonUtils.getErrorMessage(e.getMessage());
                            notification.setContentTitle(context.getString(R.string.uploading_failed))
                                    .setContentText(errorMessage)
                                    .setAutoCancel(true)
                                    .setProgress(0, 0, false)
                                    .setOngoing(false);

                            notificationManager.cancel(notificationId);
                            notificationManager.notify(notificationId + 1, notification.build());

                            // Video outcomes post the event with null, so subscribers can't read
                            // this record from it.
                            EventBus.getDefault().post(new UploadCompletedEvent(null));

                            Bundle bundle = new Bundle();
                            bundle.putString("task_type", "video");
                            bundle.putString("task_id", upload.getTaskId());
                            bundle.putString("videos_count", String.valueOf(upload.getVideos().size()));
                            bundle.putString("reason", errorMessage);
                            Analytics.sharedInstance().logEvent("upload_failed", bundle);
                        }

                        @Override
                        public void onCompleted(Context context, UploadInfo info, ServerResponse response) {
                            // Same hundreds-digit test as for photos: only 200 to 299 count as
                            // success.
                            if ((response.getHttpCode() / 100) != 2) {
                                onError(context, info, response, new Exception(response.getBodyAsString()));
                                return;
                            }

                            upload.setStatus(VideoUpload.Status.SUCCEEDED);
                            videoUploadBox.put(upload);

                            for (Video video : upload.getVideos()) {
                                video.setIsSubmitted(true);
                                videoBox.put(video);
                            }

                            // With no place for videos, a success always uses one of the task's
                            // slots when Storage has the task.
                            Task task = Storage.shared().getTask(taskId);
                            if (task != null) {
                                task.userAvailableCount -= 1;
                            }

                            notification.setContentTitle(context.getString(R.string.uploading_completed))
                                    .setContentText(replace(context.getString(R.string.upload_complete), info.getUploadRateString(), total, total))
                                    .setAutoCancel(true)
                                    .setProgress(0, 0, false)
                                    .setOngoing(false);

                            notificationManager.cancel(notificationId);
                            notificationManager.notify(notificationId + 1, notification.build());

                            EventBus.getDefault().post(new UploadCompletedEvent(null));

                            Bundle bundle = new Bundle();
                            bundle.putString("task_type", "video");
                            bundle.putString("task_id", upload.getTaskId());
                            bundle.putString("videos_count", String.valueOf(upload.getVideos().size()));
                            Analytics.sharedInstance().logEvent("upload_completed", bundle);

                            // Uses the task fetched above, after its decrement, so a count that
                            // reaches 0 posts TaskRemovedEvent.
                            if (task != null) {
                                ++task.finishedCount;
                                if (task.userAvailableCount == 0) {
                                    EventBus.getDefault().post(new TaskRemovedEvent(task));
                                }
                            }
                        }

                        @Override
                        public void onCancelled(Context context, UploadInfo info) {
                            upload.setStatus(VideoUpload.Status.FAILED);
                            videoUploadBox.put(upload);

                            for (Video video : upload.getVideos()) {
                                video.setIsSubmitted(false);
                                videoBox.put(video);
                            }

                            notification.setContentTitle(context.getString(R.string.uploading_canceled))
                                    .setAutoCancel(true)
                                    .setProgress(0, 0, false)
                                    .setOngoing(false);

                            notificationManager.cancel(notificationId);
                            notificationManager.notify(notificationId + 1, notification.build());

                            EventBus.getDefault().post(new UploadCompletedEvent(null));
                        }
                    });

            int index = 0;
            for (Video video : upload.getVideos()) {
                // Parts are named video0, video1 and so on, with file names such as video0.mp4,
                // each sent as MP4.
                request.addFileToUpload(video.getVideoUrl(), "video" + index, "video" + index + ".mp4", "video/mp4");
                index++;
            }

            requests.put(notificationId, request);

            request.startUpload();
        } catch (Exception exc) {
            Log.e("UploadManager", exc.getMessage(), exc);
            notStarted(upload, notificationId);
        }
    }

    /**
     * Sends the record's single photo as a PUT to the photos path with photoId appended, using
     * photoId as both the part name and the file name. A fix changes no task or place counts and
     * posts no removal events.
     */
    private void fixPhoto(String taskId, String placeId, final String photoId, final Upload upload, final int notificationId) {
        final String email = SharedPreferences.environment().get("email");
        final String timestamp = String.valueOf(DateTime.now().getMillis());
        final String identifier = timestamp + CryptoUtils.md5String(email);

        try {
            MultipartUploadRequest request = new MultipartUploadRequest(this.context, this.context.getString(R.string.api_base_url) + "mobile/v1/results/photos/" + photoId);
            request.setMethod("PUT");
            request.addHeader("Authorization", "Bearer: " + Token.accessToken());
            request.setMaxRetries(2)
                    .setDelegate(new UploadStatusDelegate() {
                        @Override
                        public void onProgress(Context context, UploadInfo info) {
                            // A fix always carries one file, so the text counts 0 of 1 while
                            // running and 1 of 1 when done.
                            notification.setContentText(replace(context.getString(R.string.uploading_content), info.getUploadRateString(), 0, 1));
                            notification.setProgress(100, info.getProgressPercent(), false);
                            notificationManager.notify(notificationId, notification.build());
                        }

                        @Override
                        public void onError(Context context, UploadInfo info, ServerResponse serverResponse, Exception e) {
                            // A refused upload comes with the server's response and no exception.
                            if (e == null) e = new Exception(serverResponse.getBodyAsString());
                            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("mobile").child("UploadErrors");
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put("email", email);
                            data.put("timestamp", timestamp);
                            data.put("taskId", upload.getTaskId());
                            if (upload.getPlaceId() != null) {
                                data.put("placeId", upload.getPlaceId());
                            }
                            // The report also names the photo id addressed by the PUT.
                            data.put("photoId", photoId);

                            List<String> photos = new ArrayList<String>();
                            List<String> coordinates = new ArrayList<String>();
                            for (Photo photo : upload.getPhotos()) {
                                photos.add(photo.getImageUrl());
                                try {
                                    ExifInterface exifData = new ExifInterface(photo.getImageUrl());
                                    if (exifData.hasAttribute(ExifInterface.TAG_GPS_LATITUDE)) {
                                        double[] latLong = exifData.getLatLong();
                                        coordinates.add(String.format(Locale.US, "%.5f,%.5f", latLong[0], latLong[1]));
                                    }
                                } catch (Exception ex) {}
                            }

                            data.put("photos", photos);
                            data.put("coordinates", coordinates);

                            try {
                                DeviceName.DeviceInfo deviceInfo = DeviceName.getDeviceInfo(context);
                                data.put("device_name", deviceInfo.getName());
                                data.put("manufacturer", deviceInfo.manufacturer);
                                data.put("codename", deviceInfo.codename);
                                data.put("model", deviceInfo.model);
                                data.put("android_version_name", Build.VERSION.RELEASE);
                                data.put("android_version_int", Build.VERSION.SDK_INT);
                                data.put("app_version", 76);
                            } catch (Exception ex) {}

                            data.put("error", e.getLocalizedMessage());
                            databaseReference.child(identifier).setValue(data);

                            upload.setStatus(Upload.Status.FAILED);
                            uploadBox.put(upload);

                            for (Photo photo : upload.getPhotos()) {
                                photo.setIsSubmitted(false);
                                photoBox.put(photo);
                            }

                            String errorMessage = JsonUtils.getErrorMessage(e.getMessage());
                            // When JsonUtils finds no message, the exception's own text is shown
                            // instead.
                            if (errorMessage == null) {
                                errorMessage = e.getLocalizedMessage();
                            }

                            notification.setContentTitle(context.getString(R.string.uploading_failed))
                                    .setContentText(errorMessage)
                                    .setAutoCancel(true)
                                    .setProgress(0, 0, false)
                                    .setOngoing(false);

                            notificationManager.cancel(notificationId);
                            notificationManager.notify(notificationId + 1, notification.build());

                            EventBus.getDefault().post(new UploadCompletedEvent(upload));
                        }

                        @Override
                        public void onCompleted(Context context, UploadInfo info, ServerResponse response) {
                            if ((response.getHttpCode() / 100) != 2) {
                                onError(context, info, response, new Exception(response.getBodyAsString()));
                                return;
                            }

                            // Success stores the record and sets each photo's submitted flag;
                            // EventBus is then told through UploadCompletedEvent with the record.
                            upload.setStatus(Upload.Status.SUCCEEDED);
                            uploadBox.put(upload);

                            for (Photo photo : upload.getPhotos()) {
                                photo.setIsSubmitted(true);
                                photoBox.put(photo);
                            }

                            notification.setContentTitle(context.getString(R.string.uploading_completed))
                                    .setContentText(replace(context.getString(R.string.upload_complete), info.getUploadRateString(), 1, 1))
                                    .setAutoCancel(true)
                                    .setProgress(0, 0, false)
                                    .setOngoing(false);

                            notificationManager.cancel(notificationId);
                            notificationManager.notify(notificationId + 1, notification.build());

                            EventBus.getDefault().post(new UploadCompletedEvent(upload));
                        }

                        @Override
                        public void onCancelled(Context context, UploadInfo info) {
                            upload.setStatus(Upload.Status.FAILED);
                            uploadBox.put(upload);

                            for (Photo photo : upload.getPhotos()) {
                                photo.setIsSubmitted(false);
                                photoBox.put(photo);
                            }

                            notification.setContentTitle(context.getString(R.string.uploading_canceled))
                                    .setAutoCancel(true)
                                    .setProgress(0, 0, false)
                                    .setOngoing(false);

                            notificationManager.cancel(notificationId);
                            notificationManager.notify(notificationId + 1, notification.build());
                        }
                    });
                    // get(0) relies on _fixPhoto having added exactly one photo before calling
                    // this.
                    request.addFileToUpload(upload.getPhotos().get(0).getImageUrl(), photoId, photoId, "image/jpeg");
                    requests.put(notificationId, request);
                    request.startUpload();

            // Posted after startUpload returns, not when the transfer finishes; if building the
            // request threw, the upload is stored as failed instead.
            EventBus.getDefault().post(new UploadStartedEvent(upload));
        } catch (Exception exc) {
            Log.e("UploadManager", exc.getMessage(), exc);
            notStarted(upload, notificationId);
        }
    }

    /**
     * Video counterpart of fixPhoto, sending a PUT to the videos path with videoId appended. Its
     * callbacks post no EventBus events, so the stored record status and the notice are the only
     * trace of the outcome.
     */
    private void fixVideo(String taskId, final String videoId, final VideoUpload upload, final int notificationId) {
        final String email = SharedPreferences.environment().get("email");
        final String timestamp = String.valueOf(DateTime.now().getMillis());
        final String identifier = timestamp + CryptoUtils.md5String(email);

        try {
            MultipartUploadRequest request = new MultipartUploadRequest(this.context, this.context.getString(R.string.api_base_url) + "mobile/v1/results/videos/" + videoId);
            request.setMethod("PUT");
            request.addHeader("Authorization", "Bearer: " + Token.accessToken());
            request.setMaxRetries(2)
                    .setDelegate(new UploadStatusDelegate() {
                        @Override
                        public void onProgress(Context context, UploadInfo info) {
                            // One file per fix, so progress counts 0 of 1 and the result counts 1
                            // of 1.
                            notification.setContentText(replace(context.getString(R.string.uploading_content), info.getUploadRateString(), 0, 1));
                            notification.setProgress(100, info.getProgressPercent(), false);
                            notificationManager.notify(notificationId, notification.build());
                        }

                        @Override
                        public void onError(Context context, UploadInfo info, ServerResponse serverResponse, Exception e) {
                            // A refused upload comes with the server's response and no exception.
                            if (e == null) e = new Exception(serverResponse.getBodyAsString());
                            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("mobile").child("UploadErrors");
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put("email", email);
                            data.put("timestamp", timestamp);
                            data.put("taskId", upload.getTaskId());
                            data.put("videoId", videoId);

                            List<String> videos = new ArrayList<String>();
                            for (Video video : upload.getVideos()) {
                                videos.add(video.getVideoUrl());
                            }
                            data.put("videos", videos);

                            data.put("error", e.getLocalizedMessage());
                            databaseReference.child(identifier).setValue(data);

                            upload.setStatus(VideoUpload.Status.FAILED);
                            videoUploadBox.put(upload);

                            for (Video video : upload.getVideos()) {
                                video.setIsSubmitted(false);
                                videoBox.put(video);
                            }

                            String errorMessage = JsonUtils.getErrorMessage(e.getMessage());
                            // When JsonUtils finds no message, the exception's own text is shown
                            // instead.
                            if (errorMessage == null) {
                                errorMessage = e.getLocalizedMessage();
                            }

                            notification.setContentTitle(context.getString(R.string.uploading_failed))
                                    .setContentText(errorMessage)
                                    .setAutoCancel(true)
                                    .setProgress(0, 0, false)
                                    .setOngoing(false);

                            notificationManager.cancel(notificationId);
                            notificationManager.notify(notificationId + 1, notification.build());
                        }

                        @Override
                        public void onCompleted(Context context, UploadInfo info, ServerResponse response) {
                            // Same hundreds-digit test: only 200 to 299 count as success.
                            if ((response.getHttpCode() / 100) != 2) {
                                onError(context, info, response, new Exception(response.getBodyAsString()));
                                return;
                            }

                            upload.setStatus(VideoUpload.Status.SUCCEEDED);
                            videoUploadBox.put(upload);

                            for (Video video : upload.getVideos()) {
                                video.setIsSubmitted(true);
                                videoBox.put(video);
                            }

                            notification.setContentTitle(context.getString(R.string.uploading_completed))
                                    .setContentText(replace(context.getString(R.string.upload_complete), info.getUploadRateString(), 1, 1))
                                    .setAutoCancel(true)
                                    .setProgress(0, 0, false)
                                    .setOngoing(false);

                            notificationManager.cancel(notificationId);
                            notificationManager.notify(notificationId + 1, notification.build());
                        }

                        @Override
                        public void onCancelled(Context context, UploadInfo info) {
                            upload.setStatus(VideoUpload.Status.FAILED);
                            videoUploadBox.put(upload);

                            for (Video video : upload.getVideos()) {
                                video.setIsSubmitted(false);
                                videoBox.put(video);
                            }

                            notification.setContentTitle(context.getString(R.string.uploading_canceled))
                                    .setAutoCancel(true)
                                    .setProgress(0, 0, false)
                                    .setOngoing(false);

                            notificationManager.cancel(notificationId);
                            notificationManager.notify(notificationId + 1, notification.build());
                        }
                    });
            // get(0) relies on _fixVideo having added exactly one video. videoId is used as both
            // the part name and the file name.
            request.addFileToUpload(upload.getVideos().get(0).getVideoUrl(), videoId, videoId, "video/mp4");
            requests.put(notificationId, request);
            request.startUpload();
        } catch (Exception exc) {
            Log.e("UploadManager", exc.getMessage(), exc);
            // This is the one path of a video fix that posts an event, an UploadCompletedEvent
            // carrying null.
            notStarted(upload, notificationId);
        }
    }
}
