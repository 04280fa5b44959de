// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.ui.internal.android;

import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Supplies the LayoutInflater for a parent view (a seam for tests).
 */
public class LayoutInflaterFactory {

    public LayoutInflater create(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext());
    }
}
