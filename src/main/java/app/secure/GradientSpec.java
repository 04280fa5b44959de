/*
 * Builds an Android GradientDrawable from a "colors|option" text spec. The constructor calls
 * parse, which resets to a linear left-to-right gradient, applies the option, and turns each
 * comma-separated color through ColorValue. toDrawable then applies the parsed colors, type and
 * orientation.
 */
package app.secure;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public class GradientSpec {
    private int[]  colors;
    private GradientDrawable.Orientation orientation;
    private int gradientType;

    // format e.g  "Green,Blue|L-R"
    // spec: "{colors}|{option}"
    //  option: L-R, T-B, LB-RT, LT-RB (orientation) or CENTER (radial gradient)
    //  no option: linear gradient, left to right
    //
    public GradientSpec(String spec ) {
       parse(spec);
    }

    /**
     * Uppercased first, so "l-r" works. CENTER switches to a radial type and leaves the
     * orientation as it was; unknown options mean left-to-right.
     */
    private void parseOption(String opt) {
        opt = opt.toUpperCase();
        switch (opt){
            case "L-R":
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                break;
            case "T-B":
                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                break;
            case "CENTER":
                gradientType = GradientDrawable.RADIAL_GRADIENT;
                break;
            case "LB-RT":
                orientation =  GradientDrawable.Orientation.BL_TR;
                break;
            case "LT-RB":
                orientation =  GradientDrawable.Orientation.TL_BR;
                break;
            default:
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                break;
        }
    }


    /**
     * Defaults are reset on every call, so reparsing does not keep an earlier option. Only the
     * first option part is read. "|" splits to no parts, so it yields a single transparent color.
     */
    public void parse(String spec) {
        boolean isOK = false;
        gradientType = GradientDrawable.LINEAR_GRADIENT;
        orientation = GradientDrawable.Orientation.LEFT_RIGHT;

       String colorSpec = "";
       String options = "";

      String[] parts = spec.split("\\|");
        if (parts.length>=1) {

            colorSpec = parts[0];
            if (parts.length > 1) {
                options = parts[1].trim();
                parseOption(options);
            }
            String[] colorVals = colorSpec.split(",");
            if (colorVals.length > 0) {
                 colors = new int[colorVals.length];
                for (int c = 0; c < colorVals.length; c++) {
                    colors[c] = new ColorValue(colorVals[c].trim(),"Transparent").getColor();
                }
                isOK = true;
            }
        }

        if (!isOK) {
            colors = new int[1];
            colors[0] = Color.TRANSPARENT;
        }
    }

    public int getFirstColor() {
        return colors[0];
    }

    public GradientDrawable toDrawable() {
        GradientDrawable gd = new GradientDrawable();
        // A single color is set as a solid fill, since there is nothing to blend.
        if (colors.length>1) {
            gd.setColors(colors);
        } else gd.setColor(colors[0]);
        gd.setGradientType(gradientType);
        gd.setOrientation(this.orientation);
        return gd;
    }
}
