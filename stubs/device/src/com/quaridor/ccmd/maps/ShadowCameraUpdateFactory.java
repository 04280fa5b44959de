/*
 * Each factory call records its target, zoom or bounds in a weak map that ShadowGoogleMap reads
 * back in moveCamera, instead of building a Play services camera update.
 */
package com.quaridor.ccmd.maps;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Stand-in: camera updates as plain moves that the stand-in map applies. */
@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {
    /** A camera move: a target and zoom, or bounds to fit with padding. */
    static final class Move {
        final LatLng target;
        final float zoom;
        final LatLngBounds bounds;
        final int padding;

        Move(LatLng target, float zoom, LatLngBounds bounds, int padding) {
            this.target = target;
            this.zoom = zoom;
            this.bounds = bounds;
            this.padding = padding;
        }
    }

    static final Map<CameraUpdate, Move> moves = new WeakHashMap<>();

    private static CameraUpdate update(Move move) {
        CameraUpdate u = ReflectionHelpers.callConstructor(CameraUpdate.class,
                ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(move)));
        synchronized (moves) {
            moves.put(u, move);
        }
        return u;
    }

    static Move moveOf(CameraUpdate u) {
        synchronized (moves) {
            return moves.get(u);
        }
    }

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return update(new Move(target, zoom, null, 0));
    }

    @Implementation
    protected static CameraUpdate newLatLng(LatLng target) {
        // A NaN zoom tells ShadowGoogleMap.apply to keep the current zoom.
        return update(new Move(target, Float.NaN, null, 0));
    }

    @Implementation
    protected static CameraUpdate zoomTo(float zoom) {
        return update(new Move(null, zoom, null, 0));
    }

    @Implementation
    protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return update(new Move(null, Float.NaN, bounds, padding));
    }
}
