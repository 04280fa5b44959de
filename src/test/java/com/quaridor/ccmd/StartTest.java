package com.quaridor.ccmd;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaridor.ccmd.ui.CcmdActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobHost.class)
public class StartTest {
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            out.add(t.getText().length() > 0 ? t.getText().toString() : "[" + t.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void launcherShowsTheLoginPage() throws Exception {
        Activity activity = AppStart.launch();
        assertTrue(activity instanceof CcmdActivity);
        List<String> shown = texts(activity.getWindow().getDecorView());
        System.out.println("SHOWN: " + shown + " " + AppStart.backend().requests);
        assertTrue(shown.toString(), !shown.isEmpty());
    }
}
