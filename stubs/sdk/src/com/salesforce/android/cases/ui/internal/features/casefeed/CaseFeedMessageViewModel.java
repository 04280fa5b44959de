// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.casefeed;

import java.util.Date;

/**
 * One entry of the case feed: the case itself (its header), or a post or comment, written by the
 * signed-in user (outgoing) or by someone else.
 */
public class CaseFeedMessageViewModel {
    private final String author;
    private final String text;
    private final Date date;
    private final boolean outgoing;
    private final boolean header;

    public CaseFeedMessageViewModel(String author, String text, Date date, boolean outgoing, boolean header) {
        this.author = author;
        this.text = text;
        this.date = date;
        this.outgoing = outgoing;
        this.header = header;
    }

    public String getAuthor() {
        return author;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isHeader() {
        return header;
    }
}
