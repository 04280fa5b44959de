// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.shared.manager;

import android.content.Context;

import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.cases.ui.internal.features.shared.BasePresenter;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each screen its presenter. A presenter lives from its screen's first creation until the
 * screen finishes, so it outlives a re-created activity.
 */
public class PresenterManager {

    private final Map<Class<?>, PresenterProvider<?>> providers = new HashMap<>();
    private final Map<Class<?>, BasePresenter> presenters = new HashMap<>();

    private PresenterManager() {
    }

    public static PresenterManager create(PresenterProvider<?>... providers) {
        PresenterManager manager = new PresenterManager();
        for (PresenterProvider<?> provider : providers) {
            manager.providers.put(provider.getPresenterType(), provider);
        }
        return manager;
    }

    public synchronized <P> P getPresenter(Class<P> presenterType, CaseUIClient client, Context context) {
        BasePresenter presenter = presenters.get(presenterType);
        if (presenter == null) {
            PresenterProvider<?> provider = providers.get(presenterType);
            if (provider == null) {
                throw new IllegalArgumentException("No presenter provider for " + presenterType.getName());
            }
            presenter = provider.create(client, context.getApplicationContext());
            presenters.put(presenterType, presenter);
        }
        return presenterType.cast(presenter);
    }

    public synchronized void release(Class<?> presenterType) {
        BasePresenter presenter = presenters.remove(presenterType);
        if (presenter != null) {
            presenter.destroy();
        }
    }
}
