/*
 * Declares a provider whose one method returns a text label.
 */
package labels

interface LabelProvider<in T> {

    fun label(): String
}
