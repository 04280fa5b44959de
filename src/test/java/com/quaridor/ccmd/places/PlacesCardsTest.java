/*
 * Each test runs as a member signed in on a device in Atlanta and drives the places pages with the
 * Places helpers: open a page, type into fields by hint, click by text, then poll until data
 * arrives. The tests check the app's DataStore containers and, through Places.backendCards, what
 * the backend itself lists for the member. A link or unlink therefore has to show both in the app
 * and on the server.
 */
package com.quaridor.ccmd.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaridor.ccmd.ui.CcmdActivity;

import java.util.ArrayList;
import java.util.List;

import app.core.JsonData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Retailers and their card ranges, the member's cards: linked, unlinked, ordered, generated. */
@RunWith(RobolectricTestRunner.class)
public class PlacesCardsTest {
    private CcmdActivity a;

    /**
     * Gives the cardNumber of each entry of the named RetailerCardsData list, in list order.
     */
    static List<String> cards(String list) {
        List<String> numbers = new ArrayList<>();
        JsonData data = Places.data("RetailerCardsData");
        // An absent container yields an empty list rather than a NullPointerException. This
        // matters because waitFor polls this before sign-in has synced the cards, and an exception
        // from the condition would end the wait instead of retrying it.
        for (JsonData c : data == null ? List.<JsonData>of() : data.getList(list)) {
            numbers.add(c.getString("cardNumber"));
        }
        return numbers;
    }

    /**
     * Runs before every test, so each test starts from a fresh sign-in with location granted and a
     * fix zero minutes old.
     */
    @Before
    public void signedInInAtlanta() throws Exception {
        a = Places.signedInInAtlanta();
    }

    @Test
    public void signingInSyncsTheMembersCardsIntoTheCardStore() throws Exception {
        // The cards reach the card store after sign-in returns, so the test must wait for them
        // before asserting.
        Places.waitForData(a, "RetailerCardsData.loyaltyCards[0].cardNumber");

        assertEquals(List.of("6035700012345678"), cards("loyaltyCards"));
        // The ACH card of the card store and the ZipLine card data must carry the same number.
        assertEquals(Places.value("RetailerCardsData.achCards[0].cardNumber"), Places.value("ZipLineCardData.cardNumber"));
    }

    @Test
    public void theRetailersNearbyComeWithTheirCardRanges() throws Exception {
        Places.open(a, "Link a store card");

        // Retailer 2002 is the last of the expected keys, so the test waits until its ranges have
        // arrived.
        Places.waitForData(a, "RetailerDetailsData.2002.cardRanges[0].rangeBegin");
        JsonData details = Places.data("RetailerDetailsData");
        List<String> ids = new ArrayList<>();
        details.keys().forEachRemaining(ids::add);
        // Checks both which four retailers are present and the order in which the container's keys
        // come out.
        assertEquals(List.of("1000", "10001", "2001", "2002"), ids);
        Places.waitFor(a, () -> "Coremark Rewards".equals(Places.text(a, "PlacesFirstRetailerLabel")));
    }

    @Test
    public void aStoreCardMatchedToTheStoresOfItsRangeIsLinkedToTheMemberAndUnlinkedAgain() throws Exception {
        Places.open(a, "Link a store card");
        Places.waitForData(a, "RetailerDetailsData.2002.retailerId");
        Places.type(a, "Card number", "6011229876543210");
        // in the ranges of Peach Grocers and Midtown Pharmacy (whose range is of the first 6 digits)
        Places.waitFor(a, () -> Places.view(a, "This card fits more than one store: choose yours") != null);
        // The two matches are the two retailers whose ranges both hold 6011229876543210.
        assertEquals(2, Places.data("MatchingLoyaltyCardRangeData").getList("retailers").size());
        Places.click(a, "The first store");
        Places.type(a, "Last name", "Rivera");
        Places.type(a, "ZIP code", "30303");
        Places.click(a, "Link card");

        Places.waitFor(a, () -> cards("loyaltyCards").contains("6011229876543210"));
        // "The first store" picked above is retailer 2001.
        assertEquals("2001", Places.value("LinkRetailerCardData.card.retailerId"));
        // The program card stays first and the newly linked card follows it.
        assertEquals(List.of("6035700012345678", "6011229876543210"), Places.backendCards("loyalty"));

        // After this unlink the backend keeps only 6011229876543210. So the first store card
        // removed here is the program card 6035700012345678, not the card just linked.
        Places.click(a, "Unlink the first store card");
        Places.waitForData(a, "UnlinkRetailerCardData.responseCode");
        assertEquals(List.of("6011229876543210"), Places.backendCards("loyalty"));
    }

