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
        android.app.Activity a = AppStart.launch();
        System.out.println("PROBE1 " + StartTest.texts(a.getWindow().getDecorView()));
        try { AppStart.login(); } catch (Throwable t) { System.out.println("PROBE fail " + t); }
        System.out.println("PROBE2 " + StartTest.texts(a.getWindow().getDecorView()));
        System.out.println("PROBE3 " + AppStart.backend().requests);
    }
}
