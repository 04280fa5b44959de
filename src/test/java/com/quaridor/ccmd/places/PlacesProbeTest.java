package com.quaridor.ccmd.places;

import com.quaridor.ccmd.ui.CcmdActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlacesProbeTest {
    static void stuck(String when) {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            String st = java.util.Arrays.toString(e.getValue());
            if (e.getKey().getName().startsWith("DefaultDispatcher") || st.contains("DataLoadCoroutine")) {
                System.out.println("PROBE " + when + " " + e.getKey().getName() + " " + st.substring(0, Math.min(1500, st.length())));
            }
        }
    }

    @Test
    public void a() throws Exception {
        CcmdActivity a = Places.signedInInAtlanta();
        Places.open(a, "Stores for my offers");
        Places.waitForData(a, "RewardsInProgressData.offerRewardDetails[0].offerId");
        Places.click(a, "Where my first offer in progress counts");
        Places.waitForData(a, "InProgressOfferLocationsData.locations[0].id");
        stuck("end-a");
    }

    @Test
    public void b() throws Exception {
        stuck("start-b");
        CcmdActivity a;
        try { a = Places.signedInInAtlanta(); } catch (Throwable t) { stuck("failed-b"); throw t; }
        Places.open(a, "Stores near me");
        Places.waitForData(a, "LocationsData.locations[0].id");
        stuck("end-b");
    }

    @Test
    public void c() throws Exception {
        stuck("start-c");
        CcmdActivity a = Places.signedInInAtlanta();
    }
}
