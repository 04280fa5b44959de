/*
 * Sends screen-view, popup-view and click events to Firebase Analytics through one lazily created
 * shared instance. init must run with a Context before track or logEvent, because both use the
 * FirebaseAnalytics field that init sets. track picks a tag, resolves expressions in it and builds
 * one Bundle. It then routes the Bundle by event type: screen and popup views also set the current
 * screen before logging, while clicks log directly.
 */
package analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.data.util.StringUtils;

/**
 * This class is responsible for handling the analytics tracking of the application
 *
 */
public class AnalyticsTracker {

    /**
     * Null until init runs, and every logging path dereferences it.
     */
    private FirebaseAnalytics firebaseAnalytics;

    public static AnalyticsTracker getInstance() {
        // The Holder class loads only on the first call here, so the instance is created lazily
        // and just once by the class loader.
        return AnalyticsTracker.Holder.instance;
    }

    /**
     * Screen name and screen class both carry the resolved tag. The caller's Bundle is changed in
     * place and then logged under eventName.
     */
    private void trackScreen(Bundle params, String screenName, String eventName, Activity activity)
    {
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenName);

        firebaseAnalytics.setCurrentScreen(activity, screenName, screenName);
        logEvent(eventName ,  params);
    }

    public void init(Context context)
    {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(String event, Bundle params)
    {
        firebaseAnalytics.logEvent(event, params);
    }

    public enum EventType
    {
        SCREEN_VIEW,
        CLICK,
        CUSTOM_POPUP_VIEW
    }

    public void track(String tag, EventType eventType, String screenItemName, Activity activity)
    {
        // An empty tag falls back to the item name only for screen and popup views. For example, a
        // CLICK with a null tag returns without logging anything.
        if (TextUtils.isEmpty(tag))
        {
            if (eventType.equals(EventType.SCREEN_VIEW) || eventType.equals(EventType.CUSTOM_POPUP_VIEW))
            {
                tag = screenItemName;
            }
            else
            {
                return;
            }
        }
        // Tags containing ${ or |~ are passed to StringUtils.resolveExpression with a null second
        // argument. Any other tag is sent unchanged.
        if(tag.contains("${")|| tag.contains("|~"))
        {
            tag = StringUtils.resolveExpression(tag, null);
        }
        Bundle params = new Bundle();
        params.putString("analyticsTag", tag);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, screenItemName);
        // The switch covers all three enum values, so each call that reaches it logs exactly one
        // event.
        switch (eventType)
        {
            case SCREEN_VIEW:
                trackScreen(params, tag, "screen_views", activity);
                break;
            case CUSTOM_POPUP_VIEW:
                trackScreen(params, tag, "popup_screen_views", activity);
                break;
            case CLICK:
                logEvent("select_content",  params);
                break;
        }
    }

    private static class Holder {
        public static final AnalyticsTracker instance = new AnalyticsTracker();
    }

    private AnalyticsTracker()
    {
    }

}
