/*
 * Base for the places screens. onCreate loads the task from Storage and gets the fine-location
 * permission. locate makes sure LocationStorage holds a location, and only then does showPager
 * build a two-page pager; the subclass chooses which page holds the map. The map fragment is kept
 * when the adapter creates it and is refreshed once it has a laid-out width. Between onStart and
 * onStop, PlaceRemovedEvent removes a place from the map and TaskRemovedEvent closes the screen.
 */
package com.seldevex.photo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.seldevex.photo.events.PlaceRemovedEvent;
import com.seldevex.photo.events.TaskRemovedEvent;
import com.seldevex.photo.fragments.TaskDescriptionFragment;
import com.seldevex.photo.network.beans.Place;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.storage.Storage;
import com.seldevex.photo.utils.LocationStorage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A task's places on a map, on one page of a pager, beside its description. The map fragments read
 * the device's location at once and show it, so the pager is built only once the location
 * permission is granted and a location is known.
 */
public abstract class PlacesPagerActivity extends BaseActivity {

    /**
     * Tells this activity's permission answer apart from any other in onRequestPermissionsResult.
     */
    private static final int LOCATION_REQUEST = 100;

    /**
     * Non-null after onCreate gets past its check; the event handlers and subclasses read it
     * without checking.
     */
    protected Task task;
    /**
     * Null until the adapter creates the map page. Each later getItem for that page replaces it.
     */
    private Fragment mapFragment;

    /** A new map fragment for the task. */
    protected abstract Fragment createMap();

    /** The pager page of the map; the description takes the other one. */
    protected abstract int mapPage();

    /**
     * Called once, after the map's view has a width.
     */
    protected abstract void refreshMap(Fragment map);

    /**
     * Receives the task named by the event, which may be a subtask of this screen's task.
     */
    protected abstract void removePlace(Fragment map, Task task, Place place);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places_map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        task = Storage.shared().getTask(getIntent().getStringExtra("taskId"));
        // An unknown or missing "taskId" closes the screen before anything reads task.
        if (task == null) {
            finish();
            return;
        }
        ((TextView) toolbar.findViewById(R.id.title)).setText(task.title);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locate();
        } else {
            // The answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != LOCATION_REQUEST) return;
        // An empty result, as when the request is cancelled, counts as a denial, and the screen
        // closes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locate();
        } else {
            finish();
        }
    }

    private void locate() {
        // A location already in LocationStorage is used as is, so only the first places screen
        // waits for a fix.
        if (LocationStorage.getLocation() == null) {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Only the GPS provider is asked, first for its last fix.
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                // With no last fix, the pager waits for one fresh GPS fix; the callback runs on
                // the main looper, so it can build views.
                manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, location -> {
                    LocationStorage.setLocation(location);
                    showPager();
                }, Looper.getMainLooper());
                return;
            }
            LocationStorage.setLocation(last);
        }
        showPager();
    }

    private void showPager() {
        // The id is copied so the adapter does not read the field when it creates pages later.
        String taskId = task.id;
        ViewPager viewPager = findViewById(R.id.view_pager);
        // Only the page on screen is resumed; the other page is created but held at a lower state.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putString("taskId", taskId);
                // Both pages get the same "taskId" argument.
                Fragment fragment = position == mapPage() ? createMap() : new TaskDescriptionFragment();
                fragment.setArguments(args);
                if (position == mapPage()) mapFragment = fragment;
                return fragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles are upper-cased for the tabs.
                return getString(position == mapPage() ? R.string.map : R.string.description).toUpperCase();
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
        // The pager opens on the map, whichever position the subclass gives it.
        viewPager.setCurrentItem(mapPage());
        // the pager makes its pages at its next layout, and the map is handed over once laid out
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Keeps waiting while the map page is missing, has no view, or has zero width.
                if (mapFragment == null || mapFragment.getView() == null || mapFragment.getView().getWidth() == 0) return;
                // Removed on the first pass that finds a width, so the refresh happens only once.
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Posted so the refresh runs after the current layout pass ends.
                viewPager.post(() -> refreshMap(mapFragment));
            }
        });
    }

    protected Fragment mapFragment() {
        return mapFragment;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PlaceRemovedEvent event) {
        Task placeTask = event.getTask();
        // An event for this task, or for a subtask whose parentId is this task, reaches the map.
        // Events arriving before the map page exists are dropped.
        if (mapFragment != null && (task.id.equals(placeTask.id) || task.id.equals(placeTask.parentId))) {
            removePlace(mapFragment, placeTask, event.getPlace());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TaskRemovedEvent event) {
        // Closes the screen when its own task is removed.
        if (event.getTask().id.equals(task.id)) finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so events sent while stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
