package app.ui.dynamic;

import app.core.JsonData;
import app.pages.ScrollableListElement;
import com.quaridor.ccmd.ui.UiComponent;

/**
 * Differs from InputBase only in passing 1 as the third constructor argument.
 */
public class InputBaseAlt extends ScrollableListElement {
    public InputBaseAlt(JsonData metadata, UiComponent componentData) {
        super(metadata, componentData, 1);
    }
}
