package app.actions;

import android.content.Context;

import app.core.JsonData;
import app.secure.AppLog;
import com.quaridor.ccmd.ui.ActionRunner;
import com.salesforce.android.cases.core.CaseClientConfiguration;
import com.salesforce.android.cases.ui.CaseUI;
import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.cases.ui.CaseUIConfiguration;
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
        CaseClientConfiguration coreConfiguration = CaseClientConfiguration.builder(
                data.getString("communityUrl"), data.getString("createCaseActionName"))
                .caseListName(data.getString("caseListName"))
                .build();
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
                        AppLog.error(TAG, "Support cases could not start: " + error);
                    }
                });
        return action.getRequestData();
    }
}
