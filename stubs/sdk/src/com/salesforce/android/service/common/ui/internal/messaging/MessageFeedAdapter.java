// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.ui.internal.messaging;

import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.salesforce.android.service.common.ui.internal.android.LayoutInflaterFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a growing list of feed items, oldest first.
 */
public class MessageFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Object> items = new ArrayList<>();
    private final ViewHolderFactory viewHolderFactory;
    private final LayoutInflaterFactory layoutInflaterFactory;

    MessageFeedAdapter(Builder builder) {
        viewHolderFactory = builder.viewHolderFactory;
        layoutInflaterFactory = builder.layoutInflaterFactory;
    }

    /** Shows this adapter's items in the list, in a vertical layout. */
    public void bind(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(this);
    }

    public void add(Object item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return viewHolderFactory.getItemViewType(items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewHolderFactory.createViewHolder(layoutInflaterFactory.create(parent), parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        viewHolderFactory.bindViewHolder(holder, items.get(position));
    }

    public static class Builder {
        ViewHolderFactory viewHolderFactory;
        LayoutInflaterFactory layoutInflaterFactory = new LayoutInflaterFactory();

        public Builder viewHolderFactory(ViewHolderFactory viewHolderFactory) {
            this.viewHolderFactory = viewHolderFactory;
            return this;
        }

        public Builder layoutInflaterFactory(LayoutInflaterFactory layoutInflaterFactory) {
            this.layoutInflaterFactory = layoutInflaterFactory;
            return this;
        }

        public MessageFeedAdapter build() {
            if (viewHolderFactory == null) {
                throw new IllegalStateException("A ViewHolderFactory is required");
            }
            return new MessageFeedAdapter(this);
        }
    }
}
