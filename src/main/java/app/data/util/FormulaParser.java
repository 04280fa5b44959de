/*
 * Evaluates a text expression to a string result by repeatedly reducing a token list. Construction
 * splits the expression on operators, parentheses and quotes, and caches the tokens per expression
 * text. evaluate then alternates collapseParentheses, which picks the operator with the lowest
 * precedence index or an operator-free parenthesised group, and reduceOperator, which replaces
 * that operator and its operands with one result token, until a single token remains. The two
 * steps share currentIndex, groupStart and groupEnd. initialize has to run before parsers are
 * built, because until then the static operator table is empty and no token is treated as an
 * operator.
 */
package app.data.util;

import android.text.TextUtils;

import app.core.AppCache;
import app.core.JsonData;
import app.secure.FieldFormat;
import app.secure.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unchecked", "rawtypes"})
public class FormulaParser {

    private String expression;
    private JsonData context;
    private List<String> tokens;
    private String[] parenthesisTokens = { "(", ")" };
    private String[] quoteChars = { "'", "\"" };
    // Set by collapseParentheses and read by reduceOperator: the chosen operator's token index (-1
    // for none) and the bounds of the innermost closed group found (-1 for none).
    private int groupStart, groupEnd, currentIndex;
    // Token list from the splitter, shared through the session cache by every parser built for the
    // same expression text; evaluate works on a copy of it.
    private List<String> initialTokens;
    private String[] signTokens = { "+", "-" };

    public FormulaParser(String expression) {
        setup(expression, null);
    }

