/*
 * Launches the app through AppStart and checks the first screen it shows and the requests it sent
 * to get there. texts walks the view tree depth-first and collects what visible TextViews show,
 * and the test compares that list and prints it. screenshot renders the window's decor view into a
 * bitmap and saves it as a PNG. Both helpers are public and static; Account.await also uses texts
 * to report what was on screen when a wait fails.
 */
package com.quaridor.ccmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaridor.ccmd.ui.CcmdActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: launcher, splash, content from the backend stand-in, host screen, first page.
 * Also the README's start command: it prints the texts on screen and writes
 * target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    /** The texts of the TextViews under a view, a hint in brackets where the text is empty. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // An invisible or gone view adds nothing, and its children are skipped too, because this
        // return comes before the recursion below.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            // An empty TextView gives its hint in brackets, so an empty field hinted "Password"
            // appears as "[Password]". A missing hint shows as "[null]" through string
            // concatenation.
            out.add(t.getText().length() > 0 ? t.getText().toString() : "[" + t.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so the list puts a parent before its children
            // and earlier siblings before later ones.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which at xhdpi (2x) is 720 by 1280
        // pixels for the configured 360dp by 640dp screen. createBitmap throws if either size is
        // zero, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class runs in the NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // The path is relative to the working directory, and the result of mkdirs is not checked.
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    @Test
    public void launcherShowsTheLoginPageFromTheBackendsContent() throws Exception {
        Activity activity = AppStart.launch();

        assertTrue(activity instanceof CcmdActivity);
        List<String> shown = texts(activity.getWindow().getDecorView());
        System.out.println("Texts on screen: " + shown);
        // Only the first four texts are compared, so anything shown after them does not fail the
        // test. subList throws if fewer than four texts were found.
        assertEquals(Arrays.asList("Sign in", "[Email address]", "[Password]", "Log in"), shown.subList(0, 4));
        // The backend logs each request as a "METHOD path" string, so these contains checks need
        // the exact full path.
        assertTrue(AppStart.backend().requests.contains("POST /prod/auth/v2/accesstokens"));
        assertTrue(AppStart.backend().requests.contains("GET /prod/content/repos/coremark/public/coremark"));
        File png = screenshot(activity, "start");
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // Only the file size is checked, not the pixels.
        assertTrue(png.length() > 1000);
    }
}
