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
        DeviceStandIns.FusedLocationApi.class, DeviceStandIns.FusedLocationClient.class, DeviceStandIns.ZipGeocoder.class,
        DeviceStandIns.CameraDevice.class, DeviceStandIns.ZxingBarcodeDetector.class})
public class PlacesProbeTest {
    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        CcmdActivity a = Places.signedIn();
        System.out.println("PROBE signed in " + Places.data("UserData"));
        Places.grantLocation();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(33.7490);
        here.setLongitude(-84.3880);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Places.app().getSystemService(android.content.Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Places.open(a, "Your location");
        Places.click(a, "Allow location");
        for (int i = 0; i < 20; i++) { Places.idle(100); }
        System.out.println("PROBE perms " + Places.data("SystemData") + " loc " + Places.data("CurrentLocation"));
        Places.click(a, "Update location");
        for (int i = 0; i < 40; i++) { Places.idle(100); }
        System.out.println("PROBE loc " + Places.data("CurrentLocation"));
        a.onBackPressed(); AppStart.settle();
        Places.click(a, "Stores near me");
        for (int i = 0; i < 60; i++) { Places.idle(100); }
        System.out.println("PROBE locations " + Places.data("LocationsData"));
        app.core.ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(a, "GETLOCATIONS", new app.core.JsonData());
        for (int i = 0; i < 30; i++) { Places.idle(100); }
        System.out.println("PROBE locations2 " + Places.data("LocationsData"));
        System.out.println("PROBE texts " + com.quaridor.ccmd.StartTest.texts(a.getWindow().getDecorView()));
        System.out.println("PROBE req " + AppStart.backend().requests);
    }
}
