/*
 * Keeps process-wide tables of API definitions and of request data per data manager key, and
 * starts loads through DataLoadCoroutine. init must run first: it stores the context every load
 * needs, reads the bundled definition assets and initializes PageNumberCache, and until then the
 * load methods do nothing. A request's actionName picks a definition, and getDataManagerKey
 * derives from it the key the data is stored under, unless a CUSTOM_ data container overrides it.
 * loadByKey and loadMore replay the actionsData that DataLoadCoroutine registers under that key
 * after each response.
 */
package app.core

import android.content.Context
import app.data.util.StringUtils
import app.loader.CommandChecker
import com.quaridor.ccmd.ui.CcmdActivity
import java.util.Locale

class ApiActionsRegistry {
    /**
     * The tables live in the companion, so they are shared by the single instance the holder
     * object creates.
     */
    companion object ApiActionsRegistryCompanion {
        private val apiDefinitions = HashMap<String, JsonData>()
        /**
         * Filled by registerDataManager, which processResponse calls for each processed response,
         * and read by loadByKey and loadMore.
         */
        private val dataManagerActions = HashMap<String, JsonData>()
        private var appContext: Context? = null

        fun getInstance(): ApiActionsRegistry {
            return ApiActionsRegistryHolder.instance
        }
        fun getAppContext(): Context? {
            return appContext
        }
    }

    private fun loadDefaultApis(context: Context) {
        val fileNames = java.util.ArrayList<String>()
        fileNames.add("ApiActions.json")
        fileNames.add("ZipLineApiActions.json")
        this.parseAssetApis(fileNames, context)
    }

    /**
     * Every top-level key of each asset becomes an entry. A name repeated in a later file replaces
     * the earlier definition, so file order decides precedence.
     */
    private fun parseAssetApis(apiFiles : java.util.ArrayList<String>, context: Context) {
        for (apiFile in apiFiles) {
            val data = StringUtils.readAsset(apiFile, context)
            val apiActionsFile = JsonData(data)
            for (apiName in apiActionsFile.keys()) {
                val apiDefinitionObj = apiActionsFile.getObject(apiName)
                apiDefinitions.put(apiName, apiDefinitionObj)
            }
        }
    }

    fun init(context: Context) {
        appContext = context
        loadDefaultApis(context)
        PageNumberCache.instance.getInstance().initialize(context)
    }

    /**
     * True when no dataContainer is given, and otherwise only for a CUSTOM_ prefix in any case:
     * "custom_cart" gives true and "main" gives false.
     */
    fun isCustomDataContainer(loadData: JsonData): Boolean {
        val requestedDataContainer = loadData.getValueAt("actionsData.dataContainer")
        if(requestedDataContainer==null||requestedDataContainer.isNullOrEmpty()) return true
        return requestedDataContainer.uppercase(Locale.getDefault()).startsWith("CUSTOM_")
    }

    fun loadApi(activity: CcmdActivity?,apiName:String, loadData: JsonData) {
          loadData.putString("actionName", apiName)
          loadData.putString("LoadType", "Load")
          // Dropping the stored page number makes this fresh load restart paging, while loadMore
          // keeps it so that the next page is fetched.
          PageNumberCache.instance.getInstance().removePageNumber(loadData)
          appContext?.let { DataLoadCoroutine.load(it,activity, loadData) }
    }

    fun loadApiWithHelper(activity: CcmdActivity?, apiName: String, loadData: JsonData,dataLoadHelper: DataLoadHelper) {
        loadData.putString("actionName", apiName)
        loadData.putString("LoadType", "Load")
        PageNumberCache.instance.getInstance().removePageNumber(loadData)
        appContext?.let { DataLoadCoroutine.loadWithHelper(it,activity, loadData,dataLoadHelper) }
    }

    fun loadByKey(activity: CcmdActivity?, dataManagerKey: String, loadData: JsonData) {
          if(dataManagerKey.isEmpty()) return
          var actionsData = dataManagerActions.get(dataManagerKey)
          if (actionsData == null || actionsData.isEmpty()) return
          var actionName = actionsData.getString("cmd").uppercase(Locale.getDefault())

          loadData.putData("actionsData", actionsData)

          // When the registered object has no top-level cmd but a nested actionsData has one, that
          // nested cmd is used as is. The outer keys are copied into loadData, and the nested
          // object becomes actionsData.
          if (actionName.isBlank() && actionsData.getObject("actionsData")?.has("cmd") == true) {
               actionName = actionsData.getObject("actionsData").getString("cmd")
               loadData.putAll(actionsData)
               loadData.putData("actionsData", actionsData.getObject("actionsData"))
        }

          if (actionName.isEmpty()) return

          loadData.putString("actionName", actionName)
          loadData.putString("LoadType", "Load")
          PageNumberCache.instance.getInstance().removePageNumber(loadData)
          appContext?.let { DataLoadCoroutine.load(it,activity,loadData) }
    }

