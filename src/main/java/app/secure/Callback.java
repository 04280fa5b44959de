package app.secure;

/**
 * A listener for a named EventBus event.
 */
public interface Callback {

    /**
     * Called each time the event it is registered under is posted.
     */
    void onEvent();
}
