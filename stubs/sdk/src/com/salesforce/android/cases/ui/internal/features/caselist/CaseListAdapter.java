// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.caselist;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.salesforce.android.cases.R;
import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListItemViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the case list: subject (bold while unread), case number and status, last change.
 */
class CaseListAdapter extends RecyclerView.Adapter<CaseListAdapter.CaseViewHolder> {

    private final Context context;
    private final List<CaseListItemViewModel> items = new ArrayList<>();

    CaseListAdapter(Context context) {
        this.context = context;
    }

    /** Called when a row is tapped. */
    void onCaseListItemClicked(CaseListItemViewModel item) {
    }

    /** Shows these rows in place of the current ones (a load or refresh gives the whole list). */
    void addItems(List<CaseListItemViewModel> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    void itemInserted(CaseListItemViewModel item, int index) {
        int position = Math.max(0, Math.min(index, items.size()));
        items.add(position, item);
        notifyItemInserted(position);
    }

    void itemRemoved(CaseListItemViewModel item) {
        int position = positionOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    void itemUpdated(CaseListItemViewModel item) {
        int position = positionOf(item);
        if (position >= 0) {
            items.set(position, item);
            notifyItemChanged(position);
        }
    }

    /** The row at the position, or null when there is none. */
    CaseListItemViewModel getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private int positionOf(CaseListItemViewModel item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getCaseId().equals(item.getCaseId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public CaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = context.getResources().getDimensionPixelSize(R.dimen.cases_case_list_item_padding);
        row.setPadding(padding, padding, padding, padding);
        row.setBackgroundColor(0xFFFFFFFF);
        TextView subject = new TextView(context);
        TextView details = new TextView(context);
        row.addView(subject);
        row.addView(details);
        return new CaseViewHolder(row, subject, details);
    }

    @Override
    public void onBindViewHolder(CaseViewHolder holder, int position) {
        final CaseListItemViewModel item = items.get(position);
        holder.subject.setText(item.getSubject());
        holder.subject.setTypeface(item.isUnread() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        String details = item.getCaseNumber() + " · " + item.getStatus();
        if (item.getLastModifiedDate() != null) {
            details = details + " · " + DateFormat.getMediumDateFormat(context).format(item.getLastModifiedDate());
        }
        holder.details.setText(details);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCaseListItemClicked(item);
            }
        });
    }

    static class CaseViewHolder extends RecyclerView.ViewHolder {
        final TextView subject;
        final TextView details;

        CaseViewHolder(View itemView, TextView subject, TextView details) {
            super(itemView);
            this.subject = subject;
            this.details = details;
        }
    }
}