    fun loadMore(activity: CcmdActivity?,dataManagerKey:String,loadData: JsonData){
          if(dataManagerKey.isEmpty()) return
          var actionsData = dataManagerActions.get(dataManagerKey)
          if (actionsData == null || actionsData.isEmpty()) return
          var actionName = actionsData.getString("cmd").uppercase(Locale.getDefault())

          loadData.putData("actionsData", actionsData)

          if (actionName.isBlank() && actionsData.getObject("actionsData").has("cmd")) {
        actionName = actionsData.getObject("actionsData").getString("cmd")
        loadData.putAll(actionsData)
        loadData.putData("actionsData", actionsData.getObject("actionsData"))
    }

          if (actionName.isEmpty()) return

          loadData.putString("actionName", actionName)
          // Any LoadType other than Load makes processResponse skip clearCacheOnLoad and sends
          // GETFROFFERS responses to the offers merge instead of the keyed store.
          loadData.putString("LoadType", "LoaMore")
          appContext?.let { DataLoadCoroutine.load(it,activity,loadData) }
    }
    fun registerDataManager(dataManagerKey:String,actionsData: JsonData){
        dataManagerActions.put(dataManagerKey,actionsData)
    }
    fun cancelAction(actionName:String){
        DataLoadCoroutine.cancelLoad(actionName)
    }

    fun getApiDefinition(apiName:String): JsonData{
        // The name is uppercased before lookup, so only uppercase names from the assets are found
        // here. A miss returns an empty object, never null.
        return apiDefinitions.get(apiName.uppercase(Locale.getDefault())) ?: JsonData()
    }

    fun resolveApiDefinition(loadData: JsonData): JsonData {
        var actionName = loadData.getString("actionName")!!
        if(actionName.isEmpty()){
            actionName = loadData.getString("cmd")!!
        }
        var apiDefinition = getApiDefinition(actionName)
        val context = appContext
        // A definition missing from the table is loaded from the asset named by apiActionsFileName
        // and cached under this name. This needs the context stored by init.
        if (apiDefinition.isEmpty() && loadData.has("apiActionsFileName")) {
            val jsFileName = loadData.getString("apiActionsFileName")!!
            apiDefinition = CommandChecker.loadFromAsset(actionName, jsFileName, context!!)
            apiDefinitions.put(actionName,apiDefinition)
        }
        return apiDefinition
    }
    fun getDataManagerKey(loadData: JsonData): String {
        if (loadData.isEmpty()) {
            return ""
        }
        val actionNameStr  = loadData.getString("actionName")!!
        // A blank actionName is filled in on loadData itself from actionsData.cmd, so
        // resolveApiDefinition below can find the definition.
        if (actionNameStr.isBlank()) {
            val actionsData = loadData.getObject("actionsData")
            if (actionsData == null || actionsData.has("cmd") == false) {
                return ""
            } else {
                loadData.putString("actionName", actionsData.getString("cmd"))
            }
        }
        val apiDefinition = resolveApiDefinition(loadData)
        var dataManagerKey =   apiDefinition.getString("dataManagerKey")
        var requestedDataContainer = loadData.getObject("actionsData")?.getString("dataContainer") ?: ""
        // Example: a definition with dataManagerKey "offers" and a dataContainer of "Custom_Cart"
        // give "Custom_Cart", with its case kept, while a dataContainer of "main" leaves "offers".
        if(requestedDataContainer.isEmpty()==false) {
            if(requestedDataContainer.uppercase(Locale.getDefault()).startsWith("CUSTOM_")) {
                dataManagerKey = requestedDataContainer
            }
        }
        return dataManagerKey
    }
    fun getPostApiActions(loadData: JsonData): MutableList<JsonData>? {
        val apiDefinition = resolveApiDefinition(loadData)
        return if (apiDefinition.has("postApiAction")) {
            apiDefinition.getList("postApiAction")
        }else{
            null
        }
    }

    fun clearCacheIfNeeded(loadData: JsonData){
        val apiActionKey =  getInstance().getDataManagerKey(loadData)
        val cacheType = loadData.getString("cacheType")
        // This is the same test processResponse applies, but here the selections that mention the
        // key are removed as well as the cached data.
        if(loadData.getBoolean("clearCacheOnLoad") && "Load".equals(loadData.getString("LoadType"), true)){
            DataStore.getInstance().storeWithPolicy(apiActionKey, null, cacheType)
            SelectionState.getInstance().removeSelectionsContaining(apiActionKey)
        }
    }

    /**
     * The JVM creates instance on first access to this holder, once and thread-safely.
     */
    private object ApiActionsRegistryHolder {
        val instance = ApiActionsRegistry()
    }
}