    // Replaces the operator at currentIndex and its operands with one result token, or merges all
    // tokens into one when no operator was chosen. Operands are resolved through resolveValue,
    // then the operator is applied as a number, date, boolean or string operation. For example,
    // tokens 2 + 3 * 4 with * chosen reduce the span 3 * 4 to the formatted 12, leaving 2 + 12.
    private void reduceOperator() {
        String operator;
        // unaryResult is the fallback token '?' unless a format operator below replaces it.
        String value1, value2, result = "", unaryResult = "'?'";
        int startRemoveIndex, endRemoveIndex;
        boolean isUnaryOperation = false, isNumericComparison = false;
        if (currentIndex == -1) {
            // no operators left; reduce remaining values to a single result
            if (this.tokens.size() == 1) {
                result = this.tokens.get(0);
            }
            else {
                // Several leftover values, such as two quoted strings, are resolved, joined and
                // quoted as one string that replaces the whole list.
                String sResult = "";
                for (String token : this.tokens) {
                    sResult += this.resolveValue(token);
                }
                result = "'" + sResult + "'";
            }
            startRemoveIndex = 0;
            endRemoveIndex = this.tokens.size() - 1;
        }
        else {
            // reduce current operation to a single result

            String leftToken = (currentIndex > 0 ? this.tokens.get(currentIndex - 1) : "");
            operator = this.tokens.get(currentIndex).toLowerCase();
            String rightToken = (currentIndex < this.tokens.size() - 1 ? this.tokens.get(currentIndex + 1) : "");
            boolean leftIsOperator = isOperator(leftToken), rightIsOperator = isOperator(rightToken);
            // Example: in 5 * - 3 the * is chosen first, but its right token - is an operator, so
            // the - is reduced as unary minus to -3 and the * applies on the next pass.
            if (rightIsOperator && !leftUnaryOperators.contains(operator)) {
                // if the right-hand token is also an operator, move on one operator and address it first
                operator = this.tokens.get(++currentIndex).toLowerCase();
                if (currentIndex < this.tokens.size() - 1) rightToken = this.tokens.get(currentIndex + 1);
                if (currentIndex > 0) leftToken = this.tokens.get(currentIndex - 1);
                // The operator just passed over becomes the left token, which makes the shifted
                // operator unary.
                leftIsOperator = true;
                rightIsOperator = false;
            }
            // A left-unary operator on the left binds to its own operand first, so in
            // 'abc' stringlength + 2 the stringlength reduces before the +.
            if (leftIsOperator && leftUnaryOperators.contains(leftToken.toLowerCase()) && !leftUnaryOperators.contains(operator)) {
                operator = this.tokens.get(--currentIndex).toLowerCase();
                rightToken = this.tokens.get(currentIndex + 1);
                leftToken = (currentIndex > 0 ? this.tokens.get(currentIndex - 1) : "");
                leftIsOperator = isOperator(leftToken);
                rightIsOperator = true;
            }
            // Unary means nothing or an operator on the left and an operand on the right, as in a
            // leading - 5; left-unary operators such as stringlength usually have their operand on
            // the left, so they are not unary here.
            isUnaryOperation = (leftIsOperator || leftToken.equals("")) && !rightIsOperator;
            value1 = resolveValue(leftToken);
            value2 = resolveValue(rightToken);

            // Both operands are read up front as dates, numbers (0 if unparsable) and booleans
            // (false if unparsable), so each case below can pick the reading it needs.
            Date date1 = FieldFormat.parseDate(value1, null);
            Date date2 = FieldFormat.parseDate(value2, null);
            double dValue1 = StringUtils.parseDouble(value1, 0), dValue2 = StringUtils.parseDouble(value2, 0);
            boolean bValue1 = StringUtils.parseBoolean(value1, false), bValue2 = StringUtils.parseBoolean(value2, false);
            // A unary operator counts as numeric when only its right operand is a number.
            isNumericComparison = ((StringUtils.isNumber(value1) || isUnaryOperation) && StringUtils.isNumber(value2));
            boolean isDate = (date1 != null && date2 != null);

            // Format operators have no case in the switch and end in the default branch, which
            // returns the unaryResult set here. That is value1 formatted by the matching
            // registered format, or value1 unchanged if no name matches, or '?' when value1 is
            // empty; for is_format_ operators it is true or false depending on whether formatting
            // left an error.
            if (operator.contains("format_")) {
                String formatName = "";
                for (FieldFormat format : FieldFormat.getRegistry()) {
                    // The operator is matched with and without its trailing space, the two forms
                    // loadLeftUnaryOperators registers.
                    if (operator.equals(" " + "format_" + format.getName().toLowerCase() + " ") || operator.equals(" " + "format_" + format.getName().toLowerCase()) || operator.equals(" " + "is_format_" + format.getName().toLowerCase() + " ") || operator.equals(" " + "is_format_" + format.getName().toLowerCase())) {
                        formatName = format.getName();
                        break;
                    }
                }
                FieldFormat ff = null;
                if (!TextUtils.isEmpty(value1)) {
                    if (!TextUtils.isEmpty(formatName)) {
                        ff = new FieldFormat(formatName);
                        unaryResult = "'" + ff.formatValue(value1) + "'";
                    }
                    else unaryResult = value1;
                }
                if (operator.contains("is_format_") && ff != null) {
                    unaryResult = (ff.getError().length() > 0 ? "false" : "true");
                }
            }
            try {
                switch (operator) {
                    case "*":
                        result = StringUtils.formatDouble(dValue1 * dValue2);
                        break;
                    case "/":
                        result = StringUtils.formatDouble(dValue1 / dValue2);
                        break;
                    case "+":
                        // Unary plus and minus ignore the left side, so a leading - 5 becomes -5.
                        if (isUnaryOperation) result = StringUtils.formatDouble(dValue2);
                        else result = StringUtils.formatDouble(dValue1 + dValue2);
                        break;
                    case "-":
                        if (isUnaryOperation) result = StringUtils.formatDouble(-dValue2);
                        else result = StringUtils.formatDouble(dValue1 - dValue2);
                        break;
                    case " daysbetween ":
                        // Without two parseable dates the result stays the empty string.
                        if (date1 != null && date2 != null) result = StringUtils.dateDiff("d", date1, date2) + "";
                        break;
                    case " monthsbetween ":
                        if (date1 != null && date2 != null) result = StringUtils.dateDiff("mo", date1, date2) + "";
                        break;
                    case " stringcontains ":
                        result = StringUtils.booleanToString(value1.contains(value2));
                        break;
                    case "&":
                        result = "'" + value1 + value2 + "'";
                        break;
                    case "=":
                    case "==":
                        // = and == compare as numbers when both sides are numeric and otherwise as
                        // exact strings; dates are not considered.
                        if (isNumericComparison) result = StringUtils.booleanToString(dValue1 == dValue2);
                        else result = StringUtils.booleanToString(value1.equals(value2));
                        break;
                    case "!=":
                        if (isNumericComparison) result = StringUtils.booleanToString(dValue1 != dValue2);
                        else result = StringUtils.booleanToString(!value1.equals(value2));
                        break;
                    case ">=":
                        // Dates are compared first, then numbers, then strings lexicographically;
                        // an empty side on the string path yields unaryResult.
                        if (isDate) result = StringUtils.booleanToString(!date1.before(date2));
                        else if (isNumericComparison) result = StringUtils.booleanToString(dValue1 >= dValue2);
                        else {
                            if (TextUtils.isEmpty(value1) || TextUtils.isEmpty(value2))
                                result = unaryResult;
                            else
                                result = StringUtils.booleanToString(value1.compareTo(value2) >= 0);
                        }
                        break;
                    case "<=":
                        if (isDate) result = StringUtils.booleanToString(!date1.after(date2));
                        else if (isNumericComparison) result = StringUtils.booleanToString(dValue1 <= dValue2);
                        else {
                            if (TextUtils.isEmpty(value1) || TextUtils.isEmpty(value2))
                                result = unaryResult;
                            else
                                result = StringUtils.booleanToString(value1.compareTo(value2) <= 0);
                        }
                        break;
                    case ">":
                        // Dates are checked before numbers here, as in >= and <=.
                        if (isDate) result = StringUtils.booleanToString(date1.after(date2));
                        else {
                            if (isNumericComparison) result = StringUtils.booleanToString(dValue1 > dValue2);
                            else {
                                if (TextUtils.isEmpty(value1) || TextUtils.isEmpty(value2))
                                    result = unaryResult;
                                else
                                    result = StringUtils.booleanToString(value1.compareTo(value2) > 0);
                            }
                        }
                        break;
                    case "<":
                        if (isDate) result = StringUtils.booleanToString(date1.before(date2));
                        else {
                            if (isNumericComparison) result = StringUtils.booleanToString(dValue1 < dValue2);
                            else {
                                if (TextUtils.isEmpty(value1) || TextUtils.isEmpty(value2))
                                    result = unaryResult;
                                else
                                    result = StringUtils.booleanToString(value1.compareTo(value2) < 0);
                            }
                        }
                         break;
                    case "?":
                        // ? tests substring containment, the same as stringcontains.
                        result = StringUtils.booleanToString(value1.contains(value2));
                        break;
                    case " && ":
                        // Operands that don't parse as booleans count as false.
                        result = StringUtils.booleanToString(bValue1 && bValue2);
                        break;
                    case " || ":
                        result = StringUtils.booleanToString(bValue1 || bValue2);
                        break;
                    case " substr ":
                        // A start_index or end_index left unset (-99999) by parseIndexRange yields
                        // unaryResult.
                        JsonData indexes = StringUtils.parseIndexRange(value1.length(), value2);
                        int startIndex = indexes.getInt("start_index", -99999);
                        int endIndex = indexes.getInt("end_index", -99999);
                        if (startIndex == -99999 || endIndex == -99999) result = unaryResult;
                        else result = "'" + value1.substring(startIndex, endIndex) + "'";
                        break;
                    case " stringlength ":
                    case " stringlength":
                        // The operand of this left-unary operator is the token to its left.
                        if (value1 == null) result = unaryResult;
                        else result = StringUtils.integerToString(value1.length());
                        break;
                    case " count":
                    case " count ":
                        if (value1 == null) {
                            result = unaryResult;
                        }
                        else {
                            result = value1;
                            // A value containing { is parsed as JSON and replaced by its entry
                            // count; any other value passes through unchanged.
                            if (value1.contains("{")) result = "" + new JsonData(value1).size();
                        }
                        break;
                    case " distance_between ":
                        // Each operand is read as a JSON object with latitude and longitude
                        // strings.
                        JsonData latLon1 = new JsonData(value1), latLon2 = new JsonData(value2);
                        double d = GeoUtils.distanceBetween(Double.parseDouble(latLon1.getString("latitude")), Double.parseDouble(latLon1.getString("longitude")), Double.parseDouble(latLon2.getString("latitude")), Double.parseDouble(latLon2.getString("longitude")));
                        result = d + "";
                        break;
                    default:
                        result = unaryResult;
                        break;
                 }
            }
            catch (Exception ex) {
                // Any exception while computing, such as an operand without coordinates, makes its
                // message the result token, so the loop keeps going instead of stopping.
                result = ex.getMessage();
            }

            // Unary operators drop themselves and their right operand, left-unary ones drop their
            // left operand and themselves, and binary ones drop both neighbours as well.
            startRemoveIndex = (isUnaryOperation ? currentIndex : currentIndex - 1);
            endRemoveIndex = (leftUnaryOperators.contains(operator) ? currentIndex : currentIndex + 1);
            // When the reduced span exactly fills the innermost group, the parentheses are removed
            // too. For example, in ( 2 + 3 ) with + at index 2, indices 1 to 3 widen to 0 to 4,
            // leaving one token.
            if (this.groupStart > -1) {
                if (startRemoveIndex - 1 == this.groupStart && endRemoveIndex + 1 == this.groupEnd) {
                    startRemoveIndex--;
                    endRemoveIndex++;
                }
            }
        }

        this.replaceRange(startRemoveIndex, endRemoveIndex, result);
    }

