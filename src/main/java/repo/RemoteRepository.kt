package repo

import android.content.Context
import analytics.ApiService
import app.core.JsonData
import app.data.util.DataUtil

/**
 * Fetches the app content from the content service. An empty url uses the selected config's
 * project endpoint (ApiService.getProject); any other url is fetched as is and must answer in the
 * same form.
 */
class RemoteRepository {

    /**
     * Returns {projectData, componentData, dataChanged}. When the service reports no change, the
     * content stored at the last change is returned with dataChanged false. A failed request gives
     * an empty JsonData, so the caller falls back to the stored or bundled content.
     */
    fun fetch(context: Context?, url: String?): JsonData {
        val response = if (url.isNullOrEmpty()) {
            ApiService.getInstance().getProject()
        } else {
            ApiService.getInstance().getJsonFromUrl(JsonData().apply { putString("target", url) })
        }
        if (response == null || !response.isSuccess) {
            return JsonData()
        }
        val dataChanged = response.getBoolean("dataChanged")
        val result: JsonData
        if (dataChanged) {
            val projectDetails = response.getObject("projectDetails") ?: return JsonData()
            result = JsonData()
            result.putData("projectData", projectDetails.getObject("projectContent") ?: JsonData())
            result.putData("componentData", projectDetails.getObject("components") ?: JsonData())
        } else {
            result = DataUtil.loadProjectData(context!!)
        }
        result.putBoolean("dataChanged", dataChanged)
        return result
    }
}
