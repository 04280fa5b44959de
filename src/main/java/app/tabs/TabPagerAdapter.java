/*
 * Supplies the pages of a tab pager as fragments and renders each page's component on demand. The
 * adapter caches one TabPageFragment per position and gives it the activity and the tab component.
 * It uses selectedPosition to remember a tab requested before any fragment exists, and renders
 * that tab when getItem creates it. setContainer must run before the pager asks for pages, because
 * it sets the page count. Each fragment builds its component view into a layout made in
 * onCreateView, and defers rendering to onResume if that layout or the activity is not ready.
 */
package app.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quaridor.ccmd.ui.ActionRunner;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.TabbedFragmentComponent;
import com.quaridor.ccmd.ui.UiComponent;

import app.core.JsonData;

import java.util.HashMap;

public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * Fragments by page position; once one is created, getItem returns the cached one.
     */
    HashMap<Integer, TabPageFragment> fragments;
    private CcmdActivity activity;
    private TabbedFragmentComponent container;
    private int count = 0;
    /**
     * Position requested by selectTab or playTabAnimations before any fragment exists; -1 means
     * none.
     */
    private int selectedPosition = -1;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = new HashMap<Integer, TabPageFragment>();
        fragments.clear();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        // Returning the cached fragment keeps its rendered component instead of making a new page.
        if (fragments.containsKey(position)) {
            return fragments.get(position);
        }
        TabPageFragment f = TabPageFragment.newInstance(position);
        f.setActivity(activity);
        f.setModel(container);

        fragments.put(position, f);

        // Only the remembered position renders at creation; other pages wait for selectTab.
        if (position == selectedPosition) {
            f.render();
        }
        return f;
    }

    public void sendCommand(String command, int position) {
        // Commands for positions with no fragment yet are dropped.
        if (fragments != null && fragments.size() > 0) {
            TabPageFragment fragment = fragments.get(position);
            if (fragment != null) {
                fragment.dispatchCommand(command);
            }
        }
    }

    public void selectTab(int position) {
        // With no fragments yet the request is stored, and getItem renders that page when it
        // creates it.
        if (fragments.size() == 0){
            selectedPosition = position;
        } else {
            TabPageFragment fragment = fragments.get(position);
            if (fragment != null) {
                fragment.render();
            }
        }
    }

    public void setActivity(CcmdActivity activity) {
        this.activity = activity;
    }

    public void setContainer(TabbedFragmentComponent container) {
        this.container = container;
        if (this.container.hasBinding()) {
            // Bound: the count is the container's value parsed as a decimal int, so "3" gives
            // three pages; parseInt throws NumberFormatException on anything else.
            this.count = Integer.parseInt(this.container.getValue());
        } else {
            this.count = this.container.getChildren().size();
        }
    }

    public void playTabAnimations(int position) {
        if (fragments.size() == 0){
            // Stores the position just as selectTab does, so before any fragment exists this leads
            // to a render in getItem, not to animations.
            selectedPosition = position;
        } else {
            TabPageFragment fragment = fragments.get(position);
            if (fragment != null) {
                fragment.playAnimations();
            }
        }
    }

    public static class TabPageFragment extends Fragment {
        /**
         * Set by setModel the same way as the adapter's count; 0 or less shows the "No Tabs" text.
         */
        private int pageCount = -1;
        private TabbedFragmentComponent model = null;
        private CcmdActivity activity = null;
        private ViewGroup view;
        private UiComponent component;
        private boolean pendingRender = false; // true if render() has to run on resume

        public static TabPageFragment newInstance(int position) {
            TabPageFragment page = new TabPageFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            page.setArguments(args);
            return page;
        }

        /**
         * Forwards the command to the page component's onCleared.
         */
        public void dispatchCommand(String command) {
            if (component != null) {
                component.onCleared(command);
            }
        }

        public void render() {
            if (view == null || activity == null) {
                pendingRender = true;
                return; // view or activity is not ready yet
            }
            // Renders once: a page whose layout already holds a view is left as it is.
            if (view != null && view.getChildCount() > 0) {
                return; // already rendered
            }
            if (component != null) {
                component.refresh(model.viewData);
            }

            int position = getArguments().getInt("position", 0);
            if (this.pageCount <= 0) {
                TextView tv = new TextView(getActivity());
                tv.setText("No Tabs");
                view.addView(tv);
            }

            // Binding path of this page, so key "items" at position 2 gives "items[2]".
            String path = model.getBindingKey() + "[" + position + "]";
            model.setFragment(this);
            // Bound pages build a new component from a copy of the template definition, while
            // unbound pages reuse the container's child at this position.
            if (model.hasBinding()) {
                component = UiComponent.createComponent(new JsonData(model.getTemplateElement().getDefinitionCopy().toString()), model);
                component.setPath(path);
            } else {
                component = model.getChildren().get(position);
                component.setFragment(this);
            }
            if (component != null) {
                View v = component.createViewInstance(activity, model.viewData);
                v.setId(View.generateViewId());
                view.addView(v);
                // Only the first page rendered receives viewData. Later renders pass null.
                model.viewData = null;
            }
        }

        public void setActivity(CcmdActivity activity) {
            this.activity = activity;
        }

        public void setModel(TabbedFragmentComponent model) {
            this.model = model;
            if (this.model.hasBinding()) {
                pageCount = Integer.parseInt(this.model.getValue());
            } else {
                pageCount = this.model.getChildren().size(); 
            }
        }

        public void playAnimationsIn(UiComponent comp) {
            // Runs each load action whose cmd is ANIMATE in any letter case, then walks all
            // descendants depth-first.
            for (JsonData action: comp.getLoadActions()) {
                if (action.getString("cmd").equalsIgnoreCase("ANIMATE")) {
                    ActionRunner runner = new ActionRunner(comp, action, comp.getActivity(), null);
                    runner.execute(null);
                }
            }
            if (comp instanceof ContainerElement) {
                for (UiComponent child: ((ContainerElement) comp).getChildren()) {
                    playAnimationsIn(child);
                }
            }
        }

        public void playAnimations() {
            if (component != null) {
                playAnimationsIn(component);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The page root; render adds into it, so a render called before this runs is deferred.
            view = new GrandparentPercentLinearLayout(getActivity(), null);
            GrandparentPercentLinearLayout.PercentLayoutParams params = new GrandparentPercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            view.setLayoutParams(params);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Finishes a render that was deferred because the view or activity was missing.
            if (pendingRender) {
                render();
                pendingRender = false;
            }
        }
    }
}
