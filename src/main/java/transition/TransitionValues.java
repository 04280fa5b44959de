package transition;

import android.view.View;

import androidx.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a View together with the values captured for it. Transitions store whatever
 * values they need in the <code>values</code> map.
 *
 * <p><strong>Note:</strong> Objects stored as values in the <code>values</code> map should
 * override the <code>{@link Object#equals(Object) equals(Object)}</code> method, since
 * two TransitionValues are compared through their maps.
 */
public class TransitionValues {
    /**
     * The View with these values
     */
    public View view;

    /**
     * The values captured for the view, keyed by name.
     */
    public final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * The Transitions that target this particular view.
     */
    final ArrayList<Transition> transitions = new ArrayList<Transition>();

    /**
     * Two TransitionValues objects are equal if the other object is a TransitionValues, the
     * <code>View</code> is the same instance and their <code>values</code> maps are equal.
     *
     * @param o The object being compared to.
     */
    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false for a null argument.
        if (!(o instanceof TransitionValues)) {
            return false;
        }
        TransitionValues that = (TransitionValues) o;
        // The view must be the same instance, while the maps are compared by content with each
        // value's equals.
        if (view == that.view && values.equals(that.values)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal objects share one view instance and have equal maps, so they hash
        // alike. The view must not be null.
        return 31 * view.hashCode() + values.hashCode();
    }

    /**
     * Returns a String containing a concise, human-readable description of this object.
     *
     * @return a String containing a concise, human-readable description of this object.
     */
    @Override
    public String toString() {
        String returnValue = "TransitionValues@" + Integer.toHexString(hashCode()) + ":\n";
        returnValue += "    view = " + view + "\n";
        returnValue += "    values:";
        for (String s : values.keySet()) {
            returnValue += "    " + s + ": " + values.get(s) + "\n";
        }
        return returnValue;
    }
}
