/*
 * Tests how requests carry auth tokens and how rejected tokens are renewed. forget clears the
 * backend's token maps by reflection, so the tokens the app still holds are rejected on the next
 * request. send builds a member GET with a chosen auth marker and runs ApiClient.execute on a
 * worker thread. Meanwhile it keeps idling the main looper, so anything execute posts there still
 * runs. loggedInAndSettled waits until the sign-in's own loads are finished, so the request counts
 * a test takes afterwards include only its own traffic.
 */
package com.quaridor.ccmd.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import api.ApiRequest;

import app.api.ApiClient;
import app.core.ErrorResponse;
import app.ui.UiUtils;

import backend.BackendServer;

import com.quaridor.ccmd.AppStart;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** ApiClient and AuthTokenManager: the auth markers, renewing rejected tokens, logout when renewal fails. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TokenFlowTest {
    /** Makes the backend stand-in forget the tokens it issued (as after their revocation). */
    static void forget(String... maps) throws Exception {
        for (String name : maps) {
            // The names must match BackendServer's private map fields, or getDeclaredField throws
            // NoSuchFieldException.
            Field f = BackendServer.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(AppStart.backend())).clear();
        }
    }

    /** Signed in, once the member's cards that a sign-in loads (with the member token) have come. */
    static Account loggedInAndSettled() throws Exception {
        Account a = Account.loggedIn();
        // RetailerCardsData is stored from a load that uses the member token, so once it is
        // present that token has already been used.
        Account.await(() -> Account.data("RetailerCardsData") != null);
        return a;
    }

    static String send(String path, String marker) throws Exception {
        // The request is built the way the app builds member requests: a member URI, a deviceOS
        // query parameter and a JSON content type, plus the chosen marker.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setPath(ApiRequest.buildMemberUri(path).toString());
        request.addQueryParam("deviceOS", "Android");
        request.addHeader("Content-Type", "application/json");
        request.setAuthType(marker);
        AtomicReference<String> answer = new AtomicReference<>();
        // execute's result crosses from the worker thread through the AtomicReference; it stays
        // null if execute returns null.
        Thread worker = new Thread(() -> answer.set(ApiClient.getInstance().execute(request)));
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            // join(10) waits at most 10 ms, so the main looper is idled about every 10 ms until
            // the worker ends.
            worker.join(10);
        }
        return answer.get();
    }

    @Test
    public void eachAuthMarkerSendsItsTokens() throws Exception {
        Account.loggedIn();
        assertTrue(new ErrorResponse(send("settings", "apiAuthType")).isSuccess());
        // Without a marker, the backend answers with error code "105".
        assertEquals("105", new ErrorResponse(send("settings", null)).getErrorCode());
        assertTrue(new ErrorResponse(send("members/100200300", "memberAuthType")).isSuccess());
        assertTrue(new ErrorResponse(send("members/100200300", "combinedAuthType")).isSuccess());
        long served = Account.served("GET /settings");
        // An unknown marker makes execute return null and send nothing, because the GET /settings
        // count does not change.
        assertNull(send("settings", "unknownAuthType"));
        assertEquals(served, Account.served("GET /settings"));
    }

    @Test
    public void aRejectedMemberTokenIsRenewedAndTheRequestResent() throws Exception {
        Account a = loggedInAndSettled();
        // Only the member access tokens are forgotten; the refresh tokens remain, so a renewal can
        // still succeed.
        forget("memberTokens");
        a.open("HomeRewards", "AccountProfile");

        assertEquals("member@example.com", a.shown("AccountProfile", "ProfileEmailLabel"));
        assertEquals(1, Account.served("POST /members/100200300/token"));
        // Two GETs are counted: the rejected one and the one resent after the single renewal.
        assertEquals(2, Account.served("GET /members/100200300"));
    }

    @Test
    public void aMemberTokenThatCannotBeRenewedLogsOut() throws Exception {
        Account a = loggedInAndSettled();
        // With the refresh tokens gone too, renewal fails and the app logs the member out.
        forget("memberTokens", "memberRefreshTokens");
        a.open("HomeRewards", "AccountProfile");

        Account.await(() -> "Login".equals(a.top()));
        assertFalse(UiUtils.hasCredentials());
    }

    @Test
    public void aRejectedApiTokenIsRenewedOnceInTwoMinutes() throws Exception {
        Account a = loggedInAndSettled();
        Field lastRetry = ApiClient.class.getDeclaredField("lastRetry");
        lastRetry.setAccessible(true);
        // lastRetry is cleared by reflection, so the renewal in this test is not held back by one
        // made earlier.
        lastRetry.set(ApiClient.getInstance(), null);
        forget("apiTokens");
        // The count is taken before the page opens, so each later check sees only the grants made
        // in this test.
        long grants = Account.served("POST /accesstokens");
        a.open("HomeRewards", "AccountSecurity");
        assertEquals("What was the name of your first pet?", a.shown("AccountSecurity", "QuestionLabel"));
        assertEquals(grants + 1, Account.served("POST /accesstokens"));

        forget("apiTokens");
        a.type("AccountSecurity", "SecurityAnswerInput", "Rex");
        a.click("AccountSecurity", "CheckAnswerButton");
        assertEquals("System Error", a.popup());
        // The second rejection comes soon after the first renewal, so no new grant is requested
        // and the member sees "System Error".
        assertEquals(grants + 1, Account.served("POST /accesstokens"));
    }
}
