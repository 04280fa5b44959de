/*
 * Store locations are checked in three settings: around the device on the map page, for the
 * member's selected offers, and for a map region set by hand. Directions are checked by the
 * navigation intent they start. Every test begins signed in at 33.749, -84.388. ids() reads the
 * location ids of a container in order, so the assertions also fix the sort order.
 */
package com.quaridor.ccmd.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.quaridor.ccmd.ui.ActionRunner;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiComponent;
import com.quaridor.coremark.R;

import java.util.ArrayList;
import java.util.List;

import app.core.ContentManager;
import app.core.JsonData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Locations around the device (the map page), for an offer, for the map's visible region; directions. */
@RunWith(RobolectricTestRunner.class)
public class PlacesMapTest {
    private CcmdActivity a;

    /**
     * Unlike the card lists, there is no guard for an absent container. Callers first wait until
     * the container has locations.
     */
    static List<String> ids(String container) {
        List<String> ids = new ArrayList<>();
        JsonData data = Places.data(container);
        for (JsonData l : data.getList("locations")) {
            ids.add(l.getString("id"));
        }
        return ids;
    }

    @Before
    public void deviceInAtlanta() throws Exception {
        a = Places.signedInInAtlanta();
    }

    @Test
    public void theMapPageShowsTheStoresInsideTheMapRadiusNearestFirst() throws Exception {
        Places.open(a, "Stores near me");

        Places.waitFor(a, () -> "Coremark #12 Peachtree".equals(Places.text(a, "PlacesNearestLabel")));
        // 20 km around the device: Savannah and Marietta are outside
        assertEquals(List.of("S12", "L2", "S7", "L3", "S31"), ids("LocationsData"));
        // Nearest is S12, shown with the distance 2.3.
        assertEquals("2.3", Places.text(a, "PlacesNearestDistanceLabel"));
    }

    @Test
    public void offerStoresAreTheStoresWhereTheSelectedOfferCounts() throws Exception {
        Places.open(a, "Stores for my offers");
        Places.waitForData(a, "RewardsInProgressData.offerRewardDetails[0].offerId");
        Places.waitForData(a, "EarnedRewardsData.offerRewardDetails[0].offerId");
        // Each offer list is tested with its first offer only.
        String inProgress = Places.value("RewardsInProgressData.offerRewardDetails[0].offerId");
        String earned = Places.value("EarnedRewardsData.offerRewardDetails[0].offerId");

        Places.click(a, "Where my first offer in progress counts");
        Places.waitForData(a, "InProgressOfferLocationsData.locations[0].id");
        Places.click(a, "Where my first earned reward counts");
        Places.waitForData(a, "EarnedOfferLocationsData.locations[0].id");

        for (String key : new String[] {"InProgressOfferLocationsData", "EarnedOfferLocationsData"}) {
            String offer = key.startsWith("InProgress") ? inProgress : earned;
            // Every location listed for an offer must name that offer in its offerIds.
            for (JsonData l : Places.data(key).getList("locations")) {
                assertTrue(key + " " + l, l.getStringList("offerIds").contains(offer));
            }
        }
    }

    @Test
    public void movingTheMapLoadsTheStoresOfItsVisibleRegion() throws Exception {
        Places.open(a, "Stores near me");
        Places.waitForData(a, "LocationsData.locations[0].id");

        // the map stands still over Midtown (the map's camera sets the bounds on its view)
        View map = a.getWindow().getDecorView().findViewWithTag("PlacesMap");
        // The bounds run from the southwest corner 33.775, -84.39 to the northeast corner 33.79,
        // -84.38.
        map.setTag(R.id.maplatlongBounds, new LatLngBounds(new LatLng(33.775, -84.39), new LatLng(33.79, -84.38)));
        UiComponent mapElement = ContentManager.getInstance().getComponent("PlacesNearby", null, a).findComponent("PlacesMap", null);
        // The region fetch is run directly on the PlacesMap component, as if the map had just come
        // to rest.
        new ActionRunner(mapElement, new JsonData("{\"cmd\":\"FetchDataForMapRegion\",\"target\":\"PlacesMap\"}"), a, map).execute(null);

        // Inside this box only L2, S7 and L3 remain. S12 and S31 of the nearby list drop out.
        Places.waitFor(a, () -> ids("LocationsData").equals(List.of("L2", "S7", "L3")));
    }

    @Test
    public void directionsOpenTheNavigationToTheNearestStore() throws Exception {
        Places.open(a, "Stores near me");
        Places.waitForData(a, "LocationsData.locations[0].id");

        Places.click(a, "Directions to the nearest");

        Intent navigation = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The navigation target is the nearest store's address, not its coordinates.
        assertEquals("google.navigation:q=231 Peachtree St NE, Atlanta", navigation.getData().toString());
    }
}
