/*
 * Copies request parameters from a parent action's data onto a child's and returns that same child
 * object. The postParams, queryParams and pathParams entries come from the parent's nested
 * actionsData object, each only when that object exists and has the key; apiActionsFileName is
 * copied from the parent every time.
 */
package app.ui

import app.core.JsonData

class ActionDataMerger {

    companion object {
        fun merge(
            childActionData: JsonData,
            parentActionData: JsonData
        ): JsonData {
            // Null when the parent has no actionsData, which makes all three has checks false.
            val actionsData = parentActionData.getObject("actionsData")
            if (actionsData?.has("postParams") == true) {
                // Each present entry is written to the child's key of the same name.
                childActionData.putData("postParams", actionsData.getObject("postParams"))
            }
            if (actionsData?.has("queryParams") == true) {
                childActionData.putData("queryParams", actionsData.getObject("queryParams"))
            }
            if (actionsData?.has("pathParams") == true) {
                childActionData.putData("pathParams", actionsData.getObject("pathParams"))
            }
            childActionData.putString("apiActionsFileName", parentActionData.getString("apiActionsFileName"))
            return childActionData
        }
    }
}
