package com.quaridor.ccmd.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.places.DeviceStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.ZipLineRoutes;

/** Pay at the pump (ZipLine) from the app's start: stores, PIN and tokens, outdoor and indoor pay, cancel, the ACH card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ZipLineTest {
    static PayApp zipLinePage() throws Exception {
        PayApp app = PayApp.signedIn();
        app.open("Pay at the pump");
        app.await(() -> app.find("ZipLine PIN") != null);
        return app;
    }

    static JsonObject session() throws Exception {
        return ZipLineRoutes.of(AppStart.backend()).sessions.get(PayApp.value("ZipLinePaymentAuthTokenData.SessionID"));
    }

    static String outdoor() {
        return PayApp.value("ZipLineTransactionData.outdoorPay.status");
    }

    @Test
    @Config(shadows = {DeviceStandIns.PlayServices.class, DeviceStandIns.ApiClientBuilder.class, DeviceStandIns.FusedLocationApi.class})
    public void zipLineStores() throws Exception {
        // a device in Atlanta: location granted, a fresh fix, Play services' fused location (the places stand-ins)
        AppStart.deviceAt(33.749, -84.388);
        PayApp app = zipLinePage();
        app.click("ZipLine stores");
        app.await(() -> PayApp.value("ZipLineStoresData.Stores[1].StoreCode").equals("S7"));
        // nearby: the locations follow the stores, and the ZipLine ones are marked
        app.click("ZipLine stores nearby");
        app.await(() -> "S7".equals(PayApp.value("ZipLineLocationsData.derivedData.zipLineStores[1].udk")));
        assertEquals("true", PayApp.value("ZipLineLocationsData.locations[0].zipLinePay")); // S12
        assertEquals("", PayApp.value("ZipLineLocationsData.locations[1].zipLinePay")); // L2, no ZipLine store
    }

    /** Logging out forgets the member's ZipLine user token, which the device keeps across starts. */
    @Test
    public void logoutForgetsTheUserToken() throws Exception {
        PayApp app = zipLinePage();
        app.type("ZipLine PIN", "1234");
        app.click("Remember my PIN");
        app.await(() -> !PayApp.value("ZipLineUserTokenData.UserToken").isEmpty());
        app.activity.onBackPressed();
        app.click("Log out");
        app.await(() -> AppStart.backend().requests.contains("POST /branch/v1/logout") && PayApp.data("UserData") == null);
        assertEquals("", PayApp.value("ZipLineUserTokenData.UserToken"));
    }

    /** The PIN gives a user token; paying at the pump seals it with the service's key for a session, a pump starts, the result is polled to completion. */
    @Test
    public void payAtThePump() throws Exception {
        PayApp app = zipLinePage();
        app.type("ZipLine PIN", "1234");
        app.click("Remember my PIN");
        app.await(() -> !PayApp.value("ZipLineUserTokenData.UserToken").isEmpty());
        app.click("Pay at the pump");
        app.await(() -> "PreAuthorized".equals(outdoor()));
        assertEquals("UserToken", session().get("channel").getAsString());

        app.type("Store code", "S12");
        app.type("Pump number", "3");
        app.type("Amount", "40");
        app.click("Start the pump");
        app.await(() -> "Completed".equals(outdoor()));
        assertEquals("S12", session().get("StoreCode").getAsString());
        assertEquals("40.00", PayApp.value("ZipLineTransactionResultData.TransactionResult.TransactionAmount"));
    }

    @Test
    public void cancelPayment() throws Exception {
        PayApp app = zipLinePage();
        app.click("Pay at the pump");
        app.await(() -> "PreAuthorized".equals(outdoor()));
        app.click("Cancel payment");
        app.await(() -> "Canceled".equals(session().get("status").getAsString()));
        assertEquals("Canceled", outdoor());
    }

    @Test
    public void payInside() throws Exception {
        PayApp app = zipLinePage();
        app.click("Pay inside");
        app.await(() -> "PreAuthorized".equals(PayApp.value("ZipLineTransactionData.indoorPay.status")));
        assertEquals(6, PayApp.value("ZipLinePaymentAuthTokenData.Token").length());
        app.click("Wait for the register");
        app.await(() -> "Completed".equals(PayApp.value("ZipLineTransactionData.indoorPay.status")));
    }

    /** A wrong PIN gives no user token (ZipLine error 3 as app error 263); a pump of no store is refused and the payment starts over. */
    @Test
    public void pinAndPumpErrors() throws Exception {
        PayApp app = zipLinePage();
        app.type("ZipLine PIN", "9999");
        app.click("Remember my PIN");
        app.await(() -> ZipLineRoutes.of(AppStart.backend()) != null && AppStart.backend().requests.toString().contains("usertoken"));
        app.await(() -> PayApp.value("ZipLineUserTokenData.UserToken").isEmpty());

        app.click("Pay at the pump");
        app.await(() -> "PreAuthorized".equals(outdoor()));
        String first = PayApp.value("ZipLinePaymentAuthTokenData.SessionID");
        app.type("Store code", "NOPE");
        app.type("Pump number", "3");
        app.click("Start the pump");
        app.await(() -> !first.equals(PayApp.value("ZipLinePaymentAuthTokenData.SessionID")) && "PreAuthorized".equals(outdoor()));
        assertEquals("PreAuthorized", session().get("status").getAsString());
    }

    @Test
    public void achCardReplaced() throws Exception {
        PayApp app = zipLinePage();
        app.open("My ZipLine card");
        app.await(() -> "ZL-0001".equals(PayApp.value("ZipLineCardData.cardNumber")));
        app.click("Replace card");
        app.await(() -> "ZL-0002".equals(PayApp.value("ZipLineCardData.cardNumber")));
        assertEquals("SUCCESS", PayApp.value("MWSReplaceCardData.responseCode"));
    }

    @Test
    public void achCardValidated() throws Exception {
        PayApp app = zipLinePage();
        app.open("My ZipLine card");
        app.type("ACH card number", "ZL-0001");
        app.click("Validate card");
        app.await(() -> "ACTIVE".equals(PayApp.value("ZipLineValidateCardData.CardStatus")));
    }

    /** The enrolment page is built on the device and posts the member's fields; the reset-PIN page comes from the service. */
    @Test
    public void enrolmentAndResetPinPages() throws Exception {
        PayApp app = zipLinePage();
        app.open("My ZipLine card");
        app.click("Enroll");
        String html = new String(Base64.decode(PayApp.value("ZiplineEnrollUserHTMLData.html"), Base64.DEFAULT));
        assertTrue(html, html.contains("http://127.0.0.1:8080/zipline/enroll") && html.contains("value=\"member@example.com\""));
        app.click("Reset PIN");
        app.await(() -> new String(Base64.decode(PayApp.value("ZiplineResetPinHTMLData.html"), Base64.DEFAULT)).contains("Reset your pay at the pump PIN"));
    }
}
