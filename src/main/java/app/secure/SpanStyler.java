package app.secure;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.core.JsonData;
import app.ui.dynamic.FontLoader;
import markdown.CustomTypefaceSpan;

/**
 * Named text styles from content ("AppStyles" or the "styles" setting): name -> spec, where the
 * spec is "|"-separated tokens, e.g. "Bold|Red|14sp". A token is BOLD, ITALIC, BOLDITALIC,
 * UNDERLINE or STRIKETHROUGH (any case); a size if it holds a digit and is no hex colour (read as
 * a Dimension); a font if FontLoader knows the upper-cased name; otherwise a colour
 * (ColorValue, Black if it is none). Names are matched ignoring case.
 */
public final class SpanStyler {

    private static final Map<String, String> styles = new HashMap<>();

    private SpanStyler() {
    }

    /**
     * Adds or replaces the styles in data; styles loaded earlier under other names stay.
     */
    public static void loadStyles(JsonData data) {
        Iterator<String> names = data.keys();
        while (names.hasNext()) {
            String name = names.next();
            styles.put(name.toUpperCase(), data.getString(name));
        }
    }

    /**
     * Spans the whole text with the named style; an unknown name leaves it unchanged.
     */
    public static SpannableString applyStyles(SpannableString text, String styleName) {
        String spec = styles.get(styleName.toUpperCase());
        if (spec == null) return text;
        for (String part : spec.split("\\|")) {
            String token = part.trim();
            if (token.isEmpty()) continue;
            Object span;
            switch (token.toUpperCase()) {
                case "BOLD":
                    span = new StyleSpan(Typeface.BOLD);
                    break;
                case "ITALIC":
                    span = new StyleSpan(Typeface.ITALIC);
                    break;
                case "BOLDITALIC":
                    span = new StyleSpan(Typeface.BOLD_ITALIC);
                    break;
                case "UNDERLINE":
                    span = new UnderlineSpan();
                    break;
                case "STRIKETHROUGH":
                    span = new StrikethroughSpan();
                    break;
                default:
                    Typeface font = FontLoader.typefaces.get(token.toUpperCase());
                    if (font != null) {
                        span = new CustomTypefaceSpan(font);
                    } else if (token.matches(".*\\d.*") && !token.startsWith("#")) {
                        span = new AbsoluteSizeSpan(new Dimension(token).toPixels(0));
                    } else {
                        span = new ForegroundColorSpan(new ColorValue(token, "Black").getColor());
                    }
                    break;
            }
            text.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
