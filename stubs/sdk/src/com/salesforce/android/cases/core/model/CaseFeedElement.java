// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.model;

import com.salesforce.android.cases.core.internal.util.DateUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A post in a case's feed, or a comment on one (comments have no capabilities). Chatter dates
 * are UTC strings.
 */
public class CaseFeedElement {
    private String id;
    private String createdDate;
    private Actor actor;
    private Actor user;
    private Body body;
    private Capabilities capabilities;

    public String getId() {
        return id;
    }

    public Date getCreatedDate() {
        return DateUtils.parseDate(createdDate);
    }

    /** The author: a post's actor, a comment's user. */
    public String getAuthorId() {
        Actor author = actor != null ? actor : user;
        return author == null ? null : author.id;
    }

    public String getAuthorName() {
        Actor author = actor != null ? actor : user;
        return author == null ? null : author.displayName;
    }

    public String getText() {
        return body == null ? null : body.text;
    }

    public List<CaseFeedElement> getComments() {
        if (capabilities == null || capabilities.comments == null || capabilities.comments.page == null
                || capabilities.comments.page.items == null) {
            return Collections.emptyList();
        }
        return capabilities.comments.page.items;
    }

    static class Actor {
        String id;
        String displayName;
    }

    static class Body {
        String text;
    }

    static class Capabilities {
        Comments comments;
    }

    static class Comments {
        Page page;
    }

    static class Page {
        List<CaseFeedElement> items;
    }
}
