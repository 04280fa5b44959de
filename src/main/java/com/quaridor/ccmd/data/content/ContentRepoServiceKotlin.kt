/*
 * Fetches app content in a JobIntentService and rebuilds the app from it. enqueueFetch packs the
 * repository type, remote URL and serialized launch data into an intent under fixed job id 2002.
 * onHandleWork unpacks these and passes them to fetchContent, which picks a local or remote
 * source. If that source returns nothing, fetchContent falls back to the project data.
 * loadApplication then stores the result, clears the cache, registers EventBus tasks and hands the
 * data to ContentManager. Named traces on CcmdApplication time the fetch and mark the start of
 * loading.
 */
package com.quaridor.ccmd.data.content

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.quaridor.ccmd.application.CcmdApplication
import app.core.AppCache
import app.core.ContentManager
import app.core.DataStore
import app.core.JsonData
import app.ui.dynamic.ImageCdn
import repo.RemoteRepository
import app.secure.EventBus
import app.data.util.DataUtil

/**
 * A [JobIntentService] that fetches the app content from a local or remote
 * repository and loads the application from it.
 */
class ContentRepoServiceKotlin : JobIntentService() {

    /**
     * Reset at the start of every onHandleWork; fetchContent does nothing while it is null.
     */
    private var appContext: Context? = null

    private fun createRepo(repoType : String, remoteUrl : String) : JsonData {
        return if (repoType == "RepoTypeLocal") {
            // Local content is the stored or bundled project data, so remoteUrl plays no part
            // for it.
            DataUtil.loadProjectData(appContext!!)
        } else if (repoType == "RepoTypeRemote") {
            // Only the remote branch uses remoteUrl.
            RemoteRepository().fetch(appContext, remoteUrl)
        } else {
            // Any other repoType yields a new JsonData with nothing loaded from either source.
            JsonData()
        }
    }

    /**
     * Handle action fetching content from a remote source or local if not available.
     */
    private fun fetchContent(repoType: String, remoteUrl: String, launchData: JsonData) {
        if (appContext != null) {
            val app = application as CcmdApplication
            app.startTrace("FetchingContentJSON")
            val repoRemote = JsonData()
            var repoRemoteData = createRepo(repoType, remoteUrl)
            // Taken from the fetched data's own "dataChanged" flag.
            var needsReinitialize = repoRemoteData.getBoolean("dataChanged")

            // For example, when a remote fetch comes back empty, the project data is loaded
            // instead and reinitialization is forced, whatever the flag said.
            if (repoRemoteData.isEmpty()) {
                // Load local app data only if we don't have any remote data
                repoRemoteData = DataUtil.loadProjectData(applicationContext)
                needsReinitialize = true
            }

            app.stopTrace("FetchingContentJSON")
            app.startTrace("loadApplication")
            // The "loadApplication" trace is started here, just before the handoff.
            loadApplication(repoRemoteData, needsReinitialize, launchData)
        }

    }


    private fun loadApplication(data: JsonData, dataChanged : Boolean, launchData : JsonData) {
        DataStore.getInstance().storeWithPolicy("ContentRepoData", data, "no")
        // The cache is cleared after the new data is stored.
        AppCache.getCache().clearAll()
        ImageCdn.init(applicationContext)
        // These tasks are registered before createContentElements runs, so status events posted
        // under these names during content creation find a handler.
        EventBus.getInstance().register("AppFormats" + ContentManager.statusSuffix, DataUtil.FormatsTask())
        EventBus.getInstance().register("AppStyles" + ContentManager.statusSuffix, DataUtil.StylesTask())
        EventBus.getInstance().register("AppImageCDN" + ContentManager.statusSuffix, DataUtil.ImageCdnTask(applicationContext))
        EventBus.getInstance().register("ExternalizedCode" + ContentManager.statusSuffix, DataUtil.ExternalizedCodeTask())

        ContentManager.getInstance().createContentElements(data, dataChanged, launchData)
        DataUtil.setupLaunchActions()
    }

    override fun onHandleWork(intent: Intent) {
        appContext = applicationContext
        if (ACTION_FETCH_CONTENT == intent.action) {
            val repoType = intent.getStringExtra(EXTRA_REPO_TYPE)
            val remoteUrl = intent.getStringExtra(EXTRA_REMOTE_URL)
            val launchData = intent.getStringExtra(EXTRA_LAUNCH_DATA)

            // An intent with no repo type or no URL is dropped without any work.
            if (repoType != null && remoteUrl != null) {
                // The launch data travels as a string and is parsed back into JsonData here.
                fetchContent(repoType, remoteUrl, JsonData(launchData))
            }
        }
    }

    private val TAG = ContentRepoServiceKotlin::class.java.simpleName

    companion object ContentServiceCompanion {
        private const val ACTION_FETCH_CONTENT = "com.quaridor.ccmd.data.action.FETCH_CONTENT"

        private const val EXTRA_REMOTE_URL = "com.quaridor.ccmd.data.extra.REMOTE_URL"
        private const val EXTRA_LAUNCH_DATA = "com.quaridor.ccmd.data.extra.LAUNCH_DATA"
        private const val EXTRA_REPO_TYPE = "com.quaridor.ccmd.data.extra.REPO_TYPE"

        /**
         * Enqueues a content fetch with the given parameters. If the service is
         * already performing a task this action will be queued.
         *
         * @see JobIntentService
         */
        fun enqueueFetch(context: Context, repoType : String, remoteUrl : String, launchData : JsonData) {
            val intent = Intent()
            intent.action = ACTION_FETCH_CONTENT
            intent.putExtra(EXTRA_REPO_TYPE, repoType)
            intent.putExtra(EXTRA_REMOTE_URL, remoteUrl)
            intent.putExtra(EXTRA_LAUNCH_DATA, launchData.toString())
            // JobIntentService queues this intent behind any work already running for this service
            // under the same job id.
            JobIntentService.enqueueWork(context, ContentRepoServiceKotlin::class.java, 2002, intent)
        }
    }
}
