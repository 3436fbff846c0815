/*
 * Stand-in for the Google Maps SDK (a renderer, not served): a map's camera, markers and listeners,
 * shown by a plain MapSurface view. The map is handed over once its view has a size. The camera moves
 * at once; an animation's callback hears of its end after the caller's code has run, unless a newer
 * camera move cancels it first, as with the SDK. So does the camera-idle listener. A tap near a
 * marker reaches the marker-click listener, elsewhere the map-click listener.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.Owner {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<OnMapReadyCallback> readyCallbacks = new ArrayList<>();
    private CancelableCallback animation;
    private Runnable animationEnd;
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int width;
    private int height;
    private View surface;

    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMyLocationChangeListener myLocationChangeListener;
    private Location myLocation;
    private LocationListener locationListener;

    GoogleMap(Context context) {
        this.context = context.getApplicationContext();
    }

    // ---- the view that shows the map ----------------------------------------------------------

    void attach(View surface) {
        this.surface = surface;
    }

    void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        deliverReady();
        deliverLoaded();
        invalidate();
    }

    /** Hands the map to the callback once its view has been laid out, as the SDK does. */
    void whenReady(OnMapReadyCallback callback) {
        readyCallbacks.add(callback);
        deliverReady();
    }

    private void deliverReady() {
        if (width == 0 || height == 0) return;
        for (OnMapReadyCallback callback : readyCallbacks) main.post(() -> callback.onMapReady(this));
        readyCallbacks.clear();
    }

    List<Marker> visibleMarkers() {
        List<Marker> out = new ArrayList<>();
        for (Marker m : markers) if (m.isVisible()) out.add(m);
        return out;
    }

    /** A tap at x, y of the view: the nearest marker within reach, else the map. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        float reach = 24 * density();
        Marker hit = null;
        double best = reach * reach;
        for (Marker m : visibleMarkers()) {
            android.graphics.Point p = projection.toScreenLocation(m.getPosition());
            double d = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
            if (d <= best) {
                best = d;
                hit = m;
            }
        }
        if (hit != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
                hit.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new android.graphics.Point((int) x, (int) y)));
        }
    }

    private float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    private void invalidate() {
        if (surface != null) surface.postInvalidate();
    }

    // ---- camera ------------------------------------------------------------------------------

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera.target, camera.zoom, density(), width, height, padding.clone());
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.change.apply(this);
        cancelAnimation();
        invalidate();
        main.post(() -> {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    /**
     * Jumps to the new camera at once; the SDK animates the move, while here only the idle
     * listener is posted afterwards.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * durationMs is ignored: the camera jumps at once and onFinish is posted to the main thread,
     * whereas the SDK finishes only after the animation's duration.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback == null) return;
        animation = callback;
        animationEnd = () -> {
            animation = null;
            callback.onFinish();
        };
        main.post(animationEnd);
    }

    /** A new camera move stops the animation still running: its callback hears onCancel. */
    private void cancelAnimation() {
        if (animation == null) return;
        CancelableCallback cancelled = animation;
        main.removeCallbacks(animationEnd);
        animation = null;
        cancelled.onCancel();
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /** The camera that shows the bounds with padding pixels around them. */
    CameraPosition fit(LatLngBounds bounds, int margin) {
        int w = width - padding[0] - padding[2] - 2 * margin;
        int h = height - padding[1] - padding[3] - 2 * margin;
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        Projection unit = new Projection(bounds.getCenter(), 0, density(), width, height, padding.clone());
        double spanX = Math.abs(unit.x(bounds.northeast.longitude) - unit.x(bounds.southwest.longitude));
        double spanY = Math.abs(unit.y(bounds.northeast.latitude) - unit.y(bounds.southwest.latitude));
        double zoom = 21;
        if (spanX > 0) zoom = Math.min(zoom, Math.log(Math.max(w, 1) / spanX) / Math.log(2));
        if (spanY > 0) zoom = Math.min(zoom, Math.log(Math.max(h, 1) / spanY) / Math.log(2));
        LatLng center = unit.fromScreenLocation(new android.graphics.Point(
                (int) Math.round((unit.toScreenLocation(bounds.southwest).x + unit.toScreenLocation(bounds.northeast).x) / 2.0),
                (int) Math.round((unit.toScreenLocation(bounds.southwest).y + unit.toScreenLocation(bounds.northeast).y) / 2.0)));
        return new CameraPosition(center, (float) Math.max(2, zoom));
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        invalidate();
    }

    // ---- markers -----------------------------------------------------------------------------

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        invalidate();
    }

    @Override
    public void onMarkerChanged(Marker marker) {
        invalidate();
    }

    @Override
    public void onMarkerRemoved(Marker marker) {
        markers.remove(marker);
        invalidate();
    }

    // ---- listeners ---------------------------------------------------------------------------

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /**
     * Does nothing in this stub, so info-window clicks never reach the listener; the SDK calls it
     * when a shown info window is tapped.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    /**
     * Ignored here, and markers cannot be dragged, so none of the drag callbacks run; the SDK
     * calls them while a draggable marker is long-pressed and moved.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    /**
     * The adapter is dropped: MapSurface draws only a shown marker's title, where the SDK asks the
     * adapter for the info window's view.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    /** Called once the map has a size to show itself in. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        deliverLoaded();
    }

    private void deliverLoaded() {
        if (mapLoadedCallback == null || width == 0 || height == 0) return;
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        main.post(callback::onMapLoaded);
    }

    // ---- my location -------------------------------------------------------------------------

    /** Follows the device's location; like the SDK, it needs the fine location permission. */
    @SuppressLint("MissingPermission")
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationListener != null) {
            manager.removeUpdates(locationListener);
            locationListener = null;
        }
        // Only the location is tracked; MapSurface draws no my-location dot, which the SDK shows
        // on the map when this is enabled.
        if (!enabled) return;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION");
        }
        myLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        locationListener = location -> {
            myLocation = location;
            if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
        };
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
    }

    public Location getMyLocation() {
        return myLocation;
    }

    /** The plain map shows no my-location button, so this listener is never called. */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }
}
