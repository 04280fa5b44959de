/*
 * Opens each page of the app's rich content gallery in Robolectric and checks the page's views and
 * the backend requests it caused. Each test first calls open(), which launches the app through
 * AppStart and taps from the Login page to one gallery page. Views are found by their tag among
 * visible views only. tap() and waitFor() move the main looper forward in 100 ms steps and call
 * AppStart.settle() after each step, so work that is posted or arrives from the backend can land.
 * Map pages are inspected through the map shadows in com.quaridor.ccmd.maps, which also drive
 * marker taps, map taps and drags.
 */
package com.quaridor.ccmd.uirich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.core.DataStore;
import app.ui.dynamic.CircleProgressView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.StartTest;
import com.quaridor.ccmd.maps.ShadowGoogleMap;
import com.quaridor.ccmd.maps.ShadowMapView;
import com.quaridor.ccmd.maps.ShadowMarker;
import com.quaridor.ccmd.maps.ShadowBitmapDescriptorFactory;
import com.quaridor.coremark.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * The rich content types (images, tabs, progress, punch cards, web, map) as the app shows them from
 * its content: Login -> "Rich content" -> one page per type, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UiRichTest {
    /**
     * Set by open(); every test calls open() first, because root() and every lookup built on it
     * dereference this field.
     */
    private Activity activity;

    // ---- helpers ----

    private View root() {
        return activity.getWindow().getDecorView();
    }

    /** The shown view whose tag is the component's name (the last one: pages stack up). */
    private View shown(String name) {
        // collect() walks the tree depth-first in pre-order, so the last match is the one latest
        // in the tree; a page pushed on top of an earlier page therefore wins over it. A result of
        // null means nothing visible carries the tag, and the tests rely on that to assert that a
        // view is gone.
        List<View> found = new ArrayList<>();
        collect(root(), name, found);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static void collect(View v, String name, List<View> out) {
        // INVISIBLE and GONE both prune the whole subtree, so a view on a hidden page never
        // matches, even when its own visibility is VISIBLE.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // name.equals(tag) is false for a null tag or a tag that is not a String, so such views
        // are passed over. The name itself must be non-null.
        if (name.equals(v.getTag())) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), name, out);
            }
        }
    }

    /**
     * Returns the view itself if it is a TextView, or else the first TextView found depth-first
     * among its children; it gives null when there is none.
     */
    private static TextView textOf(View v) {
        if (v instanceof TextView) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = textOf(((ViewGroup) v).getChildAt(i));
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static void run(int ms) throws Exception {
        // The step count is ms / 100 with integer division, so run(250) moves the looper on by 200
        // ms and run(50) does nothing at all.
        for (int i = 0; i < ms / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AppStart.settle();
        }
    }

    private void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The deadline is wall-clock time, not looper time. Each round moves the looper on by 100
        // ms and then sleeps 20 ms of real time, which gives work on other threads, such as HTTP
        // calls, a chance to finish.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            // The condition is checked before any time is advanced, so a condition that already
            // holds returns at once.
            if (condition.getAsBoolean()) {
                return;
            }
            run(100);
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + "; on screen: " + StartTest.texts(root()));
    }

    /** A finger's tap at the centre of the component's view (a button's click). */
    private void tap(String name) throws Exception {
        // Waiting first means v below is non-null when the tap starts.
        waitFor(name + " shown", () -> shown(name) != null);
        View v = shown(name);
        // A Button is clicked directly. Any other view gets a synthetic ACTION_DOWN and, 50 ms
        // later, an ACTION_UP at its centre in its own coordinates; for example, a view 200 by 100
        // px is touched at (100, 50).
        if (v instanceof android.widget.Button) {
            v.performClick();
        } else {
            long t = android.os.SystemClock.uptimeMillis();
            float x = v.getWidth() / 2f;
            float y = v.getHeight() / 2f;
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        }
        // After every tap the looper moves on by 700 ms, in seven steps, so the click's effects
        // settle before the caller checks anything.
        run(700);
    }

    /** Starts the app and opens a page of the "Rich content" gallery from the Login page. */
    private void open(String galleryButton, String page) throws Exception {
        // Each test gets a fresh activity from AppStart.launch().
        activity = AppStart.launch();
        tap("OpenUiRichGalleryButton");
        tap(galleryButton);
        waitFor(page, () -> shown(page) != null);
        // A further 500 ms after the page appears lets its content finish loading.
        run(500);
    }

    private Bitmap bitmapOf(String image) throws Exception {
        // Waits until the drawable is a BitmapDrawable, so having no drawable or a different kind
        // of drawable keeps the wait going. The cast fails if the tagged view is not an ImageView.
        waitFor(image + "'s image", () -> ((ImageView) shown(image)).getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) ((ImageView) shown(image)).getDrawable()).getBitmap();
    }

    // ---- jobs ----

    @Test
    public void imagesShowLocalCdnUrlAndBarcodeSources() throws Exception {
        open("UiRichGoImages", "UiRichImages");

        // No wait is needed here: the image is read as soon as the page is shown.
        Drawable local = ((ImageView) shown("UiRichLocalImage")).getDrawable();
        assertNotNull("local drawable by name", local);
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) shown("UiRichLocalImage")).getScaleType());
        Bitmap cdn = bitmapOf("UiRichCdnImage");
        assertEquals(160, cdn.getWidth());
        // The request names the xhdpi variant of the image, which matches the density in the
        // @Config qualifiers.
        assertTrue(AppStart.backend().requests.contains("GET /prod/images/uirich_logo-xhdpi.png"));
        assertEquals(200, bitmapOf("UiRichUrlImage").getWidth());
        assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) shown("UiRichUrlImage")).getScaleType());
        assertEquals(600, bitmapOf("UiRichBarcodeImage").getWidth());
        Bitmap qr = bitmapOf("UiRichQrImage");
        View qrView = shown("UiRichQrImage");
        // The QR bitmap must be square at the view's smaller side; for a view 300 by 200 px, the
        // bitmap must be 200 px wide.
        assertEquals("QR drawn at the image's smaller side", Math.min(qrView.getWidth(), qrView.getHeight()), qr.getWidth());
        assertEquals(0xFFFFF9C4, qr.getPixel(1, 1));

        // The drawable is captured before the tap so the test can show that selecting the image
        // swaps in a different drawable object.
        Drawable before = ((ImageView) shown("UiRichToggleImage")).getDrawable();
        tap("UiRichToggleImage");
        assertTrue(shown("UiRichToggleImage").isSelected());
        assertNotSame("selected image", before, ((ImageView) shown("UiRichToggleImage")).getDrawable());
        StartTest.screenshot(activity, "uirich-images");
    }

    @Test
    public void tabsSwitchBySelectTabHighlightTheHeaderAndRememberTheTab() throws Exception {
        open("UiRichGoTabs", "UiRichTabs");
        ViewPager pager = findPager(root());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Opening hours: 7am to 10pm", textOf(shown("UiRichTabInfoText")).getText().toString());
        // A header tag ending in On plus the tab index marks the highlighted header; here only tab
        // 0's is expected.
        assertNotNull("selected header of tab 0", shown("UiRichTabHeadOn0"));

        tap("UiRichShowSpecials");
        // The tab changes through the page's own action, so the test waits for the pager rather
        // than asserting at once.
        waitFor("tab 1 by name", () -> findPager(root()).getCurrentItem() == 1);
        waitFor("specials page", () -> shown("UiRichTabSpecialsText") != null);
        assertNotNull(shown("UiRichTabHeadOn1"));
        assertEquals(null, shown("UiRichTabHeadOn0"));
        // on to another page and back: the page is built again on the tab it showed
        tap("UiRichTabsMore");
        waitFor("next page", () -> shown("UiRichProgress") != null);
        // Going back rebuilds the tabs page. The condition therefore looks up the pager again
        // instead of reusing the earlier reference, and requires it to open on tab 1.
        activity.onBackPressed();
        waitFor("remembered tab", () -> shown("UiRichTabs") != null && findPager(root()) != null
                && findPager(root()).getCurrentItem() == 1 && shown("UiRichTabHeadOn1") != null);
    }

    private ViewPager findPager(View v) {
        List<View> out = new ArrayList<>();
        pagers(v, out);
        // Uses the same rule as shown(): the last visible ViewPager in pre-order, or null when
        // there is none.
        return out.isEmpty() ? null : (ViewPager) out.get(out.size() - 1);
    }

    private static void pagers(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof ViewPager) {
            out.add(v);
        }
        // The instanceof check in the loop condition makes leaf views end the recursion without a
        // cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            pagers(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void progressShowsBarSegmentsFromTheBackendAndFill() throws Exception {
        open("UiRichGoProgress", "UiRichProgress");

        ViewGroup bar = (ViewGroup) ((ViewGroup) shown("UiRichBar")).getChildAt(0);
        // The first child of the bar's track must fill 40% of its width, within 0.01; for a track
        // 300 px wide, that is 120 px, give or take 3 px.
        assertEquals(0.4, bar.getChildAt(0).getWidth() / (double) bar.getWidth(), 0.01);
        // The segments come from the backend, so the test waits for all 12 before indexing into
        // them.
        waitFor("12 segments", () -> ((ViewGroup) shown("UiRichSegments")).getChildCount() == 12);
        ViewGroup segments = (ViewGroup) shown("UiRichSegments");
        // Index 4 is the fifth segment. It is expected on and the sixth off, so exactly the first
        // five segments are filled.
        assertEquals("UiRichSegmentOn", segments.getChildAt(4).getTag());
        assertEquals("UiRichSegmentOff", segments.getChildAt(5).getTag());
        assertTrue(AppStart.backend().requests.contains("GET /prod/program/uirich/card"));
        // The fill must be drawn by a CircleProgressView as the first child of its container.
        assertTrue(((ViewGroup) shown("UiRichFill")).getChildAt(0) instanceof CircleProgressView);
    }

    @Test
    public void punchCardsShowSixOrTwelvePunchesWithTheSelectedCount() throws Exception {
        open("UiRichGoPunches", "UiRichPunches");

        List<Boolean> six = List.of(true, true, false, false, false, false);
        // Besides the selection, the wait also requires the row's last punch to have a drawable,
        // so the row is complete before the twelve-punch card is checked.
        waitFor("punch images", () -> six.equals(selection("UiRichPunches6", 1, 6))
                && ((ImageView) punch("UiRichPunches6", "Punch16")).getDrawable() != null);
        // each punch's image arrives on its own
        List<Boolean> expected = List.of(true, true, true, true, true, false, false, false, false, false, false, false);
        // The twelve-punch card spans rows 2 and 3, six punches each. The wait also covers
        // Punch36, its last punch, whose image loads separately.
        waitFor("card data", () -> expected.equals(twelve()) && ((ImageView) punch("UiRichPunches12", "Punch36")).getDrawable() != null);
        assertEquals(expected, twelve());
        assertTrue(AppStart.backend().requests.contains("GET /prod/images/uirich_punched_5-xhdpi.png"));
        assertTrue(AppStart.backend().requests.contains("GET /prod/images/uirich_punch_12-xhdpi.png"));
    }

    private List<Boolean> twelve() {
        // selection() returns an ArrayList, so row 3 can be appended to row 2 to give 12 entries
        // in card order.
        List<Boolean> twelve = selection("UiRichPunches12", 2, 6);
        twelve.addAll(selection("UiRichPunches12", 3, 6));
        return twelve;
    }

    private View punch(String card, String name) {
        // The search stays inside the card's view. Tags are "Punch" followed by row and index; row
        // 3, index 6 gives "Punch36".
        return shown(card).findViewWithTag(name);
    }

    /** Which punches of a row show the punched image (the stand-in's teal). */
    private List<Boolean> selection(String card, int row, int n) {
        List<Boolean> out = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            Drawable d = ((ImageView) punch(card, "Punch" + row + i)).getDrawable();
            // A punch counts as punched only if it has a BitmapDrawable whose pixel (1,1) equals
            // the expected colour; no drawable, or any other drawable or colour, counts as false.
            out.add(d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(1, 1) == 0xFF00897B);
        }
        return out;
    }

    @Test
    public void webShowsHtmlSendsLinksAndTakesMessagesFromItsPage() throws Exception {
        open("UiRichGoWeb", "UiRichWeb");
        WebView web = (WebView) shown("UiRichWebView");
        String loaded = shadowOf(web).getLastLoadData().data;
        // The page's HTML was handed to the WebView as data, and the test decodes it from Base64
        // with flag 0 (DEFAULT) before searching it for text.
        assertTrue(new String(android.util.Base64.decode(loaded, 0)).contains("Store news"));
        WebView terms = (WebView) shown("UiRichTermsView");
        // The terms view loads its URL after the page is built, so the test waits for it.
        waitFor("the bound URL", () -> "https://www.example.com/stamp-card/terms".equals(shadowOf(terms).getLastLoadedUrl()));

        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        // The bridge is only an Object here, so receiveMessage is called by reflection. The
        // message is sent as a JSON string literal, with its quotes, and the DataStore must hold
        // the value without them.
        bridge.getClass().getMethod("receiveMessage", String.class).invoke(bridge, "\"liked\"");
        run(300);
        assertEquals("liked", DataStore.getInstance().getValue("WebCallBackData.message"));
        waitFor("reply shown", () -> shown("UiRichWebReply") != null);

        // An external link must be taken over by the page, returning true, and be handed to an
        // activity started with that URI; the application's shadow returns that started intent.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://play.google.com/store"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store"), browser.getData());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "coremark://localhost/UiRichTabs"));
        waitFor("deep-linked page", () -> shown("UiRichTabs") != null);
    }

    // ---- map ----

    private ShadowGoogleMap map() {
        return map("UiRichMap");
    }

    private ShadowGoogleMap map(String name) {
        // The MapView is found by its id inside the named component. Its shadow has no map until
        // the map is ready, and then this returns null, which is why the callers wait on map() !=
        // null.
        MapView view = shown(name).findViewById(R.id.mapView);
        ShadowMapView shadow = Shadow.extract(view);
        return shadow.getMap() == null ? null : Shadow.extract(shadow.getMap());
    }

    @Test
    public void mapShowsMarkersSelectsOnTapAndFetchesTheRegionAfterAMove() throws Exception {
        open("UiRichGoMapPage", "UiRichMapPage");
        waitFor("4 markers", () -> map() != null && map().getMarkers().size() == 4);
        ShadowGoogleMap map = map();
        Marker midtown = map.getMarkers().get(1);
        // Index 1 of the markers list is the one whose latitude is checked; the test then taps it.
        assertEquals(33.7812, midtown.getPosition().latitude, 1e-6);

        map.tapMarker(midtown);
        run(300);
        waitFor("selected place", () -> shown("UiRichMapSelected") != null
                && "Midtown Market".contentEquals(textOf(shown("UiRichMapSelected")).getText()));

        // Tapping the map away from any marker must clear the selection.
        map.tapMap(new LatLng(33.8, -84.4));
        run(300);
        assertEquals(null, shown("UiRichMapSelected"));

        // the user drags to Decatur at zoom 14: after the search delay, the places in view only
        map.drag(new LatLng(33.7748, -84.2963), 14);
        // This is 25 looper steps of 100 ms, 2.5 s in all.
        run(2500);
        waitFor("region fetch", () -> map().getMarkers().size() == 1);
        assertTrue(AppStart.backend().requests.contains("GET /prod/program/uirich/places"));
        assertEquals(33.7748, map().getMarkers().get(0).getPosition().latitude, 1e-6);
        // Once the region has been fetched, the out-of-range view inside the map component stays
        // INVISIBLE.
        assertEquals(View.INVISIBLE, shown("UiRichMap").findViewWithTag("UiRichMapOutOfRange").getVisibility());
    }

    private long placeSearches() throws Exception {
        // Counts every request recorded exactly as this method and path, so repeated fetches each
        // add one.
        return AppStart.backend().requests.stream().filter("GET /prod/program/uirich/places"::equals).count();
    }

    @Test
    public void aMapWithARedoSearchButtonFetchesTheRegionOnlyWhenAskedAndDrawsItsPinComponent() throws Exception {
        open("UiRichGoMapSearch", "UiRichMapSearch");
        waitFor("4 markers", () -> map("UiRichSearchMap") != null && map("UiRichSearchMap").getMarkers().size() == 4);
        ShadowMarker pin = Shadow.extract(map("UiRichSearchMap").getMarkers().get(0));
        // The marker icon is turned back into a bitmap so the size and colour of the drawn pin
        // component can be checked.
        Bitmap icon = ShadowBitmapDescriptorFactory.bitmapOf(pin.getIcon());
        assertEquals("the pin component drawn at its size", 80, icon.getWidth());
        assertEquals(0xFF6A1B9A, icon.getPixel(1, 1));
        // The redo-search button is not shown before the map has moved.
        assertEquals(null, shown("UiRichSearchRedo"));

        map("UiRichSearchMap").drag(new LatLng(33.7748, -84.2963), 14);
        run(2500);
        // After the drag, the count stays at one, from the first load, and the four markers stay.
        // On this page the region is fetched only when the redo button is tapped.
        assertEquals(1, placeSearches());
        assertEquals(4, map("UiRichSearchMap").getMarkers().size());
        assertNotNull("the redo-search button shows after the move", shown("UiRichSearchRedo"));

        tap("UiRichSearchRedo");
        waitFor("the region's places", () -> map("UiRichSearchMap").getMarkers().size() == 1);
        assertEquals(2, placeSearches());
    }
}
