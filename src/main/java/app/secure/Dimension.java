package app.secure;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A size from content: a number with an optional unit. "45%" is a share of a reference size,
 * "0.5w" / "0.5h" a multiple of a reference width / height, "12sp" scaled pixels, "10m" and
 * "10dp" density-independent (mdpi) pixels, "10px" pixels. A bare number such as "14" is
 * density-independent like "m". Absolute units use the display metrics set by setDisplayMetrics.
 */
public class Dimension {

    public enum DimensionUnit {
        PIXELS, DENSITY, SCALED, PERCENTAGE, RELATIVE_WIDTH, RELATIVE_HEIGHT
    }

    private static final Pattern FORMAT = Pattern.compile("\\s*([-+]?[0-9]*\\.?[0-9]+)\\s*([a-zA-Z%]*)\\s*");

    private static DisplayMetrics displayMetrics;

    private float value;
    private DimensionUnit unit = DimensionUnit.DENSITY;

    /**
     * A text that is not a number with a known unit reads as 0 density-independent pixels.
     */
    public Dimension(String text) {
        Matcher m = FORMAT.matcher(text);
        if (!m.matches()) return;
        value = Float.parseFloat(m.group(1));
        switch (m.group(2).toLowerCase()) {
            case "%":
                unit = DimensionUnit.PERCENTAGE;
                break;
            case "w":
                unit = DimensionUnit.RELATIVE_WIDTH;
                break;
            case "h":
                unit = DimensionUnit.RELATIVE_HEIGHT;
                break;
            case "sp":
                unit = DimensionUnit.SCALED;
                break;
            case "px":
                unit = DimensionUnit.PIXELS;
                break;
            case "":
            case "m":
            case "dp":
            case "dip":
                unit = DimensionUnit.DENSITY;
                break;
            default:
                value = 0;
                break;
        }
    }

    public static void setDisplayMetrics(DisplayMetrics metrics) {
        displayMetrics = metrics;
    }

    /**
     * The size in pixels. reference is the size a percentage or relative value is taken of; it may
     * be a plain size or a View.MeasureSpec, whose size part is used. Absolute units ignore it.
     */
    public int toPixels(int reference) {
        int base = View.MeasureSpec.getSize(reference);
        switch (unit) {
            case PERCENTAGE:
                return (int) (value / 100.0f * base);
            case RELATIVE_WIDTH:
            case RELATIVE_HEIGHT:
                return (int) (value * base);
            case SCALED:
                return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, displayMetrics));
            case DENSITY:
                return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics));
            default:
                return Math.round(value);
        }
    }

    public int resolve(int reference) {
        return toPixels(reference);
    }

    public float getValue() {
        return value;
    }

    public DimensionUnit getUnit() {
        return unit;
    }

    public boolean isPercentage() {
        return unit == DimensionUnit.PERCENTAGE;
    }

    public boolean isRelativeWidth() {
        return unit == DimensionUnit.RELATIVE_WIDTH;
    }

    public boolean isRelativeHeight() {
        return unit == DimensionUnit.RELATIVE_HEIGHT;
    }
}
