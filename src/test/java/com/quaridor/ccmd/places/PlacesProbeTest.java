package com.quaridor.ccmd.places;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.ui.CcmdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {DeviceStandIns.PlayServices.class, DeviceStandIns.ApiClientBuilder.class,
        DeviceStandIns.FusedLocationApi.class, DeviceStandIns.FusedLocationClient.class, DeviceStandIns.ZipGeocoder.class})
public class PlacesProbeTest {
    @Test
    public void probe() throws Exception {
        Places.grantLocation();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(33.7490);
        here.setLongitude(-84.3880);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Places.app().getSystemService(android.content.Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        CcmdActivity a = Places.signedIn();
        System.out.println("PROBE sys0 " + Places.value("SystemData.locationPermissionStatus"));
        Places.open(a, "Your location");
        Places.click(a, "Allow location");
        System.out.println("PROBE perm " + shadowOf(a).getLastRequestedPermission() + " " + Places.value("SystemData.locationPermissionStatus"));
        a.onBackPressed();
        Places.idle(300);
        Places.click(a, "Stores near me");
        for (int i = 0; i < 30; i++) { Places.idle(100); }
        System.out.println("PROBE loc " + Places.data("CurrentLocation") + " locations " + Places.data("LocationsData"));
        app.core.JsonData action = new app.core.JsonData("{\"cmd\":\"GetLocations\"}");
        try {
            new com.quaridor.ccmd.ui.ActionRunner(null, action, null, null).execute(null);
        } catch (Throwable t) { t.printStackTrace(System.out); }
        for (int i = 0; i < 30; i++) { Places.idle(100); }
        System.out.println("PROBE locations2 " + Places.data("LocationsData"));
        System.out.println("PROBE req " + AppStart.backend().requests);
    }
}
