/*
 * Provides an editable text field whose background follows its enabled state. It shows a stored
 * gradient drawable while enabled and a transparent background while disabled. The gradient only
 * takes effect on the next setEnabled(true), not when it is assigned.
 */
package app.ui.dynamic;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;

import app.secure.GradientSpec;

public class GradientEditText extends androidx.appcompat.widget.AppCompatEditText {
    private boolean required;
    /**
     * A null value leaves setEnabled(true) with no background change.
     */
    private GradientSpec backColorGradient;

    public GradientEditText(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        // The back key drops the focus before the IME handles it
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }
        // The event still goes to the superclass, so clearing focus adds to the usual back
        // handling and does not consume the key.
        return super.onKeyPreIme(keyCode, keyEvent);
    }

    /**
     * Only stores the spec; the background changes on a later setEnabled(true).
     */
    public void setBackColorGradient(GradientSpec gradientSpec) {
        this.backColorGradient = gradientSpec;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled field loses whatever background it had, gradient included, and gets it back
        // only when it is re-enabled.
        if (!enabled) {
            setBackgroundColor(Color.TRANSPARENT);
        } else if (enabled && this.backColorGradient != null) {
            // Each call builds a new drawable from the spec, so repeated enabling replaces the
            // background every time.
            setBackground(this.backColorGradient.toDrawable());
        }
    }

    public void setRequire(boolean required) {
        this.required = required;
    }
}
