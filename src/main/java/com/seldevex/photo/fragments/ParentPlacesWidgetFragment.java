/*
 * Shows one task's places as a horizontal, card-snapping carousel with the task title and a
 * "current/total" counter. The position field is the selected card index shared by the scroll
 * listener, the counter and getSelected/setSelected. When a scroll settles on a different card,
 * the listener set through setListener receives that place, so the listener must be set before the
 * user scrolls. A tap opens ParentPlacesTaskActivity with the ids of that place's tasks. If no
 * task is found for the "taskId" argument, no list or adapter is built, and refreshData and
 * removePlace then do nothing.
 */
package com.seldevex.photo.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.seldevex.photo.ParentPlacesTaskActivity;
import com.seldevex.photo.R;
import com.seldevex.photo.adapters.ParentPlacesWidgetAdapter;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;
import com.seldevex.photo.utils.ItemClickSupport;

import java.util.ArrayList;

public class ParentPlacesWidgetFragment extends Fragment {
    RecyclerView recyclerView;
    ParentPlacesWidgetAdapter adapter;
    TextView titleView;
    TextView counterView;
    /**
     * Index of the selected card, starting at the first place; scrolling back to it fires no
     * callback.
     */
    int position = 0;
    Task task;
    PlacesWidgetFragmentListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String taskId = getArguments().getString("taskId");

        // Read in onCreate so onResume can show the title; onActivityCreated looks the same id up
        // again for the list.
        task = Storage.shared().getTask(taskId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parent_places_widget, container, false);

        titleView = view.findViewById(R.id.title);
        counterView = view.findViewById(R.id.counter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (task != null)
            titleView.setText(task.title);
        refreshData();
    }

    public void setListener(PlacesWidgetFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String taskId = getArguments().getString("taskId");

        Task task = Storage.shared().getTask(taskId);

        if (task == null)
            return;

        recyclerView = getView().findViewById(R.id.places);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        final float inset = getResources().getDisplayMetrics().density * 8;

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = 0;
                outRect.right = 0;
                outRect.bottom = 0;

                // Only the ends get insets: the first card gets a left inset and the last a right
                // inset. A single card gets only the left inset.
                if( parent.getChildLayoutPosition(view) == 0 ) {
                    outRect.left = (int) inset;
                } else if( parent.getChildLayoutPosition(view) == parent.getAdapter().getItemCount() - 1 ) {
                    outRect.left = 0;
                    outRect.right = (int) inset;
                }
            }
        });

        int windowWidth = metrics.widthPixels;

        adapter = new ParentPlacesWidgetAdapter(getActivity(), task, (int) (windowWidth - inset * 2));

        recyclerView.setAdapter(adapter);

        // Sends the tapped place and the ids of its tasks, as the adapter lists them, so the next
        // screen shows just that place's tasks.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, idx, view) -> {
            Intent intent = new Intent(getActivity(), ParentPlacesTaskActivity.class);

            intent.putExtra("taskId", task.id);

            intent.putExtra("placeId", adapter.getPlace(idx).id);

            ArrayList<String> ids = new ArrayList<>();

            for (Task placeTask : adapter.getTasks(adapter.getPlace(idx).id)) {
                ids.add(placeTask.id);
            }

            intent.putStringArrayListExtra("taskIds", ids);

            startActivity(intent);

            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Reacts only once scrolling has stopped. It prefers the first fully visible card
                // and falls back to the first partly visible one. No card or an unchanged index
                // means no update.
                if( newState == RecyclerView.SCROLL_STATE_IDLE ) {
                    int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

                    if( pos == RecyclerView.NO_POSITION ) {
                        pos = layoutManager.findFirstVisibleItemPosition();
                    }

                    if( pos == RecyclerView.NO_POSITION )
                        return;

                    if( pos == position )
                        return;

                    position = pos;
                    showCounter();

                    Place place = adapter.getPlace(position);

                    listener.onPlaceSelected(place);
                }
            }
        });
        // Snaps the list so a settled scroll rests on one card, which keeps the chosen index
        // stable.
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Without a task the list was never set up, so there is nothing to scroll.
        if (!hidden && recyclerView != null) {
            // Waits for the next layout pass so the list has a size before scrolling back to the
            // remembered card. The listener removes itself so this runs once per showing.
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();

            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recyclerView.getLayoutManager().scrollToPosition(position);
                    // The jump is followed by a one-pixel smooth scroll, which settles into the
                    // idle state so the snap helper aligns the card.
                    recyclerView.smoothScrollBy(1, 0);

                    observer.removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Requires a built adapter; returns the place at the remembered index.
     */
    public Place getSelected() {
        return adapter.getPlace(position);
    }

    public void setSelected(Place place) {
        // Linear search by id: pos ends at the match, or at the list size when absent. For places
        // [a, b, c], selecting c gives pos 2 and the counter "3/3".
        int pos = 0;

        for (Place candidate : adapter.getPlaces()) {
            if (candidate.id.equals(place.id))
                break;

            pos++;
        }

        // Ignores unknown places and the current one. The listener is not called, so an outside
        // selection does not echo back.
        if (position != pos && pos != adapter.getPlaces().size()) {
            position = pos;
            showCounter();

            recyclerView.getLayoutManager().scrollToPosition(position);
            recyclerView.smoothScrollBy(1, 0);
        }
    }

    public void reloadData() {

    }

    public void refreshData() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            showCounter();
        }
    }

    public void removePlace(String taskId, String placeId) {
        if (adapter != null) {
            // Only the adapter's list changes; the counter is recomputed from it, and position is
            // kept as is.
            adapter.removePlace(placeId);
            adapter.notifyDataSetChanged();
            showCounter();
        }
    }

    /** The selected card's place in the list, 1-based, e.g. "2/5". */
    private void showCounter() {
        counterView.setText(String.format("%d/%d", position + 1, adapter.getPlaces().size()));
    }

    /**
     * Implemented by the host to follow the card the user scrolls to.
     */
    public interface PlacesWidgetFragmentListener {
        void onPlaceSelected(Place place);
    }
}
