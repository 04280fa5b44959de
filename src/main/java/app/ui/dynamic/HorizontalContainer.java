package app.ui.dynamic;

import android.widget.LinearLayout;

import app.core.JsonData;
import app.pages.ScrollableListElement;
import com.quaridor.ccmd.ui.UiComponent;

/**
 * The ContainerHorizontal element: differs from VerticalContainer only in its orientation.
 */
public class HorizontalContainer extends ScrollableListElement {
    public HorizontalContainer(JsonData metadata, UiComponent componentData) {
        super(metadata, componentData, LinearLayout.HORIZONTAL);
    }
}
