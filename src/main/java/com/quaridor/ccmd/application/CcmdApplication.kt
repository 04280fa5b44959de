/*
 * Sets up the app process: onCreate publishes this object as the static instance and then
 * initializes a fixed series of singletons, cache sizes and SDKs in a set order. It also keeps
 * named Firebase Performance traces in a map so that other code can start a trace in one place and
 * stop it later by name alone. The version-name helper on the companion works from any Context.
 */
package com.quaridor.ccmd.application

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import analytics.AnalyticsTracker
import analytics.ElementAnalyticsTracker
import analytics.ApiService
import app.api.ApiClient
import auth2.AuthTokenManager
import auth2.ConfigManager
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import app.core.ApiActionsRegistry
import app.core.AppCache
import app.core.AppContext
import app.core.ContentManager
import app.core.DataStore
import app.core.DeepLinkHandler
import app.core.SelectionState
import app.ui.dynamic.FontLoader
import match.MatchHolder
import app.secure.Dimension
import app.secure.ImageLoader
import app.ui.ActionRegistry
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk

class CcmdApplication : Application() {

    private var debugEnabled = false

    fun setDebugEnabled(d: Boolean) {
        this.debugEnabled = d
    }

    companion object CcmdCompanion {

        private val TAG = CcmdApplication::class.java.simpleName

        /**
         * Null until onCreate runs, and only this class can assign it.
         */
        @JvmStatic
        var instance: CcmdApplication? = null
            private set

        @JvmStatic
        fun getVersionName(context: Context): String {
            try {
                return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                return ""
            }

        }

    }

    /**
     * Keyed by trace name; entries stay in the map after stopTrace.
     */
    private val traces = HashMap<String?, Trace>()

    fun startTrace(name : String?) {
        val pm = FirebasePerformance.getInstance()
        // A null name throws here; starting a name that is already in use replaces its entry, so
        // stopTrace reaches only the newest trace.
        val trace = pm.newTrace(name!!)
        trace.start()
        traces.put(name, trace)
    }

    fun stopTrace(name : String?) {
        // Names that were never started are ignored.
        if (traces.containsKey(name)) {
            val trace = traces[name]!!
            trace.stop()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the service inits below, so any of them that reads CcmdApplication.instance
        // during its own init sees this object.
        instance = this

        // Init our core services
        DeepLinkHandler.init(this)
        AnalyticsTracker.getInstance().init(this)
        ElementAnalyticsTracker.instance.initialize(this)
        ApiClient.getInstance().init(this)
        DataStore.getInstance().init(this)
        SelectionState.getInstance().checkStates()
        AppCache.getCache().reset()
        AppCache.getCache().resizeCache("page", 1024)
        AppCache.getCache().resizeCache("session", 2048)
        ApiService.getInstance().init(this)
        ImageLoader.getInstance().init(this)
        ConfigManager.getInstance().init(this, false)
        // The server URL is built from ConfigManager's selected config, read after
        // ConfigManager.init has run, with "/marketingcloud" appended to its string form.
        MarketingCloudSdk.init(this, MarketingCloudConfig.builder()
            .setMarketingCloudServerUrl(ConfigManager.getInstance().selectedConfig.programUrl.toString() + "/marketingcloud")
            .build())
        AuthTokenManager.getInstance().registerListener()
        Dimension.setDisplayMetrics(this.resources.displayMetrics)
        FontLoader.loadTypefaces(this)
        ActionRegistry.getInstance().clear()
        ContentManager.getInstance().init(this, this)

        MatchHolder.init()
        
        ApiActionsRegistry.getInstance().init(this)

        AppContext.init(this)

        AppContext.registerPages()

    }

}
