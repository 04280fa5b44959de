package com.salesforce.android.cases.ui;

import android.annotation.SuppressLint;
import android.content.Context;

import com.salesforce.android.cases.core.CaseClient;
import com.salesforce.android.cases.core.CaseCore;
import com.salesforce.android.cases.core.internal.util.ReturnValue;
import com.salesforce.android.cases.ui.internal.client.CaseUIClientImpl;
import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.control.BasicAsync;

/**
 * The {@link CaseUI} provides helper methods to generate a {@link CaseUIClient} for the Salesforce Cases SDK
 * from a {@link CaseUIConfiguration}.
 * <p/>
 * This class is the entry point to the SDK UI.
 */
public class CaseUI {

    @SuppressLint("StaticFieldLeak")
    static CaseUI singleton;

    private CaseUIConfiguration uiConfiguration;

    private CaseUIClient uiClient;

    private Context context;

    private CaseUI(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Clears any previous UI client
     */
    private void clearUIClient() {
        if (uiClient != null) {
            uiClient.close();
            uiClient = null;
        }
    }

    /**
     * Retrieves the CaseUI singleton
     *
     * @param context Android Context
     * @return a singleton instance of {@link CaseUI}
     */
    public static CaseUI with(Context context) {
        if (singleton == null) {
            singleton = new CaseUI(context);
        }
        return singleton;
    }

    /**
     * Configures the {@link CaseUI} and discards any previously created UI client.
     *
     * @param uiConfiguration the UI configuration object.
     * @return itself so you can chain calls after this method.
     */
    public CaseUI configure(CaseUIConfiguration uiConfiguration) {
        this.uiConfiguration = uiConfiguration;
        clearUIClient();
        return this;
    }

    /**
     * Creates a {@link CaseUIClient}.
     *
     * @return {@link Async} which wraps the {@code CaseUIClient} when done.
     */
    public Async<CaseUIClient> uiClient() {
        if (uiConfiguration == null) {
            return BasicAsync.error(new IllegalStateException("You must configure with a " +
                    "CaseUIConfiguration prior to retrieving a CaseUIClient."));
        }

        final ReturnValue<CaseUIClient> returnValue = new ReturnValue<>();
        if (uiClient != null) {
            returnValue.setResult(uiClient);
        } else {
            CaseCore.configure(uiConfiguration.getCoreConfiguration()).createClient(context)
                    .onResult(new Async.ResultHandler<CaseClient>() {
                        @Override
                        public void handleResult(Async<?> operation, CaseClient caseClient) {
                            uiClient = CaseUIClientImpl.create(context, uiConfiguration, caseClient);
                            returnValue.setResult(uiClient);
                        }
                    })
                    .onError(new Async.ErrorHandler() {
                        @Override
                        public void handleError(Async<?> operation, Throwable error) {
                            returnValue.setError(error);
                        }
                    });
        }
        return returnValue;
    }
}
