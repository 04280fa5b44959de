package com.quaridor.ccmd.places;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.ui.CcmdActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.core.DataStore;
import app.core.JsonData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** Test helpers of the places-cards tests: the started app, signed in, and its pages. */
final class Places {
    static final String[] LOCATION = {android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION};

    private Places() {
    }

    /** Starts the app and signs the seeded member in; the home page shows. */
    static CcmdActivity signedIn() throws Exception {
        return (CcmdActivity) AppStart.login();
    }

    /** The member signs in on a device in Atlanta (location granted, a fresh GPS fix). */
    static CcmdActivity signedInInAtlanta() throws Exception {
        grantLocation();
        platform().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(33.749, -84.388, 0));
        return signedIn();
    }

    static ShadowLocationManager platform() {
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    /** A GPS fix taken ageMinutes ago. */
    static Location fix(double lat, double lng, long ageMinutes) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis() - ageMinutes * 60000);
        return l;
    }

    /** Opens a page of the places hub by its link. */
    static void open(CcmdActivity activity, String link) throws Exception {
        click(activity, "Places and cards");
        click(activity, link);
    }

    static void click(CcmdActivity activity, String text) throws Exception {
        waitFor(activity, () -> view(activity, text) != null);
        view(activity, text).performClick();
        // a Button runs its actions 500 ms after the tap
        idle(600);
    }

    static void type(CcmdActivity activity, String hint, String text) throws Exception {
        waitFor(activity, () -> view(activity, hint) != null);
        // as a tap does: a field reacts to typing while it has the focus
        view(activity, hint).requestFocus();
        ((EditText) view(activity, hint)).setText(text);
        AppStart.settle();
    }

    /** Runs the app until the condition holds (10 s at most). */
    static void waitFor(Activity activity, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; on screen: "
                        + com.quaridor.ccmd.StartTest.texts(activity.getWindow().getDecorView()));
            }
            idle(50);
            Thread.sleep(20);
        }
    }

    /** Lets the app's clock run on (delayed clicks, timeouts) and settles it. */
    static void idle(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppStart.settle();
    }

    static void waitForData(Activity activity, String path) throws Exception {
        waitFor(activity, () -> !value(path).isEmpty());
    }

    /** A value of the app's DataStore ("Container.path"), "" when absent. */
    static String value(String path) {
        String v = DataStore.getInstance().getValue(path);
        return v == null ? "" : v;
    }

    static JsonData data(String container) {
        return DataStore.getInstance().getData(container);
    }

    /** The visible TextView showing this text, or the field with this hint. */
    static View view(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The text shown by the component with this name (its view's tag), "" when none shows. */
    static String text(CcmdActivity activity, String name) {
        TextView t = AppStart.shownText(activity.getWindow().getDecorView(), name);
        return t == null ? "" : t.getText().toString();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (text.contentEquals(t.getText()) || (t.getHint() != null && text.contentEquals(t.getHint()))) {
                return v;
            }
        }
        if (v instanceof ViewGroup) {
            // the page on top (added last) first
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * The numbers of the member's cards as the backend lists them (GET members/{acct}/cards with the
     * app's member token): kind "loyalty" (store cards), "fr" (fuel rewards) or "ACH".
     */
    static java.util.List<String> backendCards(String kind) throws Exception {
        String token = auth2.AuthTokenManager.getInstance().getMemberAccessToken();
        java.net.http.HttpRequest r = java.net.http.HttpRequest.newBuilder(java.net.URI.create(
                "http://127.0.0.1:" + AppStart.backend().port() + "/prod/program/v2/coremark/members/100200300/cards"))
                .header("memberAccessToken", token).build();
        String body = java.net.http.HttpClient.newHttpClient().send(r, java.net.http.HttpResponse.BodyHandlers.ofString()).body();
        java.util.List<String> numbers = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("retailerCards")) {
            com.google.gson.JsonObject c = e.getAsJsonObject();
            boolean fr = "10001".equals(c.get("retailerId").getAsString());
            String type = c.get("cardType").getAsString();
            if (kind.equals("fr") ? fr : kind.equals("loyalty") ? type.equals("loyalty") && !fr : type.equals(kind)) {
                numbers.add(c.get("cardNumber").getAsString());
            }
        }
        return numbers;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantLocation() {
        shadowOf(app()).grantPermissions(LOCATION);
    }
}
