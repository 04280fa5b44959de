/*
 * Validates and formats field values according to named formats, each a type plus a mask. A static
 * registry of named entries is filled with defaults when the class loads, and loadFromProperties
 * can add, change or remove entries. Constructing an instance by name copies a registered entry;
 * otherwise the type is inferred from the string, which becomes the mask. formatValue dispatches
 * on the type: dates go through parseDateAuto and formatDate, numbers through parseDouble and
 * formatNumber, Alpha masks through applyPattern, lists through matchOption, and Other by name.
 * Each call overwrites the instance's error field, so read getError after the call it belongs to.
 */
package app.secure;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import app.core.JsonData;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class FieldFormat {


    /**
     * parseDate tries these shared parsers in array order and returns the first result that passes
     * its round-trip check.
     */
    private static final DateFormat[] dateFormats;

    static {
        dateFormats = new DateFormat[8];
        dateFormats[0] = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        dateFormats[1] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        dateFormats[2] = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        dateFormats[3] = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        dateFormats[4] = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
        dateFormats[5] = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        dateFormats[6] = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        dateFormats[7] = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);


        // Runs after dateFormats is filled; registry is created lazily inside register.
        registerDefaults();
    }


    public enum FieldType {
        Date, Numeric, Alpha, List, Other;
    }

    protected FieldType type;
    protected String name = "";
    protected String mask = "";
    protected String error = "";

    /**
     * Has no initializer, so the list built by registerDefaults during the static block is not
     * reset when this declaration is reached.
     */
    protected static List<FieldFormat> registry;
    protected Pattern emailPattern;


    public FieldFormat(String name, FieldType iType, String iMask) {
        this.name = name.toUpperCase();
        this.type = iType;
        this.mask = iMask;
    }

    /**
     * Looks the name up case-insensitively and copies type and mask, so later changes to the
     * registry entry do not reach this instance. An unknown name becomes the mask as given, e.g.
     * "0.00" gives name "0.00", mask "0.00", type Numeric.
     */
    public FieldFormat(String iName1) {
        FieldFormat T1 = findByName(iName1);
        if (T1 != null) {
            name = T1.name;
            type = T1.type;
            mask = T1.mask;
        } else {
            name = iName1.toUpperCase();
            mask = iName1;
            inferType();
        }
    }

    /**
     * Null or empty input returns null rather than defValue. A parse is accepted only if
     * formatting it back reproduces the input exactly, which rejects prefix-only or out-of-range
     * parses. Example: "2021-03-05" yields null from parsers 0 and 1, then parser 2 parses it and
     * prints "2021-03-05", so that date is returned.
     */
    public static Date parseDate(String strDate, Date defValue) {
        if (strDate == null) return null;
        if (strDate.length() == 0) return null;

        for (DateFormat dateFormat : dateFormats) {
            try {
                Date date = dateFormat.parse(strDate, new ParsePosition(0));
                if ((date != null) && (dateFormat.format(date).equals(strDate) || formatsInOwnOffset(dateFormat, date, strDate))) {
                    return date;
                }
            } catch (NumberFormatException nfe) {
            }
        }
        return defValue;
    }

    /**
     * Formatting prints in the default time zone, so zoned input like "2021-03-05T10:00:00+0530"
     * cannot round-trip directly. A clone, which leaves the shared parser untouched, is set to
     * "GMT+0530", taken from the last five characters, and compared again. Inputs shorter than
     * five characters return false.
     */
    private static boolean formatsInOwnOffset(DateFormat dateFormat, Date date, String strDate) {
        if (strDate.length() < 5) return false;
        DateFormat zoned = (DateFormat) dateFormat.clone();
        zoned.setTimeZone(TimeZone.getTimeZone("GMT" + strDate.substring(strDate.length() - 5)));
        return zoned.format(date).equals(strDate);
    }

    /**
     * Any exception, including one from null input, yields defaultValue.
     */
    public static Double parseDouble(String value, Double defaultValue) {
        double result = 0;
        try {
            result = Double.parseDouble(value);
        } catch (Exception x) {
            return defaultValue;
        }
        return result;
    }

    /**
     * Applies only when mask and value have equal length; otherwise the value is returned
     * unchanged. '@' copies the character, and '#' copies a digit or else returns the original
     * value. Any other mask character drops the input character at that position, e.g. "12-34"
     * with "##-##" gives "1234".
     */
    public static String applyMask(String value, String mask) {
        if (value == null) value = "";
        if (mask == null) mask = "";
        if (mask.length() == 0) return value;
        if (mask.length() != value.length()) return value;


        StringBuffer result = new StringBuffer();
        char c;

        for (int i = 0; i < mask.length(); i++) {
            c = mask.charAt(i);
            char input = value.charAt(i);
            if (c == '@') // any character
            {
                result.append(input);
            } else if (c == '#') // digit
            {
                if ((input >= '0') && (input <= '9')) {
                    result.append(input);
                } else return value;
            }


        }


        return result.toString();
    }

    private static void register(String name, FieldType iType, String iMask) {
        ensureRegistry();
        registry.add(new FieldFormat(name, iType, iMask));

    }

    private static void ensureRegistry() {
        if (registry == null) registry = new ArrayList<FieldFormat>();
    }

    /**
     * Right-pads the fractional digits of value to the count in a mask with exactly one dot. For
     * "3.5" and "####0.00", lenN=1 and lenM=2, so one "0" is appended to ".5", giving "3.50". For
     * "7" and "0.00", decimalPart returns ".", two zeros follow, giving "7.00".
     */
    private static String padDecimals(String value, String mask) {
        if (TextUtils.isEmpty(value)) return value;
        if (TextUtils.isEmpty(mask)) return value;
        if (!mask.contains(".")) return value;
        if (mask.indexOf((int) '.') != mask.lastIndexOf((int) '.')) return value;//Not valid mask.
        int lenN = countDecimals(value);
        int lenM = countDecimals(mask);
        if (lenN >= lenM) return value;
        int lInt = new BigDecimal(value).intValue();
        String decimal = decimalPart(value);
        StringBuffer newDecimal = new StringBuffer(decimal);
        for (int i = decimal.length() - 1; i < lenM; i++) {//Filling with 0.
            newDecimal.append("0");
        }
        value = lInt + newDecimal.toString();
        return value;
    }

    /**
     * Counts characters after the first dot, e.g. "1.250" gives 3.
     */
    private static int countDecimals(String value) {
        int indexDec = value.indexOf(".");
        if (indexDec == -1) return 0;
        int lenN = value.length() - 1 - indexDec;//How many decimals I have
        return lenN;
    }

    /**
     * Walks the mask while p tracks how far into value it has read. '#' needs a digit and '@' any
     * character. A literal is always emitted but consumes input only when the input equals it, so
     * "5551234567" and "(555) 123-4567" both give "(555) 123-4567" with "(###) ###-####". On a
     * mismatch, on running out of input, or on input left over, full mode returns "" and partial
     * mode returns the text built so far, e.g. "555" partially gives "(555".
     */
    public static String applyPattern(String value, String mask, boolean partial) {
        if (value == null) value = "";
        if (mask == null) mask = "";
        if (mask.length() == 0) return value;
        value = padDecimals(value, mask);
        StringBuilder result = new StringBuilder();
        char cV, cM;
        int p = 0;
        for (int i = 0; i < mask.length(); i++) {
            cM = mask.charAt(i);

            if (p < value.length()) {
                cV = value.charAt(p);
            } else cV = (char) 0;

            switch (cM) {
                case '#': {
                    if ((cV >= '0') && (cV <= '9')) {
                        result.append(cV);
                        p++;
                    } else {
                        if (partial) return result.toString();
                        return "";
                    }
                }
                break;
                case '@': {
                    if (cV == (char) 0) {
                        if (partial) return result.toString();
                        return "";
                    } else {
                        result.append(cV);
                        p++;

                    }
                }
                break;
                default:

                    if (cV == (char) 0) {
                        if (partial) return result.toString();
                        return "";
                    } else {
                        if (cV == cM) p++;
                        result.append(cM);
                        break;
                    }
            }

        }

        if (p == value.length()) return result.toString();
        if (partial) return result.toString();
        return "";
    }

    /**
     * A null date means now. The EPOCH entry's mask works as a marker: it returns whole seconds
     * since the epoch instead of a SimpleDateFormat result. Output for the SHORTTIMEZONE mask goes
     * through mapTimeZone.
     */
    public static String formatDate(Date D, String mask) {
        if (D == null) D = new Date();
        if ((mask == null) || (mask.length() == 0)) mask = "yyyy-MM-dd HH:mm:ss";
        if (mask.equals(findByName("EPOCH").mask)) return Long.toString(D.getTime() / 1000);
        SimpleDateFormat Sdf = new SimpleDateFormat(mask, Locale.ENGLISH);
        String defaultOutput = Sdf.format(D);
        if (findByName("SHORTTIMEZONE").mask.equals(mask)) {
            defaultOutput = mapTimeZone(defaultOutput);
        }
        return defaultOutput;
    }

    /**
     * DecimalFormat uses the default locale's symbols; the default mask keeps up to seven fraction
     * digits. Example: 3.5 with "####0.00" gives "3.50".
     */
    public static String formatNumber(Double D, String mask) {
        if (D == null) D = 0.0;
        if ((mask == null) || (mask.length() == 0)) mask = "#######.#######";
        DecimalFormat df = new DecimalFormat(mask);

        return df.format(D);
    }

    /**
     * Compares case-insensitively against comma-separated options without trimming them and
     * returns the option's own spelling, e.g. "yes" against "Yes,No" gives "Yes". Returns "" when
     * nothing matches.
     */
    public static String matchOption(String value, String mask) {
        if ((value == null) || (value.length() == 0)) return "";
        if ((mask == null) || (mask.length() == 0)) return "";
        String[] items = mask.split(",");
        for (String O : items) {
            if (O.equalsIgnoreCase(value)) return O;
        }
        return "";
    }

    /**
     * Returns the first candidate that matchesDatePattern accepts, or "" if none does, so order
     * decides ties. The offset-bearing ISO form uses 'z' with java.time on API 26+ and 'ZZ' with
     * Joda below it.
     */
    private static String detectDateFormat(String date) {

        String format = "";

        if (matchesDatePattern("yyyy-MM-dd", date)) {

            format = "yyyy-MM-dd";

        } else if (matchesDatePattern("yyyy/MM/dd", date)) {

            format = "yyyy/MM/dd";

        } else if (matchesDatePattern("yyyy-MM-dd HH:mm:ss", date)) {

            format = "yyyy-MM-dd HH:mm:ss";

        } else if (matchesDatePattern("EEE MMM dd HH:mm:ss Z yyyy", date)) {

            format = "EEE MMM dd HH:mm:ss Z yyyy";

        } else if (matchesDatePattern("yyyyMMdd", date)) {

            format = "yyyyMMdd";

        } else if (matchesDatePattern("yyyy-MM-dd HH:mm:ss.SSS", date)) {

            format = "yyyy-MM-dd HH:mm:ss.SSS";

        } else if (matchesDatePattern("yyyy-MM-dd H:mm:ss.SSS", date)) {

            format = "yyyy-MM-dd H:mm:ss.SSS";

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && matchesDatePattern("yyyy-MM-dd'T'HH:mm:ssz", date)) {

            format = "yyyy-MM-dd'T'HH:mm:ssz";

        } else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) && (matchesDatePattern("yyyy-MM-dd'T'HH:mm:ssZZ", date))) {

            format = "yyyy-MM-dd'T'HH:mm:ssZZ";

        } else if (matchesDatePattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ", date)) {

            format = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";

        }

        return format;
    }

    /**
     * Includes the dot, and returns "." for a value without one, so padDecimals always has a
     * decimal part to append zeros to.
     */
    private static String decimalPart(String value) {
        int ind = value.indexOf(".");
        if (ind != -1) {
            return value.substring(ind);
        } else return ".";
    }

    /**
     * Matches case-insensitively; registered names are uppercased, so "ISOTimeStamp" is stored as
     * "ISOTIMESTAMP".
     */
    private static FieldFormat findByName(String name) {
        ensureRegistry();
        if (name == null) return null;
        if (name.length() == 0) return null;
        for (FieldFormat F : registry) {
            if (name.equalsIgnoreCase(F.name)) return F;
        }
        return null;
    }

    /**
     * Returns the shared list itself, so changes made by callers alter the registry.
     */
    public static List<FieldFormat> getRegistry() {
        return registry;
    }

    private static String mapTimeZone(String shortName) {
        String result = shortName;
        switch (shortName) {
            case "HST":
                result = "HAST";
                break;
            case "HDT":
                result = "HADT";
                break;
        }
        return result;
    }

    /**
     * Each value must be "Type|mask" with an exact enum name, e.g. "Alpha|###-##". Valid entries
     * update the registered entry in place or register a new one. Any other value removes that
     * name, defaults included. split drops trailing empty strings, so "Alpha|" yields one part and
     * unregisters.
     */
    public static void loadFromProperties(JsonData data) {
        if (data == null) return;
        if (data.isEmpty()) return;
        Iterator iter = data.keys();
        while (iter.hasNext()) {
            boolean isOK = true;
            String S = iter.next().toString();
            String[] values = data.getString(S).split("\\|");
            FieldType type = FieldType.Other;
            String mask = "";
            if (values.length == 2) {
                try {
                    type = FieldType.valueOf(values[0].trim());
                } catch (IllegalArgumentException e) {
                    type = null;
                }
                mask = values[1].trim();
                isOK = ((type != null) && (!TextUtils.isEmpty(mask)));
            } else {
                isOK = false;
            }
            if (isOK) {
                FieldFormat F = findByName(S);
                if (F == null) {
                    register(S, type, mask);
                } else {
                    F.type = type;
                    F.mask = mask;
                }
            } else {
                unregister(S);
            }
        }
    }

    /**
     * Entries of type Other carry empty masks; formatValue picks their behaviour by name. NUMBER's
     * empty mask makes formatNumber use its default.
     */
    private static void registerDefaults() {
        FieldType d = FieldType.Date;
        register("TIMESTAMP", d, "yyyyMMddHHmmss");
        register("DATETIME", d, "MM/dd/yy hh:mm:ss a");
        register("ISOTimeStamp", d, "yyyy-MM-dd'T'HH:mm:ssZ");
        register("DATESHORT", d, "MM/dd/yyyy");
        register("DATELONG", d, "MMMM dd, yyyy");
        register("DATEDEFAULT", d, "yyyy-MM-dd hh:mm:ss");
        register("TIMEDEFAULT", d, "hh:mm:ss a");
        register("TIME24", d, "HH:mm:ss");
        register("DAY", d, "dd");
        register("DOWSHORT", d, "EEE");
        register("DOWDEFAULT", d, "EEEE");
        register("MONTHDEFAULT", d, "MM");
        register("MONTHLONG", d, "MMMM");
        register("YEARDEFAULT", d, "yyyy");
        register("YEARSHORT", d, "yy");
        register("TIMEZONE", d, "zzzz");
        register("SHORTTIMEZONE", d, "z");
        register("EPOCH", d, "tagEpoch");
        FieldType N = FieldType.Numeric;
        register("NUMBER", N, "");
        register("INTEGER", N, "#####0");
        register("DISTANCE", N, "####0.00");
        FieldType L = FieldType.List;
        register("TRUEFALSE", L, "True,False");
        register("YESNO", L, "Yes,No");
        register("ABCD", L, "A,B,C,D");
        register("ABCDE", L, "A,B,C,D,E");
        register("SIZES", L, "Small,Medium,Large");
        FieldType S = FieldType.Alpha;
        register("PHONE", S, "(###) ###-####");
        register("ZIP", S, "#####");
        register("LONGZIP", S, "#####-####");
        FieldType O = FieldType.Other;
        register("PASSWORD", O, "");
        register("STREET", O, "");
        register("EMAIL", O, "");
        register("CURRENCY", O, "");
        register("FUELPRICE", O, "");
        register("TOUPPER", O, "");
        register("TOLOWER", O, "");
        // Creates "2DigitInteger" through "10DigitInteger", stored uppercased, which the
        // DIGITINTEGER branch of formatValue parses for the width.
        for (int i = 2; i <= 10; i++) {
            register((String.valueOf(i) + "DigitInteger"), O, "");
        }

    }

    /**
     * A pattern matches only when the parsed value formats back to exactly the input. On API 26+
     * java.time is tried as zoned, then local, then SimpleDateFormat. For example, "2021-03-05"
     * with "yyyy-MM-dd" fails both java.time forms for lack of a time but round-trips through
     * SimpleDateFormat. Below API 26, Joda parses with the input's offset and prints in that zone.
     */
    private static boolean matchesDatePattern(String pattern, String date) {

        Boolean result = false;



            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ZonedDateTime zonedDateTime = null;
                LocalDateTime localDateTime = null;
                Date c = null;
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());

                try {
                    zonedDateTime = ZonedDateTime.from(formatter.parse(date));
                } catch (DateTimeException e) {
                }
                if (zonedDateTime == null) {
                    try {
                        localDateTime = LocalDateTime.from(formatter.parse(date));
                    } catch (DateTimeException e) {
                        // fall back to SimpleDateFormat when java.time cannot parse it
                        try {
                            c = sdf.parse(date);
                        } catch (ParseException e1) {
                        }
                    }
                }


                if ((zonedDateTime != null) && (zonedDateTime.format(formatter).equals(date))) result = true;
                if ((localDateTime != null) && (localDateTime.format(formatter).equals(date)))
                    result = true;
                if ((c != null) && sdf.format(c).equals(date)) result = true;
            } else {

                org.joda.time.DateTime c;
                org.joda.time.format.DateTimeFormatter formatterOld = org.joda.time.format.DateTimeFormat.forPattern(pattern);

                try {

                    c = formatterOld.withOffsetParsed().parseDateTime(date);
                } catch (IllegalArgumentException e) {
                    return false;
                }

                try {

                    if (date.equals(formatterOld.withZone(c.getZone()).print(c.getMillis())))
                        result = true;
                } catch (IllegalArgumentException e) {
                    // parsed but could not be formatted back: still counts as a match
                    result = true;
                }

            }
        return result;
    }

    /**
     * Removes only the first case-insensitive match; absent names and an empty registry are
     * ignored.
     */
    private static void unregister(String name) {
        FieldFormat F = null;
        if ((registry == null) || (registry.size() <= 0)) return;
        for (FieldFormat F1 : registry) {
            if (name.equalsIgnoreCase(F1.name)) {
                F = F1;
                break;
            }
        }
        if (F != null) registry.remove(F);
    }

    /**
     * The order of the checks decides mixed masks: "/" means Date, and "0", "#" or "." mean
     * Numeric before "@" (Alpha) or "," (List) are checked. So "MM/dd/yyyy" is Date, "@@#" is
     * Numeric, and "A,B" is List.
     */
    private void inferType() {
        if (mask.contains("/")) {
            type = FieldType.Date;
            return;
        }
        if (mask.contains("0")) {
            type = FieldType.Numeric;
            return;
        }
        if (mask.contains("#")) {
            type = FieldType.Numeric;
            return;
        }
        if (mask.contains(".")) {
            type = FieldType.Numeric;
            return;
        }
        if (mask.contains("@")) {
            type = FieldType.Alpha;
            return;
        }
        if (mask.contains(",")) {
            type = FieldType.List;
            return;
        }


        type = FieldType.Other;
    }



    /**
     * Null or malformed input returns defaultValue.
     */
    public static BigDecimal parseDecimal(String value, BigDecimal defaultValue) {
        BigDecimal result = null;
        try {
            result = new BigDecimal(value);
        } catch (Exception x) {
            return defaultValue;
        }
        return result;
    }

    /**
     * Null or empty input returns null. With a detected input format, the date is printed in
     * outputFormat and parsed back, which drops fields the output lacks, e.g. "2021-03-05
     * 14:30:00" with "yyyy-MM-dd" becomes midnight of that day. The "z" and "zzzz" outputs skip
     * that step. Without a detected format, the input is parsed directly with outputFormat, and
     * failure yields defValue.
     */
    public static Date parseDateAuto(String strDate, String outputFormat, Date defValue) {


        if (strDate == null) return null;
        if (strDate.length() == 0) return null;
        if ((outputFormat == null) || (outputFormat.length() == 0))
            outputFormat = ("yyyy-MM-dd HH:mm:ss");

        Date date = null;
        String iFormat = detectDateFormat(strDate);


        if (!TextUtils.isEmpty(iFormat)) {

            SimpleDateFormat input = new SimpleDateFormat(iFormat, Locale.ENGLISH);

            date = input.parse(strDate, new ParsePosition(0));

            SimpleDateFormat sdf_em = new SimpleDateFormat(outputFormat, Locale.ENGLISH);

            if (outputFormat.equals("z") || outputFormat.equals("zzzz")) return date;

            String dateAsString = sdf_em.format(date);

            date = sdf_em.parse(dateAsString, new ParsePosition(0));
        } else {

            SimpleDateFormat currentFormat = new SimpleDateFormat(outputFormat, Locale.ENGLISH);

            date = (Date) currentFormat.parseObject(strDate, new ParsePosition(0));
        }

        if (date != null) {
            return date;
        } else {
            return defValue;
        }
    }

    /**
     * Only Alpha types apply applyMask; other types return the value unchanged.
     */
    public String formatMasked(String value) {
        if ((value == null) || (value.length() == 0)) value = "";
        if (type.equals(FieldType.Alpha)) {
            return applyMask(value, mask);
        } else return value;
    }

    /**
     * Returns the error text, which is empty when the value is accepted. A blank optional value
     * clears the error without formatting.
     */
    public String validateRequired(String value, Boolean required) {
        if (value == null) value = "";
        if (required) {
            if (value.trim().length() == 0) {
                error = "Missing value.";
                return error;
            }
        }
        if (value.trim().length() > 0) value = formatValue(value); else error = "";
        return error;
    }

    public String formatValue(String value) {
        // Reset first so the error reflects only this call.
        error = "";

        if ((value == null) || (value.length() == 0)) value = "";

        switch (type) {
            case Date: {
                Date D;
                // Long inputs use the Date.toString layout as the output format, e.g. "Fri Mar 05
                // 14:30:00 PST 2021".
                if (value.trim().length() >= 26) {
                    D = parseDateAuto(value, "EEE MMM dd HH:mm:ss Z yyyy", null);
                } else {
                    String mask1 = null;
                    // An empty or EPOCH mask is not a usable parse pattern, so a fixed layout is
                    // used for parsing; formatDate still receives the original mask.
                    if ((TextUtils.isEmpty(mask)) || (mask.equals(findByName("EPOCH").mask))) {
                        mask1 = "yyyy-MM-dd HH:mm:ss";
                    } else {
                        mask1 = mask;
                    }
                    D = parseDateAuto(value, mask1, null);
                }
                if (D == null) {
                    error = "Invalid input date/time format.";
                    return value;
                }
                return formatDate(D, mask);
            }

            case Numeric: {
                Double N = parseDouble(value, null);
                if (N == null) {
                    error = "Not a valid number";
                    return value;
                }
                // A fractional value sets the error but is still formatted, e.g. "2.5" with
                // "#####0" rounds half-even to "2".
                if (name.equalsIgnoreCase("INTEGER")) {
                    if ((N % 1) != 0) {
                        error = "Not an integer";
                    }
                }
                if (name.startsWith("ALTID")) return value;
                return formatNumber(N, mask);
            }

            case Alpha: {
                String result = applyPattern(value, mask, false);
                if (result.length() == 0) {
                    error = "Invalid format.";
                }
                return result;
            }

            case List: {
                String R = matchOption(value, mask);
                if (R.length() == 0) {
                    error = "Incorrect option.";
                }
                return R;
            }
            case Other:
            default: {
                switch (name) {
                    case "TOUPPER":
                        value = value.toUpperCase();
                        return value;

                    case "TOLOWER":
                        value = value.toLowerCase();
                        return value;

                    case "FUELPRICE": {
                        BigDecimal value1 = parseDecimal(value, null);
                        if (value1 != null) {
                            // Goes through float and prints three decimals, e.g. "3.4" gives
                            // "$3.400"; unparsable input gives "" without setting an error.
                            value = String.format(String.format(Locale.US, "$%1$.3f", value1.floatValue()));
                        } else value = "";
                        return value;
                    }
                    case "CURRENCY": {
                        BigDecimal value1 = parseDecimal(value, null);
                        if (value1 == null) {
                            error = "Not a valid number";
                            return "";
                        } else {
                            // Amounts of one or more print as dollars, e.g. "12.5" gives "$12.50".
                            // Smaller amounts become whole cents with a cent sign, e.g. "0.45"
                            // gives "45¢".
                            if (value1.compareTo(BigDecimal.ONE) >= 0) {
                                value = String.format(String.format(Locale.US, "$%1$.2f", value1));
                            } else {
                                Integer value2 = value1.multiply(BigDecimal.valueOf(100)).intValue();
                                value = String.valueOf(Html.fromHtml(String.format(Locale.US, "%1$d<sup><small>&#162;</small></sup>", value2)));
                            }
                        }
                        return value;

                    }
                    case "EMAIL": {
                        // Compiled once per instance and reused on later calls.
                        if (emailPattern == null) {
                            emailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
                        }

                        if (!emailPattern.matcher(value).matches()) {
                            error = "Invalid email address.";
                            return "";
                        } else {
                            return value;
                        }
                    }
                    case "STREET":
                        // Needs at least two whitespace-separated tokens, so "Main" is rejected
                        // and "12 Main" passes.
                        String[] toks = value.split("\\s+");
                        if (toks.length < 2) {
                            error = "Invalid street address.";
                            value = "";
                        }
                        return value;
                    default:
                        // The width is the name's prefix, e.g. "5DIGITINTEGER" formats "42" as
                        // "00042". Wider values are not cut, and a non-integer value returns ""
                        // without setting an error.
                        if (name.contains("DIGITINTEGER")) {
                            try {
                                String strCount = name.substring(0, name.indexOf("DIGITINTEGER"));
                                int iValue = Integer.parseInt(value);
                                String result = "";
                                String strFormat = "%0" + Integer.parseInt(strCount) + "d";
                                result = String.format(Locale.ENGLISH, strFormat, iValue);
                                return result;
                            } catch (NumberFormatException e) {
                                return "";
                            } catch (IllegalFormatException e) {
                                return "";
                            }
                        }
                        return value;
                }
            }
        }
// **** END OF INPUT HANDLING ****
    }

    /**
     * For Alpha types, returns the matched prefix instead of "" so input can be shown while it is
     * still being typed; other types use formatValue.
     */
    public String formatPartial(String value) {
        if (type.equals(FieldType.Alpha)) {
            return applyPattern(value, mask, true);
        } else return formatValue(value);
    }

    public FieldType getType() {
        return type;
    }

    /**
     * Holds the message from the latest formatValue or validateRequired call on this instance.
     */
    public String getError() {
        return error;
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return mask;
    }



}
