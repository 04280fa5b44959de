package com.quaridor.ccmd.rewards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.core.DataStore;
import app.core.JsonData;
import app.secure.EventBus;

import com.quaridor.ccmd.AppStart;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: the started app, signed in as the seeded member, driven through its pages. */
final class RewardsApp {
    final Activity activity;

    private RewardsApp(Activity activity) {
        this.activity = activity;
    }

    /** Launches the app and signs in on its Login page. */
    static RewardsApp signedIn() throws Exception {
        forgetListeners();
        RewardsApp app = new RewardsApp(AppStart.launch());
        app.type("EmailAddressInput", "member@example.com");
        app.type("PasswordInput", "Passw0rd!");
        app.click("LoginButton");
        await(() -> data("UserData") != null && app.view("LogoutButton") != null);
        return app;
    }

    /**
     * The event bus and the data store's memory are process singletons: what an earlier test's app
     * left there (listeners of a gone activity, tokens of a stopped backend) is dropped before the
     * app starts again, as a new process would start.
     */
    static void forgetListeners() throws Exception {
        java.lang.reflect.Field listeners = EventBus.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((java.util.Map<?, ?>) listeners.get(EventBus.Companion.getInstance())).clear();
        for (String name : new String[]{"dataCache", "storageTypes"}) {
            java.lang.reflect.Field field = DataStore.class.getDeclaredField(name);
            field.setAccessible(true);
            ((java.util.Map<?, ?>) field.get(null)).clear();
        }
    }

    /** Opens one of the rewards pages from the home page, through the rewards hub. */
    RewardsApp open(String page) throws Exception {
        click("OpenRewardsHubButton");
        await(() -> view("Open" + page + "Button") != null);
        click("Open" + page + "Button");
        return this;
    }

    /** The shown view of a component. */
    View view(String name) {
        return AppStart.shownText(activity.getWindow().getDecorView(), name);
    }

    void type(String name, String text) throws Exception {
        await(() -> view(name) != null);
        ((EditText) view(name)).setText(text);
    }

    void click(String name) throws Exception {
        await(() -> view(name) != null);
        view(name).performClick();
        // a button's click runs 500 ms later on the main looper
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
    }

    /** The text a label shows, "" while it has none. */
    String text(String name) {
        View v = view(name);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** Waits until the label shows a text, and returns it. */
    String shown(String name) throws Exception {
        await(() -> !text(name).isEmpty());
        return text(name);
    }

    /** What the app holds under a data manager key. */
    static JsonData data(String key) {
        return DataStore.getInstance().getData(key);
    }

    /** Waits for the error popup and returns its message. */
    String errorShown() throws Exception {
        await(() -> ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP") != null);
        Fragment popup = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP");
        String message = new JsonData(popup.getArguments().getString("popupData")).getString("message");
        ((DialogFragment) popup).dismiss();
        settle();
        return message;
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
        throw new AssertionError("condition not met in time; on screen: "
                + (shown == null ? "nothing" : com.quaridor.ccmd.StartTest.texts(shown.getWindow().getDecorView())));
    }
}
