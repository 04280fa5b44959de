package config;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quaridor.ccmd.application.CcmdApplication;

/**
 * Firebase Remote Config: fetches the values and tells whether this app version must be updated
 * before use (the "ForceUpdate" page).
 */
public class RemoteConfigManager {

    /** Lowest app version ("1.16.0") that may still run; empty when no minimum is set. */
    private static final String MINIMUM_VERSION_KEY = "minimum_app_version";

    /**
     * Fetches the values and makes them active once the task completes.
     */
    public static Task<Boolean> fetchConfig() {
        return FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    /**
     * True when the installed version name is lower than the configured minimum.
     */
    public static boolean isUpdateRequired() {
        String minimum = FirebaseRemoteConfig.getInstance().getString(MINIMUM_VERSION_KEY);
        if (minimum.isEmpty()) {
            return false;
        }
        String current = CcmdApplication.getVersionName(CcmdApplication.getInstance());
        return compareVersions(current, minimum) < 0;
    }

    /**
     * Compares dotted versions part by part as numbers; a missing or non-numeric part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? parsePart(pa[i]) : 0;
            int vb = i < pb.length ? parsePart(pb[i]) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
