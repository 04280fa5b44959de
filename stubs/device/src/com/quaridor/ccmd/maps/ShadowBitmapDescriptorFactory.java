/*
 * Needs no Play services: fromBitmap keeps each bitmap in a weak map for bitmapOf, and
 * defaultMarker's descriptor has no bitmap.
 */
package com.quaridor.ccmd.maps;

import android.graphics.Bitmap;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in: marker icons keep their bitmap (null for the default marker). */
@Implements(BitmapDescriptorFactory.class)
public class ShadowBitmapDescriptorFactory {
    static final Map<BitmapDescriptor, Bitmap> bitmaps = new WeakHashMap<>();

    /** The bitmap of an icon made by fromBitmap. */
    public static Bitmap bitmapOf(BitmapDescriptor icon) {
        synchronized (bitmaps) {
            return icon == null ? null : bitmaps.get(icon);
        }
    }

    @Implementation
    protected static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        BitmapDescriptor d = new BitmapDescriptor(ObjectWrapper.wrap(bitmap));
        synchronized (bitmaps) {
            bitmaps.put(d, bitmap);
        }
        return d;
    }

    @Implementation
    protected static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(ObjectWrapper.wrap("default"));
    }
}
