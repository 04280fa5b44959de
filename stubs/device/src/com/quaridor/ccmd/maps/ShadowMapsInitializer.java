package com.quaridor.ccmd.maps;

import android.content.Context;

import com.google.android.gms.maps.MapsInitializer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in: the map library needs no Play services app here (0 = ConnectionResult.SUCCESS). */
@Implements(MapsInitializer.class)
public class ShadowMapsInitializer {
    @Implementation
    protected static int initialize(Context context) {
        return 0;
    }
}
