/*
 * The device location is tested end to end: the permission request and its three outcomes, the
 * last known GPS fix and whether it is fresh enough, the prompt when location services are off,
 * and the fallback to the member's zip code. Position, permission status and coordinates are read
 * from the DataStore, and the latitude is also read from the page's labels. answerPermission plays
 * the system's side of the request 101 that the "Allow location" tap makes.
 */
package com.quaridor.ccmd.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.quaridor.ccmd.ui.CcmdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The device location: permission, the fused fix and its freshness, the settings prompt, the zip-code fallback, UPDATELOCATION. */
@RunWith(RobolectricTestRunner.class)
public class PlacesLocationTest {
    /**
     * The one permission the app asks for; it must be the first entry of the request.
     */
    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /** Opens "Your location", taps "Allow location" and answers the permission request 101. */
    static CcmdActivity answerPermission(int result) throws Exception {
        CcmdActivity a = Places.signedIn();
        Places.open(a, "Your location");
        Places.click(a, "Allow location");
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(FINE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a).getNextStartedActivity(); // the system's permission dialog
        // The grant is recorded on the shadow application before the callback. Any permission
        // check the app makes there then agrees with the granted result, while a denial leaves the
        // permission ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) {
            Places.grantLocation();
        }
        // -99 stands for an interrupted request: the callback gets empty permission and result
        // arrays, as Android gives when the request is cancelled.
        a.onRequestPermissionsResult(101, result == -99 ? new String[0] : new String[] {FINE},
                result == -99 ? new int[0] : new int[] {result});
        // Lets the main looper run the work the callback posted.
        Places.idle(100);
        return a;
    }

    @Test
    public void grantingTheLocationPermissionStoresTheDevicesPosition() throws Exception {
        // A fix two minutes old is fresh enough to be used.
        Places.platform().setLastKnownLocation(LocationManager.GPS_PROVIDER, Places.fix(33.749, -84.388, 2));
        CcmdActivity a = answerPermission(PackageManager.PERMISSION_GRANTED);

        Places.waitFor(a, () -> "33.749".equals(Places.text(a, "PlacesLatitudeLabel")));
        assertEquals("-84.388", Places.text(a, "PlacesLongitudeLabel"));
        // The permission status is stored as the string "true", not as a boolean.
        assertEquals("true", Places.value("SystemData.locationPermissionStatus"));
        assertEquals("-84.388", Places.value("CurrentLocation.latlong.longitude"));
    }

    @Test
    public void aStaleFixIsNotUsedAndANewOneIsAskedFor() throws Exception {
        Places.grantLocation();
        // A fix 31 minutes old is left unused, unlike the fixes of zero to two minutes in the
        // other tests.
        Places.platform().setLastKnownLocation(LocationManager.GPS_PROVIDER, Places.fix(34.0, -84.0, 31));
        CcmdActivity a = Places.signedIn();
        Places.open(a, "Your location");
        Places.click(a, "Update location");
        Places.idle(500);
        // Nothing is stored from the stale fix.
        assertEquals("", Places.value("CurrentLocation.latitude"));

        // A live update delivered to the location listeners is shown, so the app asked for new
        // fixes.
        Places.platform().simulateLocation(Places.fix(33.7601, -84.3902, 0));
        Places.waitFor(a, () -> "33.7601".equals(Places.text(a, "PlacesLatitudeLabel")));
    }

    @Test
    public void withLocationServicesOffTheSettingsPromptShowsAndTheZipCodeGivesThePosition() throws Exception {
        // With location services off, a granted permission alone gives no fix.
        Places.platform().setLocationEnabled(false);
        CcmdActivity a = answerPermission(PackageManager.PERMISSION_GRANTED);

        ShadowAlertDialog prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Location services are off. Turn them on to see nearby stores.", prompt.getMessage().toString());
        // Confirming the prompt opens the system's location source settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Places.idle(100);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // the member's zip code 30303, geocoded
        Places.waitFor(a, () -> "33.7525".equals(Places.text(a, "PlacesLatitudeLabel")));
    }

    @Test
    public void aDeniedPermissionIsStoredAndTheZipCodeGivesThePosition() throws Exception {
        // A fresh fix exists, yet after a denial the position must come from the zip code: 30303
        // gives 33.7525, -84.3915.
        Places.platform().setLastKnownLocation(LocationManager.GPS_PROVIDER, Places.fix(33.749, -84.388, 2));
        CcmdActivity a = answerPermission(PackageManager.PERMISSION_DENIED);

        assertEquals("false", Places.value("SystemData.locationPermissionStatus"));
        assertEquals("Location access is off. Turn it on in Settings to see nearby stores.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Places.waitFor(a, () -> "33.7525".equals(Places.text(a, "PlacesLatitudeLabel")));
        assertEquals("-84.3915", Places.value("CurrentLocation.longitude"));
    }

    @Test
    public void aCancelledPermissionRequestGrantsNothing() throws Exception {
        answerPermission(-99);

        // The status may be absent or "false"; only "true" would mean something was granted.
        assertNotEquals("true", Places.value("SystemData.locationPermissionStatus"));
    }

    @Test
    public void updateLocationAsksForTheDevicesPositionOnlyWhenNoneIsStored() throws Exception {
        Places.grantLocation();
        // The first "Update location" stores this one-minute-old fix.
        Places.platform().setLastKnownLocation(LocationManager.GPS_PROVIDER, Places.fix(33.749, -84.388, 1));
        CcmdActivity a = Places.signedIn();
        Places.open(a, "Your location");
        Places.click(a, "Update location");
        Places.waitFor(a, () -> "33.749".equals(Places.text(a, "PlacesLatitudeLabel")));

        // A newer fix is available, but because a position is already stored, the second update
        // keeps latitude 33.749.
        Places.platform().setLastKnownLocation(LocationManager.GPS_PROVIDER, Places.fix(33.8, -84.4, 0));
        Places.click(a, "Update location");
        Places.idle(500);
        assertEquals("33.749", Places.value("CurrentLocation.latitude"));
    }
}