    // Quoted literals are normalized by StringUtils; anything else is looked up as a variable in
    // the context.
    private String resolveValue(String value) {
        if (StringUtils.isLiteral(value)) value = StringUtils.normalizeInput(value);
        else value = resolveToken(value);
        return value;
    }

    // Joins the tokens strictly between the parentheses back into text and evaluates them with a
    // new parser that shares this context. The whole group, both parentheses included, is then
    // replaced by the result.
    private void collapseGroup(int startIndex, int endIndex) {
        String inner = "";
        for (int j = startIndex + 1; j < endIndex; j++)
            inner += this.tokens.get(j);

        String result = new FormulaParser(inner, this.context).evaluate();

        replaceRange(startIndex, endIndex, result);
    }

    // Left-unary operators load first because loadOperators copies them into allOperators.
    public static void initialize() {
        loadLeftUnaryOperators();
        loadOperators();
    }

    // Delimiters are the parentheses followed by every operator in allOperators, so operators have
    // to be loaded before a parser is constructed. Tokens are cached in the session cache under
    // the expression text, and an empty cached list is split again.
    private void setup(String expression, JsonData context) {
        this.expression = expression;
        this.context = context;
        String[] tempBuffer = new String[allOperators.length + parenthesisTokens.length];

        System.arraycopy(parenthesisTokens, 0, tempBuffer, 0, parenthesisTokens.length);
        System.arraycopy(allOperators, 0, tempBuffer, parenthesisTokens.length, allOperators.length);
        initialTokens = (List<String>)AppCache.AppCacheCompanion.getCache().getCached("session",expression);
        if (initialTokens == null || initialTokens.size() == 0) {
            initialTokens = StringUtils.splitByDelimiters(expression, null, tempBuffer, this.quoteChars, true);
            AppCache.AppCacheCompanion.getCache().putCached("session", expression, initialTokens);
        }
    }



