// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.model;

import java.util.Collections;
import java.util.List;

/**
 * The Chatter feed of a case, newest element first as the server sends it.
 */
public class CaseFeed {
    private List<CaseFeedElement> elements;

    public List<CaseFeedElement> getElements() {
        return elements == null ? Collections.<CaseFeedElement>emptyList() : elements;
    }
}
