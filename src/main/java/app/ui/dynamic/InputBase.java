package app.ui.dynamic;

import app.core.JsonData;
import app.pages.ScrollableListElement;
import com.quaridor.ccmd.ui.UiComponent;

/**
 * Differs from InputBaseAlt only in passing 0 as the third constructor argument.
 */
public class InputBase extends ScrollableListElement {
    public InputBase(JsonData metadata, UiComponent componentData) {
        super(metadata, componentData, 0);
    }
}
