/*
 * Keeps an in-memory cache of tasks read from Firebase Realtime Database under mobile/CustomTasks,
 * shared through a singleton that init creates. getTasks reads the given ids once, parses them,
 * fetches counters from the REST API, builds the nested top-level list, starts deletion watchers,
 * then loads templates before reporting to the caller. Lookups, updates and removals work on
 * allTasks and rebuild or patch nestedTasks to match. Rx results are observed on the Android main
 * thread.
 */
package com.seldevex.photo.storage;

import android.content.Context;
import android.util.Log;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.seldevex.photo.events.TaskRemovedEvent;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.network.BaseResponse;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;

import durdinapps.rxfirebase2.RxFirebaseDatabase;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Storage {
    /**
     * Set by init and replaced on each later init call; shared() returns null until init has run.
     */
    private static Storage sharedInstance;

    public static void init(Context context) {
        sharedInstance = new Storage(context);
    }

    private Storage(Context context) {
        this.context = context;
        // Firebase accepts this setting only before any other use of the database instance, so it
        // comes first in the constructor.
        FirebaseDatabase.getInstance().setPersistenceEnabled(false);
        // The listener only ever sets isConnected to true; a later disconnect does not reset it.
        FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean connected = dataSnapshot.getValue(Boolean.class);
                if (connected) {
                    isConnected = true;
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private boolean isConnected;
    /**
     * Holds the subscriptions of the one-shot reads in getTasks and loadTemplates; each of those
     * clears it first, which cancels a read still in flight.
     */
    private CompositeDisposable disposableBucket = new CompositeDisposable();
    /**
     * Holds one deletion watcher per task id; registerForUpdates clears it before adding new ones.
     */
    private CompositeDisposable watchers = new CompositeDisposable();
    private boolean isLoaded;

    public static Storage shared() { return sharedInstance; }
    private Context context;

    /**
     * Flat list of every parsed task, templates included; null until the first getTasks call.
     */
    private List<Task> allTasks;
    /**
     * Top-level view built by nestifyTasks; child tasks live only inside their parent's subtasks.
     */
    private List<Task> nestedTasks;

    public List<Task> tasks() { return nestedTasks; }
    public List<Task> allTasks() { return allTasks; }

    public Task getTask(String id) {
        if (id == null) return null;
        if (allTasks == null) return null;

        // Linear scan that returns the first task with a matching id, or null when there is none.
        return Iterables.tryFind(allTasks, t -> t.id.equals(id)).orNull();
    }

    public Place getPlace(String taskId, String placeId) {
        if (taskId == null || placeId == null) return null;
        if (allTasks == null) return null;
        Task task = getTask(taskId);
        if (task == null) return null;
        for (Place p : task.places) {
            if (p.id.equals(placeId)) return p;
        }
        return null;
    }

    /**
     * Rebuilds nestedTasks from scratch, so parent adoptions and dropped empty parents are
     * recalculated.
     */
    public boolean removeTask(String id) {
        Task current = getTask(id);
        if (current == null) return false;
        allTasks.remove(current);
        nestedTasks = nestifyTasks(allTasks);
        return true;
    }

    /**
     * Handles a parent change before copying fields: with parentId "A" in current and null in src,
     * the task leaves A and goes to the front of nestedTasks; with null in current and "B" in src,
     * B adopts it. When both ids are non-null, neither branch runs and the subtasks lists are not
     * changed here.
     */
    public boolean updateTask(Task src) {
        Task current = getTask(src.id);
        if (current == null) return false;
        if (current.parentId != null && src.parentId == null) {
            Task oldParent = getTask(current.parentId);
            current.parentId = null;
            if (oldParent != null) {
                oldParent.tryReject(current.id);
            }
            nestedTasks.add(0, current);
        }
        if (current.parentId == null && src.parentId != null) {
            Task parent = getTask(src.parentId);
            current.parentId = src.parentId;
            if (parent != null) {
                parent.tryAdopt(current);
            }
            // An adopted task leaves the top of the nested list.
            nestedTasks.remove(current);
        }
        current.update(src);
        return true;
    }

    /**
     * Needs a task with this id to exist; only the first place with a matching id is removed.
     */
    public void removePlace(String taskId, String placeId) {
        Task task = getTask(taskId);
        Iterator<Place> it = task.places.iterator();
        while (it.hasNext()) {
            Place p = it.next();
            if (p.id.equals(placeId)) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Starts a full reload of the given task ids and reports the nested list, or null if the read
     * fails.
     */
    public void getTasks(List<String> ids, OnTasksLoadedListener listener) {
        // Cancels a load that is still running, so its results cannot overwrite this one.
        disposableBucket.clear();
        allTasks = new ArrayList<>();
        List<DatabaseReference> refs = new ArrayList<>();
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("mobile").child("CustomTasks");
        for (String id : ids) {
            refs.add(ref.child(id));
        }

        // The single-value reads run at the same time, and toList collects the snapshots in the
        // order they arrive, not in the order of ids.
        Disposable disposable = Maybe.<DataSnapshot>merge(
                Flowable.fromIterable(refs).
                        map(new Function<DatabaseReference, MaybeSource<? extends DataSnapshot>>() {
                            @Override
                            public MaybeSource<? extends DataSnapshot> apply(DatabaseReference dref) throws Exception {
                                return RxFirebaseDatabase.observeSingleValueEvent(dref);
                            }
                        })
        )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toList().subscribe(snapshots -> {

                    // Reset again here because allTasks may have been changed since the load
                    // started.
                    allTasks = new ArrayList<>();
                    for (DataSnapshot ds : snapshots) {
                        try {
                            Task parsedTask = taskFromSnapshot(ds);
                            if (parsedTask != null && parsedTask.type() != Task.Type.UNKNOWN) {
                                allTasks.add(parsedTask);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The order matters: counters come first, then nesting, watchers and the
                    // loaded flag, and last the templates. The caller gets nestedTasks, not the
                    // templates result, and template tasks added afterwards never reach
                    // nestedTasks.
                    updateTasksCounters(() -> {
                        nestedTasks = nestifyTasks(allTasks);
                        registerForUpdates(ids);
                        isLoaded = true;
                        loadTemplates(new OnTasksLoadedListener() {
                            @Override
                            public void onTasksLoaded(List<Task> result) {
                                listener.onTasksLoaded(nestedTasks);
                            }
                        });

                    });
                }, throwable -> {
                    // A failed read reaches the caller as null.
                    throwable.printStackTrace();
                    listener.onTasksLoaded(null);
                });

        disposableBucket.add(disposable);
    }

    /**
     * Reads the distinct templateIds named by loaded tasks and appends the parsed templates to
     * allTasks. The listener always gets null, including when no task names a template or the read
     * fails.
     */
    private void loadTemplates(OnTasksLoadedListener listener) {
        disposableBucket.clear();

        List<String> templateIds = new ArrayList<>();
        for (Task t : Storage.shared().allTasks()) {
            if (t.templateId != null && !templateIds.contains(t.templateId)) {
                templateIds.add(t.templateId);
            }
        }
        if (templateIds.size() == 0) {
            listener.onTasksLoaded(null);
            return;
        }
        List<DatabaseReference> refs = new ArrayList<>();
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("mobile").child("CustomTasks");
        for (String id : templateIds) {
            refs.add(ref.child(id));
        }

        Disposable disposable = Maybe.<DataSnapshot>merge(
                Flowable.fromIterable(refs).
                        map(new Function<DatabaseReference, MaybeSource<? extends DataSnapshot>>() {
                            @Override
                            public MaybeSource<? extends DataSnapshot> apply(DatabaseReference dref) throws Exception {
                                return RxFirebaseDatabase.observeSingleValueEvent(dref);
                            }
                        })
        )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toList().subscribe(snapshots -> {
                    for (DataSnapshot ds : snapshots) {
                        try {
                            Task parsedTask = taskFromSnapshot(ds);
                            // Templates whose type is VIDEO are kept out of the cache, as well as
                            // unknown ones.
                            if (parsedTask != null && parsedTask.type() != Task.Type.UNKNOWN && parsedTask.type() != Task.Type.VIDEO) {
                                allTasks.add(parsedTask);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    listener.onTasksLoaded(null);
                }, throwable -> {
                    // Templates that cannot be read are left out; the load still completes.
                    throwable.printStackTrace();
                    listener.onTasksLoaded(null);
                });

        disposableBucket.add(disposable);
    }


    /**
     * Builds the top-level list in which templates are skipped, tasks with a parentId are adopted
     * by their parent, PARENT and PARENT_PLACES tasks are kept, and other tasks are kept only if
     * available. Example: P (PARENT), C (child of P), D (PARENT with no children), T (template)
     * and X (available) give [P, X].
     */
    private List<Task> nestifyTasks(List<Task> tasks) {
        List<Task> nestedTasks = new ArrayList<>();
        for (Task t : tasks) {
            // Passes null to each task's subtasks setter before any adoption happens.
            t.subtasks(null);
        }
        for (Task t : tasks) {
            if (t.type() == Task.Type.PHOTOS_TEMPLATE || t.type() == Task.Type.SURVEY_TEMPLATE) {
                continue;
            }
            if (t.parentId != null) {
                // getTask searches the allTasks field rather than the argument; every shown caller
                // passes that same list.
                Task parent = getTask(t.parentId);
                if (parent != null) {
                    parent.tryAdopt(t);
                }
                continue;
            }
            if (t.type() == Task.Type.PARENT) {
                nestedTasks.add(t);
                continue;
            }
            if (t.type() == Task.Type.PARENT_PLACES) {
                nestedTasks.add(t);
                continue;
            }
            boolean isActive = t.isAvailable();
            if (isActive) nestedTasks.add(t);
        }
        // Runs after all adoptions so that only parents left without any child are dropped.
        Iterator<Task> it = nestedTasks.iterator();
        while (it.hasNext()) {
            Task task = it.next();
            if (task.type() == Task.Type.PARENT && task.subtasks().size() == 0) {
                it.remove();
            }
            if (task.type() == Task.Type.PARENT_PLACES && task.subtasks().size() == 0) {
                it.remove();
            }
        }
        return nestedTasks;
    }

    public interface OnTasksLoadedListener {
        public void onTasksLoaded(List<Task> tasks);
    }

    public interface OnTasksCountersLoadedListener {
        public void onTasksCountersLoaded();
    }

    /**
     * The listener is called even when no task has this id.
     */
    public void updateTaskCountersById(String id, OnTasksCountersLoadedListener listener) {
        Task task = getTask(id);
        if (task == null) {
            listener.onTasksCountersLoaded();
            return;
        }
        updateTasksCounters(Collections.singletonList(task), listener);
    }

    /**
     * Sends the ids to the stats endpoint as {"ids": [...]}. The listener is called exactly once
     * on every path, including an empty list, an unsuccessful response and a network failure.
     */
    public void updateTasksCountersByIds(List<String> taskIds, OnTasksCountersLoadedListener listener) {
        if (taskIds == null || taskIds.isEmpty()){
            listener.onTasksCountersLoaded();
            return;
        }
        Api.service().tasksStats(ImmutableMap.of("ids", taskIds)).enqueue(new Callback<BaseResponse<List<Task>>>() {
            @Override
            public void onResponse(Call<BaseResponse<List<Task>>> call, Response<BaseResponse<List<Task>>> response) {
                if (!response.isSuccessful() || response.body() == null || response.body().data() == null) {
                    listener.onTasksCountersLoaded();
                    return;
                }
                for (Task pt : response.body().data()) {
                    Task task = getTask(pt.id);
                    if (task != null) {
                        // A missing availableCount becomes 0, while finishedCount is copied as it
                        // is.
                        task.userAvailableCount = pt.availableCount != null ? pt.availableCount.intValue() : 0;
                        task.finishedCount = pt.finishedCount;
                        if (pt.places != null) {
                            for (Place place : pt.places) {
                                // Server places are matched to local places by id; server places
                                // with no local match are ignored.
                                Place localPlace = task.place(place.id);
                                if (localPlace != null) {
                                    localPlace.userAvailableCount = place.availableCount != null ? place.availableCount.intValue() : 0;
                                    localPlace.finishedCount = place.finishedCount;
                                }
                            }
                        }
                    }
                }
                listener.onTasksCountersLoaded();
            }

            @Override
            public void onFailure(Call<BaseResponse<List<Task>>> call, Throwable t) {
                // On failure the cached counters keep their earlier values.
                listener.onTasksCountersLoaded();
                if (t.getLocalizedMessage() != null) {
                    Log.d("", t.getLocalizedMessage());
                }
            }
        });
    }

    public void updateTasksCounters(OnTasksCountersLoadedListener listener) {
        // Delegates with the whole flat list; nothing is sent when allTasks is null or empty.
        updateTasksCounters(allTasks, listener);
    }

    private void updateTasksCounters(List<Task> tasks, OnTasksCountersLoadedListener listener) {
        if (tasks == null || tasks.size() == 0) {
            listener.onTasksCountersLoaded();
            return;
        }

        List<String> taskIds = new ArrayList<>();
        for (Task tt : tasks) {
            taskIds.add(tt.id);
        }

        updateTasksCountersByIds(taskIds, listener);
    }

    /**
     * Watches the _id child of each task; a null value there means the task was deleted from the
     * database.
     */
    private void registerForUpdates(List<String> taskIds) {
        // Drops the watchers of an earlier load; loads keep their own bucket.
        watchers.clear();

        for (String id : taskIds) {
            Disposable disposable = RxFirebaseDatabase.observeValueEvent(FirebaseDatabase.getInstance().getReference()
                    .child("mobile")
                    .child("CustomTasks")
                    .child(id)
                    .child("_id")).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(snapshot -> {
                        if (snapshot.getValue() == null) {

                            Task deleted = getTask(id);
                            // A task already removed is ignored, so a repeated null event posts
                            // nothing.
                            if (deleted == null) return;

                            // Taken before removeTask, because the rebuild it triggers may change
                            // the subtasks lists.
                            List<Task> subtasks = deleted.subtasks();

                            if (removeTask(id)) {
                                EventBus.getDefault().post(new TaskRemovedEvent(deleted));

                                if (deleted.type() == Task.Type.PARENT) {
                                    for (Task t : subtasks) {
                                        EventBus.getDefault().post(new TaskRemovedEvent(t));
                                    }
                                }
                                if (deleted.type() == Task.Type.PARENT_PLACES) {
                                    for (Task t : subtasks) {
                                        EventBus.getDefault().post(new TaskRemovedEvent(t));
                                    }
                                }
                                // When the deleted task was a parent's last child, the rebuild has
                                // already dropped that parent from nestedTasks, and this event
                                // reports it as removed too.
                                if (deleted.parentId != null) {
                                    Task parent = getTask(deleted.parentId);
                                    if (parent != null) {
                                        if (parent.subtasks().size() == 0) {
                                            EventBus.getDefault().post(new TaskRemovedEvent(parent));
                                        }
                                    }
                                }
                            }
                        }
                    }, throwable -> throwable.printStackTrace());
            watchers.add(disposable);
        }
    }

    /**
     * Returns null for missing or unknown tasks. Otherwise it sets the id from the snapshot key,
     * divides price by 100 (1250 becomes 12.5), removes null places, and gives a missing priority
     * the largest double value.
     */
    private Task taskFromSnapshot(DataSnapshot ds) {
        Task parsedTask = ds.getValue(Task.class);
        if (parsedTask == null || parsedTask.type() == Task.Type.UNKNOWN) {
            return null;
        }
        parsedTask.id = ds.getKey();
        if (parsedTask.price != null) parsedTask.price = parsedTask.price / 100.0;
        if (parsedTask.places != null) {
            Iterator<Place> it = parsedTask.places.iterator();
            while (it.hasNext()) {
                Place p = it.next();
                if (p == null) it.remove();
            }
        }
        if (parsedTask.priority == null) {
            parsedTask.priority = Double.MAX_VALUE;
        }
        return parsedTask;
    }

}
