/*
 * Turns an incoming deep link into one Sync action whose syncActions list runs in order: a Goto to
 * the given key, a Goto to the page named by the URI path, that page's DEEPLINK actions, and then
 * any extra action data. Query parameters of the URI are saved to DataStore under DeepLinkData
 * before the page is resolved. If the page exists but the activity cannot show it and no member
 * tokens are present, the URI is persisted. handleDeferredDeepLink later replays that URI and
 * clears it.
 */
package analytics;

import android.net.Uri;
import android.text.TextUtils;

import com.quaridor.ccmd.ui.ActionRunner;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiComponent;

import app.core.ContentManager;
import app.core.DataStore;
import app.core.JsonData;
import app.secure.AppLog;
import app.ui.ActionDispatcher;

import auth2.AuthTokenManager;

import java.util.List;
import java.util.Set;

/**
 * This class is responsible for handling the deeplink of the application
 */
public class DeepLinkHandler {
    private DeepLinkHandler() {
    }

    public static DeepLinkHandler getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        public static final DeepLinkHandler instance = new DeepLinkHandler();
    }

    /**
     * Each query parameter becomes a string field. With at least one parameter, the full URI is
     * added under DeepLink. With none, the stored entry is set to null, so parameters from an
     * earlier link do not linger.
     */
    private void saveDeepLinkParams(Uri uri) {
        Set<String> queryParameterNames = uri.getQueryParameterNames();
        JsonData deepLinkData = new JsonData("{}");
        for (String queryParameterName : queryParameterNames) {
          deepLinkData.putString(
                  queryParameterName,
                  uri.getQueryParameter(queryParameterName));
        }
        if(!queryParameterNames.isEmpty()) {
            deepLinkData.putString("DeepLink", uri.toString());
            DataStore.getInstance().storeWithPolicy("DeepLinkData", deepLinkData, "no");
        } else {
            DataStore.getInstance().storeWithPolicy("DeepLinkData", null, "no");
        }
    }

    // Builds the action without string concatenation so the target cannot alter the JSON
    private JsonData buildAction(String cmd, String target) {
        JsonData action = new JsonData();
        action.putString("cmd", cmd);
        action.putString("target", target);
        return action;
    }

    public void handleDeepLink(CcmdActivity activity, String key, Uri deepLinkUri, JsonData actionData) {
        UiComponent component = null;
        // Starts with an empty syncActions list. With no key, no usable path and no actionData,
        // the Sync runs with nothing in it.
        JsonData deepLinkActionsData = new JsonData("{\"cmd\":\"Sync\",\"syncActions\":[]}");
        if (!TextUtils.isEmpty(key)) {
            deepLinkActionsData.appendToList("syncActions", buildAction("Goto", key));
        }
        if (deepLinkUri != null && !TextUtils.isEmpty(deepLinkUri.getPath())) {
            saveDeepLinkParams(deepLinkUri);
            // Removes every slash rather than taking the last segment, so a path of /offers/list
            // yields offerslist.
            String pageName = deepLinkUri.getPath().replace("/", "");
            JsonData actionDataModel = buildAction("OpenDeepLink", deepLinkUri.toString());
            component = ContentManager.getInstance().getComponent(pageName, actionDataModel, activity);
            if (component != null) {
                if (activity.canShowPage(component)) {
                    // Skips a second Goto when the path names the same page as key, compared
                    // without case. For example, key Home with path /home adds only one Goto.
                    if (!pageName.equalsIgnoreCase(key)) {
                        deepLinkActionsData.appendToList("syncActions", buildAction("Goto", pageName));
                    }
                } else if (!isUserLoggedIn()){
                    // Stores the URI only when the page was found but cannot be shown and the user
                    // has no tokens. A logged-in user who cannot see the page gets no deferred
                    // link.
                    JsonData actionData1 = new JsonData();
                    actionData1.putString("deepLinkUri", deepLinkUri.toString());
                    DataStore.getInstance().storeWithPolicy("Internal_DeferredDeepLinkData", actionData1, "persist");
                }
            }
        }
        // component stays null when the URI had no path. canShowPage is checked again, so DEEPLINK
        // actions are added only for a page the activity can display.
        if (component != null && activity.canShowPage(component)) {
            List<ActionRunner> actionList = ActionDispatcher.buildActionsByName(component, "DEEPLINK", activity, null);
            if (actionList != null && !actionList.isEmpty()) {
                for (ActionRunner runner : actionList) {
                    deepLinkActionsData.appendToList("syncActions", runner.getActionData());
                }
            }
        }
        // The caller's actionData always goes last, after any Goto and page actions.
        if (actionData != null) {
            deepLinkActionsData.appendToList("syncActions", actionData);
        }
        AppLog.verbose("SFMC", "DeepLinkActionsData = " + deepLinkActionsData.toString());
        // Runs the whole assembled Sync as one ActionRunner.
        ActionRunner deepLinkRunner = new ActionRunner(null, deepLinkActionsData, activity, null);
        deepLinkRunner.execute(null);

    }

    /**
     * Processes the deep link that was saved while the user was not logged in, and clears it.
     */
    public void handleDeferredDeepLink(CcmdActivity activity, String key, String uri, String extraData)
    {
        // The saved URI is read, then cleared, before it is handled, so a deferred link is
        // replayed only once. It is handled with no extra action data.
        JsonData data = DataStore.getInstance().getData("Internal_DeferredDeepLinkData");
        Uri deepLinkUri = Uri.parse(data.getString("deepLinkUri"));
        DataStore.getInstance().storeWithPolicy("Internal_DeferredDeepLinkData", null, "persist");
        handleDeepLink(activity, key, deepLinkUri, null);
    }

    /**
     * This function check's whether the user is logged in or not
     *
     */

    public boolean isUserLoggedIn() {

        // Both the member access token and the refresh token must be non-empty. If either is
        // missing, the user counts as logged out.
        return !TextUtils.isEmpty(AuthTokenManager.getInstance().getMemberAccessToken()) && !TextUtils.isEmpty(AuthTokenManager.getInstance().getMemberRefreshToken());
    }
}
