package com.quaridor.ccmd.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaridor.ccmd.AppStart;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The member's points against the backend stand-in: balance, catalog and redemption, history, codes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RewardsPointsTest {
    @Test
    public void balancePageShowsTheBalanceShapedForThePage() throws Exception {
        RewardsApp app = RewardsApp.signedIn().open("RewardsBalance");

        assertEquals("3388", app.shown("RewardsBalanceRedeemableLabel"));
        // participant 49004 leads the participants; the default retailer's 1972 points are worth 19 USD
        assertEquals("Fuel Partner", app.text("RewardsBalanceTopLabel"));
        assertEquals("19", app.text("RewardsBalanceWorthLabel"));
        // GETMEMBERBALANCEDETAILS: points issued in February 2024 expire in February 2025
        assertEquals("2025-02-01", app.shown("RewardsBalanceExpiringDateLabel"));
    }

    @Test
    public void redeemingLowersTheBalanceAndFetchesTheRedemptionsDetail() throws Exception {
        RewardsApp app = RewardsApp.signedIn().open("RewardsCatalog");
        // The page shows the member's whole balance, while the catalog data's redeemableRewards
        // holds only the retailer's 1972.
        assertEquals("3388", app.shown("RewardsCatalogPointsLabel"));
        // GETCATALOGREWARDS: the reward the member owns; GETCATALOG: the retailer's redeemable points
        assertEquals("Free medium coffee", app.shown("RewardsCatalogOwnedLabel"));
        RewardsApp.await(() -> RewardsOffersTest.value("CatalogData.redeemableRewards").equals("1972"));

        app.click("RewardsRedeemCOFFEEButton");

        // The coffee costs 300 points: the balance goes from 3388 to 3088 and the retailer's
        // points from 1972 to 1672.
        RewardsApp.await(() -> app.text("RewardsCatalogPointsLabel").equals("3088"));
        RewardsApp.await(() -> RewardsOffersTest.value("CatalogData.redeemableRewards").equals("1672"));
        assertEquals("Free medium coffee", app.shown("RewardsCatalogLastLabel"));
        List<String> requests = AppStart.backend().requests;
        // Redemption is a POST to convert; convert > 0 means other requests came first, the very
        // next request reads transaction TX5000's detail, and the retailer's catalog is fetched
        // again at some point after it.
        int convert = requests.indexOf("POST /prod/program/v2/coremark/members/100200300/convert/");
        assertTrue(convert > 0);
        assertEquals("GET /prod/program/v2/coremark/members/100200300/txndetail/TX5000", requests.get(convert + 1));
        assertTrue(requests.subList(convert, requests.size()).contains("GET /prod/program/v2/coremark/members/100200300/retailers/1000/catalog"));
    }

    /** The catalog redeems its retailer's points only: 1972 of the member's 3388, short of the gift card's 2500. */
    @Test
    public void aRedemptionBeyondThePointsIsRefusedAndChangesNothing() throws Exception {
        RewardsApp app = RewardsApp.signedIn().open("RewardsCatalog");
        assertEquals("3388", app.shown("RewardsCatalogPointsLabel"));

        app.click("RewardsRedeemGIFT25Button");

        // The refused redemption leaves the balance label at 3388 and fetches no transaction
        // detail.
        assertEquals("Not enough points: 1972 of 2500", app.errorShown());
        assertEquals("3388", app.text("RewardsCatalogPointsLabel"));
        assertFalse(AppStart.backend().requests.stream().anyMatch(r -> r.contains("/txndetail/")));
    }

    @Test
    public void historyPagesOnLoadMoreUntilTheLastPage() throws Exception {
        RewardsApp app = RewardsApp.signedIn().open("RewardsHistory");
        assertEquals("20", app.shown("RewardsHistoryCountLabel"));
        assertEquals("Coremark #12 Peachtree", app.text("RewardsHistoryLatestLabel"));

        app.click("RewardsHistoryMoreButton");
        // Load-more brings a second page of 7, taking the count from 20 to 27; that page is the
        // last.
        RewardsApp.await(() -> app.text("RewardsHistoryCountLabel").equals("27"));
        app.click("RewardsHistoryMoreButton");
        // Nothing is expected to change after this tap, so the app is only settled, not awaited.
        RewardsApp.settle();

        long pages = AppStart.backend().requests.stream().filter(r -> r.contains("/txnhistory")).count();
        // Two history requests in all, the first page and one load-more: the third tap asked for
        // none and the count stays 27.
        assertEquals(2, pages);
        assertEquals("27", app.text("RewardsHistoryCountLabel"));
    }

    @Test
    public void transactionDetailIsSplitIntoIssuanceAndRedemption() throws Exception {
        RewardsApp app = RewardsApp.signedIn().open("RewardsHistory");
        app.shown("RewardsHistoryLatestLabel");

        app.click("RewardsHistoryDetailButton");

        // The chosen transaction's derived data splits it into issued points, 50 here, and a
        // redemption list, empty for this transaction.
        assertEquals("50", app.shown("RewardsHistoryIssuedLabel"));
        assertEquals(0, RewardsApp.data("TransactionDetailData").getObject("derivedData").getList("redemption").size());
    }

    @Test
    public void aRewardCodeIsCheckedThenActivatedOnce() throws Exception {
        RewardsApp app = RewardsApp.signedIn().open("RewardsCode");
        app.type("RewardCodeInput", "spring500");

        // Checking validates and describes the code; activating then awards its 500 points, and a
        // second activation of the same code is refused with a popup.
        app.click("RewardsCodeCheckButton");
        assertEquals("Spring bonus points", app.shown("RewardsCodeDescriptionLabel"));
        app.click("RewardsCodeActivateButton");
        assertEquals("500", app.shown("RewardsCodeAwardedLabel"));

        app.click("RewardsCodeActivateButton");
        assertEquals("This code was already used.", app.errorShown());
    }

    @Test
    public void anUnknownOrExpiredCodeIsRefused() throws Exception {
        RewardsApp app = RewardsApp.signedIn().open("RewardsCode");
        app.type("RewardCodeInput", "WINTER2020");

        app.click("RewardsCodeCheckButton");

        assertEquals("This code is not valid.", app.errorShown());
        // After a refused check the validation data is either absent or has no description.
        assertFalse(RewardsApp.data("RewardCodeValidationData") != null && RewardsApp.data("RewardCodeValidationData").has("description"));
    }
}
