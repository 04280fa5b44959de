/*
 * Lays out a page element's children in one of three ways. Bound pages use a RecyclerView fed by
 * CursorListAdapter. Carousels use a snapping RecyclerView fed by ElementAdapter. Default pages
 * use a ScrollView around a linear layout that holds every child. Scroll listeners keep the first
 * visible row, or the scroll offsets, in a per-root, per-instance cache, so a rebuilt view can
 * return to the same place. Bound pages also trigger loadMore near the end of the list.
 * SelectionState and data-change callbacks refresh adapters, scroll to the selected index, or pass
 * the event on to the children.
 */
package app.pages;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.UiComponent;
import com.quaridor.coremark.R;

import app.core.ApiActionsRegistry;
import app.core.JsonData;
import app.core.SelectionState;

import app.ui.UiUtils;
import app.ui.dynamic.FixedScrollView;

public class ScrollableListElement extends ContainerElement {
    /**
     * Last row taken as selected by the scroll listeners; clearView puts it back to 0.
     */
    int lastSelectedIndex =0;
    public ScrollableListElement(JsonData data, UiComponent owner, int orientation) {
        super(data, owner, orientation);
    }

    /**
     * Looks up the element tagged on a row view, sends its view event and checks its visibility
     * against its own view. A missing tag does nothing, and any exception, such as a view that is
     * not a ScrollView, is logged.
     */
    private void applyElementScroll(View view) {

        try {
            UiComponent itemElement = (UiComponent) view.getTag(R.id.view_element_tag);
            if (itemElement != null) {
                itemElement.trackViewEvent();
                itemElement.checkVisibilityOnScroll((ScrollView) itemElement.getViewHolder().getView());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * selectedIndex only moves forward here. It takes layoutManager.findLastCompletelyVisibleItemPosition() when unset (-1) or
     * smaller than that value.
     */
    final void updateSelection(LinearLayoutManager layoutManager) {

        if (selectedIndex == -1) {
            this.selectedIndex = layoutManager.findLastCompletelyVisibleItemPosition();
        } else if (selectedIndex < layoutManager.findLastCompletelyVisibleItemPosition()) {
            this.selectedIndex = layoutManager.findLastCompletelyVisibleItemPosition();
        }
        // Only a real index sends a view event; an empty child list stops the method before any
        // lookup.
        if (this.selectedIndex > -1) {
            if (getChildren().size() == 0) return;
            if (getChildren().get(this.selectedIndex) == null) return;
            UiComponent itemElement = getChildren().get(this.selectedIndex);

            if (itemElement != null) {
                itemElement.trackViewEvent();
            }

        }
    }

    /**
     * Used by bound lists. On downward scrolls it moves selectedIndex forward to the last fully
     * visible row, and when an existing index moves forward, it also runs the element scroll
     * handling for that row's view.
     */
    private void scrollToSelected(LinearLayoutManager layoutManager, int dy) {
        if (dy > 0) {


            if (selectedIndex == -1) {
                this.selectedIndex = layoutManager.findLastCompletelyVisibleItemPosition();
            } else if (selectedIndex < layoutManager.findLastCompletelyVisibleItemPosition()) {
                this.selectedIndex = layoutManager.findLastCompletelyVisibleItemPosition();
                applyElementScroll(layoutManager.findViewByPosition(selectedIndex));

            }
        }
    }

    private void onPageScrolled(LinearLayoutManager layoutManager, int dy) {
        // Records the first fully visible row under "cursor" on every scroll event, whichever way
        // the list moved; createStaticView reads this key to restore the position.
        Integer c = layoutManager.findFirstCompletelyVisibleItemPosition();
        UiComponent.setCachedString(getRoot().getName(), instanceId, "cursor", c.toString());
        if (dy > 0) {
            //check for scroll down
            this.scrollOffset = layoutManager.getChildCount();
            this.pageCount = layoutManager.getItemCount();
            this.firstChild = layoutManager.findFirstVisibleItemPosition();

            // loadMoreEnabled lets this fire once per createStaticView call. Example: scrollOffset 5 +
            // firstChild 15 >= pageCount 20 triggers loadMore.
            if (loadMoreEnabled && (scrollOffset + firstChild >= pageCount)) {
                loadMoreEnabled = false;
                ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadMore(getActivity(),
                        UiUtils.firstSegment(getBinding()), new JsonData());
            }
        }
    }

    @Override
    public View createStaticView(JsonData contextData) {
        // Builds the bound form: a RecyclerView in the page's orientation, with snapping added
        // when the page is a carousel.
        RecyclerView listView = new RecyclerView(getActivity());
        applyLayoutParams(listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(orientation);
        listView.setId(View.generateViewId());
        listView.setLayoutManager(layoutManager);
        if (carousel) {
            PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
            pagerSnapHelper.attachToRecyclerView(listView);
        }
        // Scrolls back to the row cached by an earlier instance of this view, if there is one.
        Integer b = UiComponent.getCachedInt(getRoot().getName(), instanceId, "cursor");
        if (b != null) {
            listView.scrollToPosition(b);
        }
        //Enables load more
        loadMoreEnabled = true;
        setupView(listView);
        tagView(listView);
        // The binding itself is passed as the row path, so with no bracketed index in it the
        // cursor key equals the binding.
        listView.setAdapter(new CursorListAdapter(contextData, getBinding(), ScrollableListElement.this));
        if (isCarousel()) {
            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Once a carousel stops, the fully visible row is pushed to
                            // SelectionState in the same "binding[selected]:position" form the
                            // rows are tagged with, and set as the requested index.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE && isCarousel()) {
                                int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
                                if (lastSelectedIndex != pos) {
                                    SelectionState.getInstance().applySelection(getBinding() + "[selected]:" + pos);
                                    setRequestedIndex(pos);
                                    lastSelectedIndex = pos;
                                }
                            }
                        }
                    });
                }

                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    onPageScrolled(layoutManager, dy);
                }
            });
        } else {
            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Bound lists that are not carousels track both the cached cursor and the
                // forward-only selection on each scroll.
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    onPageScrolled(layoutManager, dy);
                    scrollToSelected(layoutManager, dy);
                }
            });
        }

        // Runs after every layout pass of this list, clearing the SelectionState counters that row
        // binding set.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                SelectionState.getInstance().clearCounts();
            }
        });

        return listView;
    }

    /**
     * Builds the default form: a scroll view that fills its viewport around a layout holding a
     * view for each child, made in the order the children are listed.
     */
    @Override
    public View createDefaultView(JsonData contextData) {
        final ScrollView scrollView;

        // Below API level 23 a FixedScrollView is used; setOnScrollChangeListener on View exists
        // only from that level on, hence the matching check further down.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            scrollView = new FixedScrollView(getActivity());
        } else {
            scrollView = new ScrollView(getActivity());
        }
        scrollView.setVerticalScrollBarEnabled(false);
        applyLayoutParams(scrollView);
        scrollView.setFillViewport(true);
        LinearLayout layout = new PercentLinearLayout(getActivity(), null);
        layout.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(orientation);
        setupView(layout);
        tagView(layout);
        if (getActivity() != null) {
            for (UiComponent child : getChildren()) {
                layout.addView(child.createViewInstance(getActivity(), contextData));
            }
        }

        // Add a listener to notify all child elements when this list is scrolled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                public void onScrollChange(View view, int x, int y, int oldx, int oldy) {

                    // Each scroll change lets every child check its visibility and send a view
                    // event once fully visible.
                    for (UiComponent child : getChildren()) {
                        child.checkVisibilityOnScroll(scrollView);
                        child.trackViewIfFullyVisible();
                    }

                }
            });
        }

        // Save scroll location of scroll views
        final ScrollView scrollView2 = scrollView;

        // Posting delays adding the observer until the view has been attached and its message
        // queue runs.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView2.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

                    @Override
                    public void onScrollChanged() {

                        int scrollX = scrollView2.getScrollX();
                        int scrollY = scrollView2.getScrollY();

                        // Only offsets where at least one axis is above 0 are written to the
                        // cache.
                        if (scrollX > 0 || scrollY > 0) {
                            UiComponent.setCachedString(getRoot().getName(), instanceId, "scrollX", "" + scrollX);
                            UiComponent.setCachedString(getRoot().getName(), instanceId, "scrollY", "" + scrollY);
                        }

                    }


                });
            }
        });

        scrollView.addView(layout);

        // Restoring happens only when the context carries withPreviousState equal to "true", in
        // any letter case. The listener then scrolls on every layout pass as long as both cached
        // values exist and one is above 0.
        if (contextData != null && contextData.has("withPreviousState")) {
            if (contextData.getString("withPreviousState").equalsIgnoreCase("true")) {
                // Reposition to the previous scroll location when redrawn
                scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {

                        Integer x = UiComponent.getCachedInt(getRoot().getName(), instanceId, "scrollX");
                        Integer y = UiComponent.getCachedInt(getRoot().getName(), instanceId, "scrollY");

                        if (x != null && y != null && (x > 0 || y > 0)) {
                            scrollView.scrollTo(x, y);
                        }
                    }
                });
            }

        }

        return scrollView;

    }


    @Override
    public void render() {

    }


    /**
     * Rebinds every row of the bound list when the selection changes. A notify during RecyclerView
     * layout is skipped, because RecyclerView rejects data changes while it computes a layout.
     */
    @Override
    public void onSelectionChanged(int idx) {

        if (viewHolder != null) {
            if (viewHolder.getView() != null) {
                if (viewHolder.getView() instanceof RecyclerView) {
                    RecyclerView view = (RecyclerView) viewHolder.getView();
                    if (!view.isComputingLayout()) {
                        view.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread. When the path triggers this page's load, the view is refreshed, or
     * the whole page when it is dynamic. A bound list then resets its state and either snaps to
     * the selected index (carousel) or reloads every adapter. In every other case, children
     * receive the event.
     */
    @Override
    public void onRemoved(final String path) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    if (viewHolder != null) {
                        if (isLoadTriggered(path)) {
                            JsonData data = new JsonData();
                            data.putBoolean("isFirstTimePageLoad", true);
                            if (dynamic) {
                                refreshPage();
                            }

                            if (!dynamic) {
                                updateView(data);
                            }

                            if (hasBinding()) {
                                RecyclerView view = (RecyclerView) viewHolder.getView();
                                if (!view.isComputingLayout()) {
                                    resetState();
                                    if (carousel) {
                                        String index = SelectionState.getInstance().getSelectedIndex(getBinding() + "[selected]");
                                        if (!TextUtils.isEmpty(index) && (Integer.parseInt(index) >= 0)) {
                                            // Only a non-empty index of 0 or above is scrolled to,
                                            // and the scroll is animated.
                                            view.smoothScrollToPosition(Integer.parseInt(index));
                                        }
                                    } else
                                        ((CursorListAdapter) view.getAdapter()).refreshAdapters(view);
                                }

                            } else {
                                for (UiComponent child : getChildren()) {
                                    child.onRemoved(path);
                                }
                            }
                        } else {

                            if (hasBinding()) {
                                RecyclerView view = (RecyclerView) viewHolder.getView();
                                String index = SelectionState.getInstance().getSelectedIndex(getBinding() + "[selected]");
                                // An empty stored index scrolls to row 0.
                                view.scrollToPosition(Integer.parseInt(index.equals("") ? "0" : index));
                            }

                            for (UiComponent child : getChildren()) {
                                child.onRemoved(path);
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Returns at once when no view exists. When the page is bound to the path, its selection key
     * is reset and its view updated, and a bound list reloads its adapters, skipped during layout,
     * before its state is reset. Otherwise the clear goes down to the children.
     */
    @Override
    public void onCleared(final String path) {

        if (getViewHolder() == null) {
            return;
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    if (viewHolder != null) {
                        if (isBoundTo(path)) {
                            initSelectedKey();

                            JsonData data = new JsonData();
                            data.putBoolean("isFirstTimePageLoad", true);
                            updateView(data);

                            if (hasBinding()) {

                                RecyclerView view = (RecyclerView) viewHolder.getView();
                                if (!view.isComputingLayout()) {
                                    ((CursorListAdapter) view.getAdapter()).refreshAdapters(view);
                                }
                                resetState();
                            } else {
                                for (UiComponent child : getChildren()) {
                                    child.onCleared(path);
                                }
                            }
                        } else {
                            for (UiComponent child : getChildren()) {
                                child.onCleared(path);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Also sends the scroll-tracked index back to its start.
     */
    @Override
    public void clearView() {
        super.clearView();
        this.lastSelectedIndex=0;
    }

    /**
     * Row layout shared by both adapters: a percent-aware linear layout, full width, wrapped
     * height, in this page's orientation.
     */
    public ViewGroup createPageLayout(Context ctx) {
        LinearLayout listView = new PercentLinearContainer(ctx, null);
        PercentLinearContainer.PercentLayoutParams layoutParams = new PercentLinearContainer.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listView.setOrientation(orientation);
        listView.setLayoutParams(layoutParams);
        return listView;
    }

    /**
     * Builds the snapping carousel fed by ElementAdapter. The starting row is the cached cursor,
     * or 0 when there is none, and it is also given to the scroll element as its requested index.
     * From then on, ScrollListener keeps both in step.
     */
    @Override
    public View createCarouselView(JsonData contextData) {

        RecyclerView listView = new RecyclerView(getActivity());
        applyLayoutParams(listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(orientation);
        listView.setId(View.generateViewId());
        listView.setLayoutManager(layoutManager);
        PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
        pagerSnapHelper.attachToRecyclerView(listView);

        Integer b = UiComponent.getCachedInt(getRoot().getName(), instanceId, "cursor");
        if (b != null) {
            listView.scrollToPosition(b);
            if (scrollElement != null) {
                scrollElement.setRequestedIndex(b);
            }
        } else {
            if (scrollElement != null) {
                scrollElement.setRequestedIndex(0);
            }
        }

        // Keeps lastSelectedIndex, the cached cursor and scrollElement in step with scrolling.
        ScrollListener scrollListener = new ScrollListener(this, layoutManager);

        listView.addOnScrollListener(scrollListener);
        setupView(listView);
        tagView(listView);
        listView.setAdapter(new ElementAdapter(contextData, ScrollableListElement.this));
        return listView;
    }

    /**
     * Returns a new transparent spacer for "paddingT", "paddingB", "paddingL" or "paddingR", and
     * null for any other key. Top and bottom spacers span the width with the padding as height;
     * left and right spacers span the height with the padding as width. Each padding is turned
     * into pixels with a measure spec of 0.
     */
    public View createPaddingView(String padding) {
        switch (padding) {
            case "paddingT":
                LinearLayout tPad = new PercentLinearLayout(getActivity(), null);
                int ph = paddingTop.toPixels(0);
                tPad.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ph));
                tPad.setOrientation(LinearLayout.HORIZONTAL);
                tPad.setBackgroundColor(Color.TRANSPARENT);
                return tPad;
            case "paddingB":
                LinearLayout bPad = new PercentLinearLayout(getActivity(), null);
                int ph2 = paddingBottom.toPixels(0);
                bPad.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ph2));
                bPad.setOrientation(LinearLayout.HORIZONTAL);
                bPad.setBackgroundColor(Color.TRANSPARENT);
                return bPad;
            case "paddingL":
                LinearLayout lPad = new PercentLinearLayout(getActivity(), null);
                int pw = paddingLeft.toPixels(0);
                lPad.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(pw, ViewGroup.LayoutParams.MATCH_PARENT));
                lPad.setOrientation(LinearLayout.HORIZONTAL);
                lPad.setBackgroundColor(Color.TRANSPARENT);
                return lPad;
            case "paddingR":
                LinearLayout rPad = new PercentLinearLayout(getActivity(), null);
                int pw2 = paddingRight.toPixels(0);
                rPad.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(pw2, ViewGroup.LayoutParams.MATCH_PARENT));
                rPad.setOrientation(LinearLayout.HORIZONTAL);
                rPad.setBackgroundColor(Color.TRANSPARENT);
                return rPad;

        }

        return null;
    }
}
