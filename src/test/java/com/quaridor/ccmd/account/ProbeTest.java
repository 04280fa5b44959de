package com.quaridor.ccmd.account;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.quaridor.ccmd.AppStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProbeTest {
    static void dump(View v, String ind) {
        System.out.println("DUMP" + ind + v.getClass().getSimpleName() + " tag=" + v.getTag() + " vis=" + v.getVisibility() + " shown=" + v.isShown() + (v instanceof TextView ? " text=" + ((TextView) v).getText() : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
    @Test
    public void probe2() throws Exception {
        Activity a = AppStart.launch();
        dump(a.getWindow().getDecorView(), " ");
    }
    @Test
    public void probe() throws Exception {
        Activity a = AppStart.launch();
        dump(a.getWindow().getDecorView(), " ");
    }
}
