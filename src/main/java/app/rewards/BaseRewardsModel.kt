package app.rewards

import app.core.ApiActionsRegistry
import app.core.DataLoadHelper
import app.core.JsonData
import app.data.util.StringUtils
import com.quaridor.ccmd.ui.CcmdActivity

/**
 *  Base component for the rewards related models.
 */
open class BaseRewardsModel {

    private val children = mutableListOf<BaseRewardsModel>()

    /**
     * Evaluates the given path as an expression, which may contain variables to be resolved, and
     * returns the resulting string
     * @param  path: path to evaluate.
     * @return  resolved expression
     */
    fun evaluate(path: String): String {
        // Wrapping the path in |~ … ~| makes it resolve as an expression rather than as literal
        // text.
        return StringUtils.resolveExpression("|~ $path ~|", null)
    }

    /**
     * Requests api data by name; the api is loaded using the given activity and the result is
     * passed to the given helper.
     * @param  activity: activity to use for loading the api.
     * @param  apiName: api to load.
     * @param  loadData: data required by the api call.
     * @param  dataLoadHelper: helper for the api call and response.
     */
    fun requestData(activity: CcmdActivity?, apiName:String, loadData:JsonData, dataLoadHelper: DataLoadHelper){
        // A null activity is passed through unchanged.
        ApiActionsRegistry.getInstance().loadApiWithHelper(activity, apiName,loadData,dataLoadHelper);
    }

}
