// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.ui.internal.messaging;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Makes and fills the view holders of a MessageFeedAdapter, by the type of each feed item.
 */
public interface ViewHolderFactory {

    int getItemViewType(Object item);

    RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    void bindViewHolder(RecyclerView.ViewHolder holder, Object item);
}
