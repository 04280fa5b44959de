/*
 * Reads the action's data into a case configuration and adds the signed-in member as the
 * authenticated user when both an account number and a token are present. It then asks the case UI
 * for its client, which arrives asynchronously. The method returns the action's request data at
 * once, without waiting for the outcome.
 */
package app.actions;

import android.content.Context;

import app.core.JsonData;
import app.secure.AppLog;
import com.quaridor.ccmd.ui.ActionRunner;
import app.core.DataStore;
import auth2.AuthTokenManager;
import com.salesforce.android.cases.core.CaseConfiguration;
import com.salesforce.android.cases.ui.CaseUI;
import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.cases.ui.CaseUIConfiguration;
import com.salesforce.android.service.common.http.AuthenticatedUser;
import com.salesforce.android.service.common.utilities.control.Async;

/**
 * SNAPINSUPPORT: configures the support-case screens from the action's data (communityUrl,
 * createCaseActionName, caseListName) and launches them: the case list for a signed-in support
 * user, otherwise the create-case screen.
 */
public class SnapInSupport {
    private static final String TAG = SnapInSupport.class.getSimpleName();

    public static JsonData getSnapInData(ActionRunner action, final Context context) {
        JsonData data = action.getActionData();
        CaseConfiguration.Builder builder = new CaseConfiguration.Builder(
                data.getString("communityUrl"), data.getString("createCaseActionName"))
                .caseListName(data.getString("caseListName"));
        // A signed-in member is the support user: the case list opens for them, the create-case
        // screen for everybody else.
        JsonData userData = DataStore.getInstance().getData("UserData");
        // Missing UserData leaves the account number null, so the session stays anonymous.
        String accountNumber = userData == null ? null : userData.getString("accountNumber");
        String token = AuthTokenManager.getInstance().getMemberAccessToken();
        // All three checks must pass: an empty account number or a null token skips the
        // authenticated user.
        if (accountNumber != null && !accountNumber.isEmpty() && token != null) {
            builder.authenticatedUser(new AuthenticatedUser(accountNumber, token));
        }
        CaseConfiguration coreConfiguration = builder.build();
        // The client is requested asynchronously; the handlers below run later, after
        // getSnapInData may have returned.
        CaseUI.with(context)
                .configure(CaseUIConfiguration.create(coreConfiguration))
                .uiClient()
                .onResult(new Async.ResultHandler<CaseUIClient>() {
                    @Override
                    public void handleResult(Async<?> operation, CaseUIClient client) {
                        client.launch(context);
                    }
                })
                .onError(new Async.ErrorHandler() {
                    @Override
                    public void handleError(Async<?> operation, Throwable error) {
                        // A failure here is only logged; the caller is not told.
                        AppLog.error(TAG, "Support cases could not start: " + error);
                    }
                });
        // Whether the screens launch or fail does not change this return value.
        return action.getRequestData();
    }
}
