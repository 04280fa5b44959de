package app.secure

/**
 * Named string events to Callback listeners. A listener stays registered under its event name
 * until that name is unregistered, and runs on the posting thread each time the event is posted.
 * Posting a name nobody listens to does nothing; nothing is kept for later listeners.
 */
class EventBus {

    private val listeners = HashMap<String, MutableList<Callback>>()

    fun register(event: String, callback: Callback) {
        synchronized(listeners) {
            listeners.getOrPut(event) { ArrayList() }.add(callback)
        }
    }

    fun subscribe(event: String, callback: Callback) = register(event, callback)

    /**
     * Drops every listener registered under event.
     */
    fun unregister(event: String) {
        synchronized(listeners) {
            listeners.remove(event)
        }
    }

    fun post(event: String) {
        // A copy is run, so listeners may register or unregister while the event is delivered.
        val callbacks = synchronized(listeners) { listeners[event]?.toList() } ?: return
        for (callback in callbacks) {
            callback.onEvent()
        }
    }

    fun postEvent(event: String) = post(event)

    /**
     * Posts event, then runs callback once.
     */
    fun post(event: String, callback: Callback) {
        post(event)
        callback.onEvent()
    }

    fun getBus(): EventBus = this

    fun bus(): EventBus = this

    companion object {
        @JvmField
        val instance = EventBus()

        fun getInstance(): EventBus = instance

        fun getBus(): EventBus = instance
    }
}
