/*
 * Holds one task record that is filled from JSON through the Gson-annotated fields and from
 * Firebase through the PropertyName timestamps, and derives state from that record. type() parses
 * the free-text type string into the Type enum, and most methods branch on the result.
 * Availability checks look at counts for photo, video and survey tasks, at places for PLACES
 * tasks, and recurse into subtasks for PARENT and PARENT_PLACES tasks. Subtasks have no Expose
 * annotation and live in a lazily created list that tryAdopt and tryReject edit by parentId and
 * id. Sample and thumbnail lists come from the first source that has data: the task's own images,
 * then a template looked up in Storage, then its places.
 */
package com.seldevex.photo.network.beans;

import android.text.format.DateUtils;
import android.util.Base64;

import com.google.common.collect.Iterables;
import com.google.firebase.database.PropertyName;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.seldevex.photo.storage.Storage;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Task implements Serializable, Cloneable {

    @Expose @SerializedName("_id") public String id;
    @PropertyName("createdAt") public Long createdAt;
    @PropertyName("updatedAt") public Long updatedAt;

    @Expose @SerializedName("parentId") public String parentId;
    @Expose @SerializedName("templateId") public String templateId;

    @Expose @SerializedName("title") public String title;
    @Expose @SerializedName("description") public String description;
    @Expose @SerializedName("summary") public String summary;
    @Expose @SerializedName("expiresAt") public Long expiresAt;
    @Expose @SerializedName("urgent") public Boolean urgent;

    @Expose @SerializedName("location") public Location location;

    @Expose @SerializedName("price") public Double price;

    @Expose @SerializedName("availableCount") public Integer availableCount;
    /**
     * Starts at 0, so unless a value is set, isUserAvailable is false for PHOTO_UPLOADING, VIDEO
     * and SURVEY tasks.
     */
    @Expose @SerializedName("userAvailableCount") public int userAvailableCount = 0;
    @Expose @SerializedName("imagesCount") public Integer imagesCount;
    @Expose @SerializedName("finishedCount") public int finishedCount = 0;
    @Expose @SerializedName("videosCount") public Integer videosCount = 1;


    @Expose @SerializedName("priority") public Double priority;
    @Expose @SerializedName("unit") public String unit;

    @Expose @SerializedName("sponsor") public String sponsor;

    @Expose @SerializedName("type") public String type;

    @Expose @SerializedName("places") public List<Place> places;
    @Expose @SerializedName("place") public Place place;
    @Expose @SerializedName("images") public List<SampleImage> images;

    @Expose @SerializedName("questions") public List<Question> questions;

    /**
     * Has no Expose annotation. It is filled through subtasks(List) and tryAdopt, and read through
     * subtasks(), which creates it on first use.
     */
    private List<Task> subtasks;



    public boolean isUrgent () {
        return Boolean.TRUE.equals(urgent);
    }

    /**
     * For PHOTO_UPLOADING, VIDEO and SURVEY tasks, availableCount must be non-null, because
     * comparing it with 0 unboxes it. Template and UNKNOWN tasks fall through to false.
     */
    public boolean isAvailable () {
        switch (type()) {
            case PHOTO_UPLOADING: return availableCount > 0;
            // Overall availability for places uses the same per-place user check as
            // isUserAvailable, so the two methods agree for PLACES tasks.
            case PLACES: return places != null && Iterables.any(places, Place::isUserAvailable);
            // An empty subtask list gives false, because Iterables.any finds no match.
            case PARENT: return Iterables.any(subtasks(), Task::isAvailable);
            case VIDEO: return availableCount > 0;
            case SURVEY: return availableCount > 0 && finishedCount == 0;
            case PARENT_PLACES: return Iterables.any(subtasks(), Task::isAvailable);
            case SURVEY_TEMPLATE:
            case UNKNOWN:
            case PHOTOS_TEMPLATE: break;
        }
        return false;
    }

    // Available overall and still available to the current user
    public boolean isUserAvailable() {
        if (!isAvailable())
            return false;

        switch (type()) {
            case PHOTO_UPLOADING: return userAvailableCount > 0;
            case PLACES: return places != null && Iterables.any(places, Place::isUserAvailable);
            case PARENT: return Iterables.any(subtasks(), Task::isUserAvailable);
            case VIDEO: return userAvailableCount > 0;
            case SURVEY: return userAvailableCount > 0 && finishedCount == 0;
            case PARENT_PLACES: return Iterables.any(subtasks(), Task::isUserAvailable);
            case SURVEY_TEMPLATE:
            case UNKNOWN:
            case PHOTOS_TEMPLATE: break;
        }
        return false;
    }

    /**
     * True while the task expires within the next day.
     */
    public boolean isEnding() {
        if (expiresAt == null)
            return false;
        // For example, an expiry two hours ahead leaves 7,200,000 ms, which is under DAY_IN_MILLIS
        // (86,400,000), so the result is true. An expiry that has already passed gives a negative
        // value and false.
        long left = expiresAt - System.currentTimeMillis();
        return left > 0 && left < DateUtils.DAY_IN_MILLIS;
    }



    @Override
    public Task clone() {
        try {
            return (Task) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the fields that the server refreshes. id, createdAt, updatedAt, templateId,
     * userAvailableCount, finishedCount, videosCount, sponsor, questions and subtasks keep their
     * current values.
     */
    public void update(Task task) {
        this.title = task.title;
        this.description = task.description;
        this.summary = task.summary;
        this.price = task.price;
        this.expiresAt = task.expiresAt;
        this.images = task.images;
        this.urgent = task.urgent;
        this.imagesCount = task.imagesCount;
        this.availableCount = task.availableCount;
        this.priority = task.priority;
        this.unit = task.unit;
        this.location = task.location;
        this.parentId = task.parentId;

        // Before the incoming places replace the current ones, each incoming place whose id is
        // already known takes the local availableCount, so local counts survive the refresh.
        if (task.places != null)
            for (Place place : task.places) {
                // place(String) iterates this.places, so this.places must be non-null whenever
                // task.places is.
                Place thisPlace = place(place.id);
                if (thisPlace != null)
                    place.availableCount = thisPlace.availableCount;
            }

        this.places = task.places;
        this.type = task.type;
        this.place = task.place;
    }

    public void setPlaces(List<Place> places) {
        this.places = places;
    }

    /**
     * The places that the user can still do, as userAvailablePlaces gives them.
     */
    public List<Place> availablePlaces() {
        return userAvailablePlaces();
    }

    public void subtasks(List<Task> subtasks) {
        this.subtasks = subtasks;
    }

    public List<Task> subtasks() {
        // Returns the live field, so callers that add to or remove from the list change this
        // task's subtasks.
        if (subtasks == null)
            subtasks = new ArrayList<>();
        return subtasks;
    }

    public Date expirationDate () {
        if (expiresAt == null)
            return null;
        return new Date(expiresAt);
    }

    public String expirationDateString () {
        Date expirationDate = expirationDate();
        if (expirationDate == null)
            return null;

        return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(expirationDate);
    }

    public String expirationDateTimeString () {
        Date expirationDate = expirationDate();
        if (expirationDate == null)
            return null;

        return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(expirationDate);
    }


    /**
     * Removes only the first subtask whose id matches and reports whether one was found. Every
     * subtask id must be non-null, since equals is called on it.
     */
    public boolean tryReject(String taskId) {
        for (Iterator<Task> iterator = subtasks().iterator(); iterator.hasNext(); ) {
            Task task = iterator.next();
            if (task.id.equals(taskId)) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }
    /**
     * Does not check for duplicates, so adopting the same child twice adds it twice. this.id must
     * be non-null.
     */
    public boolean tryAdopt(Task child) {
        if (this.id.equals(child.parentId)) {
            subtasks().add(child);
            return true;
        }
        return false;
    }


    /**
     * Unlike isAvailable, this does not guard against null places, so callers need a task that has
     * places.
     */
    public List<Place> userAvailablePlaces () {
        List<Place> result = new ArrayList<>();
        for (Place place : places) {
            if (place.isUserAvailable())
                result.add(place);
        }
        return result;
    }

    /**
     * Upper-cases the string and turns spaces into underscores, so "Photo uploading" becomes
     * PHOTO_UPLOADING. Any string containing "PHOTOS COUNTRIES TEMPLATE" maps to PHOTOS_TEMPLATE.
     * A null type, or a name with no matching constant, throws inside the try and yields UNKNOWN.
     */
    public Type type () {
        try {
            if (type.toUpperCase().contains("PHOTOS COUNTRIES TEMPLATE"))
                return Type.PHOTOS_TEMPLATE;

            return Type.valueOf(type.toUpperCase().replace(" ", "_"));
        } catch (Exception e) {
            return Type.UNKNOWN;
        }
    }


    /**
     * If the first place has a non-null samples list, that list alone decides the answer, even
     * when it is empty. Only after that are the template's images and then the task's own images
     * checked.
     */
    public boolean hasSamples () {
        if (places != null && places.size() > 0 && places.get(0).samples != null)
            return places.get(0).samples.size() > 0;

        if (templateId != null) {
            Task template = Storage.shared().getTask(templateId);
            if (template != null && template.images != null && template.images.size() > 0)
                return true;
        }

        return images != null && images.size() > 0;
    }


    /**
     * A non-null images list wins even when it is empty, and it returns an empty result without
     * trying the template or the places.
     */
    public ArrayList<String> samples () {
            ArrayList<String> urls = new ArrayList<>();

            if (images != null) {
                for (SampleImage image : images) urls.add(image.imageUrl);
                return urls;
            }
            if (templateId != null) {
                Task template = Storage.shared().getTask(templateId);
                if (template != null && template.images != null && template.images.size() > 0) {
                    for (SampleImage image : template.images)
                        urls.add(image.imageUrl);
                    return urls;
                }
            }

            // multiple places 5 urls (1 url from each place)
            if (places != null && places.size() > 0) {
                for (Place p : places) {
                    if (p.samples != null && p.samples.size() > 0)
                        urls.add(p.samples.get(0));
                    // The size is checked after each add, so seven places that all have samples
                    // give five URLs. Places without samples are skipped and do not count toward
                    // the five.
                    if (urls.size() == 5)
                        break;
                }
                return urls;
            }

            // fall back to this task's place
            if (place != null && place.samples != null)
                urls.addAll(place.samples);

            return urls;
    }

    /**
     * Follows the same source order as samples() but takes thumbUrl from images. The place
     * branches return the same p.samples entries that samples() returns.
     */
    public ArrayList<String> thumbnails () {
            ArrayList<String> urls = new ArrayList<>();

            if (images != null) {
                for (SampleImage image : images) urls.add(image.thumbUrl);
                return urls;
            }
            if (templateId != null) {
                Task template = Storage.shared().getTask(templateId);
                if (template != null && template.images != null && template.images.size() > 0) {
                    for (SampleImage image : template.images)
                        urls.add(image.thumbUrl);
                    return urls;
                }
            }

            // multiple places 5 urls (1 url from each place)
            if (places != null && places.size() > 0) {
                for (Place p : places) {
                    if (p.samples != null && p.samples.size() > 0)
                        urls.add(p.samples.get(0));
                    if (urls.size() == 5)
                        break;
                }
                return urls;
            }

            // fall back to this task's place
            if (place != null && place.samples != null)
                urls.addAll(place.samples);

            return urls;
    }

    /**
     * Linear search that returns the first place with a matching id, or null. places must be
     * non-null.
     */
    public Place place (String placeId) {
        for (Place place : places) if (place.id.equals(placeId)) return place;
        return null;
    }

    /**
     * Counts the places that the user can still do. Returns 0 for tasks that are not of type
     * PLACES.
     */
    public int availablePlacesCount ()  {
        if (type() != Type.PLACES)
            return 0;
        return availablePlaces().size();
    }
    /**
     * Counts subtasks that are available overall, not those that are still available to the
     * current user.
     */
    public int availableSubtasksCount ()  {
        if (type() != Task.Type.PARENT && type() != Task.Type.PARENT_PLACES)
            return 0;

        int count = 0;
        for (Task subtask : subtasks())
            if (subtask.isAvailable()) count ++;
        return count;
    }
    public boolean hasAvailablePlaces() {
        return type() == Task.Type.PLACES && availablePlaces().size() > 0;
    }




    /**
     * The result changes when id or updatedAt changes, or, for parent types, when any subtask's
     * id, updatedAt or priority changes, or when the subtasks change order. For example, id "a1",
     * updatedAt 5 and one subtask "b2" with updatedAt 7 and priority 1.5 hash the string
     * "a15b271.5".
     */
    public String fingerprint() {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Falls back to plain concatenation where MD5 is missing. For example, id "a1" and
            // updatedAt 5 give "a15", and null parts become "null".
            return id + updatedAt;
        }

        StringBuilder string = new StringBuilder();

        string.append(id);
        string.append(updatedAt);

        if (type() == Type.PARENT || type() == Type.PARENT_PLACES) {
            for (Task subtask : subtasks()) {
                string.append(subtask.id);
                string.append(subtask.updatedAt);
                if (subtask.priority != null)
                    string.append(subtask.priority);
            }
        }

        // getBytes uses the platform default charset. Android's Base64.DEFAULT output ends with a
        // newline, so fingerprints should be compared only with each other.
        md.update(string.toString().getBytes());
        return new String(Base64.encode(md.digest(), Base64.DEFAULT));
    }

    /**
     * Constant names match the output of type() after upper-casing and replacing spaces. UNKNOWN
     * covers null or unmatched type strings.
     */
    public enum Type {
        UNKNOWN,
        PHOTO_UPLOADING,
        PHOTOS_TEMPLATE,
        PLACES,
        SURVEY,
        SURVEY_TEMPLATE,
        PARENT,
        PARENT_PLACES,
        VIDEO
    }

}
