package com.quaridor.ccmd.rewards;

import static org.junit.Assert.assertEquals;

import app.core.DataStore;

import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.places.DeviceStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Offers against the backend stand-in: categories, offers by category, site and feed, rewards in progress, personal price. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {DeviceStandIns.PlayServices.class, DeviceStandIns.ApiClientBuilder.class, DeviceStandIns.FusedLocationApi.class})
public class RewardsOffersTest {
    /** A device at Coremark #12 Peachtree (location granted, a fresh GPS fix), signed in; the app gets the fix itself. */
    static RewardsApp signedInAtPeachtree() throws Exception {
        AppStart.deviceAt(33.7700, -84.3870);
        return RewardsApp.signedIn();
    }

    static String value(String path) {
        return DataStore.getInstance().getValue(path);
    }

    /** Offers are filtered by the selected category and the box around the member (20 km: Savannah's are left out), by site; the featured feed is read from its URL. */
    @Test
    public void offersNearbyByCategorySiteAndFeed() throws Exception {
        RewardsApp app = signedInAtPeachtree().open("RewardsNearby");
        RewardsApp.await(() -> value("CategoriesData.categories[1].id").equals("FOOD"));

        app.click("RewardsNearbyCategoryButton");
        assertEquals("4", app.shown("RewardsNearbyCategoryLabel"));
        app.click("RewardsNearbySiteButton");
        assertEquals("9", app.shown("RewardsNearbySiteLabel"));
        app.click("RewardsNearbyFeaturedButton");
        assertEquals("Free pizza slice", app.shown("RewardsNearbyFeaturedLabel"));
        // GETFROFFERS: each category with its first page of offers near the member
        app.click("RewardsNearbyFrButton");
        RewardsApp.await(() -> value("FrOffersData.categories[0].OffersData.offers[0].id").equals("OFR-F01"));
        assertEquals("FOOD", value("FrOffersData.categories[1].id"));
        assertEquals("20", app.shown("RewardsNearbyFrLabel"));
        // load-more pages the fuel category: its last 4 offers near the member, then asks no more
        app.click("RewardsNearbyFrMoreButton");
        RewardsApp.await(() -> app.text("RewardsNearbyFrLabel").equals("24"));
        assertEquals("OFR-F30", value("FrOffersData.categories[0].OffersData.offers[23].id"));
        long asked = AppStart.backend().requests.stream().filter(r -> r.endsWith("/offers")).count();
        app.click("RewardsNearbyFrMoreButton");
        assertEquals(asked, AppStart.backend().requests.stream().filter(r -> r.endsWith("/offers")).count());
    }

    /** Opted-in offers in progress and earned, shaped for the page; the fuel price at each site near the member less the member's earned cents per gallon. */
    @Test
    public void rewardsInProgressEarnedAndPersonalPrice() throws Exception {
        RewardsApp app = signedInAtPeachtree().open("RewardsProgress");

        assertEquals("Coffee club: 50 points a cup", app.shown("RewardsProgressFirstLabel"));
        assertEquals("Food and drink", app.shown("RewardsProgressCategoryLabel"));
        assertEquals("Two hot dogs for $3", app.shown("RewardsEarnedFirstLabel"));
        assertEquals("Coremark #12 Peachtree", app.shown("RewardsPriceSiteLabel"));
        assertEquals("3.299", app.text("RewardsPriceLabel"));
        // 7 cents per gallon earned at Decatur
        assertEquals("Coremark #31 Decatur", value("PersonalPriceData.sites[2].name"));
        assertEquals("3.179", value("PersonalPriceData.sites[2].personalPrice"));
    }

    /** An offer with no requirement is opted in at once; its details name its site. */
    @Test
    public void activateAnOfferAndReadItsDetails() throws Exception {
        RewardsApp app = signedInAtPeachtree().open("RewardsOffers");
        RewardsApp.await(() -> value("RetailerOffersData.offers[5].id").equals("OFR-WASH"));
        app.click("RewardsOfferFirstButton");
        assertEquals("Coffee club: 50 points a cup", app.shown("RewardsOfferNameLabel"));
        app.click("RewardsOfferNextButton");
        app.click("RewardsOfferNextButton");
        assertEquals("NOTOPTIN", app.text("RewardsOfferStatusLabel"));

        app.click("RewardsOfferActivateButton");
        assertEquals("OFR-PIZZA", app.shown("RewardsOfferOptInLabel"));
        app.click("RewardsOfferDetailsButton");
        assertEquals("Coremark #7 Midtown", app.shown("RewardsOfferDetailsSiteLabel"));
    }

    /** An offer whose retailer's rules are not accepted asks for them first (ACTIVATEOFFER's friction), then opts in. */
    @Test
    public void activatingAnOfferWithUnmetRulesAsksForThemFirst() throws Exception {
        RewardsApp app = signedInAtPeachtree().open("RewardsOffers");
        RewardsApp.await(() -> value("RetailerOffersData.offers[5].id").equals("OFR-WASH"));
        app.click("RewardsOfferFirstButton");
        for (int i = 0; i < 5; i++) {
            app.click("RewardsOfferNextButton");
        }
        assertEquals("Save $5 on a premium wash", app.shown("RewardsOfferNameLabel"));

        app.click("RewardsOfferActivateButton");
        app.shown("RewardsRulesText");
        assertEquals(0, AppStart.backend().requests.stream().filter(r -> r.contains("offerids/OFR-WASH")).count());
        app.click("RewardsRulesAcceptButton");
        RewardsApp.await(() -> value("RetailerRulesUpdateData.accepted").equals("true"));
        app.click("RewardsRulesContinueButton");
        RewardsApp.await(() -> value("OfferOptInData.offerId").equals("OFR-WASH"));
    }
}
