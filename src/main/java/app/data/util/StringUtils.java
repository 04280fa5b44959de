/*
 * String helpers for parsing loose values, splitting text on several kinds of delimiter, counting
 * date differences and formatting numbers, plus a resolver that fills "${Store.path}" and "|~
 * expression ~|" placeholders from stored data. Resolution enters at resolve or resolveExpression.
 * Text holding "|~" is evaluated by FormulaParser through resolvePipeTokens and resolveDelimited;
 * otherwise each whitespace-separated word goes through resolvePlaceholder, which asks
 * resolveVariable for the value. resolveVariable routes on the part before the first dot to
 * ContentManager, DataStore, ConfigManager or the caller's local JsonData. Stored entries that
 * DataStore reports as expired are removed and written back during lookup, so a read can change
 * stored data.
 */
package app.data.util;

import android.content.Context;
import android.text.TextUtils;

import com.quaridor.ccmd.application.CcmdApplication;

import app.core.ContentManager;
import app.core.DataStore;
import app.core.JsonData;
import app.core.SelectionState;

import app.secure.AppLog;
import app.secure.FieldFormat;

import appconfig.AppConfig;

import auth2.ConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class StringUtils {
    /**
     * Tag for the AppLog message written by urlEncode.
     */
    private static final String logTag = StringUtils.class.getSimpleName();
    /**
     * Shared formatter for two-digit month, unpadded day and four-digit year; one static instance
     * serves every caller.
     */
    static DateFormat dateFormat = new SimpleDateFormat("MM-d-yyyy", Locale.ENGLISH);

    /**
     * Linear scan with equals; a null array counts as not found, so callers need no null check.
     */
    public static boolean containsString(String[] arr, String str) {
        if (arr == null) {
            return false;
        }
        for (String e : arr) {
            if (e.equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the position of the first element equal to str, or -1 when it is absent or the array
     * is null.
     */
    public static int indexOfString(String[] arr, String str) {
        if (arr == null) {
            return -1;
        }
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(str)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Word forms are tried first (see isTrue and isFalse), then the integer sign: "2" gives true
     * and "-1" gives false, while "0", decimals and text that parseInt rejects fall back to
     * defaultValue.
     */
    public static boolean parseBoolean(String value, boolean defaultValue) {
        if (isTrue(value)) {
            return true;
        }
        if (isFalse(value)) {
            return false;
        }
        if (value.equalsIgnoreCase("")) {
            return defaultValue;
        }
        int i = parseInt(value, 0);
        if (i > 0) {
            return true;
        }
        if (i < 0) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Any parse failure, including a null value, yields defaultValue instead of an exception.
     */
    public static double parseDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Turns "start:count" style text into start_index and end_index (end exclusive) for a list of
     * the given size; the result stays empty when the text or the bounds are invalid.
     */
    public static JsonData parseIndexRange(int size, String range) {
        JsonData result = new JsonData();
        // -99999 marks "unset" and is also the parseInt fallback, so a decimal part such as "1.5",
        // which isNumber accepts, leaves a negative start that the final check rejects.
        int int_start = -99999;
        int int_end = -99999;
        String[] parts = range.split(":");
        if (parts.length == 2) {
            int parsedLength;
            // "E:n" counts back from the end: size 10 with "E:-3" gives 7..10.
            if (parts[0].equalsIgnoreCase("E") && isNumber(parts[1])) {
                int_start = size + parseInt(parts[1], -99999);
                int_end = size;
            } else if (isNumber(parts[0]) && parts[1].equalsIgnoreCase("E")) {
                int_start = parseInt(parts[0], -99999);
                int_end = size;
            } else if (isNumber(parts[0]) && isNumber(parts[1])) {
                parsedLength = parseInt(parts[1], -99999);
                // A non-negative second part is a length: "2:3" gives 2..5.
                if (parsedLength >= 0) {
                    int_start = parseInt(parts[0], -99999);
                    int_end = int_start + parsedLength;
                } else {
                    int_end = parseInt(parts[0], -99999) + 1;
                    int_start = int_end + parsedLength;
                }
            }
            // Keeps only ranges inside 0..size. An empty range such as "3:0" (3..3) passes, while
            // size 10 with "8:5" (8..13) is dropped.
            if (int_start <= int_end && int_start >= 0 && int_end <= size) {
                result.putInt("start_index", int_start);
                result.putInt("end_index", int_end);
            }
        }
        return result;
    }

    /**
     * Integer-only parse; decimals, overflow, null and blank text give defaultValue.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Removes every single and double quote anywhere in the text, not only at the ends: "it's"
     * becomes "its".
     */
    public static String stripQuotes(String value) {
        return value.replace("'", "").replace("\"", "");
    }

    /**
     * Finds the earliest match of any needle at or after fromIndex and stores that needle in
     * hit.value. When nothing matches it returns -1 and leaves hit untouched.
     */
    public static int indexOfFirst(String source, String[] haystacks, int fromIndex, boolean nocase, ValueHolder hit) {
        int firstchararray = -1;
        for (String needle : haystacks) {
            int i;
            if (nocase) {
                i = source.toLowerCase().indexOf(needle.toLowerCase(), fromIndex);
            } else {
                i = source.indexOf(needle, fromIndex);
            }
            // The strict < keeps the earlier needle in array order when two match at the same
            // position, so needles "ab" and "a" both found at 0 report "ab".
            if (i > -1 && (i < firstchararray || firstchararray == -1)) {
                firstchararray = i;
                hit.value = needle;
            }
        }
        return firstchararray;
    }

    /**
     * Splits value into trimmed elements. Split delimiters end an element and are dropped; keep
     * delimiters end an element and are emitted as elements of their own; leave delimiters open
     * and close a section that is not searched for other delimiters but stays in its element. For
     * example, "x 'a,b',c" with split "," and leave "'" gives "x 'a,b'" and "c".
     */
    public static List<String> splitByDelimiters(String value, String[] splitDelimiters, String[] keepDelimiters, String[] leaveDelimiters, boolean nocase) {
        // next_element is where the next search begins and start_element is where the current
        // element's text begins; they differ only after a leave section has been skipped.
        int next_element = 0;
        List<String> list = new ArrayList();
        if (value == null) {
            return list;
        }
        if (value.equals("")) {
            return list;
        }
        int start_element = 0;
        // Null delimiter sets act as empty ones so indexOfFirst can loop over them.
        if (splitDelimiters == null) {
            splitDelimiters = new String[0];
        }
        if (keepDelimiters == null) {
            keepDelimiters = new String[0];
        }
        if (leaveDelimiters == null) {
            leaveDelimiters = new String[0];
        }
        while (start_element < value.length()) {
            // One holder serves all three searches, so each found delimiter is copied out right
            // after its own search, before the next search overwrites it.
            ValueHolder delim = new ValueHolder();
            int splitLocation = indexOfFirst(value, splitDelimiters, next_element, nocase, delim);
            String splitstring = "";
            if (splitLocation == -1) {
                splitLocation = value.length();
            } else {
                splitstring = delim.value;
            }
            int splitLocation2 = indexOfFirst(value, keepDelimiters, next_element, nocase, delim);
            String splitstring2 = "";
            if (splitLocation2 == -1) {
                splitLocation2 = value.length();
            } else {
                splitstring2 = delim.value;
            }
            int ignoreStart = indexOfFirst(value, leaveDelimiters, next_element, nocase, delim);
            String ignoreEndString = "";
            if (ignoreStart == -1) {
                ignoreStart = value.length();
            } else {
                ignoreEndString = delim.value;
            }
            // When no delimiter remains, the trimmed rest is the final element. A value ending
            // right after a split delimiter gets no trailing empty element, because the loop stops
            // once start_element reaches the end.
            if (ignoreStart == value.length() && splitLocation == value.length() && splitLocation2 == value.length()) {
                list.add(value.substring(start_element, value.length()).trim());
                break;
            }
            // A leave delimiter at or before the others wins ties, and any leave delimiter, not
            // only the same one, closes the section.
            if (ignoreStart <= splitLocation && ignoreStart <= splitLocation2) {
                // Skip the quoted section without moving the element start
                if (ignoreStart < value.length() - ignoreEndString.length()) {
                    // Searches for the closing delimiter after the opening one; an unclosed
                    // section runs to the end of value.
                    int ignoreEnd = indexOfFirst(value, leaveDelimiters, ignoreStart + ignoreEndString.length(), nocase, delim);
                    if (ignoreEnd == -1) {
                        ignoreEnd = value.length();
                    } else {
                        ignoreEndString = delim.value;
                    }
                    next_element = ignoreEnd + ignoreEndString.length();
                } else {
                    // An opening delimiter at the very end of value is simply stepped over.
                    next_element = ignoreStart + ignoreEndString.length();
                }
                continue;
            }
            // When a split delimiter comes first, the element is added even if it is empty, so
            // ",," yields two empty strings.
            if (splitLocation < splitLocation2) {
                list.add(value.substring(start_element, splitLocation).trim());
                next_element = splitLocation + splitstring.length();
            } else {
                // When a keep delimiter comes first, or there is no split delimiter, the text
                // before it is added only if non-empty, then the delimiter itself. For example,
                // "a,b;c" with split "," and keep ";" gives "a", "b", ";", "c".
                String thisElement = value.substring(start_element, splitLocation2).trim();
                if (!thisElement.equals("")) {
                    list.add(thisElement);
                }
                list.add(splitstring2);
                next_element = splitLocation2 + splitstring2.length();
            }
            start_element = next_element;
        }
        return list;
    }

    /**
     * Form-encodes with UTF-8, so spaces become "+"; returns "" if the charset is unsupported.
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLog.error(logTag, "Failed to encode rewardCode: " + s);
            return "";
        }
    }

    /**
     * Counts whole units of type between the two dates by stepping the earlier date forward one
     * unit at a time, so the cost grows with the result. The sign is positive when toDate is after
     * fromDate. For "d", day 1 to day 3 gives 2, the reverse gives -2, and a gap of 2.5 days also
     * gives 2.
     */
    public static int dateDiff(String type, Date fromDate, Date toDate) {
        if (fromDate.getTime() == toDate.getTime()) {
            return 0;
        }
        Calendar toCal = Calendar.getInstance();
        Calendar fromCal = Calendar.getInstance();
        // future starts as the sign and is multiplied by the count at the end.
        int future = 1;
        Date laterDate;
        // After this swap, fromDate always holds the later instant and toDate the earlier one.
        if (fromDate.getTime() < toDate.getTime()) {
            laterDate = toDate;
            toDate = fromDate;
            fromDate = laterDate;
        } else {
            future = -1;
        }
        fromCal.setTime(fromDate);
        int diff = 1;
        while (diff < Integer.MAX_VALUE) {
            // Each pass restarts from the earlier date and adds diff units in one step, so month
            // and year arithmetic stays anchored to the original day.
            toCal.setTime(toDate);
            switch (type) {
                // The numbers are Calendar field constants: 1 YEAR, 2 MONTH, 10 HOUR, 12 MINUTE,
                // 13 SECOND, 14 MILLISECOND. Days and weeks are therefore added as 24 and 168
                // hours, not as calendar days.
                case "yr":
                    toCal.add(1, diff);
                    break;
                case "mo":
                    toCal.add(2, diff);
                    break;
                case "w":
                    toCal.add(10, (diff * 24) * 7);
                    break;
                case "d":
                    toCal.add(10, diff * 24);
                    break;
                case "hr":
                    toCal.add(10, diff);
                    break;
                case "mi":
                    toCal.add(12, diff);
                    break;
                case "s":
                    toCal.add(13, diff);
                    break;
                case "ms":
                    toCal.add(14, diff);
                    break;
            }
            // If the dates are equal, diff units fit exactly. If the stepped date is still short,
            // one more unit is tried. On overshoot the previous count was the last whole one, so a
            // gap under one unit yields 0.
            if (toCal.getTimeInMillis() != fromCal.getTimeInMillis()) {
                if (toCal.getTimeInMillis() <= fromCal.getTimeInMillis()) {
                    diff++;
                    continue;
                }
                diff--;
            }
            future *= diff;
            break;
        }
        return future;
    }

    /**
     * Gives up to seven fraction digits without trailing zeros or grouping, rounded half-even with
     * the default locale's symbols: 3.0 gives "3" and 1.23456789 gives "1.2345679".
     */
    public static String formatDouble(Double input) {
        return new DecimalFormat("#######.#######").format(input);
    }

    public static String integerToString(Integer number) {
        return number.toString();
    }

    /**
     * Looks up configValue, the part after the store name, in store data whose entries carry
     * "key", "value" and expiry information; returns "" when nothing matches.
     */
    private static String resolveConfigValue(String path, JsonData rootData, String configName, String configValue) {
        // First try: an entry stored under the whole dotted path whose key equals the full
        // expression. An expired entry is dropped and the store rewritten before the lookup
        // continues.
        JsonData itemAtPath = rootData.getObject(configValue);
        if (itemAtPath != null) {
            if (DataStore.getInstance().isExpired(itemAtPath)) {
                rootData.remove(configValue);
                DataStore.getInstance().storeData(configName, rootData);
            } else {
                String key = itemAtPath.getString("key");
                if (key != null && key.equals(path)) {
                    return itemAtPath.getString("value");
                }
            }
        }
        // Then walks growing prefixes "a", "a.b", "a.b.c" of configValue. An entry keyed with
        // configName plus the prefix is either the answer or, when its value is an object, is
        // searched for the remaining path.
        String configKey = "";
        for (String key2 : configValue.split("\\.")) {
            if (configKey.equals("")) {
                configKey = key2;
            } else {
                configKey = configKey + "." + key2;
            }
            String key3 = configName + "." + configKey;
            JsonData data = rootData.getObject(configKey);
            if (data != null) {
                // An expired entry on the way ends the lookup with "" after it has been removed
                // and the store saved.
                if (DataStore.getInstance().isExpired(data)) {
                    rootData.remove(configKey);
                    DataStore.getInstance().storeData(configName, rootData);
                    return "";
                }
                String arraysKey = data.getString("key");
                if (arraysKey != null && arraysKey.equals(key3)) {
                    String value = data.getString("value");
                    // A value with no "{" is plain text and is returned as it is.
                    if (!value.contains("{")) {
                        return value;
                    }
                    JsonData value2 = data.getObject("value");
                    // Drops the matched segment so the rest of the path addresses the inside of
                    // the object. With configName "Cfg", an entry keyed "Cfg.theme" and
                    // configValue "theme.colors.primary", the lookup reads "colors.primary" in
                    // that entry's value. Later iterations also use the shortened configValue.
                    configValue = configValue.replace(key2 + ".", "");
                    String value3 = value2.getValueAt(configValue);
                    if (!(value3 == null || value3.equals(""))) {
                        return value3;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Boolean words come back trimmed and lowercased, so "  YES " gives "yes"; anything else keeps
     * its original spacing and only loses its quotes.
     */
    public static String normalizeInput(String input) {
        String normalized = input.trim().toLowerCase();
        if (isTrue(normalized) || isFalse(normalized)) {
            return normalized;
        }
        return stripQuotes(input);
    }

    /**
     * Reads the asset as UTF-8 into one buffer sized by available(); returns null on any
     * IOException, including a missing asset.
     */
    public static String readAsset(String assetName, Context ctx) {
        String result;
        try {
            InputStream is = ctx.getAssets().open(assetName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            result = new String(buffer, "UTF-8");
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    public static void init(Context ctx) {
        // Intentionally empty.
    }

    /**
     * Builds a version record from the application's version name plus a fixed core version and
     * build number.
     */
    public static JsonData createVersionInfo(Context ctx) {
        JsonData infoData = new JsonData();
        infoData.putString("appVersion", CcmdApplication.getVersionName(ctx));
        infoData.putString("coreVersion", "1.16.0");
        infoData.putInt("buildNumber", 130);
        return infoData;
    }

    /**
     * Resolves a "Store.path" reference: the part before the first dot picks the source and
     * filterText holds the rest. The Local and StaticParameters sources give "" when localData is
     * null.
     */
    public static String resolveVariable(String expression, JsonData localData) {
        String store = "";
        String variable = "";
        String filterText = "";
        // A leading dot is shorthand for local data: ".name" becomes "Local.data.name" when
        // localData has a "data" member, and "Local.name" otherwise.
        if (expression.charAt(0) == '.') {
            if (localData != null && localData.has("data")) {
                expression = "Local.data".concat(expression);
            } else {
                expression = "Local".concat(expression);
            }
        }
        // Without a dot, store and filterText stay empty and the default branch handles the
        // expression.
        if (expression.contains(".")) {
            store = expression.substring(0, expression.indexOf("."));
            filterText = expression.substring(expression.indexOf(".") + 1);
        }
        switch (store) {
            // Content, StaticContent and System receive the full expression including the store
            // prefix; SessionData receives only the part after it.
            case "Content":
                return ContentManager.getInstance().resolveContent(expression);
            case "System":
                return DataStore.getInstance().getNowData().getValueAt(expression);
            case "SessionData":
                return DataStore.getInstance().getSessionValue(filterText);
            // An empty result triggers one reload of the selected configuration and a second
            // lookup.
            case "CurrentAppConfig":
                AppConfig config = ConfigManager.getInstance().getSelectedConfig();
                variable = config.getConfigData().getValueAt(expression);
                if (!variable.isEmpty()) {
                    return variable;
                }
                config.loadAppConfiguration();
                return config.getConfigData().getValueAt(expression);
            case "StaticContent":
                return ContentManager.getInstance().resolveContent(expression);
            case "Local":
                if (localData != null) {
                    variable = localData.getValueAt(filterText);
                }
                return variable;
            case "StaticParameters":
                if (localData != null) {
                    // Every "StaticParameters" in the path is rewritten to the lowercase-initial
                    // member name used inside localData, and the JSON text at that path is
                    // returned.
                    variable = localData.getJsonAt(expression.replace("StaticParameters", "staticParameters"));
                }
                return variable;
            case "InstallData":
                // Install data lives in the "Internal_InstallData" store. Each member holds a
                // "value" plus expiry data, and expired members are removed and stored back with
                // the "persist" policy.
                JsonData installData = DataStore.getInstance().getData("Internal_InstallData");
                if (installData == null) {
                    return "";
                }
                JsonData element = installData.getObject(filterText);
                if (element == null) {
                    return "";
                }
                if (DataStore.getInstance().isExpired(element)) {
                    installData.remove(filterText);
                    DataStore.getInstance().storeWithPolicy("Internal_InstallData", installData, "persist");
                    return "";
                }
                variable = element.getString("value");
                return variable;
            default:
                // Any other prefix names a DataStore entry. If its JSON text contains an "expiry"
                // key anywhere, it is read through resolveConfigValue; otherwise the path goes
                // through SelectionState before DataStore.getValue.
                JsonData data = DataStore.getInstance().getData(store);
                if (data == null) {
                    return "";
                }
                if (data.toString().contains("\"expiry\"")) {
                    return resolveConfigValue(expression, data, store, filterText);
                }
                return DataStore.getInstance().getValue(SelectionState.getInstance().resolvePathSelected(expression));
        }
    }

    /**
     * Runs a single pass over "|~ ... ~|" tokens; resolvePipeTokens repeats it until none are
     * left.
     */
    public static String resolveTokens(String input, JsonData localData) {
        return resolveDelimited("|~", input, localData);
    }

    /**
     * Evaluates every token from openingDelim to "~|" with FormulaParser against localData and
     * substitutes the results into a copy of input. Openings go on a stack and each closing pops
     * the most recent one, so inner tokens are evaluated before the tokens that enclose them.
     */
    public static String resolveDelimited(String openingDelim, String input, JsonData localData) {
        HashMap<String, String> expressionReplacements = new HashMap();
        String result = input;
        if (input.contains(openingDelim) && input.contains("~|")) {
            String closingDelim = "~|";
            Stack<Integer> startPos = new Stack();
            int openIndex;
            int closeIndex = -1;
            int i = 0;
            while (i < input.length()) {
                if (i < input.length() - openingDelim.length() && input.substring(i).startsWith(openingDelim)) {
                    // The expression starts right after the leading "|~". With a longer opening
                    // such as "|~ StaticParameters.", the rest of the delimiter stays in the
                    // expression, and "|~" + expr + "~|" rebuilds the exact token text.
                    openIndex = i + 2;
                    startPos.push(Integer.valueOf(openIndex));
                    i += openingDelim.length();
                } else if (i < input.length() - 1 && input.charAt(i) == '~') {
                    if (input.charAt(i + 1) == '|') {
                        closeIndex = i;
                    }
                    i++;
                } else {
                    i++;
                }
                if (startPos.size() > 0 && closeIndex != -1) {
                    openIndex = startPos.pop().intValue();
                    // A closing seen before the latest opening, such as a stray "~|" earlier in
                    // the text, is discarded and the opening is pushed back.
                    if (openIndex > closeIndex) {
                        startPos.push(Integer.valueOf(openIndex));
                    } else {
                        String expr = input.substring(openIndex, closeIndex);
                        // The expression is cut from the original input, so tokens nested in it
                        // are first replaced by their already computed values. In "|~ A.|~ B.x ~|
                        // ~|", the inner value v turns the outer expression into " A.v ".
                        for (Map.Entry<String, String> entry : expressionReplacements.entrySet()) {
                            expr = expr.replace(entry.getKey(), entry.getValue());
                        }
                        String exprVal = new FormulaParser(expr).evaluateWithContext(localData);
                        String exprKey = "|~" + expr + closingDelim;
                        // For the StaticParameters and StaticContent openings, an array result
                        // whose token sits inside double quotes (the character just before "|~" is
                        // a quote) also replaces those quotes. The result is then a bare JSON
                        // array rather than a quoted string.
                        if (openingDelim.equalsIgnoreCase("|~ StaticParameters.") || openingDelim.equalsIgnoreCase("|~ StaticContent.")) {
                            if (exprVal.startsWith("[") && exprVal.endsWith("]") && openIndex > 3 && Character.toString(input.charAt(openIndex - 3)).equals("\"")) {
                                exprKey = "\"|~" + expr + closingDelim + "\"";
                            }
                        }
                        // The value is recorded so enclosing expressions can substitute it, and
                        // every identical token in result is replaced at once.
                        expressionReplacements.put(exprKey, exprVal);
                        result = result.replace(exprKey, exprVal);
                    }
                    closeIndex = -1;
                }
            }
        }
        return result;
    }

    /**
     * Looks up the lowercased value, followed by a comma, in the list "false,no,off,-,"; a null
     * value throws on toLowerCase.
     */
    public static boolean isFalse(String val) {
        return "false,no,off,-,".indexOf(new StringBuilder().append(val.toLowerCase()).append(",").toString()) > -1;
    }

    /**
     * A value counts as a literal when, after trimming and lowercasing, it starts with a quote, is
     * numeric, or is a boolean word.
     */
    public static boolean isLiteral(String value) {
        value = value.trim().toLowerCase();
        if (value.startsWith("'") || value.startsWith("\"")) {
            return true;
        }
        if (isNumber(value)) {
            return true;
        }
        if (isTrue(value)) {
            return true;
        }
        if (isFalse(value)) {
            return true;
        }
        return false;
    }

    /**
     * Uses Double.MAX_VALUE as the failure marker from parseDouble, so anything Double.parseDouble
     * accepts, such as "1e3" or "NaN", counts as a number.
     */
    public static boolean isNumber(String value) {
        return parseDouble(value, Double.MAX_VALUE) != Double.MAX_VALUE;
    }

    /**
     * Same lookup as isFalse, against "true,yes,on,+,".
     */
    public static boolean isTrue(String val) {
        return "true,yes,on,+,".indexOf(new StringBuilder().append(val.toLowerCase()).append(",").toString()) > -1;
    }

    /**
     * Null or empty text is false without parsing; a parse failure prints a stack trace and gives
     * false.
     */
    public static boolean isFloat(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            Float.parseFloat(value);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Long.parseLong is strict: decimals, blanks and null give false after the stack trace is
     * printed.
     */
    public static boolean isLong(String value) {
        try {
            Long.parseLong(value);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Resolves with no local data, so "Local" and leading-dot references inside "${...}"
     * placeholders give "".
     */
    public static String resolve(String input) {
        return resolveExpression(input, null);
    }

    /**
     * When input holds any "|~", only pipe tokens are resolved, and "${...}" placeholders are not
     * expanded here.
     */
    public static String resolveExpression(String input, JsonData localData) {
        if (input.contains("|~")) {
            return resolvePipeTokens(input, localData);
        }
        return resolveDollarTokens(input, localData);
    }

    /**
     * Replaces each "${Store.path}" with the value from resolveVariable and applies an optional
     * modifier right after the "}": TOLOWER, TOUPPER, STRINGLENGTH, COUNT, or FORMAT_ followed by
     * a FieldFormat name. With name "ann", "${Local.name}.TOUPPER" becomes "ANN".
     */
    private static String resolvePlaceholder(String input, JsonData localData) {
        String suffix;
        String result = input;
        Stack<Integer> startPos = new Stack();
        int openIndex;
        int closeIndex = -1;
        int i = 0;
        while (i < input.length()) {
            // "${" is recognized only when at least one character follows it; any other character
            // advances the scan by one, and a "}" is noted as a closing.
            if (i >= input.length() - 2 || input.charAt(i) != '$' || input.charAt(i + 1) != '{') {
                if (input.charAt(i) == '}') {
                    closeIndex = i;
                }
                i++;
            } else {
                openIndex = i + 2;
                startPos.push(Integer.valueOf(openIndex));
                i += 2;
            }
            if (startPos.size() > 0 && closeIndex != -1) {
                openIndex = startPos.pop().intValue();
                String expr = input.substring(openIndex, closeIndex);
                openIndex = closeIndex + 1;
                if (openIndex < input.length()) {
                    suffix = input.substring(openIndex);
                } else {
                    suffix = "";
                }
                // Only dotted references are resolved, so "${name}" stays in the text unchanged.
                if (expr.contains(".")) {
                    String value = resolveVariable(expr, localData);
                    String dollarRef = "${" + expr + "}";
                    if (suffix.startsWith(".TOLOWER")) {
                        result = result.replace(dollarRef + ".TOLOWER", value.toLowerCase());
                    } else if (suffix.startsWith(".TOUPPER")) {
                        result = result.replace(dollarRef + ".TOUPPER", value.toUpperCase());
                    } else if (suffix.startsWith(".STRINGLENGTH")) {
                        result = result.replace(dollarRef + ".STRINGLENGTH", "" + value.length());
                    } else if (suffix.startsWith(".COUNT")) {
                        // COUNT only drops the modifier; the value is inserted unchanged.
                        result = result.replace(dollarRef + ".COUNT", value);
                    } else if (suffix.startsWith(".FORMAT_")) {
                        String fmtType = "";
                        // The first registered format whose ".FORMAT_" name occurs in the suffix
                        // wins. When none matches, only the placeholder is replaced and the
                        // modifier text stays.
                        for (FieldFormat fmt : FieldFormat.getRegistry()) {
                            if (suffix.contains(".FORMAT_" + fmt.getName())) {
                                fmtType = fmt.getName();
                                break;
                            }
                        }
                        if (TextUtils.isEmpty(fmtType)) {
                            result = result.replace(dollarRef, value);
                        } else {
                            result = result.replace(dollarRef + ".FORMAT_" + fmtType, new FieldFormat(fmtType).formatValue(value));
                        }
                    } else {
                        result = result.replace(dollarRef, value);
                    }
                }
                closeIndex = -1;
            }
        }
        return result;
    }

    /**
     * Splits the trimmed input on whitespace and resolves each word on its own, replacing that
     * word's text in the trimmed string so the original spacing survives; a placeholder therefore
     * cannot contain spaces. Input without "${" comes back untrimmed.
     */
    private static String resolveDollarTokens(String input, JsonData localData) {
        if (!input.contains("${")) {
            return input;
        }
        String result = input.trim();
        String[] tokens = result.split("\\s+");
        int i = 0;
        while (i < tokens.length) {
            result = result.replace(tokens[i], resolvePlaceholder(tokens[i], localData));
            i++;
        }
        return result;
    }

    /**
     * Repeats single passes while an opening "|~" still comes before a closing "~|", so values
     * that themselves contain tokens are resolved as well.
     */
    private static String resolvePipeTokens(String input, JsonData localData) {
        if (!input.contains("|~")) {
            return input;
        }
        String old = input.trim();
        while (old.contains("|~") && old.contains("~|") && old.indexOf("|~") < old.indexOf("~|")) {
            old = resolveTokens(old, localData);
        }
        return old;
    }

    public static String booleanToString(boolean b) {
        if (b) {
            return "true";
        }
        return "false";
    }
}
