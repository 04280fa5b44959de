// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.casefeed.adapter;

import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.salesforce.android.cases.R;
import com.salesforce.android.cases.ui.internal.features.casefeed.CaseFeedMessageViewModel;
import com.salesforce.android.service.common.ui.internal.messaging.ViewHolderFactory;

/**
 * Rows of the case feed: the case header, the user's own messages (right) and the others' (left).
 */
public class MessageViewFactory implements ViewHolderFactory {

    static final int TYPE_HEADER = 0;
    static final int TYPE_INCOMING = 1;
    static final int TYPE_OUTGOING = 2;

    @Override
    public int getItemViewType(Object item) {
        CaseFeedMessageViewModel message = (CaseFeedMessageViewModel) item;
        if (message.isHeader()) {
            return TYPE_HEADER;
        }
        return message.isOutgoing() ? TYPE_OUTGOING : TYPE_INCOMING;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = parent.getResources().getDimensionPixelSize(R.dimen.cases_feed_message_padding);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(viewType == TYPE_OUTGOING ? Gravity.END : Gravity.START);
        if (viewType == TYPE_OUTGOING) {
            row.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.cases_feed_outgoing_background_color));
        }
        TextView author = new TextView(parent.getContext());
        author.setTypeface(Typeface.DEFAULT_BOLD);
        TextView text = new TextView(parent.getContext());
        row.addView(author);
        row.addView(text);
        return new MessageViewHolder(row, author, text);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        CaseFeedMessageViewModel message = (CaseFeedMessageViewModel) item;
        MessageViewHolder messageHolder = (MessageViewHolder) holder;
        String author = message.getAuthor() == null ? "" : message.getAuthor();
        if (message.getDate() != null) {
            author = author + " · " + DateFormat.getMediumDateFormat(holder.itemView.getContext()).format(message.getDate());
        }
        messageHolder.author.setText(author);
        messageHolder.text.setText(message.getText());
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final TextView author;
        final TextView text;

        MessageViewHolder(LinearLayout row, TextView author, TextView text) {
            super(row);
            this.author = author;
            this.text = text;
        }
    }
}
