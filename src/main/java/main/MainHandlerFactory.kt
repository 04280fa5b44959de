/*
 * Creates the main-thread dispatcher and builds Android Handlers, asynchronous when requested and
 * supported. mainHandler wraps an async Handler on the main Looper in HandlerContext and is null
 * if that setup throws. createHandler uses Handler.createAsync on API 28 and above, a constructor
 * looked up by reflection on API 16 to 27, and a plain Handler otherwise.
 */
package main

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

internal object MainHandlerFactory {
    @Volatile
    private var choreographer: Choreographer? = null

    @JvmField
    val mainHandler: MainDispatcherBase? = kotlin.runCatching {
        HandlerContext(createHandler(Looper.getMainLooper(), true))
    }.getOrNull()

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        // Asynchronous handlers are not attempted below API 16.
        if (!async || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return Handler(looper)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
        }
        return try {
            Handler::class.java
                .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                .newInstance(looper, null, true)
        } catch (e: NoSuchMethodException) {
            // Without that constructor the handler falls back to synchronous messages.
            Handler(looper)
        }
    }
}
