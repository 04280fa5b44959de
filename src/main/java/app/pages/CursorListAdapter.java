/*
 * Supplies the rows of a RecyclerView whose row count is a number read from DataStore under a
 * cursor key. The key is built from the page's binding and the path this adapter was given.
 * Binding a row first sets the SelectionState count for the cursor name to the row's position, so
 * the selection path resolved next belongs to that row. That path is then handed to nested bound
 * lists, which get adapters of their own, and to the page child attached to the row. loadItemCount
 * and refreshAdapters reload counts and push changes down a view tree.
 */
package app.pages;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.ScrollPageView;
import com.quaridor.ccmd.ui.UiComponent;
import com.quaridor.coremark.R;

import app.core.DataStore;
import app.core.JsonData;
import app.core.SelectionState;

import app.ui.UiUtils;
import app.ui.dynamic.HorizontalContainer;
import app.ui.dynamic.VerticalContainer;

public class CursorListAdapter extends RecyclerView.Adapter<CursorListAdapter.BaseViewHolder> {

    /**
     * Value returned by getItemCount; only loadItemCount changes it, so new data shows only after
     * a reload.
     */
    private int itemCount;
    private JsonData pageContext;
    private ScrollableListElement page;
    /**
     * DataStore key that holds the row count, and the path SelectionState resolves for every row.
     */
    private String cursorKey;
    /**
     * Last dot-separated segment of the binding; it names the SelectionState counter that each
     * bind sets to its position.
     */
    private String cursorName;

    private String pathValue;


    public CursorListAdapter(JsonData pageContext, String pathValue, ScrollableListElement page) {
        this.pageContext = pageContext;
        this.page = page;
        this.pathValue = pathValue;
        // Strips every bracketed index, including empty "[]", so the binding can be rewritten.
        // Example: path "orders[2]" gives base "orders", and binding "orders.items" then gives
        // cursorKey "orders[2].items".
        String basePath = pathValue.replaceAll("\\[[0-9]*\\]", "");
        this.cursorKey = page.getBinding().replace(basePath, pathValue);
        // With no dot, lastIndexOf yields -1 and the whole binding becomes the name, e.g. "items"
        // from "orders.items" or "list" from "list".
        this.cursorName = page.getBinding().substring(page.getBinding().lastIndexOf(".") + 1);
        // Starts the counter at 0 so the first resolve in loadItemCount reads the key for the
        // first row.
        SelectionState.getInstance().setCount(cursorName, 0);
        loadItemCount();
    }

    /**
     * Walks an element tree. Each bound list element found gets a fresh CursorListAdapter for the
     * given row path, and all other container elements are searched through their children.
     */
    private void bindNested(View parentView, UiComponent element, String path) {
        // && binds tighter than ||, so the walk goes deeper when the element is none of the three
        // list types or has an empty binding; only a bound list element reaches the else branch.
        if (!(element instanceof VerticalContainer) && !(element instanceof HorizontalContainer) && !(element instanceof ScrollPageView)
                || TextUtils.isEmpty(element.getBinding())) {
            if (element instanceof ContainerElement) {
                ContainerElement cont = (ContainerElement) element;
                for (int y = 0; y < cont.getChildren().size(); y++) {
                    bindNested(parentView, cont.getChildren().get(y), path);
                }
            }
        } else {
            // The nested list's view is found by a tag equal to the element's name; when no such
            // view is present in the row, nothing is bound.
            RecyclerView v = parentView.findViewWithTag(element.getName());
            if (v != null) {
                // Past the test above, the element is used as a ScrollableListElement so it can
                // serve as the nested adapter's page.
                ScrollableListElement scrollableListElement = (ScrollableListElement) element;
                v.setAdapter(new CursorListAdapter(pageContext, path, scrollableListElement));
            }
        }
    }