    @Test
    public void theProgramsLoyaltyCardBecomesTheMembersCardNumber() throws Exception {
        Places.open(a, "My cards");

        Places.waitFor(a, () -> "6035700012345678".equals(Places.text(a, "PlacesProgramCardLabel")));
        assertEquals("6035700012345678", Places.value("LoyaltyCardsData.retailerCards[0].cardNumber"));
    }

    @Test
    public void theFuelRewardsCardIsLinkedAndUnlinked() throws Exception {
        Places.open(a, "Fuel Rewards card");
        Places.type(a, "Card number", "7076661234567890");
        Places.type(a, "Last name", "Rivera");
        Places.type(a, "ZIP code", "30303");
        Places.type(a, "PIN", "1234");
        Places.click(a, "Link Fuel Rewards card");
        // The label reads "linked" only once the link call has answered.
        Places.waitFor(a, () -> "linked".equals(Places.text(a, "PlacesFrLinkLabel")));

        assertEquals(List.of("7076661234567890"), Places.backendCards("fr"));

        // Going back and letting the clock run 300 ms returns to the hub before "My cards" is
        // looked for.
        a.onBackPressed();
        Places.idle(300);
        Places.click(a, "My cards");
        Places.waitFor(a, () -> "7076661234567890".equals(Places.text(a, "PlacesFrCardLabel")));
        Places.click(a, "Unlink the Fuel Rewards card");
        // The unlink result is read from the data, then confirmed against the backend's fuel
        // rewards list.
        Places.waitFor(a, () -> "unlinked".equals(Places.value("FrCardLinkData.linkResult")));
        assertEquals(List.of(), Places.backendCards("fr"));
    }

    @Test
    public void aFuelRewardsCardIsOrderedOnceToTheAddressGiven() throws Exception {
        Places.open(a, "Order a Fuel Rewards card");
        Places.type(a, "Street", "231 Peachtree St NE");
        Places.type(a, "City", "Atlanta");
        Places.type(a, "State", "GA");
        Places.type(a, "ZIP code", "30303");
        Places.click(a, "Order card");
        Places.waitFor(a, () -> Places.text(a, "PlacesOrderLabel").startsWith("FR"));
        assertEquals("Successful order", Places.value("FrCardOrderData.Card Order Status"));

        String first = Places.value("FrCardOrderData.orderId");
        // A second order for the same member must not create a new order. After the 500 ms click
        // delay and the request, orderId is still the first one.
        Places.click(a, "Order card");
        Places.idle(1500);
        assertEquals(first, Places.value("FrCardOrderData.orderId"));
    }

    @Test
    public void aNewAchCardReplacesTheMembersAchCard() throws Exception {
        Places.open(a, "My cards");
        Places.waitForData(a, "RetailerCardsData.achCards[0].cardNumber");
        String before = Places.value("RetailerCardsData.achCards[0].cardNumber");

        Places.click(a, "New ACH card");
        Places.waitForData(a, "AchCardData.card.cardNumber");
        String generated = Places.value("AchCardData.card.cardNumber");
        // The backend lists exactly one ACH card, the generated one, and it differs from the
        // number held before, so the old card was replaced rather than added to.
        assertEquals(List.of(generated), Places.backendCards("ACH"));
        assertTrue(!generated.equals(before));
    }
}
