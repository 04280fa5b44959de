/*
 * Builds ApiClient instances from a context and an HttpClient, both taken from providers on each
 * get call and handed to newInstance, which creates a new client each time.
 */
package factory;

import android.content.Context;

import di.Factory;
import inject.Provider;

public final class DataClientFactory implements Factory<ApiClient> {

    private final Provider<Context> contextProvider;

    private final Provider<HttpClient> clientProvider;

    public DataClientFactory(Provider<Context> contextProvider, Provider<HttpClient> clientProvider) {
        this.contextProvider = contextProvider;
        this.clientProvider = clientProvider;
    }

    @Override
    public ApiClient get() {
        return newInstance(contextProvider.get(), clientProvider.get());
    }

    public static DataClientFactory create(Provider<Context> contextProvider, Provider<HttpClient> clientProvider) {
        return new DataClientFactory(contextProvider, clientProvider);
    }

    /** Creates a new {@link ApiClient}; the client is passed untyped and cast to {@link HttpClient}. */
    public static ApiClient newInstance(Context context, Object client) {
        // Any argument that is not an HttpClient fails here with a ClassCastException; a null
        // passes the cast.
        return new ApiClient(context, (HttpClient) client);
    }
}
