package deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.quaridor.coremark.R;

/**
 * Turns deep links that arrive with a push notification into the app's own scheme, keeping their
 * path (the page) and query (the deep-link parameters).
 */
public class DeepLinkUtils {

    public static final DeepLinkUtils instance = new DeepLinkUtils();

    /**
     * A link already in the app's scheme is returned as it is. Any other link, such as a web link,
     * becomes "<ccmd_scheme>://localhost/<path>?<query>".
     */
    public Uri resolveLaunchUri(Uri uri, Activity activity) {
        String scheme = activity.getString(R.string.ccmd_scheme);
        if (scheme.equalsIgnoreCase(uri.getScheme())) {
            return uri;
        }
        return uri.buildUpon().scheme(scheme).authority("localhost").fragment(null).build();
    }

    /**
     * An activity resumed with a push launch intent (for example after onNewIntent) gets the
     * resolved link as its "ccmdDeepLinkUri" extra, once.
     */
    public void onActivityResumed(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null || intent.hasExtra("ccmdDeepLinkUri")
                || !"PushNotification".equalsIgnoreCase(intent.getStringExtra("launchFrom"))) {
            return;
        }
        Uri data = intent.getData();
        if (data != null && data.toString().length() > 0) {
            intent.putExtra("ccmdDeepLinkUri", resolveLaunchUri(data, activity));
        }
    }
}
