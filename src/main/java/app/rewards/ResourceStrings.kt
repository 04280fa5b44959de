package app.rewards

/**
 *  Holds name, label and description expressions and resolves them on access.
 */
open class ResourceStrings : BaseRewardsModel() {

    //region Vars

    private var name = ""

    private var label = ""

    private var description = ""

    //endregion

    fun getName():String{
        // Evaluated on every call, so the value follows the current data; an unset field evaluates
        // an empty path.
        return evaluate(name);
    }

    fun getDescription():String{
        return evaluate(description);
    }

    fun getLabel():String{
        return evaluate(label);
    }

    // region Setup
    fun setName(value:String){
        name=value
    }

    fun setDescription(value:String){
        description=value
    }
    fun setLabel(value:String){
        label=value
    }

    //endregion
}
