/*
 * State lives in fields here; Marker calls without an @Implementation here go to an empty Stand
 * delegate and have no effect.
 */
package com.quaridor.ccmd.maps;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Stand-in marker: position, icon, tag and visibility kept here; removal tells its map. */
@Implements(Marker.class)
public class ShadowMarker {
    @RealObject
    Marker real;
    LatLng position;
    BitmapDescriptor icon;
    Object tag;
    boolean visible = true;
    ShadowGoogleMap map;

    @Implementation
    protected LatLng getPosition() {
        return position;
    }

    @Implementation
    protected void setPosition(LatLng p) {
        position = p;
    }

    @Implementation
    protected void setIcon(BitmapDescriptor d) {
        icon = d;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    @Implementation
    protected void setTag(Object t) {
        tag = t;
    }

    @Implementation
    protected Object getTag() {
        return tag;
    }

    @Implementation
    protected void setVisible(boolean v) {
        visible = v;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    @Implementation
    protected void remove() {
        if (map != null) {
            map.markers.remove(real);
        }
    }

    @Implementation
    protected String getId() {
        return "m" + System.identityHashCode(this);
    }
}
