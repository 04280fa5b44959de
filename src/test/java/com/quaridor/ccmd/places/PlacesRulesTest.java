/*
 * Checks two rules with fixed numbers: the search box built from a radius around a point or from a
 * map's visible bounds, and whether a card number falls in a JSON list of card ranges, compared
 * either whole or as a slice of its digits.
 */
package com.quaridor.ccmd.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.core.JsonData;
import app.data.util.CardRangeMatcher;
import data.BoundingBox;
import data.Distance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the location searches and the card-range match rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlacesRulesTest {
    @Test
    public void theSearchBoxHoldsTheRadiusAroundThePointOrIsTheVisibleRegion() {
        Location atlanta = new Location("test");
        atlanta.setLatitude(33.749);
        atlanta.setLongitude(-84.388);
        BoundingBox box = BoundingBox.fromRadius(atlanta, new Distance(Distance.Unit.KM, 20));
        // At about 111.2 km per degree of latitude, 20 km is about 0.17986 degrees, taken off and
        // added to 33.749.
        assertEquals(33.749 - 0.17986, box.getMinLatitude(), 1e-4);
        assertEquals(33.749 + 0.17986, box.getMaxLatitude(), 1e-4);
        // a degree of longitude is shorter away from the equator
        assertEquals(-84.388 - 0.21637, box.getMinLongitude(), 1e-4);
        // 0.17986 divided by cos 33.749°, about 0.8313, gives the 0.21637 degrees used on both
        // sides.
        assertEquals(-84.388 + 0.21637, box.getMaxLongitude(), 1e-4);

        // With visible bounds the checked edges are the bounds' own corners, matched with zero
        // tolerance.
        BoundingBox region = BoundingBox.fromBounds(atlanta, new LatLngBounds(new LatLng(33.7, -84.5), new LatLng(33.8, -84.3)));
        assertEquals(33.7, region.getMinLatitude(), 0);
        assertEquals(-84.3, region.getMaxLongitude(), 0);
    }

    @Test
    public void aCardMatchesARangeOfItsParsedDigitsBoundsIncluded() {
        JsonData whole = new JsonData("{\"cardRanges\":[{\"rangeBegin\":\"6011220000000000\",\"rangeEnd\":\"6011229999999999\"}]}");
        // Both range ends match, so the range is inclusive; a dashed form of an in-range number
        // matches nothing.
        assertTrue(CardRangeMatcher.isInCardRanges("6011220000000000", whole));
        assertTrue(CardRangeMatcher.isInCardRanges("6011229999999999", whole));
        assertFalse(CardRangeMatcher.isInCardRanges("6011230000000000", whole));
        assertFalse(CardRangeMatcher.isInCardRanges("6011-2200-0000-0000", whole));

        // Six digits from position 0 are compared: 6011221234567890 gives 601122, inside 601100 to
        // 601199, while 6012001234567890 gives 601200, just above it.
        JsonData prefix = new JsonData("{\"cardParseStartDigit\":\"0\",\"cardParseLength\":\"6\","
                + "\"cardRanges\":[{\"rangeBegin\":\"601100\",\"rangeEnd\":\"601199\"}]}");
        assertTrue(CardRangeMatcher.isInCardRanges("6011221234567890", prefix));
        assertFalse(CardRangeMatcher.isInCardRanges("6012001234567890", prefix));
    }
}
