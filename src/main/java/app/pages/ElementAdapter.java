/*
 * Supplies rows for the carousel form of a page. Each bind empties the recycled row and creates a
 * new view from one of the page's children. Normally row i shows child i and there is one row per
 * child. When the page sits inside a container, the count follows the parent container's children
 * and every row shows the page's first child.
 */
package app.pages;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quaridor.ccmd.ui.UiComponent;

import app.core.JsonData;

public class ElementAdapter extends RecyclerView.Adapter<ElementAdapter.ElementAdapterViewHolder> {

    /**
     * Context data passed to every createViewInstance call.
     */
    private JsonData pageContext;
    private ScrollableListElement page;

    public ElementAdapter(JsonData pageContext, ScrollableListElement page) {
        this.pageContext = pageContext;
        this.page = page;
    }

    @Override
    public void onBindViewHolder(ElementAdapter.ElementAdapterViewHolder holder, final int position) {

        // Inside a parent container, every row shows this page's first child, and the row count
        // comes from the parent's children.
        if (page.isChildOfContainer()) {

            UiComponent element = page.getChildren().get(0);
            // Clears the recycled row so it never shows the view from an earlier position next to
            // the new one.
            holder.container.removeAllViews();
            View view = null;


            if (page.getRequestedIndex() == position) {
                view = element.createViewInstance(page.getActivity(), pageContext);
            } else {
                view = element.createViewInstance(page.getActivity(), pageContext);
            }

            // A null view leaves the row empty.
            if (view != null) {
                holder.container.addView(view);
            }

            return;
        }

        // Position maps straight to the page's child index, which matches the count given by
        // getItemCount.
        UiComponent element = page.getChildren().get(position);
        if (holder.container.getChildCount() > 0) {
            holder.container.removeAllViews();
        }
        holder.container.addView(element.createViewInstance(page.getActivity(), pageContext));

    }


    @Override
    public ElementAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row gets the page's row layout: full width, wrapped height and the page's
        // orientation.
        ViewGroup v = page.createPageLayout(parent.getContext());

        return new ElementAdapterViewHolder(v);
    }


    @Override
    public int getItemCount() {
        // Must agree with the bind branch above: with a parent container the row count is the
        // parent's child count, not this page's.
        if (page.isChildOfContainer()) {
            return page.getParentContainer().getChildren().size();
        }
        return page.getChildren().size();
    }


    public static class ElementAdapterViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;

        public ElementAdapterViewHolder(ViewGroup v) {
            super(v);
            this.container = v;
        }
    }
}
