/*
 * Shows a list of tasks in a RecyclerView as cards whose layout depends on each task's type. The
 * list can be narrowed by a filter and a text query. setTasks keeps only tasks the user can take
 * and sorts them by priority. updateFilteredTasks then builds a narrowed copy, or clears it when
 * nothing narrows the list, and getTasks picks whichever list is live for both getItemCount and
 * onBindViewHolder. Binding sends each task to one render method and counts pending local photos
 * or videos from the ObjectBox boxes for a badge. Button taps go to the TaskActionsListener.
 */
package com.seldevex.photo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.google.common.collect.Iterables;
import com.seldevex.photo.R;
import com.seldevex.photo.database.Photo;
import com.seldevex.photo.database.Photo_;
import com.seldevex.photo.database.Upload;
import com.seldevex.photo.database.Video;
import com.seldevex.photo.database.Video_;
import com.seldevex.photo.database.VideoUpload;
import com.seldevex.photo.enums.TaskFilter;
import com.seldevex.photo.interfaces.TaskActionsListener;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;
import com.seldevex.photo.utils.StringUtils;
import com.seldevex.photo.widgets.BadgeView;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.stfalcon.frescoimageviewer.ImageViewer;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import q.rorbin.badgeview.Badge;

public class TasksAdapter extends RecyclerView.Adapter {

  /**
   * Starts as ALL so that a new adapter shows every task until setFilter is called.
   */
  protected TaskFilter filter = TaskFilter.ALL;
  protected String query;
  protected List<Task> tasks;
  /**
   * Null whenever neither the filter nor the query narrows the list; getTasks then falls back to
   * tasks.
   */
  protected List<Task> filteredTasks;
  protected Context context;
  protected Box<Photo> photoBox;
  protected Box<Video> videoBox;
  /**
   * Card width in pixels from the constructor; when it is 0 or less, the inflated layout keeps its
   * own width.
   */
  protected int itemWidth;

  protected TaskActionsListener taskActionsListener;

  /**
   * Looks for the first task with a matching id and a non-null places list, and drops every place
   * with placeId. It returns true if the task itself was removed, even when no place matched,
   * because its list was already empty. Otherwise it returns whether any place was removed. Only
   * removing the whole task rebuilds filteredTasks. This method never notifies the RecyclerView,
   * so the caller has to.
   */
  public boolean removePlace(String taskId, String placeId) {
    Iterator<Task> iterator = tasks.iterator();
    while (iterator.hasNext()) {
      Task task = iterator.next();
      if (task.id.equals(taskId) && task.places != null) {
        boolean removed = Iterables.removeIf(task.places, place -> place.id.equals(placeId));
        // The task stays while it has places left.
        if (task.places.isEmpty()) {
          iterator.remove();
          updateFilteredTasks();
          return true;
        }
        return removed;
      }
    }
    return false;
  }

  /**
   * Removes only the first task with this id and rebuilds the filtered list. As with removePlace,
   * the caller must notify the RecyclerView of the change.
   */
  public boolean removeTask(String taskId) {
    Iterator<Task> iterator = tasks.iterator();
    while (iterator.hasNext()) {
      Task task = iterator.next();
      if (task.id.equals(taskId)) {
        iterator.remove();
        updateFilteredTasks();
        return true;
      }
    }
    return false;
  }

  /**
   * Every position-based call reads through here, so item counts and bound positions always refer
   * to the same list.
   */
  public List<Task> getTasks() {
    return filteredTasks != null ? filteredTasks : tasks;
  }

  /**
   * Builds a fresh list rather than keeping the caller's, so later removals do not change the list
   * that was passed in. A null argument leaves the adapter with no tasks and returns before the
   * filtered list is rebuilt.
   */
  public void setTasks(List<Task> tasks) {
    this.tasks = new ArrayList<>();
    if (tasks == null) {
      notifyDataSetChanged();
      return;
    }

    for (Task task : tasks) {
      // Tasks that are not available to the user never enter the adapter, so filtering and
      // searching never see them.
      if (task.isUserAvailable()) {
        this.tasks.add(task);
      }
    }

    // Ascending order of priority, so the task with the smallest priority value is shown first.
    Collections.sort(this.tasks, (t1, t2) -> t1.priority.compareTo(t2.priority));

    updateFilteredTasks();
    notifyDataSetChanged();
  }

