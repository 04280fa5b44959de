package com.quaridor.ccmd.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.core.DataStore;
import app.core.JsonData;

import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.StartTest;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the started app's account pages the way a member does. */
final class Account {
    final Activity activity;

    Account(Activity activity) {
        this.activity = activity;
    }

    static Account loggedOut() throws Exception {
        Account a = new Account(AppStart.launch());
        await(() -> a.view("Login") != null);
        return a;
    }

    static Account loggedIn() throws Exception {
        return new Account(AppStart.login());
    }

    /** The shown view tagged with this name (a page, a component), the last page's first. */
    View view(String name) {
        return find(activity.getWindow().getDecorView(), name);
    }

    private static View find(View v, String name) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof ViewGroup) {
            // pages are stacked: the last one added is on top
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = find(((ViewGroup) v).getChildAt(i), name);
                if (f != null) {
                    return f;
                }
            }
        }
        return name.equals(v.getTag()) ? v : null;
    }

    TextView field(String page, String name) {
        View root = view(page);
        return root == null ? null : AppStart.shownText(root, name);
    }

    /** The page on top: the last one the app added. */
    String top() {
        return top(activity.getWindow().getDecorView());
    }

    private static String top(View v) {
        if (v instanceof android.widget.ScrollView && v.isShown() && v.getTag() instanceof String) {
            return (String) v.getTag();
        }
        if (v instanceof ViewGroup && v.isShown()) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                String t = top(((ViewGroup) v).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    String text(String page, String name) {
        TextView t = field(page, name);
        return t == null ? "" : t.getText().toString();
    }

    void type(String page, String name, String value) {
        field(page, name).setText(value);
    }

    /** Clicks a component (buttons act after a short delay) and lets the app run. */
    void click(String page, String name) throws Exception {
        View v = field(page, name);
        (v != null ? v : find(view(page), name)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
    }

    /** Opens a page from the hub's link button. */
    void open(String hub, String page) throws Exception {
        click(hub, "Open" + page + "Button");
        await(() -> view(page) != null);
    }

    String shown(String page, String name) throws Exception {
        await(() -> !text(page, name).isEmpty());
        return text(page, name);
    }

    /** Waits for the error popup and returns its message. */
    String popup() throws Exception {
        FragmentActivity fa = (FragmentActivity) activity;
        await(() -> fa.getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP") != null);
        Fragment popup = fa.getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP");
        String message = new JsonData(popup.getArguments().getString("popupData")).getString("message");
        ((DialogFragment) popup).dismiss();
        settle();
        return message;
    }

    boolean popupShown() {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP") != null;
    }

    static JsonData data(String key) {
        return DataStore.getInstance().getData(key);
    }

    static String value(String path) {
        return DataStore.getInstance().getValue(path);
    }

    static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppStart.settle();
    }

    /** Runs the app until the condition holds (30 s at most); on failure tells what was on screen. */
    static void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        android.app.Activity shown = com.quaridor.ccmd.ui.CcmdActivity.instance;
        throw new AssertionError("condition not reached; on screen: "
                + (shown == null ? "nothing" : StartTest.texts(shown.getWindow().getDecorView())));
    }

    /** The requests the backend stand-in served whose "METHOD path" ends with this tail. */
    static long served(String methodAndTail) {
        String method = methodAndTail.substring(0, methodAndTail.indexOf(' '));
        String tail = methodAndTail.substring(methodAndTail.indexOf(' ') + 1);
        try {
            return AppStart.backend().requests.stream().filter(r -> r.startsWith(method + " ") && r.endsWith(tail)).count();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
