// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core;

import android.content.Context;

import com.salesforce.android.cases.core.internal.local.CaseDatabase;
import com.salesforce.android.cases.core.internal.operations.OperationFactory;
import com.salesforce.android.cases.core.internal.remote.RemoteRepository;
import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.control.BasicAsync;

import okhttp3.OkHttpClient;

/**
 * Entry point of the case SDK's core: makes a CaseClient for a configuration.
 */
public class CaseCore {

    private final CaseConfiguration configuration;

    private CaseCore(CaseConfiguration configuration) {
        this.configuration = configuration;
    }

    public static CaseCore configure(CaseConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A CaseConfiguration is required");
        }
        return new CaseCore(configuration);
    }

    public Async<CaseClient> createClient(Context context) {
        try {
            CaseDatabase database = new CaseDatabase.Builder()
                    .with(context)
                    .forUser(configuration.getAuthenticatedUser())
                    .build();
            RemoteRepository remote = new RemoteRepository(context, configuration.getCommunityUrl(),
                    configuration.getAuthenticatedUser(), new OkHttpClient());
            return BasicAsync.<CaseClient>immediate(
                    new CaseClient(configuration, database, remote, new OperationFactory()));
        } catch (RuntimeException e) {
            return BasicAsync.error(e);
        }
    }
}
