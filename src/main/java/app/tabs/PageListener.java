/*
 * Keeps a tabbed screen in step with a ViewPager. Each selected page index is recorded and passed
 * to selectTabIndex at once. When scrolling settles to idle, the index is passed again as a string
 * to selectTab.
 */
package app.tabs;

import androidx.viewpager.widget.ViewPager;

import com.quaridor.ccmd.ui.TabbedFragmentComponent;

public class PageListener implements ViewPager.OnPageChangeListener
{
    private int currentPage;
    private TabbedFragmentComponent screen = null;

    public PageListener(TabbedFragmentComponent container)
    {
        // Until the first onPageSelected, an idle state passes "-1" to selectTab.
        this.currentPage = -1;
        this.screen = container;
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        if(state == ViewPager.SCROLL_STATE_IDLE)
        {
            if(this.screen != null)
            {
                this.screen.selectTab("" + this.currentPage);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        this.currentPage = position;
        if(screen != null)
        {
            this.screen.selectTabIndex(position);
        }
    }
}
