/*
 * Camera, markers and listeners live in plain fields and change at once; tests play user gestures
 * through drag, tapMarker and tapMap, while camera moves made by code post their idle callback to
 * the view.
 */
package com.quaridor.ccmd.maps;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in map: a Web-Mercator camera (target, zoom) over the view's size, markers, the listeners
 * the library calls (camera move start and idle, map and marker taps, map loaded), and the
 * visible region. Camera moves made by code start with REASON_DEVELOPER_ANIMATION; drag() and
 * tap...() play the user's gestures.
 */
@Implements(GoogleMap.class)
public class ShadowGoogleMap {
    private View view;
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    final List<Marker> markers = new ArrayList<>();
    private boolean myLocation;
    private boolean loaded;
    private GoogleMap.OnMapLoadedCallback loadedCallback;
    private GoogleMap.OnCameraMoveStartedListener moveStarted;
    private GoogleMap.OnCameraIdleListener idle;
    private GoogleMap.OnMapClickListener mapClick;
    private GoogleMap.OnMarkerClickListener markerClick;
    private UiSettings uiSettings;

    void attach(View mapView) {
        view = mapView;
    }

    // ---- the library's calls ----

    @Implementation
    protected UiSettings getUiSettings() {
        if (uiSettings == null) {
            // The delegate's getters return false and its setters do nothing, so these UiSettings
            // keep no settings, unlike the library's.
            uiSettings = ReflectionHelpers.callConstructor(UiSettings.class,
                    ClassParameter.from(IUiSettingsDelegate.class, Stand.delegate(IUiSettingsDelegate.class)));
        }
        return uiSettings;
    }

    @Implementation
    protected Projection getProjection() {
        // Only getVisibleRegion is answered; toScreenLocation and the other projection calls get
        // null.
        IProjectionDelegate region = (IProjectionDelegate) Proxy.newProxyInstance(IProjectionDelegate.class.getClassLoader(),
                new Class<?>[] {IProjectionDelegate.class},
                (proxy, method, args) -> method.getName().equals("getVisibleRegion") ? visibleRegion() : null);
        return ReflectionHelpers.callConstructor(Projection.class, ClassParameter.from(IProjectionDelegate.class, region));
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        // Tilt and bearing are always 0.
        return new CameraPosition(target, zoom, 0, 0);
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        if (moveStarted != null) {
            moveStarted.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        apply(ShadowCameraUpdateFactory.moveOf(update));
        postIdle();
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        // Moves at once with no animation, unlike the library.
        moveCamera(update);
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = newMarker();
        ShadowMarker m = Shadow.extract(marker);
        m.map = this;
        m.position = options.getPosition();
        m.icon = options.getIcon();
        m.visible = options.isVisible();
        markers.add(marker);
        return marker;
    }

    @Implementation
    protected void clear() {
        markers.clear();
    }

    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag; no location permission is checked.
        myLocation = enabled;
    }

    @Implementation
    protected boolean isMyLocationEnabled() {
        return myLocation;
    }

    /** Called once the map has been laid out (at once when it already was). */
    @Implementation
    protected void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (callback == null) {
            return;
        }
        // Loaded only means that the view has a width; no tiles are drawn.
        if (view.getWidth() > 0) {
            loaded = true;
            view.post(this::fireLoaded);
        } else {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (view.getWidth() > 0) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        loaded = true;
                        fireLoaded();
                    }
                }
            });
        }
    }

    private void fireLoaded() {
        if (loadedCallback != null) {
            loadedCallback.onMapLoaded();
        }
    }

    @Implementation
    protected void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener l) {
        moveStarted = l;
    }

    @Implementation
    protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener l) {
        idle = l;
    }

    @Implementation
    protected void setOnMapClickListener(GoogleMap.OnMapClickListener l) {
        mapClick = l;
    }

    @Implementation
    protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener l) {
        markerClick = l;
    }

    // ---- what a test (or a user) does ----

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The user drags (and zooms) the map to target: move start (gesture), new camera, idle. */
    public void drag(LatLng to, float toZoom) {
        if (moveStarted != null) {
            moveStarted.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        }
        // Unlike moveCamera, which posts idle, this calls idle at once.
        target = to;
        zoom = toZoom;
        if (idle != null) {
            idle.onCameraIdle();
        }
    }

    /** The user taps a marker; without a listener that takes the tap, the camera centres on it. */
    public void tapMarker(Marker marker) {
        if (markerClick == null || !markerClick.onMarkerClick(marker)) {
            // Centres the camera without calling the move-start or idle listeners.
            target = marker.getPosition();
        }
    }

    public void tapMap(LatLng at) {
        if (mapClick != null) {
            mapClick.onMapClick(at);
        }
    }

    // ---- camera maths (Web Mercator, 256 dp tiles) ----

    private double worldPx() {
        return 256 * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density;
    }

    private static double mercY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double latOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private void apply(ShadowCameraUpdateFactory.Move move) {
        if (move == null) {
            return;
        }
        if (move.bounds != null) {
            int w = view.getWidth() - 2 * move.padding;
            int h = view.getHeight() - 2 * move.padding;
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            LatLngBounds b = move.bounds;
            double dx = (b.northeast.longitude - b.southwest.longitude) / 360;
            double dy = mercY(b.southwest.latitude) - mercY(b.northeast.latitude);
            double density = view.getResources().getDisplayMetrics().density;
            double fitX = dx <= 0 ? 21 : Math.log(Math.max(w, 1) / (256 * density * dx)) / Math.log(2);
            double fitY = dy <= 0 ? 21 : Math.log(Math.max(h, 1) / (256 * density * dy)) / Math.log(2);
            zoom = (float) Math.max(2, Math.min(21, Math.min(fitX, fitY)));
            target = new LatLng(latOf((mercY(b.southwest.latitude) + mercY(b.northeast.latitude)) / 2),
                    (b.southwest.longitude + b.northeast.longitude) / 2);
            return;
        }
        if (move.target != null) {
            target = move.target;
        }
        if (!Float.isNaN(move.zoom)) {
            zoom = move.zoom;
        }
    }

    private void postIdle() {
        if (idle != null) {
            view.post(() -> idle.onCameraIdle());
        }
    }

    VisibleRegion visibleRegion() {
        double world = worldPx();
        double halfW = view.getWidth() / world / 2;
        double halfH = view.getHeight() / world / 2;
        double cy = mercY(target.latitude);
        double north = latOf(cy - halfH);
        double south = latOf(cy + halfH);
        double west = target.longitude - halfW * 360;
        double east = target.longitude + halfW * 360;
        LatLng nearLeft = new LatLng(south, west);
        LatLng nearRight = new LatLng(south, east);
        LatLng farLeft = new LatLng(north, west);
        LatLng farRight = new LatLng(north, east);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    /** A marker over an empty delegate (the library's marker delegate type, taken from its constructor). */
    private static Marker newMarker() {
        try {
            for (java.lang.reflect.Constructor<?> c : Marker.class.getDeclaredConstructors()) {
                if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInterface()) {
                    c.setAccessible(true);
                    return (Marker) c.newInstance(Stand.delegate(c.getParameterTypes()[0]));
                }
            }
            throw new IllegalStateException("no marker constructor");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
