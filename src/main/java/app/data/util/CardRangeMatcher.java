/*
 * Decides whether a card number falls inside any numeric range listed in a JSON card description.
 * isInCardRanges can first cut a slice of digits out of the number using cardParseStartDigit and
 * cardParseLength. It parses the result as a long and checks it against each entry of cardRanges.
 * Any parse failure yields false.
 */
package app.data.util;

import android.text.TextUtils;

import app.core.JsonData;
import app.secure.AppLog;

public class CardRangeMatcher {

    private static final String tag = CardRangeMatcher.class.getSimpleName();

    /**
     * Slices only when both settings are present and the slice ends before the last character. For
     * example, start 0 and length 6 on a 16-digit number take its first six digits; in every other
     * case the whole number is returned unchanged.
     */
    private static String extractCardDigits(String cardNumber, JsonData card) {
        int cardParseStartDigit = readInt(card, "cardParseStartDigit");
        int cardParseLength = readInt(card, "cardParseLength");
        if (cardParseStartDigit != -1 && cardParseLength != -1) {
            try {
                int range = cardParseStartDigit + cardParseLength;
                if (range < cardNumber.length()) {
                    cardNumber = cardNumber.substring(cardParseStartDigit, range);
                }
            } catch (NumberFormatException e) {
                AppLog.errorWithTrace(tag, "Failed to parse card constraints", e);
            }
        }
        return cardNumber;
    }

    /**
     * Returns -1 for a missing, empty, "null" or non-numeric value, and extractCardDigits reads -1
     * as "not set".
     */
    private static int readInt(JsonData card, String key) {
        String rawValue = card.getString(key);
        if (!TextUtils.isEmpty(rawValue) && !"null".equalsIgnoreCase(rawValue)) {
            try {
                return Integer.parseInt(rawValue);
            } catch (NumberFormatException e) {
                AppLog.errorWithTrace(tag, "Invalid card parse value", e);
            }
        }
        return -1;
    }

    /**
     * Both bounds are inclusive, and a range whose bounds don't parse counts as no match.
     */
    private static boolean inRange(long value, JsonData range) {
        try {
            long rangeBegin = Long.parseLong(range.getString("rangeBegin"));
            long rangeEnd = Long.parseLong(range.getString("rangeEnd"));
            return value >= rangeBegin && value <= rangeEnd;
        } catch (NumberFormatException e) {
            AppLog.errorWithTrace(tag, "Failed to parse card rangeBegin or rangeEnd", e);
            return false;
        }
    }

    /**
     * Stops at the first range that contains the value.
     */
    private static boolean matchesAnyRange(long value, JsonData card) {
        for (JsonData range : card.getList("cardRanges")) {
            if (inRange(value, range)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInCardRanges(String cardNumber, JsonData card) {
        try {
            String digits = extractCardDigits(cardNumber, card);
            return matchesAnyRange(Long.parseLong(digits), card);
        } catch (NumberFormatException e) {
            // the card number is not written to the log
            AppLog.errorWithTrace(tag, "Failed to parse number", new NumberFormatException());
            return false;
        }
    }
}