  public void setFilter(TaskFilter filter) {
    this.filter = filter;
    updateFilteredTasks();
    notifyDataSetChanged();
  }

  public TaskFilter getFilter() {
    return filter;
  }

  public void setQuery(String query) {
    this.query = query;
    updateFilteredTasks();
    notifyDataSetChanged();
  }

  /**
   * Must run after any change to tasks, filter or query, because filteredTasks is a separate list
   * that is not updated on its own.
   */
  protected void updateFilteredTasks() {
    if (filter == TaskFilter.ALL &&
        StringUtils.isEmpty(query)) {
      filteredTasks = null;
      return;
    }

    filteredTasks = new ArrayList<>();
    // A task must pass each check to be kept. For example, with filter URGENT and query "Shop", an
    // urgent task titled "Coffee shop" is kept because the match ignores case, while a task that
    // is not urgent is skipped. Filter values other than URGENT and ENDING skip nothing here.
    for (Task task : tasks) {
      if (filter == TaskFilter.URGENT &&
          !task.isUrgent()) {
        continue;
      }

      if (filter == TaskFilter.ENDING &&
          !task.isEnding()) {
        continue;
      }

      // The query is a substring match against the description, summary and title; one hit in any
      // of them keeps the task.
      if (StringUtils.isNotEmpty(query) &&
          !task.description.toLowerCase().contains(query.toLowerCase()) &&
          !task.summary.toLowerCase().contains(query.toLowerCase()) &&
          !task.title.toLowerCase().contains(query.toLowerCase())) {
        continue;
      }

      filteredTasks.add(task);
    }
  }

  public TasksAdapter(Context context, List<Task> tasks, Box<Photo> photoBox, Box<Video> videoBox,
      int width, TaskActionsListener taskActionsListener) {
    this.context = context;
    this.photoBox = photoBox;
    this.videoBox = videoBox;
    itemWidth = width;
    this.taskActionsListener = taskActionsListener;
    // Runs the same keeping and sorting as any later setTasks call, so the first display follows
    // the same rules.
    setTasks(tasks);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RelativeLayout layout =
        (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.task_item_view, parent, false);

    if (itemWidth > 0) {
      ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
      layoutParams.width = itemWidth;
      layout.setLayoutParams(layoutParams);
    }

    return new TaskViewHolder(layout);
  }

