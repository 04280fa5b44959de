/*
 * Loads project and component JSON, first from saved preferences and then from bundled default
 * assets, and applies settings such as field formats, styles and formulas. Its helpers walk dotted
 * paths into data held by DataStore, sort records by numeric fields, encode map bounds and read
 * deep-link URIs. The nested Callback classes are registered as event-bus handlers and act only
 * when ContentManager reports the matching component. ExternalizedCodeTask downloads each listed
 * module in its own coroutine and keeps a persisted key-to-URL record that all of those coroutines
 * share under a lock.
 */
package app.data.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Base64
import analytics.AnalyticsTracker
import api.ApiRequest
import app.api.ApiClient
import data.ActionPostProcessor
import app.core.AppContext
import app.core.ContentManager
import app.core.DataStore
import app.core.JsonData
import app.secure.AppLog
import app.secure.Callback
import app.secure.EventBus
import app.secure.FieldFormat
import app.secure.SpanStyler
import app.ui.UiUtils
import app.ui.dynamic.ImageCdn
import auth2.ConfigManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.StandardCharsets

/**
 * DataUtil provides utility methods for data-related operations
 */
class DataUtil {
  companion object {
    fun getVersion(): String {
      return "1.16.0"
    }

    /**
     * Goes to the bundled defaults whenever there is no non-empty "projectData" part. The whole
     * result is then replaced, so any cached "componentData" is dropped along with it.
     */
    fun loadProjectData(context: Context): JsonData {
      var projectData = JsonData()
      if (projectData.isEmpty()) {
        projectData = loadCachedData(context)
      }
      if (projectData.getObject("projectData") == null
        || projectData.getObject("projectData")!!.isEmpty()) {
        projectData = loadDefaultData(context)
      }
      return projectData
    }

    /**
     * Reads the "projectData" and "componentData" strings from the default shared preferences,
     * using "" when a key is missing. The result holds only the parts that parsed to a non-empty
     * object, so it is empty when nothing was cached.
     */
    private fun loadCachedData(context: Context): JsonData {
      val result = JsonData()
      var projectDataObj = JsonData()
      var componentDataObj = JsonData()
      val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

      val projectDataString: String? = sharedPreferences.getString("projectData", "")
      if (!TextUtils.isEmpty(projectDataString)) {
        projectDataObj = JsonData(projectDataString)

        val bundle = Bundle()
        // Falls back to a placeholder text when the cached JSON has no JSON_VERSION, so the
        // analytics event always carries the field.
        bundle.putString("JSONVersion", projectDataObj.getString("JSON_VERSION", "no json version found")
        )
        bundle.putString("versionInfo", StringUtils.createVersionInfo(context).toString())
        AnalyticsTracker.getInstance().logEvent("load_local_cached_JSON", bundle)
      }

      val componentDataString: String? = sharedPreferences.getString("componentData", "")
      if (!TextUtils.isEmpty(componentDataString)) {
        componentDataObj = JsonData(componentDataString)

        val bundle = Bundle()
        bundle.putString("versionInfo", StringUtils.createVersionInfo(context).toString())
        // Both cached parts log under the same event name; only the project event adds a
        // JSONVersion.
        AnalyticsTracker.getInstance().logEvent("load_local_cached_JSON", bundle)
      }

      if (!projectDataObj.isEmpty()) result.putData("projectData", projectDataObj)

      if (!componentDataObj.isEmpty()) result.putData("componentData", componentDataObj)

      return result
    }

    /**
     * Same shape as loadCachedData, but the two parts come from the Default_Page.json and
     * Default_Component.json assets. Each source is logged with its own event name.
     */
    private fun loadDefaultData(context: Context): JsonData {
      val result = JsonData()
      var projectDataObj = JsonData()
      var componentDataObj = JsonData()

      val projectDataString = StringUtils.readAsset("Default_Page.json", context)
      if (!TextUtils.isEmpty(projectDataString)) {
        projectDataObj = JsonData(projectDataString)

        val bundle = Bundle()
        bundle.putString("JSONVersion", projectDataObj.getString("JSON_VERSION", "no json version found"))
        bundle.putString("versionInfo", StringUtils.createVersionInfo(context).toString())
        AnalyticsTracker.getInstance().logEvent("load_local_default_JSON", bundle)
      }
      val componentDataString = StringUtils.readAsset("Default_Component.json", context)
      if (!TextUtils.isEmpty(componentDataString)) {
        componentDataObj = JsonData(componentDataString)

        val bundle = Bundle()
        bundle.putString("versionInfo", StringUtils.createVersionInfo(context).toString())
        AnalyticsTracker.getInstance().logEvent("load_local_default_component_JSON", bundle)
      }

      if (!projectDataObj.isEmpty()) result.putData("projectData", projectDataObj)

      if (!componentDataObj.isEmpty()) result.putData("componentData", componentDataObj)

      return result
    }

    /**
     * Uses the project's "settings" object if it has one, and otherwise the app settings parsed
     * from static content. Formats and styles are loaded only when present, but
     * FormulaParser.initialize() runs on every call.
     */
    fun applyProjectSettings(projectData: JsonData) {
      val settingsData = if (projectData.has("settings")) {
        projectData.getObject("settings")
      } else {
        UiUtils.parseNameValues("|~ StaticContent.AppSettings.Container.SettingsContainer ~|")
      }
      if (settingsData?.has("formats") == true) {
        val formats = settingsData.getObject("formats")
        formats?.let { FieldFormat.loadFromProperties(it) }
      }
      if (settingsData?.has("styles") == true) {
        val styles = settingsData.getObject("styles")
        styles?.let { SpanStyler.loadStyles(it) }
      }
      FormulaParser.initialize()
    }

    /**
     * Lists only the top level of the assets folder, so a name that includes a subfolder such as
     * "dir/file.json" never matches.
     */
    fun assetExists(context: Context, fileName: String): Boolean {
      val assetFiles = context.resources.assets.list("")!!
      return assetFiles.contains(fileName)
    }

    /**
     * Returns false when no default network exists, because activeNetworkInfo is then null.
     */
    fun isNetworkConnected(context: Context): Boolean {
      val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val networkInfo = connectivityManager.activeNetworkInfo
      return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Values take the form "closed|<base64>". The prefix is trimmed and compared without regard to
     * case, so " Closed |...". is also decoded from the text after the first "|". Any other value,
     * including one with no "|", comes back unchanged.
     */
    @JvmStatic
    fun unwrapValue(value: String): String {
      val encodedData = value.substringBefore("|").trim().lowercase()
      if (encodedData == "closed") {
        val data = value.substringAfter("|")
        return decodeBase64(data)
      }
      return value

    }

    /**
     * Decodes with UTF-8. Malformed Base64 makes Base64.decode throw IllegalArgumentException.
     */
    fun decodeBase64(value: String): String {
      return String(Base64.decode(value.trim(), Base64.DEFAULT), StandardCharsets.UTF_8)
    }

    /**
     * Expects "neLat:neLng:swLat:swLng". For example "40.8:-73.9:40.7:-74.0" gives northeast
     * (40.8, -73.9) and southwest (40.7, -74.0). Fewer than four parts throws
     * IndexOutOfBoundsException, and a part that is not a number throws NumberFormatException.
     */
    fun parseLatLngBounds(latLngString: String): LatLngBounds {
      val parts = latLngString.split(":")
      val latLngNortheast = LatLng(parts[0].toDouble(), parts[1].toDouble())
      val latLngSouthWest = LatLng(parts[2].toDouble(), parts[3].toDouble())
      return LatLngBounds(latLngSouthWest, latLngNortheast)
    }

    /**
     * Produces the same colon order that parseLatLngBounds reads back.
     */
    fun latLngBoundsToString(latLng: LatLngBounds): String {
      return latLng.northeast.latitude.toString() + ":" + latLng.northeast.longitude.toString() +
        ":" + latLng.southwest.latitude.toString() + ":" + latLng.southwest.longitude.toString()
    }

    /**
     * The event name is the page name plus "Available", so "Home" listens on "HomeAvailable".
     */
    fun registerPageTask(appPageName: String, apiActionData: JsonData) {
      EventBus.getBus().register(appPageName + "Available", PageLoadTask(appPageName, apiActionData))
    }

    /**
     * Reads the persisted record, or starts a new one, and writes both launch-action lists. An
     * empty list is stored when nothing resolves, so both keys are always present before the
     * record is persisted again.
     */
    fun setupLaunchActions() {
      val appLaunchActionsData: JsonData =
        DataStore.getInstance().loadPersisted("AppLaunchActionsData") ?: JsonData()

      val loggedInActions = StringUtils.resolveTokens("|~ StaticContent.AppLaunchActions.AppLoggedInLaunchActions.actions ~|", null)
      if (loggedInActions.length > 0) {
        appLaunchActionsData.putJsonArray("AppLoggedInLaunchActions", loggedInActions)
      } else {
        appLaunchActionsData.putDataList("AppLoggedInLaunchActions", emptyList())
      }

      val loggedOutActions = StringUtils.resolveTokens("|~ StaticContent.AppLaunchActions.AppLoggedOutLaunchActions.actions ~|", null)
      if (loggedOutActions.length > 0) {
        appLaunchActionsData.putJsonArray("AppLoggedOutLaunchActions", loggedOutActions)
      } else {
        appLaunchActionsData.putDataList("AppLoggedOutLaunchActions", emptyList())
      }
      DataStore.getInstance().storeWithPolicy("AppLaunchActionsData", appLaunchActionsData, "persist")
    }

    /**
     * Merges into any stored BranchParamData, so keys from earlier calls are kept. The result is
     * stored with an empty policy string.
     */
    fun storeBranchParams(data: JsonData) {
      val branchInitData: JsonData = DataStore.getInstance().getData("BranchParamData") ?: JsonData()
      for (key in data.keys()) {
        // Drops one leading "$", "+" or "~", so "$canonical_url" is stored as "canonical_url".
        // When "$x" and "x" both occur, whichever comes later in keys() order wins.
        if (key.startsWith("$") || key.startsWith("+") || key.startsWith("~")) {
          val formatedKey = key.substring(1)
          branchInitData.putString(formatedKey, data.getString(key))
        } else {
          branchInitData.putString(key, data.getString(key))
        }
      }
      DataStore.getInstance().storeWithPolicy("BranchParamData", branchInitData, "")
    }

    /**
     * Groups keys of the form "<group>_<attribute>" into one JsonData per group. For example
     * "excPartnerAttributes1_id" and "excPartnerAttributes1_name" become one entry holding "id"
     * and "name".
     */
    fun extractPartnerAttributes(data: JsonData): ArrayList<JsonData> {
      val segList: ArrayList<JsonData> = ArrayList()
      val rootData = data.toString()
      // This is a quick exit on the serialized text. It also passes when the word appears only in
      // a value, and then the key loop simply finds nothing.
      if (!rootData.contains("excPartnerAttributes")) {
        return segList
      }

      val segMap = mutableMapOf<String, MutableMap<String, String>>()
      for (key in data.keys()) {
        if (key.contains("excPartnerAttributes") && key.contains("_")) {
          // Only the first two parts are used, so "g_a_b" files "b"-less attribute "a" under group
          // "g".
          val keyParts = key.split("_")
          val groupKey = keyParts[0]
          val attributeName = keyParts[1]

          if (segMap.containsKey(groupKey)) {
            val existingData = segMap[groupKey]
            existingData?.put(attributeName, data.getString(key))
          } else {
            val newData = HashMap<String, String>()
            newData[attributeName] = data.getString(key)
            segMap[groupKey] = newData
          }
        }
      }

      // mutableMapOf keeps insertion order, so groups appear in the order their first key was
      // seen.
      for ((segKey, segAttributes) in segMap) {
        val segData = JsonData()
        for ((attrKey, attrValue) in segAttributes) {
          segData.putString(attrKey, attrValue)
        }
        segList.add(segData)
      }
      return segList
    }

    /**
     * Builds a one-element JSON array describing the device, with newlines stripped. It returns ""
     * if JSONObject.put throws.
     */
    fun getDeviceTag(): String {
      return try {
        val jsonArray = JSONArray()
        val deviceInfo = JSONObject()
        deviceInfo.put("deviceType", "and")
        deviceInfo.put("deviceModeType", "cons")
        deviceInfo.put("", Build.VERSION.RELEASE)
        deviceInfo.put("DeviceID", Build.MODEL)
        jsonArray.put(deviceInfo)
        jsonArray.toString().replace("\n", "")
      } catch (je: JSONException) {
        AppLog.errorWithTrace("DeviceTag", "Caught JSONException", je)
        ""
      }
    }

    /**
     * Performs a GET request asynchronously and returns the response body,
     * or an empty string if there is none.
     */
    fun getHttpResponseAsync(scope: CoroutineScope, url: String, contentType: String, postData: String?): Deferred<String> = scope.async {
      // A GET request that still attaches postData as a raw body when it is non-empty. Failures
      // inside execute surface when the Deferred is awaited.
      val request = ApiRequest(ApiRequest.HttpMethod.GET).apply {
        setPath(url)
        addHeader("Content-Type", contentType)
        if (!postData.isNullOrEmpty()) {
          setRawBody(postData)
        }
      }
      ApiClient.getInstance().execute(request) ?: ""
    }

    /**
     * sortedWith is stable and returns a new list, so records the comparator treats as equal keep
     * their input order.
     */
    fun sortByKey(offerData: List<JsonData>, sortKey: String, sortAsc: Boolean): List<JsonData> {
      val comparator = createComparator(sortKey, sortAsc)
      return offerData.sortedWith(comparator)
    }

    private fun createComparator(sortKey: String, sortAsc: Boolean): Comparator<JsonData> {
      return Comparator { data1: JsonData, data2: JsonData ->
        val key1 = data1.getString(sortKey)
        val key2 = data2.getString(sortKey)

        // Empty or non-numeric values always sort after numeric ones, whatever the direction, and
        // two of them compare as equal. For example, ascending "3", "x", "1" gives "1", "3", "x",
        // and descending gives "3", "1", "x".
        if (key1.isEmpty() || !StringUtils.isFloat(key1)) { if (key2.isEmpty() || !StringUtils.isFloat(key2)) 0 else 1 }
        else if (key2.isEmpty() || !StringUtils.isFloat(key2)) { -1 }
        else {
          if (sortAsc) { key1.toFloat().compareTo(key2.toFloat()) }
          else { key2.toFloat().compareTo(key1.toFloat()) }
        }
      }
    }

    // Returns the default page, depending on whether the user is logged in
    fun getDefaultPage(projectData: JsonData): String {
      // The choice depends only on whether stored credentials exist at the time of the call.
      val defaultPageString: String = if (UiUtils.hasCredentials()) {
        UiUtils.getSettings(projectData).getString("loggedInDefaultPage")
      } else {
        UiUtils.getSettings(projectData).getString("loggedOutDefaultPage")
      }

      return defaultPageString
    }

    fun getDeepLinkUri(launchData: JsonData): Uri {
      val deepLinkUri = launchData.getString("launchDeepLinkUri")
      return Uri.parse(deepLinkUri)
    }

    /**
     * Removes every slash, so "/offers/today" becomes "offerstoday". The !! throws when the URI
     * has no path.
     */
    fun getDeepLinkPath(launchData: JsonData): String {
      return getDeepLinkUri(launchData).path!!.replace("/", "")
    }

    /**
     * Treats the part before the first dot as the DataStore key and walks the remaining dot
     * levels. "name[i]" selects element i of a list. For example "dm.a.b[2].c" reads DataStore
     * "dm", then object a, then b's element 2, then object c. With no dot, or a leading dot, it
     * goes straight to the fallback lookup.
     */
    fun getDataByPath(target: String): JsonData {
      var objectResult: JsonData? = null
      val dm: String
      val key: String
      val path: String

      val dmIndex = target.indexOf('.')
      val keyIndex = target.lastIndexOf('.')

      if (dmIndex > 0 && keyIndex > 0) {
        dm = target.substring(0, dmIndex)
        key = target.substring(keyIndex + 1)
        path = target.substring(dmIndex + 1)


        val levels = path.split('.')

        var subData: JsonData? = DataStore.getInstance().getData(dm)

        // forEachIndexed is inline, so the return below leaves getDataByPath itself. When a level
        // yields null, the remaining levels are skipped and control reaches the fallback.
        levels.forEachIndexed { i, level ->
          if (subData != null) {
            // The last level is the result. If it is indexed, the list element is returned, or an
            // empty object when the list key is absent.
            if (i == levels.size - 1 && level == key) {
              if (level.contains(']')) {
                val levelKey = level.substring(0, level.indexOf('['))
                val listIndex = level.substring(level.indexOf('[') + 1, level.indexOf(']'))

                objectResult = if (subData!!.has(levelKey)) {
                  subData?.getList(levelKey)!![listIndex.toInt()]
                } else {
                  JsonData()
                }

              } else {
                objectResult = subData!!.getObject(level)
              }
              return objectResult ?: JsonData()
            } else {
              if (level.contains(']')) {
                val levelKey = level.substring(0, level.indexOf('['))
                val listIndex = level.substring(level.indexOf('[') + 1, level.indexOf(']'))
                subData = subData!!.getList(levelKey)[listIndex.toInt()]
              } else {
                subData = subData!!.getObject(level)
              }
            }
          }
        }
      }
      // Also reached when the path breaks off partway. It then looks up the whole target string as
      // a single DataStore key.
      return DataStore.getInstance().getData(target) ?: JsonData()
    }

    /**
     * Always stores what it returns, including an empty object when no file name is given. That
     * replaces any previous entry under the key.
     */
    private fun loadAndStoreData(key: String, fileName: String?): JsonData {
      val data = if (!fileName.isNullOrEmpty()) {
        JsonData(StringUtils.readAsset(fileName, AppContext.context))
      } else {
        JsonData()
      }
      DataStore.getInstance().storeData(key, data)
      return data
    }

    /**
     * Reloads from the asset when the key is absent from the cache or holds an empty object, so a
     * cached empty value is never returned as is.
     */
    fun getOrLoadData(dmKey: String, fileName: String?): JsonData {
      val dm = if (DataStore.getInstance().cache.containsKey(dmKey)) {
        DataStore.getInstance().getData(dmKey)
      } else {
        null
      }
      return if (dm == null || dm.isEmpty()) {
        loadAndStoreData(dmKey, fileName)
      } else {
        dm
      }
    }

    /**
     * Walks the path like getDataByPath, but the last level is read as a list by its plain name,
     * with no index. Every failure, including a target with no dot, returns a new empty list
     * instead of a DataStore lookup.
     */
    fun getDataListByPath(target: String): MutableList<JsonData> {
      val dm: String
      val key: String
      val path: String

      val dmIndex = target.indexOf('.')
      val keyIndex = target.lastIndexOf('.')

      if (dmIndex > 0 && keyIndex > 0) {
        dm = target.substring(0, dmIndex)
        key = target.substring(keyIndex + 1)
        path = target.substring(dmIndex + 1)

        val levels = path.split('.')
        var subData: JsonData? = DataStore.getInstance().getData(dm)

        levels.forEachIndexed { i, level ->
          if (subData != null) {
            if (i == levels.size - 1 && level == key) {
              return subData?.getList(level) ?: ArrayList()
            } else {
              if (level.contains(']')) {
                val levelKey = level.substring(0, level.indexOf('['))
                val listIndex = level.substring(level.indexOf('[') + 1, level.indexOf(']'))
                subData = subData?.getList(levelKey)?.get(listIndex.toInt())
              } else {
                subData = subData?.getObject(level)
              }
            }
          }
        }
      }
      return ArrayList()
    }

    /**
     * When its event fires, it runs the stored apiAction over the data kept under dataManagerKey
     * and writes the output back. It does nothing if nothing is stored under that key.
     */
    class PageLoadTask(private val pageName: String, private val data: JsonData) : Callback {
      override fun onEvent() {
        val dataManagerKey = data.getString("dataManagerKey")
        val storedData = DataStore.getInstance().getData(dataManagerKey)
        if (storedData != null) {
          val updatedData =
            ActionPostProcessor.process(data.getString("apiAction"), storedData, null)
          DataStore.getInstance().storeData(dataManagerKey, updatedData)
        }
      }

    }
  }

  /**
   * Loads the page from the selected config only when ContentManager has a component with the
   * page's name.
   */
  class PageTask(private val pageName: String) : Callback {
    override fun onEvent() {
      if (ContentManager.getInstance()
          .hasComponent(pageName)
      ) ConfigManager.getInstance()
        .selectedConfig.loadConfigPage(pageName)
    }
  }

  class ImageCdnTask(private val context: Context) : Callback {
    override fun onEvent() {
      //setup ImageCDN library
      if (ContentManager.getInstance()
          .hasComponent("AppImageCDN")
      ) ImageCdn.init(context)
    }
  }

  /**
   * Runs only once project data is loaded and the AppFormats component exists. It then loads the
   * formats and initializes the formula parser.
   */
  class FormatsTask : Callback {
    override fun onEvent() {
      if (ContentManager.getInstance().hasComponent("AppFormats")
        && !DataStore.getInstance().getProjectData(null).isEmpty()) {
        //setup field formats
        val formats =
          UiUtils.parseNameValues("|~ StaticContent.AppFormats.Container.FormatsContainer ~|") //get formats data
        if (formats != null) {
          FieldFormat.loadFromProperties(formats)
        }

        //setup formulas
        FormulaParser.initialize()
      }
    }
  }

  /**
   * Uses the same gating as FormatsTask, keyed on the AppStyles component.
   */
  class StylesTask : Callback {
    override fun onEvent() {
      if (ContentManager.getInstance().hasComponent("AppStyles")
        && !DataStore.getInstance().getProjectData(null).isEmpty()) {
        // put the style entries in the StylesMap
        val styles =
          UiUtils.parseNameValues("|~ StaticContent.AppStyles.Container.StylesContainer ~|") // get styles data

        if (styles != null) {
          SpanStyler.loadStyles(styles)
        }
      }
    }
  }

  /**
   * The static content maps each module key to a URL, and ExternalCodeData persists the keys that
   * loaded last time.
   */
  class ExternalizedCodeTask : Callback {
    override fun onEvent() {
      if (ContentManager.getInstance()
          .hasComponent("ExternalizedCode")
      ) {
        val wxData: JsonData = UiUtils.parseNameValues(
          "|~ StaticContent.ExternalizedCode ~|"
        ) ?: JsonData()

        val localWxData: JsonData =
          DataStore.getInstance().getData("ExternalCodeData") ?: JsonData()

        // After the merge, the local record holds every current key plus any stale ones. A stale
        // key has no URL in wxData, so its coroutine treats it as not loaded and removes it.
        localWxData.putAll(wxData)
        val localWxDataIterator = localWxData.keys()

        // Snapshots the keys before launching, because the coroutines remove entries from
        // localWxData while this loop would still be iterating.
        for (key in localWxDataIterator.asSequence().toList()) {
          CoroutineScope(Dispatchers.IO).launch {
            var moduleLoaded = false
            if (wxData.has(key)) {
              val moduleData =
                DataUtil.getHttpResponseAsync(this, wxData.getString(key), "application/json", null).await()
              // Only a non-empty response whose first character is '{' counts as a module.
              // Anything else leaves moduleLoaded false.
              if (!moduleData.isNullOrEmpty() && moduleData.first() == '{') {
                val newModule = JsonData(moduleData)
                if (!newModule.isEmpty()) {
                  moduleLoaded = true

                  // The "httpCode" entry is removed so it is not persisted as part of the module.
                  newModule.remove("httpCode")
                  DataStore.getInstance().storeWithPolicy(key, newModule, "persist")
                  synchronized(localWxData) { localWxData.putString(key, wxData.getString(key)) }
                }
              }
            }

            // Coroutines on Dispatchers.IO can run in parallel, so every change to the shared
            // record happens under its lock. Each coroutine persists the whole record after its
            // own update, and a key whose fetch failed is evicted, deleted from storage and
            // dropped.
            synchronized(localWxData) {
              if (!moduleLoaded) {
                DataStore.getInstance().evictCache(key)
                DataStore.getInstance().removeStored(key)
                localWxData.remove(key)
              }
              DataStore.getInstance().storeWithPolicy("ExternalCodeData", localWxData, "persist")
            }
          }
        }
      }
    }
  }
}
