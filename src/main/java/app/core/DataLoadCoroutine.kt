/*
 * Runs each API load on a background coroutine and turns its response into stored data, events and
 * a finished broadcast. load merges the API definition into the request, applies paging, copies
 * the request and starts a job. That job goes through handleActionLoad, then runLoad, which calls
 * ApiService synchronously, then processResponse, which writes to DataStore and ResponseCache,
 * posts EventBus events and calls sendLoadFinished. Jobs are kept by action name for cancelLoad,
 * and an optional DataLoadHelper reaches the worker thread through a ThreadLocal. Paging requests
 * for GETFROFFERS skip the keyed storage and append offers into the matching category instead.
 */
package app.core

import analytics.ApiService
import analytics.LocationProvider
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.data.util.DataUtil
import app.secure.AppLog
import app.secure.EventBus
import app.ui.ActionDispatcher
import com.quaridor.ccmd.ui.CcmdActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONException

class DataLoadCoroutine {

    companion object {

        //region Fields
        private var currentHelper:DataLoadHelper? = null
        private val tag = DataLoadCoroutine::class.java.simpleName

        /**
         * Keyed by action name. A later load with the same name replaces the entry, and finished
         * jobs are not removed.
         */
        private val jobs = HashMap<String, Job>()

        /** Helper taken when the load was started, for the worker thread running that load. */
        private val jobHelper = ThreadLocal<DataLoadHelper?>()
        //endregion

        //region Handle job
        private fun handleActionLoad(actionData:JsonData,ccmdActivity:CcmdActivity?){
            // Runs on the worker thread. It returns before any request is made, and so without a
            // finished broadcast, when actionName is missing or a location check fails. In the
            // location cases a listener is given the request data.
            var requiredPageAppFile: String = ""
            if(actionData.getString("actionName").isNullOrEmpty()) return
            // only actions without a data container or with a custom one are loaded
            if (!ApiActionsRegistry.getInstance().isCustomDataContainer(actionData)) return
            //apply request data
            val requestData = actionData.getObject("actionsData")
            // Copies the per-request actionsData onto the top level, so keys such as
            // locationRequired and requiredAppPage can come from either place. A copy is merged: the
            // request lives inside actionData, and a nested actionsData would merge into it while
            // its keys are being read.
            actionData.deepMerge(JsonData(requestData.toString()))

            if(!actionData.isEmpty()) {
                if (actionData.getBoolean("locationRequired")) {
                    //locationPermission
                    if (!LocationPermissions.accessor.hasPermissionStatus()) {
                        LocationPermissions.accessor.listenLocationPermission(requestData!!)
                        return
                    }
                    if(!LocationPermissions.accessor.hasCoordinates()) {
                        LocationPermissions.accessor.listenCurrentLocation(requestData!!)
                        val lp = LocationProvider(ccmdActivity?.applicationContext ?: ApiActionsRegistry.getAppContext())
                        lp.requestLocation()
                        return
                    }
                }

                // register a page task for each required app page that is not available yet
                val requiredPageAppFiles = actionData.getStringList("requiredAppPage")
                for (requiredPageAppFileName in requiredPageAppFiles) {
                    requiredPageAppFile = requiredPageAppFileName
                    if (!ContentManager.getInstance().hasComponent(requiredPageAppFile)) {
                        DataUtil.registerPageTask(requiredPageAppFile, actionData)
                    }
                }
            }
            // runBlocking runs runLoad on this same thread, so the helper stored in jobHelper is
            // still visible when runLoad reads it.
            runBlocking { runLoad(actionData, ccmdActivity) }
        }

        /**
         * Called only after a successful response. It posts the request's completedEvent name, if
         * present, on EventBus.
         */
        private fun fireCompletedEvent(actionData: JsonData){
            if (actionData.has("completedEvent")) {
                val eventMsg = actionData.getString("completedEvent")
                EventBus.getInstance().postEvent(eventMsg)
            }
        }

        /**
         * A null response counts as neither success nor failure: nothing is stored and no event is
         * posted, but the finished broadcast is still sent. In the GETFROFFERS paging branch
         * suppressError stays false.
         */
        private fun processResponse(actionData:JsonData, responseData:ErrorResponse?, ccmdActivity:CcmdActivity?){
            ccmdActivity?.hideProgress()
            if (actionData.isEmpty()) return
            val actionName = actionData.getString("actionName")
            val apiActionDataObj = actionData.getObject("actionsData")
            var suppressError = false


            // A GETFROFFERS action other than a fresh Load is a paging request for one offers
            // category and goes to mergeMoreOffers.
            if(actionName.startsWith("GETFROFFERS") && "Load".equals(actionData.getString("LoadType"), true) == false) {
                if(responseData!=null) {
                    mergeMoreOffers(responseData, actionData)
                }
            } else {
                val apiActionKey = ApiActionsRegistry.getInstance().getDataManagerKey(actionData)
                // Registering the request under its key lets ApiActionsRegistry.loadByKey and
                // loadMore replay it later.
                ApiActionsRegistry.getInstance().registerDataManager(apiActionKey, apiActionDataObj)

                val cacheType = actionData.getString("cacheType")
                val mergeType = actionData.getString("dataMergeType")

                val skipSelectionIndexClearance = actionData.getBoolean("skipSelectionIndexClearance",false)
                suppressError = actionData.getBoolean("suppressError")

                // the cache is cleared only on a fresh load, not when paging
                if(actionData.getBoolean("clearCacheOnLoad") && "Load".equals(actionData.getString("LoadType"), true)){
                    DataStore.getInstance().storeWithPolicy(apiActionKey, null, cacheType)
                }

                if ((responseData != null) && responseData.isSuccess) {
                    // An empty key stores nothing, yet the completed event and the success status
                    // below are still set. Existing data for the key is merged with the response.
                    // Otherwise the response is stored as is, and selections are cleared unless
                    // skipSelectionIndexClearance is set.
                    if (!TextUtils.isEmpty(apiActionKey)) {
                        val currentData = DataStore.getInstance().getData(apiActionKey)
                        if (currentData != null) {
                            // Only the exact value "Normal" uses putAll. Any other value, or none,
                            // uses deepMerge.
                            if(!TextUtils.isEmpty(mergeType) && "Normal" == mergeType) {
                                currentData.putAll(responseData)
                            } else {
                                AppLog.debug("paginationDebugging", "deepMerging  currentData  :" + currentData)
                                AppLog.debug("paginationDebugging", "deepMerging  responseData  :" + responseData)
                                currentData.deepMerge(responseData)
                            }
                            ResponseCache.store(apiActionKey, currentData)
                            DataStore.getInstance().storeWithPolicy(apiActionKey, currentData, cacheType)
                            EventBus.getInstance().postEvent(apiActionKey+"Available")
                            //writing pageState keys to a cache.
                            PageNumberCache.instance.getInstance().updatePageState(actionData, currentData)
                        }else{
                            ResponseCache.store(apiActionKey, responseData)
                            if (skipSelectionIndexClearance == false) {
                                SelectionState.getInstance().removeSelectionsContaining(apiActionKey)
                            }
                            DataStore.getInstance().storeWithPolicy(apiActionKey, responseData, cacheType)
                            //writing pageState keys to a cache.
                            PageNumberCache.instance.getInstance().updatePageState(actionData, responseData)
                            EventBus.getInstance().postEvent(apiActionKey+"Available")
                        }
                    }
                    fireCompletedEvent(actionData)
                    ActionDispatcher.setActionStatus(actionData.getObject("actionsData"), "success")
                } else if ((responseData != null) && responseData.isFailure) {
                    if (skipSelectionIndexClearance == false) {
                        SelectionState.getInstance().removeSelectionsContaining(apiActionKey)
                    }
                    // writeErrorToCache takes precedence over clearCacheOnError, and with neither
                    // the cached data stays. With an empty key the event posted below is the bare
                    // name Error.
                    if (actionData.getBoolean("writeErrorToCache")) {
                        DataStore.getInstance().storeWithPolicy(apiActionKey, responseData, cacheType)
                    } else if (actionData.getBoolean("clearCacheOnError")) {
                        DataStore.getInstance().storeWithPolicy(apiActionKey, JsonData("{}"), cacheType)
                    }
                    EventBus.getInstance().postEvent(apiActionKey + "Error")
                }
            }

            sendLoadFinished(ccmdActivity, actionData.getObject("actionsData"), responseData, suppressError)
        }
        //endregion

        //region Run load
        private fun runLoad(actionData:JsonData, ccmdActivity:CcmdActivity?){
            // Shows delayed progress unless suppressProgress is true or no activity is known, then
            // calls ApiService.executeAction on this thread with the job's helper.
            if (actionData.isEmpty()) return
            if(actionData.getString("actionName").isNullOrEmpty()) return
            val suppressUI: Boolean = if(actionData.has("suppressProgress")) actionData.getBoolean("suppressProgress") else false
            if (ccmdActivity != null && suppressUI == false) {
                ccmdActivity.showProgressDelayed()
            }
            try {
                val responseData = ApiService.getInstance().executeAction(actionData, jobHelper.get())
                processResponse(actionData, responseData, ccmdActivity)
            } catch (ex: JSONException) {
                AppLog.error(tag, "JSONException on loading the API : ${ex.message}")
                ccmdActivity?.hideProgress()
                sendLoadFinished(ccmdActivity, actionData.getObject("actionsData"), null, false)
            }
        }

        /**
         * Receivers get the actionsData object and the response as JSON strings, plus the flag
         * computed by shouldSuppressError.
         */
        private fun sendLoadFinished(ccmdActivity: CcmdActivity?, actionData: JsonData?, responseData: ErrorResponse?, suppressErrorDisplay: Boolean) {
            if (ccmdActivity != null) {
                val broadcastIntent = Intent("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED")
                if(actionData != null) broadcastIntent.putExtra("actionData", actionData.toString())
                if(responseData != null) broadcastIntent.putExtra("responseData", responseData.toString())
                broadcastIntent.putExtra("suppressError", shouldSuppressError(suppressErrorDisplay, responseData, actionData))
                LocalBroadcastManager.getInstance(ccmdActivity.applicationContext).sendBroadcast(broadcastIntent)
            }
            else{
                AppLog.verbose(tag, "ccmdActivity is null - not able to send data load finished event.")
            }
        }

        /**
         * Suppresses when asked explicitly, or when the response's errorCode is listed in
         * suppressCodes of the actionsData object. With suppressCodes ["401","404"], errorCode
         * "404" gives true and "500" gives false.
         */
        private fun shouldSuppressError(explicitSuppress: Boolean, responseData: ErrorResponse?, actionData: JsonData?): Boolean{
            if(explicitSuppress){
                return explicitSuppress
            }
            if(responseData != null && actionData != null) {
                val suppressCodes = actionData.getStringList("suppressCodes")
                if (suppressCodes == null) {
                    return explicitSuppress
                } else {
                    val responseCode = responseData.errorCode
                    for (suppressCode in suppressCodes) {
                        if (responseCode == suppressCode) {
                            return true
                        }
                    }
                }
            }
            return explicitSuppress
        }
        //endregion

        //region private action
        /** apiActionsData is the paging request: its actionsData names the category and frOffersDataManagerKey. */
        private fun mergeMoreOffers(responseData: JsonData, apiActionsData: JsonData){
            // Appends the new page's offers to the first category whose id equals
            // queryParams.categoryIds ignoring case, and updates that category's
            // moreRecordsAvailable. If no category matches, the stored data is written back
            // unchanged and the Available event still fires. The cacheType comes from the
            // GETFROFFERS definition, not from the request.
            val actionObj = apiActionsData.getObject("actionsData")
            val offersList = responseData.queryList("offers")
            val categoryIdQuery = actionObj.getValueAt("queryParams.categoryIds")
            val apiActionKey = actionObj.getValueAt("frOffersDataManagerKey")
            val offersData = DataStore.getInstance().getData(apiActionKey)
            val categoryArray = offersData.getList("categories")
            for(categoryObj in categoryArray){
                if(categoryObj.has("id") && categoryObj.getString("id").equals(categoryIdQuery, true)){
                    val frOffersData = categoryObj.getObject("OffersData")
                    val existingOffersList = frOffersData.queryList("offers")
                    existingOffersList.addAll(offersList)
                    frOffersData.putListAtPath("offers", existingOffersList)
                    frOffersData.putStringAtPath("moreRecordsAvailable", responseData.getValueAt("moreRecordsAvailable"))
                    break
                }
            }
            offersData.putListAtPath("categories", categoryArray)
            val apiActionData = ApiActionsRegistry.getInstance().getApiDefinition("GETFROFFERS")
            DataStore.getInstance().storeWithPolicy(apiActionKey, offersData, apiActionData.getString("cacheType"))
            //writing pageState keys to a cache.
            PageNumberCache.instance.getInstance().updatePageState(apiActionsData, responseData)
            EventBus.getInstance().postEvent(apiActionKey+"Available")
        }
        //endregion

        //region public action
        fun cancelLoad(actionName:String){
            // Cancels the job last started under this name, if any. Cancellation in
            // kotlinx.coroutines is cooperative, and the job body has no suspension point, so this
            // takes effect only for a job that has not started running.
            jobs.get(actionName)?.cancel()
        }

        fun hideProgress(ccmdActivity: CcmdActivity?) {
            ccmdActivity?.hideProgress()
        }

        fun hideProgressIndicator(ccmdActivity: CcmdActivity?) {
            hideProgress(ccmdActivity)
        }

        fun load(context: Context, ccmdActivity: CcmdActivity?, loadData: JsonData) {
            // Without an activity (a load started from the application context) no progress or
            // finished broadcast is shown.
            val activity=if(ccmdActivity!=null) ccmdActivity else context as? CcmdActivity
            // Without a network connection the user sees a toast, and nothing is loaded or
            // broadcast.
            if (DataUtil.isNetworkConnected(context) == false) {
                Toast.makeText(context, "You are not connected.", Toast.LENGTH_SHORT).show()
                return
            }
            //fetch apiActionsData
            val apiData = ApiActionsRegistry.getInstance().resolveApiDefinition(loadData)
            // The definition's keys are copied into the request, so settings such as cacheType or
            // clearCacheOnLoad can come from the definition.
            loadData.putAll(apiData)
            // Requests marked innerActions are not sent. Their actionsData is lifted to the top
            // level and handed to ActionDispatcher instead.
            if(loadData.has("innerActions") && loadData.getBoolean("innerActions")){
                loadData.putAll(loadData.getObject("actionsData"))
                ActionDispatcher.executeDetached(loadData)
                return
            }else{
                hideProgressIndicator(activity)
                // Calculate page numbers for paging.
                val pageParams = PageNumberCache.instance.getInstance().applyPaging(loadData)
                // A PageNumber of -1 from applyPaging stops the load, while an absent value counts
                // as 0 and the load proceeds.
                val pageNumber : Int = pageParams.getInt("PageNumber",0)
                if(pageNumber == -1) {
                    return
                }
            }

            // The job works on a copy made through a JSON round trip. Later changes the caller
            // makes to loadData do not reach it, and the job's merges do not reach the caller.
            val actionDataString = loadData.toString()
            val actionDataCopy = JsonData(actionDataString)
            val helper = currentHelper
            val job = GlobalScope.async {
                // Removed in finally so that a reused pool thread does not hand this helper to
                // another job.
                jobHelper.set(helper)
                try {
                    handleActionLoad(actionDataCopy, activity)
                } catch (ex: Exception) {
                    AppLog.error(tag, "Exception on loading the API : ${ex.message}")
                    hideProgress(activity)
                    sendLoadFinished(activity, actionDataCopy.getObject("actionsData"), null, false)
                } finally {
                    jobHelper.remove()
                }
            }

            // Stored after launch under the request's action name, which is where cancelLoad looks
            // it up.
            jobs.put(loadData.getString("actionName"),job)
        }

        fun loadWithHelper(context: Context, ccmdActivity: CcmdActivity?, loadData: JsonData, dataLoadHelper: DataLoadHelper) {
            currentHelper = dataLoadHelper
            load(context,ccmdActivity, loadData)
        }
        //endregion

    }


}