    /**
     * Depth-first over a view tree: every RecyclerView met is assumed to hold a CursorListAdapter,
     * rereads its count and is told that all of its data changed.
     */
    public void refreshAdapters(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) view;
            CursorListAdapter cursorListAdapter = (CursorListAdapter) rv.getAdapter();
            cursorListAdapter.loadItemCount();
            cursorListAdapter.notifyDataSetChanged();
        }

        // A RecyclerView is also a ViewGroup, so its current rows are walked as well, and lists
        // nested inside those rows get refreshed too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                refreshAdapters(((ViewGroup) view).getChildAt(i));
            }
        }

    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {

        // Set selection model
        SelectionState.getInstance().setCount(cursorName, position);
        // Must follow setCount: the path is resolved with this row's position in the counter, so
        // doing it the other way round would bind the row to the previous position's data.
        String selection = SelectionState.getInstance().resolvePathUnselected(cursorKey);
        ViewGroup container = (ViewGroup) holder.itemView;
        if (holder instanceof ElementViewHolder) {
            ElementViewHolder elementHolder = (ElementViewHolder) holder;
            // Bind inputs found within the container to the selection model
            bindNested(elementHolder.container, elementHolder.element, selection);
            // Marks the row with a "binding[selected]:position" string, the same form the carousel
            // scroll listener passes to SelectionState.applySelection.
            elementHolder.container.setTag(R.id.selected_cursor_tag, page.getBinding() + "[selected]:" + position);
            container = elementHolder.container;
        } else if (holder instanceof PlainViewHolder) {
            PlainViewHolder plainHolder = (PlainViewHolder) holder;
            plainHolder.container.setTag(R.id.selected_cursor_tag, page.getBinding() + "[selected]:" + position);
            container = plainHolder.container;
        }

        // Only the row showing the first item holds the top spacer: a recycled row drops the one
        // it got earlier, so spacers neither pile up nor show in other rows.
        if (container.getChildCount() > 0 && "paddingT".equals(container.getChildAt(0).getTag())) {
            container.removeViewAt(0);
        }
        // createPaddingView builds a new view on every call, so the spacer that gets added is the
        // second one built here.
        if (position == 0 && page.createPaddingView("paddingT") != null) {
            View spacer = page.createPaddingView("paddingT");
            spacer.setTag("paddingT");
            container.addView(spacer, 0);
        }

        // The page supplies, or builds, the child element that stands for this row inside the
        // container.
        UiComponent element = page.getOrCreateChild(container, position);

        if (holder instanceof PlainViewHolder) {
            PlainViewHolder plainHolder = (PlainViewHolder) holder;
            // This tag lets the page's scroll code find the element again from the row view
            // returned by the layout manager.
            plainHolder.container.setTag(R.id.view_element_tag, element);
        }
        if (element != null) {

            // A container element hands the row view down to its children; any other element
            // simply takes it as its view holder.
            if (element instanceof ContainerElement) {
                ((ContainerElement) element).propagateView(container);
            } else {
                element.setViewHolder(container);
            }

            // Points the element at this row's resolved path so its content reads the data for
            // this position.
            element.setPath(selection);
        }

    }


    /**
     * viewType is ignored: each row is a page layout holding one view made from the template. With
     * no template the row stays empty and a plain BaseViewHolder is returned.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup p = page.createPageLayout(parent.getContext());
        BaseViewHolder holder = new BaseViewHolder(p);
        UiComponent templateView = page.getTemplateElement();

        if (templateView != null) {
            // A template that has content gets an ElementViewHolder that keeps the template
            // element, so onBindViewHolder can bind lists nested in it; otherwise a
            // PlainViewHolder is used.
            if (UiUtils.hasContent(templateView)) {
                p.addView(((ContainerElement) templateView).createViewInstance(page.getActivity(), pageContext));
                holder = new ElementViewHolder(p, templateView);
            } else {
                p.addView(templateView.createViewInstance(page.getActivity(), pageContext));
                holder = new PlainViewHolder(p);
            }
        }
        return holder;
    }

    /**
     * Rereads the row count from DataStore. An empty value means 0 rows; a value that doesn't
     * parse is logged and the previous count stays. The page's view cache is cleared either way.
     */
    public void loadItemCount() {
        Integer itemCount;

        // Resolving with the counter as it stands updates SelectionState before the value is read;
        // the returned path is not kept.
        SelectionState.getInstance().resolvePathUnselected(cursorKey);
        String data = DataStore.getInstance().getValue(cursorKey);


        if (!TextUtils.isEmpty(data)) {
            try {
                // Example: a stored value of "3" gives three rows, while "abc" lands in the catch
                // block.
                itemCount = Integer.parseInt(data);
                this.itemCount = itemCount;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            this.itemCount = 0;
        }

        // Drops cached child views so that rows bound after this reload are built again for the
        // new data.
        page.clearViewCache();

    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Holder used when the page has no template element.
     */
    static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class PlainViewHolder extends BaseViewHolder {

        ViewGroup container;

        public PlainViewHolder(ViewGroup v) {
            super(v);
            this.container = v;
        }

    }

    public static class ElementViewHolder extends BaseViewHolder {

        /**
         * Same object as itemView, kept typed as a ViewGroup so rows can be edited directly.
         */
        ViewGroup container;

        /**
         * The template element that this holder's row view was created from.
         */
        UiComponent element;

        public ElementViewHolder(ViewGroup v, UiComponent element) {
            super(v);
            this.container = v;
            this.element = element;
        }

    }
}
