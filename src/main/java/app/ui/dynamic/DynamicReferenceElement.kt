/*
 * Stands in for a UI component whose definition lives elsewhere in static content. It builds a
 * vertical PercentLinearLayout holder and resolves the reference key through two token lookups. It
 * then creates the referenced component from the resulting JSON and places that component's view
 * as the holder's only child. createViewInstance must set viewHolder before the first rebuild, and
 * setPath and onCleared rebuild later. Name lookups and clear events go to the referenced
 * component once it exists.
 */
package app.ui.dynamic

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.core.JsonData
import app.data.util.StringUtils
import com.quaridor.ccmd.ui.CcmdActivity
import com.quaridor.ccmd.ui.ContainerElement
import com.quaridor.ccmd.ui.ElementView
import com.quaridor.ccmd.ui.PercentLinearLayout
import com.quaridor.ccmd.ui.UiComponent
import java.util.HashSet

/**
 * A DynamicReference allows a UiComponent to be defined elsewhere, but then included at some other part of the UI
 * through a reference to its definition.  The path of the referenced definition is looked up under
 * StaticContent.DynamicReference.Container.DynamicReferenceContainer.${reference}
 */
class DynamicReferenceElement(data: JsonData, parent: UiComponent) :
    UiComponent(data, parent) {

    // the key under DynamicReference.Container.DynamicReferenceContainer which holds the path of the
    // referenced definition
    private var reference: String = ""

    /**
     * The component built from the resolved definition; it stays null until a rebuild finds a
     * non-empty definition and is replaced on each later rebuild.
     */
    private var referencedElement: UiComponent? = null
    /**
     * Data from the last createViewInstance call, reused when setPath or onCleared rebuild the
     * referenced view.
     */
    private var referenceData: JsonData? = null

    init {
        reference = data.getString("reference")
    }

    /**
     * viewHolder must be assigned before rebuildReferencedView runs, because the rebuild does
     * nothing while viewHolder is null.
     */
    override fun createViewInstance(activity: CcmdActivity?, data: JsonData?): View {
        referenceData = data
        val percentLinearLayout = PercentLinearLayout(this.activity, null)
        val layoutParams = PercentLinearLayout.PercentLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        percentLinearLayout.layoutParams = layoutParams
        percentLinearLayout.orientation = LinearLayout.VERTICAL
        viewHolder = ElementView(percentLinearLayout, this)
        rebuildReferencedView()
        updateView(data)
        return viewHolder.getView()
    }

    private fun rebuildReferencedView() {
        val elementView = viewHolder
        val act = activity
        // Before createViewInstance has run, viewHolder may be null, so setPath or onCleared calls
        // at that stage leave everything unchanged.
        if (elementView != null && act != null) {
            val linearLayout = elementView.getView() as ViewGroup
            val definition = definitionCopy
            val elementReference = resolveReferencePath(definition)
            // An empty result means the reference did not resolve, so the current child view and
            // referencedElement are left as they were.
            if (elementReference.isNotEmpty()) {
                referencedElement =
                    UiComponent.createComponent(JsonData(elementReference), parent)
                referencedElement?.setPath(path)
                val view = referencedElement!!.createViewInstance(act, referenceData)
                // Clearing old children keeps exactly one referenced view in the holder across
                // repeated rebuilds.
                if (linearLayout.childCount > 0) {
                    linearLayout.removeAllViews()
                }
                linearLayout.addView(view)
            }
        }
    }

    /**
     * Resolves in two steps. For example, reference "promo" makes the
     * DynamicReferenceContainer.promo.value token yield an element name such as "Banner", and the
     * definition is then read from StaticContent.Banner. A "reference" in the current definition
     * overrides the field and is stored back into it.
     */
    private fun resolveReferencePath(definition: JsonData): String {
        if (definition.has("reference")) {
            reference = definition.getString("reference")
        }
        // The reference may itself contain tokens, so it is resolved before it is placed in the
        // container path.
        val sReference = if (reference.isNotEmpty()) StringUtils.resolveTokens(reference, null) else ""
        val containerReference =
            "|~ StaticContent.DynamicReference.Container.DynamicReferenceContainer.${sReference}.value ~|"
        val elementName = StringUtils.resolveTokens(containerReference, null)
        // An empty container entry stops the lookup early with "", which the caller treats as
        // unresolved.
        return if (elementName.isEmpty()) {
            ""
        } else StringUtils.resolveTokens("|~ StaticContent.${elementName} ~|", null)
    }

    override fun findByName(name: String?, searchedElements: HashSet<String>): UiComponent? {
        if (referencedElement != null) {
            // isPage() true is taken to mean a ContainerElement; any other type fails the cast.
            return if (referencedElement!!.isPage()) {
                (referencedElement as ContainerElement).findDescendant(name, searchedElements)
            } else {
                referencedElement?.findByName(name, searchedElements)
            }
        }
        // Used when nothing has been built yet.
        return super.findByName(name, searchedElements)
    }

    override fun render() {}

    override fun onCleared(triggerName: String?) {
        super.onCleared(triggerName)
        // A failed earlier build is retried here so the clear still reaches a referenced
        // component.
        if (referencedElement == null) {
            rebuildReferencedView()
        }
        referencedElement?.onCleared(triggerName)
    }

    /**
     * Rebuilding after a path change creates a fresh component that receives the new path.
     */
    override fun setPath(parentCurrentBinding: String) {
        super.setPath(parentCurrentBinding)
        rebuildReferencedView()
    }

    /**
     * Also reports a binding when the key's first dot-separated segment is a prefix of the
     * definition's reference. For example, key "promo.title" with reference "promoBanner" gives
     * true, in addition to any binding the superclass reports.
     */
    override fun isBoundTo(key: String): Boolean {
        val super_boundTo = super.isBoundTo(key)
        var result = super_boundTo
        val parts = key.split(".").toTypedArray()
        if (!TextUtils.isEmpty(definition.getString("reference"))) {
            val containerKey = definition.getString("reference")
            if (containerKey.startsWith(parts[0])) {
                result = true
            }
        }
        return result
    }
}
