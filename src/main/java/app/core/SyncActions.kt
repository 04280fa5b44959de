/*
 * Runs data-manipulation commands (filter, group, sort, assign, remove, loops) against JSON held
 * in DataStore. Each handler reads its parameters from the runner's actionData and writes results
 * through JsonData.putNested or putNestedList. resolveChain turns comma-separated source/target
 * pairs into a stack, and processStack recurses through nested lists, grouping each level with
 * copyMappedFields. runSyncLoop and resolveSyncActions start a child ActionRunner for each listed
 * sync action; runSyncLoop sets "paramsResolved" so assignValue and removeTargetData skip their
 * own parameter resolution. mergeResponses starts one RequestWorker thread per configured request,
 * waits on a latch, then merges each worker's cache entry into the caller's data.
 */
package app.core

import app.data.util.DataUtil
import app.data.util.FormulaParser
import app.data.util.StringUtils
import app.ui.UiUtils
import com.quaridor.ccmd.ui.ActionRunner
import java.util.Stack
import java.util.concurrent.CountDownLatch

internal class SyncActions {
    companion object SyncActionHandler {
        /**
         * Filters the list at source with the conditions expression and writes the kept items to
         * target; resultData is returned as given
         */
        @JvmStatic
        fun filterData(
            action: ActionRunner,
            resultData: JsonData
        ): JsonData? {
            val conditions = action.actionData.getString("conditions")
            val source = action.actionData.getString("source")
            val target = action.actionData.getString("target")
            // Nothing is written when conditions or source is empty; target is not checked, so an
            // empty target still reaches putNestedList
            if (!(conditions.isEmpty() || source.isEmpty())) {
                val list = DataUtil.getDataListByPath(source)
                JsonData.putNestedList(
                    target,
                    DataList(list).filter(conditions)
                )
            }
            return resultData
        }

        /**
         * Sorts the source list ascending by key, then groups it; each group becomes an object
         * {value, items, key}, and the list of groups is written to target
         */
        @JvmStatic
        fun groupByKey(
            action: ActionRunner,
            resultData: JsonData
        ): JsonData? {
            val key = action.actionData.getString("key")
            val source = action.actionData.getString("source")
            val target = action.actionData.getString("target")
            if (!(key.isEmpty() || source.isEmpty())) {
                var key = key
                // A leading dot is dropped, so ".status" groups on "status"
                if (key[0] == '.') {
                    key = key.substring(1)
                }
                val list_result: MutableList<JsonData> = ArrayList<JsonData>()
                val list = DataUtil.getDataListByPath(source)
                val sortedList: MutableList<JsonData>
                val dataList: DataList = DataList(list)
                // A comma-separated key such as "date,type" sorts on each listed field in turn; a
                // single key uses sortBy
                sortedList = if (key.contains(",")) {
                    dataList.sortByKeys(key.split(",").toTypedArray(), true)
                } else {
                    dataList.sortBy(key, true)
                        .getItems()
                }
                val groupList: Map<String, List<JsonData>?> =
                    DataList(sortedList).groupBy(key)
                // One result object per key of the map returned by groupBy, with "value" holding
                // that map key
                for (s in groupList.keys) {
                    val group: JsonData = JsonData()
                    group.putString("value", s)
                    group.putDataList("items", groupList[s])
                    group.putString("key", key)
                    list_result.add(group)
                }
                JsonData.putNestedList(target, list_result)
            }
            return resultData
        }

        /**
         * Builds a stack of "source_target" strings and lets processStack walk it from the
         * DataStore entry named by the first source
         */
        @JvmStatic
        fun resolveChain(
            actionData: JsonData,
            resultData: JsonData
        ): JsonData {
            val emptyResult = JsonData()
            val sourceTargetStack: Stack<String> = Stack()
            val origSource = ActionSupport.mapSourceKeys(actionData)
            val origTarget = actionData.getString("target")
            // The chained form needs commas on both sides; with a comma on only one side, the
            // whole strings form one pair
            if ((origSource.contains(",") && origTarget.contains(","))) {
                val sources = origSource.split(",")
                val targets = origTarget.split(",")
                // Mismatched counts, e.g. three sources and two targets, return an empty object
                // and write nothing
                if (sources.size != targets.size) {
                    return emptyResult
                }
                // Pushed in reverse so the first source/target pair is on top
                for (i in sources.size - 1 downTo 0) {
                    sourceTargetStack.push(sources[i].trim() + "_" + targets[i].trim())
                }
                // The root object is the DataStore entry keyed by UiUtils.firstSegment of the
                // first trimmed source
                val data = DataStore.getInstance()
                    .getData(UiUtils.firstSegment(sources[0].trim()))
                return processStack(sourceTargetStack, data)
            } else {
                // Single pair, e.g. source "orders" and target ".byDate" give "orders_.byDate"
                sourceTargetStack.push("${origSource}_$origTarget")
                val data = DataStore.getInstance()
                    .getData(UiUtils.firstSegment(origSource.trim()))
                return processStack(sourceTargetStack, data)
            }

        }

        /**
         * Runs every entry of syncActions once for each element of a list source, or once for each
         * key of an object source; resultData is returned as given
         */
        @JvmStatic
        fun runSyncLoop(
            action: ActionRunner,
            data: JsonData?,
            resultData: JsonData
        ): JsonData {
            val source = action.actionData.getString("source")
            val syncActions = action.actionData.getList("syncActions")
            var index = 0
            if (!(source.isEmpty() || syncActions.isEmpty())) {
                var isSourceArray: Boolean
                val splitData =
                    source.split("\\.".toRegex())
                // With a dotted path, the remainder is checked inside the first segment's entry,
                // e.g. "cart.items" asks getData("cart").isArrayPath("items"); without a dot, the
                // entry counts as a list when its string form starts with "["
                isSourceArray = if (splitData.size > 1) DataStore.getInstance()
                    .getData(splitData[0]).isArrayPath(
                        source.replace(splitData[0] + ".", "")
                    )
                else DataStore.getInstance().getData(source).toString()
                    .startsWith("[")
                if (isSourceArray) {
                    val sourceList = DataUtil.getDataListByPath(source)
                    // One copy is shared by all iterations and all sync actions;
                    // loopIndexes.currentIndex is first set to 0
                    val finalCopy =
                        if ((data != null)) data.copy() else JsonData()
                    finalCopy.putData(
                        "loopIndexes",
                        ActionSupport.putWithSuperFallback(
                            finalCopy.getObject(
                                "loopIndexes"
                            ), "currentIndex", 0
                        )
                    )
                    // index++ stores the current position and then advances, so the first item
                    // stores 0 and resolveActionData below receives index - 1 = 0, matching it
                    for (item in sourceList) {
                        finalCopy.putData(
                            "loopIndexes",
                            ActionSupport.putPhrase(
                                finalCopy.getObject(
                                    "loopIndexes"
                                ), "currentIndex", index++
                            )
                        )
                        for (syncAction in syncActions) {
                            // "data" is cleared before each action so that only SWITCH commands
                            // see the current item
                            finalCopy.remove("data")
                            // Resolution runs on syncActionCopy rather than on the entry in
                            // syncActions
                            val syncActionCopy = syncAction.copy()
                            ActionSupport.resolveActionData(
                                syncActionCopy, source, index - 1, null,
                                action.actionData.getString("dmTempDataKey")
                            )
                            // Tells assignValue and removeTargetData that the parameters are
                            // already resolved
                            finalCopy.putBoolean("paramsResolved", true)
                            if ((syncActionCopy.getString("cmd")
                                    .equals("SWITCH", ignoreCase = true))
                            ) finalCopy.putData("data", item)
                            // The child runner gets this action as its parent and runs with the
                            // shared copy
                            ActionRunner(
                                action,
                                syncActionCopy
                            ).execute(finalCopy)
                        }
                    }
                } else {
                    // Object branch: empty objects run nothing, and loopIndexes is never set here
                    val sourceData = DataUtil.getDataByPath(source)
                    if (!sourceData.isEmpty()) {
                        val copy: JsonData =
                            data?.copy() ?: JsonData()
                        val iterator = sourceData.keys()
                        while (iterator.hasNext()) {
                            val key = iterator.next()
                            for (syncAction in syncActions) {
                                copy.remove("data")
                                val syncActionCopy = syncAction.copy()
                                // Resolved by the current key instead of by a list index
                                ActionSupport.resolveActionData(
                                    syncActionCopy,
                                    source,
                                    null,
                                    key,
                                    action.actionData.getString(
                                        "dmTempDataKey"
                                    )
                                )
                                copy.putBoolean("paramsResolved", true)

                                if (syncActionCopy.getString("cmd")
                                        .equals("SWITCH", ignoreCase = true)
                                ) run {
                                    copy.putData(
                                        "data", sourceData.getObject(
                                           key
                                        )
                                    )
                                }
                                ActionRunner(
                                    action,
                                    syncActionCopy
                                ).execute(copy)
                            }
                        }
                    }
                }
            }
            return resultData
        }

        /**
         * Prefixes relative paths with dmTempDataKey, then runs each sync action; with key "req1",
         * source ".total" becomes "req1.total"
         */
        @JvmStatic
        fun resolveSyncActions(
            action: ActionRunner,
            resultData: JsonData
        ): JsonData {
            val key = action.actionData.getString("dmTempDataKey")
            val syncActions = action.actionData.getList("syncActions")
            // With no sync actions or no key, nothing runs, but the status is still set to success
            if (!(syncActions.isEmpty() || key.isEmpty())) {
                for (syncAction in syncActions) {
                    var source = syncAction.getString("source")
                    if (!source.isEmpty() && source[0] == '.') source = key + source
                    var target = syncAction.getString("target")
                    if (!target.isEmpty() && target[0] == '.') target = key + target
                    syncAction.putString("source", source)
                    syncAction.putString("target", target)
                    // Passes the key on so the child action can resolve its own paths
                    syncAction.putString("dmTempDataKey", key)
                    // Runs with null data, so "paramsResolved" is absent and assignValue or
                    // removeTargetData resolve their parameters themselves
                    ActionRunner(action, syncAction).execute(null)
                }
            }
            action.setStatus("success")
            return resultData
        }

        /**
         * Removes the field at a dotted target path, or evicts a whole DataStore entry when the
         * target has no dot after its first character
         */
        @JvmStatic
        fun removeTargetData(
            action: ActionRunner,
            data: JsonData?,
            resultData: JsonData
        ): JsonData? {
            // Parameters are resolved here unless runSyncLoop already marked them resolved in data
            if (data == null || !data.getBoolean("paramsResolved", false)) {
                ActionSupport.resolveActionData(
                    action.actionData,
                    action.actionData.getString("source"),
                    null, null,
                    action.actionData.getString("dmTempDataKey")
                )
            }
            var target = action.actionData.getString("target")
            // Loop-index placeholders in the target are filled from data
            target =
                ActionSupport.resolveLoopIndexes(target, data)
            val firstPeriodIndex = target.indexOf('.')
            val lastPeriodIndex = target.lastIndexOf('.')
            // Example "cart.items[2].price": parentKey "cart", key "price", childTarget
            // ["items[2]", "price"]; the walk steps into element 2 of items, then removes "price"
            // there
            if (firstPeriodIndex > 0 && (lastPeriodIndex > 0)) {
                val parentKey =
                    target.substring(0, firstPeriodIndex)
                val key =
                    target.substring(lastPeriodIndex + 1)
                val childTarget =
                    target.substring(firstPeriodIndex + 1).split('.')
                var objectToDelete =
                    DataStore.getInstance().getData(parentKey)
                for (i in childTarget.indices) {
                    // If a step finds nothing, the remaining segments are skipped and nothing is
                    // removed
                    if ((objectToDelete != null)) {
                        // A field is removed only at the last segment; earlier segments only move
                        // the cursor
                        if (i == childTarget.size - 1 && (childTarget[i] == key)) {
                            objectToDelete.data
                                .remove(childTarget[i])
                        } else if (childTarget[i].endsWith("]")) {

                            val listName = childTarget[i]
                                .substring(0, childTarget[i].indexOf('['))
                            val position = childTarget[i].substring(
                                childTarget[i].indexOf('[') + 1,
                                childTarget[i].indexOf(']')
                            )
                            val listData =
                                objectToDelete.getList(listName)
                            // A non-numeric position makes toInt throw
                            objectToDelete =
                                listData[position.toInt()]
                        } else objectToDelete =
                            objectToDelete.getObject(
                                childTarget[i]
                            )
                    }
                }
            } else {
                DataStore.getInstance().evictCache(target)
            }
            return resultData
        }

        /**
         * Evaluates the value expression and writes it to target, which may name a list element
         * with a trailing [n] or [] suffix
         */
        @JvmStatic
        fun assignValue(
            action: ActionRunner,
            data: JsonData?,
            resultData: JsonData
        ): JsonData? {
            // Parameters are resolved here unless runSyncLoop already marked them resolved in data
            if (data == null || !data.getBoolean("paramsResolved", false)) {
                ActionSupport.resolveActionData(
                    action.actionData,
                    action.actionData.getString("source"),
                    null, null,
                    action.actionData.getString("dmTempDataKey")
                )
            }
            var target = action.actionData.getString("target")
            target =
                ActionSupport.resolveLoopIndexes(target, data)
            val value = action.actionData.getString("value")
            val valueExp =
                ActionSupport.resolveLoopIndexes(value, data)
            var resultValue: Any = valueExp
            if (!valueExp.isEmpty()) {
                // Values starting with "|~" are evaluated by FormulaParser with data as context
                if (valueExp.startsWith("|~")) {
                    resultValue = FormulaParser(valueExp)
                        .evaluateWithContext(data)
                } else if (valueExp.startsWith("'")) {
                    resultValue = valueExp.replace("'", "")
                } else {
                    // Otherwise the value is taken as a path; a non-empty object found there is
                    // copied and used
                    val localValue = DataUtil.getDataByPath(valueExp).copy()
                    if (localValue.isEmpty()) {
                        // For an empty lookup on a dotted path whose first segment is cached,
                        // DataStore.getValue reads it; otherwise the raw expression text is
                        // assigned
                        if ((valueExp.contains("."))) {
                            val cacheKey = valueExp.substring(
                                0, valueExp.indexOf(".")
                            )
                            if (DataStore.getInstance()
                                    .cache.containsKey(cacheKey)
                            ) {
                                resultValue = DataStore.getInstance()
                                    .getValue(valueExp)
                            }
                        }
                    } else {
                        resultValue = localValue
                    }
                }
            } else {
                // An empty value expression assigns an empty string, which for a list index means
                // removal
                resultValue = ""
            }
            // List targets: "cart.items[]" appends, "cart.items[3]" replaces element 3 with a
            // JsonData value or removes it when the value is empty; a non-JsonData value leaves
            // the list unchanged
            if ((target.endsWith("]"))) {
                val index = target.substring(
                    target.lastIndexOf('[') + 1,
                    target.lastIndexOf(']')
                )
                val key = target.substring(0, target.lastIndexOf('['))
                val targetList: MutableList<JsonData> =
                    DataUtil.getDataListByPath(key)
                // Appending needs a non-empty value, and only a JsonData value is added
                if (index == "" && resultValue != "") {
                    (resultValue as? JsonData)?.let {targetList.add(it) }
                } else if (StringUtils.isNumber(index)) {
                    if ((resultValue == "")) targetList.removeAt(index.toInt()) else if (resultValue is JsonData) targetList[index.toInt()] =
                        resultValue
                }
                // The list is always written back to its path, even when it was not changed
                JsonData.putNestedList(key, targetList)
            } else {
                // Plain targets receive the value as is, whether it is a string, an object or a
                // formula result
                JsonData.putNested(target, resultValue)
            }
            return resultData
        }

        /**
         * Sorts the source list by comma-separated keys, ascending unless isAscending is false,
         * and writes it to target; nothing happens when keys or source is empty
         */
        @JvmStatic
        fun sortList(
            action: ActionRunner,
            resultData: JsonData
        ): JsonData {
            val keys = action.actionData.getString("keys")
            val source = action.actionData.getString("source")
            var isAscending: Boolean
            isAscending =
                action.actionData.getBoolean("isAscending", true)
            val target = action.actionData.getString("target")
            if (!(keys.isEmpty() || source.isEmpty())) {
                val list = DataUtil.getDataListByPath(source)
                JsonData.putNestedList(
                    target,
                    DataList(list).sortByKeys(
                        keys.split(",").toTypedArray(),
                        isAscending
                    )
                )
            }


            return resultData
        }

        /**
         * Groups the list at the pair's source part by the field in its target part and merges the
         * groups, keyed by group value, into data under the target suffix path; returns the same
         * data object
         */
        fun copyMappedFields(sourceTarget: String, data: JsonData): JsonData {
            val copyData = JsonData()
            val source =
                ActionSupport.getSourcePart(sourceTarget)
            val target =
                ActionSupport.getTargetSuffix(sourceTarget)
            var groupBy =
                ActionSupport.getTargetPart(sourceTarget)
            if (groupBy.isNotEmpty() && source.isNotEmpty()) {
                // A leading dot is dropped from the group field
                if ((groupBy[0] == '.')) groupBy = groupBy.substring(1)
                val list = data.queryList(source)
                var groupList: Map<String, List<JsonData>>
                // "date:type" sorts on both fields but groups only on the first, "date"
                if (groupBy.contains(":")) {
                    val splitKeys = groupBy.split(":").toTypedArray()
                    groupList = DataList(
                        DataList(list).sortByKeys(splitKeys, true)
                    ).groupBy(splitKeys[0])
                } else groupList = DataList(DataList(list).sortBy(groupBy, true).getItems()).groupBy(groupBy)
                for (key in groupList.keys) {
                    copyData.putDataList(key, groupList[key])
                }
                // Wraps the groups under the target path before merging so they land there and not
                // at the root
                copyData.nestPath(target)
                data.deepMerge(copyData)
            }
            return data
        }

        // Applies the remaining source/target pairs to every list item, then groups at this level
        fun processStack(sourceTargetStack: Stack<String>, data: JsonData): JsonData {
            // Base case: the last pair is only grouped
            if (sourceTargetStack.size == 1) {
                return copyMappedFields(sourceTargetStack.pop(), data)
            } else {
                val splitListAndTarget = sourceTargetStack.pop()
                val source =
                    ActionSupport.getSourcePart(splitListAndTarget)
                val key =
                    ActionSupport.getTargetSuffix(splitListAndTarget)
                // The list at source is wrapped under "list" so it can be edited and regrouped as
                // one object
                var dataWrapper = ActionSupport.wrapList(source, data)
                val list = dataWrapper.getList(
                    "list"
                )
                if (sourceTargetStack.size > 0) {
                    for (i in list.indices) {
                        val item = list[i]
                        // Each item gets its own copy of the remaining stack because the recursion
                        // pops from it; sharing one stack would leave later items with fewer pairs
                        var backupStack: Stack<String> = Stack()
                        backupStack.addAll(sourceTargetStack)
                        list[i] = processStack(backupStack, item)
                    }
                }
                // Processed items are stored at the target suffix before this level is grouped
                dataWrapper.putListAtPath(key, list)
                dataWrapper = copyMappedFields(splitListAndTarget, dataWrapper)
                // The helper fields "list" and "key" are removed so they are not copied into data
                dataWrapper.remove("list")
                dataWrapper.remove("key")
                // The regrouped result replaces the matching parts of the original data, which is
                // returned
                data.deepReplace(dataWrapper)
                return data
            }
        }

        /**
         * Runs every request listed under requestName in the MCSResponseManipulator data in
         * parallel and merges their results into data
         */
        @JvmStatic
        fun mergeResponses(requestName: String, data: JsonData) {
            val responseManipulator =
                DataUtil.getOrLoadData(
                    "MCSResponseManipulator",
                    "MCSResponseManipulator.json"
                )
            if ((responseManipulator != null && !responseManipulator.isEmpty())) {
                val requestsList =
                    responseManipulator.getList(requestName)
                if (requestsList != null && !requestsList.isEmpty()) {
                    // The latch is sized to the request count, and each worker counts down once in
                    // finally, so await returns after all workers have finished, even ones that
                    // threw
                    val latch = CountDownLatch(requestsList.size)
                    val requestIds = HashSet<String>()
                    for (item in requestsList) {
                        RequestWorker(requestName, requestIds, data, item, latch).start()
                    }
                    try {
                        latch.await()
                        // Each worker adds its id before it counts down, so the set holds every id
                        // by this point
                        for (s in requestIds) {
                            val responseData = DataStore.getInstance()
                                .getData(s)
                            if ((responseData != null)) {
                                // Each response is merged into the caller's data, and its
                                // temporary cache entry is then evicted
                                data.deepMerge(responseData)
                                DataStore.getInstance().evictCache(s)
                            }
                        }
                    } catch (e: InterruptedException) {
                        // On interruption, the stack trace is printed, nothing is merged, and any
                        // cached responses stay in the store
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * Worker thread for one request; it reports its cache id through requestIds and signals
         * completion on the shared latch
         */
        internal class RequestWorker(
            private val requestName: String,
            private val requestIds: HashSet<String>,
            private val data: JsonData,
            private val item: JsonData,
            private val latch: CountDownLatch
        ) : Thread() {
            override fun run() {
                try {
                    // The id combines the request name and System.nanoTime
                    val id = requestName + System.nanoTime()
                    // Several workers add to the same set at once
                    synchronized(requestIds) {
                        requestIds.add(id)
                    }
                    // The request works on its own cached copy of data under the id, which
                    // mergeResponses reads back later
                    DataStore.getInstance().cacheOnly(id, data.copy())
                    val requestRunner: ActionRunner =
                        ActionRunner(null, item, null, null)
                    // The id is passed as dmTempDataKey, so actions that use that key resolve
                    // their paths against this cache entry
                    requestRunner.actionData.putString("dmTempDataKey", id)
                    requestRunner.execute(null)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                } finally {
                    // The countdown runs in finally, so a failing request cannot block
                    // mergeResponses
                    latch.countDown()
                }
            }
        }
    }
}