    /** ordered from high to low precedence **/
    private static String[] arithmeticOperators = new String[] { "/", "*", "-", "+" };
    /** ordered from high to low precedence **/
    private static String[] keywordOperators = new String[] { " substr ", " stringcontains ", " daysbetween ", " monthsbetween ", "&", "==", "!=", ">=", "<=", "=", ">", "<", "?", " && ", " || ", " distance_between " };
    private static String[] allOperators = new String[] { };
    private static List<String> leftUnaryOperators = new ArrayList();

    // An operator's index in allOperators is its precedence, and a lower index reduces first.
    // Arithmetic comes first, then left-unary, then keyword operators, so a - anywhere reduces
    // before any +.
    private static void loadOperators() {
        // The combined table is cached, so later calls reuse the first order built.
        allOperators = (String[])AppCache.AppCacheCompanion.getCache().getCached("session","constOperators");
        if (allOperators == null || allOperators.length == 0) {
            if (allOperators == null) allOperators = new String[]{};
            String[] bufferLeftUnaryOperators = leftUnaryOperators.toArray(new String[leftUnaryOperators.size()]);
            List<String> temp = new ArrayList();
            Collections.addAll(temp, arithmeticOperators);
            Collections.addAll(temp, bufferLeftUnaryOperators);
            Collections.addAll(temp, keywordOperators);
            allOperators = temp.toArray(new String[temp.size()]);
            AppCache.AppCacheCompanion.getCache().putCached("session","constOperators", allOperators);
        }
    }

    // Registers stringlength, count, and format_ and is_format_ for each registered format, all
    // lowercased and each with and without a trailing space, so both spellings match.
    private static void loadLeftUnaryOperators() {
        leftUnaryOperators = (List)AppCache.AppCacheCompanion.getCache().getCached("session","LeftUnaryOperators");
        if (leftUnaryOperators == null || leftUnaryOperators.size() == 0) {
            if (leftUnaryOperators == null) leftUnaryOperators = new ArrayList();
            leftUnaryOperators.clear();
            leftUnaryOperators.add(" stringlength ");
            leftUnaryOperators.add(" stringlength");
            leftUnaryOperators.add(" count ");
            leftUnaryOperators.add(" count");
            for (FieldFormat format : FieldFormat.getRegistry()) {
                String name = "FORMAT_" + format.getName();
                name = name.toLowerCase();

                leftUnaryOperators.add(" " + name + " ");
                leftUnaryOperators.add(" " + name);

                name = "IS_FORMAT_" + format.getName();
                name = name.toLowerCase();

                leftUnaryOperators.add(" " + name + " ");
                leftUnaryOperators.add(" " + name);
            }
            AppCache.AppCacheCompanion.getCache().putCached("session","LeftUnaryOperators", leftUnaryOperators);
        }
    }

