package com.quaridor.ccmd.support;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SupProbeTest {
    static void dump(String when) throws Exception {
        java.lang.reflect.Field f = app.secure.EventBus.class.getDeclaredField("listeners");
        f.setAccessible(true);
        System.out.println("SUPBUS " + when + " " + ((java.util.Map<?, ?>) f.get(app.secure.EventBus.instance)).keySet());
    }
    @Test
    public void probe() throws Exception {
        dump("start");
        Activity home = Support.signedInHome();
        dump("home");
        Support.tap(home, "OpenSupportCasesButton");
        for (int i = 0; i < 20; i++) Support.idle();
        dump("cases");
    }
}
