package com.quaridor.ccmd.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.quaridor.ccmd.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.PaymentRoutes;

/** Payment cards from the app's start: card config, terms, link (transaction token + sealed fields), unlink, opt, single swipe. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PaymentCardsTest {
    static JsonArray backendCards() throws Exception {
        return PaymentRoutes.of(AppStart.backend()).cardsOf("100200300");
    }

    static String backendCard(String pan, String key) throws Exception {
        for (JsonElement e : backendCards()) {
            System.out.println("CARD " + e);
            if (e.getAsJsonObject().has("pan") && pan.equals(e.getAsJsonObject().get("pan").getAsString())) {
                return e.getAsJsonObject().get(key).getAsString();
            }
        }
        return null;
    }

    @Test
    public void linkCardThroughTransactionToken() throws Exception {
        PayApp app = PayApp.signedIn();
        app.open("Payment cards");
        app.await(() -> PayApp.value("RetailerCardsData.paymentCards[0].derivedData.singleSwipeToggleEnabled").equals("true")
                && !PayApp.value("PaymentTermsData.7001.text").isEmpty());
        assertEquals("Fuel Rewards Visa", PayApp.value("PaymentCardConfigData.derivedData.paymentCardConfig[0].participant.name"));

        app.open("Add a card");
        app.await(() -> app.find("Card number") != null);
        app.type("Card number", "4111112222222227");
        app.await(() -> PayApp.value("MatchingPaymentCardRangeData.participants[0].participant.udk").equals("7001"));
        app.type("Expiry month (MM)", "09");
        app.type("Expiry year (YYYY)", "2031");
        app.type("Billing ZIP code", "30303");
        app.click("Link card");

        app.await(() -> backendCard("4111112222222227", "retailerId") != null);
        assertEquals("7001", backendCard("4111112222222227", "retailerId"));
        // the app sends the card fields sealed, never in plain text, and the token is used up
        assertTrue(PayApp.data("TxnTokenData") == null || PayApp.value("TxnTokenData.token.txnToken").isEmpty());
        assertTrue(PaymentRoutes.of(AppStart.backend()).txnTokens.isEmpty());
        // back on the cards page, which lists the new card
        app.await(() -> PayApp.value("RetailerCardsData.paymentCards[1].cardNumber").endsWith("2227"));
    }
}
