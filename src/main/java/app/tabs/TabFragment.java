package app.tabs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.core.SelectionState;
import app.data.util.StringUtils;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.TabbedFragmentComponent;
import com.quaridor.ccmd.ui.UiComponent;

/*
 * Fragment showing an optional tab header above a view pager holding the tab pages.
 */
public class TabFragment extends Fragment
{
    private PercentViewPager viewPager;
    private TabbedFragmentComponent screen;
    private TabPagerAdapter pagerAdapter;

    private String pendingTab = "";

    public TabFragment()
    {
    }

    public int toTabIndex(String tabName)
    {
        // A numeric string is used as the index directly. Any other name is looked up on the
        // screen.
        int index = -1;

        if(StringUtils.isNumber(tabName))
        {
            index = Integer.parseInt(tabName);
        } else
        {
            index = this.screen.getTabIndex(tabName);
        }

        return index;
    }

    public void onTabChanged(String tabName)
    {
        // Tab changes are ignored while the screen has no view holder.
        if(this.screen.getViewHolder() == null)
        {
            return;
        }

        if(this.pagerAdapter != null && this.viewPager != null)
        {
            this.pagerAdapter.sendCommand(tabName, this.viewPager.getCurrentItem());
        }

        if(this.screen.getTabHeader() != null)
        {
            this.screen.getTabHeader().onCleared(tabName);
        }
    }

    /**
     * Selects the tab given by number or name. While the pager is not ready yet the tab is remembered and
     * selected on resume.
     *
     * @param tabName index or name of the tab
     */
    public void selectTab(String tabName)
    {
        // Until onCreateView has set up the pager with its adapter, the request is stored and
        // replayed in onResume.
        if(this.viewPager == null || this.viewPager.getAdapter() == null)
        {
            this.pendingTab = tabName;
            return;
        }

        int index = this.toTabIndex(tabName);

        if(this.screen.hasBinding())
        {
            String binding = this.screen.getBinding();
            // Publishes the selection as "<binding>[selected]:<index>", e.g. "tabs[selected]:2".
            SelectionState.getInstance().applySelection(binding + "[selected]:" + index);
        }

        if(this.screen.getTabHeader() != null)
        {
            this.screen.getTabHeader().setPendingTab(index);
        }

        // A negative index leaves the page unchanged, but the header, binding and cached name are
        // still updated.
        if(index > -1 && this.viewPager != null)
        {
            this.viewPager.setCurrentItem(index);
        }

        // Caches the name as given, not the resolved index.
        UiComponent.setCachedString(this.screen.getRoot().getName(), this.screen.getInstanceId(), "tabPosition", tabName);

        ((TabPagerAdapter)this.viewPager.getAdapter()).selectTab(index);
        // Cleared so the next onResume does not select the tab again.
        this.pendingTab = "";
    }

    public void setScreen(TabbedFragmentComponent cmp)
    {
        this.screen = cmp;
    }

    /**
     * Asks the pager adapter to play the animations of a tab.
     *
     * @param index the ViewPager index of the tab.
     */
    public void refreshTab(int index)
    {
        ((TabPagerAdapter)this.viewPager.getAdapter()).playTabAnimations(index);
    }

    /**
     * The root is a vertical PercentLinearLayout holding the optional tab header and the view pager.
     *
     * @return a root node for this Fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentView, Bundle savedInstanceState)
    {
        // The root fills its parent and stacks the header above the pager.
        LinearLayout content = new PercentLinearLayout(this.getActivity(), null);
        PercentLinearLayout.PercentLayoutParams pcp = new PercentLinearLayout.PercentLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        content.setLayoutParams(pcp);
        content.setOrientation(LinearLayout.VERTICAL);

        // Without a screen no pager is built, so selectTab only stores the tab.
        if(this.screen != null)
        {
            if(this.screen.getTabHeader() != null)
            {
                // Add the tab header.
                View header =
                    this.screen.getTabHeader().createViewInstance((CcmdActivity)this.getActivity(), this.screen.viewData);
                content.addView(header);
            }

            this.viewPager = new PercentViewPager(this.getActivity());
            this.viewPager.setId(ViewGroup.generateViewId());

            this.pagerAdapter = new TabPagerAdapter(this.getChildFragmentManager());
            this.pagerAdapter.setActivity((CcmdActivity)this.getActivity());
            this.pagerAdapter.setContainer(this.screen);
            this.viewPager.setAdapter(this.pagerAdapter);

            // Setting the following setting we can keep everything alive at once.
            this.viewPager.setOffscreenPageLimit(this.screen.getTabIndexMap().size());
            this.viewPager.addOnPageChangeListener(new PageListener(this.screen));

            // Turn off swiping when tabs are selected automatically
            if(this.screen.isAutoScrollSelect())
            {
                this.viewPager.setPagingEnabled(false);
            }
            content.addView(this.viewPager);

            // With nothing pending, tab "0" is selected on the first resume, which also runs the
            // binding and cache updates.
            if(TextUtils.isEmpty(this.pendingTab))
            {
                pendingTab = "0";
            }
        }

        return content;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(!TextUtils.isEmpty(this.pendingTab))
        {
            this.selectTab(this.pendingTab);
        }
    }
}