  /**
   * Prefers the template task's thumbnails and uses the task's own only when the template gives
   * none. When both are empty, the whole samples strip is hidden.
   */
  protected void renderSamples(TaskViewHolder holder, Task task) {
    List<String> imageUrls = new ArrayList<>();
    if (task.templateId != null) {
      Task template = Storage.shared().getTask(task.templateId);
      if (template != null) imageUrls.addAll(template.thumbnails());
    }
    if (imageUrls.size() == 0) imageUrls.addAll(task.thumbnails());

    if (imageUrls.size() == 0) {
      holder.samplesContainerView.setVisibility(View.GONE);
      return;
    } else {
      holder.samplesContainerView.setVisibility(View.VISIBLE);
    }

    // Turns 4dp and 54dp into pixels for the current screen density.
    float inset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
        context.getResources().getDisplayMetrics());
    float sampleItemWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54,
        context.getResources().getDisplayMetrics());

    TaskPhotoSamplesAdapter samplesAdapter = new TaskPhotoSamplesAdapter(context,
        imageUrls, (int) sampleItemWidth, (image, position, imageUrl) -> {
          GenericDraweeHierarchyBuilder builder =
              GenericDraweeHierarchyBuilder.newInstance(context.getResources())
                  .setProgressBarImage(R.drawable.ic_photo_camera_white_48dp, ScalingUtils.ScaleType.CENTER);
          new ImageViewer.Builder<>(context, imageUrls)
              .setCustomDraweeHierarchyBuilder(builder)
              .hideStatusBar(false)
              .setStartPosition(position)
              .show();
        });
    holder.samplesView.setAdapter(samplesAdapter);
    // Holders are reused, so the decoration is added only on the first bind. Later binds keep the
    // offsets computed from that first bind's values.
    if (holder.samplesView.getItemDecorationCount() == 0) {
      holder.samplesView.addItemDecoration(new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
          outRect.top = 0;
          outRect.right = 0;
          outRect.bottom = 0;
          // Spread five samples evenly across the item width
          if (parent.getChildLayoutPosition(view) != 0) {
            // For example, with itemWidth 1080 and a density of 3, the sample is 162px and the
            // inset is 12px. That gives 1080 - 810 - 72 = 198, and integer division by 4 makes
            // 49px before each sample after the first.
            outRect.left = (int) (itemWidth - 5 * sampleItemWidth - 6 * inset) / 4;
          }
        }
      });
    }
  }

  /**
   * A zero count hides any existing badge. A positive count creates the badge the first time, on
   * the submit button, and shows the number. A negative count also creates the badge, but then
   * clears and hides it.
   */
  protected void renderBadge(TaskViewHolder holder, int number) {
    if (number == 0) {
      if (holder.badgeView != null) {
        holder.badge.setBadgeNumber(0);
        holder.badgeView.hide(false);
      }
    } else {
      if (holder.badgeView == null) {
        // The badge view is built at most once per holder and kept in the holder for later binds.
        holder.badgeView = new BadgeView(context);
        holder.badge = holder.badgeView
            .bindTarget(holder.submitTask)
            .setShowShadow(false)
            .setBadgeBackgroundColor(context.getResources().getColor(R.color.primary))
            .setGravityOffset(-10, 3, true)
            .setBadgeGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
      }

      if (number > 0) {
        holder.badge.setBadgeNumber(number);
      } else {
        holder.badge.setBadgeNumber(0);
        holder.badge.hide(false);
      }
    }
  }

  /**
   * Counts photos stored on the device for this task that are neither uploading nor submitted. A
   * missing upload record or a null submitted flag still counts as pending.
   */
  protected int getAvailablePhotos(Task task) {
    int count = 0;
    List<Photo> photos = photoBox.query().equal(Photo_.taskId, task.id).build().find();
    for (Photo photo : photos) {
      Upload upload = photo.getUpload().getTarget();
      if (upload != null && upload.getStatus() == Upload.Status.IN_PROGRESS) continue;
      if (Boolean.TRUE.equals(photo.getIsSubmitted())) continue;

      count++;
    }

    return count;
  }

  /**
   * Same count as above, but only for photos whose placeId equals this place's id.
   */
  protected int getAvailablePhotos(Task task, Place place) {
    int count = 0;
    List<Photo> photos = photoBox.query().equal(Photo_.taskId, task.id).build().find();
    for (Photo photo : photos) {
      if (!place.id.equals(photo.getPlaceId())) continue;

      Upload upload = photo.getUpload().getTarget();
      if (upload != null && upload.getStatus() == Upload.Status.IN_PROGRESS) continue;
      if (Boolean.TRUE.equals(photo.getIsSubmitted())) continue;

      count++;
    }

    return count;
  }

  /**
   * Counts the task's videos in the same way, using the video upload status.
   */
  protected int getAvailableVideos(Task task) {
    int count = 0;
    List<Video> videos = videoBox.query().equal(Video_.taskId, task.id).build().find();
    for (Video video : videos) {
      VideoUpload upload = video.getUpload().getTarget();
      if (upload != null && upload.getStatus() == VideoUpload.Status.IN_PROGRESS) continue;
      if (Boolean.TRUE.equals(video.getIsSubmitted())) continue;

      count++;
    }

    return count;
  }

  /**
   * Each render method sets every shared view it relies on, because a recycled holder may still
   * show another task type. A photo card shows the camera button and a badge of pending photos.
   */
  protected void renderPhotoTask(TaskViewHolder holder, Task task) {
    holder.headerView.setVisibility(View.VISIBLE);
    holder.actionView.setVisibility(View.VISIBLE);
    holder.progressTitleView.setText(R.string.available_tasks);
    holder.progressTextView.setText(String.valueOf(task.userAvailableCount));
    holder.titleView.setText(task.title);
    holder.detailsView.setText(task.summary);
    holder.detailsView.setLines(3);
    holder.footerView.setVisibility(View.VISIBLE);

    IconicsDrawable camera =
        new IconicsDrawable(context, GoogleMaterial.Icon.gmd_photo_camera)
            .color(Color.GRAY)
            .sizeDp(36)
            .contourColor(Color.TRANSPARENT);
    holder.takePhoto.setImageDrawable(camera);

    // For example, price 2.5 and unit "photo" give "$2.50/photo"; %.2f follows the default
    // locale's decimal separator.
    holder.priceView.setText(String.format("$%.2f/%s", task.price, task.unit));
    holder.minimumCount.setText(String.format("%d %s(s)", task.imagesCount, task.unit));
    holder.expirationDateView.setText(task.expirationDateString());
    holder.urgentIndicator.setVisibility(Boolean.TRUE.equals(task.urgent) ? View.VISIBLE : View.GONE);
    holder.locationView.setVisibility(View.GONE);

    renderSamples(holder, task);
    renderBadge(holder, getAvailablePhotos(task));

    // The location button is enabled only when the task has a place with geometry; otherwise it
    // shows the disabled icon.
    if (task.place != null && task.place.geometry != null) {
      holder.findLocation.setEnabled(true);
      holder.findLocation.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_task_location));
    } else {
      holder.findLocation.setEnabled(false);
      holder.findLocation.setImageDrawable(context.getResources().getDrawable(
          R.drawable.ic_task_location_disabled));
    }

    holder.stackView.setVisibility(View.GONE);
  }

  /**
   * Like a photo card, but with the video icon, the video minimum count and a badge of pending
   * videos. The location button is always disabled here.
   */
  protected void renderVideoTask(TaskViewHolder holder, Task task) {
    holder.headerView.setVisibility(View.VISIBLE);
    holder.actionView.setVisibility(View.VISIBLE);
    holder.progressTitleView.setText(R.string.available_tasks);
    holder.progressTextView.setText(String.valueOf(task.userAvailableCount));
    holder.titleView.setText(task.title);
    holder.detailsView.setText(task.summary);
    holder.detailsView.setLines(3);
    holder.footerView.setVisibility(View.VISIBLE);

    IconicsDrawable videocam =
        new IconicsDrawable(context, GoogleMaterial.Icon.gmd_videocam)
            .color(Color.GRAY)
            .sizeDp(36)
            .contourColor(Color.TRANSPARENT);
    holder.takePhoto.setImageDrawable(videocam);

    holder.priceView.setText(String.format("$%.2f/%s", task.price, task.unit));
    holder.minimumCount.setText(String.format("%d %s(s)", task.videosCount, task.unit));
    holder.expirationDateView.setText(task.expirationDateString());
    holder.urgentIndicator.setVisibility(Boolean.TRUE.equals(task.urgent) ? View.VISIBLE : View.GONE);
    holder.locationView.setVisibility(View.GONE);

    renderSamples(holder, task);
    renderBadge(holder, getAvailableVideos(task));

    holder.findLocation.setEnabled(false);
    holder.findLocation.setImageDrawable(context.getResources().getDrawable(
        R.drawable.ic_task_location_disabled));
    holder.stackView.setVisibility(View.GONE);
  }

  /**
   * Place cards hide the action buttons and show how many places are still available. The badge is
   * cleared so a recycled holder does not keep an old count.
   */
  protected void renderPlacesTask(TaskViewHolder holder, Task task) {
    holder.headerView.setVisibility(View.VISIBLE);
    holder.actionView.setVisibility(View.GONE);
    holder.progressTitleView.setText(R.string.available_places);
    holder.progressTextView.setText(String.valueOf(task.availablePlacesCount()));
    holder.titleView.setText(task.title);
    holder.detailsView.setText(task.summary);
    holder.detailsView.setLines(3);
    holder.footerView.setVisibility(View.VISIBLE);

    holder.priceView.setText(String.format("$%.2f/%s", task.price, task.unit));
    holder.minimumCount.setText(String.format("%d %s(s)", task.imagesCount, task.unit));
    holder.expirationDateView.setText(task.expirationDateString());
    holder.urgentIndicator.setVisibility(Boolean.TRUE.equals(task.urgent) ? View.VISIBLE : View.GONE);
    holder.locationView.setVisibility(View.GONE);

    renderSamples(holder, task);
    renderBadge(holder, 0);
    holder.stackView.setVisibility(View.VISIBLE);
  }

  /**
   * A survey always counts as one available item, and its minimum shows the number of questions.
   * setLines(0) followed by setMaxLines(6) lets the summary use up to six lines instead of exactly
   * three.
   */
  protected void renderSurveyTask(TaskViewHolder holder, Task task) {
    holder.headerView.setVisibility(View.VISIBLE);
    holder.actionView.setVisibility(View.GONE);
    holder.progressTitleView.setText(R.string.available_surveys);
    holder.progressTextView.setText("1");
    holder.titleView.setText(task.title);
    holder.detailsView.setText(task.summary);
    holder.detailsView.setLines(0);
    holder.detailsView.setMaxLines(6);
    holder.footerView.setVisibility(View.VISIBLE);

    holder.priceView.setText(String.format("$%.2f/%s", task.price, task.unit));
    holder.minimumCount.setText(String.format("%d questions", task.questions.size()));
    holder.expirationDateView.setText(task.expirationDateString());
    holder.urgentIndicator.setVisibility(Boolean.TRUE.equals(task.urgent) ? View.VISIBLE : View.GONE);
    holder.locationView.setVisibility(View.GONE);

    renderSamples(holder, task);
    renderBadge(holder, 0);
    holder.stackView.setVisibility(View.GONE);
  }

  /**
   * Parent cards show the description instead of the summary and hide the footer, so price and
   * minimum count are left untouched. The progress value is the number of available subtasks.
   */
  protected void renderParentTask(TaskViewHolder holder, Task task) {
    holder.headerView.setVisibility(View.VISIBLE);
    holder.actionView.setVisibility(View.GONE);
    holder.progressTitleView.setText(context.getString(R.string.available_tasks));
    holder.progressTextView.setText(String.valueOf(task.availableSubtasksCount()));
    holder.titleView.setText(task.title);
    holder.detailsView.setText(task.description);
    holder.detailsView.setLines(0);
    holder.detailsView.setMaxLines(6);
    holder.footerView.setVisibility(View.GONE);

    holder.expirationDateView.setText(task.expirationDateString());
    holder.urgentIndicator.setVisibility(Boolean.TRUE.equals(task.urgent) ? View.VISIBLE : View.GONE);
    holder.locationView.setVisibility(View.GONE);

    renderSamples(holder, task);
    renderBadge(holder, 0);
    holder.stackView.setVisibility(View.VISIBLE);
  }

  /**
   * Same as a parent card, but labelled with available places.
   */
  protected void renderParentPlacesTask(TaskViewHolder holder, Task task) {
    holder.headerView.setVisibility(View.VISIBLE);
    holder.actionView.setVisibility(View.GONE);
    holder.progressTitleView.setText(context.getString(R.string.available_places));
    holder.progressTextView.setText(String.valueOf(task.availableSubtasksCount()));
    holder.titleView.setText(task.title);
    holder.detailsView.setText(task.description);
    holder.detailsView.setLines(0);
    holder.detailsView.setMaxLines(6);
    holder.footerView.setVisibility(View.GONE);

    holder.expirationDateView.setText(task.expirationDateString());
    holder.urgentIndicator.setVisibility(Boolean.TRUE.equals(task.urgent) ? View.VISIBLE : View.GONE);
    holder.locationView.setVisibility(View.GONE);

    renderSamples(holder, task);
    renderBadge(holder, 0);
    holder.stackView.setVisibility(View.VISIBLE);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
    // Reads from getTasks so the position means the same here as in getItemCount.
    Task task = getTasks().get(position);
    TaskViewHolder holder = (TaskViewHolder) genericHolder;

    // Types not listed here leave the holder's views as they were from the last bind.
    switch (task.type()) {
      case PHOTO_UPLOADING:
        renderPhotoTask(holder, task);
        break;

      case VIDEO:
        renderVideoTask(holder, task);
        break;

      case PLACES:
        renderPlacesTask(holder, task);
        break;

      case SURVEY:
        renderSurveyTask(holder, task);
        break;

      case PARENT:
        renderParentTask(holder, task);
        break;

      case PARENT_PLACES:
        renderParentPlacesTask(holder, task);
        break;
    }

    // The listeners are set again on every bind so that a recycled holder acts on the task it now
    // shows, not an earlier one.
    holder.takePhoto.setOnClickListener((btn) -> taskActionsListener.onTakePhoto(task));
    holder.submitTask.setOnClickListener((btn) -> taskActionsListener.onSubmitTask(task));
    holder.findLocation.setOnClickListener((btn) -> taskActionsListener.onFindLocation(task));
  }

  @Override
  public int getItemCount() {
    return getTasks().size();
  }

  /**
   * Looks up each view of the card once when the holder is created. badgeView and badge stay null
   * until renderBadge first needs them.
   */
  public static class TaskViewHolder extends RecyclerView.ViewHolder {
    public View headerView;
    public View urgentIndicator;
    public TextView progressTextView;
    public TextView progressTitleView;
    public TextView expirationDateView;
    public TextView titleView;
    public TextView detailsView;
    public TextView locationView;

    public BadgeView badgeView;
    public Badge badge;

    public View footerView;
    public TextView priceView;
    public TextView minimumCount;

    public RecyclerView samplesView;
    public View samplesContainerView;

    public View actionView;
    public ImageButton takePhoto;
    public ImageButton submitTask;
    public ImageButton findLocation;

    public View stackView;

    TaskViewHolder(View v) {
      super(v);
      headerView = v.findViewById(R.id.header_view);
      urgentIndicator = v.findViewById(R.id.urgent_indicator);
      progressTextView = (TextView) v.findViewById(R.id.progress_value);
      progressTitleView = (TextView) v.findViewById(R.id.progress_title);
      expirationDateView = (TextView) v.findViewById(R.id.expiration_date);
      titleView = (TextView) v.findViewById(R.id.title);
      detailsView = (TextView) v.findViewById(R.id.details);
      locationView = (TextView) v.findViewById(R.id.location);
      footerView = v.findViewById(R.id.footer_view);
      priceView = (TextView) v.findViewById(R.id.price);
      minimumCount = (TextView) v.findViewById(R.id.min_count_value);
      samplesView = (RecyclerView) v.findViewById(R.id.samples);
      samplesContainerView = v.findViewById(R.id.samples_container);
      actionView = v.findViewById(R.id.action_view);
      takePhoto = (ImageButton) v.findViewById(R.id.take_photo);
      submitTask = (ImageButton) v.findViewById(R.id.submit_task);
      findLocation = (ImageButton) v.findViewById(R.id.find_location);
      stackView = v.findViewById(R.id.stack);
    }
  }

}
