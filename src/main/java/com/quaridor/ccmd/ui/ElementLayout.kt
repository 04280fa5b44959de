/*
 * Copies an element's visibility onto its view and keeps the element's recorded size in step.
 * Visible elements take the view's last measured size, collapsed ones get -1 for both width and
 * height, and any other state leaves the size unchanged.
 */
package com.quaridor.ccmd.ui

import android.view.View
import com.quaridor.ccmd.app.secure.Visibility as VisibilityState

/**
 * Applies an element's visibility state to its view.
 */
class ElementLayout {

    companion object ElementLayoutCompanion {

        fun applyVisibility(element : UiComponent, view : View) {
            view.visibility = element.visibility.viewVisibility()
            if (element.visibility.state() == VisibilityState.State.VISIBLE) {
                element.setMeasuredWidth(view.measuredWidth)
                element.setMeasuredHeight(view.measuredHeight)
            } else if (element.visibility.state() == VisibilityState.State.COLLAPSED) {
                element.setMeasuredWidth(-1)
                element.setMeasuredHeight(-1)
            }
        }

    }


}