    // Keyword operators are stored padded with spaces, like ' && ', so the token is checked both
    // trimmed and padded. Parentheses also count as operators here, which makes an operator right
    // after ( unary.
    private boolean isOperator(String sToken) {
        sToken = sToken.trim();
        boolean isOperator1 = (StringUtils.containsString(allOperators, sToken)), isParenthesisToken1 = StringUtils.containsString(parenthesisTokens, sToken);
        sToken = " " + sToken + " ";
        boolean isOperator2 = (StringUtils.containsString(allOperators, sToken)), isParenthesisToken2 = StringUtils.containsString(parenthesisTokens, sToken);
        return isOperator1 || isParenthesisToken1 || isOperator2 || isParenthesisToken2;
    }

    // Removes from the end down to startIndex + 1 so earlier indices stay valid, then overwrites
    // startIndex. An endIndex past the list size turns the whole list into the single token ?, and
    // an index equal to the size is skipped.
    private void replaceRange(int startIndex, int endIndex, String replacement) {
        // remove the specified range from the tokens list and replace first item with replacement string
        if (startIndex < endIndex) {
            for (; endIndex > startIndex; endIndex--) {
                if (endIndex > tokens.size()) {
                    this.tokens.clear();
                    this.tokens.add("?");
                    return;
                }
                if (endIndex <= tokens.size() - 1) this.tokens.remove(endIndex);
            }
        }
        this.tokens.set(startIndex, replacement);
    }

    private String resolveToken(String sToken) {
        return this.interpolate(sToken, "");
    }

    public String evaluate() {
        if (this.expression.equals(""))
            return "true";

        // this prevents the tokens field from being constantly recalculated
        tokens = new ArrayList(initialTokens);

        // Each pass collapses operator-free groups, then reduces one operator or merges the
        // leftovers, shrinking the list until one token remains; that token is then resolved.
        do {
            this.collapseParentheses();
            this.reduceOperator();
        }
        while (tokens.size() != 1);

        String result = resolveValue(tokens.get(0));

        return result;
    }

    // Swaps in the given context for one evaluation and restores the previous one afterwards, so
    // the cached tokens can be reused with different data.
    public String evaluateWithContext(JsonData context) {
        JsonData oldContext = this.context;
        this.context = context;
        String result = evaluate();
        this.context = oldContext;
        return result;
    }

    // Any result that doesn't parse as a boolean gives false.
    public boolean evaluateBoolean() {
        String result = this.evaluate();
        return StringUtils.parseBoolean(result, false);
    }

    // Resolves the input as a variable against the current context.
    public String interpolate(String input, String emptyValue) {
        return StringUtils.resolveVariable(input, this.context);
    }

    // The index is the operator's precedence, and a lower index is reduced sooner.
    public int indexOfOperator(String sOperator) {
        return StringUtils.indexOfString(allOperators, sOperator);
    }

    // Scans left to right and keeps the operator with the lowest precedence index seen. An opening
    // parenthesis clears that choice, so only a better operator after it is kept, and the first
    // closing parenthesis after an opening one ends the scan. If no operator was kept inside that
    // innermost group, the group is evaluated whole and the scan repeats; otherwise the chosen
    // operator and group bounds are left for reduceOperator.
    public void collapseParentheses() {
        String token;

        do {
            currentIndex = -1;
            groupStart = -1;
            groupEnd = -1;
            // 999 is a start value above any operator index.
            int currentOp = 999, otherOp;
            for (int i = 0; i < tokens.size(); i++) {
                token = tokens.get(i);
                otherOp = indexOfOperator(token);
                if (otherOp > -1 && otherOp < currentOp) {
                    // search for highest operator, scan whole expression to do inner values before outer values
                    currentOp = otherOp;
                    currentIndex = i;
                    continue;
                }
                if (token.equals(parenthesisTokens[0])) {
                    groupStart = i;
                    currentIndex = -1;
                }
                if (token.equals(parenthesisTokens[1])) {
                    if (groupStart > -1) {
                        groupEnd = i;
                        break;
                    }
                }
            }
            if (currentIndex == -1 && groupStart > -1 && groupEnd > -1) {
                collapseGroup(groupStart, groupEnd);
            }
        }
        while (currentIndex == -1 && groupStart > -1 && groupEnd > -1);
    }

    @Override
    public String toString() {
        return "(" + this.expression + ")";
    }

    public FormulaParser(String expression, JsonData context) {
        setup(expression, context);
    }
}
