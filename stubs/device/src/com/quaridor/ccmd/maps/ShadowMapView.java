package com.quaridor.ccmd.maps;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for the map view of play-services-maps, whose rendering lives in the Google Play
 * services app that Robolectric lacks: the view is a plain frame, and getMapAsync hands out one
 * stand-in map (see ShadowGoogleMap) once the view has been created.
 */
@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {
    @RealObject
    private MapView view;
    private GoogleMap map;
    private boolean created;

    /** The view's map (null before onCreate). */
    public GoogleMap getMap() {
        return map;
    }

    @Implementation
    protected void onCreate(Bundle state) {
        if (map == null) {
            map = new GoogleMap(Stand.delegate(IGoogleMapDelegate.class));
            ((ShadowGoogleMap) Shadow.extract(map)).attach(view);
        }
        created = true;
    }

    /** Delivers the map on the main thread, as the library does, once the view is created. */
    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        view.post(() -> {
            if (created) {
                callback.onMapReady(map);
            }
        });
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void onStart() {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onStop() {
    }

    @Implementation
    protected void onDestroy() {
        created = false;
    }

    @Implementation
    protected void onLowMemory() {
    }

    @Implementation
    protected void onSaveInstanceState(Bundle state) {
    }
}
