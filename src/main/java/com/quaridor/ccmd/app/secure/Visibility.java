package com.quaridor.ccmd.app.secure;

import android.view.View;

/**
 * An element's visibility, read from the "visibility" attribute or an expression result:
 * "VISIBLE" / "true" show it, "HIDDEN" / "INVISIBLE" / "false" hide it and keep its space,
 * "COLLAPSED" / "GONE" hide it and drop its space (any case). Other text reads as VISIBLE.
 * toString gives the state name, which reads back as the same state.
 */
public class Visibility {

    public enum State {
        VISIBLE, HIDDEN, COLLAPSED
    }

    private final State state;

    public Visibility(boolean visible) {
        state = visible ? State.VISIBLE : State.HIDDEN;
    }

    public Visibility(String value) {
        switch (value.trim().toUpperCase()) {
            case "HIDDEN":
            case "INVISIBLE":
            case "FALSE":
                state = State.HIDDEN;
                break;
            case "COLLAPSED":
            case "GONE":
                state = State.COLLAPSED;
                break;
            default:
                state = State.VISIBLE;
                break;
        }
    }

    public State state() {
        return state;
    }

    /**
     * The matching View visibility: VISIBLE, INVISIBLE or GONE.
     */
    public int viewVisibility() {
        switch (state) {
            case HIDDEN:
                return View.INVISIBLE;
            case COLLAPSED:
                return View.GONE;
            default:
                return View.VISIBLE;
        }
    }

    @Override
    public String toString() {
        return state.name();
    }
}
