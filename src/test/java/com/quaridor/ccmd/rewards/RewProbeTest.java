package com.quaridor.ccmd.rewards;

import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.StartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RewProbeTest {
    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        android.app.Activity a = null;
        try { a = RewardsApp.signedIn().activity; } catch (Throwable t) { System.out.println("PROBE fail " + t); }
        
        System.out.println("PROBE3 " + AppStart.backend().requests);
        System.out.println("PROBE4 " + app.core.DataStore.getInstance().getData("UserData"));
    }
}
