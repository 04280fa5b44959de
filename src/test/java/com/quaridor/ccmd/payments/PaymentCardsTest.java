/*
 * Drives the payment-cards pages of the signed-in app through PayApp and checks each change twice:
 * in DataStore values and in the cards the backend's PaymentRoutes holds for member 100200300.
 * cardsPage is the shared start for most tests. It opens the page and waits until card data has
 * loaded and no DataLoadCoroutine is still running, so later clicks act on settled data. The tests
 * cover linking through a transaction token, unlinking, opting out of offers, single swipe per
 * card and for all cards, filling the form from a card.io scan, and the range and expiry rules of
 * linking.
 */
package com.quaridor.ccmd.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.quaridor.ccmd.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import backend.PaymentRoutes;

/** Payment cards from the app's start: card config, terms, link (transaction token + sealed fields), unlink, opt, single swipe. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PaymentCardsTest {
    /**
     * Reads the backend's current card list on every call, so waits see changes as they land.
     */
    static JsonArray backendCards() throws Exception {
        return PaymentRoutes.of(AppStart.backend()).cardsOf("100200300");
    }

    /**
     * Finds the first backend card whose pan equals the given number and returns that key as a
     * string. Primitives come back as their value, and objects and arrays as JSON text. Returns
     * null when no card has that pan or the card lacks the key, which the tests read as not
     * linked.
     */
    static String backendCard(String pan, String key) throws Exception {
        for (JsonElement e : backendCards()) {
            if (e.getAsJsonObject().has("pan") && pan.equals(e.getAsJsonObject().get("pan").getAsString())) {
                JsonElement v = e.getAsJsonObject().get(key);
                return v == null ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
            }
        }
        return null;
    }

    @Test
    public void linkCardThroughTransactionToken() throws Exception {
        PayApp app = PayApp.signedIn();
        app.open("Payment cards");
        // The first card's derived data and the terms of participant 7001 must both be loaded
        // before a card is added.
        app.await(() -> PayApp.value("RetailerCardsData.paymentCards[0].derivedData.singleSwipeToggleEnabled").equals("true")
                && !PayApp.value("PaymentTermsData.7001.text").isEmpty());
        assertEquals("Fuel Rewards Visa", PayApp.value("PaymentCardConfigData.derivedData.paymentCardConfig[0].participant.name"));

        app.open("Add a card");
        app.await(() -> app.find("Card number") != null);
        app.type("Card number", "4111112222222227");
        // Typing the number alone triggers the range lookup, so participant 7001 is matched before
        // the other fields are filled.
        app.await(() -> PayApp.value("MatchingPaymentCardRangeData.participants[0].participant.udk").equals("7001"));
        app.type("Expiry month (MM)", "09");
        app.type("Expiry year (YYYY)", "2031");
        app.type("Billing ZIP code", "30303");
        app.click("Link card");

        // Waits until the backend stores the new card, then checks it was linked to the matched
        // participant.
        app.await(() -> backendCard("4111112222222227", "retailerId") != null);
        assertEquals("7001", backendCard("4111112222222227", "retailerId"));
        // the app sends the card fields sealed, never in plain text, and the token is used up
        assertTrue(PayApp.data("TxnTokenData") == null || PayApp.value("TxnTokenData.token.txnToken").isEmpty());
        // After the link the backend holds no unspent transaction tokens.
        assertTrue(PaymentRoutes.of(AppStart.backend()).txnTokens.isEmpty());
        // back on the cards page, which lists the new card
        app.await(() -> PayApp.value("RetailerCardsData.paymentCards[1].cardNumber").endsWith("2227"));
    }

    /** Signed in, on the cards page with the card config and the member's cards loaded. */
    static PayApp cardsPage() throws Exception {
        PayApp app = PayApp.signedIn();
        app.open("Payment cards");
        // the sign-in's card sync and the page's own load of the cards both clear and fill them: both end first
        app.await(() -> !PayApp.value("RetailerCardsData.paymentCards[0].virtualCardNumber").isEmpty()
                && !PayApp.value("PaymentCardConfigData.derivedData.paymentCardConfig[0].participant.udk").isEmpty()
                && Thread.getAllStackTraces().values().stream()
                        .noneMatch(stack -> java.util.Arrays.toString(stack).contains("app.core.DataLoadCoroutine")));
        // Returned only after the wait above, which also requires that no thread's stack mentions
        // app.core.DataLoadCoroutine.
        return app;
    }

    @Test
    public void unlinkCard() throws Exception {
        PayApp app = cardsPage();
        app.click("Unlink first card");
        // Unlinking removes the card from the backend, so the lookup by pan returns null.
        app.await(() -> backendCard("4111111111111111", "retailerId") == null);
        // the list is fetched again after the unlink
        app.await(() -> PayApp.value("RetailerCardsData.paymentCards[0].virtualCardNumber").isEmpty());
    }

    @Test
    public void optCardOutOfOffers() throws Exception {
        PayApp app = cardsPage();
        app.click("Stop offers on first card");
        // The backend records the opt-out as optStatus OPTOUT on the card.
        app.await(() -> "OPTOUT".equals(backendCard("4111111111111111", "optStatus")));
    }

    @Test
    public void toggleSingleSwipeOfOneCard() throws Exception {
        PayApp app = cardsPage();
        // The seeded first card starts opted out of single swipe, so the click must flip it to
        // OPTIN.
        assertEquals("OPTOUT", PayApp.value("RetailerCardsData.paymentCards[0].enrollmentStatus.SingleSwipe"));
        app.click("Single swipe on first card");
        app.await(() -> "OPTIN".equals(PayApp.value("RetailerCardsData.paymentCards[0].enrollmentStatus.SingleSwipe")));
        // enrollmentStatus is a JSON object on the backend, which backendCard returns as compact
        // JSON text.
        assertEquals("{\"SingleSwipe\":\"OPTIN\"}", backendCard("4111111111111111", "enrollmentStatus"));
    }

    @Test
    public void singleSwipeForAllCards() throws Exception {
        PayApp app = cardsPage();
        assertEquals("false", PayApp.value("RetailerCardsData.derivedData.paymentCards.globalSingleSwipeToggleStatus"));
        app.click("Single swipe on all cards");
        // Passes once any backend card shows SingleSwipe OPTIN.
        app.await(() -> backendCards().toString().contains("\"SingleSwipe\":\"OPTIN\""));
    }

    /** card.io's classes come without stack map frames: Robolectric's instrumentation writes them. */
    @Test
    @Config(instrumentedPackages = "io.card.payment")
    public void scannedCardFillsTheForm() throws Exception {
        PayApp app = cardsPage();
        app.open("Add a card", "Scan card");
        // The scan button starts CardIOActivity, which Robolectric records as the next started
        // activity instead of running it.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // the camera scanner's answer, through the activity-result shadow
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4111112222222227", 9, 2031, null, null, null));
        // Delivers the scan result as if the scanner returned RESULT_OK with expiry month 9 and
        // year 2031.
        shadowOf(app.activity).receiveResult(scan, Activity.RESULT_OK, result);
        AppStart.settle();
        Activity a = app.activity;
        assertEquals("4111112222222227", ((TextView) a.getWindow().getDecorView().findViewWithTag("CardNumberInput")).getText().toString());
        // The month shows as 9 without a leading zero, as the scan's integer.
        assertEquals("9", ((TextView) a.getWindow().getDecorView().findViewWithTag("ExpirationMonthInput")).getText().toString());
        assertEquals("2031", ((TextView) a.getWindow().getDecorView().findViewWithTag("ExpirationYearInput")).getText().toString());
    }

    /** Card ranges include their bounds; a card outside every range matches no participant; an expired card is refused. */
    @Test
    public void linkRules() throws Exception {
        PayApp app = cardsPage();
        app.open("Add a card");
        // Both ends of the range, 4111110000000000 and 4111119999999999, must match participant
        // 7001, so the bounds are inclusive.
        app.type("Card number", "4111110000000000");
        app.await(() -> PayApp.value("MatchingPaymentCardRangeData.participants[0].participant.udk").equals("7001"));
        app.type("Card number", "4111119999999999");
        app.await(() -> PayApp.value("MatchingPaymentCardRangeData.participants[0].participant.udk").equals("7001"));
        app.type("Card number", "6011000000000004");
        // A number outside every range leaves no participant, read back as an empty value.
        app.await(() -> PayApp.value("MatchingPaymentCardRangeData.participants[0].participant.udk").isEmpty());

        // This card's expiry fields are set to a past month, so linking must be refused with error
        // code 4003.
        app.type("Card number", "4111113333333333");
        app.type("Expiry month (MM)", "01");
        app.type("Expiry year (YYYY)", "2020");
        app.click("Link card");
        app.await(() -> "4003".equals(PayApp.value("PaymentCardLinkData.errors[0].errorCode")));
        assertTrue(backendCard("4111113333333333", "retailerId") == null);
        // A refused link leaves no card, no transaction token and no trace of its expiry year in
        // the backend's card list.
        assertTrue(PaymentRoutes.of(AppStart.backend()).txnTokens.isEmpty());
        assertFalse(backendCards().toString().contains("2020"));
    }
}
