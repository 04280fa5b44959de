/*
 * Two fixed integer identifiers held as constants.
 */
package app.ids;

public final class ViewIds {
    public static final int primaryId = 2131296486;
    public static final int secondaryId = 2131296793;
}
