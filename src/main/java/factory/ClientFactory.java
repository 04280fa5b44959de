/*
 * Builds HttpClient instances from a context and two Settings2 values supplied by providers. get
 * reads all three providers on each call and passes them in order to newInstance, which constructs
 * a new client every time; create and newInstance let callers use the same wiring without holding
 * a factory.
 */
package factory;

import android.content.Context;

import di.Factory;
import inject.Provider;
import settings.Settings2;

public final class ClientFactory implements Factory<HttpClient> {

    private final Provider<Context> contextProvider;

    private final Provider<Settings2> settingsProvider;

    /**
     * Second Settings2 source, passed as the third constructor argument of HttpClient.
     */
    private final Provider<Settings2> settings2Provider;

    public ClientFactory(Provider<Context> contextProvider, Provider<Settings2> settingsProvider, Provider<Settings2> settings2Provider) {
        this.contextProvider = contextProvider;
        this.settingsProvider = settingsProvider;
        this.settings2Provider = settings2Provider;
    }

    @Override
    public HttpClient get() {
        return newInstance(contextProvider.get(), settingsProvider.get(), settings2Provider.get());
    }

    public static ClientFactory create(Provider<Context> contextProvider, Provider<Settings2> settingsProvider, Provider<Settings2> settings2Provider) {
        return new ClientFactory(contextProvider, settingsProvider, settings2Provider);
    }

    /** Creates a new {@link HttpClient}. */
    public static HttpClient newInstance(Context context, Settings2 settings, Settings2 settings2) {
        return new HttpClient(context, settings, settings2);
    }
}
