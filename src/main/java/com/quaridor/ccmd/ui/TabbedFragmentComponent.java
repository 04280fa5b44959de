/*
 * Builds a vertical container that hosts a TabFragment through a fragment transaction, with tabs
 * counted from a bound value, from children or from a static "tabNames" list. loadTabs runs at
 * construction and on refresh: it reads the names, may switch the binding to a filtered copy of
 * the list in the data store, creates the optional header, reloads the children and rebuilds the
 * name-to-index map. createStaticView and createDefaultView both delegate to createTabLayout,
 * which attaches the fragment only once createViewInstance has captured a fragment manager. List
 * removal and clear notifications either rebuild the tabs on the UI thread or are passed down to
 * the children.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.DataStore;
import app.core.JsonData;
import app.data.util.StringUtils;
import app.tabs.HorizontalTabContainer;
import app.tabs.TabFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TabbedFragmentComponent extends ContainerElement {
    private HorizontalTabContainer tabHeader;
    /**
     * Maps a tab name to its position for getTabIndex; replaced wholesale at the end of each
     * loadTabs.
     */
    private HashMap<String, Integer> tabIndexMap = new HashMap<>();
    private TabFragment tabFragment;
    /**
     * Null until createViewInstance sets it; createTabLayout creates no fragment while it is null.
     */
    private FragmentManager fragmentManager = null;
    private ArrayList<String> tabNames = new ArrayList<>();
    /**
     * Data passed to the most recent createViewInstance call.
     */
    public JsonData viewData = null;

    TabbedFragmentComponent(JsonData json, UiComponent parent) {
        super(json, parent, LinearLayout.VERTICAL);
        loadTabs();
    }

    private HashMap<String, Integer> buildTabIndexMap() {
        HashMap<String, Integer> tabMap = new HashMap<>();
        int index = 0;
        // Static names take their list positions; with padding, ["", "A", "B", ""] gives "A"->1,
        // "B"->2, and the duplicate "" key ends up at 3 because put overwrites.
        if (tabNames.size() > 0) {
            for (String tabName : tabNames) {
                tabMap.put(tabName, index);
                index++;
            }
        } else if (getDefinitionCopy().has("tabNamesBinding")) {
            String tabNameField = getDefinitionCopy().getString("tabNamesBinding").replace(getBinding(), "");
            List<JsonData> items = DataStore.getInstance().getList(getBinding());
            if (tabNames.size() > 0 && items.size() > 0) {
                for (String tabName : tabNames) {
                    for (JsonData j : items)
                        if (tabName.equalsIgnoreCase(j.getValueAt(tabNameField)))
                            tabMap.put(tabName, index);
                    index++;
                }
            }
        } else if (getChildren().size() > 0) {
            for (int i = 0; i < getChildren().size(); i++)
                tabMap.put(i + "", i);
        }
        return tabMap;
    }

    private View createTabLayout() {
        resolveValue();

        int tabCount = 0;
        // With a binding, the bound value is parsed as the tab count, so "3" gives three tabs; an
        // empty value gives zero and therefore no fragment.
        if (hasBinding()) {
            if (!TextUtils.isEmpty(getValue()))
                tabCount = Integer.parseInt(getValue());
            else
                tabCount = 0;
        } else {
            // Unbound containers count children first and fall back to the static name count,
            // which includes any autoScrollSelect padding.
            tabCount = getChildren().size();
            if (tabCount == 0) {
                tabCount = getTabCount();
            }
        }

        PercentLinearLayout layout;
        // Reuses the existing layout when a view already exists, so a rebuild replaces the
        // fragment inside the same view.
        if (viewHolder == null) {
            layout = new PercentLinearLayout(getActivity(), null);

        } else {
            layout = (PercentLinearLayout) viewHolder.getView();
        }

        layout.setOrientation(LinearLayout.VERTICAL);
        // A new id on each call gives the replace transaction a container id that belongs to this
        // layout.
        layout.setId(View.generateViewId());

        // The finishing check keeps a transaction from being committed into an activity that is
        // going away; otherwise the layout is returned empty.
        if (tabCount > 0 && this.fragmentManager != null && !getActivity().isFinishing()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            tabFragment = new TabFragment();
            // Gives the fragment a back-reference to this component, which it needs for tab data
            // and header access.
            tabFragment.setScreen(this);
            transaction.replace(layout.getId(), tabFragment);
            transaction.commit();
        }

        layout.setGravity(alignV | alignH);

        return layout;
    }

    private void loadTabs() {
        String tabNamesBinding = "";

        //Add static tab names
        if (getDefinitionCopy().has("tabNames")) {
            tabNames = getDefinitionCopy().getStringList("tabNames");
            //Add before and after tabs for scrolling dummy elements
            if (isAutoScrollSelect()) {
                // Empty names pad both ends for scrolling, so ["A","B"] becomes ["","A","B",""]
                // and getTabCount reports 4.
                tabNames.add(0, "");
                tabNames.add(tabNames.size(), "");
            }
        }
        //Add dynamic binding tab names
        if (getDefinitionCopy().has("tabNamesBinding")) {
            tabNamesBinding = getDefinitionCopy().getString("tabNamesBinding");
        }

        // The "_Filtered_" test matches the name built below ("root_name_Filtered_"), so a binding
        // that already carries that marker is not filtered again when loadTabs reruns on refresh.
        if (tabNames.size() > 0 && !TextUtils.isEmpty(tabNamesBinding) && !getBinding().contains("_Filtered_")) {
            String listPath = getBinding();
            String listFilteredName = getRoot().getName() + "_" + getName() + "_" + "Filtered_";
            boolean result = DataStore.getInstance().updateListItems(listFilteredName, listPath, tabNamesBinding, tabNames);
            // The binding is only switched to the filtered list when the data store reports that
            // it built it.
            if (result) {
                prefixBinding(getRoot().getName() + "_" + getName() + "_" + "Filtered_");
            }
        }

        if (definition.has("tabHeader")) {
            tabHeader = new HorizontalTabContainer(definition.getObject("tabHeader"), this);
        }
        // Children are cleared before reloading so repeated loadTabs calls do not duplicate them.
        clearChildren();

        addChildren(this.loadChildren(new ArrayList<>()));
        // Built last because it depends on the final tabNames and children.
        tabIndexMap = buildTabIndexMap();
    }

    @Override
    public View createStaticView(JsonData json) {
        return createTabLayout();
    }

    @Override
    public View createDefaultView(JsonData data) {
        return createTabLayout();
    }

    @Override
    public View createViewInstance(CcmdActivity activity, JsonData data) {
        this.viewData = data;
        // Captured before the superclass builds the view, so that any createTabLayout call made
        // during that work can attach the fragment.
        fragmentManager = getFragmentManager();
        View view = super.createViewInstance(activity, data);

        if (getViewHolder() != null) {
            setFragment(tabFragment);
        }
        // A cached "tabPosition" for this instance reselects the previously chosen tab after the
        // view is rebuilt.
        String tabPosition = UiComponent.getCachedString(getRoot().getName(), instanceId, "tabPosition");
        if (!TextUtils.isEmpty(tabPosition)) {
            selectTab(tabPosition);
        }
        return view;
    }

    @Override
    public View createCarouselView(JsonData json) {
        return null;
    }

    @Override
    public void refresh(JsonData data) {
        super.refresh(data);
        // clearView drops the header and removes the fragment before loadTabs rebuilds names,
        // children and the index map.
        clearView();
        loadTabs();
    }

    @Override
    public void onRemoved(String listName) {
        // Nothing happens until a view exists; the work is posted to the UI thread because it
        // touches views and fragments.
        if (getViewHolder() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When this component loads from the list, it re-renders as a first page load and
                // lets the fragment switch tabs, or rebuilds tabs and layout if no fragment exists
                // yet; otherwise the notice goes to each child.
                if (isLoadTriggered(listName)) {
                    JsonData status = new JsonData();
                    status.putBoolean("isFirstTimePageLoad", true);
                    if (viewHolder != null) {
                        viewHolder.render(status);
                    }
                    if (tabFragment != null) {
                        tabFragment.onTabChanged(listName);
                    } else {
                        loadTabs();
                        createTabLayout();
                    }
                } else {
                    for (UiComponent child : getChildren()) {
                        child.onRemoved(listName);
                    }
                }
            }
        });
    }

    @Override
    public void onCleared(String listName) {
        if (getViewHolder() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same flow as onRemoved, but the match is on the list this component is bound to.
                if (isBoundTo(listName)) {
                    JsonData status = new JsonData();
                    status.putBoolean("isFirstTimePageLoad", true);
                    if (viewHolder != null) {
                        viewHolder.render(status);
                    }
                    if (tabFragment != null) {
                        tabFragment.onTabChanged(listName);
                    } else {
                        loadTabs();
                        createTabLayout();
                    }
                } else {
                    for (UiComponent child : getChildren()) {
                        child.onCleared(listName);
                    }
                }
            }
        });
    }

    public HorizontalTabContainer getTabHeader() {
        return tabHeader;
    }

    public int getTabIndex(String name) {
        // Unknown names return -1.
        if (this.tabIndexMap.size() > 0 && tabIndexMap.containsKey(name))
            return this.tabIndexMap.get(name);
        else
            return -1;
    }

    public HashMap<String, Integer> getTabIndexMap() {
        return this.tabIndexMap;
    }

    /**
     * Counts static names only, including the two empty padding entries when autoScrollSelect is
     * on.
     */
    public int getTabCount() {
        return tabNames.size();
    }

    public boolean isAutoScrollSelect() {
        // True only when tabHeader.autoScrollSelect is the string "true" in any case.
        return !TextUtils.isEmpty(this.getDefinitionCopy().getValueAt("tabHeader.autoScrollSelect"))
                && this.getDefinitionCopy().getValueAt("tabHeader.autoScrollSelect").equalsIgnoreCase("true") ? true : false;
    }

    @Override
    public void clearView() {
        this.tabHeader = null;
        // tabFragment only exists after createTabLayout saw a non-null fragmentManager, so the
        // manager is set whenever this branch runs.
        if (tabFragment != null && !getActivity().isFinishing()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(tabFragment);
            transaction.commit();
        }
        super.clearView();
    }

    public void selectTab(String tabValue) {
        // The tab value is resolved as an expression against the definition before use; without a
        // fragment the call does nothing.
        String result = StringUtils.resolveExpression(tabValue, getDefinitionCopy());
        if (tabFragment != null) {
            tabFragment.selectTab(result);
        }
    }

    public void selectTabIndex(int tabUid) {
        if (tabFragment != null) {
            tabFragment.refreshTab(tabUid);
        }
    }
}
