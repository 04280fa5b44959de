/*
 * Merges ZipLine store data into the locations list. syncStores registers a data manager for the
 * action and dispatches a SYNC command whose syncActions fetch ZipLine stores and then locations
 * with the same postParams. It then registers StoresDataCallback on LocationsDataAvailable. The
 * callback joins the two stored datasets by store code, flags and enriches matching locations, and
 * stores the result under the data manager key with the action's cache policy. It then clears
 * related selections and transaction data and marks the action successful. getStores issues only
 * the store request.
 */
package app.zipline

import app.core.ApiActionsRegistry
import app.core.DataStore
import app.core.JsonData
import app.core.DataList
import app.core.SelectionState
import app.rewards.RewardsDataVariantB
import app.secure.Callback
import app.secure.EventBus
import app.ui.ActionDispatcher
import com.quaridor.ccmd.ui.ActionRunner
import zipline.ZipLineResponseParser

class ZipLineStoreActions : RewardsDataVariantB() {
    class StoresDataCallback(private val loadData: JsonData) : Callback {
        override fun onEvent() {
            val zipLineStores = DataStore.getInstance().getData("ZipLineStoresData")
            // If either dataset is missing or empty, the callback returns without setting any
            // action status.
            if (null == zipLineStores || zipLineStores.isEmpty) {
                return
            }
            val locations = DataStore.getInstance().getData("LocationsData")
            if (null == locations || locations.isEmpty) {
                return
            }

            // Both lists are keyed for lookup. With duplicate keys associateBy keeps the last
            // element, and the resulting map follows list order.
            val zipLineStoresData = zipLineStores.getDataList("Stores").associateBy { it.getString("StoreCode") }
            val locationsData = locations.getDataList("locations").associateBy { it.getString("udk") }

            val validStores = DataList()

            // Marks every location that is a ZipLine store and attaches the store data to it
            zipLineStoresData.forEach { (storeCode, storeData) ->
                if (locationsData.containsKey(storeCode)) {
                    locationsData[storeCode]?.putString("zipLinePay", "true")
                    // An existing derivedData object is reused so its other entries are kept.
                    val derivedData = locationsData[storeCode]?.getObject("derivedData") ?: JsonData()
                    derivedData.putData("zipLine", storeData)
                    locationsData[storeCode]?.putData("derivedData", derivedData)
                    locationsData[storeCode]?.let { validStores.add(it) }
                }
            }

            // Matched locations are also listed under the list-level derivedData.zipLineStores, in
            // Stores order.
            val derivedData = locations.getObject("derivedData")?.takeIf { !it.isEmpty } ?: JsonData()
            derivedData.putDataListFrom("zipLineStores", validStores)
            locations.putData("derivedData", derivedData)

            // Derived from the same request data that syncStores passed to registerDataManager.
            val nListManager = ApiActionsRegistry.getInstance().getDataManagerKey(loadData)
            val dataLifeCycle = loadData.getString("cacheType")
            DataStore.getInstance().storeWithPolicy(nListManager, locations, dataLifeCycle)

            SelectionState.getInstance().removeSelectionsContaining(nListManager)
            ZipLinePayment().clearTransactionData()
            ActionDispatcher.setActionStatus(loadData.getObject("actionsData"), "success")
        }
    }

    fun syncStores(action: ActionRunner): JsonData {
        ApiActionsRegistry.getInstance().clearCacheIfNeeded(action.getRequestData())

        val key = ApiActionsRegistry.getInstance().getDataManagerKey(action.getRequestData())
        ApiActionsRegistry.getInstance().registerDataManager(key, action.getRequestData())

        val syncCommand = JsonData()
        syncCommand.putString("cmd", "SYNC")
        val zipLineStores = JsonData()
        zipLineStores.putString("cmd", "ZipLineGetStores")

        // The postParams under actionsData, when present, go to both sub-commands.
        // apiActionsFileName is passed only to the store request.
        if (null != action.getRequestData().getObject("actionsData").getObject("postParams")) {
            zipLineStores.putData("postParams", action.getRequestData().getObject("actionsData").getObject("postParams"))
        }

        zipLineStores.putString("apiActionsFileName", action.getRequestData().getString("apiActionsFileName"))

        val locations = JsonData()
        locations.putString("cmd", "GETLOCATIONS")
        if (null != action.getRequestData().getObject("actionsData").getObject("postParams")) {
            locations.putData("postParams", action.getRequestData().getObject("actionsData").getObject("postParams"))
        }

        syncCommand.appendToList("syncActions", zipLineStores)
        syncCommand.appendToList("syncActions", locations)

        ActionDispatcher.executeWith(action.getRootNode(), syncCommand, action.getActivity())
        // Registered after the SYNC dispatch. The callback reads both ZipLineStoresData and
        // LocationsData from the store when LocationsDataAvailable fires.
        EventBus.getInstance().register("LocationsDataAvailable", StoresDataCallback(action.getRequestData()))

        return action.getRequestData()
    }

    fun getStores(action: ActionRunner): JsonData {
        requestData(action.getActivity(), "ZipLineGetStores",
            action.getRequestData(), ZipLineResponseParser())
        return action.getRequestData()
    }
}
