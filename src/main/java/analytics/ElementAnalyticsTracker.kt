/*
 * Forwards UI element taps and views to Firebase Analytics through one shared tracker reached via
 * instance. initialize must run first, because until then logEvent drops every event. trackElement
 * builds a bundle from the element's root name and its tag for the event type. A set of View tags
 * makes each View log once until clearViewedTags empties it.
 */
package analytics

import android.content.Context
import android.os.Bundle
import com.quaridor.ccmd.ui.UiComponent
import com.google.firebase.analytics.FirebaseAnalytics

class ElementAnalyticsTracker {
    /**
     * Stays null until initialize is called.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private val viewedTags: MutableSet<String> = HashSet()

    companion object {
        @JvmStatic
        val instance: ElementAnalyticsTracker
            get() = SharedHolder.sharedInstance
    }

    fun initialize(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    fun logEvent(eventName: String, bundle: Bundle) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics!!.logEvent(eventName, bundle)
        }
    }

    fun trackElement(eventType: String, element: UiComponent) {
        if (element.getAnalyticsEvent(eventType).isEmpty()) {
            return
        }
        val tag = element.getAnalyticsEvent(eventType)
        if (tag.length > 0) {
            val bundle = Bundle()
            // For root name "Home" and tag "promo" this gives "Home-promo".
            val analyticsTag = element.root.name + "-" + tag
            bundle.putString("analyticsTag", analyticsTag)
            val elementName = element.name
            bundle.putString("item_name", elementName)
            // Event types other than "Tap" and "View" build a bundle but log nothing.
            if (eventType == "Tap") {
                logEvent("Tap", bundle)
            } else if (eventType == "View") {
                // A "View" event is only logged once per tag until the tags are cleared
                if (viewedTags.isNotEmpty() && viewedTags.contains(tag)) {
                    return
                }
                logEvent("View", bundle)
                viewedTags.add(tag)
            }
        }
    }

    fun clearViewedTags() {
        viewedTags.clear()
    }

    /**
     * The object is created on first access to instance, by JVM class initialization.
     */
    private object SharedHolder {
        val sharedInstance = ElementAnalyticsTracker()
    }
}
