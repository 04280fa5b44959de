package app.secure;

import android.graphics.Color;

/**
 * A colour from content: a name such as "Black", "Green" or "Transparent" (any case), or hex
 * "#RRGGBB" / "#AARRGGBB". A missing value comes as "NOTSET" and, like a value that is no colour,
 * takes the default.
 */
public class ColorValue {

    private static final String NOTSET = "NOTSET";

    private final int color;

    public ColorValue(String value, String defaultValue) {
        Integer parsed = parse(value);
        if (parsed == null) parsed = parse(defaultValue);
        color = (parsed == null) ? Color.TRANSPARENT : parsed;
    }

    public ColorValue(int color) {
        this.color = color;
    }

    private static Integer parse(String value) {
        if (value == null || NOTSET.equals(value)) return null;
        String name = value.trim();
        if (name.equalsIgnoreCase("Transparent")) return Color.TRANSPARENT;
        try {
            return Color.parseColor(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int getColor() {
        return color;
    }

    public int getValue() {
        return color;
    }

    /**
     * Kotlin reads this as the property int.
     */
    public int getInt() {
        return color;
    }
}
