/*
 * Renders a horizontal strip of tab headers inside a RecyclerView and keeps the selected tab
 * highlighted. Each tab definition is wrapped in a vertical container that holds an unselected
 * view, an optional selected view and a SelectTab action aimed at the parent
 * TabbedFragmentComponent. When the container has a binding it acts as a template: it builds no
 * tabs itself, and getOrCreateChild makes one copy per row with selectedIndex set to that row.
 * Highlight and centering requests go through setPendingTab. It stores the target in scrollTo and
 * applies it at once, or later from the layout callback set in the constructor.
 */
package app.tabs;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.TabbedFragmentComponent;
import com.quaridor.ccmd.ui.UiComponent;

import app.core.JsonData;
import app.core.SelectionState;
import app.pages.CursorListAdapter;
import app.pages.ScrollableListElement;
import app.ui.MessageLog;
import app.ui.dynamic.VerticalContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class HorizontalTabContainer extends ScrollableListElement {
    /**
     * Row index this instance stands for when it is a per-row copy; -1 marks the template or an
     * unbound container.
     */
    private int selectedIndex = -1;
    /**
     * Set by the layout callback; an unbound container highlights from setPendingTab only after
     * this becomes true.
     */
    private boolean layout = false;
    /**
     * Pending tab to highlight and center, or -1 when there is none; scrollToCenter resets it
     * after use.
     */
    private int scrollTo = -1;
    /**
     * Row positions that already have a copy in viewChildren, so highlightTab can tell whether the
     * target row exists yet.
     */
    private HashSet<Integer> indexSet = new HashSet<>();
    public HorizontalTabContainer(JsonData definition, UiComponent parent) {
        super(definition, parent, LinearLayout.HORIZONTAL);
        if(!this.getDefinitionCopy().getString("type").equalsIgnoreCase("CONTAINERHORIZONTAL"))
            MessageLog.log("Tab Header should be ContainerHorizontal : " + getRoot().getName() + "-" + getParent().getName() + "-" + getName());

        // Shares the parent's binding, so hasBinding here follows whether the parent tab component
        // is bound.
        this.setBinding(parent.getBinding());
        // Children are built only when none exist yet; for a bound template buildTabs returns an
        // empty list.
        if(this.getChildren().size() == 0)
            this.addChildren(buildTabs());
        // After layout the pending scrollTo is applied; highlightTab ignores -1, and
        // scrollToCenter does nothing while scrollTo is -1.
        touchHandler = new ContainerElement.LayoutCallback() {
            @Override
            public void run() {
                layout = true;
                highlightTab(scrollTo);
                scrollToCenter(scrollTo);
            }
        };
    }
    /**
     * The index must be set before rebuilding, because buildTabs returns nothing for a bound
     * container whose selectedIndex is -1.
     */
    private void selectTabIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        clearChildren();
        addChildren(buildTabs());
    }

    @Override
    public View createStaticView(JsonData definition) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        this.applyLayoutParams(recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mLayoutManager.setOrientation(orientation);
        recyclerView.setId(View.generateViewId());
        recyclerView.setLayoutManager(mLayoutManager);
        // Restores the scroll position cached under the root name, this instance and the "cursor"
        // key, if one was saved.
        Integer savedPosition = UiComponent.getCachedInt(getRoot().getName(), instanceId, "cursor");
        if (savedPosition != null) {
            recyclerView.scrollToPosition(savedPosition);
        }
        // With auto-scroll-select on, scrolling picks the tab in the middle of the fully visible
        // range.
        boolean isAutoScrollSelect = ((TabbedFragmentComponent)getParent()).isAutoScrollSelect();
        if(isAutoScrollSelect) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                int lastPosition = -1;
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Selection is sent only when scrolling settles, so positions passed during a
                    // scroll change only the highlight.
                    if(newState == RecyclerView.SCROLL_STATE_IDLE && lastPosition != -1) {
                        ((TabbedFragmentComponent)getParent()).selectTab(lastPosition+"");
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    Integer first = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                    Integer last = mLayoutManager.findLastCompletelyVisibleItemPosition();
                    // Example: if items 2 to 6 are fully visible, (2 + 6) / 2 = 4, so tab 4 is
                    // highlighted and, on idle, selected as "4". If no item is fully visible, both
                    // calls return -1, the midpoint is -1, and both highlight and selection are
                    // skipped.
                    lastPosition = (first + last ) / 2;
                    highlightTab((first + last ) / 2);
                }
            });
        }
        this.setupView(recyclerView);
        this.tagView(recyclerView);

        recyclerView.setAdapter(new CursorListAdapter(definition, getBinding(), this));
        // Runs after every global layout pass of the list and clears the shared SelectionState
        // counts each time.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                SelectionState.getInstance().clearCounts();
            }
        });
        return recyclerView;
    }
    @Override
    public void clearViewCache() {
        // Forgets every row copy and its index together, so highlightTab and setPendingTab fall
        // back to scrolling until rows are made again.
        viewChildren.clear();
        indexSet.clear();
    }
    @Override
    public ContainerElement getOrCreateChild(View containerView, int position) {
        // Each row gets a fresh definition built from the string form, so edits made in buildTabs
        // leave this container's definition as it is.
        JsonData devCopy = new JsonData(this.getDefinitionCopy().toString());
        HorizontalTabContainer c = new HorizontalTabContainer(devCopy, this.getParent());
        c.setActivity(getActivity());
        // Sets the row index and rebuilds the copy's tabs with it.
        c.selectTabIndex(position);
        viewChildren.put(containerView,c);
        indexSet.add(position);
        return c;
    }
    public List<UiComponent> buildTabs(){
        List<UiComponent> tabs =  new ArrayList<>();
        // A bound template with no row index produces no tabs; its rows come from
        // getOrCreateChild.
        if(this.hasBinding() && this.selectedIndex == -1){
            return tabs;
        }else {
            // Works on a copy, since the loop removes sizeV, sizeH and actions from the tab
            // definitions.
            JsonData definition = new JsonData(this.getDefinitionCopy().toString());
            List<JsonData> tabList = definition.getChildren();
            // Optional parallel list of selected-state views, used only when its length equals the
            // number of tabs.
            List<JsonData> selectedChildren = definition.getList("selectedChildren");
            for (int i = 0; i < tabList.size(); i++) {
                JsonData tab = tabList.get(i);
                // Size defaults to 100% each way; a size set on the tab moves to the wrapper and
                // is removed from the tab so it does not apply twice.
                String sizeV = "100%";
                String sizeH = "100%";
                if (!TextUtils.isEmpty(tab.getString("sizeV"))) {
                    sizeV = tab.getString("sizeV");
                    tab.remove("sizeV");
                }
                if (!TextUtils.isEmpty(tab.getString("sizeH"))) {
                    sizeH = tab.getString("sizeH");
                    tab.remove("sizeH");
                }
                // each tab is wrapped in a vertical container that selects it when tapped
                JsonData t = new JsonData("{}");
                t.putString("type", "ContainerVertical");
                t.putString("name", "tab_" + i);
                t.putString("sizeV", sizeV);
                t.putString("sizeH", sizeH);
                t.appendToList("children", tab);

                JsonData actionJson = new JsonData();
                // Unbound tabs select by their own index i, and in a bound row every tab selects
                // the row's selectedIndex. For example, tab 2 of an unbound strip sends tabName
                // "2".
                if(!this.hasBinding())
                    actionJson = new JsonData("{\n" +
                            "                        \"cmd\": \"SelectTab\",\n" +
                            "                        \"target\": \"" + getParent().getName() + "\",\n" +
                            "                        \"tabName\": \"" + i + "\"\n" +
                            "                      }");
                else if(selectedIndex != -1)
                    actionJson = new JsonData("{\n" +
                            "                        \"cmd\": \"SelectTab\",\n" +
                            "                        \"target\": \"" + getParent().getName() + "\",\n" +
                            "                        \"tabName\": \"" + selectedIndex + "\"\n" +
                            "                      }");


                // The tab's own actions move to the wrapper, ahead of the appended SelectTab
                // action.
                if (tab.has("actions")) {
                    t.putDataList("actions", tab.getList("actions"));
                    t.appendToList("actions", actionJson);
                    tab.remove("actions");
                } else {
                    t.appendToList("actions", actionJson);
                }
                // The selected view becomes the wrapper's second child, which highlightTab expands
                // when this tab is the chosen one; its size is removed so the wrapper's size
                // governs.
                if (selectedChildren.size() == tabList.size()) {
                    JsonData selectedTab = selectedChildren.get(i);
                    if (!TextUtils.isEmpty(selectedTab.getString("sizeV"))) {
                        selectedTab.remove("sizeV");
                    }
                    if (!TextUtils.isEmpty(selectedTab.getString("sizeH"))) {
                        selectedTab.remove("sizeH");
                    }
                    t.appendToList("children", selectedTab);
                }
                UiComponent tabComponent = UiComponent.createComponent(t, this);
                // Definitions that createComponent turns into null are skipped, so the children
                // list can be shorter than the definition list.
                if (tabComponent != null) {
                    tabs.add(tabComponent);
                }
            }
            return tabs;
        }

    }
    public void scrollTo(int pos) {
        // Expects the view to exist already; scrolls with no offset so the adapter builds the row.
        RecyclerView recyclerView = (RecyclerView) viewHolder.getView();
        recyclerView.getLayoutManager().scrollToPosition(pos);
    }
    public void highlightTab(int position){
        if(position != -1) {
            // The highlight applies only once the row for this index exists. Otherwise it scrolls
            // so the row gets built. Each row's first child must be a VerticalContainer: its first
            // child shows when unselected, its second when selected.
            if (this.hasBinding()) {
                if(indexSet.contains(position)) {
                    for (Map.Entry<View, UiComponent> entry : viewChildren.entrySet()) {
                        HorizontalTabContainer ht = (HorizontalTabContainer) entry.getValue();
                        // Each row copy compares its own selectedIndex with the target, not its
                        // place in the map.
                        int selectedIndex = ht.selectedIndex;
                        VerticalContainer tab = (VerticalContainer) ht.getChildren().get(0);
                        if (tab != null && tab.getChildren().size() > 1) {
                            if (selectedIndex == position) {
                                tab.getChildren().get(0).collapse();
                                tab.getChildren().get(1).expand();
                            } else {
                                tab.getChildren().get(0).expand();
                                tab.getChildren().get(1).collapse();
                            }
                        }
                    }
                }else {
                    // The row is not built yet; scrolling to it creates it, and the layout
                    // callback then applies the pending highlight.
                    scrollTo(position);
                }
            } else {
                // Unbound: the children are the tab wrappers in order, so list index i is compared
                // with the position.
                for (int i = 0; i < this.getChildren().size(); i++) {
                    ContainerElement tab = (ContainerElement) this.getChildren().get(i);
                    if (tab != null && tab.getChildren().size() > 1) {
                        if (i == position) {
                            tab.getChildren().get(0).collapse();
                            tab.getChildren().get(1).expand();
                        } else {
                            tab.getChildren().get(0).expand();
                            tab.getChildren().get(1).collapse();
                        }
                    }
                }
            }
        }
    }
    public void scrollToCenter(int position){
        // This runs only for a bound container with a pending request. Resetting scrollTo stops
        // the layout callback from repeating it. The offset is the width of the view returned by
        // getChildAt(0).
        if(scrollTo != -1 && this.hasBinding()) {
            RecyclerView recyclerView = (RecyclerView) viewHolder.getView();
            LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Places the target that many pixels from the list's leading edge, using the width of
            // the first attached child as the offset.
            mLayoutManager.scrollToPositionWithOffset(position, mLayoutManager.getChildAt(0).getWidth());
            scrollTo = -1;
        }
    }
    /**
     * Stores the request first so that a later layout callback can finish it.
     */
    public void setPendingTab(int position){
        this.scrollTo = position;
        if(this.hasBinding()){
            if(indexSet.contains(position)){
                highlightTab(position);
                scrollToCenter(position);
            }else {
                // Bound but the row is missing: scroll so it gets built, and the layout callback
                // completes the highlight and centering.
                scrollTo(position);
            }
        }else {
            // Unbound before the first layout: nothing happens now, and the layout callback
            // applies scrollTo later.
            if(layout){
                highlightTab(position);
                scrollToCenter(position);
            }
        }
    }
    /**
     * Commands forwarded here are ignored.
     */
    @Override
    public void onCleared(String s){

    }
}
