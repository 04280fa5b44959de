package app.ui.dynamic;

import android.widget.LinearLayout;

import app.core.JsonData;
import app.pages.ScrollableListElement;
import com.quaridor.ccmd.ui.UiComponent;

/**
 * The ContainerVertical element: differs from HorizontalContainer only in its orientation.
 */
public class VerticalContainer extends ScrollableListElement {
    public VerticalContainer(JsonData metadata, UiComponent componentData) {
        super(metadata, componentData, LinearLayout.VERTICAL);
    }
}
