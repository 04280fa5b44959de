/*
 * Shows one child drawable, chosen by matching the current state against a list of state specs.
 * Each spec is stored at the same index as its child. StateListState holds these spec arrays, and
 * new instances built from it share them until mutate copies them. On each state or theme change,
 * the first matching spec wins, with a fallback to the first spec that matches an empty state.
 */
package drawable;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressLint("RestrictedAPI")
class StateListDrawable extends DrawableContainer {
    private boolean mutated;
    private StateListState state;

    /**
     * Constructor used to create new instances.
     *
     * @param source State from which the drawable should be cloned.
     */
    StateListDrawable(@Nullable StateListState source, @Nullable Resources res) {
        // The fresh StateListState is bound to this instance and reuses source's spec arrays by
        // reference.
        setConstantState(new StateListState(source, this, res));
        // Select the drawable matching the current state.
        onStateChange(getState());
    }

    /**
     * Re-evaluates the current state after the theme is applied.
     *
     * @param t the theme to apply
     */
    @Override
    public void applyTheme(Resources.Theme t) {
        super.applyTheme(t);
        onStateChange(getState());
    }

    @Override
    void setConstantState(@androidx.annotation.NonNull DrawableContainerState state) {
        super.setConstantState(state);
        // Only a StateListState updates the typed field; any other state leaves the previous one
        // in place.
        if (state instanceof StateListState) {
            this.state = (StateListState) state;
        }
    }

    /**
     * Creates a new constant state based on the current one.
     *
     * @return Un-initialized {@link StateListState}.
     */
    @Override
    StateListState createConstantState() {
        return new StateListState(state, this, null);
    }

    /**
     * Read the state from the attributes, filters out the id and drawable attributes.
     *
     * @param attrs Attributes read from XML.
     * @return A new state array from the given attributes.
     */
    int[] getStateFromAttributes(AttributeSet attrs) {
        final int numAttrs = attrs.getAttributeCount();
        int[] states = new int[numAttrs];
        int i = 0;
        for (int j = 0; j < numAttrs; ++j) {
            // Name resource 0 marks an attribute that is not a framework attribute, so it is
            // skipped, as are id and drawable.
            final int stateResId = attrs.getAttributeNameResource(j);
            switch (stateResId) {
                case 0:
                    break;
                case android.R.attr.id:
                case android.R.attr.drawable:
                    break;
                default:
                    // A true value stores the attribute id and a false one its negation. For
                    // example, state_pressed="true" and state_enabled="false" give [state_pressed,
                    // -state_enabled], and trimStateSet cuts the array to those i entries.
                    states[i++] =
                            attrs.getAttributeBooleanValue(j, false) ? stateResId : -stateResId;
            }
        }
        states = StateSet.trimStateSet(states, i);
        return states;
    }

    @NonNull
    @Override
    public Drawable mutate() {
        // Copies the spec arrays at most once, and only when the superclass mutate returns this
        // same drawable.
        if (!mutated && super.mutate() == this) {
            state.mutate();
            mutated = true;
        }
        return this;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean changed = super.onStateChange(stateSet);

        // The first match in insertion order wins, so general entries placed before specific ones
        // hide them.
        int idx = state.findStateIndex(stateSet);
        if (idx < 0) {
            // With no match, retries against the empty wildcard state, which any entry with no
            // required (positive) states satisfies.
            idx = state.findStateIndex(StateSet.WILD_CARD);
        }

        // selectDrawable comes first so it always runs; the result is true if either the
        // superclass or the selection reports a change.
        return selectDrawable(idx) || changed;
    }

    StateListDrawable(@Nullable StateListState source) {
        // Unlike the other constructor, this uses source itself, does nothing for null and selects
        // no child.
        if (source != null) {
            setConstantState(source);
        }
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    static class StateListState extends DrawableContainer.DrawableContainerState {
        int[][] stateSets;

        StateListState(@Nullable StateListState orig, @NonNull StateListDrawable owner,
                       @Nullable Resources res) {
            super(orig, owner, res);
            if (orig != null) {
                this.stateSets = orig.stateSets;
            } else {
                this.stateSets = new int[getCapacity()][];
            }
        }

        int addStateSet(@NonNull int[] stateSet, @NonNull Drawable drawable) {
            final int pos = addChild(drawable);
            // The spec goes at the index addChild returned, which keeps specs and children aligned
            // for findStateIndex.
            stateSets[pos] = stateSet;
            return pos;
        }

        int findStateIndex(@NonNull int[] stateSet) {
            final int[][] stateSets = this.stateSets;
            for (int i = 0, count = getChildCount(); i < count; i++) {
                if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Drawable newDrawable() {
            return new StateListDrawable(this, null);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new StateListDrawable(this, res);
        }

        @Override
        public void grow(int pos, int capacity) {
            super.grow(pos, capacity);
            int[][] newArray = new int[capacity][];
            System.arraycopy(stateSets, 0, newArray, 0, pos);
            stateSets = newArray;
        }

        @Override
        void mutate() {
            // Clones each non-null spec into a new outer array, so edits no longer reach drawables
            // still sharing the old arrays.
            int[][] stateSets = new int[this.stateSets.length][];
            for (int i = this.stateSets.length - 1; i >= 0; i--) {
                stateSets[i] = this.stateSets[i] != null ? this.stateSets[i].clone() : null;
            }
            this.stateSets = stateSets;
        }
    }
}
