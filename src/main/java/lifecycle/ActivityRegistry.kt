package lifecycle

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Keeps track of the activities created in this process. Each registration is one activity
 * object; entries are held weakly, so finished activities drop out once collected.
 */
class ActivityRegistry {

    private val activities = ArrayList<WeakReference<Activity>>()

    fun register(activity: Activity) {
        synchronized(activities) {
            activities.removeAll { it.get() == null }
            activities.add(WeakReference(activity))
        }
    }

    companion object {
        private val instance = ActivityRegistry()

        fun getInstance(): ActivityRegistry {
            return instance
        }
    }
}
