package app.core

/**
 * The last successful response stored for each data manager key.
 */
object ResponseCache {

    private val responses = HashMap<String, JsonData>()

    @Synchronized
    fun store(key: String, data: JsonData) {
        responses[key] = data
    }
}
