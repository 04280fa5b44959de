package app.remote;

import android.content.Context;
import android.os.RemoteException;

/**
 * A client connecting to a remote service.
 *
 * <p>Instances are created through {@link #builder(Context)}.
 */
public abstract class RemoteClient {
    public RemoteClient() {
    }

    /**
     * Create a new builder for a client.
     *
     * @param context the context to use to interact with services.
     * @return {@link Builder}
     */
    public static Builder builder(Context context) {
        return new RemoteClient.Builder(context);
    }

    public abstract void setListener(ConfigManager manager);

    /**
     * @throws RemoteException if there is an error communicating with the service.
     */
    public abstract ColorParser getService()
            throws RemoteException;

    /**
     * A class for building a {@link RemoteClient}. Build the client by calling {@link #build}.
     */
    public static final class Builder {
        private final Context context;

        /**
         * Returns a new {@link RemoteClient}.
         *
         * @throws IllegalArgumentException if the context was not set.
         */
        public RemoteClient build() {
            // The context field is final and set only through builder(Context), so it is null here
            // only if builder was given null.
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            // Every call returns a new AppConfig on the same context.
            return new AppConfig(context);
        }

        /**
         * Private, so builders come only from RemoteClient.builder.
         */
        private Builder(Context context) {
            this.context = context;
        }
    }



}
