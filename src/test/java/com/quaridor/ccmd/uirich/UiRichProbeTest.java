package com.quaridor.ccmd.uirich;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.StartTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UiRichProbeTest {
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void dump(View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + " tag=" + v.getTag() + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight()
                + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    static void run(int ms) throws Exception {
        for (int i = 0; i < ms / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AppStart.settle();
            Thread.sleep(20);
        }
    }

    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Activity a = AppStart.launch();
        View root = a.getWindow().getDecorView();
        System.out.println("IDENT " + a.getResources().getIdentifier("@drawable/uirich_square", null, a.getPackageName()) + " "
            + a.getResources().getIdentifier("drawable/uirich_square", null, a.getPackageName()) + " "
            + a.getResources().getIdentifier("uirich_square", "drawable", a.getPackageName()));
        find(root, "Rich content").performClick();
        run(1500);
        for (String p : new String[] {"Images", "Tabs", "Progress", "Punch cards", "Web", "Map"}) {
            try {
                System.out.println("=== PAGE " + p);
                View b = find(a.getWindow().getDecorView(), p);
                b.performClick();
                run(3000);
                dump(a.getWindow().getDecorView(), "");
                StartTest.screenshot(a, "uirich-" + p.replace(' ', '_'));
                a.onBackPressed();
                run(1000);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
        }
        System.out.println("REQ " + AppStart.backend().requests);
    }
}
